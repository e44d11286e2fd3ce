/*
 * Runs one companion's current activity on the server, one tick at a time, and turns it into
 * movement requests, look targets, item use, melee hits, projectile launches and teleport steps,
 * returning an ActionResult each tick that is either IN_PROGRESS or terminal. start and stop
 * bracket each activity: start settles the reserve offhand and hands teleports to the teleport
 * controller, while stop cancels the teleport, item use, blocking and movement. tick first runs
 * the owner cohesion check, which can interrupt most activities when a local owner is beyond eight
 * blocks or in another dimension, and then dispatches on the activity type. Attack cooldown
 * timestamps, follow formation state, gaze timing and strafe direction live in fields that outlive
 * a single activity until reset clears them. Per-activity progress such as draw start, window
 * failures, jump flags and projectile phase lives on the activity objects instead.
 */
package talnetor.tinymemod.runtime;

import talnetor.tinymemod.ModConfig;
import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.entity.CompanionInventory;
import talnetor.tinymemod.entity.CompanionState;
import talnetor.tinymemod.entity.ItemPolicy;
import talnetor.tinymemod.mind.BehaviorModel;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Carries out one model decision over server ticks: movement, observation, item use, attack cadence,
 * projectile lifetime, and teleport.
 */
final class ActionExecutor {
    /**
     * Follow tolerances in blocks: the arrival radius is the stop distance when the owner is
     * visible on land, and the anchor buffer loosens the corridor clearance test so a path passing
     * slightly inside the minimum radius is still accepted.
     */
    private static final double LAND_FOLLOW_ARRIVAL_RADIUS = 0.35;
    private static final double FOLLOW_ANCHOR_BUFFER = 0.15;
    /**
     * Once pursuit is entered or refreshed while following, it holds for at least eight ticks
     * before it may fall back to approach.
     */
    private static final long FOLLOW_MODE_COMMIT_TICKS = 8;
    /**
     * Squared horizontal owner speeds in blocks per tick: entering pursuit needs about 0.07
     * (0.0049) while staying in it needs only 0.04 (0.0016), so any speed in between keeps
     * whichever mode is already active.
     */
    private static final double FOLLOW_PURSUIT_ENTER_SPEED_SQ = 0.0049;
    private static final double FOLLOW_PURSUIT_EXIT_SPEED_SQ = 0.0016;
    /**
     * Fractional part of the golden ratio; multiplying a companion's UUID hash by it and keeping
     * the fraction spreads companions over different sides of the owner.
     */
    private static final double GOLDEN_PHASE = 0.6180339887498949d;
    /**
     * Timeouts in ticks: protection and item use are measured against the activity's age, the
     * projectile outcome against game time since the last launch, and the jump strike against the
     * age at takeoff.
     */
    private static final int PROTECTION_TIMEOUT_TICKS = 60;
    private static final int PROJECTILE_TIMEOUT_TICKS = 100;
    private static final int USE_TIMEOUT_TICKS = 80;
    private static final int JUMP_STRIKE_TIMEOUT_TICKS = 24;
    /**
     * Consecutive failed ranged-window predictions tolerated before the fight ends as BLOCKED; one
     * successful prediction resets the count to zero.
     */
    private static final int MAX_WINDOW_FAILURES = 3;

    /**
     * Reach plus buffer gives 3.45 blocks for the predicted-contact test. A facing dot product of
     * 0.18 accepts targets within roughly 80 degrees either side of the companion's yaw.
     */
    private static final double MELEE_REACH = 3.0d;
    private static final double MELEE_REACH_BUFFER = 0.45d;
    private static final double ATTACK_FACING_DOT = 0.18d;
    /**
     * Squared distances: 64 is 8 blocks for general cohesion, 144 is 12 blocks between companion
     * and owner while defending, and 256 is 16 blocks for how far a threat may be from the owner
     * or from the companion itself.
     */
    private static final double OWNER_COHESION_ACTION_DISTANCE_SQ = 64.0d;
    private static final double OWNER_DEFENSE_OUTPUT_DISTANCE_SQ = 144.0d;
    private static final double OWNER_DEFENSE_THREAT_DISTANCE_SQ = 256.0d;
    private static final double SELF_DEFENSE_OUTPUT_DISTANCE_SQ = 256.0d;

    /**
     * The movement controller receives every movement intent from this class, keyed by the
     * activity's decision sequence; the teleport controller runs the whole teleport activity.
     */
    private final CompanionEntity self;
    private final MovementController movement;
    private final TeleportController teleports;

    /**
     * Long.MIN_VALUE means no attack has happened yet, which makes the cooldown checks pass at
     * once. These timestamps are shared by every fight and protection activity, so a cooldown
     * carries over between activities until reset.
     */
    private long lastMeleeTick = Long.MIN_VALUE;
    private long lastRangedTick = Long.MIN_VALUE;
    /**
     * Game tick before which idle gaze does nothing; zero lets the first idle tick pick a gaze
     * target.
     */
    private long nextGazeTick;
    /**
     * Smoothed horizontal heading of the owner used to place the follow anchor; the zero vector
     * means no heading yet, and it is then seeded from the owner's yaw.
     */
    private Vec3 followBasis = Vec3.ZERO;
    /**
     * Last anchor handed to follow movement, reused when no sector around the owner qualifies;
     * cleared when the followed owner changes.
     */
    @Nullable private Vec3 lastFollowAnchor;
    /**
     * Owner whose speed drives the follow mode; a different UUID resets the mode to approach and
     * drops the stored anchor.
     */
    @Nullable private UUID followOwner;
    private MovementIntent.State followMode = MovementIntent.State.APPROACH;
    private long followModeUntilTick;
    /**
     * Sideways strafe sign (+1 or -1) is tied to one target UUID; it flips after a wall bump once
     * the commit tick has passed, which stops it flipping every tick along a wall.
     */
    @Nullable private UUID strafeTarget;
    private int strafeDirection = 1;
    private long strafeCommittedUntilTick;

    ActionExecutor(CompanionEntity self, MovementController movement, TeleportController teleports) {
        this.self = self;
        this.movement = movement;
        this.teleports = teleports;
    }

    /**
     * Must be called once when an activity begins, before its first tick.
     */
    void start(BehaviorRuntime.Activity activity) {
        // Only a planned totem use keeps the reserve totem in the offhand.
        boolean needsReserveTotem = activity instanceof BehaviorRuntime.UseActivity use
            && use.decision.intent() instanceof BehaviorModel.UseResource resource
            && resource.kind() == BehaviorModel.ResourceKind.TOTEM;
        // Passing false here lets the inventory clear the reserve totem from the offhand for every
        // activity except a planned totem use.
        self.inventory().reconcileReserveOffhand(needsReserveTotem);
        // Teleports are registered with the controller under the decision sequence so that a later
        // stop can cancel exactly this request.
        if (activity instanceof BehaviorRuntime.TeleportActivity) {
            teleports.request(activity.decision.sequence(),
                (BehaviorModel.TeleportToOwner) activity.decision.intent());
        }
    }

    /**
     * Undoes every side effect start or tick may leave behind: a pending teleport, an item being
     * used, a raised shield and any movement in flight.
     */
    void stop(BehaviorRuntime.Activity activity) {
        if (activity instanceof BehaviorRuntime.TeleportActivity) {
            teleports.cancel(activity.decision.sequence());
        }
        if (self.isUsingItem()) {
            self.stopUsingItem();
        }
        self.setBlocking(false);
        // Passes whether a reserve kind is currently recorded for the offhand, so the inventory
        // can keep or restore that reserve state after blocking or item use ends.
        self.inventory().reconcileReserveOffhand(self.inventory().reserveOffhandKind() != null);
        // Cancelling into IDLE leaves the movement controller holding still until the next
        // activity gives it a new intent.
        movement.cancel(MovementIntent.State.IDLE);
    }

    /**
     * Returns all cross-activity state to its initial values: cooldowns become never used, gaze
     * fires on the next idle tick, and follow and strafe memory start fresh.
     */
    void reset() {
        lastMeleeTick = Long.MIN_VALUE;
        lastRangedTick = Long.MIN_VALUE;
        nextGazeTick = 0L;
        followBasis = Vec3.ZERO;
        lastFollowAnchor = null;
        followOwner = null;
        followMode = MovementIntent.State.APPROACH;
        followModeUntilTick = 0L;
        strafeTarget = null;
        strafeDirection = 1;
        strafeCommittedUntilTick = 0L;
    }

    /**
     * A non-null cohesion result is terminal INTERRUPTED and replaces the activity's own tick, so
     * nothing in the activity runs that tick.
     */
    BehaviorModel.ActionResult tick(BehaviorRuntime.Activity activity, @Nullable Player owner) {
        BehaviorModel.ActionResult cohesion = enforceOwnerCohesion(activity, owner);
        if (cohesion != null) {
            return cohesion;
        }
        // The switch lists every Activity subtype without a default, so adding a new activity type
        // needs a new case here.
        return switch (activity) {
            case BehaviorRuntime.IdleActivity idle -> {
                movement.execute(idle.decision.sequence(), MovementIntent.hold(MovementIntent.State.IDLE));
                // Idle holds position and only moves the head, through the rate-limited gaze
                // picker.
                idleGaze(owner);
                yield inProgress(idle, 0.0d, "resting");
            }
            case BehaviorRuntime.MoveActivity move -> tickMove(move, owner);
            case BehaviorRuntime.FightActivity fight -> tickFight(fight, owner);
            case BehaviorRuntime.UseActivity use -> tickUse(use, owner);
            case BehaviorRuntime.ProtectActivity protect -> tickProtect(protect, owner);
            case BehaviorRuntime.CollectActivity collect -> tickCollect(collect);
            case BehaviorRuntime.TeleportActivity teleport -> tickTeleport(teleport, owner);
        };
    }

