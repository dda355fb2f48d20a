package com.velnevex.celestech.plataforma;

/**
 * Convierte la fase del cohete en su movimiento: posición, giro, empuje, cardanes y aletas que
 * consume el renderizado.
 */
public final class TrayectoriaCohete {

    /** Asentado tras el despegue: oscilación amortiguada. */
    public static final double ASENTAR_HZ = 1.5, ASENTAR_AMORT = 0.35;
    public static final double ASENTAR_GRADOS = 0.15, ASENTAR_BLOQUES = 0.10;

    /** Balanceo del cohete sobre su eje durante el ascenso. */
    public static final double BALANCEO_DESDE = 5.5, BALANCEO_DURA = 3.5, BALANCEO_GRADOS = 90.0;

    /** Maniobra de inclinación inicial (kick). */
    public static final double KICK_DESDE = 8.0, KICK_DURA = 4.0, KICK_GRADOS = 6.0;

    /** Grados por segundo de cabeceo tras el kick. */
    public static final double GIRO_GRAVITATORIO = 2.2;

    /** Bajada de empuje al cruzar la velocidad del sonido. */
    public static final double TRANSONICO_DESDE = 8.5, TRANSONICO_DURA = 2.0, TRANSONICO_BAJA = 0.3;

    /** Cardanes: ruido aleatorio y desvío del kick. */
    public static final double CARDAN_RUIDO = 0.8, CARDAN_KICK = 2.5;

    /** Avance total hacia la torre durante el regreso. */
    public static final double ADELANTE_REGRESO = 150.0;

    /** Tau en que termina el guiado hacia la torre. */
    public static final double TAU_FIN_GUIADO = 3.0;

    /** Reingreso: ángulo de ataque, su rumbo y su duración. */
    public static final double ATAQUE_GRADOS = 12.0;

    public static final double ATAQUE_RUMBO = -35.0;
    public static final double ATAQUE_DURA = 10.0;
    public static final double CORRECCION_LATERAL = 1.2, CORRECCION_LONGITUDINAL = 0.8;

    /** Desvío máximo de las aletas, en grados. */
    public static final double ALETA_MAX = 18.0;
    /** Empuje relativo al inicio y al final del hoverslam. */
    public static final double HOVERSLAM_EMPUJE_INICIO = 1.0, HOVERSLAM_EMPUJE_FIN = 0.45;

    private TrayectoriaCohete() {}

    /** Lo que el render le aplica al cohete en un fotograma. */
    public record Movimiento(
            FaseCohete.Pose pose,
            double adelante, double derecha, double inclinacion, double rumbo, double balanceo,
            double velocidadVertical, double velocidadHorizontal,
            float[] empuje, // [7] un plumero por motor
            float[][] cardan, // [7][2] desvío de cada motor en dos ejes
            float[] aleta, // [4] ángulo de cada aleta
            float gasFrio, float calor) {
        /** Si en la fase actual los cardanes los mueve este código. */
        public boolean cardanPorCodigo() { return switch (pose.fase()) {
            // In CUENTA, OCULTO and any other phase, the gimbals are not driven by this code, even
            // though cuenta() fills the array with zeros.
            case DESPEGUE, ASCENSO, CAIDA, ENTRY_BURN, DESCENSO, HOVERSLAM, ATERRIZAJE -> true;
            default -> false; };
        }
    }

    /** Cuenta atrás + vuelo, de la mano de {@link FaseCohete}. */
    public static Movimiento calcular(PlataformaBE.Estado estado, double ahora,
                                      long ticksInicioCuenta, long ticksInicioVuelo, int ticksVuelo) {
        return de(FaseCohete.calcular(estado, ahora, ticksInicioCuenta, ticksInicioVuelo, ticksVuelo));
    }

    /** El vuelo puro, sin cuenta atrás. */
    public static Movimiento vuelo(double t, double T) {
        return de(FaseCohete.vuelo(t, T));
    }

    /** Cuánto empuja un motor en esa pose. */
    public static float empuje(FaseCohete.Pose pose, int motor) {
        return de(pose).empuje()[motor];
    }

    /** Intensidad del cono transónico en el ascenso. */
    public static double conoTransonico(double t) {
        // NaN for t, for example when there is no flight, gives no cone.
        if (Double.isNaN(t)) return 0;
        // The cone lasts 3.5 s starting at t = 8 and peaks at t = 9.75 s.
        return bump((t - 8.0) / 3.5);
    }

