// Stand-in for AE2's AECapabilities (AE2 cannot be had here): only what CelesTech calls.
package appeng.api;

import appeng.api.implementations.blockentities.ICraftingMachine;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class AECapabilities {
  public static final BlockCapability<ICraftingMachine, Direction> CRAFTING_MACHINE =
      BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("ae2", "crafting_machine"), ICraftingMachine.class);

  private AECapabilities() {}
}
