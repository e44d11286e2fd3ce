/*
 * Runs a companion's teleport-to-owner intent through a small phase machine. Each tick it
 * re-records the request and checks the owner, the shared hard cooldown, a per-reason retry
 * backoff and the teleport budget. It then asks SafeTeleport for a landing plan and executes it.
 * Failures set COOLDOWN, and plan or execution failures also set a backoff. A successful teleport
 * goes through beginStabilization and update, from STABILIZING to COOLDOWN and back to NONE.
 */
package talnetor.tinymemod.runtime;

import talnetor.tinymemod.ModConfig;
import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.mind.BehaviorModel;

import java.util.EnumMap;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Teleport-to-owner controller. Validates ownership, cooldowns, the teleport budget and a safe
 * landing before teleporting, then tracks post-teleport stabilization and retry backoff.
 */
final class TeleportController {
    /**
     * Number of ticks spent in STABILIZING after beginStabilization before update reports that it
     * has finished.
     */
    static final int STABILIZATION_TICKS = 15;
    private final CompanionEntity self;
    /**
     * Holds the earliest game tick at which each reason may be validated again; update removes
     * expired entries.
     */
    private final EnumMap<BehaviorModel.TeleportReason, Long> retryAfter = new EnumMap<>(BehaviorModel.TeleportReason.class);

    private Phase phase = Phase.NONE;
    /**
     * A value of -1 means no request is held; request and requestSequence always change together.
     */
    private long requestSequence = -1;
    private @Nullable BehaviorModel.TeleportToOwner request;
    private long stabilizationUntil;

    TeleportController(CompanionEntity self) {
        this.self = self;
    }

    void request(long sequence, BehaviorModel.TeleportToOwner intent) {
        // An unchanged repeat leaves the phase as it is; a new sequence or a different intent
        // restarts at REQUESTED.
        if (sequence == requestSequence && intent.equals(request)) return;
        requestSequence = sequence;
        request = intent;
        phase = Phase.REQUESTED;
    }

    BehaviorModel.ActionResult tick(
            long sequence,
            BehaviorModel.TeleportToOwner intent,
            @Nullable Player owner
    ) {
        request(sequence, intent);
        long tick = self.level().getGameTime();
        // The owner must be alive, must own this companion and must match the intent's owner id.
        // This failure sets no backoff.
        if (owner == null || !owner.isAlive() || !self.isOwner(owner)
                || !owner.getUUID().equals(intent.ownerId().value())) {
            return fail(sequence, tick, BehaviorModel.ActionStatus.TARGET_INVALID, "owner unavailable", false);
        }
        phase = Phase.VALIDATING;
        if (tick < self.state().teleportCooldownUntil()) {
            phase = Phase.COOLDOWN;
            return result(sequence, tick, BehaviorModel.ActionStatus.BLOCKED, "teleport hard cooldown");
        }
        // Backoff is kept per reason, so a blocked reason does not hold back a different one.
        if (tick < retryAfter.getOrDefault(intent.reason(), 0L)) {
            phase = Phase.COOLDOWN;
            return result(sequence, tick, BehaviorModel.ActionStatus.BLOCKED, "teleport validation backoff");
        }
        // When the budget refuses, this reason waits 100 ticks: blocked at tick 5000, it can retry
        // from tick 5100.
        if (!self.state().teleportBudgetAvailable(tick, intent.reason().emergency())) {
            retryAfter.put(intent.reason(), safeAdd(tick, 100));
            phase = Phase.COOLDOWN;
            return result(sequence, tick, BehaviorModel.ActionStatus.BLOCKED, "ordinary teleport budget exhausted");
        }
        // A null plan means no acceptable landing was found, and it backs off the same way as an
        // execution failure.
        SafeTeleport.Plan plan = SafeTeleport.plan(self, owner, intent);
        if (plan == null) {
            return fail(sequence, tick, BehaviorModel.ActionStatus.UNREACHABLE, "no improving safe landing", true);
        }
        phase = Phase.READY;
        SafeTeleport.TeleportResult outcome = SafeTeleport.execute(self, owner, sequence, intent, plan);
        // A failed execution is re-reported through fail to get the backoff and COOLDOWN. A
        // success is returned as is and leaves the phase at READY until beginStabilization or
        // another call changes it.
        if (outcome.result().status() != BehaviorModel.ActionStatus.SUCCESS) {
            return fail(sequence, tick, outcome.result().status(), outcome.result().detail(), true);
        }
        return outcome.result();
    }

