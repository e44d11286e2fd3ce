/*
 * Gives thrown tridents the same before-and-after health check as arrows, reporting each entity
 * hit to ProjectileImpact with a damage flag and the kill claim. It also gives ProjectileImpact
 * the first say each tick over a returning trident. When ProjectileImpact takes the trident, the
 * vanilla tick is skipped entirely.
 */
package talnetor.tinymemod.mixin;

import talnetor.tinymemod.runtime.ProjectileImpact;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThrownTrident.class)
abstract class ThrownTridentImpactMixin {
    @Unique private float tinymemod$healthBeforeHit = Float.NaN;
    @Unique private float tinymemod$absorptionBeforeHit = Float.NaN;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void tinymemod$returnToOwner(CallbackInfo info) {
        // A true result cancels the whole vanilla tick for this trident, including its movement
        // and return logic for that tick.
        if (ProjectileImpact.collectReturningTrident((ThrownTrident) (Object) this)) info.cancel();
    }

    @Inject(method = "onHitEntity", at = @At("HEAD"))
    private void tinymemod$captureHealth(EntityHitResult result, CallbackInfo info) {
        // Snapshot taken before vanilla damage runs; NaN for non-living targets makes the later
        // comparison false.
        this.tinymemod$healthBeforeHit = result.getEntity() instanceof LivingEntity living ? living.getHealth() : Float.NaN;
        this.tinymemod$absorptionBeforeHit = result.getEntity() instanceof LivingEntity living ? living.getAbsorptionAmount() : Float.NaN;
    }

    @Inject(method = "onHitEntity", at = @At("TAIL"))
    private void tinymemod$entityHit(EntityHitResult result, CallbackInfo info) {
        // A hit counts as damage when health plus absorption fell below the snapshot or the target
        // is no longer alive.
        boolean damageApplied = result.getEntity() instanceof LivingEntity living
            && (living.getHealth() + living.getAbsorptionAmount() < this.tinymemod$healthBeforeHit + this.tinymemod$absorptionBeforeHit
                || !living.isAlive());
        // The kill claim is provided by the AbstractArrow mixin, which tridents inherit.
        ProjectileImpact.entityHit((ThrownTrident) (Object) this, result, damageApplied,
            (ProjectileImpact.KillClaim) this);
        // Reset so a later onHitEntity never compares against this hit's values.
        this.tinymemod$healthBeforeHit = Float.NaN;
        this.tinymemod$absorptionBeforeHit = Float.NaN;
    }
}
