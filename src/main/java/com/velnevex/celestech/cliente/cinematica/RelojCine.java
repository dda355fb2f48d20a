package com.velnevex.celestech.cliente.cinematica;

import net.minecraft.Util;

/**
 * Reloj de fotogramas fijos para el cine. Mientras está activo sustituye la fuente de tiempo de
 * {@link Util}: el tiempo avanza un paso fijo por fotograma en lugar de seguir al reloj real.
 */
public final class RelojCine {

    private static volatile boolean activo;
    private static volatile long base;
    private static volatile long fotograma;
    private static volatile long nanosPorFotograma = 16666667L;

    private RelojCine() {}

    /** Engancha el reloj a {@code fps} fotogramas por segundo. Re-enganchar no hace nada. */
    public static synchronized void activar(int fps) {
        if (activo) return;
        // Rounded to whole nanoseconds; at 60 fps this gives 16666667, the same as the initial
        // value.
        nanosPorFotograma = Math.round(1_000_000_000.0 / fps);
        // The frame time starts from the real clock at the moment of activation, so time does not
        // jump backwards when the switch happens.
        base = System.nanoTime();
        fotograma = 0;
        activo = true;
        Util.timeSource = RelojCine::nanos;
    }

    public static synchronized void desactivar() {
        if (!activo) return;
        activo = false;
        // Hands time back to the real clock; the frame count stays put until the next activation
        // resets it.
        Util.timeSource = System::nanoTime;
    }

    public static boolean activo() {
        return activo;
    }

    /** Avanza un fotograma. */
    public static void avanzar() {
        fotograma++;
    }

    /** Tiempo actual: el de los fotogramas si está activo, si no el reloj real. */
    public static long nanos() {
        // Example at 60 fps: frame 3 gives base + 50000001 ns.
        return activo ? base + fotograma * nanosPorFotograma : System.nanoTime();
    }

    public static double segundos() {
        return nanos() / 1.0e9;
    }
}
