// Stand-in for NeoForge's IFluidHandler (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
  enum FluidAction {
    EXECUTE, SIMULATE;
    public boolean execute() { return this == EXECUTE; }
    public boolean simulate() { return this == SIMULATE; }
  }

  int getTanks();
  FluidStack getFluidInTank(int tank);
  int getTankCapacity(int tank);
  boolean isFluidValid(int tank, FluidStack stack);
  /** Returns the mB that went in (or would). */
  int fill(FluidStack resource, FluidAction action);
  /** Drains this fluid (matching components), up to its amount. */
  FluidStack drain(FluidStack resource, FluidAction action);
  /** Drains up to {@code maxDrain} mB of whatever is there. */
  FluidStack drain(int maxDrain, FluidAction action);
}
