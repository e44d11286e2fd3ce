/*
 * Holds one companion's persistent state: its personality, loyalty, abuse debt, level progress,
 * teleport history and emergency item reserve. Every setter clamps its input, so restored or
 * out-of-range values can never leave the state invalid. The derived behavior profile is cached,
 * and any change to personality, loyalty or progress clears it. The teleport and reserve methods
 * take the current game tick, and timers in both age against it. The reserve methods refresh
 * counts lazily, only when an entry is queried or taken.
 */
package talnetor.tinymemod.entity;

import talnetor.tinymemod.mind.BehaviorModel;

import java.util.EnumMap;
import java.util.UUID;

/** Persistent companion progress, personality, loyalty, timers, and emergency reserve. */
public final class CompanionState {
    public static final int MAX_LEVEL = 10;
    public static final int MAX_SPECIAL_KILLS = 5;
    public static final long TAME_RESERVE_DELAY_TICKS = 48_000L;
    public static final long SHARED_RESERVE_POTION_GATE_TICKS = 6_000L;
    public static final long TELEPORT_BUDGET_WINDOW_TICKS = 600L;
    public static final int ORDINARY_TELEPORT_BUDGET = 2;
    public static final long RECENT_LANDING_MEMORY_TICKS = 1_200L;

    /**
     * Kill thresholds indexed by the current level, so level 0 needs 8 kills and level 9 needs
     * 110. The ten entries cover levels 0 to 9, and MAX_LEVEL never indexes the table.
     */
    private static final int[] KILLS_PER_LEVEL = {8, 16, 24, 32, 40, 50, 60, 75, 90, 110};

    /**
     * Events fed to applyExperience. The first four nudge personality traits, and the rest change
     * loyalty or abuse debt.
     */
    public enum Experience {
        HIT_SUCCESS,
        TOOK_DAMAGE,
        OWNER_HURT_BY_LOCKED,
        TELEPORT_STUCK,
        OWNER_RESCUED,
        OWNER_FED,
        TOOK_DAMAGE_FOR_OWNER,
        OWNER_ABUSED_COMPANION
    }

    /** Progression-locked emergency items with a capacity and refill cooldown each. */
    public enum ReserveKind {
        /**
         * The arguments are resource kind, capacity, minimum level and refill cooldown in ticks.
         * For example, TOTEM holds one item, needs level 4 and refills one item every 36,000
         * ticks.
         */
        ARROW(BehaviorModel.ResourceKind.ARROW, 20, 0, 1_800L),
        TOTEM(BehaviorModel.ResourceKind.TOTEM, 1, 4, 36_000L),
        MILK(BehaviorModel.ResourceKind.MILK, 1, 0, 900L),
        FIRE_RESISTANCE(BehaviorModel.ResourceKind.FIRE_RESISTANCE, 1, 2, 48_000L),
        /**
         * The splash potions reuse the shared throw gate length as their per-item refill cooldown,
         * in addition to the gate itself.
         */
        SPLASH_HEALING(BehaviorModel.ResourceKind.SPLASH_HEALING, 3, 4, SHARED_RESERVE_POTION_GATE_TICKS),
        SPLASH_FIRE_RESISTANCE(BehaviorModel.ResourceKind.SPLASH_FIRE_RESISTANCE, 3, 4, SHARED_RESERVE_POTION_GATE_TICKS),
        GOLDEN_APPLE(BehaviorModel.ResourceKind.ENCHANTED_GOLDEN_APPLE, 1, 0, 36_000L);

        private final BehaviorModel.ResourceKind resourceKind;
        private final int capacity;
        private final int minimumLevel;
        private final long cooldownTicks;

        ReserveKind(BehaviorModel.ResourceKind resourceKind, int capacity, int minimumLevel, long cooldownTicks) {
            this.resourceKind = resourceKind;
            this.capacity = capacity;
            this.minimumLevel = minimumLevel;
            this.cooldownTicks = cooldownTicks;
        }

        public BehaviorModel.ResourceKind resourceKind() { return resourceKind; }
        public int capacity() { return capacity; }
        public int minimumLevel() { return minimumLevel; }
        public long cooldownTicks() { return cooldownTicks; }
        /** Both splash potion types share one potion-throwing gate. */
        public boolean usesSharedPotionThrowGate() {
            return this == SPLASH_HEALING || this == SPLASH_FIRE_RESISTANCE;
        }
    }

