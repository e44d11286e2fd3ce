/*
 * Decides how a companion's humanoid model is posed on the client, from its live state and its
 * synced expression bit field. applyHumanoidState folds sneaking, swimming, real eating and
 * several mirrored actions into the render state's crouch, swim and using-item flags.
 * resolveArmPoseOverride runs per arm and returns a pose, or null to keep the vanilla one. Each
 * public method gathers facts from the entity and hands them to a private overload that reads only
 * its arguments. Food is detected by the food data component, shields by item identity, bows,
 * crossbows and tridents by class, and spears by registry path.
 */
package talnetor.tinymemod.client;

import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.presentation.ExpressionSync;
import talnetor.tinymemod.presentation.VisualState;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TridentItem;

import org.jetbrains.annotations.Nullable;

/**
 * Companion-specific humanoid animation policy: render-state flags and arm pose
 * overrides derived from the entity and its synced expression flags.
 */
public final class CompanionAnimation {

    private CompanionAnimation() {
    }

    /**
     * Reads the expression flags once so every mirrored bit comes from the same value.
     */
    public static void applyHumanoidState(CompanionEntity entity, AvatarRenderState state) {
        int expressions = entity.expressionFlags();
        applyHumanoidState(
                state,
                entity.sneakVisual(),
                entity.swimVisual(),
                entity.isUsingItem(),
                entity.getUsedItemHand(),
                hasFood(entity, InteractionHand.MAIN_HAND),
                hasFood(entity, InteractionHand.OFF_HAND),
                hasShield(entity, InteractionHand.OFF_HAND),
                has(expressions, ExpressionSync.BIT_CROUCH_SYNC), // crouch sync
                has(expressions, ExpressionSync.BIT_SHIELD_MIRROR), // shield mirror
                has(expressions, ExpressionSync.BIT_EAT_SYNC), // eat mirror
                VisualState.mimicAction(expressions),
                VisualState.mimicOffhand(expressions),
                entity.getItemInHand(InteractionHand.MAIN_HAND),
                entity.getItemInHand(InteractionHand.OFF_HAND));
    }

    private static void applyHumanoidState(
            AvatarRenderState state,
            boolean sneakVisual,
            boolean swimVisual,
            boolean usingItem,
            @Nullable InteractionHand activeHand,
            boolean mainHandHasFood,
            boolean offHandHasFood,
            boolean offHandHasShield,
            boolean crouchSync,
            boolean shieldMirror,
            boolean eatMirror,
            VisualState.MimicAction mimicAction,
            boolean mimicOffhand,
            ItemStack mainHandStack,
            ItemStack offHandStack) {
        // OR-ing keeps any crouch or swim the vanilla state already set; these flags can add a
        // pose but never clear one.
        state.isCrouching = state.isCrouching || sneakVisual || crouchSync;
        state.isVisuallySwimming = state.isVisuallySwimming || swimVisual;

        // Each using-item step is skipped once isUsingItem is true, so the first match wins:
        // vanilla's own state, then real eating, then mirrored eating, then mirrored shield, then
        // a mirrored weapon action. Only the hand actually in use counts, so using the main hand
        // while only the off hand holds food does not qualify.
        if (!state.isUsingItem && usingItem && activeHand != null
                && (activeHand == InteractionHand.MAIN_HAND ? mainHandHasFood : offHandHasFood)) {
            // Eating with food in the active hand forces the using-item state.
            state.isUsingItem = true;
            state.useItemHand = activeHand;
        }

        // The mirrored hand is the off hand when the mimic-offhand bit is set; with it clear and
        // bread in the main hand, the state becomes using the main hand.
        if (!state.isUsingItem && eatMirror) {
            InteractionHand mirroredHand = mimicOffhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            boolean hasFood = mirroredHand == InteractionHand.MAIN_HAND ? mainHandHasFood : offHandHasFood;
            if (hasFood) {
                state.isUsingItem = true;
                state.useItemHand = mirroredHand;
            }
        }

        // The shield mirror only ever poses the off hand, and only when a shield is actually
        // there.
        if (!state.isUsingItem && shieldMirror && offHandHasShield) {
            state.isUsingItem = true;
            state.useItemHand = InteractionHand.OFF_HAND;
        }

        // Needs mimicAction.weapon() to be true and the mirrored hand's stack to fit the action
        // per hasMimicPose, so a BOW action with a sword in that hand leaves the state unchanged.
        if (!state.isUsingItem && mimicAction.weapon()) {
            InteractionHand mirroredHand = mimicOffhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            ItemStack stack = mirroredHand == InteractionHand.MAIN_HAND ? mainHandStack : offHandStack;
            if (hasMimicPose(stack, mimicAction)) {
                state.isUsingItem = true;
                state.useItemHand = mirroredHand;
            }
        }
    }

    /**
     * Resolves the humanoid arm pose override for a companion item.
     *
     * <ul>
     *   <li>An off-hand shield blocks while in use or while the shield mirror
     *       flag is set.</li>
     *   <li>A hand actively using its item takes that item's use pose.</li>
     *   <li>Mirrored eating and mirrored weapon actions pose the mirrored
     *       hand.</li>
     * </ul>
     *
     * <p>{@code null} leaves the decision to vanilla.
     */
    @Nullable
    public static HumanoidModel.ArmPose resolveArmPoseOverride(CompanionEntity entity, HumanoidArm arm) {
        // Maps the model arm to a hand through the entity's main arm: with a right main arm, the
        // left arm resolves to the off hand.
        InteractionHand hand = arm == entity.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ItemStack stack = entity.getItemInHand(hand);
        int expressions = entity.expressionFlags();
        return resolveArmPoseOverride(
                entity.isUsingItem(),
                entity.getUsedItemHand(),
                hand,
                stack,
                has(expressions, ExpressionSync.BIT_SHIELD_MIRROR), // shield mirror
                has(expressions, ExpressionSync.BIT_EAT_SYNC), // eat mirror
                VisualState.mimicAction(expressions),
                VisualState.mimicOffhand(expressions));
    }

