/*
 * Keeps one lazily created State per companion and, once per tick call, turns networked cues into
 * small head-pose offsets that a renderer can interpolate. tick reads the expression flags and
 * derives an intensity scale. It starts countdown channels when the visual signal value changes or
 * low flag bits newly turn on, then debounces the semantic bits. It next moves last tick's output
 * into the prev fields and zeroes the output. Running channels, chewing, a blended semantic pose
 * and a smoothed gaze are then added, and pitch and yaw are clamped. stateOrNull hands that State
 * to VisualOverlay within the package.
 */
package talnetor.tinymemod.client;

import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.presentation.ExpressionSync;
import talnetor.tinymemod.presentation.VisualSignal;
import talnetor.tinymemod.presentation.VisualState;

import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Client-only timed procedural pose driven by visual signals and mimic-flag rising edges. */
public final class VisualEffects {
    /**
     * Durations count calls to tick. Amplitudes are peak offsets added to the overlay pitch or
     * yaw, and most are multiplied by the intensity scale when their channel starts.
     */
    private static final int NOD_DURATION_TICKS = 10;
    private static final float NOD_AMPLITUDE_DEGREES = 10F;
    private static final int PANIC_DURATION_TICKS = 8;
    private static final float PANIC_YAW_AMPLITUDE = 4F;
    private static final int ALERT_DURATION_TICKS = 8;
    private static final float ALERT_YAW_AMPLITUDE = 3F;
    private static final int FLINCH_DURATION_TICKS = 7;
    private static final float FLINCH_PITCH_AMPLITUDE = 7F;
    private static final int DEFEND_DURATION_TICKS = 8;
    private static final float DEFEND_PITCH_AMPLITUDE = 2.5F;
    private static final int INVESTIGATE_DURATION_TICKS = 14;
    private static final float INVESTIGATE_YAW_AMPLITUDE = 10F;
    private static final int REPOSITION_DURATION_TICKS = 10;
    private static final float REPOSITION_YAW_AMPLITUDE = 4F;
    private static final int SEARCH_DURATION_TICKS = 12;
    private static final float SEARCH_YAW_AMPLITUDE = 7F;
    private static final int IDLE_DURATION_TICKS = 30;
    private static final float IDLE_YAW_AMPLITUDE = 8F;
    private static final int VICTORY_DURATION_TICKS = 12;
    private static final float VICTORY_PITCH_AMPLITUDE = 6F;
    private static final int SETTLE_DURATION_TICKS = 15;
    private static final float SETTLE_AMPLITUDE = 5F;
    private static final int ATTACK_DURATION_TICKS = 6;
    private static final int SHARE_FOOD_DURATION_TICKS = 12;
    private static final float SHARE_FOOD_PITCH_AMPLITUDE = -5F;
    private static final int CHEW_CYCLE_TICKS = 4;
    private static final float CHEW_PITCH_AMPLITUDE = 1.5F;
    /**
     * A changed semantic state must be seen on this many consecutive ticks before it is adopted,
     * unless urgent. The old and new poses are then cross-faded over SEMANTIC_TRANSITION_TICKS.
     */
    private static final int SEMANTIC_HYSTERESIS_TICKS = 2;
    private static final int SEMANTIC_TRANSITION_TICKS = 5;
    /**
     * Final bound on the summed pitch and yaw offsets; the attack time is bounded separately in
     * tickAttack.
     */
    private static final float OVERLAY_CLAMP = 15F;

    /**
     * Weak keys let an entry go away once its entity is otherwise unreachable; the shown code
     * never removes entries itself.
     */
    private static final WeakHashMap<CompanionEntity, State> STATES = new WeakHashMap<>();

    private VisualEffects() {
    }

    /** Applies rising-edge timed cues and clears the previous transient output. */
    public static void tick(CompanionEntity self) {
        // The first tick for an entity creates its State. Until then stateOrNull returns null and
        // the overlay is NONE.
        State state = STATES.computeIfAbsent(self, ignored -> new State());

        int mimicFlags = self.expressionFlags();
        // Bits 8..11 of the expression flags carry the intensity hint.
        int intensityHint = (mimicFlags & ExpressionSync.INTENSITY_HINT_MASK) >> ExpressionSync.INTENSITY_HINT_SHIFT;
        float intensityScale = intensityHintToScale(intensityHint);

        // Cue starts run before the channel ticks, so a channel started this tick already
        // contributes its first decremented step on this same tick.
        applyVisualSignalTransition(state, self.visualSignal(), intensityScale, self);
        detectMimicFlagRisingEdges(self, state, mimicFlags, intensityScale);
        updateSemanticHysteresis(state, mimicFlags);

        // tickChannels zeroes the output first, so it must precede tickChew, tickSemanticPose and
        // tickAttention, which only add to it. clampOutput must come last.
        tickChannels(state);
        tickChew(self, state);
        tickSemanticPose(self, state, intensityScale);
        tickAttention(self, state);

        clampOutput(state);
    }

