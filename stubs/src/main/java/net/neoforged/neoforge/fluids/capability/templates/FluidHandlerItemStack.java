// Stand-in for NeoForge's FluidHandlerItemStack (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.fluids.capability.templates;

import java.util.function.Supplier;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/** A one-tank fluid handler that keeps its fluid in a data component of the item stack. */
public class FluidHandlerItemStack implements IFluidHandlerItem {
  protected final Supplier<DataComponentType<SimpleFluidContent>> componentType;
  protected ItemStack container;
  protected int capacity;

  public FluidHandlerItemStack(Supplier<DataComponentType<SimpleFluidContent>> componentType, ItemStack container, int capacity) {
    this.componentType = componentType;
    this.container = container;
    this.capacity = capacity;
  }

  @Override public ItemStack getContainer() { return container; }

  public FluidStack getFluid() { return container.getOrDefault(componentType.get(), SimpleFluidContent.EMPTY).copy(); }

  protected void setFluid(FluidStack fluid) { container.set(componentType.get(), SimpleFluidContent.copyOf(fluid)); }

  @Override public int getTanks() { return 1; }
  @Override public FluidStack getFluidInTank(int tank) { return getFluid(); }
  @Override public int getTankCapacity(int tank) { return capacity; }
  @Override public boolean isFluidValid(int tank, FluidStack stack) { return true; }

  @Override public int fill(FluidStack resource, FluidAction action) {
    if (container.getCount() != 1 || resource.isEmpty() || !canFillFluidType(resource)) return 0;
    FluidStack here = getFluid();
    if (!here.isEmpty() && !FluidStack.isSameFluidSameComponents(here, resource)) return 0;
    int in = Math.min(capacity - here.getAmount(), resource.getAmount());
    if (in <= 0) return 0;
    if (action.execute()) setFluid(resource.copyWithAmount(here.getAmount() + in));
    return in;
  }

  @Override public FluidStack drain(FluidStack resource, FluidAction action) {
    if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(resource, getFluid())) return FluidStack.EMPTY;
    return drain(resource.getAmount(), action);
  }

  @Override public FluidStack drain(int maxDrain, FluidAction action) {
    if (container.getCount() != 1 || maxDrain <= 0) return FluidStack.EMPTY;
    FluidStack here = getFluid();
    if (here.isEmpty() || !canDrainFluidType(here)) return FluidStack.EMPTY;
    int out = Math.min(here.getAmount(), maxDrain);
    if (action.execute()) {
      if (out == here.getAmount()) setContainerToEmpty();
      else setFluid(here.copyWithAmount(here.getAmount() - out));
    }
    return here.copyWithAmount(out);
  }

  public boolean canFillFluidType(FluidStack fluid) { return true; }
  public boolean canDrainFluidType(FluidStack fluid) { return true; }

  protected void setContainerToEmpty() { container.remove(componentType.get()); }
}
