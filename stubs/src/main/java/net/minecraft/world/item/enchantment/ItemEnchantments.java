// Stand-in for Minecraft's ItemEnchantments: only what TinyMeMod uses.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Saves as a list of name=level strings; an unknown name is not rejected, and levels are not held
 * to Minecraft's range of 1 to 255.
 */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    public static final Codec<ItemEnchantments> CODEC = Codec.STRING.listOf().xmap(
            list -> new ItemEnchantments(list.stream().map(entry -> entry.split("=", 2)).collect(Collectors.toMap(
                    parts -> Enchantments.BY_NAME.get(parts[0]), parts -> Integer.parseInt(parts[1]),
                    (left, right) -> right, LinkedHashMap::new))),
            enchantments -> enchantments.levels.entrySet().stream()
                    .map(entry -> entry.getKey().getRegisteredName() + "=" + entry.getValue()).toList());

    private final Map<Holder<Enchantment>, Integer> levels;

    public ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = new LinkedHashMap<>(levels);
    }

    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> next = new LinkedHashMap<>(levels);
        next.put(enchantment, level);
        return new ItemEnchantments(next);
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }

    public Set<Entry> entrySet() {
        return levels.entrySet().stream().map(entry -> new Entry(entry.getKey(), entry.getValue()))
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    /** One enchantment with its level. */
    public static final class Entry extends AbstractMap.SimpleImmutableEntry<Holder<Enchantment>, Integer> {
        Entry(Holder<Enchantment> key, Integer value) {
            super(key, value);
        }

        public int getIntValue() { return getValue(); }
    }

    @Override
    public boolean equals(Object other) { return other instanceof ItemEnchantments e && e.levels.equals(levels); }

    @Override
    public int hashCode() { return levels.hashCode(); }
}
