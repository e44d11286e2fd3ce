// Stand-in for Minecraft's Registry: only what TinyMeMod uses; a map from identifiers to values.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // Only the identifier is checked here; Minecraft also rejects a value registered twice.
        if (registry.byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id);
        }
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    public T getValue(Identifier id) {
        return byId.get(id);
    }
}
