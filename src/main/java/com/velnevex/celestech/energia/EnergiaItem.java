package com.velnevex.celestech.energia;

import com.velnevex.celestech.item.ItemConEnergia;
import com.velnevex.celestech.registro.ModComponentes;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * FE de un item, guardada en su componente de energía.
 */
public final class EnergiaItem implements IEnergyStorage {

    /** Color de la barra de energía. */
    public static final int COLOR_BARRA = 0x39C6E8;

    private final ItemStack pila;
    private final int capacidad, maxEntrada, maxSalida;

    public EnergiaItem(ItemStack pila, int capacidad, int maxEntrada, int maxSalida) {
        this.pila = pila;
        this.capacidad = capacidad;
        this.maxEntrada = maxEntrada;
        this.maxSalida = maxSalida;
    }

    public EnergiaItem(ItemStack pila, ItemConEnergia item) {
        this(pila, item.capacidad(), item.maxEntrada(), item.maxSalida());
    }

    @Override
    public int receiveEnergy(int cuanta, boolean simular) {
        int actual = energia(pila);
        // Received amount is limited by maxEntrada and by free room; if stored already exceeds
        // capacity, the upper bound is negative and Mth.clamp returns that bound, so check r > 0
        // before writing.
        int r = Mth.clamp(Math.min(cuanta, maxEntrada), 0, capacidad - actual);
        if (!simular && r > 0) fijar(pila, actual + r);
        return r;
    }

    @Override
    public int extractEnergy(int cuanta, boolean simular) {
        int actual = energia(pila);
        // Never more than stored, so the component cannot go negative.
        int r = Mth.clamp(Math.min(cuanta, maxSalida), 0, actual);
        if (!simular && r > 0) fijar(pila, actual - r);
        return r;
    }

    /**
     * Reported energy is clamped to capacity even if the component holds more.
     */
    @Override public int getEnergyStored() { return Math.min(energia(pila), capacidad); }
    @Override public int getMaxEnergyStored() { return capacidad; }
    @Override public boolean canExtract() { return maxSalida > 0; }
    @Override public boolean canReceive() { return maxEntrada > 0; }

    // ---- Lo mismo sin capacidad encima: reglas puras sobre el componente. ----

    public static int energia(ItemStack pila) {
        return pila.getOrDefault(ModComponentes.ENERGIA.get(), 0);
    }

    public static void fijar(ItemStack pila, int fe) {
        // Zero or less removes the component instead of storing 0, so energia reads the default 0.
        if (fe <= 0) pila.remove(ModComponentes.ENERGIA.get());
        else pila.set(ModComponentes.ENERGIA.get(), fe);
    }

    /** {@code true} solo si había. */
    public static boolean gastar(ItemStack pila, int fe) {
        int actual = energia(pila);
        // Spending zero or less always succeeds without touching the stack.
        if (fe <= 0) return true;
        if (actual < fe) return false;
        fijar(pila, actual - fe);
        return true;
    }

    /** Gasta lo que haya, como mucho {@code fe}, y devuelve lo gastado. */
    public static int gastarComoMucho(ItemStack pila, int fe) {
        int g = Math.min(Math.max(0, fe), energia(pila));
        // energia is reread here; g <= stored, so the result stays >= 0.
        if (g > 0) fijar(pila, energia(pila) - g);
        return g;
    }

    /** Visible solo si tiene algo. */
    public static boolean barraVisible(ItemStack pila) {
        return energia(pila) > 0;
    }

    /** Ancho de la barra del item (0 a 13 píxeles) según la energía guardada. */
    public static int anchoBarra(ItemStack pila, int capacidad) {
        if (capacidad <= 0) return 0;
        // Example: 250 of 1000 FE gives round(13 * 0.25) = 3 pixels.
        return Math.round(13 * Mth.clamp((float) energia(pila) / capacidad, 0f, 1f));
    }

    /** Fracción llena, entre 0 y 1. */
    public static float fraccion(ItemStack pila, int capacidad) {
        if (capacidad <= 0) return 0f;
        return Mth.clamp((float) energia(pila) / capacidad, 0f, 1f);
    }
}
