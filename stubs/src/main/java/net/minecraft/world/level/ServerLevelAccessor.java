// Stand-in for Minecraft's ServerLevelAccessor: only what TinyMeMod uses.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
}
