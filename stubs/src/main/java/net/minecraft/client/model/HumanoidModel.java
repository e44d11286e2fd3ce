// Stand-in for Minecraft's HumanoidModel: only what TinyMeMod uses; the arm poses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidModel<T extends HumanoidRenderState> {
    public HumanoidModel(ModelPart root) {
    }

    public enum ArmPose { EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_TRIDENT, CROSSBOW_CHARGE, SPEAR }
}
