// Stand-in for NeoForge's ClientExtensionsManager (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

/** The client extensions registered through {@link RegisterClientExtensionsEvent}, plus water and lava's. */
public final class ClientExtensionsManager {
  private static final Map<FluidType, IClientFluidTypeExtensions> FLUID_TYPES = new IdentityHashMap<>();
  private static final Map<Item, IClientItemExtensions> ITEMS = new IdentityHashMap<>();

  static {
    FLUID_TYPES.put(NeoForgeMod.WATER_TYPE.value(), new IClientFluidTypeExtensions() {
      @Override public int getTintColor() { return 0xFF3F76E4; }
      @Override public ResourceLocation getStillTexture() { return ResourceLocation.withDefaultNamespace("block/water_still"); }
      @Override public ResourceLocation getFlowingTexture() { return ResourceLocation.withDefaultNamespace("block/water_flow"); }
    });
    FLUID_TYPES.put(NeoForgeMod.LAVA_TYPE.value(), new IClientFluidTypeExtensions() {
      @Override public ResourceLocation getStillTexture() { return ResourceLocation.withDefaultNamespace("block/lava_still"); }
      @Override public ResourceLocation getFlowingTexture() { return ResourceLocation.withDefaultNamespace("block/lava_flow"); }
    });
  }

  private ClientExtensionsManager() {}

  /**
   * This stub replaces an earlier entry for the same target and accepts null without complaint,
   * while NeoForge throws on a null target or extension and on a second registration for one
   * target.
   */
  static synchronized void register(FluidType type, IClientFluidTypeExtensions ext) { FLUID_TYPES.put(type, ext); }
  static synchronized void register(Item item, IClientItemExtensions ext) { ITEMS.put(item, ext); }

  public static synchronized IClientFluidTypeExtensions fluidType(FluidType type) {
    return FLUID_TYPES.getOrDefault(type, IClientFluidTypeExtensions.DEFAULT);
  }

  public static synchronized IClientItemExtensions item(Item item) {
    return ITEMS.getOrDefault(item, IClientItemExtensions.DEFAULT);
  }
}
