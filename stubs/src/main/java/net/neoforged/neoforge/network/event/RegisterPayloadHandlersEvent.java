// Stand-in for NeoForge's RegisterPayloadHandlersEvent (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted once on the mod bus; what is registered through it is kept by {@link PayloadRegistrar}. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
  public RegisterPayloadHandlersEvent() {}

  public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version); }
}
