// Stand-in for Minecraft's Block: only what TinyMeMod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import java.util.Map;

public class Block {
    private final boolean solid;
    private final Fluid fluid;
    private final BlockState defaultState;

    /** A full solid cube, or a block that nothing collides with. */
    public Block(boolean solid) {
        this(solid, Fluids.EMPTY, Map.of());
    }

    protected Block(boolean solid, Fluid fluid, Map<Property<?>, Comparable<?>> defaults) {
        this.solid = solid;
        this.fluid = fluid;
        this.defaultState = new BlockState(this, defaults);
    }

    public BlockState defaultBlockState() { return defaultState; }
    public Fluid fluid() { return fluid; }

    /** Whether the block collides in this state. */
    public boolean solid(BlockState state) { return solid; }

    /** Whether standing inside the block suffocates: only full cubes do. */
    public boolean suffocates() { return solid; }
}
