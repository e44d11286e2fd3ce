// Stand-in for Minecraft's LocalPlayer: only what TinyMeMod uses; the player the client plays as.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends AbstractClientPlayer {
    /** Host side: the client's own player, playing as the given server player. */
    public LocalPlayer(ClientLevel level, Player shown) {
        super(level, shown);
    }
}
