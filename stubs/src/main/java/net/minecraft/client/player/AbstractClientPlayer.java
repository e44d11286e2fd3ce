// Stand-in for Minecraft's AbstractClientPlayer: only what TinyMeMod uses; a player as the client shows it.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    /** Host side: the client's copy of a player on the server, with its name and UUID. */
    protected AbstractClientPlayer(ClientLevel level, Player shown) {
        super(level, shown.getPlainTextName());
        setUUID(shown.getUUID());
    }

    /** No skin server answers in the host, so each player wears the default skin for their UUID. */
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(getUUID());
    }
}
