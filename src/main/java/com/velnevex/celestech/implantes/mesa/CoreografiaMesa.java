package com.velnevex.celestech.implantes.mesa;

/**
 * Coreografía de la mesa: dado el estado y la fase, devuelve el OBJETIVO
 * de ambos brazos y de la placa. Son funciones puras del tiempo.
 *
 * Ciclo de fabricación (0..1):
 *   derecho: espera → almacén (recoge placa) → plato (la suelta) → espera
 *            mientras se graba → plato (la recoge) → cámara (la suelta)
 *            → espera
 *   izquierdo: espera → sube sobre el plato y recorre el grabado con el
 *            láser → vuelve a espera
 */
public final class CoreografiaMesa {

    private CoreografiaMesa() {}

    public record Objetivo(
        CinematicaMesa.Pose izq, CinematicaMesa.Pose der,
        double agarre,                 // 0..1 cierre de las pinzas
        double[] placa, boolean placaVisible,
        double compIn, double compOut,
        double laser,                  // 0..1 potencia visible del láser
        double grabado, double u, double v
    ) {}

    // ---- Geometría ----------------------------------------------------
    public static final double[] ALMACEN = { -3.2, 0.0, 5.8 };
    public static final double[] CAMARA = { -3.2, 0.0, -5.8 };
    public static final double Y_ALTA = 19.95, Y_PLATO = 19.7, Y_HONDA = 18.2, COLGA = 0.25;
    public static final double Y_CARA = 19.9, Y_LASER = 21.9;

    // Postura de espera del izquierdo {x, y, z, psi}.
    private static final double[] ESPERA_L = { 3.6, 29.5, 1.6, 150 };

    // ---- Posturas del derecho {x, y, z, psi} --------------------------
    private static final double[] ESPERA_R = { -3.6, 27.5, -2.0, 140 };
    /**
     * All pick and drop poses use psi 180, gripper vertical. The "sobre" poses at height 24.5 keep
     * the lifts and transfers above the obstacles.
     */
    private static final double[] SOBRE_ALMACEN = { ALMACEN[0], 24.5, ALMACEN[2], 180 };
    private static final double[] EN_ALMACEN = { ALMACEN[0], 20.2, ALMACEN[2], 180 };
    private static final double[] SOBRE_PLATO = { 0, 24.5, 0, 180 };
    private static final double[] EN_PLATO = { 0, Y_ALTA, 0, 180 };
    private static final double[] SOBRE_CAMARA = { CAMARA[0], 24.5, CAMARA[2], 180 };
    private static final double[] EN_CAMARA = { CAMARA[0], 20.2, CAMARA[2], 180 };

    private static double[] k(double p, double[] w) {
        return new double[] { p, w[0], w[1], w[2], w[3] };
    }

    // {progreso, x, y, z, psi}
    private static final double[][] PINZA_ENTRADA = {
        k(0.00, ESPERA_R),
        k(0.045, SOBRE_ALMACEN), k(0.072, EN_ALMACEN),      // baja y agarra
        k(0.100, EN_ALMACEN),
        k(0.128, SOBRE_ALMACEN), k(0.168, SOBRE_PLATO),
        k(0.192, EN_PLATO), k(0.218, EN_PLATO),             // baja y suelta
        k(0.245, SOBRE_PLATO), k(0.280, ESPERA_R),
    };
    private static final double[][] PINZA_SALIDA = {
        k(0.775, ESPERA_R),
        k(0.805, SOBRE_PLATO), k(0.828, EN_PLATO),          // baja y agarra
        k(0.850, EN_PLATO),
        k(0.872, SOBRE_PLATO), k(0.900, SOBRE_CAMARA),
        k(0.920, EN_CAMARA), k(0.940, EN_CAMARA),           // suelta en la cámara
        k(0.960, SOBRE_CAMARA), k(0.985, ESPERA_R),
    };

    // ---- Ventanas de agarre -------------------------------------------
    public static final double T_VA = 0.285, T_GRABA = 0.33, T_FIN_GRABA = 0.735, T_VUELVE = 0.79;
    /**
     * Each close window starts after the gripper reaches the pick pose and ends before it lifts.
     * For example, it reaches EN_ALMACEN at 0.072, closes over 0.074..0.090, and lifts at 0.100.
     * Row i of CIERRA pairs with row i of ABRE.
     */
    private static final double[][] CIERRA = { { 0.074, 0.090 }, { 0.830, 0.846 } };
    private static final double[][] ABRE = { { 0.194, 0.210 }, { 0.922, 0.936 } };

