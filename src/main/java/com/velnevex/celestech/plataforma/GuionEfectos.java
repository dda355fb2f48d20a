package com.velnevex.celestech.plataforma;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Guión de los efectos de la plataforma: traduce eventos a efectos, detecta los
 * eventos que cruza el reloj de cada fase ([FaseCohete.Pose]/[FaseTorre.Pose]/
 * [FaseMontaje.Pose]) y calcula curvas de intensidad suaves y el temblor acotado
 * a ALCANCE_TEMBLOR bloques del eje. Es código puro, sin Minecraft.
 */
public final class GuionEfectos {

    private GuionEfectos() { }

    /** Efectos que puede disparar un evento. */
    public enum Accion {
        SIN_EFECTO,
        VENTEO_INICIO,
        SERVO,
        PURGA,
        IGNICION_CENTRO,
        IGNICION_ANILLO,
        EMPUJE_PLENO,
        ONDA_DE_CHOQUE,
        IGNICION_ATERRIZAJE,
        APROXIMACION,
        TOQUE,
        CORTE_MOTOR,
        BRAZO_SUELTA,
        BRAZO_APARTADO,
        TUNELES,
        GANCHOS,
        ABRAZADERAS,
        BRAZO_CONECTADO,
        MONTAJE_ESCANEO,
        MONTAJE_TRAMO,
        MONTAJE_BLOQUEO,
        MONTAJE_COMPROBACION,
        SISTEMA_LISTO
    }

    /**
     * Nombre de evento → efecto.
     */
    public static final Map<String, Accion> TABLA = Map.ofEntries(
            // Cuenta e ignición
            Map.entry("inicio_cuenta", Accion.VENTEO_INICIO),
            Map.entry("prueba_cardan", Accion.SERVO),
            Map.entry("prueba_timones", Accion.SERVO),
            Map.entry("purga_tanques", Accion.PURGA),
            Map.entry("ignicion_centro", Accion.IGNICION_CENTRO),
            Map.entry("ignicion_anillo_1", Accion.IGNICION_ANILLO),
            Map.entry("ignicion_anillo_2", Accion.IGNICION_ANILLO),
            Map.entry("ignicion_anillo_3", Accion.IGNICION_ANILLO),
            Map.entry("empuje_pleno", Accion.EMPUJE_PLENO),
            Map.entry("liberacion", Accion.ONDA_DE_CHOQUE),
            Map.entry("despeje_torre", Accion.SIN_EFECTO),
            // Bodega y aterrizaje
            Map.entry("bodega_abriendo", Accion.SIN_EFECTO),
            Map.entry("bodega_abierta", Accion.SIN_EFECTO),
            Map.entry("bodega_cerrando", Accion.SIN_EFECTO),
            Map.entry("cierre_compuertas", Accion.SIN_EFECTO),
            Map.entry("bodega_cerrada", Accion.SIN_EFECTO),
            Map.entry("ignicion_aterrizaje", Accion.SIN_EFECTO),
            Map.entry("ignicion_entry", Accion.IGNICION_ATERRIZAJE),
            Map.entry("corte_entry", Accion.SIN_EFECTO),
            Map.entry("ignicion_hoverslam", Accion.IGNICION_ATERRIZAJE),
            Map.entry("aproximacion_final", Accion.APROXIMACION),
            Map.entry("toque", Accion.TOQUE),
            Map.entry("corte_motor", Accion.CORTE_MOTOR),
            Map.entry("asentado", Accion.SIN_EFECTO),
            // Brazos de servicio y torre
            Map.entry("torre_inicio", Accion.SIN_EFECTO),
            Map.entry("brazo_datos_suelta", Accion.BRAZO_SUELTA),
            Map.entry("brazo_lox_suelta", Accion.BRAZO_SUELTA),
            Map.entry("brazo_lh2_suelta", Accion.BRAZO_SUELTA),
            Map.entry("brazo_estab_suelta", Accion.BRAZO_SUELTA),
            Map.entry("brazo_datos_apartado", Accion.BRAZO_APARTADO),
            Map.entry("brazo_lox_apartado", Accion.BRAZO_APARTADO),
            Map.entry("brazo_lh2_apartado", Accion.BRAZO_APARTADO),
            Map.entry("brazo_estab_apartado", Accion.BRAZO_APARTADO),
            Map.entry("tuneles_abiertos", Accion.TUNELES),
            Map.entry("liberacion_torre", Accion.SIN_EFECTO),
            Map.entry("ganchos_abiertos", Accion.GANCHOS),
            Map.entry("abrazaderas_abiertas", Accion.ABRAZADERAS),
            Map.entry("abrazaderas_en_posicion", Accion.ABRAZADERAS),
            Map.entry("ganchos_cerrados", Accion.GANCHOS),
            Map.entry("tuneles_cerrados", Accion.TUNELES),
            Map.entry("brazo_estab_conectado", Accion.BRAZO_CONECTADO),
            Map.entry("brazo_lh2_conectado", Accion.BRAZO_CONECTADO),
            Map.entry("brazo_lox_conectado", Accion.BRAZO_CONECTADO),
            Map.entry("brazo_datos_conectado", Accion.BRAZO_CONECTADO));

