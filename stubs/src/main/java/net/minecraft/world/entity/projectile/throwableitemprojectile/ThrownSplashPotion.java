// Stand-in for Minecraft's ThrownSplashPotion: only what TinyMeMod uses; gives its effects to living entities within 4 blocks.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import java.util.List;

/**
 * Every living entity within 4 blocks of the hit gets each effect at full duration here; Minecraft
 * shortens durations with distance, skips entities not affected by potions and plays the splash
 * effect.
 */
public class ThrownSplashPotion extends AbstractThrownPotion {
    public ThrownSplashPotion(Level level, LivingEntity owner, ItemStack item) {
        super(EntityType.SPLASH_POTION, level, owner, item);
    }

    public ThrownSplashPotion(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.SPLASH_POTION, level, item);
        setPos(x, y, z);
    }

    @Override
    protected void onHitAsPotion(ServerLevel level, ItemStack stack, HitResult hit) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents == null) return;
        List<LivingEntity> reached = level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().move(hit.getLocation().x - getX(), hit.getLocation().y - getY(),
                        hit.getLocation().z - getZ()).inflate(4.0, 2.0, 4.0),
                entity -> entity.isAlive() && entity.distanceToSqr(hit.getLocation()) < 16.0);
        for (LivingEntity entity : reached) {
            for (MobEffectInstance effect : contents.getAllEffects()) {
                entity.addEffect(new MobEffectInstance(effect.getEffect(), effect.getDuration(), effect.getAmplifier()));
            }
        }
    }
}
