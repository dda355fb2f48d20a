// Stand-in for Minecraft's StringRepresentable (the game cannot be had here): only what CelesTech calls.
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Something with a stable name for saves and data files (enum constants, mostly). */
public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get());
    }

    /** Reads and writes an enum by its serialized name. */
    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Map<String, E> porNombre;

        public EnumCodec(E[] values) {
            porNombre = Arrays.stream(values).collect(Collectors.toMap(StringRepresentable::getSerializedName, Function.identity(), (a, b) -> a, java.util.LinkedHashMap::new));
        }

        public E byName(String name) { return porNombre.get(name); }
        public E byName(String name, E fallback) { return porNombre.getOrDefault(name, fallback); }

        /**
         * Names only here; Minecraft's codec uses ordinal ids instead when the ops compress maps.
         */
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) { return DataResult.success(ops.createString(input.getSerializedName())); }

        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(s -> {
                E e = porNombre.get(s);
                return e != null ? DataResult.success(Pair.of(e, ops.empty())) : DataResult.error(() -> "Unknown element name:" + s);
            });
        }
    }
}
