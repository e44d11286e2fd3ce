/*
 * Sorts an item stack into one ResourceKind and turns stat data on the stack into scores from 0 to
 * 1 for armor, melee and ranged use. resourceKind is the only classifier, and the match and weapon
 * helpers all defer to it, so changing its test order changes every one of them. The scores read
 * attribute modifiers and enchantment levels straight from the stack's data components, and a
 * missing component counts as zero.
 */
package talnetor.tinymemod.entity;

import talnetor.tinymemod.mind.BehaviorModel.ResourceKind;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

/** How the companion classifies and rates items. */
public final class ItemPolicy {
    private ItemPolicy() {
    }

    /**
     * The tests run in a fixed order and the first match wins, which settles overlaps: the golden
     * carrot, the golden apples and milk are tested before the generic food check, which would
     * otherwise claim any of them that carry a food component. Null and empty stacks are OTHER.
     */
    public static ResourceKind resourceKind(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ResourceKind.OTHER;
        }
        if (stack.is(ItemTags.SWORDS)) return ResourceKind.SWORD;
        if (stack.is(ItemTags.AXES)) return ResourceKind.AXE;
        if (stack.getItem() instanceof BowItem) return ResourceKind.BOW;
        if (stack.getItem() instanceof CrossbowItem) return ResourceKind.CROSSBOW;
        if (stack.getItem() instanceof TridentItem) return ResourceKind.TRIDENT;
        if (namedSpear(stack)) return ResourceKind.SPEAR;
        if (stack.is(ItemTags.ARROWS)) return ResourceKind.ARROW;
        if (stack.getItem() instanceof ShieldItem) return ResourceKind.SHIELD;
        if (stack.is(Items.TOTEM_OF_UNDYING)) return ResourceKind.TOTEM;
        if (stack.is(Items.GOLDEN_CARROT)) return ResourceKind.GOLDEN_CARROT;
        if (stack.is(Items.GOLDEN_APPLE)) return ResourceKind.GOLDEN_APPLE;
        if (stack.is(Items.ENCHANTED_GOLDEN_APPLE)) return ResourceKind.ENCHANTED_GOLDEN_APPLE;
        if (stack.is(Items.MILK_BUCKET)) return ResourceKind.MILK;
        if (stack.has(DataComponents.FOOD)) return ResourceKind.FOOD;
        // Only plain and splash potions are examined; lingering potions reach the equippable check
        // and end as OTHER.
        if (stack.is(Items.POTION)) return potionKind(stack, false);
        if (stack.is(Items.SPLASH_POTION)) return potionKind(stack, true);
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        // An equippable item whose slot is not an armor slot falls through to OTHER.
        if (equippable != null && equippable.slot().isArmor()) return ResourceKind.ARMOR;
        return ResourceKind.OTHER;
    }

    public static boolean matchesKind(ItemStack stack, ResourceKind kind) {
        // An empty stack never matches, even when kind is OTHER, which is what resourceKind itself
        // would return for it.
        return stack != null && !stack.isEmpty() && resourceKind(stack) == kind;
    }

    /** A companion's hit or shot costs one point of durability; the item must not break from it. */
    public static boolean canSurviveCompanionUse(ItemStack stack) {
        return stack != null && !stack.isEmpty() && !stack.nextDamageWillBreak();
    }

    public static boolean isCombatWeapon(ItemStack stack) {
        // The weapon and ranged-weapon sets come from flags on ResourceKind; only the melee set
        // below is listed in this class.
        return resourceKind(stack).weapon();
    }

    public static boolean isMeleeWeapon(ItemStack stack) {
        return switch (resourceKind(stack)) {
            // BOW and CROSSBOW are left out of the melee set, while TRIDENT counts here and also
            // gets a ranged base in rangedEffectiveness.
            case SWORD, AXE, SPEAR, TRIDENT -> true;
            default -> false;
        };
    }

    public static boolean isRangedWeapon(ItemStack stack) {
        return resourceKind(stack).rangedWeapon();
    }

    /** Armor and a quarter of toughness, against the best that the piece's slot offers. */
    public static double armorEffectiveness(ItemStack stack) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null || !equippable.slot().isArmor()) {
            return 0.0;
        }
        // best is the reference armor for the slot and becomes the denominator: 8 for the chest, 6
        // for the legs, 3 for any other armor slot.
        double best = switch (equippable.slot()) {
            case CHEST -> 8.0;
            case LEGS -> 6.0;
            default -> 3.0;
        };
        // Toughness weighs a quarter as much as armor.
        double score = modifier(stack, Attributes.ARMOR) + modifier(stack, Attributes.ARMOR_TOUGHNESS) * 0.25;
        // The extra 0.75 matches 3 toughness at a quarter weight. A chest piece with 8 armor and 3
        // toughness gives 8.75 / 8.75 = 1.0; with 6 armor and no toughness it gives 6 / 8.75,
        // about 0.69. Anything above the reference is clamped to 1.
        return Math.clamp(score / (best + 0.75), 0.0, 1.0);
    }

    /** Attack damage, with half a point per sharpness level, out of ten. */
    public static double meleeEffectiveness(ItemStack stack) {
        // Only modifiers on the stack's own attribute-modifier component count. With 7 damage and
        // Sharpness II, damage is 7 + 1 = 8, so the score is 0.8; 10 or more clamps to 1.
        double damage = modifier(stack, Attributes.ATTACK_DAMAGE) + enchantment(stack, "minecraft:sharpness") * 0.5;
        return Math.clamp(damage / 10.0, 0.0, 1.0);
    }

    public static double rangedEffectiveness(ItemStack stack) {
        // Each ranged kind has its own base, and any other kind, melee weapons included, scores 0
        // whatever its enchantments.
        double base = switch (resourceKind(stack)) {
            case CROSSBOW -> 0.65;
            case TRIDENT -> 0.60;
            case BOW -> 0.55;
            default -> 0.0;
        };
        if (base == 0.0) {
            return 0.0;
        }
        // Power adds 0.06 per level and Loyalty 0.05, on whichever kind carries them. A Power V
        // bow gives 0.55 + 0.30 = 0.85, and a Loyalty III trident gives 0.60 + 0.15 = 0.75.
        return Math.clamp(base + enchantment(stack, "minecraft:power") * 0.06
                + enchantment(stack, "minecraft:loyalty") * 0.05, 0.0, 1.0);
    }

    private static ResourceKind potionKind(ItemStack stack, boolean splash) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents == null) {
            return ResourceKind.OTHER;
        }
        // Effects are scanned in the potion's own order, and the first one that any test accepts
        // decides the kind. Healing, harming and poison count only when splashed, so a drinkable
        // potion holding only those is OTHER.
        for (MobEffectInstance effect : contents.getAllEffects()) {
            if (splash && effect.is(MobEffects.INSTANT_HEALTH)) return ResourceKind.SPLASH_HEALING;
            if (splash && effect.is(MobEffects.INSTANT_DAMAGE)) return ResourceKind.SPLASH_HARMING;
            if (splash && effect.is(MobEffects.POISON)) return ResourceKind.SPLASH_POISON;
            if (effect.is(MobEffects.FIRE_RESISTANCE)) {
                return splash ? ResourceKind.SPLASH_FIRE_RESISTANCE : ResourceKind.FIRE_RESISTANCE;
            }
            if (effect.is(MobEffects.STRENGTH)) return splash ? ResourceKind.SPLASH_STRENGTH : ResourceKind.STRENGTH;
            if (effect.is(MobEffects.SPEED)) return splash ? ResourceKind.SPLASH_SPEED : ResourceKind.SPEED;
        }
        return ResourceKind.OTHER;
    }

    private static boolean namedSpear(ItemStack stack) {
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = key == null ? "" : key.getPath();
        // Matches on the registry path alone, ignoring the namespace: a path that is exactly
        // spear, ends in _spear, or contains _spear_ (iron_spear and iron_spear_tip would both
        // match).
        return "spear".equals(path) || path.endsWith("_spear") || path.contains("_spear_");
    }

    private static double modifier(ItemStack stack, Holder<Attribute> attribute) {
        ItemAttributeModifiers modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers == null) {
            return 0.0;
        }
        double total = 0.0;
        // Sums every entry for the attribute regardless of its slot or operation, so an additive
        // entry and a multiplier entry are added together as plain numbers.
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            if (entry.attribute().equals(attribute)) {
                total += entry.modifier().amount();
            }
        }
        return total;
    }

    private static int enchantment(ItemStack stack, String id) {
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments == null) {
            return 0;
        }
        // Compares each entry's registered name, such as minecraft:sharpness, with id. If several
        // entries match, the highest level wins, and no match gives 0.
        return enchantments.entrySet().stream()
                .filter(entry -> id.equals(entry.getKey().getRegisteredName()))
                .mapToInt(entry -> entry.getIntValue())
                .max().orElse(0);
    }
}
