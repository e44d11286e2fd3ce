// Stand-in for Minecraft's SpawnGroupData: only what TinyMeMod uses.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