    /**
     * Package-level read for VisualOverlay; null until tick has run for this entity.
     */
    static @Nullable State stateOrNull(CompanionEntity entity) {
        return STATES.get(entity);
    }

    private static void tickChannels(State state) {
        state.clearOverlayOutput();
        tickNod(state);
        tickAttack(state);
        tickPanic(state);
        tickAlert(state);
        tickFlinch(state);
        tickDefend(state);
        tickInvestigate(state);
        tickReposition(state);
        tickSearch(state);
        tickIdleLook(state);
        tickVictory(state);
        tickTeleportSettle(state);
        tickShareFood(state);
    }

    private static void applyVisualSignalTransition(State state, int raw, float intensityScale, CompanionEntity self) {
        // Cues fire on any change of the raw value, not of its type. A held signal starts its
        // channel once, while a new raw value restarts the channel for its type.
        if (raw == state.lastVisualSignalRaw) {
            return;
        }
        state.lastVisualSignalRaw = raw;
        // Starting a channel overwrites its countdown and offset, cutting short any running
        // instance. Unknown types only update the remembered raw value.
        switch (VisualSignal.type(raw)) {
            case VisualSignal.NOD -> {
                state.nodTicksRemaining = NOD_DURATION_TICKS;
                state.nodPitchAmplitude = NOD_AMPLITUDE_DEGREES * intensityScale;
            }
            case VisualSignal.ATTACK -> state.attackTicksRemaining = ATTACK_DURATION_TICKS;
            case VisualSignal.ALERT -> {
                state.alertTicks = ALERT_DURATION_TICKS;
                state.alertYawOffset = signedVariation(self, ALERT_YAW_AMPLITUDE) * intensityScale;
            }
            case VisualSignal.HURT -> {
                state.flinchTicks = FLINCH_DURATION_TICKS;
                // The flinch offset has a fixed sign, unlike the random alert, investigate,
                // reposition, search and idle offsets.
                state.flinchPitchOffset = -FLINCH_PITCH_AMPLITUDE * intensityScale;
            }
            case VisualSignal.DEFEND -> {
                state.defendTicks = DEFEND_DURATION_TICKS;
                state.defendPitchAmplitude = DEFEND_PITCH_AMPLITUDE * intensityScale;
            }
            case VisualSignal.INVESTIGATE -> {
                state.investigateTicks = INVESTIGATE_DURATION_TICKS;
                state.investigateYawTarget = signedVariation(self, INVESTIGATE_YAW_AMPLITUDE) * intensityScale;
            }
            case VisualSignal.REPOSITION -> {
                state.repositionTicks = REPOSITION_DURATION_TICKS;
                state.repositionYawTarget = signedVariation(self, REPOSITION_YAW_AMPLITUDE) * intensityScale;
            }
            // Settle offsets are random but are not multiplied by the intensity scale.
            case VisualSignal.TELEPORT_ARRIVAL -> startTeleportSettle(self, state);
            // SUPPORT drives the same share-food channel as BIT_SHARE_FOOD, and CALM_BOND the same
            // idle channel as BIT_IDLE_BOND, so either source restarts the same countdown.
            case VisualSignal.SUPPORT -> {
                state.shareFoodTicks = SHARE_FOOD_DURATION_TICKS;
                state.shareFoodPitchAmplitude = SHARE_FOOD_PITCH_AMPLITUDE * intensityScale;
            }
            case VisualSignal.SEARCH -> {
                state.searchTicks = SEARCH_DURATION_TICKS;
                state.searchYawTarget = signedVariation(self, SEARCH_YAW_AMPLITUDE) * intensityScale;
            }
            case VisualSignal.CALM_BOND -> {
                state.idleTicks = IDLE_DURATION_TICKS;
                state.idleYawTarget = signedVariation(self, IDLE_YAW_AMPLITUDE) * intensityScale;
            }
            default -> {
            }
        }
    }

