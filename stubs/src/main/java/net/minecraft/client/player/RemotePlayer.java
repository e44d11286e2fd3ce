// Stand-in for Minecraft's RemotePlayer: only what TinyMeMod uses; another player that the client shows.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class RemotePlayer extends AbstractClientPlayer {
    /** Host side: the client's copy of another player on the server. */
    public RemotePlayer(ClientLevel level, Player shown) {
        super(level, shown);
    }
}
