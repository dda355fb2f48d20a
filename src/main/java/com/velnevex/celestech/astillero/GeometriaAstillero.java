package com.velnevex.celestech.astillero;

import com.velnevex.celestech.plataforma.FaseMontaje;

public final class GeometriaAstillero {

    private GeometriaAstillero() {}

    /**
     * Y de la cima del astillero.
     */
    public static final double Y_CIMA = 178.0;

    /**
     * Eje del muelle en el plano horizontal.
     */
    public static final double EJE_X = 0.0;
    public static final double EJE_Z = 64.0;

    /**
     * Cima del gancho en reposo.
     */
    public static final double CIMA_GANCHO_REPOSO = 178.0 - 38.0;
    public static final double GANCHO_TOPE  = 38.0;

    // ── Geometria de los brazos en pixeles ──
    /**
     * Bases de los brazos en el plano horizontal.
     */
    public static final double[] PIVOTE_X = { 0.0, -62.0, 0.0, 62.0};
    public static final double[] PIVOTE_Z = { 6.0,  64.0,122.0,  64.0};

    // ── Altura del hombro y largos de los segmentos del brazo ──
    public static final double HOMBRO_Y         = 173.0;
    public static final double LARGO_BRAZO      = 36.0;
    public static final double LARGO_ANTEBRAZO  = 31.0;
    public static final double LARGO_HERRAMIENTA= 17.9;
    /** Inclinacion de la herramienta por debajo de la horizontal, en grados. */
    public static final double INCLINACION_HERRAMIENTA = 35.0;
    /** REPOSO: hombro +90 (vertical), codo -150 y muneca +120, plegados. */
    public static final double[] REPOSO = {90.0, -150.0, 120.0};
    public static final double ALCANCE_MIN = 28.0;

    /** Extension maxima del brazo. */
    public static final double ALCANCE_MAX = 62.0;
    public static final double BRAZO_Y_MIN = 100.0;
    public static final double BRAZO_Y_MAX = 172.0;
    // Altura extra de los brazos traseros (n >= 2) sobre el frente.
    public static final double RETRASO_ATRAS = 26.0;

    // ── El perfil del modulo: una muestra cada PASO_PERFIL px desde la base.
    public static final double PASO_PERFIL = 6.0;

    /**
     * Semi-anchura por altura, en pixeles, para cada modulo.
     */
    private static final float[][] PERFIL = {
        { 18, 17, 16, 19, 25, 25, 25 },
        { 20, 21, 22, 21, 22, 21, 21, 21, 22, 22, 22, 21 },
        { 22, 22, 23, 24, 24, 23, 23, 23, 23, 24, 24, 22, 22 },
        { 22, 26, 26, 24, 21, 21, 20, 21, 21, 18, 17, 15, 14, 12, 9, 6, 3, 1 },
    };

    public static float radio(int m, double yPx) {
        float[] p = PERFIL[m];
        // The sample index is floor((y - base) / 6), clamped to the profile. For example, 13 px
        // above the base gives index 2. Heights below the base use the first sample and heights
        // above the top use the last.
        int i = (int) clamp(Math.floor((yPx - FaseMontaje.baseModuloPx(m)) / PASO_PERFIL),
                       0, p.length - 1);
        return p[i];
    }

    /** Numero de muestras del perfil de un modulo. */
    public static int muestras(int m) { return PERFIL[m].length; }

    /** Semi-anchura en la muestra i. */
    public static float radioMuestra(int m, int i) { return PERFIL[m][i]; }

    /**
     * Y del cohete a Y del astillero: la cima del modulo queda en {@link #Y_CIMA}.
     */
    public static double yAstillero(int m, double yPx) {
        // The module top lands on Y_CIMA and other heights keep their distance from it. For
        // example, a point 10 px below the top maps to 168.
        return Y_CIMA - (FaseMontaje.cimaModuloPx(m) - yPx);
    }

    /** Al reves: donde esta un punto del astillero, dentro del cohete. */
    public static double yCohete(int m, double yAst) {
        // This is the exact inverse of yAstillero, so yCohete(m, yAstillero(m, y)) == y.
        return FaseMontaje.cimaModuloPx(m) - (Y_CIMA - yAst);
    }

    /** Altura del modulo en pixeles. */
    public static double altoModulo(int m) {
        return FaseMontaje.cimaModuloPx(m) - FaseMontaje.baseModuloPx(m);
    }

    // ═════════════════ Cinematica de los brazos (planar) ═════════════
    //     extension = distancia horizontal del pivote al modulo, menos su radio y una holgura.
    //     altura    = la del frente de trabajo, con retraso para los brazos traseros.

    /** Unitario del pivote hacia el eje del cohete. */
    public static double[] haciaEje(int n) {
        double dx = EJE_X - PIVOTE_X[n];
        double dz = EJE_Z - PIVOTE_Z[n];
        double l  = Math.hypot(dx, dz);
        // For pivot 0 at (0, 6) the vector to the axis is (0, 58), so the unit vector is (0, 1).
        return new double[]{dx / l, dz / l};
    }

    /** Distancia horizontal del pivote al eje del cohete. */
    public static double distanciaAlEje(int n) {
        return Math.hypot(EJE_X - PIVOTE_X[n], EJE_Z - PIVOTE_Z[n]);
    }

