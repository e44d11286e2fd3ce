// Stand-in for Minecraft's DefaultPlayerSkin: only what TinyMeMod uses; the built-in skins, one picked by UUID.
package net.minecraft.client.resources;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import java.util.List;
import java.util.UUID;

public final class DefaultPlayerSkin {
    /**
     * Only wide-arm skins are listed here; the game's list also holds a slim-arm form of each.
     */
    private static final List<PlayerSkin> SKINS = List.of("steve", "alex", "ari", "efe", "kai", "makena", "noor", "sunny", "zuri")
            .stream().map(name -> new PlayerSkin(new ClientAsset.ResourceTexture(
                    Identifier.withDefaultNamespace("entity/player/wide/" + name)))).toList();

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin getDefaultSkin() { return SKINS.getFirst(); }

    public static PlayerSkin get(UUID uuid) { return SKINS.get(Math.floorMod(uuid.hashCode(), SKINS.size())); }
}
