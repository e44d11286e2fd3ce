// Stand-in for Minecraft's Attributes: only what TinyMeMod uses.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * No min or max here; Minecraft's ranged attributes clamp their values.
 */
public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32.0);
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", 0.6);
    public static final Holder<Attribute> ARMOR = register("armor", 0.0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", 0.0);

    private Attributes() {
    }

    private static Holder<Attribute> register(String name, double defaultValue) {
        return Holder.of(Identifier.withDefaultNamespace(name), new Attribute(defaultValue));
    }
}
