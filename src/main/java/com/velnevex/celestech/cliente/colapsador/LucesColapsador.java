/*
 * Computes, for each emissive bone of the collapser model, a glow intensity and an optional halo
 * colour from the bone name, the machine state, the seconds spent in that state and the time t.
 * intensidad first derives a state envelope, a flash flag for the first 0.8 s of a collision and a
 * wave speed. It then picks a formula by name prefix or exact name, with coils and beam segments
 * handled by dipolo and ola. halo maps names to three shared colour arrays or null.
 */
package com.velnevex.celestech.cliente.colapsador;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.colapsador.ColapsadorBE;
import com.velnevex.celestech.colapsador.EstadoColapsador;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Programa de luces del Colapsador Gravitatorio: intensidad y color de halo de cada hueso emisivo
 * según el nombre del hueso, el estado de la máquina y el tiempo.
 */
public final class LucesColapsador implements ProgramaLuces<ColapsadorBE> {

    private static final float[] NARANJA = {1.00f, 0.50f, 0.12f};
    private static final float[] ROJO = {1.00f, 0.18f, 0.08f};
    private static final float[] BLANCO = {0.95f, 0.97f, 1.00f};

    @Override
    public float intensidad(String hueso, ColapsadorBE c, float t) {
        EstadoColapsador st = c.estado();
        // ticksEstado is divided by 20, so 100 ticks give ld = 5 s.
        float ld = c.ticksEstado() / 20f; // segundos en el estado
        // Envolvente general según el estado
        float nivel = switch (st) {
            case INACTIVA -> 0f;
            case ARRANCANDO -> Curvas.suave(ld / 5f);
            // Without energy the envelope pulses between 0.2 and 0.5 instead of holding at 1.
            case FUNCIONANDO -> c.sinEnergia() ? 0.35f + 0.15f * Mth.sin(t * 2.5f) : 1f;
            case COLISION -> 1f;
            case APAGANDO -> 1f - Curvas.suave(ld / 6f);
        };
        // Every branch that checks this flag returns 1.5 while it is set.
        boolean destelloT = st == EstadoColapsador.COLISION && ld < 0.8f;
        // La rapidez crece con el avance del ciclo y es máxima en la colisión
        float rapidez = 2f + 10f * (st == EstadoColapsador.FUNCIONANDO ? c.avance()
                : st == EstadoColapsador.COLISION ? 1f : 0f);

        // Checked before the general bobina_ prefix, whose number parsing would otherwise receive
        // "haz".
        if (hueso.startsWith("bobina_haz_")) {
            // The beam index is the character 8 positions from the end, read as a digit, so the
            // name must be at least 8 characters long.
            int k = hueso.charAt(hueso.length() - 8) - '0';
            return ola(k, t, rapidez, nivel, destelloT);
        }
        // bobina_N_...: N es la posición de la bobina
        if (hueso.startsWith("bobina_")) {
            // Reads the number between "bobina_" and the next underscore, so "bobina_12_x" gives
            // 12. The name must contain a second underscore for substring to succeed.
            int esc = Integer.parseInt(hueso.substring(7, hueso.indexOf('_', 7)));
            return dipolo(esc, c, st, t, ld, rapidez, nivel, destelloT);
        }
        if (hueso.startsWith("rf_")) {
            // Reads the same digit position as the beam bones, shifted by 1 so the phase differs.
            int k = hueso.charAt(hueso.length() - 8) - '0' + 1;
            return ola(k, t, rapidez, nivel, destelloT);
        }
        if (hueso.startsWith("carro_") || hueso.startsWith("faro_")) {
            return st == EstadoColapsador.INACTIVA ? 0.12f
                    : destelloT ? 1.5f : 0.35f + 0.65f * nivel;
        }
        // Pilones: cada orientación (es/os/en/on) desfasada un cuarto de periodo
        if (hueso.startsWith("lente_pilon_")) {
            // indexOf gives 0, 3, 6 or 9, so k is 0 to 3 for es, os, en and on. An unknown pair
            // gives -1 / 3 = 0, the same as es.
            int k = "es os en on".indexOf(hueso.substring(12, 14)) / 3;
            return 0.2f + 0.8f * nivel * (0.55f + 0.45f * Mth.sin(t * 3f + k * 1.5707964f));
        }
        return switch (hueso) {
            // Outside a collision these return -1 instead of an intensity.
            case "onda_a_brillo", "onda_b_brillo", "onda_c_brillo", "onda_d_brillo", "onda_e_brillo" ->
                    st == EstadoColapsador.COLISION ? 1f : -1f;
            // Destello: solo al principio de la colisión
            case "destello_brillo" ->
                    st == EstadoColapsador.COLISION && ld < 0.5f ? 1f : -1f;
            // Sits at 0.2 when cos(t · rapidez) is 1 and rises to 0.2 + 0.8 · nivel when it is -1.
            case "cuadrupolo_brillo" ->
                    destelloT ? 1.5f
                    : st == EstadoColapsador.INACTIVA ? 0.1f
                    : 0.2f + 0.8f * nivel * (0.5f - 0.5f * Mth.cos(t * rapidez));
            case "rejillas_brillo" ->
                    destelloT ? 1.5f : 0.12f + 0.88f * nivel * (0.78f + 0.22f * Mth.sin(t * 1.7f));
            // While running, this follows the cycle progress instead of the envelope. In other
            // non-flash states it holds at 0.1 + 0.45 · nivel.
            case "condensadores_brillo" ->
                    destelloT ? 1.5f : st == EstadoColapsador.FUNCIONANDO
                    ? 0.3f + 0.7f * c.avance() * (0.85f + 0.15f * Mth.sin(t * 9f))
                    : 0.1f + 0.9f * nivel * 0.5f;
            case "lente_brillo" ->
                    destelloT ? 1.5f : 0.3f + 0.7f * nivel * (0.8f + 0.2f * Mth.sin(t * rapidez));
            case "colector_brillo" ->
                    destelloT ? 1.5f : 0.15f + 0.85f * nivel * (0.6f + 0.4f * Mth.sin(t * 4f));
            case "fondo_brillo", "filo_tapa_f_brillo", "filo_tapa_t_brillo", "filo_a_brillo", "filo_b_brillo" ->
                    destelloT ? 1.5f : 0.3f + 0.7f * nivel;
            case "filos_brillo" -> 0.75f + 0.25f * nivel;
            case "monitor_brillo", "antena_brillo" -> 0.7f + 0.3f * nivel;
            // Parpadeo en marcha; fijo tenue en reposo
            case "luces_rojas_brillo" ->
                    st.enMarcha() ? Mth.positiveModulo(t * 3f, 1f) < 0.5f ? 1f : 0.15f : 0.25f;
            // Baliza: destello que decae exponencialmente; periodo 1.2 s con nivel alto, 3 s si no
            case "baliza_brillo" -> {
                float periodo = nivel > 0.5f ? 1.2f : 3f;
                float a = Mth.positiveModulo(t, periodo);
                // For example, a = 0 gives 1.0, and a = 0.25 gives 0.15 + 0.85 · 0.105 ≈ 0.24.
                yield 0.15f + 0.85f * (float) Math.exp(-a * 9f);
            }
            // Any bone not matched above glows at 1.
            default -> 1f;
        };
    }