    /** Tolerancia de las comparaciones de reloj. */
    private static final double EPS = 1e-6;

    /** Salto máximo del reloj, dentro de una misma fase, que todavía emite eventos. */
    public static final double SALTO_MAXIMO_S = 1.0;

    /** Altitud a la que suena el estampido al bajar. */
    public static final double ALTITUD_ESTAMPIDO = 300.0;

    /** Salto máximo de posición del montaje que emite eventos, de ida y de vuelta. */
    private static final double SALTO_MONTAJE = 1.0;
    private static final double SALTO_DESMONTAJE = 1.7;

    /** Margen desde el inicio del recorrido en que un módulo nuevo aún emite su intro. */
    private static final double INICIO_MONTAJE = 1.5;
    private static final double INICIO_DESMONTAJE = 2.5;

    /** Altitud hasta la que se ve la columna. */
    public static final double ALTITUD_COLUMNA = 120.0;

    /** Distancia al eje desde la que ya no hay temblor. */
    public static final double ALCANCE_TEMBLOR = 64.0;

    /**
     * Acción del evento; un nombre desconocido no tiene efecto.
     */
    public static Accion accion(String evento) {
        return TABLA.getOrDefault(evento, Accion.SIN_EFECTO);
    }

    /**
     * Nombre del brazo: el token entre "brazo_" y el siguiente guion bajo, o
     * null si el evento no es de un brazo.
     */
    @Nullable
    public static String brazo(String evento) {
        if (!evento.startsWith("brazo_")) return null;
        // Index 6 is the length of "brazo_"; with "brazo_lox_suelta" the result is "lox", and with
        // no second underscore the result is null.
        int fin = evento.indexOf('_', 6);
        return fin < 0 ? null : evento.substring(6, fin);
    }

    /**
     * Eventos del cohete cruzados entre dos poses. Dentro de la misma fase, los
     * del tramo recorrido (ninguno si el salto supera SALTO_MAXIMO_S); al cambiar
     * de fase, lo que quedaba de la anterior si la nueva la continúa, y los del
     * comienzo de la nueva si la pose llega temprano a ella.
     */
    public static List<FaseCohete.Evento> crucesCohete(@Nullable FaseCohete.Pose antes, FaseCohete.Pose ahora) {
        List<FaseCohete.Evento> r = new ArrayList<>(2);
        // A hidden rocket within the same phase emits nothing; a phase change still goes on even
        // if it is not visible, so the start of the new phase is not lost.
        if (antes == null || (!ahora.visible() && antes.fase() == ahora.fase())) return r;
        if (antes.fase() == ahora.fase()) {
            if (Math.abs(ahora.segundos() - antes.segundos()) > SALTO_MAXIMO_S) return r;
            for (FaseCohete.Evento e : FaseCohete.EVENTOS_TODOS) {
                if (e.fase() == ahora.fase()
                        && e.segundos() > antes.segundos() + EPS && e.segundos() <= ahora.segundos() + EPS) {
                    r.add(e);
                }
            }
            return r;
        }
        // Only direct successions, such as CUENTA to DESPEGUE, finish what was left of the
        // previous phase; an unrelated jump drops it.
        if (continuaFaseCohete(antes.fase(), ahora.fase())) {
            for (FaseCohete.Evento e : FaseCohete.EVENTOS_TODOS) {
                if (e.fase() == antes.fase() && e.segundos() > antes.segundos() + EPS) r.add(e);
            }
        }
        // If the new phase is entered later than 1.5 s, its initial events are not replayed, which
        // avoids a burst when joining mid phase.
        if (ahora.segundos() > 1.5) return r;
        for (FaseCohete.Evento e : FaseCohete.EVENTOS_TODOS) {
            if (e.fase() == ahora.fase() && e.segundos() <= ahora.segundos() + EPS) r.add(e);
        }
        return r;
    }

