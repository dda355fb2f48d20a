package com.velnevex.celestech.dron;

import net.minecraft.world.phys.Vec3;

/**
 * Detecta si el dron lleva un rato intentando avanzar sin moverse.
 */
final class DetectorAtasco {

    static final int SEGUNDOS = 2;
    private static final double MINIMO_CUADRADO = 0.16; // 0,4 bloques de avance mínimo, al cuadrado

    private Vec3 ultima = Vec3.ZERO;
    private int ticks;
    private int quietos;

    /** Sitio inicial de la medición. */
    void reiniciar(Vec3 pos) {
        ultima = pos;
        ticks = 0;
        quietos = 0;
    }

    /** Llámalo a cada tic de vuelo. {@code quiereMoverse} = intenta avanzar ahora. */
    boolean tick(Vec3 pos, boolean quiereMoverse) {
        // Checks only once every 20 calls, so detection takes about SEGUNDOS seconds of blocked
        // flight.
        if (++ticks < 20) return false; // mide en bloques de un segundo
        ticks = 0;

        boolean avanzo = pos.distanceToSqr(ultima) >= MINIMO_CUADRADO;
        ultima = pos;
        // A second in which it moves or is not trying to move resets the count, so only
        // back-to-back blocked seconds add up.
        quietos = quiereMoverse && !avanzo ? quietos + 1 : 0;
        if (quietos < SEGUNDOS) return false;

        quietos = 0; // contado, no se repite hasta el siguiente atasco
        return true;
    }
}
