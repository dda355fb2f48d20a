package com.velnevex.celestech.cliente.comun;

import com.mojang.blaze3d.Blaze3D;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Acumuladores con nombre que avanzan con el tiempo real, no a saltos de tic. Hay dos formas: la
 * fase, que avanza a una velocidad, y el suavizado, que persigue un objetivo.
 */
public final class RelojFino {
    private final Map<String, double[]> valores = new HashMap<>();

    private static double ahora() {
        return Blaze3D.getTime();
    }

    /**
     * Tiempo desde la lectura anterior, limitado a 0,1; cero en la primera. El valor guarda
     * {@code [acumulado, última lectura]}.
     */
    private static float paso(double[] v, double ahora) {
        // The first call after creation returns 0 because the last reading starts at -1; the 0.1
        // cap stops a stall or pause from making a jump.
        float dt = v[1] < 0 ? 0 : (float) Mth.clamp(ahora - v[1], 0, 0.1);
        v[1] = ahora;
        return dt;
    }

    /** Fase que avanza a {@code velocidad} por unidad de tiempo. */
    public float fase(String nombre, float velocidad) {
        double[] v = valores.computeIfAbsent(nombre, k -> new double[]{0, -1});
        v[0] += velocidad * paso(v, ahora());
        return (float) v[0];
    }

    /** Valor que se acerca al objetivo exponencialmente, con constante {@code k}. */
    public float suave(String nombre, float objetivo, float k) {
        // A new name starts at the target, so it never sweeps in from zero on first use.
        double[] v = valores.computeIfAbsent(nombre, n -> new double[]{objetivo, -1});
        // Frame-rate independent: 1 - e^(-dt*k) gives the same curve however time is sliced; for k
        // = 10 and dt = 0.1 it closes 63% of the gap.
        v[0] += (objetivo - v[0]) * (1 - Math.exp(-paso(v, ahora()) * k));
        return (float) v[0];
    }
}
