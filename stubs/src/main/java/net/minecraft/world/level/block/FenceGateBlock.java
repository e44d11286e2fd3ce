// Stand-in for Minecraft's FenceGateBlock: only what TinyMeMod uses; collides while closed.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluids;

import java.util.Map;

public class FenceGateBlock extends Block {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public FenceGateBlock() {
        super(true, Fluids.EMPTY, Map.of(OPEN, false, BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    /**
     * One block here; Minecraft's closed gate collides one and a half blocks high.
     */
    @Override
    public boolean solid(BlockState state) { return !state.getValue(OPEN); }

    @Override
    public boolean suffocates() { return false; }
}
