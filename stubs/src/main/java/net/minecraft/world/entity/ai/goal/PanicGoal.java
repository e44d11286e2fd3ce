// Stand-in for Minecraft's PanicGoal: only what TinyMeMod uses; runs off when recently hurt or burning.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

import java.util.EnumSet;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private Vec3 wanted = Vec3.ZERO;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        boolean hurt = mob.getLastHurtByMob() != null && mob.tickCount - mob.getLastHurtByMobTimestamp() < 100;
        if (!hurt && !mob.isOnFire()) return false;
        Vec3 away = mob.getLastHurtByMob() == null ? Vec3.ZERO
                : mob.position().subtract(mob.getLastHurtByMob().position());
        double angle = away.horizontalDistanceSqr() < 1.0E-4 ? mob.getRandom().nextDouble() * Math.PI * 2
                : Math.atan2(away.z, away.x) + (mob.getRandom().nextDouble() - 0.5);
        // Aims six blocks off, roughly away from the attacker; Minecraft's picks random land
        // positions and heads for water when burning.
        wanted = mob.position().add(Math.cos(angle) * 6.0, 0.0, Math.sin(angle) * 6.0);
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(wanted.x, wanted.y, wanted.z, speedModifier);
    }
}