    /**
     * A refillAt of 0 means no refill is scheduled. Full entries always keep it at 0.
     */
    public record ReserveEntry(int count, long refillAt) {}

    /**
     * Each effective trait is base plus delta, clamped to [0,1]. Bases lie in [0,1] and deltas in
     * [-0.25, 0.25], so experience can move a trait at most a quarter away from its base.
     */
    public record Personality(
        double baseBoldness,
        double basePatience,
        double baseDiscipline,
        double basePlayfulness,
        double baseTemper,
        double deltaBoldness,
        double deltaPatience,
        double deltaDiscipline,
        double deltaPlayfulness,
        double deltaTemper,
        long seed
    ) {
        /**
         * Bounds every component: non-finite bases become 0.5 and non-finite deltas become 0.
         */
        public Personality {
            baseBoldness = unit(baseBoldness);
            basePatience = unit(basePatience);
            baseDiscipline = unit(baseDiscipline);
            basePlayfulness = unit(basePlayfulness);
            baseTemper = unit(baseTemper);
            deltaBoldness = delta(deltaBoldness);
            deltaPatience = delta(deltaPatience);
            deltaDiscipline = delta(deltaDiscipline);
            deltaPlayfulness = delta(deltaPlayfulness);
            deltaTemper = delta(deltaTemper);
        }

        /**
         * Seed 0 marks the personality as unseeded, so initializePersonality will still replace
         * it.
         */
        public static Personality neutral() {
            return new Personality(0.5, 0.5, 0.5, 0.5, 0.5, 0.0, 0.0, 0.0, 0.0, 0.0, 0L);
        }

        /**
         * Each trait takes the top 53 bits of a freshly mixed value as a fraction in [0,1). That
         * fraction is scaled into [0.25, 0.75), which keeps seeded traits away from the extremes.
         * The seed is stored so the result is reproducible.
         */
        public static Personality fromSeed(long seed) {
            long cursor = seed;
            double[] traits = new double[5];
            for (int i = 0; i < traits.length; i++) {
                cursor = mix(cursor + 0x9E3779B97F4A7C15L);
                traits[i] = 0.25 + ((cursor >>> 11) * 0x1.0p-53 * 0.50);
            }
            return new Personality(
                traits[0], traits[1], traits[2], traits[3], traits[4],
                0.0, 0.0, 0.0, 0.0, 0.0, seed
            );
        }

        public double boldness() { return unit(baseBoldness + deltaBoldness); }
        public double patience() { return unit(basePatience + deltaPatience); }
        public double discipline() { return unit(baseDiscipline + deltaDiscipline); }
        public double playfulness() { return unit(basePlayfulness + deltaPlayfulness); }
        public double temper() { return unit(baseTemper + deltaTemper); }

        /**
         * Adds raw amounts to the deltas with no tapering. The constructor then clamps each sum to
         * ±0.25.
         */
        public Personality adjust(double boldness, double patience, double discipline, double playfulness, double temper) {
            return new Personality(
                baseBoldness, basePatience, baseDiscipline, basePlayfulness, baseTemper,
                deltaBoldness + boldness, deltaPatience + patience,
                deltaDiscipline + discipline, deltaPlayfulness + playfulness,
                deltaTemper + temper, seed
            );
        }

        /**
         * Applies a small nudge whose effect tapers off as a trait's delta
         * approaches the ±0.25 limit in the nudge's direction.
         */
        public Personality nudge(double boldness, double patience, double discipline, double playfulness, double temper) {
            return adjust(
                scaled(boldness, deltaBoldness),
                scaled(patience, deltaPatience),
                scaled(discipline, deltaDiscipline),
                scaled(playfulness, deltaPlayfulness),
                scaled(temper, deltaTemper)
            );
        }

        /**
         * Headroom is the share of the ±0.25 range still left in the nudge's direction. With a
         * delta of 0.125, +0.004 becomes 0.004 × 0.5 = 0.002, while −0.004 gets full headroom and
         * stays −0.004. At a delta of +0.25 any positive nudge becomes 0.
         */
        private static double scaled(double amount, double currentDelta) {
            if (amount == 0.0) {
                return 0.0;
            }
            double headroom = Math.clamp(1.0 - (currentDelta * Math.signum(amount) / 0.25), 0.0, 1.0);
            return amount * headroom;
        }
    }

