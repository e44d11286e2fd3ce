// Stand-in for Minecraft's AbstractThrownPotion: only what TinyMeMod uses.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public abstract class AbstractThrownPotion extends ThrowableItemProjectile {
    protected AbstractThrownPotion(EntityType<? extends AbstractThrownPotion> type, Level level, ItemStack item) {
        super(type, level, item);
    }

    protected AbstractThrownPotion(EntityType<? extends AbstractThrownPotion> type, Level level, LivingEntity owner,
            ItemStack item) {
        super(type, level, owner, item);
    }

    @Override
    protected double gravity() { return 0.03; }

    @Override
    protected void onHit(HitResult hit) {
        if (level() instanceof ServerLevel server) onHitAsPotion(server, getItem(), hit);
        super.onHit(hit);
    }

    protected abstract void onHitAsPotion(ServerLevel level, ItemStack stack, HitResult hit);
}
