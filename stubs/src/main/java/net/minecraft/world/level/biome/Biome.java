// Stand-in for Minecraft's Biome: only what TinyMeMod uses.
package net.minecraft.world.level.biome;

public class Biome {
}
