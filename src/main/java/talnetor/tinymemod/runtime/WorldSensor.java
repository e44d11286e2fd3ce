/*
 * Builds a server-side snapshot of a companion's surroundings for the behavior model. `sense` is
 * the entry point. It gathers the companion's own body and the owner's body, which is observed
 * directly in the same level or reduced to a remote snapshot otherwise. It then gathers hostile
 * actors, incoming projectiles, hazards, inventory and nearby item resources, and candidate places
 * to stand. Place generation reads the actor and hazard lists built before it. Hostility comes
 * from `relation`, which combines alliance checks, mob targets and hit attribution inside a
 * 100-tick window. `combatEligible`, `ownerThreatens`, `selfThreatens` and `recentlyHurtBy` apply
 * those same rules for other callers. Each scan is capped, and sorts break ties by UUID or id so
 * equal entries keep a stable order.
 */
package talnetor.tinymemod.runtime;

import talnetor.tinymemod.ModConfig;
import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.entity.CompanionInventory;
import talnetor.tinymemod.entity.CompanionState;
import talnetor.tinymemod.entity.ItemPolicy;
import talnetor.tinymemod.mind.BehaviorModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public final class WorldSensor {
    /**
     * Ghasts and the ender dragon get their own fixed scan radii in blocks, separate from the
     * configured actor radius, so they can be sensed from farther away.
     */
    private static final double GHAST_RADIUS = 64.0;
    private static final double DRAGON_RADIUS = 96.0;
    /**
     * Inflation in blocks for projectile boxes; it is also the distance below which the
     * companion's and owner's projectile boxes are merged into one query.
     */
    private static final double URGENT_RADIUS = 20.0;
    /**
     * Dimension labels written into each Body: observed entities are tagged local, and an owner in
     * another level is tagged remote.
     */
    private static final String LOCAL_DIMENSION = "local";
    private static final String REMOTE_DIMENSION = "remote";
    /**
     * At most this many actors are reported, picked after sorting from up to MAX_ACTOR_CANDIDATES
     * gathered entities.
     */
    private static final int MAX_ACTORS = 48;
    private static final int MAX_ACTOR_CANDIDATES = 192;
    /**
     * Mob scans around the owner stop at 192 - 8 = 184 candidates, leaving at least eight slots
     * for the player scans that follow.
     */
    private static final int PLAYER_CANDIDATE_RESERVE = 8;
    /**
     * Projectile scans gather up to 64 candidates and report the 12 with the soonest intercept.
     */
    private static final int MAX_PROJECTILES = 12;
    private static final int MAX_PROJECTILE_CANDIDATES = 64;
    /**
     * World item scans gather up to 32 drops and report the 8 nearest.
     */
    private static final int MAX_WORLD_ITEMS = 8;
    private static final int MAX_WORLD_ITEM_CANDIDATES = 32;
    /**
     * Window in ticks within which a recorded hit still counts as recent; at 20 ticks per second
     * this is five seconds.
     */
    private static final long COMBAT_ATTRIBUTION_TICKS = 100L;

    /**
     * Reads the configured radius on every call, so a config change takes effect on the next scan.
     */
    private static double actorRadius() {
        return ModConfig.get().actorScanRadius();
    }

    /**
     * Eight horizontal (x, z) steps going around the compass from +x; diagonals are not
     * normalized, so at radius 3 a diagonal probe is offset (3, 3), about 4.24 blocks away.
     */
    private static final int[][] PLACE_DIRECTIONS = new int[][] {
        {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}
    };

    /**
     * Prevents instantiation; everything here is static.
     */
    private WorldSensor() {
    }

    /**
     * Requires a non-null companion in a ServerLevel and throws IllegalArgumentException
     * otherwise. Projectiles, hazards and resources are gathered on every call; actors and places
     * only when completeScan is set. includeWorldItems is passed to the resource scan, and cues
     * are placed in the view unchanged. The profile and daylight flag finish the view.
     */
    public static BehaviorModel.WorldView sense(
        CompanionEntity self, @Nullable Player owner, boolean completeScan, boolean includeWorldItems,
        List<BehaviorModel.Cue> cues
    ) {
        if (!(self != null && self.level() instanceof ServerLevel level)) {
            throw new IllegalArgumentException("server TinyMeMod companion required");
        }
        // The view is stamped with this level's game time; the daylight check reads the overworld
        // clock instead.
        long tick = level.getGameTime();
        BehaviorModel.Body selfBody = body(self, BehaviorModel.Relation.SELF, LOCAL_DIMENSION);
        // Only an owner in the same level is observed directly; otherwise a remote snapshot is used.
        Player localOwner = owner != null && owner.level() == level ? owner : null;
        // ownerBody is empty only when there is no owner at all; an owner in another level still
        // yields a remote snapshot.
        Optional<BehaviorModel.Body> ownerBody = owner == null
            ? Optional.empty()
            : Optional.of(localOwner == null ? remoteOwner(owner) : localOwnerBody(self, localOwner));
        // Partial scans skip the actor search entirely, which also rules out the full place search
        // below.
        List<BehaviorModel.Actor> actors = completeScan
            ? actors(level, self, localOwner)
            : List.of();
        List<BehaviorModel.Projectile> projectiles = projectiles(level, self, localOwner);
        List<BehaviorModel.Hazard> hazards = hazards(level, self, localOwner);
        List<BehaviorModel.Resource> resources = resources(self, includeWorldItems);
        List<BehaviorModel.Place> places;
        // A full place search runs only when some actor is actionable or a hazard affects the
        // companion. Otherwise, a companion standing on stable ground gets a single zero-risk SAFE
        // place at its current position. In every other case no places are reported.
        if (completeScan && needsPlaces(actors, hazards)) {
            places = places(level, self, actors);
        } else if (completeScan && stableGround(self)) {
            places = List.of(new BehaviorModel.Place(
                "current-safe", BehaviorModel.PlaceKind.SAFE, vector(self.position()), 0.0, true));
        } else {
            places = List.of();
        }
        return new BehaviorModel.WorldView(
            tick, selfBody, ownerBody, actors, projectiles, hazards, cues, resources, places,
            self.state().profile(), daylight(level), completeScan);
    }

    /**
     * The owner is not inspected across levels, so health is reported as 1.0 and no conditions are
     * set; only position and velocity are copied from the player.
     */
    private static BehaviorModel.Body remoteOwner(Player owner) {
        return new BehaviorModel.Body(
            id(owner), REMOTE_DIMENSION, vector(owner.position()),
            vector(owner.getDeltaMovement()), 1.0, Set.of());
    }

    /**
     * Starts from the normally observed body and adds OCCLUDED when the companion has no line of
     * sight to the owner.
     */
    private static BehaviorModel.Body localOwnerBody(CompanionEntity self, Player owner) {
        BehaviorModel.Body observed = body(owner, BehaviorModel.Relation.OWNER, LOCAL_DIMENSION);
        if (self.hasLineOfSight(owner)) {
            return observed;
        }
        // EnumSet.copyOf on a collection that is empty and not an EnumSet throws
        // IllegalArgumentException; body returns Set.of() when nothing applies, so the empty case
        // is built with noneOf instead.
        EnumSet<BehaviorModel.Condition> conditions = observed.conditions().isEmpty()
            ? EnumSet.noneOf(BehaviorModel.Condition.class)
            : EnumSet.copyOf(observed.conditions());
        conditions.add(BehaviorModel.Condition.OCCLUDED);
        return new BehaviorModel.Body(
            observed.id(), observed.dimension(), observed.position(), observed.velocity(),
            observed.healthRatio(), conditions);
    }

    /**
     * The owner passed here is the local owner, so every owner box lies in this level. Candidates
     * are gathered in order: fresh known threats, then mobs near the companion and the owner, then
     * players, then ghasts and dragons in wider boxes. The shared seen set stops an entity in
     * overlapping boxes from being added twice. The list is then sorted by priority, distance and
     * UUID string, and the first 48 are converted to actors.
     */
    private static List<BehaviorModel.Actor> actors(ServerLevel level, CompanionEntity self, @Nullable Player owner) {
        ArrayList<LivingEntity> candidates = new ArrayList<>(MAX_ACTOR_CANDIDATES);
        HashSet<UUID> seen = new HashSet<>();
        // Recent attackers and the owner's recent victim are added before the area scans.
        LivingEntity selfAttacker = self.getLastHurtByMob();
        addKnownThreat(selfAttacker, self, owner, candidates, seen,
            selfAttacker != null && recentlyHurtBy(self, selfAttacker));
        if (owner != null) {
            LivingEntity ownerAttacker = owner.getLastHurtByMob();
            addKnownThreat(ownerAttacker, self, owner, candidates, seen,
                ownerAttacker != null && recentlyHurtBy(owner, ownerAttacker));
            LivingEntity ownerVictim = owner.getLastHurtMob();
            addKnownThreat(ownerVictim, self, owner, candidates, seen,
                ownerVictim != null && recentlyAttacked(owner, ownerVictim));
        }
        // With an owner, the companion-side mob scan stops at 96 so mobs near the owner still get
        // room; without one it may fill up to 184.
        int selfCandidateLimit = owner == null
            ? MAX_ACTOR_CANDIDATES - PLAYER_CANDIDATE_RESERVE
            : MAX_ACTOR_CANDIDATES / 2;
        collect(level, Mob.class, self.getBoundingBox().inflate(actorRadius()),
            mob -> relevant(self, owner, mob), candidates, seen, selfCandidateLimit);
        // This scan may fill up to 184 in total, still leaving the player reserve free.
        if (owner != null && candidates.size() < MAX_ACTOR_CANDIDATES
            - PLAYER_CANDIDATE_RESERVE) {
            collect(level, Mob.class, owner.getBoundingBox().inflate(actorRadius()),
                mob -> relevant(self, owner, mob), candidates, seen,
                MAX_ACTOR_CANDIDATES - PLAYER_CANDIDATE_RESERVE);
        }
        // Mob scans stop short of the cap so that hostile players still find room.
        if (candidates.size() < MAX_ACTOR_CANDIDATES) {
            collect(level, Player.class, self.getBoundingBox().inflate(actorRadius()),
                player -> relevant(self, owner, player), candidates, seen, MAX_ACTOR_CANDIDATES);
            if (owner != null && candidates.size() < MAX_ACTOR_CANDIDATES) {
                collect(level, Player.class, owner.getBoundingBox().inflate(actorRadius()),
                    player -> relevant(self, owner, player), candidates, seen, MAX_ACTOR_CANDIDATES);
            }
        }
        // Ghasts inside the actor radius were already gathered as mobs and are skipped through
        // seen; this wider box adds the farther ones.
        if (candidates.size() < MAX_ACTOR_CANDIDATES) {
            collect(level, Ghast.class, self.getBoundingBox().inflate(GHAST_RADIUS),
                mob -> relevant(self, owner, mob), candidates, seen, MAX_ACTOR_CANDIDATES);
            if (owner != null && candidates.size() < MAX_ACTOR_CANDIDATES) {
                collect(level, Ghast.class, owner.getBoundingBox().inflate(GHAST_RADIUS),
                    mob -> relevant(self, owner, mob), candidates, seen, MAX_ACTOR_CANDIDATES);
            }
        }
        if (candidates.size() < MAX_ACTOR_CANDIDATES) {
            collect(level, EnderDragon.class, self.getBoundingBox().inflate(DRAGON_RADIUS),
                mob -> relevant(self, owner, mob), candidates, seen, MAX_ACTOR_CANDIDATES);
            if (owner != null && candidates.size() < MAX_ACTOR_CANDIDATES) {
                collect(level, EnderDragon.class, owner.getBoundingBox().inflate(DRAGON_RADIUS),
                    mob -> relevant(self, owner, mob), candidates, seen, MAX_ACTOR_CANDIDATES);
            }
        }
        // Highest priority first; ties go to the entity nearest the companion or owner, then to
        // the UUID string.
        candidates.sort(Comparator
            .<LivingEntity>comparingDouble(actor -> sensorPriority(actor, self, owner))
            .reversed()
            .thenComparingDouble(actor -> nearestDistanceSquared(actor, self, owner))
            .thenComparing(Entity::getStringUUID));
        ArrayList<BehaviorModel.Actor> result = new ArrayList<>(Math.min(
            MAX_ACTORS, candidates.size()));
        // Converts only the first 48 sorted candidates; the rest are dropped.
        for (int index = 0; index < Math.min(MAX_ACTORS, candidates.size()); index++) {
            result.add(actor(self, owner, candidates.get(index)));
        }
        return List.copyOf(result);
    }

    /**
     * Sums fixed weights for each engagement signal plus a closeness bonus of at most 8. The bonus
     * is 8 at distance zero and shrinks with distance. Example: a mob targeting the companion that
     * also hurt it recently, 3 blocks away, scores 100 + 110 + 8 / (1 + 3) = 212. Entities in
     * another level from both sides get a bonus of 8 divided by infinity, which is 0.
     */
    private static double sensorPriority(LivingEntity actor, CompanionEntity self, @Nullable Player owner) {
        Mob mob = actor instanceof Mob value ? value : null;
        return (mob != null && mob.getTarget() == self ? 100.0 : 0.0)
            + (owner != null && owner.level() == self.level()
                && mob != null && mob.getTarget() == owner ? 120.0 : 0.0)
            + (recentlyHurtBy(self, actor) ? 110.0 : 0.0)
            + (owner != null && recentlyHurtBy(owner, actor) ? 130.0 : 0.0)
            + (owner != null && recentlyAttacked(owner, actor) ? 135.0 : 0.0)
            + (actor instanceof EnderDragon || actor instanceof WitherBoss ? 20.0 : 0.0)
            + 8.0 / (1.0 + Math.sqrt(nearestDistanceSquared(actor, self, owner)));
    }

    /**
     * Turns a candidate into an Actor with a relation, a trait set, a damage ratio, a reach,
     * visibility and reachability. Traits come from targets and recent hits, from vanilla classes,
     * and from substrings of the registry id.
     */
    private static BehaviorModel.Actor actor(CompanionEntity self, @Nullable Player owner, LivingEntity entity) {
        BehaviorModel.Relation relation = relation(self, owner, entity);
        EnumSet<BehaviorModel.ThreatTrait> traits = EnumSet.noneOf(BehaviorModel.ThreatTrait.class);
        Mob mob = entity instanceof Mob value ? value : null;
        // && binds tighter than ||, so this reads as (a mob targeting the companion) or (recently
        // hurt the companion).
        if (mob != null && mob.getTarget() == self || recentlyHurtBy(self, entity)) {
            traits.add(BehaviorModel.ThreatTrait.TARGETING_SELF);
        }
        if (owner != null && (mob != null && mob.getTarget() == owner && sameLevel(owner, entity)
            || recentlyHurtBy(owner, entity))) {
            traits.add(BehaviorModel.ThreatTrait.TARGETING_OWNER);
        }
        if (owner != null && recentlyAttacked(owner, entity)) {
            traits.add(BehaviorModel.ThreatTrait.OWNER_ATTACKED);
        }
        // Every actor gets exactly one of RANGED or MELEE here. Players count as ranged only when
        // their main-hand item is a ranged weapon by ItemPolicy.
        if (mob instanceof RangedAttackMob || entity instanceof Player player && ItemPolicy.isRangedWeapon(player.getMainHandItem())) {
            traits.add(BehaviorModel.ThreatTrait.RANGED);
        } else {
            traits.add(BehaviorModel.ThreatTrait.MELEE);
        }
        if (mob instanceof Creeper) {
            traits.add(BehaviorModel.ThreatTrait.EXPLOSIVE);
        }
        if (mob instanceof EnderDragon) {
            traits.add(BehaviorModel.ThreatTrait.FLYING);
        }
        if (entity.isInvertedHealAndHarm()) {
            traits.add(BehaviorModel.ThreatTrait.UNDEAD);
        }
        // Requires a sun-burning type id, a dimension with sky light, and open sky above the
        // entity's block; time of day is not checked here.
        if (burnsInSun(typeId(entity))
            && self.level().dimensionType().hasSkyLight()
            && self.level().canSeeSky(entity.blockPosition())) {
            traits.add(BehaviorModel.ThreatTrait.BURNS_IN_SUN);
        }
        if (mob instanceof EnderMan || mob instanceof Blaze) {
            traits.add(BehaviorModel.ThreatTrait.WATER_WEAK);
        }
        if (mob instanceof Witch) {
            traits.add(BehaviorModel.ThreatTrait.RANGED);
        }
        // Substring tests run on the full namespaced id, so an id from any namespace containing
        // the word matches.
        String typeId = typeId(entity);
        if (typeId.contains("evoker") || typeId.contains("summoner")) {
            traits.add(BehaviorModel.ThreatTrait.SUMMONER);
        }
        if (typeId.contains("healer")) {
            traits.add(BehaviorModel.ThreatTrait.HEALER);
        }
        if (typeId.contains("ravager") || typeId.contains("phantom")) {
            traits.add(BehaviorModel.ThreatTrait.CHARGER);
        }
        if (mob instanceof EnderDragon || mob instanceof WitherBoss || typeId.contains("warden")) {
            traits.add(BehaviorModel.ThreatTrait.BOSS);
        }
        if (typeId.contains("blaze") || typeId.contains("magma")) {
            traits.add(BehaviorModel.ThreatTrait.FIERY);
        }
        // Entities without an attack damage attribute are assumed to hit for 2.0.
        double damage = entity.getAttribute(Attributes.ATTACK_DAMAGE) == null
            ? 2.0
            : entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Damage is scaled against the smaller of the companion's and owner's max health, floored
        // at 1. Example: 6 damage against max health 20 on both gives 0.3. The ratio is clamped to
        // 1.
        double targetHealth = Math.max(1.0, Math.min(
            self.getMaxHealth(), owner == null ? self.getMaxHealth() : owner.getMaxHealth()));
        double damageRatio = Math.clamp(damage / targetHealth, 0.0, 1.0);
        // Visible means the companion's sensing sees the entity, or an owner in the same level has
        // line of sight to it.
        boolean visible = self.getSensing().hasLineOfSight(entity)
            || owner != null && owner.level() == self.level() && owner.hasLineOfSight(entity);
        double distanceSq = nearestDistanceSquared(entity, self, owner);
        // Within 8 blocks (64 is 8 squared) of the companion or owner, an actor counts as
        // reachable even when unseen.
        boolean reachable = visible || distanceSq <= 64.0;
        // Reach is 16 blocks for ranged actors and 2.8 for the rest.
        return new BehaviorModel.Actor(
            body(entity, relation, LOCAL_DIMENSION), relation, damageRatio,
            traits.contains(BehaviorModel.ThreatTrait.RANGED) ? 16.0 : 2.8,
            visible, reachable, traits);
    }

    /**
     * Gathers moving harmful projectiles from unallied sources that would pass near the companion
     * or owner. The survivors are sorted by soonest intercept and capped at 12.
     */
    private static List<BehaviorModel.Projectile> projectiles(
        ServerLevel level, CompanionEntity self, @Nullable Player owner
    ) {
        ArrayList<Projectile> candidates = new ArrayList<>(MAX_PROJECTILES);
        // When the owner is within 20 blocks, one query covers the union of both inflated boxes,
        // so no UUID de-duplication is needed.
        boolean combined = owner != null && self.distanceToSqr(owner) <= URGENT_RADIUS * URGENT_RADIUS;
        // The seen set exists only when two separate boxes are scanned; with no owner, or with a
        // combined box, it is null.
        Set<UUID> seen = combined || owner == null ? null : new HashSet<>();
        AABB area = combined
            ? self.getBoundingBox().inflate(URGENT_RADIUS)
                .minmax(owner.getBoundingBox().inflate(URGENT_RADIUS))
            : self.getBoundingBox().inflate(URGENT_RADIUS);
        if (seen == null) {
            level.getEntities(EntityTypeTest.forClass(Projectile.class), area,
                candidate -> threateningProjectile(self, owner, candidate)
                    && incoming(self, owner, candidate),
                candidates, MAX_PROJECTILE_CANDIDATES);
        } else {
            collect(level, Projectile.class, area,
                candidate -> threateningProjectile(self, owner, candidate)
                    && incoming(self, owner, candidate),
                candidates, seen, MAX_PROJECTILE_CANDIDATES);
        }
        // The owner's box is scanned separately only when it was not merged above, and only while
        // there is room under the 64-candidate limit.
        if (!combined && owner != null && candidates.size() < MAX_PROJECTILE_CANDIDATES) {
            collect(level, Projectile.class, owner.getBoundingBox().inflate(URGENT_RADIUS),
                candidate -> threateningProjectile(self, owner, candidate)
                    && incoming(self, owner, candidate),
                candidates, seen, MAX_PROJECTILE_CANDIDATES);
        }
        ArrayList<BehaviorModel.Projectile> result = new ArrayList<>();
        // Each intercept is recomputed per target. A side whose intercept is infinite gets zero
        // damage, so the model sees only the side actually in the path.
        for (Projectile projectile : candidates) {
            double selfIntercept = intercept(projectile, self);
            double ownerIntercept = owner == null
                ? Double.POSITIVE_INFINITY : intercept(projectile, owner);
            if (!Double.isFinite(selfIntercept) && !Double.isFinite(ownerIntercept)) {
                continue;
            }
            double damage = projectileDamageRatio(projectile);
            Entity source = projectile.getOwner();
            result.add(new BehaviorModel.Projectile(
                id(projectile), source == null ? Optional.empty() : Optional.of(id(source)), vector(projectile.position()),
                selfIntercept, ownerIntercept,
                Double.isFinite(selfIntercept) ? damage : 0.0,
                Double.isFinite(ownerIntercept) ? damage : 0.0,
                projectile instanceof AbstractArrow || projectile instanceof ThrownTrident));
        }
        // Sorted by the sooner of the two intercepts, with ties broken by projectile id, before
        // cutting the list to 12.
        result.sort(Comparator.comparingDouble((BehaviorModel.Projectile projectile) -> Math.min(
                projectile.selfInterceptTicks(), projectile.ownerInterceptTicks()))
            .thenComparing(BehaviorModel.Projectile::id));
        return result.size() <= MAX_PROJECTILES
            ? List.copyOf(result) : List.copyOf(result.subList(0, MAX_PROJECTILES));
    }

    /**
     * Hazards come from the companion's own state, then the owner's, then primed creepers around
     * either. The level's minimum Y is the reference for the void check.
     */
    private static List<BehaviorModel.Hazard> hazards(ServerLevel level, CompanionEntity self, @Nullable Player owner) {
        ArrayList<BehaviorModel.Hazard> result = new ArrayList<>();
        livingHazards(result, self, false, level.getMinY());
        if (owner != null) {
            livingHazards(result, owner, true, level.getMinY());
        }
        primedCreeperHazards(result, level, self, owner);
        return List.copyOf(result);
    }

    /**
     * Adds an explosion hazard for every ignited or swelling creeper close to the companion or
     * its owner, whatever it is targeting. The configured creeper alert radius serves as the
     * blast region.
     */
    private static void primedCreeperHazards(
        List<BehaviorModel.Hazard> result, ServerLevel level, CompanionEntity self,
        @Nullable Player owner
    ) {
        // Example: an alert radius of 5 gives nearSq = 16, so a creeper counts only within 4
        // blocks, one block inside the query box.
        double radius = ModConfig.get().creeperAlertRadius();
        double nearSq = (radius - 1.0) * (radius - 1.0);
        AABB area = self.getBoundingBox().inflate(radius);
        // The search box grows to cover the owner's surroundings as well; a creeper in either part
        // is then tested against both distances.
        if (owner != null && owner.level() == level) {
            area = area.minmax(owner.getBoundingBox().inflate(radius));
        }
        for (Creeper creeper : level.getEntitiesOfClass(Creeper.class, area,
            candidate -> candidate.isAlive()
                && (candidate.isIgnited() || candidate.getSwellDir() > 0))) {
            boolean nearSelf = self.distanceToSqr(creeper) <= nearSq;
            boolean nearOwner = owner != null && owner.distanceToSqr(creeper) <= nearSq;
            if (!nearSelf && !nearOwner) {
                continue;
            }
            // Explosion severity is a fixed 0.85.
            result.add(new BehaviorModel.Hazard(
                BehaviorModel.HazardKind.EXPLOSION, vector(creeper.position()), 0.85,
                nearSelf, nearOwner));
        }
    }

    /**
     * The owner flag picks which of the two affects fields is set, so each hazard is attributed to
     * exactly one body.
     */
    private static void livingHazards(
        List<BehaviorModel.Hazard> result, LivingEntity body, boolean owner, int minY
    ) {
        BehaviorModel.Vec3 position = vector(body.position());
        // Effective health includes absorption.
        double effectiveHealth = Math.max(0.5, body.getHealth() + body.getAbsorptionAmount());
        double healthRatio = Math.clamp(effectiveHealth / Math.max(1.0, body.getMaxHealth()), 0.0, 1.0);
        if (body.isInLava() || body.isEyeInFluid(FluidTags.LAVA)) {
            result.add(new BehaviorModel.Hazard(
                BehaviorModel.HazardKind.LAVA, position, 1.0, !owner, owner));
        }
        // Void counts only at or below one block under the minimum build height while still moving
        // down.
        if (body.getY() <= minY - 1.0 && body.getDeltaMovement().y < 0.0) {
            result.add(new BehaviorModel.Hazard(
                BehaviorModel.HazardKind.VOID, position, 1.0, !owner, owner));
        }
        if (suffocating(body)) {
            result.add(new BehaviorModel.Hazard(
                BehaviorModel.HazardKind.SUFFOCATION, position, 0.9, !owner, owner));
        }
        if (body.isOnFire()) {
            // Fire severity is at least 0.8 and rises as health drops. Example: a health ratio of
            // 0.1 gives max(0.8, 0.9) = 0.9.
            result.add(new BehaviorModel.Hazard(
                BehaviorModel.HazardKind.FIRE, position,
                Math.max(0.8, 1.0 - healthRatio), !owner, owner));
        }
        // Example: with a fall distance of 12 and effective health 20, severity is max(12 / 20, 9
        // / 20) = 0.6.
        if (body.fallDistance > 8.0 && body.getDeltaMovement().y < -0.6) {
            // Severity is the larger of the fall height and the share of effective health the
            // impact may take.
            double expectedDamage = Math.max(0.0, body.fallDistance - 3.0);
            result.add(new BehaviorModel.Hazard(
                BehaviorModel.HazardKind.FALL, position,
                Math.clamp(Math.max(body.fallDistance / 20.0, expectedDamage / effectiveHealth),
                    0.0, 1.0), !owner, owner));
        }
        // Drowning is flagged once air falls below a quarter of its maximum; with a maximum of 300
        // that means below 75.
        if (body.getAirSupply() < body.getMaxAirSupply() / 4) {
            result.add(new BehaviorModel.Hazard(
                BehaviorModel.HazardKind.DROWNING, position, 0.8, !owner, owner));
        }
    }

    /**
     * Each item is reported once, in this order: worn and held equipment, the pending-use item at
     * its logical location, the materialized offhand reserve, storage slots, remaining virtual
     * reserves, and visible drops nearby. Skip rules keep the pending item and the materialized
     * reserve from also appearing in their physical slots.
     */
    private static List<BehaviorModel.Resource> resources(CompanionEntity self, boolean includeWorldItems) {
        ArrayList<BehaviorModel.Resource> result = new ArrayList<>();
        CompanionInventory.PendingUse pending = self.inventory().pendingUse();
        for (EquipmentSlot slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            ItemStack stack = self.getItemBySlot(slot);
            // The main hand is skipped while an item is pending use, the offhand while it holds
            // a reserve item; both are reported separately below.
            if (!stack.isEmpty()
                && (slot != EquipmentSlot.MAINHAND || pending == null)
                && (slot != EquipmentSlot.OFFHAND || self.inventory().reserveOffhandKind() == null)) {
                // Equipment ids come from CompanionInventory, so they are tied to the slot and
                // stack.
                result.add(resource(CompanionInventory.boundEquipmentId(slot, stack), stack,
                    slot == EquipmentSlot.MAINHAND ? BehaviorModel.ResourceLocation.MAIN_HAND
                        : slot == EquipmentSlot.OFFHAND ? BehaviorModel.ResourceLocation.OFF_HAND
                            : BehaviorModel.ResourceLocation.EQUIPPED, Optional.empty()));
            }
        }
        if (pending != null && !pending.usedStack().isEmpty()) {
            // The switch expression must cover every location kind, so adding a kind without
            // handling it here will not compile.
            BehaviorModel.ResourceLocation logicalLocation = switch (pending.location().kind()) {
                case EQUIPMENT -> BehaviorModel.ResourceLocation.MAIN_HAND; // hidden above
                case STORAGE -> BehaviorModel.ResourceLocation.STORAGE;
                case RESERVE -> BehaviorModel.ResourceLocation.RESERVE;
            };
            result.add(resource(pending.resourceId(), pending.usedStack(), logicalLocation, Optional.empty()));
        }
        CompanionState.ReserveKind materialized = self.inventory().reserveOffhandKind();
        // A reserve materialized in the offhand is reported as a single unit in full condition.
        if (materialized != null) {
            result.add(new BehaviorModel.Resource(
                CompanionInventory.reserveId(materialized), materialized.resourceKind(),
                BehaviorModel.ResourceLocation.RESERVE, 1, 1.0,
                effectiveness(materialized.resourceKind()), Optional.empty(), Set.of()));
        }
        // Skips the storage slot holding the pending-use item, since that item was reported above.
        for (int slot = 0; slot < self.inventory().storageSize(); slot++) {
            if (pending != null && pending.location().kind() == CompanionInventory.LocationKind.STORAGE
                && pending.location().slot() == slot) {
                continue;
            }
            ItemStack stack = self.inventory().storage(slot);
            if (!stack.isEmpty()) {
                result.add(resource(CompanionInventory.boundStorageId(slot, stack), stack,
                    BehaviorModel.ResourceLocation.STORAGE, Optional.empty()));
            }
        }
        long tick = self.level().getGameTime();
        // Kinds that are materialized or pending are skipped. Each remaining kind is reported with
        // its count at the current tick, and only when the count is positive and the state says it
        // is available.
        for (CompanionState.ReserveKind kind : CompanionState.ReserveKind.values()) {
            if (kind == materialized
                || pending != null
                    && pending.location().kind() == CompanionInventory.LocationKind.RESERVE
                    && pending.location().reserve() == kind) {
                continue;
            }
            int count = self.state().reserveCount(kind, tick);
            if (count <= 0 || !self.state().reserveAvailable(kind, tick)) {
                continue;
            }
            result.add(new BehaviorModel.Resource(
                CompanionInventory.reserveId(kind), kind.resourceKind(),
                BehaviorModel.ResourceLocation.RESERVE, count, 1.0,
                effectiveness(kind.resourceKind()), Optional.empty(), Set.of()));
        }
        // Only on the server and only on request: drops within 12 blocks that are alive,
        // non-empty, recoverable and in view. Up to 32 are gathered, sorted by distance then UUID,
        // and the nearest 8 are reported.
        if (includeWorldItems && self.level() instanceof ServerLevel level) {
            ArrayList<ItemEntity> items = new ArrayList<>();
            level.getEntities(EntityTypeTest.forClass(ItemEntity.class), self.getBoundingBox().inflate(12.0),
                item -> item.isAlive() && !item.getItem().isEmpty()
                    && ItemPolicy.resourceKind(item.getItem()).recoverable()
                    && visibleItem(level, self, item),
                items, MAX_WORLD_ITEM_CANDIDATES);
            items.sort(Comparator.comparingDouble((ItemEntity item) -> self.distanceToSqr(item))
                .thenComparing(Entity::getStringUUID));
            for (int index = 0; index < Math.min(MAX_WORLD_ITEMS, items.size()); index++) {
                ItemEntity item = items.get(index);
                BehaviorModel.Resource value = resource(new BehaviorModel.ResourceId(
                    "world:" + item.getStringUUID()), item.getItem(),
                    BehaviorModel.ResourceLocation.WORLD, Optional.of(vector(item.position())));
                // resource() derives the kind again from the same stack, so this check repeats the
                // scan filter on the built value.
                if (value.kind().recoverable()) {
                    result.add(value);
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * A world item counts as visible when no block collider lies between the companion's eyes and
     * a point just above the item, so drops behind walls are not sensed.
     */
    private static boolean visibleItem(ServerLevel level, CompanionEntity self, ItemEntity item) {
        // The ray aims 0.2 blocks above the item's position and ignores fluids.
        Vec3 target = item.position().add(0.0, 0.2, 0.0);
        return level.clip(new ClipContext(
            self.getEyePosition(), target, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, self)).getType() == HitResult.Type.MISS;
    }

    /**
     * Condition is the remaining durability fraction. Example: 50 damage out of 250 gives 0.8, and
     * the max(1, ...) guard keeps zero-durability stacks from dividing by zero. Weapons that
     * ItemPolicy says cannot survive companion use are forced to condition 0. Four enchantments
     * and the equippable slot of armor become traits.
     */
    private static BehaviorModel.Resource resource(
        BehaviorModel.ResourceId id, ItemStack stack, BehaviorModel.ResourceLocation location,
        Optional<BehaviorModel.Vec3> position
    ) {
        BehaviorModel.ResourceKind kind = ItemPolicy.resourceKind(stack);
        double condition = stack.isDamageableItem()
            ? 1.0 - (double) stack.getDamageValue() / Math.max(1, stack.getMaxDamage())
            : 1.0;
        if (kind.weapon() && !ItemPolicy.canSurviveCompanionUse(stack)) {
            condition = 0.0;
        }
        EnumSet<BehaviorModel.ResourceTrait> traits = EnumSet.noneOf(BehaviorModel.ResourceTrait.class);
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        if (enchantments != null) {
            enchantments.entrySet().forEach(entry -> {
                String enchantment = entry.getKey().getRegisteredName();
                // Enchantments are matched by registered name; any other enchantment adds no
                // trait.
                if ("minecraft:smite".equals(enchantment)) {
                    traits.add(BehaviorModel.ResourceTrait.SMITE);
                } else if ("minecraft:fire_aspect".equals(enchantment)) {
                    traits.add(BehaviorModel.ResourceTrait.FIRE_ASPECT);
                } else if ("minecraft:knockback".equals(enchantment)) {
                    traits.add(BehaviorModel.ResourceTrait.KNOCKBACK);
                } else if ("minecraft:loyalty".equals(enchantment)) {
                    traits.add(BehaviorModel.ResourceTrait.LOYALTY);
                }
            });
        }
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        // Armor slot traits are read from the Equippable component and apply only to stacks
        // classified as armor; other slots add nothing.
        if (kind == BehaviorModel.ResourceKind.ARMOR && equippable != null) {
            switch (equippable.slot()) {
                case HEAD -> traits.add(BehaviorModel.ResourceTrait.ARMOR_HEAD);
                case CHEST -> traits.add(BehaviorModel.ResourceTrait.ARMOR_CHEST);
                case LEGS -> traits.add(BehaviorModel.ResourceTrait.ARMOR_LEGS);
                case FEET -> traits.add(BehaviorModel.ResourceTrait.ARMOR_FEET);
                default -> { }
            }
        }
        return new BehaviorModel.Resource(
            id, kind, location, stack.getCount(), condition, effectiveness(kind, stack),
            position, traits);
    }

    /**
     * The main threat is the actionable actor with the highest tactical pressure. Without one,
     * danger is the companion's own position. Probes are taken at radius 3 and 6 in eight
     * directions. Each reachable, visible spot yields a SAFE place, and when a threat exists also
     * COVER, HIGH_GROUND, FLANK and WATER_EDGE places where the geometry fits. The places from one
     * spot share the local-N prefix.
     */
    private static List<BehaviorModel.Place> places(
        ServerLevel level, CompanionEntity self, List<BehaviorModel.Actor> actors
    ) {
        ArrayList<BehaviorModel.Place> result = new ArrayList<>();
        BehaviorModel.Actor mainThreat = actors.stream()
            .filter(WorldSensor::actionableActor)
            .max(Comparator.comparingDouble(
                actor -> tacticalPressure(actor, vector(self.position()))))
            .orElse(null);
        BehaviorModel.Vec3 danger = mainThreat == null ? vector(self.position()) : mainThreat.body().position();
        BlockPos origin = self.blockPosition();
        int index = 0;
        for (int radius : new int[] {3, 6}) {
            for (int[] direction : PLACE_DIRECTIONS) {
                BlockPos candidate = findStanding(level, self,
                    origin.offset(direction[0] * radius, 0, direction[1] * radius));
                if (candidate == null) {
                    continue;
                }
                BehaviorModel.Vec3 position = new BehaviorModel.Vec3(
                    candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5);
                // Only spots the companion can see are offered.
                if (!standingVisible(level, self, position)) {
                    continue;
                }
                // Risk falls linearly with distance from danger and reaches 0 at 16 blocks.
                // Example: a spot 4 blocks from the threat has risk 1 - 4 / 16 = 0.75.
                double risk = Math.clamp(1.0 - Math.sqrt(position.distanceSquared(danger)) / 16.0, 0.0, 1.0);
                // The index advances only for spots that pass the standing and visibility checks;
                // water-edge numbering continues from its final value.
                String id = "local-" + index++;
                result.add(new BehaviorModel.Place(
                    id + "-safe", BehaviorModel.PlaceKind.SAFE, position, risk, true));
                if (mainThreat == null) {
                    continue;
                }
                if (coverGeometry(level, self, position, danger)) {
                    // Cover places carry 65% of the spot's risk.
                    result.add(new BehaviorModel.Place(
                        id + "-cover", BehaviorModel.PlaceKind.COVER, position, risk * 0.65, true));
                }
                // High ground means standing at least one block above the companion's block.
                if (candidate.getY() >= origin.getY() + 1) {
                    result.add(new BehaviorModel.Place(
                        id + "-high", BehaviorModel.PlaceKind.HIGH_GROUND, position, risk, true));
                }
                if (flankGeometry(position, vector(self.position()), danger)) {
                    result.add(new BehaviorModel.Place(
                        id + "-flank", BehaviorModel.PlaceKind.FLANK, position, risk, true));
                }
                if (mainThreat.has(BehaviorModel.ThreatTrait.WATER_WEAK) && waterEdge(level, candidate)) {
                    result.add(new BehaviorModel.Place(
                        id + "-water", BehaviorModel.PlaceKind.WATER_EDGE, position, risk, true));
                }
            }
        }
        // Water-weak threats also trigger a longer walk along each direction to find the nearest
        // shoreline.
        if (mainThreat != null && mainThreat.has(BehaviorModel.ThreatTrait.WATER_WEAK)) {
            addWaterEdges(result, level, self, origin, danger, index);
        }
        return List.copyOf(result);
    }

    /**
     * Example: a damage ratio of 0.3, targeting the owner, 5 blocks away scores 1.5 + 5 + 3 / 6 =
     * 7.0.
     */
    private static double tacticalPressure(BehaviorModel.Actor actor, BehaviorModel.Vec3 self) {
        // Weighs hit damage, who is targeted, explosives and bosses, then closeness.
        double distance = Math.sqrt(actor.body().position().distanceSquared(self));
        return actor.estimatedHitDamageRatio() * 5.0
            + (actor.has(BehaviorModel.ThreatTrait.TARGETING_OWNER) ? 5.0 : 0.0)
            + (actor.has(BehaviorModel.ThreatTrait.TARGETING_SELF) ? 4.0 : 0.0)
            + (actor.has(BehaviorModel.ThreatTrait.EXPLOSIVE) ? 2.5 : 0.0)
            + (actor.has(BehaviorModel.ThreatTrait.BOSS) ? 2.0 : 0.0)
            + 3.0 / (1.0 + distance);
    }

    /**
     * Walks up to 8 blocks along each of the eight directions at the companion's height. At the
     * first water cell, the standing spot is searched around the previous dry cell, which is the
     * origin itself when water starts at radius 1. The spot is added if it is new, a true water
     * edge, and visible.
     */
    private static void addWaterEdges(
        List<BehaviorModel.Place> result, ServerLevel level, CompanionEntity self,
        BlockPos origin, BehaviorModel.Vec3 danger, int firstIndex
    ) {
        int index = firstIndex;
        HashSet<BlockPos> seen = new HashSet<>();
        for (int[] direction : PLACE_DIRECTIONS) {
            BlockPos previous = origin;
            for (int radius = 1; radius <= 8; radius++) {
                BlockPos cell = origin.offset(direction[0] * radius, 0, direction[1] * radius);
                // Cells without water only move the last dry position forward.
                if (!level.getFluidState(cell).is(FluidTags.WATER)) {
                    previous = cell;
                    continue;
                }
                BlockPos feet = findStanding(level, self, previous);
                if (feet != null && seen.add(feet) && waterEdge(level, feet)
                    && standingVisible(level, self,
                        new BehaviorModel.Vec3(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5))) {
                    BehaviorModel.Vec3 position = new BehaviorModel.Vec3(
                        feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
                    double risk = Math.clamp(1.0 - Math.sqrt(position.distanceSquared(danger)) / 16.0, 0.0, 1.0);
                    result.add(new BehaviorModel.Place(
                        "water-edge-" + index++, BehaviorModel.PlaceKind.WATER_EDGE, position, risk, true));
                }
                // Each direction stops at its first water cell, whether or not a place was added
                // for it.
                break;
            }
        }
    }

    /**
     * Visible means a ray from the companion's eyes to 0.9 blocks above the spot hits no block
     * collider; fluids are ignored.
     */
    private static boolean standingVisible(
        ServerLevel level, CompanionEntity self, BehaviorModel.Vec3 position
    ) {
        // Aim a little under one block above the standing spot.
        Vec3 from = self.getEyePosition();
        Vec3 to = minecraft(position.add(new BehaviorModel.Vec3(0.0, 0.9, 0.0)));
        return level.clip(new ClipContext(
            from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self)).getType() == HitResult.Type.MISS;
    }

    /**
     * A spot counts as cover when a ray from 1.2 blocks above the danger point to eye height at
     * the spot hits a block. Eye height is floored at 0.5.
     */
    private static boolean coverGeometry(
        ServerLevel level, CompanionEntity self, BehaviorModel.Vec3 position, BehaviorModel.Vec3 danger
    ) {
        Vec3 from = minecraft(danger.add(new BehaviorModel.Vec3(0.0, 1.2, 0.0)));
        Vec3 to = minecraft(position.add(
            new BehaviorModel.Vec3(0.0, Math.max(0.5, self.getEyeHeight()), 0.0)));
        return level.clip(new ClipContext(
            from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self)).getType() == HitResult.Type.BLOCK;
    }

    /**
     * The standing cell must hold no fluid, and at least one of its four horizontal neighbors must
     * contain water.
     */
    private static boolean waterEdge(ServerLevel level, BlockPos feet) {
        if (!level.getFluidState(feet).isEmpty()) {
            return false;
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (level.getFluidState(feet.relative(direction)).is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the same height first, then one up, one down, two up and two down. Returns the first
     * cell that TerrainSafety reports as supported, or null.
     */
    private static @Nullable BlockPos findStanding(ServerLevel level, CompanionEntity self, BlockPos around) {
        for (int dy : new int[] {0, 1, -1, 2, -2}) {
            BlockPos feet = around.offset(0, dy, 0);
            if (TerrainSafety.supported(self, level, Vec3.atBottomCenterOf(feet), false)) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Compares horizontal directions from the threat to the companion and to the candidate. A dot
     * product below 0.3 means an angle above about 72.5 degrees. Example: a spot directly behind
     * the threat gives -1 and counts as a flank; one beside the companion gives nearly 1 and does
     * not.
     */
    private static boolean flankGeometry(
        BehaviorModel.Vec3 candidate, BehaviorModel.Vec3 self, BehaviorModel.Vec3 threat
    ) {
        BehaviorModel.Vec3 toSelf = self.subtract(threat).normalizedHorizontal();
        BehaviorModel.Vec3 toCandidate = candidate.subtract(threat).normalizedHorizontal();
        double dot = toSelf.x() * toCandidate.x() + toSelf.z() * toCandidate.z();
        return dot < 0.3;
    }

    /**
     * The condition set is created only when the first condition applies, and an empty result
     * becomes Set.of(). The health ratio includes absorption and is not clamped. Example: 20
     * health plus 4 absorption over max 20 gives 1.2.
     */
    private static BehaviorModel.Body body(LivingEntity entity, BehaviorModel.Relation relation, String dimension) {
        EnumSet<BehaviorModel.Condition> conditions = null;
        if (entity.isInWater()) {
            conditions = add(conditions, BehaviorModel.Condition.IN_WATER);
        }
        if (entity.isInLava()) {
            conditions = add(conditions, BehaviorModel.Condition.IN_LAVA);
        }
        if (entity.isOnFire()) {
            conditions = add(conditions, BehaviorModel.Condition.BURNING);
        }
        if (entity.isUsingItem() && entity.getUseItem().has(DataComponents.FOOD)) {
            conditions = add(conditions, BehaviorModel.Condition.EATING);
        }
        if (entity.hasEffect(MobEffects.FIRE_RESISTANCE)) {
            conditions = add(conditions, BehaviorModel.Condition.FIRE_RESISTANT);
        }
        if (entity.hasEffect(MobEffects.STRENGTH)) {
            conditions = add(conditions, BehaviorModel.Condition.STRENGTHENED);
        }
        if (entity.hasEffect(MobEffects.SPEED)) {
            conditions = add(conditions, BehaviorModel.Condition.HASTENED);
        }
        // A single non-beneficial active effect sets HARMFUL_EFFECT; the loop stops at the first
        // one.
        for (MobEffectInstance effect : entity.getActiveEffects()) {
            if (!effect.getEffect().value().isBeneficial()) {
                conditions = add(conditions, BehaviorModel.Condition.HARMFUL_EFFECT);
                break;
            }
        }
        if (entity instanceof Player player) {
            // Only players get hunger and combat conditions; hunger is flagged at food level 14 or
            // below.
            if (player.getFoodData().getFoodLevel() <= 14) {
                conditions = add(conditions, BehaviorModel.Condition.HUNGRY);
            }
            if (recentlyInCombat(player)) {
                conditions = add(conditions, BehaviorModel.Condition.IN_COMBAT);
            }
        }
        return new BehaviorModel.Body(
            id(entity), dimension, vector(entity.position()), vector(entity.getDeltaMovement()),
            (entity.getHealth() + entity.getAbsorptionAmount()) / Math.max(1.0, entity.getMaxHealth()),
            conditions == null ? Set.of() : conditions);
    }

    /**
     * Places are needed when an actor is actionable or a hazard affects the companion; hazards
     * affecting only the owner do not count.
     */
    private static boolean needsPlaces(List<BehaviorModel.Actor> actors, List<BehaviorModel.Hazard> hazards) {
        if (actors.stream().anyMatch(WorldSensor::actionableActor)) {
            return true;
        }
        for (BehaviorModel.Hazard hazard : hazards) {
            if (hazard.affectsSelf()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Actionable means the actor's hostile flag is set and it targets or hurt the companion or
     * owner, or was hit by the owner.
     */
    private static boolean actionableActor(BehaviorModel.Actor actor) {
        return actor.hostile() && (actor.has(BehaviorModel.ThreatTrait.TARGETING_SELF)
            || actor.has(BehaviorModel.ThreatTrait.TARGETING_OWNER)
            || actor.has(BehaviorModel.ThreatTrait.OWNER_ATTACKED));
    }

    /**
     * Stable ground means on the ground, out of water and lava, with a fall distance under 1.
     * Neither the feet block nor the block below may be flagged hazardous by TerrainSafety. Off
     * the server it always returns false.
     */
    private static boolean stableGround(CompanionEntity self) {
        if (!(self.level() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos feet = self.blockPosition();
        return self.onGround() && !self.isInWater() && !self.isInLava()
            && self.fallDistance < 1.0 && !TerrainSafety.hazardous(level, feet)
            && !TerrainSafety.hazardous(level, feet.below());
    }

    static boolean suffocating(LivingEntity entity) {
        // Checks the block at eye height.
        BlockPos eye = BlockPos.containing(entity.getX(), entity.getEyeY(), entity.getZ());
        return entity.level().getBlockState(eye).isSuffocating(entity.level(), eye);
    }

    /**
     * Creates the set on first use and returns it, so callers must keep the return value.
     */
    private static EnumSet<BehaviorModel.Condition> add(
        @Nullable EnumSet<BehaviorModel.Condition> conditions,
        BehaviorModel.Condition condition
    ) {
        if (conditions == null) {
            return EnumSet.of(condition);
        }
        conditions.add(condition);
        return conditions;
    }

    /**
     * Decides in order: self, owner, ally, then hostility signals. A player becomes hostile only
     * through a recent hit in either direction with the companion or owner. A mob is hostile when
     * it is an Enemy or has engaged the companion side, except in three unengaged cases that make
     * it neutral. Any other living entity is neutral.
     */
    public static BehaviorModel.Relation relation(CompanionEntity self, @Nullable Player owner, LivingEntity candidate) {
        if (candidate == self) {
            return BehaviorModel.Relation.SELF;
        }
        if (candidate == owner) {
            return BehaviorModel.Relation.OWNER;
        }
        if (allied(self, owner, candidate)) {
            return BehaviorModel.Relation.ALLY;
        }
        // Target and attack signals only count when both sides are in the same level.
        boolean localCandidate = sameLevel(self, candidate);
        boolean localOwner = owner != null && sameLevel(self, owner);
        boolean targetsSelf = localCandidate && candidate instanceof Mob mob && mob.getTarget() == self;
        boolean targetsOwner = localOwner && candidate instanceof Mob mob && mob.getTarget() == owner;
        // A recent hit in either direction counts as hostility even without a target.
        boolean recentlyHurtSelf = localCandidate && recentlyHurtBy(self, candidate);
        boolean recentlyHurtOwner = localOwner && recentlyHurtBy(owner, candidate);
        boolean ownerRecentlyAttacked = localOwner && recentlyAttacked(owner, candidate);
        if (candidate instanceof Player && (recentlyHurtSelf || recentlyHurtOwner || ownerRecentlyAttacked)) {
            return BehaviorModel.Relation.HOSTILE;
        }
        // Example: an idle Enemy mob with no target and no recent hits falls through all three
        // exceptions and is HOSTILE. If it is also a NeutralMob whose anger is not aimed at the
        // companion side, it is NEUTRAL.
        if (candidate instanceof Mob mob && (mob instanceof Enemy || targetsSelf || targetsOwner
            || recentlyHurtSelf || recentlyHurtOwner || ownerRecentlyAttacked)) {
            boolean active = targetsSelf || targetsOwner || recentlyHurtSelf
                || recentlyHurtOwner || ownerRecentlyAttacked;
            // A mob busy with some other player is left alone unless it has engaged the
            // companion or its owner.
            if (mob.getTarget() instanceof Player player && player != owner && !active) {
                return BehaviorModel.Relation.NEUTRAL;
            }
            // The same goes for a mob last hurt by some other player.
            if (mob.getLastHurtByMob() instanceof Player player && player != owner && !active) {
                return BehaviorModel.Relation.NEUTRAL;
            }
            if (!active && mob instanceof NeutralMob neutral
                    && !neutralAngerAimsAtCompanionSide(neutral, self, owner)) {
                return BehaviorModel.Relation.NEUTRAL;
            }
            return BehaviorModel.Relation.HOSTILE;
        }
        return BehaviorModel.Relation.NEUTRAL;
    }

    /**
     * Whether a neutral mob's persistent anger is aimed at the companion or its owner.
     */
    private static boolean neutralAngerAimsAtCompanionSide(
            NeutralMob neutral, CompanionEntity self, @Nullable Player owner) {
        // No persistent anger target means the mob is not angry at anyone on the companion's side.
        EntityReference<LivingEntity> reference = neutral.getPersistentAngerTarget();
        if (reference == null) {
            return false;
        }
        UUID angryAt = reference.getUUID();
        return angryAt.equals(self.getUUID()) || owner != null && angryAt.equals(owner.getUUID());
    }


    /**
     * A candidate is eligible for combat when it is alive, in the companion's level, hostile,
     * and engaged with the companion or with an owner in the same level. Candidates in other
     * dimensions are never eligible.
     */
    public static boolean combatEligible(CompanionEntity self, @Nullable Player owner, @Nullable LivingEntity candidate) {
        if (candidate == null || !candidate.isAlive() || candidate.level() != self.level()) {
            return false;
        }
        if (relation(self, owner, candidate) != BehaviorModel.Relation.HOSTILE) {
            return false;
        }
        // A hit on the companion or a target on it is enough without any owner present.
        if (recentlyHurtBy(self, candidate)) {
            return true;
        }
        if (candidate instanceof Mob mob && mob.getTarget() == self) {
            return true;
        }
        // Signals from the owner's side count only while the owner is in the companion's level.
        if (owner == null || owner.level() != self.level()) {
            return false;
        }
        return recentlyHurtBy(owner, candidate)
            || recentlyAttacked(owner, candidate)
            || candidate instanceof Mob mob && mob.getTarget() == owner;
    }

    /**
     * Narrower than combatEligible: there is no relation check, and the owner's own attacks do not
     * count; only a target on the owner or a recent hit on the owner does.
     */
    static boolean ownerThreatens(CompanionEntity self, @Nullable Player owner, @Nullable LivingEntity candidate) {
        if (owner == null || candidate == null || !candidate.isAlive()
            || owner.level() != self.level() || candidate.level() != self.level()) {
            return false;
        }
        return candidate instanceof Mob mob && mob.getTarget() == owner
            || recentlyHurtBy(owner, candidate);
    }

    /**
     * Mirrors ownerThreatens for the companion itself: a target on it or a recent hit on it, for a
     * live candidate in the same level.
     */
    static boolean selfThreatens(CompanionEntity self, @Nullable LivingEntity candidate) {
        if (candidate == null || !candidate.isAlive() || candidate.level() != self.level()) {
            return false;
        }
        return candidate instanceof Mob mob && mob.getTarget() == self
            || recentlyHurtBy(self, candidate);
    }

    /**
     * Filter used by every area scan: the candidate must be alive, hostile by relation, and
     * sensed.
     */
    private static boolean relevant(CompanionEntity self, @Nullable Player owner, LivingEntity mob) {
        return mob != null && mob.isAlive()
            && relation(self, owner, mob) == BehaviorModel.Relation.HOSTILE
            && sensed(self, owner, mob);
    }

    /**
     * A recent hit on either side counts even without line of sight. Otherwise the companion's
     * sensing or an owner in the same level must see the candidate.
     */
    private static boolean sensed(CompanionEntity self, @Nullable Player owner, LivingEntity mob) {
        if (recentlyHurtBy(self, mob)
            || owner != null && (recentlyHurtBy(owner, mob) || recentlyAttacked(owner, mob))) {
            return true;
        }
        return self.getSensing().hasLineOfSight(mob)
            || owner != null && owner.level() == self.level() && owner.hasLineOfSight(mob);
    }

    /**
     * The caller computes freshAttribution from hit timestamps. Null, dead, other-level and
     * non-hostile candidates are rejected, and so is any candidate once the list is full or
     * outside the actor radius of both bodies. The seen set stops later scans from adding the same
     * entity.
     */
    private static void addKnownThreat(
            @Nullable LivingEntity candidate, CompanionEntity self, @Nullable Player owner,
            List<LivingEntity> output, Set<UUID> seen, boolean freshAttribution) {
        if (candidate == null || !freshAttribution || !candidate.isAlive()
            || candidate.level() != self.level()
            || output.size() >= MAX_ACTOR_CANDIDATES
            || relation(self, owner, candidate) != BehaviorModel.Relation.HOSTILE) {
            return;
        }
        // Known threats still have to be within the actor scan radius.
        if (nearestDistanceSquared(candidate, self, owner) > actorRadius() * actorRadius()) {
            return;
        }
        if (seen.add(candidate.getUUID())) {
            output.add(candidate);
        }
    }

    /**
     * Incoming means the straight-line path passes near the companion's or owner's eyes within 20
     * ticks.
     */
    private static boolean incoming(CompanionEntity self, @Nullable Player owner, Projectile projectile) {
        return Double.isFinite(intercept(projectile, self))
            || owner != null && Double.isFinite(intercept(projectile, owner));
    }

    /**
     * Self and owner are allies. Two companions are decided by their owners whenever both have an
     * owner reference, whether or not the owners match; otherwise the tame and team checks still
     * apply. A null candidate, such as a projectile without a shooter, is not allied.
     */
    public static boolean allied(CompanionEntity self, @Nullable Player owner, @Nullable Entity candidate) {
        if (candidate == null) {
            return false;
        }
        if (candidate == self || candidate == owner) {
            return true;
        }
        if (candidate instanceof CompanionEntity other) {
            // Two companions are allies exactly when they share an owner.
            EntityReference<LivingEntity> selfOwner = self.getOwnerReference();
            EntityReference<LivingEntity> otherOwner = other.getOwnerReference();
            if (selfOwner != null && otherOwner != null) {
                return selfOwner.getUUID().equals(otherOwner.getUUID());
            }
        }
        // Tame animals are matched by their owner's UUID.
        UUID ownerId = self.ownerSnapshot().ownerUuid();
        if (candidate instanceof TamableAnimal tame
            && tame.getOwnerReference() != null
            && ownerId != null
            && ownerId.equals(tame.getOwnerReference().getUUID())) {
            return true;
        }
        // Team alliances with the companion or its owner count as well.
        if (self.isAlliedTo(candidate) || candidate.isAlliedTo(self)) {
            return true;
        }
        return owner != null && (owner.isAlliedTo(candidate) || candidate.isAlliedTo(owner));
    }

    /**
     * A squared speed above 1.0E-4 means moving faster than 0.01 blocks per tick; slower
     * projectiles are ignored.
     */
    private static boolean threateningProjectile(CompanionEntity self, @Nullable Player owner, Projectile projectile) {
        return projectile != null && projectile.isAlive() && harmfulProjectile(projectile)
            && !allied(self, owner, projectile.getOwner())
            && projectile.getDeltaMovement().lengthSqr() > 1.0E-4;
    }

    /**
     * Snowballs, eggs, experience bottles and ender pearls are ignored. A thrown potion counts
     * only when it carries contents with at least one non-beneficial effect. Every other
     * projectile is treated as harmful.
     */
    private static boolean harmfulProjectile(Projectile projectile) {
        if (projectile instanceof Snowball || projectile instanceof ThrownEgg
            || projectile instanceof ThrownExperienceBottle || projectile instanceof ThrownEnderpearl) {
            return false;
        }
        if (projectile instanceof AbstractThrownPotion potion) {
            PotionContents contents = potion.getItem().get(DataComponents.POTION_CONTENTS);
            if (contents == null) {
                return false;
            }
            return StreamSupport.stream(contents.getAllEffects().spliterator(), false)
                .anyMatch(effect -> !effect.getEffect().value().isBeneficial());
        }
        return true;
    }

    /**
     * Projects the target's eye onto the projectile's straight-line path, ignoring gravity and
     * drag. Because velocity is per tick, the projection is the tick count to closest approach. It
     * must fall within 0 to 20 ticks and pass within 1.5 blocks. Example: a projectile at the
     * origin moving (1, 0, 0) and an eye at (10, 0.5, 0) give 10 ticks with a miss distance
     * squared of 0.25.
     */
    private static double intercept(Projectile projectile, LivingEntity target) {
        Vec3 velocity = projectile.getDeltaMovement();
        double speedSq = velocity.lengthSqr();
        if (speedSq < 1.0E-4) {
            return Double.POSITIVE_INFINITY;
        }
        Vec3 eye = target.position().add(0.0, target.getEyeHeight(), 0.0);
        double projection = eye.subtract(projectile.position()).dot(velocity) / speedSq;
        if (projection < 0.0 || projection > 20.0) {
            return Double.POSITIVE_INFINITY;
        }
        return projectile.position().add(velocity.scale(projection)).distanceToSqr(eye) <= 1.5 * 1.5
            ? projection
            : Double.POSITIVE_INFINITY;
    }

    /**
     * Fixed damage fractions by projectile type. Tridents are tested before arrows because the
     * order decides which fraction a type gets.
     */
    private static double projectileDamageRatio(Projectile projectile) {
        if (projectile instanceof ThrownTrident) {
            return 0.4;
        }
        if (projectile instanceof AbstractHurtingProjectile) {
            return 0.35;
        }
        if (projectile instanceof AbstractArrow) {
            return 0.25;
        }
        if (projectile instanceof AbstractThrownPotion) {
            return 0.2;
        }
        return 0.12;
    }

    /**
     * Fixed effectiveness table for kinds that have no stack-based rating, and the fallback for
     * the stack-aware overload.
     */
    private static double effectiveness(BehaviorModel.ResourceKind kind) {
        return switch (kind) {
            case ENCHANTED_GOLDEN_APPLE, TOTEM -> 1.0;
            case GOLDEN_APPLE, SPLASH_HEALING -> 0.9;
            case TRIDENT, CROSSBOW, BOW, SWORD, AXE, SPEAR -> 0.72;
            case GOLDEN_CARROT, FIRE_RESISTANCE, MILK -> 0.7;
            case FOOD -> 0.55;
            default -> 0.4;
        };
    }

    /**
     * Armor, melee and ranged weapons are rated from the stack by ItemPolicy; every other kind
     * uses the fixed table.
     */
    private static double effectiveness(BehaviorModel.ResourceKind kind, ItemStack stack) {
        if (kind == BehaviorModel.ResourceKind.ARMOR) {
            return ItemPolicy.armorEffectiveness(stack);
        }
        if (kind == BehaviorModel.ResourceKind.SWORD
            || kind == BehaviorModel.ResourceKind.AXE
            || kind == BehaviorModel.ResourceKind.SPEAR) {
            return ItemPolicy.meleeEffectiveness(stack);
        }
        if (kind == BehaviorModel.ResourceKind.BOW
            || kind == BehaviorModel.ResourceKind.CROSSBOW
            || kind == BehaviorModel.ResourceKind.TRIDENT) {
            return ItemPolicy.rangedEffectiveness(stack);
        }
        return effectiveness(kind);
    }

    /**
     * A side in another level, or an absent owner, contributes infinity; if both sides are
     * infinite the result is infinity.
     */
    private static double nearestDistanceSquared(Entity entity, CompanionEntity self, @Nullable Player owner) {
        double selfDistance = entity.level() == self.level()
            ? self.distanceToSqr(entity) : Double.POSITIVE_INFINITY;
        double ownerDistance = owner != null && entity.level() == owner.level()
            ? owner.distanceToSqr(entity) : Double.POSITIVE_INFINITY;
        return Math.min(selfDistance, ownerDistance);
    }

    private static boolean sameLevel(Entity first, Entity second) {
        return first.level() == second.level();
    }

    /**
     * In combat means hurt by any mob within the window, or having attacked something in the same
     * level within the window.
     */
    private static boolean recentlyInCombat(LivingEntity entity) {
        LivingEntity attacked = entity.getLastHurtMob();
        return entity.getLastHurtByMob() != null
            && elapsed(entity.tickCount, entity.getLastHurtByMobTimestamp())
            || attacked != null && recentlyAttacked(entity, attacked);
    }

    /**
     * The source must have last hurt this exact target, in the same level, within the window.
     */
    private static boolean recentlyAttacked(LivingEntity source, LivingEntity target) {
        return source.level() == target.level()
            && source.getLastHurtMob() == target
            && elapsed(source.tickCount, source.getLastHurtMobTimestamp());
    }

    /**
     * Whether the attacker hurt the victim in the same level within the attribution window.
     */
    static boolean recentlyHurtBy(LivingEntity victim, LivingEntity attacker) {
        // Compares identity with the victim's last attacker, so an older attacker stops counting
        // once a newer one hits.
        return victim.level() == attacker.level()
            && victim.getLastHurtByMob() == attacker
            && elapsed(victim.tickCount, victim.getLastHurtByMobTimestamp());
    }

    /**
     * Example: now 500 and event 420 give 80, which is recent; event 510 gives -10, read unsigned
     * as a huge value, which is not.
     */
    private static boolean elapsed(int now, int eventTick) {
        // Unsigned, so a timestamp ahead of the current tick never counts as recent.
        return Integer.toUnsignedLong(now - eventTick) <= COMBAT_ATTRIBUTION_TICKS;
    }

    /**
     * Entities are identified to the model by UUID only.
     */
    private static BehaviorModel.EntityId id(Entity entity) {
        return new BehaviorModel.EntityId(entity.getUUID());
    }

    /**
     * Converts game vectors to model vectors; the function below converts them back for ray casts.
     */
    private static BehaviorModel.Vec3 vector(Vec3 value) {
        return new BehaviorModel.Vec3(value.x, value.y, value.z);
    }

    private static Vec3 minecraft(BehaviorModel.Vec3 value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * Returns the namespaced registry id, such as minecraft:zombie, which the substring and switch
     * tests match against.
     */
    private static String typeId(Entity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }

    /**
     * Fixed list of vanilla ids; types outside it never get BURNS_IN_SUN.
     */
    private static boolean burnsInSun(String typeId) {
        return switch (typeId) {
            case "minecraft:zombie", "minecraft:zombie_villager", "minecraft:skeleton",
                "minecraft:stray", "minecraft:bogged", "minecraft:phantom" -> true;
            default -> false;
        };
    }

    /**
     * floorMod keeps the clock within 0 to 23999 even for negative values. Example: 30000 becomes
     * 6000, which is daytime. Day also requires a sky-lit dimension and sky darkening below 8.
     */
    private static boolean daylight(ServerLevel level) {
        // Time of day comes from the overworld clock rather than this level's game time.
        long clock = Math.floorMod(level.getOverworldClockTime(), 24_000L);
        return level.dimensionType().hasSkyLight() && clock < 13_000L
            && level.getSkyDarken() < 8;
    }

    /**
     * Fetches at most the remaining room, maximum minus the current size. Example: 90 entries with
     * maximum 96 allow at most 6 more. Candidates already in seen are filtered out during the
     * query, and each added UUID is recorded so later scans skip it. A null seen disables
     * de-duplication.
     */
    private static <T extends Entity> void collect(
        ServerLevel level, Class<T> type, AABB box, Predicate<T> predicate,
        List<? super T> output, @Nullable Set<UUID> seen, int maximum
    ) {
        // Nothing to do once the output has reached the limit.
        if (output.size() >= maximum) {
            return;
        }
        ArrayList<T> local = new ArrayList<>();
        level.getEntities(EntityTypeTest.forClass(type), box,
            candidate -> predicate.test(candidate)
                && (seen == null || !seen.contains(candidate.getUUID())),
            local, maximum - output.size());
        for (T value : local) {
            if (seen != null && !seen.add(value.getUUID())) {
                continue;
            }
            output.add(value);
        }
    }
}
