// Stand-in for NeoForge's Capabilities (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;

/** NeoForge's own capabilities: energy, fluids and items, for blocks, items and entities. */
public final class Capabilities {
  private Capabilities() {}

  private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("neoforge", path); }

  public static final class EnergyStorage {
    private EnergyStorage() {}
    public static final BlockCapability<IEnergyStorage, Direction> BLOCK = BlockCapability.createSided(id("energy"), IEnergyStorage.class);
    public static final EntityCapability<IEnergyStorage, Direction> ENTITY = EntityCapability.createSided(id("energy"), IEnergyStorage.class);
    public static final ItemCapability<IEnergyStorage, Void> ITEM = ItemCapability.createVoid(id("energy"), IEnergyStorage.class);
  }

  public static final class FluidHandler {
    private FluidHandler() {}
    public static final BlockCapability<IFluidHandler, Direction> BLOCK = BlockCapability.createSided(id("fluid_handler"), IFluidHandler.class);
    public static final EntityCapability<IFluidHandler, Direction> ENTITY = EntityCapability.createSided(id("fluid_handler"), IFluidHandler.class);
    public static final ItemCapability<IFluidHandlerItem, Void> ITEM = ItemCapability.createVoid(id("fluid_handler"), IFluidHandlerItem.class);
  }

  public static final class ItemHandler {
    private ItemHandler() {}
    public static final BlockCapability<IItemHandler, Direction> BLOCK = BlockCapability.createSided(id("item_handler"), IItemHandler.class);
    public static final EntityCapability<IItemHandler, Void> ENTITY = EntityCapability.createVoid(id("item_handler"), IItemHandler.class);
    public static final EntityCapability<IItemHandler, Direction> ENTITY_AUTOMATION = EntityCapability.createSided(id("item_handler_automation"), IItemHandler.class);
    public static final ItemCapability<IItemHandler, Void> ITEM = ItemCapability.createVoid(id("item_handler"), IItemHandler.class);
  }
}
