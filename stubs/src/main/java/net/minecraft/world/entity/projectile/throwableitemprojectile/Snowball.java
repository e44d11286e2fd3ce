// Stand-in for Minecraft's Snowball: only what TinyMeMod uses (its class, for recognising it).
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level, ItemStack item) {
        super(type, level, item);
    }
}
