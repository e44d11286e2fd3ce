/*
 * Fills the avatar render state for a companion on top of the humanoid mob renderer, with a player
 * model so a player skin can be drawn. getTextureLocation reads the skin that extractRenderState
 * stored in the state. Arm poses come from an animation override when one exists, and from the
 * parent's rule otherwise.
 */
package talnetor.tinymemod.client;

import talnetor.tinymemod.entity.CompanionEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Draws the companion as a small copy of its owner: the owner's skin, the humanoid poses from
 * {@link CompanionAnimation}, the head and body overlay from {@link VisualEffects}, and its own tag.
 */
public final class CompanionRenderer extends HumanoidMobRenderer<CompanionEntity, AvatarRenderState, PlayerModel> {
    private static final float MODEL_SCALE = 0.5F;

    public CompanionRenderer(EntityRendererProvider.Context context) {
        // The false flag asks PlayerModel for the wide-arm model, and 0.3 is the shadow radius
        // passed to the parent.
        super(context, new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.3F);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    @Override
    public void extractRenderState(CompanionEntity entity, AvatarRenderState state, float partialTick) {
        // The parent fills the shared fields first, and the lines below adjust or overwrite them,
        // so this call has to stay first.
        super.extractRenderState(entity, state, partialTick);
        state.skin = CompanionSkin.resolve(entity);
        // Scales whatever the parent set rather than replacing it, so a parent scale of 1.0
        // becomes 0.5.
        state.scale *= MODEL_SCALE;
        CompanionAnimation.applyHumanoidState(entity, state);
        VisualOverlay overlay = VisualOverlay.fromEntity(entity, partialTick);
        state.xRot += overlay.pitchOffset();
        state.yRot += overlay.yawOffset();
        // Math.max lets the overlay force a swing without cutting short one already under way, and
        // an override no larger than the current value changes nothing.
        state.attackTime = Math.max(state.attackTime, overlay.attackTimeOverride());
        // Setting null when shouldShow is false hides the tag, whatever value the parent left in
        // the state.
        state.nameTag = CompanionNameTag.shouldShow(entity) ? CompanionNameTag.build(entity) : null;
    }

    @Override
    protected HumanoidModel.ArmPose getArmPose(CompanionEntity entity, HumanoidArm arm) {
        HumanoidModel.ArmPose override = CompanionAnimation.resolveArmPoseOverride(entity, arm);
        // A non-null override always wins, and null falls back to the parent's choice for this
        // arm.
        return override != null ? override : super.getArmPose(entity, arm);
    }
}
