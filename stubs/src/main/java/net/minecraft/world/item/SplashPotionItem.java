// Stand-in for Minecraft's SplashPotionItem: a potion that is thrown, not drunk.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class SplashPotionItem extends Item {
    public SplashPotionItem(Properties properties) {
        super(properties);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 0;
    }
}
