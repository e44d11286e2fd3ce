// Stand-in for Minecraft's NearestAttackableTargetGoal: targets the nearest visible entity of a class.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

import java.util.Comparator;
import java.util.EnumSet;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    private final Mob mob;
    private final Class<T> targetType;
    private final boolean mustSee;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this.mob = mob;
        this.targetType = targetType;
        this.mustSee = mustSee;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // This stub checks every tick and sets the target at once. Minecraft checks on a random
        // one-in-ten tick by default and sets the target in start().
        if (mob.getTarget() != null && mob.getTarget().isAlive()) return false;
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        T nearest = mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range),
                        candidate -> candidate.isAlive() && (!mustSee || mob.hasLineOfSight(candidate))).stream()
                .min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        if (nearest == null) return false;
        mob.setTarget(nearest);
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }
}
