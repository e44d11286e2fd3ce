package talnetor.tinymemod.runtime;

import talnetor.tinymemod.entity.CompanionEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;

/** Routes vanilla projectile callbacks for companion-owned projectiles into the companion runtime. */
public final class ProjectileImpact {
    private ProjectileImpact() {}

    /** Entity hit; a kill is registered only when the target died and the kill claim succeeds. */
    public static void entityHit(AbstractArrow projectile, EntityHitResult hitResult, boolean damageApplied, KillClaim claim) {
        // Projectiles not owned by a companion are ignored here.
        if (projectile == null || hitResult == null
                || !(projectile.getOwner() instanceof CompanionEntity owner)) return;
        Entity target = hitResult.getEntity();
        boolean successful = owner.runtime().projectileImpact(
                projectile.getUUID(), target, true, damageApplied);
        // The claim is checked last, so it is spent only after a successful impact on a living
        // target that is now dead.
        if (successful && target instanceof LivingEntity living && !living.isAlive()
                && claim != null && claim.tinymemod$claimKill()) {
            owner.runtime().registerKill(living);
        }
    }

    /** Block or world hit; reported as an impact without a target. */
    public static void worldHit(AbstractArrow projectile) {
        if (projectile == null || !(projectile.getOwner() instanceof CompanionEntity owner)) return;
        owner.runtime().projectileImpact(projectile.getUUID(), null, false);
    }

    /** Picks up a returning trident near the owner; returns false if it cannot be stored. */
    public static boolean collectReturningTrident(ThrownTrident trident) {
        if (trident == null || !(trident.getOwner() instanceof CompanionEntity owner)) return false;
        boolean trackedReturn = owner.runtime().canCollectTrident(trident.getUUID());
        // After the first ticks, a trident moving toward the owner's eyes counts as returning.
        boolean physicallyReturning = trident.tickCount > 5
                && trident.getDeltaMovement().dot(owner.getEyePosition().subtract(trident.position())) > 0.0;
        // Even a returning trident is caught only within the owner's width plus one block of its
        // eyes. For example, that is 1.6 blocks for a 0.6-wide companion.
        if ((!trackedReturn && !physicallyReturning)
                || trident.position().distanceTo(owner.getEyePosition()) > owner.getBbWidth() + 1.0) return false;

        // The count is forced to one, so one thrown trident yields exactly one item.
        ItemStack returned = trident.getWeaponItem().copyWithCount(1);
        ItemStack leftover;
        // Equip directly only when the main hand is free and no item use is pending.
        if (owner.getMainHandItem().isEmpty() && owner.inventory().pendingUse() == null) {
            owner.setItemSlot(EquipmentSlot.MAINHAND, returned);
            leftover = ItemStack.EMPTY;
        } else {
            leftover = owner.inventory().insert(returned);
        }
        // If the item cannot be stored, the trident stays in the world and the runtime is not told
        // that it returned.
        if (!leftover.isEmpty()) return false;
        owner.runtime().tridentReturned(trident.getUUID());
        // The discard happens only after the item is stored, so a failed store never removes the
        // trident.
        trident.discard();
        return true;
    }

    /** One-shot kill claim carried by a projectile. */
    public interface KillClaim {
        boolean tinymemod$claimKill();
    }
}
