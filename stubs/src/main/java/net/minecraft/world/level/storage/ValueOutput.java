// Stand-in for Minecraft's ValueOutput: only what TinyMeMod uses; writes into a JSON object.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

/**
 * Writes values into a JSON object, where Minecraft's writes NBT tags; child nests a new object
 * under its key.
 */
public final class ValueOutput {
    private final JsonObject json;

    public ValueOutput(JsonObject json) {
        this.json = json;
    }

    public void putInt(String key, int value) { json.addProperty(key, value); }
    public void putLong(String key, long value) { json.addProperty(key, value); }
    public void putFloat(String key, float value) { json.addProperty(key, value); }
    public void putDouble(String key, double value) { json.addProperty(key, value); }
    public void putString(String key, String value) { json.addProperty(key, value); }
    public void putBoolean(String key, boolean value) { json.addProperty(key, value); }

    public <T> void store(String key, Codec<T> codec, T value) {
        JsonElement encoded = codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow();
        json.add(key, encoded);
    }

    public ValueOutput child(String key) {
        JsonObject child = new JsonObject();
        json.add(key, child);
        return new ValueOutput(child);
    }
}
