// Stand-in for Minecraft's MobEffect: only what TinyMeMod uses; each effect does its plain work.
package net.minecraft.world.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    public enum Kind { PLAIN, INSTANT_HEALTH, INSTANT_DAMAGE, POISON, REGENERATION }

    private final boolean beneficial;
    private final Kind kind;

    public MobEffect(boolean beneficial, Kind kind) {
        this.beneficial = beneficial;
        this.kind = kind;
    }

    public boolean isBeneficial() { return beneficial; }
    public boolean isInstantenous() { return kind == Kind.INSTANT_HEALTH || kind == Kind.INSTANT_DAMAGE; }

    /** Applies an instant effect once, or one tick of a lasting one. */
    public void apply(ServerLevel level, LivingEntity entity, int amplifier) {
        boolean heal = kind == Kind.INSTANT_HEALTH ^ entity.isInvertedHealAndHarm();
        switch (kind) {
            case INSTANT_HEALTH, INSTANT_DAMAGE -> {
                if (heal) entity.heal(4 << amplifier);
                else entity.hurtServer(level, entity.damageSources().magic(), 6 << amplifier);
            }
            case POISON -> {
                if (entity.getHealth() > 1.0F) entity.hurtServer(level, entity.damageSources().magic(), 1.0F);
            }
            case REGENERATION -> entity.heal(1.0F);
            case PLAIN -> { }
        }
    }

    /** Whether a lasting effect acts on this tick of its remaining duration. */
    public boolean actsOnTick(int duration, int amplifier) {
        int interval = switch (kind) {
            case POISON -> 25 >> amplifier;
            case REGENERATION -> 50 >> amplifier;
            default -> 0;
        };
        return interval > 0 && duration % interval == 0;
    }
}
