/*
 * An energy store that never fills or empties: it refuses all input and hands out whatever amount
 * is requested, through one shared instance.
 */
package com.velnevex.celestech.energia;

import net.neoforged.neoforge.energy.IEnergyStorage;

/** La fuente creativa: da cuanto se le pide y siempre está llena. */
public final class EnergiaInfinita implements IEnergyStorage {

    public static final EnergiaInfinita INSTANCIA = new EnergiaInfinita();

    private EnergiaInfinita() {}

    @Override public int receiveEnergy(int cantidad, boolean simular) { return 0; }
    /**
     * A negative request yields 0 rather than a negative amount; simulating changes nothing, since
     * no stock is kept.
     */
    @Override public int extractEnergy(int cantidad, boolean simular) { return Math.max(0, cantidad); }
    @Override public int getEnergyStored() { return Integer.MAX_VALUE; }
    @Override public int getMaxEnergyStored() { return Integer.MAX_VALUE; }
    @Override public boolean canExtract() { return true; }
    @Override public boolean canReceive() { return false; }
}