    private static void detectMimicFlagRisingEdges(CompanionEntity self, State state, int mimicFlags, float intensityScale) {
        int previous = state.lastMimicFlagBits;
        state.lastMimicFlagBits = mimicFlags;
        // Only the low 8 bits are edge-tested, and only bits newly set since the last tick start
        // channels. For example, previous 0b0001 and current 0b0011 give rising 0b0010, so a bit
        // that stays set fires once.
        int rising = (mimicFlags & 0xff) & ~(previous & 0xff);

        if ((rising & ExpressionSync.BIT_PANIC) != 0) {
            state.panicTicks = PANIC_DURATION_TICKS;
            state.panicYawOffset = signedVariation(self, PANIC_YAW_AMPLITUDE) * intensityScale;
        }
        if ((rising & ExpressionSync.BIT_IDLE_BOND) != 0) {
            state.idleTicks = IDLE_DURATION_TICKS;
            state.idleYawTarget = signedVariation(self, IDLE_YAW_AMPLITUDE) * intensityScale;
        }
        if ((rising & ExpressionSync.BIT_VICTORY_NOD) != 0) {
            state.victoryTicks = VICTORY_DURATION_TICKS;
            state.victoryPitchAmplitude = VICTORY_PITCH_AMPLITUDE * intensityScale;
        }
        // Skipped while the current signal type is TELEPORT_ARRIVAL, whose own path starts the
        // settle, so a blend flag during an arrival signal does not restart the settle with fresh
        // random offsets.
        if ((rising & ExpressionSync.BIT_TELEPORT_BLEND) != 0
                && VisualSignal.type(self.visualSignal()) != VisualSignal.TELEPORT_ARRIVAL) {
            startTeleportSettle(self, state);
        }
        if ((rising & ExpressionSync.BIT_SHARE_FOOD) != 0) {
            state.shareFoodTicks = SHARE_FOOD_DURATION_TICKS;
            state.shareFoodPitchAmplitude = SHARE_FOOD_PITCH_AMPLITUDE * intensityScale;
        }
    }

    private static float intensityHintToScale(int hint) {
        // Hint values outside 0..15 are clamped, so the scale spans 0.5 to 1.5; hint 6 gives 0.5 +
        // 0.4 = 0.9.
        return 0.5F + Mth.clamp(hint, 0, 15) / 15F;
    }

    private static float signedVariation(CompanionEntity self, float amplitude) {
        // Uniform in [-amplitude, amplitude) from the entity's random source; nextFloat 0.75 with
        // amplitude 4 gives 2.
        return (self.getRandom().nextFloat() - 0.5F) * 2F * amplitude;
    }

    private static void updateSemanticHysteresis(State state, int flags) {
        int desired = VisualState.semanticBits(flags);
        boolean urgent = VisualState.phase(flags) == VisualState.Phase.STABILIZING
                || VisualState.mimic(flags) == VisualState.Mimic.EMERGENCY;

        // On the first call after State creation, the current bits are adopted at once with a
        // finished transition, so the pose starts without a fade.
        if (state.resolvedSemanticBits < 0) {
            state.resolvedSemanticBits = desired;
            state.previousSemanticBits = desired;
            state.pendingSemanticBits = desired;
            state.pendingSemanticTicks = SEMANTIC_HYSTERESIS_TICKS;
            state.semanticTransitionTicks = SEMANTIC_TRANSITION_TICKS;
            return;
        }

        // A different desired value restarts the count at 1; a repeated value counts up and stops
        // at the threshold.
        if (desired != state.pendingSemanticBits) {
            state.pendingSemanticBits = desired;
            state.pendingSemanticTicks = 1;
        } else if (state.pendingSemanticTicks < SEMANTIC_HYSTERESIS_TICKS) {
            state.pendingSemanticTicks++;
        }

        // Switching needs the desired bits to differ from the resolved ones, plus either urgency
        // or two consecutive sightings. Example: resolved A, then B on one tick gives count 1 and
        // no switch unless urgent. B again on the next tick gives count 2 and switches, storing A
        // as previous.
        if (desired != state.resolvedSemanticBits && (urgent || state.pendingSemanticTicks >= SEMANTIC_HYSTERESIS_TICKS)) {
            state.previousSemanticBits = state.resolvedSemanticBits;
            state.resolvedSemanticBits = desired;
            state.semanticTransitionTicks = 0;
        }
        // A fresh switch leaves this at 1 after this step, and it climbs to 5 on later ticks;
        // tickSemanticPose reads it as fade progress.
        if (state.semanticTransitionTicks < SEMANTIC_TRANSITION_TICKS) {
            state.semanticTransitionTicks++;
        }
    }

