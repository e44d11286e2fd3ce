/*
 * Defines the immutable value types that carry one entity's perception (a WorldView of bodies,
 * actors, projectiles, hazards, cues, resources, places and a personality Profile), its choice (a
 * Decision that wraps one sealed Intent) and the outcome reported back (an ActionResult tied to a
 * decision by its sequence number). Each record's compact constructor normalizes its inputs
 * through the private helpers at the bottom. Required strings are trimmed and blanks are rejected.
 * Ratios are clamped to the 0..1 range, with non-finite values becoming 0. Null optionals become
 * empty, and collections are copied into unmodifiable ones. No mutable state is held anywhere, so
 * instances can be shared freely once built.
 */
package talnetor.tinymemod.mind;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Engine-neutral value model. */
public final class BehaviorModel {
    private BehaviorModel() {
    }

    /**
     * Ordered by UUID.compareTo, so sorting a list of ids is deterministic across runs.
     */
    public record EntityId(UUID value) implements Comparable<EntityId> {
        public EntityId {
            value = Objects.requireNonNull(value, "entity id");
        }

        /**
         * Text that parses as a UUID is used as is. Any other text becomes a name-based UUID built
         * from its UTF-8 bytes, so the same string always maps to the same id. Input is trimmed
         * first, which makes " abc " and "abc" the same entity, while blank or null text throws.
         */
        public EntityId(String value) {
            this(parseEntityId(value));
        }

        @Override public int compareTo(EntityId other) {
            return value.compareTo(other.value);
        }

