package talnetor.tinymemod.client;

import talnetor.tinymemod.entity.CompanionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.EntityHitResult;

/**
 * TinyMeMod draws its own health and armor tag.
 *
 * <p>The tag is shown only while the client's crosshair hit result is exactly
 * this companion.
 */
public final class CompanionNameTag {

    private CompanionNameTag() {
    }

    public static boolean shouldShow(CompanionEntity entity) {
        Minecraft client = Minecraft.getInstance();
        // Reference equality: the tag shows only for this exact entity under the crosshair.
        return client.hitResult instanceof EntityHitResult hit && hit.getEntity() == entity;
    }

    public static Component build(CompanionEntity entity) {
        // Health is in half-hearts and rounded up, so 7 health shows 4 and 0.5 shows 1. The count
        // reads 0 only at exactly zero health.
        int hearts = (int) Math.ceil(entity.getHealth() / 2.0F);
        int maxHearts = (int) Math.ceil(entity.getMaxHealth() / 2.0F);
        int armor = entity.getArmorValue();

        return Component.literal("♥ " + hearts + "/" + maxHearts + "  🛡 " + armor);
    }
}
