// Stand-in for Minecraft's ThrownTrident: only what TinyMeMod uses; a loyal trident flies back to its owner.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownTrident extends AbstractArrow {
    private boolean dealtDamage;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level, null, new ItemStack(Items.TRIDENT), null);
    }

    public ThrownTrident(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityType.TRIDENT, level, owner, stack, stack);
    }

    private int loyalty() {
        ItemEnchantments enchantments = getWeaponItem().get(DataComponents.ENCHANTMENTS);
        return enchantments == null ? 0 : enchantments.getLevel(Enchantments.LOYALTY);
    }

    @Override
    public void tick() {
        Entity owner = getOwner();
        // This stub returns the trident as soon as it lands. Minecraft waits a few ticks in the
        // ground first.
        if ((dealtDamage || inGround) && loyalty() > 0 && owner != null) {
            baseTick();
            if (!owner.isAlive() || owner.level() != level()) {
                if (level() instanceof ServerLevel server) spawnAtLocation(server, getPickupItem());
                discard();
                return;
            }
            inGround = false;
            Vec3 toOwner = owner.getEyePosition().subtract(position());
            if (owner instanceof Player player && toOwner.length() < 1.0) {
                if (!player.getInventory().add(getPickupItem()) && level() instanceof ServerLevel server) {
                    spawnAtLocation(server, getPickupItem());
                }
                discard();
                return;
            }
            double pull = 0.05 * loyalty();
            setDeltaMovement(getDeltaMovement().scale(0.95).add(toOwner.normalize().scale(pull)));
            Vec3 step = getDeltaMovement();
            if (step.length() > toOwner.length()) step = toOwner;
            setPos(position().add(step));
            return;
        }
        super.tick();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        boolean hurt = level() instanceof ServerLevel server
                && target.hurtServer(server, damageSources().trident(this, getOwner()), 8.0F);
        dealtDamage = true;
        if (hurt && getOwner() instanceof LivingEntity owner) owner.setLastHurtMob(target);
        setDeltaMovement(getDeltaMovement().scale(-0.01).add(0.0, -0.1, 0.0));
    }
}
