// Stand-in for Minecraft's DimensionType: only what TinyMeMod uses.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight) {
}
