/*
 * Light program for the pump model. For each glowing bone it returns a brightness from 0 to 1,
 * based on the pump's state, tank level and stored energy, with time t driving the pulsing lights.
 */
package com.velnevex.celestech.cliente.bomba;

import com.velnevex.celestech.bomba.BombaAguaBE;
import com.velnevex.celestech.cliente.comun.MontajeTier;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;

import net.minecraft.util.Mth;

public class LucesBomba implements ProgramaLuces<BombaAguaBE> {

    @Override
    public float intensidad(String hueso, BombaAguaBE bomba, float t) {
        // Tier mounting lights take priority and are fully lit while the pump is pumping (state
        // 1). A NaN result passes the bone on to the pump-specific cases below.
        float luzTier = MontajeTier.luz(hueso, bomba.tierMaquina(), t, bomba.estado() == 1 ? 1f : 0f);
        if (!Float.isNaN(luzTier)) {
            return luzTier;
        }
        boolean bombea = bomba.estado() == 1;
        return switch (hueso) {
            case "nivel_1_brillo" -> bomba.nivelDeposito() >= 1 ? 1f : 0f;
            case "nivel_2_brillo" -> bomba.nivelDeposito() >= 2 ? 1f : 0f;
            case "nivel_3_brillo" -> bomba.nivelDeposito() >= 3 ? 1f : 0f;
            case "nivel_4_brillo" -> bomba.nivelDeposito() >= 4 ? 1f : 0f;
            case "piloto_bombeo_brillo" -> bombea ? 1f : 0f;
            // Pulses between 0.45 and 1. The negative half of the sine is clamped to 0, so the
            // light rests at 0.45 for half of each cycle.
            case "piloto_sin_agua_brillo" -> bomba.estado() == 7
                    ? 0.45f + 0.55f * Math.max(0f, Mth.sin(t * 5f)) : 0f;
            case "piloto_energia_brillo" -> bomba.energia().getEnergyStored() >= 40
                    ? 1f : 0f;
            case "flujo_brillo" -> bombea ? 0.65f + 0.35f * Mth.sin(t * 9f) : 0.1f;
            case "brida_brillo" -> bombea ? 1f : 0.35f;
            case "puerto_brillo" -> bombea ? 0.55f + 0.45f * Mth.sin(t * 6f) : (bomba.hayAgua() ? 0.6f : 0.15f);
            // Any bone not listed stays at full brightness.
            default -> 1f;
        };
    }
}
