// Stand-in for NeoForge's ModelData (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client.model.data;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** Extra values a block gives its model, by {@link ModelProperty}. */
public final class ModelData {
  public static final ModelData EMPTY = builder().build();

  private final Map<ModelProperty<?>, Object> properties;

  private ModelData(Map<ModelProperty<?>, Object> properties) { this.properties = properties; }

  public static Builder builder() { return new Builder(); }

  public Set<ModelProperty<?>> getProperties() { return properties.keySet(); }
  public boolean has(ModelProperty<?> property) { return properties.containsKey(property); }

  @SuppressWarnings("unchecked")
  public <T> T get(ModelProperty<T> property) { return (T) properties.get(property); }

  public Builder derive() {
    Builder b = new Builder();
    b.properties.putAll(properties);
    return b;
  }

  public static final class Builder {
    private final Map<ModelProperty<?>, Object> properties = new IdentityHashMap<>();

    private Builder() {}

    public <T> Builder with(ModelProperty<T> property, T value) {
      // An invalid value throws IllegalArgumentException in this stub, while NeoForge checks it
      // with Guava's checkState and so throws IllegalStateException.
      if (!property.test(value)) throw new IllegalArgumentException("Value " + value + " is not valid for property " + property);
      properties.put(property, value);
      return this;
    }

    public ModelData build() { return new ModelData(Map.copyOf(properties)); }
  }
}
