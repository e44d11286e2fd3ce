/*
 * Chooses one action intent per tick for an agent that serves an owner, using a WorldView
 * snapshot, the report on the previous action, and memory kept between calls. Each decide call
 * first applies the reported ActionResult to failure, combat and aid-cooldown memory. It then
 * expires and refreshes the remembered actors, cues and safe place, and runs a fixed priority
 * cascade: hazards, projectiles, owner reunion and protection, self recovery, threats, cues,
 * maintenance and rest. Last, it commits the chosen candidate or keeps the current decision.
 * Failures are remembered per intent with cooldowns that grow on repeats, and repeated or
 * alternating failures suppress whole intent shapes, so blocked options fall through to later
 * steps. Public methods synchronize on the instance, and a tick lower than the last processed one
 * clears all memory.
 */
package talnetor.tinymemod.mind;

import talnetor.tinymemod.mind.BehaviorModel.*;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/** Deterministic, engine-neutral policy core. */
public final class CompanionMind {
    /**
     * Size caps for the insertion-ordered memories. Once a map grows past its cap, trimOldest
     * removes entries from the front of its order. Actors are removed and reinserted on each
     * sighting, so the front holds the least recently seen.
     */
    private static final int MAX_REMEMBERED_ACTORS = 48;
    private static final int MAX_REMEMBERED_CUES = 16;
    private static final int MAX_FAILURES = 24;
    /**
     * Also caps the recentActions deque in commit, so both deques keep only their newest twelve
     * events.
     */
    private static final int MAX_RECENT_FAILURES = 12;
    /**
     * Window for repetition checks. A failure entry whose cooldown has passed is dropped once its
     * last failure is older than this. The window also bounds the spacing of repeated and
     * alternating failures and how recent a failed follow or hazard escape must be to count.
     */
    private static final long REPETITION_MEMORY_TICKS = 80L;
    /**
     * How long noteFailurePattern suppresses a structural intent key after it detects a repeat or
     * an oscillation.
     */
    private static final long REPETITION_SUPPRESSION_TICKS = 36L;
    /**
     * Bounds for how long an unseen actor is remembered; actorMemoryTicks places the value between
     * them according to patience.
     */
    private static final long MIN_ACTOR_MEMORY_TICKS = 20L;
    private static final long MAX_ACTOR_MEMORY_TICKS = 80L;
    private static final long CUE_MEMORY_TICKS = 60L;
    /**
     * How long a TARGETING_SELF or TARGETING_OWNER trait is carried forward after the view last
     * reported it.
     */
    private static final long TARGETING_MEMORY_TICKS = 20L;
    /**
     * Longer carry-over for OWNER_ATTACKED, so an actor that hit the owner stays owner-linked for
     * 100 ticks after the last report.
     */
    private static final long OWNER_ATTACK_MEMORY_TICKS = 100L;
    /**
     * A remembered safe place expires after this many ticks, or sooner when the agent changes
     * dimension.
     */
    private static final long SAFE_PLACE_MEMORY_TICKS = 200L;
    /**
     * Combat memory for a target is dropped once its last event is older than this. A new failure
     * only extends the failure streaks when it falls inside this window.
     */
    private static final long COMBAT_MEMORY_TICKS = 160L;
    private static final int MAX_COMBAT_MEMORY = 24;
    /**
     * Follow band in blocks. choose compares the squared owner distance against the squares of
     * these bounds, 4 and 16.
     */
    private static final double FOLLOW_MIN_DISTANCE = 2.0;
    private static final double FOLLOW_MAX_DISTANCE = 4.0;
    /**
     * Squared thresholds are compared directly with distanceSquared, which avoids square roots.
     * This one is 64, so cohesion correction starts beyond 8 blocks.
     */
    private static final double OWNER_COHESION_CORRECTION_DISTANCE_SQ = 8.0 * 8.0;
    /**
     * Radius within which a threat that endangers the agent counts as a direct self-defense
     * emergency.
     */
    private static final double SELF_DEFENSE_RESPONSE_DISTANCE = 16.0;
    /**
     * A resource collection in progress may continue while the owner is within 16 blocks.
     */
    private static final double LOCAL_OWNER_SERVICE_DISTANCE_SQ = 16.0 * 16.0;
    /**
     * Beyond 32 blocks the agent rejoins the owner before serving it, unless self-defense is
     * active.
     */
    private static final double OWNER_REJOIN_DISTANCE_SQ = 32.0 * 32.0;
    /**
     * A threat counts as near the owner for defense when it is within 16 blocks of the owner, the
     * same radius used for self-defense.
     */
    private static final double OWNER_DEFENSE_THREAT_DISTANCE_SQ = SELF_DEFENSE_RESPONSE_DISTANCE
            * SELF_DEFENSE_RESPONSE_DISTANCE;
    /**
     * The agent itself must be within 12 blocks of the owner to intercept anything on the owner's
     * behalf.
     */
    private static final double OWNER_DEFENSE_OUTPUT_DISTANCE_SQ = 12.0 * 12.0;
    /**
     * Same-dimension separation beyond 64 blocks starts the chronic-separation timer.
     */
    private static final double EXTREME_SEPARATION_DISTANCE_SQ = 64.0 * 64.0;
    /**
     * Separation must last this many ticks in a row before it justifies a teleport on its own.
     */
    private static final long EXTREME_SEPARATION_TICKS = 100L;
    /**
     * Score margin another weapon must exceed over the best main-hand weapon before chooseWeapon
     * switches to it.
     */
    private static final double WEAPON_SWAP_MARGIN = 0.15;
    /**
     * Shared Idle intents for the cases where no action is taken; the label tells which case
     * applied.
     */
    private static final Idle CALM_NEAR_OWNER =
            new Idle("calm-near-owner");
    private static final Idle OWNER_ABSENT =
            new Idle("owner-absent");
    private static final Idle WAIT_FOR_DAYLIGHT =
            new Idle("waiting-for-daylight");
    private static final Idle CROSS_DIMENSION_BACKOFF =
            new Idle("cross-dimension-transfer-backoff");
    /**
     * Remembered hostile actors, keyed by ID. Each sighting removes and reinserts the entry, so
     * iteration runs from least to most recently seen.
     */
    private final LinkedHashMap<EntityId, MemoryEntry> actors = new LinkedHashMap<>();
    /**
     * Recent cues keyed by cue ID. Putting an ID that is already present keeps that entry's
     * original place in the order.
     */
    private final LinkedHashMap<String, CueMemory> cues = new LinkedHashMap<>();
    /**
     * Failure memory per FailureKey. Each entry holds the attempt count and the tick until which
     * matching intents are blocked.
     */
    private final LinkedHashMap<FailureKey, FailureMemory> failures = new LinkedHashMap<>();
    /**
     * Per-target record of recent Engage outcomes. It is used to penalize weapons, to trigger
     * repositioning and to hold back jump attacks.
     */
    private final LinkedHashMap<EntityId, CombatMemory> combatMemory = new LinkedHashMap<>();
    /**
     * Tick from which an aid of a given kind may be given to an owner again. remember drops the
     * entry once that tick is reached.
     */
    private final LinkedHashMap<AidKey, Long> aidCooldowns = new LinkedHashMap<>();
    /**
     * Structural intent key mapped to the tick at which its suppression ends.
     */
    private final LinkedHashMap<String, Long> suppressedActions = new LinkedHashMap<>();
    /**
     * Structural keys of committed decisions with their ticks. actionPatternMatches uses them to
     * confirm that an alternating failure pattern matches what was actually chosen.
     */
    private final Deque<ActionEvent> recentActions = new ArrayDeque<>();
    /**
     * Structural keys of failed intents with their ticks, newest last.
     */
    private final Deque<FailureEvent> recentFailures = new ArrayDeque<>();
    /**
     * Next decision sequence number. Action reports carry it back, so reports for an older
     * decision can be ignored.
     */
    private long nextSequence;
    /**
     * Tick of the last processed view. It is -1 before the first decide call and after reset.
     */
    private long lastViewTick = -1L;
    /**
     * Decision being executed. A terminal report clears it, and commit either keeps it or replaces
     * it.
     */
    private Decision current;
    /**
     * Threat ID kept as the target across ticks, so selectStableTarget can resist switching
     * targets.
     */
    private EntityId cognitiveTarget;
    /**
     * True while the latest matching report had status IN_PROGRESS.
     */
    private boolean currentInProgress;
    /**
     * Set when an in-progress Engage reports a projectile. choose then keeps the shot going
     * instead of switching to another action.
     */
    private boolean projectileCommitment;
    /**
     * Highest progress reported for the current decision. It does not decrease until the decision
     * ends.
     */
    private double currentProgress;
    /**
     * Best safe place found by the last complete scan, stored with its dimension and tick.
     */
    private SafeMemory lastSafePlace;
    /**
     * Spot reached by a successful tactical move toward a target. It stays valid for 40 ticks
     * while the agent remains within 2.5 blocks of it.
     */
    private PositionMemory securedPosition;
    /**
     * Earliest tick at which the JUMP_HEAVY style may be chosen again.
     */
    private long nextJumpHeavyTick;
    /**
     * Tick at which extreme same-dimension separation began, or -1 when the agent is not that far
     * away.
     */
    private long extremeSeparationSince = -1L;
    /**
     * Diagnostics from the last tactical choice. The trace is reset each tick and filled only when
     * the trace system property is set.
     */
    private CandidateTrace lastCandidateTrace = CandidateTrace.EMPTY;

    /**
     * Runs one decision cycle, and the order of steps matters. The previous action's report is
     * applied first, so failures and cooldowns it causes already block the options it would retry.
     * Memory is then refreshed before choosing, and lastViewTick is updated only after a decision
     * exists. A null result is treated as no report.
     */
    public synchronized Decision decide(WorldView view, ActionResult result) {
        Objects.requireNonNull(view, "view");
        result = result == null ? ActionResult.NONE : result;
        // A tick earlier than the last processed one means time went backwards, so all memory is
        // cleared instead of being compared against future ticks. For example, if the last tick
        // was 500 and the new one is 10, memory is reset and the cycle continues as if this were
        // the first view.
        if (lastViewTick >= 0L && view.tick() < lastViewTick) {
            reset();
        }
        // The report is stamped with the new view's tick, so any cooldowns it starts count from
        // now.
        applyResult(result, view.tick());
        remember(view);
        // choose always yields a candidate; commit may still turn it into a backoff or keep the
        // current decision instead.
        Candidate selected = choose(view);
        Decision decision = commit(view, selected);
        lastViewTick = view.tick();
        return decision;
    }

    /**
     * Clears every memory and commitment. nextSequence is the one exception and keeps counting, so
     * decision numbers issued after a reset continue from where they were.
     */
    public synchronized void reset() {
        actors.clear();
        cues.clear();
        failures.clear();
        combatMemory.clear();
        aidCooldowns.clear();
        suppressedActions.clear();
        recentActions.clear();
        recentFailures.clear();
        current = null;
        cognitiveTarget = null;
        currentInProgress = false;
        projectileCommitment = false;
        currentProgress = 0.0;
        lastSafePlace = null;
        securedPosition = null;
        nextJumpHeavyTick = 0L;
        extremeSeparationSince = -1L;
        lastCandidateTrace = CandidateTrace.EMPTY;
        lastViewTick = -1L;
    }

    /**
     * Returns the trace recorded by the last choose call. It is EMPTY unless that cycle reached
     * chooseTacticalThreatOption with tracing enabled.
     */
    public synchronized CandidateTrace candidateTrace() {
        return lastCandidateTrace;
    }

    /**
     * Snapshot of memory sizes and the current decision. The goal reads REST when no decision is
     * active.
     */
    public synchronized StateView state() {
        return new StateView(current == null ? Goal.REST : current.goal(),
                Optional.ofNullable(cognitiveTarget), actors.size(), cues.size(), failures.size(),
                Optional.ofNullable(lastSafePlace).map(SafeMemory::place), Optional.ofNullable(current),
                currentProgress);
    }

    /**
     * Applies an action report to memory. Reports that are absent, arrive with no active decision,
     * or carry another decision's sequence are ignored. Non-terminal reports only update progress
     * and the commitment flags. Terminal reports update combat, failure and cooldown memory and
     * then end the current decision, so the next commit creates a new one.
     */
    private void applyResult(ActionResult result, long now) {
        if (!result.present() || current == null || result.decisionSequence() != current.sequence()) {
            return;
        }
        // Progress only moves upward, so a lower later report does not undo earlier progress.
        currentProgress = Math.max(currentProgress, result.progress());
        currentInProgress = result.status() == ActionStatus.IN_PROGRESS;
        // An in-progress Engage whose detail mentions a projectile locks the shot in. choose and
        // respondToThreat then keep returning the same Engage until it ends.
        if (currentInProgress && current.intent() instanceof Engage
                && result.detail().toLowerCase(Locale.ROOT).contains("projectile")) {
            projectileCommitment = true;
        }
        // Non-terminal statuses leave the decision current and skip the bookkeeping below.
        if (!result.status().terminal()) {
            return;
        }
        // Combat memory is updated for both successful and failed engagements.
        if (current.intent() instanceof Engage engage) {
            recordCombatResult(engage, result, now);
        }
        // On failure, a cooldown is recorded for this exact intent, and the recent failures are
        // checked for repeated or alternating shapes.
        if (result.status().failure()) {
            recordFailure(current.intent(), result, now);
            noteFailurePattern(current.intent(), now);
            // A failed jump attack may be retried no sooner than 30 ticks later.
            if (current.intent() instanceof Engage engage
                    && engage.style() == CombatStyle.JUMP_HEAVY) {
                nextJumpHeavyTick = safeAdd(now, 30L);
            }
            // A lost or invalid target is forgotten at once: its actor entry and combat memory are
            // removed, and it stops being the sticky target.
            if (result.status() == ActionStatus.TARGET_INVALID
                    || result.status() == ActionStatus.TARGET_LOST) {
                current.intent().target().ifPresent(actors::remove);
                if (current.intent().target().filter(id -> id.equals(cognitiveTarget)).isPresent()) {
                    cognitiveTarget = null;
                }
                current.intent().target().ifPresent(combatMemory::remove);
            }
        } else {
            // Success clears both the exact-intent failure entry and the structural suppression
            // for this intent.
            failures.remove(FailureKey.from(current.intent()));
            suppressedActions.remove(structuralKey(current.intent()));
            // A successful teleport to the owner also removes the Follow failure entry for that
            // owner, which stops the follow-unreachable fallback from firing again.
            if (current.intent() instanceof TeleportToOwner teleport) {
                failures.remove(new FailureKey("Follow", teleport.ownerId()));
            }
            // Reaching an investigation point means the lead has been checked. The focus actor is
            // forgotten. Cues are dropped when they come from the focus, or when they lie within 2
            // blocks (squared 4) of the destination.
            if (current.intent() instanceof MoveTo move
                    && move.purpose() == MovePurpose.INVESTIGATE) {
                move.focus().ifPresent(id -> {
                    actors.remove(id);
                    if (id.equals(cognitiveTarget)) {
                        cognitiveTarget = null;
                    }
                });
                cues.entrySet().removeIf(entry -> {
                    Cue cue = entry.getValue().cue();
                    return move.focus().isPresent()
                            && cue.source().filter(move.focus().orElseThrow()::equals).isPresent()
                            || cue.position().distanceSquared(move.destination()) <= 4.0;
                });
            }
            // Arriving at a tactical spot that has a focus marks the position as secured for 40
            // ticks and counts a reposition in that target's combat memory.
            if (current.intent() instanceof MoveTo move && tactical(move.purpose())
                    && move.focus().isPresent()) {
                EntityId target = move.focus().orElseThrow();
                securedPosition = new PositionMemory(target, move.destination(),
                        safeAdd(now, 40L));
                noteCombatReposition(target, now);
            }
            // Delivered aid starts a cooldown per owner and per kind, for example 100 ticks for
            // FOOD and 30 for SPLASH_HEALING.
            if (current.intent() instanceof AidOwner aid) {
                aidCooldowns.put(new AidKey(aid.ownerId(), aid.kind()),
                        safeAdd(now, aidCooldownTicks(aid.kind())));
            }
            // After a successful jump attack, the style waits 60 ticks before it can be chosen
            // again.
            if (current.intent() instanceof Engage engage
                    && engage.style() == CombatStyle.JUMP_HEAVY) {
                nextJumpHeavyTick = safeAdd(now, 60L);
            }
        }
        // Clearing current lets commit build a fresh decision, because shouldRetain refuses to
        // keep a null decision.
        current = null;
        currentInProgress = false;
        projectileCommitment = false;
        currentProgress = 0.0;
    }

    /** Removes transient travel failures after an observed path becomes usable again. */
    public synchronized void travelObstacleCleared() {
        // Drops every Follow and MoveTo failure entry, whatever its target or destination,
        // together with the structural suppressions whose keys start with these prefixes.
        failures.keySet().removeIf(key -> "Follow".equals(key.intent()) || "MoveTo".equals(key.intent()));
        suppressedActions.keySet().removeIf(key -> key.startsWith("Follow:") || key.startsWith("MoveTo:"));
    }

