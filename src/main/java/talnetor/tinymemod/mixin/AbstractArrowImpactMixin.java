/*
 * Hooks arrow targeting and impact handling so that companion-fired arrows skip allies and
 * ineligible targets, and so that each hit reaches ProjectileImpact. A HEAD hook on onHitEntity
 * snapshots the struck living entity's health and absorption. The TAIL hook then compares against
 * that snapshot to decide whether damage landed, reports the hit, and clears the snapshot. Block
 * hits are forwarded with no damage check. The mixin also supplies the kill claim that
 * ProjectileImpact receives with each entity hit.
 */
package talnetor.tinymemod.mixin;

import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.runtime.ProjectileImpact;
import talnetor.tinymemod.runtime.WorldSensor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractArrow.class)
abstract class AbstractArrowImpactMixin implements ProjectileImpact.KillClaim {
    @Unique
    private boolean tinymemod$killClaimed;
    @Unique
    private float tinymemod$healthBeforeHit = Float.NaN;
    @Unique
    private float tinymemod$absorptionBeforeHit = Float.NaN;

    /**
     * Returns true only on the first call for this projectile and false after that, so at most one
     * caller can credit a kill from it; the flag is never reset.
     */
    @Override
    public boolean tinymemod$claimKill() {
        if (this.tinymemod$killClaimed) return false;
        this.tinymemod$killClaimed = true;
        return true;
    }

    /**
     * Setting a return value at HEAD cancels vanilla targeting, so the arrow passes through the
     * candidate; arrows whose owner is not a CompanionEntity are left untouched.
     */
    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void tinymemod$protectCurrentAllies(Entity candidate, CallbackInfoReturnable<Boolean> result) {
        if ((Object) this instanceof AbstractArrow arrow && arrow.getOwner() instanceof CompanionEntity companion) {
            Player owner = companion.ownerPlayer();
            // Reads as allied OR (living AND not combat-eligible), so non-living candidates are
            // blocked only when allied.
            if (WorldSensor.allied(companion, owner, candidate) || candidate instanceof LivingEntity target
                && !WorldSensor.combatEligible(companion, owner, target)) result.setReturnValue(false);
        }
    }

    @Inject(method = "onHitEntity", at = @At("HEAD"))
    private void tinymemod$captureHealth(EntityHitResult result, CallbackInfo info) {
        // NaN marks a non-living hit; any comparison with NaN is false, so it can never count as
        // damage.
        this.tinymemod$healthBeforeHit = result.getEntity() instanceof LivingEntity living ? living.getHealth() : Float.NaN;
        this.tinymemod$absorptionBeforeHit = result.getEntity() instanceof LivingEntity living ? living.getAbsorptionAmount() : Float.NaN;
    }

    @Inject(method = "onHitEntity", at = @At("TAIL"))
    private void tinymemod$entityHit(EntityHitResult result, CallbackInfo info) {
        // Damage counts if health plus absorption dropped or the target died; for example 20+4
        // before and 17+0 after gives 17 < 24, so it is applied.
        boolean damageApplied = result.getEntity() instanceof LivingEntity living
            && (living.getHealth() + living.getAbsorptionAmount() < this.tinymemod$healthBeforeHit + this.tinymemod$absorptionBeforeHit
                || !living.isAlive());
        ProjectileImpact.entityHit((AbstractArrow) (Object) this, result, damageApplied, this);
        // Clearing the snapshot keeps a stale value from being compared on a later hit.
        this.tinymemod$healthBeforeHit = Float.NaN;
        this.tinymemod$absorptionBeforeHit = Float.NaN;
    }

    @Inject(method = "onHitBlock", at = @At("TAIL"))
    private void tinymemod$worldHit(BlockHitResult result, CallbackInfo info) {
        ProjectileImpact.worldHit((AbstractArrow) (Object) this);
    }
}
