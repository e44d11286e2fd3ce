// Stand-in for Minecraft's ThrowableItemProjectile: a thrown item that breaks on its first hit.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * Any hit discards the projectile here, for every subclass; in Minecraft each thrown item decides
 * in its own onHit whether it breaks.
 */
public abstract class ThrowableItemProjectile extends Projectile {
    private final ItemStack item;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level, ItemStack item) {
        super(type, level);
        this.item = item.copy();
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level,
            LivingEntity owner, ItemStack item) {
        this(type, level, item);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    public ItemStack getItem() { return item; }

    @Override
    public void tick() {
        super.tick();
        fly();
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        discard();
    }
}
