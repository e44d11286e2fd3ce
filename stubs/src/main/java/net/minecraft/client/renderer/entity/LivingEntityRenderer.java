// Stand-in for Minecraft's LivingEntityRenderer: only what TinyMeMod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M> extends EntityRenderer<T, S> {
    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        // This stub drops model and shadowRadius, while Minecraft keeps both.
        super(context);
    }

    public abstract Identifier getTextureLocation(S state);

    /** The head's pitch; in the host the head turns with the body, so its yaw from the body stays 0. */
    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.xRot = entity.getXRot();
    }
}
