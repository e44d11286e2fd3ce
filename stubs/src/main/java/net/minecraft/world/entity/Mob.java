// Stand-in for Minecraft's Mob: only what TinyMeMod uses; goals, navigation and controls drive its walking.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import org.jetbrains.annotations.Nullable;

import java.util.EnumSet;
import java.util.Set;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected MoveControl<?> moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private final Set<EquipmentSlot> guaranteedDrops = EnumSet.noneOf(EquipmentSlot.class);
    private @Nullable LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        moveControl = new MoveControl<>(this);
        lookControl = new LookControl(this);
        jumpControl = new JumpControl(this);
        navigation = createNavigation(level);
        sensing = new Sensing(this);
        if (!level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE).add(Attributes.ATTACK_DAMAGE);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl<?> getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public Sensing getSensing() { return sensing; }
    public @Nullable LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity value) { target = value; }
    public double maxStepHeight() { return maxUpStep(); }
    /**
     * Ignored in this stub; Minecraft stores the malus per path type and its path finder uses it.
     */
    public void setPathfindingMalus(PathType type, float malus) { }
    public void setGuaranteedDrop(EquipmentSlot slot) { guaranteedDrops.add(slot); }
    /**
     * Always false here, so the mob never picks items up; Minecraft's Mob wants any item it can
     * hold.
     */
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) { return false; }
    public void pickUpItem(ServerLevel level, ItemEntity item) { }

    /** Whether the mob may despawn at this squared distance from the nearest player. */
    public boolean removeWhenFarAway(double distanceSquared) { return true; }

    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        return data;
    }

    /** A player's right click; mobs without their own handling pass. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Only base attack damage is dealt here; Minecraft also adds enchantment damage, knockback
        // and post-attack effects.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt) {
            setLastHurtMob(target);
            ItemStack weapon = getMainHandItem();
            if (weapon.isDamageableItem()) weapon.hurtAndBreak(1, this, EquipmentSlot.MAINHAND);
        }
        return hurt;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean causedByPlayer) {
        super.dropCustomDeathLoot(level, source, causedByPlayer);
        // Only guaranteed slots drop in this stub; Minecraft also rolls each slot's drop chance.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (guaranteedDrops.contains(slot) && !stack.isEmpty()) {
                spawnAtLocation(level, stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /** Despawns a mob that may despawn once no player is within 128 blocks. */
    protected void checkDespawn() {
        // Despawning here uses a fixed 128 blocks, with no persistence check and no random despawn
        // farther than 32 blocks, unlike Minecraft.
        Player nearest = level().getNearestPlayer(getX(), getY(), getZ(), -1.0, false);
        if (nearest != null && removeWhenFarAway(distanceToSqr(nearest)) && distanceToSqr(nearest) > 128 * 128) {
            discard();
        }
    }

    @Override
    protected void aiStep() {
        if (isEffectiveAi() && level() instanceof ServerLevel) {
            checkDespawn();
            if (isRemoved()) return;
            targetSelector.tick();
            goalSelector.tick();
            navigation.tick();
            moveControl.tick();
            lookControl.tick();
            jumpControl.tick();
        }
        super.aiStep();
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("guaranteed_drops", com.mojang.serialization.Codec.STRING.listOf(),
                guaranteedDrops.stream().map(EquipmentSlot::getSerializedName).toList());
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("guaranteed_drops", com.mojang.serialization.Codec.STRING.listOf()).ifPresent(names -> {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (names.contains(slot.getSerializedName())) guaranteedDrops.add(slot);
            }
        });
    }
}
