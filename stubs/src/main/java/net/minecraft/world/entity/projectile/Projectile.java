// Stand-in for Minecraft's Projectile: only what TinyMeMod uses; flies with gravity and hits the first thing it crosses.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.UUID;

public abstract class Projectile extends Entity {
    private @Nullable EntityReference<Entity> owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity entity) {
        owner = entity == null ? null : EntityReference.of(entity);
    }

    public @Nullable Entity getOwner() {
        return owner == null ? null : owner.getEntity(level(), Entity.class);
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).normalize();
        if (inaccuracy > 0.0F) {
            // This stub uses a Gaussian spread of 0.0075 per unit of inaccuracy. Minecraft uses a
            // triangular spread that is wider per unit.
            direction = direction.add(random.nextGaussian() * 0.0075 * inaccuracy,
                    random.nextGaussian() * 0.0075 * inaccuracy, random.nextGaussian() * 0.0075 * inaccuracy);
        }
        setDeltaMovement(direction.scale(velocity));
        // Only yaw is set here. Minecraft's shoot also sets pitch from the direction.
        setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
    }

    /** Hook for what the item does once its projectile is in the world. */
    public void applyOnProjectileSpawned(ServerLevel level, ItemStack stack) {
    }

    protected boolean canHitEntity(Entity candidate) {
        // Only living entities count here. Minecraft's projectiles can hit any entity that accepts
        // projectile hits.
        return candidate.isAlive() && !candidate.isSpectator() && candidate != getOwner()
                && candidate instanceof net.minecraft.world.entity.LivingEntity;
    }

    protected double gravity() { return 0.05; }

    /** One step of flight: the first block or entity crossed is hit, then gravity and drag apply. */
    protected void fly() {
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(level(), this, from, to,
                getBoundingBox().minmax(getBoundingBox().move(to.x - from.x, to.y - from.y, to.z - from.z)).inflate(1.0),
                this::canHitEntity);
        HitResult hit = entity != null ? entity : block;
        if (hit.getType() != HitResult.Type.MISS) {
            if (hit.getType() == HitResult.Type.BLOCK) setPos(hit.getLocation());
            onHit(hit);
            return;
        }
        setPos(to);
        Vec3 motion = getDeltaMovement().scale(0.99);
        setDeltaMovement(motion.x, motion.y - gravity(), motion.z);
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult entity) onHitEntity(entity);
        else if (hit instanceof BlockHitResult block) onHitBlock(block);
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (owner != null) output.putString("Owner", owner.getUUID().toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        owner = input.getString("Owner").map(UUID::fromString).map(EntityReference::<Entity>of).orElse(null);
    }
}
