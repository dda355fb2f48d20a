package com.velnevex.celestech.plataforma;

import com.velnevex.celestech.astillero.GeometriaAstillero;

import net.minecraft.util.Mth;

/**
 * Cinemática de la pluma de la torre: recoge un módulo, lo iza, lo lleva
 * girando hasta la pila y lo suelta. Da, para cada instante, el rumbo, el
 * alcance y la altura del gancho, las alas, el carro y la pose de la pieza
 * colgada.
 */
public final class CinematicaPluma {

    /** Factor entre segundos del lanzamiento y tiempo del plan (t = s / ESCALA_TIEMPO). */
    public static final double ESCALA_TIEMPO = 0.66;
    /** Tiempo del plan desde el que la pieza queda apoyada y quieta. */
    public static final double T_APOYA_BB = 62.0;

    // -- Geometría de la grúa --
    public static final double PIVOTE_X = 0.0;
    public static final double PIVOTE_Z = 142.0;
    public static final double PIVOTE_Y = 446.0;
    public static final double D_REPOSO = 74.0;
    public static final double D_MIN = 12.0;
    public static final double D_MAX = 146.0;
    public static final double EJE_X = 0.0;
    public static final double EJE_Z = 48.0;
    public static final double CUBIERTA_Y = 48.0;
    public static final double PIN_REPOSO_Y = 305.0;
    public static final double CABLE_LARGO = 115.6;
    public static final double LUG = 14.0;
    public static final double PIN_X = 110.0;
    public static final double RECOGIDA_Z = 216.0;
    public static final double CARRO_X0 = 22.0;

    private CinematicaPluma() {
    }

    // -- Valores derivados de la recogida --
    public static final double RUMBO_RECOGIDA = Math.toDegrees(Math.atan2(110, 74));
    public static final double D_RECOGIDA = Math.hypot(110, 74);
    public static final double D_EJE = 94.0;
    public static final double Y_RECOGIDA_BASE = 62.4;
    public static final double K_RECOGIDA = 1.1034;
    public static final double Y_LIBRE = 190.0;
    public static final double MARGEN_PILA = 25.0;
    public static final double SUBE_AL_SOLTAR = 40.0;
    public static final double ALAS_GRADOS = 110.0;

    // -- Instantes clave del plan, en segundos del lanzamiento --
    public static final double S_FIN = 52.800000000000004;
    public static final double S_AGARRA0 = 9.24;
    public static final double S_AGARRA1 = 11.88;
    public static final double S_BAJA0 = 34.32;
    public static final double S_APOYA = 40.92;
    public static final double S_SUELTA0 = 43.56;
    public static final double S_SUELTA1 = 46.2;

    public record Pose(double rumbo, double alcance, double pinY, double alas, double carro,
        boolean parteVisible, double parteX, double parteY, double parteZ,
        double parteAngulo, double inclZ, double adaptador) {

        /**
         * Rumbo is in degrees, measured from +Z toward +X around the pivot.
         */
        public double pinX() { return PIVOTE_X + alcance * Math.sin(Math.toRadians(rumbo)); }

        public double pinZ() { return PIVOTE_Z + alcance * Math.cos(Math.toRadians(rumbo)); }
    }

    /** Grúa en reposo, sin pieza colgada. */
    public static final Pose REPOSO =
        new Pose(0d, D_REPOSO, PIN_REPOSO_Y, 0d, 0d, false, 0d, 0d, 0d, 90d, 0d, 90d);

    public static double baseFinal(int modulos) {
        return CUBIERTA_Y + FaseMontaje.baseModuloPx(modulos);
    }

    public static double centroFinal(int modulos) {
        return baseFinal(modulos) + largo(modulos) / 2d;
    }

    /** Largo del módulo. */
    public static double largo(int modulos) {
        return GeometriaAstillero.altoModulo(modulos);
    }

    /** Radio del módulo a la altura de su centro. */
    public static double radioCentro(int modulos) {
        return GeometriaAstillero.radio(modulos, FaseMontaje.baseModuloPx(modulos) + largo(modulos) / 2d);
    }

    /** Altura del gancho al recoger el módulo. */
    public static double alturaRecogida(int modulos) {
        return Y_RECOGIDA_BASE + K_RECOGIDA * radioCentro(modulos);
    }