    private static void tickSemanticPose(CompanionEntity self, State state, float intensityScale) {
        if (state.resolvedSemanticBits < 0) {
            return;
        }
        // Weights cross-fade linearly and always sum to 1. With transition ticks at 1, the old
        // pose gets 0.8 and the new one 0.2; at 5 only the new pose remains.
        float transition = Mth.clamp(state.semanticTransitionTicks / (float) SEMANTIC_TRANSITION_TICKS, 0.0F, 1.0F);
        float oldWeight = state.previousSemanticBits < 0 ? 0.0F : 1.0F - transition;
        addSemanticPose(self, state, state.previousSemanticBits, oldWeight, intensityScale);
        addSemanticPose(self, state, state.resolvedSemanticBits, 1.0F - oldWeight, intensityScale);
    }

    private static void addSemanticPose(CompanionEntity self, State state, int bits, float weight, float intensityScale) {
        if (bits < 0 || weight <= 0.0F) {
            return;
        }
        VisualState.Intent intent = VisualState.intent(bits);
        VisualState.Motion motion = VisualState.motion(bits);
        // Slow sine with a 0.35 peak, offset by the entity id so companions with different ids are
        // out of phase.
        float breath = Mth.sin((self.tickCount + self.getId()) * 0.11F) * 0.35F;
        // Intensity 0.5..1.5 maps to a factor of 0.75..0.95 before weighting. Intensity 1.0 at
        // full weight gives 0.85, so INTERCEPT adds -1.35 * 0.85, about -1.15 pitch.
        float poseScale = weight * (0.65F + intensityScale * 0.20F);

        switch (intent) {
            case IDLE -> state.overlayPitchOffset += breath * poseScale;
            case OBSERVE -> state.overlayPitchOffset += (breath - 0.35F) * poseScale;
            case FOLLOW, PURSUE -> state.overlayPitchOffset -= 0.8F * poseScale;
            case INTERCEPT -> state.overlayPitchOffset -= 1.35F * poseScale;
            case HOLD -> state.overlayPitchOffset += 0.25F * poseScale;
            case REPOSITION -> state.overlayYawOffset += lateralLean(self) * poseScale;
            case ATTACK -> state.overlayPitchOffset -= 1.1F * poseScale;
            case DEFEND -> state.overlayPitchOffset += 1.0F * poseScale;
            case SUPPORT -> state.overlayPitchOffset -= 0.45F * poseScale;
            case EVADE -> state.overlayPitchOffset += 1.0F * poseScale;
            case RECOVER -> state.overlayPitchOffset += (0.55F + breath) * poseScale;
            case TELEPORT -> state.overlayPitchOffset += breath * 0.5F * poseScale;
            case INVESTIGATE -> state.overlayPitchOffset -= 0.55F * poseScale;
            case DISENGAGE -> state.overlayPitchOffset += 0.65F * poseScale;
            case USE -> state.overlayPitchOffset -= 0.3F * poseScale;
            default -> {
            }
        }

        // Motion adds on top of the intent offset, so a REPOSITION intent while strafing gets the
        // sideways lean twice.
        if (motion == VisualState.Motion.STRAFE) {
            state.overlayYawOffset += lateralLean(self) * 0.65F * poseScale;
        } else if (motion == VisualState.Motion.RETREAT) {
            state.overlayPitchOffset += 0.35F * poseScale;
        }
    }

    private static float lateralLean(CompanionEntity self) {
        // (cos yaw, sin yaw) is perpendicular to Minecraft's facing vector (-sin yaw, cos yaw), so
        // this measures sideways velocity. Times 18 and clamped, 0.1 blocks per tick gives 1.8 and
        // 0.2 hits the cap of 3.
        double yaw = Math.toRadians(self.getYRot());
        double lateral = self.getDeltaMovement().x * Math.cos(yaw) + self.getDeltaMovement().z * Math.sin(yaw);
        return Mth.clamp((float) (lateral * 18.0), -3.0F, 3.0F);
    }

