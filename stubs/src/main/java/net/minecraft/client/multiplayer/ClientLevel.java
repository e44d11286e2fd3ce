// Stand-in for Minecraft's ClientLevel: only what TinyMeMod uses; in one process it shows a server level's entities.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ClientLevel extends Level {
    private final ServerLevel shown;
    private final Map<UUID, AbstractClientPlayer> clientPlayers = new HashMap<>();

    /** Host side: the client's view of the server level; its blocks and entities are the server level's. */
    public ClientLevel(ServerLevel shown) {
        super(shown.dimension(), shown.dimensionType(), 0L, shown.getMinY(), shown.getMinY(), Blocks.AIR,
                shown.getBiome(BlockPos.ZERO));
        this.shown = shown;
    }

    /** Host side: the server level shown. */
    public ServerLevel shown() { return shown; }

    @Override public boolean isClientSide() { return true; }
    @Override public long getGameTime() { return shown.getGameTime(); }
    @Override public @Nullable MinecraftServer getServer() { return null; }
    @Override public BlockState getBlockState(BlockPos pos) { return shown.getBlockState(pos); }
    @Override public @Nullable Entity getEntity(int id) { return shown.getEntity(id); }

    public Iterable<Entity> entitiesForRendering() { return shown.getAllEntities(); }

    /** The server level's players, each as the client shows it. */
    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> result = new ArrayList<>();
        for (ServerPlayer player : shown.players()) {
            result.add(clientPlayers.computeIfAbsent(player.getUUID(), uuid -> new RemotePlayer(this, player)));
        }
        return result;
    }

    /** Host side: the client's own player stands for the server player it plays as. */
    public void addLocalPlayer(AbstractClientPlayer player) {
        clientPlayers.put(player.getUUID(), player);
    }
}
