// Stand-in for Minecraft's HumanoidRenderState: only what TinyMeMod uses.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.InteractionHand;

public class HumanoidRenderState extends LivingEntityRenderState {
    public boolean isCrouching;
    public boolean isVisuallySwimming;
    public boolean isUsingItem;
    public InteractionHand useItemHand = InteractionHand.MAIN_HAND;
    public float attackTime;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
}
