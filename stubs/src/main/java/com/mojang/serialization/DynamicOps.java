// Stand-in for DataFixerUpper's DynamicOps: only what TinyMeMod uses.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createBoolean(boolean value);

    DataResult<Boolean> getBooleanValue(T input);

    T createList(Stream<T> values);

    DataResult<Stream<T>> getStream(T input);

    T createMap(Map<T, T> map);

    /** Entries of a map value; entries whose value is empty are left out. */
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    <U> U convertTo(DynamicOps<U> outOps, T input);
}
