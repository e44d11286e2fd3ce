// Stand-in for Minecraft's DimensionDataStorage: only what TinyMeMod uses; saved data as JSON files in the game folder.
package net.minecraft.world.level.storage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    private Path file(SavedDataType<?> type) {
        return folder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json");
    }

    /** The loaded data of this type: read from its file through the codec, or new when there is no file. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        SavedData cached = cache.get(type);
        if (cached != null) return (T) cached;
        T data;
        Path file = file(type);
        // Decodes the file as it stands; Minecraft first runs stored data through the type's data
        // fixer.
        if (Files.exists(file)) {
            try {
                JsonElement json = JsonParser.parseString(Files.readString(file));
                data = type.codec().parse(JsonOps.INSTANCE, json).getOrThrow();
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        } else {
            data = type.constructor().get();
        }
        cache.put(type, data);
        return data;
    }

    /** Writes every dirty data file. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (!data.isDirty()) return;
            JsonElement json = (JsonElement) ((SavedDataType) type).codec().encodeStart(JsonOps.INSTANCE, data).getOrThrow();
            try {
                Files.createDirectories(file(type).getParent());
                // Pretty-printed JSON from the type's codec; Minecraft writes each saved data as a
                // gzip-compressed NBT file.
                Files.writeString(file(type), new GsonBuilder().setPrettyPrinting().create().toJson(json));
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            data.setDirty(false);
        });
    }
}
