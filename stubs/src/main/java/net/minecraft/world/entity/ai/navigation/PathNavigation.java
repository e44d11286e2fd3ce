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
    protected final Level level;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;
    private @Nullable Path path;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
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
        Path found = pathFinder.findPath(mob, x, y, z);
        path = found;
        speedModifier = speed;
        return found != null;
    }

    public @Nullable Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public boolean isInProgress() { return !isDone(); }

    public void stop() {
        path = null;
    }

    public void tick() {
        if (isDone()) return;
        Node next = path.getNextNode();
        double dx = next.x + 0.5 - mob.getX();
        double dz = next.z + 0.5 - mob.getZ();
        if (dx * dx + dz * dz < 0.25 && Math.abs(next.y - mob.getY()) < 1.0) {
            path.advance();
            if (isDone()) return;
            next = path.getNextNode();
        }
        mob.getMoveControl().setWantedPosition(next.x + 0.5, next.y, next.z + 0.5, speedModifier);
    }
}
