/*
 * Chooses the skin the client draws on a companion: the owner's own skin when that player is
 * loaded in the client level, otherwise a default. With no owner UUID it uses the plain default
 * skin, and with an owner who is not found, the default skin derived from that UUID.
 */
package talnetor.tinymemod.client;

import talnetor.tinymemod.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Resolves the companion's owner-mirrored skin for the client renderer.
 */
public final class CompanionSkin {

    private CompanionSkin() {
    }

    public static PlayerSkin resolve(CompanionEntity entity) {
        EntityReference<LivingEntity> ownerRef = entity.getOwnerReference();
        UUID ownerUuid = ownerRef != null ? ownerRef.getUUID() : null;
        if (ownerUuid == null) {
            return DefaultPlayerSkin.getDefaultSkin();
        }

        Minecraft client = Minecraft.getInstance();
        // Without a client level there are no candidates, so the UUID-based default is used.
        if (client.level == null) {
            return resolve(ownerUuid, List.of());
        }

        List<OwnerSkinCandidate> candidates = new ArrayList<>();
        for (AbstractClientPlayer player : client.level.players()) {
            if (player != null) {
                candidates.add(new OwnerSkinCandidate(player.getUUID(), player.getSkin()));
            }
        }
        return resolve(ownerUuid, candidates);
    }

    private static PlayerSkin resolve(UUID ownerUuid, Iterable<OwnerSkinCandidate> candidates) {
        if (ownerUuid == null) {
            return DefaultPlayerSkin.getDefaultSkin();
        }

        // The first loaded player with the owner's UUID and a non-null skin wins.
        for (OwnerSkinCandidate candidate : candidates) {
            if (candidate != null && ownerUuid.equals(candidate.uuid())
                    && candidate.skin() != null) {
                return candidate.skin();
            }
        }

        return DefaultPlayerSkin.get(ownerUuid);
    }

    private record OwnerSkinCandidate(UUID uuid, PlayerSkin skin) {
    }
}