    /**
     * Keeps the 8-block owner boundary in the executor instead of trusting that a model emitted the correct
     * movement.
     */
    @Nullable
    private BehaviorModel.ActionResult enforceOwnerCohesion(
        BehaviorRuntime.Activity activity,
        @Nullable Player owner) {
        // Without a living owner there is no boundary to enforce, so every activity runs
        // unchecked.
        if (owner == null || !owner.isAlive()) {
            return null;
        }
        BehaviorModel.Intent intent = activity.decision.intent();
        // Reference equality of levels is the dimension test used throughout this class; a
        // different level counts as another dimension.
        boolean ownerLocal = owner.level() == self.level();
        // Teleports manage their own dimension crossing.
        if (activity instanceof BehaviorRuntime.TeleportActivity) {
            return null;
        }
        // Item use and equipment changes finish regardless of owner distance.
        if (intent instanceof BehaviorModel.UseResource
            || intent instanceof BehaviorModel.EquipResource) {
            return null;
        }
        // Following or aiding a local owner is already owner-relative.
        if (ownerLocal && (intent instanceof BehaviorModel.Follow || intent instanceof BehaviorModel.AidOwner)) {
            return null;
        }
        // Hazard escapes always continue; retreats continue under local threat or at critical health.
        if (intent instanceof BehaviorModel.MoveTo move) {
            if (move.purpose() == BehaviorModel.MovePurpose.ESCAPE_HAZARD) {
                return null;
            }
            if (move.purpose() == BehaviorModel.MovePurpose.RETREAT) {
                // A retreat is treated as local self defense when its focus, or failing that its
                // avoided entity, resolves to a living entity that threatens the companion within
                // 16 blocks of it.
                boolean localSelfDefense = move.focus().or(move::avoid)
                    .map(this::resolveLiving)
                    .map(target -> WorldSensor.selfThreatens(self, target)
                        && self.distanceToSqr(target) <= SELF_DEFENSE_OUTPUT_DISTANCE_SQ)
                    .orElse(false);
                // Critical means effective health, absorption included, at or below a quarter of
                // maximum; for example 5 health with no absorption on a 20 maximum qualifies.
                boolean criticalSelf = self.getHealth() + self.getAbsorptionAmount()
                    <= self.getMaxHealth() * 0.25f;
                if (localSelfDefense || criticalSelf) {
                    return null;
                }
            }
        }
        // Protection continues while the threat is near the owner and the companion stays close enough to
        // intercept it.
        if (activity instanceof BehaviorRuntime.ProtectActivity protect) {
            // Self defense (Defend) is exempt regardless of where the owner is.
            if (intent instanceof BehaviorModel.Defend) {
                return null;
            }
            if (ownerLocal && intent instanceof BehaviorModel.Protect protectIntent) {
                Entity threat = resolve(protectIntent.threatId()).orElse(null);
                // A projectile threat is exempt only while the companion is within 12 blocks of
                // the owner; a living threat must also threaten the owner and be within 16 blocks
                // of them.
                if (threat instanceof Projectile
                    && self.distanceToSqr(owner) <= OWNER_DEFENSE_OUTPUT_DISTANCE_SQ) {
                    return null;
                }
                if (threat instanceof LivingEntity living
                    && WorldSensor.ownerThreatens(self, owner, living)
                    && owner.distanceToSqr(living) <= OWNER_DEFENSE_THREAT_DISTANCE_SQ
                    && self.distanceToSqr(owner) <= OWNER_DEFENSE_OUTPUT_DISTANCE_SQ) {
                    return null;
                }
            }
        }
        // Fights continue while a projectile is in flight or while defending self or owner within the local
        // envelope.
        if (activity instanceof BehaviorRuntime.FightActivity fight) {
            // Once a projectile has been launched the fight waits for its outcome, so the boundary
            // cannot cut it short.
            if (fight.projectileId != null) {
                return null;
            }
            // A fight activity always carries an Engage intent, so this cast follows the activity
            // type.
            LivingEntity target = resolveLiving(((BehaviorModel.Engage) intent).targetId());
            boolean localSelfDefense = target != null
                && WorldSensor.selfThreatens(self, target)
                && self.distanceToSqr(target) <= SELF_DEFENSE_OUTPUT_DISTANCE_SQ;
            boolean localOwnerDefense = target != null && ownerLocal && WorldSensor.ownerThreatens(self, owner, target)
                && owner.distanceToSqr(target) <= OWNER_DEFENSE_THREAT_DISTANCE_SQ
                && self.distanceToSqr(owner) <= OWNER_DEFENSE_OUTPUT_DISTANCE_SQ;
            if (localSelfDefense || localOwnerDefense) {
                return null;
            }
        }
        // Offensive throws continue only at a target threatening the owner.
        if (ownerLocal && activity instanceof BehaviorRuntime.UseActivity
            && intent instanceof BehaviorModel.ThrowResource thrown) {
            LivingEntity target = resolveLiving(thrown.targetId());
            if (target != null && WorldSensor.ownerThreatens(self, owner, target)) {
                return null;
            }
        }
        // Anything else must stay within eight blocks of a local owner.
        if (ownerLocal && self.distanceToSqr(owner) <= OWNER_COHESION_ACTION_DISTANCE_SQ) {
            return null;
        }
        // Before interrupting, lower the shield, release any ranged draw and stop movement so the
        // companion is left with nothing pending.
        self.setBlocking(false);
        if (activity instanceof BehaviorRuntime.FightActivity fight) {
            cancelDraw(fight);
        }
        movement.cancel(MovementIntent.State.IDLE);
        return terminal(activity, BehaviorModel.ActionStatus.INTERRUPTED, 0.0d,
            ownerLocal ? "owner cohesion boundary" : "owner changed dimension");
    }

    private BehaviorModel.ActionResult tickMove(BehaviorRuntime.MoveActivity activity, @Nullable Player owner) {
        BehaviorModel.Intent intent = activity.decision.intent();
        // Follow requires a living owner that this companion belongs to and whose UUID matches the
        // one the decision named; any mismatch ends the move as TARGET_LOST.
        if (intent instanceof BehaviorModel.Follow follow) {
            if (owner == null || !owner.isAlive() || !self.isOwner(owner)
                || !follow.ownerId().value().equals(owner.getUUID())) {
                return terminal(activity, BehaviorModel.ActionStatus.TARGET_LOST, 0.0d, "owner unavailable");
            }
            if (owner.level() != self.level()) {
                return terminal(activity, BehaviorModel.ActionStatus.UNREACHABLE, 0.0d,
                    "owner in another dimension");
            }
            look(owner);
            // Swimming and line of sight choose both the destination and the stop distance. For
            // example, a hidden owner with a follow minimum of 3 gives a stop distance of
            // max(0.35, 3) = 3 at the owner's own position.
            boolean swimming = self.isInWater();
            boolean ownerVisible = self.hasLineOfSight(owner);
            // In water or without sight of the owner, head for the owner directly. On land keep the offset
            // anchor that reduces crowding around the owner.
            Vec3 destination = swimming || !ownerVisible ? owner.position()
                : followAnchor(owner, follow);
            double stopDistance = swimming ? 1.25d
                : (ownerVisible ? LAND_FOLLOW_ARRIVAL_RADIUS : Math.max(LAND_FOLLOW_ARRIVAL_RADIUS,
                    follow.minimumDistance()));
            MovementIntent.State state = followMovementState(owner, swimming);
            // The final true marks the destination as moving, because the owner or the anchor can
            // shift every tick.
            return navigate(activity, state, destination, stopDistance, follow.speed(), true);
        }
        BehaviorModel.MoveTo move = (BehaviorModel.MoveTo) intent;
        // The focus resolves only to a living entity; any other entity or a missing id leaves it
        // null.
        LivingEntity focus = move.focus().flatMap(this::resolve)
            .filter(LivingEntity.class::isInstance)
            .map(LivingEntity.class::cast)
            .orElse(null);
        // Intercepting an unavailable entity must consume the action.
        if (move.purpose() == BehaviorModel.MovePurpose.INTERCEPT
            && (focus == null || !focus.isAlive() || focus.level() != self.level())) {
            return terminal(activity, BehaviorModel.ActionStatus.TARGET_LOST, 0.0d,
                "intercept target unavailable");
        }
        // The companion looks only at a focus it can see. A retreat without a focus looks back at
        // the visible entity it is avoiding.
        if (focus != null && self.hasLineOfSight(focus)) {
            look(focus);
        }
        if (move.focus().isEmpty() && move.purpose() == BehaviorModel.MovePurpose.RETREAT) {
            move.avoid().flatMap(this::resolve)
                .filter(self::hasLineOfSight)
                .ifPresent(this::look);
        }

        // Maps move purposes onto the movement controller's states; investigating uses
        // OBSTACLE_RECOVERY.
        MovementIntent.State state = switch (move.purpose()) {
            case RETREAT, ESCAPE_HAZARD -> MovementIntent.State.RETREAT;
            case INVESTIGATE -> MovementIntent.State.OBSTACLE_RECOVERY;
            case INTERCEPT -> MovementIntent.State.PURSUE;
            case COVER, FLANK, LURE, HIGH_GROUND -> MovementIntent.State.APPROACH;
        };
        // Intercepts lead a moving target by a short horizon instead of chasing its current position.
        Vec3 destination = move.purpose() == BehaviorModel.MovePurpose.INTERCEPT && focus != null
            ? pursuitDestination(focus) : minecraft(move.destination());
        // Only intercepts are flagged as moving targets; other purposes travel to the fixed
        // destination the model gave.
        return navigate(activity, state, destination, move.stopDistance(), move.speed(),
            move.purpose() == BehaviorModel.MovePurpose.INTERCEPT);
    }

    /**
     * Chooses between approach and pursuit while following. Entering pursuit requires a real horizontal owner
     * speed; leaving it is delayed so noisy velocity samples cannot toggle the mode every tick.
     */
    private MovementIntent.State followMovementState(Player owner, boolean swimming) {
        // Follow mode is remembered per owner across ticks and activities; it is only rebuilt when
        // a different owner is followed or reset is called.
        long tick = self.level().getGameTime();
        if (followOwner == null || !followOwner.equals(owner.getUUID())) {
            followOwner = owner.getUUID();
            followMode = MovementIntent.State.APPROACH;
            followModeUntilTick = tick;
            lastFollowAnchor = null;
        }

        double speedSq = owner.getDeltaMovement().horizontalDistanceSqr();
        // In water the companion pursues every tick and refreshes the eight-tick commitment, so
        // after leaving the water pursuit lasts at least eight more ticks.
        if (swimming) {
            followMode = MovementIntent.State.PURSUE;
            followModeUntilTick = safeAdd(tick, FOLLOW_MODE_COMMIT_TICKS);
            return followMode;
        }
        // Hysteresis: pursuit persists while the owner's squared speed is at least 0.0016 and ends
        // only after the commitment expires. For example, an owner stopping at tick 100 after a
        // refresh at tick 99 keeps pursuit until tick 107.
        if (followMode == MovementIntent.State.PURSUE) {
            if (speedSq >= FOLLOW_PURSUIT_EXIT_SPEED_SQ) {
                followModeUntilTick = safeAdd(tick, FOLLOW_MODE_COMMIT_TICKS);
            } else if (tick >= followModeUntilTick) {
                followMode = MovementIntent.State.APPROACH;
            }
        } else if (speedSq >= FOLLOW_PURSUIT_ENTER_SPEED_SQ) {
            followMode = MovementIntent.State.PURSUE;
            followModeUntilTick = safeAdd(tick, FOLLOW_MODE_COMMIT_TICKS);
        }
        return followMode;
    }

