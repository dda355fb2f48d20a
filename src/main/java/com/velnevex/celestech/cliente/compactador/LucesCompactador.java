package com.velnevex.celestech.cliente.compactador;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.compactador.CompactadorBE;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Las luces del compactador: da la intensidad y el color del halo de cada hueso "_brillo" del
 * modelo según el estado de la máquina:
 * <ul>
 *   <li>la prensa y las cámaras pican con el fogonazo y con el golpe;</li>
 *   <li>la hidráulica, los conductos y las rejillas laten en marcha;</li>
 *   <li>los filos y las pantallas suben en marcha;</li>
 *   <li>la baliza destella y las luces rojas parpadean en marcha.</li>
 * </ul>
 */
public final class LucesCompactador implements ProgramaLuces<CompactadorBE> {

    private static final float[] NARANJA = {1f, 0.5f, 0.12f};
    private static final float[] ROJO = {1f, 0.18f, 0.08f};
    private static final float[] VIOLETA = {0.7f, 0.45f, 1f};

    @Override
    public float intensidad(String hueso, CompactadorBE c, float nivel18) {
        boolean trabaja = c.trabajando();
        // Any pulse above 18 counts as a flash, and a flash overrides the normal glow of the press
        // and the chambers.
        boolean fogonazo = c.pulso() > 18;
        float energia = trabaja ? 1f : 0f;
        // Pico del golpe: máximo a 0.58 del avance y se apaga enseguida.
        float avance = c.avance();
        // The peak is 1 at 0.58 and falls to 0 at ±0.1; for example, at an advance of 0.63 it is
        // 0.5. Outside 0.48–0.68 it is 0.
        float golpe = trabaja ? Mth.clamp(1f - Math.abs(avance - 0.58f) / 0.1f, 0f, 1f) : 0f;
        return switch (hueso) {
            case "prensa_brillo" -> fogonazo ? 1.6f : 0.15f + 0.6f * energia + 0.6f * golpe;
            case "camara_brillo" -> fogonazo ? 1.8f : 0.1f + 0.5f * energia + 0.9f * golpe;
            case "hidraulica_brillo" -> 0.15f + 0.85f * energia * (0.6f + 0.4f * Mth.sin(nivel18 * 5f));
            case "conductos_brillo" -> 0.1f + 0.9f * energia * (0.5f + 0.5f * Mth.sin(nivel18 * 4f - 1f));
            case "filos_brillo" -> 0.7f + 0.3f * energia;
            case "rejillas_brillo" -> 0.12f + 0.88f * energia * (0.8f + 0.2f * Mth.sin(nivel18 * 1.7f));
            case "pantallas_brillo", "monitor_brillo" -> 0.7f + 0.3f * energia;
            // Lit while the fraction of nivel18·0.7 is under 0.1, so about one period every 1/0.7
            // units of nivel18, running or not.
            case "baliza_brillo" -> // destello: encendida ~10% del ciclo
                    Mth.positiveModulo(nivel18 * 0.7f, 1f) < 0.1f ? 1.4f : 0.15f;
            case "luces_rojas_brillo" -> // parpadeo en marcha, tenue en reposo
                    trabaja ? (Mth.positiveModulo(nivel18 * 3f, 1f) < 0.5f ? 1f : 0.15f) : 0.25f;
            // Any bone not listed here stays at full intensity.
            default -> 1f;
        };
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        return switch (hueso) {
            case "prensa_brillo", "hidraulica_brillo", "conductos_brillo" -> NARANJA;
            case "camara_brillo" -> VIOLETA;
            case "luces_rojas_brillo" -> ROJO;
            // null means the bone has no colored halo.
            default -> null;
        };
    }
}
