package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Las luces del Visor Estelar: intensidad y halo de cada hueso brillante, y los
 * pilotos que recorre una onda. Todo se escala por el encendido del visor.
 */
public final class LucesVisor implements ProgramaLuces<LivingEntity> {

    private static final float[] NARANJA = {1f, 0.55f, 0.15f};  // halo por defecto
    private static final float[] AMBAR = {1f, 0.68f, 0.25f};    // halo de las lentes

    /** Segundos que dura el encendido. */
    private static final float ENCENDIDO = 0.6f;

    /** Período en segundos de la onda que recorre los pilotos. */
    private static final float VUELTA_CORONA = 4f;

    /**
     * La fracción de encendido según los segundos desde que se puso el visor:
     * una subida suave en 0.3 s más un repunte que se apaga al llegar a 0.6 s.
     */
    public static float encendido(float segundos) {
        if (segundos <= 0f) {
            return 0f;
        }
        if (segundos >= ENCENDIDO) {
            return 1f;
        }
        // Smoothstep over the first 0.3 s.
        float r = Mth.clamp(segundos / 0.3f, 0f, 1f);
        float subida = r * r * (3f - 2f * r);    // subida suave de 0 a 1
        // El repunte: entra tras 0.15 s y vuelve a cero al final del encendido.
        float exceso = 0.22f
                * Mth.sin(Mth.PI * Mth.clamp((segundos - 0.15f) / 0.45000002f, 0f, 1f));
        return subida + exceso;
    }

    @Override
    public float intensidad(String hueso, LivingEntity entidad, float parcial) {
        float e = encendido(EstadoVisor.segundosPuesto(entidad));
        float f = switch (hueso) {
            // La óptica respira lento, con poca amplitud.
            case "optica_brillo" -> 0.90f + 0.06f * Mth.sin(parcial * Mth.TWO_PI / 6f);
            case "lentes_brillo" -> 0.80f;
            case "leds_brillo" -> 0.45f + 0.50f * latido(parcial, 2.5f);
            default -> 1f;
        };
        // Every glow is multiplied by the power-up fraction, so all lights are dark while the
        // visor is off.
        return e * f;
    }

    public float piloto(int indice, int total, LivingEntity entidad, float parcial) {
        float e = encendido(EstadoVisor.segundosPuesto(entidad));
        // El borde marcha en ondas sucesivas: cresta aguda con cola larga.
        float f = Mth.frac(parcial / VUELTA_CORONA - (float) indice / Math.max(1, total));
        float pulso = f < 0.15f
                ? Mth.sin(f / 0.15f * Mth.HALF_PI)
                : (float) Math.exp(-(f - 0.15f) * 5f);
        return e * (0.25f + 0.7f * pulso);
    }

    /** Latido senoidal al cuadrado: un golpe de luz y una base oscura, cíclico. */
    private static float latido(float parcial, float periodo) {
        float s = Mth.sin(Mth.frac(parcial / periodo) * Mth.PI);
        return s * s;
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        // Las lentes llevan halo ámbar; el resto, naranja.
        return "lentes_brillo".equals(hueso) ? AMBAR : NARANJA;
    }
}
