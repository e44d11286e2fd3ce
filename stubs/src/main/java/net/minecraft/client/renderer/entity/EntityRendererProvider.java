// Stand-in for Minecraft's EntityRendererProvider: only what TinyMeMod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        /** The host draws no models: a baked layer is a part without cubes. */
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return new ModelPart();
        }
    }
}
