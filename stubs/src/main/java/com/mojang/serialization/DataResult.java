// Stand-in for DataFixerUpper's DataResult (the library is not on the classpath here): only what CelesTech calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** A value, or an error message with perhaps a partial value. */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(R value) { return new Success<>(value); }
    static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message, Optional.empty()); }
    static <R> DataResult<R> error(Supplier<String> message, R partial) { return new Error<>(message, Optional.ofNullable(partial)); }

    Optional<R> result();
    Optional<Error<R>> error();
    Optional<R> resultOrPartial(Consumer<String> onError);
    default Optional<R> resultOrPartial() { return resultOrPartial(m -> { }); }
    <T> DataResult<T> map(Function<? super R, ? extends T> f);
    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f);
    DataResult<R> mapError(UnaryOperator<String> f);
    DataResult<R> promotePartial(Consumer<String> onError);
    DataResult<R> setPartial(R partial);
    <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E;
    <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E;
    boolean isSuccess();

    default R getOrThrow() { return getOrThrow(IllegalStateException::new); }
    default R getPartialOrThrow() { return getPartialOrThrow(IllegalStateException::new); }
    default boolean isError() { return !isSuccess(); }
    default DataResult<R> ifSuccess(Consumer<? super R> c) { result().ifPresent(c); return this; }
    default DataResult<R> ifError(Consumer<? super Error<R>> c) { error().ifPresent(c); return this; }
    /**
     * Partial values are thrown away here: when either side is an error, the result carries only
     * the joined message. The library still applies the function to both sides' partial or
     * successful values and keeps that as the error's partial result.
     */
    default <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> f, DataResult<R2> second) {
        if (this instanceof Success<R> a && second instanceof Success<R2> b) return success(f.apply(a.value, b.value));
        Optional<String> m1 = error().map(Error::message), m2 = second.error().map(Error::message);
        String m = m1.isPresent() && m2.isPresent() ? m1.get() + "; " + m2.get() : m1.orElseGet(m2::get);
        return error(() -> m);
    }

    record Success<R>(R value) implements DataResult<R> {
        public Optional<R> result() { return Optional.of(value); }
        public Optional<Error<R>> error() { return Optional.empty(); }
        public Optional<R> resultOrPartial(Consumer<String> onError) { return Optional.of(value); }
        public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return new Success<>(f.apply(value)); }
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) { return f.apply(value); }
        public DataResult<R> mapError(UnaryOperator<String> f) { return this; }
        public DataResult<R> promotePartial(Consumer<String> onError) { return this; }
        public DataResult<R> setPartial(R partial) { return this; }
        public <E extends Throwable> R getOrThrow(Function<String, E> exception) { return value; }
        public <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) { return value; }
        public boolean isSuccess() { return true; }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }
        public Optional<R> result() { return Optional.empty(); }
        public Optional<Error<R>> error() { return Optional.of(this); }
        public Optional<R> resultOrPartial(Consumer<String> onError) { onError.accept(message()); return partialValue; }
        public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return new Error<>(messageSupplier, partialValue.map(f)); }
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            DataResult<T> next = f.apply(partialValue.get());
            if (next instanceof Error<T> e) return new Error<>(() -> message() + "; " + e.message(), e.partialValue);
            return new Error<>(messageSupplier, next.result());
        }
        public DataResult<R> mapError(UnaryOperator<String> f) { return new Error<>(() -> f.apply(message()), partialValue); }
        public DataResult<R> promotePartial(Consumer<String> onError) {
            onError.accept(message());
            return partialValue.<DataResult<R>>map(Success::new).orElse(this);
        }
        public DataResult<R> setPartial(R partial) { return new Error<>(messageSupplier, Optional.ofNullable(partial)); }
        public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E { throw exception.apply(message()); }
        public <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E {
            if (partialValue.isPresent()) return partialValue.get();
            throw exception.apply(message());
        }
        public boolean isSuccess() { return false; }
        @Override public String toString() { return "DataResult.Error['" + message() + "'" + partialValue.map(p -> ": " + p).orElse("") + "]"; }
    }
}
