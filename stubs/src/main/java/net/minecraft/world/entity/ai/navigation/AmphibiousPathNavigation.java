// Stand-in for Minecraft's AmphibiousPathNavigation: only what TinyMeMod uses; paths may cross water.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.PathFinder;

public class AmphibiousPathNavigation extends PathNavigation {
    public AmphibiousPathNavigation(PathfinderMob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxNodes) {
        nodeEvaluator = new NodeEvaluator(true);
        return new PathFinder(nodeEvaluator, maxNodes);
    }
}
