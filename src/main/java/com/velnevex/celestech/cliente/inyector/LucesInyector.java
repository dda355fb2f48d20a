package com.velnevex.celestech.cliente.inyector;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.inyector.InyectorBE;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Qué huesos iluminan — y con qué pulsito — en cada fase del inyector. Las bobinas y las
 * boquillas destellan cuando se dispara, y con materia pero parado se quedan a media luz.
 */
public final class LucesInyector implements ProgramaLuces<InyectorBE> {

    // Colores: las bobinas y las boquillas en naranja, el núcleo en violeta,
    // las luces rojas en rojo.
    private static final float[] NARANJA = {1.00f, 0.50f, 0.12f};
    private static final float[] VIOLETA  = {0.70f, 0.45f, 1.00f};
    private static final float[] ROJO    = {1.00f, 0.18f, 0.08f};

    @Override
    public float intensidad(String hueso, InyectorBE c, float t) {
        // Base level: 1 while active, 0.35 with material but idle, 0 otherwise.
        boolean activo = c.activo();
        boolean tiene = c.materia() > 0;
        // Above 26 the pulse counts as a fresh shot and overrides every other brightness.
        boolean rafaga = c.pulso() > 26; // recién disparó: destello fuerte.
        float nivel = activo ? 1.0f : tiene ? 0.35f : 0.0f;

        // Las bobinas: una ola escalonada según el número de cada bobina.
        if (hueso.startsWith("bobina_")) {
            // The digit right after "bobina_" gives the coil number; bone names are expected to
            // carry a single digit there.
            int n = hueso.charAt(7) - '0';
            if (rafaga) return 1.6f; // el disparo: todas a una.
            // Each coil's phase lags 1.2 behind the one before, so the wave travels along them;
            // the negative half is clipped to a floor of 0.10.
            float ola = Mth.sin(t * 6.0f - n * 1.2f);
            return 0.10f + 0.90f * nivel * (ola > 0.0f ? ola : 0.0f);
        }
        // Las boquillas.
        if (hueso.startsWith("boquilla_")) {
            return rafaga ? 1.8f : 0.15f + 0.60f * nivel;
        }
        return switch (hueso) {
            // El núcleo: late suave mientras hay materia.
            case "nucleo_brillo" -> rafaga ? 1.8f : !tiene ? 0.08f : 0.4f + 0.5f * nivel * (0.8f + 0.2f * Mth.sin(t * 3.0f));
            // Los filos: siempre encendidos.
            case "filos_brillo" -> 0.7f + 0.3f * nivel;
            // Las rejillas.
            case "rejillas_brillo" -> 0.12f + 0.88f * nivel;
            // Las luces rojas: parpadean cuando está activo, tenues si no.
            case "luces_rojas_brillo" ->
                    activo ? (Mth.positiveModulo(t * 3.0f, 1.0f) < 0.5f ? 1.0f : 0.15f) : 0.2f;
            // Unknown bones stay at full brightness.
            default -> 1.0f;
        };
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        if (hueso.equals("luces_rojas_brillo")) return ROJO;
        if (hueso.equals("nucleo_brillo")) return VIOLETA;
        if (hueso.startsWith("bobina_") || hueso.startsWith("boquilla_")) return NARANJA;
        // Bones without a colour here get no halo.
        return null;
    }
}
