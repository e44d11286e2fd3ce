// Stand-in for DataFixerUpper's RecordCodecBuilder: only what TinyMeMod uses.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function10;
import com.mojang.datafixers.util.Function5;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * One field of a record: how to read it from the record and which map codec stores it.
 * {@code group(...).apply(...)} joins the fields into a builder for the whole record.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return record.codec.codec();
    }

    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields,
                                                      Function<List<Object>, O> constructor) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                List<Object> values = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                for (RecordCodecBuilder<O, ?> field : fields) {
                    DataResult<?> value = field.codec.decode(ops, input);
                    if (value.isError()) {
                        errors.add(value.error().orElseThrow().message());
                    } else {
                        values.add(value.getOrThrow());
                    }
                }
                if (!errors.isEmpty()) {
                    return DataResult.error(() -> String.join("; ", errors));
                }
                return DataResult.success(constructor.apply(values));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> prefix) {
                List<String> errors = new ArrayList<>();
                for (RecordCodecBuilder<O, ?> field : fields) {
                    DataResult<Map<String, T>> written = encodeField(field, value, ops, prefix);
                    written.error().ifPresent(error -> errors.add(error.message()));
                }
                if (!errors.isEmpty()) {
                    return DataResult.error(() -> String.join("; ", errors));
                }
                return DataResult.success(prefix);
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    private static <O, F, T> DataResult<Map<String, T>> encodeField(RecordCodecBuilder<O, F> field, O value,
                                                                   DynamicOps<T> ops, Map<String, T> prefix) {
        return field.codec.encode(field.getter.apply(value), ops, prefix);
    }

    /**
     * Only groups of two, five or ten fields exist in this stub, unlike DataFixerUpper, whose
     * Instance offers a group for each count from one to sixteen fields.
     */
    public static final class Instance<O> {
        private Instance() {
        }

        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(List.of(f1, f2));
        }

        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(
                RecordCodecBuilder<O, F1> f1,
                RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4,
                RecordCodecBuilder<O, F5> f5) {
            return new P5<>(List.of(f1, f2, f3, f4, f5));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10>
                P10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> group(
                RecordCodecBuilder<O, F1> f1,
                RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4,
                RecordCodecBuilder<O, F5> f5,
                RecordCodecBuilder<O, F6> f6,
                RecordCodecBuilder<O, F7> f7,
                RecordCodecBuilder<O, F8> f8,
                RecordCodecBuilder<O, F9> f9,
                RecordCodecBuilder<O, F10> f10) {
            return new P10<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10));
        }
    }

    public static final class P2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P2(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        /**
         * The instance argument is ignored in this stub, whereas DataFixerUpper's apply uses it to
         * combine the fields.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> function) {
            return build(fields, values -> function.apply((F1) values.get(0), (F2) values.get(1)));
        }
    }

    public static final class P5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P5(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(
                Instance<O> instance,
                Function5<F1, F2, F3, F4, F5, O> function) {
            return build(fields, values -> function.apply(
                    (F1) values.get(0),
                    (F2) values.get(1),
                    (F3) values.get(2),
                    (F4) values.get(3),
                    (F5) values.get(4)));
        }
    }

    public static final class P10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P10(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(
                Instance<O> instance,
                Function10<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, O> function) {
            return build(fields, values -> function.apply(
                    (F1) values.get(0),
                    (F2) values.get(1),
                    (F3) values.get(2),
                    (F4) values.get(3),
                    (F5) values.get(4),
                    (F6) values.get(5),
                    (F7) values.get(6),
                    (F8) values.get(7),
                    (F9) values.get(8),
                    (F10) values.get(9)));
        }
    }
}
