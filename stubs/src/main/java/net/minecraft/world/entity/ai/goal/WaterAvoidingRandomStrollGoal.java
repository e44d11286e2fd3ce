// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: only what TinyMeMod uses; strolls to dry spots.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier, 120);
    }

    @Override
    protected boolean accept(BlockPos pos) {
        return super.accept(pos) && mob.level().getFluidState(pos).isEmpty();
    }
}
