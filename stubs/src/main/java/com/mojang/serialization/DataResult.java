/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A final class holding two optionals, where the library's DataResult is a sealed interface with
 * Success and Error records; no lifecycle is tracked here at all.
 */
public final class DataResult<R> {
    /** A failed result: its message and the partial value, if any. */
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }

    private final Optional<R> result;
    private final Optional<Error<R>> error;

    private DataResult(Optional<R> result, Optional<Error<R>> error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(Optional.of(result), Optional.empty());
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(Optional.empty(), Optional.of(new Error<>(message, Optional.empty())));
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(Optional.empty(), Optional.of(new Error<>(message, Optional.ofNullable(partial))));
    }

    public Optional<R> result() {
        return result;
    }

    public Optional<Error<R>> error() {
        return error;
    }

    public boolean isSuccess() {
        return error.isEmpty();
    }

    public boolean isError() {
        return error.isPresent();
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error.isPresent()) throw exception.apply(error.get().message());
        return result.get();
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (error.isPresent()) {
            Error<R> e = error.get();
            return new DataResult<>(Optional.empty(), Optional.of(new Error<>(e.messageSupplier(), e.partialValue().map(function))));
        }
        return success(function.apply(result.get()));
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        if (error.isPresent()) {
            Error<R> e = error.get();
            if (e.partialValue().isPresent()) {
                DataResult<T> next = function.apply(e.partialValue().get());
                Supplier<String> msg = next.error.isPresent()
                        ? () -> e.message() + "; " + next.error.get().message() : e.messageSupplier();
                Optional<T> partial = next.result.isPresent() ? next.result : next.error.flatMap(Error::partialValue);
                return new DataResult<>(Optional.empty(), Optional.of(new Error<>(msg, partial)));
            }
            return (DataResult<T>) this;
        }
        return function.apply(result.get());
    }

    @Override
    public String toString() {
        return error.isPresent() ? "DataResult.Error['" + error.get().message() + "']" : "DataResult.Success[" + result.get() + "]";
    }
}
