/*
 * Turns the platform state and a tick clock into the tower animation to play and how far into it
 * to be, and lists the named events each animation fires at set seconds. calcular divides tick
 * differences by 20 to get seconds. The countdown and the landing are clamped to their durations,
 * while flight and rest wrap around with vueltas. In flight, the landing takes over during the
 * last five seconds. At rest after a mission, the reception plays first and then the rest loop
 * starts from where it ends. continuo says which handoffs between animations carry on without a
 * cut.
 */
package com.velnevex.celestech.plataforma;

import java.util.List;

/**
 * Animaciones de la torre de lanzamiento y la pose que toca en cada estado de la plataforma.
 */
public final class FaseTorre {
    private FaseTorre() {}

    /** Duración en segundos de cada animación. */
    public static final double REPOSO_S = 12.0;
    public static final double CUENTA_S = 10.0;
    public static final double DESPEGUE_S = 8.0;
    public static final double VUELO_S = 12.0;
    public static final double ATERRIZAJE_S = 7.0;
    public static final double RECEPCION_S = 9.0;

    /**
     * Only REPOSO and VUELO are marked as looping; animacion() builds the full animation key from
     * the short name.
     */
    public enum Animacion {
        REPOSO  ("reposo",           REPOSO_S,    true),
        CUENTA  ("cuenta_atras",     CUENTA_S,    false),
        DESPEGUE("despegue",         DESPEGUE_S,  false),
        VUELO   ("vuelo",            VUELO_S,     true),
        ATERRIZAJE("aterrizaje",     ATERRIZAJE_S, false),
        RECEPCION("recepcion",       RECEPCION_S, false);

        private final String nombre;
        private final double duracion;
        private final boolean bucle;

        Animacion(String nombre, double duracion, boolean bucle) {
            this.nombre = nombre;
            this.duracion = duracion;
            this.bucle = bucle;
        }

        public String animacion() { return "animation.plataforma_lanzamiento." + nombre; }
        public String nombre() { return nombre; }
        public double duracion() { return duracion; }
        public boolean bucle() { return bucle; }
    }

    /** Disparo dentro de la animación, en segundos desde su inicio. */
    public record Evento(Animacion animacion, double segundos, String nombre) {}

    /** Los eventos de cada animación de la torre. */
    public static final List<Evento> EVENTOS = List.of(
            new Evento(Animacion.CUENTA, 0.0, "torre_inicio"),

            new Evento(Animacion.CUENTA, 2.8, "brazo_datos_suelta"),
            new Evento(Animacion.CUENTA, 3.4, "brazo_estab_suelta"),
            new Evento(Animacion.CUENTA, 3.8, "brazo_lox_suelta"),
            new Evento(Animacion.CUENTA, 4.6, "brazo_lh2_suelta"),
            new Evento(Animacion.CUENTA, 4.8, "brazo_datos_apartado"),
            new Evento(Animacion.CUENTA, 5.4, "brazo_estab_apartado"),
            new Evento(Animacion.CUENTA, 5.8, "brazo_lox_apartado"),
            new Evento(Animacion.CUENTA, 6.6, "brazo_lh2_apartado"),
            new Evento(Animacion.CUENTA, 6.8, "tuneles_abiertos"),

            new Evento(Animacion.DESPEGUE, 0.0, "liberacion_torre"),
            new Evento(Animacion.DESPEGUE, 0.3, "ganchos_abiertos"),
            new Evento(Animacion.DESPEGUE, 1.7, "abrazaderas_abiertas"),

            new Evento(Animacion.ATERRIZAJE, 2.0, "abrazaderas_en_posicion"),
            new Evento(Animacion.ATERRIZAJE, 6.2, "ganchos_cerrados"),

            new Evento(Animacion.RECEPCION, 2.0, "tuneles_cerrados"),
            new Evento(Animacion.RECEPCION, 4.0, "brazo_estab_conectado"),
            new Evento(Animacion.RECEPCION, 5.0, "brazo_lh2_conectado"),
            new Evento(Animacion.RECEPCION, 5.8, "brazo_lox_conectado"),
            new Evento(Animacion.RECEPCION, 6.6, "brazo_datos_conectado")
    );

    /** Qué animación toca y por qué segundo va. */
    public record Pose(Animacion animacion, double segundos) {}

    /**
     * All time arguments are in ticks, at 20 per second. For example, 240 ticks since inicioCuenta
     * gives 12 s, which the countdown clamps to 10 s.
     */
    public static Pose calcular(PlataformaBE.Estado estado, double ahora, long inicioCuenta, long inicioVuelo,
            int duracionVuelo, int misiones) {
        return switch (estado) {
            case CUENTA_ATRAS -> new Pose(Animacion.CUENTA, clamp((ahora - inicioCuenta) / 20.0, 0.0, CUENTA_S));
            case EN_VUELO -> {
                double t = Math.max(0.0, (ahora - inicioVuelo) / 20.0);
                // Segundos que faltan para que acabe el vuelo.
                double tau = duracionVuelo / 20.0 - t;
                // The landing check runs before the takeoff check, so a flight of 5 s or less
                // plays only the landing. With duracionVuelo = 400 (20 s): at t = 16, tau = 4,
                // giving ATERRIZAJE at 1 s; at t = 10, tau = 10, giving VUELO at vueltas(2, 12) =
                // 2 s.
                yield tau <= 5.0 ? new Pose(Animacion.ATERRIZAJE, clamp(5.0 - tau, 0.0, ATERRIZAJE_S))
                        : t < DESPEGUE_S ? new Pose(Animacion.DESPEGUE, t)
                        : new Pose(Animacion.VUELO, vueltas(t - DESPEGUE_S, VUELO_S));
            }
            case REPOSO -> reposo(ahora, inicioVuelo, duracionVuelo, misiones);
        };
    }

    private static Pose reposo(double ahora, long inicioVuelo, int duracionVuelo, int misiones) {
        if (misiones > 0) {
            // The reception is timed from 40 ticks (2 s) after the flight's end. From s = -1 it is
            // already chosen, held at its first frame by the max.
            double s = (ahora - (inicioVuelo + duracionVuelo + 40L)) / 20.0;
            if (s >= -1.0 && s < RECEPCION_S) {
                return new Pose(Animacion.RECEPCION, Math.max(0.0, s));
            }
            if (s >= RECEPCION_S) {
                // The rest loop is counted from the end of the reception, so the RECEPCION to
                // REPOSO handoff that continuo allows has no jump.
                return new Pose(Animacion.REPOSO, vueltas(s - RECEPCION_S, REPOSO_S));
            }
        }
        // With no missions, or more than a second before the reception, the rest loop is timed
        // from the absolute clock.
        return new Pose(Animacion.REPOSO, vueltas(ahora / 20.0, REPOSO_S));
    }

    /** ¿Pasa la animación {@code de} a {@code a} sin corte? */
    public static boolean continuo(Animacion de, Animacion a) {
        // Only these four ordered pairs count as continuous; any other change of animation is a
        // cut.
        return de == Animacion.CUENTA && a == Animacion.DESPEGUE || de == Animacion.DESPEGUE && a == Animacion.VUELO
                || de == Animacion.ATERRIZAJE && a == Animacion.RECEPCION
                || de == Animacion.RECEPCION && a == Animacion.REPOSO;
    }

    /**
     * Java's % keeps the sign of the dividend, so a negative s is wrapped back into [0, duracion):
     * s = -3 with duracion 12 gives 9.
     */
    private static double vueltas(double s, double duracion) {
        double r = s % duracion;
        return r < 0.0 ? r + duracion : r;
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
