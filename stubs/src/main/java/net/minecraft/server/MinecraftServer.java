// Stand-in for Minecraft's MinecraftServer: only what TinyMeMod uses; an overworld and a nether over a game folder.
package net.minecraft.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class MinecraftServer {
    private final Path gameDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands;
    private int tickCount;

    /** Makes the levels over the game folder's world and reads the game time and the entities saved there. */
    public MinecraftServer(Path gameDirectory, long seed) {
        this.gameDirectory = gameDirectory;
        DimensionDataStorage storage = new DimensionDataStorage(gameDirectory.resolve("world").resolve("data"));
        // Only an overworld and a nether are made here; the game's server also makes the End.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new DimensionType(true), seed, -64, 64,
                Blocks.GRASS_BLOCK, Biomes.PLAINS, storage));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, new DimensionType(false), seed, 0, 32,
                Blocks.NETHERRACK, Biomes.NETHER_WASTES, storage));
        commands = new Commands();
        try {
            if (Files.exists(levelDataFile())) {
                long time = JsonParser.parseString(Files.readString(levelDataFile())).getAsJsonObject().get("Time").getAsLong();
                levels.values().forEach(level -> level.setGameTime(time));
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        for (ServerLevel level : levels.values()) {
            Path file = entityFile(level);
            if (!Files.exists(file)) continue;
            try {
                for (JsonElement saved : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                    level.loadEntity(saved.getAsJsonObject());
                }
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
    }

    private Path entityFile(ServerLevel level) {
        return gameDirectory.resolve("world").resolve("entities")
                .resolve(level.dimension().identifier().getPath() + ".json");
    }

    /** The world's saved game time, as level.dat keeps it. */
    private Path levelDataFile() {
        // The time is kept in a JSON file here; the game keeps it in level.dat as NBT.
        return gameDirectory.resolve("world").resolve("level.json");
    }

    public Path getServerDirectory() { return gameDirectory; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public @Nullable ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Collection<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }

    /** One server tick: each level ticks its entities, then the end-of-level and end-of-server events fire. */
    public void tickServer() {
        // Only end-of-tick events fire here; on the game's server, Fabric also fires start-of-tick
        // events for the server and for each level.
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Saves every level's entities, the game time and the dirty saved data, then reports the server stopped. */
    public void stop() {
        // SERVER_STOPPING never fires here; in the game it fires before the server saves, with
        // SERVER_STOPPED after.
        try {
            for (ServerLevel level : levels.values()) {
                JsonArray saved = new JsonArray();
                level.saveEntities().forEach(saved::add);
                Files.createDirectories(entityFile(level).getParent());
                Files.writeString(entityFile(level), new GsonBuilder().setPrettyPrinting().create().toJson(saved));
            }
            JsonObject levelData = new JsonObject();
            levelData.addProperty("Time", overworld().getGameTime());
            Files.writeString(levelDataFile(), levelData.toString());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        overworld().getDataStorage().saveAndJoin();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
