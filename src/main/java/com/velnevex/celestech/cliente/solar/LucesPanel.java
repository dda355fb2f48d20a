package com.velnevex.celestech.cliente.solar;

import com.velnevex.celestech.cliente.comun.MontajeTier;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.solar.EstadoPanel;
import com.velnevex.celestech.solar.PanelSolarBE;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Latidos del panel solar.
 *
 * <ul>
 *   <li><b>baliza</b>: giroflex si se mueve, latido suave en otro caso.</li>
 *   <li><b>estado</b>: pulso al producir, fijo si se mueve, tenue en otro caso.</li>
 *   <li><b>luces</b>: nivel según la energía acumulada.</li>
 *   <li><b>viga</b>: encendido proporcional al rendimiento.</li>
 *   <li><b>bordes</b>: plenos solo cuando el panel sigue al sol.</li>
 * </ul>
 */
public final class LucesPanel implements ProgramaLuces<PanelSolarBE> {

    @Override
    public float intensidad(String hueso, PanelSolarBE p, float t) {
        // Vía data-driven por bloque (tier): la curva del pack reemplaza la vía en código.
        float v = MontajeTier.luz(hueso, p.tierMaquina(), t, p.estado().fuera() ? 1f : 0f);
        // A NaN result from MontajeTier.luz means the pack has no curve for this bone, so the
        // built-in program below applies; any other value wins outright.
        if (!Float.isNaN(v)) return v;

        EstadoPanel e = p.estado();
        boolean fuera = e.fuera();
        boolean moviendo = e == EstadoPanel.SALIENDO || e == EstadoPanel.GUARDANDOSE
                || e == EstadoPanel.NIVELANDO;
        boolean produce = e == EstadoPanel.SIGUIENDO && p.produccion() > 0;
        float rend = p.rendimiento();

        return switch (hueso) {
            // Filos: algo más tenues con el panel guardado.
            case "filos_brillo" -> {
                if (e == EstadoPanel.GUARDADO) yield 0.7f;
                yield 1f;
            }
            // Luces: nivel según la carga del bloque, con un leve latido cuando el panel produce.
            case "luces_brillo" -> {
                int max = p.energia().getMaxEnergyStored();
                // A non-positive capacity gives zero charge instead of a division by zero; with a
                // full buffer the level tops out at 0.9 before the 0.1 production pulse, so at
                // most 1.0.
                float carga = max <= 0 ? 0f : (float) p.energia().getEnergyStored() / max;
                yield 0.25f + 0.65f * carga
                        + (produce ? 0.1f * Curvas.latido(t, 1.6f) : 0f);
            }
            // Guías: señalizan el movimiento (se encienden al salir/bajar/nivelar).
            case "guias_brillo" -> moviendo ? 0.55f + 0.45f * Curvas.latido(t, 0.8f) : 0.15f;
            // Balizas: giroflex al moverse, latido suave en otro caso; la segunda va desfasada.
            case "baliza_brillo", "baliza_2_brillo" -> moviendo
                    ? giroflex(t + (hueso.length() > 13 ? 0.25f : 0f))
                    : 0.25f + 0.5f * (float) Math.exp(
                    -Mth.positiveModulo(t + (hueso.length() > 13 ? 1.2f : 0f), 2.4f) * 6f);
            // LED de estado: latido al producir, fijo si se mueve, tenue en otro caso.
            case "estado_brillo" -> produce
                    ? 0.55f + 0.45f * rend * (0.8f + 0.2f * Mth.sin(t * 2.5f))
                    : moviendo ? 0.6f : 0.3f;
            // Viga: más emisor cuanto más produce.
            case "viga_brillo" -> produce ? 0.45f + 0.55f * rend : (fuera ? 0.35f : 0.2f);
            // Bordes (soporte): más vivos si opera.
            case "borde_e_brillo", "borde_o_brillo" ->
                    e == EstadoPanel.SIGUIENDO ? 1f : (moviendo ? 0.6f : 0.25f);
            // Bones not listed keep full intensity.
            default -> 1f;
        };
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        return switch (hueso) {
            case "estado_brillo" -> NARANJA;
            case "baliza_brillo", "baliza_2_brillo" -> ROJO;
            // A null halo means the bone is drawn without a colored glow.
            default -> null;
        };
    }

    private static final float[] NARANJA = {1f, 0.5f, 0.12f};
    private static final float[] ROJO = {1f, 0.18f, 0.08f};

    /** Giroflex: ráfaga rápida + pausa, característico de baliza de obra. */
    private static float giroflex(float t) {
        // t * 2 with modulo 1 gives a 0.5 cycle: a spike to 1.0 decaying to about 0.205 by the end
        // of each flash.
        return 0.2f + 0.8f * (float) Math.exp(-Mth.positiveModulo(t * 2f, 1f) * 5f);
    }
}
