// Stand-in for Minecraft's ItemTags: only what TinyMeMod uses; each tag is the set of its items.
package net.minecraft.tags;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ItemTags {
    public static final TagKey<Item> SWORDS = TagKey.<Item>create("swords").add(Items.WOODEN_SWORD, Items.STONE_SWORD,
            Items.IRON_SWORD, Items.GOLDEN_SWORD, Items.DIAMOND_SWORD, Items.NETHERITE_SWORD);
    /**
     * The golden axe is left out here, though the game's tag holds it.
     */
    public static final TagKey<Item> AXES = TagKey.<Item>create("axes").add(Items.WOODEN_AXE, Items.STONE_AXE,
            Items.IRON_AXE, Items.DIAMOND_AXE, Items.NETHERITE_AXE);
    public static final TagKey<Item> ARROWS = TagKey.<Item>create("arrows").add(Items.ARROW);
    /**
     * The game's armor tags also hold chainmail and golden pieces.
     */
    public static final TagKey<Item> HEAD_ARMOR = TagKey.<Item>create("head_armor").add(Items.LEATHER_HELMET,
            Items.IRON_HELMET, Items.DIAMOND_HELMET, Items.NETHERITE_HELMET);
    public static final TagKey<Item> CHEST_ARMOR = TagKey.<Item>create("chest_armor").add(Items.LEATHER_CHESTPLATE,
            Items.IRON_CHESTPLATE, Items.DIAMOND_CHESTPLATE, Items.NETHERITE_CHESTPLATE);
    public static final TagKey<Item> LEG_ARMOR = TagKey.<Item>create("leg_armor").add(Items.LEATHER_LEGGINGS,
            Items.IRON_LEGGINGS, Items.DIAMOND_LEGGINGS, Items.NETHERITE_LEGGINGS);
    public static final TagKey<Item> FOOT_ARMOR = TagKey.<Item>create("foot_armor").add(Items.LEATHER_BOOTS,
            Items.IRON_BOOTS, Items.DIAMOND_BOOTS, Items.NETHERITE_BOOTS);

    private ItemTags() {
    }
}
