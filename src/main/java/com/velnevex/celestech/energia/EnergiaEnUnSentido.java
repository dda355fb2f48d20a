/*
 * Restricts another energy storage to one direction, picked by entrada: the blocked direction
 * always moves 0, and everything else passes straight through.
 */
package com.velnevex.celestech.energia;

import net.neoforged.neoforge.energy.IEnergyStorage;

/** Vistas de solo-entrada / solo-salida sobre otro almacén. */
public record EnergiaEnUnSentido(IEnergyStorage almacen, boolean entrada) implements IEnergyStorage {

    @Override public int receiveEnergy(int cantidad, boolean simular) {
        return entrada ? almacen.receiveEnergy(cantidad, simular) : 0;
    }
    /**
     * In an input view even simulated extracts return 0 and never reach the wrapped storage.
     */
    @Override public int extractEnergy(int cantidad, boolean simular) {
        return entrada ? 0 : almacen.extractEnergy(cantidad, simular);
    }
    @Override public int getEnergyStored() { return almacen.getEnergyStored(); }
    @Override public int getMaxEnergyStored() { return almacen.getMaxEnergyStored(); }
    /**
     * Needs both the flag and the wrapped storage to allow it.
     */
    @Override public boolean canExtract() { return !entrada && almacen.canExtract(); }
    @Override public boolean canReceive() { return entrada && almacen.canReceive(); }
}