    /** Pares (de, a) en que la segunda fase sigue directamente a la primera. */
    static boolean continuaFaseCohete(FaseCohete.Fase de, FaseCohete.Fase a) {
        return (de == FaseCohete.Fase.CUENTA && a == FaseCohete.Fase.DESPEGUE)
                || (de == FaseCohete.Fase.ATERRIZAJE && a == FaseCohete.Fase.REPOSO)
                || (de == FaseCohete.Fase.CAIDA && a == FaseCohete.Fase.ENTRY_BURN)
                || (de == FaseCohete.Fase.ENTRY_BURN && a == FaseCohete.Fase.DESCENSO)
                || (de == FaseCohete.Fase.DESCENSO && a == FaseCohete.Fase.HOVERSLAM)
                || (de == FaseCohete.Fase.HOVERSLAM && a == FaseCohete.Fase.ATERRIZAJE);
    }

    /** El cohete cruza ALTITUD_ESTAMPIDO hacia abajo durante el descenso o el
     *  hoverslam: disparo del estampido. */
    public static boolean cruzaEstampido(@Nullable FaseCohete.Pose antes, FaseCohete.Pose ahora) {
        // Both poses must be in DESCENSO or HOVERSLAM, so a phase change or a climb across 300
        // never fires the boom.
        return antes != null && bajandoDeprisa(antes.fase()) && bajandoDeprisa(ahora.fase())
                && antes.altitud() > ALTITUD_ESTAMPIDO && ahora.altitud() <= ALTITUD_ESTAMPIDO;
    }

    private static boolean bajandoDeprisa(FaseCohete.Fase f) {
        return f == FaseCohete.Fase.DESCENSO || f == FaseCohete.Fase.HOVERSLAM;
    }

    // ─────────────────────────── la torre y el montaje ───────────────────────────

    /**
     * Eventos de la torre cruzados entre dos poses, con el mismo criterio que
     * {@link #crucesCohete}: por animación en vez de por fase.
     */
    public static List<FaseTorre.Evento> crucesTorre(@Nullable FaseTorre.Pose antes, FaseTorre.Pose ahora) {
        List<FaseTorre.Evento> r = new ArrayList<>(2);
        if (antes == null) return r;
        if (antes.animacion() == ahora.animacion()) {
            if (Math.abs(ahora.segundos() - antes.segundos()) > SALTO_MAXIMO_S) return r;
            for (FaseTorre.Evento e : FaseTorre.EVENTOS)
                if (e.animacion() == ahora.animacion()
                        && e.segundos() > antes.segundos() + EPS
                        && e.segundos() <= ahora.segundos() + EPS) r.add(e);
            return r;
        }
        // Lo que quedaba de la animación anterior, si la nueva la continúa.
        if (continuaAnimacionTorre(antes.animacion(), ahora.animacion())) {
            for (FaseTorre.Evento e : FaseTorre.EVENTOS) {
                if (e.animacion() == antes.animacion() && e.segundos() > antes.segundos() + EPS) {
                    r.add(e);
                }
            }
        }
        // El comienzo de la animación nueva, solo si la pose llega temprano a ella.
        if (ahora.segundos() > 1.5) return r;
        for (FaseTorre.Evento e : FaseTorre.EVENTOS)
            if (e.animacion() == ahora.animacion() && e.segundos() <= ahora.segundos() + EPS) r.add(e);
        return r;
    }

    /**
     * Pares (de, a) en que la segunda animación continúa a la primera.
     */
    static boolean continuaAnimacionTorre(FaseTorre.Animacion de, FaseTorre.Animacion a) {
        return FaseTorre.continuo(de, a)
                || (de == FaseTorre.Animacion.VUELO && a == FaseTorre.Animacion.ATERRIZAJE);
    }

