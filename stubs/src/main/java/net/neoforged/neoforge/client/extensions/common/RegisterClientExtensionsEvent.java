// Stand-in for NeoForge's RegisterClientExtensionsEvent (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

/** Posted once on the mod bus (client); what it is given is kept by {@link ClientExtensionsManager}. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
  public RegisterClientExtensionsEvent() {}

  public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... types) {
    for (FluidType t : types) ClientExtensionsManager.register(t, extensions);
  }

  public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
    for (ItemLike i : items) ClientExtensionsManager.register(i.asItem(), extensions);
  }
}
