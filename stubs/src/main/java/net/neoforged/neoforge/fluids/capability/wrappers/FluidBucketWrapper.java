// Stand-in for NeoForge's FluidBucketWrapper (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.fluids.capability.wrappers;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/** A bucket as a fluid handler: it holds exactly one bucket of a source fluid, or nothing. */
public class FluidBucketWrapper implements IFluidHandlerItem {
  protected ItemStack container;

  public FluidBucketWrapper(ItemStack container) { this.container = container; }

  @Override public ItemStack getContainer() { return container; }

  /** The source fluid whose bucket this item is, or EMPTY. */
  public FluidStack getFluid() {
    if (container.is(Items.BUCKET)) return FluidStack.EMPTY;
    for (Fluid f : BuiltInRegistries.FLUID) {
      if (f != Fluids.EMPTY && f.isSource(f.defaultFluidState()) && f.getBucket() == container.getItem()) return new FluidStack(f, FluidType.BUCKET_VOLUME);
    }
    return FluidStack.EMPTY;
  }

  @Override public int getTanks() { return 1; }
  @Override public FluidStack getFluidInTank(int tank) { return getFluid(); }
  @Override public int getTankCapacity(int tank) { return FluidType.BUCKET_VOLUME; }
  @Override public boolean isFluidValid(int tank, FluidStack stack) { return true; }

  @Override public int fill(FluidStack resource, FluidAction action) {
    if (container.getCount() != 1 || !container.is(Items.BUCKET) || resource.getAmount() < FluidType.BUCKET_VOLUME) return 0;
    ItemStack full = new ItemStack(resource.getFluid().getBucket());
    if (full.isEmpty() || !FluidStack.isSameFluid(new FluidBucketWrapper(full).getFluid(), resource)) return 0;
    if (action.execute()) container = full;
    return FluidType.BUCKET_VOLUME;
  }

  @Override public FluidStack drain(FluidStack resource, FluidAction action) {
    FluidStack here = getFluid();
    if (resource.getAmount() < FluidType.BUCKET_VOLUME || !FluidStack.isSameFluidSameComponents(here, resource)) return FluidStack.EMPTY;
    return drain(resource.getAmount(), action);
  }

  @Override public FluidStack drain(int maxDrain, FluidAction action) {
    if (container.getCount() != 1 || maxDrain < FluidType.BUCKET_VOLUME) return FluidStack.EMPTY;
    FluidStack here = getFluid();
    if (here.isEmpty()) return FluidStack.EMPTY;
    if (action.execute()) container = new ItemStack(Items.BUCKET);
    return here;
  }
}
