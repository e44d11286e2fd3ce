// Stand-in for Minecraft's ModelLayerLocation: only what TinyMeMod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public record ModelLayerLocation(Identifier model, String layer) {
}
