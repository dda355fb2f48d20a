// Stand-in for NeoForge's RegisterCapabilitiesEvent (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;

/**
 * Posted once on the mod bus; the providers it is given are kept by the capability objects, which
 * {@code Level.getCapability}, {@code ItemStack.getCapability} and {@code Entity.getCapability} ask
 * (see {@link BlockCapability#getCapability}, {@link ItemCapability#getCapability},
 * {@link EntityCapability#getCapability}).
 */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
  /** Starts with NeoForge's own providers: the vanilla buckets are fluid containers. */
  public RegisterCapabilitiesEvent() {
    // NeoForge registers these from its own listener; in this stub every new event starts with
    // them.
    registerItem(Capabilities.FluidHandler.ITEM, (stack, ctx) -> new FluidBucketWrapper(stack), Items.BUCKET, Items.WATER_BUCKET, Items.LAVA_BUCKET);
  }

  public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
    if (blocks.length == 0) throw new IllegalArgumentException("Must register at least one block");
    for (Block b : blocks) capability.addProvider(b, provider);
  }

  public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> blockEntityType,
      ICapabilityProvider<? super BE, C, T> provider) {
    capability.addProvider(blockEntityType, provider);
  }

  public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider, ItemLike... items) {
    if (items.length == 0) throw new IllegalArgumentException("Must register at least one item");
    for (ItemLike i : items) capability.addProvider(i.asItem(), provider);
  }

  public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> capability, EntityType<E> entityType,
      ICapabilityProvider<? super E, C, T> provider) {
    @SuppressWarnings("unchecked") var p = (ICapabilityProvider<? super Entity, C, T>) (ICapabilityProvider<?, C, T>) provider;
    capability.addProvider(entityType, p);
  }

  public boolean isBlockRegistered(BlockCapability<?, ?> capability, Block block) {
    synchronized (capability.providers) { return capability.providers.containsKey(block); }
  }

  public boolean isItemRegistered(ItemCapability<?, ?> capability, net.minecraft.world.item.Item item) {
    synchronized (capability.providers) { return capability.providers.containsKey(item); }
  }
}