    private BehaviorModel.ActionResult tickFight(BehaviorRuntime.FightActivity activity, @Nullable Player owner) {
        BehaviorModel.Engage intent = (BehaviorModel.Engage) activity.decision.intent();
        // The target is resolved before the projectile check because a launched projectile is
        // tracked even after the target becomes invalid or disappears.
        LivingEntity target = resolveLiving(intent.targetId());
        if (activity.projectileId != null) {
            return tickPublishedProjectile(activity, intent, target, owner);
        }
        if (!validHostile(target, owner)) {
            return terminal(activity, BehaviorModel.ActionStatus.TARGET_INVALID, 0.0d,
                "target dead, missing, or allied");
        }
        // Losing sight releases any draw so the companion does not keep holding a drawn bow while
        // moving to search.
        if (!self.hasLineOfSight(target)) {
            cancelDraw(activity);
            // Without sight, search the observed position; give up on arrival or when none was observed.
            if (intent.observedPosition().equals(BehaviorModel.Vec3.ZERO)) {
                return terminal(activity, BehaviorModel.ActionStatus.TARGET_LOST, 0.0d,
                    "target has no observed position");
            }
            Vec3 lastKnown = minecraft(intent.observedPosition());
            // Arrival means within two blocks of the last known position (4.0 squared); reaching
            // it without regaining sight ends the fight as TARGET_LOST.
            if (self.position().distanceToSqr(lastKnown) <= 4.0d) {
                return terminal(activity, BehaviorModel.ActionStatus.TARGET_LOST, 0.0d,
                    "target left observed position");
            }
            return navigate(activity, MovementIntent.State.OBSTACLE_RECOVERY, lastKnown, 2.0d, 1.0d, false);
        }
        look(target);
        // The weapon is equipped once per activity; later ticks trust the flag and only check the
        // mainhand kind and durability.
        if (!activity.weaponEquipped) {
            if (!equipMainhand(intent.weaponId())) {
                return terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d,
                    "requested weapon unavailable");
            }
            activity.weaponEquipped = true;
        }
        ItemStack weapon = self.getMainHandItem();
        // The fight ends before an attack that would break the weapon, and also if the mainhand no
        // longer matches the requested weapon kind.
        if (!ItemPolicy.matchesKind(weapon, intent.weapon()) || weapon.nextDamageWillBreak()) {
            return terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d, "weapon would break");
        }
        // Bows and crossbows are always ranged; a RANGED or KITE style makes any weapon kind use
        // the ranged path.
        boolean ranged = intent.weapon() == BehaviorModel.ResourceKind.BOW
            || intent.weapon() == BehaviorModel.ResourceKind.CROSSBOW
            || (intent.weapon() == BehaviorModel.ResourceKind.TRIDENT
            && (intent.style() == BehaviorModel.CombatStyle.RANGED || intent.style() == BehaviorModel.CombatStyle.KITE))
            || intent.style() == BehaviorModel.CombatStyle.RANGED || intent.style() == BehaviorModel.CombatStyle.KITE;
        // A thrown trident is only accepted when it carries loyalty at level one or higher.
        if (ranged && intent.weapon() == BehaviorModel.ResourceKind.TRIDENT && !hasEnchantment(weapon, "minecraft:loyalty")) {
            return terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d,
                "ranged trident lacks loyalty");
        }
        return ranged ? tickRanged(activity, intent, target, weapon, owner)
            : tickMelee(activity, intent, target);
    }

    private BehaviorModel.ActionResult tickMelee(
        BehaviorRuntime.FightActivity activity,
        BehaviorModel.Engage intent,
        LivingEntity target
    ) {
        // Melee distance is horizontal only; the vertical gap is handled separately by the reach
        // and window checks.
        double horizontalSq = horizontalDistanceSquared(self, target);
        double distance = Math.sqrt(horizontalSq);
        double closing = closingSpeed(target);
        // Out of reach, a target within 6 blocks that is closing at 0.12 blocks per tick or more
        // makes the companion back off instead of charging. Otherwise it pursues a led
        // destination, faster in BURST style (1.25 against 1.05).
        if (!inMeleeReach(target)) {
            // Back off from a nearby target that is closing in instead of running into it.
            if (closing >= 0.12d && distance <= 6.0d) {
                combatSpacing(activity, target, distance);
                return inProgress(activity, 0.35d, "spacing for approaching target");
            }
            return navigate(activity, MovementIntent.State.PURSUE, pursuitDestination(target), 2.3d,
                intent.style() == BehaviorModel.CombatStyle.BURST ? 1.25d : 1.05d, true);
        }
        // Keep moving until contact is likely before committing to a swing.
        if (!meleeWindowLikely(target)) {
            meleeFootwork(activity, target, distance, closing);
            return inProgress(activity, 0.42d, "melee contact window closing");
        }

        // The jump strike is skipped in water or lava. A null result from it means it is either
        // not applicable this tick or the descent has begun, and the normal swing follows.
        if (intent.style() == BehaviorModel.CombatStyle.JUMP_HEAVY
            && !self.isInWater() && !self.isInLava()) {
            BehaviorModel.ActionResult jump = advanceJumpStrike(activity, target);
            if (jump != null) {
                return jump;
            }
        }

        long tick = self.level().getGameTime();
        int meleeCooldown = ModConfig.get().meleeCooldownTicks();
        if (facingTarget(target)) {
            activity.orientationTicks = 0;
        } else {
            activity.orientationTicks = Math.min(2, activity.orientationTicks + 1);
        }
        // The reported progress is the fraction of the cooldown elapsed, capped at 0.95. For
        // example, 5 ticks into a 20-tick cooldown reports 0.25.
        if (!meleeReady(tick)) {
            meleeFootwork(activity, target, distance, closing);
            return inProgress(activity,
                Math.clamp((double) (tick - lastMeleeTick) / meleeCooldown, 0.0d, 0.95d),
                "melee cooldown");
        }
        // The companion stops moving before swinging; the swing result is terminal, so one melee
        // fight activity ends after one hit attempt.
        combatHold(activity);
        return performMelee(activity, target, "melee hit confirmed");
    }

    /**
     * Drives a jump attack: take off, wait until the descent begins, then let the caller's strike land. Returns
     * null when the caller should continue with the normal swing.
     */
    @Nullable
    private BehaviorModel.ActionResult advanceJumpStrike(BehaviorRuntime.FightActivity activity, LivingEntity target) {
        // Takeoff needs ground contact and 0.8 blocks of free space above the bounding box;
        // without either, the strike falls back to a normal swing this tick.
        if (!activity.jumpStarted) {
            if (self.onGround() && self.level().noCollision(self,
                self.getBoundingBox().move(0.0d, 0.8d, 0.0d))) {
                // The combat intent with its final flag set is the takeoff request; the age at
                // takeoff is kept so the 24-tick timeout counts from the jump.
                movement.execute(activity.decision.sequence(), MovementIntent.combat(0.0f, 0.0f, true));
                activity.jumpStarted = true;
                activity.jumpStartedAge = activity.age;
                return inProgress(activity, 0.20d, "axe jump takeoff");
            }
            return null;
        }

        long jumpAge = (long) activity.age - activity.jumpStartedAge;
        if (jumpAge >= JUMP_STRIKE_TIMEOUT_TICKS) {
            return terminal(activity, BehaviorModel.ActionStatus.BLOCKED, 0.25d,
                "axe jump strike timeout");
        }
        // While airborne and still rising or near the apex (vertical speed at least -0.02), the
        // companion keeps holding. Once it falls faster, null lets the caller strike during the
        // descent.
        if (!self.onGround()) {
            activity.airborneSeen = true;
            if (self.getDeltaMovement().y >= -0.02d) {
                movement.execute(activity.decision.sequence(), MovementIntent.combat(0.0f, 0.0f, false));
                return inProgress(activity, 0.45d, "axe jump airborne");
            }
            return null;
        }
        // For up to six ticks after takeoff the companion may still be on the ground before
        // lift-off; after that, a jump that never left the ground falls through to a normal swing.
        if (!activity.airborneSeen && jumpAge <= 6L) {
            // Give the jump a few ticks to leave the ground.
            combatHold(activity);
            return inProgress(activity, 0.30d, "axe jump pending");
        }
        // After landing, the strike only proceeds if the target is still close.
        if (activity.airborneSeen && self.distanceToSqr(target) > 12.25d) {
            return terminal(activity, BehaviorModel.ActionStatus.BLOCKED, 0.40d,
                "axe jump target escaped");
        }
        return null;
    }

    private BehaviorModel.ActionResult tickRanged(
        BehaviorRuntime.FightActivity activity,
        BehaviorModel.Engage intent,
        LivingEntity target,
        ItemStack weapon,
        @Nullable Player owner
    ) {
        // Unlike melee, ranged distances here are full 3D distances. The desired range is never
        // below five blocks.
        double distanceSq = self.distanceToSqr(target);
        double distance = Math.sqrt(distanceSq);
        double desired = Math.max(5.0d, intent.desiredRange());
        double maximum = maximumRangedDistance(intent.weapon());
        long tick = self.level().getGameTime();
        int drawTicks = drawTicks(intent.weapon(), weapon);
        // A negative drawStartedTick means no draw is in progress, which counts as zero ticks
        // drawn. The cast is capped so a huge elapsed count cannot overflow int.
        long drawn = activity.drawStartedTick < 0 ? 0L : tick - activity.drawStartedTick;
        int remainingDraw = Math.max(0, drawTicks - (int) Math.min(Integer.MAX_VALUE, drawn));

        // Beyond maximum range, a target expected to enter range within eight ticks is awaited
        // with spacing. For example, a bow at 30 blocks (maximum 24) with closing 1.0 gives 6
        // ticks; at closing 0.3 it gives 20, so the companion chases instead.
        if (distance > maximum) {
            cancelDraw(activity);
            double closing = closingSpeed(target);
            double timeToEnvelope = closing > 0.05d ? (distance - maximum) / closing : Double.POSITIVE_INFINITY;
            if (timeToEnvelope <= 8.0d) {
                rangedSpacing(activity, target, distance, desired, true);
                return inProgress(activity, 0.30d, "target entering ranged envelope");
            }
            return navigate(activity, MovementIntent.State.PURSUE, pursuitDestination(target), desired, 1.05d, true);
        }

        boolean kiting = intent.plan() == BehaviorModel.CombatPlan.KITE
            || intent.style() == BehaviorModel.CombatStyle.KITE;
        // Kiting retreats when the target is inside 70 percent of the desired range (0.49
        // squared); for a desired range of 10 that is any distance under 7 blocks.
        if (kiting && distanceSq < desired * desired * 0.49d) {
            cancelDraw(activity);
            rangedSpacing(activity, target, distance, desired, true);
            return inProgress(activity, 0.34d, "kiting out of close range");
        }
        int rangedCooldown = ModConfig.get().rangedCooldownTicks();
        // The ranged cooldown only delays a new draw; a draw already in progress continues. Before
        // the first shot the timestamp is still the sentinel, so no cooldown applies.
        if (activity.drawStartedTick < 0 && lastRangedTick != Long.MIN_VALUE
            && tick - lastRangedTick < rangedCooldown) {
            combatStrafe(activity, target, distanceSq, desired);
            return inProgress(activity,
                Math.clamp((double) (tick - lastRangedTick) / rangedCooldown, 0.0d, 0.95d),
                "ranged cooldown");
        }

        // Skip the draw when the target is predicted to leave range before the shot lands.
        if (!rangedWindowLikely(target, intent.weapon(), remainingDraw)) {
            cancelDraw(activity);
            activity.windowFailures++;
            // Reposition while waiting; give up after repeated failures.
            rangedSpacing(activity, target, distance, desired, false);
            if (activity.windowFailures >= MAX_WINDOW_FAILURES) {
                return terminal(activity, BehaviorModel.ActionStatus.BLOCKED, 0.15d,
                    "attack window collapsed while target left range");
            }
            return inProgress(activity, 0.18d, "delaying attack for a stable window");
        }
        activity.windowFailures = 0;

        if (facingTarget(target)) {
            activity.orientationTicks = 0;
        } else {
            activity.orientationTicks = Math.min(2, activity.orientationTicks + 1);
        }
        // An obstructed lane keeps the companion waiting for up to twelve consecutive ticks; on
        // the thirteenth the fight ends as BLOCKED, and any clear tick resets the counter.
        if (!safeFire(target, owner)) {
            cancelDraw(activity);
            activity.obstructedTicks++;
            combatHold(activity);
            if (activity.obstructedTicks <= 12) {
                return inProgress(activity, 0.0d, "waiting for safe firing lane");
            }
            return terminal(activity, BehaviorModel.ActionStatus.BLOCKED, 0.0d,
                "allied firing lane stayed obstructed");
        }
        activity.obstructedTicks = 0;
        // The first clear tick starts using the mainhand item and records the start tick; this
        // tick reports 0.10 and the draw is timed from here.
        if (activity.drawStartedTick < 0) {
            combatStrafe(activity, target, distanceSq, desired);
            self.setUsingHand(InteractionHand.MAIN_HAND, true);
            activity.drawStartedTick = tick;
            return inProgress(activity, 0.10d, "drawing weapon");
        }

        combatHold(activity);
        drawn = tick - activity.drawStartedTick;
        // Draw progress maps into 0.10 to 0.55; a bow at 10 of 20 ticks reports 0.5.
        if (drawn < drawTicks) {
            return inProgress(activity, Math.clamp((double) drawn / drawTicks, 0.10d, 0.55d), "drawing weapon");
        }
        // Stopping use before launching means the projectile comes from launchProjectile, not from
        // the item's own release behavior.
        self.setUsingHand(InteractionHand.MAIN_HAND, false);
        UUID projectile = launchProjectile(target, intent.weapon(), weapon);
        if (projectile == null) {
            return terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d,
                "projectile publication failed");
        }
        // The published projectile id switches later ticks of this activity to
        // tickPublishedProjectile, which waits for the outcome recorded in the projectile phase.
        activity.projectileId = projectile;
        activity.projectilePhase = BehaviorRuntime.ProjectilePhase.FLYING;
        activity.projectileHitConfirmed = false;
        lastRangedTick = tick;
        self.swingWithSignal(InteractionHand.MAIN_HAND);
        return inProgress(activity, 0.60d, "projectile launched with lead");
    }

    private BehaviorModel.ActionResult tickPublishedProjectile(
        BehaviorRuntime.FightActivity activity,
        BehaviorModel.Engage intent,
        @Nullable LivingEntity target,
        @Nullable Player owner
    ) {
        // Target validity only decides whether to keep looking at it; the activity's result
        // depends on the projectile phase and the timeout.
        boolean targetValid = target != null && validHostile(target, owner);
        if (targetValid && self.hasLineOfSight(target)) {
            look(target);
        }
        boolean waitingForTridentReturn = false;
        // This method only moves a trident from HIT or MISSED into RETURNING; RETURNED ends it,
        // with SUCCESS only if a hit was confirmed earlier.
        if (intent.weapon() == BehaviorModel.ResourceKind.TRIDENT) {
            if (activity.projectilePhase == BehaviorRuntime.ProjectilePhase.RETURNED) {
                return terminal(activity, activity.projectileHitConfirmed
                        ? BehaviorModel.ActionStatus.SUCCESS : BehaviorModel.ActionStatus.BLOCKED,
                    activity.projectileHitConfirmed ? 1.0d : 0.35d,
                    activity.projectileHitConfirmed
                        ? "loyalty trident returned after confirmed hit" : "loyalty trident returned without hit");
            }
            if (activity.projectilePhase == BehaviorRuntime.ProjectilePhase.HIT
                || activity.projectilePhase == BehaviorRuntime.ProjectilePhase.MISSED) {
                // A loyalty trident finishes only once it has come back.
                activity.projectilePhase = BehaviorRuntime.ProjectilePhase.RETURNING;
                waitingForTridentReturn = true;
            } else if (activity.projectilePhase == BehaviorRuntime.ProjectilePhase.RETURNING) {
                waitingForTridentReturn = true;
            }
        } else if (activity.projectilePhase == BehaviorRuntime.ProjectilePhase.HIT
            || activity.projectilePhase == BehaviorRuntime.ProjectilePhase.MISSED) {
            return terminal(activity,
                activity.projectilePhase == BehaviorRuntime.ProjectilePhase.HIT
                    ? BehaviorModel.ActionStatus.SUCCESS : BehaviorModel.ActionStatus.BLOCKED,
                activity.projectilePhase == BehaviorRuntime.ProjectilePhase.HIT ? 1.0d : 0.50d,
                activity.projectilePhase == BehaviorRuntime.ProjectilePhase.HIT
                    ? "projectile hit confirmed" : "projectile missed target");
        }
        combatHold(activity);
        // The timeout counts from the launch tick kept in lastRangedTick, so an outcome never
        // reported ends the fight after 100 ticks.
        if (self.level().getGameTime() - lastRangedTick >= PROJECTILE_TIMEOUT_TICKS) {
            return terminal(activity, BehaviorModel.ActionStatus.TARGET_LOST, 0.50d, "projectile outcome timeout");
        }
        return inProgress(activity, 0.65d, waitingForTridentReturn
            ? "loyalty trident returning" : "projectile in flight");
    }

    private BehaviorModel.ActionResult tickProtect(BehaviorRuntime.ProtectActivity activity, @Nullable Player owner) {
        BehaviorModel.Intent raw = activity.decision.intent();
        if (raw instanceof BehaviorModel.Defend defend) {
            // Defend answers a threat to the companion itself, while the Protect branch further
            // down interposes between a threat and the owner.
            if (activity.intercepted) {
                return terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d,
                    "self defense contact intercepted");
            }
            Entity threat = resolve(defend.threatId()).orElse(null);
            // A projectile that has almost stopped counts as already dealt with; it is checked
            // before validity because such a projectile would fail the validity test.
            if (spentProjectile(threat)) {
                return terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d, "projectile spent");
            }
            if (!validThreat(threat, owner)) {
                return terminal(activity, BehaviorModel.ActionStatus.TARGET_LOST, 0.0d, "self threat unavailable");
            }
            // The shield is only raised when the decision prefers it and one can be placed in the
            // offhand; ensureOffhandShield may move a stored shield into the offhand.
            boolean shield = defend.shieldPreferred() && ensureOffhandShield();
            if (shield) {
                self.setBlocking(true);
            }
            look(threat);
            if (activity.intercepted) {
                return terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d,
                    shield ? "self shield block" : "self dodge contact");
            }
            // Without a shield the companion dodges five blocks straight away from the threat on
            // the horizontal plane; if the two positions coincide it dodges along +X.
            if (!shield) {
                Vec3 away = self.position().subtract(threat.position());
                away = new Vec3(away.x, 0.0d, away.z);
                if (away.lengthSqr() < 1.0e-6d) {
                    away = new Vec3(1.0d, 0.0d, 0.0d);
                }
                return navigate(activity, MovementIntent.State.RETREAT,
                    self.position().add(away.normalize().scale(5.0d)), 0.8d, 1.30d, false);
            }
            combatHold(activity);
            // The 40-tick expiry is only reached while shielding, because the dodge path returns
            // from navigate first.
            if (activity.age >= 40) {
                return terminal(activity, BehaviorModel.ActionStatus.BLOCKED, 0.0d, "self defense window expired");
            }
            return inProgress(activity, 0.40d, shield ? "shielding self" : "defending self");
        }
        BehaviorModel.Protect intent = (BehaviorModel.Protect) raw;
        // Protecting needs the owner the decision named, alive, owning this companion and in the
        // same dimension.
        if (owner == null || !owner.isAlive() || !self.isOwner(owner)
            || owner.level() != self.level()
            || !owner.getUUID().equals(intent.ownerId().value())) {
            return terminal(activity, BehaviorModel.ActionStatus.TARGET_LOST, 0.0d, "owner unavailable");
        }
        // An owner hit while the companion interposes makes the protection BLOCKED, checked before
        // a successful interception.
        if (activity.ownerDamaged) {
            return terminal(activity, BehaviorModel.ActionStatus.BLOCKED, 0.35d, "owner was hit while interposing");
        }
        if (activity.intercepted) {
            combatHold(activity);
            return terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d, "owner protection contact intercepted");
        }
        Entity threat = resolve(intent.threatId()).orElse(null);
        if (spentProjectile(threat)) {
            return terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d, "projectile spent");
        }
        if (!validThreat(threat, owner)) {
            return terminal(activity, BehaviorModel.ActionStatus.TARGET_LOST, 0.0d, "threat unavailable");
        }
        boolean shield = intent.shieldPreferred() && ensureOffhandShield();
        if (shield) {
            self.setBlocking(true);
        }
        look(threat);
        if (activity.intercepted) {
            combatHold(activity);
            return terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d,
                shield ? "shield interception" : "body interception");
        }
        // The anchor sits on the line from the owner toward the threat. For example, owner at the
        // origin and threat at (10, 0, 0) give (1.35, 0, 0), or (0.85, 0, 0) for a terminal
        // intercept.
        Vec3 direction = threat.position().subtract(owner.position()).normalize();
        if (direction.lengthSqr() < 1.0e-6d) {
            direction = new Vec3(1.0d, 0.0d, 0.0d);
        }
        double standoff = intent.terminalIntercept() ? 0.85d : 1.35d;
        Vec3 anchor = owner.position().add(direction.scale(standoff));
        BehaviorModel.ActionResult movementResult;
        // A threat already in melee reach is struck if the melee cooldown and weapon allow it;
        // otherwise the companion holds its spot and reports 0.65.
        if (inMeleeReach(threat)) {
            combatHold(activity);
            BehaviorModel.ActionResult counter = protectiveStrike(activity, threat, owner);
            if (counter != null) {
                return counter;
            }
            movementResult = inProgress(activity, 0.65d, "counterattack cooldown");
        } else {
            movementResult = navigate(activity, MovementIntent.State.APPROACH, anchor, intent.terminalIntercept() ? 0.65d : 0.90d, intent.terminalIntercept() ? 1.50d : 1.25d, true);
        }
        // Timeout is checked after the movement step so the reported progress is the movement's
        // own; an UNREACHABLE result is passed through unchanged.
        if (activity.age >= PROTECTION_TIMEOUT_TICKS) {
            return terminal(activity, BehaviorModel.ActionStatus.BLOCKED, movementResult.progress(),
                "protection window expired");
        }
        if (movementResult.status() == BehaviorModel.ActionStatus.UNREACHABLE) {
            return movementResult;
        }
        // While interposing, progress is reported as at least 0.2 even when movement has just
        // begun.
        return inProgress(activity, Math.max(0.2d, movementResult.progress()),
            shield ? "interposing with shield" : "interposing");
    }

    @Nullable
    private BehaviorModel.ActionResult protectiveStrike(
        BehaviorRuntime.ProtectActivity activity,
        Entity rawThreat,
        @Nullable Player owner
    ) {
        // Any failed condition returns null, which the caller treats as a cooldown tick and keeps
        // holding position; only a living, hostile, visible threat in reach with a melee weapon is
        // struck.
        if (!(rawThreat instanceof LivingEntity threat)
            || !validHostile(threat, owner)
            || !self.hasLineOfSight(threat)
            || !ItemPolicy.isMeleeWeapon(self.getMainHandItem())
            || !inMeleeReach(threat)) {
            return null;
        }
        long tick = self.level().getGameTime();
        if (!meleeReady(tick)) {
            return null;
        }
        return performMelee(activity, threat, "interpose counterattack confirmed");
    }

    private BehaviorModel.ActionResult tickUse(BehaviorRuntime.UseActivity activity, @Nullable Player owner) {
        // The USING phase can be changed to INTERRUPTED or COMPLETED outside this method; those
        // outcomes are reported here on the next tick.
        if (activity.phase == BehaviorRuntime.UsePhase.INTERRUPTED) {
            return terminal(activity, BehaviorModel.ActionStatus.INTERRUPTED, 0.0d, "item use interrupted");
        }
        if (activity.phase == BehaviorRuntime.UsePhase.COMPLETED) {
            return terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d, "item effect completed");
        }

        BehaviorModel.Intent raw = activity.decision.intent();
        // Only non-splash use resources can time out after 80 ticks; splash kinds finish on their
        // first tick. The timeout either stops the active use or tells the inventory to cancel its
        // pending use.
        if (raw instanceof BehaviorModel.UseResource use && !splash(use.kind()) && activity.age >= USE_TIMEOUT_TICKS) {
            if (self.isUsingItem()) {
                self.stopUsingItem();
            } else {
                self.inventory().cancelUse();
            }
            return terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d, "item use timeout");
        }
        if (raw instanceof BehaviorModel.EquipResource equip) {
            return tickEquip(activity, equip);
        }
        // An offensive throw ends on its first tick: SUCCESS once the potion entity is in the
        // world, otherwise TARGET_INVALID, BLOCKED or FAILED.
        if (raw instanceof BehaviorModel.ThrowResource thrown) {
            LivingEntity target = resolveLiving(thrown.targetId());
            if (!validHostile(target, owner)) {
                return terminal(activity, BehaviorModel.ActionStatus.TARGET_INVALID, 0.0d,
                    "splash target invalid");
            }
            if (!safeSplash(target, owner)) {
                return terminal(activity, BehaviorModel.ActionStatus.BLOCKED, 0.0d, "ally inside splash radius");
            }
            boolean delivered = throwSplash(thrown.resourceId(), thrown.kind(), target);
            if (delivered) {
                activity.phase = BehaviorRuntime.UsePhase.DELIVERED;
            }
            return delivered ? terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d,
                "offensive splash published") : terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d,
                "offensive splash failed");
        }
        if (raw instanceof BehaviorModel.AidOwner aid) {
            return tickAid(activity, aid, owner);
        }

        BehaviorModel.UseResource use = (BehaviorModel.UseResource) raw;
        // A totem is readied by placing it in the offhand and ends immediately either way.
        if (use.kind() == BehaviorModel.ResourceKind.TOTEM) {
            boolean equipped = ensureTotem(use.resourceId());
            return equipped ? terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d, "totem readied")
                : terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d, "totem unavailable");
        }
        // A splash potion for the companion itself is dropped at its own feet and finishes at
        // once.
        if (splash(use.kind())) {
            if (activity.phase == BehaviorRuntime.UsePhase.DELIVERED) {
                return terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d, "splash published");
            }
            boolean delivered = throwSplash(use.resourceId(), use.kind(), self);
            if (delivered) {
                activity.phase = BehaviorRuntime.UsePhase.DELIVERED;
            }
            return delivered ? terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d, "splash published")
                : terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d, "splash failed");
        }
        // The first tick asks the inventory to put the resource in hand, then starts vanilla item
        // use in the main hand. Later ticks only watch whether the use is still running.
        if (activity.phase == BehaviorRuntime.UsePhase.NEW) {
            if (!self.inventory().beginUse(use.resourceId(), use.kind())) {
                return terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d, "resource unavailable");
            }
            self.startUsingItem(InteractionHand.MAIN_HAND);
            activity.phase = BehaviorRuntime.UsePhase.USING;
        }
        // If vanilla use has stopped with the phase still USING, the inventory's pending use is
        // cancelled and the activity ends as INTERRUPTED.
        if (!self.isUsingItem()) {
            self.inventory().cancelUse();
            return terminal(activity, BehaviorModel.ActionStatus.INTERRUPTED, 0.0d, "Vanilla use stopped");
        }
        // While eating or drinking, an owner more than six blocks away (36.0 squared) is
        // approached at reduced speed with a four-block stop distance; movement failures end the
        // use, other ticks stand still to observe.
        if (owner != null && owner.isAlive() && owner.level() == self.level()
            && self.distanceToSqr(owner) > 36.0d) {
            BehaviorModel.ActionResult movementResult = navigate(activity, MovementIntent.State.APPROACH,
                owner.position(), 4.0d, 0.55d, true);
            if (movementResult.status() != BehaviorModel.ActionStatus.IN_PROGRESS
                && movementResult.status() != BehaviorModel.ActionStatus.SUCCESS) {
                return movementResult;
            }
        } else {
            observe(activity);
        }
        ItemStack active = self.getUseItem();
        // Progress is ticks used over the item's use duration, kept within 0.05 to 0.95; for a
        // 32-tick item at 16 ticks that is 0.5.
        int duration = Math.max(1, active.getUseDuration(self));
        return inProgress(activity, Math.clamp((double) self.getTicksUsingItem() / duration, 0.05d, 0.95d),
            "using resource");
    }

    private BehaviorModel.ActionResult tickAid(
        BehaviorRuntime.UseActivity activity,
        BehaviorModel.AidOwner aid,
        @Nullable Player owner
    ) {
        if (owner == null || !owner.isAlive() || !self.isOwner(owner)
            || owner.level() != self.level()
            || !owner.getUUID().equals(aid.ownerId().value())) {
            return terminal(activity, BehaviorModel.ActionStatus.TARGET_LOST, 0.0d, "owner unavailable");
        }
        // Aid needs the owner within 3.5 blocks (12.25 squared); farther away the companion
        // approaches to a 2.5-block stop first.
        if (self.distanceToSqr(owner) > 12.25d) {
            return navigate(activity, MovementIntent.State.APPROACH, owner.position(), 2.5d, 1.20d, true);
        }
        observe(activity);
        look(owner);
        // A delivered splash aid waits up to 30 ticks from delivery for its effect to show on the
        // owner, otherwise it ends BLOCKED with progress 0.5.
        if (activity.phase == BehaviorRuntime.UsePhase.DELIVERED) {
            if (aidEffectObserved(activity, aid, owner)) {
                if (aid.kind() == BehaviorModel.ResourceKind.SPLASH_HEALING
                    || aid.kind() == BehaviorModel.ResourceKind.SPLASH_FIRE_RESISTANCE) {
                    self.state().applyExperience(CompanionState.Experience.OWNER_RESCUED);
                }
                return terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d, "aid effect confirmed");
            }
            if (activity.deliveredAge >= 0 && activity.age - activity.deliveredAge >= 30) {
                return terminal(activity, BehaviorModel.ActionStatus.BLOCKED, 0.50d,
                    "published aid effect unconfirmed");
            }
            return inProgress(activity, 0.75d, "aid projectile awaiting effect");
        }
        boolean splash = splash(aid.kind());
        // Owner health plus absorption is recorded just before throwing so a healing splash can be
        // confirmed by any rise over it.
        if (splash) {
            activity.ownerEffectiveHealthBefore = owner.getHealth() + owner.getAbsorptionAmount();
        }
        // Splash kinds are thrown at the owner; every other kind is handed over as an item and
        // finishes in this tick.
        boolean delivered = splash
            ? throwSplash(aid.resourceId(), aid.kind(), owner)
            : giveItem(aid.resourceId(), aid.kind(), owner);
        if (!delivered) {
            return terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d, "aid failed");
        }
        if (splash) {
            // A thrown potion counts only once its effect is observed on the owner; wait a short while for it.
            activity.phase = BehaviorRuntime.UsePhase.DELIVERED;
            activity.deliveredAge = activity.age;
            return inProgress(activity, 0.65d, "aid projectile published");
        }
        if (aid.kind() == BehaviorModel.ResourceKind.FOOD) {
            self.state().applyExperience(CompanionState.Experience.OWNER_FED);
        }
        return terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d, "aid item delivered");
    }

    private static boolean aidEffectObserved(
        BehaviorRuntime.UseActivity activity,
        BehaviorModel.AidOwner aid,
        Player owner
    ) {
        return switch (aid.kind()) {
            // Healing is confirmed by a rise of more than 0.01 over the recorded effective health;
            // the other splash kinds by the matching effect being present.
            case SPLASH_HEALING -> owner.getHealth() + owner.getAbsorptionAmount()
                > activity.ownerEffectiveHealthBefore + 0.01f;
            case SPLASH_FIRE_RESISTANCE -> owner.hasEffect(MobEffects.FIRE_RESISTANCE);
            case SPLASH_STRENGTH -> owner.hasEffect(MobEffects.STRENGTH);
            case SPLASH_SPEED -> owner.hasEffect(MobEffects.SPEED);
            // Non-splash kinds count as observed at once, because handed items never enter the
            // DELIVERED wait.
            default -> true;
        };
    }

    private BehaviorModel.ActionResult tickEquip(
        BehaviorRuntime.UseActivity activity,
        BehaviorModel.EquipResource equip
    ) {
        if (equip.kind() != BehaviorModel.ResourceKind.ARMOR) {
            return terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d, "unsupported equipment kind");
        }
        // Armor must come from a storage slot whose current stack still matches the id's binding;
        // equipment and reserve locations are refused.
        CompanionInventory.Location location = CompanionInventory.Location.parse(equip.resourceId());
        if (location == null || location.kind() != CompanionInventory.LocationKind.STORAGE) {
            return terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d, "armor source is not storage");
        }
        ItemStack selected = self.inventory().storage(location.slot());
        if (!CompanionInventory.matchesBinding(equip.resourceId(), selected)
            || ItemPolicy.resourceKind(selected) != BehaviorModel.ResourceKind.ARMOR) {
            return terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d, "armor source changed");
        }
        EquipmentSlot slot = self.getEquipmentSlotForItem(selected);
        // Hand slots are refused so armor equipping never replaces a weapon or offhand item.
        if (slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND
            || !self.isEquippableInSlot(selected, slot)) {
            return terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d, "invalid armor slot");
        }
        ItemStack current = self.getItemBySlot(slot);
        double selectedScore = armorScore(selected);
        double currentScore = armorScore(current);
        // The upgrade must beat the worn piece by more than 0.08. For example, a worn score of 3.9
        // needs more than 3.98 to be swapped, and an empty slot always takes the piece.
        if (!current.isEmpty() && selectedScore <= currentScore + 0.08d) {
            return terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d,
                "equipped armor already equal or better");
        }
        return self.inventory().exchangeStorageWithEquipment(equip.resourceId(), slot)
            ? terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d, "armor upgraded")
            : terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d, "armor exchange failed");
    }

    private BehaviorModel.ActionResult tickCollect(BehaviorRuntime.CollectActivity activity) {
        BehaviorModel.CollectResource intent = (BehaviorModel.CollectResource) activity.decision.intent();
        // The resource id names an item entity in the world through the world-prefixed UUID form
        // read by resolveWorldResource.
        Entity entity = resolveWorldResource(intent.resourceId());
        if (!(entity instanceof ItemEntity item) || !item.isAlive()) {
            return terminal(activity, BehaviorModel.ActionStatus.TARGET_LOST, 0.0d, "resource disappeared");
        }
        look(item);
        // The companion walks until within 1.5 blocks (2.25 squared) of the item.
        if (self.distanceToSqr(item) > 2.25d) {
            return navigate(activity, MovementIntent.State.APPROACH, item.position(), 1.2d, 1.0d, true);
        }
        observe(activity);
        ItemStack stack = item.getItem().copy();
        // Insert a copy first; only the amount actually stored is taken from the item entity.
        ItemStack leftover = self.inventory().insert(stack);
        // Moved is what the inventory accepted; zero means no storage space and ends the
        // collection as BLOCKED.
        int moved = stack.getCount() - leftover.getCount();
        if (moved <= 0) {
            return terminal(activity, BehaviorModel.ActionStatus.BLOCKED, 0.0d, "storage full");
        }
        // The pickup hook and take animation run before the item entity is changed, then the
        // entity is removed or left holding only the leftover.
        self.onItemPickup(item);
        self.take(item, moved);
        if (leftover.isEmpty()) {
            item.discard();
        } else {
            item.setItem(leftover);
        }
        return terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d, "resource collected");
    }

    private BehaviorModel.ActionResult tickTeleport(BehaviorRuntime.TeleportActivity activity, @Nullable Player owner) {
        return teleports.tick(
            activity.decision.sequence(),
            (BehaviorModel.TeleportToOwner) activity.decision.intent(),
            owner);
    }

    @Nullable
    private UUID launchProjectile(LivingEntity target, BehaviorModel.ResourceKind kind, ItemStack weapon) {
        if (!(self.level() instanceof ServerLevel level)) {
            return null;
        }
        boolean trident = kind == BehaviorModel.ResourceKind.TRIDENT;
        // A trident takes the mainhand trident itself as the token; other weapons take one arrow
        // from the first place findResource lists, which may be a hand, storage or a reserve.
        CompanionInventory.Token ammunition = trident
            ? self.inventory().takeOne(CompanionInventory.boundEquipmentId(
                EquipmentSlot.MAINHAND, self.getMainHandItem()))
            : Optional.ofNullable(findResource(BehaviorModel.ResourceKind.ARROW))
                .map(self.inventory()::takeOne).orElse(null);
        if (ammunition == null) {
            return null;
        }
        // Only one item travels with the projectile; the token is kept so the exact source can be
        // refunded when a later step fails.
        ItemStack projectileStack = ammunition.stack().copyWithCount(1);
        AbstractArrow projectile;
        if (trident) {
            // The thrown trident takes one point of damage; if that breaks it, the token is
            // refunded and no projectile is created.
            projectileStack.hurtAndBreak(1, self, EquipmentSlot.MAINHAND);
            if (projectileStack.isEmpty()) {
                self.inventory().refund(ammunition);
                return null;
            }
            projectile = new ThrownTrident(level, self, projectileStack);
        } else {
            projectile = ProjectileUtil.getMobArrow(self, projectileStack, 1.0f, weapon.copy());
            projectile.setOwner(self);
        }
        // Projectiles from this companion cannot be picked up by anyone.
        projectile.pickup = AbstractArrow.Pickup.DISALLOWED;
        // Aim and launch use the same speed per weapon, 2.5 for tridents, 2.8 for bows and 3.15
        // otherwise, with inaccuracy 1.5.
        Vec3 delta = aim(target, projectile, trident ? 2.50d
            : kind == BehaviorModel.ResourceKind.BOW ? 2.80d : 3.15d);
        projectile.shoot(delta.x, delta.y, delta.z,
            trident ? 2.50f : kind == BehaviorModel.ResourceKind.BOW ? 2.80f : 3.15f, 1.50f);
        // A projectile the world refuses gives its ammunition back, so nothing is lost on a failed
        // spawn.
        if (!level.addFreshEntity(projectile)) {
            self.inventory().refund(ammunition);
            return null;
        }
        // Bows and crossbows lose one durability per successful shot; the trident's damage was
        // already applied to the thrown stack.
        if (!trident) {
            damageMainhand();
        } else {
            // The trident's spawn hook runs only once the world has accepted the entity.
            ((ThrownTrident) projectile).applyOnProjectileSpawned(level, projectileStack);
        }
        return projectile.getUUID();
    }

    private boolean throwSplash(
        BehaviorModel.ResourceId id,
        BehaviorModel.ResourceKind required,
        LivingEntity target
    ) {
        if (!(self.level() instanceof ServerLevel level)) {
            return false;
        }
        // The token is taken first and refunded when its item is not of the required kind or the
        // world rejects the potion.
        CompanionInventory.Token token = self.inventory().takeOne(id);
        if (token == null) {
            return false;
        }
        if (ItemPolicy.resourceKind(token.stack()) != required) {
            self.inventory().refund(token);
            return false;
        }
        boolean offensive = required == BehaviorModel.ResourceKind.SPLASH_HARMING
            || required == BehaviorModel.ResourceKind.SPLASH_POISON;
        // Self-aid spawns the potion just below eye level; harming and poison use the companion
        // potion class; other kinds are thrown at the target with the companion as thrower.
        ThrownSplashPotion potion = target == self
            ? new ThrownSplashPotion(level, self.getX(), self.getEyeY() - 0.10d, self.getZ(), token.stack())
            : offensive
            ? new CompanionSplashPotion(level, self, token.stack())
            : new ThrownSplashPotion(level, self, token.stack());
        // Aimed throws travel straight at the target's eyes with no lead or drop correction, at
        // speed 0.9 and zero inaccuracy.
        Vec3 vector = target == self
            ? new Vec3(0.0d, -0.50d, 0.0d)
            : target.getEyePosition().subtract(potion.position());
        // Self-aid drops the potion straight down; other targets get an aimed throw.
        potion.shoot(vector.x, vector.y, vector.z, target == self ? 0.45f : 0.90f, 0.0f);
        if (!level.addFreshEntity(potion)) {
            self.inventory().refund(token);
            return false;
        }
        // Reserve potions sharing the throw gate start its cooldown only once actually thrown.
        if (token.reserveDebit()
            && token.location().reserve() != null
            && token.location().reserve().usesSharedPotionThrowGate()) {
            self.state().markReservePotionThrown(level.getGameTime());
        }
        return true;
    }

    private boolean giveItem(BehaviorModel.ResourceId id, BehaviorModel.ResourceKind expected, Player owner) {
        if (!(self.level() instanceof ServerLevel level)) {
            return false;
        }
        CompanionInventory.Token token = self.inventory().takeOne(id);
        if (token == null) {
            return false;
        }
        if (ItemPolicy.resourceKind(token.stack()) != expected) {
            self.inventory().refund(token);
            return false;
        }

        // The owner's inventory consumes from the copy, leaving transfer as the part that did not
        // fit.
        ItemStack transfer = token.stack().copy();
        // Hand the item directly to the owner when the inventory accepts all of it.
        if (owner.getInventory().add(transfer) && transfer.isEmpty()) {
            return true;
        }
        // Otherwise toss the remainder toward the owner. If that fails, refund the whole token only when
        // nothing was merged into the owner's inventory; otherwise store just the remainder.
        ItemEntity item = new ItemEntity(level, self.getX(), self.getEyeY() - 0.3d, self.getZ(), transfer);
        // The remainder is tossed at 0.25 horizontal speed toward the owner's position raised 0.6,
        // plus 0.18 upward; an owner directly below or above gets only the upward push.
        Vec3 toward = owner.position().add(0.0d, 0.6d, 0.0d).subtract(item.position());
        Vec3 flat = new Vec3(toward.x, 0.0d, toward.z);
        Vec3 push = flat.lengthSqr() < 1.0e-4d
            ? new Vec3(0.0d, 0.18d, 0.0d)
            : flat.normalize().scale(0.25d).add(0.0d, 0.18d, 0.0d);
        item.setDeltaMovement(push);
        if (!level.addFreshEntity(item)) {
            // An unchanged count means nothing reached the owner, so the original token is
            // refunded. Otherwise the remainder goes back into storage and anything storage cannot
            // hold is dropped at the companion.
            if (transfer.getCount() == token.stack().getCount()) {
                self.inventory().refund(token);
            } else {
                ItemStack leftover = self.inventory().insert(transfer);
                if (!leftover.isEmpty()) {
                    self.spawnAtLocation(level, leftover);
                }
            }
            return false;
        }
        return true;
    }

    private boolean equipMainhand(BehaviorModel.ResourceId id) {
        return self.inventory().equipMainhand(id);
    }

    /**
     * Only a shield found in a storage slot can be equipped; shields in reserves or the main hand
     * are never moved here.
     */
    private boolean ensureOffhandShield() {
        if (self.getOffhandItem().getItem() instanceof ShieldItem) {
            return true;
        }
        // Totem reservation takes priority over emergency shield equipment.
        if (self.getOffhandItem().is(Items.TOTEM_OF_UNDYING)) {
            return false;
        }
        BehaviorModel.ResourceId id = findResource(BehaviorModel.ResourceKind.SHIELD);
        if (id == null) {
            return false;
        }
        CompanionInventory.Location location = CompanionInventory.Location.parse(id);
        if (location == null || location.kind() != CompanionInventory.LocationKind.STORAGE) {
            return false;
        }
        ItemStack shield = self.inventory().storage(location.slot()).copy();
        if (!CompanionInventory.matchesBinding(id, shield)
            || ItemPolicy.resourceKind(shield) != BehaviorModel.ResourceKind.SHIELD) {
            return false;
        }
        // The shield and the previous offhand item swap places: the old offhand item, possibly
        // empty, goes into the slot the shield came from.
        ItemStack previous = self.getOffhandItem().copy();
        self.setItemSlot(EquipmentSlot.OFFHAND, shield);
        self.inventory().setStorage(location.slot(), previous);
        return true;
    }

    private boolean ensureTotem(BehaviorModel.ResourceId id) {
        if (self.getOffhandItem().is(Items.TOTEM_OF_UNDYING)) {
            return true;
        }
        CompanionInventory.Location location = CompanionInventory.Location.parse(id);
        if (location == null) {
            return false;
        }
        // Reserve totems are materialized by the inventory instead of being taken as a token.
        if (location.kind() == CompanionInventory.LocationKind.RESERVE) {
            return location.reserve() == CompanionState.ReserveKind.TOTEM
                && self.inventory().materializeReserveTotem();
        }
        CompanionInventory.Token token = self.inventory().takeOne(id);
        if (token == null) {
            return false;
        }
        if (ItemPolicy.resourceKind(token.stack()) != BehaviorModel.ResourceKind.TOTEM) {
            self.inventory().refund(token);
            return false;
        }
        ItemStack previous = self.getOffhandItem().copy();
        self.setItemSlot(EquipmentSlot.OFFHAND, token.stack());
        // Move the previous offhand item into storage; undo the swap if storage cannot take it.
        ItemStack leftover = self.inventory().insert(previous);
        if (!leftover.isEmpty()) {
            self.setItemSlot(EquipmentSlot.OFFHAND, previous);
            self.inventory().refund(token);
            return false;
        }
        return true;
    }

    @Nullable
    private BehaviorModel.ResourceId findResource(BehaviorModel.ResourceKind kind) {
        // Search order is mainhand, offhand, storage slots from zero upward, then reserves
        // available at the current game time; the first match wins.
        if (ItemPolicy.matchesKind(self.getMainHandItem(), kind)) {
            return CompanionInventory.boundEquipmentId(EquipmentSlot.MAINHAND, self.getMainHandItem());
        }
        if (ItemPolicy.matchesKind(self.getOffhandItem(), kind)) {
            return CompanionInventory.boundEquipmentId(EquipmentSlot.OFFHAND, self.getOffhandItem());
        }
        for (int slot = 0; slot < self.inventory().storageSize(); slot++) {
            if (ItemPolicy.matchesKind(self.inventory().storage(slot), kind)) {
                return CompanionInventory.boundStorageId(slot, self.inventory().storage(slot));
            }
        }
        for (CompanionState.ReserveKind reserve : CompanionState.ReserveKind.values()) {
            if (reserve.resourceKind() == kind
                && self.state().reserveAvailable(reserve, self.level().getGameTime())) {
                return CompanionInventory.reserveId(reserve);
            }
        }
        return null;
    }

    /** A projectile that has nearly stopped is already spent. */
    private static boolean spentProjectile(Entity threat) {
        // Squared speed under 0.001, about 0.03 blocks per tick, counts as spent.
        return threat instanceof Projectile
            && threat.getDeltaMovement().lengthSqr() < 0.001d;
    }

    private boolean validHostile(@Nullable LivingEntity target, @Nullable Player owner) {
        return target != null
            && target.level() == self.level()
            && WorldSensor.combatEligible(self, owner, target);
    }

    /**
     * A threat is invalid when it is gone, dead, in another level or allied. Living threats must
     * also be combat-eligible; projectiles must have an unallied shooter and squared speed above
     * 0.0001.
     */
    private boolean validThreat(@Nullable Entity threat, @Nullable Player owner) {
        if (threat == null
            || !threat.isAlive()
            || threat.level() != self.level()
            || WorldSensor.allied(self, owner, threat)) {
            return false;
        }
        if (threat instanceof LivingEntity living) {
            return validHostile(living, owner);
        }
        if (threat instanceof Projectile projectile) {
            return !WorldSensor.allied(self, owner, projectile.getOwner())
                && projectile.getDeltaMovement().lengthSqr() > 0.0001d;
        }
        // Any other entity type that passed the first checks counts as a valid threat.
        return true;
    }

    private boolean safeFire(LivingEntity target, @Nullable Player owner) {
        Vec3 start = self.getEyePosition();
        Vec3 end = target.getEyePosition();
        // Reject the shot when another living entity sits in the firing lane.
        List<LivingEntity> blockers = self.level().getEntitiesOfClass(
            LivingEntity.class,
            new AABB(start, end).inflate(1.25d),
            entity -> entity != self && entity != target && entity.isAlive());
        return blockers.stream().noneMatch(entity -> firingLaneIntersects(entity, start, end));
    }

    private static boolean firingLaneIntersects(Entity entity, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSquared = segment.lengthSqr();
        if (lengthSquared < 1.0e-6d) {
            return false;
        }
        Vec3 center = entity.getBoundingBox().getCenter();
        // Fraction is the projection of the entity's center onto the segment; centers projecting
        // at or beyond either end never block.
        double fraction = center.subtract(start).dot(segment) / lengthSquared;
        if (fraction <= 0.0d || fraction >= 1.0d) {
            return false;
        }
        Vec3 nearest = start.add(segment.scale(fraction));
        // The blocking radius is half the larger box dimension plus 0.3; an entity 0.6 wide and
        // 1.8 tall blocks if the line passes within 1.2 of its center.
        double radius = Math.max(entity.getBbWidth(), entity.getBbHeight()) * 0.5d + 0.30d;
        return nearest.distanceToSqr(center) <= radius * radius;
    }

    private boolean safeSplash(LivingEntity target, @Nullable Player owner) {
        // Any living entity other than the target whose relation is not HOSTILE, within 4.25
        // blocks of the target's box, cancels the throw.
        return self.level().getEntitiesOfClass(
            LivingEntity.class,
            target.getBoundingBox().inflate(4.25d),
            entity -> entity != target && entity.isAlive()
                && WorldSensor.relation(self, owner, entity) != BehaviorModel.Relation.HOSTILE).isEmpty();
    }

    private void damageMainhand() {
        ItemStack damaged = self.getMainHandItem().copy();
        if (damaged.isEmpty()) {
            return;
        }
        // Damage a copy, then write it back to the mainhand slot.
        damaged.hurtAndBreak(1, self, EquipmentSlot.MAINHAND);
        self.setItemSlot(EquipmentSlot.MAINHAND, damaged);
    }

    private static boolean hasEnchantment(ItemStack stack, String id) {
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        // Matches the enchantment by registered name and requires a level above zero.
        return enchantments != null && enchantments.entrySet().stream().anyMatch(entry ->
            id.equals(entry.getKey().getRegisteredName()) && entry.getIntValue() > 0);
    }

    private static double armorScore(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return -1.0d;
        }
        // Condition is the remaining durability fraction, 1.0 for undamageable items.
        // Effectiveness counts twice, so a piece at half durability with effectiveness 1.5 scores
        // 3.5, and an empty slot scores -1.
        double condition = stack.isDamageableItem()
            ? 1.0d - (double) stack.getDamageValue() / Math.max(1, stack.getMaxDamage())
            : 1.0d;
        return ItemPolicy.armorEffectiveness(stack) * 2.0d + condition;
    }

    private boolean inMeleeReach(Entity target) {
        // Reach is three blocks horizontally (9.0 squared) with at most two blocks of height
        // difference.
        return horizontalDistanceSquared(self, target) <= 9.0d
            && Math.abs(target.getY() - self.getY()) <= 2.0d;
    }

    /**
     * Whether the target is already within reach, or is closing in and predicted to be within reach plus a
     * small buffer shortly.
     */
    private boolean meleeWindowLikely(LivingEntity target) {
        // Height difference beyond 2.4 blocks rules out contact no matter the horizontal distance.
        if (Math.abs(target.getY() - self.getY()) > 2.4d) {
            return false;
        }
        double distance = Math.sqrt(horizontalDistanceSquared(self, target));
        if (distance <= MELEE_REACH) {
            return true;
        }
        // The target is projected two ticks ahead and the companion one tick; contact is likely
        // only if the projected gap is within 3.45 blocks and the target is still closing faster
        // than 0.03.
        Vec3 targetFuture = target.position().add(target.getDeltaMovement().scale(2.0d));
        Vec3 selfFuture = self.position().add(self.getDeltaMovement());
        double maximum = MELEE_REACH + MELEE_REACH_BUFFER;
        return horizontalDistanceSquared(targetFuture, selfFuture) <= maximum * maximum
            && closingSpeed(target) > 0.03d;
    }

    private boolean facingTarget(Entity target) {
        Vec3 offset = target.position().subtract(self.position());
        Vec3 horizontal = new Vec3(offset.x, 0.0d, offset.z);
        if (horizontal.lengthSqr() < 1.0e-6d) {
            return true;
        }
        double yaw = Math.toRadians(self.getYRot());
        // Forward is the horizontal unit vector of the companion's yaw; a target directly above or
        // below counts as faced.
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0d, Math.cos(yaw));
        return forward.dot(horizontal.normalize()) >= ATTACK_FACING_DOT;
    }

    private static double maximumRangedDistance(BehaviorModel.ResourceKind weapon) {
        return switch (weapon) {
            case BOW -> 24.0d;
            case CROSSBOW, TRIDENT -> 32.0d;
            default -> 16.0d;
        };
    }

    /**
     * Projects the target through the remaining draw plus projectile flight time, and the shooter through a
     * short part of the draw, then checks the predicted distance against the weapon range.
     */
    private boolean rangedWindowLikely(
        LivingEntity target,
        BehaviorModel.ResourceKind kind,
        int remainingDraw
    ) {
        // Distance is measured between feet positions in 3D, and a target already out of range
        // fails at once.
        double currentDistance = self.position().distanceTo(target.position());
        double maximum = maximumRangedDistance(kind);
        if (currentDistance > maximum) {
            return false;
        }
        double projectileSpeed = kind == BehaviorModel.ResourceKind.TRIDENT ? 2.50d
            : kind == BehaviorModel.ResourceKind.BOW ? 2.80d : 3.15d;
        // Flight time is range over projectile speed capped at 12 ticks; for a bow at 14 blocks
        // that is 5 ticks.
        double flightTicks = Math.clamp(currentDistance / Math.max(0.1d, projectileSpeed), 0.0d, 12.0d);
        // The target moves for the remaining draw plus flight, the companion for at most four
        // ticks of draw. For example, a bow at 20 blocks with 10 draw ticks left gives a horizon
        // of about 17 ticks.
        double horizon = Math.max(0.0d, remainingDraw) + flightTicks;
        Vec3 futureTarget = target.position().add(target.getDeltaMovement().scale(horizon));
        Vec3 futureSelf = self.position().add(self.getDeltaMovement().scale(
            Math.min(4.0d, Math.max(0.0d, remainingDraw))));
        double futureDistance = futureTarget.distanceTo(futureSelf);
        // Small tolerance for prediction error.
        return futureDistance <= maximum + 1.5d;
    }

    private boolean meleeReady(long tick) {
        // The cooldown length is read from the config on each call.
        return lastMeleeTick == Long.MIN_VALUE || tick - lastMeleeTick >= ModConfig.get().meleeCooldownTicks();
    }

    private BehaviorModel.ActionResult performMelee(
        BehaviorRuntime.Activity activity,
        LivingEntity target,
        String successDetail
    ) {
        if (!(self.level() instanceof ServerLevel level)) {
            return terminal(activity, BehaviorModel.ActionStatus.FAILED, 0.0d, "not server level");
        }
        // Capture falling state before the hit is applied.
        boolean falling = !self.onGround() && self.getDeltaMovement().y < -0.05d;
        // A refused hit ends the activity as BLOCKED without starting the cooldown.
        if (!self.doHurtTarget(level, target)) {
            return terminal(activity, BehaviorModel.ActionStatus.BLOCKED, 0.0d, "attack blocked");
        }
        lastMeleeTick = level.getGameTime();
        self.swingWithSignal(InteractionHand.MAIN_HAND);
        // Crit particles mark a hit landed while falling, using the state captured before the hit.
        if (falling) {
            level.sendParticles(ParticleTypes.CRIT,
                target.getX(), target.getY(0.5d), target.getZ(),
                8, 0.25d, 0.35d, 0.25d, 0.20d);
        }
        // A target killed by this hit is reported to the runtime.
        if (!target.isAlive()) {
            self.runtime().registerKill(target);
        }
        return terminal(activity, BehaviorModel.ActionStatus.SUCCESS, 1.0d, successDetail);
    }

    private void combatHold(BehaviorRuntime.Activity activity) {
        movement.execute(activity.decision.sequence(), MovementIntent.combat(0.0f, 0.0f, false));
    }

    /**
     * Ends an in-progress ranged draw by releasing the item in the main hand and clearing the draw start.
     */
    private void cancelDraw(BehaviorRuntime.FightActivity activity) {
        if (activity.drawStartedTick < 0) {
            return;
        }
        // Only a main-hand use is released here, so an offhand use such as blocking keeps going.
        if (self.isUsingItem() && self.getUsedItemHand() == InteractionHand.MAIN_HAND) {
            self.releaseUsingItem();
        }
        activity.drawStartedTick = -1L;
    }

    /**
     * Backs away from a target that is closing in, harder the faster both sides close, with a small sideways
     * strafe while on the ground.
     */
    private void combatSpacing(BehaviorRuntime.FightActivity activity, LivingEntity target, double distance) {
        Vec3 offset = new Vec3(target.getX() - self.getX(), 0.0d, target.getZ() - self.getZ());
        Vec3 direction = offset.lengthSqr() < 1.0e-6d ? Vec3.ZERO : offset.normalize();
        Vec3 velocity = self.getDeltaMovement();
        // ownClosing is the companion's own speed toward the target; only the positive part adds
        // to the braking demand.
        double ownClosing = direction.lengthSqr() < 1.0e-6d
            ? 0.0d : velocity.x * direction.x + velocity.z * direction.z;
        double closing = Math.max(0.0d, closingSpeed(target));
        // Backward speed grows with braking demand and by 0.08 inside 4.2 blocks. For example, own
        // closing 0.1 and target closing 0.2 give demand 0.23 and backward -0.482, or -0.562 when
        // close.
        double brakingDemand = Math.max(0.0d, ownClosing) + closing * 0.65d;
        float backward = -(float) Math.clamp(
            0.16d + brakingDemand * 1.40d + (distance < 4.2d ? 0.08d : 0.0d), 0.16d, 0.75d);
        // The sideways step is 0.16 scaled down as braking demand grows, never below 30 percent,
        // and only on the ground.
        float lateral = self.onGround()
            ? (float) (0.16d * Math.clamp(1.0d - brakingDemand * 1.5d, 0.30d, 1.0d))
                * strafeDirection(target)
            : 0.0f;
        movement.execute(activity.decision.sequence(), MovementIntent.combat(backward, lateral, false));
    }

    /** Relative horizontal speed toward each other; positive when the distance to the target is shrinking. */
    private double closingSpeed(LivingEntity target) {
        Vec3 offset = target.position().subtract(self.position());
        Vec3 horizontal = new Vec3(offset.x, 0.0d, offset.z);
        if (horizontal.lengthSqr() < 1.0e-6d) {
            return 0.0d;
        }
        Vec3 relative = target.getDeltaMovement().subtract(self.getDeltaMovement());
        // Relative velocity is target minus self, so a target moving toward a still companion at
        // 0.2 blocks per tick gives +0.2 and one moving away gives a negative value.
        return -relative.dot(horizontal.normalize());
    }

    private void combatStrafe(BehaviorRuntime.FightActivity activity, LivingEntity target, double distanceSq, double desired) {
        rangedSpacing(activity, target, Math.sqrt(distanceSq), desired, false);
    }

    /**
     * Converts closing speed and standoff error into bounded forward/backward and strafe movement. Side
     * movement shrinks while the target is closing in.
     */
    private void rangedSpacing(
        BehaviorRuntime.FightActivity activity,
        LivingEntity target,
        double distance,
        double desired,
        boolean forcedRetreat
    ) {
        float pace = ModConfig.get().rangedStrafeSpeed();
        double closing = closingSpeed(target);
        double error = distance - desired;
        // Too far pushes forward, too close or a closing target pushes backward. For example, pace
        // 0.5, distance 8, desired 12 and closing 0.1 give -0.775, clamped to -0.5.
        double forwardDemand = error * 0.18d - closing * 0.55d;
        // Forced retreats back off at a demand of at least 0.45 before clamping.
        if (forcedRetreat) {
            forwardDemand = Math.min(forwardDemand, -0.45d);
        }
        // Forward speed is clamped to at least 0.25 backward and 0.25 forward, or to the pace and
        // 65 percent of the pace if larger.
        float forward = (float) Math.clamp(forwardDemand, -Math.max(0.25f, pace), Math.max(0.25f, pace * 0.65f));
        // Closing speed reduces the strafe down to 35 percent; closing 0.1 leaves 86 percent, so
        // pace 0.5 strafes at 0.43.
        double lateralScale = Math.clamp(1.0d - Math.max(0.0d, closing) * 1.40d, 0.35d, 1.0d);
        float lateral = self.onGround()
            ? (float) (pace * lateralScale) * strafeDirection(target)
            : 0.0f;
        movement.execute(activity.decision.sequence(), MovementIntent.combat(forward, lateral, false));
    }

    private void meleeFootwork(
        BehaviorRuntime.FightActivity activity,
        LivingEntity target,
        double distance,
        double closing
    ) {
        float pace = ModConfig.get().meleeCircleSpeed();
        // Back off when too close or when the target closes in; step in when it pulls away or is out of reach.
        double forwardDemand;
        // Under 1.8 blocks the companion backs off at full speed; otherwise closing above 0.2 sets
        // the retreat, pulling away faster than 0.12 sets the advance, and a small forward step
        // covers the remaining out-of-reach case.
        if (distance < 1.8d) {
            forwardDemand = -0.85d;
        } else if (closing > 0.20d) {
            forwardDemand = -Math.clamp(closing * 1.20d, 0.20d, 0.75d);
        } else if (closing < -0.12d) {
            forwardDemand = Math.clamp(-closing * 0.75d, 0.12d, 0.45d);
        } else if (distance > MELEE_REACH) {
            forwardDemand = 0.22d;
        } else {
            forwardDemand = 0.0d;
        }
        float forward = (float) Math.clamp(forwardDemand, -0.85d, 0.45d);
        // Circling uses the configured pace and the target's committed strafe side, and only on
        // the ground.
        float lateral = self.onGround() ? pace * strafeDirection(target) : 0.0f;
        movement.execute(activity.decision.sequence(), MovementIntent.combat(forward, lateral, false));
    }

    private void meleeCircle(BehaviorRuntime.FightActivity activity, LivingEntity target, double horizontalSq) {
        meleeFootwork(activity, target, Math.sqrt(horizontalSq), closingSpeed(target));
    }

    private int strafeDirection(LivingEntity target) {
        long tick = self.level().getGameTime();
        // The same target keeps its side; a horizontal collision flips it once the commitment has
        // ended and commits the new side for 24 ticks.
        if (strafeTarget != null && strafeTarget.equals(target.getUUID())) {
            if (self.horizontalCollision && tick >= strafeCommittedUntilTick) {
                strafeDirection = -strafeDirection;
                strafeCommittedUntilTick = safeAdd(tick, 24L);
            }
            return strafeDirection;
        }
        strafeTarget = target.getUUID();
        // A new target gets a side from the parity of the two UUID hashes combined, so the same
        // pair starts on the same side, committed for 30 ticks.
        strafeDirection = ((self.getUUID().hashCode() ^ target.getUUID().hashCode()) & 1) == 0 ? 1 : -1;
        strafeCommittedUntilTick = safeAdd(tick, 30L);
        return strafeDirection;
    }

    private BehaviorModel.ActionResult navigate(
        BehaviorRuntime.Activity activity,
        MovementIntent.State state,
        Vec3 destination,
        double stopDistance,
        double speed,
        boolean movingTarget
    ) {
        // Every movement request is tagged with the decision sequence so the controller can attach
        // its result to the right action.
        return movement.execute(activity.decision.sequence(),
            MovementIntent.navigate(state, destination, stopDistance, speed, movingTarget));
    }

    private void observe(BehaviorRuntime.Activity activity) {
        movement.execute(activity.decision.sequence(), MovementIntent.hold(MovementIntent.State.OBSERVE));
    }

    /**
     * Leads the target by its velocity over a distance-scaled horizon, with the horizontal lead capped so a
     * fast far-away target cannot push the destination far ahead.
     */
    private Vec3 pursuitDestination(LivingEntity target) {
        Vec3 velocity = target.getDeltaMovement();
        double distance = Math.sqrt(horizontalDistanceSquared(self, target));
        // The lead horizon is 45 percent of the distance kept within 2 to 8 ticks. At 10 blocks
        // with velocity (0.6, 0, 0.8) the lead is (2.7, 3.6), which the three-block cap scales to
        // (1.8, 2.4).
        double horizon = Math.clamp(distance * 0.45d, 2.0d, 8.0d);
        // Vertical lead uses a quarter of the horizon, at most two ticks, so jumping or falling
        // targets barely shift the destination height.
        Vec3 lead = new Vec3(velocity.x * horizon, velocity.y * Math.min(2.0d, horizon * 0.25d),
            velocity.z * horizon);
        double horizontal = Math.hypot(lead.x, lead.z);
        if (horizontal > 3.0d) {
            double scale = 3.0d / horizontal;
            lead = new Vec3(lead.x * scale, lead.y, lead.z * scale);
        }
        return target.position().add(lead);
    }

    private int drawTicks(BehaviorModel.ResourceKind kind, ItemStack weapon) {
        return switch (kind) {
            case BOW -> 20;
            case TRIDENT -> 10;
            // Crossbow draw time comes from the item's charge duration for this shooter, with at
            // least one tick.
            case CROSSBOW -> Math.max(1, CrossbowItem.getChargeDuration(weapon, self));
            default -> 1;
        };
    }

    /**
     * Aims at where the target will be after the estimated flight time, using current range as the distance
     * estimate, and adds a drop correction for arrows.
     */
    private Vec3 aim(LivingEntity target, AbstractArrow projectile, double speed) {
        Vec3 delta = target.getEyePosition().subtract(projectile.position());
        // Flight time is current range over speed, capped at 20 ticks; the target's eye position
        // is then moved along its velocity for that long.
        double travel = Math.clamp(delta.length() / Math.max(0.1d, speed), 0.0d, 20.0d);
        Vec3 predicted = target.getEyePosition().add(target.getDeltaMovement().scale(travel));
        if (!(projectile instanceof ThrownTrident)) {
            // Arrows aim higher by 0.025 times flight time squared; a 14-block bow shot takes 5
            // ticks and aims 0.625 higher.
            predicted = predicted.add(0.0d, 0.025d * travel * travel, 0.0d);
        }
        return predicted.subtract(projectile.position());
    }

    private void look(Entity target) {
        self.getLookControl().setLookAt(target, 30.0f, 30.0f);
    }

    private void idleGaze(@Nullable Player owner) {
        if (!ModConfig.get().idleGaze()) {
            return;
        }
        long tick = self.level().getGameTime();
        // Gaze changes every 40 to 119 ticks, with the next time drawn before any target is
        // picked.
        if (tick < nextGazeTick) {
            return;
        }
        RandomSource random = self.getRandom();
        nextGazeTick = safeAdd(tick, 40L + random.nextInt(80));
        double playfulness = self.state().profile().playfulness();
        List<LivingEntity> nearby = self.level().getEntitiesOfClass(
            LivingEntity.class,
            self.getBoundingBox().inflate(7.0d),
            entity -> entity != self && entity.isAlive() && self.hasLineOfSight(entity));
        // A visible nearby entity within seven blocks is chosen with chance 0.35 plus 0.4 times
        // playfulness, for example 0.55 at playfulness 0.5; otherwise the owner is looked at 60
        // percent of the time.
        if (!nearby.isEmpty() && random.nextFloat() < 0.35f + (float) playfulness * 0.40f) {
            look(nearby.get(random.nextInt(nearby.size())));
        } else if (owner != null && random.nextFloat() < 0.60f) {
            look(owner);
        }
    }

    private Optional<Entity> resolve(BehaviorModel.EntityId id) {
        // Lookups only work on a server level; elsewhere every id resolves to empty.
        return self.level() instanceof ServerLevel level
            ? Optional.ofNullable(level.getEntity(id.value()))
            : Optional.empty();
    }

    @Nullable
    private LivingEntity resolveLiving(BehaviorModel.EntityId id) {
        Entity entity = resolve(id).orElse(null);
        return entity instanceof LivingEntity living ? living : null;
    }

    @Nullable
    private Entity resolveWorldResource(BehaviorModel.ResourceId id) {
        String value = id.value();
        // World resources are UUIDs behind a world prefix; any other prefix or a malformed UUID
        // resolves to null.
        if (!value.startsWith("world:") || !(self.level() instanceof ServerLevel level)) {
            return null;
        }
        try {
            return level.getEntity(UUID.fromString(value.substring("world:".length())));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static long safeAdd(long value, long amount) {
        // Saturating addition for non-negative amounts: instead of wrapping, the result stops at
        // Long.MAX_VALUE.
        return value > Long.MAX_VALUE - amount ? Long.MAX_VALUE : value + amount;
    }

    private static boolean splash(BehaviorModel.ResourceKind kind) {
        return switch (kind) {
            case SPLASH_HEALING, SPLASH_FIRE_RESISTANCE, SPLASH_STRENGTH, SPLASH_SPEED,
                SPLASH_HARMING, SPLASH_POISON -> true;
            default -> false;
        };
    }

    private static double horizontalDistanceSquared(Entity first, Entity second) {
        double x = first.getX() - second.getX();
        double z = first.getZ() - second.getZ();
        return x * x + z * z;
    }

    private static double horizontalDistanceSquared(Vec3 first, Vec3 second) {
        double x = first.x - second.x;
        double z = first.z - second.z;
        return x * x + z * z;
    }

    /**
     * Picks a spot around the owner from a smoothed owner heading and a per-companion side. Several rotated
     * sectors are grounded and scored, and the best acceptable one is used.
     */
    private Vec3 followAnchor(Player owner, BehaviorModel.Follow follow) {
        Vec3 motion = owner.getDeltaMovement();
        double movingSq = motion.x * motion.x + motion.z * motion.z;
        // The heading blends 70 percent old with 30 percent new while the owner moves faster than
        // 0.05 blocks per tick; a standing owner keeps the old basis, or seeds it from the owner's
        // yaw when none exists.
        if (movingSq > 0.0025d) {
            Vec3 heading = new Vec3(motion.x, 0.0d, motion.z).normalize();
            followBasis = followBasis.lengthSqr() < 1.0e-4d
                ? heading
                : followBasis.scale(0.7d).add(heading.scale(0.3d)).normalize();
        } else if (followBasis.lengthSqr() < 1.0e-4d) {
            double yaw = Math.toRadians(owner.getYRot());
            followBasis = new Vec3(-Math.sin(yaw), 0.0d, Math.cos(yaw));
        }
        Vec3 forward = followBasis;
        // Right is forward rotated a quarter turn in the horizontal plane; forward (0, 0, 1) gives
        // (1, 0, 0).
        Vec3 right = new Vec3(forward.z, 0.0d, -forward.x);
        int identity = self.getUUID().hashCode();
        double phase = identity * GOLDEN_PHASE;
        phase -= Math.floor(phase);
        // The phase fraction maps to an angle between -90 and 90 degrees, so the preferred
        // direction is behind the owner, tilted to one side; a phase of 0.5 gives directly behind.
        double angle = (phase - 0.5d) * Math.PI;
        Vec3 preferred = forward.scale(-Math.cos(angle)).add(right.scale(Math.sin(angle)));

        // Anchor distances keep a half-block margin inside the follow limits. For example, minimum
        // 2, maximum 6, formation radius 3, ring spacing 1 and a hash modulo 3 of 2 give 5, kept
        // within 2.5 to 5.5.
        double minimumDistance = Math.max(1.75d, follow.minimumDistance());
        double maximumDistance = Math.max(minimumDistance, follow.maximumDistance());
        double anchorMargin = 0.5d;
        double anchorMinimum = minimumDistance + anchorMargin;
        double anchorMaximum = Math.max(anchorMinimum, maximumDistance - anchorMargin);
        double configuredDistance = ModConfig.get().formationRadius()
            + Math.floorMod(identity, 3) * ModConfig.get().formationRingSpacing();
        double distance = Math.clamp(configuredDistance, anchorMinimum, anchorMaximum);
        Vec3 best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        double currentOwnerDistance = Math.sqrt(horizontalDistanceSquared(self.position(), owner.position()));
        // Eight candidate sectors rotate the preferred direction by 45-degree steps, alternating
        // sides and ending directly opposite; rank order breaks score ties in favor of the
        // preferred side.
        int[] alternatives = {0, 1, -1, 2, -2, 3, -3, 4};
        for (int rank = 0; rank < alternatives.length; rank++) {
            Vec3 direction = rotateHorizontal(preferred, alternatives[rank] * Math.PI / 4.0d);
            // Each candidate is pulled clear of barriers toward the owner, then grounded; a
            // grounded anchor closer to the owner than the anchor minimum is discarded.
            Vec3 raw = movement.clearOfOpenedBarriers(
                owner.position().add(direction.scale(distance)), owner.position());
            Vec3 grounded = movement.groundedAnchor(owner.position(), raw);
            double actual = Math.sqrt(horizontalDistanceSquared(owner.position(), grounded));
            if (actual < anchorMinimum) {
                continue;
            }
            double corridorClearance = horizontalSegmentDistance(self.position(), grounded, owner.position());
            // When the companion is already outside the minimum radius, skip sectors whose path would pass too
            // close to the owner.
            if (currentOwnerDistance > minimumDistance
                && corridorClearance < minimumDistance - FOLLOW_ANCHOR_BUFFER) {
                continue;
            }
            // Prefer the configured distance, little grounding shift, a clear path and the preferred side.
            double score = Math.abs(actual - distance) * 4.0d
                + grounded.distanceToSqr(raw) * 2.0d
                + (minimumDistance - corridorClearance) * 0.5d
                + rank * 0.001d;
            if (score < bestScore) {
                bestScore = score;
                best = grounded;
            }
        }
        if (best != null) {
            lastFollowAnchor = best;
            return best;
        }
        // With no acceptable sector, keep the previous anchor while it still fits.
        if (lastFollowAnchor != null) {
            double previousDistance = Math.sqrt(horizontalDistanceSquared(owner.position(), lastFollowAnchor));
            double previousClearance = horizontalSegmentDistance(self.position(), lastFollowAnchor, owner.position());
            // The previous anchor stays usable within the follow limits plus one block, provided
            // the path to it keeps clear of the owner or the companion is already inside the
            // minimum radius.
            if (previousDistance >= minimumDistance
                && previousDistance <= maximumDistance + 1.0d
                && (currentOwnerDistance <= minimumDistance
                || previousClearance >= minimumDistance - FOLLOW_ANCHOR_BUFFER)) {
                return lastFollowAnchor;
            }
        }

        // Otherwise stand just outside the minimum radius on the companion's side of the owner.
        Vec3 away = new Vec3(self.getX() - owner.getX(), 0.0d, self.getZ() - owner.getZ());
        if (away.lengthSqr() < 1.0e-6d) {
            away = preferred;
        }
        if (away.lengthSqr() < 1.0e-6d) {
            away = new Vec3(1.0d, 0.0d, 0.0d);
        }
        Vec3 fallback = owner.position().add(away.normalize().scale(anchorMinimum));
        lastFollowAnchor = fallback;
        return fallback;
    }

    /**
     * Horizontal distance from a point to the segment between start and end.
     */
    private static double horizontalSegmentDistance(Vec3 start, Vec3 end, Vec3 point) {
        double dx = end.x - start.x;
        double dz = end.z - start.z;
        double lengthSquared = dx * dx + dz * dz;
        // A segment shorter than 0.001 blocks is treated as its start point.
        if (lengthSquared < 1.0e-6d) {
            return Math.hypot(point.x - start.x, point.z - start.z);
        }
        double fraction = ((point.x - start.x) * dx + (point.z - start.z) * dz) / lengthSquared;
        // Clamping the projection to the segment makes points beyond either end measure to the
        // nearest endpoint.
        fraction = Math.clamp(fraction, 0.0d, 1.0d);
        double nearestX = start.x + dx * fraction;
        double nearestZ = start.z + dz * fraction;
        return Math.hypot(point.x - nearestX, point.z - nearestZ);
    }

    private static Vec3 rotateHorizontal(Vec3 value, double radians) {
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        // Standard rotation in the X–Z plane; the Y component of the input is dropped.
        return new Vec3(value.x * cos - value.z * sin, 0.0d,
            value.x * sin + value.z * cos);
    }

    private static Vec3 minecraft(BehaviorModel.Vec3 value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * Both builders stamp the result with the decision sequence and the current game time; only
     * the status differs, fixed to IN_PROGRESS here.
     */
    private BehaviorModel.ActionResult inProgress(BehaviorRuntime.Activity activity, double progress, String detail) {
        return new BehaviorModel.ActionResult(activity.decision.sequence(), self.level().getGameTime(),
            BehaviorModel.ActionStatus.IN_PROGRESS, progress, detail);
    }

    private BehaviorModel.ActionResult terminal(
        BehaviorRuntime.Activity activity,
        BehaviorModel.ActionStatus status,
        double progress,
        String detail
    ) {
        return new BehaviorModel.ActionResult(activity.decision.sequence(), self.level().getGameTime(),
            status, progress, detail);
    }
}