    /** Movimiento completo del cohete para una pose. */
    public static Movimiento de(FaseCohete.Pose pose) {
        return switch (pose.fase()) {
            case CUENTA -> cuenta(pose);
            case DESPEGUE, ASCENSO, OCULTO -> ascenso(pose);
            case CAIDA, ENTRY_BURN, DESCENSO, HOVERSLAM, ATERRIZAJE -> regreso(pose);
            // Any other phase leaves everything at rest: zero motion and empty arrays of the sizes
            // the render expects.
            default -> new Movimiento(pose, 0, 0, 0, 0, 0, 0, 0, new float[7], new float[7][2], new float[4], 0, 0);
        };
    }

    /* Cuenta atrás: los motores encienden escalonados y el cohete vibra. */
    private static Movimiento cuenta(FaseCohete.Pose pose) {
        double s = pose.segundos();
        double ign = FaseCohete.IGNICION_S[0];

        // Vibración creciente tras la primera ignición y un golpe amortiguado al encender.
        double vibra = 0.03 + 0.12 * suave((s - ign) / 3.0);
        // A damped 2.2 Hz kick after the first ignition, with amplitude 0.25 that decays with a
        // 0.6 s time constant.
        double chispazo = s > ign ? 0.25 * Math.exp(-(s - ign) / 0.6)
                * Math.sin(2 * Math.PI * 2.2 * (s - ign)) : 0;
        double tx = vibra * ruido(s, 1) + 0.4 * chispazo;
        double ty = vibra * ruido(s, 2) + chispazo;

        float[] empuje = new float[7];
        for (int m = 0; m < 7; m++) {
            double desde = s - FaseCohete.IGNICION_S[m];
            // Each engine starts at 0.35 and rises smoothly to 0.75, reaching it at s = 10 no
            // matter when it lit. The divisor assumes every IGNICION_S value is below 10.
            if (desde >= 0) empuje[m] = (float) (0.35 + 0.4 * suave(desde / (10.0 - FaseCohete.IGNICION_S[m])));
        }
        // The lateral offset becomes magnitude plus heading, the same tilt/heading form as the
        // rest of the phases.
        return new Movimiento(pose, 0, 0, Math.hypot(tx, ty), Math.toDegrees(Math.atan2(ty, tx)),
                0, 0, 0, empuje, new float[7][2], new float[4], 0, 0);
    }

    /** Cabeceo en ascenso: vertical, kick y giro gravitatorio hasta 70 grados. */
    public static double cabeceo(double t) {
        if (t <= KICK_DESDE) return 0;
        if (t < KICK_DESDE + KICK_DURA) return KICK_GRADOS * suave((t - KICK_DESDE) / KICK_DURA);
        // After the kick (t = 12 s) pitch grows 2.2°/s from 6° and stops at 70°, which it reaches
        // at t ≈ 40.5 s.
        return Math.min(70.0, KICK_GRADOS + GIRO_GRAVITATORIO * (t - KICK_DESDE - KICK_DURA));
    }

    /** Avance horizontal integrando la velocidad por la regla de Simpson. */
    public static double desplazamientoAdelante(double t) {
        // Beyond 60 s the horizontal distance stops growing.
        double fin = Math.min(t, 60.0);
        if (fin <= KICK_DESDE) return 0;
        // Steps of about 0.1 s, with n forced even because Simpson's rule requires it. For
        // example, at t = 9.05 the span is 1.05 s, so n = 11 becomes 12 and h = 0.0875.
        int n = Math.max(2, (int) Math.ceil((fin - KICK_DESDE) / 0.1));
        if (n % 2 == 1) n++;
        double h = (fin - KICK_DESDE) / n;
        double suma = 0;
        for (int i = 0; i <= n; i++) {
            double u = KICK_DESDE + i * h;
            double f = FaseCohete.velocidadSubida(u) * Math.sin(Math.toRadians(cabeceo(u)));
            suma += f * (i == 0 || i == n ? 1 : (i % 2 == 1 ? 4 : 2));
        }
        return suma * h / 3.0;
    }

