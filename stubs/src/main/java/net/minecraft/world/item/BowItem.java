// Stand-in for Minecraft's BowItem: only what TinyMeMod uses.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }
}
