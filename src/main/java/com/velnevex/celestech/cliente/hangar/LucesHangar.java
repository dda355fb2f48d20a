package com.velnevex.celestech.cliente.hangar;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.item.DronCombateItem;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * El juego de luces del hangar: la intensidad y el halo de cada hueso según
 * el estado del bloque.
 */
public final class LucesHangar implements ProgramaLuces<HangarBE> {

    private static final float[] NARANJA = {1f, 0.55f, 0.15f};
    private static final float AVISO = 0.8f;
    private static final float CIERRE = 2.8f;

    // Un latido: subida rápida y caída exponencial.
    private static float latido(float t, float hz) {
        // f is the fractional part of t*hz, so the beat repeats every 1/hz seconds: a linear rise
        // over the first 15% of the period, then exp decay, for example about 0.03 at f = 1.
        float f = t * hz - Mth.floor(t * hz);
        return f < 0.15f ? f / 0.15f : (float) Math.exp(-(f - 0.15f) * 4f);
    }

    /** Segundos desde que empezó la fase actual del bloque. */
    private static float fase(HangarBE h, float t) {
        // desde() is in ticks, so it is divided by 20 to compare with t in seconds.
        return t - h.desde() / 20f;
    }

    /**
     * Cuánto está abierto el hangar, de 0 a 1; mientras abre lo decide la
     * curva dada, y al cerrar baja suave durante {@code CIERRE} segundos.
     */
    private static float apertura(HangarBE h, float t, Curva abriendo) {
        return switch (h.efectiva()) {
            case CERRADO -> 0f;
            case ABRIENDO -> abriendo.de(fase(h, t));
            case ABIERTO -> 1f;
            // Closing ignores the opening curve and falls from 1 to 0 over CIERRE 2.8 s.
            case CERRANDO -> 1f - Curvas.suave(fase(h, t) / CIERRE);
        };
    }

    /** Interpola entre {@code reposo} y {@code pleno} con {@code a} limitado a 0..1. */
    private static float entre(float reposo, float pleno, float a) {
        return Mth.lerp(Mth.clamp(a, 0f, 1f), reposo, pleno);
    }

    private static float luzBahia(HangarBE h, int q, float t) {
        return switch (h.estadoBahia(q)) {
            case SIN_MODULO -> 0f;
            case VACIA -> 0.3f;
            case FUERA -> 0.3f + 0.7f * latido(t + q * 0.2f, 1.2f);
            // A docked drone below full charge pulses slowly, at 0.5 Hz, while charging; a full
            // one holds a steady 0.75.
            case DENTRO -> DronCombateItem.cargaEnergia(h.dronEnBahia(q)) < 0.999f
                ? 0.4f + 0.6f * latido(t + q * 0.3f, 0.5f) : 0.75f;
        };
    }

    @Override
    public float intensidad(String hueso, HangarBE h, float t) {
        // Los anillos se encienden uno tras otro durante el aviso y después
        // quedan plenos.
        if (hueso.startsWith("anillo_")) {
            // Ring bones are numbered from '1', so "anillo_1" gives index 0; the code reads only
            // one digit.
            int i = hueso.charAt(7) - '1';
            float a = apertura(h, t, s -> {
                // The wave head crosses indices -0.5 to 8.5 during AVISO, so each ring peaks at
                // 0.95 when the head passes it. After 1 s the wave stops and the smooth ramp
                // starting near AVISO takes over.
                float cabeza = (s / AVISO) * 9f - 0.5f;
                float corre = s < 1f ? Math.max(0f, 1f - Math.abs(cabeza - i) / 1.5f) * 0.95f : 0f;
                return Math.max(corre, Curvas.suave((s - AVISO + 0.05f) / 0.3f));
            });
            return entre(0.12f, 1f, a);
        }
        // Los pilones laten en reposo, cada uno en su fase.
        if (hueso.startsWith("pilon_")) {
            // The pillar letter's position in "fdti" sets a 0.4 s phase offset; any other letter
            // gives -1, which shifts the phase by -0.4 s.
            float reposo = 0.3f + 0.35f * latido(t + "fdti".indexOf(hueso.charAt(6)) * 0.4f, 0.35f);
            float a = apertura(h, t, s -> s < AVISO
                ? (float) Math.pow(Math.sin(Mth.PI * s / AVISO * 3f), 2) : Curvas.suave((s - AVISO) / 0.5f));
            return entre(reposo, 1f, a);
        }
        if (hueso.startsWith("guia_")) {
            return entre(0.1f, 1f, apertura(h, t, s -> Curvas.suave((s - 1.9f) / 1f)));
        }
        // Cada bahía, según su estado.
        if (hueso.startsWith("bahia_")) {
            return luzBahia(h, hueso.charAt(6) - '1', t);
        }
        if (hueso.startsWith("antena_") && hueso.endsWith("_luz_brillo")) {
            if (!h.antenaActiva()) return 0.08f;
            float desdePing = t - h.pingDesde() / 20f;
            // For 1.5 s after a ping the light blinks at 2 Hz, and its peak fades to 60% by the
            // end.
            if (desdePing >= 0f && desdePing < 1.5f) {
                return 0.35f + 0.65f * (0.5f + 0.5f * Mth.sin(desdePing * Mth.TWO_PI * 2f))
                    * (1f - desdePing / 1.5f * 0.4f);
            }
            return 0.15f + 0.85f * latido(t + (hueso.charAt(7) - '0') * 0.35f, 0.5f);
        }
        return switch (hueso) {
            case "pilares_brillo" -> entre(0.3f + 0.35f * latido(t, 0.35f), 1f,
                apertura(h, t, s -> Curvas.suave((s - AVISO) / 1f)));
            case "pad_brillo" -> entre(0.3f, 1f, apertura(h, t, s -> Curvas.suave((s - 1.2f) / 1.5f)));
            case "interior_brillo" -> 0.05f + 0.95f * apertura(h, t, s -> Curvas.suave((s - 1.2f) / 1f));
            case "plataforma_brillo" -> entre(0.2f, 1f, apertura(h, t, s -> Curvas.suave((s - 2.2f) / 2.2f)));
            case "antena_3_estrobo_brillo" -> {
                // Destello del estrobo tras cada ping.
                float desdePing = t - h.pingDesde() / 20f;
                yield h.antenaActiva() && desdePing >= 0f && desdePing < 0.8f
                    ? 1f - desdePing / 0.8f * 0.85f : 0.1f;
            }
            // El monitor, fijo; su pantalla, apagada.
            case "monitor_brillo" -> 0.85f;
            case "monitor_pantalla_brillo" -> 0f;
            default -> 1f;
        };
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        // Every animated bone family shares the orange halo; any bone returning null gets no halo.
        return hueso.startsWith("anillo_") || hueso.startsWith("pilon_") || hueso.startsWith("guia_")
            || hueso.startsWith("bahia_") || hueso.startsWith("antena_") ? NARANJA : null;
    }

    @FunctionalInterface
    private interface Curva {
        float de(float s);
    }
}
