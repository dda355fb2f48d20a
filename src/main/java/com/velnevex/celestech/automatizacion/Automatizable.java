package com.velnevex.celestech.automatizacion;

import java.util.List;
import java.util.Set;

import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Máquina conectable a la red de conductos. Resuelve sus puertos a capacidades estándar
 * y recibe aviso cuando sus conexiones cambian.
 */
public interface Automatizable {

    /** Puertos que tiene esta máquina. */
    List<Puerto> puertos();

    /**
     * Live connection map of this machine; callers mutate it in place, so a change must be
     * followed by conexionesCambian().
     */
    Conexiones conexiones();

    /** Las conexiones hacia/desde esta máquina cambiaron. */
    void conexionesCambian();

    /** Fluidos asociados al puerto dado; por defecto ninguno. */
    default Set<Fluid> fluidosDe(Puerto puerto) { return Set.of(); }

    // Resolución de puertos → capacidades estándar. Null si el puerto no ofrece ese tipo.
    @Nullable default IFluidHandler fluidosDePuerto(Puerto puerto) { return null; }

    @Nullable default IEnergyStorage energiaDePuerto(Puerto puerto) { return null; }

    @Nullable default IItemHandler itemsDePuerto(Puerto puerto) { return null; }

    /** Primer handler de ítems que ofrezca alguno de los puertos dados, o null si ninguno. */
    @Nullable default IItemHandler itemsDePuertos(List<Puerto> puertos) {
        // Order matters: the first port in the list that yields a handler wins, and later ports
        // are never consulted.
        for (Puerto p : puertos) {
            IItemHandler h = itemsDePuerto(p);
            if (h != null) return h;
        }
        return null;
    }

    /** Puerto por id, o null si no existe. */
    @Nullable default Puerto puerto(String id) {
        // Linear scan comparing ids with equals; if two ports share an id, the first one in
        // puertos() is returned.
        for (Puerto p : puertos()) if (p.id().equals(id)) return p;
        return null;
    }
}
