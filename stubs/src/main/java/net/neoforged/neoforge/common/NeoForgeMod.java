// Stand-in for NeoForge's NeoForgeMod (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The fluid types NeoForge gives the vanilla fluids (what their {@code getFluidType()} returns). */
public final class NeoForgeMod {
  private NeoForgeMod() {}

  public static final Holder<FluidType> EMPTY_TYPE = type("empty", FluidType.Properties.create()
      .descriptionId("block.minecraft.air").density(0).temperature(0).viscosity(0));
  /**
   * This lacks NeoForge's water settings such as extinguishing, boating and sounds.
   */
  public static final Holder<FluidType> WATER_TYPE = type("water", FluidType.Properties.create()
      .descriptionId("block.minecraft.water").canConvertToSource(true));
  public static final Holder<FluidType> LAVA_TYPE = type("lava", FluidType.Properties.create()
      .descriptionId("block.minecraft.lava").lightLevel(15).density(3000).viscosity(6000).temperature(1300));

  private static Holder<FluidType> type(String name, FluidType.Properties props) {
    FluidType t = new FluidType(props);
    return Registry.registerForHolder(NeoForgeRegistries.FLUID_TYPES, ResourceLocation.withDefaultNamespace(name), t);
  }
}
