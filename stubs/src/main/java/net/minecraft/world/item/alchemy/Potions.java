// Stand-in for Minecraft's Potions: only what TinyMeMod uses.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Potions {
    static final Map<String, Holder<Potion>> BY_NAME = new LinkedHashMap<>();

    public static final Holder<Potion> FIRE_RESISTANCE = register("fire_resistance",
            new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 3600));
    public static final Holder<Potion> SWIFTNESS = register("swiftness", new MobEffectInstance(MobEffects.SPEED, 3600));
    public static final Holder<Potion> STRENGTH = register("strength", new MobEffectInstance(MobEffects.STRENGTH, 3600));
    public static final Holder<Potion> HEALING = register("healing", new MobEffectInstance(MobEffects.INSTANT_HEALTH, 1));
    public static final Holder<Potion> HARMING = register("harming", new MobEffectInstance(MobEffects.INSTANT_DAMAGE, 1));
    public static final Holder<Potion> POISON = register("poison", new MobEffectInstance(MobEffects.POISON, 900));

    private Potions() {
    }

    private static Holder<Potion> register(String name, MobEffectInstance... effects) {
        Holder<Potion> holder = Holder.of(Identifier.withDefaultNamespace(name), new Potion(effects));
        BY_NAME.put(holder.getRegisteredName(), holder);
        return holder;
    }
}