    // Posturas de espera resueltas una vez; si alguna no alcanza, falla
    // ya al cargar la clase.
    private static final CinematicaMesa.Pose P_ESPERA_L = resolver(1, ESPERA_L);
    private static final CinematicaMesa.Pose P_ESPERA_R = resolver(-1, ESPERA_R);
    private static CinematicaMesa.Pose resolver(int s, double[] w) {
        return CinematicaMesa.resolverOError(s, w[0], w[1], w[2], w[3]);
    }

    /**
     * @param s segundos desde el cambio de estado
     * @param p progreso [0,1] del ciclo de fabricación
     * @param t tiempo en segundos para el balanceo de espera
     */
    public static Objetivo objetivo(EstadoMesa estado, double s, double p, double t) {
        return switch (estado) {
            case REPOSO -> sinPlaca(CinematicaMesa.REPOSO, CinematicaMesa.REPOSO);
            case ARRANCANDO -> {
                // Start-up interpolates joint angles over 1.6 s of the state; at s ≥ 1.6 it holds
                // the waiting pose.
                double k = ss(s / 1.6);   // de REPOSO a la postura de espera
                yield sinPlaca(
                    CinematicaMesa.REPOSO.lerp(P_ESPERA_L, k),
                    CinematicaMesa.REPOSO.lerp(P_ESPERA_R, k));
            }
            case FUNCIONANDO -> trabajo(p, t);
            case APAGANDO -> {
                // Shutdown holds the waiting pose for 0.9 s, then interpolates to rest over 1.8 s,
                // finishing at s = 2.7.
                double k = ss((s - 0.9) / 1.8);
                yield sinPlaca(
                    P_ESPERA_L.lerp(CinematicaMesa.REPOSO, k),
                    P_ESPERA_R.lerp(CinematicaMesa.REPOSO, k));
            }
        };
    }

    private static Objetivo sinPlaca(CinematicaMesa.Pose l, CinematicaMesa.Pose r) {
        // With no plate shown, the plate sits sunk in the store at Y_HONDA.
        return new Objetivo(l, r, 0, new double[] { ALMACEN[0], Y_HONDA, ALMACEN[2] },
            false, 0, 0, 0, 0, 0, 0);
    }