    private Personality personality = Personality.neutral();
    /**
     * Rebuilt lazily by profile(). setPersonality, setLoyalty and setProgress clear it, and so
     * does a level-up through adjustLoyalty.
     */
    private BehaviorModel.Profile cachedProfile;
    private double loyalty = 0.5;
    private int ownerAbuseDebt;
    private int level;
    private int killsAtLevel;
    private int specialKills;
    private long teleportCooldownUntil;
    /**
     * Two slots hold the ordinary teleports in the budget window, with -1 meaning empty. The
     * newest slot is only filled while the oldest slot is filled.
     */
    private long ordinaryTeleportOldestTick = -1L;
    private long ordinaryTeleportNewestTick = -1L;
    /**
     * The landing before the last one. normalizePreviousLanding keeps its tick no later than
     * lastTeleportTick.
     */
    private long previousTeleportTick = -1L;
    private String previousTeleportDimension = "";
    private double previousTeleportX;
    private double previousTeleportY;
    private double previousTeleportZ;
    private long lastTeleportTick = -1L;
    private String lastTeleportDimension = "";
    private double lastTeleportX;
    private double lastTeleportY;
    private double lastTeleportZ;
    private long reserveDisabledUntil;
    private long nextReservePotionThrowTick;
    /**
     * One entry per reserve kind, replaced whole on every change because the records are
     * immutable.
     */
    private final EnumMap<ReserveKind, ReserveEntry> reserve = new EnumMap<>(ReserveKind.class);

    /**
     * Every reserve starts full with no refill scheduled. Use is still blocked by level, the timed
     * delay and trust.
     */
    public CompanionState() {
        for (ReserveKind kind : ReserveKind.values()) {
            reserve.put(kind, new ReserveEntry(kind.capacity, 0L));
        }
    }

    public Personality personality() { return personality; }
    public double loyalty() { return loyalty; }
    public int ownerAbuseDebt() { return ownerAbuseDebt; }
    public int level() { return level; }
    public int killsAtLevel() { return killsAtLevel; }
    public int specialKills() { return specialKills; }
    public long teleportCooldownUntil() { return teleportCooldownUntil; }
    public long ordinaryTeleportOldestTick() { return ordinaryTeleportOldestTick; }
    public long ordinaryTeleportNewestTick() { return ordinaryTeleportNewestTick; }
    /**
     * Counts the filled slots; because of the slot rule, only the oldest slot needs checking for
     * zero.
     */
    public int ordinaryTeleportsInWindow() {
        return ordinaryTeleportOldestTick < 0L ? 0 : (ordinaryTeleportNewestTick < 0L ? 1 : 2);
    }
    public long previousTeleportTick() { return previousTeleportTick; }
    public String previousTeleportDimension() { return previousTeleportDimension; }
    public double previousTeleportX() { return previousTeleportX; }
    public double previousTeleportY() { return previousTeleportY; }
    public double previousTeleportZ() { return previousTeleportZ; }
    public long lastTeleportTick() { return lastTeleportTick; }
    public String lastTeleportDimension() { return lastTeleportDimension; }
    public double lastTeleportX() { return lastTeleportX; }
    public double lastTeleportY() { return lastTeleportY; }
    public double lastTeleportZ() { return lastTeleportZ; }
    public long reserveDisabledUntil() { return reserveDisabledUntil; }
    public long nextReservePotionThrowTick() { return nextReservePotionThrowTick; }

    /** Derives a stable personality from the entity and owner UUIDs if none has been seeded yet. */
    public void initializePersonality(UUID entityId, UUID ownerId) {
        // Runs only while the seed is 0, so a seeded personality is never regenerated. The owner
        // halves are rotated by different amounts so they do not cancel against the entity bits.
        if (personality.seed == 0L && entityId != null && ownerId != null) {
            long seed = mix(
                entityId.getMostSignificantBits() ^ entityId.getLeastSignificantBits()
                    ^ Long.rotateLeft(ownerId.getMostSignificantBits(), 19)
                    ^ Long.rotateLeft(ownerId.getLeastSignificantBits(), 41)
            );
            // A mixed result of 0 is replaced with 1, so a seeded personality never looks
            // unseeded.
            if (seed == 0L) {
                seed = 1L;
            }
            personality = Personality.fromSeed(seed);
            cachedProfile = null;
        }
    }

