package com.velnevex.celestech.supernova;

/**
 * El giro del núcleo de la cámara: velocidad angular y ángulo según la fase y el tiempo {@code s}
 * (en segundos) transcurrido en ella, más las modulaciones visuales que de ellos dependen.
 */
public final class GiroCamara {

    /** Velocidad de giro en reposo. */
    public static final double REPOSO = 30.0;
    /** Velocidad de giro al terminar la carga. */
    public static final double CARGA = 110.0;
    /** Velocidad que se suma a la de carga con la fuerza de colapso al máximo. */
    public static final double SOBRECARGA = 220.0;

    /** Duración del arranque de la carga, en segundos. */
    public static final double T_ARRANQUE = 3.6;
    /** Duración del sellado, en segundos. */
    public static final double T_SELLANDO = 3.2;
    /** Duración del colapso, en segundos. */
    public static final double T_COLAPSO = 10.0;

    /**
     * The heartbeat starts at 0.9 cycles per second and the rates below rise from there;
     * CICLOS_SELLANDO must match ciclosLatido(SELLANDO, T_SELLANDO) so there is no jump when
     * entering the collapse.
     */
    private static final double LATIDO_BASE = 0.9, LATIDO_SUBE = 3.6;
    /** Ciclos de latido acumulados al final del sellado. */
    private static final double CICLOS_SELLANDO = 3.3408000000000007;

    private GiroCamara() {
    }

    /** Fuerza del colapso (0–1): sube suave en el sellado hasta 0,22 y de ahí a 1 en el colapso. */
    public static float fuerza(EstadoCamara e, double s) {
        return switch (e) {
            case SELLANDO -> 0.22f * (float) suave(s / T_SELLANDO);
            // The negative s is clamped to 0; at the end of the collapse (s ≥ 10) it reaches 1,
            // joining the 0.22 from the sealing stage continuously.
            case COLAPSO -> 0.22f + 0.78f * (float) Math.pow(Math.min(1.0, Math.max(0.0, s) / T_COLAPSO), 1.3);
            default -> 0f;
        };
    }

    /** Compresión del núcleo (0–1): lineal hasta 0,08 en el sellado y cúbica hasta 1 en el colapso. */
    public static float compresion(EstadoCamara e, double s) {
        return switch (e) {
            case SELLANDO -> 0.08f * (float) (Math.max(0.0, s) / T_SELLANDO);
            case COLAPSO -> {
                double x = Math.min(1.0, Math.max(0.0, s) / T_COLAPSO);
                yield (float) (0.08 + 0.92 * x * x * x);
            }
            default -> 0f;
        };
    }

    /**
     * Ciclos de latido acumulados a los {@code s} segundos de la fase; el colapso continúa desde los
     * acumulados en el sellado.
     */
    public static double ciclosLatido(EstadoCamara e, double s) {
        s = Math.max(0.0, s);
        return switch (e) {
            // Integral of a rate that rises linearly from 0.9 by 0.09 per second.
            case SELLANDO -> LATIDO_BASE * s + 0.09000000000000001 * s * s / 2.0;
            // Starting from the sealing total; the s⁴ term speeds the heartbeat up sharply near
            // the end of the collapse.
            case COLAPSO -> CICLOS_SELLANDO + 1.1880000000000002 * s + 3.3120000000000003 * Math.pow(s, 4.0) / 4000.0;
            default -> 0.0;
        };
    }

    /** Latido en [-1, 1], senoidal sobre la fracción del ciclo actual. */
    public static float latido(EstadoCamara e, double s) {
        double c = ciclosLatido(e, s);
        return (float) Math.sin(2.0 * Math.PI * (c - Math.floor(c)));
    }

    /** Rampa suave del último segundo del colapso. */
    public static double finColapso(double s) {
        // Goes from 0 at 9 s to 1 at 10 s.
        return suave(s - 9.0);
    }

    /** Escala de la estrella: late en el sellado y el colapso, y se encoge al final del colapso. */
    public static float respiracionEstrella(EstadoCamara e, double s) {
        if (e != EstadoCamara.SELLANDO && e != EstadoCamara.COLAPSO) return 1f;
        double amp = 0.01 + 0.06 * compresion(e, s);
        double f = 1.0 + amp * latido(e, s);
        // At the end of the collapse the star shrinks by up to 30%.
        if (e == EstadoCamara.COLAPSO) f *= 1.0 - 0.3 * finColapso(s);
        return (float) f;
    }

    /**
     * Escala de la vasija: late con la compresión en el sellado y el colapso, se contrae al final del
     * colapso y rebota en el estallido y la apertura.
     */
    public static float respiracionVasija(EstadoCamara e, double s) {
        s = Math.max(0.0, s);
        return switch (e) {
            case SELLANDO, COLAPSO -> {
                double f = 1.0 + (0.004 + 0.02 * compresion(e, s)) * latido(e, s);
                if (e == EstadoCamara.COLAPSO) {
                    // Contracts by 4% between 9.4 and 10 s.
                    f *= 1.0 - 0.04 * suave((s - 9.4) / 0.6);
                }
                yield (float) f;
            }
            // Two exponentials: a fast dip (0.04 s) and a slower swell (0.3 s); at s = 0 it gives
            // 0.96.
            case ESTALLIDO -> (float) (1.0 + 0.06 * Math.exp(-s / 0.3) - 0.1 * Math.exp(-s / 0.04));
            // The 1.5 s offset keeps going from a residual bump at the start of the opening.
            case ABRIENDO -> (float) (1.0 + 0.06 * Math.exp(-(s + 1.5) / 0.3));
            default -> 1f;
        };
    }

