/*
 * Runs on the server each tick to turn the owner's state, the companion's current decision and the
 * combat, teleport and victory flags into one int of expression flags. The low byte holds cue bits
 * and bits 8 to 11 hold an intensity hint from the personality profile. VisualState.encode then
 * folds in the intent, phase, mimic, attention, motion, owner action and offhand mirror values
 * chosen by the private helpers. The result is stored on the entity with the sneak visual and
 * sitting pose, and then updateVisualPresentation runs. The helpers map BehaviorModel intents to
 * VisualState enums in a fixed priority order.
 */
package talnetor.tinymemod.presentation;

import talnetor.tinymemod.ModConfig;
import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.mind.BehaviorModel;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TridentItem;

import org.jetbrains.annotations.Nullable;

public final class ExpressionSync {


    public static final int BIT_EAT_SYNC = 1;


    public static final int BIT_CROUCH_SYNC = 1 << 1;


    public static final int BIT_IDLE_BOND = 1 << 2;


    public static final int BIT_PANIC = 1 << 3;


    public static final int BIT_VICTORY_NOD = 1 << 4;


    public static final int BIT_TELEPORT_BLEND = 1 << 5;


    public static final int BIT_SHIELD_MIRROR = 1 << 6;


    public static final int BIT_SHARE_FOOD = 1 << 7;


    public static final int INTENSITY_HINT_SHIFT = 8;
    /**
     * Four bits at positions 8 to 11, so the hint ranges 0 to 15; intensity() clamps to that
     * range.
     */
    public static final int INTENSITY_HINT_MASK = 0x0F << INTENSITY_HINT_SHIFT;



    /**
     * This is the sign bit, so the constant equals Integer.MIN_VALUE and a flags value containing
     * it is negative.
     */
    public static final int BIT_MIMIC_OFFHAND = 1 << 31;

    private ExpressionSync() {}

    public static void tick(CompanionEntity self, @Nullable Player owner,
                            @Nullable BehaviorModel.Decision decision,
                            boolean combat, boolean teleportBlend, boolean victory) {
        // Only the server computes flags; the client must not overwrite them.
        if (self == null || self.level().isClientSide()) return;

        int bits = 0;

        if (teleportBlend) bits |= BIT_TELEPORT_BLEND;

        // Calm requires an owner, no combat or teleport, and health above 35% of max; with a max
        // of 20 that means above 7.
        boolean calm = owner != null && !combat && !teleportBlend
            && self.getHealth() > self.getMaxHealth() * 0.35F;

        // Calm implies a non-null owner, and short-circuiting means owner is only read when calm
        // is true.
        boolean ownerEating = calm && owner.isUsingItem()
            && owner.getUseItem().has(DataComponents.FOOD);

        boolean ownerBlocking = calm && owner.isBlocking()
            && self.getOffhandItem().is(Items.SHIELD);

        // Brief bonding cue within six blocks, staggered per entity over a 200-tick cycle.
        boolean bondCue = calm && owner != null
            && self.distanceToSqr(owner) <= 6.0 * 6.0
            && Math.floorMod(self.tickCount + self.getId(), 200) < 30;

        VisualState.MimicAction ownerAction = calm ? ownerMimicAction(owner) : VisualState.MimicAction.NONE;

        // Sleep-sitting needs the config option, calm, a sleeping owner and an Idle intent all at
        // once.
        boolean sleepRest = ModConfig.get().sleepSit() && calm && owner.isSleeping()
            && decision != null && decision.intent() instanceof BehaviorModel.Idle;
        // The pose is set every tick, so sitting clears as soon as neither holding position nor
        // sleep-rest applies.
        self.setInSittingPose(self.isHoldingPosition() || sleepRest);

        if (calm && owner.isCrouching()) bits |= BIT_CROUCH_SYNC;
        if (ownerEating) bits |= BIT_EAT_SYNC;
        if (ownerBlocking) bits |= BIT_SHIELD_MIRROR;
        if (bondCue) bits |= BIT_IDLE_BOND;
        if (victory && ModConfig.get().victoryNod()) bits |= BIT_VICTORY_NOD;

        // Panic uses the same 35% threshold as calm, but calm excludes combat, so the two never
        // hold together.
        if (combat && self.getHealth() <= self.getMaxHealth() * 0.35F) {
            bits |= BIT_PANIC;
        }

        if (decision != null
            && decision.intent() instanceof BehaviorModel.AidOwner aid
            && (aid.kind() == BehaviorModel.ResourceKind.FOOD
                || aid.kind() == BehaviorModel.ResourceKind.GOLDEN_APPLE
                || aid.kind() == BehaviorModel.ResourceKind.ENCHANTED_GOLDEN_APPLE)) {
            bits |= BIT_SHARE_FOOD;
        }

        if (decision != null
            && decision.intent() instanceof BehaviorModel.Protect
            && self.isBlocking()) {
            // The shield mirror bit has two sources: the owner blocking during calm, or this
            // companion blocking while its intent is Protect.
            bits |= BIT_SHIELD_MIRROR;
        }

        VisualState.Intent visualIntent = visualIntent(self, decision, teleportBlend);
        VisualState.Phase visualPhase = visualPhase(self, visualIntent, teleportBlend, combat, victory);
        VisualState.Mimic mimic = visualMimic(calm, combat, teleportBlend, decision, ownerAction, bondCue);
        VisualState.Attention attention = visualAttention(owner, decision, teleportBlend, calm);
        VisualState.Motion motion = visualMotion(self, visualIntent);
        // The offhand mirror applies only while the owner is using an item held in the offhand.
        boolean mirrorOffhand = ownerAction != VisualState.MimicAction.NONE
            && owner != null && owner.getUsedItemHand() == InteractionHand.OFF_HAND;

        // Combat and teleport both count as danger, which raises the weights on temper and
        // boldness.
        int intensity = intensity(self.state().profile(), combat || teleportBlend);
        bits |= intensity << INTENSITY_HINT_SHIFT;
        // The cue bits and intensity must already be in bits before encode, which takes them as
        // its base value.
        bits = VisualState.encode(bits, visualIntent, visualPhase, mimic, attention,
            motion, ownerAction, mirrorOffhand);

        self.setExpressionFlags(bits);
        // The sneak visual follows the crouch cue bit, so it is only on while calm and the owner
        // crouches.
        self.setSneakVisual((bits & BIT_CROUCH_SYNC) != 0);

        self.updateVisualPresentation();
    }

