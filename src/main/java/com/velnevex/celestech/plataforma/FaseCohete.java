package com.velnevex.celestech.plataforma;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * La secuencia del cohete minero en el tiempo, dibujada con las animaciones Bedrock
 * {@code cohete_minero}: {@code reposo} (bucle) · {@code cuenta_atras} · {@code despegue} ·
 * {@code ascenso} · {@code vuelo_inercial} · {@code aterrizaje} · {@code abrir_bodega} y
 * {@code cerrar_bodega}.
 *
 * <p>Toda la física son funciones PURAS del tiempo (juego a 20 tk/s).
 *
 * <h3>La bajada, por tiempo restante τ (s)</h3>
 * <ol>
 *   <li><b>Caída</b> (τ 48→38).</li>
 *   <li><b>Entry-burn</b> (τ 38→30).</li>
 *   <li><b>Descenso</b> (τ 30→12).</li>
 *   <li><b>Hoverslam</b> (τ 12→5).</li>
 *   <li><b>Aterrizaje</b> (τ 5→0).</li>
 * </ol>
 */
public final class FaseCohete {

    private FaseCohete() {}

    public enum Fase {
        REPOSO, CUENTA, DESPEGUE, ASCENSO, OCULTO,
        CAIDA, ENTRY_BURN, DESCENSO, HOVERSLAM, ATERRIZAJE,
        ABRIR_BODEGA, CERRAR_BODEGA
    }

    public static final double REPOSO_S = 8.00;
    public static final double CUENTA_S = 10.00;
    public static final double DESPEGUE_S = 8.00;
    public static final double ASCENSO_S = 1.60;
    public static final double INERCIAL_S = 4.00;
    public static final double ATERRIZAJE_S = 7.00;
    public static final double BODEGA_S = 3.20;

    public static final double ALTURA_OCULTA = 480.0;

    // Tiempo restante τ (s) en que empieza cada fase de la bajada.
    public static final double ATERRIZAJE_DESDE = 5.0;
    public static final double HOVERSLAM_DESDE = 12.0;
    public static final double DESCENSO_DESDE = 30.0;
    public static final double ENTRY_DESDE = 38.0;
    public static final double REGRESO_S = 48.0;

    // Instantes (s) dentro del aterrizaje.
    public static final double TOQUE_S = 5.0;
    public static final double CORTE_LLAMA_S = 5.2;
    public static final double ENFRIAR_TOBERA_S = 6.4;

    /** Instante de la cuenta (s) en que arranca cada tobera; la central primero. */
    public static final double[] IGNICION_S =
            {7.00, 7.35, 7.60, 7.85, 7.35, 7.60, 7.85};

    // ===== LA BAJADA, por tramos de tiempo restante τ (s) =====
    // En cada tramo la velocidad |v| (m/s) varía linealmente entre los valores de V_TRAMO;
    // las alturas al inicio de cada tramo se integran de ellas.
    public static final double[] TAU_TRAMO = {0, 3, 12, 30, 38, 48};
    public static final double[] V_TRAMO = {1.2, 3.9, 48, 70, 94, 80};
    /**
     * Must stay declared after TAU_TRAMO and V_TRAMO, because static fields initialise in source
     * order and alturasDeLosTramos reads both arrays.
     */
    private static final double[] H_TRAMO = alturasDeLosTramos();

    /**
     * Integrates the piecewise-linear speed with the trapezoid rule, starting from 0 at τ = 0.
     * With the current tables the heights are {0, 7.65, 241.2, 1303.2, 1959.2, 2829.2} m. The top
     * of the fall (τ = 48) therefore starts at about 2829 m.
     */
    private static double[] alturasDeLosTramos() {
        double[] h = new double[TAU_TRAMO.length];
        for (int i = 1; i < h.length; i++) {
            h[i] = h[i - 1]
                    + (V_TRAMO[i - 1] + V_TRAMO[i]) / 2.0 * (TAU_TRAMO[i] - TAU_TRAMO[i - 1]);
        }
        return h;
    }

    /** Un evento del vuelo: nombre + fase + instante dentro de esa fase (s). */
    public record Evento(String nombre, Fase fase, double segundos) {}