    /**
     * Refreshes memory from the view. It expires old entries and merges each hostile sighting with
     * what was remembered. It also stores fresh cues, records a safe place on complete scans,
     * applies the size caps, and drops the sticky target if its actor is gone.
     */
    private void remember(WorldView view) {
        // Actor memory length follows patience; for example, patience 0.5 keeps unseen actors for
        // 50 ticks.
        long actorMemory = actorMemoryTicks(view.profile());
        actors.entrySet().removeIf(
                entry -> view.tick() - entry.getValue().lastSeenTick > actorMemory);
        cues.entrySet().removeIf(
                entry -> view.tick() - entry.getValue().cue.observedTick() > CUE_MEMORY_TICKS);
        // A failure entry survives while it is still blocking or while its last failure is within
        // the repetition window. Both must lapse before the entry is removed.
        failures.entrySet().removeIf(
                entry -> entry.getValue().blockedUntilTick < view.tick()
                        && view.tick() - entry.getValue().lastFailureTick > REPETITION_MEMORY_TICKS);
        combatMemory.entrySet().removeIf(
                entry -> view.tick() - entry.getValue().lastEventTick > COMBAT_MEMORY_TICKS);
        // Suppressions and aid cooldowns end on their stored tick, inclusive.
        suppressedActions.entrySet().removeIf(entry -> view.tick() >= entry.getValue());
        recentActions.removeIf(action -> view.tick() - action.tick > REPETITION_MEMORY_TICKS);
        recentFailures.removeIf(failure -> view.tick() - failure.tick > REPETITION_MEMORY_TICKS);
        aidCooldowns.entrySet().removeIf(entry -> view.tick() >= entry.getValue());
        // The safe place is forgotten when it is stale, or when it was recorded in a different
        // dimension from the agent's current one.
        if (lastSafePlace != null
                && (view.tick() - lastSafePlace.observedTick > SAFE_PLACE_MEMORY_TICKS
                || !lastSafePlace.dimension.equals(view.self().dimension()))) {
            lastSafePlace = null;
        }
        // The secured position lapses after its deadline, or once the agent is more than 2.5
        // blocks away from it.
        if (securedPosition != null
                && (view.tick() > securedPosition.untilTick
                || view.self()
                .position()
                .distanceSquared(securedPosition.position) > 2.5 * 2.5)) {
            securedPosition = null;
        }
        for (Actor actor : view.actors()) {
            // The entry is removed before the hostility check. An actor now reported as
            // non-hostile is therefore forgotten, and a hostile one is reinserted at the end of
            // the order.
            MemoryEntry prior = actors.remove(actor.body().id());
            if (actor.hostile()) {
                // Each targeting tick is the current tick when the trait is present now. Otherwise
                // it is the remembered tick, or -1 if the trait was never seen.
                long selfTick = actor.has(ThreatTrait.TARGETING_SELF)
                        ? view.tick()
                        : prior == null ? -1L : prior.selfTargetedTick;
                long ownerTick = actor.has(ThreatTrait.TARGETING_OWNER)
                        ? view.tick()
                        : prior == null ? -1L : prior.ownerTargetedTick;
                long attackTick = actor.has(ThreatTrait.OWNER_ATTACKED)
                        ? view.tick()
                        : prior == null ? -1L : prior.ownerAttackedTick;
                // Traits are rebuilt from the current ones plus any remembered targeting traits
                // still inside their memory windows. For example, TARGETING_SELF last seen at tick
                // 100 is still added at tick 120, but not at tick 121.
                EnumSet<ThreatTrait> traits = EnumSet.noneOf(ThreatTrait.class);
                traits.addAll(actor.traits());
                if (selfTick >= 0L && view.tick() - selfTick <= TARGETING_MEMORY_TICKS) {
                    traits.add(ThreatTrait.TARGETING_SELF);
                }
                if (ownerTick >= 0L && view.tick() - ownerTick <= TARGETING_MEMORY_TICKS) {
                    traits.add(ThreatTrait.TARGETING_OWNER);
                }
                if (attackTick >= 0L
                        && view.tick() - attackTick <= OWNER_ATTACK_MEMORY_TICKS) {
                    traits.add(ThreatTrait.OWNER_ATTACKED);
                }
                // The stored actor carries the merged traits; every other field comes from this
                // sighting.
                Actor normalized = new Actor(actor.body(), actor.relation(),
                        actor.estimatedHitDamageRatio(), actor.attackRange(), actor.visible(),
                        actor.reachable(), traits);
                // The previous sighting's position, tick and velocity, and the agent's position at
                // that time, are kept so interpret can compute the distance trend and detect
                // reversals.
                actors.put(actor.body().id(), new MemoryEntry(normalized, view.tick(), selfTick,
                        ownerTick, attackTick,
                        prior == null ? null : prior.actor.body().position(),
                        prior == null ? -1L : prior.lastSeenTick,
                        prior == null ? null : prior.actor.body().velocity(),
                        prior == null ? null : prior.observedSelfPosition,
                        view.self().position()));
            }
        }
        // A cue is stored only if it is not from a future tick and is no more than 60 ticks old.
        for (Cue cue : view.cues()) {
            if (cue.observedTick() <= view.tick()
                    && view.tick() - cue.observedTick() <= CUE_MEMORY_TICKS) {
                cues.put(cue.id(), new CueMemory(cue));
            }
        }
        // Only a complete scan replaces the safe place. It picks the reachable SAFE place with
        // risk at most 0.35 that has the lowest risk*8 plus squared distance, with ties going to
        // the lower ID. For example, risk 0.2 at 3 blocks scores 1.6+9 = 10.6 and beats risk 0 at
        // 4 blocks, which scores 16. If nothing matches, the old memory stays.
        if (view.completeScan()) {
            view.places()
                    .stream()
                    .filter(Place::reachable)
                    .filter(place -> place.kind() == PlaceKind.SAFE && place.risk() <= 0.35)
                    .min(Comparator
                                    .comparingDouble(
                                            (Place place) -> place.risk() * 8.0
                                                    + place.position()
                                                    .distanceSquared(view.self().position()))
                                    .thenComparing(Place::id))
                    .ifPresent(place -> lastSafePlace = new SafeMemory(place, view.self()
                            .dimension(), view.tick()));
        }
        // The size caps are applied after merging, so freshly seen actors sit at the end and
        // survive trimming first.
        trimOldest(actors, MAX_REMEMBERED_ACTORS);
        trimOldest(cues, MAX_REMEMBERED_CUES);
        trimOldest(failures, MAX_FAILURES);
        // The sticky target must still be remembered; expiry or trimming clears it.
        if (cognitiveTarget != null && !actors.containsKey(cognitiveTarget)) {
            cognitiveTarget = null;
        }
    }

    /**
     * Runs the priority cascade and returns the first candidate that applies. Order, highest
     * first: critical hazard to self, a committed projectile shot, an incoming projectile, owner
     * in another dimension, rejoining a distant owner, owner projectile interception, lethal
     * danger to the owner, owner on fire, aid for an owner in lethal danger, self-critical
     * recovery or retreat, owner cohesion, threat response, cue response, health recovery, eating
     * alongside the owner, sharing food, follow band, finishing a collection, armor, collection,
     * rest. Options blocked by failure memory usually fall through to the next step.
     */
    private Candidate choose(WorldView view) {
        // The trace is reset on every cycle, so an old combat trace is never reported.
        lastCandidateTrace = CandidateTrace.EMPTY;
        Optional<Body> ownerBody = view.owner();
        // Separation timing is updated on every cycle, even when an earlier step returns.
        trackExtremeSeparation(view, ownerBody.orElse(null));
        // Threats and the sticky target are computed before the hazard check, so cognitiveTarget
        // is updated even on cycles that answer a hazard.
        List<Threat> threats = rankedThreats(view);
        Threat target = selectStableTarget(view, threats);
        // A hazard is critical when it affects the agent and terminalHazard accepts it; the most
        // severe one is used.
        Hazard criticalHazard = view.hazards()
                .stream()
                .filter(Hazard::affectsSelf)
                .filter(this::terminalHazard)
                .max(Comparator.comparingDouble(Hazard::severity))
                .orElse(null);
        if (criticalHazard != null) {
            return surviveHazard(view, criticalHazard);
        }
        // A projectile shot in progress is finished before anything below it, including dodging
        // incoming projectiles.
        if (committedProjectileAction()) {
            Engage committed = (Engage) current.intent();
            return candidate(Goal.ENGAGE_THREAT, committed, "complete-committed-projectile",
                    0.86, false);
        }
        // Picks the incoming projectile with the highest pressure, which is its damage ratio
        // weighted by how soon it arrives.
        Projectile selfProjectile = view.projectiles()
                .stream()
                .filter(Projectile::threatensSelf)
                .max(Comparator.comparingDouble(projectile -> selfProjectilePressure(projectile)))
                .orElse(null);
        // Only pressure of 0.06 or more triggers a reaction. For example, damage 0.3 arriving in
        // 16 ticks gives 0.3*0.2 = 0.06, which just qualifies.
        if (selfProjectile != null && selfProjectilePressure(selfProjectile) >= 0.06) {
            // Blocking needs a blockable projectile and a usable shield. If that Defend is on
            // cooldown, the agent dodges instead.
            boolean shield = selfProjectile.blockable()
                    && resource(view, ResourceKind.SHIELD, Resource::usable).isPresent();
            EntityId threat = selfProjectile.id();
            if (shield) {
                Defend block = new Defend(threat, true);
                if (!blocked(block, view.tick())) {
                    return candidate(Goal.SURVIVE, block, "self-projectile-block", 0.96, true);
                }
            }
            // The dodge goes 6 blocks straight away from the projectile horizontally. When that
            // direction comes out as zero, it falls back to +x.
            Vec3 lateral = view.self()
                    .position()
                    .subtract(selfProjectile.position())
                    .normalizedHorizontal();
            if (lateral.equals(Vec3.ZERO)) {
                lateral = new Vec3(1.0, 0.0, 0.0);
            }
            return candidate(Goal.SURVIVE,
                    new MoveTo(view.self().position().add(lateral.scale(6.0)), MovePurpose.RETREAT,
                            Optional.empty(), Optional.of(threat), 1.0, 1.25),
                    "self-projectile-dodge", 0.92, true);
        }
        // An owner in another dimension triggers a cross-dimension teleport, unless the chosen
        // threat is both imminent and currently observed.
        if (ownerBody.isPresent()
                && !view.self().dimension().equals(ownerBody.orElseThrow().dimension())
                && (target == null || !target.imminent || !target.currentlyObserved)) {
            TeleportToOwner teleport = new TeleportToOwner(ownerBody.orElseThrow().id(),
                    TeleportReason.CROSS_DIMENSION_REUNION);
            if (!blocked(teleport, view.tick())) {
                return candidate(Goal.FOLLOW_OWNER, teleport, "owner-other-dimension", 0.98, true);
            }
            // While the teleport is on cooldown, the agent idles here instead of falling through
            // to local actions.
            return candidate(Goal.FOLLOW_OWNER, CROSS_DIMENSION_BACKOFF,
                    "wait-for-durable-transfer-retry", 0.90, false);
        }
        // The owner's projectile and hazard are only looked up when an owner is present.
        Projectile ownerProjectile = ownerBody.isEmpty()
                ? null
                : view.projectiles()
                .stream()
                .filter(Projectile::threatensOwner)
                .max(Comparator
                                .comparingDouble(projectile -> ownerProjectilePressure(projectile)))
                .orElse(null);
        Hazard ownerHazard = ownerBody.isEmpty()
                ? null
                : view.hazards()
                .stream()
                .filter(Hazard::affectsOwner)
                .max(Comparator.comparingDouble(Hazard::severity))
                .orElse(null);
        // Self-defense against an observed threat that endangers the agent takes precedence over
        // rejoining a distant owner.
        boolean selfDefenseActive =
                 target != null && target.selfDanger
                && target.currentlyObserved;
        // Rejoin applies when the owner is in the same dimension and more than 32 blocks away.
        if (ownerBody.isPresent()
                && view.self()
                .dimension()
                .equals(ownerBody.orElseThrow().dimension())
                && !selfDefenseActive
                && view.self()
                .distanceSquared(ownerBody.orElseThrow()) > OWNER_REJOIN_DISTANCE_SQ) {
            Body owner = ownerBody.orElseThrow();
            // Immediate owner danger means any projectile aimed at the owner, a threat endangering
            // the owner, lethal owner health, or an owner hazard of severity 0.78 or more.
            boolean immediateOwnerDanger = ownerProjectile != null
                    || target != null && target.ownerDanger
                    || ownerLethal(owner, target)
                    || ownerHazard != null && ownerHazard.severity() >= 0.78;
            boolean followFailed = followUnreachable(owner.id(), view.tick());
            boolean chronicSeparation = extremeSeparationSince >= 0L
                    && view.tick() - extremeSeparationSince
                    >= EXTREME_SEPARATION_TICKS;
            // The reason is chosen by priority: danger, then chronic separation, then unreachable.
            // The reason is part of both failure and structural keys, so each reason has its own
            // cooldown.
            TeleportReason reason = immediateOwnerDanger
                    ? TeleportReason.EMERGENCY_REUNION
                    : chronicSeparation
                    ? TeleportReason.EXTREME_SEPARATION
                    : TeleportReason.OWNER_UNREACHABLE;
            TeleportToOwner teleport = new TeleportToOwner(owner.id(), reason);
            // Teleporting needs one of the three reasons and no cooldown. Otherwise the agent
            // walks back at speed 1.35.
            if ((immediateOwnerDanger || followFailed || chronicSeparation)
                    && !blocked(teleport, view.tick())) {
                return candidate(Goal.FOLLOW_OWNER, teleport,
                        immediateOwnerDanger
                                ? "rejoin-distant-owner-danger"
                                : chronicSeparation
                                ? "prolonged-extreme-separation"
                                : "owner-unreachable",
                        immediateOwnerDanger ? 0.98 : 0.95, true);
            }
            Follow rejoin = new Follow(owner.id(), FOLLOW_MIN_DISTANCE, FOLLOW_MAX_DISTANCE, 1.35);
            // If the rejoin follow is also blocked, the cascade continues even though the owner is
            // still far away.
            if (!blocked(rejoin, view.tick())) {
                return candidate(Goal.FOLLOW_OWNER, rejoin, "rejoin-before-owner-service", 0.92,
                        immediateOwnerDanger);
            }
        }
        // Intercepts a projectile aimed at the owner when its pressure is high enough, loyalty is
        // at least 0.20, and the agent is within 12 blocks of the owner.
        if (ownerProjectile != null && ownerProjectilePressure(ownerProjectile) >= 0.06
                && view.profile().loyalty() >= 0.20 && view.owner().isPresent()
                && view.self()
                .position()
                .distanceSquared(view.owner().orElseThrow().position())
                <= OWNER_DEFENSE_OUTPUT_DISTANCE_SQ) {
            boolean shield = ownerProjectile.blockable()
                    && resource(view, ResourceKind.SHIELD, Resource::usable).isPresent();
            EntityId threat = ownerProjectile.id();
            // Teleport interception is allowed only when the projectile could take all remaining
            // owner health, for example damage 0.4 against health 0.35.
            boolean teleportAllowed =
                    ownerProjectile.ownerDamageRatio() >= ownerBody.orElseThrow().healthRatio();
            Protect intercept = new Protect(ownerBody.orElseThrow().id(), threat, shield,
                    teleportAllowed);
            if (!blocked(intercept, view.tick())) {
                return candidate(Goal.PROTECT_OWNER, intercept,
                        teleportAllowed ? "owner-projectile-lethal" : "owner-projectile", 1.0, true);
            }
        }
        // The owner is in lethal danger when its health is at or below 0.18, or when a threat
        // endangering it has a hit damage ratio at least equal to its health.
        boolean ownerLethalNow = ownerBody.isPresent() && ownerLethal(ownerBody.orElseThrow(), target);
        if (ownerLethalNow) {
            // Splash healing that is off cooldown is tried first.
            Resource emergencyAid = ownerImmediateAid(view, ownerBody.orElseThrow().id()).orElse(null);
            if (emergencyAid != null) {
                AidOwner aid = new AidOwner(ownerBody.orElseThrow().id(), emergencyAid.id(), emergencyAid.kind());
                if (!blocked(aid, view.tick())) {
                    return candidate(Goal.PROTECT_OWNER, aid, "owner-critical-aid", 0.98, true);
                }
            }
            // Next comes a Protect against the chosen threat, which needs the owner-defense window
            // and loyalty of at least 0.35.
            if (target != null && ownerDefenseWindow(view, target) && view.profile().loyalty() >= 0.35) {
                // Explosive threats never get a shield-preferred interception. Whether the
                // interception is terminal depends on sacrificeReady.
                boolean shield = !target.actor.has(ThreatTrait.EXPLOSIVE)
                        && resource(view, ResourceKind.SHIELD, Resource::usable).isPresent();
                Protect intercept = new Protect(ownerBody.orElseThrow().id(), target.id, shield,
                        sacrificeReady(view));
                if (!blocked(intercept, view.tick())) {
                    return candidate(Goal.PROTECT_OWNER, intercept, "owner-next-hit-lethal", 0.98, true);
                }
            }
        }
        // The owner counts as on fire when it is burning, in lava, or affected by a fire or lava
        // hazard, unless it is fire resistant.
        boolean ownerOnFire = ownerBody.isPresent()
                && (ownerBody.orElseThrow().has(Condition.BURNING)
                        || ownerBody.orElseThrow().has(Condition.IN_LAVA)
                        || ownerHazard != null && (ownerHazard.kind() == HazardKind.FIRE
                                || ownerHazard.kind() == HazardKind.LAVA))
                && !ownerBody.orElseThrow().has(Condition.FIRE_RESISTANT);
        if (ownerOnFire) {
            Resource fireAid = resource(view, ResourceKind.SPLASH_FIRE_RESISTANCE, Resource::usable)
                    .orElse(null);
            if (fireAid != null && aidReady(ownerBody.orElseThrow().id(), fireAid.kind(), view.tick())) {
                AidOwner aid = new AidOwner(ownerBody.orElseThrow().id(), fireAid.id(), fireAid.kind());
                if (!blocked(aid, view.tick())) {
                    return candidate(Goal.PROTECT_OWNER, aid, "owner-fire-hazard-aid", 0.94, true);
                }
            }
        }
        // When the owner is in lethal danger but no threat is imminent, a golden apple, totem or
        // food is delivered, in that order, at lower confidence.
        if (ownerLethalNow && (target == null || !target.imminent)) {
            Resource ownerAid = ownerDeliveryAid(view, ownerBody.orElseThrow().id()).orElse(null);
            if (ownerAid != null) {
                AidOwner aid = new AidOwner(ownerBody.orElseThrow().id(), ownerAid.id(), ownerAid.kind());
                if (!blocked(aid, view.tick())) {
                    return candidate(Goal.PROTECT_OWNER, aid, "owner-low-delivery", 0.72, false);
                }
            }
        }
        // The agent is self-critical when its health is at or below 0.25, or when the chosen
        // threat endangers it and one hit could take all remaining health.
        boolean selfCritical = view.self().healthRatio() <= 0.25
                || target != null && target.selfDanger && target.damageRatio >= view.self().healthRatio();
        if (selfCritical) {
            // With no imminent threat, any emergency recovery item may be used. With one, only a
            // totem that is not in the off hand is considered.
            boolean dangerSafe = target == null || !target.imminent;
            Resource criticalResource = dangerSafe ? selfRecovery(view, true).orElse(null)
                    : resourceForUse(view, ResourceKind.TOTEM).orElse(null);
            if (criticalResource != null) {
                UseResource emergency = new UseResource(criticalResource.id(), criticalResource.kind());
                if (!blocked(emergency, view.tick())) {
                    return candidate(Goal.RECOVER_SELF, emergency, "self-critical-resource", 0.97, true);
                }
            }
            // Without a usable item the agent retreats from the threat. With no threat, the
            // cascade continues.
            if (target != null) {
                return retreat(view, target, "self-critical-retreat", true);
            }
        }
        // Staying within 8 blocks of the owner comes before attacking, unless owner defense or
        // self-defense is urgent.
        Candidate ownerService = ownerCohesionBeforeOffense(view, target);
        if (ownerService != null) {
            return ownerService;
        }
        // respondToThreat may return null, for example for an owner threat outside the defense
        // window, which lets cues and maintenance run.
        if (target != null) {
            Candidate threatResponse = respondToThreat(view, target);
            if (threatResponse != null) {
                return threatResponse;
            }
        }
        Candidate cueResponse = respondToCue(view);
        if (cueResponse != null) {
            return cueResponse;
        }
        // Routine recovery below the profile's recovery target, preferring food over stronger
        // items.
        if (view.self().healthRatio() < recoveryTarget(view.profile())) {
            Resource recovery = selfRecovery(view, false).orElse(null);
            if (recovery != null) {
                UseResource rest = new UseResource(recovery.id(), recovery.kind());
                if (!blocked(rest, view.tick())) {
                    return candidate(Goal.RECOVER_SELF, rest, "safe-health-recovery", 0.82, false);
                }
            }
        }
        // When the owner is eating, the agent eats too if its health is below the recovery target
        // plus 0.15, capped at 0.88.
        if (ownerBody.isPresent() && ownerBody.orElseThrow().has(Condition.EATING)
                && view.self().healthRatio()
                < Math.min(0.88, recoveryTarget(view.profile()) + 0.15)) {
            Resource food = resource(view, ResourceKind.FOOD, Resource::usable).orElse(null);
            if (food != null) {
                UseResource rest = new UseResource(food.id(), food.kind());
                if (!blocked(rest, view.tick())) {
                    return candidate(Goal.RECOVER_SELF, rest, "mimic-owner-eating-with-real-recovery",
                            0.70, false);
                }
            }
        }
        // A hungry owner gets food once the food aid cooldown for that owner has passed.
        if (ownerBody.isPresent() && ownerBody.orElseThrow().has(Condition.HUNGRY)) {
            Resource food = resource(view, ResourceKind.FOOD, Resource::usable).orElse(null);
            if (food != null
                    && aidReady(ownerBody.orElseThrow().id(), food.kind(), view.tick())) {
                AidOwner aid = new AidOwner(ownerBody.orElseThrow().id(), food.id(), food.kind());
                if (!blocked(aid, view.tick())) {
                    return candidate(Goal.PROTECT_OWNER, aid, "share-food-with-owner", 0.72, false);
                }
            }
        }
        if (ownerBody.isPresent()) {
            Body owner = ownerBody.orElseThrow();
            double ownerDistance = view.self().distanceSquared(owner);
            // A collection in progress while the owner is within 16 blocks is not interrupted by
            // the follow band below.
            boolean collectingWithinService = currentInProgress
                    && current != null
                    && current.intent() instanceof CollectResource
                    && ownerDistance <= LOCAL_OWNER_SERVICE_DISTANCE_SQ;
            TeleportToOwner fallbackTeleport = new TeleportToOwner(owner.id(),
                    TeleportReason.OWNER_UNREACHABLE);
            boolean fallbackTeleportBlocked = blocked(fallbackTeleport, view.tick());
            // A recent unreachable follow switches to a teleport when the teleport is not cooling
            // down.
            if (followUnreachable(owner.id(), view.tick()) && !fallbackTeleportBlocked) {
                return candidate(Goal.FOLLOW_OWNER, fallbackTeleport, "owner-unreachable", 0.95, true);
            }
            boolean followInProgress = currentInProgress
                    && current != null
                    && current.intent() instanceof Follow followIntent
                    && followIntent.ownerId().equals(owner.id())
                    && ownerDistance > FOLLOW_MIN_DISTANCE * FOLLOW_MIN_DISTANCE;
            // Follow is issued when the agent is closer than 2 blocks, farther than 4, still more
            // than 2 blocks away while a follow is active, or more than 1 block away from an
            // occluded owner.
            if (!collectingWithinService
                    && (ownerDistance < FOLLOW_MIN_DISTANCE * FOLLOW_MIN_DISTANCE
                    || ownerDistance > FOLLOW_MAX_DISTANCE * FOLLOW_MAX_DISTANCE
                    || followInProgress
                    || owner.has(Condition.OCCLUDED)
                    && ownerDistance > 1.0)) {
                // Speed rises to 1.35 beyond 16 blocks. This Follow is not checked against failure
                // memory here; if it is blocked, commit turns it into an intent-backoff idle.
                double speed = ownerDistance > 16.0 * 16.0 ? 1.35 : 1.05;
                return candidate(Goal.FOLLOW_OWNER,
                        new Follow(owner.id(), FOLLOW_MIN_DISTANCE, FOLLOW_MAX_DISTANCE, speed),
                        "restore-owner-cohesion", 0.88, false);
            }
        }
        // A collection already admitted keeps running once the higher-priority checks have passed.
        if (currentInProgress && current != null
                && current.intent() instanceof CollectResource active) {
            return candidate(Goal.RECOVER_RESOURCE, active, "complete-admitted-resource-collection",
                    0.72, false);
        }
        // A stored armor piece that improves a worn slot is equipped before world resources are
        // collected.
        Resource armorOption = armorUpgrade(view).orElse(null);
        if (armorOption != null) {
            EquipResource equip = new EquipResource(armorOption.id(), armorOption.kind());
            if (!blocked(equip, view.tick())) {
                return candidate(Goal.RECOVER_RESOURCE, equip,
                        "equip-armor-upgrade", 0.66, false);
            }
        }
        // Collects the nearest world resource that is usable, has a position, is recoverable, is
        // worth having, and is not on cooldown.
        Resource collectible = view.resources()
                .stream()
                .filter(resource -> resource.location() == ResourceLocation.WORLD)
                .filter(Resource::usable)
                .filter(resource -> resource.position().isPresent())
                .filter(resource -> resource.kind().recoverable())
                .filter(resource -> worthCollecting(view, resource))
                .filter(resource -> !blocked(new CollectResource(resource.id(),
                        resource.position().orElseThrow()), view.tick()))
                .min(Comparator.comparingDouble(resource -> resource.position()
                        .orElseThrow()
                        .distanceSquared(view.self().position())))
                .orElse(null);
        if (collectible != null) {
            return candidate(Goal.RECOVER_RESOURCE,
                    new CollectResource(collectible.id(),
                            collectible.position().orElseThrow()),
                    "safe-resource-recovery", 0.68, false);
        }
        // With no other need, the agent idles; the label records whether an owner is present.
        return candidate(Goal.REST, ownerBody.isPresent() ? CALM_NEAR_OWNER : OWNER_ABSENT,
                "no-higher-priority-need", 0.75, false);
    }

