/*
 * Defines a tamable companion mob. The static initializer registers its entity type, and
 * register() adds its default attributes, its ground spawn placement and a creature spawn in
 * village biomes. On each tick the behaviour runtime runs first, then the vanilla entity tick if
 * the companion was neither removed nor moved to another level, and then the server-side visual
 * signal countdown. An unowned companion is tamed when a player uses an iron, diamond or netherite
 * sword on it from the main hand, and ownership is always read through OwnerSnapshot, which needs
 * both a stored owner reference and the tame flag. Removal, death, saving, loading, item use,
 * blocking and damage callbacks pass on to the inventory, state, runtime, persistence and
 * cross-dimension tracking helpers, while four synced fields carry sneak, swim, expression flags
 * and the packed visual signal to clients.
 */
package talnetor.tinymemod.entity;

import talnetor.tinymemod.menu.CompanionMenuInteraction;
import talnetor.tinymemod.persistence.CompanionPersistence;
import talnetor.tinymemod.presentation.ExpressionSync;
import talnetor.tinymemod.presentation.VisualSignal;
import talnetor.tinymemod.runtime.BehaviorRuntime;
import talnetor.tinymemod.runtime.CrossDimensionRescue;
import talnetor.tinymemod.runtime.MovementController;

import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Tamable companion entity. Behaviour is delegated to {@link BehaviorRuntime}; the entity exposes accessors and
 * lifecycle callbacks.
 */
public final class CompanionEntity extends TamableAnimal {