    private static void tickAttention(CompanionEntity self, State state) {
        if (state.resolvedSemanticBits < 0) {
            return;
        }
        VisualState.Attention attention = VisualState.attention(state.resolvedSemanticBits);
        LivingEntity focus = focusFor(self, attention);
        float desiredYaw = 0.0F;
        float desiredPitch = 0.0F;
        // Any failed check leaves both desired angles at 0, so the gaze eases back to neutral.
        if (focus != null && focus != self && focus.isAlive() && focus.level() == self.level()) {
            double dx = focus.getX() - self.getX();
            double dz = focus.getZ() - self.getZ();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Skips the angle math when the focus is straight above or below, where there is no
            // usable horizontal heading.
            if (horizontal > 0.0001) {
                // Converts the horizontal direction to Minecraft yaw. The wrapped difference from
                // the entity's own yaw is limited to 16 degrees for the owner and 5 otherwise, so
                // 40 degrees off becomes 16.
                float targetYaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI - 90.0);
                desiredYaw = Mth.clamp(Mth.wrapDegrees(targetYaw - self.getYRot()),
                        attention == VisualState.Attention.OWNER ? -16.0F : -5.0F,
                        attention == VisualState.Attention.OWNER ? 16.0F : 5.0F);
                // Pitch compares points at 65% of each bounding box height and is limited to 5
                // degrees either way.
                double dy = (focus.getY() + focus.getBbHeight() * 0.65) - (self.getY() + self.getBbHeight() * 0.65);
                float targetPitch = (float) (-Math.atan2(dy, horizontal) * 180.0 / Math.PI);
                desiredPitch = Mth.clamp(targetPitch - self.getXRot(), -5.0F, 5.0F);
            }
        }

