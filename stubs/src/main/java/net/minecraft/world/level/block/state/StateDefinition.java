// Stand-in for Minecraft's StateDefinition (the game cannot be had here): builds every combination of the properties once.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<S> states;

    /**
     * The defaultState argument goes unused in this stub, while the game's StateDefinition passes
     * it into the codec it builds for its states.
     */
    protected StateDefinition(Function<O, S> defaultState, O owner, Factory<O, S> factory, Map<String, Property<?>> properties) {
        this.owner = owner;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        List<Map<Property<?>, Comparable<?>>> combinaciones = new ArrayList<>();
        combinaciones.add(new LinkedHashMap<>());
        for (Property<?> p : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> nuevas = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combinaciones) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    nuevas.add(m);
                }
            }
            combinaciones = nuevas;
        }
        Map<Map<Property<?>, Comparable<?>>, S> todos = new HashMap<>();
        List<S> lista = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> c : combinaciones) {
            S s = factory.create(owner, c);
            todos.put(c, s);
            lista.add(s);
        }
        for (S s : lista) s.enlazar(todos);
        this.states = List.copyOf(lista);
    }

    public List<S> getPossibleStates() { return states; }

    public S any() { return states.get(0); }

    public O getOwner() { return owner; }

    public Collection<Property<?>> getProperties() { return properties.values(); }

    public Property<?> getProperty(String name) { return properties.get(name); }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only a repeated name is refused here. The game's Builder also throws
                // IllegalArgumentException for a name outside lowercase letters, digits and
                // underscores, or for a property with fewer than two possible values.
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException(owner + " has a duplicate property: " + p.getName());
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Function<O, S> defaultState, Factory<O, S> factory) {
            return new StateDefinition<>(defaultState, owner, factory, properties);
        }
    }
}
