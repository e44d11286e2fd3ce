// Stand-in for Minecraft's Heightmap: only what TinyMeMod uses.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types { MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, WORLD_SURFACE }
}