    /**
     * Responds to a critical hazard. Order: fire resistance for fire or lava; an emergency
     * teleport for a severe fall or void; a teleport after a recently failed escape move; the best
     * unblocked safe or cover place; a teleport for severity 0.90 or more; then eight directions 6
     * blocks out. Every path returns a candidate.
     */
    private Candidate surviveHazard(WorldView view, Hazard hazard) {
        // The most recent remembered failure of any ESCAPE_HAZARD move. Its attempt count rotates
        // the starting fallback direction.
        FailureMemory movementFailure = latestMoveFailure(MovePurpose.ESCAPE_HAZARD);
        TeleportToOwner emergencyTeleport = view.owner().isEmpty()
                ? null
                : new TeleportToOwner(view.owner().orElseThrow().id(),
                TeleportReason.EMERGENCY_ESCAPE);
        // The emergency teleport is usable only with an owner present and no active cooldown;
        // whenever this flag is true, emergencyTeleport is non-null.
        boolean ownerTeleportAvailable = view.owner().isPresent()
                && !blocked(Objects.requireNonNull(emergencyTeleport), view.tick());
        if ((hazard.kind() == HazardKind.FIRE || hazard.kind() == HazardKind.LAVA)
                && !view.self().has(Condition.FIRE_RESISTANT)) {
            Resource resistance = resource(view, ResourceKind.FIRE_RESISTANCE, Resource::usable)
                    .orElse(null);
            if (resistance != null) {
                UseResource use = new UseResource(resistance.id(), resistance.kind());
                if (!blocked(use, view.tick())) {
                    return candidate(Goal.SURVIVE, use, "survive-fire-with-resistance", 1.0, true);
                }
            }
        }
        if (ownerTeleportAvailable
                && (hazard.kind() == HazardKind.VOID || hazard.kind() == HazardKind.FALL)
                && hazard.severity() >= 0.78) {
            return candidate(Goal.SURVIVE, Objects.requireNonNull(emergencyTeleport),
                    "terminal-fall-or-void", 1.0, true);
        }
        // If an escape move failed within the repetition window, the agent teleports instead of
        // trying another route.
        if (ownerTeleportAvailable && movementFailure != null
                && movementFailure.lastStatus.failure()
                && view.tick() - movementFailure.lastFailureTick <= REPETITION_MEMORY_TICKS) {
            return candidate(Goal.SURVIVE, Objects.requireNonNull(emergencyTeleport),
                    "hazard-escape-failed", 1.0, true);
        }
        // Places are ranked by squared distance to the hazard plus risk*64.
        List<Place> escapes = rankedPlaces(view,
                candidate -> candidate.kind() == PlaceKind.SAFE
                        || candidate.kind() == PlaceKind.COVER,
                hazard.position());
        // When the hazard sits exactly at the agent's position, the ranking is used as is.
        // Otherwise it is reversed, so places farther from the hazard are tried first.
        for (Place place : hazard.position().equals(view.self().position()) ? escapes : escapes.reversed()) {
            MoveTo escape = new MoveTo(place.position(), MovePurpose.ESCAPE_HAZARD,
                    Optional.empty(), Optional.empty(), 0.8, 1.35);
            if (!blocked(escape, view.tick())) {
                return candidate(Goal.SURVIVE, escape,
                        "escape-" + hazard.kind().name().toLowerCase(), 1.0, true);
            }
        }
        if (ownerTeleportAvailable && hazard.severity() >= 0.90) {
            return candidate(Goal.SURVIVE, Objects.requireNonNull(emergencyTeleport),
                    "fatal-hazard-no-route", 1.0, true);
        }
        Vec3 outward =
                view.self()
                        .position()
                        .subtract(hazard.position())
                        .normalizedHorizontal();
        if (outward.equals(Vec3.ZERO)) {
            outward = new Vec3(1.0, 0.0, 0.0);
        }
        // The attempt count offsets the first direction tried; for example, 2 attempts start 90
        // degrees from the outward direction.
        int offset = movementFailure == null ? 0 : movementFailure.attempts;
        MoveTo fallback = null;
        for (int index = 0; index < 8; index++) {
            Vec3 direction = rotate(outward, (offset + index) * Math.PI / 4.0);
            MoveTo candidate = new MoveTo(view.self().position().add(direction.scale(6.0)),
                    MovePurpose.ESCAPE_HAZARD, Optional.empty(), Optional.empty(), 0.8, 1.35);
            // The first direction is kept as a fallback, so a candidate is still returned when all
            // eight are blocked; commit then handles it as an emergency.
            if (fallback == null) {
                fallback = candidate;
            }
            if (!blocked(candidate, view.tick())) {
                return candidate(Goal.SURVIVE, candidate, "escape-hazard-vector", 0.90, true);
            }
        }
        return candidate(Goal.SURVIVE, Objects.requireNonNull(fallback),
                "all-escape-vectors-cooling-down", 0.75, true);
    }

    /**
     * Starts the separation timer on the first tick beyond 64 blocks in the same dimension and
     * resets it as soon as the condition fails, so the 100 ticks must be continuous.
     */
    private void trackExtremeSeparation(WorldView view, Body owner) {
        boolean extreme = owner != null
                && view.self().dimension().equals(owner.dimension())
                && view.self().distanceSquared(owner) > EXTREME_SEPARATION_DISTANCE_SQ;
        if (!extreme) {
            extremeSeparationSince = -1L;
        } else if (extremeSeparationSince < 0L) {
            extremeSeparationSince = view.tick();
        }
    }

    /**
     * Returns a follow toward the owner when the agent is more than 8 blocks away in the same
     * dimension. It returns null when owner defense or a self-defense emergency applies, or when a
     * projectile shot is committed. A recent unreachable follow becomes a teleport. A blocked
     * follow yields an idle backoff rather than null, which ends the cascade, so the agent does
     * not attack while the follow cools down.
     */
    private Candidate ownerCohesionBeforeOffense(WorldView view, Threat target) {
        if (view.owner().isEmpty()) {
            return null;
        }
        Body owner = view.owner().orElseThrow();
        if (!view.self().dimension().equals(owner.dimension())) {
            return null;
        }
        if (view.self().distanceSquared(owner) <= OWNER_COHESION_CORRECTION_DISTANCE_SQ) {
            return null;
        }
        if (target != null
                && (ownerDefenseWindow(view, target)
                || selfDefenseEmergency(view, target))) {
            return null;
        }
        if (committedProjectileAction()) {
            return null;
        }
        TeleportToOwner fallbackTeleport = new TeleportToOwner(owner.id(),
                TeleportReason.OWNER_UNREACHABLE);
        if (followUnreachable(owner.id(), view.tick()) && !blocked(fallbackTeleport, view.tick())) {
            return candidate(Goal.FOLLOW_OWNER, fallbackTeleport, "owner-cohesion-follow-failed",
                    0.95, true);
        }
        Follow follow = new Follow(owner.id(), FOLLOW_MIN_DISTANCE, FOLLOW_MAX_DISTANCE, 1.20);
        if (!blocked(follow, view.tick())) {
            return candidate(Goal.FOLLOW_OWNER, follow,
                    target == null
                            ? "stay-close-to-owner"
                            : "owner-cohesion-before-offense", 0.91, false);
        }
        return candidate(Goal.REST, new Idle("owner-cohesion-backoff"),
                "follow-backoff-protects-owner-cohesion", 0.62, false);
    }

    /**
     * True when the chosen threat endangers the owner, and both the agent and the threat are in
     * the owner's dimension. The agent must also be within 12 blocks of the owner, and the threat
     * within 16.
     */
    private boolean ownerDefenseWindow(WorldView view, Threat target) {
        if (target == null || !target.ownerDanger || view.owner().isEmpty()) {
            return false;
        }
        Body owner = view.owner().orElseThrow();
        return view.self().dimension().equals(owner.dimension())
                && target.actor.body().dimension().equals(owner.dimension())
                && view.self().position().distanceSquared(owner.position())
                <= OWNER_DEFENSE_OUTPUT_DISTANCE_SQ
                && target.actor.body().position().distanceSquared(owner.position())
                <= OWNER_DEFENSE_THREAT_DISTANCE_SQ;
    }

    private boolean selfDefenseEmergency(WorldView view, Threat target) {
        return target != null && selfDefenseEmergency(view, target.actor, target.selfDanger);
    }

    /**
     * Applies only when the threat endangers the agent and is within 16 blocks; dimension is not
     * compared.
     */
    private boolean selfDefenseEmergency(WorldView view, Actor actor, boolean selfDanger) {
        if (!selfDanger) {
            return false;
        }
        double radius = SELF_DEFENSE_RESPONSE_DISTANCE;
        return view.self().position().distanceSquared(actor.body().position())
                <= radius * radius;
    }

