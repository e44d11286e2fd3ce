// Stand-in for Minecraft's Items: only the items TinyMeMod and its jobs use.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;

import java.util.List;

/**
 * Holds only a small set of Minecraft's items. Weapons here carry only an attack-damage modifier,
 * without the attack-speed modifier Minecraft gives them, and netherite armour lacks its
 * knockback-resistance modifier. No item has tool, enchantable or repair components.
 */
public final class Items {
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item DIRT = register("dirt", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item WOODEN_SWORD = register("wooden_sword", weapon(59, 3));
    public static final Item STONE_SWORD = register("stone_sword", weapon(131, 4));
    public static final Item IRON_SWORD = register("iron_sword", weapon(250, 5));
    public static final Item GOLDEN_SWORD = register("golden_sword", weapon(32, 3));
    public static final Item DIAMOND_SWORD = register("diamond_sword", weapon(1561, 6));
    public static final Item NETHERITE_SWORD = register("netherite_sword", weapon(2031, 7));
    public static final Item WOODEN_AXE = register("wooden_axe", weapon(59, 6));
    public static final Item STONE_AXE = register("stone_axe", weapon(131, 8));
    public static final Item IRON_AXE = register("iron_axe", weapon(250, 8));
    public static final Item DIAMOND_AXE = register("diamond_axe", weapon(1561, 8));
    public static final Item NETHERITE_AXE = register("netherite_axe", weapon(2031, 9));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item TRIDENT = register("trident", new TridentItem(new Item.Properties().durability(250).component(DataComponents.ATTRIBUTE_MODIFIERS, attack(8))));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336).component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(0.25F, 1.0F))));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1)));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(new FoodProperties(5, 6.0F, false))));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties().food(new FoodProperties(6, 14.4F, false))));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().food(new FoodProperties(4, 9.6F, true))));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().food(new FoodProperties(4, 9.6F, true))));
    public static final Item MILK_BUCKET = register("milk_bucket", new MilkBucketItem(new Item.Properties().stacksTo(1)));
    public static final Item POTION = register("potion", new PotionItem(new Item.Properties().stacksTo(1)));
    public static final Item SPLASH_POTION = register("splash_potion", new SplashPotionItem(new Item.Properties().stacksTo(1)));
    public static final Item LEATHER_HELMET = register("leather_helmet", armor(EquipmentSlot.HEAD, 55, 1, 0));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", armor(EquipmentSlot.CHEST, 80, 3, 0));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", armor(EquipmentSlot.LEGS, 75, 2, 0));
    public static final Item LEATHER_BOOTS = register("leather_boots", armor(EquipmentSlot.FEET, 65, 1, 0));
    public static final Item IRON_HELMET = register("iron_helmet", armor(EquipmentSlot.HEAD, 165, 2, 0));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", armor(EquipmentSlot.CHEST, 240, 6, 0));
    public static final Item IRON_LEGGINGS = register("iron_leggings", armor(EquipmentSlot.LEGS, 225, 5, 0));
    public static final Item IRON_BOOTS = register("iron_boots", armor(EquipmentSlot.FEET, 195, 2, 0));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", armor(EquipmentSlot.HEAD, 363, 3, 2));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", armor(EquipmentSlot.CHEST, 528, 8, 2));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", armor(EquipmentSlot.LEGS, 495, 6, 2));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", armor(EquipmentSlot.FEET, 429, 3, 2));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", armor(EquipmentSlot.HEAD, 407, 3, 3));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", armor(EquipmentSlot.CHEST, 592, 8, 3));
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", armor(EquipmentSlot.LEGS, 555, 6, 3));
    public static final Item NETHERITE_BOOTS = register("netherite_boots", armor(EquipmentSlot.FEET, 481, 3, 3));

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }

    private static ItemAttributeModifiers attack(double damage) {
        return new ItemAttributeModifiers(List.of(new ItemAttributeModifiers.Entry(Attributes.ATTACK_DAMAGE,
                new AttributeModifier(Identifier.withDefaultNamespace("base_attack_damage"), damage))));
    }

    private static Item weapon(int durability, double damage) {
        return new Item(new Item.Properties().durability(durability)
                .component(DataComponents.ATTRIBUTE_MODIFIERS, attack(damage)));
    }

    private static Item armor(EquipmentSlot slot, int durability, int defense, int toughness) {
        Identifier id = Identifier.withDefaultNamespace("armor." + slot.getSerializedName());
        return new Item(new Item.Properties().durability(durability)
                .component(DataComponents.EQUIPPABLE, new Equippable(slot))
                .component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(
                        new ItemAttributeModifiers.Entry(Attributes.ARMOR, new AttributeModifier(id, defense)),
                        new ItemAttributeModifiers.Entry(Attributes.ARMOR_TOUGHNESS,
                                new AttributeModifier(id, toughness))))));
    }
}
