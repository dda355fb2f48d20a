package com.velnevex.celestech.cliente.banco;

import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Programa de luz del Banco: intensidad de cada hueso luminoso según la
 * carga, el estado y la actividad de la máquina, y el color de su halo.
 */
public final class LucesBanco implements ProgramaLuces<BancoBE> {

    /** Piso al que pertenece el hueso consultado; se fija antes de consultar. */
    static int piso;

    private static final float[] AZUL = {0.45f, 0.72f, 1.0f};   // bahías, celdas de carga, borne negativo
    private static final float[] ROJO = {1.0f, 0.2f, 0.1f};     // balizas, botones, borne positivo
    private static final float[] NARANJA = {1.0f, 0.55f, 0.15f}; // pilotos, conectores y brillos de estructura

    /**
     * Actividad 0-1 según la magnitud del flujo; fuera de reposo nunca baja
     * de 0.35.
     */
    static float actividad(BancoBE b) {
        // Example: a flow of 200 gives 0.5; at rest a flow of 40 gives 0.1, charging it is raised
        // to 0.35.
        return Mth.clamp(Math.abs(b.flujo()) / 400f,
                b.estado() == BancoBE.Estado.REPOSO ? 0f : 0.35f, 1f);
    }

    /** Latido: subida rápida y caída exponencial lenta. */
    private static float latido(float t, float hz) {
        // Fractional part of the cycle in [0,1); the first 15% rises linearly to 1.
        float f = t * hz - Mth.floor(t * hz);
        return f < 0.15f ? f / 0.15f : (float) Math.exp(-(f - 0.15f) * 4f);
    }

    /**
     * Onda de luz que recorre los tres conectores en orden; hacia dentro
     * empieza por el último.
     */
    private static float carrera(int k, float t, boolean haciaDentro) {
        int n = haciaDentro ? 2 - k : k;
        // Each connector lags the previous one by 0.28 of the phase; negative sine halves are
        // clipped to 0, leaving a 0.15 floor.
        float f = t * 2.2f - n * 0.28f;
        return 0.15f + 0.85f * (float) Math.pow(Math.max(0f, Mth.sin(f * Mth.PI)), 2d);
    }

    @Override
    public float intensidad(String hueso, BancoBE b, float t) {
        float carga = b.carga();
        float act = actividad(b);
        boolean cargando = b.estado() == BancoBE.Estado.CARGANDO;
        boolean descargando = b.estado() == BancoBE.Estado.DESCARGANDO;

        int pisos = Math.max(1, b.pisos());
        if (hueso.startsWith("carga_")) {
            // 6 celdas por piso: se encienden en orden conforme sube la carga
            int n = hueso.charAt(8) - '0';
            int global = piso * 6 + n;
            // Example: 2 floors and charge 0.5 give 6 lit cells; cells 0 to 4 full, cell 5 beating
            // while charging.
            int llenos = Math.round(carga * pisos * 6f);
            if (global < llenos - 1) {
                return 0.95f; // llenas
            }
            if (global == llenos - 1) {
                return cargando ? 0.55f + 0.45f * latido(t, 1.2f) : 0.95f;
            }
            return 0.06f; // sin cargar (brillo mínimo para leer la forma)
        }
        if (hueso.startsWith("bahia_")) {
            // brillo base según la carga, con una onda que recorre los pisos
            // en un sentido al cargar y en el otro al descargar
            float base = 0.55f + 0.35f * carga;
            if (!cargando && !descargando) {
                return base;
            }
            int q = hueso.charAt(6) - '0';
            float fase = cargando
                    ? t * 2.4f - piso * 0.7f - q * 0.15f
                    : t * 1.6f + piso * 0.7f + q * 0.15f;
            // Capped at 1 because base reaches 0.9 at full charge and the wave adds up to 0.15.
            return Math.min(1f, base + 0.15f * act * (0.5f + 0.5f * Mth.sin(fase * Mth.TWO_PI)));
        }
        if (hueso.startsWith("conector_entrada_")) {
            return cargando ? carrera(hueso.charAt(17) - '0', t, true) : 0.12f;
        }
        if (hueso.startsWith("conector_salida_")) {
            return descargando ? carrera(hueso.charAt(16) - '0', t, false) : 0.12f;
        }
        if (hueso.startsWith("baliza_")) {
            // cada baliza late desfasada medio segundo de la anterior
            return 0.15f + 0.85f * latido(t + (hueso.charAt(7) - '0') * 0.5f, 0.5f);
        }
        if (hueso.startsWith("piloto_")) {
            // The letter after "piloto_" picks a quarter-second offset; a letter not in the list
            // yields -1 and a negative shift.
            return 0.5f + 0.5f * latido(t + "ftoe".indexOf(hueso.charAt(7)) * 0.25f, 0.4f);
        }
        return switch (hueso) {
            case "riel_brillo" -> 0.55f + 0.45f * ( // onda por el riel cuando la máquina trabaja
                    (cargando || descargando)
                            ? act * (0.55f + 0.45f * Mth.sin(t * (cargando ? 5f : -5f)))
                            : 0.35f + 0.1f * Mth.sin(t * 1.3f));
            case "base_brillo", "corona_brillo" -> 0.75f + 0.25f * (
                    (cargando || descargando) ? act : 0.4f);
            case "consola_brillo" -> 0.85f;
            case "botones_brillo" -> 0.7f;
            // los bornes brillan con la carga; el positivo late al cargar
            // y el negativo al descargar
            case "borne_mas_brillo" -> 0.35f + 0.4f * carga + (cargando ? 0.25f * latido(t, 1.0f) : 0f);
            case "borne_menos_brillo" -> 0.35f + 0.4f * carga + (descargando ? 0.25f * latido(t, 1.0f) : 0f);
            case "modulo_brillo" -> 0.45f + 0.55f * act;
            // Bones without a program stay at full brightness.
            default -> 1f;
        };
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        if (hueso.startsWith("bahia_") || hueso.startsWith("carga_")
                || hueso.equals("borne_menos_brillo")) {
            return AZUL;
        }
        if (hueso.startsWith("baliza_") || hueso.equals("botones_brillo")
                || hueso.equals("borne_mas_brillo")) {
            return ROJO;
        }
        if (hueso.startsWith("piloto_") || hueso.startsWith("conector_")
                || hueso.equals("base_brillo") || hueso.equals("corona_brillo")
                || hueso.equals("riel_brillo")) {
            return NARANJA;
        }
        // Null means the bone has no halo.
        return null;
    }
}
