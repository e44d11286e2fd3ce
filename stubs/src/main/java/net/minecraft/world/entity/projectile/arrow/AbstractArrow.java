// Stand-in for Minecraft's AbstractArrow: only what TinyMeMod uses; hurts what it hits, sticks in blocks.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    private int inGroundTime;
    private double baseDamage = 2.0;
    private final ItemStack pickupItem;
    private final ItemStack weapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level, @Nullable LivingEntity owner,
            ItemStack pickupItem, @Nullable ItemStack weapon) {
        super(type, level);
        this.pickupItem = pickupItem.copy();
        this.weapon = weapon == null ? ItemStack.EMPTY : weapon.copy();
        if (owner != null) {
            setOwner(owner);
            setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        }
    }

    public void setBaseDamage(double value) { baseDamage = value; }
    public ItemStack getWeaponItem() { return weapon; }
    public ItemStack getPickupItem() { return pickupItem.copy(); }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            // Stuck arrows can't be picked up in this stub. In Minecraft a player touching one can
            // take it back.
            if (++inGroundTime >= 1200) discard();
            return;
        }
        fly();
    }

    @Override
    protected boolean canHitEntity(Entity candidate) {
        return super.canHitEntity(candidate);
    }

    protected DamageSource damageSource() {
        return damageSources().arrow(this, getOwner());
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        // There is no critical-hit bonus here. Minecraft adds a random extra to the damage of
        // critical arrows.
        float damage = (float) Math.ceil(Math.clamp(getDeltaMovement().length() * baseDamage, 0.0, Integer.MAX_VALUE));
        boolean hurt = level() instanceof ServerLevel server && target.hurtServer(server, damageSource(), damage);
        if (hurt) {
            if (getOwner() instanceof LivingEntity owner) owner.setLastHurtMob(target);
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        inGround = true;
        setDeltaMovement(Vec3.ZERO);
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
