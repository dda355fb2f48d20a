package com.velnevex.celestech.implantes.mesa;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Recorrido del láser sobre la placa: pasadas horizontales en serpentina
 * seguidas de dos recuadros, como una sola polilínea. Los índices de
 * {@link #SALTOS} marcan tramos que se recorren sin grabar.
 */
public final class GrabadoMesa {

    private GrabadoMesa() {}

    /** Márgenes y nº de pasadas de la placa. */
    public static final double U_MAX = 0.85, V_MAX = 1.45;
    private static final int PASADAS = 7;    // pasadas horizontales

    /** Índices de los puntos a los que se llega con un tramo sin grabado. */
    private static final Set<Integer> SALTOS = new HashSet<>();
    /** Puntos [u, v] de la polilínea (u = horizontal, v = vertical). */
    private static final double[][] RECORRIDO = montar();
    private static final double[] ACUMULADA;
    public static final double LARGO;

    static {
        // a[0] = 0. ACUMULADA[i] is the path length up to point i, and LARGO is the total length.
        double[] a = new double[RECORRIDO.length];
        for (int i = 1; i < RECORRIDO.length; i++) {
            a[i] = a[i - 1] + Math.hypot(
                RECORRIDO[i][0] - RECORRIDO[i - 1][0],
                RECORRIDO[i][1] - RECORRIDO[i - 1][1]);
        }
        ACUMULADA = a;
        LARGO = a[a.length - 1];
    }

    private static double[][] montar() {
        List<double[]> p = new ArrayList<>();
        // Pasadas en serpentina: cada fila alterna el sentido.
        for (int k = 0; k < PASADAS; k++) {
            // Rows are evenly spaced from -1.45 to 1.45 in steps of 2.9 / 6 ≈ 0.483. Each row adds
            // two points, giving indices 0..13.
            double v = -V_MAX + (2 * V_MAX) * k / (PASADAS - 1);
            double izq = (k % 2 == 0) ? -U_MAX : U_MAX, der = -izq;
            p.add(new double[] { izq, v });
            p.add(new double[] { der, v });
        }
        // Los dos recuadros; a cada uno se llega con un salto.
        double[][] chipA = { {-0.5,-0.9},{0.1,-0.9},{0.1,-0.3},{-0.5,-0.3},{-0.5,-0.9} };
        double[][] chipB = { {0.1,0.5},{0.65,0.5},{0.65,1.1},{0.1,1.1},{0.1,0.5} };
        // Index 14 (box A, points 14..18) and index 19 (box B, points 19..23) are reached by
        // segments that are not engraved.
        SALTOS.add(p.size());                     // salto al recuadro A
        p.add(new double[] {chipA[0][0], chipA[0][1]});
        for (int i = 1; i < chipA.length; i++) p.add(chipA[i]);
        SALTOS.add(p.size());                     // salto al recuadro B
        p.add(chipB[0]);
        for (int i = 1; i < chipB.length; i++) p.add(chipB[i]);
        return p.toArray(new double[0][]);
    }

    public static int puntos() { return RECORRIDO.length; }

    public static double[] punto(int i) { return RECORRIDO[i]; }

    public static boolean salto(int i) { return SALTOS.contains(i); }

    public static double acumulada(int i) { return ACUMULADA[i]; }

    /** ¿Graba el láser en g? No en los tramos que terminan en un salto. */
    public static boolean activo(double g) {
        double s = Math.max(0, Math.min(1, g)) * LARGO;
        int i = 1;
        while (i < RECORRIDO.length - 1 && acumulada(i) < s) i++;
        return !salto(i);
    }

    /** Progreso [0,1] (longitud acumulada normalizada) → u/v del cursor. */
    public static double[] en(double g) {
        double s = Math.max(0, Math.min(1, g)) * LARGO;
        int i = 1;
        while (i < RECORRIDO.length - 1 && ACUMULADA[i] < s) i++;
        double tramo = ACUMULADA[i] - ACUMULADA[i - 1];
        // A zero-length segment (repeated point) snaps to its end point instead of dividing by
        // zero.
        double t = tramo <= 1e-9 ? 1.0 : (s - ACUMULADA[i - 1]) / tramo;
        return new double[] {
            RECORRIDO[i - 1][0] + (RECORRIDO[i][0] - RECORRIDO[i - 1][0]) * t,
            RECORRIDO[i - 1][1] + (RECORRIDO[i][1] - RECORRIDO[i - 1][1]) * t };
    }
}