    /**
     * Eventos del montaje cruzados entre dos poses, según la posición del módulo
     * en su recorrido. En el mismo módulo y sentido, los del tramo recorrido
     * (ninguno si el salto es demasiado grande); si el módulo deja de estar
     * activo, lo que le quedaba por recorrer; si entra uno nuevo cerca del inicio
     * de su recorrido, los que ya pasó.
     */
    public static List<FaseMontaje.Evento> crucesMontaje(@Nullable FaseMontaje.Pose antes, FaseMontaje.Pose ahora) {
        List<FaseMontaje.Evento> r = new ArrayList<>(2);
        if (antes == null) return r;
        // A module index of 3 stands for the check step once no module is active, and -1 means
        // nothing is running; only m >= 0 counts as a module that emits events.
        int m = ahora.activa() ? ahora.modulo() : (ahora.comprobando() ? 3 : -1);
        int mAntes = antes.activa() ? antes.modulo() : (antes.comprobando() ? 3 : -1);
        boolean desAhora = ahora.desmontando() && ahora.activa();
        boolean desAntes = antes.desmontando() && antes.activa();
        double u1 = posicionMontaje(ahora);
        double u0 = posicionMontaje(antes);
        // Events are taken per tramo only when module and direction match on both poses; a change
        // of direction or module falls through to the other branches instead.
        if (m >= 0 && m == mAntes && desAhora == desAntes) {
            double salto = desAhora ? SALTO_DESMONTAJE : SALTO_MONTAJE;
            // A jump in u larger than the limit (1.0 assembling, 1.7 dismantling) is taken as a
            // seek or resync and emits nothing, so skipped events are not replayed in a burst.
            if (Math.abs(u1 - u0) > salto) return r;
            for (FaseMontaje.Evento e : FaseMontaje.EVENTOS_MONTAJE) {
                if (e.modulo() != m) continue;
                // When dismantling, u falls, so the window is [u1, u0) instead of (u0, u1]; EPS
                // keeps an event that sits exactly on a pose from firing twice across consecutive
                // calls.
                boolean cruza = desAhora
                        ? (e.u() >= u1 - EPS && e.u() < u0 - EPS)
                        : (e.u() > u0 + EPS && e.u() <= u1 + EPS);
                if (cruza) r.add(e);
            }
        } else if (mAntes >= 0 && antes.activa() && !ahora.activa() && !ahora.comprobando()) {
            // El módulo de antes ya no está activo: se completa lo que le faltaba.
            if (desAntes && antes.conGrua()) return r;
            for (FaseMontaje.Evento e : FaseMontaje.EVENTOS_MONTAJE) {
                // Events past u = 10.000001 belong to the check step that follows the trip (u = 10
                // + tras), so they are not completed here.
                if (e.modulo() != mAntes || e.u() > 10.000001) continue;
                boolean tramo = desAntes ? e.u() < u0 - EPS : e.u() > u0 + EPS;
                if (tramo) r.add(e);
            }
        } else if (ahora.activa()) {
            // Módulo que entra: se emite lo ya recorrido solo si está cerca del
            // inicio normal, del arranque del elevador o, al desmontar, del 10.
            double inicioElevador = 7.0;
            boolean inicioNormal = u1 <= INICIO_MONTAJE;
            // Example: with the lift starting at 7.0 and a margin of 1.5, a new module at u1 = 8.2
            // still counts as starting near the lift; at u1 = 8.6 it emits nothing.
            boolean inicioGrua = u1 >= inicioElevador - EPS && u1 - inicioElevador <= INICIO_MONTAJE;
            // When dismantling the trip runs from 10 downward, so the margin is measured from 10:
            // u1 = 8.0 is 2.0 away and emits, u1 = 7.4 is 2.6 away and does not.
            if (desAhora ? (10.0 - u1) > INICIO_DESMONTAJE : (!inicioNormal && !inicioGrua)) {
                return r;
            }
            for (FaseMontaje.Evento e : FaseMontaje.EVENTOS_MONTAJE) {
                if (e.modulo() != m || e.u() > 10.000001) continue;
                if (desAhora) {
                    if (e.u() >= u1 - EPS) r.add(e);
                } else if (e.u() <= u1 + EPS
                        && (inicioNormal || e.u() >= inicioElevador - EPS)) {
                    r.add(e);
                }
            }
        }
        return r;
    }

    /** Posición del módulo en su recorrido: u mientras está activo, 10 + tras al
     *  comprobar, y 0 o 10 en reposo según la máscara. */
    private static double posicionMontaje(FaseMontaje.Pose p) {
        if (p.activa()) return p.u();
        // In rest the position depends only on the mask: 0 counts as the start of the trip and any
        // other value as the end, so a module leaving rest compares against 0 or 10.
        return p.comprobando() ? 10.0 + p.tras() : (p.mascara() == 0 ? 0.0 : 10.0);
    }

