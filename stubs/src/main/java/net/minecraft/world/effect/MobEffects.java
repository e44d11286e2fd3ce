// Stand-in for Minecraft's MobEffects: only what TinyMeMod uses.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    /**
     * Kind PLAIN does nothing here; Minecraft's speed and strength modify attributes, and
     * absorption adds extra health.
     */
    public static final Holder<MobEffect> SPEED = register("speed", true, MobEffect.Kind.PLAIN);
    public static final Holder<MobEffect> STRENGTH = register("strength", true, MobEffect.Kind.PLAIN);
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", true, MobEffect.Kind.PLAIN);
    public static final Holder<MobEffect> ABSORPTION = register("absorption", true, MobEffect.Kind.PLAIN);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", true, MobEffect.Kind.REGENERATION);
    public static final Holder<MobEffect> INSTANT_HEALTH = register("instant_health", true, MobEffect.Kind.INSTANT_HEALTH);
    public static final Holder<MobEffect> INSTANT_DAMAGE = register("instant_damage", false, MobEffect.Kind.INSTANT_DAMAGE);
    public static final Holder<MobEffect> POISON = register("poison", false, MobEffect.Kind.POISON);

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name, boolean beneficial, MobEffect.Kind kind) {
        return Holder.of(Identifier.withDefaultNamespace(name), new MobEffect(beneficial, kind));
    }
}
