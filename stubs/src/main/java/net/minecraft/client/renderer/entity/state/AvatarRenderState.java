// Stand-in for Minecraft's AvatarRenderState: only what TinyMeMod uses.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public PlayerSkin skin = DefaultPlayerSkin.getDefaultSkin();
}