    // ─────────────────────────── intensidades ───────────────────────────

    /** Niveles 0..1 de cada efecto continuo. Los efectos breves van en curvas
     *  propias (destello, temblor). */
    public record Intensidades(float empuje, float venteo, float vaporFoso, float humoTuneles, float columna,
                               float estela, float reentrada, float aterrizaje, float resplandor, float brasa) {
        public static final Intensidades NADA = new Intensidades(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        public boolean nada() {
            return empuje <= 0 && venteo <= 0 && vaporFoso <= 0 && humoTuneles <= 0
                    && columna <= 0 && estela <= 0 && reentrada <= 0 && aterrizaje <= 0 && resplandor <= 0 && brasa <= 0;
        }
    }

    /**
     * Curvas de intensidad según la fase, el reloj y la altitud del cohete.
     */
    public static Intensidades intensidades(FaseCohete.Pose c, FaseTorre.Pose t) {
        double s = c.segundos();
        double alt = c.altitud();
        float empuje = 0, venteo = 0, humo = 0, columna = 0, estela = 0;
        float reentrada = 0, aterrizaje = 0, vaporExtra = 0, caliente = 0, brasa = 0;
        switch (c.fase()) {
            case CUENTA -> {
                if (s < FaseCohete.IGNICION_S[0]) {
                    // The vent rises over 1.5 s and fades between s = 6 and 7; at s = 0.75 it
                    // stands at 0.5 as long as s is below 6.
                    venteo = (float) Math.min(1, s / 1.5) * (1 - suave((s - 6.0) / 1.0));
                }
                if (s >= FaseCohete.IGNICION_S[0]) {
                    // Thrust starts at 0.15 right at ignition and reaches 0.8 three seconds later;
                    // DESPEGUE starts from that same 0.8 so there is no jump.
                    empuje = 0.15f + 0.65f * suave((s - FaseCohete.IGNICION_S[0]) / 3.0);
                    humo = 0.7f * suave((s - FaseCohete.IGNICION_S[0]) / 2.0);
                    caliente = suave((s - FaseCohete.IGNICION_S[0]) / 1.0);
                    brasa = 0.9f * suave((s - FaseCohete.IGNICION_S[0]) / 0.8);
                }
            }
            case DESPEGUE -> {
                empuje = 0.8f + 0.2f * (float) Math.min(1, s / 4.0);
                humo = (0.7f + 0.3f * suave(s / 1.5)) * (1 - suave((s - 1.5) / 5.0));
                columna = (1 - suave(alt / ALTITUD_COLUMNA));
                estela = suave((alt - 10) / 40.0);
                caliente = 1 - suave((s - 0.3) / 2.2);
                brasa = 0.9f * (1 - suave(s / 4.0));
            }
            case ASCENSO -> {
                empuje = 1; columna = (1 - suave(alt / ALTITUD_COLUMNA)); estela = 1;
            }
            case CAIDA, DESCENSO -> {
                estela = 0.7f * (1 - suave((200 - alt) / 100.0));
                reentrada = TrayectoriaCohete.calor(c.tau()) * (1 - suave((350 - alt) / 150.0));
            }
            case ENTRY_BURN -> {
                empuje = 0.9f * suave((38 - c.tau()) / 0.6);
                estela = 0.9f;
                reentrada = TrayectoriaCohete.calor(c.tau()) * (1 - suave((350 - alt) / 150.0));
            }
            case HOVERSLAM -> {
                empuje = 0.55f * suave((12 - c.tau()) / 0.5);
                estela = 0.7f * (1 - suave((200 - alt) / 100.0));
            }
            case ATERRIZAJE -> {
                // El motor se apaga justo tras el toque (s = 5); el efecto de aterrizaje crece hasta ahí y luego se disipa.
                empuje = 0.55f * (1 - suave((s - 5.0) / (5.2 - 5.0)));
                aterrizaje = s < 5.0 ? suave((s - 2.0) / 3.0) : (1 - suave((s - 5.0) / 1.4));
                vaporExtra = aterrizaje * 0.6f;
                brasa = 0.5f * aterrizaje;
            }
            default -> { }
        }
        float vapor = Math.max(caliente * 0.2f, vaporExtra);
        float humoTuneles = Math.max(humo, aterrizaje * 0.45f);
        float resplandor = empuje * (1 - suave(alt / 30.0)); // el resplandor se apaga al alejarse de la losa
        // In these phases the rocket is far from the pad, so the glare is cut off whatever its
        // altitude.
        if (c.fase() == FaseCohete.Fase.ASCENSO || c.fase() == FaseCohete.Fase.CAIDA
                || c.fase() == FaseCohete.Fase.DESCENSO || c.fase() == FaseCohete.Fase.ENTRY_BURN) {
            resplandor = 0;
        }
        return new Intensidades(empuje, venteo, vapor, humoTuneles, columna, estela, reentrada, aterrizaje, resplandor, brasa);
    }

    /**
     * Destellos breves: las igniciones de la cuenta, el arranque del despegue y
     * el toque del aterrizaje.
     */
    public static float destello(FaseCohete.Pose c) {
        double s = c.segundos();
        return switch (c.fase()) {
            case CUENTA -> {
                float f = 0;
                // Un pulso por cada ignición.
                double d = s - FaseCohete.IGNICION_S[0];
                // The central ignition gives a 0.9 pulse lasting 0.55 s, and each ring ignition
                // gives a 0.4 pulse lasting 0.40 s; the maximum keeps overlapping pulses from
                // adding up.
                if (d >= 0 && d < 0.55) f = Math.max(f, 0.9f * (float) Math.sin(Math.PI * d / 0.55));
                for (int m = 1; m <= 3; m++) {
                    d = s - FaseCohete.IGNICION_S[m];
                    if (d >= 0 && d < 0.40) f = Math.max(f, 0.4f * (float) Math.sin(Math.PI * d / 0.40));
                }
                if (s > 9.8) f = Math.max(f, 0.8f * suave((s - 9.8) / 0.2));
                yield f;
            }
            case DESPEGUE -> 0.8f * (1 - suave(s / 0.9));
            case ATERRIZAJE -> ((s < 4.9 || s >= 5.5) ? 0
                    : (s < 5.0 ? 0.5f * suave((s - 4.9) / 0.1) : 0.5f * (1 - suave((s - 5.0) / 0.5))));
            default -> 0f;
        };
    }

    /**
     * Temblor según la fase, atenuado con la distancia al eje: nulo desde
     * ALCANCE_TEMBLOR bloques y creciendo hacia el eje.
     */
    public static float temblor(FaseCohete.Pose c, double distanciaEje) {
        // From ALCANCE_TEMBLOR outward the result is exactly 0, and the attenuation base below
        // never goes negative.
        if (distanciaEje >= ALCANCE_TEMBLOR) return 0;
        double s = c.segundos();
        float base = switch (c.fase()) {
            case CUENTA -> s >= 7.5 ? 0.5f * suave((s - 7.5) / 2.5) : 0;
            case DESPEGUE -> (0.5f + 0.5f * suave(s / 0.4)) * (1 - suave((s - 2.0) / 4.5))
                    * (1 - suave(c.altitud() / ALTITUD_COLUMNA));
            // El chorro creciente antes del toque y el golpe del toque, que decae rápido.
            case ATERRIZAJE -> {
                float chorro = s >= 2.5 && s < 5.0 ? 0.4f * suave((s - 2.5) / 2.5) : 0;
                // The strike decays with a time constant of 0.22 s: 0.9 at s = 5.0, about 0.9·e^-1
                // ≈ 0.33 at s = 5.22.
                float golpe = s >= 5.0 ? 0.9f * (float) Math.exp(-(s - 5.0) / 0.22) : 0;
                yield Math.max(chorro, golpe);
            }
            default -> 0f;
        };
        // Example: at 32 blocks (half the range) it gives 0.5^1.6 ≈ 0.33; at the axis it is 1.
        float cerca = (float) Math.pow(1 - distanciaEje / ALCANCE_TEMBLOR, 1.6);
        // Capped at 1 so callers get a level in 0..1.
        return Math.min(1, base * cerca);
    }

    /** Ease de las curvas: smoothstep de x recortado a [0, 1]. */
    public static float suave(double x) {
        double t = Math.max(0, Math.min(1, x));
        // Example: x = 0.5 gives 0.5, x = 0.25 gives about 0.156; below 0 it is 0 and above 1 it
        // is 1, so the curves can be fed with unclamped differences.
        return (float) (t * t * (3 - 2 * t));
    }
}