    private static Movimiento ascenso(FaseCohete.Pose pose) {
        // Negative times are treated as the instant of liftoff.
        double t = Math.max(0, pose.t());
        double vy = FaseCohete.velocidadSubida(t);
        double theta = cabeceo(t);

        double asentado = amortiguado(t, ASENTAR_HZ, ASENTAR_AMORT);
        double sacudida = 0.04 * ruido(t, 3) * (1 - suave(t / 5.0)); // se apaga en los primeros segundos
        double lateral = ASENTAR_GRADOS * asentado + sacudida;

        double balanceo = BALANCEO_GRADOS * suave((t - BALANCEO_DESDE) / BALANCEO_DURA);
        double adelante = desplazamientoAdelante(t) + 0.05 * asentado;
        double derecha = 0.1 * asentado;

        double vh = vy * Math.sin(Math.toRadians(theta));
        double vv = vy * Math.cos(Math.toRadians(theta));

        double transonico = 1 - TRANSONICO_BAJA * bump((t - TRANSONICO_DESDE) / TRANSONICO_DURA);
        float[] empuje = new float[7];
        float[][] cardan = new float[7][2];
        double kick = CARDAN_KICK * bump((t - KICK_DESDE) / KICK_DURA);
        double entra = suave(t / 0.6); // los cardanes entran poco a poco tras el encendido
        for (int m = 0; m < 7; m++) {
            empuje[m] = (float) transonico;
            cardan[m][0] = (float) (entra * (CARDAN_RUIDO * ruido(t, m) + kick));
            cardan[m][1] = (float) (entra * CARDAN_RUIDO * ruido(t, m + 7));
        }

        // Pitch and lateral offset combine in the same way as in cuenta: total magnitude plus
        // direction.
        return new Movimiento(pose, adelante, derecha,
                Math.hypot(theta, lateral), Math.toDegrees(Math.atan2(lateral, theta)),
                balanceo, vv, vh, empuje, cardan, new float[4], 0, 0);
    }

    /** Calor de reingreso según tau. */
    public static float calor(double tau) {
        if (Double.isNaN(tau) || tau >= 48.0) return 0;
        // Heating starts at tau = 48, rises to 0.5 by tau = 38, peaks at 1 around tau = 35 and
        // drops back to 0.5 by tau = 12, then to 0.2 at tau = 0.
        if (tau > 38) return (float) (0.5 * suave((48.0 - tau) / 10.0));
        if (tau > 30) return (float) (0.5 + 0.5 * suave((38 - tau) / 3.0));
        if (tau > 12.0) return (float) (1.0 - 0.5 * suave((30 - tau) / 18.0));
        return (float) (0.5 - 0.3 * suave((12.0 - Math.max(0, tau)) / 12.0));
    }

    /** Avance hacia la torre durante el regreso. */
    public static double adelanteRegreso(double tau) {
        // Smoothstep over tau from 3 to 48. With tau = 25.5, u = 0.5 and the forward distance is
        // 75 blocks.
        double u = clamp((tau - TAU_FIN_GUIADO) / 45.0, 0, 1);
        return ADELANTE_REGRESO * u * u * (3 - 2 * u);
    }

    /** Velocidad hacia la torre: derivada de {@link #adelanteRegreso} respecto de tau. */
    public static double velocidadHaciaLaTorre(double tau) {
        double ancho = 45.0;
        double u = clamp((tau - TAU_FIN_GUIADO) / ancho, 0, 1);
        // 900 = 6·150, so this is the derivative of 150·(3u² − 2u³) divided by the 45 width. At u
        // = 0.5 it is 5 blocks per unit of tau.
        return 900.0 * u * (1 - u) / ancho;
    }

