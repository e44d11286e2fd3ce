// Stand-in for Minecraft's ThrownEgg: only what TinyMeMod uses (its class, for recognising it).
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownEgg extends ThrowableItemProjectile {
    public ThrownEgg(EntityType<? extends ThrownEgg> type, Level level, ItemStack item) {
        super(type, level, item);
    }
}
