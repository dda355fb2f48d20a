package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.maquina.TierMaquina;

/**
 * Brillo de los huesos de tier durante el montaje de una mejora: los del nivel
 * nuevo quedan tenues mientras se montan y después hay un destello que se apaga
 * en un segundo.
 */
public final class MontajeTier {
    private MontajeTier() {}

    /** Multiplicador de brillo del hueso, o NaN si no es un hueso de tier. */
    public static float luz(String hueso, TierMaquina tier, float t, float encendida) {
        // Non-tier bones get NaN, which the caller takes as a signal to keep its own brightness.
        if (!hueso.startsWith("tier_")) return Float.NaN; // el llamador mantiene su brillo propio
        // Segundos desde la mejora (-1 si no hay ninguna); el montaje dura 0.9 s.
        float montaje = tier.mejoraDesdeCliente == Long.MIN_VALUE
                ? -1f : t - tier.mejoraDesdeCliente / 20f;
        // Destello que se apaga en 1 s después del montaje.
        float destello = (montaje >= 0.9f && montaje < 1.9f)
                ? 0.80f * (1f - (montaje - 0.9f) / 1.0f) : 0f;
        if (hueso.equals("tier_brillo")) return 1f + destello; // aura: solo el destello
        // Only the bones whose name starts with the new level are dimmed, and only during the
        // first 0.9 s.
        if (montaje >= 0f && montaje < 0.9f && hueso.startsWith("tier_" + tier.nivel())) {
            return 0.10f; // huesos del nivel nuevo, tenues mientras se montan
        }
        // Brillo normal según el encendido, más el destello.
        return 0.55f + 0.45f * encendida + destello;
    }
}
