package com.velnevex.celestech.cliente.condensador;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.condensador.EstadoCondensador;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Programa de luces del condensador: los anillos brillan con el chorro y sus
 * puntos con el giro, la galaxia se enciende con el llenado y la boca/cañón
 * tiemblan con el chorro.
 */
public final class LucesCondensador implements ProgramaLuces<CondensadorBE>
{
    private static final float[] NARANJA = {1.00F, 0.5F, 0.12F};
    private static final float[] VIOLETA = {0.75F, 0.35F, 1.00F};


    @Override
    public float intensidad(String hueso, CondensadorBE c, float t)
    {
        boolean activo = c.estado() != EstadoCondensador.REPOSO;
        float chorro = c.visual.chorro;
        float giro = c.visual.giro;
        // Anillos: "anillo_N...". Índice k a partir de N (que empieza en 1).
        if (hueso.startsWith("anillo_") && hueso.length() > 8)
        {
            // Digit after "anillo_" gives k = 0 for '1'; with three rings k runs 0..2, and a
            // non-digit gives a value outside that range.
            int k = hueso.charAt(7) - '1';
            // Nombres largos: puntos del anillo; un pulso que corre más rápido con el giro.
            if (hueso.length() > 15)
            {
                // Phase speeds up with giro (1x at rest, 4x at giro = 1) and is offset per ring
                // and by the char at index 9, so dots on one ring pulse in sequence rather than
                // together.
                float fase = t * (1f + 3f * giro) - k * 0.33f - hueso.charAt(9) * 0.07f;
                float pulso = Mth.positiveModulo(fase, 1f);
                // Each dot is bright for the first 18% of its cycle and dim the rest, giving a
                // short running flash.
                float portador = pulso < 0.18f ? 1f : 0.25f;
                // Range is 0.35 at giro 0 up to 1.10 when giro is 1 and the dot is in its flash.
                return 0.35f + 0.75f * giro * portador;
            }
            // (2 - k) shifts the wave per ring, so ring 3 leads and ring 1 lags by 1.6 rad each.
            float onda = 0.5f + 0.5f * Mth.sin(t * 9f + (2 - k) * 1.6f);
            // With chorro 0 the ring stays at its 0.35 floor regardless of the wave; at chorro 1
            // it swings 0.90..1.25.
            return 0.35f + chorro * (0.55f + 0.35f * onda);
        }
        // Partículas de la galaxia: crecen con el llenado hasta plenas.
        if (hueso.startsWith("galaxia_"))
        {
            // k comes from the digit after "galaxia_" and only offsets the sine phase, so
            // particles do not flicker in unison.
            int k = hueso.charAt(8) - '1';
            float lleno = c.llenado();
            // Multiplying by 1.4 saturates before the tank is full: at llenado 0.72 or more the
            // base term is already 0.90.
            return 0.30f + 0.60f * Math.min(1f, lleno * 1.4f)
                    + 0.15f * c.visual.agitacion * Mth.sin(t * 4f + k);
        }
        return switch (hueso)
        {
            // LEDs de estado: encendidos fuera del reposo, tenues en reposo.
            case "filos_brillo" -> activo ? 1f : 0.75f;
            // Un pulso muy lento.
            case "luces_brillo", "pantallas_brillo",
                 "monitor_brillo", "camara_pantalla_brillo" ->
                0.85f + 0.08f * Mth.sin(t * 1.3f);
            // Torreta: sube con el chorro mientras está activa; tenue en reposo.
            case "torreta_brillo" ->
                activo ? 0.85f + 0.20f * chorro : 0.65f;
            // Cañón: se pone vivo con el chorro y tiembla.
            case "canon_brillo" ->
                0.6f + 0.35f * chorro + 0.10f * chorro * Mth.sin(t * 8f);
            // Fast 14 rad/s flicker on top of chorro; 0.3 with no chorro, up to 1.35 at full
            // chorro.
            case "nucleo_brillo" ->
                0.3f + chorro * (0.8f + 0.25f * Mth.sin(t * 14f));
            case "boca_brillo" ->
                0.4f + 0.8f * chorro;
            case "boca_remolino_brillo" ->
                0.25f + 0.95f * chorro;
            // Unknown bones stay fully lit.
            default -> 1f;
        };
    }

    @Override
    public float @Nullable [] halo(String hueso)
    {
        // Puntos de anillo y pantalla de la cámara: halo naranja.
        if (hueso.startsWith("anillo_") && hueso.length() > 15) return NARANJA;
        // Halo arrays are shared constants; callers must not modify the returned array.
        if (hueso.equals("camara_pantalla_brillo")) return NARANJA;
        // El remolino lleva halo violeta.
        if (hueso.equals("boca_remolino_brillo")) return VIOLETA;
        // null means no halo.
        return null;
    }
}
