// Stand-in for Minecraft's PathFinder: only what TinyMeMod uses; a straight line of standing spots.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PathFinder {
    private final NodeEvaluator evaluator;
    private final int maxNodes;

    public PathFinder(NodeEvaluator evaluator, int maxNodes) {
        this.evaluator = evaluator;
        this.maxNodes = maxNodes;
    }

    /**
     * Walks the straight line to the goal one block at a time, ending on the goal's spot; stops before a block it cannot
     * cross. A swimmer in the top water block starts at the surface.
     */
    public @Nullable Path findPath(Mob mob, double goalX, double goalY, double goalZ) {
        Level level = mob.level();
        double dx = goalX - mob.getX();
        double dz = goalZ - mob.getZ();
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz)));
        List<Node> nodes = new ArrayList<>();
        BlockPos last = mob.blockPosition();
        if (evaluator.canSwim() && !level.getFluidState(last).isEmpty() && level.getFluidState(last.above()).isEmpty()) {
            last = last.above();
        }
        // Here maxNodes caps the steps along the line; in Minecraft it caps how many nodes the
        // search visits, and routes may bend round obstacles.
        for (int i = 1; i <= Math.min(steps, maxNodes); i++) {
            double t = (double) i / steps;
            BlockPos column = BlockPos.containing(mob.getX() + dx * t, last.getY(), mob.getZ() + dz * t);
            BlockPos spot = standing(level, column, goalY);
            if (spot == null || Math.abs(spot.getY() - last.getY()) > 1 && level.getFluidState(spot).isEmpty()) break;
            if (!spot.equals(last) || i == steps) nodes.add(new Node(spot.getX(), spot.getY(), spot.getZ()));
            last = spot;
        }
        return nodes.isEmpty() ? null : new Path(nodes);
    }

    private @Nullable BlockPos standing(Level level, BlockPos column, double goalY) {
        if (evaluator.canSwim() && !level.getFluidState(column).isEmpty() && passable(level, column)) {
            int y = (int) Math.floor(goalY);
            BlockPos swim = new BlockPos(column.getX(), y, column.getZ());
            return !level.getFluidState(swim).isEmpty() && passable(level, swim) ? swim : column;
        }
        for (int dy : new int[] {0, 1, -1, -2}) {
            BlockPos feet = column.offset(0, dy, 0);
            BlockState below = level.getBlockState(feet.below());
            boolean floor = !below.getCollisionShape(level, feet.below()).isEmpty()
                    || evaluator.canSwim() && !level.getFluidState(feet.below()).isEmpty();
            if (floor && passable(level, feet) && passable(level, feet.above())) return feet;
        }
        return null;
    }

    private boolean passable(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getCollisionShape(level, pos).isEmpty()) return true;
        boolean door = state.getBlock() instanceof DoorBlock || state.getBlock() instanceof FenceGateBlock;
        // Any door or fence gate passes here once doors may be opened; Minecraft's walk evaluator
        // still blocks closed fence gates and iron doors.
        return door && evaluator.canOpenDoors();
    }
}
