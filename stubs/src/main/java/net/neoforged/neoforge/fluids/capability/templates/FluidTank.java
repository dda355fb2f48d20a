// Stand-in for NeoForge's FluidTank (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.fluids.capability.templates;

import java.util.function.Predicate;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.IFluidTank;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** One tank of one fluid with a capacity and a test of which fluids it takes. */
public class FluidTank implements IFluidHandler, IFluidTank {
  protected Predicate<FluidStack> validator;
  protected FluidStack fluid = FluidStack.EMPTY;
  protected int capacity;

  public FluidTank(int capacity) { this(capacity, e -> true); }

  public FluidTank(int capacity, Predicate<FluidStack> validator) {
    this.capacity = capacity;
    this.validator = validator;
  }

  public FluidTank setCapacity(int capacity) { this.capacity = capacity; return this; }
  public FluidTank setValidator(Predicate<FluidStack> validator) { if (validator != null) this.validator = validator; return this; }

  @Override public boolean isFluidValid(FluidStack stack) { return validator.test(stack); }
  @Override public int getCapacity() { return capacity; }
  @Override public FluidStack getFluid() { return fluid; }
  @Override public int getFluidAmount() { return fluid.getAmount(); }

  /** Reads the stack that {@link #writeToNBT} put under "Fluid" (nothing there: empty). */
  public FluidTank readFromNBT(HolderLookup.Provider lookup, CompoundTag nbt) {
    fluid = FluidStack.parseOptional(lookup, nbt.getCompound("Fluid"));
    return this;
  }

  public CompoundTag writeToNBT(HolderLookup.Provider lookup, CompoundTag nbt) {
    if (!fluid.isEmpty()) nbt.put("Fluid", fluid.save(lookup));
    return nbt;
  }

  @Override public int getTanks() { return 1; }
  @Override public FluidStack getFluidInTank(int tank) { return getFluid(); }
  @Override public int getTankCapacity(int tank) { return getCapacity(); }
  @Override public boolean isFluidValid(int tank, FluidStack stack) { return isFluidValid(stack); }

  @Override public int fill(FluidStack resource, FluidAction action) {
    if (resource.isEmpty() || !isFluidValid(resource)) return 0;
    if (!fluid.isEmpty() && !FluidStack.isSameFluidSameComponents(fluid, resource)) return 0;
    int in = Math.min(capacity - fluid.getAmount(), resource.getAmount());
    if (in <= 0) return 0;
    if (action.execute()) {
      if (fluid.isEmpty()) fluid = resource.copyWithAmount(in);
      else fluid.grow(in);
      onContentsChanged();
    }
    return in;
  }

  @Override public FluidStack drain(FluidStack resource, FluidAction action) {
    if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(resource, fluid)) return FluidStack.EMPTY;
    return drain(resource.getAmount(), action);
  }

  @Override public FluidStack drain(int maxDrain, FluidAction action) {
    int out = Math.min(fluid.getAmount(), maxDrain);
    if (out <= 0) return FluidStack.EMPTY;
    FluidStack drained = fluid.copyWithAmount(out);
    if (action.execute()) {
      fluid.shrink(out);
      if (fluid.getAmount() <= 0) fluid = FluidStack.EMPTY;
      onContentsChanged();
    }
    return drained;
  }

  protected void onContentsChanged() {}

  public void setFluid(FluidStack stack) { this.fluid = stack; }
  public boolean isEmpty() { return fluid.isEmpty(); }
  public int getSpace() { return Math.max(0, capacity - fluid.getAmount()); }
}
