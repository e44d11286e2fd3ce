// Stand-in for Minecraft's EntityRenderer: only what TinyMeMod uses; no drawing, the render state filled from the entity.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    /** A new render state filled from the entity, as a frame takes it. */
    public final S createRenderState(T entity, float partialTick) {
        // This stub makes a new state on each call, while Minecraft reuses one state per renderer.
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /** No entity in the host has a name of its own, so the base leaves the name tag empty. */
    public void extractRenderState(T entity, S state, float partialTick) {
    }
}