    public static final List<Evento> EVENTOS = List.of(
            new Evento("inicio_cuenta", Fase.CUENTA, 0.00),
            new Evento("prueba_cardan", Fase.CUENTA, 1.20),
            new Evento("prueba_timones", Fase.CUENTA, 3.40),
            new Evento("purga_tanques", Fase.CUENTA, 5.50),
            new Evento("ignicion_centro", Fase.CUENTA, 7.00),
            new Evento("ignicion_anillo_1", Fase.CUENTA, 7.35),
            new Evento("ignicion_anillo_2", Fase.CUENTA, 7.60),
            new Evento("ignicion_anillo_3", Fase.CUENTA, 7.85),
            new Evento("empuje_pleno", Fase.CUENTA, 9.00),
            new Evento("liberacion", Fase.CUENTA, 9.95),
            new Evento("despeje_torre", Fase.DESPEGUE, 1.30),
            new Evento("bodega_abriendo", Fase.ABRIR_BODEGA, 0.00),
            new Evento("bodega_abierta", Fase.ABRIR_BODEGA, 2.70),
            new Evento("bodega_cerrando", Fase.CERRAR_BODEGA, 0.00),
            new Evento("cierre_compuertas", Fase.CERRAR_BODEGA, 1.55),
            new Evento("bodega_cerrada", Fase.CERRAR_BODEGA, 3.00),
            new Evento("ignicion_aterrizaje", Fase.ATERRIZAJE, 0.00),
            new Evento("aproximacion_final", Fase.ATERRIZAJE, 3.60),
            new Evento("toque", Fase.ATERRIZAJE, 5.00),
            new Evento("corte_motor", Fase.ATERRIZAJE, 5.05),
            new Evento("asentado", Fase.ATERRIZAJE, 6.40));

    /** Eventos del regreso, al inicio de sus fases. */
    public static final List<Evento> EVENTOS_REGRESO = List.of(
            new Evento("ignicion_entry", Fase.ENTRY_BURN, 0.00),
            new Evento("corte_entry", Fase.DESCENSO, 0.00),
            new Evento("ignicion_hoverslam", Fase.HOVERSLAM, 0.00));

    public static final List<Evento> EVENTOS_TODOS = todos();

    private static List<Evento> todos() {
        List<Evento> l = new ArrayList<>(EVENTOS);
        l.addAll(EVENTOS_REGRESO);
        return List.copyOf(l);
    }

    public static double duracion(Fase f) {
        return switch (f) {
            case REPOSO -> REPOSO_S;
            case CUENTA -> CUENTA_S;
            case DESPEGUE -> DESPEGUE_S;
            // Burns reuse the ascent clip length and coasts reuse the inertial one, matching the
            // clips chosen in animacion().
            case ASCENSO, ENTRY_BURN, HOVERSLAM -> ASCENSO_S;
            case CAIDA, DESCENSO -> INERCIAL_S;
            case ATERRIZAJE -> ATERRIZAJE_S;
            case ABRIR_BODEGA, CERRAR_BODEGA -> BODEGA_S;
            // OCULTO has no animation, so it has zero length.
            case OCULTO -> 0.0;
        };
    }

    public static boolean bucle(Fase f) {
        return f == Fase.REPOSO || f == Fase.ASCENSO || f == Fase.CAIDA
                || f == Fase.ENTRY_BURN || f == Fase.DESCENSO || f == Fase.HOVERSLAM;
    }

    /** Pose del cohete en un instante. {@code t} es NaN fuera del vuelo y {@code tau}
     * solo se rellena en la bajada. */
    public record Pose(Fase fase, double segundos, double altitud,
                       double t, double tau) {

        public Pose(Fase fase, double segundos, double altitud) {
            this(fase, segundos, altitud, Double.NaN, Double.NaN);
        }

        public boolean visible() {
            return fase != Fase.OCULTO;
        }

        /** La animación a dibujar, o {@code null} cuando toca ocultarse. */
        @Nullable
        public String animacion() {
            return switch (fase) {
                case REPOSO -> "animation.cohete_minero.reposo";
                case CUENTA -> "animation.cohete_minero.cuenta_atras";
                case DESPEGUE -> "animation.cohete_minero.despegue";
                case ASCENSO, ENTRY_BURN, HOVERSLAM -> "animation.cohete_minero.ascenso";
                case CAIDA, DESCENSO -> "animation.cohete_minero.vuelo_inercial";
                case ATERRIZAJE -> "animation.cohete_minero.aterrizaje";
                case ABRIR_BODEGA -> "animation.cohete_minero.abrir_bodega";
                case CERRAR_BODEGA -> "animation.cohete_minero.cerrar_bodega";
                case OCULTO -> null;
            };
        }

        /** ¿Arde el motor de la tobera i? En la cuenta, desde su instante de ignición; en la
         * bajada, solo las toberas de cada maniobra. */
        public boolean motorEncendido(int i) {
            return switch (fase) {
                // i must be within 0..6, or IGNICION_S throws. Nozzles 1/4, 2/5 and 3/6 are
                // diametrically opposite and ignite in pairs at the same instant.
                case CUENTA -> segundos >= IGNICION_S[i];
                case DESPEGUE, ASCENSO -> true;
                // Centre nozzle plus the opposite pair 1 and 4.
                case ENTRY_BURN -> i == 0 || i == 1 || i == 4;
                case HOVERSLAM -> i == 0;
                case ATERRIZAJE -> i == 0 && segundos < CORTE_LLAMA_S;
                default -> false;
            };
        }

        /** ¿BRILLA la tobera? Mientras arde y, la central en el aterrizaje, hasta
         * {@link #ENFRIAR_TOBERA_S} tras cortar la llama. */
        public boolean toberaBrilla(int i) {
            // Between CORTE_LLAMA_S (5.2) and ENFRIAR_TOBERA_S (6.4) the centre nozzle glows with
            // no flame.
            return motorEncendido(i)
                    || (fase == Fase.ATERRIZAJE && i == 0 && segundos < ENFRIAR_TOBERA_S);
        }
    }

