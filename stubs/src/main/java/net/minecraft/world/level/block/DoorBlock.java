// Stand-in for Minecraft's DoorBlock: only what TinyMeMod uses; one block that collides while closed.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluids;

import java.util.Map;

public class DoorBlock extends Block {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    private final BlockSetType type;

    public DoorBlock(BlockSetType type) {
        super(true, Fluids.EMPTY, Map.of(OPEN, false, BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        this.type = type;
    }

    public BlockSetType type() { return type; }

    /**
     * A full block while closed and nothing while open here; Minecraft's door collides as a thin
     * panel whether open or closed.
     */
    @Override
    public boolean solid(BlockState state) { return !state.getValue(OPEN); }

    @Override
    public boolean suffocates() { return false; }

    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.is(this) || state.getValue(OPEN) == open) return;
        level.setBlock(pos, state.setValue(OPEN, open), 10);
        level.gameEvent(entity, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
    }
}
