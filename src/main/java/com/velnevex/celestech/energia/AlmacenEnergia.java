package com.velnevex.celestech.energia;

import net.neoforged.neoforge.energy.EnergyStorage;

/**
 * Almacén interno de FE que avisa cuando cambia.
 *
 * <p>Además de lo de la versión vainilla:
 * <ul>
 *   <li><b>Máquinas que producen</b> llaman a {@link #producir}, que mete la energía que
 *       generan hasta llenar la capacidad, sin mirar el límite de entrada.</li>
 *   <li><b>Fallos de consumo</b>: {@link #ultimoFallo} guarda el valor de {@link #reloj}
 *       en el último intento de gastar sin energía suficiente.</li>
 * </ul></p>
 */
public class AlmacenEnergia extends EnergyStorage {

    private final Runnable alCambiar;

    /** Reloj compartido que se apunta en {@link #ultimoFallo} al fallar un consumo. */
    public static long reloj;

    /**
     * Último tick en que se quiso gastar y faltó.
     *
     * @see #reloj
     */
    public long ultimoFallo = Long.MIN_VALUE / 2;

    /** @param alCambiar se ejecuta cada vez que la energía almacenada cambia de verdad. */
    public AlmacenEnergia(int capacidad, int entradaMax, int salidaMax, Runnable alCambiar) {
        // Both transfer limits start from the constructor values; producir ignores maxReceive.
        super(capacidad, entradaMax, salidaMax);
        this.alCambiar = alCambiar;
    }

    @Override
    public int receiveEnergy(int cantidad, boolean simular) {
        int r = super.receiveEnergy(cantidad, simular);
        // Simulated or zero transfers do not notify, so alCambiar runs only on real changes.
        if (r > 0 && !simular) alCambiar.run();
        return r;
    }

    @Override
    public int extractEnergy(int cantidad, boolean simular) {
        int r = super.extractEnergy(cantidad, simular);
        if (r > 0 && !simular) alCambiar.run();
        return r;
    }

    /** Cambia la capacidad sin vaciar el buffer; lo que sobre se recorta. */
    public void fijarCapacidad(int capacidad, int entradaMax) {
        // When extraction was tied to capacity, it keeps tracking the new capacity; a custom
        // output limit is left alone.
        if (this.maxExtract == this.capacity) this.maxExtract = Math.max(1, capacidad);
        this.capacity = Math.max(1, capacidad);
        this.maxReceive = Math.max(0, entradaMax);
        // Capacity is at least 1, so a shrink clamps stored energy down, e.g. 900 FE into capacity
        // 500 leaves 500.
        if (this.energy > this.capacity) this.energy = this.capacity;
    }

    /** Sin recortar nada, a diferencia de {@link #fijarCapacidad}. */
    public void fijarFlujo(int entrada, int salida) {
        this.maxReceive = Math.max(0, entrada);
        this.maxExtract = Math.max(0, salida);
    }

    /**
     * Mete lo producido hasta llenar la capacidad.
     *
     * @return lo que se metió de verdad.
     */
    public int producir(int cantidad) {
        // The long subtraction keeps the room computation from overflowing; a negative amount
        // gives cabe <= 0 and nothing changes.
        int cabe = (int) Math.min(cantidad, (long) this.capacity - this.energy);
        if (cabe <= 0) return 0;
        this.energy += cabe;
        alCambiar.run();
        return cabe;
    }

    /**
     * Gasta o no; si no hay bastante, apunta el reloj en {@link #ultimoFallo}.
     *
     * @return {@code false} si no había bastante energía.
     */
    public boolean consumir(int cantidad) {
        if (energy < cantidad) {
            // Only the failure time is recorded; energy is untouched and alCambiar does not run.
            ultimoFallo = reloj;
            return false;
        }
        // A zero or negative amount passes the check; zero changes nothing but still runs
        // alCambiar.
        energy -= cantidad;
        alCambiar.run();
        return true;
    }
}
