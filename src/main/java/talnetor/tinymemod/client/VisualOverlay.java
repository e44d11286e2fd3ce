/*
 * Gives the renderer a head-pose overlay for one frame by interpolating, with the partial tick,
 * between the previous and current tick outputs that VisualEffects keeps for the entity. It
 * returns the shared NONE when the entity has no State yet or when all three interpolated values
 * are exactly zero.
 */
package talnetor.tinymemod.client;

import talnetor.tinymemod.entity.CompanionEntity;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public record VisualOverlay(float pitchOffset, float yawOffset, float attackTimeOverride) {
    public static final VisualOverlay NONE = new VisualOverlay(0F, 0F, 0F);

    public static VisualOverlay fromEntity(CompanionEntity entity, float partialTick) {
        VisualEffects.@Nullable State state = VisualEffects.stateOrNull(entity);
        if (state == null) {
            return NONE;
        }
        return fromState(state, partialTick);
    }

    private static VisualOverlay fromState(VisualEffects.State state, float partialTick) {
        float pitch = Mth.lerp(partialTick, state.prevOverlayPitchOffset, state.overlayPitchOffset);
        float yaw = Mth.lerp(partialTick, state.prevOverlayYawOffset, state.overlayYawOffset);
        float attackTime = Mth.lerp(partialTick, state.prevOverlayAttackTime, state.overlayAttackTime);
        if (pitch == 0F && yaw == 0F && attackTime == 0F) {
            return NONE;
        }
        return new VisualOverlay(pitch, yaw, attackTime);
    }
}
