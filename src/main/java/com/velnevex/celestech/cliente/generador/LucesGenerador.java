/*
 * Computes per-bone glow intensity and halo colour for the generator model from its on/off state,
 * event flag, astro type, energy and a time value t in seconds. intensidad is called per bone name
 * with the same generator. It first updates a per-generator Estado that records when the on/off
 * state last changed. That gives dt, the time since the switch, and nivel, an eased 0..1 level.
 * Each bone family then turns nivel, dt and t into a brightness: meters, staggered coils, flickers
 * and beacons. halo picks the glow colour separately from the name alone.
 */
package com.velnevex.celestech.cliente.generador;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.util.Curvas;

import java.util.Map;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public final class LucesGenerador implements ProgramaLuces<GeneradorBE> {

    /**
     * Length in seconds of the on/off ease. nivel's argument dt/TRANSICION reaches 1 after 4 s.
     */
    private static final float TRANSICION = 4.0f;

    /**
     * Maps coil digits 1 to 4 to a start order 0, 1, 3, 2. Index 0 is never used, because the
     * digit is clamped to 1..4.
     */
    private static final int[] ORDEN_BOBINAS = {0, 0, 1, 3, 2};

    private static final float[] NARANJA = {1.00f, 0.50f, 0.12f};
    private static final float[] ROJO = {1.00f, 0.18f, 0.08f};
    private static final float[] AMBAR = {1.00f, 0.72f, 0.28f};
    private static final float[] BLANCO = {0.95f, 0.97f, 1.00f};

    private static final class Estado {
        boolean encendido;
        /**
         * Starts far in the past, so a new generator shows its settled level instead of a
         * transition.
         */
        float desde = -1000f;
    }

    /**
     * One Estado per generator, created on first use with the current on/off state, so the first
     * sighting does not count as a switch.
     */
    private final Map<GeneradorBE, Estado> estados = new MapaDeMaquinas<>();

    @Override
    public float intensidad(String hueso, GeneradorBE g, float t) {
        boolean on = g.encendido();
        Estado e = estados.computeIfAbsent(g, k -> {
            Estado x = new Estado();
            x.encendido = on;
            return x;
        });
        // A change of state restarts the transition clock at the current time.
        if (on != e.encendido) {
            e.encendido = on;
            e.desde = t;
        } else if (t < e.desde) {
            e.desde = t - TRANSICION;
        }
        float dt = t - e.desde;
        float nivel = on ? Curvas.suave(dt / TRANSICION) : 1f - Curvas.suave(dt / TRANSICION);
        boolean evento = on && g.evento();

        // Meter bones are checked first, so they do not depend on the transition level.
        if (hueso.startsWith("celda_c_") || hueso.startsWith("celda_m_")) {
            return medidor(hueso, g, on, t);
        }

        if (hueso.startsWith("bobina_rail_")) {
            // Index 12 is the digit after the 12-character "bobina_rail_" prefix. This branch has
            // to come before the generic "bobina_" branch below.
            return AlimentacionPenrose.bobina(g, hueso.charAt(12) - '0', t);
        }
        if (hueso.equals("boca_rail_brillo")) {
            return AlimentacionPenrose.boca(g, t);
        }

        if (hueso.startsWith("veta_")) {
            int z = hueso.charAt(5) - '0';
            // Each vein is a quarter-π later in phase, so the cubed positive half-wave travels
            // along the veins in sequence.
            float fase = Mth.sin(t * 2.5f - z * (float) Math.PI / 4f);
            return 0.35f + 0.65f * nivel * (0.7f + 0.3f * (float) Math.pow(Math.max(0, fase), 3))
                    + (evento ? 0.3f : 0f);
        }
        if (hueso.startsWith("helmholtz_")) {
            return 0.30f + nivel * (0.35f + 0.50f * salida(g, t));
        }
        if (hueso.startsWith("pala_")) {
            return 0.25f + nivel * (0.20f + 0.80f * salida(g, t));
        }
        if (hueso.startsWith("campo_")) {
            // Below 0.02 the field returns -1, the same value destello_brillo returns when idle.
            if (nivel < 0.02f) return -1f;
            int c = hueso.charAt(6) - '0';
            return nivel * (0.30f + 0.60f * salida(g, t + c * 0.06f))
                    * (evento ? 1.5f : 1f);
        }
        if (hueso.startsWith("garra_")) {
            return 0.20f + 0.80f * nivel * (0.8f + 0.2f * Mth.sin(t * 9f + hueso.hashCode() % 7));
        }
        if (hueso.startsWith("colector_")) {
            return 0.30f + 0.70f * nivel * (0.8f + 0.2f * Mth.sin(t * 7f + hueso.charAt(9)));
        }

        if (hueso.startsWith("bobina_") && hueso.length() > 7 && Character.isDigit(hueso.charAt(7))) {
            // On: coil b stays dark until dt reaches 0.5 + 0.55·b s (0.5 s for b=0, 2.15 s for
            // b=3). It then pulses with a 2 s period, offset by a quarter cycle per step.
            int b = ORDEN_BOBINAS[Mth.clamp(hueso.charAt(7) - '0', 1, 4)];
            if (on) {
                if (dt < 0.5f + b * 0.55f) return 0f;
                float ci = Mth.positiveModulo(t / 2.0f - b / 4.0f, 1f);
                return 0.5f + 0.5f * (float) Math.pow(Math.max(0f, Mth.cos(ci * Mth.TWO_PI)), 6)
                        + (evento ? 0.3f : 0f);
            }
            // Off: coils hold 0.55 and drop in reverse order. b=3 goes dark at 0.3 s and b=0 at
            // 1.8 s.
            return dt < 0.3f + (3 - b) * 0.5f ? 0.55f : 0f;
        }

        return switch (hueso) {
            case "filos_brillo" -> {
                // For the first 1.4 s after switching on, the edges flicker between 1 and 0.45.
                if (!on || dt >= 1.4f) yield 0.6f + 0.4f * nivel;
                yield parpadeo(t, 14f) ? 1f : 0.45f;
            }
            case "luces_rojas_brillo" -> {
                if (evento) yield parpadeo(t, 9f) ? 1f : 0.1f;
                // Without an event, the red lights beat more strongly as nivel falls, so they are
                // brightest when the generator is off.
                yield (1f - nivel) * (0.2f + 0.8f * Curvas.latido(t, 2.5f));
            }
            case "luces_azules_brillo", "pantallas_brillo" -> 0.35f + 0.65f * nivel;
            // The beacon flashes every 1.6 s when on and every 3.2 s when off.
            case "baliza_brillo" -> destello(t, on ? 1.6f : 3.2f);
            case "rejillas_brillo" -> calor(on, dt, 2.5f) * (0.9f + 0.1f * Mth.sin(t * 3f));
            case "escape_brillo" -> calor(on, dt, 3.2f) * (0.85f + 0.15f * Mth.sin(t * 5f + 1f));
            case "suelo_brillo" -> nivel * (0.85f + 0.15f * Mth.sin(t * 2.5f));
            case "emisor_sup_brillo", "emisor_inf_brillo" ->
                    evento ? 1.3f : 0.25f + 0.75f * nivel
                            * (0.82f + 0.18f * Mth.sin(t * 11f + (hueso.contains("sup") ? 0f : (float) Math.PI)));
            case "anillo_1_brillo", "anillo_2_brillo", "anillo_3_brillo" -> 0.30f + 0.70f * nivel;
            // Shown only during an event. It flickers between 1.2 and -1.
            case "destello_brillo" -> evento ? (parpadeo(t, 18f) ? 1.2f : -1f) : -1f;
            case "anillo_filo_brillo" -> 0.6f + 0.4f * nivel;
            case "monitor_brillo" -> 0.85f;
            case "circuitos_brillo" -> 0.55f + 0.35f * nivel + 0.10f * nivel * Mth.sin(t * 6f);
            case "refrigerante_brillo" -> 0.40f + 0.60f * nivel * (0.85f + 0.15f * Mth.sin(t * 2f));
            case "aro_base_brillo", "aro_interior_brillo" -> 0.35f + 0.65f * nivel;
            case "aro_salida_brillo" -> 0.30f + nivel * salida(g, t);
            default -> 1f;
        };
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        if (hueso.startsWith("bobina_") || hueso.startsWith("anillo_") || hueso.startsWith("emisor_")
                || hueso.startsWith("garra_") || hueso.startsWith("helmholtz_")
                || hueso.startsWith("pala_")) {
            return NARANJA;
        }
        if (hueso.startsWith("colector_") || hueso.equals("boca_rail_brillo")) return AMBAR;
        return switch (hueso) {
            case "luces_rojas_brillo" -> ROJO;
            case "baliza_brillo" -> BLANCO;
            case "luces_azules_brillo" -> AMBAR;
            default -> null;
        };
    }


    /**
     * Pulsars give a sharp 0..1 pulse twice per second from the fourth power of the positive sine
     * half. Magnetars give a slow swell plus 0.3 during an event. Every other type, or no astro,
     * gives 0.
     */
    public static float pulso(GeneradorBE g, float t) {
        TipoAstro a = g.astroDibujado();
        if (a == TipoAstro.PULSAR) {
            return (float) Math.pow(Math.max(0, Mth.sin(t * Mth.TWO_PI * 2f)), 4);
        }
        if (a == TipoAstro.MAGNETAR) {
            return 0.55f + 0.15f * Mth.sin(t * 2.3f) + (g.evento() ? 0.3f : 0f);
        }
        return 0f;
    }

    /**
     * Same shapes as pulso, but offset and scaled as an output factor. Every other type, or none,
     * gives a steady 0.7.
     */
    private static float salida(GeneradorBE g, float t) {
        TipoAstro a = g.astroDibujado();
        if (a == TipoAstro.PULSAR) {
            return 0.2f + 0.9f * (float) Math.pow(Math.max(0, Mth.sin(t * Mth.TWO_PI * 2f)), 4);
        }
        if (a == TipoAstro.MAGNETAR) {
            return 0.75f + 0.15f * Mth.sin(t * 2.3f) + (g.evento() ? 0.4f : 0f);
        }
        return 0.7f;
    }

    private static float medidor(String hueso, GeneradorBE g, boolean on, float t) {
        // Names look like "celda_c_3": index 6 selects charge ('c') or production (anything else),
        // and index 8 is the segment digit.
        int seg = hueso.charAt(8) - '0';
        float nivel;
        if (hueso.charAt(6) == 'c') {
            int max = g.energia().getMaxEnergyStored();
            nivel = max <= 0 ? 0f : (float) g.energia().getEnergyStored() / max;
        } else {
            TipoAstro a = g.astroDibujado();
            double normal = a == null ? 0 : a.fePorTick() * Configuracion.generadorMultiplicador();
            // Production is measured against twice the astro's nominal output. A generator running
            // at nominal therefore fills half the meter.
            nivel = on && normal > 0
                    ? (float) Mth.clamp(g.produccion() / (normal * 2.0), 0, 1) : 0f;
        }
        // Six segments. Example: nivel 0.5 gives lleno 3, so segments 0 to 3 are full, segment 4
        // pulses between 0.3 and 0.8, and the rest stay at 0.2.
        float lleno = nivel * 6f;
        if (seg <= Math.floor(lleno)) return 1f;
        if (seg == (int) Math.floor(lleno) + 1 && lleno > 0) {
            return 0.3f + 0.5f * (0.5f + 0.5f * Mth.sin(t * 6f));
        }
        return 0.2f;
    }

    private static float calor(boolean on, float dt, float retraso) {
        // When on, heat starts only after retraso seconds and then eases in over 1.5 s. When off,
        // it eases out over 3 s from the switch.
        return on ? Curvas.suave((dt - retraso) / 1.5f) : 1f - Curvas.suave(dt / 3.0f);
    }

    private static float destello(float t, float periodo) {
        float fase = Mth.positiveModulo(t, periodo);
        // Each period starts at 1 and decays exponentially. Example: 0.1 s into a period it is
        // exp(-0.9) ≈ 0.41.
        return (float) Math.exp(-fase * 9f);
    }

    // Pseudo-random on/off flicker, stable within each time step.
    private static boolean parpadeo(float t, float frecuencia) {
        int estado = (int) (t * frecuencia);
        // The step index goes through a linear congruential step; int overflow wraps.
        int h = estado * 1103515245 + 12345;
        // Bits 16 to 18 give 0..7, and values above 2 count as on, so 5 of the 8 cases are lit.
        return (h >>> 16 & 7) > 2;
    }
}
