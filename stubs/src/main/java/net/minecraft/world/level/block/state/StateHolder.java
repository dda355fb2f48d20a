// Stand-in for Minecraft's StateHolder (the game cannot be had here): a state is one combination of its owner's property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    /** Every state of the same owner, by its values; filled in by StateDefinition. */
    private Map<Map<Property<?>, Comparable<?>>, S> todos;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    void enlazar(Map<Map<Property<?>, Comparable<?>>, S> todos) { this.todos = todos; }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        return v == null ? Optional.empty() : Optional.of(property.getValueClass().cast(v));
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        Comparable<?> actual = values.get(property);
        if (actual == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        return con(property, value);
    }

    public <T extends Comparable<T>, V extends T> S trySetValue(Property<T> property, V value) {
        return values.containsKey(property) ? con(property, value) : self();
    }

    public <T extends Comparable<T>> S cycle(Property<T> property) {
        T actual = getValue(property);
        Iterator<T> it = property.getPossibleValues().iterator();
        T primero = null;
        while (it.hasNext()) {
            T v = it.next();
            if (primero == null) primero = v;
            if (v.equals(actual)) return con(property, it.hasNext() ? it.next() : primero);
        }
        return con(property, primero);
    }

    private S con(Property<?> property, Comparable<?> value) {
        if (value.equals(values.get(property))) return self();
        Map<Property<?>, Comparable<?>> clave = new LinkedHashMap<>(values);
        clave.put(property, value);
        S s = todos.get(clave);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        return s;
    }

    @SuppressWarnings("unchecked")
    private S self() { return (S) this; }

    @Override
    public String toString() {
        String s = String.valueOf(owner);
        if (values.isEmpty()) return s;
        return s + values.entrySet().stream().map(e -> nombre(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String nombre(Property p, Comparable v) { return p.getName() + "=" + p.getName(v); }
}