    /**
     * Builds the response to the chosen threat. Early exits come first: an owner threat out of
     * reach, a committed shot, investigating an unseen threat, dodges, interception, waiting for
     * daylight, a shield guard, retreat when outmatched, and preparation items for a non-imminent
     * threat. Otherwise it picks weapon, style, range and plan and passes the resulting Engage to
     * chooseTacticalThreatOption. A null return lets choose continue.
     */
    private Candidate respondToThreat(WorldView view, Threat target) {
        Actor threat = target.actor;
        Situation situation = interpret(view, target);
        double distance = situation.distance;
        boolean explosive = threat.has(ThreatTrait.EXPLOSIVE);
        boolean charger = threat.has(ThreatTrait.CHARGER);
        boolean directSelfDefense = selfDefenseEmergency(view, threat, target.selfDanger);
        // Owner threats the agent cannot defend against from where it stands are left to the
        // cohesion and rejoin steps, unless they are also a direct self-defense case.
        if (target.ownerDanger && !ownerDefenseWindow(view, target)
                && !directSelfDefense) {
            return null;
        }
        if (committedProjectile(target.id)) {
            Engage committed = (Engage) current.intent();
            return candidate(Goal.ENGAGE_THREAT, committed, "complete-committed-projectile",
                    0.86, false);
        }
        // A threat not observed this tick after a complete scan, or one neither visible nor
        // reachable, is investigated at its last known position. If that move is blocked, null
        // hands control back to choose.
        if (!target.currentlyObserved && view.completeScan()
                || !threat.visible() && !threat.reachable()) {
            MoveTo investigate = new MoveTo(threat.body().position(), MovePurpose.INVESTIGATE,
                    Optional.of(threat.body().id()), Optional.empty(), 2.0, 1.0);
            return blocked(investigate, view.tick())
                    ? null
                    : candidate(Goal.ENGAGE_THREAT, investigate, "investigate-last-known-threat",
                            0.67, false);
        }
        // Dodges an imminent explosive within 8 blocks that endangers the agent, or an imminent
        // charger within 6 blocks.
        if (((explosive && distance < 8.0 && target.selfDanger) || charger && distance < 6.0)
                && target.imminent) {
            return retreat(view, target, explosive ? "dodge-explosive" : "dodge-charge", true);
        }
        // Interposes for the owner when loyalty plus temper reaches 0.75, and either the hit is at
        // least 65% of owner health or loyalty is at least 0.70. Terminal interception also needs
        // the hit to at least equal owner health.
        if (target.ownerDanger && view.owner().isPresent() && !explosive
                && view.profile().loyalty() + view.profile().temper() >= 0.75) {
            boolean shield = !threat.has(ThreatTrait.EXPLOSIVE)
                    && resource(view, ResourceKind.SHIELD, Resource::usable).isPresent();
            if (target.damageRatio
                            >= view.owner().orElseThrow().healthRatio() * 0.65
                    || view.profile().loyalty() >= 0.70) {
                Protect intercept = new Protect(view.owner().orElseThrow().id(), target.id, shield,
                        target.damageRatio >= view.owner().orElseThrow().healthRatio());
                if (!blocked(intercept, view.tick())) {
                    return candidate(Goal.PROTECT_OWNER, intercept, "interpose-owner-threat", 0.94,
                            target.imminent);
                }
            }
        }
        // At night, a patient agent waits out a threat that burns in sunlight, as long as it is
        // not imminent.
        if (!view.daylight() && threat.has(ThreatTrait.BURNS_IN_SUN) && !target.imminent && view.profile().patience() >= 0.55) {
            return candidate(Goal.SURVIVE, WAIT_FOR_DAYLIGHT, "sunlight-will-weaken-threat", 0.72, false);
        }
        double skill = view.profile().skill();
        double boldness = view.profile().boldness();
        double discipline = view.profile().discipline();
        double loyalty = view.profile().loyalty();
        // Courage blends profile traits. For example, boldness 0.6, discipline 0.5, skill 0.4 and
        // loyalty 0.5 give 0.27+0.125+0.08+0.05 = 0.525.
        double courage = 0.45 * boldness + 0.25 * discipline + 0.20 * skill + 0.10 * loyalty;
        // Danger combines hit size, threat score and low health. For example, damage 0.4, score 10
        // and health 0.6 give 0.22+0.5 = 0.72.
        double dangerLevel = target.damageRatio * 0.55
                + target.score / 20.0
                + (view.self().healthRatio() < 0.50 ? 0.25 : 0.0);
        boolean shield = !explosive && target.imminent && view.profile().discipline() >= 0.45
                && resource(view, ResourceKind.SHIELD, Resource::usable).isPresent();
        // The shield goes up when danger is at least courage minus 0.05; with the numbers above,
        // 0.72 is at least 0.475, so a ready shield would guard.
        if (shield && dangerLevel >= courage - 0.05) {
            return candidate(Goal.SURVIVE, new Defend(target.id, true), "guard-dangerous-approach", 0.88, false);
        }
        // Retreat when danger exceeds courage by more than 0.25, unless the threat is a direct
        // self-defense case.
        if (!directSelfDefense && dangerLevel > courage + 0.25) {
            return retreat(view, target, "losing-engagement", false);
        }
        // Preparation steps run only while the threat is not imminent.
        if (!target.imminent) {
            if (view.owner().isPresent()
                    && (target.ownerDanger
                    || view.owner().orElseThrow().has(Condition.IN_COMBAT))) {
                Body owner = view.owner().orElseThrow();
                // A strength splash is offered first, a speed splash only if the owner is already
                // strengthened, and nothing if the owner has both effects. An active aid cooldown
                // cancels the offer.
                Resource offensiveSupport = !owner.has(Condition.STRENGTHENED)
                        ? resource(view, ResourceKind.SPLASH_STRENGTH, Resource::usable).orElse(null)
                        : !owner.has(Condition.HASTENED)
                        ? resource(view, ResourceKind.SPLASH_SPEED, Resource::usable).orElse(null)
                        : null;
                if (offensiveSupport != null
                        && !aidReady(owner.id(), offensiveSupport.kind(), view.tick())) {
                    offensiveSupport = null;
                }
                if (offensiveSupport != null) {
                    AidOwner intent = new AidOwner(owner.id(), offensiveSupport.id(), offensiveSupport.kind());
                    if (!blocked(intent, view.tick())) {
                        return candidate(Goal.PROTECT_OWNER, intent, "prepare-owner-buff",
                                0.79, false);
                    }
                }
            }
            if (threat.has(ThreatTrait.FIERY)
                    && !view.self().has(Condition.FIRE_RESISTANT)) {
                Resource fire = resource(view, ResourceKind.FIRE_RESISTANCE, Resource::usable)
                        .orElse(null);
                if (fire != null) {
                    UseResource use = new UseResource(fire.id(), fire.kind());
                    if (!blocked(use, view.tick())) {
                        return candidate(Goal.RECOVER_SELF, use, "prepare-fire-resistance",
                                0.84, false);
                    }
                }
            }
            // Offensive splashes are skipped against undead threats, and harming is preferred over
            // poison.
            if (skill >= 0.30 && distance <= 12.0 && !threat.has(ThreatTrait.UNDEAD)) {
                Resource offense = resource(view, ResourceKind.SPLASH_HARMING, Resource::usable)
                        .or(() -> resource(view, ResourceKind.SPLASH_POISON, Resource::usable))
                        .orElse(null);
                if (offense != null) {
                    ThrowResource use = new ThrowResource(offense.id(), offense.kind(), threat.body().id());
                    if (!blocked(use, view.tick())) {
                        return candidate(Goal.ENGAGE_THREAT, use, "safe-offensive-splash", 0.80, false);
                    }
                }
            }
            if (skill >= 0.50 && !view.self().has(Condition.STRENGTHENED)) {
                Resource ownSupport = resource(view, ResourceKind.STRENGTH, Resource::usable)
                        .orElse(null);
                if (ownSupport != null) {
                    UseResource use = new UseResource(ownSupport.id(), ownSupport.kind());
                    if (!blocked(use, view.tick())) {
                        return candidate(Goal.ENGAGE_THREAT, use, "prepare-strength", 0.76, false);
                    }
                }
            }
            if (distance > 10.0 && !view.self().has(Condition.HASTENED)) {
                Resource speed = resource(view, ResourceKind.SPEED, Resource::usable).orElse(null);
                if (speed != null) {
                    UseResource use = new UseResource(speed.id(), speed.kind());
                    if (!blocked(use, view.tick())) {
                        return candidate(Goal.ENGAGE_THREAT, use, "prepare-speed", 0.74, false);
                    }
                }
            }
        }
        CombatMemory memory = combatMemory.get(threat.body().id());
        Resource weapon = chooseWeapon(view, threat, situation).orElse(null);
        // With no viable weapon, an Engage already in progress on this target is still completed;
        // otherwise the agent retreats.
        if (weapon == null) {
            if (currentInProgress && current != null
                    && current.intent() instanceof Engage committed && committed.targetId()
                    .equals(threat.body().id())) {
                return candidate(Goal.ENGAGE_THREAT, committed, "complete-committed-projectile",
                        0.86, false);
            }
            return retreat(view, target, "no-viable-weapon", false);
        }
        // Style, desired range, opportunity and plan are derived in sequence, each feeding the
        // next.
        CombatStyle style = combatStyle(view, threat, weapon, situation, memory);
        double desiredRange = desiredRange(weapon.kind(), style);
        CombatOpportunity opportunity = attackOpportunity(situation, threat, weapon, style,
                desiredRange, memory);
        CombatPlan plan = combatPlan(situation, style, desiredRange, opportunity);
        Engage engage = new Engage(threat.body().id(), style, weapon.id(), weapon.kind(), desiredRange,
                threat.body().position(), plan, situation.predictedPosition,
                opportunity.windowTicks);
        // If a tactical move already secured a spot for this target, the agent attacks from there
        // instead of weighing movement options.
        if (positionSecured(target.id, view) && !blocked(engage, view.tick())) {
            return candidate(Goal.ENGAGE_THREAT, engage, "engage-from-secured-position", 0.82, false);
        }
        return chooseTacticalThreatOption(view, target, threat, situation, distance,
                desiredRange, style, engage, opportunity, memory, courage);
    }

    /**
     * Scores the Engage, if it is not blocked, and any movement options against each other, and
     * returns the highest score; ties go to the lexically greater reason string. Blocked options
     * are listed as rejected. With no options left, the agent retreats.
     */
    private Candidate chooseTacticalThreatOption(
            WorldView view,
            Threat target,
            Actor threat,
            Situation situation,
            double distance,
            double desiredRange,
            CombatStyle style,
            Engage engage,
            CombatOpportunity opportunity,
            CombatMemory memory,
            double courage) {
        ArrayList<TacticalOption> options = new ArrayList<>();
        ArrayList<String> rejected = new ArrayList<>();
        // Attack initiative example: courage 0.525, opportunity score 0.98 and ATTACK range give
        // 0.70+0.131+0.0196+0.07 = 0.92, plus 0.02 if the opportunity is desirable. Vertical
        // separation above 3.5 subtracts 0.08.
        double opportunityBase = 0.70 + courage * 0.25 + opportunity.score * 0.02
                - (situation.verticalSeparation > 3.5 ? 0.08 : 0.0);
        double attackRangeBonus = situation.range == RangeBand.TOO_CLOSE ? 0.10
                : situation.range == RangeBand.ATTACK ? 0.07
                : situation.range == RangeBand.PREFERRED ? 0.02 : 0.0;
        double attackInitiative =
                opportunityBase + attackRangeBonus + (opportunity.desirable ? 0.02 : 0.0);
        if (blocked(engage, view.tick())) {
            rejected.add("engage:" + (memory == null ? "failure-memory" : memory.lastFailure));
        } else {
            String attackReason = opportunity.desirable
                    ? "attack-opportunity-" + engage.plan().name().toLowerCase()
                    : "engage-with-" + engage.plan().name().toLowerCase();
            // The confidence is clamped to [0,1], but the raw initiative is the score used for
            // ranking.
            options.add(new TacticalOption(candidate(
                    Goal.ENGAGE_THREAT, engage, attackReason,
                    Math.clamp(attackInitiative, 0.0, 1.0), false), attackInitiative));
        }
        // Intercepting a retreating target has a fixed score of 1.0, which beats any initiative
        // below 1.0.
        if (shouldIntercept(situation, distance, desiredRange)) {
            MoveTo intercept = new MoveTo(situation.predictedPosition, MovePurpose.INTERCEPT,
                    Optional.of(threat.body().id()), Optional.empty(), Math.max(1.8, desiredRange),
                    style == CombatStyle.BURST ? 1.28 : 1.18);
            if (!blocked(intercept, view.tick())) {
                options.add(new TacticalOption(candidate(Goal.ENGAGE_THREAT, intercept,
                        "intercept-retreating-threat", 0.86, false), 1.0));
            } else {
                rejected.add("intercept:failure-memory");
            }
        }
        // Repositioning after failures scores at least 1.02, so it beats both intercept and
        // attack. A longer same-failure streak adds up to 0.10 more.
        if (shouldReposition(memory)) {
            MoveTo reposition = combatReposition(view, threat, style, memory);
            if (!blocked(reposition, view.tick())) {
                double pressure = Math.max(1.02, attackInitiative + 0.20
                        + Math.min(0.10, memory.sameFailureStreak * 0.03));
                options.add(new TacticalOption(candidate(
                        Goal.ENGAGE_THREAT, reposition,
                        "reposition-after-" + memory.lastFailure, 0.88, false), pressure));
            } else {
                rejected.add("reposition:failure-memory");
            }
        }
        // Luring a water-weak threat to a water edge scores 0.95. It requires the agent to be out
        // of water, skill of at least 0.50, and the threat within 10 blocks.
        if (threat.has(ThreatTrait.WATER_WEAK)
                && !view.self().has(Condition.IN_WATER) && view.profile().skill() >= 0.50
                && distance <= 10.0) {
            Place water = bestPlace(view,
                    place -> place.kind() == PlaceKind.WATER_EDGE, threat.body().position());
            if (needsMove(view, water, 1.0)) {
                MoveTo lure = new MoveTo(water.position(), MovePurpose.LURE,
                        Optional.of(threat.body().id()), Optional.of(threat.body().id()), 0.8, 1.10);
                if (!blocked(lure, view.tick())) {
                    options.add(new TacticalOption(candidate(
                            Goal.ENGAGE_THREAT, lure, "lure-water-weak-threat", 0.82, false), 0.95));
                } else {
                    rejected.add("lure:failure-memory");
                }
            }
        }
        // Ranged styles consider cover, scored 0.94, when the threat is ranged or closer than 65%
        // of the desired range. They also consider high ground, scored 0.91, when it is more than
        // 0.75 higher than the agent and skill is at least 0.60. Other styles consider a flank
        // instead.
        if (style == CombatStyle.RANGED || style == CombatStyle.KITE) {
            Place cover = bestPlace(view,
                    place -> place.kind() == PlaceKind.COVER, threat.body().position());
            if (needsMove(view, cover, 1.0)
                    && (threat.has(ThreatTrait.RANGED)
                    || distance < desiredRange * 0.65)) {
                MoveTo coverMove = new MoveTo(cover.position(), MovePurpose.COVER,
                        Optional.of(threat.body().id()), Optional.of(threat.body().id()), 1.0, 1.15);
                if (!blocked(coverMove, view.tick())) {
                    options.add(new TacticalOption(candidate(
                            Goal.ENGAGE_THREAT, coverMove, "ranged-cover-spacing", 0.80, false), 0.94));
                } else {
                    rejected.add("cover:failure-memory");
                }
            }
            Place high = bestPlace(view,
                    place -> place.kind() == PlaceKind.HIGH_GROUND, threat.body().position());
            if (view.profile().skill() >= 0.60
                    && needsMove(view, high, 1.2)
                    && high.position().y() > view.self().position().y() + 0.75) {
                MoveTo highGround = new MoveTo(high.position(), MovePurpose.HIGH_GROUND,
                        Optional.of(threat.body().id()), Optional.empty(), 1.0, 1.10);
                if (!blocked(highGround, view.tick())) {
                    options.add(new TacticalOption(candidate(
                            Goal.ENGAGE_THREAT, highGround, "take-ranged-high-ground", 0.78, false), 0.91));
                } else {
                    rejected.add("high-ground:failure-memory");
                }
            }
        } else {
            // Flanking needs a threat that neither endangers the agent nor is imminent, plus skill
            // of 0.60; lateral motion raises its score from 0.93 to 0.95.
            if (!target.selfDanger && !target.imminent
                    && view.profile().skill() >= 0.60) {
                Place flank = bestPlace(view,
                        place -> place.kind() == PlaceKind.FLANK, threat.body().position());
                if (needsMove(view, flank, 1.0)) {
                    MoveTo flankMove = new MoveTo(flank.position(), MovePurpose.FLANK,
                            Optional.of(threat.body().id()), Optional.empty(), 0.90, 1.18);
                    if (!blocked(flankMove, view.tick())) {
                        double priority = situation.motion == MotionClass.LATERAL ? 0.95 : 0.93;
                        options.add(new TacticalOption(candidate(Goal.ENGAGE_THREAT, flankMove,
                                "flank-primary-threat", 0.78, false), priority));
                    } else {
                        rejected.add("flank:failure-memory");
                    }
                }
            }
        }
        // The trace is built only when the tinymemod.behaviorTrace system property is true.
        if (Boolean.getBoolean("tinymemod.behaviorTrace")) {
            lastCandidateTrace = new CandidateTrace(
                    combatSituationTrace(situation, opportunity, memory),
                    options.stream()
                            .map(option -> option.candidate.reason() + "@"
                                    + String.format(Locale.ROOT, "%.2f", option.score()))
                            .toList(),
                    rejected);
        }
        return options.stream()
                .max(Comparator.comparingDouble(TacticalOption::score)
                        .thenComparing(option -> option.candidate.reason()))
                .map(TacticalOption::candidate)
                .orElseGet(() -> retreat(view, target, "combat-options-exhausted", false));
    }


    /**
     * Measures the geometry between agent and threat in the horizontal plane: distance, closing
     * and lateral speed, the distance trend since the previous sighting, a motion class, the
     * predicted threat position a few ticks ahead, and whether range is shrinking or growing.
     */
    private Situation interpret(WorldView view, Threat target) {
        Actor threat = target.actor;
        Vec3 selfPosition = view.self().position();
        Vec3 threatPosition = threat.body().position();
        Vec3 rawRelative = threatPosition.subtract(selfPosition);
        Vec3 horizontalRelative =
                new Vec3(rawRelative.x(), 0.0, rawRelative.z());
        // Distance ignores height; vertical separation is reported separately.
        double distance = Math.sqrt(horizontalRelative.horizontalLengthSquared());
        Vec3 relativeVelocity =
                threat.body()
                        .velocity()
                        .subtract(view.self().velocity());
        Vec3 direction = horizontalRelative.normalizedHorizontal();
        // Closing speed is the relative velocity projected on the agent-to-threat direction with
        // its sign flipped, so a positive value means the gap is shrinking. Lateral speed is the
        // size of the perpendicular part.
        double closingSpeed = direction.equals(Vec3.ZERO)
                ? 0.0
                : -relativeVelocity.x() * direction.x()
                - relativeVelocity.z() * direction.z();
        double lateralSpeed = direction.equals(Vec3.ZERO)
                ? 0.0
                : Math.abs(-relativeVelocity.x() * direction.z()
                + relativeVelocity.z() * direction.x());
        MemoryEntry memory = actors.get(threat.body().id());
        double distanceTrend = 0.0;
        // The distance trend per tick uses the threat's previous sighting and the agent's position
        // at that time. For example, 10 blocks then and 8 now, 4 ticks apart, gives -0.5.
        if (memory != null && memory.previousPosition != null) {
            Vec3 selfBefore = memory.previousSelfPosition == null
                    ? selfPosition : memory.previousSelfPosition;
            Vec3 previousRelative = memory.previousPosition.subtract(selfBefore);
            double previousDistance = Math.sqrt(new Vec3(previousRelative.x(), 0.0,
                    previousRelative.z()).horizontalLengthSquared());
            long elapsed = memory.previousSeenTick < 0L
                    ? 1L : Math.max(1L, view.tick() - memory.previousSeenTick);
            distanceTrend = (distance - previousDistance) / elapsed;
        }
        Vec3 targetVelocity = threat.body().velocity();
        double targetSpeed = Math.hypot(targetVelocity.x(), targetVelocity.z());
        double selfSpeed = Math.hypot(view.self().velocity().x(), view.self().velocity().z());
        // A reversal needs both the previous and current horizontal speed above 0.05 (squared
        // 0.0025), and the current velocity pointing against the previous direction, with a dot
        // product below -0.35.
        boolean reversed = memory != null && memory.previousVelocity != null
                && memory.previousVelocity.horizontalLengthSquared() > 0.0025
                && targetVelocity.horizontalLengthSquared() > 0.0025
                && memory.previousVelocity.normalizedHorizontal().x() * targetVelocity.x()
                + memory.previousVelocity.normalizedHorizontal().z() * targetVelocity.z() < -0.35;
        // Speeds above 1.45, a NaN speed, or a reversal all count as erratic.
        boolean erratic = !(targetSpeed <= 1.45) || reversed;
        MotionClass motion;
        // The checks run in this order, so erratic wins over stationary, and approaching wins over
        // retreating.
        if (erratic) {
            motion = MotionClass.ERRATIC;
        } else if (targetSpeed < 0.05 && Math.abs(distanceTrend) < 0.08) {
            motion = MotionClass.STATIONARY;
        } else if (closingSpeed >= 0.10 || distanceTrend < -0.10) {
            motion = MotionClass.APPROACHING;
        } else if (closingSpeed <= -0.10 || distanceTrend > 0.10) {
            motion = MotionClass.RETREATING;
        } else {
            motion = MotionClass.LATERAL;
        }
        // The prediction horizon is 2 ticks plus 0.12 per block of distance, kept within [2,5];
        // for example, 10 blocks gives 3.2 ticks.
        double predictionHorizon = Math.clamp(2.0 + distance * 0.12, 2.0, 5.0);
        // Erratic targets get no lead. Otherwise the horizontal lead is capped at 3.5 blocks by
        // scaling all three components, and the vertical lead is then clamped to ±1.5.
        Vec3 leadOffset = erratic ? Vec3.ZERO : targetVelocity.scale(predictionHorizon);
        double leadDistance = Math.hypot(leadOffset.x(), leadOffset.z());
        if (leadDistance > 3.5) {
            double ratio = 3.5 / leadDistance;
            leadOffset = new Vec3(leadOffset.x() * ratio, leadOffset.y() * ratio,
                    leadOffset.z() * ratio);
        }
        leadOffset = new Vec3(leadOffset.x(), Math.clamp(leadOffset.y(), -1.5, 1.5),
                leadOffset.z());
        Vec3 predictedPosition = threatPosition.add(leadOffset);
        Vec3 predictedSelf = selfPosition.add(view.self().velocity().scale(predictionHorizon));
        double predictedDistance = Math.sqrt(new Vec3(predictedPosition.x() - predictedSelf.x(),
                0.0, predictedPosition.z() - predictedSelf.z()).horizontalLengthSquared());
        // The range trend compares the predicted distance with the current one, ignoring
        // differences of 0.15 or less.
        RangeTrend trend = predictedDistance < distance - 0.15 ? RangeTrend.ENTERING
                : predictedDistance > distance + 0.15 ? RangeTrend.EXITING : RangeTrend.STABLE;
        return new Situation(distance, distanceTrend, closingSpeed, targetSpeed,
                selfSpeed, lateralSpeed, predictedDistance, predictionHorizon,
                Math.abs(rawRelative.y()), predictedPosition, motion, rangeBand(distance), trend);
    }