    /**
     * Level is passed as a fraction of MAX_LEVEL, so level 4 becomes 0.4.
     */
    public BehaviorModel.Profile profile() {
        if (cachedProfile == null) {
            cachedProfile = new BehaviorModel.Profile(
                personality.boldness(), personality.temper(), loyalty,
                personality.patience(), personality.discipline(), personality.playfulness(),
                level / (double) MAX_LEVEL
            );
        }
        return cachedProfile;
    }

    /**
     * A null value falls back to neutral, which resets the seed to 0 and lets
     * initializePersonality seed it again.
     */
    public void setPersonality(Personality value) {
        personality = value == null ? Personality.neutral() : value;
        cachedProfile = null;
    }

    public void setLoyalty(double value) {
        loyalty = unit(value);
        cachedProfile = null;
    }

    public void adjustLoyalty(double delta) {
        setLoyalty(loyalty + delta);
    }

    /**
     * Debt is held within 0 to 64, so repeated abuse cannot overflow it.
     */
    public void setOwnerAbuseDebt(int value) {
        ownerAbuseDebt = Math.clamp(value, 0, 64);
    }

    /** Reserve items are withheld once the owner abuse debt reaches three. */
    public boolean reserveTrusted() {
        return ownerAbuseDebt < 3;
    }

    /**
     * A null experience is ignored. Owner abuse both raises the debt by one and drops loyalty by
     * 0.08, so three abuses withhold the reserve.
     */
    public void applyExperience(Experience experience) {
        if (experience == null) {
            return;
        }
        switch (experience) {
            case HIT_SUCCESS -> setPersonality(personality.nudge(0.004, 0.0, 0.0, 0.0, 0.0));
            case TOOK_DAMAGE -> setPersonality(personality.nudge(-0.006, 0.002, 0.0, 0.0, 0.0));
            case OWNER_HURT_BY_LOCKED -> setPersonality(personality.nudge(0.0, 0.0, 0.0, 0.0, 0.004));
            case TELEPORT_STUCK -> setPersonality(personality.nudge(0.0, -0.002, -0.002, 0.0, 0.0));
            case OWNER_RESCUED -> adjustLoyalty(0.04);
            case OWNER_FED -> adjustLoyalty(0.01);
            case TOOK_DAMAGE_FOR_OWNER -> adjustLoyalty(0.03);
            case OWNER_ABUSED_COMPANION -> {
                setOwnerAbuseDebt(ownerAbuseDebt + 1);
                adjustLoyalty(-0.08);
            }
        }
    }

    /**
     * Slowly lets loyalty above the comfort floor drift back toward it,
     * by a small fraction of the excess per call.
     */
    public void tendLoyaltyBond() {
        // The drift is proportional to the excess above the floor. At loyalty 0.95 one call
        // removes 0.2 × 0.00013 = 0.000026, and loyalty at or below 0.75 is left alone.
        if (loyalty > LOYALTY_COMFORT_FLOOR) {
            setLoyalty(loyalty - ((loyalty - LOYALTY_COMFORT_FLOOR) * LOYALTY_DECAY_PER_MAINTENANCE));
        }
    }

    public static final double LOYALTY_COMFORT_FLOOR = 0.75;
    private static final double LOYALTY_DECAY_PER_MAINTENANCE = 0.00013;

    /**
     * Special kills are kept only at MAX_LEVEL. Below it, kills are capped one short of the
     * threshold so restored progress never sits past a level-up; level 3 with 50 kills becomes 31.
     */
    public void setProgress(int level, int killsAtLevel, int specialKills) {
        this.level = Math.clamp(level, 0, MAX_LEVEL);
        this.killsAtLevel = Math.max(0, killsAtLevel);
        this.specialKills = this.level == MAX_LEVEL ? Math.clamp(specialKills, 0, MAX_SPECIAL_KILLS) : 0;
        if (this.level < MAX_LEVEL) {
            this.killsAtLevel = Math.min(this.killsAtLevel, KILLS_PER_LEVEL[this.level] - 1);
        }
        cachedProfile = null;
    }

