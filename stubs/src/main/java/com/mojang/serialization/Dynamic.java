// Stand-in for DataFixerUpper's Dynamic: only what TinyMeMod uses.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Objects;
import java.util.stream.Stream;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public T getValue() {
        return value;
    }

    public DataResult<Stream<Dynamic<T>>> asStreamOpt() {
        return ops.getStream(value).map(values -> values.map(element -> new Dynamic<>(ops, element)));
    }

    public <A> DataResult<Pair<A, T>> decode(Codec<A> codec) {
        return codec.decode(ops, value);
    }

    @SuppressWarnings("unchecked")
    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        if (outOps.equals(ops)) {
            return (Dynamic<U>) this;
        }
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Dynamic<?> dynamic && ops.equals(dynamic.ops) && value.equals(dynamic.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ops, value);
    }

    @Override
    public String toString() {
        return ops + " " + value;
    }
}
