// Stand-in for Minecraft's Skeleton: an undead monster that shoots arrows at its target.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.EnumSet;

public class Skeleton extends Monster implements RangedAttackMob {
    public Skeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isInvertedHealAndHarm() { return true; }

    @Override
    protected void registerGoals() {
        // This stub fires every 40 ticks without holding a bow. Minecraft's skeleton draws a bow
        // it must be holding, and attacks faster on hard difficulty.
        goalSelector.addGoal(2, new Goal() {
            private int cooldown;

            { setFlags(EnumSet.of(Flag.LOOK)); }

            @Override
            public boolean canUse() {
                LivingEntity target = getTarget();
                return target != null && target.isAlive() && distanceToSqr(target) <= 15 * 15;
            }

            @Override
            public void tick() {
                getLookControl().setLookAt(getTarget(), 30.0F, 30.0F);
                if (--cooldown <= 0 && hasLineOfSight(getTarget())) {
                    cooldown = 40;
                    performRangedAttack(getTarget(), 1.0F);
                }
            }
        });
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        if (!(level() instanceof ServerLevel level)) return;
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), power, new ItemStack(Items.BOW));
        Vec3 aim = target.getEyePosition().subtract(arrow.position());
        arrow.shoot(aim.x, aim.y + aim.horizontalDistance() * 0.2, aim.z, 1.6F, 0.0F);
        level.addFreshEntity(arrow);
    }
}