    /** Records a qualifying kill and returns true when the companion levels up. */
    public boolean recordKill(boolean special) {
        // At the cap, only special kills count, up to MAX_SPECIAL_KILLS. Below the cap, the
        // special flag has no effect.
        if (level >= MAX_LEVEL) {
            if (special) {
                specialKills = Math.min(MAX_SPECIAL_KILLS, specialKills + 1);
            }
            return false;
        }
        killsAtLevel++;
        if (killsAtLevel < KILLS_PER_LEVEL[level]) {
            return false;
        }
        // For example, the eighth kill at level 0 reaches the threshold: level becomes 1, the kill
        // count resets, and loyalty rises by 0.012.
        level++;
        killsAtLevel = 0;
        adjustLoyalty(0.012);
        return true;
    }

    /**
     * At level 10 with 5 special kills this gives 35.
     */
    public double maxHealth() {
        return 20.0 + level + specialKills;
    }

    /**
     * For example, this gives 2.0 at level 0 and 4.5 at level 10.
     */
    public double attackDamage() {
        return 2.0 + (level * 0.25);
    }

    public void setTeleportCooldownUntil(long tick) {
        teleportCooldownUntil = Math.max(0L, tick);
    }

    /**
     * Stale slots expire first, so the count reflects only the current window. Emergency teleports
     * always pass, whatever the count.
     */
    public boolean teleportBudgetAvailable(long tick, boolean emergency) {
        expireOrdinaryTeleports(tick);
        return emergency || ordinaryTeleportsInWindow() < ORDINARY_TELEPORT_BUDGET;
    }

    /**
     * True if the spot lies within three blocks of either of the last two
     * landings in the same dimension, within the recent landing memory.
     */
    public boolean equivalentRecentLanding(
        String dimension,
        double x,
        double y,
        double z,
        long tick
    ) {
        // Tests the last landing first and then the previous one; either match is enough.
        return equivalentLanding(
                lastTeleportTick,
                lastTeleportDimension,
                lastTeleportX,
                lastTeleportY,
                lastTeleportZ,
                dimension,
                x,
                y,
                z,
                tick
            )
            || equivalentLanding(
                previousTeleportTick,
                previousTeleportDimension,
                previousTeleportX,
                previousTeleportY,
                previousTeleportZ,
                dimension,
                x,
                y,
                z,
                tick
            );
    }

    /**
     * Records a landing; emergency teleports do not count toward the
     * ordinary teleport budget.
     */
    public void recordTeleport(
        long tick,
        String dimension,
        double x,
        double y,
        double z,
        boolean emergency
    ) {
        // The tick is floored at 0 and stale slots are freed before the new teleport takes a slot.
        tick = Math.max(0L, tick);
        expireOrdinaryTeleports(tick);
        if (!emergency) {
            if (ordinaryTeleportOldestTick < 0L) {
                ordinaryTeleportOldestTick = tick;
            } else if (ordinaryTeleportNewestTick < 0L) {
                ordinaryTeleportNewestTick = tick;
            } else {
                // With both slots full, the oldest is dropped and the new tick becomes the newest.
                ordinaryTeleportOldestTick = ordinaryTeleportNewestTick;
                ordinaryTeleportNewestTick = tick;
            }
        }
        // Every teleport, emergency or not, shifts the last landing into previous. Non-finite
        // coordinates are stored as 0, and a null dimension as "".
        previousTeleportTick = lastTeleportTick;
        previousTeleportDimension = lastTeleportDimension;
        previousTeleportX = lastTeleportX;
        previousTeleportY = lastTeleportY;
        previousTeleportZ = lastTeleportZ;
        lastTeleportTick = tick;
        lastTeleportDimension = dimension == null ? "" : dimension;
        lastTeleportX = finite(x);
        lastTeleportY = finite(y);
        lastTeleportZ = finite(z);
        normalizePreviousLanding();
    }

