// Stand-in for Minecraft's Entity: only what TinyMeMod uses; position, motion with gravity and block collision.
package net.minecraft.world.entity;

import com.google.gson.JsonObject;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private Level level;
    private final int id;
    private UUID uuid;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    protected boolean onGround;
    public boolean horizontalCollision;
    public int tickCount;
    public double fallDistance;
    private @Nullable RemovalReason removalReason;
    private int remainingFireTicks;
    private int airSupply = 300;
    private boolean swimming;
    private double walkedSinceStep;
    protected final SynchedEntityData entityData;
    protected final RandomSource random;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.id = NEXT_ID.getAndIncrement();
        RandomSource source = level.getRandom();
        this.uuid = new UUID(source.nextLong() & ~0xF000L | 0x4000L, source.nextLong() & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L);
        this.random = RandomSource.create(source.nextLong());
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID value) { uuid = value; }
    public String getStringUUID() { return uuid.toString(); }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return DAMAGE_SOURCES; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getY(double heightFraction) { return y + getBbHeight() * heightFraction; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public int getBlockX() { return blockPosition().getX(); }
    public int getBlockY() { return blockPosition().getY(); }
    public int getBlockZ() { return blockPosition().getZ(); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float value) { yRot = value; }
    public void setXRot(float value) { xRot = value; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 value) { deltaMovement = value; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    /**
     * A fixed standing pose here, while Minecraft reads the pose from synched entity data.
     */
    public Pose getPose() { return Pose.STANDING; }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public float getBbWidth() { return getDimensions(getPose()).width(); }
    public float getBbHeight() { return getDimensions(getPose()).height(); }
    public float getEyeHeight() { return getDimensions(getPose()).eyeHeight(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public AABB getBoundingBox() { return getDimensions(getPose()).makeBoundingBox(x, y, z); }
    public boolean onGround() { return onGround; }
    public boolean isRemoved() { return removalReason != null; }
    public boolean isAlive() { return !isRemoved(); }
    /**
     * Always false here, while in Minecraft this is true whenever the entity rides a vehicle.
     */
    public boolean isPassenger() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean value) { swimming = value; }
    /**
     * An empty body here, so swimming changes only through setSwimming; Minecraft sets it from
     * sprinting in water.
     */
    public void updateSwimming() { }
    /**
     * Always false here, while Minecraft compares the two entities' scoreboard teams.
     */
    public boolean isAlliedTo(Entity other) { return false; }
    /**
     * Always true here, while Minecraft also asks the other entity whether it can be collided with
     * and skips passengers of the same vehicle.
     */
    public boolean canCollideWith(Entity other) { return true; }
    /** Pushes this entity and the other apart, as two overlapping bodies do. */
    public void push(Entity other) {
        double dx = other.x - x;
        double dz = other.z - z;
        double length = Math.hypot(dx, dz);
        if (length < 1.0E-4) return;
        Vec3 apart = new Vec3(dx / length * 0.05, 0.0, dz / length * 0.05);
        deltaMovement = deltaMovement.subtract(apart);
        other.deltaMovement = other.deltaMovement.add(apart);
    }
    /**
     * An empty body here, while Minecraft spawns particles under a sprinting entity on the client.
     */
    public void spawnSprintParticle() { }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int value) { airSupply = value; }
    public int getMaxAirSupply() { return 300; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }

    public void setPos(double px, double py, double pz) {
        x = px;
        y = py;
        z = pz;
    }

    public void setPos(Vec3 position) { setPos(position.x, position.y, position.z); }

    public void snapTo(double px, double py, double pz, float yaw, float pitch) {
        setPos(px, py, pz);
        yRot = yaw;
        xRot = pitch;
    }

    public double distanceToSqr(double px, double py, double pz) { return position().distanceToSqr(px, py, pz); }
    public double distanceToSqr(Vec3 other) { return position().distanceToSqr(other); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public boolean isInWater() { return inFluid(getBoundingBox(), FluidTags.WATER); }
    public boolean isInLava() { return inFluid(getBoundingBox(), FluidTags.LAVA); }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(fluid);
    }

    /** How far the fluid reaches up the entity's box: whole blocks of fluid count to their top. */
    public double getFluidHeight(TagKey<Fluid> fluid) {
        AABB box = getBoundingBox();
        double top = box.minY;
        for (BlockPos pos : blocksIn(box)) {
            if (level.getFluidState(pos).is(fluid)) top = Math.max(top, pos.getY() + 1.0);
        }
        return Math.min(top, box.maxY) - box.minY;
    }

    private boolean inFluid(AABB box, TagKey<Fluid> fluid) {
        for (BlockPos pos : blocksIn(box.inflate(-0.001))) {
            if (level.getFluidState(pos).is(fluid)) return true;
        }
        return false;
    }

    protected static List<BlockPos> blocksIn(AABB box) {
        List<BlockPos> result = new java.util.ArrayList<>();
        for (int bx = (int) Math.floor(box.minX); bx < Math.ceil(box.maxX); bx++)
            for (int by = (int) Math.floor(box.minY); by < Math.ceil(box.maxY); by++)
                for (int bz = (int) Math.floor(box.minZ); bz < Math.ceil(box.maxZ); bz++)
                    result.add(new BlockPos(bx, by, bz));
        return result;
    }

    /** Moves by the given offset, stopped by solid blocks; steps up to the step height when walking, and walking makes step vibrations. */
    public void move(Vec3 delta) {
        AABB box = getBoundingBox();
        Vec3 allowed = level.collide(box, delta);
        double step = maxUpStep();
        if (step > 0.0 && (onGround || delta.y < 0.0 && allowed.y != delta.y)
                && (allowed.x != delta.x || allowed.z != delta.z)) {
            Vec3 up = level.collide(box, new Vec3(0.0, step, 0.0));
            Vec3 across = level.collide(box.move(0.0, up.y, 0.0), new Vec3(delta.x, 0.0, delta.z));
            AABB lifted = box.move(across.x, up.y, across.z);
            Vec3 down = level.collide(lifted, new Vec3(0.0, -up.y + Math.min(0.0, delta.y), 0.0));
            Vec3 stepped = new Vec3(across.x, up.y + down.y, across.z);
            if (stepped.horizontalDistanceSqr() > allowed.horizontalDistanceSqr() + 1.0E-7) allowed = stepped;
        }
        horizontalCollision = allowed.x != delta.x || allowed.z != delta.z;
        boolean landed = delta.y < 0.0 && allowed.y > delta.y;
        onGround = landed;
        setPos(x + allowed.x, y + allowed.y, z + allowed.z);
        if (landed && level instanceof ServerLevel server && (walkedSinceStep += allowed.horizontalDistance()) >= 1.6) {
            walkedSinceStep = 0.0;
            server.gameEvent(this, GameEvent.STEP, position());
        }
        if (landed) {
            fallDistance = 0.0;
        } else if (allowed.y < 0.0) {
            fallDistance -= allowed.y;
        }
        if (allowed.x != delta.x || allowed.y != delta.y || allowed.z != delta.z) {
            deltaMovement = new Vec3(allowed.x != delta.x ? 0.0 : deltaMovement.x,
                    allowed.y != delta.y ? 0.0 : deltaMovement.y, allowed.z != delta.z ? 0.0 : deltaMovement.z);
        }
    }

    protected double maxUpStep() { return 0.0; }

    public void tick() {
        baseTick();
    }

    /** Age, swimming, fire and air: the part of a tick that every entity shares. */
    public void baseTick() {
        // The age rises here inside the tick, while in Minecraft the level raises tickCount before
        // it calls tick.
        tickCount++;
        updateSwimming();
        if (!(level instanceof ServerLevel server)) return;
        boolean inFire = blocksIn(getBoundingBox().inflate(-0.001)).stream()
                .anyMatch(pos -> level.getBlockState(pos).is(Blocks.FIRE) || level.getBlockState(pos).is(Blocks.SOUL_FIRE));
        if (isInLava()) {
            igniteForSeconds(15.0F);
            hurtServer(server, damageSources().lava(), 4.0F);
        } else if (inFire) {
            igniteForSeconds(8.0F);
        }
        if (isInWater() && remainingFireTicks > 0) remainingFireTicks = 0;
        if (remainingFireTicks > 0) {
            if (remainingFireTicks % 20 == 0) hurtServer(server, damageSources().onFire(), 1.0F);
            remainingFireTicks--;
        }
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel serverLevel, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(serverLevel, x, y + 0.2, z, stack.copy());
        return serverLevel.addFreshEntity(item) ? item : null;
    }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        level.entityRemoved(this);
    }

    public void teleportTo(double px, double py, double pz) {
        setPos(px, py, pz);
        fallDistance = 0.0;
    }

    /**
     * Moves to the transition's level and position. Into another level the entity travels as its saved form: a new
     * entity of the same type is loaded there and this one is removed as changed dimension.
     */
    public @Nullable Entity teleport(net.minecraft.world.level.portal.TeleportTransition transition) {
        ServerLevel target = transition.newLevel();
        boolean crossing = target != level;
        Entity moved = crossing ? leaveFor(target) : this;
        if (moved == null) return null;
        moved.snapTo(transition.position().x, transition.position().y, transition.position().z,
                transition.yRot(), transition.xRot());
        if (crossing && !target.addFreshEntity(moved)) return null;
        moved.setDeltaMovement(transition.deltaMovement());
        moved.fallDistance = 0.0;
        transition.postTeleportTransition().onTransition(moved);
        return moved;
    }

    /** Host side: leaves this level for the target one; answers the entity that arrives, not yet added there. */
    protected @Nullable Entity leaveFor(ServerLevel target) {
        Entity copy = type.create(target, EntitySpawnReason.DIMENSION_TRAVEL);
        if (copy == null) return null;
        copy.load(new ValueInput(save()));
        remove(RemovalReason.CHANGED_DIMENSION);
        return copy;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /** Host side: moves this entity object into another level, as a chunk load or dimension change does. */
    public void setLevel(Level next) {
        level = next;
    }

    /** Host side: lets a loaded entity be placed again after it was unloaded. */
    /** Writes the entity with its type, as the host saves it when a chunk unloads or the server stops. */
    public JsonObject save() {
        JsonObject json = new JsonObject();
        json.addProperty("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        ValueOutput output = new ValueOutput(json);
        output.putString("UUID", uuid.toString());
        output.store("Pos", Vec3.CODEC, position());
        output.store("Motion", Vec3.CODEC, deltaMovement);
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        output.putDouble("FallDistance", fallDistance);
        output.putInt("Fire", remainingFireTicks);
        output.putInt("Air", airSupply);
        output.putBoolean("OnGround", onGround);
        addAdditionalSaveData(output);
        return json;
    }

    /** Reads what {@link #save()} wrote. */
    public void load(ValueInput input) {
        input.getString("UUID").map(UUID::fromString).ifPresent(value -> uuid = value);
        input.read("Pos", Vec3.CODEC).ifPresent(this::setPos);
        input.read("Motion", Vec3.CODEC).ifPresent(this::setDeltaMovement);
        yRot = input.getFloatOr("Yaw", 0.0F);
        xRot = input.getFloatOr("Pitch", 0.0F);
        fallDistance = input.getDoubleOr("FallDistance", 0.0);
        remainingFireTicks = input.getIntOr("Fire", 0);
        airSupply = input.getIntOr("Air", 300);
        onGround = input.getBooleanOr("OnGround", false);
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + String.format(java.util.Locale.ROOT, "%.2f, %.2f, %.2f", x, y, z) + "]";
    }

    /**
     * Only the destroy flag is kept here, while Minecraft's removal reasons also say whether the
     * entity should be saved.
     */
    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() { return destroy; }
    }
}
