package com.velnevex.celestech.cliente.forja;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.forja.EstadoForja;
import com.velnevex.celestech.forja.ForjaBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.util.Curvas;

import java.util.Map;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Las luces animadas de la forja sobre su modelo (cliente).
 *
 * <p>Los huesos emisivos se reconocen por su nombre y su intensidad se calcula a partir
 * del estado de la máquina y del tiempo transcurrido en él.
 *
 * <p>Del estado:
 * <ul>
 *   <li>{@link EstadoForja#INACTIVA}: baliza lenta + luces rojas latiendo.</li>
 *   <li>{@link EstadoForja#FORJANDO}: baliza rápida; puntas de los brazos encendiéndose
 *       escalonadas; celdas con energía y progreso; calor en rejillas y escape.</li>
 *   <li>{@link EstadoForja#COMPLETADA}: fogonazo corto + luces rojas parpadeando; luego
 *       todo decae.</li>
 *   <li>{@link EstadoForja#APAGANDO}: todo baja suave.</li>
 * </ul>
 */
public final class LucesForja implements ProgramaLuces<ForjaBE> {

    private static final float ARRANQUE = 4f;   // FORJANDO
    private static final float COMPLETADA = 2f; // pico completado
    private static final float APAGADO = 4f;    // APAGANDO

    // Halos: naranja para los brazos y los anillos, rojo y ámbar para las luces del
    // borde y blanco para la baliza.
    private static final float[] NARANJA = {1f, 0.50f, 0.12f};
    private static final float[] ROJO = {1f, 0.18f, 0.08f};
    private static final float[] AMBAR = {1f, 0.72f, 0.28f};
    private static final float[] BLANCO = {0.95f, 0.97f, 1f};

    private static final int SEGMENTOS = 6;

    /** Calor por máquina: sube forjando y se enfría apagada. */
    private static final class Estado { float calor; float ultimo = -1f; }

    /**
     * One heat state per block entity, held in a MapaDeMaquinas.
     */
    private final Map<ForjaBE, Estado> estados = new MapaDeMaquinas<>();

    @Override
    public float intensidad(String hueso, ForjaBE f, float t) {
        EstadoForja e = f.estado();
        // ticksEstado counts ticks, and 20 ticks make one second.
        float s = f.ticksEstado() / 20f; // segundos desde el último cambio de estado
        float nivel = switch (e) {       // 0..1 «viveza» general de la máquina
            case FORJANDO -> Curvas.suave(s / ARRANQUE);
            // Holds 1 for the first 2 s after completing, then fades over 4 s; e.g. at s = 4 the
            // fade input is (4 - 2) / 4 = 0.5.
            case COMPLETADA -> s < COMPLETADA ? 1f : 1f - Curvas.suave((s - COMPLETADA) / APAGADO);
            case APAGANDO -> 1f - Curvas.suave(s / APAGADO);
            case INACTIVA -> 0f;
        };
        boolean arrancando = e == EstadoForja.FORJANDO && s < 1.2f;
        boolean fogonazo = e == EstadoForja.COMPLETADA && s < 0.6f;

        if (hueso.startsWith("brazo_") && hueso.endsWith("_ext_brillo"))
            return punta(hueso.charAt(6) - '0', e, s, nivel, fogonazo, t);
        if (hueso.startsWith("celda_c_") || hueso.startsWith("celda_m_"))
            return medidor(hueso, f, e, t);
        return switch (hueso) {
            case "anillo_ext_brillo", "anillo_med_brillo", "anillo_int_brillo" ->
                    0.35f + 0.65f * nivel + (fogonazo ? 0.40f : 0f);
            case "techo_brillo" -> 0.30f + 0.70f * nivel + (fogonazo ? 0.50f : 0f);
            // The beacon flashes every 1.4 s when the level is above 0.5 and every 3 s otherwise,
            // with an exponential fade after each flash.
            case "baliza_brillo" -> 0.15f + 0.85f * (float) Math.exp(-Mth.positiveModulo(t, nivel > 0.5f ? 1.4f : 3.0f) * 9.0f);
            case "luces_azules_brillo", "pantallas_brillo" -> 0.65f + 0.35f * nivel;
            case "suelo_brillo" -> 0.4f + 0.6f * nivel * (0.85f + 0.15f * Mth.sin(t * 4f)) + (fogonazo ? 0.5f : 0f);
            case "luces_rojas_brillo" ->
                    e == EstadoForja.COMPLETADA && s < COMPLETADA
                            ? (Mth.positiveModulo(t * 6f, 1f) < 0.5f ? 1f : 0.2f) // parpadeo al completar
                            : (e == EstadoForja.INACTIVA ? 0.3f + 0.4f * Curvas.latido(t, 3.0f) : 0.3f);
            case "filos_brillo" ->
                    arrancando ? (parpadeo(t, 14f) ? 1f : 0.45f) // arranque con cortes
                            : 0.75f + 0.25f * nivel;
            case "rejillas_brillo" -> calor(f, e == EstadoForja.FORJANDO, t) * (0.9f + 0.1f * Mth.sin(t * 3f));
            case "escape_brillo" -> calor(f, e == EstadoForja.FORJANDO, t) * (0.85f + 0.15f * Mth.sin(t * 5f + 1f));
            default -> 1f; // otros *_brillo: siempre encendidos
        };
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        if (hueso.startsWith("brazo_") || hueso.startsWith("anillo_")) return NARANJA;
        return switch (hueso) {
            case "luces_rojas_brillo" -> ROJO;
            case "baliza_brillo" -> BLANCO;
            case "luces_azules_brillo" -> AMBAR;
            default -> null;
        };
    }

    /** Punta del brazo: se enciende con un retraso según su índice y parpadea mientras trabaja. */
    private static float punta(int n, EstadoForja e, float s, float nivel, boolean fogonazo, float t) {
        if (fogonazo) return 1.5f; // destello al completar
        if (e == EstadoForja.FORJANDO) {
            // Arm n lights up after 1.3 + (n % 4) * 0.35 s, plus 0.15 s when n >= 4; e.g. arm 5
            // lights after 1.3 + 0.35 + 0.15 = 1.8 s.
            float encendida = 0.6f + (n % 4) * 0.35f + (n >= 4 ? 0.15f : 0f) + 0.7f;
            if (s < encendida) return 0.3f;
            // A per-arm time offset of n * 0.37 keeps the arms from flickering together.
            return 0.85f + 0.30f * (parpadeo(t + n * 0.37f, 9f) ? 1f : 0.4f);
        }
        return 0.3f + 0.7f * nivel;
    }

    /** Celda: sube el medidor (carga de energía o progreso del ciclo). */
    private static float medidor(String hueso, ForjaBE f, EstadoForja e, float t) {
        // Only one digit is read, so cells are numbered 0 to 9 at most.
        int seg = hueso.charAt(8) - '0'; // celda_c_N / celda_m_N → N en la posición 8
        // «c» muestra la carga de energía; «m», el progreso del ciclo.
        float nivel;
        if (hueso.charAt(6) == 'c') {
            int max = f.energia().getMaxEnergyStored();
            // A capacity of zero or less gives an empty gauge rather than dividing by zero.
            nivel = max <= 0 ? 0f : (float) f.energia().getEnergyStored() / max;
        } else {
            nivel = switch (e) {
                case FORJANDO -> f.progresoPorcentaje() / 100f;
                case COMPLETADA -> 1f;
                default -> 0f;
            };
        }
        // With 6 segments, 50% gives lleno = 3: segments 0 to 3 are full, segment 4 pulses and the
        // rest stay at 0.2.
        float lleno = nivel * SEGMENTOS;
        // Segment 0 always reads as full, even when the level is 0.
        if (seg <= Math.floor(lleno)) return 1f;                   // segmento lleno
        if (seg == (int) Math.floor(lleno) + 1 && lleno > 0)
            return 0.3f + 0.5f * (0.5f + 0.5f * Mth.sin(t * 6f));  // el que se está llenando, palpita
        return 0.2f;
    }

    /** Temperatura por máquina (cliente): sube en ~12 s forjando y baja en ~25 s. */
    private float calor(ForjaBE f, boolean forjando, float t) {
        Estado st = estados.computeIfAbsent(f, k -> new Estado());
        // The first call advances nothing, and each step is capped at 0.2 s so a pause in frames
        // cannot jump the heat.
        float dt = st.ultimo < 0 ? 0 : Mth.clamp(t - st.ultimo, 0f, 0.2f);
        st.ultimo = t;
        // Heat rises at 1/12 per second and falls at 1/25 per second, kept within 0..1.
        st.calor = Mth.clamp(st.calor + (forjando ? dt / 12f : -dt / 25f), 0f, 1f);
        return st.calor;
    }

    /** Parpadeo pseudoaleatorio estable a ~frecuencia. */
    private static boolean parpadeo(float t, float frecuencia) {
        int n = (int) (t * frecuencia);
        // The int multiply may overflow and wrap; this is intended and keeps the result the same
        // for the same n. Three of the eight values of the low 3 bits (0, 1, 2) count as off.
        return ((n * 1103515245 + 12345) >>> 16 & 7) > 2; // ~3/8 apagado
    }
}
