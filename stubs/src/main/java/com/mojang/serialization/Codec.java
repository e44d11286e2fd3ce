// Stand-in for DataFixerUpper's Codec: only what TinyMeMod uses.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(value -> Pair.of(value, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }
    };
    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);
    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Boolean, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input).map(value -> Pair.of(value, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }
    };
    /** Decodes any value into a Dynamic; encodes a Dynamic by converting it to the target ops. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.<Dynamic<?>, T>of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Dynamic<?> value) {
            return DataResult.success(value.convert(ops).getValue());
        }
    };

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(value -> DataResult.success(to.apply(value)), from);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        Codec<A> codec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return codec.decode(ops, input).flatMap(pair -> to.apply(pair.getFirst())
                        .map(value -> Pair.<S, T>of(value, pair.getSecond())));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return codec.encodeStart(ops, from.apply(value));
            }
        };
    }

    /** A list codec; any element that fails to decode or encode fails the whole list. */
    default Codec<List<A>> listOf() {
        Codec<A> codec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(elements -> {
                    List<A> values = new ArrayList<>();
                    for (T element : elements.toList()) {
                        DataResult<A> value = codec.parse(ops, element);
                        if (value.isError()) {
                            return DataResult.error(() -> value.error().orElseThrow().message());
                        }
                        values.add(value.getOrThrow());
                    }
                    return DataResult.success(Pair.of(values, ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> values) {
                List<T> elements = new ArrayList<>();
                for (A value : values) {
                    DataResult<T> element = codec.encodeStart(ops, value);
                    if (element.isError()) {
                        return element;
                    }
                    elements.add(element.getOrThrow());
                }
                return DataResult.success(ops.createList(elements.stream()));
            }
        };
    }

    /** A required field of a map. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input);
                }
                return codec.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> prefix) {
                return codec.encodeStart(ops, value).map(encoded -> {
                    prefix.put(name, encoded);
                    return prefix;
                });
            }
        };
    }

    /** A field that may be absent; a present value that does not decode is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.success(Optional.empty());
                }
                return codec.parse(ops, value).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops,
                                                         Map<String, T> prefix) {
                if (value.isEmpty()) {
                    return DataResult.success(prefix);
                }
                return codec.encodeStart(ops, value.get()).map(encoded -> {
                    prefix.put(name, encoded);
                    return prefix;
                });
            }
        };
    }

    /** A field that reads as {@code defaultValue} when absent and is not written when equal to it. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return optional.decode(ops, input).map(value -> value.orElse(defaultValue));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> prefix) {
                Optional<A> written = Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value);
                return optional.encode(written, ops, prefix);
            }
        };
    }

    /** Decodes with {@code codec}, or else with {@code alternative} converted; always encodes with {@code codec}. */
    static <A, B> Codec<A> withAlternative(Codec<A> codec, Codec<B> alternative, Function<B, A> converter) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> primary = codec.decode(ops, input);
                if (primary.isSuccess()) {
                    return primary;
                }
                DataResult<Pair<A, T>> fallback = alternative.decode(ops, input)
                        .map(pair -> Pair.of(converter.apply(pair.getFirst()), pair.getSecond()));
                if (fallback.isSuccess()) {
                    return fallback;
                }
                return DataResult.error(() -> primary.error().orElseThrow().message()
                        + "; alternative: " + fallback.error().orElseThrow().message());
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return codec.encodeStart(ops, value);
            }
        };
    }

    private static <A extends Number> Codec<A> number(Function<Number, A> fromNumber) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(value -> Pair.of(fromNumber.apply(value), ops.empty()));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                // This stub writes every number through createNumeric, whereas DataFixerUpper's
                // INT, LONG and DOUBLE call createInt, createLong and createDouble, so an ops that
                // keeps number types apart gets a generic number here.
                return DataResult.success(ops.createNumeric(value));
            }
        };
    }
}
