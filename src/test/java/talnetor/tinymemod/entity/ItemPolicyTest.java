/*
 * Checks how ItemPolicy sorts stacks into ResourceKind values and rates gear. The first test maps
 * named stacks to their expected kinds. The second makes every reserve kind's stack from
 * CompanionInventory map back to that kind's own resource kind. The third requires melee and armor
 * ratings to rise strictly with the material tier.
 */
package talnetor.tinymemod.entity;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.mind.BehaviorModel.ResourceKind;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ItemPolicyTest {
    @Test
    void eachNamedItemHasItsKind() {
        // Potions are told apart by their contents and not only by the item. A drinkable strength
        // potion has its own kind, while a drinkable healing potion falls to OTHER. Splash
        // harming, poison and swiftness each have a kind of their own, and a stick and the empty
        // stack both give OTHER.
        Map<ItemStack, ResourceKind> expected = Map.ofEntries(
                Map.entry(new ItemStack(Items.IRON_SWORD), ResourceKind.SWORD),
                Map.entry(new ItemStack(Items.DIAMOND_AXE), ResourceKind.AXE),
                Map.entry(new ItemStack(Items.BOW), ResourceKind.BOW),
                Map.entry(new ItemStack(Items.CROSSBOW), ResourceKind.CROSSBOW),
                Map.entry(new ItemStack(Items.TRIDENT), ResourceKind.TRIDENT),
                Map.entry(new ItemStack(Items.ARROW), ResourceKind.ARROW),
                Map.entry(new ItemStack(Items.SHIELD), ResourceKind.SHIELD),
                Map.entry(new ItemStack(Items.TOTEM_OF_UNDYING), ResourceKind.TOTEM),
                Map.entry(new ItemStack(Items.BREAD), ResourceKind.FOOD),
                Map.entry(new ItemStack(Items.GOLDEN_CARROT), ResourceKind.GOLDEN_CARROT),
                Map.entry(new ItemStack(Items.GOLDEN_APPLE), ResourceKind.GOLDEN_APPLE),
                Map.entry(new ItemStack(Items.ENCHANTED_GOLDEN_APPLE), ResourceKind.ENCHANTED_GOLDEN_APPLE),
                Map.entry(new ItemStack(Items.MILK_BUCKET), ResourceKind.MILK),
                Map.entry(PotionContents.createItemStack(Items.POTION, Potions.STRENGTH), ResourceKind.STRENGTH),
                Map.entry(PotionContents.createItemStack(Items.POTION, Potions.HEALING), ResourceKind.OTHER),
                Map.entry(PotionContents.createItemStack(Items.SPLASH_POTION, Potions.HARMING), ResourceKind.SPLASH_HARMING),
                Map.entry(PotionContents.createItemStack(Items.SPLASH_POTION, Potions.POISON), ResourceKind.SPLASH_POISON),
                Map.entry(PotionContents.createItemStack(Items.SPLASH_POTION, Potions.SWIFTNESS), ResourceKind.SPLASH_SPEED),
                Map.entry(new ItemStack(Items.IRON_HELMET), ResourceKind.ARMOR),
                Map.entry(new ItemStack(Items.STICK), ResourceKind.OTHER),
                Map.entry(ItemStack.EMPTY, ResourceKind.OTHER));
        // The stack's text is the failure message, so a mismatch names the entry that failed.
        expected.forEach((stack, kind) -> assertEquals(kind, ItemPolicy.resourceKind(stack), stack.toString()));
    }

    @Test
    void everyReserveStackHasItsReserveKind() {
        // CompanionInventory.reserveStack builds the stack that a reserve kind hands out, and
        // ItemPolicy has to classify it as that kind's resourceKind. If either side changes on its
        // own, this test fails for the kind that no longer matches.
        for (CompanionState.ReserveKind kind : CompanionState.ReserveKind.values()) {
            assertEquals(kind.resourceKind(), ItemPolicy.resourceKind(CompanionInventory.reserveStack(kind)), kind.name());
        }
    }

    @Test
    void effectivenessRisesWithTheTier() {
        // Each list runs from the weakest tier to the strongest.
        assertAscending(List.of(Items.WOODEN_SWORD, Items.STONE_SWORD, Items.IRON_SWORD, Items.DIAMOND_SWORD,
                Items.NETHERITE_SWORD), ItemPolicy::meleeEffectiveness);
        assertAscending(List.of(Items.LEATHER_CHESTPLATE, Items.IRON_CHESTPLATE, Items.DIAMOND_CHESTPLATE,
                Items.NETHERITE_CHESTPLATE), ItemPolicy::armorEffectiveness);
    }

    /**
     * Each neighbouring pair is compared with a strict less-than, so two equal ratings fail. A
     * list of n items makes n-1 checks, which is four for the five swords.
     */
    private static void assertAscending(List<Item> items, ToDoubleFunction<ItemStack> rating) {
        for (int i = 1; i < items.size(); i++) {
            assertTrue(rating.applyAsDouble(new ItemStack(items.get(i - 1))) < rating.applyAsDouble(new ItemStack(items.get(i))),
                    items.get(i - 1) + " < " + items.get(i));
        }
    }
}
