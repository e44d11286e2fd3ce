/*
 * Overrides the potion's hit so that its effects go, at full strength, to living entities around
 * the impact point. It gathers the living entities in a box around the hit, keeps only those
 * strictly inside a sphere, and skips any that WorldSensor judges allied to the throwing companion
 * or its owner.
 */
package talnetor.tinymemod.runtime;

import talnetor.tinymemod.entity.CompanionEntity;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The companion's offensive splash: its effects reach everyone within four blocks but the companion's allies. */
final class CompanionSplashPotion extends ThrownSplashPotion {
    private static final double SPLASH_RADIUS = 4.0;

    CompanionSplashPotion(ServerLevel level, CompanionEntity thrower, ItemStack stack) {
        super(level, thrower, stack);
    }

    @Override
    protected void onHitAsPotion(ServerLevel level, ItemStack stack, HitResult hit) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        // A stack with no potion contents has no effects to hand out, so the hit does nothing.
        if (contents == null) return;
        // When the projectile's owner is not a companion, thrower is null and the ally filter is
        // skipped, so no one in range is spared.
        CompanionEntity thrower = getOwner() instanceof CompanionEntity companion ? companion : null;
        Player owner = thrower == null ? null : thrower.ownerPlayer();
        Vec3 impact = hit.getLocation();
        // The box reaches 4 blocks out horizontally but only 2 up and down, so the sphere test
        // below is also cut to that height band.
        AABB area = new AABB(impact, impact).inflate(SPLASH_RADIUS, SPLASH_RADIUS / 2.0, SPLASH_RADIUS);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
            // The comparison is strict, so an entity exactly 4 blocks from the impact is skipped.
            if (target.distanceToSqr(impact) >= SPLASH_RADIUS * SPLASH_RADIUS
                    || thrower != null && WorldSensor.allied(thrower, owner, target)) continue;
            for (MobEffectInstance effect : contents.getAllEffects()) {
                // A fresh instance is built for each target, copying only the effect, duration and
                // amplifier; nothing is scaled by distance, and targets never share one instance.
                target.addEffect(new MobEffectInstance(effect.getEffect(), effect.getDuration(), effect.getAmplifier()));
            }
        }
    }
}