    public void restoreTeleportHistory(
        long ordinaryOldestTick,
        long ordinaryNewestTick,
        long previousTick,
        String previousDimension,
        double previousX,
        double previousY,
        double previousZ,
        long lastTick,
        String dimension,
        double x,
        double y,
        double z
    ) {
        // A missing oldest slot forces the newest to -1. A newest tick earlier than the oldest is
        // raised to the oldest, which restores the slot ordering.
        ordinaryTeleportOldestTick = Math.max(-1L, ordinaryOldestTick);
        ordinaryTeleportNewestTick = ordinaryTeleportOldestTick < 0L
            ? -1L
            : Math.max(-1L, ordinaryNewestTick);
        if (ordinaryTeleportNewestTick >= 0L && ordinaryTeleportNewestTick < ordinaryTeleportOldestTick) {
            ordinaryTeleportNewestTick = ordinaryTeleportOldestTick;
        }

        previousTeleportTick = Math.max(-1L, previousTick);
        previousTeleportDimension = previousDimension == null ? "" : previousDimension;
        previousTeleportX = finite(previousX);
        previousTeleportY = finite(previousY);
        previousTeleportZ = finite(previousZ);
        lastTeleportTick = Math.max(-1L, lastTick);
        lastTeleportDimension = dimension == null ? "" : dimension;
        lastTeleportX = finite(x);
        lastTeleportY = finite(y);
        lastTeleportZ = finite(z);
        normalizePreviousLanding();
    }

    private void normalizePreviousLanding() {
        // A previous landing survives only when a last landing exists and is not older than it. An
        // empty previous tick of -1 also passes and stays empty.
        if (lastTeleportTick >= 0L && previousTeleportTick <= lastTeleportTick) {
            return;
        }
        previousTeleportTick = -1L;
        previousTeleportDimension = "";
        previousTeleportX = 0.0;
        previousTeleportY = 0.0;
        previousTeleportZ = 0.0;
    }

    private static boolean equivalentLanding(
        long recordedTick,
        String recordedDimension,
        double recordedX,
        double recordedY,
        double recordedZ,
        String dimension,
        double x,
        double y,
        double z,
        long tick
    ) {
        // Fails for an unrecorded landing, a tick earlier than the record, a record older than
        // 1,200 ticks, or a null or different dimension.
        if (recordedTick < 0L
            || tick < recordedTick
            || tick - recordedTick > RECENT_LANDING_MEMORY_TICKS
            || dimension == null
            || !dimension.equals(recordedDimension)) {
            return false;
        }
        double dx = x - recordedX;
        double dy = y - recordedY;
        double dz = z - recordedZ;
        // Compares squared distance against 9 to test a radius of 3 blocks without a square root.
        return dx * dx + dy * dy + dz * dz <= 9.0;
    }

    private void expireOrdinaryTeleports(long tick) {
        tick = Math.max(0L, tick);
        if (ordinaryTeleportOldestTick < 0L) {
            return;
        }
        long latest = ordinaryTeleportNewestTick >= 0L
            ? ordinaryTeleportNewestTick
            : ordinaryTeleportOldestTick;
        // A tick earlier than the newest slot means the clock went backwards, so both slots are
        // cleared instead of kept.
        if (tick < latest) {
            ordinaryTeleportOldestTick = -1L;
            ordinaryTeleportNewestTick = -1L;
            return;
        }
        // Drops the oldest slot once it has aged the full window and shifts the newest into its
        // place. The second check then tests that shifted slot too. With slots 100 and 500 at tick
        // 750, the first drops; 500 stays because 250 < 600.
        if (tick - ordinaryTeleportOldestTick >= TELEPORT_BUDGET_WINDOW_TICKS) {
            ordinaryTeleportOldestTick = ordinaryTeleportNewestTick;
            ordinaryTeleportNewestTick = -1L;
        }
        if (ordinaryTeleportOldestTick >= 0L
            && tick - ordinaryTeleportOldestTick >= TELEPORT_BUDGET_WINDOW_TICKS) {
            ordinaryTeleportOldestTick = -1L;
        }
    }

    public void setReserveDisabledUntil(long tick) {
        reserveDisabledUntil = Math.max(0L, tick);
    }

    /** A fresh tame may use its starter reserve only after the full timed delay. */
    public void armTameReserveDelay(long tick) {
        // Blocks reserve use for 48,000 ticks after taming.
        setReserveDisabledUntil(safeAdd(Math.max(0L, tick), TAME_RESERVE_DELAY_TICKS));
    }

    public void setNextReservePotionThrowTick(long tick) {
        nextReservePotionThrowTick = Math.max(0L, tick);
    }

    /**
     * Sets the next allowed splash throw 6,000 ticks ahead, and both splash kinds check it.
     */
    public void markReservePotionThrown(long tick) {
        setNextReservePotionThrowTick(
            safeAdd(Math.max(0L, tick), SHARED_RESERVE_POTION_GATE_TICKS)
        );
    }

