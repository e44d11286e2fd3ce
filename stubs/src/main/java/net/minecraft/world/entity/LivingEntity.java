// Stand-in for Minecraft's LivingEntity: only what TinyMeMod uses; health, equipment, effects, item use, damage and death.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private float absorption;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private @Nullable LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private @Nullable LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private int invulnerableTime;
    private float lastHurt;
    private int blockingDisabledTicks;
    private int deathTime;
    protected float xxa;
    protected float zza;
    private float speed;
    public int swingTime;
    public boolean swinging;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        supplier.values().forEach((attribute, value) -> attributes.put(attribute, new AttributeInstance(value)));
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, ItemStack.EMPTY);
        health = supplier.values().getOrDefault(Attributes.MAX_HEALTH, 20.0).floatValue();
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.STEP_HEIGHT);
    }

    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }

    /** The base value plus the modifiers of the items worn or held where they count. */
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        double value = instance == null ? attribute.value().getDefaultValue() : instance.getBaseValue();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            ItemAttributeModifiers modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
            Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
            boolean counts = equippable != null ? equippable.slot() == slot : slot == EquipmentSlot.MAINHAND;
            if (modifiers == null || !counts) continue;
            for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
                if (entry.attribute() == attribute) value += entry.modifier().amount();
            }
        }
        return value;
    }

    public float getHealth() { return health; }
    public void setHealth(float value) { health = Math.clamp(value, 0.0F, getMaxHealth()); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float value) { absorption = Math.max(0.0F, value); }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    /**
     * Always false here, while Minecraft reads this from an entity type tag, which makes undead
     * mobs heal from harming.
     */
    public boolean isInvertedHealAndHarm() { return false; }
    /**
     * Always false here, while Minecraft reads this from an entity type tag.
     */
    public boolean canBreatheUnderwater() { return false; }
    public boolean isSleeping() { return false; }
    public boolean isEffectiveAi() { return !level().isClientSide(); }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    public void heal(float amount) {
        if (health > 0.0F) setHealth(health + amount);
    }

    @Override
    protected double maxUpStep() { return getAttributeValue(Attributes.STEP_HEIGHT); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    /** No one in the host is left-handed. */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable != null) return equippable.slot();
        return stack.has(DataComponents.BLOCKS_ATTACKS) ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
    }

    public boolean isEquippableInSlot(ItemStack stack, EquipmentSlot slot) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable == null ? slot.getType() == EquipmentSlot.Type.HAND : equippable.slot() == slot;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return List.copyOf(effects.values()); }

    public boolean removeAllEffects() {
        boolean had = !effects.isEmpty();
        effects.clear();
        return had;
    }

    /**
     * A new instance replaces any running one of the same effect here, while Minecraft merges them
     * and keeps the stronger or longer one.
     */
    public boolean addEffect(MobEffectInstance instance) {
        if (instance.getEffect().value().isInstantenous()) {
            if (level() instanceof ServerLevel server) instance.getEffect().value().apply(server, this, instance.getAmplifier());
            return true;
        }
        effects.put(instance.getEffect(), instance);
        return true;
    }

    private void tickEffects() {
        if (!(level() instanceof ServerLevel server)) return;
        for (MobEffectInstance instance : List.copyOf(effects.values())) {
            if (instance.getEffect().value().actsOnTick(instance.getDuration(), instance.getAmplifier())) {
                instance.getEffect().value().apply(server, this, instance.getAmplifier());
            }
            if (!instance.tickDown()) effects.remove(instance.getEffect());
        }
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        usedHand = hand;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /**
     * Only stops the use here, while Minecraft first lets the item act on release, as a bow fires.
     */
    public void releaseUsingItem() {
        stopUsingItem();
    }

    protected void completeUsingItem() {
        if (!isUsingItem()) return;
        InteractionHand hand = usedHand;
        ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
        setItemInHand(hand, result.isEmpty() ? ItemStack.EMPTY : result);
        stopUsingItem();
    }

    private void updateUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        if (useItem.getUseDuration(this) > 0 && --useItemRemaining <= 0) completeUsingItem();
    }

    public boolean isBlocking() {
        return getItemBlockingWith() != null;
    }

    public @Nullable ItemStack getItemBlockingWith() {
        if (!isUsingItem() || blockingDisabledTicks > 0) return null;
        BlocksAttacks blocks = useItem.get(DataComponents.BLOCKS_ATTACKS);
        return blocks != null && getTicksUsingItem() >= blocks.blockDelayTicks() ? useItem : null;
    }

    /** Host side: the shield cannot block again for this many ticks. */
    public void disableBlocking(int ticks) {
        blockingDisabledTicks = Math.max(blockingDisabledTicks, ticks);
    }

    public float getSecondsToDisableBlocking() {
        return getMainHandItem().is(ItemTags.AXES) ? 5.0F : 0.0F;
    }

    /** Returns how much of the damage a raised shield facing the source takes. */
    public float applyItemBlocking(ServerLevel level, DamageSource source, float amount) {
        ItemStack shield = getItemBlockingWith();
        Vec3 from = source.getSourcePosition();
        if (shield == null || amount <= 0.0F || !source.blockable() || from == null) return 0.0F;
        Vec3 toSource = from.subtract(position());
        Vec3 flat = new Vec3(toSource.x, 0.0, toSource.z).normalize();
        double yaw = Math.toRadians(getYRot());
        Vec3 facing = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        if (flat.dot(facing) <= 0.0) return 0.0F;
        if (source.getDirectEntity() instanceof LivingEntity attacker) blockUsingItem(level, attacker, source, amount);
        return amount;
    }

    protected void blockUsingItem(ServerLevel level, LivingEntity attacker, DamageSource source, float amount) {
        Vec3 push = attacker.position().subtract(position());
        Vec3 flat = new Vec3(push.x, 0.0, push.z).normalize().scale(0.4);
        attacker.setDeltaMovement(attacker.getDeltaMovement().add(flat.x, 0.1, flat.z));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || amount <= 0.0F) return false;
        if (source.isFire() && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        float blocked = applyItemBlocking(level, source, amount);
        float taken = amount - blocked;
        if (invulnerableTime > 0) {
            if (taken <= lastHurt) return false;
            float extra = taken - lastHurt;
            lastHurt = taken;
            taken = extra;
        } else {
            lastHurt = taken;
            invulnerableTime = 10;
        }
        // Armor takes a flat share here, 4% a point up to 80%, so armor 2 cuts a 5-point hit to
        // 4.6; Minecraft lowers the share as the hit grows and raises it with toughness, and also
        // gives knockback, which this stub never does.
        taken *= 1.0F - Math.min(20, getArmorValue()) / 25.0F;
        float fromAbsorption = Math.min(absorption, taken);
        absorption -= fromAbsorption;
        float beforeHealth = health;
        if (source.getEntity() instanceof LivingEntity attacker && attacker != this) setLastHurtByMob(attacker);
        setHealth(health - (taken - fromAbsorption));
        if (source.getEntity() != null || source.getDirectEntity() != null) {
            level.gameEvent(source.getEntity(), GameEvent.ENTITY_DAMAGE, position());
        }
        if (health <= 0.0F && !checkTotemDeathProtection()) die(source);
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount,
                Math.max(0.0F, beforeHealth - health) + fromAbsorption, blocked > 0.0F);
        return blocked < amount;
    }

    private boolean checkTotemDeathProtection() {
        for (InteractionHand hand : InteractionHand.values()) {
            if (getItemInHand(hand).is(Items.TOTEM_OF_UNDYING)) {
                getItemInHand(hand).shrink(1);
                if (getItemInHand(hand).isEmpty()) setItemInHand(hand, ItemStack.EMPTY);
                health = 1.0F;
                removeAllEffects();
                addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
                addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
                addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
                setAbsorptionAmount(4.0F);
                return true;
            }
        }
        return false;
    }

    /**
     * Only the custom death loot drops here, while Minecraft also rolls the loot table and drops
     * experience.
     */
    public void die(DamageSource source) {
        if (isRemoved() || deathTime > 0) return;
        deathTime = 1;
        if (source.getEntity() instanceof LivingEntity killer) killer.setLastHurtMob(this);
        if (level() instanceof ServerLevel server) {
            dropCustomDeathLoot(server, source, source.getEntity() instanceof net.minecraft.world.entity.player.Player);
        }
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean causedByPlayer) {
    }

    public @Nullable LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public @Nullable LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtByMob(@Nullable LivingEntity attacker) {
        lastHurtByMob = attacker;
        lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtMob(Entity target) {
        lastHurtMob = target instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = tickCount;
    }

    /**
     * The hand and broadcast flag are ignored here, while Minecraft records the hand and can send
     * the swing to watching clients.
     */
    public void swing(InteractionHand hand, boolean broadcast) {
        swinging = true;
        swingTime = 0;
    }

    /**
     * No distance limit here, while Minecraft fails beyond 128 blocks between the eyes.
     */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        return level().clip(new ClipContext(getEyePosition(), other.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    public void onItemPickup(ItemEntity item) {
    }

    /**
     * An empty body here, while Minecraft sends the pickup animation to clients.
     */
    public void take(Entity item, int count) {
    }

    public void setSpeed(float value) { speed = value; }
    public void setXxa(float value) { xxa = value; }
    /**
     * The value is ignored here, while Minecraft stores the vertical input.
     */
    public void setYya(float value) { }
    public void setZza(float value) { zza = value; }

    @Override
    public void tick() {
        super.tick();
        if (isDeadOrDying()) {
            if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
            return;
        }
        if (invulnerableTime > 0) invulnerableTime--;
        if (blockingDisabledTicks > 0) blockingDisabledTicks--;
        if (swinging && ++swingTime >= 6) swinging = false;
        tickEffects();
        updateUsingItem();
        if (level() instanceof ServerLevel server && isEyeInFluid(net.minecraft.tags.FluidTags.WATER)
                && !canBreatheUnderwater()) {
            setAirSupply(getAirSupply() - 1);
            if (getAirSupply() <= -20) {
                setAirSupply(0);
                hurtServer(server, damageSources().drown(), 2.0F);
            }
        } else {
            setAirSupply(Math.min(getMaxAirSupply(), getAirSupply() + 4));
        }
        aiStep();
    }

    /** The entity's own step: AI for mobs, then movement, then it pushes the living bodies it overlaps. */
    protected void aiStep() {
        travel();
        for (Entity other : level().getEntities(this, getBoundingBox(), e -> e instanceof LivingEntity && e.isAlive())) {
            other.push(this);
        }
    }

    /** Walks by the movement inputs at the current speed, then moves with gravity; in water, a push against a ledge lifts. */
    protected void travel() {
        Vec3 motion = getDeltaMovement();
        boolean inWater = isInWater();
        boolean inFluid = inWater || isInLava();
        if (zza != 0.0F || xxa != 0.0F) {
            double yaw = Math.toRadians(getYRot());
            double sin = Math.sin(yaw);
            double cos = Math.cos(yaw);
            double length = Math.max(1.0, Math.hypot(zza, xxa));
            double forward = zza / length * speed;
            double strafe = xxa / length * speed;
            double wantX = strafe * cos - forward * sin;
            double wantZ = forward * cos + strafe * sin;
            double grip = onGround || inFluid ? 0.5 : 0.1;
            motion = new Vec3(motion.x + (wantX - motion.x) * grip, motion.y, motion.z + (wantZ - motion.z) * grip);
        } else if (onGround) {
            motion = new Vec3(motion.x * 0.5, motion.y, motion.z * 0.5);
        }
        setDeltaMovement(motion);
        move(motion);
        Vec3 after = getDeltaMovement();
        double gravity = inFluid ? 0.02 : 0.08;
        double drag = inFluid ? 0.8 : 0.98;
        boolean lift = horizontalCollision && inWater && level().noCollision(this, getBoundingBox().move(0.0, 0.6, 0.0));
        setDeltaMovement(after.x * (inFluid ? 0.8 : 1.0), lift ? 0.42 : (after.y - gravity) * drag, after.z * (inFluid ? 0.8 : 1.0));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
        output.putFloat("AbsorptionAmount", absorption);
        ValueOutput items = output.child("equipment");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!getItemBySlot(slot).isEmpty()) items.store(slot.getSerializedName(), ItemStack.CODEC, getItemBySlot(slot));
        }
        ValueOutput base = output.child("attributes");
        attributes.forEach((attribute, instance) -> base.putDouble(attribute.getRegisteredName(), instance.getBaseValue()));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.child("attributes").ifPresent(base -> attributes.forEach((attribute, instance) ->
                instance.setBaseValue(base.getDoubleOr(attribute.getRegisteredName(), instance.getBaseValue()))));
        input.child("equipment").ifPresent(items -> {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                setItemSlot(slot, items.read(slot.getSerializedName(), ItemStack.CODEC).orElse(ItemStack.EMPTY));
            }
        });
        health = Math.clamp(input.getFloatOr("Health", getMaxHealth()), 0.0F, getMaxHealth());
        absorption = input.getFloatOr("AbsorptionAmount", 0.0F);
    }
}