    public static double carroFinal(int modulos) {
        // At the end of the carriage travel, the piece position px = carro + CARRO_X0 equals 96 -
        // L/2.
        return 96.0 - largo(modulos) / 2d - CARRO_X0;
    }

    public static double pinColgada(int modulos) {
        // The hook sits LUG above the top of the upright hanging piece.
        return alturaRecogida(modulos) + largo(modulos) + LUG;
    }

    public static double pinTraslado(int modulos) {
        // Durante el traslado la pieza pasa por encima de la altura libre y de la pila.
        return largo(modulos) + LUG + Math.max(Y_LIBRE, baseFinal(modulos) + MARGEN_PILA);
    }

    public static double pinFinal(int modulos) {
        return baseFinal(modulos) + largo(modulos) + LUG;
    }

    /** Amplitud inicial del balanceo, en grados. */
    static double balanceoGrados(int modulos) {
        // E.g. L = 100 gives 7° of amplitude and a 6.2 period, both in plan time units.
        return 3 + 0.04 * largo(modulos);
    }

    /** Periodo del balanceo. */
    static double periodoBalanceo(int modulos) {
        return 3.2 + 0.03 * largo(modulos);
    }

    /**
     * @param s segundos del lanzamiento.
     * @param modulos índice del módulo que se monta.
     */
    public static Pose calcular(double s, int modulos) {
        // E.g. s = 9.24 → t = 14, which is S_AGARRA0.
        double t = s / ESCALA_TIEMPO;
        double L = largo(modulos);
        double yc0 = alturaRecogida(modulos);
        double carroFinal = carroFinal(modulos);
        double yColg = pinColgada(modulos);
        double yTras = pinTraslado(modulos);
        double yFin = pinFinal(modulos);
        // Distance from the pin to the centre of the hanging piece.
        double medio = L / 2d + LUG;

        // Pistas por tramos: {t0, t1, desde, hasta(, 1 = frenado)}.
        double aprox = yc0 + 55;
        // Tracks must be ordered by t0 and not overlap. Gaps hold the previous end value.
        double[][] rumboP = {
            { 1, 10, 0, RUMBO_RECOGIDA },
            { 36, 52, RUMBO_RECOGIDA, 180 },
            { 70, 80, 180, 0 }
        };
        double[][] alcanceP = { { 1, 10, D_REPOSO, D_RECOGIDA }, { 36, 52, D_RECOGIDA, D_EJE }, { 70, 80, D_EJE, D_REPOSO } };
        // Only this segment brakes, so it lands on yFin with zero speed at t = 62 = T_APOYA_BB.
        double[][] pinP = {
            { 1, 10, PIN_REPOSO_Y, aprox },
            { 10, 16, aprox, yc0 },
            { 18, 30, yc0, yColg },
            { 30, 36, yColg, yTras },
            { 52, 62, yTras, yFin, 1 },
            { 66, 70, yFin, yFin + SUBE_AL_SOLTAR },
            { 70, 80, yFin + SUBE_AL_SOLTAR, PIN_REPOSO_Y }
        };
        double[][] alasP = { { 0, 5, 0, ALAS_GRADOS },
            { 38, 43, ALAS_GRADOS, 0 } };
        double[][] carroP = { { 4, 10, 0, carroFinal }, { 31, 36, carroFinal, 0 } };

        double rumbo = val(t, rumboP);
        double alcance = val(t, alcanceP);
        double pinY = val(t, pinP);
        // Normalised to 0..1.
        double alas = val(t, alasP) / ALAS_GRADOS;
        double carro = val(t, carroP);

        double pinX = PIVOTE_X + alcance * Math.sin(Math.toRadians(rumbo));
        double pinZ = PIVOTE_Z + alcance * Math.cos(Math.toRadians(rumbo));

        double theta;
        double inclZ = 0;
        if (t < 18) {
            theta = 0;
        } else if (t < 30) {
            // La pieza se endereza a medida que sube el gancho.
            theta = Math.toDegrees(Math.asin(Mth.clamp((pinY - yc0) / (L + LUG), 0, 1)));
        } else {
            // Colgada: se inclina con la velocidad del gancho y se balancea
            // con amortiguación.
            double tau = t - 30;
            double amp = balanceoGrados(modulos);
            double w = 2 * Math.PI / periodoBalanceo(modulos);
            // Decays with time constant 2.6: at tau = 2.6 the swing is about 37% of amp.
            double sway = amp * Math.exp(-tau / 2.6) * Math.sin(w * tau);
            double dt = 0.05;
            double k = 0.005;
            // Central difference over ±0.05 of the hook's horizontal position. atan keeps the lean
            // below 90°.
            double vx = (posX(t + dt, rumboP, alcanceP) - posX(t - dt, rumboP, alcanceP)) / (2 * dt);
            double vz = (posZ(t + dt, rumboP, alcanceP) - posZ(t - dt, rumboP, alcanceP)) / (2 * dt);
            double lx = Math.toDegrees(Math.atan(k * vx));
            double lz = Math.toDegrees(Math.atan(k * vz));
            theta = 90 - lx + sway;
            inclZ = lz;
            if (t >= T_APOYA_BB) {
                theta = 90;
                inclZ = 0; // apoyada en la pila
            }
        }
        double th = Math.toRadians(theta);
        double bz = Math.toRadians(inclZ);
        // Unit vector along the piece; tilt around X, then the side lean inclZ.
        double ux = Math.cos(th), uy = Math.sin(th) * Math.cos(bz), uz = Math.sin(th) * Math.sin(bz);

        double px, py, pz;
        if (t < 18) {
            px = carro + CARRO_X0;
            py = yc0;
            pz = RECOGIDA_Z;
        } else {
            // After t = 62 the pin is sampled at 62, so the piece stays put while the hook rises
            // and returns.
            double tp = Math.min(t, T_APOYA_BB); // una vez apoyada, la pieza deja de moverse
            double pxP = (tp == t) ? pinX : (PIVOTE_X + val(tp, alcanceP) * Math.sin(Math.toRadians(val(tp, rumboP))));
            double pzP = (tp == t) ? pinZ : (PIVOTE_Z + val(tp, alcanceP) * Math.cos(Math.toRadians(val(tp, rumboP))));
            double pyP = (tp == t) ? pinY : val(tp, pinP);
            px = pxP - medio * ux;
            py = pyP - medio * uy;
            pz = pzP - medio * uz;
        }
        // 90 until t = 14, eases to 0 by t = 18, then follows the piece angle.
        double adaptador = t < 14 ? 90 : (t < 18 ? Mth.lerp(suave((t - 14) / 4), 90, 0) : theta);
        // The piece is shown only while 0 ≤ s < S_FIN.
        return new Pose(rumbo, alcance, pinY, alas, carro, s >= 0 && s < S_FIN, px, py, pz, theta, inclZ,
            adaptador);
    }