    /** La pose de la secuencia en el instante del servidor.
     * @param ahora instante actual (ticks)
     * @param inicioCuenta tick del arranque de la cuenta
     * @param inicioVuelo tick del despegue
     * @param duracionVuelo duración del vuelo (ticks)
     */
    public static Pose calcular(PlataformaBE.Estado estado, double ahora,
                                long inicioCuenta, long inicioVuelo, int duracionVuelo) {
        return switch (estado) {
            // Uses absolute server time rather than a start tick, so every resting rocket loops
            // its 8 s animation in step.
            case REPOSO -> new Pose(Fase.REPOSO, vueltas(ahora / 20.0, REPOSO_S), 0.0);
            case CUENTA_ATRAS -> new Pose(Fase.CUENTA,
                    clamp((ahora - inicioCuenta) / 20.0, 0.0, CUENTA_S), 0.0);
            // Time before launch is floored at 0, so a start tick in the future yields t = 0.
            case EN_VUELO -> vuelo(Math.max(0, (ahora - inicioVuelo) / 20.0), duracionVuelo / 20.0);
        };
    }

    /** La pose en el segundo t de un vuelo de T segundos. */
    public static Pose vuelo(double t, double T) {
        // Bajada phases are checked before the climb, so they win whenever τ < 48. A flight of T ≤
        // 48 s never shows DESPEGUE or ASCENSO. τ goes negative once t passes T, and ATERRIZAJE
        // then stays pinned at its last second (7).
        double tau = T - t;
        // Cerca del final manda la bajada, por tiempo restante; si no, la subida desde el despegue.
        if (tau <= 5.0) return new Pose(Fase.ATERRIZAJE, clamp(5.0 - tau, 0.0, ATERRIZAJE_S),
                altitudBajada(tau), t, tau);
        if (tau <= 12.0) return new Pose(Fase.HOVERSLAM, vueltas(12.0 - tau, ASCENSO_S),
                altitudBajada(tau), t, tau);
        if (tau <= 30.0) return new Pose(Fase.DESCENSO, vueltas(30.0 - tau, INERCIAL_S),
                altitudBajada(tau), t, tau);
        if (tau <= 38.0) return new Pose(Fase.ENTRY_BURN, vueltas(38.0 - tau, ASCENSO_S),
                altitudBajada(tau), t, tau);
        if (tau < 48.0) return new Pose(Fase.CAIDA, vueltas(48.0 - tau, INERCIAL_S),
                altitudBajada(tau), t, tau);
        double alt = altitudSubida(t);
        // The 8 s lift-off clip plays once without looping. t here is never above 8, so it fits in
        // the clip.
        if (t < DESPEGUE_S) return new Pose(Fase.DESPEGUE, t, alt, t, Double.NaN);
        // Stays in the ascent loop until the height passes ALTURA_OCULTA (about 14.3 s after
        // launch), then hides. The height is still reported while hidden.
        if (alt <= ALTURA_OCULTA) return new Pose(Fase.ASCENSO,
                vueltas(t - DESPEGUE_S, ASCENSO_S), alt, t, Double.NaN);
        return new Pose(Fase.OCULTO, 0.0, alt, t, Double.NaN);
    }

