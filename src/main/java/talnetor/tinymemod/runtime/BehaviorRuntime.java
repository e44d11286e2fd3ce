/*
 * Runs one companion's server-side behavior each game tick. It reads ownership, hazards and
 * teleport stabilization, advances the current Activity through ActionExecutor, senses the world
 * through WorldSensor on staggered per-entity schedules, and asks CompanionMind for a new Decision
 * when a wake flag, a due full scan, urgent facts or a missing activity call for one. Event
 * callbacks (damage, shield blocks, hits, projectile impacts, item use, kills) update the current
 * Activity's fields or queue cues, and most of them set wakeDecision so the next tick decides
 * again. On the client there is no mind, and tick returns at once. pendingResult carries an
 * action's outcome into the next decide call and is cleared right after that call.
 */
package talnetor.tinymemod.runtime;

import talnetor.tinymemod.ModConfig;
import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.entity.CompanionState;
import talnetor.tinymemod.mind.BehaviorModel;
import talnetor.tinymemod.mind.CompanionMind;
import talnetor.tinymemod.presentation.ExpressionSync;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class BehaviorRuntime {
    /**
     * Maintenance scans are due at most every 20 ticks. The exact tick is offset per entity by
     * nextPhase with salt 11.
     */
    private static final long MAINTENANCE_INTERVAL = 20L;
    /**
     * Cross-dimension rescue tracking runs once per 40 ticks, on the tick chosen by phased with
     * salt 17.
     */
    private static final long RESCUE_TRACK_INTERVAL = 40L;
    /**
     * Caps recordedKills. Insertion order is kept, so the oldest UUID is dropped first and could
     * be counted again after eviction.
     */
    private static final int MAX_KILL_TOMBSTONES = 64;
    /**
     * Caps pendingCues. The entry inserted earliest is evicted first.
     */
    private static final int MAX_PENDING_CUES = 16;

    private final CompanionEntity self;
    private final @Nullable CompanionMind mind;
    private final MovementController movement;
    private final TeleportController teleports;
    private final ActionExecutor actions;
    /**
     * Kill UUIDs already credited, so registerKill rewards each remembered target only once.
     */
    private final LinkedHashSet<UUID> recordedKills = new LinkedHashSet<>();
    /**
     * Cues keyed by id. Putting an existing id replaces its value but keeps its original position
     * in eviction order. The whole map is drained into the next sense call.
     */
    private final LinkedHashMap<String, BehaviorModel.Cue> pendingCues = new LinkedHashMap<>();

    private @Nullable Activity activity;
    private @Nullable BehaviorModel.WorldView lastView;
    /**
     * Latest action outcome not yet handed to the mind. It is replaced by each action tick and by
     * stopActivity, and reset to NONE after each decide.
     */
    private BehaviorModel.ActionResult pendingResult = BehaviorModel.ActionResult.NONE;
    private long nextPerceptionTick;
    private long nextUrgentTick;
    private long nextMaintenanceTick;
    /**
     * -1 means tick has not run since construction or reset. requestOwnerReunion compares it with
     * the current game time.
     */
    private long lastRuntimeTick = -1L;
    /**
     * Starts at Long.MIN_VALUE so the first recorded hit never matches the dedupe check.
     */
    private long lastHitExperienceTick = Long.MIN_VALUE;
    private @Nullable UUID lastHitExperienceTarget;
    /**
     * Starts true so the first owned tick always makes a decision.
     */
    private boolean wakeDecision = true;
    private boolean closed;
    /**
     * Countdown set to 30 on a kill. ExpressionSync only receives whether it is still above zero.
     */
    private int victoryNodTicks;
    private @Nullable BehaviorTrace lastTrace;

    public BehaviorRuntime(CompanionEntity self) {
        this.self = Objects.requireNonNull(self, "self");
        // Only the server builds a mind. Code that calls decide relies on tick and preemption
        // never running client-side with a null mind.
        this.mind = self.level().isClientSide() ? null : new CompanionMind();
        this.movement = new MovementController(self);
        this.teleports = new TeleportController(self);
        // The executor shares the same movement and teleport controllers, so state they change is
        // seen by this runtime too.
        this.actions = new ActionExecutor(self, movement, teleports);
    }

    /**
     * Tells the mind an obstacle is gone and forces a decision on the next tick.
     */
    public void noteTravelObstacleCleared() {
        if (mind != null) mind.travelObstacleCleared();
        wakeDecision = true;
    }

    public void tick() {
        if (closed || !self.isAlive()) return;
        if (self.level().isClientSide()) return;
        BehaviorModel.ActionResult cycleResult = BehaviorModel.ActionResult.NONE;
        CompanionEntity.OwnerSnapshot ownership = self.ownerSnapshot();
        // An unowned companion drops its activity, closes any barriers it opened, and skips
        // sensing and deciding entirely.
        if (!ownership.isOwned()) {
            if (activity != null) stopActivity(BehaviorModel.ActionStatus.INTERRUPTED, "wild");
            movement.closeOpenedBarriers();
            return;
        }
        long tick = self.level().getGameTime();
        // Recorded before any early return below, so requestOwnerReunion can tell that this game
        // tick was already processed.
        lastRuntimeTick = tick;
        Player owner = self.ownerPlayer();

        // update returns true on the tick stabilization finishes. Waking then lets the companion
        // pick a real action instead of holding.
        boolean stabilizationEnded = teleports.update(tick);
        if (stabilizationEnded) {
            // 안정화가 끝나면 텔레포트 표현 비트(0x20)를 해제한다.
            self.setExpressionFlags(self.expressionFlags() & ~ExpressionSync.BIT_TELEPORT_BLEND);
            wakeDecision = true;
        }
        movement.tendOpenedBarrier();
        // Computed before the sitting check so a fatal hazard overrides holding position. Movement
        // receives it as a safety override.
        boolean fatal = fatalHazard();
        movement.setSafetyOverride(fatal);
        if (victoryNodTicks > 0) victoryNodTicks--;

        // While sitting with no fatal hazard, nothing is sensed or decided. Expression, trace
        // (with the previous view) and rescue tracking still run each tick.
        if (self.isHoldingPosition() && !fatal) {
            if (activity != null) stopActivity(BehaviorModel.ActionStatus.INTERRUPTED, "sitting");
            else movement.cancel(MovementIntent.State.IDLE);
            ExpressionSync.tick(self, owner, null, false, teleports.stabilizing(), victoryNodTicks > 0);
            trace(lastView, pendingResult);
            if (phased(tick, RESCUE_TRACK_INTERVAL, 17)) CrossDimensionRescue.track(self);
            return;
        }
        if (fatal) {
            // Survival activities such as a teleport, a hazard escape or a
            // fire-resistance/healing/totem use keep running. Any other activity is interrupted.
            if (activity != null && !survivalResponse(activity)) {
                stopActivity(BehaviorModel.ActionStatus.INTERRUPTED, "fatal hazard");
            }
            teleports.interruptStabilization();
            wakeDecision = true;
        }
        // New damage against self or owner can cut the scheduled wait short, but never during a
        // hazard or stabilization.
        if (!fatal && !teleports.stabilizing() && urgentDamagePending()) {
            preemptForUrgentDamage(owner);
        }
        if (teleports.stabilizing()) {
            // 텔레포트 직후 안정화 동안에는 hold로 제자리에 고정한다.
            movement.execute(-1L, MovementIntent.hold(MovementIntent.State.POST_TELEPORT));
        } else if (activity != null) {
            // Age saturates at Integer.MAX_VALUE instead of wrapping negative.
            activity.age = activity.age == Integer.MAX_VALUE ? activity.age : activity.age + 1;
            // The level is captured first because the action tick may remove or kill the companion
            // or move it to another dimension. In any of those cases the rest of this tick is
            // abandoned.
            Level actionLevel = self.level();
            Activity action = activity;
            BehaviorModel.ActionResult result = actions.tick(action, owner);
            if (self.isRemoved() || !self.isAlive() || self.level() != actionLevel) return;
            cycleResult = result;
            pendingResult = result;
            if (result.status().terminal()) {
                // An unreachable result, or a failed teleport activity, counts as a teleport-stuck
                // experience. Other terminal results only wake the decision.
                if (result.status() == BehaviorModel.ActionStatus.UNREACHABLE
                        || action instanceof TeleportActivity
                            && result.status() == BehaviorModel.ActionStatus.FAILED) {
                    self.state().applyExperience(CompanionState.Experience.TELEPORT_STUCK);
                }
                wakeDecision = true;
            }
        }

        // A full scan is due on the first tick after a reset (no view yet) or when its phased tick
        // arrives.
        boolean fullDue = lastView == null || tick >= nextPerceptionTick;
        boolean urgentDue = fatal || wakeDecision || tick >= nextUrgentTick;
        BehaviorModel.WorldView observed = null;
        if (fullDue || urgentDue) {
            // A fatal hazard forces a full scan even when none is due. Maintenance piggybacks only
            // on full scans that reach its own schedule.
            boolean full = fullDue || fatal;
            boolean maintenance = full && tick >= nextMaintenanceTick;
            observed = WorldSensor.sense(self, owner, full, maintenance, drainCues());
            lastView = observed;
            if (maintenance) self.state().tendLoyaltyBond();
            // The urgent schedule is renewed after every sense call. The full and maintenance
            // schedules are renewed only when those scans actually ran.
            nextUrgentTick = nextPhase(tick, ModConfig.get().urgentIntervalTicks(), 3);
            if (full) nextPerceptionTick = nextPhase(tick, ModConfig.get().perceptionIntervalTicks(), 7);
            if (maintenance) nextMaintenanceTick = nextPhase(tick, MAINTENANCE_INTERVAL, 11);
        }

        // Urgent facts come only from this tick's observation: a hazard touching self or owner
        // with severity at least 0.55, or a projectile threatening either.
        boolean urgentFacts = observed != null && (observed.hazards().stream()
                .anyMatch(hazard -> (hazard.affectsSelf() || hazard.affectsOwner())
                        && hazard.severity() >= 0.55)
                || observed.projectiles().stream()
                .anyMatch(projectile -> projectile.threatensSelf() || projectile.threatensOwner()));
        // Stabilization blocks deciding. With no activity, the mind is asked again every tick
        // until it returns one.
        if (!teleports.stabilizing() && lastView != null
                && (wakeDecision || fullDue || urgentFacts || activity == null)) {
            BehaviorModel.Decision decision = Objects.requireNonNull(mind, "server mind")
                    .decide(lastView, pendingResult);
            pendingResult = BehaviorModel.ActionResult.NONE;
            activate(decision);
            wakeDecision = false;
        }
        ExpressionSync.tick(self, owner, activity == null ? null : activity.decision,
                combatActive(), teleports.stabilizing(), victoryNodTicks > 0);
        // Prefers this tick's action result. On ticks without one, the unconsumed pendingResult is
        // traced.
        trace(lastView, cycleResult.present() ? cycleResult : pendingResult);
        if (phased(tick, RESCUE_TRACK_INTERVAL, 17)) CrossDimensionRescue.track(self);
    }

    private void activate(BehaviorModel.Decision decision) {
        // A decision with the same sequence number is treated as a continuation, so the running
        // activity is not restarted.
        if (activity != null && activity.decision.sequence() == decision.sequence()) return;
        // The old activity is stopped before the new one starts, so the executor never holds two
        // at once.
        if (activity != null) actions.stop(activity);
        activity = Activity.from(decision);
        actions.start(activity);
    }

    /**
     * Interrupts the current activity from outside and asks for a fresh decision next tick.
     */
    public void hold() {
        stopActivity(BehaviorModel.ActionStatus.INTERRUPTED, "external hold");
        wakeDecision = true;
    }

    public void ownerChanged() {
        reset();
        wakeDecision = true;
    }

    /**
     * Forces an urgent rescan next tick. The immediate cross-dimension teleport happens only if
     * the runtime has not ticked yet this game tick, the companion is not sitting, the owner is
     * known, and the two are in different levels.
     */
    void requestOwnerReunion(Player owner) {
        wakeDecision = true;
        nextUrgentTick = 0L;
        long tick = self.level().getGameTime();
        if (lastRuntimeTick == tick || self.isHoldingPosition() || owner == null) return;
        if (self.level() == owner.level()) return;
        var intent = new BehaviorModel.TeleportToOwner(
                new BehaviorModel.EntityId(owner.getUUID()),
                BehaviorModel.TeleportReason.CROSS_DIMENSION_REUNION);
        // Movement is cancelled into the teleport-preparation state before the request, and the
        // teleport controller is ticked once right away.
        movement.cancel(MovementIntent.State.TELEPORT_PREPARATION);
        teleports.request(-1L, intent);
        teleports.tick(-1L, intent, owner);
    }

    /**
     * Clears all decision, perception and cue state so the next tick senses fully and decides from
     * scratch. recordedKills, hit dedupe state and victoryNodTicks survive.
     */
    public void reset() {
        if (activity != null) actions.stop(activity);
        else movement.cancel(MovementIntent.State.IDLE);
        activity = null;
        actions.reset();
        if (mind != null) mind.reset();
        lastView = null;
        pendingResult = BehaviorModel.ActionResult.NONE;
        nextPerceptionTick = 0L;
        nextUrgentTick = 0L;
        nextMaintenanceTick = 0L;
        lastRuntimeTick = -1L;
        pendingCues.clear();
        lastTrace = null;
        wakeDecision = true;
        teleports.reset();
    }

    public @Nullable BehaviorTrace lastTrace() { return lastTrace; }

    /**
     * Idempotent. After closing, tick and observeCue do nothing.
     */
    public void close() {
        if (closed) return;
        closed = true;
        if (activity != null) actions.stop(activity);
        else movement.cancel(MovementIntent.State.IDLE);
        activity = null;
        movement.closeOpenedBarriers();
        if (mind != null) mind.reset();
        teleports.reset();
        pendingCues.clear();
        lastTrace = null;
    }

    /**
     * Fight and protect activities count as combat for expression updates.
     */
    public boolean combatActive() {
        return activity instanceof FightActivity || activity instanceof ProtectActivity;
    }

    public @Nullable BehaviorModel.Decision activeDecision() {
        return activity == null ? null : activity.decision;
    }

    public @Nullable Vec3 movementTarget() { return movement.target(); }
    public MovementController.WaterPhase waterPhase() { return movement.waterPhase(); }

    /**
     * Every hit on the companion queues a self-damage cue and wakes the decision.
     */
    public void damaged(DamageSource source, float amount) {
        wakeDecision = true;
        self.showHurtVisual();
        observeCue(damageCue(source, amount, true, false));
        if (activity instanceof ProtectActivity protection) {
            // first is read before intercepted is set. TOOK_DAMAGE_FOR_OWNER is therefore granted
            // at most once per protect activity, and only for a Protect intent, not Defend.
            boolean first = !protection.intercepted;
            if (causalThreat(protection, source)) {
                protection.intercepted = true;
                if (first && protection.decision.intent() instanceof BehaviorModel.Protect)
                    self.state().applyExperience(CompanionState.Experience.TOOK_DAMAGE_FOR_OWNER);
            }
        }
    }

    public void shieldBlocked(DamageSource source, float amount) {
        // A zero-damage block shows no defend visual and does not count as an interception.
        if (amount > 0f) self.showDefendVisual();
        if (activity instanceof ProtectActivity protection
                && amount > 0f && causalThreat(protection, source)) {
            protection.intercepted = true;
            wakeDecision = true;
        }
    }

    /**
     * Queues an owner-damage cue. ownerDamaged is flagged only when a Protect activity's own
     * target caused the damage.
     */
    public void ownerDamaged(DamageSource source, float amount) {
        self.showAlertVisual();
        observeCue(damageCue(source, amount, false, true));
        if (activity instanceof ProtectActivity protection
                && protection.decision.intent() instanceof BehaviorModel.Protect
                && causalThreat(protection, source)) {
            protection.ownerDamaged = true;
            wakeDecision = true;
        }
        Entity actor = source == null ? null : source.getEntity();
        // If the attacker is the current activity's target, the companion gains the
        // owner-hurt-by-locked experience, whatever kind of activity it is.
        if (actor != null && activity != null && activity.decision.intent().target()
                .filter(target -> target.value().equals(actor.getUUID())).isPresent()) {
            self.state().applyExperience(CompanionState.Experience.OWNER_HURT_BY_LOCKED);
        }
    }

    public void observeCue(BehaviorModel.Cue cue) {
        if (cue == null || closed) return;
        pendingCues.put(cue.id(), cue);
        // Cues arriving after the cap evict the earliest ones. With 17 distinct ids, the first one
        // inserted is dropped.
        while (pendingCues.size() > MAX_PENDING_CUES) {
            pendingCues.remove(pendingCues.keySet().iterator().next());
        }
        wakeDecision = true;
    }

    /**
     * Credits only a melee hit on the active target. A fight with a projectile in play, a
     * mismatched target, or any other activity is ignored.
     */
    public void attackConnected(Entity target) {
        if (target == null) return;
        if (activity instanceof FightActivity fight) {
            if (fight.projectileId != null) return;
            if (!(fight.decision.intent() instanceof BehaviorModel.Engage engage)
                    || !engage.targetId().value().equals(target.getUUID())) return;
        } else if (activity instanceof ProtectActivity protect) {
            if (!(protect.decision.intent() instanceof BehaviorModel.Protect intent)
                    || !intent.threatId().value().equals(target.getUUID())) return;
        } else {
            return;
        }
        recordHitExperience(target);
        // A target that died from this hit is credited as a kill here.
        if (!target.isAlive()) registerKill(target);
    }

    public void itemUseCompleted() {
        if (activity instanceof UseActivity use) {
            use.phase = UsePhase.COMPLETED;
            wakeDecision = true;
        }
    }

    public void itemUseInterrupted() {
        // A late interruption never overwrites a completed use.
        if (activity instanceof UseActivity use && use.phase != UsePhase.COMPLETED) {
            use.phase = UsePhase.INTERRUPTED;
            wakeDecision = true;
        }
    }

    /**
     * Counts only for the tracked projectile while it is still FLYING. Success needs an entity
     * hit, applied damage, and the hostile target of the Engage intent. Anything else marks the
     * projectile MISSED.
     */
    public boolean projectileImpact(UUID projectile, @Nullable Entity target,
            boolean hitEntity, boolean damageApplied) {
        if (!(activity instanceof FightActivity fight)
                || projectile == null || !projectile.equals(fight.projectileId)
                || fight.projectilePhase != ProjectilePhase.FLYING) return false;
        BehaviorModel.Engage engage = fight.decision.intent() instanceof BehaviorModel.Engage value ? value : null;
        Player owner = self.ownerPlayer();
        boolean hostile = target instanceof LivingEntity living
                && WorldSensor.relation(self, owner, living) == BehaviorModel.Relation.HOSTILE;
        boolean intended = hostile && engage != null && target != null
                && engage.targetId().value().equals(target.getUUID());
        boolean successful = hitEntity && damageApplied && intended;
        fight.projectileHitConfirmed = successful;
        fight.projectilePhase = successful ? ProjectilePhase.HIT : ProjectilePhase.MISSED;
        // 의도한 적대 대상에게 피해가 적용된 명중만 경험치로 기록한다.
        if (successful) recordHitExperience(target);
        wakeDecision = true;
        return successful;
    }

    public boolean projectileImpact(UUID projectile, @Nullable Entity target, boolean hitEntity) {
        // Callers without separate damage information treat any entity hit as damage applied.
        return projectileImpact(projectile, target, hitEntity, hitEntity);
    }

    public boolean canCollectTrident(UUID projectile) {
        // A trident may be picked up only while its phase is RETURNING for the current fight.
        return activity instanceof FightActivity fight
                && projectile != null && projectile.equals(fight.projectileId)
                && fight.projectilePhase == ProjectilePhase.RETURNING;
    }

    public void tridentReturned(UUID projectile) {
        // Unlike canCollectTrident, this marks RETURNED from any projectile phase as long as the
        // id matches.
        if (activity instanceof FightActivity fight
                && projectile != null && projectile.equals(fight.projectileId)) {
            fight.projectilePhase = ProjectilePhase.RETURNED;
            wakeDecision = true;
        }
    }

    public boolean registerKill(Entity target) {
        // Returns false for null or already-remembered UUIDs, so double reports give rewards once.
        if (target == null || !recordedKills.add(target.getUUID())) return false;
        while (recordedKills.size() > MAX_KILL_TOMBSTONES) {
            recordedKills.remove(recordedKills.iterator().next());
        }
        // Ender dragon, wither, and any entity type whose registry key contains "warden" count as
        // special kills.
        boolean special = target instanceof EnderDragon
                || target instanceof WitherBoss
                || BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString().contains("warden");
        // recordKill returns whether a level-up happened. Only then is the longer acknowledgement
        // triggered.
        boolean levelUp = self.state().recordKill(special);
        self.applyProgressAttributes();
        self.state().adjustLoyalty(0.002);
        victoryNodTicks = 30;
        if (levelUp) self.triggerAcknowledgement(40);
        return true;
    }

    /**
     * Stops the current activity before the entity is moved and closes barriers it opened. The
     * schedules and the mind are kept until settleAfterTeleport.
     */
    public void prepareForTeleport() {
        if (activity != null) actions.stop(activity);
        else movement.cancel(MovementIntent.State.TELEPORT_PREPARATION);
        activity = null;
        movement.closeOpenedBarriers();
    }

    public void settleAfterTeleport(Vec3 focus) {
        // reset also resets the teleport controller, so it must run before beginStabilization or
        // the new stabilization would be wiped.
        reset();
        movement.landedAfterTeleport(focus);
        teleports.beginStabilization(self.level().getGameTime());
    }

    /**
     * Looks for any queued damage cue against self or owner, not only ones added this tick.
     */
    private boolean urgentDamagePending() {
        return pendingCues.values().stream().anyMatch(cue ->
                cue.kind() == BehaviorModel.CueKind.DAMAGE
                        && (cue.affectsSelf() || cue.affectsOwner()));
    }

    private void preemptForUrgentDamage(@Nullable Player owner) {
        // Preemption skips when there is nothing to preempt, or when the activity should not be
        // cut short: protect, teleport, item use, or a fight with a projectile out.
        if (mind == null || activity == null
                || activity instanceof ProtectActivity
                || activity instanceof TeleportActivity
                || activity instanceof UseActivity
                || activity instanceof FightActivity fight && fight.projectileId != null) return;
        BehaviorModel.WorldView observed = WorldSensor.sense(
                self, owner, true, false, drainCues());
        lastView = observed;
        // Schedules are taken from the observation's tick, just as tick does after a normal scan.
        long tick = observed.tick();
        nextUrgentTick = nextPhase(tick, ModConfig.get().urgentIntervalTicks(), 3);
        nextPerceptionTick = nextPhase(tick, ModConfig.get().perceptionIntervalTicks(), 7);
        var decision = mind.decide(observed, pendingResult);
        pendingResult = BehaviorModel.ActionResult.NONE;
        activate(decision);
        wakeDecision = false;
    }

    private void stopActivity(BehaviorModel.ActionStatus status, String detail) {
        if (activity == null) return;
        long sequence = activity.decision.sequence();
        actions.stop(activity);
        activity = null;
        // A terminal result already reported for this same decision is kept, so the mind sees the
        // real outcome rather than the interruption.
        boolean keepTerminal = pendingResult.present()
                && pendingResult.decisionSequence() == sequence
                && pendingResult.status().terminal();
        if (!keepTerminal) {
            pendingResult = new BehaviorModel.ActionResult(sequence, self.level().getGameTime(),
                    status, 0.0, detail);
        }
    }

    private List<BehaviorModel.Cue> drainCues() {
        // Returns an immutable copy, and clearing the map means each cue is handed to the sensor
        // only once.
        if (pendingCues.isEmpty()) return List.of();
        var snapshot = List.copyOf(pendingCues.values());
        pendingCues.clear();
        return snapshot;
    }

    private void recordHitExperience(@Nullable Entity target) {
        if (target == null) return;
        long tick = self.level().getGameTime();
        // The same target is credited at most once per game tick, even when both a melee
        // connection and a projectile impact report it.
        if (tick == lastHitExperienceTick && target.getUUID().equals(lastHitExperienceTarget)) return;
        lastHitExperienceTick = tick;
        lastHitExperienceTarget = target.getUUID();
        self.state().applyExperience(CompanionState.Experience.HIT_SUCCESS);
    }

    private BehaviorModel.Cue damageCue(DamageSource source, float amount,
                                        boolean affectsSelf, boolean affectsOwner) {
        Entity actor = source == null ? null : source.getEntity();
        Entity direct = source == null ? null : source.getDirectEntity();
        Vec3 position = source == null ? null : source.getSourcePosition();
        // Position falls back to the attacker's position, then the companion's own position.
        if (position == null) position = actor == null ? self.position() : actor.position();
        long tick = self.level().getGameTime();
        String sourceKey = actor != null ? actor.getStringUUID()
                : direct != null ? direct.getStringUUID() : "unknown";
        boolean hostile = actor != null && !WorldSensor.allied(self, self.ownerPlayer(), actor);
        // The id contains side, source and tick, so repeat hits from one source in one tick
        // replace a single cue.
        return new BehaviorModel.Cue(
                "damage:" + (affectsOwner ? "owner:" : "self:") + sourceKey + ":" + tick,
                BehaviorModel.CueKind.DAMAGE,
                actor == null ? Optional.empty() : Optional.of(
                        new BehaviorModel.EntityId(actor.getUUID())),
                new BehaviorModel.Vec3(position.x, position.y, position.z),
                Math.clamp(amount / Math.max(1.0f, affectsOwner && self.ownerPlayer() != null
                        ? self.ownerPlayer().getMaxHealth() : self.getMaxHealth()), 0.0, 1.0),
                affectsSelf, affectsOwner, hostile, tick);
    }

    /**
     * True when either the attacker or the direct entity (such as a projectile) is the protect
     * activity's target.
     */
    private boolean causalThreat(ProtectActivity protection, DamageSource source) {
        if (source == null) return false;
        BehaviorModel.EntityId expected = protection.decision.intent().target().orElse(null);
        if (expected == null) return false;
        Entity actor = source.getEntity();
        Entity direct = source.getDirectEntity();
        return actor != null && expected.value().equals(actor.getUUID())
                || direct != null && expected.value().equals(direct.getUUID());
    }

    private boolean survivalResponse(Activity current) {
        return current instanceof TeleportActivity
                || current instanceof MoveActivity move
                        && move.decision.intent() instanceof BehaviorModel.MoveTo moveTo
                        && moveTo.purpose() == BehaviorModel.MovePurpose.ESCAPE_HAZARD
                || current instanceof UseActivity use
                        && use.decision.intent() instanceof BehaviorModel.UseResource resource
                        && (resource.kind() == BehaviorModel.ResourceKind.FIRE_RESISTANCE
                                || resource.kind() == BehaviorModel.ResourceKind.SPLASH_FIRE_RESISTANCE
                                || resource.kind() == BehaviorModel.ResourceKind.SPLASH_HEALING
                                || resource.kind() == BehaviorModel.ResourceKind.TOTEM);
    }

    private boolean fatalHazard() {
        double effectiveHealth = self.getHealth() + self.getAbsorptionAmount();
        // A fall is lethal when moving down faster than 0.6 and fall distance minus 3 reaches
        // health plus absorption. With 10 blocks fallen, 5 health and 2 absorption, 7 >= 7 counts
        // as lethal.
        boolean lethalFall = self.getDeltaMovement().y < -0.6
                && self.fallDistance > 3.0
                && self.fallDistance - 3.0 >= effectiveHealth;
        return self.isInLava()
                || self.isEyeInFluid(FluidTags.LAVA)
                || WorldSensor.suffocating(self)
                || self.getY() <= self.level().getMinY() - 1.0
                || self.isOnFire() && !self.hasEffect(MobEffects.FIRE_RESISTANCE)
                || lethalFall;
    }

    private void trace(@Nullable BehaviorModel.WorldView view, BehaviorModel.ActionResult result) {
        // Tracing runs only when the tinymemod.behaviorTrace system property is true. Printing
        // also needs tinymemod.behaviorTraceLog.
        if (!Boolean.getBoolean("tinymemod.behaviorTrace")) return;
        BehaviorModel.Decision decision = activity == null ? null : activity.decision;
        String active = decision == null ? "none" : decision.intent().toString();
        String selected = decision == null ? "none" : decision.intent().getClass().getSimpleName();
        List<String> recordedCandidates = mind == null
                ? List.of() : mind.candidateTrace().candidates();
        // Recorded mind candidates are preferred. With none recorded but an active decision, the
        // selected intent and its reason stand in.
        List<String> candidates = recordedCandidates.isEmpty() && decision == null
                ? List.of()
                : recordedCandidates.isEmpty()
                ? List.of(selected + ":" + decision.reason())
                : recordedCandidates;
        List<String> recordedRejections = mind == null
                ? List.of() : mind.candidateTrace().rejected();
        // A failed result is appended to the mind's own rejections as status:detail.
        List<String> resultRejection = result.present() && result.status().failure()
                ? List.of(result.status().name().toLowerCase() + ":" + result.detail())
                : List.of();
        List<String> rejected = Stream.concat(recordedRejections.stream(), resultRejection.stream()).toList();
        String output = result.present() ? result.detail() : "none";
        lastTrace = new BehaviorTrace(self.level().getGameTime(), situationSummary(view),
                active, candidates, rejected, selected, actionOwner(),
                decision == null ? output : decision.reason(), movement.output(),
                activity instanceof FightActivity || activity instanceof ProtectActivity ? output : "none",
                teleports.phaseName());
        if (Boolean.getBoolean("tinymemod.behaviorTraceLog")) {
            System.out.println("[TinyMe behavior] " + lastTrace);
        }
    }

    /**
     * Names which controller drives the current activity, for the trace only.
     */
    private String actionOwner() {
        if (activity == null) return "none";
        if (activity instanceof MoveActivity) return "MovementController";
        if (activity instanceof TeleportActivity) return "TeleportController";
        return "ActionExecutor";
    }

    private String situationSummary(@Nullable BehaviorModel.WorldView view) {
        // The mind's situation text wins unless it reports "unavailable". Otherwise a count
        // summary is built from the view.
        if (mind != null) {
            String situation = mind.candidateTrace().situation();
            if (!"unavailable".equals(situation)) return situation;
        }
        if (view == null) return "unavailable";
        return "scan=" + (view.completeScan() ? "complete" : "urgent")
                + " actors=" + view.actors().size()
                + " projectiles=" + view.projectiles().size()
                + " hazards=" + view.hazards().size()
                + " cues=" + view.cues().size()
                + " places=" + view.places().size();
    }

    /**
     * Returns the next tick after this one whose remainder matches this entity's phase. With
     * interval 20, phase 5 and tick 103, the delta is 2 and the result is 105. At tick 105 the
     * delta is 0, so the result is a full interval later, 125.
     */
    private long nextPhase(long tick, long interval, int salt) {
        long phase = Math.floorMod(self.getUUID().hashCode() + salt, interval);
        long delta = Math.floorMod(phase - Math.floorMod(tick, interval), interval);
        return safeAdd(tick, delta == 0 ? interval : delta);
    }

    /**
     * Saturates at Long.MAX_VALUE instead of overflowing.
     */
    private static long safeAdd(long value, long amount) {
        return value > Long.MAX_VALUE - amount ? Long.MAX_VALUE : value + amount;
    }

    /**
     * True on the single tick per interval matching this entity's UUID-derived phase, so different
     * companions spread their work across ticks.
     */
    private boolean phased(long tick, long interval, int salt) {
        return Math.floorMod(tick, interval)
                == Math.floorMod(self.getUUID().hashCode() + salt, interval);
    }

    /**
     * Mutable per-decision state. A new instance is created for each activated decision and
     * dropped when it stops.
     */
    abstract static sealed class Activity permits IdleActivity, MoveActivity, FightActivity,
            UseActivity, ProtectActivity, CollectActivity, TeleportActivity {
        final BehaviorModel.Decision decision;
        int age;
        Activity(BehaviorModel.Decision decision) { this.decision = decision; }

        /**
         * Maps each intent type to its activity kind and throws on any intent it does not list.
         */
        static Activity from(BehaviorModel.Decision decision) {
            var intent = decision.intent();
            if (intent instanceof BehaviorModel.Idle) return new IdleActivity(decision);
            if (intent instanceof BehaviorModel.Follow || intent instanceof BehaviorModel.MoveTo)
                return new MoveActivity(decision);
            if (intent instanceof BehaviorModel.Engage) return new FightActivity(decision);
            if (intent instanceof BehaviorModel.UseResource || intent instanceof BehaviorModel.ThrowResource
                    || intent instanceof BehaviorModel.AidOwner || intent instanceof BehaviorModel.EquipResource)
                return new UseActivity(decision);
            if (intent instanceof BehaviorModel.Protect || intent instanceof BehaviorModel.Defend)
                return new ProtectActivity(decision);
            if (intent instanceof BehaviorModel.CollectResource) return new CollectActivity(decision);
            if (intent instanceof BehaviorModel.TeleportToOwner) return new TeleportActivity(decision);
            throw new IllegalArgumentException("unsupported intent " + intent);
        }
    }
    static final class IdleActivity extends Activity { IdleActivity(BehaviorModel.Decision d) { super(d); } }
    static final class MoveActivity extends Activity { MoveActivity(BehaviorModel.Decision d) { super(d); } }
    /**
     * This class reads projectileId to tell melee from projectile fights and moves projectilePhase
     * and projectileHitConfirmed on impact and return.
     */
    static final class FightActivity extends Activity {
        long drawStartedTick = -1L;
        boolean weaponEquipped;
        @Nullable UUID projectileId;
        ProjectilePhase projectilePhase = ProjectilePhase.NONE;
        boolean projectileHitConfirmed;
        boolean jumpStarted;
        boolean airborneSeen;
        int jumpStartedAge;
        int obstructedTicks;
        int windowFailures;
        int orientationTicks;
        FightActivity(BehaviorModel.Decision d) { super(d); }
    }
    /**
     * phase is set to COMPLETED or INTERRUPTED here by item-use callbacks.
     */
    static final class UseActivity extends Activity {
        UsePhase phase = UsePhase.NEW;
        int deliveredAge = -1;
        float ownerEffectiveHealthBefore = Float.NaN;
        UseActivity(BehaviorModel.Decision d) { super(d); }
    }
    /**
     * intercepted is set when the protect target's damage hits or is blocked by the companion.
     * ownerDamaged is set when that target hurts the owner during a Protect intent.
     */
    static final class ProtectActivity extends Activity {
        boolean intercepted;
        boolean ownerDamaged;
        ProtectActivity(BehaviorModel.Decision d) { super(d); }
    }
    static final class CollectActivity extends Activity { CollectActivity(BehaviorModel.Decision d) { super(d); } }
    static final class TeleportActivity extends Activity { TeleportActivity(BehaviorModel.Decision d) { super(d); } }

    /**
     * In this class, FLYING becomes HIT or MISSED on impact, and any phase becomes RETURNED when a
     * matching trident comes back.
     */
    enum ProjectilePhase { NONE, FLYING, HIT, MISSED, RETURNING, RETURNED }
    enum UsePhase { NEW, USING, DELIVERED, COMPLETED, INTERRUPTED }
}
