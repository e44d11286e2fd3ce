// Stand-in for Minecraft's TamableAnimal: only what TinyMeMod uses; owner reference, tame and sitting, saved.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

import java.util.UUID;

public abstract class TamableAnimal extends Animal {
    private @Nullable EntityReference<LivingEntity> owner;
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() { return tame; }

    public void setTame(boolean value, boolean applyTamingSideEffects) {
        // Only the field changes here; Minecraft also syncs the tame flag and, when asked, runs
        // applyTamingSideEffects.
        tame = value;
    }

    public void tame(Player player) {
        setTame(true, true);
        setOwnerReference(EntityReference.of(player));
    }

    public @Nullable EntityReference<LivingEntity> getOwnerReference() { return owner; }
    public void setOwnerReference(@Nullable EntityReference<LivingEntity> reference) { owner = reference; }

    public @Nullable LivingEntity getOwner() {
        return owner == null ? null : owner.getEntity(level(), LivingEntity.class);
    }

    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean value) { orderedToSit = value; }
    public boolean isInSittingPose() { return inSittingPose; }
    public void setInSittingPose(boolean value) { inSittingPose = value; }

    @Override
    public Pose getPose() { return inSittingPose ? Pose.SITTING : super.getPose(); }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (owner != null) output.putString("Owner", owner.getUUID().toString());
        output.putBoolean("Tame", tame);
        output.putBoolean("Sitting", orderedToSit);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        owner = input.getString("Owner").map(UUID::fromString).map(EntityReference::<LivingEntity>of).orElse(null);
        tame = input.getBooleanOr("Tame", owner != null);
        orderedToSit = input.getBooleanOr("Sitting", false);
        inSittingPose = orderedToSit;
    }
}