    private static VisualState.Intent visualIntent(CompanionEntity self,
                                                   @Nullable BehaviorModel.Decision decision,
                                                   boolean teleportBlend) {
        // Teleport blending overrides any decision; with no decision, holding position shows HOLD
        // and anything else shows OBSERVE.
        if (teleportBlend) return VisualState.Intent.TELEPORT;
        if (decision == null) return self.isHoldingPosition() ? VisualState.Intent.HOLD : VisualState.Intent.OBSERVE;
        BehaviorModel.Intent raw = decision.intent();
        if (raw instanceof BehaviorModel.Engage engage) {
            return switch (engage.plan()) {
                case INTERCEPT -> VisualState.Intent.INTERCEPT;
                case KITE, HOLD_RANGE -> VisualState.Intent.HOLD;
                case ATTACK_NOW -> VisualState.Intent.ATTACK;
                case PRESSURE -> VisualState.Intent.PURSUE;
            };
        }
        if (raw instanceof BehaviorModel.Protect || raw instanceof BehaviorModel.Defend) {
            return VisualState.Intent.DEFEND;
        }
        if (raw instanceof BehaviorModel.Follow) return VisualState.Intent.FOLLOW;
        if (raw instanceof BehaviorModel.MoveTo move) {
            return switch (move.purpose()) {
                case LURE -> VisualState.Intent.PURSUE;
                case INTERCEPT -> VisualState.Intent.INTERCEPT;
                case FLANK, HIGH_GROUND, COVER -> VisualState.Intent.REPOSITION;
                case RETREAT, ESCAPE_HAZARD -> VisualState.Intent.EVADE;
                case INVESTIGATE -> VisualState.Intent.INVESTIGATE;
            };
        }
        if (raw instanceof BehaviorModel.AidOwner || raw instanceof BehaviorModel.CollectResource) {
            return VisualState.Intent.SUPPORT;
        }
        if (raw instanceof BehaviorModel.UseResource
            || raw instanceof BehaviorModel.EquipResource
            || raw instanceof BehaviorModel.ThrowResource) return VisualState.Intent.USE;
        if (raw instanceof BehaviorModel.TeleportToOwner) return VisualState.Intent.TELEPORT;
        if (raw instanceof BehaviorModel.Idle) return VisualState.Intent.IDLE;
        return VisualState.Intent.OBSERVE;
    }

    private static VisualState.Phase visualPhase(CompanionEntity self,
                                                 VisualState.Intent intent,
                                                 boolean teleportBlend,
                                                 boolean combat,
                                                 boolean victory) {
        // Teleport comes first, then victory outside combat, then low health in combat; only after
        // those does the phase follow the intent.
        if (teleportBlend) return VisualState.Phase.STABILIZING;
        if (victory && !combat) return VisualState.Phase.RECOVERING;
        if (combat && self.getHealth() <= self.getMaxHealth() * 0.35F) return VisualState.Phase.RECOVERING;
        return switch (intent) {
            case PURSUE, FOLLOW -> VisualState.Phase.COMMITTED;
            case INTERCEPT -> VisualState.Phase.ANTICIPATING;
            case ATTACK, DEFEND, USE, SUPPORT -> VisualState.Phase.EXECUTING;
            case EVADE, REPOSITION, DISENGAGE, RECOVER -> VisualState.Phase.RECOVERING;
            case INVESTIGATE -> VisualState.Phase.SEARCHING;
            case TELEPORT -> VisualState.Phase.STABILIZING;
            case HOLD, IDLE, OBSERVE -> VisualState.Phase.RESTING;
        };
    }

