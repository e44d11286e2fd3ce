// Stand-in for Minecraft's ServerLevel: only what TinyMeMod uses; ticks its entities, loads and unloads chunks.
package net.minecraft.server.level;

import com.google.gson.JsonObject;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final PoiManager poiManager = new PoiManager();
    private final List<GameEventListener> listeners = new ArrayList<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final Map<Long, List<JsonObject>> storedEntities = new HashMap<>();
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, long seed, int minY,
            int floorTop, Block floor, Holder<Biome> biome, DimensionDataStorage dataStorage) {
        super(dimension, type, seed, minY, floorTop, floor, biome);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override public boolean isClientSide() { return false; }
    @Override public long getGameTime() { return gameTime; }
    /** Host side: the game time read back from the saved world. */
    public void setGameTime(long time) { gameTime = time; }
    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public PoiManager getPoiManager() { return poiManager; }
    public long getOverworldClockTime() { return server.overworld().getGameTime() + 1000L; }

    /** How dark the sky is, from 0 at noon to 11 at midnight. */
    public int getSkyDarken() {
        // The value steps through fixed amounts here; the game derives it smoothly from the sun's
        // angle and raises it in rain and thunder.
        long time = Math.floorMod(getOverworldClockTime(), 24_000L);
        return time < 12_000L ? 0 : time < 13_000L ? 4 : time < 23_000L ? 11 : 4;
    }

    @Override
    public List<ServerPlayer> players() {
        return entities.values().stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    public List<GameEventListener> gameEventListeners() { return listeners; }

    public boolean addFreshEntity(Entity entity) {
        if (entity.level() != this || entities.containsKey(entity.getUUID()) || entity.isRemoved()) return false;
        ChunkPos chunk = new ChunkPos(SectionPos.blockToSectionCoord(entity.getBlockX()), SectionPos.blockToSectionCoord(entity.getBlockZ()));
        if (!hasChunk(chunk.x(), chunk.z())) return false;
        entities.put(entity.getUUID(), entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    @Override
    public void entityRemoved(Entity entity) {
        if (entities.remove(entity.getUUID(), entity)) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    public @Nullable Entity getEntityInAnyDimension(UUID uuid) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity found = level.getEntity(uuid);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * This stub sends nothing and returns count; the game sends the particles to nearby players
     * and returns how many players got them.
     */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return count;
    }

    @Override
    public void gameEvent(@Nullable Entity source, Holder<GameEvent> event, Vec3 position) {
        for (GameEventListener listener : List.copyOf(listeners)) {
            listener.getListenerSource().getPosition(this).ifPresent(at -> {
                if (at.distanceToSqr(position) <= (double) listener.getListenerRadius() * listener.getListenerRadius()) {
                    listener.handleGameEvent(this, event, GameEvent.Context.of(source), position);
                }
            });
        }
    }

    /** One tick of this level: time, then every entity. */
    public void tick() {
        gameTime++;
        for (Entity entity : List.copyOf(entities.values())) {
            if (!entity.isRemoved() && entity.level() == this) entity.tick();
        }
    }

    public boolean hasChunk(int x, int z) {
        return !unloadedChunks.contains(new ChunkPos(x, z).toLong());
    }

    /** Host side: saves the entities standing in the chunk and unloads it, as when no player keeps it loaded. */
    public void unloadChunk(int x, int z) {
        ChunkPos chunk = new ChunkPos(x, z);
        List<JsonObject> saved = storedEntities.computeIfAbsent(chunk.toLong(), ignored -> new ArrayList<>());
        for (Entity entity : List.copyOf(entities.values())) {
            if (!(entity instanceof ServerPlayer) && SectionPos.blockToSectionCoord(entity.getBlockX()) == x
                    && SectionPos.blockToSectionCoord(entity.getBlockZ()) == z) {
                saved.add(entity.save());
                entity.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            }
        }
        unloadedChunks.add(chunk.toLong());
    }

    public LevelChunk getChunk(int x, int z) {
        unloadedChunks.remove(new ChunkPos(x, z).toLong());
        return new LevelChunk(new ChunkPos(x, z));
    }

    /** Loads the entities saved in the chunks around the given one. */
    public void waitForEntities(ChunkPos center, int radius) {
        for (int x = center.x() - radius; x <= center.x() + radius; x++) {
            for (int z = center.z() - radius; z <= center.z() + radius; z++) {
                if (!hasChunk(x, z)) continue;
                List<JsonObject> saved = storedEntities.remove(new ChunkPos(x, z).toLong());
                if (saved != null) saved.forEach(this::loadEntity);
            }
        }
    }

    /** Host side: recreates a saved entity in this level. */
    public @Nullable Entity loadEntity(JsonObject json) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(json.get("id").getAsString()));
        Entity entity = type == null ? null : type.create(this, EntitySpawnReason.LOAD);
        if (entity == null) return null;
        entity.load(new ValueInput(json));
        return addFreshEntity(entity) ? entity : null;
    }

    /** Host side: the saved form of every entity, loaded or stored in an unloaded chunk. */
    public List<JsonObject> saveEntities() {
        List<JsonObject> saved = new ArrayList<>();
        storedEntities.values().forEach(saved::addAll);
        for (Entity entity : entities.values()) {
            if (!(entity instanceof ServerPlayer)) saved.add(entity.save());
        }
        return saved;
    }
}
