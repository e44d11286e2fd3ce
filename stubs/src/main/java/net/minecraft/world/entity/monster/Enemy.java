// Stand-in for Minecraft's Enemy: only what TinyMeMod uses.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
