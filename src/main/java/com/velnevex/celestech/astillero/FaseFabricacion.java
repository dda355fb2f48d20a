package com.velnevex.celestech.astillero;

import com.velnevex.celestech.plataforma.FaseMontaje;

import java.util.Arrays;

import net.minecraft.util.Mth;

/**
 * Fase 1 del montaje animado: extruir.
 *
 * <p>Cada tramo del modulo pasa por tres estados: HOLOGRAMA (proyeccion),
 * SOLDANDO (un arco que recorre el tramo) y SOLIDO.
 */
public final class FaseFabricacion {

    private FaseFabricacion() {}

    /** Hasta aqui se enciende el proyector. */
    public static final double ENCENDER   = 0.02;
    /** Hasta aqui todo es proyeccion. */
    public static final double HOLO_HASTA = 0.06;
    /** A partir de aqui todos los tramos estan SOLIDOS. */
    public static final double SOLIDO_HASTA = 0.94;

    public enum EstadoTramo { HOLOGRAMA, SOLDANDO, SOLIDO }

    /** El orden de construccion: de mayor a menor altura del tope del tramo. */
    public static int[] orden(int m) {
        // The result holds the section indices sorted by top height, highest first. It is rebuilt
        // on every call.
        int n = FaseMontaje.TRAMOS[m];
        Integer[] k = new Integer[n];
        for (int i = 0; i < n; i++) k[i] = i;
        // Mayor altura primero.
        Arrays.sort(k, (a, b) ->
            Double.compare(FaseMontaje.RANGO_TRAMO_PX[m][b][1],
                           FaseMontaje.RANGO_TRAMO_PX[m][a][1]));
        // The sort uses boxed Integer values because Arrays.sort only takes a comparator for
        // object arrays. The values are copied back to primitives here.
        int[] r = new int[n];
        for (int i = 0; i < n; i++) r[i] = k[i];
        return r;
    }

    /**
     * This is the position of section k in the build order. If k does not appear, it falls back to
     * position 0.
     */
    private static int puesto(int m, int k) {
        int[] o = orden(m);
        for (int i = 0; i < o.length; i++) if (o[i] == k) return i;
        return 0;
    }

    /** Avance 0..1 de la soldadura del tramo k en el instante u. */
    public static double avanceTramo(int m, int k, double u) {
        int n = FaseMontaje.TRAMOS[m];
        // La parte de soldadura se reparte a partes iguales entre los tramos.
        double ancho = (SOLIDO_HASTA - HOLO_HASTA) / n;
        // Each section gets its own consecutive slice of time. For example, n = 4 gives ancho =
        // 0.88 / 4 = 0.22, so the section in position 1 welds during 0.28..0.50.
        double ini   = HOLO_HASTA + puesto(m, k) * ancho;
        return Mth.clamp((u - ini) / ancho, 0.0, 1.0);
    }

    public static EstadoTramo tramo(int m, int k, double u) {
        if (u >= SOLIDO_HASTA) return EstadoTramo.SOLIDO;
        double a = avanceTramo(m, k, u);
        // At the edge u == HOLO_HASTA a section still counts as a hologram, even when its progress
        // is already positive.
        if (a <= 0.0 || u <= HOLO_HASTA) return EstadoTramo.HOLOGRAMA;
        return a >= 1.0 ? EstadoTramo.SOLIDO : EstadoTramo.SOLDANDO;
    }

    /**
     * Hasta donde ha extruido el tramo, en pixeles: su borde baja desde el tope
     * hasta la base del tramo.
     */
    public static double frenteTramoPx(int m, int k, double u) {
        double[] r = FaseMontaje.RANGO_TRAMO_PX[m][k];
        double s = avanceTramo(m, k, u);
        // This is smootherstep 6s^5 - 15s^4 + 10s^3. It starts and stops with zero speed and zero
        // acceleration, and s = 0.5 gives 0.5.
        double e = s * s * s * (s * (s * 6 - 15) + 10);          // smootherstep
        // The edge moves down from the section's top, r[1], at s = 0 to its base, r[0], at s = 1.
        return r[1] - (r[1] - r[0]) * e;
    }

    /** El tramo que se esta soldando (-1 si ninguno). */
    public static int tramoEnCurso(int m, double u) {
        // Outside the welding window no section can be in progress, so the build order is not
        // searched.
        if (u <= HOLO_HASTA || u >= SOLIDO_HASTA) return -1;
        for (int k : orden(m)) {
            double a = avanceTramo(m, k, u);
            if (a > 0.0 && a < 1.0) return k;
        }
        return -1;
    }

    /** Avance de la costura 0..1 del tramo en curso (-1 si no hay arco). */
    public static float costura(int m, double u) {
        int k = tramoEnCurso(m, u);
        if (k < 0) return -1f;
        double a = avanceTramo(m, k, u);
        // The seam finishes within the first eighth of the section's slice. For example, a =
        // 0.0625 gives 0.5, and any a >= 0.125 stays at 1.
        return (float) Math.min(1.0, a * 8.0);
    }

    /** El frente de extrusion: bajo el, todo esta por construir. */
    public static double frentePx(int m, double u) {
        if (u >= SOLIDO_HASTA) return FaseMontaje.baseModuloPx(m);
        // The front starts at the module top and only moves down. It takes the lowest edge among
        // solid and welding sections.
        double f = FaseMontaje.cimaModuloPx(m);                    // empezando por arriba
        for (int k = 0; k < FaseMontaje.TRAMOS[m]; k++) {
            EstadoTramo e = tramo(m, k, u);
            if (e == EstadoTramo.SOLIDO)
                f = Math.min(f, FaseMontaje.RANGO_TRAMO_PX[m][k][0]);
            else if (e == EstadoTramo.SOLDANDO)
                f = Math.min(f, frenteTramoPx(m, k, u));
        }
        return f;
    }

    /** Intensidad del proyector al encenderse, 0..1. */
    public static float holo(double u) {
        return Mth.clamp((float) (u / ENCENDER), 0f, 1f);
    }

    /** Si se esta soldando en este instante. */
    public static boolean soldando(double u) {
        return u > HOLO_HASTA && u < SOLIDO_HASTA;
    }

    /** El escaneo previo, 0..1 (-1 cuando ya no hay). */
    public static float escaneo(double u) {
        // The scan rises linearly up to HOLO_HASTA. For example, u = 0.03 gives 0.5. From
        // HOLO_HASTA onward it returns -1.
        return u >= HOLO_HASTA ? -1f : (float)(u / HOLO_HASTA);
    }

    /**
     * El destello final tras solidificar el ultimo tramo: sube y baja en una
     * curva seno.
     */
    public static float bloqueo(double u) {
        if (u < SOLIDO_HASTA) return 0f;
        // The flash is half a sine period over SOLIDO_HASTA..1, with its maximum around u = 0.97.
        return (float) Math.sin(Math.PI * Math.min(1.0, (u - SOLIDO_HASTA) / (1.0 - SOLIDO_HASTA)));
    }

    /** Cuantos tramos son solidos en este instante. */
    public static int tramosSolidos(int m, double u) {
        int n = 0;
        for (int k = 0; k < FaseMontaje.TRAMOS[m]; k++)
            if (tramo(m, k, u) == EstadoTramo.SOLIDO) n++;
        return n;
    }

    /**
     * Luz ambiente 0..1: una base fija mas el destello de {@link #bloqueo}.
     */
    public static float luz(double u) {
        // The light ranges from 0.30 at rest up to 1.0 at the flash peak.
        return 0.30f + 0.70f * bloqueo(u);
    }
}