    /** Suavizado cúbico (smoothstep) sobre x acotado a [0, 1]. */
    static double suave(double x) {
        x = Math.min(1.0, Math.max(0.0, x));
        return x * x * (3.0 - 2.0 * x);
    }

    /** Rampa del arranque: smoothstep elevado a 0,8. */
    static double arranque(double x) {
        return Math.pow(suave(x), 0.8);
    }

    /** Progreso (0–1) del arranque de la carga. */
    public static float encendidoCarga(double s) {
        return (float) arranque(Math.max(0.0, s) / T_ARRANQUE);
    }

    /** Velocidad propia de la fase a los {@code s} segundos, sin contar la velocidad de entrada. */
    static double omegaPropia(EstadoCamara e, double s) {
        return switch (e) {
            case SELLANDO, COLAPSO -> CARGA + SOBRECARGA * fuerza(e, s);
            case ESTALLIDO, ABRIENDO, INACTIVA -> REPOSO;
            // The charge goes from 30 to 110 along the start-up ramp and stays there past
            // T_ARRANQUE.
            case CARGANDO -> REPOSO + (CARGA - REPOSO) * arranque(s / T_ARRANQUE);
        };
    }

    /** Duración del tramo en que la velocidad propia varía (0 si es constante). */
    static double tramo(EstadoCamara e) {
        return switch (e) {
            case SELLANDO -> T_SELLANDO;
            case COLAPSO -> T_COLAPSO;
            case CARGANDO -> T_ARRANQUE;
            default -> 0.0;
        };
    }

    /**
     * Pares {@code {peso, constante de tiempo}} con que se desvanece la diferencia entre la velocidad de
     * entrada y la propia de la fase.
     */
    static double[][] residuo(EstadoCamara e) {
        return switch (e) {
            // Every switch covers all the phases, so a new value in EstadoCamara forces updating
            // these switches.
            case SELLANDO, COLAPSO -> new double[][]{{1.0, 0.4}};
            case ESTALLIDO -> new double[][]{{0.6, 0.5}, {0.4, 2.2}};
            case ABRIENDO -> new double[][]{{1.0, 2.2}};
            case INACTIVA -> new double[][]{{1.0, 2.5}};
            case CARGANDO -> new double[][]{{1.0, 0.7}};
        };
    }

    /**
     * Velocidad a los {@code s} segundos de la fase partiendo de {@code omega0}: la propia de la fase
     * más la diferencia de entrada, que se desvanece según {@link #residuo}.
     */
    public static double omega(EstadoCamara e, double s, double omega0) {
        // At s ≤ 0 the entry speed is returned untouched; this avoids a jump when the phase
        // changes.
        if (s <= 0) return omega0;
        double g = 0;
        for (double[] p : residuo(e)) g += p[0] * Math.exp(-s / p[1]);
        // The entry difference is measured against the phase's own speed at s = 0, so at s → 0⁺ it
        // gives exactly omega0.
        return omegaPropia(e, s) + (omega0 - omegaPropia(e, 0)) * g;
    }

    /** Ángulo a los {@code s} segundos de la fase: {@code theta0} más la integral de {@link #omega}. */
    public static double theta(EstadoCamara e, double s, double theta0, double omega0) {
        // For negative s it extrapolates linearly with omega0.
        if (s <= 0) return theta0 + omega0 * s;
        double t = tramo(e);
        double propia;
        if (t <= 0) {
            // With no varying stretch, the phase's own speed is REPOSO; this only fits the phases
            // whose omegaPropia is constant REPOSO.
            propia = REPOSO * s;
        } else {
            propia = integrar(e, Math.min(s, t));
            if (s > t) propia += omegaPropia(e, t) * (s - t); // pasado el tramo, la velocidad es constante
        }
        double g = 0;
        // Exact integral of each exponential: weight·tau·(1 − e^(−s/tau)).
        for (double[] p : residuo(e)) g += p[0] * p[1] * (1.0 - Math.exp(-s / p[1]));
        return theta0 + propia + (omega0 - omegaPropia(e, 0)) * g;
    }

    /** Integral de la velocidad propia en [0, s] por la regla de Simpson, con paso de hasta 0,08. */
    private static double integrar(EstadoCamara e, double s) {
        // n is always even and ≥ 2, as Simpson requires; at 3.2 s it gives n = 80, h = 0.04.
        int n = Math.max(2, 2 * (int) Math.ceil(s / 0.08));
        double h = s / n;
        double suma = omegaPropia(e, 0) + omegaPropia(e, s);
        for (int i = 1; i < n; i++) suma += omegaPropia(e, i * h) * (i % 2 == 1 ? 4 : 2);
        return suma * h / 3.0;
    }

    /** {@code {theta, omega}}, con theta normalizado a [0, 360). */
    public static double[] estadoEn(EstadoCamara e, double s, double theta0, double omega0) {
        // Java's % keeps the sign; negative results are moved into [0, 360).
        double th = theta(e, s, theta0, omega0) % 360.0;
        return new double[]{th < 0 ? th + 360.0 : th, omega(e, s, omega0)};
    }

    /** Amplitud del cabeceo, de 22 a 40 según la velocidad. */
    public static double amplitudCabeceo(double omega) {
        // Clamped: at 30 it gives 22 and from 330 on, 40.
        return 22.0 + 18.0 * suave((omega - REPOSO) / 300.0);
    }

    /** Vibración del núcleo (0–1): empieza a 170 de velocidad y es plena a 320. */
    public static double vibracion(double omega) {
        return suave((omega - 170.0) / 150.0);
    }
}