        // The rate depends only on whether a focus exists, so a focus that fails the checks above
        // still eases to zero at the faster rate.
        float rate = focus == null ? 0.16F : 0.22F;
        // gazeYaw and gazePitch persist in State, which gives exponential smoothing. Moving from 0
        // toward 16 at rate 0.22 reaches 3.52 on the first tick, adding 3.52 * 0.55, about 1.94,
        // for an owner.
        state.gazeYaw = approach(state.gazeYaw, desiredYaw, rate);
        state.gazePitch = approach(state.gazePitch, desiredPitch, rate);
        float strength = attention == VisualState.Attention.OWNER ? 0.55F : 0.3F;
        state.overlayYawOffset += state.gazeYaw * strength;
        state.overlayPitchOffset += state.gazePitch * strength;
    }

    /**
     * Only OWNER, TARGET and THREAT attention pick an entity, and only a living one; every other
     * attention returns null.
     */
    private static @Nullable LivingEntity focusFor(CompanionEntity self, VisualState.Attention attention) {
        if (attention == VisualState.Attention.OWNER) {
            LivingEntity owner = self.getOwner();
            return owner != null && owner.isAlive() ? owner : null;
        }
        if (attention == VisualState.Attention.TARGET || attention == VisualState.Attention.THREAT) {
            LivingEntity target = self.getTarget();
            return target != null && target.isAlive() ? target : null;
        }
        return null;
    }

    private static float approach(float current, float target, float rate) {
        return current + (target - current) * Mth.clamp(rate, 0.0F, 1.0F);
    }

    private static void tickNod(State state) {
        if (state.nodTicksRemaining <= 0) {
            return;
        }
        // Counts down before reading, so the final tick adds nothing. Progress runs 0.9 to 0.1
        // through one full sine cycle; with amplitude 10, the first tick adds 10 * sin(1.8 pi),
        // about -5.9.
        state.nodTicksRemaining--;
        if (state.nodTicksRemaining == 0) {
            return;
        }
        float progress = state.nodTicksRemaining / (float) NOD_DURATION_TICKS;
        state.overlayPitchOffset += state.nodPitchAmplitude * Mth.sin(progress * Mth.PI * 2F);
    }

    private static void tickAttack(State state) {
        if (state.attackTicksRemaining <= 0) {
            return;
        }
        state.attackTicksRemaining--;
        // Progress rises by 1/6 per tick and is stretched by 1.15, giving about 0.19, 0.38, 0.58,
        // 0.77, 0.96 and, clamped, 1.0. After the countdown ends, the next clear returns it to 0.
        float progress = 1F - (state.attackTicksRemaining / (float) ATTACK_DURATION_TICKS);
        state.overlayAttackTime = Mth.clamp(progress * 1.15F, 0F, 1F);
    }

    private static void tickPanic(State state) {
        if (state.panicTicks <= 0) {
            return;
        }
        state.panicTicks--;
        // Linear fade from 7/8 of the offset down to 0 on the last tick. Alert, flinch and
        // reposition follow the same (n-1)/n to 0 pattern.
        float decay = state.panicTicks / (float) PANIC_DURATION_TICKS;
        state.overlayYawOffset += state.panicYawOffset * decay;
    }

    private static void tickAlert(State state) {
        if (state.alertTicks <= 0) {
            return;
        }
        state.alertTicks--;
        float progress = state.alertTicks / (float) ALERT_DURATION_TICKS;
        state.overlayYawOffset += state.alertYawOffset * progress;
    }

    private static void tickFlinch(State state) {
        if (state.flinchTicks <= 0) {
            return;
        }
        state.flinchTicks--;
        float progress = state.flinchTicks / (float) FLINCH_DURATION_TICKS;
        state.overlayPitchOffset += state.flinchPitchOffset * progress;
    }

    private static void tickDefend(State state) {
        if (state.defendTicks <= 0) {
            return;
        }
        state.defendTicks--;
        float progress = state.defendTicks / (float) DEFEND_DURATION_TICKS;
        // Half-sine bump that peaks mid-countdown and is 0 on the last tick; investigate, idle
        // look and share food use the same shape.
        state.overlayPitchOffset += state.defendPitchAmplitude * Mth.sin(progress * Mth.PI);
    }

    private static void tickInvestigate(State state) {
        if (state.investigateTicks <= 0) {
            return;
        }
        state.investigateTicks--;
        float progress = state.investigateTicks / (float) INVESTIGATE_DURATION_TICKS;
        state.overlayYawOffset += state.investigateYawTarget * Mth.sin(progress * Mth.PI);
    }

    private static void tickReposition(State state) {
        if (state.repositionTicks <= 0) {
            return;
        }
        state.repositionTicks--;
        float progress = state.repositionTicks / (float) REPOSITION_DURATION_TICKS;
        state.overlayYawOffset += state.repositionYawTarget * progress;
    }

    private static void tickSearch(State state) {
        if (state.searchTicks <= 0) {
            return;
        }
        state.searchTicks--;
        float progress = state.searchTicks / (float) SEARCH_DURATION_TICKS;
        // A full sine cycle, so the look swings to one side and then the other within 12 ticks.
        state.overlayYawOffset += state.searchYawTarget * Mth.sin(progress * Mth.PI * 2F);
    }

    private static void tickIdleLook(State state) {
        if (state.idleTicks <= 0) {
            return;
        }
        state.idleTicks--;
        float progress = state.idleTicks / (float) IDLE_DURATION_TICKS;
        state.overlayYawOffset += state.idleYawTarget * Mth.sin(progress * Mth.PI);
    }

    private static void tickVictory(State state) {
        if (state.victoryTicks <= 0) {
            return;
        }
        state.victoryTicks--;
        // Skips the last tick. The nod follows sin(progress * 3 pi), one and a half cycles across
        // the full countdown, so it bobs more than once.
        if (state.victoryTicks == 0) {
            return;
        }
        float progress = state.victoryTicks / (float) VICTORY_DURATION_TICKS;
        state.overlayPitchOffset += state.victoryPitchAmplitude * Mth.sin(progress * Mth.PI * 3F);
    }

    private static void tickTeleportSettle(State state) {
        if (state.settleTicks <= 0) {
            return;
        }
        state.settleTicks--;
        float decay = state.settleTicks / (float) SETTLE_DURATION_TICKS;
        // Squared decay fades fastest toward the end: after the first tick 14/15 gives about 0.87,
        // and halfway 7/15 gives about 0.22.
        float damping = decay * decay;
        state.overlayPitchOffset += state.settlePitchStart * damping;
        state.overlayYawOffset += state.settleYawStart * damping;
    }

    private static void tickShareFood(State state) {
        if (state.shareFoodTicks <= 0) {
            return;
        }
        state.shareFoodTicks--;
        float progress = state.shareFoodTicks / (float) SHARE_FOOD_DURATION_TICKS;
        state.overlayPitchOffset += state.shareFoodPitchAmplitude * Mth.sin(progress * Mth.PI);
    }

    private static void startTeleportSettle(CompanionEntity self, State state) {
        state.settleTicks = SETTLE_DURATION_TICKS;
        state.settlePitchStart = signedVariation(self, SETTLE_AMPLITUDE);
        state.settleYawStart = signedVariation(self, SETTLE_AMPLITUDE);
    }

    private static void clampOutput(State state) {
        // Clamps pitch and yaw only; overlayAttackTime is already bounded to 0..1 in tickAttack.
        state.overlayPitchOffset = Mth.clamp(state.overlayPitchOffset, -OVERLAY_CLAMP, OVERLAY_CLAMP);
        state.overlayYawOffset = Mth.clamp(state.overlayYawOffset, -OVERLAY_CLAMP, OVERLAY_CLAMP);
    }

    private static void tickChew(CompanionEntity self, State state) {
        if (self.isUsingItem()
                && self.getUsedItemHand() == InteractionHand.MAIN_HAND
                && self.getMainHandItem().has(DataComponents.FOOD)) {
            state.chewTicks++;
            // chewTicks is 1 on the first eating tick, so the 4-tick cycle yields phases 0.25,
            // 0.5, 0.75, 0 and offsets of about 1.5, 0, -1.5, 0.
            float phase = (state.chewTicks % CHEW_CYCLE_TICKS) / (float) CHEW_CYCLE_TICKS;
            state.overlayPitchOffset += CHEW_PITCH_AMPLITUDE * Mth.sin(phase * Mth.PI * 2F);
        } else {
            // Leaving the eating state resets the cycle, so the next meal starts at the same
            // phase.
            state.chewTicks = 0;
        }
    }

    /**
     * Each countdown field holds ticks left for its channel, paired with the offset chosen at
     * start. Overlay fields hold this tick's summed output, and prev fields hold the last tick's
     * for interpolation.
     */
    static final class State {
        int lastVisualSignalRaw;
        int lastMimicFlagBits;
        int nodTicksRemaining;
        float nodPitchAmplitude = NOD_AMPLITUDE_DEGREES;
        int panicTicks;
        float panicYawOffset;
        int alertTicks;
        float alertYawOffset;
        int flinchTicks;
        float flinchPitchOffset;
        int defendTicks;
        float defendPitchAmplitude = DEFEND_PITCH_AMPLITUDE;
        int investigateTicks;
        float investigateYawTarget;
        int repositionTicks;
        float repositionYawTarget;
        int searchTicks;
        float searchYawTarget;
        int idleTicks;
        float idleYawTarget;
        int victoryTicks;
        float victoryPitchAmplitude = VICTORY_PITCH_AMPLITUDE;
        int settleTicks;
        float settlePitchStart;
        float settleYawStart;
        int shareFoodTicks;
        float shareFoodPitchAmplitude = SHARE_FOOD_PITCH_AMPLITUDE;
        float overlayPitchOffset;
        float overlayYawOffset;
        float overlayAttackTime;
        float prevOverlayPitchOffset;
        float prevOverlayYawOffset;
        float prevOverlayAttackTime;
        int attackTicksRemaining;
        int chewTicks;
        /**
         * -1 marks semantic state not yet seen. updateSemanticHysteresis replaces it on the first
         * tick, and tickSemanticPose and tickAttention do nothing until then.
         */
        int pendingSemanticBits = -1;
        int pendingSemanticTicks;
        int resolvedSemanticBits = -1;
        int previousSemanticBits = -1;
        int semanticTransitionTicks;
        float gazeYaw;
        float gazePitch;

        void clearOverlayOutput() {
            // Must run once per tick before any contribution is added, since every channel adds
            // with +=. It saves the last clamped output as prev for interpolation and then zeroes
            // the sums.
            this.prevOverlayPitchOffset = this.overlayPitchOffset;
            this.prevOverlayYawOffset = this.overlayYawOffset;
            this.prevOverlayAttackTime = this.overlayAttackTime;
            this.overlayPitchOffset = 0.0F;
            this.overlayYawOffset = 0.0F;
            this.overlayAttackTime = 0.0F;
        }
    }
}
