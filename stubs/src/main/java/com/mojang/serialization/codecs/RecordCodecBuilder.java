// Stand-in for DataFixerUpper's RecordCodecBuilder: only what TinyMeMod uses.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function10;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function9;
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

    public static final class Instance<O> {
        private Instance() {
        }

        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) {
            return new P1<>(List.of(f1));
        }

        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(List.of(f1, f2));
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(
                RecordCodecBuilder<O, F1> f1,
                RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3) {
            return new P3<>(List.of(f1, f2, f3));
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(
                RecordCodecBuilder<O, F1> f1,
                RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4) {
            return new P4<>(List.of(f1, f2, f3, f4));
        }

        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(
                RecordCodecBuilder<O, F1> f1,
                RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4,
                RecordCodecBuilder<O, F5> f5) {
            return new P5<>(List.of(f1, f2, f3, f4, f5));
        }

        public <F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(
                RecordCodecBuilder<O, F1> f1,
                RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4,
                RecordCodecBuilder<O, F5> f5,
                RecordCodecBuilder<O, F6> f6) {
            return new P6<>(List.of(f1, f2, f3, f4, f5, f6));
        }

        public <F1, F2, F3, F4, F5, F6, F7> P7<O, F1, F2, F3, F4, F5, F6, F7> group(
                RecordCodecBuilder<O, F1> f1,
                RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4,
                RecordCodecBuilder<O, F5> f5,
                RecordCodecBuilder<O, F6> f6,
                RecordCodecBuilder<O, F7> f7) {
            return new P7<>(List.of(f1, f2, f3, f4, f5, f6, f7));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8> P8<O, F1, F2, F3, F4, F5, F6, F7, F8> group(
                RecordCodecBuilder<O, F1> f1,
                RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4,
                RecordCodecBuilder<O, F5> f5,
                RecordCodecBuilder<O, F6> f6,
                RecordCodecBuilder<O, F7> f7,
                RecordCodecBuilder<O, F8> f8) {
            return new P8<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9> P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> group(
                RecordCodecBuilder<O, F1> f1,
                RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4,
                RecordCodecBuilder<O, F5> f5,
                RecordCodecBuilder<O, F6> f6,
                RecordCodecBuilder<O, F7> f7,
                RecordCodecBuilder<O, F8> f8,
                RecordCodecBuilder<O, F9> f9) {
            return new P9<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9));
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

    public static final class P1<O, F1> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P1(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<F1, O> function) {
            return build(fields, values -> function.apply((F1) values.get(0)));
        }
    }

    public static final class P2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P2(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> function) {
            return build(fields, values -> function.apply((F1) values.get(0), (F2) values.get(1)));
        }
    }

    public static final class P3<O, F1, F2, F3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P3(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> function) {
            return build(fields, values -> function.apply(
                    (F1) values.get(0),
                    (F2) values.get(1),
                    (F3) values.get(2)));
        }
    }

    public static final class P4<O, F1, F2, F3, F4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P4(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> function) {
            return build(fields, values -> function.apply(
                    (F1) values.get(0),
                    (F2) values.get(1),
                    (F3) values.get(2),
                    (F4) values.get(3)));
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

    public static final class P6<O, F1, F2, F3, F4, F5, F6> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P6(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(
                Instance<O> instance,
                Function6<F1, F2, F3, F4, F5, F6, O> function) {
            return build(fields, values -> function.apply(
                    (F1) values.get(0),
                    (F2) values.get(1),
                    (F3) values.get(2),
                    (F4) values.get(3),
                    (F5) values.get(4),
                    (F6) values.get(5)));
        }
    }

    public static final class P7<O, F1, F2, F3, F4, F5, F6, F7> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P7(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(
                Instance<O> instance,
                Function7<F1, F2, F3, F4, F5, F6, F7, O> function) {
            return build(fields, values -> function.apply(
                    (F1) values.get(0),
                    (F2) values.get(1),
                    (F3) values.get(2),
                    (F4) values.get(3),
                    (F5) values.get(4),
                    (F6) values.get(5),
                    (F7) values.get(6)));
        }
    }

    public static final class P8<O, F1, F2, F3, F4, F5, F6, F7, F8> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P8(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(
                Instance<O> instance,
                Function8<F1, F2, F3, F4, F5, F6, F7, F8, O> function) {
            return build(fields, values -> function.apply(
                    (F1) values.get(0),
                    (F2) values.get(1),
                    (F3) values.get(2),
                    (F4) values.get(3),
                    (F5) values.get(4),
                    (F6) values.get(5),
                    (F7) values.get(6),
                    (F8) values.get(7)));
        }
    }

    public static final class P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P9(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(
                Instance<O> instance,
                Function9<F1, F2, F3, F4, F5, F6, F7, F8, F9, O> function) {
            return build(fields, values -> function.apply(
                    (F1) values.get(0),
                    (F2) values.get(1),
                    (F3) values.get(2),
                    (F4) values.get(3),
                    (F5) values.get(4),
                    (F6) values.get(5),
                    (F7) values.get(6),
                    (F8) values.get(7),
                    (F9) values.get(8)));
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