    private static Objetivo trabajo(double p, double t) {
        // ---- Derecho: sigue su ruta; en espera, con un leve balanceo ----
        double[] r = p < 0.5 ? ruta(PINZA_ENTRADA, p) : ruta(PINZA_SALIDA, p);
        if (p >= 0.28 && p < 0.775) r = ESPERA_R.clone();   // grabando
        if (p >= 0.985) r = ESPERA_R.clone();               // ciclo terminado
        // Exact comparison with ESPERA_R. The sway is added only when the path returned the
        // waiting point itself, not in the middle of a blend.
        boolean espera = (r[0] == ESPERA_R[0] && r[1] == ESPERA_R[1] && r[2] == ESPERA_R[2]);
        if (espera) {
            r[0] += 0.18 * Math.sin(0.8 * t);
            r[1] += 0.12 * Math.sin(1.1 * t);
            r[2] += 0.15 * Math.cos(0.7 * t);
        }
        // If a swayed or blended point is out of reach, the arm falls back to its waiting pose
        // instead of failing.
        CinematicaMesa.Pose der = resolverSuave(-1, r, P_ESPERA_R);

        // ---- Izquierda: láser sobre el recorrido del grabado -----------
        double g = Math.max(0, Math.min(1, (p - T_GRABA) / (T_FIN_GRABA - T_GRABA)));
        double[] pt = GrabadoMesa.en(g);
        double[] l;
        if (p < T_VA) {
            l = ESPERA_L.clone();
            // balanceo del izquierdo mientras espera
            l[0] += 0.18 * Math.sin(0.7 * t);
            l[1] += 0.12 * Math.sin(1.0 * t);
            l[2] += 0.15 * Math.cos(0.9 * t);
        } else if (p < T_GRABA) {
            // This approaches the first point of the path at laser height 21.9 (Y_LASER) with the
            // laser pointing straight down. Path u maps to x and v maps to z.
            l = mezcla(ESPERA_L, new double[] { GrabadoMesa.en(0)[0], 21.9, GrabadoMesa.en(0)[1], 180 },
                ss((p - T_VA) / (T_GRABA - T_VA)));
        } else if (p <= T_FIN_GRABA) {
            l = new double[] { pt[0], 21.9, pt[1], 180 };
        } else if (p < T_VUELVE) {
            double[] fin = GrabadoMesa.en(1);
            double[] offPlato = { fin[0], 21.9, fin[1], 180 };
            l = mezcla(offPlato, ESPERA_L, ss((p - T_FIN_GRABA) / (T_VUELVE - T_FIN_GRABA)));
        } else {
            l = ESPERA_L.clone();
        }
        CinematicaMesa.Pose izq = resolverSuave(1, l, P_ESPERA_L);

        // ---- Agarres --------------------------------------------------
        double agarre = 0;
        for (int i = 0; i < CIERRA.length; i++) {
            // The close ramp is multiplied by (1 - open ramp), giving 1 between the two windows
            // and 0 elsewhere. Max keeps the stronger of the two grab cycles.
            agarre = Math.max(agarre, ss((p - CIERRA[i][0]) / (CIERRA[i][1] - CIERRA[i][0]))
                * (1 - ss((p - ABRE[i][0]) / (ABRE[i][1] - ABRE[i][0]))));
        }

        // ---- Láser: se enciende y apaga suavemente, solo donde se graba ----
        double laser = ss((p - T_GRABA) / 0.012) * (1 - ss((p - 0.723) / 0.012))
            * (GrabadoMesa.activo(g) ? 1 : 0);

        // ---- Placa ----------------------------------------------------
        double[] placa;
        if (p < 0.150) {
            double u = ss((p - 0.020) / 0.025);     // sube desde el almacén
            // The plate rises 1.75 from Y_HONDA = 18.2 to 19.95 = Y_ALTA, the height at which it
            // is picked.
            placa = new double[] { ALMACEN[0], Y_HONDA + 1.75 * u, ALMACEN[2] };
        } else if (p < 0.872) {
            placa = new double[] { 0, Y_PLATO, 0 };
        } else {
            double u = ss((p - 0.936) / 0.024);     // baja dentro de la cámara
            // The drop inside the chamber starts at 0.936, which is the end of the second open
            // window.
            placa = new double[] { CAMARA[0], Y_ALTA - 1.75 * u, CAMARA[2] };
        }

        // Apertura de entrada (al principio del ciclo) y de salida (al final).
        double compIn = ss(p / 0.025) * (1 - ss((p - 0.128) / 0.022));
        double compOut = ss((p - 0.880) / 0.025) * (1 - ss((p - 0.958) / 0.022));

        return new Objetivo(izq, der, agarre, placa, true, compIn, compOut,
            laser, g, pt[0], pt[1]);
    }

    private static double[] ruta(double[][] claves, double p) {
        // Before the first key, the first pose is held; past the last key, the last pose is held
        // (line 372).
        if (p <= claves[0][0]) return new double[] { claves[0][1], claves[0][2], claves[0][3], claves[0][4] };
        for (int i = 0; i + 1 < claves.length; i++) {
            if (p <= claves[i + 1][0]) {
                // Each interval is eased with smoothstep, so the gripper stops at every key
                // instead of moving at constant speed.
                double u = ss((p - claves[i][0]) / (claves[i + 1][0] - claves[i][0]));
                double[] a = { claves[i][1], claves[i][2], claves[i][3], claves[i][4] };
                double[] b = { claves[i + 1][1], claves[i + 1][2], claves[i + 1][3], claves[i + 1][4] };
                return mezcla(a, b, u);
            }
        }
        double[] f = claves[claves.length - 1];
        return new double[] { f[1], f[2], f[3], f[4] };
    }

    private static double[] mezcla(double[] a, double[] b, double u) {
        return new double[] {
            a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u,
            a[2] + (b[2] - a[2]) * u, a[3] + (b[3] - a[3]) * u,
        };
    }

    private static CinematicaMesa.Pose resolverSuave(int s, double[] w, CinematicaMesa.Pose espera) {
        CinematicaMesa.Pose p = CinematicaMesa.resolver(s, w[0], w[1], w[2], w[3]);
        return p == null ? espera : p;
    }

    /** ¿Alcanza el brazo {@code s} la postura {@code w} = {x, y, z, psi}? */
    public static boolean alcanzable(int s, double[] w) {
        return CinematicaMesa.resolver(s, w[0], w[1], w[2], w[3]) != null;
    }

    /**
     * Smoothstep clamped to [0, 1]: ss(0) = 0, ss(0.5) = 0.5, ss(1) = 1, with zero slope at both
     * ends.
     */
    private static double ss(double x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }
}
