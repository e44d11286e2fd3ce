// Stand-in for Minecraft's CrossbowItem: only what TinyMeMod uses.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

/**
 * Always charges in 25 ticks, ignoring Quick Charge, unlike Minecraft.
 */
public class CrossbowItem extends Item {
    private static final int CHARGE_TICKS = 25;

    public CrossbowItem(Properties properties) {
        super(properties);
    }

    public static int getChargeDuration(ItemStack stack, LivingEntity entity) {
        return CHARGE_TICKS;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return getChargeDuration(stack, entity) + 3;
    }
}
