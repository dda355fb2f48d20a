package com.velnevex.celestech.cliente.dron;

import com.velnevex.celestech.dron.DronCombate;

import net.minecraft.util.Mth;

/**
 * Intensidad de las partes emisivas del dron: ojo, cañones, toberas y torreta.
 */
public final class LucesDron {

    private LucesDron() {}

    /**
     * Intensidad de cada hueso emisivo según el estado del dron; el resto de huesos
     * brilla a 0.7.
     */
    public static float intensidad(String hueso, DronCombate d, float tick) {
        float brillo = switch (hueso) {
            case "ojo_brillo", "torreta_lente_brillo" ->
                    d.objetivoTorreta() != null ? 1f : latido(tick);
            case "tobera_izq_brillo", "tobera_der_brillo" -> d.empuje();
            case "canon_izq_brillo" -> 0.5f + 0.5f * destello(d, 0, tick);
            case "canon_der_brillo" -> 0.5f + 0.5f * destello(d, 1, tick);
            case "torreta_calor_brillo" -> d.visual.calor;
            default -> 0.7f;
        };
        // Every bone, including the default 0.7 ones, is scaled by the state fade, so a parked
        // drone is dark.
        return brillo * encendido(d);
    }

    /** Destello del cañón tras un disparo; se apaga en 5 ticks. */
    private static float destello(DronCombate d, int lado, float tick) {
        // tick·20 puts the value in the same scale as disparoTick; the flash drops from 1 to 0
        // across 5 of those units and is clamped.
        return Mth.clamp(1 - (tick * 20f - d.visual.disparoTick[lado]) / 5f, 0, 1);
    }

    /** Pulso lento en reposo, con un periodo de 3 s. */
    private static float latido(float tick) {
        // Ranges between 0.35 and 0.8.
        return 0.35f + 0.45f * (0.5f + 0.5f * Mth.sin(tick * Mth.TWO_PI / 3f));
    }

    /** Encendido del estado: 1 en vuelo, fundidos al despegue y al aterrizaje. */
    private static float encendido(DronCombate d) {
        // Ticks elapsed since the current state began: takeoff fades in over 20, landing fades out
        // over 40.
        float t = d.tickCount - d.visual.inicioEstado;
        return switch (d.estado()) {
            case APARCADO -> 0;
            case DESPEGANDO -> Mth.clamp(t / 20f, 0, 1);
            case VUELO -> 1;
            case ATERRIZANDO -> 1 - Mth.clamp(t / 40f, 0, 1);
            // El muerto se apaga en 1.5 s.
            case MUERTO -> 1 - Mth.clamp(d.deathTime / 30f, 0, 1);
        };
    }

}
