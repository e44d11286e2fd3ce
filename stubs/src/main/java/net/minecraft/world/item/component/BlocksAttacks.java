// Stand-in for Minecraft's BlocksAttacks: only what TinyMeMod uses.
package net.minecraft.world.item.component;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Blocking ability of an item: it blocks once raised for the delay, and an attacker may disable it. */
public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale) {
    public int blockDelayTicks() {
        return Math.round(blockDelaySeconds * 20.0F);
    }

    public void disable(ServerLevel level, LivingEntity entity, float seconds, ItemStack stack) {
        int ticks = Math.round(seconds * disableCooldownScale * 20.0F);
        if (ticks <= 0) return;
        entity.disableBlocking(ticks);
        entity.stopUsingItem();
    }
}