    private static VisualState.Mimic visualMimic(boolean calm, boolean combat, boolean teleportBlend,
                                                 @Nullable BehaviorModel.Decision decision,
                                                 VisualState.MimicAction ownerAction,
                                                 boolean bondCue) {
        // Priority is teleport, then combat (protective only for Protect or Defend), then posture
        // mimicry when calm, then the bond cue.
        if (teleportBlend) return VisualState.Mimic.EMERGENCY;
        if (combat) return decision != null
            && (decision.intent() instanceof BehaviorModel.Protect
            || decision.intent() instanceof BehaviorModel.Defend)
            ? VisualState.Mimic.PROTECTIVE : VisualState.Mimic.SUPPRESSED;
        if (calm && (ownerAction != VisualState.MimicAction.NONE
            || decision != null && decision.intent() instanceof BehaviorModel.Idle)) {
            return VisualState.Mimic.POSTURE;
        }
        return calm && bondCue ? VisualState.Mimic.BOND : VisualState.Mimic.NONE;
    }

    private static VisualState.Attention visualAttention(@Nullable Player owner, @Nullable BehaviorModel.Decision decision,
                                                         boolean teleportBlend, boolean calm) {
        // Teleport search overrides everything; the decision's intent comes next, and otherwise a
        // calm companion with an owner looks at the owner.
        if (teleportBlend) return VisualState.Attention.SEARCH;
        if (decision != null) {
            BehaviorModel.Intent raw = decision.intent();
            if (raw instanceof BehaviorModel.Protect || raw instanceof BehaviorModel.Defend) {
                return VisualState.Attention.THREAT;
            }
            if (raw instanceof BehaviorModel.Engage
                || raw instanceof BehaviorModel.MoveTo move && move.focus().isPresent()) {
                return VisualState.Attention.TARGET;
            }
            if (raw instanceof BehaviorModel.Follow || raw instanceof BehaviorModel.AidOwner) {
                return VisualState.Attention.OWNER;
            }
        }
        return calm && owner != null ? VisualState.Attention.OWNER : VisualState.Attention.NONE;
    }

    private static VisualState.Motion visualMotion(CompanionEntity self, VisualState.Intent intent) {
        // Water is checked before the ground test, and riding something is never shown as
        // airborne.
        if (self.isInWater()) return VisualState.Motion.SWIM;
        if (!self.onGround() && !self.isPassenger()) return VisualState.Motion.AIRBORNE;
        return switch (intent) {
            case PURSUE, FOLLOW -> VisualState.Motion.APPROACH;
            case INTERCEPT -> VisualState.Motion.INTERCEPT;
            case EVADE -> VisualState.Motion.RETREAT;
            case REPOSITION -> VisualState.Motion.STRAFE;
            case IDLE, OBSERVE, HOLD, ATTACK, DEFEND, USE, SUPPORT, DISENGAGE, RECOVER, INVESTIGATE, TELEPORT ->
                self.getDeltaMovement().horizontalDistanceSqr() > 0.0016
                    ? VisualState.Motion.APPROACH : VisualState.Motion.HOLD;
        };
    }

    private static VisualState.MimicAction ownerMimicAction(Player owner) {
        // The checks run in order, so a food item wins over every other match and any unmatched
        // item falls through to ITEM.
        if (!owner.isUsingItem()) return VisualState.MimicAction.NONE;
        ItemStack stack = owner.getUseItem();
        if (stack.isEmpty()) return VisualState.MimicAction.NONE;
        if (stack.has(DataComponents.FOOD)) return VisualState.MimicAction.EAT;
        if (stack.is(Items.SHIELD)) return VisualState.MimicAction.SHIELD;
        if (stack.getItem() instanceof BowItem) return VisualState.MimicAction.BOW;
        if (stack.getItem() instanceof CrossbowItem) return VisualState.MimicAction.CROSSBOW;
        if (stack.getItem() instanceof TridentItem) return VisualState.MimicAction.TRIDENT;
        if (isNamedSpear(stack)) return VisualState.MimicAction.SPEAR;
        return VisualState.MimicAction.ITEM;
    }

    private static boolean isNamedSpear(ItemStack stack) {
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = key == null ? "" : key.getPath();
        // Matches the path "spear", anything ending in "_spear" or containing "_spear_", so
        // "iron_spear" matches and "spearmint" does not; a null key gives an empty path and false.
        return "spear".equals(path) || path.endsWith("_spear") || path.contains("_spear_");
    }

    private static int intensity(BehaviorModel.Profile profile, boolean danger) {
        // With playfulness 0.5, temper 0.4, loyalty 0.8 and boldness 0.6, the calm value is
        // 0.225+0.06+0.16+0.03=0.475, and times 15 rounds to 7; in danger it is 0.645, which gives
        // 10.
        double value = profile.playfulness() * 0.45
            + profile.temper() * (danger ? 0.35 : 0.15)
            + profile.loyalty() * 0.20
            + profile.boldness() * (danger ? 0.20 : 0.05);
        return Math.clamp((int) Math.round(value * 15), 0, 15);
    }
}
