// Stand-in for Minecraft's Enchantments: only what TinyMeMod uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fields are holders here, where Minecraft's are registry keys resolved from data.
 */
public final class Enchantments {
    static final Map<String, Holder<Enchantment>> BY_NAME = new LinkedHashMap<>();

    public static final Holder<Enchantment> LOYALTY = register("loyalty");

    private Enchantments() {
    }

    private static Holder<Enchantment> register(String name) {
        Holder<Enchantment> holder = Holder.of(Identifier.withDefaultNamespace(name), new Enchantment());
        BY_NAME.put(holder.getRegisteredName(), holder);
        return holder;
    }
}
