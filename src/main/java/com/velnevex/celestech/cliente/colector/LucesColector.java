package com.velnevex.celestech.cliente.colector;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.colector.ColectorOscuraBE;
import com.velnevex.celestech.colector.FaseColector;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Programa de luces del colector: intensidad de cada hueso emisivo según la
 *  fase, con ráfaga al producir, y color de halo por hueso. */
public final class LucesColector implements ProgramaLuces<ColectorOscuraBE> {

    // Color del halo de cada hueso emisivo.
    private static final float[] NARANJA = {1f, 0.50f, 0.12f}; // hilos, giros, lente, cables
    private static final float[] ROJO    = {1f, 0.18f, 0.08f}; // luces rojas
    private static final float[] BLANCO  = {0.95f, 0.97f, 1f}; // PMT, ondas, antena, baliza
    private static final float[] VIOLETA = {0.70f, 0.45f, 1f}; // disco central

    @Override
    public float intensidad(String hueso, ColectorOscuraBE c, float t) {
        FaseColector fase = c.fase();
        // Ticks in this phase, converted to seconds at 20 ticks per second.
        float fs = c.ticksFase() / 20f;
        float nivel = switch (fase) {
            case PARADO -> 0f;
            // Ramps over fs/4, so the ramp input reaches 1 at 4 seconds; shutting down mirrors it.
            case ARRANCANDO -> Curvas.suave(fs / 4f);   // encendido gradual (~4 s)
            case TRABAJANDO, PRODUCIENDO -> 1f;
            case APAGANDO -> 1f - Curvas.suave(fs / 4f);
        };
        // Ráfaga breve al comenzar la fase de producción.
        boolean rafaga = fase == FaseColector.PRODUCIENDO && fs < 0.9f;

        if (hueso.startsWith("hilo_")) {            // hilo_<fila>_<k>: onda viajera
            // Reads single digits at fixed positions, for example "hilo_2_3" gives row 2 and k 3;
            // a row or k of 10 or more would be misread.
            int fil = hueso.charAt(5) - '0';
            int kk = hueso.charAt(7) - '0';
            if (rafaga) return 1.5f;
            float ola = Mth.sin(t * 5f - kk * 1.1f - fil * 0.9f);
            // Only the positive half of the wave, squared, lights up, over a floor of 0.1, so a
            // stopped machine still glows faintly.
            return 0.1f + 0.9f * nivel * (ola > 0 ? ola * ola : 0f);
        }

        return switch (hueso) {
            // PMT superior e inferior pulsan en contrafase.
            case "pmt_sup_brillo" -> rafaga ? 1.6f
                    : 0.1f + 0.9f * nivel * Math.max(0f, Mth.sin(t * 7f))
                            * (0.5f + 0.5f * Mth.sin(t * 2.3f));
            // A half-turn offset puts the lower PMT at its peak when the upper one is dark.
            case "pmt_inf_brillo" -> rafaga ? 1.6f
                    : 0.1f + 0.9f * nivel * Math.max(0f, Mth.sin(t * 7f + (float) Math.PI))
                            * (0.5f + 0.5f * Mth.sin(t * 2.9f));
            // Character 5 is 'a', 'b' or 'c'; its code offsets each ring's phase.
            case "giro_a_brillo", "giro_b_brillo", "giro_c_brillo" -> rafaga ? 1.5f
                    : 0.15f + 0.85f * nivel * (0.7f + 0.3f * Mth.sin(t * 4f + hueso.charAt(5)));
            case "disco_brillo" -> rafaga ? 1.8f : 0.2f + 0.8f * nivel * (0.8f + 0.2f * Mth.sin(t * 3f));
            case "lente_brillo" -> rafaga ? 1.5f : 0.2f + 0.8f * nivel;
            // Ondas: 1 en marcha; -1 parado, apagando o al inicio del arranque.
            case "onda_a_brillo", "onda_b_brillo", "onda_c_brillo" ->
                    fase != FaseColector.PARADO && !(fase == FaseColector.APAGANDO)
                            && !(fase == FaseColector.ARRANCANDO && fs < 2.2f) ? 1.0f : -1.0f;
            case "cables_brillo" -> rafaga ? 1.5f : 0.1f + 0.9f * nivel * (0.5f + 0.5f * Mth.sin(t * 3.4f));
            case "filos_brillo" -> 0.7f + 0.3f * nivel;
            case "rejillas_brillo" -> 0.12f + 0.88f * nivel * (0.8f + 0.2f * Mth.sin(t * 1.7f));
            case "pantallas_brillo", "antena_brillo", "monitor_brillo" -> 0.7f + 0.3f * nivel;
            // Luces rojas: parpadeo mientras trabaja o produce; tenues si no.
            case "luces_rojas_brillo" -> {
                if (fase == FaseColector.TRABAJANDO || fase == FaseColector.PRODUCIENDO) {
                    // Square blink with a 1/3 s period, half on and half dim.
                    yield Mth.positiveModulo(t * 3f, 1f) < 0.5f ? 1f : 0.15f;
                }
                yield 0.25f;
            }
            // Baliza: destello rápido en marcha, lento en reposo.
            case "baliza_brillo" -> {
                float fbl = nivel > 0.5f ? 1.2f : 3f;
                // Flash with a sharp exponential decay, repeating every 1.2 s when the level is
                // above half and every 3 s otherwise.
                yield 0.15f + 0.85f * (float) Math.exp(-Mth.positiveModulo(t, fbl) * 9f);
            }
            default -> 1f;
        };
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        if (hueso.startsWith("pmt_") || hueso.startsWith("onda_")
                || hueso.equals("antena_brillo") || hueso.equals("baliza_brillo"))
            return BLANCO;
        if (hueso.equals("luces_rojas_brillo")) return ROJO;
        if (hueso.equals("disco_brillo")) return VIOLETA;
        if (hueso.startsWith("hilo_") || hueso.startsWith("giro_")
                || hueso.equals("lente_brillo") || hueso.equals("cables_brillo"))
            return NARANJA;
        // Null means the bone gets no halo.
        return null;
    }
}
