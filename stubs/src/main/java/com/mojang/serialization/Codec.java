// Stand-in for DataFixerUpper's Codec (the library is not on the classpath here): only what CelesTech calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/** Encodes and decodes values of A through any DynamicOps (JSON, NBT, ...). */
public interface Codec<A> extends Encoder<A>, Decoder<A> {

    Codec<Boolean> BOOL = of(new Encoder<>() {
        public <T> DataResult<T> encode(Boolean a, DynamicOps<T> ops, T p) { return DataResult.success(ops.createBoolean(a)); }
    }, new Decoder<>() {
        public <T> DataResult<Pair<Boolean, T>> decode(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in).map(b -> Pair.of(b, ops.empty())); }
    }, "Bool");
    /**
     * Each number codec below comes from Primitivos.numero, which writes through
     * ops.createNumeric. The library's BYTE, SHORT, INT, LONG, FLOAT and DOUBLE codecs call
     * createByte, createShort, createInt, createLong, createFloat and createDouble instead. A
     * format whose createNumeric picks its own representation can therefore get a different kind
     * of value here than it would from the library.
     */
    Codec<Byte> BYTE = Primitivos.numero("Byte", Number::byteValue);
    Codec<Short> SHORT = Primitivos.numero("Short", Number::shortValue);
    Codec<Integer> INT = Primitivos.numero("Int", Number::intValue);
    Codec<Long> LONG = Primitivos.numero("Long", Number::longValue);
    Codec<Float> FLOAT = Primitivos.numero("Float", Number::floatValue);
    Codec<Double> DOUBLE = Primitivos.numero("Double", Number::doubleValue);
    Codec<String> STRING = of(new Encoder<>() {
        public <T> DataResult<T> encode(String a, DynamicOps<T> ops, T p) { return DataResult.success(ops.createString(a)); }
    }, new Decoder<>() {
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T in) { return ops.getStringValue(in).map(s -> Pair.of(s, ops.empty())); }
    }, "String");
    Codec<IntStream> INT_STREAM = of(new Encoder<>() {
        public <T> DataResult<T> encode(IntStream a, DynamicOps<T> ops, T p) { return DataResult.success(ops.createIntList(a)); }
    }, new Decoder<>() {
        public <T> DataResult<Pair<IntStream, T>> decode(DynamicOps<T> ops, T in) { return ops.getIntStream(in).map(s -> Pair.of(s, ops.empty())); }
    }, "IntStream");
    Codec<LongStream> LONG_STREAM = of(new Encoder<>() {
        public <T> DataResult<T> encode(LongStream a, DynamicOps<T> ops, T p) { return DataResult.success(ops.createLongList(a)); }
    }, new Decoder<>() {
        public <T> DataResult<Pair<LongStream, T>> decode(DynamicOps<T> ops, T in) { return ops.getLongStream(in).map(s -> Pair.of(s, ops.empty())); }
    }, "LongStream");

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) { return of(encoder, decoder, "Codec[" + encoder + " " + decoder + "]"); }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder, String name) {
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
            @Override public String toString() { return name; }
        };
    }

    static <A> Codec<A> unit(A value) { return unit(() -> value); }
    static <A> Codec<A> unit(Supplier<A> value) { return MapCodec.unit(value).codec(); }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> delegate) {
        return new Codec<>() {
            private Codec<A> codec;
            private Codec<A> get() { if (codec == null) codec = delegate.get(); return codec; }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return get().encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return get().decode(ops, input); }
        };
    }

    static <A> Codec<List<A>> list(Codec<A> element) { return list(element, 0, Integer.MAX_VALUE); }

    static <A> Codec<List<A>> list(Codec<A> element, int min, int max) {
        return new Codec<>() {
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                if (input.size() < min || input.size() > max) return DataResult.error(() -> "List size " + input.size() + " outside of [" + min + ":" + max + "]");
                List<T> hechos = new ArrayList<>();
                StringBuilder err = new StringBuilder();
                for (A a : input) element.encodeStart(ops, a).resultOrPartial(m -> Primitivos.anota(err, m)).ifPresent(hechos::add);
                DataResult<T> r = ops.mergeToList(prefix, hechos);
                return err.isEmpty() ? r : DataResult.error(err::toString, r.result().orElse(null));
            }

            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(s -> {
                    List<A> leidos = new ArrayList<>();
                    StringBuilder err = new StringBuilder();
                    s.forEach(t -> element.parse(ops, t).resultOrPartial(m -> Primitivos.anota(err, m)).ifPresent(leidos::add));
                    int n = leidos.size();
                    if (err.isEmpty() && n < min) Primitivos.anota(err, "List too short: " + n + ", expected range [" + min + "-" + max + "]");
                    if (err.isEmpty() && n > max) Primitivos.anota(err, "List too long: " + n + ", expected range [" + min + "-" + max + "]");
                    Pair<List<A>, T> r = Pair.of(Collections.unmodifiableList(leidos), ops.empty());
                    return err.isEmpty() ? DataResult.success(r) : DataResult.error(err::toString, r);
                });
            }
            @Override public String toString() { return "ListCodec[" + element + "]"; }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                RecordBuilder<T> b = ops.mapBuilder();
                input.forEach((k, v) -> {
                    DataResult<T> kt = keyCodec.encodeStart(ops, k);
                    kt.result().ifPresentOrElse(key -> b.add(key, elementCodec.encodeStart(ops, v)), () -> b.withErrorsFrom(kt));
                });
                return b.build(prefix);
            }

            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(s -> {
                    Map<K, V> leidos = new LinkedHashMap<>();
                    StringBuilder err = new StringBuilder();
                    s.forEach(p -> {
                        if (p.getSecond() == null) return;
                        DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                        DataResult<V> v = elementCodec.parse(ops, p.getSecond());
                        k.error().ifPresent(e -> Primitivos.anota(err, e.message()));
                        v.error().ifPresent(e -> Primitivos.anota(err, e.message()));
                        if (k.isSuccess() && v.isSuccess()) leidos.put(k.getOrThrow(), v.getOrThrow());
                    });
                    Pair<Map<K, V>, T> r = Pair.of(Collections.unmodifiableMap(leidos), ops.empty());
                    return err.isEmpty() ? DataResult.success(r) : DataResult.error(err::toString, r);
                });
            }
            @Override public String toString() { return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]"; }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<F, T>> a = first.decode(ops, input);
                if (a.isSuccess()) return a.map(p -> p.mapFirst(Either::left));
                DataResult<Pair<S, T>> b = second.decode(ops, input);
                if (b.isSuccess()) return b.map(p -> p.mapFirst(Either::right));
                // When both branches fail, this stub returns a bare error and drops any partial
                // value either decoder produced. The library instead falls back to the first
                // branch's result or partial, then the second's, before it gives up.
                String m = a.error().get().message() + "; " + b.error().get().message();
                return DataResult.error(() -> "Failed to parse either. " + m);
            }
        };
    }

    static <A> Codec<A> withAlternative(Codec<A> primary, Codec<? extends A> alternative) {
        return either(primary, alternative).xmap(e -> e.map(Function.identity(), Function.identity()), Either::left);
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    default Codec<List<A>> listOf() { return list(this); }
    default Codec<List<A>> listOf(int min, int max) { return list(this, min, max); }
    default Codec<List<A>> sizeLimitedListOf(int max) { return list(this, 0, max); }
    /**
     * Gives back this codec unchanged, since this stub tracks no lifecycle; the library returns a
     * copy that carries a stable lifecycle.
     */
    default Codec<A> stable() { return this; }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(a -> self.encode(a, ops, prefix));
            }
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).<Pair<S, T>>map(s -> Pair.of(s, p.getSecond())));
            }
            @Override public String toString() { return self + "[xmapped]"; }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) { return flatXmap(checker, checker); }

    default Codec<A> orElse(A value) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return self.encode(input, ops, prefix); }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> r = self.decode(ops, input);
                return r.isSuccess() ? r : DataResult.success(Pair.of(value, input));
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T v = input.get(name);
                return v == null ? DataResult.error(() -> "No key " + name + " in " + input) : self.parse(ops, v);
            }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, self.encodeStart(ops, input));
            }
            @Override public String toString() { return "Field[" + name + ": " + self + "]"; }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) { return Primitivos.opcional(this, name, false); }
    default MapCodec<Optional<A>> lenientOptionalFieldOf(String name) { return Primitivos.opcional(this, name, true); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        return lenientOptionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatchMap(typeKey, type, codec).codec();
    }

    @SuppressWarnings("unchecked")
    default <E> MapCodec<E> dispatchMap(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<E> decode(DynamicOps<T> ops, MapLike<T> input) {
                T t = input.get(typeKey);
                if (t == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                return self.parse(ops, t).flatMap(k -> ((MapCodec<E>) codec.apply(k)).decode(ops, input));
            }
            public <T> RecordBuilder<T> encode(E input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                A k = type.apply(input);
                prefix.add(typeKey, self.encodeStart(ops, k));
                return ((MapCodec<E>) codec.apply(k)).encode(input, ops, prefix);
            }
        };
    }

    /** Helpers of this stand-in (not part of the real API's surface the mod sees). */
    final class Primitivos {
        private Primitivos() { }

        static void anota(StringBuilder err, String m) { if (!err.isEmpty()) err.append("; "); err.append(m); }

        static <N extends Number> Codec<N> numero(String nombre, Function<Number, N> desde) {
            return of(new Encoder<N>() {
                public <T> DataResult<T> encode(N a, DynamicOps<T> ops, T p) { return DataResult.success(ops.createNumeric(a)); }
            }, new Decoder<N>() {
                public <T> DataResult<Pair<N, T>> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(n -> Pair.of(desde.apply(n), ops.empty())); }
            }, nombre);
        }

        static <A> MapCodec<Optional<A>> opcional(Codec<A> codec, String name, boolean leniente) {
            return new MapCodec<>() {
                public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                    T v = input.get(name);
                    if (v == null) return DataResult.success(Optional.empty());
                    DataResult<Optional<A>> r = codec.parse(ops, v).map(Optional::of);
                    return leniente && r.isError() ? DataResult.success(Optional.empty()) : r;
                }
                public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                    return input.isPresent() ? prefix.add(name, codec.encodeStart(ops, input.get())) : prefix;
                }
                @Override public String toString() { return "OptionalField[" + name + ": " + codec + "]"; }
            };
        }
    }
}