    private static float dipolo(int esc, ColapsadorBE c, EstadoColapsador st, float t, float ld,
            float rapidez, float nivel, boolean destelloT) {
        if (destelloT) return 1.5f;
        return switch (st) {
            case INACTIVA -> 0.12f;
            // Encendido escalonado: cada bobina se enciende a su turno
            case ARRANCANDO -> {
                // Coil esc lights once ld / 5 · 18 passes esc - 1. At ld = 2.5 s that value is 9,
                // so coils 1 to 9 are at 1.0 and coil 10 is still at 0.12.
                float loc = Mth.clamp(ld / 5f * 18f - (esc - 1), 0f, 1f);
                yield loc <= 0f ? 0.12f : 0.30f + 0.70f * loc;
            }
            // Onda que recorre las bobinas
            case FUNCIONANDO, COLISION -> {
                // The phase advances by 2π/16 per coil, so coils 16 apart share a phase, and t ·
                // rapidez moves the wave along.
                float potencia = 0.5f + 0.5f * Mth.cos(Mth.TWO_PI * (esc / 16f) - t * rapidez);
                // Without energy the range is 0.2 to 0.4. Otherwise squaring narrows the peak
                // within 0.3 to 1.0.
                yield c.sinEnergia() ? 0.20f + 0.20f * potencia : 0.30f + 0.70f * potencia * potencia;
            }
            // Apagado escalonado, inverso al encendido
            case APAGANDO -> {
                // At ld = 0 the value is 18 - (esc - 1), so coils up to 18 start lit and go dark
                // from the highest index down. The peak here is 0.12 + 0.528 = 0.648.
                float loc = Mth.clamp((1f - ld / 6f) * 18f - (esc - 1), 0f, 1f);
                yield 0.12f + 0.88f * loc * 0.60f;
            }
        };
    }

    private static float ola(int k, float t, float rapidez, float nivel, boolean destelloT) {
        if (destelloT) return 1.5f;
        // Each index k shifts the phase by 1.3 rad, and the wave runs at 1.4 × rapidez.
        float o = 0.5f + 0.5f * Mth.sin(t * rapidez * 1.4f - k * 1.3f);
        return 0.12f + 0.88f * nivel * o;
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        // onda_ is matched by prefix, so every onda_ bone gets white.
        if (hueso.startsWith("onda_") || hueso.equals("destello_brillo") || hueso.equals("baliza_brillo")) return BLANCO;
        if (hueso.equals("luces_rojas_brillo")) return ROJO;
        if (hueso.startsWith("bobina_") || hueso.startsWith("rf_") || hueso.startsWith("carro_")
                || hueso.startsWith("faro_") || hueso.equals("lente_brillo")
                || hueso.equals("colector_brillo") || hueso.startsWith("lente_pilon_")
                || hueso.equals("cuadrupolo_brillo") || hueso.equals("condensadores_brillo")) return NARANJA;
        // Bones not listed above get no halo colour.
        return null;
    }
}
