// Stand-in for DataFixerUpper's DynamicOps (the library is not on the classpath here): only what CelesTech calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** How one format (JSON, NBT, ...) builds and reads values; codecs go through it. */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    T createString(String value);
    T createList(Stream<T> input);
    T createMap(Stream<Pair<T, T>> entries);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);
    <U> U convertTo(DynamicOps<U> outOps, T input);

    default T emptyMap() { return createMap(Stream.empty()); }
    default T emptyList() { return createList(Stream.empty()); }

    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    default T createMap(Map<T, T> map) { return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))); }

    default T createIntList(IntStream input) { return createList(input.mapToObj(this::createInt)); }
    default T createLongList(LongStream input) { return createList(input.mapToObj(this::createLong)); }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> l = s.toList();
            int[] a = new int[l.size()];
            for (int i = 0; i < a.length; i++) {
                DataResult<Number> n = getNumberValue(l.get(i));
                if (n.isError()) return DataResult.error(() -> "Some elements are not ints: " + input);
                a[i] = n.getOrThrow().intValue();
            }
            return DataResult.success(IntStream.of(a));
        });
    }

    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> l = s.toList();
            long[] a = new long[l.size()];
            for (int i = 0; i < a.length; i++) {
                DataResult<Number> n = getNumberValue(l.get(i));
                if (n.isError()) return DataResult.error(() -> "Some elements are not longs: " + input);
                a[i] = n.getOrThrow().longValue();
            }
            return DataResult.success(LongStream.of(a));
        });
    }

    default DataResult<MapLike<T>> getMap(T input) { return getMapValues(input).map(s -> MapLike.forEntries(this, s)); }

    /**
     * This body, and those of the single-entry mergeToMap and of remove, stand in for methods that
     * the library leaves abstract for each format to implement.
     */
    default DataResult<T> mergeToList(T list, T value) { return mergeToList(list, List.of(value)); }

    /**
     * A prefix equal to empty() starts a new list; otherwise the values are appended after the
     * prefix's elements, read through getStream. The library's default instead folds the values in
     * one at a time through the single-value mergeToList.
     */
    default DataResult<T> mergeToList(T list, List<T> values) {
        if (list.equals(empty())) return DataResult.success(createList(values.stream()));
        return getStream(list).map(s -> createList(Stream.concat(s, values.stream())));
    }

    default DataResult<T> mergeToMap(T map, T key, T value) { return mergeToMap(map, Map.of(key, value)); }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        if (map.equals(empty())) return DataResult.success(createMap(values));
        return getMapValues(map).map(s -> {
            Map<T, T> todo = new LinkedHashMap<>();
            s.forEach(p -> todo.put(p.getFirst(), p.getSecond()));
            todo.putAll(values);
            return createMap(todo);
        });
    }

    default T remove(T input, String key) {
        return getMapValues(input).map(s -> createMap(s.filter(p -> !getStringValue(p.getFirst()).result().map(key::equals).orElse(false))))
                .result().orElse(input);
    }

    default RecordBuilder<T> mapBuilder() { return new RecordBuilder.MapBuilder<>(this); }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElseGet(Stream::empty).map(e -> convertTo(outOps, e)));
    }

    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElseGet(Stream::empty)
                .map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
    }
}
