// Stand-in for Minecraft's Arrow: a plain arrow.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level, null, new ItemStack(Items.ARROW), null);
    }

    /**
     * Unlike Minecraft's Arrow, this one takes no tipped colour or potion effects from the pickup
     * stack.
     */
    public Arrow(Level level, LivingEntity owner, ItemStack pickupItem, @Nullable ItemStack weapon) {
        super(EntityType.ARROW, level, owner, pickupItem, weapon);
    }
}