    /**
     * Estimates whether an attack started now would land. Ranged weapons use their reach and
     * windup plus a flight time of one tick per 3 blocks, capped at 12. Melee uses 3.25 blocks of
     * reach, a one-tick windup and flight, and vertical limits. The window is how long the target
     * stays in range, or how soon it enters it, at the current closing speed, capped at 40 ticks.
     */
    private CombatOpportunity attackOpportunity(Situation situation, Actor threat,
            Resource weapon, CombatStyle style, double desiredRange, CombatMemory memory) {
        boolean ranged = rangedStyle(style, weapon.kind());
        double currentDistance = situation.distance;
        double maximumRange = ranged ? maximumAttackDistance(weapon.kind()) : 3.25;
        double windupTicks = attackWindupTicks(weapon.kind(), ranged);
        double projectileTicks = ranged
                ? Math.clamp(currentDistance / 3.0, 0.0, 12.0) : 1.0;
        double horizon = windupTicks + projectileTicks;
        double futureDistance = projectedDistance(situation, horizon);
        boolean inRangeNow = ranged
                ? currentDistance <= maximumRange
                : currentDistance <= maximumRange && situation.verticalSeparation <= 2.1;
        boolean inRangeWhenLanding = ranged
                ? futureDistance <= maximumRange + 1.5
                : futureDistance <= maximumRange + 0.45 && situation.verticalSeparation <= 2.4;
        boolean windowNow = inRangeNow && inRangeWhenLanding;
        double windowTicks;
        // Out of range, a ranged attacker waits for a closing target. For example, a bow at 30
        // blocks with the target closing at 0.5 per tick gives (30-24)/0.5 = 12 ticks. Melee, or a
        // target that is not closing, gives 0.
        if (!inRangeNow) {
            windowTicks = ranged && situation.closingSpeed > 0.05
                    ? Math.clamp((currentDistance - maximumRange)
                    / situation.closingSpeed, 0.0, 40.0) : 0.0;
        } else if (situation.closingSpeed < -0.03) {
            // In range but with the target pulling away, the window is the ticks until it crosses
            // the landing threshold. For example, melee at 3 blocks receding at 0.2 per tick gives
            // (3.70-3)/0.2 = 3.5.
            double threshold = ranged ? maximumRange + 1.5 : maximumRange + 0.45;
            windowTicks = Math.clamp((threshold - currentDistance)
                    / -situation.closingSpeed, 0.0, 40.0);
        } else {
            // In range and not receding leaves the full 40-tick window.
            windowTicks = 40.0;
        }
        double rangeScore = inRangeNow ? 1.0 : inRangeWhenLanding ? 0.55 : 0.0;
        double targetVisibility = threat.visible() ? 1.0 : threat.reachable() ? 0.55 : 0.0;
        double trajectoryScore = situation.motion == MotionClass.ERRATIC ? 0.35
                : situation.rangeTrend == RangeTrend.STABLE ? 0.90 : 0.72;
        double penalty = memory == null ? 0.0 : Math.min(0.30, memory.consecutiveFailures * 0.06);
        // Weights: range 0.40, window 0.22 (saturating at 12 ticks), visibility 0.18 and
        // trajectory 0.20, minus up to 0.30 for recent failures. For example, everything ideal
        // with a stable trend gives 0.40+0.22+0.18+0.18 = 0.98.
        double score = Math.clamp(0.40 * rangeScore
                        + 0.22 * Math.clamp(windowTicks / 12.0, 0.0, 1.0)
                        + 0.18 * targetVisibility + 0.20 * trajectoryScore - penalty,
                0.0, 1.0);
        // A desirable opportunity needs a window now, at least partial visibility, and fewer than
        // three consecutive failures. Its window must last min(4, 35% of windup) ticks for ranged
        // attacks, or 1 tick for melee.
        boolean desirable = windowNow && targetVisibility >= 0.55
                && windowTicks >= (ranged ? Math.min(4.0, windupTicks * 0.35) : 1.0)
                && (memory == null || memory.consecutiveFailures < 3);
        return new CombatOpportunity(score, desirable, windowTicks, inRangeNow,
                inRangeWhenLanding, futureDistance, horizon);
    }

    /**
     * KITE style always kites. A desirable opportunity at ATTACK or PREFERRED range, or in FINISH
     * style, attacks now. Ranged styles hold range near the desired range or while the target is
     * entering. A fast-retreating target is intercepted, and a fast-approaching one nearby is held
     * off. Anything else is pressure.
     */
    private static CombatPlan combatPlan(Situation situation, CombatStyle style,
            double desiredRange, CombatOpportunity opportunity) {
        if (style == CombatStyle.KITE) {
            return CombatPlan.KITE;
        }
        if (opportunity.desirable && (style == CombatStyle.FINISH
                || situation.range == RangeBand.ATTACK
                || situation.range == RangeBand.PREFERRED)) {
            return CombatPlan.ATTACK_NOW;
        }
        if ((style == CombatStyle.RANGED || style == CombatStyle.KITE)
                && (situation.distance <= desiredRange * 1.25
                || situation.rangeTrend == RangeTrend.ENTERING)) {
            return CombatPlan.HOLD_RANGE;
        }
        if (situation.motion == MotionClass.RETREATING
                && situation.closingSpeed < -0.12) {
            return CombatPlan.INTERCEPT;
        }
        if (situation.motion == MotionClass.APPROACHING
                && situation.closingSpeed > 0.24
                && situation.distance <= desiredRange + 2.0) {
            return CombatPlan.HOLD_RANGE;
        }
        return CombatPlan.PRESSURE;
    }

    /**
     * Picks a reposition destination. Ranged styles use the best cover or high ground, other
     * styles a flank, as long as it is more than 1 block away. Otherwise it picks a point around
     * the threat based on the failure count.
     */
    private MoveTo combatReposition(WorldView view, Actor threat, CombatStyle style,
            CombatMemory memory) {
        Place tactical = bestPlace(view, place -> {
            if (style == CombatStyle.RANGED || style == CombatStyle.KITE) {
                return place.kind() == PlaceKind.COVER
                        || place.kind() == PlaceKind.HIGH_GROUND;
            }
            return place.kind() == PlaceKind.FLANK;
        }, threat.body().position());
        if (tactical != null && needsMove(view, tactical, 1.0)) {
            MovePurpose purpose = tactical.kind() == PlaceKind.HIGH_GROUND
                    ? MovePurpose.HIGH_GROUND
                    : tactical.kind() == PlaceKind.COVER
                    ? MovePurpose.COVER : MovePurpose.FLANK;
            return new MoveTo(tactical.position(), purpose, Optional.of(threat.body().id()),
                    Optional.empty(), 0.90, 1.18);
        }
        Vec3 outward = view.self().position().subtract(threat.body().position())
                .normalizedHorizontal();
        if (outward.equals(Vec3.ZERO)) {
            outward = new Vec3(1.0, 0.0, 0.0);
        }
        // The fallback point lies 6 blocks (ranged) or 3.2 blocks (melee) from the threat. Its
        // direction cycles through 90°, -90°, 45°, -45° and 180° from the threat-to-agent
        // direction; for example, selector 6 picks index 1, which is -90°.
        double distance = style == CombatStyle.RANGED || style == CombatStyle.KITE ? 6.0 : 3.2;
        int selector = memory == null ? 0 : memory.repositionAttempts + memory.sameFailureStreak;
        double[] angles = {Math.PI / 2.0, -Math.PI / 2.0, Math.PI / 4.0, -Math.PI / 4.0, Math.PI};
        Vec3 direction = rotate(outward, angles[Math.floorMod(selector, angles.length)]);
        return new MoveTo(threat.body().position().add(direction.scale(distance)),
                MovePurpose.FLANK, Optional.of(threat.body().id()), Optional.empty(), 0.90, 1.18);
    }

    /**
     * Reposition after two consecutive failures, two failures of the same kind, or a single
     * firing-lane or orientation failure.
     */
    private static boolean shouldReposition(CombatMemory memory) {
        return memory != null && (memory.consecutiveFailures >= 2
                || memory.sameFailureStreak >= 2
                || memory.consecutiveFailures >= 1
                && ("firing-lane".equals(memory.lastFailure)
                || "orientation".equals(memory.lastFailure)));
    }

    /**
     * Because && binds tighter than ||, BOW and CROSSBOW always count as ranged, while TRIDENT
     * counts only in RANGED or KITE style.
     */
    private static boolean rangedStyle(CombatStyle style, ResourceKind weapon) {
        return weapon == ResourceKind.BOW
                || weapon == ResourceKind.CROSSBOW
                || weapon == ResourceKind.TRIDENT
                && (style == CombatStyle.RANGED || style == CombatStyle.KITE);
    }

    /**
     * Ranged reach in blocks per weapon kind; attackOpportunity calls this only for ranged
     * attacks.
     */
    private static double maximumAttackDistance(ResourceKind weapon) {
        return switch (weapon) {
            case BOW -> 24.0;
            case CROSSBOW, TRIDENT -> 32.0;
            default -> 16.0;
        };
    }

    /**
     * Ticks before a ranged shot leaves; melee counts as one tick.
     */
    private static double attackWindupTicks(ResourceKind weapon, boolean ranged) {
        if (!ranged) {
            return 1.0;
        }
        return switch (weapon) {
            case BOW -> 20.0;
            case CROSSBOW -> 25.0;
            case TRIDENT -> 10.0;
            default -> 1.0;
        };
    }

    /**
     * Linear distance after the given ticks at the current closing speed, never below zero. Beyond
     * the prediction horizon it is also capped at the predicted distance plus 0.75. For example,
     * 10 blocks closing at 0.2 per tick over 5 ticks gives 9.
     */
    private static double projectedDistance(Situation situation, double ticks) {
        double linear = Math.max(0.0,
                situation.distance - situation.closingSpeed * Math.max(0.0, ticks));
        if (ticks >= situation.predictionHorizon) {
            return Math.min(linear, situation.predictedDistance + 0.75);
        }
        return linear;
    }

    /**
     * Formats the situation and opportunity for the candidate trace, with fixed decimals under
     * Locale.ROOT.
     */
    private static String combatSituationTrace(Situation situation,
            CombatOpportunity opportunity, CombatMemory memory) {
        return String.format(Locale.ROOT,
                "combat d=%.2f trend=%+.2f closing=%+.2f targetSpeed=%.2f selfSpeed=%.2f lateral=%.2f predictedD=%.2f motion=%s range=%s trendState=%s window=%.1f/%s failures=%d",
                situation.distance, situation.distanceTrend, situation.closingSpeed,
                situation.targetSpeed, situation.selfSpeed, situation.lateralSpeed,
                situation.predictedDistance, situation.motion, situation.range,
                situation.rangeTrend, opportunity.windowTicks,
                opportunity.desirable ? "desirable" : "hold",
                memory == null ? 0 : memory.consecutiveFailures);
    }

    /**
     * Intercept when the target is retreating within 4 blocks vertically, is farther than the
     * desired range plus 1 but within 24 blocks, and the gap is growing by any of the three
     * measures.
     */
    private static boolean shouldIntercept(Situation situation, double distance,
            double desiredRange) {
        return situation.motion == MotionClass.RETREATING
                && situation.verticalSeparation <= 4.0
                && distance > desiredRange + 1.0
                && distance <= 24.0
                && (situation.closingSpeed < -0.12
                || situation.distanceTrend > 0.20
                || situation.predictedDistance > distance + 0.35);
    }

    /**
     * Bands by horizontal distance; for example, 2.5 is ATTACK and 7 is APPROACH.
     */
    private static RangeBand rangeBand(double distance) {
        if (distance < 1.8) return RangeBand.TOO_CLOSE;
        if (distance <= 3.3) return RangeBand.ATTACK;
        if (distance <= 6.5) return RangeBand.PREFERRED;
        if (distance <= 12.0) return RangeBand.APPROACH;
        if (distance <= 24.0) return RangeBand.PURSUIT;
        return RangeBand.DISENGAGED;
    }

    /**
     * The retreat target is the last place in the safe-or-cover ranking around the threat, or else
     * a point 8 blocks straight away from it. If that move is blocked, seven rotations in 45°
     * steps are tried. If all are blocked, the original move is still returned, with confidence
     * 0.98 for critical retreats and 0.84 otherwise.
     */
    private Candidate retreat(WorldView view, Threat target, String reason, boolean critical) {
        Place safePlace = rankedPlaces(view,
                place -> place.kind() == PlaceKind.SAFE
                        || place.kind() == PlaceKind.COVER,
                target.actor.body().position()).reversed().stream().findFirst().orElse(null);
        Vec3 destination;
        if (safePlace != null) {
            destination = safePlace.position();
        } else {
            Vec3 outward =
                    view.self()
                            .position()
                            .subtract(target.actor.body().position())
                            .normalizedHorizontal();
            if (outward.equals(Vec3.ZERO)) {
                outward = new Vec3(1.0, 0.0, 0.0);
            }
            destination = view.self().position().add(outward.scale(8.0));
        }
        MoveTo move =
                new MoveTo(
                        destination,
                        MovePurpose.RETREAT,
                        Optional.empty(),
                        Optional.of(target.id),
                        1.0,
                        1.25);
        if (blocked(move, view.tick())) {
            Vec3 outward =
                    view.self()
                            .position()
                            .subtract(target.actor.body().position())
                            .normalizedHorizontal();
            if (outward.equals(Vec3.ZERO)) {
                outward = new Vec3(1.0, 0.0, 0.0);
            }
            for (int index = 1; index <= 7; index++) {
                Vec3 alternate =
                        view.self()
                                .position()
                                .add(
                                        rotate(outward, index * Math.PI / 4.0)
                                                .scale(8.0));
                MoveTo candidate =
                        new MoveTo(
                                alternate,
                                MovePurpose.RETREAT,
                                Optional.empty(),
                                Optional.of(target.id),
                                1.0,
                                1.25);
                if (!blocked(candidate, view.tick())) {
                    move = candidate;
                    break;
                }
            }
        }
        return candidate(
                Goal.SURVIVE, move, reason, critical ? 0.98 : 0.84, critical);
    }

    /**
     * Ranks threats from current sightings and memory. Hostile actors seen now use their merged
     * remembered form, and remembered ones not seen now are added after them. Only threats linked
     * to the owner, or forming a direct self-defense case, are kept.
     */
    private List<Threat> rankedThreats(WorldView view) {
        Map<EntityId, Actor> threats = new LinkedHashMap<>();
        HashSet<EntityId> observed = new HashSet<>();
        for (Actor actor : view.actors()) {
            if (actor.hostile()) {
                MemoryEntry memory = actors.get(actor.body().id());
                threats.put(actor.body().id(), memory == null ? actor : memory.actor);
                observed.add(actor.body().id());
            }
        }
        for (MemoryEntry memory : actors.values()) {
            threats.putIfAbsent(memory.actor.body().id(), memory.actor);
        }
        ArrayList<Threat> result = new ArrayList<>();
        for (Actor threat : threats.values()) {
            double distanceSquared = view.self().position().distanceSquared(threat.body().position());
            // Proximity falls from 1 at zero distance; for example, it is 0.25 at 3 blocks.
            double proximity = 1.0 / (1.0 + Math.sqrt(distanceSquared));
            boolean ownerTargeted = ownerLinkedThreat(threat, view, view.tick());
            boolean ownerDamage =
                    threat.has(ThreatTrait.TARGETING_OWNER)
                            || recentDamage(threat.body().id(), false, true, view.tick());
            boolean selfDamage =
                    threat.has(ThreatTrait.TARGETING_SELF)
                            || recentDamage(threat.body().id(), true, false, view.tick());
            boolean directSelfDefense = selfDefenseEmergency(view, threat, selfDamage);
            if (!ownerTargeted && !directSelfDefense) {
                continue;
            }
            // Score example: hit ratio 0.3 at 3 blocks, owner-linked, not a self-defense case,
            // visible and reachable, gives 1.5+0.75+5+0.5+0.4 = 8.15 before any trait bonuses.
            double score =
                    threat.estimatedHitDamageRatio() * 5.0
                            + proximity * 3.0
                            + (ownerTargeted ? 5.0 : 0.0)
                            + (directSelfDefense ? 7.0 : selfDamage ? 4.0 : 0.0)
                            + (threat.has(ThreatTrait.EXPLOSIVE) ? 2.5 : 0.0)
                            + (threat.has(ThreatTrait.CHARGER) ? 1.6 : 0.0)
                            + (threat.has(ThreatTrait.HEALER) ? 1.4 : 0.0)
                            + (threat.has(ThreatTrait.SUMMONER) ? 1.6 : 0.0)
                            + (threat.has(ThreatTrait.BOSS) ? 2.0 : 0.0)
                            + (threat.visible() ? 0.5 : 0.0)
                            + (threat.reachable() ? 0.4 : -0.5);
            // Imminent when within attack range plus 1 (at least 2 blocks), when the owner is
            // being targeted or was recently damaged by it, or in direct self-defense.
            boolean imminent =
                    distanceSquared
                            <= Math.pow(Math.max(2.0, threat.attackRange() + 1.0), 2.0)
                            || ownerDamage
                            || directSelfDefense;
            result.add(
                    new Threat(
                            threat.body().id(),
                            threat,
                            score,
                            threat.estimatedHitDamageRatio(),
                            ownerDamage,
                            selfDamage,
                            imminent,
                            ownerTargeted,
                            observed.contains(threat.body().id())));
        }
        // Highest score first; equal scores are ordered by ID, so the ranking is deterministic.
        result.sort(
                Comparator.comparingDouble(Threat::score)
                        .reversed()
                        .thenComparing(Threat::id));
        return List.copyOf(result);
    }