    @Nullable
    private static HumanoidModel.ArmPose resolveArmPoseOverride(
            boolean usingItem,
            @Nullable InteractionHand activeHand,
            InteractionHand hand,
            ItemStack stack,
            boolean shieldMirror,
            boolean eatMirror,
            VisualState.MimicAction mimicAction,
            boolean mimicOffhand) {
        // Empty hands never get an override. The checks below run in priority order: shield block,
        // the hand's own active use, mirrored eating, then a mirrored weapon action.
        if (stack == null || stack.isEmpty()) {
            return null;
        }

        // Checked before active use, so an off-hand shield with the mirror bit set shows BLOCK
        // even while the main hand is being used.
        if (isShieldBlockPose(usingItem, activeHand, hand, stack, shieldMirror)) {
            return HumanoidModel.ArmPose.BLOCK;
        }

        if (isItemUsePose(usingItem, activeHand, hand)) {
            return armPoseForActiveUse(stack);
        }

        // Mirrored eating gives the plain ITEM pose rather than a use pose, and only for a stack
        // carrying the food component.
        if (eatMirror && hand == mirroredHand(mimicOffhand) && stack.has(DataComponents.FOOD)) {
            return HumanoidModel.ArmPose.ITEM;
        }

        // Reuses the active-use mapping, so a mirrored TRIDENT action with a trident in the
        // mirrored hand gives THROW_TRIDENT.
        if (mimicAction.weapon() && hand == mirroredHand(mimicOffhand) && hasMimicPose(stack, mimicAction)) {
            return armPoseForActiveUse(stack);
        }

        return null;
    }

    /**
     * The arm pose for a hand actively using the given item; spears are
     * recognised by their registry name.
     */
    private static HumanoidModel.ArmPose armPoseForActiveUse(ItemStack stack) {
        // The first matching check is returned, and items matching none of them, such as plain
        // food, get ITEM.
        if (stack.is(Items.SHIELD)) {
            return HumanoidModel.ArmPose.BLOCK;
        }
        if (stack.getItem() instanceof BowItem) {
            return HumanoidModel.ArmPose.BOW_AND_ARROW;
        }
        if (stack.getItem() instanceof CrossbowItem) {
            return HumanoidModel.ArmPose.CROSSBOW_CHARGE;
        }
        if (stack.getItem() instanceof TridentItem) {
            return HumanoidModel.ArmPose.THROW_TRIDENT;
        }
        if (isNamedSpear(stack)) {
            return HumanoidModel.ArmPose.SPEAR;
        }
        return HumanoidModel.ArmPose.ITEM;
    }

    /**
     * Shields force BLOCK when held in the off-hand while being used or while
     * the shield mirror flag is set.
     */
    private static boolean isShieldBlockPose(
            boolean usingItem,
            @Nullable InteractionHand activeHand,
            InteractionHand hand,
            ItemStack stack,
            boolean shieldMirror) {
        if (hand != InteractionHand.OFF_HAND || !stack.is(Items.SHIELD)) {
            return false;
        }

        // && binds tighter than ||, so this reads as in use in this very hand, or mirror bit set.
        return usingItem && activeHand == hand || shieldMirror;
    }

    private static boolean isItemUsePose(
            boolean usingItem,
            @Nullable InteractionHand activeHand,
            InteractionHand hand) {
        return usingItem && activeHand == hand;
    }

    private static boolean hasMimicPose(ItemStack stack, VisualState.MimicAction action) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // NONE never poses and ITEM accepts any non-empty stack; the other cases require the
        // matching kind of item.
        return switch (action) {
            case NONE -> false;
            case EAT -> stack.has(DataComponents.FOOD);
            case SHIELD -> stack.is(Items.SHIELD);
            case BOW -> stack.getItem() instanceof BowItem;
            case CROSSBOW -> stack.getItem() instanceof CrossbowItem;
            case TRIDENT -> stack.getItem() instanceof TridentItem;
            case SPEAR -> isNamedSpear(stack);
            case ITEM -> true;
        };
    }

    private static InteractionHand mirroredHand(boolean offhand) {
        return offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    private static boolean hasFood(CompanionEntity entity, InteractionHand hand) {
        ItemStack stack = entity.getItemInHand(hand);
        return !stack.isEmpty() && stack.has(DataComponents.FOOD);
    }

    private static boolean hasShield(CompanionEntity entity, InteractionHand hand) {
        ItemStack stack = entity.getItemInHand(hand);
        return !stack.isEmpty() && stack.is(Items.SHIELD);
    }

    /**
     * Example: bits 0b0101 with mask 0b0100 gives true; a mask spanning several bits is true if
     * any one of them is set.
     */
    private static boolean has(int bits, int mask) {
        return (bits & mask) != 0;
    }

    /**
     * An item with no registry key falls back to an empty path, which never counts as a spear.
     */
    private static boolean isNamedSpear(ItemStack stack) {
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = key == null ? "" : key.getPath();
        return isNamedSpearPath(path);
    }

    private static boolean isNamedSpearPath(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }
        // Examples: "spear" and "iron_spear" match, as does any path with "_spear_" inside, while
        // "spearhead" does not.
        return "spear".equals(path) || path.endsWith("_spear") || path.contains("_spear_");
    }
}
