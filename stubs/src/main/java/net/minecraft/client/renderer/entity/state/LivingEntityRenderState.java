// Stand-in for Minecraft's LivingEntityRenderState: only what TinyMeMod uses.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    /** The head's pitch, and its yaw turned from the body's. */
    public float xRot;
    public float yRot;
    public float scale = 1.0F;
}