    /**
     * Keeps the previous target unless the top-ranked threat outscores it by 0.6 + 1.4*patience,
     * which is 1.3 at patience 0.5. The top threat also wins by danger: when it endangers the
     * owner and the incumbent does not, or when it endangers the agent and the incumbent does not,
     * provided the incumbent is not an owner danger or is outscored by at least 1.5.
     */
    private Threat selectStableTarget(WorldView view, List<Threat> ranked) {
        if (ranked.isEmpty()) {
            cognitiveTarget = null;
            return null;
        }
        Threat selected = ranked.getFirst();
        if (cognitiveTarget != null) {
            Threat incumbent =
                    ranked.stream()
                            .filter(threat -> threat.id.equals(cognitiveTarget))
                            .findFirst()
                            .orElse(null);
            if (incumbent != null) {
                double switchThreshold = 0.6 + view.profile().patience() * 1.4;
                boolean emergencyOverride =
                        selected.ownerDanger && !incumbent.ownerDanger
                                || selected.selfDanger
                                && !incumbent.selfDanger
                                && (!incumbent.ownerDanger
                                || selected.score >= incumbent.score + 1.5);
                if (!emergencyOverride
                        && selected.score < incumbent.score + switchThreshold) {
                    selected = incumbent;
                }
            }
        }
        cognitiveTarget = selected.id;
        return selected;
    }

    /**
     * Chooses among carried, usable weapons. A ranged weapon is needed beyond 4 blocks, against
     * flying, ranged or explosive threats, or against a target retreating beyond 5 blocks. Bows
     * and crossbows need arrows, and a trident without LOYALTY is excluded when range is needed.
     * The current main-hand weapon is kept unless another scores more than 0.15 higher.
     */
    private Optional<Resource> chooseWeapon(WorldView view, Actor threat,
            Situation situation) {
        double distance = situation.distance;
        boolean needRange =
                distance > 4.0
                        || threat.has(ThreatTrait.FLYING)
                        || threat.has(ThreatTrait.RANGED)
                        || threat.has(ThreatTrait.EXPLOSIVE)
                        || situation.motion == MotionClass.RETREATING
                        && distance > 5.0;
        CombatMemory memory = combatMemory.get(threat.body().id());
        boolean hasArrows =
                resource(view, ResourceKind.ARROW, Resource::usable).isPresent();
        List<Resource> usableWeapons = view.resources()
                .stream()
                .filter(resource -> resource.location() != ResourceLocation.WORLD)
                .filter(Resource::usable)
                .filter(resource -> resource.kind().weapon())
                .filter(resource -> !requiresArrow(resource.kind()) || hasArrows)
                .filter(resource -> !needRange
                        || resource.kind() != ResourceKind.TRIDENT
                        || resource.has(ResourceTrait.LOYALTY))
                .toList();
        // Ties go to the better-ranked location first, then to the smaller ID.
        Resource best = usableWeapons.stream()
                .max(Comparator
                        .comparingDouble((Resource resource) -> weaponScore(
                                resource, threat, needRange, memory))
                        .thenComparingInt(resource -> -locationRank(resource.location()))
                        .thenComparing(Resource::id, Comparator.reverseOrder()))
                .orElse(null);
        if (best == null) {
            return Optional.empty();
        }
        Resource mainHand = usableWeapons.stream()
                .filter(resource -> resource.location() == ResourceLocation.MAIN_HAND)
                .max(Comparator.comparingDouble(resource -> weaponScore(
                        resource, threat, needRange, memory)))
                .orElse(null);
        if (mainHand != null
                && weaponScore(best, threat, needRange, memory)
                <= weaponScore(mainHand, threat, needRange, memory) + WEAPON_SWAP_MARGIN) {
            return Optional.of(mainHand);
        }
        return Optional.of(best);
    }

    /**
     * The base is effectiveness*3 plus condition; for example, 0.8 and 0.5 give 2.9, plus 2 when
     * the weapon's rangedness matches the need. After failures, the last weapon kind used loses
     * 0.28 per failure, up to 1.4, and other kinds gain 0.12 per failure, up to 0.45.
     */
    private double weaponScore(Resource resource, Actor threat, boolean needRange, CombatMemory memory) {
        double score = resource.effectiveness() * 3.0 + resource.conditionRatio();
        if (needRange == resource.kind().rangedWeapon()) {
            score += 2.0;
        }
        if (threat.has(ThreatTrait.UNDEAD) && resource.has(ResourceTrait.SMITE)) {
            score += 2.5;
        }
        if (threat.has(ThreatTrait.FLYING) && resource.kind().rangedWeapon()) {
            score += 1.5;
        }
        if (threat.has(ThreatTrait.EXPLOSIVE) && resource.kind().rangedWeapon()) {
            score += 2.0;
        }
        if (resource.kind() == ResourceKind.TRIDENT && resource.has(ResourceTrait.LOYALTY)) {
            score += 0.8;
        }
        if (resource.has(ResourceTrait.FIRE_ASPECT) && !threat.has(ThreatTrait.FIERY)) {
            score += 0.7;
        }
        if (resource.has(ResourceTrait.KNOCKBACK)
                && (threat.has(ThreatTrait.EXPLOSIVE) || threat.has(ThreatTrait.CHARGER))) {
            score += 1.1;
        }
        if (memory != null && memory.consecutiveFailures > 0) {
            if (resource.kind() == memory.lastWeapon) {
                score -= Math.min(1.4, memory.consecutiveFailures * 0.28);
            } else {
                score += Math.min(0.45, memory.consecutiveFailures * 0.12);
            }
            if ("firing-lane".equals(memory.lastFailure)
                    && resource.kind().rangedWeapon()) {
                score -= 0.55;
            }
            if ("range".equals(memory.lastFailure)
                    && !resource.kind().rangedWeapon()) {
                score -= 0.35;
            }
        }
        return score;
    }

    /**
     * Style rules, in order. Skilled agents interrupt healers and burst down summoners. A target
     * at 18% health or less within 3.5 blocks is finished. A trident fights melee when close or
     * without LOYALTY. An axe jump attack needs skill 0.5, the cooldown passed, and fewer than two
     * failures. Ranged weapons kite when the target is too close and discipline is at least 0.45.
     */
    private CombatStyle combatStyle(WorldView view, Actor threat, Resource weapon,
            Situation situation, CombatMemory memory) {
        double distance = situation.distance;
        if ((threat.has(ThreatTrait.HEALER) || threat.has(ThreatTrait.SUMMONER))
                && view.profile().skill() >= 0.70) {
            return threat.has(ThreatTrait.HEALER) ? CombatStyle.INTERRUPT : CombatStyle.BURST;
        }
        if (threat.body().healthRatio() <= 0.18 && distance <= 3.5) {
            return CombatStyle.FINISH;
        }
        if (weapon.kind() == ResourceKind.TRIDENT && (distance <= 3.5 || !weapon.has(ResourceTrait.LOYALTY))) {
            return CombatStyle.MELEE;
        }
        if (weapon.kind() == ResourceKind.AXE && distance <= 3.5 && view.profile().skill() >= 0.5
                && view.tick() >= nextJumpHeavyTick
                && (memory == null || memory.consecutiveFailures < 2)) {
            return CombatStyle.JUMP_HEAVY;
        }
        if (weapon.kind().rangedWeapon()) {
            boolean tooClose = distance < 5.0
                    || situation.closingSpeed > 0.35
                    && situation.predictedDistance < 4.5;
            return tooClose && view.profile().discipline() >= 0.45 ? CombatStyle.KITE : CombatStyle.RANGED;
        }
        return CombatStyle.MELEE;
    }

