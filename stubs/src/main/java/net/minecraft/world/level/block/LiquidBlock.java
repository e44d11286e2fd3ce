// Stand-in for Minecraft's LiquidBlock: a block of water or lava.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluid;

import java.util.Map;

public class LiquidBlock extends Block {
    public LiquidBlock(Fluid fluid) {
        super(false, fluid, Map.of());
    }
}
