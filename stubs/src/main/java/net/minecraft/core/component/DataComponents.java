// Stand-in for Minecraft's DataComponents: only what TinyMeMod uses.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

import java.util.Map;

public final class DataComponents {
    /**
     * Types given a null codec here are left out of SAVED, though the game gives these components,
     * such as max stack size and food, a codec of their own.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = new DataComponentType<>("max_stack_size", null);
    public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>("max_damage", null);
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("damage", Codec.INT);
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("food", null);
    public static final DataComponentType<PotionContents> POTION_CONTENTS =
            new DataComponentType<>("potion_contents", PotionContents.CODEC);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS =
            new DataComponentType<>("enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<Equippable> EQUIPPABLE = new DataComponentType<>("equippable", null);
    public static final DataComponentType<BlocksAttacks> BLOCKS_ATTACKS = new DataComponentType<>("blocks_attacks", null);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            new DataComponentType<>("attribute_modifiers", null);

    /** The components a stack saves, by name. */
    public static final Map<String, DataComponentType<?>> SAVED = Map.of(
            DAMAGE.name(), DAMAGE, POTION_CONTENTS.name(), POTION_CONTENTS, ENCHANTMENTS.name(), ENCHANTMENTS);

    private DataComponents() {
    }
}