    private static Movimiento regreso(FaseCohete.Pose pose) {
        double tau = Math.max(0, pose.tau());

        double vBajada = FaseCohete.velocidadBajada(tau);
        double vh = velocidadHaciaLaTorre(tau);
        double adelante = adelanteRegreso(tau);
        // The tilt follows the direction of the velocity: vertical when vh = 0, leaning toward the
        // tower as it approaches.
        double guia = Math.toDegrees(Math.atan2(vh, vBajada)); // ángulo de la trayectoria

        double ataque = ATAQUE_GRADOS * (1 - suave((48.0 - tau) / ATAQUE_DURA));
        double phi = Math.toRadians(ATAQUE_RUMBO);
        double dirige = suave((48.0 - tau) / 6.0) * (1 - suave((12.0 - tau) / 6.0));
        double tx = guia + ataque * Math.cos(phi) + CORRECCION_LONGITUDINAL * dirige * Math.sin(2 * Math.PI * tau / 5.3 + 1.0);
        double ty = ataque * Math.sin(phi) + CORRECCION_LATERAL * dirige * Math.sin(2 * Math.PI * tau / 7.0);

        // Deshace el balanceo del ascenso.
        double balanceo = BALANCEO_GRADOS * (1 - suave((48.0 - tau) / 40.0));

        float[] empuje = new float[7];
        switch (pose.fase()) {
            case ENTRY_BURN: {
                // Encendido de reentrada con tres motores.
                double seg = 38.0 - tau;
                // The burn lasts 8 s starting at tau = 38. It ramps in over 0.6 s and cuts out
                // between seconds 7.4 and 8.
                float e = (float) ((0.7 + 0.3 * suave(seg / 8.0)) * suave(seg / 0.6)
                        * (1 - suave((seg - 7.4) / 0.6)));
                empuje[0] = empuje[1] = empuje[4] = e;
                break;
            }
            case HOVERSLAM: empuje[0] = empujeAterrizaje(tau, 1); break;
            case ATERRIZAJE: {
                // The engine cuts out between 5.0 and 5.2 s of the landing pose.
                double corte = 1 - suave((pose.segundos() - 5.0) / (5.2 - 5.0));
                empuje[0] = empujeAterrizaje(tau, (float) corte);
                break;
            }
            default: break;
        }

        float[][] cardan = new float[7][2];
        for (int m = 0; m < 7; m++) {
            // Only engines that are firing move their gimbals. At full thrust from 0.2 upward,
            // because 0.2·5 = 1.
            if (empuje[m] <= 0) continue;
            double vivo = Math.min(1f, empuje[m] * 5f);
            cardan[m][0] = (float) (vivo * (CORRECCION_LATERAL * ruido(tau, m) + 0.5 * dirige * Math.sin(2 * Math.PI * tau / 4.1)));
            cardan[m][1] = (float) (vivo * CORRECCION_LATERAL * ruido(tau, m + 7));
        }

        // Fin weight by stage: 0.5 at entry, lower during the burn, up to 1 during the descent,
        // and down to 0 in the last 4 units of tau.
        double wAleta = tau > 38 ? 0.5
                : tau > 30 ? 0.5 - 0.3 * suave((38 - tau) / 3.0)
                : tau > 12 ? 0.2 + 0.8 * suave((30 - tau) / 3.0) : 1 - suave((12 - tau) / 4.0);
        float[] aleta = new float[4];
        for (int i = 0; i < 4; i++) {
            aleta[i] = (float) (ALETA_MAX * wAleta * Math.sin(2 * Math.PI * tau / (5.5 + 0.7 * i) + 1.9 * i));
        }

        // Gas frío al inicio del descenso y al tocar tierra.
        float gas = (float) Math.max(0.5 * (1 - suave((48.0 - tau) / 4.0)), 0.7 * suave((4.0 - tau) / 1.0));

        // The vertical and horizontal velocities are negative because the rocket is going down and
        // toward the tower.
        return new Movimiento(pose, adelante, 0, Math.hypot(tx, ty), Math.toDegrees(Math.atan2(ty, tx)),
                balanceo, -vBajada, -vh, empuje, cardan, aleta, gas, calor(tau));
    }

    /** Empuje de aterrizaje, multiplicado por el corte. */
    private static float empujeAterrizaje(double tau, float corte) {
        double t = Math.max(0, tau);
        double base = 1 - 0.55 * suave((12.0 - t) / 12.0);
        // Thrust ramps in over 0.5 tau from tau = 12 and falls to 45% as it touches down. For
        // example, base at tau = 0 is 0.45.
        return (float) (base * suave((12.0 - t) / 0.5) * corte);
    }

    /** Interpolación suave entre 0 y 1. */
    static double suave(double x) {
        double t = clamp(x, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Medio seno entre 0 y 1; cero fuera. */
    static double bump(double x) {
        return x <= 0 || x >= 1 ? 0 : Math.sin(Math.PI * x);
    }

    /** Oscilación subamortiguada de segundo orden. */
    static double amortiguado(double t, double hz, double zeta) {
        if (t <= 0) return 0;
        double w = 2 * Math.PI * hz;
        // Damped sine with ζ = 0.35. With hz = 1.5 the envelope drops to about e^(−3.3) ≈ 0.037 in
        // 1 s.
        return Math.exp(-zeta * w * t) * Math.sin(w * t);
    }

    /** Vaivén pseudoaleatorio a partir de dos senos. */
    static double ruido(double t, int k) {
        // Each index k gives different frequencies and phases, so engines and axes do not move in
        // sync. The amplitude is at most 1.
        return 0.6 * Math.sin(2 * Math.PI * (0.9 + 0.13 * k) * t + 1.7 * k)
                + 0.4 * Math.sin(2 * Math.PI * (2.3 - 0.17 * k) * t + 3.1 * k);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