    void cancel(long sequence) {
        // Ignores stale sequences and never cancels a stabilization in progress.
        if (sequence != requestSequence || phase == Phase.STABILIZING) return;
        requestSequence = -1;
        request = null;
        phase = self.level().getGameTime() < self.state().teleportCooldownUntil()
                ? Phase.COOLDOWN : Phase.NONE;
    }

    void beginStabilization(long tick) {
        phase = Phase.STABILIZING;
        requestSequence = -1;
        request = null;
        // safeAdd stops the deadline from wrapping; near Long.MAX_VALUE it saturates there.
        stabilizationUntil = safeAdd(tick, STABILIZATION_TICKS);
    }

    void interruptStabilization() {
        if (phase == Phase.STABILIZING) phase = Phase.COOLDOWN;
    }

    void reset() {
        requestSequence = -1;
        request = null;
        retryAfter.clear();
        phase = self.level().getGameTime() < self.state().teleportCooldownUntil()
                ? Phase.COOLDOWN : Phase.NONE;
        stabilizationUntil = 0;
    }

    /**
     * Returns true once, when stabilization ends. That call returns early, so the cooldown check
     * and backoff pruning wait until the next update.
     */
    boolean update(long tick) {
        if (phase == Phase.STABILIZING && tick >= stabilizationUntil) {
            phase = Phase.COOLDOWN;
            return true;
        }
        if (phase == Phase.COOLDOWN && tick >= self.state().teleportCooldownUntil()) {
            phase = Phase.NONE;
        }
        retryAfter.entrySet().removeIf(entry -> tick >= entry.getValue());
        return false;
    }

    boolean stabilizing() {
        return phase == Phase.STABILIZING;
    }

    String phaseName() {
        return phase.name().toLowerCase();
    }

    /**
     * The configured base acts as a floor. A base of 100 gives 100 for emergencies, 120 for
     * OWNER_UNREACHABLE, 160 for cross-dimension reunion and 200 for extreme separation. A base of
     * 300 gives 300 for all.
     */
    static long cooldownTicks(BehaviorModel.TeleportReason reason) {
        long base = ModConfig.get().teleportCooldownTicks();
        return switch (reason) {
            case EMERGENCY_ESCAPE, EMERGENCY_REUNION -> base;
            case OWNER_UNREACHABLE -> Math.max(base, 120);
            case CROSS_DIMENSION_REUNION -> Math.max(base, 160);
            case EXTREME_SEPARATION -> Math.max(base, 200);
        };
    }

    private BehaviorModel.ActionResult fail(
            long sequence,
            long tick,
            BehaviorModel.ActionStatus status,
            String detail,
            boolean backoff
    ) {
        // Uses the stored request's reason: 20 ticks if it is an emergency, otherwise 80 for
        // CROSS_DIMENSION_REUNION and 60 for the rest. With backoff false, nothing is recorded.
        if (backoff && request != null) {
            long delay = request.reason().emergency() ? 20 : request.reason()
                    == BehaviorModel.TeleportReason.CROSS_DIMENSION_REUNION ? 80 : 60;
            retryAfter.put(request.reason(), safeAdd(tick, delay));
        }
        phase = Phase.COOLDOWN;
        return result(sequence, tick, status, detail);
    }

    private static BehaviorModel.ActionResult result(
            long sequence,
            long tick,
            BehaviorModel.ActionStatus status,
            String detail
    ) {
        // Every controller result carries a fixed 0.0 in its numeric field.
        return new BehaviorModel.ActionResult(sequence, tick, status, 0.0, detail);
    }

    private static long safeAdd(long tick, long amount) {
        // Compares before adding so the sum cannot overflow. Every amount passed here is positive.
        return tick > Long.MAX_VALUE - amount ? Long.MAX_VALUE : tick + amount;
    }

    enum Phase { NONE, REQUESTED, VALIDATING, READY, STABILIZING, COOLDOWN }
}
