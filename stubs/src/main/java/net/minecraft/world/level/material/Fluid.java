// Stand-in for Minecraft's Fluid: only what TinyMeMod uses.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() { return defaultState; }
}
