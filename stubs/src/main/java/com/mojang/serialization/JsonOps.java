// Stand-in for DataFixerUpper's JsonOps: only what TinyMeMod uses.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // Only a numeric primitive succeeds in this stub, unlike DataFixerUpper's JsonOps, which
        // also reads a boolean primitive as 1 or 0.
        if (input instanceof JsonPrimitive primitive && primitive.isNumber()) {
            return DataResult.success(primitive.getAsNumber());
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isString()) {
            return DataResult.success(primitive.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isBoolean()) {
            return DataResult.success(primitive.getAsBoolean());
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray array) {
            return DataResult.success(array.asList().stream());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> map) {
        JsonObject object = new JsonObject();
        map.forEach((key, value) -> object.add(key.getAsString(), value));
        return object;
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input instanceof JsonObject object) {
            return DataResult.success(object.entrySet().stream()
                    .filter(entry -> !entry.getValue().isJsonNull())
                    .map(entry -> Pair.of(new JsonPrimitive(entry.getKey()), entry.getValue())));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (input instanceof JsonObject object) {
            Map<U, U> map = new LinkedHashMap<>();
            object.entrySet().forEach(entry ->
                    map.put(outOps.createString(entry.getKey()), convertTo(outOps, entry.getValue())));
            return outOps.createMap(map);
        }
        if (input instanceof JsonArray array) {
            return outOps.createList(array.asList().stream().map(element -> convertTo(outOps, element)));
        }
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isString()) {
                return outOps.createString(primitive.getAsString());
            }
            if (primitive.isBoolean()) {
                return outOps.createBoolean(primitive.getAsBoolean());
            }
            // Every number goes to createNumeric unchanged in this stub, unlike DataFixerUpper's
            // JsonOps, which first narrows it to a fixed-width type such as byte, int, long or
            // double.
            return outOps.createNumeric(primitive.getAsNumber());
        }
        return outOps.empty();
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
