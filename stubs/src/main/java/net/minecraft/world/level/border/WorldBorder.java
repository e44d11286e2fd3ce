// Stand-in for Minecraft's WorldBorder: only what TinyMeMod uses.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private final double radius;

    public WorldBorder(double radius) {
        this.radius = radius;
    }

    public boolean isWithinBounds(BlockPos pos) {
        // Centred on the origin, unlike Minecraft's movable border.
        return Math.abs(pos.getX() + 0.5) < radius && Math.abs(pos.getZ() + 0.5) < radius;
    }
}
