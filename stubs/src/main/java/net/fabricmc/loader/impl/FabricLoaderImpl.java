// Stand-in for Fabric Loader's loader: reads fabric.mod.json from the class path and calls the entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private Path gameDir = Path.of(".").toAbsolutePath().normalize();

    private FabricLoaderImpl() {
    }

    @Override public Path getConfigDir() { return gameDir.resolve("config"); }

    /**
     * Loads every mod on the class path into the game folder: the main entrypoints, then, with a client, the client
     * ones. The mixins that the mods' configs list were applied by the Mixin agent before any game class loaded.
     */
    public void load(Path gameDirectory, boolean client) {
        gameDir = gameDirectory.toAbsolutePath().normalize();
        // Only fabric.mod.json files on the system class path are read, with no mods folder
        // scanned and no dependencies checked, unlike Fabric Loader.
        List<JsonObject> mods = modDescriptions();
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "main")) instantiate(name, ModInitializer.class).onInitialize();
        }
        if (!client) return;
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "client")) instantiate(name, ClientModInitializer.class).onInitializeClient();
        }
    }

    private static List<JsonObject> modDescriptions() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : new LinkedHashSet<>(Collections.list(ClassLoader.getSystemResources("fabric.mod.json")))) {
                try (InputStream input = url.openStream()) {
                    JsonObject mod = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    if (mods.stream().noneMatch(known -> known.get("id").equals(mod.get("id")))) mods.add(mod);
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return mods;
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> names = new ArrayList<>();
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        if (entrypoints == null || !entrypoints.has(kind)) return names;
        for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
            // The adapter key is ignored and each value must name a class with a no-argument
            // constructor, whereas Fabric Loader's default adapter also accepts Class::member
            // references.
            names.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
        }
        return names;
    }

    private static <T> T instantiate(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot create entrypoint " + className, error);
        }
    }
}
