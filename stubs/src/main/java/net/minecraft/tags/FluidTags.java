// Stand-in for Minecraft's FluidTags: only what TinyMeMod uses.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidTags {
    /**
     * Only still fluids here; Minecraft's tags also list flowing.
     */
    public static final TagKey<Fluid> WATER = TagKey.<Fluid>create("water").add(Fluids.WATER);
    public static final TagKey<Fluid> LAVA = TagKey.<Fluid>create("lava").add(Fluids.LAVA);

    private FluidTags() {
    }
}
