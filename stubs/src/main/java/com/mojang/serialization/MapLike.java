// Stand-in for DataFixerUpper's MapLike (the library is not on the classpath here): only what CelesTech calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/** A read view of a map value of some DynamicOps, keyed by strings. */
public interface MapLike<T> {
    T get(String key);
    Stream<Pair<T, T>> entries();

    static <T> MapLike<T> forEntries(DynamicOps<T> ops, Stream<Pair<T, T>> entries) {
        Map<String, T> porClave = new LinkedHashMap<>();
        Map<T, T> todo = new LinkedHashMap<>();
        entries.forEach(p -> {
            if (p.getSecond() == null) return;
            todo.put(p.getFirst(), p.getSecond());
            ops.getStringValue(p.getFirst()).result().ifPresent(k -> porClave.put(k, p.getSecond()));
        });
        return new MapLike<>() {
            public T get(String key) { return porClave.get(key); }
            public Stream<Pair<T, T>> entries() { return todo.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())); }
            @Override public String toString() { return "MapLike[" + todo + "]"; }
        };
    }
}