        private static UUID parseEntityId(String value) {
            value = required(value, "entity id");
            try {
                return UUID.fromString(value);
            } catch (IllegalArgumentException ignored) {
                return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * The value is trimmed and must not be blank. Ordering is plain String comparison, so "a10"
     * sorts before "a9".
     */
    public record ResourceId(String value) implements Comparable<ResourceId> {
        public ResourceId {
            value = required(value, "resource id");
        }

        @Override public int compareTo(ResourceId other) {
            return value.compareTo(other.value);
        }
    }

    /**
     * Every component must be finite. Because add, subtract and scale build their results through
     * this constructor, an overflowing result also throws: scaling x = 10 by 1e308 gives infinity
     * and fails.
     */
    public record Vec3(double x, double y, double z) {
        public static final Vec3 ZERO = new Vec3(0.0D, 0.0D, 0.0D);

        public Vec3 {
            finite(x, "x");
            finite(y, "y");
            finite(z, "z");
        }

        public Vec3 add(Vec3 other) {
            Objects.requireNonNull(other, "other");
            return new Vec3(x + other.x, y + other.y, z + other.z);
        }

        public Vec3 subtract(Vec3 other) {
            Objects.requireNonNull(other, "other");
            return new Vec3(x - other.x, y - other.y, z - other.z);
        }

        public Vec3 scale(double factor) {
            finite(factor, "factor");
            return new Vec3(x * factor, y * factor, z * factor);
        }

        /**
         * Returns the squared distance to avoid a square root, so callers compare it against
         * squared radii. From (0,0,0) to (3,0,4) it gives 25, not 5.
         */
        public double distanceSquared(Vec3 other) {
            Objects.requireNonNull(other, "other");
            double dx = x - other.x;
            double dy = y - other.y;
            double dz = z - other.z;
            return dx * dx + dy * dy + dz * dz;
        }

        /**
         * Ignores y, so it measures only the ground-plane extent.
         */
        public double horizontalLengthSquared() {
            return x * x + z * z;
        }

        /**
         * Drops y and rescales x and z to unit length. For example, (3,7,4) has horizontal length
         * 5 and becomes (0.6, 0, 0.8). Below 1e-9 it returns ZERO instead of dividing by a
         * near-zero length.
         */
        public Vec3 normalizedHorizontal() {
            double length = Math.sqrt(horizontalLengthSquared());
            return length < 1.0e-9D ? ZERO : new Vec3(x / length, 0.0D, z / length);
        }
    }

    public enum Relation { SELF, OWNER, ALLY, NEUTRAL, HOSTILE }

    public enum Condition {
        OCCLUDED,
        IN_WATER,
        IN_LAVA,
        BURNING,
        HARMFUL_EFFECT,
        FIRE_RESISTANT,
        STRENGTHENED,
        HASTENED,
        HUNGRY,
        IN_COMBAT,
        EATING
    }

    /**
     * Snapshot of one entity's physical state. Id, dimension and position are mandatory; a null
     * velocity means at rest. healthRatio is clamped to 0..1, and conditions are copied into an
     * unmodifiable set.
     */
    public record Body(
            EntityId id,
            String dimension,
            Vec3 position,
            Vec3 velocity,
            double healthRatio,
            Set<Condition> conditions
    ) {
        public Body {
            id = Objects.requireNonNull(id, "id");
            dimension = required(dimension, "dimension");
            position = Objects.requireNonNull(position, "position");
            velocity = Objects.requireNonNullElse(velocity, Vec3.ZERO);
            healthRatio = unit(healthRatio);
            conditions = immutable(conditions);
        }

        /**
         * Convenience form for callers without velocity data; velocity is recorded as ZERO.
         */
        public Body(
                EntityId id,
                String dimension,
                Vec3 position,
                double healthRatio,
                Set<Condition> conditions
        ) {
            this(id, dimension, position, Vec3.ZERO, healthRatio, conditions);
        }

        /**
         * Same fields with velocity last; it reorders them into the canonical order.
         */
        public Body(
                EntityId id,
                String dimension,
                Vec3 position,
                double healthRatio,
                Set<Condition> conditions,
                Vec3 velocity
        ) {
            this(id, dimension, position, velocity, healthRatio, conditions);
        }

        public boolean has(Condition condition) { return conditions.contains(condition); }
        /**
         * Compares positions only. Two bodies in different dimensions still get a numeric
         * distance.
         */
        public double distanceSquared(Body other) { return position.distanceSquared(other.position); }
    }

    public enum ThreatTrait {
        TARGETING_SELF,
        TARGETING_OWNER,
        OWNER_ATTACKED,
        MELEE,
        RANGED,
        EXPLOSIVE,
        FLYING,
        UNDEAD,
        BURNS_IN_SUN,
        WATER_WEAK,
        HEALER,
        SUMMONER,
        BOSS,
        CHARGER,
        FIERY
    }

    /**
     * One other entity as seen by the observer. A null relation counts as NEUTRAL. The hit-damage
     * estimate is clamped to 0..1, and a negative or non-finite attackRange becomes 0.
     */
    public record Actor(
            Body body,
            Relation relation,
            double estimatedHitDamageRatio,
            double attackRange,
            boolean visible,
            boolean reachable,
            Set<ThreatTrait> traits
    ) {
        public Actor {
            body = Objects.requireNonNull(body, "body");
            relation = Objects.requireNonNullElse(relation, Relation.NEUTRAL);
            estimatedHitDamageRatio = unit(estimatedHitDamageRatio);
            attackRange = nonNegative(attackRange);
            traits = immutable(traits);
        }

        public boolean hostile() { return relation == Relation.HOSTILE; }
        public boolean has(ThreatTrait trait) { return traits.contains(trait); }
    }

    /**
     * Intercept ticks say how soon the projectile would reach the observer or its owner. NaN or a
     * negative value is stored as positive infinity, meaning it never arrives.
     */
    public record Projectile(
            EntityId id,
            Optional<EntityId> source,
            Vec3 position,
            double selfInterceptTicks,
            double ownerInterceptTicks,
            double selfDamageRatio,
            double ownerDamageRatio,
            boolean blockable
    ) {
        public Projectile {
            id = Objects.requireNonNull(id, "id");
            source = source == null ? Optional.empty() : source;
            position = Objects.requireNonNull(position, "position");
            selfInterceptTicks = intercept(selfInterceptTicks);
            ownerInterceptTicks = intercept(ownerInterceptTicks);
            selfDamageRatio = unit(selfDamageRatio);
            ownerDamageRatio = unit(ownerDamageRatio);
        }

        /**
         * Counts as a threat only if it arrives within 20 ticks and would deal some damage. 20.0
         * ticks qualifies, 20.5 does not, and the infinity produced from a negative input never
         * does.
         */
        public boolean threatensSelf() {
            return Double.isFinite(selfInterceptTicks)
                    && selfInterceptTicks <= 20.0D
                    && selfDamageRatio > 0.0D;
        }

        /**
         * Same rule as threatensSelf, applied to the owner's intercept time and damage.
         */
        public boolean threatensOwner() {
            return Double.isFinite(ownerInterceptTicks)
                    && ownerInterceptTicks <= 20.0D
                    && ownerDamageRatio > 0.0D;
        }
    }

    public enum HazardKind {
        LAVA,
        VOID,
        FALL,
        FIRE,
        SUFFOCATION,
        DROWNING,
        EXPLOSION,
        OTHER
    }

    /**
     * Unlike most records here, a null position is not rejected; it falls back to ZERO, and a null
     * kind becomes OTHER.
     */
    public record Hazard(
            HazardKind kind,
            Vec3 position,
            double severity,
            boolean affectsSelf,
            boolean affectsOwner
    ) {
        public Hazard {
            kind = Objects.requireNonNullElse(kind, HazardKind.OTHER);
            position = Objects.requireNonNullElse(position, Vec3.ZERO);
            severity = unit(severity);
        }
    }

    public enum CueKind { DAMAGE, SOUND }

    /**
     * A perceived event, such as damage taken or a sound heard. The id and kind are mandatory,
     * intensity is clamped to 0..1, and a negative observedTick throws.
     */
    public record Cue(
            String id,
            CueKind kind,
            Optional<EntityId> source,
            Vec3 position,
            double intensity,
            boolean affectsSelf,
            boolean affectsOwner,
            boolean hostile,
            long observedTick
    ) {
        public Cue {
            id = required(id, "cue id");
            kind = Objects.requireNonNull(kind, "cue kind");
            source = source == null ? Optional.empty() : source;
            position = Objects.requireNonNull(position, "position");
            intensity = unit(intensity);
            if (observedTick < 0L) {
                throw new IllegalArgumentException("negative cue tick");
            }
        }
    }

    public enum ResourceKind {
        SWORD,
        AXE,
        BOW,
        CROSSBOW,
        TRIDENT,
        SPEAR,
        ARROW,
        SHIELD,
        TOTEM,
        FOOD,
        GOLDEN_CARROT,
        GOLDEN_APPLE,
        ENCHANTED_GOLDEN_APPLE,
        MILK,
        FIRE_RESISTANCE,
        STRENGTH,
        SPEED,
        SPLASH_HEALING,
        SPLASH_HARMING,
        SPLASH_POISON,
        SPLASH_FIRE_RESISTANCE,
        SPLASH_STRENGTH,
        SPLASH_SPEED,
        ARMOR,
        OTHER;

        /**
         * SPEAR counts as a weapon but not as a ranged one, while TRIDENT counts as both.
         */
        public boolean weapon() {
            return switch (this) {
                case SWORD, AXE, BOW, CROSSBOW, TRIDENT, SPEAR -> true;
                default -> false;
            };
        }

        public boolean rangedWeapon() {
            return switch (this) {
                case BOW, CROSSBOW, TRIDENT -> true;
                default -> false;
            };
        }

        /**
         * Every kind except OTHER is treated as worth recovering.
         */
        public boolean recoverable() {
            return switch (this) {
                case OTHER -> false;
                default -> true;
            };
        }
    }

    public enum ResourceLocation { MAIN_HAND, OFF_HAND, EQUIPPED, STORAGE, RESERVE, WORLD }

    public enum ResourceTrait {
        SMITE,
        FIRE_ASPECT,
        KNOCKBACK,
        LOYALTY,
        ARMOR_HEAD,
        ARMOR_CHEST,
        ARMOR_LEGS,
        ARMOR_FEET
    }

    /**
     * One item stack or piece of gear. A count below 1 throws. A null location means STORAGE, both
     * ratios are clamped to 0..1, and a null position becomes empty.
     */
    public record Resource(
            ResourceId id,
            ResourceKind kind,
            ResourceLocation location,
            int count,
            double conditionRatio,
            double effectiveness,
            Optional<Vec3> position,
            Set<ResourceTrait> traits
    ) {
        public Resource {
            id = Objects.requireNonNull(id, "id");
            kind = Objects.requireNonNullElse(kind, ResourceKind.OTHER);
            location = Objects.requireNonNullElse(location, ResourceLocation.STORAGE);
            if (count < 1) {
                throw new IllegalArgumentException("resource count must be positive");
            }
            conditionRatio = unit(conditionRatio);
            effectiveness = unit(effectiveness);
            position = position == null ? Optional.empty() : position;
            traits = immutable(traits);
        }

        /**
         * In practice this hinges on condition, because the constructor already requires count ≥
         * 1. A conditionRatio of exactly 0.02 is unusable; 0.03 is usable.
         */
        public boolean usable() {
            return count > 0 && conditionRatio > 0.02D;
        }

        public boolean has(ResourceTrait trait) { return traits.contains(trait); }
    }

    public enum PlaceKind { SAFE, COVER, HIGH_GROUND, FLANK, WATER_EDGE }

    /**
     * Candidate location for movement. The id is trimmed and required, a null kind means SAFE, and
     * risk is clamped to 0..1.
     */
    public record Place(
            String id,
            PlaceKind kind,
            Vec3 position,
            double risk,
            boolean reachable
    ) {
        public Place {
            id = required(id, "place id");
            kind = Objects.requireNonNullElse(kind, PlaceKind.SAFE);
            position = Objects.requireNonNull(position, "position");
            risk = unit(risk);
        }
    }

    /**
     * Personality weights, each clamped to 0..1, with non-finite values becoming 0.
     */
    public record Profile(
            double boldness,
            double temper,
            double loyalty,
            double patience,
            double discipline,
            double playfulness,
            double skill
    ) {
        public Profile {
            boldness = unit(boldness);
            temper = unit(temper);
            loyalty = unit(loyalty);
            patience = unit(patience);
            discipline = unit(discipline);
            playfulness = unit(playfulness);
            skill = unit(skill);
        }

        /**
         * Puts every trait at the midpoint except skill, which starts at 0.
         */
        public static Profile neutral() {
            return new Profile(0.5D, 0.5D, 0.5D, 0.5D, 0.5D, 0.5D, 0.0D);
        }
    }

    /**
     * Full input for one decision. tick must be non-negative and self is mandatory. Each list is
     * copied and a null member throws, while a null profile is replaced by Profile.neutral(),
     * built only when it is needed.
     */
    public record WorldView(
            long tick,
            Body self,
            Optional<Body> owner,
            List<Actor> actors,
            List<Projectile> projectiles,
            List<Hazard> hazards,
            List<Cue> cues,
            List<Resource> resources,
            List<Place> places,
            Profile profile,
            boolean daylight,
            boolean completeScan
    ) {
        public WorldView {
            if (tick < 0L) throw new IllegalArgumentException("negative tick");
            self = Objects.requireNonNull(self, "self");
            owner = owner == null ? Optional.empty() : owner;
            actors = immutableList(actors);
            projectiles = immutableList(projectiles);
            hazards = immutableList(hazards);
            cues = immutableList(cues);
            resources = immutableList(resources);
            places = immutableList(places);
            profile = Objects.requireNonNullElseGet(profile, Profile::neutral);
        }
    }

    public enum Goal {
        SURVIVE,
        PROTECT_OWNER,
        RECOVER_SELF,
        ENGAGE_THREAT,
        RECOVER_RESOURCE,
        FOLLOW_OWNER,
        REST
    }

    public enum MovePurpose {
        ESCAPE_HAZARD,
        RETREAT,
        INTERCEPT,
        COVER,
        FLANK,
        LURE,
        HIGH_GROUND,
        INVESTIGATE
    }

    public enum CombatStyle { MELEE, JUMP_HEAVY, RANGED, KITE, INTERRUPT, BURST, FINISH }

    public enum CombatPlan { PRESSURE, INTERCEPT, HOLD_RANGE, KITE, ATTACK_NOW }

    /**
     * Closed set of actions a Decision can request. target() names the entity the intent is about
     * and defaults to empty; the records that concern a specific entity override it.
     */
    public sealed interface Intent permits
            Idle,
            Follow,
            MoveTo,
            Engage,
            Protect,
            Defend,
            UseResource,
            EquipResource,
            ThrowResource,
            AidOwner,
            CollectResource,
            TeleportToOwner {
        default Optional<EntityId> target() {
            return Optional.empty();
        }
    }

    public record Idle(String reason) implements Intent {
        /**
         * A null or blank reason becomes "rest". Other reasons are kept untrimmed.
         */
        public Idle { reason = reason == null || reason.isBlank() ? "rest" : reason; }
    }

    /**
     * maximumDistance is raised to at least minimumDistance: min 4 and max 2 yield max 4. A
     * non-positive or non-finite speed falls back to 1.0.
     */
    public record Follow(EntityId ownerId, double minimumDistance, double maximumDistance, double speed) implements Intent {
        public Follow {
            ownerId = Objects.requireNonNull(ownerId, "ownerId");
            minimumDistance = nonNegative(minimumDistance);
            maximumDistance = Math.max(minimumDistance, nonNegative(maximumDistance));
            speed = positive(speed, 1.0D);
        }

        @Override
        public Optional<EntityId> target() {
            return Optional.of(ownerId);
        }
    }

    public record MoveTo(
            Vec3 destination,
            MovePurpose purpose,
            Optional<EntityId> focus,
            Optional<EntityId> avoid,
            double stopDistance,
            double speed
    ) implements Intent {
        /**
         * Only the destination is mandatory. A null purpose means INVESTIGATE, a negative
         * stopDistance becomes 0, and a bad speed becomes 1.0.
         */
        public MoveTo {
            destination = Objects.requireNonNull(destination, "destination");
            purpose = Objects.requireNonNullElse(purpose, MovePurpose.INVESTIGATE);
            focus = focus == null ? Optional.empty() : focus;
            avoid = avoid == null ? Optional.empty() : avoid;
            stopDistance = nonNegative(stopDistance);
            speed = positive(speed, 1.0D);
        }

        /**
         * Prefers focus and falls back to avoid, so a move with both reports the focus entity.
         */
        @Override
        public Optional<EntityId> target() {
            return focus.or(() -> avoid);
        }
    }

    public record Engage(
            EntityId targetId,
            CombatStyle style,
            ResourceId weaponId,
            ResourceKind weapon,
            double desiredRange,
            Vec3 observedPosition,
            CombatPlan plan,
            Vec3 predictedPosition,
            double attackWindowTicks
    ) implements Intent {
        /**
         * The target and weapon id are mandatory. A null style means MELEE, a null weapon kind
         * means SWORD and a null plan means PRESSURE.
         */
        public Engage {
            targetId = Objects.requireNonNull(targetId, "targetId");
            style = Objects.requireNonNullElse(style, CombatStyle.MELEE);
            weaponId = Objects.requireNonNull(weaponId, "weaponId");
            weapon = Objects.requireNonNullElse(weapon, ResourceKind.SWORD);
            desiredRange = nonNegative(desiredRange);
            observedPosition = Objects.requireNonNullElse(observedPosition, Vec3.ZERO);
            plan = Objects.requireNonNullElse(plan, CombatPlan.PRESSURE);
            // Runs after observedPosition has been normalized, so when both positions are null the
            // predicted one also ends up as ZERO.
            predictedPosition = Objects.requireNonNullElse(predictedPosition, observedPosition);
            // The attack window is limited to 0..40 ticks; NaN or an infinite value becomes 0.
            attackWindowTicks = Double.isFinite(attackWindowTicks) ? Math.clamp(attackWindowTicks, 0.0D, 40.0D) : 0.0D;
        }

        /**
         * Form without prediction data: it plans PRESSURE, predicts the target stays where it was
         * seen, and leaves no attack window.
         */
        public Engage(
                EntityId targetId,
                CombatStyle style,
                ResourceId weaponId,
                ResourceKind weapon,
                double desiredRange,
                Vec3 observedPosition
        ) {
            this(
                    targetId,
                    style,
                    weaponId,
                    weapon,
                    desiredRange,
                    observedPosition,
                    CombatPlan.PRESSURE,
                    observedPosition,
                    0.0D
            );
        }

        /**
         * Form without any position; the target is recorded at ZERO.
         */
        public Engage(
                EntityId targetId,
                CombatStyle style,
                ResourceId weaponId,
                ResourceKind weapon,
                double desiredRange
        ) {
            this(targetId, style, weaponId, weapon, desiredRange, Vec3.ZERO);
        }

        @Override
        public Optional<EntityId> target() {
            return Optional.of(targetId);
        }
    }

    /**
     * Both ids are required. The threat, not the owner, is reported as the target.
     */
    public record Protect(
            EntityId ownerId,
            EntityId threatId,
            boolean shieldPreferred,
            boolean terminalIntercept
    ) implements Intent {
        public Protect {
            ownerId = Objects.requireNonNull(ownerId, "ownerId");
            threatId = Objects.requireNonNull(threatId, "threatId");
        }

        @Override
        public Optional<EntityId> target() {
            return Optional.of(threatId);
        }
    }

    public record Defend(
            EntityId threatId,
            boolean shieldPreferred
    ) implements Intent {
        public Defend { threatId = Objects.requireNonNull(threatId, "threatId"); }

        @Override
        public Optional<EntityId> target() {
            return Optional.of(threatId);
        }
    }

    /**
     * Consumes or activates a held resource. It has no entity target, and a null kind becomes
     * OTHER.
     */
    public record UseResource(ResourceId resourceId, ResourceKind kind) implements Intent {
        public UseResource {
            resourceId = Objects.requireNonNull(resourceId, "resourceId");
            kind = Objects.requireNonNullElse(kind, ResourceKind.OTHER);
        }
    }

    /**
     * Same shape as UseResource but asks for the item to be equipped; it also has no entity
     * target.
     */
    public record EquipResource(ResourceId resourceId, ResourceKind kind) implements Intent {
        public EquipResource {
            resourceId = Objects.requireNonNull(resourceId, "resourceId");
            kind = Objects.requireNonNullElse(kind, ResourceKind.OTHER);
        }
    }

    /**
     * Both the item and the entity it is thrown at are required, and the latter is the target.
     */
    public record ThrowResource(
            ResourceId resourceId,
            ResourceKind kind,
            EntityId targetId
    ) implements Intent {
        public ThrowResource {
            resourceId = Objects.requireNonNull(resourceId, "resourceId");
            kind = Objects.requireNonNullElse(kind, ResourceKind.OTHER);
            targetId = Objects.requireNonNull(targetId, "targetId");
        }

        @Override
        public Optional<EntityId> target() {
            return Optional.of(targetId);
        }
    }

    /**
     * Gives or applies a resource to the owner, so the owner is reported as the target.
     */
    public record AidOwner(EntityId ownerId, ResourceId resourceId, ResourceKind kind) implements Intent {
        public AidOwner {
            ownerId = Objects.requireNonNull(ownerId, "ownerId");
            resourceId = Objects.requireNonNull(resourceId, "resourceId");
            kind = Objects.requireNonNullElse(kind, ResourceKind.OTHER);
        }

        @Override
        public Optional<EntityId> target() {
            return Optional.of(ownerId);
        }
    }

    /**
     * Has a world position but no entity, so target() stays empty.
     */
    public record CollectResource(ResourceId resourceId, Vec3 position) implements Intent {
        public CollectResource {
            resourceId = Objects.requireNonNull(resourceId, "resourceId");
            position = Objects.requireNonNull(position, "position");
        }
    }

    public enum TeleportReason {
        EMERGENCY_ESCAPE,
        EMERGENCY_REUNION,
        OWNER_UNREACHABLE,
        CROSS_DIMENSION_REUNION,
        EXTREME_SEPARATION;

        /**
         * Only EMERGENCY_ESCAPE and EMERGENCY_REUNION count as emergencies.
         */
        public boolean emergency() {
            return this == EMERGENCY_ESCAPE || this == EMERGENCY_REUNION;
        }
    }

    public record TeleportToOwner(
            EntityId ownerId,
            TeleportReason reason
    ) implements Intent {
        public TeleportToOwner {
            ownerId = Objects.requireNonNull(ownerId, "ownerId");
            reason = Objects.requireNonNull(reason, "reason");
        }

        @Override
        public Optional<EntityId> target() {
            return Optional.of(ownerId);
        }
    }

    /**
     * Sequence and tick must be non-negative. A null goal means REST, a null intent means
     * Idle("no-intent"), a blank reason means "unspecified", and confidence is clamped to 0..1.
     */
    public record Decision(long sequence, long tick, Goal goal, Intent intent, String reason, double confidence) {
        public Decision {
            if (sequence < 0L || tick < 0L) {
                throw new IllegalArgumentException("negative decision identity");
            }
            goal = Objects.requireNonNullElse(goal, Goal.REST);
            intent = Objects.requireNonNullElseGet(intent, () -> new Idle("no-intent"));
            reason = reason == null || reason.isBlank() ? "unspecified" : reason;
            confidence = unit(confidence);
        }
    }

    public enum ActionStatus {
        SUCCESS,
        IN_PROGRESS,
        BLOCKED,
        TARGET_LOST,
        TARGET_INVALID,
        UNREACHABLE,
        INTERRUPTED,
        FAILED;

        /**
         * Anything but IN_PROGRESS ends the action, whether it succeeded or not.
         */
        public boolean terminal() { return this != IN_PROGRESS; }
        /**
         * This switch has no default, so adding a constant will not compile until it is placed in
         * one branch.
         */
        public boolean failure() {
            return switch (this) {
                case SUCCESS, IN_PROGRESS -> false;
                case BLOCKED, TARGET_LOST, TARGET_INVALID, UNREACHABLE, INTERRUPTED, FAILED -> true;
            };
        }
    }

    public record ActionResult(
            long decisionSequence,
            long tick,
            ActionStatus status,
            double progress,
            String detail
    ) {
        /**
         * Sentinel meaning no action has been reported yet. Its sequence of -1 makes present()
         * false.
         */
        public static final ActionResult NONE = new ActionResult(
                -1L,
                0L,
                ActionStatus.SUCCESS,
                0.0D,
                "none"
        );

        public ActionResult {
            // -1 is the only negative sequence allowed, reserved for the NONE sentinel. Anything
            // lower, or a negative tick, throws.
            if (decisionSequence < -1L || tick < 0L) {
                throw new IllegalArgumentException("invalid result identity");
            }
            // A missing status is treated as FAILED, progress is clamped to 0..1, and a null
            // detail becomes empty.
            status = Objects.requireNonNullElse(status, ActionStatus.FAILED);
            progress = unit(progress);
            detail = detail == null ? "" : detail;
        }

        public boolean present() { return decisionSequence >= 0L; }
    }

    /**
     * Returns the trimmed text, so stored ids and names never carry surrounding whitespace. Null
     * or blank input throws.
     */
    private static String required(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }

    /**
     * NaN and both infinities map to 0, so even positive infinity ends up at 0 rather than 1.
     * Finite values are clamped: 1.7 becomes 1 and -0.2 becomes 0.
     */
    private static double unit(double value) {
        if (!Double.isFinite(value)) return 0.0D;
        return Math.clamp(value, 0.0D, 1.0D);
    }

    /**
     * Negative and non-finite values become 0; others pass through unchanged.
     */
    private static double nonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    /**
     * Used for speeds. Zero, negative, NaN or infinite values take the fallback.
     */
    private static double positive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    /**
     * Positive infinity is kept, and negative infinity is below 0, so it also becomes positive
     * infinity. A finite non-negative value passes through.
     */
    private static double intercept(double value) {
        return Double.isNaN(value) || value < 0.0D ? Double.POSITIVE_INFINITY : value;
    }

    private static void finite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    /**
     * Copies into an unmodifiable set. Set.copyOf throws NullPointerException if a member is null.
     */
    private static <T> Set<T> immutable(Set<T> values) {
        return values == null || values.isEmpty() ? Set.of() : Set.copyOf(values);
    }

    /**
     * Checks for null members first, so a bad list fails with IllegalArgumentException instead of
     * the NullPointerException List.copyOf would throw.
     */
    private static <T> List<T> immutableList(List<T> values) {
        if (values == null || values.isEmpty()) return List.of();
        if (values.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("null collection member");
        }
        return List.copyOf(values);
    }
}
