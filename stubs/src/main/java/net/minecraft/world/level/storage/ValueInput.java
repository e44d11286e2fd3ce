// Stand-in for Minecraft's ValueInput: only what TinyMeMod uses; reads from a JSON object.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

/**
 * Reads values from a JSON object, where Minecraft's reads NBT tags; a missing key or a wrong JSON
 * type gives empty or the fallback.
 */
public final class ValueInput {
    private final JsonObject json;

    public ValueInput(JsonObject json) {
        this.json = json;
    }


    private Optional<JsonPrimitive> primitive(String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? Optional.of(value.getAsJsonPrimitive()) : Optional.empty();
    }

    private Optional<Number> whole(String key) {
        return primitive(key).filter(JsonPrimitive::isNumber).map(JsonPrimitive::getAsNumber)
                .filter(number -> number.doubleValue() == Math.rint(number.doubleValue()));
    }

    public Optional<Integer> getInt(String key) {
        return whole(key).filter(n -> n.longValue() == n.intValue()).map(Number::intValue);
    }

    public Optional<Long> getLong(String key) { return whole(key).map(Number::longValue); }
    public Optional<String> getString(String key) { return primitive(key).filter(JsonPrimitive::isString).map(JsonPrimitive::getAsString); }
    public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }
    public float getFloatOr(String key, float fallback) {
        return primitive(key).filter(JsonPrimitive::isNumber).map(JsonPrimitive::getAsFloat).orElse(fallback);
    }
    public double getDoubleOr(String key, double fallback) {
        return primitive(key).filter(JsonPrimitive::isNumber).map(JsonPrimitive::getAsDouble).orElse(fallback);
    }
    public boolean getBooleanOr(String key, boolean fallback) {
        return primitive(key).filter(JsonPrimitive::isBoolean).map(JsonPrimitive::getAsBoolean).orElse(fallback);
    }

    /** Decodes the value with the codec; a missing or undecodable value is empty. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        JsonElement value = json.get(key);
        return value == null ? Optional.empty() : codec.parse(JsonOps.INSTANCE, value).result();
    }

    public Optional<ValueInput> child(String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonObject() ? Optional.of(new ValueInput(value.getAsJsonObject())) : Optional.empty();
    }
}