    private static double posX(double t, double[][] rumboP, double[][] alcanceP) {
        return PIVOTE_X + val(t, alcanceP) * Math.sin(Math.toRadians(val(t, rumboP)));
    }

    private static double posZ(double t, double[][] rumboP, double[][] alcanceP) {
        return PIVOTE_Z + val(t, alcanceP) * Math.cos(Math.toRadians(val(t, rumboP)));
    }

    /** Valor de una pista por tramos en t; suavizado salvo que el tramo pida frenado. */
    private static double val(double t, double[][] pista) {
        // Before the first segment this returns its start value; after all segments, the last end
        // value.
        double v = pista[0][2];
        for (double[] p : pista) {
            if (t < p[0])
                return v;
            if (t >= p[1]) {
                v = p[3];
                continue;
            }
            double x = (t - p[0]) / (p[1] - p[0]);
            // A fifth element equal to 1 selects frena; anything else uses suave.
            return p[2] + (p[3] - p[2]) * (p.length > 4 && p[4] == 1 ? frena(x) : suave(x));
        }
        return v;
    }

    static double suave(double x) {
        x = Mth.clamp(x, 0, 1);
        // Smoothstep, flat at both ends; suave(0.5) = 0.5.
        return x * x * (3 - 2 * x);
    }

    /** Arranca rápido y frena al llegar. */
    static double frena(double x) {
        x = Mth.clamp(x, 0, 1);
        // Ease-out: frena(0.5) = 0.75, full speed at the start and zero at the end.
        return 1 - (1 - x) * (1 - x);
    }
}
