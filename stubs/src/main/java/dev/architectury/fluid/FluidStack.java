// Stand-in for Architectury's FluidStack (Architectury cannot be had here): a fluid, an amount and components, as REI shows fluids.
package dev.architectury.fluid;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    private final Fluid fluid;
    /**
     * The amount is fixed once created in this stub, unlike Architectury's FluidStack, which is
     * mutable and offers setAmount.
     */
    private final long amount;
    private final DataComponentPatch patch;

    private FluidStack(Fluid fluid, long amount, DataComponentPatch patch) {
        this.fluid = fluid;
        this.amount = amount;
        this.patch = patch;
    }

    public static FluidStack create(Fluid fluid, long amount, DataComponentPatch patch) {
        return new FluidStack(fluid, amount, patch);
    }

    public static FluidStack create(Fluid fluid, long amount) {
        return create(fluid, amount, DataComponentPatch.EMPTY);
    }

    public Fluid getFluid() {
        return fluid;
    }

    public long getAmount() {
        return amount;
    }

    public DataComponentPatch getPatch() {
        return patch;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY || amount <= 0;
    }

    @Override
    public String toString() {
        return amount + " " + fluid;
    }
}
