// Stand-in for DataFixerUpper's MapCodec: only what TinyMeMod uses.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Reads and writes fields of a map (object) value; the map is handed around keyed by field name. */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Writes the fields of {@code input} into {@code prefix} and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix);

    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> mapCodec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input)
                        .flatMap(entries -> toFields(ops, entries.toList()))
                        .flatMap(fields -> mapCodec.decode(ops, fields))
                        .map(value -> Pair.of(value, input));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return mapCodec.encode(value, ops, new LinkedHashMap<>()).map(fields -> {
                    Map<T, T> map = new LinkedHashMap<>();
                    fields.forEach((key, field) -> map.put(ops.createString(key), field));
                    return ops.createMap(map);
                });
            }
        };
    }

    /**
     * Unlike DataFixerUpper, whose map codecs read a MapLike keyed by the ops' own values and look
     * fields up by name, this stub turns each key into a string first and fails the whole decode
     * at the first non-string key.
     */
    private static <T> DataResult<Map<String, T>> toFields(DynamicOps<T> ops, List<Pair<T, T>> entries) {
        Map<String, T> fields = new LinkedHashMap<>();
        for (Pair<T, T> entry : entries) {
            DataResult<String> key = ops.getStringValue(entry.getFirst());
            if (key.isError()) {
                return DataResult.error(() -> "Bad map key: " + key.error().orElseThrow().message());
            }
            fields.put(key.getOrThrow(), entry.getSecond());
        }
        return DataResult.success(fields);
    }
}
