// Stand-in for DataFixerUpper's DelegatingOps (the library is not on the classpath here): only what CelesTech calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** DynamicOps that pass every call on to another one. */
public abstract class DelegatingOps<T> implements DynamicOps<T> {
    protected final DynamicOps<T> delegate;

    protected DelegatingOps(DynamicOps<T> delegate) { this.delegate = delegate; }

    public T empty() { return delegate.empty(); }
    public T emptyMap() { return delegate.emptyMap(); }
    public T emptyList() { return delegate.emptyList(); }
    public T createNumeric(Number v) { return delegate.createNumeric(v); }
    public T createByte(byte v) { return delegate.createByte(v); }
    public T createShort(short v) { return delegate.createShort(v); }
    public T createInt(int v) { return delegate.createInt(v); }
    public T createLong(long v) { return delegate.createLong(v); }
    public T createFloat(float v) { return delegate.createFloat(v); }
    public T createDouble(double v) { return delegate.createDouble(v); }
    public T createBoolean(boolean v) { return delegate.createBoolean(v); }
    public T createString(String v) { return delegate.createString(v); }
    public T createList(Stream<T> input) { return delegate.createList(input); }
    public T createMap(Stream<Pair<T, T>> entries) { return delegate.createMap(entries); }
    public T createMap(Map<T, T> map) { return delegate.createMap(map); }
    public T createIntList(IntStream input) { return delegate.createIntList(input); }
    public T createLongList(LongStream input) { return delegate.createLongList(input); }
    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    public DataResult<IntStream> getIntStream(T input) { return delegate.getIntStream(input); }
    public DataResult<LongStream> getLongStream(T input) { return delegate.getLongStream(input); }
    public DataResult<Stream<Pair<T, T>>> getMapValues(T input) { return delegate.getMapValues(input); }
    public DataResult<MapLike<T>> getMap(T input) { return delegate.getMap(input); }
    public DataResult<T> mergeToList(T list, T value) { return delegate.mergeToList(list, value); }
    public DataResult<T> mergeToList(T list, List<T> values) { return delegate.mergeToList(list, values); }
    public DataResult<T> mergeToMap(T map, T key, T value) { return delegate.mergeToMap(map, key, value); }
    public DataResult<T> mergeToMap(T map, Map<T, T> values) { return delegate.mergeToMap(map, values); }
    public T remove(T input, String key) { return delegate.remove(input, key); }
    public RecordBuilder<T> mapBuilder() { return new RecordBuilder.MapBuilder<>(this); }
    public <U> U convertTo(DynamicOps<U> outOps, T input) { return delegate.convertTo(outOps, input); }
}
