// Stand-in for NeoForge's RegisterEvent (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted once per registry on the mod bus; listeners put their entries into that registry. */
public class RegisterEvent extends Event implements IModBusEvent {
  private final ResourceKey<? extends Registry<?>> registryKey;
  private final Registry<?> registry;

  public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
    this.registryKey = registryKey;
    this.registry = registry;
  }

  public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }
  public Registry<?> getRegistry() { return registry; }

  @SuppressWarnings("unchecked")
  public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
    return key.equals(registryKey) ? (Registry<T>) registry : null;
  }

  /** Registers the value when this event is for {@code key}; returns it (or null when not). */
  @SuppressWarnings("unchecked")
  public <T> T register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
    // Hands the value (or null for another registry) back for DeferredRegister to bind; NeoForge's
    // method returns nothing.
    if (!key.equals(registryKey)) return null;
    T value = valueSupplier.get();
    Registry.register((Registry<T>) registry, name, value);
    return value;
  }
}