    /**
     * Extension que lleva la punta hasta la pared del modulo, limitada al alcance del brazo.
     */
    public static double extension(int n, double radio) {
        // The extra 1 px leaves a small gap from the wall. For example, pivot 0 with radius 22
        // gives 58 - 22 - 1 = 35, which is already inside 28..62.
        return clamp(distanciaAlEje(n) - radio - 1.0, ALCANCE_MIN, ALCANCE_MAX);
    }

    /** Altura de trabajo del brazo: los traseros van RETRASO_ATRAS por encima del frente. */
    public static double alturaBrazo(int n, double yFrente) {
        // Only arms 2 and 3 get the offset, and the result stays within BRAZO_Y_MIN..BRAZO_Y_MAX.
        double y = (n < 2) ? yFrente : yFrente + RETRASO_ATRAS;
        return clamp(y, BRAZO_Y_MIN, BRAZO_Y_MAX);
    }

    /** Punto de la punta del brazo dada su extension. */
    public static double[] punta(int n, double y, double d) {
        double[] dir = haciaEje(n);
        return new double[]{PIVOTE_X[n] + dir[0] * d, y, PIVOTE_Z[n] + dir[1] * d};
    }

    /** Punto de la superficie del modulo, sobre la misma recta punta->eje. */
    public static double[] superficie(int n, double y, double radio) {
        double[] d = haciaEje(n);
        // The point is taken from the axis back toward the pivot, at distance radio along the same
        // line.
        return new double[]{EJE_X - d[0] * radio, y, EJE_Z - d[1] * radio};
    }

    /**
     * Cinematica inversa con el codo arriba. Devuelve {hombro, codo, munieca} en grados
     * para llegar a la extension d y la altura y con la herramienta inclinada.
     */
    public static double[] angulos(double d, double y) {
        double phi = Math.toRadians(INCLINACION_HERRAMIENTA);

        // La muneca queda detras y por encima de la punta, segun la inclinacion de la herramienta.
        double muneH = d - LARGO_HERRAMIENTA * Math.cos(phi);
        // The wrist target is found by stepping back from the tip along the tool, which points
        // downward at phi. That way the tool ends up at its fixed angle.
        double muneV = HOMBRO_Y - (y + LARGO_HERRAMIENTA * Math.sin(phi));

        // A wrist closer than |36 - 31| = 5 cannot be reached by the two segments. The extra 0.5
        // avoids a fully folded, degenerate triangle.
        double maxD = Math.abs(LARGO_BRAZO - LARGO_ANTEBRAZO) + 0.5; // distancia minima alcanzable
        double dist = clamp(Math.hypot(muneH, muneV),
                       maxD, 66.7);

        double alfa  = Math.atan2(muneV, muneH);
        // By the law of cosines, beta is the shoulder's angle inside the arm-forearm-distance
        // triangle. The clamp to [-1, 1] stops acos from returning NaN through rounding.
        double beta  = Math.acos(clamp((LARGO_BRAZO * LARGO_BRAZO + dist * dist - LARGO_ANTEBRAZO * LARGO_ANTEBRAZO)
                                            / (2 * LARGO_BRAZO * dist), -1, 1));
        double gamma = Math.acos(clamp((LARGO_BRAZO * LARGO_BRAZO + LARGO_ANTEBRAZO * LARGO_ANTEBRAZO - dist * dist)
                                            / (2 * LARGO_BRAZO * LARGO_ANTEBRAZO), -1, 1));

        // Adding beta to alfa raises the elbow above the line from shoulder to wrist, giving the
        // elbow-up solution.
        double hombro = alfa + beta;                        // codo ARRIBA
        double codo   = -(Math.PI - gamma);
        // The absolute angles add up, shoulder + elbow + wrist, so the wrist keeps the tool at phi
        // whatever the pose.
        double munieca = phi - hombro - codo;                // la herramienta, siempre al mismo angulo

        return new double[]{Math.toDegrees(hombro), Math.toDegrees(codo), Math.toDegrees(munieca)};
    }

    /**
     * Cinematica directa: donde acaba la herramienta para unos angulos,
     * como {alcance horizontal, altura}.
     */
    public static double[] puntaDeAngulos(double hombroGrados, double codoGrados, double munecaGrados) {
        double a1 = Math.toRadians(hombroGrados);
        // Each joint angle is relative to the previous segment, so they accumulate: a2 is the
        // forearm's absolute angle and a3 the tool's.
        double a2 = a1 + Math.toRadians(codoGrados);
        double a3 = a2 + Math.toRadians(munecaGrados);
        double h = LARGO_BRAZO * Math.cos(a1) + LARGO_ANTEBRAZO * Math.cos(a2) + LARGO_HERRAMIENTA * Math.cos(a3);
        // Height is measured downward from HOMBRO_Y, matching the sign used in angulos.
        double v = HOMBRO_Y - (LARGO_BRAZO * Math.sin(a1) + LARGO_ANTEBRAZO * Math.sin(a2) + LARGO_HERRAMIENTA * Math.sin(a3));
        return new double[]{h, v};
    }

    private static double clamp(double v, double a, double b) { return Math.max(a, Math.min(b, v)); }
}
