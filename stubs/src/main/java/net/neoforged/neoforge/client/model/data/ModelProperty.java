// Stand-in for NeoForge's ModelProperty (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client.model.data;

import java.util.function.Predicate;

/** A key of {@link ModelData}; identity is the key. */
public class ModelProperty<T> implements Predicate<T> {
  private final Predicate<T> predicate;

  public ModelProperty() { this(t -> true); }
  public ModelProperty(Predicate<T> predicate) { this.predicate = predicate; }

  @Override public boolean test(T value) { return predicate.test(value); }
}
