// Stand-in for Minecraft's MeleeAttackGoal: walks to the target and hits it when in reach, once a second.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

import java.util.EnumSet;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private int ticksUntilNextAttack;
    private int ticksUntilNextPath;

    /**
     * The last argument is ignored; in Minecraft, when it is false, the chase ends once navigation
     * is done.
     */
    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && target.level() == mob.level();
    }

    @Override
    public void start() {
        ticksUntilNextAttack = 0;
        ticksUntilNextPath = 0;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (--ticksUntilNextPath <= 0) {
            // Fixed at 10 ticks here; Minecraft waits 4 to 10 ticks, and longer when the target is
            // far.
            ticksUntilNextPath = 10;
            mob.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), speedModifier);
        }
        if (ticksUntilNextAttack > 0) ticksUntilNextAttack--;
        double reach = mob.getBbWidth() * 2.0F * mob.getBbWidth() * 2.0F + target.getBbWidth();
        if (ticksUntilNextAttack <= 0 && mob.distanceToSqr(target) <= reach + 1.0
                && mob.level() instanceof ServerLevel level) {
            ticksUntilNextAttack = 20;
            mob.swing(InteractionHand.MAIN_HAND, true);
            mob.doHurtTarget(level, target);
        }
    }
}