    /**
     * Harmful effects are answered with milk first, and burning or lava with fire resistance.
     * Otherwise the list is walked in order: strongest items first in an emergency, food first for
     * routine recovery.
     */
    private Optional<Resource> selfRecovery(WorldView view, boolean emergency) {
        if (view.self().has(Condition.HARMFUL_EFFECT)) {
            Optional<Resource> symptomRelief = resource(view, ResourceKind.MILK, Resource::usable);
            if (symptomRelief.isPresent()) {
                return symptomRelief;
            }
        }
        if (view.self().has(Condition.IN_LAVA) || view.self().has(Condition.BURNING)) {
            Optional<Resource> fireProtection = resource(view, ResourceKind.FIRE_RESISTANCE, Resource::usable);
            if (fireProtection.isPresent()) {
                return fireProtection;
            }
        }
        List<ResourceKind> order = emergency
                ? List.of(
                        ResourceKind.TOTEM,
                        ResourceKind.ENCHANTED_GOLDEN_APPLE,
                        ResourceKind.GOLDEN_APPLE,
                        ResourceKind.SPLASH_HEALING,
                        ResourceKind.GOLDEN_CARROT,
                        ResourceKind.FOOD)
                : List.of(
                        ResourceKind.FOOD,
                        ResourceKind.GOLDEN_CARROT,
                        ResourceKind.SPLASH_HEALING,
                        ResourceKind.GOLDEN_APPLE);
        for (ResourceKind kind : order) {
            Optional<Resource> found =
                    kind == ResourceKind.TOTEM
                            ? resourceForUse(view, kind)
                            : resource(view, kind, Resource::usable);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    /**
     * A usable resource of this kind that is not held in the off hand.
     */
    private Optional<Resource> resourceForUse(WorldView view, ResourceKind kind) {
        return resource(view, kind, Resource::usable)
                .filter(resource -> resource.location() != ResourceLocation.OFF_HAND);
    }

    /**
     * Only splash healing qualifies, and only once its aid cooldown for this owner has passed.
     */
    private Optional<Resource> ownerImmediateAid(WorldView view, EntityId ownerId) {
        for (ResourceKind kind : List.of(ResourceKind.SPLASH_HEALING)) {
            Optional<Resource> found = resource(view, kind, Resource::usable);
            if (found.isPresent() && aidReady(ownerId, kind, view.tick())) {
                return found;
            }
        }
        return Optional.empty();
    }

    private Optional<Resource> ownerDeliveryAid(WorldView view, EntityId ownerId) {
        for (ResourceKind kind : List.of(
                ResourceKind.GOLDEN_APPLE,
                ResourceKind.TOTEM,
                ResourceKind.FOOD)) {
            Optional<Resource> found = kind == ResourceKind.TOTEM
                    ? resourceForUse(view, kind)
                    : resource(view, kind, Resource::usable);
            if (found.isPresent() && aidReady(ownerId, kind, view.tick())) {
                return found;
            }
        }
        return Optional.empty();
    }

    /**
     * Ready when no cooldown is stored or when its stored tick has been reached.
     */
    private boolean aidReady(EntityId ownerId, ResourceKind kind, long tick) {
        return tick >= aidCooldowns.getOrDefault(new AidKey(ownerId, kind), 0L);
    }

    /**
     * Aid cooldown lengths in ticks, counted from a successful delivery.
     */
    private static long aidCooldownTicks(ResourceKind kind) {
        return switch (kind) {
            case SPLASH_HEALING -> 30L;
            case SPLASH_FIRE_RESISTANCE, SPLASH_STRENGTH, SPLASH_SPEED -> 30L;
            case FOOD, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE -> 100L;
            case TOTEM -> 100L;
            default -> 40L;
        };
    }

    /**
     * A stored armor piece is an upgrade when, for any slot trait it has, its score beats the best
     * equipped piece with that trait by more than 0.08; an empty slot counts as -1. The
     * highest-scoring upgrade is chosen, with ties going to the greater ID.
     */
    private Optional<Resource> armorUpgrade(WorldView view) {
        return view.resources().stream()
                .filter(Resource::usable)
                .filter(resource -> resource.kind() == ResourceKind.ARMOR)
                .filter(resource -> resource.location() == ResourceLocation.STORAGE)
                .filter(resource -> armorTraits(resource).stream().anyMatch(trait -> {
                    double equipped = view.resources().stream()
                            .filter(current -> current.kind() == ResourceKind.ARMOR)
                            .filter(current -> current.location() == ResourceLocation.EQUIPPED)
                            .filter(current -> current.has(trait))
                            .mapToDouble(this::armorScore)
                            .max()
                            .orElse(-1.0);
                    return armorScore(resource) > equipped + 0.08;
                }))
                .max(Comparator.comparingDouble(this::armorScore)
                        .thenComparing(Resource::id));
    }

    /**
     * Slot traits of an armor piece. A piece with none of them never counts as an upgrade.
     */
    private Set<ResourceTrait> armorTraits(Resource resource) {
        EnumSet<ResourceTrait> traits = EnumSet.noneOf(ResourceTrait.class);
        for (ResourceTrait trait : List.of(
                ResourceTrait.ARMOR_HEAD,
                ResourceTrait.ARMOR_CHEST,
                ResourceTrait.ARMOR_LEGS,
                ResourceTrait.ARMOR_FEET)) {
            if (resource.has(trait)) {
                traits.add(trait);
            }
        }
        return traits;
    }

    /**
     * Effectiveness counts double against condition; for example, 0.7 and 0.9 score 2.3.
     */
    private double armorScore(Resource resource) {
        return resource.effectiveness() * 2.0 + resource.conditionRatio();
    }

    /**
     * Reacts to the newest hostile cue, breaking ties by intensity and then ID. It protects the
     * owner from a damage source, shields against a source that hit the agent, or, if boldness
     * plus skill is at least 0.95, investigates a cue more than 1.5 blocks away.
     */
    private Candidate respondToCue(WorldView view) {
        Cue active =
                cues.values()
                        .stream()
                        .map(CueMemory::cue)
                        .filter(Cue::hostile)
                        .filter(cue -> view.tick() - cue.observedTick() <= CUE_MEMORY_TICKS)
                        .max(
                                Comparator.comparingLong(Cue::observedTick)
                                        .thenComparingDouble(Cue::intensity)
                                        .thenComparing(Cue::id))
                        .orElse(null);
        if (active == null) {
            return null;
        }
        EntityId source = active.source().orElse(null);
        boolean shield = source != null && resource(view, ResourceKind.SHIELD, Resource::usable).isPresent();
        // The interception is terminal when the cue's intensity is at least the owner's health.
        if (active.kind() == CueKind.DAMAGE && active.affectsOwner() && view.owner().isPresent() && source != null && view.profile().loyalty() >= 0.35) {
            Protect intercept = new Protect(view.owner().orElseThrow().id(), source, shield,
                    active.intensity() >= view.owner().orElseThrow().healthRatio());
            if (!blocked(intercept, view.tick())) {
                return candidate(Goal.PROTECT_OWNER, intercept, "remember-owner-damage", 0.91, true);
            }
        }
        if (active.kind() == CueKind.DAMAGE && active.affectsSelf() && source != null && shield) {
            Defend defend = new Defend(source, true);
            if (!blocked(defend, view.tick())) {
                return candidate(Goal.SURVIVE, defend, "remember-self-damage", 0.86, false);
            }
        }
        if (view.profile().boldness() + view.profile().skill() >= 0.95
                && active.position().distanceSquared(view.self().position()) > 2.25) {
            MoveTo investigate = new MoveTo(active.position(), MovePurpose.INVESTIGATE,
                    active.source(), Optional.empty(), 1.2, 1.0);
            if (!blocked(investigate, view.tick())) {
                return candidate(Goal.ENGAGE_THREAT, investigate,
                        active.kind() == CueKind.SOUND ? "investigate-hostile-sound" : "investigate-damage-source", 0.66, false);
            }
        }
        return null;
    }

    /**
     * Success resets the failure counts for the target but keeps the reposition attempts. A
     * failure within 160 ticks of the last event extends the consecutive count, and the
     * same-failure streak if the category repeats, both capped at 6; otherwise both restart at 1.
     */
    private void recordCombatResult(Engage engage, ActionResult result, long now) {
        if (!result.status().terminal()) {
            return;
        }
        EntityId target = engage.targetId();
        CombatMemory previous = combatMemory.get(target);
        if (!result.status().failure()) {
            combatMemory.put(target, new CombatMemory(now, 0, 0, null,
                    engage.weapon(), engage.style(),
                    previous == null ? 0 : previous.repositionAttempts));
            trimOldest(combatMemory, MAX_COMBAT_MEMORY);
            return;
        }
        String category = classifyCombatFailure(result);
        boolean continuous = previous != null
                && now - previous.lastEventTick <= COMBAT_MEMORY_TICKS;
        int consecutive = continuous ? Math.min(6, previous.consecutiveFailures + 1) : 1;
        int sameCategory = continuous && category.equals(previous.lastFailure)
                ? Math.min(6, previous.sameFailureStreak + 1) : 1;
        combatMemory.put(target, new CombatMemory(now, consecutive, sameCategory, category,
                engage.weapon(), engage.style(),
                previous == null ? 0 : previous.repositionAttempts));
        trimOldest(combatMemory, MAX_COMBAT_MEMORY);
    }

    /**
     * Counts a reposition without changing the failure counts; no entry is created for a target
     * that has no combat memory.
     */
    private void noteCombatReposition(EntityId target, long now) {
        CombatMemory previous = combatMemory.get(target);
        if (previous == null) {
            return;
        }
        combatMemory.put(target, new CombatMemory(now, previous.consecutiveFailures,
                previous.sameFailureStreak, previous.lastFailure, previous.lastWeapon,
                previous.lastStyle, previous.repositionAttempts + 1));
    }

    /**
     * Maps the failure detail text to a category by substring, checked in this order; a detail
     * that mentions both aim and range becomes orientation.
     */
    private static String classifyCombatFailure(ActionResult result) {
        String detail = result.detail().toLowerCase(Locale.ROOT);
        if (detail.contains("firing lane")) {
            return "firing-lane";
        }
        if (detail.contains("orientation") || detail.contains("aim")) {
            return "orientation";
        }
        if (detail.contains("missed") || detail.contains("without hit")) {
            return "projectile-miss";
        }
        if (detail.contains("escaped") || detail.contains("range")
                || detail.contains("window")) {
            return "range";
        }
        if (result.status() == ActionStatus.UNREACHABLE || detail.contains("path")) {
            return "path";
        }
        if (detail.contains("attack blocked")) {
            return "attack-blocked";
        }
        return "execution";
    }

    /**
     * A threat is owner-linked only when an owner is in the agent's dimension and the threat
     * targets or attacked the owner, or recently damaged it.
     */
    private boolean ownerLinkedThreat(Actor threat, WorldView view, long now) {
        return view.owner().isPresent()
                && view.self()
                .dimension()
                .equals(view.owner().orElseThrow().dimension())
                && (threat.has(ThreatTrait.TARGETING_OWNER)
                || threat.has(ThreatTrait.OWNER_ATTACKED)
                || recentDamage(threat.body().id(), false, true, now));
    }

    /**
     * True when a remembered hostile damage cue from this source is at most 60 ticks old and, for
     * each flag that is true, affects that party.
     */
    private boolean recentDamage(EntityId source, boolean self, boolean owner, long now) {
        return cues.values()
                .stream()
                .map(CueMemory::cue)
                .anyMatch(
                        cue ->
                                cue.kind() == CueKind.DAMAGE
                                        && cue.hostile()
                                        && cue.source()
                                        .filter(source::equals)
                                        .isPresent()
                                        && (!self || cue.affectsSelf())
                                        && (!owner || cue.affectsOwner())
                                        && now - cue.observedTick()
                                        <= CUE_MEMORY_TICKS);
    }

    /**
     * Finds a carried resource of this kind that passes the predicate. It prefers hand and
     * equipped slots, then storage, then reserve, then larger stacks, then the lower ID.
     */
    private Optional<Resource> resource(
            WorldView view, ResourceKind kind, Predicate<Resource> predicate) {
        return view.resources()
                .stream()
                .filter(resource -> resource.location() != ResourceLocation.WORLD)
                .filter(resource -> resource.kind() == kind)
                .filter(predicate)
                .min(
                        Comparator.comparingInt(
                                        (Resource resource) -> locationRank(resource.location()))
                                .thenComparing(Comparator.comparingInt(Resource::count).reversed())
                                .thenComparing(Resource::id));
    }

    /**
     * First place in the ranking, or null when none qualify.
     */
    private Place bestPlace(
            WorldView view, Predicate<Place> kind, Vec3 origin) {
        return rankedPlaces(view, kind, origin).stream().findFirst().orElse(null);
    }

    /**
     * Ranks reachable places of the wanted kind by squared distance to the origin plus risk*64, so
     * one unit of risk weighs as much as 8 blocks of distance. The remembered safe place is added
     * when it fits the kind, is in this dimension and is still fresh.
     */
    private List<Place> rankedPlaces(
            WorldView view, Predicate<Place> kind, Vec3 origin) {
        ArrayList<Place> combined = new ArrayList<>(view.places());
        if (lastSafePlace != null
                && kind.test(lastSafePlace.place)
                && lastSafePlace.dimension.equals(view.self().dimension())
                && view.tick() - lastSafePlace.observedTick <= SAFE_PLACE_MEMORY_TICKS) {
            combined.add(lastSafePlace.place);
        }
        return combined.stream()
                .filter(Place::reachable)
                .filter(kind)
                .sorted(
                        Comparator.comparingDouble(
                                (Place place) -> place.position().distanceSquared(origin) + place.risk() * 64.0)
                                .thenComparing(Place::id))
                .toList();
    }

    /**
     * A null place never needs a move.
     */
    private boolean needsMove(WorldView view, Place place, double distance) {
        return place != null
                && place.position()
                .distanceSquared(view.self().position())
                > distance * distance;
    }

    /**
     * True only for the same target, before the deadline, and while the agent stays within 2.5
     * blocks of the secured spot.
     */
    private boolean positionSecured(EntityId target, WorldView view) {
        return securedPosition != null
                && securedPosition.target.equals(target)
                && view.tick() <= securedPosition.untilTick
                && view.self()
                .position()
                .distanceSquared(securedPosition.position)
                <= 2.5 * 2.5;
    }

    /**
     * Move purposes that count as tactical positioning; reaching one with a focus secures the spot
     * in applyResult.
     */
    private static boolean tactical(MovePurpose purpose) {
        return purpose == MovePurpose.COVER
                || purpose == MovePurpose.FLANK
                || purpose == MovePurpose.HIGH_GROUND
                || purpose == MovePurpose.LURE;
    }

    /**
     * Applies failure memory to the chosen candidate. A blocked emergency tries an alternate
     * escape vector and keeps the blocked intent if none is free. A blocked non-emergency becomes
     * an intent-backoff idle. The current decision is then kept if shouldRetain allows. Otherwise
     * a new numbered decision is created and logged in recentActions, and progress state is reset.
     */
    private Decision commit(WorldView view, Candidate selected) {
        if (blocked(selected.intent, view.tick())) {
            if (selected.emergency) {
                Candidate alternate = emergencyAlternative(view, selected);
                if (alternate != null) {
                    selected = alternate;
                }
            } else {
                selected = candidate(Goal.REST, new Idle("intent-backoff"),
                        "recent-execution-failure", 0.55, false);
            }
        }
        if (current != null && shouldRetain(view, selected)) {
            return current;
        }
        current = new Decision(allocateSequence(), view.tick(), selected.goal, selected.intent,
                selected.reason, selected.confidence);
        projectileCommitment = false;
        recentActions.addLast(new ActionEvent(structuralKey(current.intent()), view.tick()));
        while (recentActions.size() > MAX_RECENT_FAILURES) {
            recentActions.removeFirst();
        }
        currentInProgress = false;
        currentProgress = 0.0;
        return current;
    }

    /**
     * Keeps the current decision unless the replacement is an emergency with a different goal. An
     * engagement in progress on the same target with the same weapon is kept even if style or plan
     * changed. Compatible intents are kept while in progress or until a minimum age based on
     * patience; for example, patience 0.5 gives 2+4 = 6 ticks.
     */
    private boolean shouldRetain(WorldView view, Candidate replacement) {
        if (current == null || replacement.emergency && current.goal() != replacement.goal) {
            return false;
        }
        if (currentInProgress && sameEngagement(current.intent(), replacement.intent)) {
            return true;
        }
        if (!compatible(current.intent(), replacement.intent)) {
            return false;
        }
        if (currentInProgress) {
            return true;
        }
        long age = Math.max(0L, view.tick() - current.tick());
        long minimumCommitment = 2L + Math.round(view.profile().patience() * 8.0);
        return age <= minimumCommitment;
    }

    /**
     * True when a projectile shot is committed against this particular target.
     */
    private boolean committedProjectile(EntityId target) {
        return committedProjectileAction()
                && current.intent().target().filter(value -> value.equals(target)).isPresent();
    }

    /**
     * A committed shot needs an in-progress Engage that reported a projectile.
     */
    private boolean committedProjectileAction() {
        return currentInProgress
                && projectileCommitment
                && current != null
                && current.intent() instanceof Engage;
    }

    /**
     * Same engagement means the same target, weapon kind and weapon ID; style and plan may differ.
     */
    private static boolean sameEngagement(Intent current, Intent replacement) {
        if (current instanceof Engage currentEngage
                && replacement instanceof Engage replacementEngage) {
            return currentEngage.targetId().equals(replacementEngage.targetId())
                    && currentEngage.weapon() == replacementEngage.weapon()
                    && currentEngage.weaponId().equals(replacementEngage.weaponId());
        }
        return false;
    }

    /**
     * Compatible means the same intent type with the same identifying fields; for MoveTo,
     * destinations may also differ by up to 4 blocks (squared 16). Types not listed here fall back
     * to equals.
     */
    private static boolean compatible(Intent current, Intent replacement) {
        if (current.getClass() != replacement.getClass()) {
            return false;
        }
        if (current instanceof Follow currentFollow
                && replacement instanceof Follow replacementFollow) {
            return currentFollow.ownerId().equals(replacementFollow.ownerId());
        }
        if (current instanceof Engage currentEngage
                && replacement instanceof Engage replacementEngage) {
            return currentEngage.targetId().equals(replacementEngage.targetId())
                    && currentEngage.style() == replacementEngage.style()
                    && currentEngage.weapon() == replacementEngage.weapon()
                    && currentEngage.weaponId().equals(replacementEngage.weaponId())
                    && currentEngage.plan() == replacementEngage.plan();
        }
        if (current instanceof Protect currentProtect
                && replacement instanceof Protect replacementProtect) {
            return currentProtect.ownerId().equals(replacementProtect.ownerId())
                    && currentProtect.threatId().equals(replacementProtect.threatId())
                    && currentProtect.shieldPreferred() == replacementProtect.shieldPreferred()
                    && currentProtect.terminalIntercept()
                    == replacementProtect.terminalIntercept();
        }
        if (current instanceof Defend currentDefend
                && replacement instanceof Defend replacementDefend) {
            return currentDefend.threatId().equals(replacementDefend.threatId())
                    && currentDefend.shieldPreferred() == replacementDefend.shieldPreferred();
        }
        if (current instanceof UseResource currentUse
                && replacement instanceof UseResource replacementUse) {
            return currentUse.kind() == replacementUse.kind()
                    && currentUse.resourceId().equals(replacementUse.resourceId());
        }
        if (current instanceof EquipResource currentEquip
                && replacement instanceof EquipResource replacementEquip) {
            return currentEquip.resourceId().equals(replacementEquip.resourceId());
        }
        if (current instanceof AidOwner currentAid
                && replacement instanceof AidOwner replacementAid) {
            return currentAid.ownerId().equals(replacementAid.ownerId())
                    && currentAid.kind() == replacementAid.kind()
                    && currentAid.resourceId().equals(replacementAid.resourceId());
        }
        if (current instanceof ThrowResource currentThrow
                && replacement instanceof ThrowResource replacementThrow) {
            return currentThrow.kind() == replacementThrow.kind()
                    && currentThrow.targetId().equals(replacementThrow.targetId());
        }
        if (current instanceof MoveTo currentMove && replacement instanceof MoveTo replacementMove) {
            return currentMove.purpose() == replacementMove.purpose()
                    && currentMove.focus().equals(replacementMove.focus())
                    && currentMove.avoid().equals(replacementMove.avoid())
                    && currentMove
                    .destination()
                    .distanceSquared(replacementMove.destination())
                    <= 16.0;
        }
        return current.equals(replacement);
    }

    /**
     * Attempts are counted up to 4. Cooldowns for blocked, orientation, path, timeout and teleport
     * failures double with each attempt, up to four times the base; for example, PATH_NO_PROGRESS
     * gives 20, 40, 80, 80. Lost or invalid targets use a flat 40 ticks, interruptions 5, and
     * other execution failures 20.
     */
    private void recordFailure(Intent intent, ActionResult result, long tick) {
        FailureKey key = FailureKey.from(intent);
        FailureMemory previous = failures.get(key);
        int attempts = Math.min(4, previous == null ? 1 : previous.attempts + 1);
        FailureKind failureKind = classifyFailure(intent, result);
        long cooldown = switch (failureKind) {
            case BLOCKED, ORIENTATION -> 10L << Math.min(2, attempts - 1);
            case TARGET_LOST, TARGET_INVALID -> 40L;
            case PATH_NO_PROGRESS -> 20L << Math.min(2, attempts - 1);
            case TIMEOUT -> 30L << Math.min(2, attempts - 1);
            case TELEPORT_VALIDATION -> 60L << Math.min(2, attempts - 1);
            case INTERRUPTED -> 5L;
            case EXECUTION -> 20L;
        };
        failures.put(key, new FailureMemory(attempts, tick, safeAdd(tick, cooldown), result.status(), failureKind));
    }

    /**
     * Status checks come first, then substrings of the detail. Any failed teleport intent counts
     * as teleport validation, whatever its detail says.
     */
    private static FailureKind classifyFailure(Intent intent, ActionResult result) {
        String detail = result.detail().toLowerCase(Locale.ROOT);
        if (result.status() == ActionStatus.TARGET_INVALID) {
            return FailureKind.TARGET_INVALID;
        }
        if (result.status() == ActionStatus.TARGET_LOST) {
            return FailureKind.TARGET_LOST;
        }
        if (result.status() == ActionStatus.INTERRUPTED) {
            return FailureKind.INTERRUPTED;
        }
        if (intent instanceof TeleportToOwner
                || detail.contains("teleport")
                || detail.contains("landing")) {
            return FailureKind.TELEPORT_VALIDATION;
        }
        if (detail.contains("timeout") || detail.contains("expired")) {
            return FailureKind.TIMEOUT;
        }
        if (result.status() == ActionStatus.UNREACHABLE
                || detail.contains("path")
                || detail.contains("progress")
                || detail.contains("repath")) {
            return FailureKind.PATH_NO_PROGRESS;
        }
        if (detail.contains("firing lane")
                || detail.contains("orientation")
                || detail.contains("aim")) {
            return FailureKind.ORIENTATION;
        }
        if (result.status() == ActionStatus.BLOCKED) {
            return FailureKind.BLOCKED;
        }
        return FailureKind.EXECUTION;
    }

    /**
     * An intent is blocked while its structural key is suppressed or its exact failure entry has
     * not expired. The structural key for MoveTo ignores the destination, while the failure key
     * uses a half-block destination cell, so a suppression covers every destination with the same
     * move shape.
     */
    private boolean blocked(Intent intent, long tick) {
        Long structuralSuppression = suppressedActions.get(structuralKey(intent));
        if (structuralSuppression != null && tick < structuralSuppression) {
            return true;
        }
        FailureMemory value = failures.get(FailureKey.from(intent));
        return value != null
                && tick < value.blockedUntilTick;
    }

    /**
     * Two failures of the same shape within 80 ticks suppress that shape for 36 ticks. A failure
     * sequence A, B, A, B within 80 ticks suppresses both shapes, provided the last four committed
     * actions show the same alternation.
     */
    private void noteFailurePattern(Intent intent, long tick) {
        String failureKey = structuralKey(intent);
        recentFailures.addLast(new FailureEvent(failureKey, tick));
        while (recentFailures.size() > MAX_RECENT_FAILURES) {
            recentFailures.removeFirst();
        }
        FailureEvent[] events = recentFailures.toArray(FailureEvent[]::new);
        int count = events.length;
        if (count >= 2) {
            FailureEvent older = events[count - 2];
            FailureEvent newest = events[count - 1];
            if (newest.tick - older.tick
                            <= REPETITION_MEMORY_TICKS
                    && newest.shape.equals(older.shape)) {
                suppress(older.shape, tick, REPETITION_SUPPRESSION_TICKS);
            }
        }
        if (count >= 4) {
            FailureEvent firstOlder = events[count - 4];
            FailureEvent secondOlder = events[count - 3];
            FailureEvent firstNewer = events[count - 2];
            FailureEvent secondNewer = events[count - 1];
            boolean oscillation = !firstOlder.shape.equals(secondOlder.shape)
                    && firstOlder.shape.equals(firstNewer.shape)
                    && secondOlder.shape.equals(secondNewer.shape)
                    && secondNewer.tick - firstOlder.tick
                    <= REPETITION_MEMORY_TICKS;
            if (oscillation && actionPatternMatches(
                    firstOlder.shape, secondOlder.shape, tick)) {
                suppress(firstOlder.shape, tick, REPETITION_SUPPRESSION_TICKS);
                suppress(secondOlder.shape, tick, REPETITION_SUPPRESSION_TICKS);
            }
        }
    }

    /**
     * The end tick saturates rather than overflowing.
     */
    private void suppress(String key, long tick, long duration) {
        suppressedActions.put(key, safeAdd(tick, duration));
    }

    private boolean actionPatternMatches(
            String olderKey, String newerKey, long tick) {
        ActionEvent[] events = recentActions.toArray(ActionEvent[]::new);
        int count = events.length;
        if (count < 4) {
            return false;
        }
        ActionEvent firstOlder = events[count - 4];
        ActionEvent secondOlder = events[count - 3];
        ActionEvent firstNewer = events[count - 2];
        ActionEvent secondNewer = events[count - 1];
        return firstOlder.tick <= tick
                && secondNewer.tick - firstOlder.tick
                <= REPETITION_MEMORY_TICKS
                && firstOlder.shape.equals(olderKey)
                && secondOlder.shape.equals(newerKey)
                && firstNewer.shape.equals(olderKey)
                && secondNewer.shape.equals(newerKey);
    }

    /**
     * For a blocked escape or retreat move, tries seven directions 6 blocks out, in 45° steps from
     * the away-from-danger direction, starting offset by the number of recent failures. The danger
     * is the avoided actor if it is seen, else the most severe hazard affecting the agent, else
     * the move's own destination. Returns null when no direction is free or the intent is not such
     * a move.
     */
    private Candidate emergencyAlternative(
            WorldView view, Candidate blocked) {
        if (blocked.intent instanceof MoveTo move
                && (move.purpose() == MovePurpose.ESCAPE_HAZARD || move.purpose() == MovePurpose.RETREAT)) {
            Vec3 danger = move.avoid()
                    .flatMap(
                            id ->
                                    view.actors()
                                            .stream()
                                            .filter(
                                                    actor ->
                                                            actor.body()
                                                                    .id()
                                                                    .equals(id))
                                            .map(actor -> actor.body().position())
                                            .findFirst())
                    .orElseGet(
                            () -> view.hazards()
                                    .stream()
                                    .filter(Hazard::affectsSelf)
                                    .max(Comparator.comparingDouble(Hazard::severity))
                                    .map(Hazard::position)
                                    .orElse(move.destination()));
            Vec3 outward =
                    view.self().position().subtract(danger).normalizedHorizontal();
            if (outward.equals(Vec3.ZERO)) {
                outward = move.destination().subtract(view.self().position()).normalizedHorizontal();
            }
            if (outward.equals(Vec3.ZERO)) {
                outward = new Vec3(1.0, 0.0, 0.0);
            }
            int attempts = recentFailures.size();
            for (int index = 1; index < 8; index++) {
                Vec3 direction = rotate(
                        outward, (attempts + index) * Math.PI / 4.0);
                Vec3 destination = view.self().position().add(direction.scale(6.0));
                MoveTo alternate = new MoveTo(destination, move.purpose(), move.focus(), move.avoid(),
                        move.stopDistance(), move.speed());
                if (!blocked(alternate, view.tick())) {
                    return candidate(blocked.goal, alternate, blocked.reason + "-alternate-vector", blocked.confidence, true);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Coarse shape of an intent for repetition tracking: its type plus identifying IDs, without
     * positions or speeds.
     */
    private static String structuralKey(Intent intent) {
        return switch (intent) {
            case Idle ignored -> "Idle";
            case Follow follow -> "Follow:" + follow.ownerId().value();
            case MoveTo move -> "MoveTo:" + move.purpose() + ":"
                    + optionalId(move.focus()) + ":"
                    + optionalId(move.avoid());
            case Engage engage -> "Engage:" + engage.targetId().value()
                    + ":" + engage.style() + ":" + engage.plan()
                    + ":" + engage.weaponId().value();
            case Protect protect -> "Protect:" + protect.threatId().value()
                    + ":" + protect.shieldPreferred() + ":"
                    + protect.terminalIntercept();
            case Defend defend -> "Defend:" + defend.threatId().value()
                    + ":" + defend.shieldPreferred();
            case UseResource use -> "UseResource:" + use.resourceId().value();
            case EquipResource equip -> "EquipResource:" + equip.resourceId().value();
            case ThrowResource thrown -> "ThrowResource:" + thrown.resourceId().value()
                    + ":" + thrown.targetId().value();
            case AidOwner aid -> "AidOwner:" + aid.resourceId().value() + ":" + aid.ownerId().value();
            case CollectResource collect -> "CollectResource:" + collect.resourceId().value();
            case TeleportToOwner teleport -> "TeleportToOwner:" + teleport.ownerId().value()
                    + ":" + teleport.reason();
        };
    }

    /**
     * A missing ID is rendered as a dash.
     */
    private static String optionalId(Optional<EntityId> value) {
        return value.map(id -> id.value().toString()).orElse("-");
    }

    /**
     * The most recent failure among MoveTo entries with this purpose, by last failure tick.
     */
    private FailureMemory latestMoveFailure(MovePurpose purpose) {
        return failures.entrySet().stream()
                .filter(entry -> entry.getKey().subject instanceof MoveSubject subject
                        && subject.purpose == purpose)
                .map(Map.Entry::getValue)
                .max(Comparator.comparingLong(FailureMemory::lastFailureTick))
                .orElse(null);
    }

    /**
     * True when the Follow failure entry for this owner ended UNREACHABLE within the last 80
     * ticks.
     */
    private boolean followUnreachable(EntityId ownerId, long tick) {
        FailureMemory memory = failures.get(new FailureKey("Follow", ownerId));
        return memory != null
                && memory.lastStatus == ActionStatus.UNREACHABLE
                && tick - memory.lastFailureTick
                <= REPETITION_MEMORY_TICKS;
    }

    /**
     * A hazard is terminal at severity 0.78, or at 0.55 for lava, void and suffocation.
     */
    private boolean terminalHazard(Hazard hazard) {
        return hazard.severity() >= 0.78
                || EnumSet.of(HazardKind.LAVA, HazardKind.VOID, HazardKind.SUFFOCATION)
                .contains(hazard.kind())
                && hazard.severity() >= 0.55;
    }

    private boolean ownerLethal(Body owner, Threat selectedThreat) {
        return owner.healthRatio() <= 0.18
                || selectedThreat != null
                && selectedThreat.ownerDanger
                && selectedThreat.damageRatio >= owner.healthRatio();
    }

    /**
     * A terminal interception is offered only with loyalty 0.80, skill 0.70, and the agent's own
     * health at least 0.35.
     */
    private boolean sacrificeReady(WorldView view) {
        return view.profile().loyalty() >= 0.80
                && view.profile().skill() >= 0.70
                && view.self().healthRatio() >= 0.35;
    }

    /**
     * Pressure is the damage ratio times an urgency that falls linearly to zero at 20 ticks; a
     * non-finite intercept time gives zero. For example, ratio 0.5 arriving in 10 ticks gives
     * 0.25.
     */
    private double ownerProjectilePressure(Projectile projectile) {
        double intercept = Double.isFinite(projectile.ownerInterceptTicks())
                ? projectile.ownerInterceptTicks() : 20.0;
        return projectile.ownerDamageRatio() * Math.max(0.0, 1.0 - intercept / 20.0);
    }

    /**
     * Same formula, applied to projectiles aimed at the agent.
     */
    private double selfProjectilePressure(Projectile projectile) {
        double intercept = Double.isFinite(projectile.selfInterceptTicks())
                ? projectile.selfInterceptTicks() : 20.0;
        return projectile.selfDamageRatio() * Math.max(0.0, 1.0 - intercept / 20.0);
    }

    /**
     * For example, discipline 0.5 and boldness 0.5 give 0.62+0.09-0.02 = 0.69, clamped to [0.55,
     * 0.82].
     */
    private double recoveryTarget(Profile profile) {
        return Math.clamp(0.62 + profile.discipline() * 0.18
                - (1.0 - profile.boldness()) * 0.04, 0.55, 0.82);
    }

    private static boolean requiresArrow(ResourceKind rangedWeapon) {
        return rangedWeapon == ResourceKind.BOW || rangedWeapon == ResourceKind.CROSSBOW;
    }

    /**
     * Kiting keeps 9 blocks, and other ranged styles use the weapon's distance. The melee-type
     * styles listed keep 2.4 blocks.
     */
    private static double desiredRange(ResourceKind weapon, CombatStyle style) {
        if (rangedStyle(style, weapon)) {
            return style == CombatStyle.KITE ? 9.0
                    : switch (weapon) {
                case BOW -> 12.0;
                case CROSSBOW -> 10.0;
                case TRIDENT, SPEAR -> 8.0;
                default -> 8.0;
            };
        }
        return style == CombatStyle.MELEE
                || style == CombatStyle.JUMP_HEAVY
                || style == CombatStyle.INTERRUPT
                || style == CombatStyle.BURST
                || style == CombatStyle.FINISH
                ? 2.4
                : switch (weapon) {
                case BOW -> 12.0;
                case CROSSBOW -> 10.0;
                case TRIDENT, SPEAR -> 8.0;
                default -> 2.4;
                };
    }

    /**
     * A lower rank is preferred when choosing among otherwise equal resources.
     */
    private static int locationRank(ResourceLocation location) {
        return switch (location) {
            case MAIN_HAND, OFF_HAND, EQUIPPED -> 0;
            case STORAGE -> 1;
            case RESERVE -> 2;
            case WORLD -> 3;
        };
    }

    /**
     * A world weapon other than a trident is worth collecting only if it beats the best carried
     * weapon of the same rangedness by more than 0.20. A shield is worth it only if none is
     * carried, and armor only if it improves on worn or stored pieces for some slot. Anything else
     * always is.
     */
    private boolean worthCollecting(WorldView view, Resource resource) {
        ResourceKind kind = resource.kind();
        if (kind.weapon() && kind != ResourceKind.TRIDENT) {
            boolean ranged = kind.rangedWeapon();
            double best = view.resources().stream()
                    .filter(existing -> existing.location() != ResourceLocation.WORLD)
                    .filter(Resource::usable)
                    .filter(existing -> existing.kind().weapon()
                            && existing.kind().rangedWeapon() == ranged)
                    .mapToDouble(existing -> existing.effectiveness() * 3.0
                            + existing.conditionRatio())
                    .max().orElse(-1.0);
            return resource.effectiveness() * 3.0 + resource.conditionRatio() > best + 0.20;
        }
        if (kind == ResourceKind.SHIELD) {
            return resource(view, ResourceKind.SHIELD, Resource::usable).isEmpty();
        }
        if (kind == ResourceKind.ARMOR) {
            return armorTraits(resource).stream().anyMatch(trait -> {
                double equipped = view.resources().stream()
                        .filter(other -> other.kind() == ResourceKind.ARMOR)
                        .filter(other -> other.location() == ResourceLocation.EQUIPPED
                                || other.location() == ResourceLocation.STORAGE)
                        .filter(other -> other.has(trait))
                        .mapToDouble(this::armorScore)
                        .max().orElse(-1.0);
                return armorScore(resource) > equipped + 0.08;
            });
        }
        return true;
    }

    /**
     * round(patience*60)+20, clamped to [20,80]; for example, patience 0.25 gives 35 ticks.
     */
    private static long actorMemoryTicks(Profile profile) {
        return Math.clamp(
                MIN_ACTOR_MEMORY_TICKS
                        + Math.round(profile.patience() * (MAX_ACTOR_MEMORY_TICKS - MIN_ACTOR_MEMORY_TICKS)),
                MIN_ACTOR_MEMORY_TICKS, MAX_ACTOR_MEMORY_TICKS);
    }

    private static Candidate candidate(
            Goal goal, Intent intent, String reason, double confidence, boolean emergency) {
        return new Candidate(goal, intent, reason, confidence, emergency);
    }

    /**
     * A negative counter restarts at zero. Each call returns the current value and then advances
     * it.
     */
    private long allocateSequence() {
        if (nextSequence < 0L) {
            nextSequence = 0L;
        }
        long allocated = nextSequence;
        // Wraps to zero instead of overflowing into negative sequence numbers.
        nextSequence = allocated == Long.MAX_VALUE ? 0L : allocated + 1L;
        return allocated;
    }

    /**
     * Every caller passes a positive increment, so only overflow past Long.MAX_VALUE needs
     * guarding.
     */
    private static long safeAdd(long value, long increment) {
        return increment > Long.MAX_VALUE - value ? Long.MAX_VALUE : value + increment;
    }

    /**
     * Rotates a direction about the vertical axis and drops its y component; for example, (1,0,0)
     * rotated by 90° gives (0,0,1).
     */
    private static Vec3 rotate(Vec3 value, double radians) {
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        return new Vec3(value.x() * cosine - value.z() * sine, 0.0,
                value.x() * sine + value.z() * cosine)
                .normalizedHorizontal();
    }

    /**
     * Removes entries from the front of the map's iteration order until the size is within the
     * cap.
     */
    private static <K, V> void trimOldest(LinkedHashMap<K, V> values, int maximum) {
        while (values.size() > maximum) {
            values.remove(values.keySet().iterator().next());
        }
    }

    /**
     * Diagnostic output of one tactical choice: a situation line, the scored candidates as
     * reason@score, and the rejected options.
     */
    public record CandidateTrace(String situation,
                                 List<String> candidates, List<String> rejected) {
        private static final CandidateTrace EMPTY =
                new CandidateTrace("unavailable", List.of(), List.of());

        public CandidateTrace(List<String> candidates, List<String> rejected) {
            this("unavailable", candidates, rejected);
        }

        /**
         * Replaces a null or blank situation with "unavailable" and copies both lists into
         * unmodifiable ones.
         */
        public CandidateTrace {
            situation = situation == null || situation.isBlank() ? "unavailable" : situation;
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
            rejected = rejected == null ? List.of() : List.copyOf(rejected);
        }
    }

    public record StateView(
            Goal goal,
            Optional<EntityId> target,
            int rememberedActors,
            int rememberedCues,
            int rememberedFailures,
            Optional<Place> rememberedSafePlace,
            Optional<Decision> currentDecision,
            double currentProgress) {
    }

    /**
     * One remembered hostile actor: the merged actor, its last sighting, the last tick of each
     * targeting trait (-1 if never), and the previous sighting's position, tick, velocity and
     * agent position for trend estimates.
     */
    private record MemoryEntry(
            Actor actor, long lastSeenTick, long selfTargetedTick,
            long ownerTargetedTick, long ownerAttackedTick,
            Vec3 previousPosition, long previousSeenTick, Vec3 previousVelocity,
            Vec3 previousSelfPosition, Vec3 observedSelfPosition) {
    }

    private record CueMemory(Cue cue) {
    }

    private record ActionEvent(String shape, long tick) {
    }

    private record FailureEvent(String shape, long tick) {
    }

    /**
     * The score ranks options against each other and may exceed 1.
     */
    private record TacticalOption(Candidate candidate, double score) {
    }

    private enum MotionClass {
        STATIONARY, APPROACHING, RETREATING, LATERAL, ERRATIC
    }

    private enum RangeBand {
        TOO_CLOSE, ATTACK, PREFERRED, APPROACH, PURSUIT, DISENGAGED
    }

    private enum RangeTrend {
        ENTERING, EXITING, STABLE
    }

    /**
     * Output of interpret; all distances and speeds are horizontal except verticalSeparation.
     */
    private record Situation(
            double distance, double distanceTrend, double closingSpeed,
            double targetSpeed, double selfSpeed, double lateralSpeed,
            double predictedDistance, double predictionHorizon,
            double verticalSeparation, Vec3 predictedPosition,
            MotionClass motion, RangeBand range, RangeTrend rangeTrend) {
    }

    /**
     * Output of attackOpportunity; the two range flags are for now and for when the attack would
     * land.
     */
    private record CombatOpportunity(
            double score, boolean desirable, double windowTicks,
            boolean rangeNow, boolean rangeWhenLanding,
            double landingDistance, double horizonTicks) {
    }

    /**
     * Key for aid cooldowns: one entry per owner and resource kind.
     */
    private record AidKey(EntityId owner, ResourceKind kind) {
    }

    private record SafeMemory(Place place, String dimension, long observedTick) {
    }

    /**
     * Target, spot and deadline for securedPosition.
     */
    private record PositionMemory(EntityId target, Vec3 position, long untilTick) {
    }

    /**
     * Failure streaks capped at 6, the last failure category (null after a success), and the
     * weapon and style last used against the target.
     */
    private record CombatMemory(long lastEventTick, int consecutiveFailures, int sameFailureStreak,
                                String lastFailure, ResourceKind lastWeapon,
                                CombatStyle lastStyle, int repositionAttempts) {
    }

    /**
     * ownerDanger and selfDanger come from targeting traits or recent damage cues;
     * currentlyObserved marks threats seen in this view rather than only remembered.
     */
    private record Threat(
            EntityId id,
            Actor actor,
            double score,
            double damageRatio,
            boolean ownerDanger, boolean selfDanger,
            boolean imminent,
            boolean ownerLinked, boolean currentlyObserved) {
    }

    /**
     * A proposed decision. The emergency flag lets commit try alternates for a blocked intent and
     * lets shouldRetain drop a current decision with a different goal.
     */
    private record Candidate(
            Goal goal,
            Intent intent,
            String reason,
            double confidence,
            boolean emergency) {
    }

    /**
     * Identifies an intent for failure memory by its class's simple name plus a subject built from
     * its identifying fields, so intents with equal subjects share one cooldown.
     */
    private record FailureKey(String intent, Object subject) {
        private static FailureKey from(Intent intent) {
            Object subject =
                    switch (intent) {
                        case Engage engage ->
                                new EngageSubject(
                                        engage.targetId(),
                                        engage.weaponId(),
                                        engage.style(),
                                        engage.plan());
                        case MoveTo move ->
                                new MoveSubject(
                                        move.purpose(),
                                        move.target().<Object>map(value -> value).orElse("none"),
                                        DestinationCell.from(move.destination()));
                        case Protect protect ->
                                new ProtectSubject(
                                        protect.threatId(),
                                        protect.shieldPreferred(),
                                        protect.terminalIntercept());
                        case Defend defend ->
                                new DefendSubject(
                                        defend.threatId(),
                                        defend.shieldPreferred());
                        case ThrowResource thrown ->
                                new ResourceTargetSubject(
                                        thrown.targetId(),
                                        thrown.resourceId(),
                                        thrown.kind());
                        case AidOwner aid ->
                                new ResourceTargetSubject(
                                        aid.ownerId(),
                                        aid.resourceId(),
                                        aid.kind());
                        case UseResource use -> use.resourceId();
                        case EquipResource equip -> equip.resourceId();
                        case CollectResource collect -> collect.resourceId();
                        case TeleportToOwner teleport ->
                                new TeleportSubject(
                                        teleport.ownerId(),
                                        teleport.reason());
                        default ->
                                intent.target()
                                        .<Object>map(value -> value)
                                        .orElse("none");
                    };
            return new FailureKey(intent.getClass().getSimpleName(), subject);
        }
    }

    private record EngageSubject(
            EntityId target,
            ResourceId weapon,
            CombatStyle style, CombatPlan plan) {
    }

    private record MoveSubject(
            MovePurpose purpose,
            Object target,
            DestinationCell destination) {
    }

    /**
     * Half-block grid cell; for example, x=3.7 maps to 7 and x=-0.2 to -1, so destinations within
     * the same cell share a failure entry.
     */
    private record DestinationCell(int x, int y, int z) {
        private static DestinationCell from(Vec3 value) {
            return new DestinationCell(
                    (int) Math.floor(value.x() * 2.0),
                    (int) Math.floor(value.y() * 2.0),
                    (int) Math.floor(value.z() * 2.0));
        }
    }

    private record ProtectSubject(
            EntityId threat,
            boolean shield,
            boolean terminal) {
    }

    private record DefendSubject(EntityId threat, boolean shield) {
    }

    private record ResourceTargetSubject(
            EntityId target,
            ResourceId resource,
            ResourceKind kind) {
    }

    private record TeleportSubject(
            EntityId owner,
            TeleportReason reason) {
    }

    /**
     * Failure categories that choose the cooldown length in recordFailure.
     */
    private enum FailureKind {
        BLOCKED,
        TARGET_LOST,
        TARGET_INVALID,
        PATH_NO_PROGRESS,
        ORIENTATION,
        TIMEOUT,
        TELEPORT_VALIDATION,
        INTERRUPTED,
        EXECUTION
    }

    /**
     * Attempt count capped at 4, the tick of the last failure, the tick until which the intent is
     * blocked, and the status and category of that failure.
     */
    private record FailureMemory(
            int attempts,
            long lastFailureTick,
            long blockedUntilTick,
            ActionStatus lastStatus, FailureKind kind) {
    }
}
