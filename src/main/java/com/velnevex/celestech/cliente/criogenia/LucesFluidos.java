package com.velnevex.celestech.cliente.criogenia;

import com.velnevex.celestech.cliente.comun.MontajeTier;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.criogenia.CentrifugadoraBE;
import com.velnevex.celestech.criogenia.CriogenizadorBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosBE;

import net.minecraft.util.Mth;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

/**
 * Programa de luces compartido por centrifugadora y criogenizador.
 */
public final class LucesFluidos implements ProgramaLuces<MaquinaFluidosBE>
{
    private static final float[] NARANJA = {1.00F, 0.55F, 0.15F};

    private static float lleno(FluidTank t)
    {
        // Zero or negative capacity counts as empty instead of dividing by zero.
        return t.getCapacity() <= 0 ? 0f
                : (float) t.getFluidAmount() / t.getCapacity();
    }


    @Override
    public float intensidad(String hueso, MaquinaFluidosBE m, float t)
    {
        // n scales most lights, so an off machine dims them smoothly.
        float n = m.encendida(t); // 0..1 encendido de la máquina
        // luces del montaje de tier; NaN si el hueso no es suyo
        float tier = MontajeTier.luz(hueso, m.tierMaquina(), t, n);
        // Tier assembly bones take priority over any name below.
        if (!Float.isNaN(tier)) return tier;
        return switch (hueso)
        {
            // filos: se encienden con el trabajo (n)
            case "filos_brillo", "filos_tambor_brillo", "filos_dewar_brillo" ->
                0.55f + 0.45f * n;
            // reserva baja -> brillo bajo
            case "luces_brillo" ->
            {
                int max = m.energia().getMaxEnergyStored();
                // A zero max counts as empty, giving the 0.30 floor.
                yield 0.30f + 0.70f * (max <= 0 ? 0f
                        : (float) m.energia().getEnergyStored() / max);
            }
            // el resto depende de la máquina concreta
            default ->
            {
                // Unknown subclasses fall through to full brightness.
                if (m instanceof CentrifugadoraBE c) yield centrifugadora(hueso, c, t, n);
                if (m instanceof CriogenizadorBE cr) yield criogenizador(hueso, cr, t, n);
                yield 1f;
            }
        };
    }

    private static float centrifugadora(String hueso, CentrifugadoraBE c, float t, float n)
    {
        boolean trabaja = c.estado() == 1;
        // muestras: laten mientras trabaja; si no, siguen al encendido
        if (hueso.startsWith("muestra_"))
        {
            return trabaja
                    ? 0.75f + 0.25f * Mth.sin(t * 9f + (hueso.charAt(8) - '0'))
                    : 0.20f + 0.40f * n;
        }
        // foco "i" sigue el llenado del tanque "i"
        if (hueso.startsWith("gas_"))
        {
            // Digit after "gas_" indexes tanques() directly; it must be within the array.
            int k = hueso.charAt(4) - '0';
            return 0.12f + 0.88f * lleno(c.tanques()[k]);
        }
        return switch (hueso)
        {
            case "toma_brillo" -> c.tanques()[0].isEmpty() ? 0.15f : 0.80f;
            // pleno con la vista activa, tenue si no
            case "equilibrio_brillo" -> c.activaVisual() ? 1f : 0.30f;
            case "motor_brillo" -> 0.2f + 0.8f * c.velocidad(); // sube con la velocidad
            default -> 1f;
        };
    }

    private static float criogenizador(String hueso, CriogenizadorBE c, float t, float n)
    {
        if (hueso.startsWith("helio_"))
        {
            // cada foco se enciende al pasar su sexto del tanque 1
            int k = hueso.charAt(6) - '0';
            // Bone k lights at the middle of its sixth: k = 0 at 1/12 full, k = 5 at 11/12.
            return lleno(c.tanques()[1]) >= (k + 0.5f) / 6f ? 0.95f : 0.06f;
        }
        return switch (hueso)
        {
            case "cabezal_brillo" -> // late mientras está encendido
                0.20f + 0.80f * n * (0.85f + 0.15f * Mth.sin(t * 6f));
            case "compresor_brillo" -> 0.15f + 0.85f * n;
            default -> 1f;
        };
    }

    @Override
    public float @Nullable [] halo(String hueso)
    {
        // halo naranja solo para motor y cabezal
        return hueso.equals("motor_brillo") || hueso.equals("cabezal_brillo") ? NARANJA : null;
    }
}
