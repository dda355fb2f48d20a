// Stand-in for Minecraft's ExtraCodecs (the game cannot be had here): only what CelesTech calls.
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import java.util.function.Function;

public final class ExtraCodecs {
    private ExtraCodecs() { }

    public static final Codec<Integer> NON_NEGATIVE_INT = intRangeWithMessage(0, Integer.MAX_VALUE, v -> "Value must be non-negative: " + v);
    public static final Codec<Integer> POSITIVE_INT = intRangeWithMessage(1, Integer.MAX_VALUE, v -> "Value must be positive: " + v);
    public static final Codec<Float> POSITIVE_FLOAT = Codec.FLOAT.validate(v -> v > 0f ? DataResult.success(v) : DataResult.error(() -> "Value must be positive: " + v));
    public static final Codec<String> NON_EMPTY_STRING = Codec.STRING.validate(s -> s.isEmpty() ? DataResult.error(() -> "Expected non-empty string") : DataResult.success(s));

    private static Codec<Integer> intRangeWithMessage(int min, int max, Function<Integer, String> error) {
        return Codec.INT.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> error.apply(v)));
    }

    public static Codec<Integer> intRange(int min, int max) { return Codec.intRange(min, max); }

    /** An empty map reads as Optional.empty() and Optional.empty() writes as an empty map. */
    public static <A> Codec<Optional<A>> optionalEmptyMap(Codec<A> codec) {
        return new Codec<>() {
            public <T> DataResult<Pair<Optional<A>, T>> decode(DynamicOps<T> ops, T input) {
                if (ops.getMap(input).result().map(m -> m.entries().findAny().isEmpty()).orElse(false)) return DataResult.success(Pair.of(Optional.empty(), input));
                return codec.decode(ops, input).map(p -> p.mapFirst(Optional::of));
            }
            public <T> DataResult<T> encode(Optional<A> input, DynamicOps<T> ops, T prefix) {
                return input.isEmpty() ? DataResult.success(ops.emptyMap()) : codec.encode(input.get(), ops, prefix);
            }
        };
    }
}
