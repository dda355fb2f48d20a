/*
 * Wraps one machine FluidTank as an IFluidHandler with a single tank, where fill and drain are
 * gated by two suppliers read on every call, so a port's direction can change while it runs. Only
 * fills and drains that execute and move fluid run alCambiar; simulated or empty operations never
 * do.
 */
package com.velnevex.celestech.automatizacion;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/** Adaptador de un puerto de fluido: expone un {@link FluidTank} de la máquina como {@link IFluidHandler},
 *  permitiendo entrada/salida según los proveedores dados. */
public record FluidoDePuerto(FluidTank deposito, BooleanSupplier entraAhora, BooleanSupplier saleAhora, Runnable alCambiar)
        implements IFluidHandler {

    /** Conveniencia: direcciones fijas. */
    public FluidoDePuerto(FluidTank deposito, boolean entra, boolean sale, Runnable alCambiar) {
        // Fixed booleans become constant suppliers so both constructors share the same gating
        // path.
        this(deposito, () -> entra, () -> sale, alCambiar);
    }

    private boolean entra() { return entraAhora.getAsBoolean(); }
    private boolean sale()  { return saleAhora.getAsBoolean(); }

    @Override public int getTanks() { return 1; }

    @Override public FluidStack getFluidInTank(int tanque) { return tanque == 0 ? deposito.getFluid() : FluidStack.EMPTY; }
    @Override public int getTankCapacity(int tanque) { return tanque == 0 ? deposito.getCapacity() : 0; }

    @Override public boolean isFluidValid(int tanque, FluidStack pila) {
        // Only tank 0 exists, and it counts as valid only while input is currently allowed.
        return tanque == 0 && entra() && deposito.isFluidValid(pila);
    }

    @Override public int fill(FluidStack pila, FluidAction accion) {
        // Rejecting before touching the tank keeps a closed inlet from accepting fluid even in
        // simulation.
        if (!entra() || pila.isEmpty()) return 0;
        int n = deposito.fill(pila, accion);
        if (n > 0 && accion.execute()) alCambiar.run();
        return n;
    }

    @Override public FluidStack drain(FluidStack pila, FluidAction accion) {
        // Asking for 100 mB of a fluid that differs from the tank's content, or has different
        // components, returns EMPTY; a match delegates to the amount-based drain.
        if (!sale() || pila.isEmpty() || !FluidStack.isSameFluidSameComponents(pila, deposito.getFluid())) return FluidStack.EMPTY;
        return drain(pila.getAmount(), accion);
    }

    @Override public FluidStack drain(int cantidad, FluidAction accion) {
        if (!sale() || cantidad <= 0) return FluidStack.EMPTY;
        FluidStack s = deposito.drain(cantidad, accion);
        if (!s.isEmpty() && accion.execute()) alCambiar.run();
        return s;
    }
}