    public boolean reserveAvailable(ReserveKind kind, long tick) {
        // Refreshing first makes refills that are due count before availability is judged.
        refreshReserve(kind, tick);
        ReserveEntry entry = reserve.get(kind);
        // Needs stock, the end of the tame delay, the shared gate for splash kinds, the minimum
        // level and owner trust, all at once.
        return entry != null
            && entry.count > 0
            && tick >= reserveDisabledUntil
            && (!kind.usesSharedPotionThrowGate() || tick >= nextReservePotionThrowTick)
            && level >= kind.minimumLevel
            && reserveTrusted();
    }

    public boolean takeReserve(ReserveKind kind, long tick) {
        if (!reserveAvailable(kind, tick)) {
            return false;
        }
        ReserveEntry entry = reserve.get(kind);
        int nextCount = entry.count - 1;
        long nextRefill = entry.refillAt;
        // A refill timer starts only when none is pending, so further takes keep the current
        // schedule. Taking an arrow from a full stock at tick 1000 leaves 19 with a refill at
        // 2800.
        if (nextCount < kind.capacity && nextRefill <= 0L) {
            nextRefill = safeAdd(tick, kind.cooldownTicks);
        }
        reserve.put(kind, new ReserveEntry(nextCount, nextRefill));
        return true;
    }

    /**
     * Adds one item back without refreshing. The count is capped at capacity, and reaching
     * capacity clears the refill timer.
     */
    public void returnReserve(ReserveKind kind) {
        ReserveEntry entry = reserve.get(kind);
        if (entry == null) {
            return;
        }
        int count = Math.min(kind.capacity, entry.count + 1);
        reserve.put(kind, new ReserveEntry(count, count >= kind.capacity ? 0L : entry.refillAt));
    }

    public int reserveCount(ReserveKind kind, long tick) {
        refreshReserve(kind, tick);
        return reserve.get(kind).count;
    }

    public long reserveRefillAt(ReserveKind kind, long tick) {
        refreshReserve(kind, tick);
        return reserve.get(kind).refillAt;
    }

    public void setReserve(ReserveKind kind, int count, long refillAt) {
        // The count is clamped to capacity, and a full entry drops any given refill time.
        int bounded = Math.clamp(count, 0, kind.capacity);
        reserve.put(kind, new ReserveEntry(bounded, bounded >= kind.capacity ? 0L : Math.max(0L, refillAt)));
    }

    private void refreshReserve(ReserveKind kind, long tick) {
        ReserveEntry entry = reserve.get(kind);
        if (entry == null || entry.count >= kind.capacity) {
            return;
        }
        if (kind.cooldownTicks <= 0L) {
            // Without a cooldown the reserve refills completely at once.
            reserve.put(kind, new ReserveEntry(kind.capacity, 0L));
            return;
        }
        int count = entry.count;
        long nextRefill = entry.refillAt;
        // An unscheduled but short entry starts its timer at the current tick.
        if (nextRefill <= 0L) {
            nextRefill = safeAdd(tick, kind.cooldownTicks);
        }
        // Adds one item per elapsed cooldown. Arrows at 17 with a refill at 2800 reach 20 by tick
        // 6500 through refills at 2800, 4600 and 6400, and the timer is then cleared.
        while (count < kind.capacity && tick >= nextRefill) {
            count++;
            nextRefill = count >= kind.capacity ? 0L : safeAdd(nextRefill, kind.cooldownTicks);
        }
        // The map is written only when something actually changed.
        if (count != entry.count || nextRefill != entry.refillAt) {
            reserve.put(kind, new ReserveEntry(count, nextRefill));
        }
    }

    /**
     * Non-finite values fall back to 0.5, the neutral trait and loyalty value.
     */
    private static double unit(double value) {
        return Double.isFinite(value) ? Math.clamp(value, 0.0, 1.0) : 0.5;
    }

    private static double delta(double value) {
        return Double.isFinite(value) ? Math.clamp(value, -0.25, 0.25) : 0.0;
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping around, and floors the result at 0. Callers
     * pass only non-negative amounts.
     */
    private static long safeAdd(long tick, long amount) {
        return tick > Long.MAX_VALUE - amount ? Long.MAX_VALUE : Math.max(0L, tick + amount);
    }

    /**
     * Scrambles the bits of the input so that nearby seeds or UUIDs give unrelated outputs.
     */
    private static long mix(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
