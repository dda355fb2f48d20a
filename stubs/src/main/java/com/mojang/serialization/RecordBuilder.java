// Stand-in for DataFixerUpper's RecordBuilder (the library is not on the classpath here): only what CelesTech calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** Gathers the fields of a record being encoded, and their errors. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();
    RecordBuilder<T> add(T key, DataResult<T> value);
    RecordBuilder<T> withErrorsFrom(DataResult<?> result);
    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, DataResult<T> value) { return add(ops().createString(key), value); }
    default RecordBuilder<T> add(String key, T value) { return add(ops().createString(key), DataResult.success(value)); }
    default RecordBuilder<T> add(T key, T value) { return add(key, DataResult.success(value)); }
    default <E> RecordBuilder<T> add(String key, E value, Encoder<E> encoder) { return add(key, encoder.encodeStart(ops(), value)); }

    /**
     * Unlike DataFixerUpper's MapBuilder, this builder keeps no lifecycle: there is no
     * setLifecycle, and build never marks its result with one.
     */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> campos = new LinkedHashMap<>();
        private String errores;

        public MapBuilder(DynamicOps<T> ops) { this.ops = ops; }

        public DynamicOps<T> ops() { return ops; }

        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.resultOrPartial(this::error).ifPresent(v -> campos.put(key, v));
            return this;
        }

        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            result.error().ifPresent(e -> error(e.message()));
            return this;
        }

        private void error(String m) { errores = errores == null ? m : errores + "; " + m; }

        public DataResult<T> build(T prefix) {
            DataResult<T> r = ops.mergeToMap(prefix, campos);
            if (errores == null) return r;
            String m = errores;
            return DataResult.error(() -> m, r.result().orElse(null));
        }
    }
}
