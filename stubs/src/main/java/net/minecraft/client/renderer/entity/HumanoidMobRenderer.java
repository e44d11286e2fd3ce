// Stand-in for Minecraft's HumanoidMobRenderer: only what TinyMeMod uses; swimming, item use, swing and arm poses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends LivingEntityRenderer<T, S, M> {
    private static final float SWING_TICKS = 6.0F;

    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    @Override
    public void extractRenderState(T mob, S state, float partialTick) {
        super.extractRenderState(mob, state, partialTick);
        state.isVisuallySwimming = mob.isSwimming();
        state.isUsingItem = mob.isUsingItem();
        state.useItemHand = mob.getUsedItemHand();
        // The swing length is fixed at 6 ticks in this stub; in the game the swing takes longer or
        // shorter under effects such as Haste and Mining Fatigue.
        state.attackTime = mob.swinging ? (mob.swingTime + partialTick) / SWING_TICKS : 0.0F;
        state.rightArmPose = getArmPose(mob, HumanoidArm.RIGHT);
        state.leftArmPose = getArmPose(mob, HumanoidArm.LEFT);
    }

    /** An arm holding something holds it out; an empty one hangs. */
    protected HumanoidModel.ArmPose getArmPose(T mob, HumanoidArm arm) {
        InteractionHand hand = arm == mob.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        return mob.getItemInHand(hand).isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }
}
