// Stand-in for NeoForge's IFluidTank (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.fluids;

import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public interface IFluidTank {
  FluidStack getFluid();
  int getFluidAmount();
  int getCapacity();
  boolean isFluidValid(FluidStack stack);
  int fill(FluidStack resource, IFluidHandler.FluidAction action);
  FluidStack drain(int maxDrain, IFluidHandler.FluidAction action);
  FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action);
}
