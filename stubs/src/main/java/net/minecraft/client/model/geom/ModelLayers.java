// Stand-in for Minecraft's ModelLayers: only what TinyMeMod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = new ModelLayerLocation(Identifier.withDefaultNamespace("player"), "main");

    private ModelLayers() {
    }
}