    /** Subida por el polinomio alt = 1,70 t² + 0,0467 t³. */
    public static double altitudSubida(double t) {
        double s = Math.max(0.0, t);
        return 1.70 * s * s + (7.0 / 150.0) * s * s * s;
    }

    /** Velocidad de subida VERTICAL (m/s), derivada del polinomio. */
    public static double velocidadSubida(double t) {
        double s = Math.max(0.0, t);
        // Exact derivative of altitudSubida: 2·1.70 = 3.4 and 3·7/150 = 0.14.
        return 3.4 * s + 0.14 * s * s;
    }

    /** Altura de la bajada en función del tiempo restante τ. */
    public static double altitudBajada(double tau) {
        if (tau <= 0.0) return 0.0;
        // Beyond τ = 48 tramo returns the last segment, so the height is extrapolated along it. No
        // error is raised.
        int k = tramo(tau);
        double d = tau - TAU_TRAMO[k];
        double acel = (V_TRAMO[k + 1] - V_TRAMO[k]) / (TAU_TRAMO[k + 1] - TAU_TRAMO[k]);
        // Height at the segment start plus the integral of a linearly varying speed: v·d + ½·a·d².
        // Example: τ = 6 gives k = 1, d = 3 and a = 4.9. That is 7.65 + 11.7 + 22.05 = 41.4 m.
        return H_TRAMO[k] + V_TRAMO[k] * d + 0.5 * acel * d * d;
    }

    /** Velocidad de la bajada en función del tiempo restante τ. */
    public static double velocidadBajada(double tau) {
        if (tau <= 0.0) return V_TRAMO[0];
        int k = tramo(tau);
        // τ is clamped to the last boundary, so above 48 s the speed stays at V_TRAMO[5] (80). The
        // height, by contrast, keeps being extrapolated.
        double f = (Math.min(tau, TAU_TRAMO[TAU_TRAMO.length - 1]) - TAU_TRAMO[k])
                / (TAU_TRAMO[k + 1] - TAU_TRAMO[k]);
        return V_TRAMO[k] + (V_TRAMO[k + 1] - V_TRAMO[k]) * f;
    }

    /** Índice del tramo que contiene τ; más allá del último tope se sigue por el último. */
    private static int tramo(double tau) {
        // Boundaries are inclusive on the upper side: τ = 3 belongs to segment 0, not 1. The loop
        // stops one short so that k + 1 is always a valid index.
        for (int k = 0; k < TAU_TRAMO.length - 2; k++) {
            if (tau <= TAU_TRAMO[k + 1]) return k;
        }
        return TAU_TRAMO.length - 2;
    }

    /** El instante desde el despegue en que el cohete se oculta. */
    public static double instanteOculto() { return INSTANTE_OCULTO; }

    /**
     * Initialised after ALTURA_OCULTA. That field is a compile-time constant, so raizOculta
     * already sees 480.
     */
    private static final double INSTANTE_OCULTO = raizOculta();

    public static final double RADIO_CORONA_PX = 11.8;
    public static final double BORDE_TOBERA_PX = 12.86;

    /** Raíz de altitudSubida(t) = ALTURA_OCULTA, por bisección. */
    private static double raizOculta() {
        // altitudSubida(60) is far above ALTURA_OCULTA, so [0, 60] brackets the root. Sixty
        // halvings shrink the interval well below double precision. With 480 m the result is about
        // 14.3 s.
        double a = 0.0;
        double b = 60.0;
        for (int i = 0; i < 60; i++) {
            double m = (a + b) / 2.0;
            if (altitudSubida(m) < ALTURA_OCULTA) a = m; else b = m;
        }
        return (a + b) / 2.0;
    }

    private static double vueltas(double s, double duracion) {
        // Java's % keeps the sign of the dividend, hence the correction. Example: −1 % 8 = −1,
        // which becomes 7. duracion must not be 0, or the result is NaN.
        double r = s % duracion;
        return r < 0 ? r + duracion : r;
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /** La posición de la tobera i respecto al centro, en bloques. */
    public static double[] toberaLocal(int i) {
        if (i == 0) return new double[]{0, 0};
        // Ring nozzles i = 1..6 sit 60° apart, starting at 120°. Pixels are divided by 16 to get
        // blocks. Example: i = 1 gives (0.369, 0.639).
        double ang = Math.toRadians(60.0 * (i + 1));
        return new double[]{-RADIO_CORONA_PX * Math.cos(ang) / 16.0,
                RADIO_CORONA_PX * Math.sin(ang) / 16.0};
    }
}
