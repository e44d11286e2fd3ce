// Stand-in for Fabric API's ServerLivingEntityEvents: only what TinyMeMod uses.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    public static final Event<AfterDamage> AFTER_DAMAGE = Event.create(listeners ->
            (entity, source, baseDamage, damageTaken, blocked) -> {
                for (AfterDamage listener : listeners) listener.afterDamage(entity, source, baseDamage, damageTaken, blocked);
            });

    private ServerLivingEntityEvents() {
    }

    @FunctionalInterface
    public interface AfterDamage {
        void afterDamage(LivingEntity entity, DamageSource source, float baseDamage, float damageTaken, boolean blocked);
    }
}
