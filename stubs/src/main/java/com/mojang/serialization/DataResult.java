// Stand-in for DataFixerUpper's DataResult: only what TinyMeMod uses.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final boolean success;
    private final R value;
    private final Supplier<String> message;

    private DataResult(boolean success, R value, Supplier<String> message) {
        this.success = success;
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(true, value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(false, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isError() {
        return !success;
    }

    public Optional<R> result() {
        return success ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return success ? Optional.empty() : Optional.of(new Error<>(message.get()));
    }

    public R getOrThrow() {
        if (!success) {
            throw new IllegalStateException(message.get());
        }
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        // An error maps to a new error with the same message. DataFixerUpper would also map a
        // partial result carried by the error, which this stub never holds.
        return success ? success(function.apply(value)) : error(message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        return success ? function.apply(value) : error(message);
    }

    @Override
    public String toString() {
        return success ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']";
    }

    public static final class Error<R> {
        private final String message;

        private Error(String message) {
            this.message = message;
        }

        public String message() {
            return message;
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message + "']";
        }
    }
}
