// Stand-in for Minecraft's RandomStrollGoal: now and then walks to a random spot nearby.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.EnumSet;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final int interval;
    private @Nullable Vec3 wanted;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.interval = interval;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Minecraft also refuses to stroll after 100 ticks without action.
        if (mob.getRandom().nextInt(interval) != 0) return false;
        wanted = getPosition();
        return wanted != null;
    }

    /** A random standing spot within ten blocks, or null. */
    protected @Nullable Vec3 getPosition() {
        for (int attempt = 0; attempt < 10; attempt++) {
            // Tries one block up or down at most; Minecraft's default stroll reaches seven blocks
            // vertically.
            BlockPos pos = mob.blockPosition().offset(mob.getRandom().nextInt(21) - 10, mob.getRandom().nextInt(3) - 1,
                    mob.getRandom().nextInt(21) - 10);
            if (accept(pos)) return Vec3.atBottomCenterOf(pos);
        }
        return null;
    }

    protected boolean accept(BlockPos pos) {
        return mob.level().getBlockState(pos).getCollisionShape(mob.level(), pos).isEmpty()
                && !mob.level().getBlockState(pos.below()).getCollisionShape(mob.level(), pos.below()).isEmpty();
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(wanted.x, wanted.y, wanted.z, speedModifier);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
