/*
 * Turns one MovementIntent per game tick into companion movement. Navigating intents go through
 * path requests plus a chain of fallbacks: a reserved gap jump, walking through an opened door or
 * gate, a sideways recovery probe, a single recovery jump, and finally an UNREACHABLE result.
 * Combat intents become strafe commands that are checked against unsupported footing, and hold
 * intents damp horizontal velocity. Stall counters, best distance, the gap reservation,
 * opened-barrier leases and the water phase persist across ticks; begin, cancel and applyHold
 * reset them. The nested WaterAwareControl reads a movement target and water phase from the
 * entity's runtime and applies bounded acceleration while in water.
 */
package talnetor.tinymemod.runtime;

import talnetor.tinymemod.ModConfig;
import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.mind.BehaviorModel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Single owner of companion locomotion and water body control. */
public final class MovementController {
    /**
     * Squared distance of 1 block. A destination that moves this far counts as a new goal, which
     * resets progress tracking and fallbacks, and it also cancels an arrival brake.
     */
    private static final double TARGET_DRIFT_SQ = 1.0;
    /**
     * Equal to 0.05 squared. A tick whose movement and closing on the goal both stay below this
     * counts as stalled in sample.
     */
    private static final double SAMPLE_PROGRESS_SQ = 0.0025;
    /**
     * An active path is re-requested at least this often, in ticks.
     */
    private static final long REPATH_TICKS = 20L;
    /**
     * At this many stalled ticks a one-time recovery jump fires. Stall counts from 8 up to 19 use
     * lateral probes instead.
     */
    private static final int RECOVERY_STALL_TICKS = 20;
    private static final int RECOVERY_PROBE_STALL_TICKS = 8;
    private static final int RECOVERY_PROBE_TICKS = 12;
    /**
     * At most two sideways probes per trajectory, each limited to RECOVERY_PROBE_TICKS. The
     * counter also resets whenever a barrier is opened.
     */
    private static final int MAX_RECOVERY_PROBES = 2;
    private static final double RECOVERY_PROBE_DISTANCE = 1.8;
    /**
     * Navigation reports UNREACHABLE after 50 stalled ticks, or after 80 ticks in which the best
     * distance did not improve by GOAL_PROGRESS_DISTANCE.
     */
    private static final int UNREACHABLE_STALL_TICKS = 50;
    private static final int UNREACHABLE_GOAL_TICKS = 80;
    private static final double GOAL_PROGRESS_DISTANCE = 0.05;
    private static final double ARRIVAL_REST_SPEED = 0.035;
    /**
     * Base deceleration per tick while braking for arrival; arrivalStoppingDistance also uses it.
     */
    private static final double BRAKING_ACCELERATION = 0.045;
    private static final double BRAKING_BUFFER = 0.18;
    private static final double ARRIVAL_REPLAN_DISTANCE = 0.12;
    /**
     * A gap reservation expires this many ticks after it is acquired.
     */
    private static final int GAP_TIMEOUT_TICKS = 24;
    /**
     * Equal to 0.8 blocks squared. If the destination moves further than this from the one the gap
     * was reserved for, the gap is dropped without failing.
     */
    private static final double GAP_TARGET_DRIFT_SQ = 0.64;
    /**
     * Pairs of (dx, dz) tried by findDryExit: the destination column first, then the four side
     * neighbours, then the diagonals.
     */
    private static final int[][] WATER_EXIT_OFFSETS = {{0,0},{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};

    private final CompanionEntity self;
    /**
     * Decision sequence of the current trajectory; -1 means none. acquireGap stamps it into new
     * reservations.
     */
    private long sequence = -1L;
    /**
     * Point the entity is physically steered to. It can differ from the logical destination: a
     * surface point or dry exit in water, the landing during a gap, or the own position while
     * holding depth.
     */
    @Nullable private Vec3 target;
    /**
     * Logical destination last accepted. navigate measures drift against it and
     * trajectoryCompatible compares to it.
     */
    @Nullable private Vec3 requestedTarget;
    @Nullable private Vec3 lastPosition;
    private double lastDistanceSq = Double.POSITIVE_INFINITY;
    private double initialDistanceSq = Double.POSITIVE_INFINITY;
    /**
     * Closest straight distance to the goal seen so far. goalStalledTicks counts ticks that fail
     * to beat it by at least 0.05.
     */
    private double bestDistance = Double.POSITIVE_INFINITY;
    /**
     * Long.MIN_VALUE means a path must be requested on the next navigation tick.
     */
    private long lastPathTick = Long.MIN_VALUE;
    /**
     * Raised by one for each tick without progress and lowered by two for each tick with progress,
     * never below zero.
     */
    private int stalledTicks;
    private int goalStalledTicks;
    /**
     * Consecutive rejected moveTo calls. Three of them end navigation as UNREACHABLE.
     */
    private int rejectedPaths;
    /**
     * Limits the stall recovery jump to once per trajectory; begin and cancel clear it.
     */
    private boolean recoveryJumped;
    @Nullable private GapReservation gap;
    private GapPhase gapPhase = GapPhase.IDLE;
    private boolean gapAirborne;
    private WaterPhase waterPhase = WaterPhase.DRY;
    /**
     * Doors and gates this controller opened, in the order they were opened. Each one is closed by
     * closeBarrierBehind once its lease rules allow it.
     */
    private final LinkedHashMap<BlockPos, BarrierLease> openedBarriers = new LinkedHashMap<>();
    /**
     * Consecutive ticks spent not navigating and almost motionless, capped at 1200;
     * closeBarrierBehind treats 20 or more as settled.
     */
    private int settledTicks;
    /**
     * While set, the entity walks straight through an opened barrier toward this point until
     * shoveDeadline.
     */
    @Nullable private Vec3 shoveTarget;
    @Nullable private BlockPos shoveBarrier;
    private long shoveDeadline;
    /**
     * When true, a sitting companion still navigates and positions for combat; riding as a
     * passenger still interrupts.
     */
    private boolean safetyOverride;
    @Nullable private MovementIntent activeIntent;
    /**
     * Game tick in which activeIntent was applied; execute uses it to allow only one distinct
     * intent per tick.
     */
    private long commandTick = Long.MIN_VALUE;
    @Nullable private Vec3 arrivalBrakeTarget;
    @Nullable private Vec3 recoveryProbeTarget;
    private long recoveryProbeDeadline = Long.MIN_VALUE;
    private int recoveryProbeAttempts;
    private int recoveryProbeSide = 1;
    /**
     * Until this tick, safeCombatCommand keeps replaying the stored recovery command, as long as
     * that command still has footing.
     */
    private long combatRecoveryUntil;
    private float combatRecoveryForward;
    private float combatRecoveryStrafe;

    public MovementController(CompanionEntity self) { this.self = Objects.requireNonNull(self, "self"); }

    /**
     * Entry point for a tick's movement decision. Navigating states go to navigate,
     * COMBAT_POSITION goes to combatPosition, and every other state is treated as a hold.
     */
    BehaviorModel.ActionResult execute(long decisionSequence, MovementIntent intent) {
        long tick = self.level().getGameTime();
        // A second call in the same tick changes nothing if the intent is equal and throws if it
        // differs. Either way each tick applies at most one intent.
        if (commandTick == tick) {
            if (!intent.equals(activeIntent)) {
                throw new IllegalStateException("conflicting movement intents in tick " + tick + ": " + activeIntent + " -> " + intent);
            }
            return result(decisionSequence, tick, BehaviorModel.ActionStatus.IN_PROGRESS, 0.0, "movement intent already applied");
        }
        MovementIntent previous = activeIntent;
        activeIntent = intent;
        commandTick = tick;
        // Any state other than combat drops the remembered edge-recovery command, so it cannot
        // resume in a later fight.
        if (intent.state() != MovementIntent.State.COMBAT_POSITION) {
            combatRecoveryUntil = 0L;
            combatRecoveryForward = 0.0F;
            combatRecoveryStrafe = 0.0F;
        }
        if (intent.state().navigates()) return navigate(decisionSequence, intent, previous, tick);
        if (intent.state() == MovementIntent.State.COMBAT_POSITION) return combatPosition(decisionSequence, intent, tick);
        applyHold(intent.state());
        return result(decisionSequence, tick, BehaviorModel.ActionStatus.IN_PROGRESS, 0.0, intent.state().name().toLowerCase());
    }

    /**
     * Runs one navigation tick. The first fallback that returns a result owns the tick, in this
     * order: gap, shove, arrival brake, arrival, shove start, probe, path request, gap start,
     * probe start, recovery jump and give-up.
     */
    private BehaviorModel.ActionResult navigate(long decisionSequence, MovementIntent intent,
                                                @Nullable MovementIntent previous, long tick) {
        Vec3 destination = Objects.requireNonNull(intent.destination());
        // A passenger, or a sitting companion without the safety override, is held idle and
        // reported INTERRUPTED.
        if (self.isPassenger() || (self.isHoldingPosition() && !safetyOverride)) {
            applyHold(MovementIntent.State.IDLE);
            return result(decisionSequence, tick, BehaviorModel.ActionStatus.INTERRUPTED, 0.0, self.isPassenger() ? "passenger" : "sitting");
        }
        // begin either keeps the trajectory state for a compatible intent or resets it, which
        // decides whether the stall counters below carry over.
        begin(decisionSequence, destination, intent, previous);
        double radius = intent.stopDistance();
        double distanceSq = self.position().distanceToSqr(destination);
        // A new trajectory already set requestedTarget in begin, so drift shows up here for a
        // compatible intent whose destination moved between 1 and 4 blocks. For example, a 2 block
        // move gives 4 >= 1.
        boolean drifted = requestedTarget == null || requestedTarget.distanceToSqr(destination) >= TARGET_DRIFT_SQ;
        if (drifted) {
            requestedTarget = destination;
            bestDistance = Math.sqrt(distanceSq);
            goalStalledTicks = 0;
            clearGap();
            clearArrivalBrake();
            clearRecoveryProbe();
            recoveryProbeAttempts = 0;
        }
        // In water this can replace the goal with a surface point or a dry exit and sets
        // waterPhase; out of water the goal is unchanged.
        Vec3 physicalDestination = waterDestination(destination);
        target = physicalDestination;
        // Stall counters are updated before any fallback reads them in this tick.
        sample(distanceSq);
        BehaviorModel.ActionResult gapResult = advanceGap(decisionSequence, destination, distanceSq, tick, intent.speed());
        if (gapResult != null) return gapResult;
        BehaviorModel.ActionResult shoved = driveShove(decisionSequence, destination, distanceSq, tick, intent.speed());
        if (shoved != null) return shoved;
        BehaviorModel.ActionResult brake = advanceArrivalBrake(decisionSequence, destination, distanceSq, radius, tick);
        if (brake != null) return brake;
        // shouldStartArrivalBrake has already ruled out water, lava and rest speed, so the brake
        // call below always returns a result.
        if (gap == null && shoveTarget == null && shouldStartArrivalBrake(destination, radius)) {
            arrivalBrakeTarget = destination;
            return Objects.requireNonNull(advanceArrivalBrake(decisionSequence, destination, distanceSq, radius, tick));
        }
        // Arrival uses the full 3D squared distance, so a goal directly above or below is not
        // reached until it is within the stop radius.
        if (gap == null && shoveTarget == null && distanceSq <= radius * radius) {
            applyHold(MovementIntent.State.OBSERVE);
            return result(decisionSequence, tick, BehaviorModel.ActionStatus.SUCCESS, 1.0, "arrived");
        }
        // A shove through an opened barrier is only tried when navigation is idle or has stalled
        // for at least 4 ticks.
        if (!(self.getNavigation().isInProgress() && stalledTicks < 4) && engageShove(destination, tick)) {
            lastPathTick = tick;
            return Objects.requireNonNull(driveShove(decisionSequence, destination, distanceSq, tick, intent.speed()));
        }
        BehaviorModel.ActionResult activeProbe = driveRecoveryProbe(decisionSequence, destination, distanceSq, tick, intent.speed());
        if (activeProbe != null) return activeProbe;
        // A path is requested on the first tick, after drift, when navigation has stopped, or
        // every REPATH_TICKS ticks.
        boolean due = lastPathTick == Long.MIN_VALUE
                || drifted
                || !self.getNavigation().isInProgress()
                || tick - lastPathTick >= REPATH_TICKS;
        if (due) {
            // The fourth argument is 0 for moving targets and 1 for fixed ones.
            boolean accepted = self.getNavigation().moveTo(physicalDestination.x, physicalDestination.y,
                    physicalDestination.z, intent.movingTarget() ? 0 : 1, intent.speed());
            lastPathTick = tick;
            if (!accepted) rejectedPaths++; else rejectedPaths = 0;
            // A failed or stalled path first tries to open doors and gates before a gap jump is
            // attempted.
            if (!accepted || stalledTicks >= 12) tendBarriers(destination);
            if ((!accepted || stalledTicks >= 12)
                    && (rejectedPaths > 0 || stalledTicks >= 12)
                    && acquireGap(destination, tick)) {
                // A reservation that acquireGap has just made is in TAKEOFF phase, so advanceGap
                // returns a result for it.
                return Objects.requireNonNull(advanceGap(decisionSequence, destination, distanceSq, tick, intent.speed()));
            }
        }
        // Runs every navigation tick, so barriers on the next path nodes are opened as they come
        // within reach and passed barriers get closed.
        tendBarriers(destination);
        // Lateral probes only fill the stall window from 8 up to 19 ticks, before the recovery
        // jump at 20.
        if (recoveryProbeTarget == null && stalledTicks >= RECOVERY_PROBE_STALL_TICKS && stalledTicks < RECOVERY_STALL_TICKS
                && beginRecoveryProbe(destination, tick)) {
            return Objects.requireNonNull(driveRecoveryProbe(decisionSequence, destination, distanceSq, tick, intent.speed()));
        }
        if (stalledTicks >= RECOVERY_STALL_TICKS && !recoveryJumped && self.onGround() && !self.isInWater()) {
            self.getJumpControl().jump();
            stopNavigationAndMotor();
            // Forces a fresh path on the next tick, after the jump has stopped navigation.
            lastPathTick = Long.MIN_VALUE;
            recoveryJumped = true;
        }
        // Whichever limit is reached first ends the attempt. For example, three rejected paths in
        // a row end it even with few stalled ticks.
        if (stalledTicks >= UNREACHABLE_STALL_TICKS || goalStalledTicks >= UNREACHABLE_GOAL_TICKS
                || rejectedPaths >= 3) {
            stopNavigationAndMotor();
            clearRecoveryProbe();
            return result(decisionSequence, tick, BehaviorModel.ActionStatus.UNREACHABLE, progress(distanceSq),
                    "path made no progress");
        }
        return result(decisionSequence, tick, BehaviorModel.ActionStatus.IN_PROGRESS, progress(distanceSq),
                self.getNavigation().isInProgress() ? "navigating" : "repath-pending");
    }

    /**
     * Stops the motor and clears every trajectory helper. Horizontal speed is multiplied by a
     * per-state factor: for example 0.2 blocks per tick while IDLE becomes 0.13, and POST_TELEPORT
     * keeps 45%.
     */
    private void applyHold(MovementIntent.State state) {
        stopNavigationAndMotor();
        clearArrivalBrake();
        clearRecoveryProbe();
        Vec3 velocity = self.getDeltaMovement();
        double damping;
        switch (state) {
            case IDLE -> damping = 0.65;
            case OBSERVE -> damping = 0.78;
            case TELEPORT_PREPARATION -> damping = 0.2;
            case POST_TELEPORT -> damping = 0.45;
            default -> damping = 0.55;
        }
        double horizontalX = velocity.x * damping;
        double horizontalZ = velocity.z * damping;
        // Below 0.005 blocks per tick the remaining speed is zeroed instead of decaying forever.
        // Vertical velocity is left to gravity and water.
        if (horizontalX * horizontalX + horizontalZ * horizontalZ <= 2.5e-5) {
            horizontalX = 0.0;
            horizontalZ = 0.0;
        }
        self.setDeltaMovement(horizontalX, velocity.y, horizontalZ);
        target = null;
        requestedTarget = null;
        clearGap();
        clearShove();
        waterPhase = self.isInWater() ? WaterPhase.FLOAT : WaterPhase.DRY;
    }

    private void stopNavigationAndMotor() {
        self.getNavigation().stop();
        self.getMoveControl().setWait();
        self.setXxa(0.0F);
        self.setYya(0.0F);
        self.setZza(0.0F);
        self.setSpeed(0.0F);
    }

    /**
     * Like applyHold but without damping or clearing the brake and probe; combat then supplies its
     * own strafe input.
     */
    private void strafeStance() {
        stopNavigationAndMotor();
        target = null;
        requestedTarget = null;
        clearGap();
        clearShove();
        waterPhase = self.isInWater() ? WaterPhase.FLOAT : WaterPhase.DRY;
    }

    /**
     * Out of water this falls back to an OBSERVE hold. In water, setting target to the current
     * position with HOLD_DEPTH makes WaterAwareControl keep this depth.
     */
    private void holdDepth() {
        if (!self.isInWater()) { applyHold(MovementIntent.State.OBSERVE); return; }
        clearArrivalBrake();
        clearRecoveryProbe();
        stopNavigationAndMotor();
        Vec3 velocity = self.getDeltaMovement();
        self.setDeltaMovement(velocity.x * 0.55, velocity.y * 0.65, velocity.z * 0.55);
        target = self.position();
        requestedTarget = target;
        clearGap();
        clearShove();
        waterPhase = WaterPhase.HOLD_DEPTH;
    }

    /**
     * In water the companion only holds depth. On land, strafe input comes from safeCombatCommand,
     * which can override the requested direction to keep footing.
     */
    private BehaviorModel.ActionResult combatPosition(long decisionSequence, MovementIntent intent, long tick) {
        if (self.isPassenger() || (self.isHoldingPosition() && !safetyOverride)) {
            applyHold(MovementIntent.State.IDLE);
            return result(decisionSequence, tick, BehaviorModel.ActionStatus.INTERRUPTED, 0.0,
                    self.isPassenger() ? "passenger" : "sitting");
        }
        if (self.isInWater()) holdDepth(); else {
            strafeStance();
            // A jump needs 0.8 blocks of free space above the bounding box.
            if (intent.jump() && self.onGround() && self.level().noCollision(self, self.getBoundingBox().move(0.0, 0.8, 0.0))) {
                self.getJumpControl().jump();
            }
            CombatCommand command = safeCombatCommand(intent, tick);
            // A zero command is not forwarded, so the stance from strafeStance stays in wait
            // unless a jump is requested.
            if (intent.jump() || Math.abs(command.forward()) > 0.0001F || Math.abs(command.strafe()) > 0.0001F) {
                self.getMoveControl().strafe(command.forward(), command.strafe());
            }
        }
        return result(decisionSequence, tick, BehaviorModel.ActionStatus.IN_PROGRESS, 0.0,
                intent.jump() ? "combat jump" : "combat positioning");
    }

    /**
     * Chooses strafe input in priority order: immediate edge escape, a stored recovery for up to
     * 12 ticks, no input with damping, the requested input, reversed fallbacks, and finally a hard
     * stop.
     */
    private CombatCommand safeCombatCommand(MovementIntent intent, long tick) {
        CombatCommand edgeRecovery = immediateEdgeRecovery();
        if (edgeRecovery != null) {
            combatRecoveryForward = edgeRecovery.forward();
            combatRecoveryStrafe = edgeRecovery.strafe();
            combatRecoveryUntil = safeAdd(tick, 12L);
            return edgeRecovery;
        }
        if (tick < combatRecoveryUntil && combatCommandSupported(combatRecoveryForward, combatRecoveryStrafe)) {
            return new CombatCommand(combatRecoveryForward, combatRecoveryStrafe);
        }
        float forward = intent.forward();
        float strafe = intent.strafe();
        // With no requested input, momentum is cut to 20% if it heads toward unsupported ground
        // and to 85% otherwise.
        if (Math.abs(forward) <= 0.0001F && Math.abs(strafe) <= 0.0001F) {
            Vec3 velocity = self.getDeltaMovement();
            if (!combatMotionSupported(velocity.x, velocity.z)) {
                self.setDeltaMovement(velocity.x * 0.2, velocity.y, velocity.z * 0.2);
            } else {
                self.setDeltaMovement(velocity.x * 0.85, velocity.y, velocity.z * 0.85);
            }
            return new CombatCommand(0.0F, 0.0F);
        }
        if (combatCommandSupported(forward, strafe)) return new CombatCommand(forward, strafe);
        // Fallbacks are tried in order: flip only the strafe, flip both, flip only forward. For
        // example, input (0.5, 0) skips the first fallback because it is zero and tries (-0.5, 0).
        CombatCommand[] recovery = {
                new CombatCommand(0.0F, -strafe),
                new CombatCommand(-forward, -strafe),
                new CombatCommand(-forward, 0.0F)
        };
        for (CombatCommand candidate : recovery) {
            if ((Math.abs(candidate.forward()) > 0.0001F || Math.abs(candidate.strafe()) > 0.0001F)
                    && combatCommandSupported(candidate.forward(), candidate.strafe())) {
                combatRecoveryForward = candidate.forward();
                combatRecoveryStrafe = candidate.strafe();
                combatRecoveryUntil = safeAdd(tick, 12L);
                return candidate;
            }
        }
        // With no supported direction, speed drops to 20%. For the next 4 ticks the stored zero
        // command passes the support check, since a zero vector counts as supported, so the
        // companion stays still.
        Vec3 velocity = self.getDeltaMovement();
        self.setDeltaMovement(velocity.x * 0.2, velocity.y, velocity.z * 0.2);
        combatRecoveryUntil = safeAdd(tick, 4L);
        combatRecoveryForward = 0.0F;
        combatRecoveryStrafe = 0.0F;
        return new CombatCommand(0.0F, 0.0F);
    }

    /**
     * Probes eight directions 0.9 blocks out and adds up the opposite of every unsupported one.
     * For example, a drop only to +x yields a push toward -x, while drops on two opposite sides
     * cancel and give null.
     */
    @Nullable private CombatCommand immediateEdgeRecovery() {
        if (!(self.level() instanceof ServerLevel level)) return null;
        Vec3 velocity = self.getDeltaMovement();
        // Skipped during a real fall or jump, when the velocity window shows the entity is not
        // just stepping off a ledge.
        if (!self.onGround() && (self.fallDistance > 1.0 || velocity.y > 0.12 || velocity.y < -0.25)) return null;
        double probeY = self.onGround() ? self.getY() : Math.ceil(self.getY());
        double avoidX = 0.0;
        double avoidZ = 0.0;
        for (int index = 0; index < 8; index++) {
            double angle = index * Math.PI / 4.0;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            Vec3 probe = new Vec3(self.getX() + dx * 0.9, probeY, self.getZ() + dz * 0.9);
            if (!TerrainSafety.supported(self, level, probe, false)) {
                avoidX -= dx;
                avoidZ -= dz;
            }
        }
        double length = Math.hypot(avoidX, avoidZ);
        if (length < 0.00001) return null;
        avoidX /= length;
        avoidZ /= length;
        // Escape speed is the current horizontal speed plus 0.04, clamped to 0.08..0.16; for
        // example 0.1 gives 0.14.
        double recoverySpeed = Math.clamp(Math.hypot(velocity.x, velocity.z) + 0.04, 0.08, 0.16);
        // Off the ground, vertical velocity is kept from going negative, so the escape does not
        // add downward motion.
        self.setDeltaMovement(avoidX * recoverySpeed, self.onGround() ? velocity.y : Math.max(0.0, velocity.y),
                avoidZ * recoverySpeed);
        double yaw = Math.toRadians(self.getYRot());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // Converts the world escape vector into forward and strafe input with the inverse of the
        // rotation in combatCommandSupported, scaled to 0.6.
        float forward = (float) ((avoidX * cos + avoidZ * sin) * 0.6);
        float strafe = (float) ((-avoidX * sin + avoidZ * cos) * 0.6);
        return new CombatCommand(forward, strafe);
    }

    /**
     * Rotates local forward/strafe input by the yaw into a world direction and checks footing
     * along it.
     */
    private boolean combatCommandSupported(float forward, float strafe) {
        double yaw = Math.toRadians(self.getYRot());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        return combatMotionSupported(forward * cos - strafe * sin, strafe * cos + forward * sin);
    }

    /**
     * A direction counts as supported only if all three probes, at 0.8, 1.6 and 3.0 blocks, find
     * support. Client levels, airborne motion and zero vectors always pass.
     */
    private boolean combatMotionSupported(double x, double z) {
        if (!(self.level() instanceof ServerLevel level)) return true;
        Vec3 velocity = self.getDeltaMovement();
        if (!self.onGround() && (self.fallDistance > 1.0 || velocity.y > 0.12 || velocity.y < -0.25)) return true;
        double length = Math.hypot(x, z);
        if (length < 0.00001) return true;
        double dx = x / length;
        double dz = z / length;
        double probeY = self.onGround() ? self.getY() : Math.ceil(self.getY());
        for (double distance : new double[]{0.8, 1.6, 3.0}) {
            Vec3 probe = new Vec3(self.getX() + dx * distance, probeY, self.getZ() + dz * distance);
            if (!TerrainSafety.supported(self, level, probe, false)) return false;
        }
        return true;
    }

    /**
     * Full reset to a hold. The shove is cleared before closeBarrierBehind, so a barrier being
     * walked through is no longer exempt from closing.
     */
    void cancel(MovementIntent.State state) {
        applyHold(state);
        clearShove();
        if (self.level() instanceof ServerLevel level) closeBarrierBehind(level);
        sequence = -1L;
        requestedTarget = null;
        lastPosition = null;
        lastDistanceSq = Double.POSITIVE_INFINITY;
        initialDistanceSq = Double.POSITIVE_INFINITY;
        bestDistance = Double.POSITIVE_INFINITY;
        lastPathTick = Long.MIN_VALUE;
        stalledTicks = 0;
        goalStalledTicks = 0;
        rejectedPaths = 0;
        recoveryJumped = false;
        clearGap();
        clearArrivalBrake();
        clearRecoveryProbe();
        recoveryProbeAttempts = 0;
        recoveryProbeSide = 1;
        waterPhase = self.isInWater() ? WaterPhase.FLOAT : WaterPhase.DRY;
        // A non-holding state is stored as an IDLE hold. Resetting commandTick lets a new intent
        // be applied in this same tick.
        activeIntent = MovementIntent.hold(state.holds() ? state : MovementIntent.State.IDLE);
        commandTick = Long.MIN_VALUE;
    }

    /**
     * Zeroes velocity and fall distance so the entity does not keep momentum or take fall damage
     * from before the teleport, then resets with the POST_TELEPORT hold.
     */
    void landedAfterTeleport(Vec3 focus) {
        self.setDeltaMovement(Vec3.ZERO);
        self.fallDistance = 0.0;
        cancel(MovementIntent.State.POST_TELEPORT);
        if (focus != null && focus.isFinite()) self.getLookControl().setLookAt(focus.x, focus.y, focus.z, 20.0F, 20.0F);
    }

    @Nullable public Vec3 target() { return target; }
    public WaterPhase waterPhase() { return waterPhase; }
    /**
     * Debug summary: state, physical target, horizontal speed to three decimals, active brake or
     * probe, and the command tick.
     */
    String output() {
        if (activeIntent == null) return "none";
        Vec3 velocity = self.getDeltaMovement();
        return activeIntent.state().name().toLowerCase() + (target == null ? "" : " target=" + target)
                + " speed=" + String.format(Locale.ROOT, "%.3f", Math.hypot(velocity.x, velocity.z))
                + (arrivalBrakeTarget == null ? "" : " braking")
                + (recoveryProbeTarget == null ? "" : " probing")
                + " commandTick=" + commandTick;
    }
    public void setSafetyOverride(boolean value) { safetyOverride = value; }

    /**
     * Compatible intents keep the counters and barrier state. The gap is rebound to the new
     * sequence because advanceGap invalidates a reservation whose sequence differs.
     */
    private void begin(long decisionSequence, Vec3 destination, MovementIntent intent, @Nullable MovementIntent previous) {
        if (trajectoryCompatible(previous, intent)) {
            sequence = decisionSequence;
            if (gap != null && gap.sequence != decisionSequence) {
                gap = new GapReservation(decisionSequence, gap.destination, gap.landing, gap.expiresAt);
            }
            return;
        }
        sequence = decisionSequence;
        clearArrivalBrake();
        clearRecoveryProbe();
        recoveryProbeAttempts = 0;
        clearShove();
        target = destination;
        requestedTarget = destination;
        lastPosition = self.position();
        lastDistanceSq = self.position().distanceToSqr(destination);
        initialDistanceSq = lastDistanceSq;
        bestDistance = Math.sqrt(lastDistanceSq);
        lastPathTick = Long.MIN_VALUE;
        stalledTicks = 0;
        goalStalledTicks = 0;
        rejectedPaths = 0;
        recoveryJumped = false;
        clearGap();
        stopNavigationAndMotor();
    }

    /**
     * APPROACH and PURSUE may replace each other, and other states only themselves, and only while
     * the new destination stays within 4 blocks (16 squared) of the last requested one.
     */
    private boolean trajectoryCompatible(@Nullable MovementIntent previous, MovementIntent next) {
        if (previous == null || !previous.state().navigates() || !next.state().navigates() || requestedTarget == null) return false;
        boolean pursuit = (previous.state() == MovementIntent.State.APPROACH
                || previous.state() == MovementIntent.State.PURSUE)
                && (next.state() == MovementIntent.State.APPROACH
                || next.state() == MovementIntent.State.PURSUE);
        return (pursuit || previous.state() == next.state())
                && requestedTarget.distanceToSqr(Objects.requireNonNull(next.destination())) <= 16.0;
    }

    /**
     * Brakes horizontally once the companion would otherwise overshoot. Returns null, so
     * navigation takes over again, when it is in fluid, when the goal moves more than 1 block, or
     * when it comes to rest outside the radius.
     */
    @Nullable
    private BehaviorModel.ActionResult advanceArrivalBrake(long decisionSequence, Vec3 destination,
                                                           double distanceSq, double radius, long tick) {
        if (arrivalBrakeTarget == null) return null;
        if (self.isInWater() || self.isInLava() || arrivalBrakeTarget.distanceToSqr(destination) > TARGET_DRIFT_SQ) {
            clearArrivalBrake();
            return null;
        }
        double distance = Math.sqrt(horizontalDistanceSquared(self.position(), destination));
        Vec3 velocity = self.getDeltaMovement();
        double horizontalSpeed = Math.hypot(velocity.x, velocity.z);
        if (horizontalSpeed <= ARRIVAL_REST_SPEED) {
            clearArrivalBrake();
            if (distance <= radius) {
                applyHold(MovementIntent.State.OBSERVE);
                return result(decisionSequence, tick, BehaviorModel.ActionStatus.SUCCESS, 1.0, "arrived after braking");
            }
            return null;
        }
        stopNavigationAndMotor();
        // Deceleration grows with speed up to 0.075. For example, speed 0.25 gives 0.045 + 0.005 =
        // 0.05, leaving 0.20, so velocity is scaled by 0.8.
        double deceleration = Math.clamp(BRAKING_ACCELERATION + horizontalSpeed * 0.02,
                BRAKING_ACCELERATION, 0.075);
        double remaining = Math.max(0.0, horizontalSpeed - deceleration);
        // Speed that would remain at or below the rest speed is snapped to zero, so the next tick
        // reaches the rest check.
        if (remaining <= ARRIVAL_REST_SPEED) remaining = 0.0;
        double scale = horizontalSpeed < 1.0e-6 ? 0.0 : remaining / horizontalSpeed;
        self.setDeltaMovement(velocity.x * scale, velocity.y, velocity.z * scale);
        return result(decisionSequence, tick, BehaviorModel.ActionStatus.IN_PROGRESS, progress(distanceSq),
                "braking for arrival");
    }

    /**
     * Starts braking when the companion is moving faster than rest speed and is either inside the
     * radius or closing on the goal within radius plus stopping distance.
     */
    private boolean shouldStartArrivalBrake(Vec3 destination, double radius) {
        if (self.isInWater() || self.isInLava()) return false;
        Vec3 offset = new Vec3(destination.x - self.getX(), 0.0, destination.z - self.getZ());
        double distance = offset.length();
        Vec3 velocity = self.getDeltaMovement();
        double horizontalSpeed = Math.hypot(velocity.x, velocity.z);
        if (horizontalSpeed <= ARRIVAL_REST_SPEED) return false;
        if (distance <= radius) return true;
        if (distance < 1.0e-6) return true;
        Vec3 direction = offset.scale(1.0 / distance);
        double closingSpeed = velocity.x * direction.x + velocity.z * direction.z;
        return closingSpeed > ARRIVAL_REST_SPEED
                && distance <= radius + arrivalStoppingDistance(horizontalSpeed);
    }

    /**
     * Distance needed to stop from the given speed: v²/(2a) plus half a tick of travel plus a
     * buffer. For example, 0.3 gives 1.0 + 0.15 + 0.18 = 1.33 blocks.
     */
    static double arrivalStoppingDistance(double horizontalSpeed) {
        if (!Double.isFinite(horizontalSpeed) || horizontalSpeed <= 0.0) return 0.0;
        double speed = Math.max(0.0, horizontalSpeed);
        return speed * speed / (2.0 * BRAKING_ACCELERATION) + speed * 0.5 + BRAKING_BUFFER;
    }

    private void clearArrivalBrake() { arrivalBrakeTarget = null; }

    /**
     * Steers straight to the probe point with the move control, bypassing pathing. On timeout,
     * fluid or lost footing the probe is dropped and a repath is forced.
     */
    @Nullable
    private BehaviorModel.ActionResult driveRecoveryProbe(long decisionSequence, Vec3 destination,
                                                          double distanceSq, long tick, double speed) {
        if (recoveryProbeTarget == null) return null;
        if (self.isInWater() || self.isInLava() || tick > recoveryProbeDeadline
                || !safeLanding(recoveryProbeTarget)) {
            clearRecoveryProbe();
            lastPathTick = Long.MIN_VALUE;
            return null;
        }
        // Reaching within 0.6 blocks counts as success and takes 6 ticks off the stall count,
        // which gives the fresh path time before the recovery jump.
        if (horizontalDistanceSquared(self.position(), recoveryProbeTarget) <= 0.36) {
            clearRecoveryProbe();
            lastPathTick = Long.MIN_VALUE;
            stalledTicks = Math.max(0, stalledTicks - 6);
            return null;
        }
        stopNavigationAndMotor();
        self.getMoveControl().setWantedPosition(recoveryProbeTarget.x, recoveryProbeTarget.y,
                recoveryProbeTarget.z, Math.clamp(speed, 0.6, 1.2));
        return result(decisionSequence, tick, BehaviorModel.ActionStatus.IN_PROGRESS,
                progress(distanceSq), "lateral obstacle probe");
    }

    /**
     * Looks for a supported spot 1.8 blocks to the side of the line to the goal. The preferred
     * side is tried first, at forward offsets 0.75, 0 and -0.45 and at the same, higher and lower
     * block level.
     */
    private boolean beginRecoveryProbe(Vec3 destination, long tick) {
        if (recoveryProbeTarget != null || recoveryProbeAttempts >= MAX_RECOVERY_PROBES
                || !(self.level() instanceof ServerLevel level) || !self.onGround()
                || self.isInWater() || self.isInLava()) return false;
        Vec3 toGoal = new Vec3(destination.x - self.getX(), 0.0, destination.z - self.getZ());
        // No probe within 2.5 blocks (6.25 squared) of the goal, where sidestepping would not
        // help.
        if (toGoal.lengthSqr() < 6.25) return false;
        Vec3 direction = toGoal.normalize();
        Vec3 lateral = new Vec3(-direction.z, 0.0, direction.x);
        Vec3 selected = null;
        int preferredSide = recoveryProbeSide;
        for (int option = 0; option < 2 && selected == null; option++) {
            int side = option == 0 ? preferredSide : -preferredSide;
            for (double forward : new double[]{0.75, 0.0, -0.45}) {
                Vec3 raw = self.position().add(direction.scale(forward)).add(lateral.scale(side * RECOVERY_PROBE_DISTANCE));
                BlockPos feet = BlockPos.containing(raw.x, self.getY(), raw.z);
                for (int dy : new int[]{0, 1, -1}) {
                    Vec3 candidate = Vec3.atBottomCenterOf(feet.above(dy));
                    // A candidate must be at least 0.8 blocks away horizontally, so the probe
                    // actually moves the entity.
                    if (horizontalDistanceSquared(self.position(), candidate) >= 0.64
                            && safeLanding(candidate)) { selected = candidate; break; }
                }
                if (selected != null) break;
            }
        }
        if (selected == null) return false;
        recoveryProbeTarget = selected;
        recoveryProbeDeadline = safeAdd(tick, RECOVERY_PROBE_TICKS);
        recoveryProbeAttempts++;
        // Alternates the preferred side, so a second probe first tries the opposite side.
        recoveryProbeSide = -recoveryProbeSide;
        stopNavigationAndMotor();
        return true;
    }

    private void clearRecoveryProbe() {
        recoveryProbeTarget = null;
        recoveryProbeDeadline = Long.MIN_VALUE;
    }

    /**
     * Drives a reserved gap jump through TAKEOFF, AIRBORNE and landing. A stale sequence, expiry
     * or lost landing support reports UNREACHABLE.
     */
    @Nullable
    private BehaviorModel.ActionResult advanceGap(long decisionSequence, Vec3 destination, double distanceSq, long tick, double speed) {
        if (gap == null || gapPhase == GapPhase.IDLE) return null;
        if (gap.sequence != decisionSequence || tick > gap.expiresAt || !safeLanding(gap.landing)) {
            clearGap();
            return result(decisionSequence, tick, BehaviorModel.ActionStatus.UNREACHABLE, progress(distanceSq), "gap reservation invalidated");
        }
        // A moved goal drops the gap without failing and eases the stall counters, so normal
        // pathing to the new goal gets another chance.
        if (gap.destination.distanceToSqr(destination) > GAP_TARGET_DRIFT_SQ) {
            clearGap();
            lastPathTick = Long.MIN_VALUE;
            stalledTicks = Math.max(0, stalledTicks - 4);
            goalStalledTicks = 0;
            return null;
        }
        stopNavigationAndMotor();
        target = gap.landing;
        Vec3 toward = gap.landing.subtract(self.position());
        Vec3 horizontal = new Vec3(toward.x, 0.0, toward.z);
        Vec3 direction = horizontal.lengthSqr() < 1.0e-6 ? Vec3.ZERO : horizontal.normalize();
        if (gapPhase == GapPhase.TAKEOFF) {
            if (!self.onGround() || self.isInWater() || self.isInLava()) {
                clearGap();
                return result(decisionSequence, tick, BehaviorModel.ActionStatus.UNREACHABLE, progress(distanceSq), "gap takeoff lost");
            }
            // Launch velocity is 0.42 up, with horizontal pace 0.20 + 0.06·speed clamped to
            // 0.22..0.30; speed 1.0 gives 0.26.
            double pace = Math.clamp(0.20 + speed * 0.06, 0.22, 0.30);
            self.setDeltaMovement(direction.x * pace, 0.42, direction.z * pace);
            gapPhase = GapPhase.AIRBORNE;
            return result(decisionSequence, tick, BehaviorModel.ActionStatus.IN_PROGRESS, progress(distanceSq), "gap takeoff");
        }
        // While in the air, 45% of each tick's horizontal velocity is redirected toward the
        // landing.
        if (!self.onGround()) {
            gapAirborne = true;
            double pace = Math.clamp(0.18 + speed * 0.05, 0.20, 0.27);
            Vec3 velocity = self.getDeltaMovement();
            self.setDeltaMovement(velocity.x * 0.55 + direction.x * pace * 0.45,
                    velocity.y,
                    velocity.z * 0.55 + direction.z * pace * 0.45);
            return result(decisionSequence, tick, BehaviorModel.ActionStatus.IN_PROGRESS,
                    Math.max(0.15, progress(distanceSq)), "gap airborne");
        }
        // On the ground but never yet seen airborne means the takeoff has not left the ground; the
        // companion waits until it does or the reservation expires.
        if (!gapAirborne) {
            return result(decisionSequence, tick, BehaviorModel.ActionStatus.IN_PROGRESS,
                    progress(distanceSq), "gap takeoff settling");
        }
        // Landing counts when within 1.2 blocks horizontally (1.44 squared) and 0.75 vertically of
        // the reserved spot.
        boolean landed = horizontalDistanceSquared(self.position(), gap.landing) <= 1.44
                && Math.abs(self.getY() - gap.landing.y) <= 0.75;
        clearGap();
        if (!landed) {
            return result(decisionSequence, tick, BehaviorModel.ActionStatus.UNREACHABLE, progress(distanceSq), "gap landing missed");
        }
        lastPathTick = Long.MIN_VALUE;
        stalledTicks = 0;
        return result(decisionSequence, tick, BehaviorModel.ActionStatus.IN_PROGRESS,
                Math.max(0.25, progress(distanceSq)), "gap landing stable");
    }

    /**
     * Searches forward along the line to the goal at 1.5 to 3.5 blocks, at the same, higher and
     * lower block level. It needs a spot with no floor somewhere in between, support at the
     * landing and a clear jump arc.
     */
    private boolean acquireGap(Vec3 destination, long tick) {
        if (gap != null) return true;
        if (!(self.level() instanceof ServerLevel level) || !self.onGround() || self.isInWater() || self.isInLava()) return false;
        Vec3 takeoff = self.position();
        Vec3 toward = new Vec3(destination.x - takeoff.x, 0.0, destination.z - takeoff.z);
        // The goal must be at least 1.5 blocks (2.25 squared) away horizontally.
        if (toward.lengthSqr() < 2.25) return false;
        Vec3 direction = toward.normalize();
        BlockPos takeoffFeet = self.blockPosition();
        for (double extent : new double[]{1.5, 2.0, 2.5, 3.0, 3.5}) {
            Vec3 raw = takeoff.add(direction.scale(extent));
            for (int dy : new int[]{0, 1, -1}) {
                BlockPos feet = new BlockPos(BlockPos.containing(raw).getX(), takeoffFeet.getY() + dy, BlockPos.containing(raw).getZ());
                Vec3 landing = Vec3.atBottomCenterOf(feet);
                if (unsupportedBetween(level, takeoff, landing) && safeLanding(landing)
                        && clearArc(level, takeoff, landing)) {
                    // Uses the trajectory's sequence, set by begin, so advanceGap accepts the
                    // reservation under the same decision.
                    gap = new GapReservation(sequence, destination, landing, safeAdd(tick, GAP_TIMEOUT_TICKS));
                    gapPhase = GapPhase.TAKEOFF;
                    gapAirborne = false;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean safeLanding(Vec3 landing) {
        return self.level() instanceof ServerLevel level && TerrainSafety.supported(self, level, landing, false);
    }

    /**
     * Checks seven points between takeoff and landing, raised on a parabola that peaks at 1.15
     * blocks at the midpoint, against the body box shrunk by 0.03.
     */
    private boolean clearArc(ServerLevel level, Vec3 takeoff, Vec3 landing) {
        for (int sample = 1; sample < 8; sample++) {
            double t = sample / 8.0;
            Vec3 point = takeoff.lerp(landing, t).add(0.0, 4.6 * t * (1.0 - t), 0.0);
            AABB body = self.getDimensions(self.getPose()).makeBoundingBox(point).inflate(-0.03);
            if (!level.noCollision(self, body)) return false;
        }
        return true;
    }

    /**
     * Samples every 0.35 blocks from 0.65 to 0.35 short of the landing; for 2.0 blocks that is
     * 0.65, 1.0 and 1.35. Unloaded blocks or fluid cancel the check, and a sample with no floor
     * collision makes it true.
     */
    private boolean unsupportedBetween(ServerLevel level, Vec3 from, Vec3 to) {
        double distance = Math.sqrt(horizontalDistanceSquared(from, to));
        boolean unsupported = false;
        for (double step = 0.65; step < distance - 0.35; step += 0.35) {
            double t = step / distance;
            Vec3 point = from.lerp(to, t);
            BlockPos floor = BlockPos.containing(point).below();
            if (!TerrainSafety.loaded(level, floor, floor.above())) return false;
            if (!level.getFluidState(floor.above()).isEmpty()) return false;
            if (level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()) unsupported = true;
        }
        return unsupported;
    }

    /**
     * If the goal is in water, the companion swims to it, with DIVE when the goal is more than
     * 0.18 below. A dry goal within 4 blocks is replaced by a supported exit spot. Otherwise it
     * swims at the surface toward the goal's x and z.
     */
    private Vec3 waterDestination(Vec3 destination) {
        if (!self.isInWater() || !(self.level() instanceof ServerLevel level)) { waterPhase = WaterPhase.DRY; return destination; }
        if (level.getFluidState(BlockPos.containing(destination)).is(FluidTags.WATER)) {
            waterPhase = destination.y < self.getY() - 0.18 ? WaterPhase.DIVE : WaterPhase.TRANSIT;
            return destination;
        }
        if (horizontalDistanceSquared(self.position(), destination) <= 16.0) {
            Vec3 exit = findDryExit(level, destination);
            if (exit != null) { waterPhase = WaterPhase.EXIT; return exit; }
        }
        waterPhase = WaterPhase.SURFACE;
        // Surface height for the feet is box bottom plus water height minus eye height plus 0.05.
        // Taking the max with the current Y never aims downward.
        double surface = self.getBoundingBox().minY + self.getFluidHeight(FluidTags.WATER) - self.getEyeHeight() + 0.05;
        return new Vec3(destination.x, Math.max(self.getY(), surface), destination.z);
    }

    /**
     * Returns the first supported spot within 4 blocks of the entity, in WATER_EXIT_OFFSETS order,
     * at the same, higher and lower level.
     */
    @Nullable
    private Vec3 findDryExit(ServerLevel level, Vec3 destination) {
        BlockPos base = BlockPos.containing(destination);
        for (int[] offset : WATER_EXIT_OFFSETS) {
            for (int dy : new int[]{0, 1, -1}) {
                Vec3 candidate = Vec3.atBottomCenterOf(base.offset(offset[0], dy, offset[1]));
                if (horizontalDistanceSquared(self.position(), candidate) <= 16.0 && safeLanding(candidate)) return candidate;
            }
        }
        return null;
    }

    private void clearGap() {
        gap = null;
        gapPhase = GapPhase.IDLE;
        gapAirborne = false;
    }

    /**
     * Opens closed barriers on the next two path nodes within 2.5 blocks. After a stall or a
     * rejected path it also searches the surroundings and the straight line to the goal.
     */
    private void tendBarriers(Vec3 destination) {
        if (!(self.level() instanceof ServerLevel level) || self.isInWater() || self.isInLava()) return;
        Path path = self.getNavigation().getPath();
        if (path != null && !path.isDone()) {
            int next = path.getNextNodeIndex();
            for (int i = next; i < Math.min(path.getNodeCount(), next + 2); i++) {
                Node node = path.getNode(i);
                BlockPos pos = new BlockPos(node.x, node.y, node.z);
                if (pos.distToCenterSqr(self.position()) <= 6.25) tryOpenBarrier(level, pos);
            }
        }
        // When stalled or rejected, look for closed barriers around us and
        // straight toward the destination, not only on the current path.
        if (stalledTicks >= 4 || rejectedPaths >= 1) {
            // A successful open resets the stall and rejection counters and forces a repath, since
            // the path can now go through the opening.
            if (tryOpenNearbyBarrier(level, destination)) {
                lastPathTick = Long.MIN_VALUE;
                stalledTicks = 0;
                rejectedPaths = 0;
                closeBarrierBehind(level);
                return;
            }
            Vec3 toward = new Vec3(destination.x - self.getX(), 0.0, destination.z - self.getZ());
            if (toward.lengthSqr() > 1.0e-4) {
                Vec3 direction = toward.normalize();
                int feetY = self.blockPosition().getY();
                // Probes 0.8 and 1.5 blocks toward the goal at foot level.
                for (double extent : new double[]{0.8, 1.5}) {
                    BlockPos raw = BlockPos.containing(self.position().add(direction.scale(extent)));
                    if (tryOpenBarrier(level, new BlockPos(raw.getX(), feetY, raw.getZ()))) {
                        lastPathTick = Long.MIN_VALUE;
                        stalledTicks = 0;
                        rejectedPaths = 0;
                        break;
                    }
                }
            }
        }
        closeBarrierBehind(level);
    }

    @Nullable
    private BehaviorModel.ActionResult driveShove(long decisionSequence, Vec3 destination, double distanceSq, long tick, double speed) {
        if (shoveTarget == null) return null;
        double dx = shoveTarget.x - self.getX();
        double dz = shoveTarget.z - self.getZ();
        boolean arrived = dx * dx + dz * dz <= 0.16;
        Vec3 toShove = new Vec3(dx, 0.0, dz);
        Vec3 toGoal = new Vec3(destination.x - self.getX(), 0.0, destination.z - self.getZ());
        boolean reversed = toShove.lengthSqr() > 0.09 && toGoal.lengthSqr() > 0.09
                && toShove.normalize().dot(toGoal.normalize()) < -0.35;
        if (arrived || reversed || tick > shoveDeadline || shoveBarrier == null || !barrierOpenNow(shoveBarrier)) {
            clearShove();
            self.getMoveControl().setWait();
            return null;
        }
        self.getMoveControl().setWantedPosition(shoveTarget.x, shoveTarget.y, shoveTarget.z, Math.clamp(speed, 0.6, 1.2));
        return result(decisionSequence, tick, BehaviorModel.ActionStatus.IN_PROGRESS, progress(distanceSq), "walking through opened barrier");
    }

    /**
     * Picks the first opened barrier within about 2.24 blocks and one level whose axis separates
     * the companion from the goal. The target is set 1.4 blocks past the barrier center. For
     * example, center x 10.5, self 9.0 and goal 15 give a target at x 11.9.
     */
    private boolean engageShove(Vec3 destination, long tick) {
        if (openedBarriers.isEmpty() || !(self.level() instanceof ServerLevel level)) return false;
        for (BlockPos pos : openedBarriers.keySet()) {
            double dx = pos.getX() + 0.5 - self.getX();
            double dz = pos.getZ() + 0.5 - self.getZ();
            if (dx * dx + dz * dz > 5.0 || Math.abs(pos.getY() - self.blockPosition().getY()) > 1 || !barrierOpenNow(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) continue;
            Direction.Axis axis = state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis();
            double approach = axis == Direction.Axis.X ? dx : dz;
            double centerAxis = axis == Direction.Axis.X ? pos.getX() + 0.5 : pos.getZ() + 0.5;
            double selfAxis = axis == Direction.Axis.X ? self.getX() : self.getZ();
            double destAxis = axis == Direction.Axis.X ? destination.x : destination.z;
            // Only walk through when the destination lies on the far side of
            // the barrier from where we stand.
            if (Math.abs(approach) < 1.0e-3 || (centerAxis - selfAxis) * (destAxis - centerAxis) <= 0.01) continue;
            double sign = Math.signum(approach);
            Vec3 through = axis == Direction.Axis.X ? new Vec3(sign, 0.0, 0.0) : new Vec3(0.0, 0.0, sign);
            stopNavigationAndMotor();
            shoveBarrier = pos.immutable();
            shoveTarget = Vec3.atBottomCenterOf(pos).add(through.scale(1.4));
            shoveDeadline = safeAdd(tick, 40L);
            return true;
        }
        return false;
    }

    /**
     * Only doors and fence gates whose OPEN property is true count; other blocks and client levels
     * give false.
     */
    private boolean barrierOpenNow(BlockPos pos) {
        if (!(self.level() instanceof ServerLevel level)) return false;
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof DoorBlock
                ? state.getValue(DoorBlock.OPEN)
                : state.getBlock() instanceof FenceGateBlock && state.getValue(FenceGateBlock.OPEN);
    }

    private void clearShove() {
        shoveTarget = null;
        shoveBarrier = null;
    }

    /**
     * If the anchor lies within the configured close distance of an opened barrier, it is moved
     * onto the line from that barrier toward the owner, at distance reach + 0.2, keeping the
     * anchor's Y. Only the first matching barrier in insertion order is used.
     */
    public Vec3 clearOfOpenedBarriers(Vec3 anchor, Vec3 ownerPosition) {
        double reach = ModConfig.get().barrierCloseDistance();
        for (BlockPos pos : openedBarriers.keySet()) {
            Vec3 center = Vec3.atBottomCenterOf(pos);
            double dx = anchor.x - center.x;
            double dz = anchor.z - center.z;
            if (dx * dx + dz * dz > reach * reach) continue;
            Vec3 axis = new Vec3(ownerPosition.x - center.x, 0.0, ownerPosition.z - center.z);
            if (axis.lengthSqr() < 1.0e-4) continue;
            Vec3 clear = center.add(axis.normalize().scale(reach + 0.2));
            return new Vec3(clear.x, anchor.y, clear.z);
        }
        return anchor;
    }

    /**
     * Return the last position along the {@code ownerPosition -> anchor}
     * segment that has a vertical column the entity can actually occupy.
     * Hazardous footing ends the walk and no surface search is performed.
     */
    public Vec3 groundedAnchor(Vec3 ownerPosition, Vec3 anchor) {
        if (!(self.level() instanceof ServerLevel level)) return anchor;
        Vec3 delta = anchor.subtract(ownerPosition);
        double span = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        if (span < 1.0e-3) return anchor;
        Vec3 step = new Vec3(delta.x / span, 0.0, delta.z / span);
        Vec3 good = ownerPosition;
        // Steps of 0.5 blocks, the last one clamped to the span. If the very first step fails, the
        // owner position itself is returned.
        for (double d = 0.5; d <= span + 1.0e-6; d += 0.5) {
            Vec3 probe = ownerPosition.add(step.scale(Math.min(d, span)));
            // Foot level is taken from the owner's Y plus 0.1, so each column is tested at the
            // owner's height, not the anchor's.
            BlockPos feet = BlockPos.containing(probe.x, ownerPosition.y + 0.1, probe.z);
            boolean blocked = !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                    || !level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty();
            // Floor counts as a sturdy top face one or two blocks below the feet, or fluid at the
            // feet.
            boolean floored = level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
                    || level.getBlockState(feet.below(2)).isFaceSturdy(level, feet.below(2), Direction.UP)
                    || !level.getFluidState(feet).isEmpty();
            boolean hazardous = TerrainSafety.hazardous(level, feet) || TerrainSafety.hazardous(level, feet.below());
            if (blocked || !floored || hazardous) break;
            // Accepted points take the anchor's Y, not the probed height.
            good = new Vec3(probe.x, anchor.y, probe.z);
        }
        return good;
    }

    /**
     * Scans a 7×7 area at foot level and one above, within about 3.16 blocks, for closed
     * hand-openable doors and closed gates. The score is squared distance plus 0.05 times the
     * squared distance to the goal, so nearer barriers win and the goal breaks near ties.
     */
    private boolean tryOpenNearbyBarrier(ServerLevel level, Vec3 destination) {
        BlockPos origin = self.blockPosition();
        BlockPos best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) for (int dy = 0; dy <= 1; dy++) {
            BlockPos candidate = origin.offset(dx, dy, dz);
            if (candidate.distToCenterSqr(self.position()) > 10.0) continue;
            BlockState state = level.getBlockState(candidate);
            boolean closedDoor = state.getBlock() instanceof DoorBlock door && door.type().canOpenByHand()
                    && !state.getValue(DoorBlock.OPEN);
            boolean closedGate = state.getBlock() instanceof FenceGateBlock && !state.getValue(FenceGateBlock.OPEN);
            if (!closedDoor && !closedGate) continue;
            double score = candidate.distToCenterSqr(self.position()) + Vec3.atCenterOf(candidate).distanceToSqr(destination) * 0.05;
            if (score < bestScore) { best = candidate.immutable(); bestScore = score; }
        }
        return best != null && tryOpenBarrier(level, best);
    }

    /**
     * Opens a closed door that can be opened by hand, or a closed fence gate. It records a lease
     * with the open tick and approach side, resets the probe budget and notifies the runtime.
     * Already open barriers return false.
     */
    private boolean tryOpenBarrier(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof DoorBlock door) {
            if (!door.type().canOpenByHand() || state.getValue(DoorBlock.OPEN)) return false;
            door.setOpen(self, level, state, pos, true);
            openedBarriers.put(pos.immutable(), new BarrierLease(false, level.getGameTime(), barrierSide(state, pos)));
            clearRecoveryProbe();
            recoveryProbeAttempts = 0;
            self.runtime().noteTravelObstacleCleared();
            return true;
        }
        if (state.getBlock() instanceof FenceGateBlock) {
            if (state.getValue(FenceGateBlock.OPEN)) return false;
            // Gates are switched by setting the block state directly, with their open sound and a
            // BLOCK_OPEN game event.
            level.setBlock(pos, state.setValue(FenceGateBlock.OPEN, true), 10);
            level.playSound(null, pos, SoundEvents.FENCE_GATE_OPEN, SoundSource.BLOCKS, 1.0F,
                    level.getRandom().nextFloat() * 0.1F + 0.9F);
            level.gameEvent(self, GameEvent.BLOCK_OPEN, pos);
            openedBarriers.put(pos.immutable(), new BarrierLease(false, level.getGameTime(), barrierSide(state, pos)));
            clearRecoveryProbe();
            recoveryProbeAttempts = 0;
            self.runtime().noteTravelObstacleCleared();
            return true;
        }
        return false;
    }

    /**
     * Called outside navigation to keep the settled counter current, so barriers still get closed
     * once the companion has stopped near them.
     */
    public void tendOpenedBarrier() {
        if (!(self.level() instanceof ServerLevel level)) return;
        // Still means not navigating and moving under 0.02 blocks per tick horizontally.
        boolean still = !self.getNavigation().isInProgress()
                && self.getDeltaMovement().horizontalDistanceSqr() < 0.0004;
        settledTicks = still ? Math.min(settledTicks + 1, 1200) : 0;
        if (!openedBarriers.isEmpty()) closeBarrierBehind(level);
    }

    /**
     * Applies the lease rules to each opened barrier. Within reach, standing in the doorway keeps
     * it open; otherwise it closes once crossed, or once settled 20 ticks and older than 30 ticks.
     * Beyond reach, a never-approached barrier gets 40 ticks before closing.
     */
    private void closeBarrierBehind(ServerLevel level) {
        if (openedBarriers.isEmpty()) return;
        double reach = ModConfig.get().barrierCloseDistance();
        boolean settled = settledTicks >= 20;
        Iterator<Map.Entry<BlockPos, BarrierLease>> iterator = openedBarriers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, BarrierLease> entry = iterator.next();
            BlockPos pos = entry.getKey();
            double dx = pos.getX() + 0.5 - self.getX();
            double dz = pos.getZ() + 0.5 - self.getZ();
            double horizontal = dx * dx + dz * dz;
            BlockState state = level.getBlockState(pos);
            boolean crossed = crossedBarrier(state, pos, entry.getValue().approachSide);
            // A barrier we are currently walking through always stays open.
            boolean passageActive = shoveBarrier != null && shoveBarrier.equals(pos);
            if (passageActive) {
                // Marks the lease approached, so later distance checks close it instead of waiting
                // the 40-tick grace.
                entry.setValue(new BarrierLease(true, entry.getValue().openedTick, entry.getValue().approachSide));
                continue;
            }
            if (horizontal <= reach * reach) {
                BlockPos feet = self.blockPosition();
                boolean inDoorway = feet.getX() == pos.getX() && feet.getZ() == pos.getZ()
                        && Math.abs(feet.getY() - pos.getY()) <= 1;
                long age = level.getGameTime() - entry.getValue().openedTick;
                // Keep it open while standing in the doorway; otherwise close
                // once crossed, or once settled nearby after a short grace period.
                if ((!crossed || inDoorway) && (!settled || inDoorway || age < 30L)) {
                    entry.setValue(new BarrierLease(true, entry.getValue().openedTick, entry.getValue().approachSide));
                    continue;
                }
            } else if (!entry.getValue().approached && level.getGameTime() - entry.getValue().openedTick < 40L) {
                continue;
            }
            iterator.remove();
            closeBarrier(level, pos);
        }
    }

    /**
     * Side of the barrier plane along its facing axis: -1 or 1, or 0 within 0.05 of the center.
     */
    private int barrierSide(BlockState state, BlockPos pos) {
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return 0;
        Direction.Axis axis = state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis();
        double offset = axis == Direction.Axis.X ? self.getX() - (pos.getX() + 0.5)
                : self.getZ() - (pos.getZ() + 0.5);
        return offset < -0.05 ? -1 : offset > 0.05 ? 1 : 0;
    }

    /**
     * Crossed means at least 0.45 blocks past the plane, on the side opposite to where the barrier
     * was opened. A lease opened at the center (side 0) never counts as crossed.
     */
    private boolean crossedBarrier(BlockState state, BlockPos pos, int approachSide) {
        if (approachSide == 0 || !state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return false;
        Direction.Axis axis = state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis();
        double offset = axis == Direction.Axis.X ? self.getX() - (pos.getX() + 0.5)
                : self.getZ() - (pos.getZ() + 0.5);
        int currentSide = offset < 0.0 ? -1 : 1;
        return Math.abs(offset) >= 0.45 && currentSide == -approachSide;
    }

    /**
     * Closes every recorded barrier and forgets them. On a client level the list is only cleared.
     */
    public void closeOpenedBarriers() {
        clearShove();
        if (!(self.level() instanceof ServerLevel level)) { openedBarriers.clear(); return; }
        for (BlockPos pos : openedBarriers.keySet()) closeBarrier(level, pos);
        openedBarriers.clear();
    }

    private void closeBarrier(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof DoorBlock door && state.getValue(DoorBlock.OPEN)) {
            door.setOpen(self, level, state, pos, false);
        } else if (state.getBlock() instanceof FenceGateBlock && state.getValue(FenceGateBlock.OPEN)) {
            level.setBlock(pos, state.setValue(FenceGateBlock.OPEN, false), 10);
            level.playSound(null, pos, SoundEvents.FENCE_GATE_CLOSE, SoundSource.BLOCKS, 1.0F,
                    level.getRandom().nextFloat() * 0.1F + 0.9F);
            level.gameEvent(self, GameEvent.BLOCK_CLOSE, pos);
        }
    }

    private enum GapPhase { IDLE, TAKEOFF, AIRBORNE }
    /**
     * sequence ties the reservation to one decision; expiresAt is the last tick in which it is
     * valid.
     */
    private record GapReservation(long sequence, Vec3 destination, Vec3 landing, long expiresAt) {}
    /**
     * approached is set once the companion has been within reach or walking through; openedTick
     * drives the 30- and 40-tick grace periods.
     */
    private record BarrierLease(boolean approached, long openedTick, int approachSide) {}
    /**
     * Saturating addition for non-negative amounts, so deadlines near Long.MAX_VALUE clamp instead
     * of wrapping negative.
     */
    private static long safeAdd(long value, long amount) {
        return value > Long.MAX_VALUE - amount ? Long.MAX_VALUE : value + amount;
    }
    private static double horizontalDistanceSquared(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }
    /**
     * Records one tick of progress. Either moving 0.05 blocks or closing the squared distance by
     * 0.0025 counts. The first sample only sets the baseline.
     */
    private void sample(double distanceSq) {
        Vec3 position = self.position();
        if (lastPosition == null) { lastPosition = position; lastDistanceSq = distanceSq; return; }
        boolean moved = position.distanceToSqr(lastPosition) >= SAMPLE_PROGRESS_SQ;
        boolean closed = distanceSq + SAMPLE_PROGRESS_SQ < lastDistanceSq;
        if (moved || closed) stalledTicks = Math.max(0, stalledTicks - 2); else stalledTicks++;
        double distance = Math.sqrt(distanceSq);
        if (distance + GOAL_PROGRESS_DISTANCE < bestDistance) { bestDistance = distance; goalStalledTicks = 0; }
        else goalStalledTicks++;
        lastPosition = position;
        lastDistanceSq = distanceSq;
    }
    /**
     * Fraction of the initial squared distance covered, clamped to 0..1. For example, initial 100
     * and current 25 give 0.75.
     */
    private double progress(double currentDistanceSq) {
        if (!Double.isFinite(initialDistanceSq) || initialDistanceSq <= 0.0) return 0.0;
        return Math.clamp(1.0 - currentDistanceSq / initialDistanceSq, 0.0, 1.0);
    }
    private static BehaviorModel.ActionResult result(long sequence, long tick, BehaviorModel.ActionStatus status, double progress, String detail) {
        return new BehaviorModel.ActionResult(sequence, tick, status, progress, detail);
    }

    /**
     * Local movement input: forward along the facing and strafe sideways, as passed to
     * MoveControl.strafe.
     */
    private record CombatCommand(float forward, float strafe) {}

    /**
     * Set by the controller each navigation or hold tick, and read by WaterAwareControl to pick
     * the target depth.
     */
    public enum WaterPhase { DRY, TRANSIT, DIVE, HOLD_DEPTH, SURFACE, FLOAT, EXIT }

    /**
     * Bounded water MoveControl. Route phase chooses the target Y; this class
     * limits acceleration so the entity has inertia instead of rigidly servo-
     * stabilising its BoundingBox every tick.
     */
    public static final class WaterAwareControl extends MoveControl<CompanionEntity> {
        private static final double MAX_HORIZONTAL_SPEED = 0.30D;
        private static final double MAX_HORIZONTAL_ACCELERATION = 0.022D;
        private static final double MAX_VERTICAL_ACCELERATION = 0.024D;
        /**
         * Vertical speed limits in water while moving: up to 0.12 rising and 0.10 sinking per
         * tick.
         */
        private static final double MAX_RISE = 0.12D;
        private static final double MAX_SINK = -0.10D;
        private final CompanionEntity self;

        public WaterAwareControl(CompanionEntity self) { super(self); this.self = self; }

        @Override
        public void tick() {
            if (self.level().isClientSide()) return;
            // Target and phase are read before the base tick runs, and those values drive the
            // water adjustments below.
            Vec3 authoritativeTarget = self.runtime().movementTarget();
            WaterPhase phase = self.runtime().waterPhase();
            boolean moving = authoritativeTarget != null;
            double targetX = moving ? authoritativeTarget.x : self.getX();
            double targetY = moving ? authoritativeTarget.y : self.getY();
            double targetZ = moving ? authoritativeTarget.z : self.getZ();
            // The base MoveControl runs first. Everything below then adjusts the resulting
            // velocity in water only.
            super.tick();
            if (!self.isEffectiveAi() || !self.isInWater()
                    || self.isPassenger() || self.isHoldingPosition() || self.isInLava()) return;
            Vec3 velocity = self.getDeltaMovement();
            // Without a target, the companion eases toward the surface height, rising at most 0.08
            // per tick, and loses 8% of horizontal speed each tick.
            if (!moving) {
                double surface = self.getBoundingBox().minY + self.getFluidHeight(FluidTags.WATER) - self.getEyeHeight() + 0.05;
                double error = surface - self.getY();
                double y = Math.clamp(velocity.y + Math.clamp(error * 0.06 - velocity.y * 0.30, -MAX_VERTICAL_ACCELERATION, MAX_VERTICAL_ACCELERATION), MAX_SINK, 0.08);
                self.setDeltaMovement(velocity.x * 0.92, y, velocity.z * 0.92);
                return;
            }
            double dx = targetX - self.getX();
            double dz = targetZ - self.getZ();
            double horizontalDistance = Math.hypot(dx, dz);
            // Desired horizontal velocity is full speed 0.30 toward the target, whatever the
            // distance; the arrival and hold logic stops it.
            double desiredX = horizontalDistance < 1.0e-6 ? 0.0 : dx / horizontalDistance * MAX_HORIZONTAL_SPEED;
            double desiredZ = horizontalDistance < 1.0e-6 ? 0.0 : dz / horizontalDistance * MAX_HORIZONTAL_SPEED;
            double changeX = desiredX - velocity.x;
            double changeZ = desiredZ - velocity.z;
            double change = Math.hypot(changeX, changeZ);
            // The change per tick is capped at 0.022, so from rest it takes about 14 ticks to
            // reach 0.30.
            if (change > MAX_HORIZONTAL_ACCELERATION) {
                double scale = MAX_HORIZONTAL_ACCELERATION / change;
                changeX *= scale;
                changeZ *= scale;
            }
            // SURFACE and FLOAT aim at the water surface; the other phases aim at the target's own
            // Y.
            double desiredY = switch (phase) {
                case DRY, TRANSIT, DIVE, EXIT -> targetY;
                case HOLD_DEPTH -> authoritativeTarget.y;
                case SURFACE, FLOAT -> self.getBoundingBox().minY + self.getFluidHeight(FluidTags.WATER) - self.getEyeHeight() + 0.05;
            };
            double verticalError = desiredY - self.getY();
            // The vertical correction is 5% of the height error minus 35% of the current vertical
            // speed, capped at 0.024 per tick; the damping term limits overshoot at the target
            // depth.
            double verticalChange = Math.clamp(verticalError * 0.05 - velocity.y * 0.35, -MAX_VERTICAL_ACCELERATION, MAX_VERTICAL_ACCELERATION);
            self.setDeltaMovement(velocity.x + changeX,
                    Math.clamp(velocity.y + verticalChange, MAX_SINK, MAX_RISE),
                    velocity.z + changeZ);
        }
    }
}
