/*
 * Merges several fluid handlers into one by concatenating their tanks in list order. Index-based
 * queries are routed to the owning handler through donde, while fill and drain ignore indices and
 * take the first handler that moves anything. The tank count is recomputed on every call, so
 * handlers whose tank count changes stay correctly mapped.
 */
package com.velnevex.celestech.automatizacion;

import java.util.List;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Unión de varios handlers de fluido en uno: sus tanques se concatenan (el índice global se
 * enruta al handler dueño). Fill/drain prueban cada handler en orden hasta que alguno actúe.
 */
public record FluidosDeVariosPuertos(List<IFluidHandler> puertos) implements IFluidHandler {

    @Override
    public int getTanks() {
        int n = 0;
        for (IFluidHandler h : puertos) n += h.getTanks();
        return n;
    }

    /** Resuelve un tanque global al handler dueño + su tanque local. */
    private record Donde(IFluidHandler h, int tanque) {}

    /**
     * Subtracts each handler's tank count in turn: with handlers of 1 and 2 tanks, global index 2
     * becomes 1 after the first and maps to tank 1 of the second. Past the end it returns null,
     * which callers turn into EMPTY, 0 or false.
     */
    private Donde donde(int tanque) {
        for (IFluidHandler h : puertos) {
            if (tanque < h.getTanks()) return new Donde(h, tanque);
            tanque -= h.getTanks();
        }
        return null;
    }

    @Override
    public FluidStack getFluidInTank(int tanque) {
        Donde d = donde(tanque);
        return d == null ? FluidStack.EMPTY : d.h().getFluidInTank(d.tanque());
    }

    @Override
    public int getTankCapacity(int tanque) {
        Donde d = donde(tanque);
        return d == null ? 0 : d.h().getTankCapacity(d.tanque());
    }

    @Override
    public boolean isFluidValid(int tanque, FluidStack pila) {
        Donde d = donde(tanque);
        return d != null && d.h().isFluidValid(d.tanque(), pila);
    }

    @Override
    public int fill(FluidStack pila, FluidAction accion) {
        // Stops at the first handler that accepts any amount: if it takes 300 of 1000 mB, 300 is
        // returned and the rest is not offered to later handlers.
        for (IFluidHandler h : puertos) {
            int n = h.fill(pila, accion);
            if (n > 0) return n;
        }
        return 0;
    }

    @Override
    public FluidStack drain(FluidStack pila, FluidAction accion) {
        // Returns the first non-empty drain without adding amounts from other handlers.
        for (IFluidHandler h : puertos) {
            FluidStack s = h.drain(pila, accion);
            if (!s.isEmpty()) return s;
        }
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int cantidad, FluidAction accion) {
        for (IFluidHandler h : puertos) {
            FluidStack s = h.drain(cantidad, accion);
            if (!s.isEmpty()) return s;
        }
        return FluidStack.EMPTY;
    }
}