    /**
     * The identifier and the registry key are built from the same namespace and path, so the key
     * passed to build() matches the name the type is registered under.
     */
    private static final Identifier ID = Identifier.fromNamespaceAndPath("tinyme", "tinyme");
    private static final ResourceKey<EntityType<?>> KEY = ResourceKey.create(Registries.ENTITY_TYPE, ID);
    /**
     * Registration runs when this class is first loaded. The hitbox is 0.6 wide and 0.95 tall, and
     * position updates are sent every 3 ticks.
     */
    public static final EntityType<CompanionEntity> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE, ID,
            EntityType.Builder.of(CompanionEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 0.95F).clientTrackingRange(8).updateInterval(3).build(KEY));

    public static final int WEAPON_SLOT = 0;
    public static final int ARMOR_HEAD_SLOT = 1;
    public static final int ARMOR_CHEST_SLOT = 2;
    public static final int ARMOR_LEGS_SLOT = 3;
    public static final int ARMOR_FEET_SLOT = 4;
    public static final int OFFHAND_SLOT = 5;

    /**
     * Synced data ids for this class. Each needs a default in defineSynchedData, or reading it
     * through entityData fails.
     */
    private static final EntityDataAccessor<Boolean> SNEAK_VISUAL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> SWIM_VISUAL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> EXPRESSION_FLAGS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> VISUAL_SIGNAL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /**
     * The inventory, runtime and menu data all capture this entity while it is still being
     * constructed, so they must not depend on subclass state that the constructor body sets later.
     */
    private final CompanionState state = new CompanionState();
    private final CompanionInventory inventory = new CompanionInventory(this);
    private final BehaviorRuntime runtime = new BehaviorRuntime(this);
    private final VisualState visual = new VisualState();
    private final ContainerData menuData = createMenuData();
    /**
     * Set only while completeUsingItem runs, so that a stopUsingItem call made during completion
     * is not taken as an interrupted use.
     */
    private boolean completingItemUse;

    public CompanionEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        // A water malus of zero lets paths cross water like open ground, and the water-aware move
        // control replaces the default one to steer through it.
        this.setPathfindingMalus(PathType.WATER, 0.0F);
        this.moveControl = new MovementController.WaterAwareControl(this);
    }

    public CompanionState state() { return state; }
    public CompanionInventory inventory() { return inventory; }
    public BehaviorRuntime runtime() { return runtime; }
    public static void register() { SpawnRules.register(); }

    @Override
    protected void registerGoals() {
        // All four vanilla goals are gated on the tame flag, so they only drive wild companions.
        // Once tamed, movement and looking come from the behaviour runtime instead.
        this.goalSelector.addGoal(1, new PanicGoal(this, 1.30D) {
            @Override public boolean canUse() { return !CompanionEntity.this.isTame() && super.canUse(); }
            @Override public boolean canContinueToUse() {
                return !CompanionEntity.this.isTame() && super.canContinueToUse();
            }
        });
        this.goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.70D) {
            @Override public boolean canUse() { return !CompanionEntity.this.isTame() && super.canUse(); }
            @Override public boolean canContinueToUse() {
                return !CompanionEntity.this.isTame() && super.canContinueToUse();
            }
        });
        this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0F) {
            @Override public boolean canUse() { return !CompanionEntity.this.isTame() && super.canUse(); }
            @Override public boolean canContinueToUse() {
                return !CompanionEntity.this.isTame() && super.canContinueToUse();
            }
        });
        this.goalSelector.addGoal(10, new RandomLookAroundGoal(this) {
            @Override public boolean canUse() { return !CompanionEntity.this.isTame() && super.canUse(); }
            @Override public boolean canContinueToUse() {
                return !CompanionEntity.this.isTame() && super.canContinueToUse();
            }
        });
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // The door flags are set after the super call has built the finder, so the node evaluator
        // in use plans routes through doors.
        return new AmphibiousPathNavigation(this, level) {
            @Override protected PathFinder createPathFinder(int maxNodes) {
                PathFinder finder = super.createPathFinder(maxNodes);
                this.nodeEvaluator.setCanOpenDoors(true);
                this.nodeEvaluator.setCanPassDoors(true);
                return finder;
            }
        };
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The super call must come first so the inherited fields are defined. The defaults mean no
        // sneak, no swim, no expression bits and no signal.
        super.defineSynchedData(builder);
        builder.define(SNEAK_VISUAL, false);
        builder.define(SWIM_VISUAL, false);
        builder.define(EXPRESSION_FLAGS, 0);
        builder.define(VISUAL_SIGNAL, 0);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty,
            EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Only fresh spawns with an empty main hand get a stone sword. Companions loaded from disk
        // or arriving from another dimension keep whatever gear they had.
        SpawnGroupData result = super.finalizeSpawn(world, difficulty, reason, data);
        if (reason != EntitySpawnReason.LOAD
                && reason != EntitySpawnReason.DIMENSION_TRAVEL
                && getMainHandItem().isEmpty()) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
        }
        return result;
    }

    @Override
    public void tick() {
        // The level is captured before the runtime tick so that a change of level during it can be
        // detected. The visual countdown below still runs when the vanilla tick is skipped.
        Level tickLevel = level();
        runtime.tick();
        // runtime.tick() may remove the companion or move it to another level.
        if (!isRemoved() && level() == tickLevel) {
            super.tick();
        }
        visual.tick(this);
    }

    /**
     * Runs on the server only. Swimming counts only while AI is effective and the body is in
     * water, and the value goes both to the vanilla swimming pose and to the synced swim visual.
     */
    public void updateSwimming() {
        if (level().isClientSide()) return;
        boolean swimming = isEffectiveAi() && isInWater();
        setSwimming(swimming);
        setSwimVisual(swimming);
    }

    @Override public boolean canBreatheUnderwater() { return true; }

    /**
     * Unowned companions return true, which leaves them to the normal far-away despawn rules.
     */
    @Override
    public boolean removeWhenFarAway(double distanceSquared) {
        // Owned companions never despawn by distance.
        return !ownerSnapshot().isOwned();
    }

    /**
     * Breeding, offspring, item pickup and sprint particles are all switched off for this mob.
     */
    @Override public boolean isFood(ItemStack stack) { return false; }
    @Override public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob mate) { return null; }
    @Override public boolean wantsToPickUp(ServerLevel level, ItemStack stack) { return false; }
    @Override public void pickUpItem(ServerLevel level, ItemEntity item) { }
    @Override public void spawnSprintParticle() { }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The client predicts the outcome. On the server, an unowned companion goes to taming, a
        // non-owner is refused, and the owner gets the menu.
        if (level().isClientSide()) return predictInteraction(player, hand);
        if (!ownerSnapshot().isOwned()) return tameFrom(player, hand);
        if (!isOwner(player)) return InteractionResult.FAIL;
        return CompanionMenuInteraction.openOwnerMenu(this, player);
    }

    /**
     * Mirrors the server taming check. With no valid sword the result is PASS so other handlers
     * may act, and a valid sword in the off hand gives FAIL. The server also requires room for the
     * old weapon, so prediction can say SUCCESS where the server says FAIL.
     */
    private InteractionResult predictInteraction(Player player, InteractionHand hand) {
        if (!ownerSnapshot().isOwned()) {
            if (!validTamingSword(player.getItemInHand(hand))) return InteractionResult.PASS;
            return hand == InteractionHand.MAIN_HAND ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        return isOwner(player) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    /**
     * Taming is refused without consuming anything when the old weapon cannot fit into storage.
     * The payment copy lets a failed bind put the full stack back. For example, a stack of one
     * diamond sword leaves an empty hand, and the single transferred sword becomes the companion's
     * weapon.
     */
    private InteractionResult tameFrom(Player player, InteractionHand hand) {
        ItemStack offered = player.getItemInHand(hand);
        if (hand != InteractionHand.MAIN_HAND || !validTamingSword(offered)) {
            return validTamingSword(offered) ? InteractionResult.FAIL : InteractionResult.PASS;
        }
        ItemStack previousWeapon = getMainHandItem().copy();
        if (!previousWeapon.isEmpty() && !inventory.canInsert(previousWeapon)) return InteractionResult.FAIL;
        ItemStack payment = offered.copy();
        ItemStack transferred = offered.copyWithCount(1);
        // Players with instabuild keep their sword, and the companion still receives a one-item
        // copy.
        if (!player.getAbilities().instabuild) {
            ItemStack remainder = payment.copy();
            remainder.shrink(1);
            player.setItemInHand(hand, remainder);
        }
        if (!bindOwner(player)) {
            if (!player.getAbilities().instabuild) player.setItemInHand(hand, payment);
            return InteractionResult.FAIL;
        }
        // Equipping happens only after binding succeeds, and the old weapon then moves into
        // storage, which canInsert checked earlier.
        setItemSlot(EquipmentSlot.MAINHAND, transferred);
        if (!previousWeapon.isEmpty()) inventory.insert(previousWeapon);
        level().broadcastEntityEvent(this, (byte) 7);
        // A 20-tick acknowledgement cooldown. The nod is skipped if a cooldown is already running
        // or combat is active.
        triggerAcknowledgement(20);
        return InteractionResult.SUCCESS;
    }

    /**
     * Fails on a null, dead or client-side owner, or when another player already owns the
     * companion. Binding the current owner again skips initialisation but still refreshes rescue
     * tracking and returns true. A tame flag with no owner reference does not count as owned, so
     * it is cleared before super.tame starts fresh.
     */
    public boolean bindOwner(Player owner) {
        if (owner == null || level().isClientSide() || !owner.isAlive()) return false;
        OwnerSnapshot before = ownerSnapshot();
        if (before.isOwned() && !before.isOwner(owner.getUUID())) return false;
        if (!before.isOwned()) {
            if (isTame()) setTame(false, true);
            super.tame(owner);
            setOrderedToSit(false);
            setTarget(null);
            state.initializePersonality(getUUID(), owner.getUUID());
            // Arms the tame reserve delay with the current game time. The attributes are applied
            // after personality initialisation because maxHealth and attackDamage are read from
            // state.
            state.armTameReserveDelay(level().getGameTime());
            applyProgressAttributes();
            ensureGuaranteedEquipmentDrops();
            runtime.ownerChanged();
        }
        CrossDimensionRescue.track(this);
        return true;
    }

    /**
     * Marks all six equipment slots as guaranteed drops, so gear is not lost to drop chances on
     * death.
     */
    private void ensureGuaranteedEquipmentDrops() {
        for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            setGuaranteedDrop(slot);
        }
    }

    /**
     * Restores ownership from a stored UUID without a live player. Unlike bindOwner, it does not
     * arm the reserve delay, notify the runtime or register rescue tracking, and it does nothing
     * for a null id or a companion that is already owned.
     */
    public void restoreLegacyOwner(@Nullable UUID ownerId) {
        if (ownerId == null || ownerSnapshot().isOwned()) return;
        setOwnerReference(EntityReference.of(ownerId));
        setTame(true, true);
        state.initializePersonality(getUUID(), ownerId);
        applyProgressAttributes();
        ensureGuaranteedEquipmentDrops();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // The runtime is closed before any tracking change. Destroying reasons drop the entity
        // from rescue tracking, other reasons except a dimension change keep it tracked, and a
        // dimension change leaves tracking as it is.
        runtime.close();
        if (reason.shouldDestroy()) CrossDimensionRescue.remove(this);
        else if (reason != Entity.RemovalReason.CHANGED_DIMENSION) CrossDimensionRescue.track(this);
        super.remove(reason);
    }

    @Override
    public void die(DamageSource source) {
        // Closes the runtime before vanilla death handling runs, so no behaviour ticks during
        // death.
        runtime.close();
        super.die(source);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean causedByPlayer) {
        // Death drops are prepared before the vanilla equipment drops, and storage contents are
        // dropped after them.
        inventory.prepareDeathDrops();
        super.dropCustomDeathLoot(level, source, causedByPlayer);
        inventory.dropStorage();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Vanilla data is written first, then the companion's own fields, in the same order that
        // reading uses.
        super.addAdditionalSaveData(output);
        CompanionPersistence.write(this, output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        CompanionPersistence.read(this, input);
        // Attributes are reapplied because the loaded state may change max health and damage, and
        // health is clamped to the new maximum. Guaranteed drops are only restored for owned
        // companions, and the runtime restarts from a clean state.
        applyProgressAttributes();
        if (ownerSnapshot().isOwned()) ensureGuaranteedEquipmentDrops();
        runtime.reset();
    }

    @Override
    protected void completeUsingItem() {
        // The pending use and a copy of the item are taken before the super call finishes the item
        // and clears the use.
        CompanionInventory.PendingUse pending = inventory.pendingUse();
        ItemStack consumed = getUseItem().copy();
        completingItemUse = true;
        try {
            super.completeUsingItem();
            applyCompanionHealing(pending, consumed);
            inventory.completeUse();
            runtime.itemUseCompleted();
        } finally {
            completingItemUse = false;
        }
    }

    /**
     * Heals according to the kind of resource that was just consumed.
     */
    private void applyCompanionHealing(@Nullable CompanionInventory.PendingUse pending, ItemStack consumed) {
        // Nothing heals without a pending use or a consumed item. Food heals three quarters of its
        // nutrition with a floor of 2: nutrition 8 gives 6, nutrition 2 gives 1.5 raised to 2, and
        // a missing food component gives 2. Other kinds not listed heal 0 and skip heal().
        if (pending == null || consumed == null || consumed.isEmpty()) return;
        float healing = switch (pending.resourceKind()) {
            case FOOD -> {
                FoodProperties food = consumed.get(DataComponents.FOOD);
                yield food == null ? 2.0F : Math.max(2.0F, food.nutrition() * 0.75F);
            }
            case GOLDEN_CARROT -> 4.0F;
            case GOLDEN_APPLE -> 6.0F;
            case ENCHANTED_GOLDEN_APPLE -> 10.0F;
            default -> 0.0F;
        };
        if (healing > 0F) heal(healing);
    }

    @Override
    public void stopUsingItem() {
        // When this runs during completion, completeUsingItem already settles the inventory and
        // runtime, so only a real interruption cancels the pending use.
        super.stopUsingItem();
        if (!completingItemUse) {
            inventory.cancelUse();
            runtime.itemUseInterrupted();
        }
    }

    @Override
    protected void blockUsingItem(ServerLevel level, LivingEntity attacker, DamageSource source, float amount) {
        // After the vanilla block, the shield's blocking component is disabled for the attacker's
        // disable time. It is skipped when no item is blocking or the item has no such component.
        super.blockUsingItem(level, attacker, source, amount);
        ItemStack shield = getItemBlockingWith();
        BlocksAttacks blocks = shield == null ? null : shield.get(DataComponents.BLOCKS_ATTACKS);
        if (blocks != null) blocks.disable(level, this, attacker.getSecondsToDisableBlocking(), shield);
    }

    @Override
    public float applyItemBlocking(ServerLevel level, DamageSource source, float amount) {
        // The runtime hears about a block only when some damage was actually absorbed.
        float blocked = super.applyItemBlocking(level, source, amount);
        if (blocked > 0F) runtime.shieldBlocked(source, blocked);
        return blocked;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only damage that landed on an owned companion counts. A hit from the owner applies the
        // abuse experience, and any other source, including one with no entity, applies the plain
        // damage experience.
        boolean damaged = super.hurtServer(level, source, amount);
        if (damaged && ownerSnapshot().isOwned()) {
            runtime.damaged(source, amount);
            if (source != null && source.getEntity() instanceof Player player && isOwner(player)) {
                state.applyExperience(CompanionState.Experience.OWNER_ABUSED_COMPANION);
            } else {
                state.applyExperience(CompanionState.Experience.TOOK_DAMAGE);
            }
        }
        return damaged;
    }

    @Override
    public void setLastHurtMob(Entity target) {
        // A null target means no hit to report, so the runtime is only told about real targets.
        super.setLastHurtMob(target);
        if (target != null) runtime.attackConnected(target);
    }

    /**
     * Other companions and the owner neither push nor collide with this companion, so groups and
     * their owner do not shove each other.
     */
    @Override public void push(Entity other) { if (!(other instanceof CompanionEntity) && !(other instanceof Player p && isOwner(p))) super.push(other); }
    @Override public boolean canCollideWith(Entity other) { return !(other instanceof CompanionEntity) && !(other instanceof Player p && isOwner(p)) && super.canCollideWith(other); }

    /**
     * A new snapshot is captured on every call, so it reflects the current owner reference, tame
     * flag and game time.
     */
    public OwnerSnapshot ownerSnapshot() { return OwnerSnapshot.capture(this); }
    public boolean isOwner(Player player) { return player != null && ownerSnapshot().isOwner(player.getUUID()); }

    /**
     * Prefers the resolved owner entity. Otherwise it looks up the owner UUID in the server player
     * list, giving null when there is no reference, no server from this level, or the player is
     * not listed.
     */
    @Nullable
    public Player ownerPlayer() {
        LivingEntity owner = getOwner();
        if (owner instanceof Player player) return player;
        var reference = getOwnerReference();
        return reference == null || level().getServer() == null ? null
                : level().getServer().getPlayerList().getPlayer(reference.getUUID());
    }

    public Container equipmentContainer() { return inventory.equipmentView(); }
    public Container storageContainer() { return inventory.storageView(); }
    public ContainerData menuData() { return menuData; }
    /**
     * Holding position is the vanilla sit order. Setting it also clears the attack target and
     * tells the runtime to hold, while releasing it only clears the flag.
     */
    public boolean isHoldingPosition() { return isOrderedToSit(); }
    public void setHoldingPosition(boolean sitting) {
        setOrderedToSit(sitting);
        if (sitting) {
            setTarget(null);
            runtime.hold();
        }
    }

    /**
     * Reads of synced fields are valid on both sides. Values written on the server reach clients
     * through entity data.
     */
    public boolean sneakVisual() { return entityData.get(SNEAK_VISUAL); }
    public boolean swimVisual() { return entityData.get(SWIM_VISUAL); }
    public int expressionFlags() { return entityData.get(EXPRESSION_FLAGS); }
    public int visualSignal() { return entityData.get(VISUAL_SIGNAL); }
    public void setExpressionFlags(int flags) { entityData.set(EXPRESSION_FLAGS, flags); }
    public void setVisualSignal(int signal) { entityData.set(VISUAL_SIGNAL, signal); }

    /**
     * These three emit signals on the server only. The sneak and swim setters are not guarded this
     * way.
     */
    public void showHurtVisual() { if (!level().isClientSide()) visual.hurt(this); }
    public void showDefendVisual() { if (!level().isClientSide()) visual.defend(this); }
    public void showAlertVisual() { if (!level().isClientSide()) visual.alert(this); }
    public void setSneakVisual(boolean value) { entityData.set(SNEAK_VISUAL, value); }
    public void setSwimVisual(boolean value) { entityData.set(SWIM_VISUAL, value); }

    /**
     * A use starts only when nothing is being used, and a release happens only if the current use
     * is in the given hand, so a call naming the other hand does nothing.
     */
    public void setUsingHand(InteractionHand hand, boolean using) {
        if (using && !isUsingItem()) startUsingItem(hand);
        else if (!using && isUsingItem() && getUsedItemHand() == hand) releaseUsingItem();
    }

    /**
     * A shield is raised only if the offhand holds one and no main-hand use is in progress. For
     * example, eating from the main hand blocks the raise until the meal ends.
     */
    public void setBlocking(boolean blocking) {
        // Shields are only raised and released from the offhand.
        if (!blocking) {
            if (isUsingItem() && getUsedItemHand() == InteractionHand.OFF_HAND) releaseUsingItem();
            return;
        }
        if ((!isUsingItem() || getUsedItemHand() == InteractionHand.OFF_HAND) && getOffhandItem().is(Items.SHIELD)) {
            startUsingItem(InteractionHand.OFF_HAND);
        }
    }
    /**
     * The attack signal may be dropped by priority, but the swing is always performed.
     */
    public void swingWithSignal(InteractionHand hand) { visual.attack(this); swing(hand, true); }
    public void triggerAcknowledgement(int cooldownTicks) { visual.acknowledge(this, cooldownTicks); }
    public void updateVisualPresentation() { if (!level().isClientSide()) visual.syncPresentation(this); }

    /**
     * Base health and damage come from the companion's progress state, and a missing attribute is
     * skipped. If max health drops from 30 to 20 while health is 25, health is clamped to 20.
     */
    public void applyProgressAttributes() {
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (health != null) health.setBaseValue(state.maxHealth());
        if (damage != null) damage.setBaseValue(state.attackDamage());
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    public void ensureStarterGear() {
        if (getMainHandItem().isEmpty()) setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
    }

    /**
     * A single menu slot. Index 0 reads 1 while sitting and 0 otherwise, and writing a non-zero
     * value there makes the companion hold position. Every other index reads 0 and ignores writes.
     */
    private ContainerData createMenuData() {
        return new ContainerData() {
            @Override public int get(int index) { return index == 0 && isOrderedToSit() ? 1 : 0; }
            @Override public void set(int index, int value) { if (index == 0) setHoldingPosition(value != 0); }
            @Override public int getCount() { return 1; }
        };
    }

    /**
     * Only iron, diamond or netherite swords count, and the stack must also pass the companion use
     * policy.
     */
    private static boolean validTamingSword(ItemStack stack) {
        return stack != null && (stack.is(Items.IRON_SWORD) || stack.is(Items.DIAMOND_SWORD)
                || stack.is(Items.NETHERITE_SWORD)) && ItemPolicy.canSurviveCompanionUse(stack);
    }

    /** Immutable ownership observation. */
    public record OwnerSnapshot(@Nullable UUID ownerUuid, boolean owned, boolean available, long tick) {
        /**
         * Owned needs both an owner reference and the tame flag, and the UUID is nulled when not
         * owned even if a reference exists. Available means the owner resolved and is alive. The
         * game time is clamped to be at least zero.
         */
        static OwnerSnapshot capture(CompanionEntity entity) {
            var reference = entity.getOwnerReference();
            UUID owner = reference == null ? null : reference.getUUID();
            boolean owned = owner != null && entity.isTame();
            LivingEntity resolved = owned ? entity.getOwner() : null;
            return new OwnerSnapshot(owned ? owner : null, owned, resolved != null && resolved.isAlive(),
                    Math.max(0L, entity.level().getGameTime()));
        }

        /**
         * Both checks are null-safe, and an unowned snapshot matches no candidate.
         */
        public boolean isOwned() { return owned && ownerUuid != null; }
        public boolean isOwner(UUID candidate) { return candidate != null && isOwned() && ownerUuid.equals(candidate); }
        public @Nullable UUID ownerUuid() { return ownerUuid; }
    }

    private static final class SpawnRules {
        /**
         * The roll in canSpawn passes one time in RARITY, so 1 in 24 attempts.
         */
        private static final int RARITY = 24;
        /**
         * Chooses the biomes that get the spawn entry. villageBiome repeats the same five tags
         * when placement is checked.
         */
        private static final Predicate<BiomeSelectionContext> VILLAGE_BIOMES =
                BiomeSelectors.tag(BiomeTags.HAS_VILLAGE_PLAINS).or(BiomeSelectors.tag(BiomeTags.HAS_VILLAGE_DESERT))
                        .or(BiomeSelectors.tag(BiomeTags.HAS_VILLAGE_SAVANNA))
                        .or(BiomeSelectors.tag(BiomeTags.HAS_VILLAGE_SNOWY))
                        .or(BiomeSelectors.tag(BiomeTags.HAS_VILLAGE_TAIGA));

        static void register() {
            // Spawn weight 1 with groups of exactly one companion. Placement uses on-ground rules
            // on the leaves-ignoring motion-blocking heightmap.
            FabricDefaultAttributeRegistry.register(TYPE, attributes());
            SpawnPlacements.register(TYPE, SpawnPlacementTypes.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnRules::canSpawn);
            BiomeModifications.addSpawn(VILLAGE_BIOMES, MobCategory.CREATURE, TYPE, 1, 1, 1);
        }

        static AttributeSupplier.Builder attributes() {
            // Base values before progress. Max health and attack damage are later overwritten by
            // applyProgressAttributes.
            return TamableAnimal.createMobAttributes().add(Attributes.MAX_HEALTH, 20.0D)
                    .add(Attributes.ATTACK_DAMAGE, 2.0D).add(Attributes.MOVEMENT_SPEED, 0.38D)
                    .add(Attributes.FOLLOW_RANGE, 48.0D).add(Attributes.STEP_HEIGHT, 1.0D);
        }

        static boolean canSpawn(EntityType<CompanionEntity> type, LevelAccessor world,
                EntitySpawnReason reason, BlockPos pos, RandomSource random) {
            // Command spawns skip every check. Otherwise each condition must hold: a server level,
            // a village biome, a spawnable block below, the 1-in-24 roll, no nearby player within
            // 16 blocks, and no companion in the 96-inflated box.
            if (reason == EntitySpawnReason.COMMAND) return true;
            if (!(world instanceof ServerLevel level) || !villageBiome(world, pos)
                    || !world.getBlockState(pos.below()).is(BlockTags.ANIMALS_SPAWNABLE_ON)
                    || random.nextInt(RARITY) != 0 || level.getNearestPlayer(pos.getX() + 0.5D, pos.getY() + 0.5D,
                    pos.getZ() + 0.5D, 16.0D, false) != null
                    || !level.getEntities(TYPE, new AABB(pos).inflate(96.0D), entity -> true).isEmpty()) return false;
            // Only the closest home or meeting point within 48 blocks is checked, and it must be
            // at least 8 blocks away. A closest point at 5 blocks gives 25, below 64, and fails
            // even when a farther point exists.
            return level.getPoiManager().findClosest(poi -> poi.is(PoiTypes.HOME) || poi.is(PoiTypes.MEETING),
                    pos, 48, PoiManager.Occupancy.ANY).filter(found -> found.distSqr(pos) >= 64.0D).isPresent();
        }

        private static boolean villageBiome(LevelAccessor world, BlockPos pos) {
            Holder<Biome> biome = world.getBiome(pos);
            return biome.is(BiomeTags.HAS_VILLAGE_PLAINS) || biome.is(BiomeTags.HAS_VILLAGE_DESERT)
                    || biome.is(BiomeTags.HAS_VILLAGE_SAVANNA) || biome.is(BiomeTags.HAS_VILLAGE_SNOWY)
                    || biome.is(BiomeTags.HAS_VILLAGE_TAIGA);
        }
    }

    /**
     * Server-side visual signal state: a signal is shown for a duration and only replaced by one of equal or
     * higher priority while active.
     */
    private static final class VisualState {
        /**
         * Higher numbers win. An active signal is only replaced by one of equal or higher
         * priority.
         */
        private static final int AMBIENT_PRIORITY = 1;
        private static final int TACTICAL_PRIORITY = 2;
        private static final int DANGER_PRIORITY = 3;
        private static final int ATTACK_PRIORITY = 4;
        private static final int EMERGENCY_PRIORITY = 5;
        /**
         * Remaining ticks and the priority of the active signal. A last intent of -1 marks that no
         * presentation baseline has been recorded yet.
         */
        private int signalTicks;
        private int signalPriority;
        private int acknowledgementCooldown;
        private int lastPresentationIntent = -1;
        private int lastPresentationPhase = -1;
        private int lastPresentationFlags;

        void tick(CompanionEntity self) {
            // When the countdown reaches zero, both the priority and the synced signal reset, so
            // any new signal can be shown. The acknowledgement cooldown counts down on its own.
            if (signalTicks > 0 && --signalTicks == 0) {
                signalPriority = 0;
                self.setVisualSignal(0);
            }
            if (acknowledgementCooldown > 0) acknowledgementCooldown--;
        }

        /**
         * The first call only records a baseline and emits nothing. After that, a rising panic bit
         * emits an alert, and any change of intent or phase emits the intent's signal in the same
         * call, subject to priority.
         */
        void syncPresentation(CompanionEntity self) {
            int flags = self.expressionFlags();
            var intent = talnetor.tinymemod.presentation.VisualState.intent(flags);
            var phase = talnetor.tinymemod.presentation.VisualState.phase(flags);
            if (lastPresentationIntent < 0) {
                lastPresentationIntent = intent.code();
                lastPresentationPhase = phase.code();
                lastPresentationFlags = flags;
                return;
            }
            int previousIntent = lastPresentationIntent;
            int previousPhase = lastPresentationPhase;
            int previousFlags = lastPresentationFlags;
            lastPresentationIntent = intent.code();
            lastPresentationPhase = phase.code();
            lastPresentationFlags = flags;

            if ((flags & ExpressionSync.BIT_PANIC) != 0 && (previousFlags & ExpressionSync.BIT_PANIC) == 0) {
                emit(self, VisualSignal.ALERT, 8, DANGER_PRIORITY);
            }
            // An unchanged intent and phase returns here, so steady states do not re-emit every
            // call.
            if (intent.code() == previousIntent && phase.code() == previousPhase) return;
            switch (intent) {
                case ATTACK -> emit(self, VisualSignal.ATTACK, 6, ATTACK_PRIORITY);
                case DEFEND -> emit(self, VisualSignal.DEFEND, 8, DANGER_PRIORITY);
                case INTERCEPT, EVADE -> emit(self, VisualSignal.ALERT, 8, DANGER_PRIORITY);
                case REPOSITION -> emit(self, VisualSignal.REPOSITION, 10, TACTICAL_PRIORITY);
                case INVESTIGATE -> emit(self, VisualSignal.INVESTIGATE, 14, AMBIENT_PRIORITY);
                case SUPPORT -> emit(self, VisualSignal.SUPPORT, 10, TACTICAL_PRIORITY);
                case TELEPORT -> emit(self, VisualSignal.TELEPORT_ARRIVAL, 15, EMERGENCY_PRIORITY);
                case OBSERVE -> emit(self, VisualSignal.SEARCH, 12, AMBIENT_PRIORITY);
                default -> { }
            }
        }

        void acknowledge(CompanionEntity self, int cooldown) {
            // Skipped while cooling down or in combat. The cooldown is at least one tick, and the
            // low-priority nod cannot replace a more important active signal.
            if (acknowledgementCooldown > 0 || self.runtime().combatActive()) return;
            acknowledgementCooldown = Math.max(1, cooldown);
            emit(self, VisualSignal.NOD, 10, AMBIENT_PRIORITY);
        }

        void attack(CompanionEntity self) { emit(self, VisualSignal.ATTACK, 6, ATTACK_PRIORITY); }
        void hurt(CompanionEntity self) { emit(self, VisualSignal.HURT, 7, DANGER_PRIORITY); }
        void defend(CompanionEntity self) { emit(self, VisualSignal.DEFEND, 8, DANGER_PRIORITY); }
        void alert(CompanionEntity self) { emit(self, VisualSignal.ALERT, 8, DANGER_PRIORITY); }

        /**
         * NONE is ignored. A lower priority than the active signal is dropped, while an equal or
         * higher one replaces it and restarts the duration. For example, an ATTACK with 3 ticks
         * left ignores a NOD or ALERT, but a new ATTACK resets it to 6.
         */
        private void emit(CompanionEntity self, int type, int duration, int priority) {
            if (type == VisualSignal.NONE) return;
            if (signalTicks > 0 && priority < signalPriority) return;
            signalTicks = Math.max(1, duration);
            signalPriority = priority;
            // The type is packed together with the entity tick count into the synced value.
            self.setVisualSignal(VisualSignal.pack(type, self.tickCount));
        }
    }
}
