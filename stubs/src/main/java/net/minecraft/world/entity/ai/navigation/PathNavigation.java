// Stand-in for Minecraft's PathNavigation: only what TinyMeMod uses; walks the mob along a straight path.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import org.jetbrains.annotations.Nullable;

public class PathNavigation {
    protected final Mob mob;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;
    private @Nullable Path path;
    private double speedModifier;
    private double goalX;
    private double goalZ;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        // Fixed at 64 nodes here, where Minecraft derives the node limit from the mob's follow
        // range.
        this.pathFinder = createPathFinder(64);
    }

    protected PathFinder createPathFinder(int maxNodes) {
        nodeEvaluator = new NodeEvaluator(false);
        return new PathFinder(nodeEvaluator, maxNodes);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(x, y, z, 1, speed);
    }

    public boolean moveTo(double x, double y, double z, int accuracy, double speed) {
        // The accuracy argument is ignored here, while Minecraft passes it on when it builds the
        // path.
        Path found = pathFinder.findPath(mob, x, y, z);
        path = found;
        speedModifier = speed;
        goalX = x;
        goalZ = z;
        return found != null;
    }

    public @Nullable Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public boolean isInProgress() { return !isDone(); }

    public void stop() {
        path = null;
    }

    /** Walks toward the next node's centre, and on the goal's own block toward the goal itself. */
    public void tick() {
        if (isDone()) return;
        Node next = path.getNextNode();
        if (reached(next)) {
            path.advance();
            if (isDone()) return;
            next = path.getNextNode();
        }
        mob.getMoveControl().setWantedPosition(aimX(next), next.y, aimZ(next), speedModifier);
    }

    private boolean reached(Node node) {
        double dx = aimX(node) - mob.getX();
        double dz = aimZ(node) - mob.getZ();
        double tolerance = onGoalBlock(node) ? 0.1 : 0.5;
        return dx * dx + dz * dz < tolerance * tolerance && Math.abs(node.y - mob.getY()) < 1.0;
    }

    private boolean onGoalBlock(Node node) {
        return node == path.getEndNode() && node.x == (int) Math.floor(goalX) && node.z == (int) Math.floor(goalZ);
    }

    private double aimX(Node node) { return onGoalBlock(node) ? goalX : node.x + 0.5; }
    private double aimZ(Node node) { return onGoalBlock(node) ? goalZ : node.z + 0.5; }
}
