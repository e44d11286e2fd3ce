// Stand-in for Minecraft's EntityRenderDispatcher: only what TinyMeMod uses; the renderer of each entity type.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers =
            EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context());

    @SuppressWarnings("unchecked")
    public <T extends Entity> @Nullable EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Players get the renderer of their entity type here, while Minecraft picks one by skin
        // model.
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
    }
}
