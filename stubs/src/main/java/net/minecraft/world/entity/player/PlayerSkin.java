// Stand-in for Minecraft's PlayerSkin: only what TinyMeMod uses; the body texture.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body) {
}
