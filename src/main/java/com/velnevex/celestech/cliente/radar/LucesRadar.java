package com.velnevex.celestech.cliente.radar;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.radar.EstadoRadar;
import com.velnevex.celestech.radar.RadarBE;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Las luminarias del modelo del Radar Estelar: las celdas del cuerpo cuentan la energía y el
 * progreso del análisis, y el resto de huesos de brillo cambia según el estado del radar.
 */
public final class LucesRadar implements ProgramaLuces<RadarBE> {
    private static final float[] NARANJA = {1.00f, 0.50f, 0.12f};
    private static final float[] ROJO = {1.00f, 0.18f, 0.08f};
    private static final float[] AMBAR = {1.00f, 0.72f, 0.28f};
    private static final int SEGMENTOS = 6;

    @Override
    public float intensidad(String hueso, RadarBE radar, float t) {
        EstadoRadar e = radar.estado();
        // A paused analysis counts as not analysing for the lights, but it still counts as activo.
        boolean analiza = e == EstadoRadar.ANALIZANDO && radar.pausa() == 0;
        boolean activo = e != EstadoRadar.REPOSO;

        // Cells are handled by name before the switch; any other name without a case gets 1.0.
        if (hueso.startsWith("celda_c_") || hueso.startsWith("celda_m_")) return celda(hueso, radar, t);
        return switch (hueso) {
            case "filos_brillo" -> activo ? 1.00f : 0.75f;
            case "luces_plato_brillo" -> analiza ? (Mth.positiveModulo(t * 4.0f, 1f) < 0.5f ? 1.0f : 0.35f)
                    : (activo ? 1.00f : 0.60f);
            case "nucleo_brillo" ->
                    analiza ? 1.0f + 0.20f * Mth.sin(t * 12.0f) : (activo ? 0.85f : 0.55f + 0.10f * Mth.sin(t * 1.4f));
            case "receptor_brillo" ->
                    analiza ? 1.10f + 0.25f * Mth.sin(t * 14.0f) : (activo ? 0.90f : 0.50f + 0.15f * Curvas.latido(t, 2.0f));
            case "bobina_brillo" -> analiza ? (0.85f + 0.15f * Mth.sin(t * 40.0f)) : (0.50f + 0.15f * Mth.sin(t * 2.0f));
            case "pantallas_brillo", "luces_torreta_brillo" -> activo ? 1.00f : 0.65f;
            case "luces_azules_brillo" -> activo ? 1.00f : 0.65f;
            // Parpadeo al analizar, giroflex mientras apunta, latido lento en el resto.
            case "luces_rojas_brillo" -> analiza
                    ? (Mth.positiveModulo(t * 5.0f, 1f) < 0.5f ? 1.0f : 0.20f)
                    : (e == EstadoRadar.APUNTANDO ? giroflex(t)
                    : 0.30f + 0.40f * Curvas.latido(t, 3.0f));
            // Exponential pulse that repeats every 0.8 s while analysing and every 2.4 s
            // otherwise; the sensor is offset by 0.6 s from the beacon.
            case "baliza_brillo", "sensor_brillo" -> 0.15f + 0.85f * (float) Math.exp(-Mth.positiveModulo(t + (hueso.startsWith("s") ? 0.6f : 0f), analiza ? 0.8f : 2.4f) * 9.0f);
            default -> 1.0f;
        };
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        return switch (hueso) {
            case "baliza_brillo", "luces_rojas_brillo", "sensor_brillo" -> ROJO;
            case "luces_azules_brillo", "luces_torreta_brillo" -> AMBAR;
            case "luces_plato_brillo", "receptor_brillo", "bobina_brillo" -> NARANJA;
            default -> null;
        };
    }

    /** Las celdas del cuerpo cuentan la energía almacenada (c_) o el progreso del análisis (m_). */
    private static float celda(String hueso, RadarBE radar, float t) {
        // Reads a single digit after "celda_x_", so it only supports indices 0 to 9.
        int seg = hueso.charAt(8) - '0'; // celda_c_N / celda_m_N
        float nivel;
        if (hueso.charAt(6) == 'c') {
            int max = radar.energia().getMaxEnergyStored();
            // A maximum of 0 or less gives level 0 and avoids dividing by zero.
            nivel = max <= 0 ? 0f : (float) radar.energia().getEnergyStored() / max;
        } else {
            nivel = radar.progresoAnalisis();
        }
        // Example: level 0.5 gives lleno 3; cells 0 to 3 are lit, cell 4 pulses and the rest stay
        // at 0.20.
        float lleno = nivel * SEGMENTOS;
        if (seg <= Math.floor(lleno)) return 1f;
        if (seg == (int) Math.floor(lleno) + 1 && lleno > 0f) {
            return 0.30f + 0.50f * (0.5f + 0.5f * Mth.sin(t * 6f)); // la celda que se está llenando, pulsando
        }
        return 0.20f;
    }

    /** Destello giratorio: pico al comienzo de cada medio segundo y caída exponencial. */
    private static float giroflex(float t) {
        // The period is 0.5 s because the phase advances at 2 per second.
        return 0.20f + 0.80f * (float) Math.exp(-Mth.positiveModulo(t * 2.0f, 1f) * 5.0f);
    }
}
