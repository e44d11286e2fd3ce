// Stand-in for Minecraft's ModelPart: only what TinyMeMod uses; the host draws no models, so a part holds no cubes.
package net.minecraft.client.model.geom;

public final class ModelPart {
}
