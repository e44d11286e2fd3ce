// Stand-in for Minecraft's ThrownEnderpearl: only what TinyMeMod uses (its class, for recognising it).
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownEnderpearl extends ThrowableItemProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level, ItemStack item) {
        super(type, level, item);
    }
}
