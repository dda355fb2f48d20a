// Stand-in for NeoForge's ICapabilityProvider (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
  T getCapability(O object, C context);
}
