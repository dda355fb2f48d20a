package com.velnevex.celestech.solar;

import com.velnevex.celestech.cielo.Cielo;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

/**
 * Los cálculos del sol para el panel: dirección, altura, inclinación, luz y
 * lluvia. La dirección la pone {@link Cielo}.
 */
public final class Sol {

    /** El tope de la inclinación del panel, en grados. */
    public static final float INCLINACION_MAXIMA = 60f;

    /** La altura del sol por encima de la que sale el panel. */
    public static final float ALTURA_SALIR = 3f;

    /** La altura del sol por debajo de la que se recoge el panel. */
    public static final float ALTURA_GUARDAR = -1f;

    /** La parte de la luz que queda con lluvia. */
    public static final float LUZ_CON_LLUVIA = 0.35f;

    private Sol() {
    }

    /** Dónde está el sol a esa hora. */
    public static Vec3 direccion(float horaDelDia) {
        // Both extra sky parameters are fixed at 0.
        return Cielo.direccion(horaDelDia, 0f, 0f);
    }

    /** Lo alto que está por encima del horizonte. */
    public static float altura(Level level, float partialTick) {
        return Cielo.altura(direccion(level.getTimeOfDay(partialTick)));
    }

    /**
     * Cuánto hay que torcerse para mirarle de cara.
     * @param sol la dirección del sol.
     * @return los grados que mirar, con el tope ya aplicado.
     */
    public static float inclinacion(Vec3 sol) {
        // Angle from vertical in the x–y plane, capped at ±60°.
        float a = (float) Math.toDegrees(Math.atan2(sol.x, sol.y));
        return Mth.clamp(a, -INCLINACION_MAXIMA, INCLINACION_MAXIMA);
    }

    /**
     * La luz que recibe el panel con el sol en esa dirección.
     * @param sol la dirección del sol.
     * @return {@code 0} con el sol bajo el horizonte; más cuanto más alto.
     */
    public static float luz(Vec3 sol) {
        // A sun on or below the horizon gives no light.
        if (sol.y <= 0) return 0f;
        // La atmósfera cobra su parte.
        float atmosfera = (float) Math.pow(sol.y, 0.6d);
        // Lo que pase de la inclinación máxima se pierde por el coseno.
        float desde = (float) Math.toDegrees(Math.atan2(Math.abs(sol.x), sol.y));
        // Only the angle beyond 60° reduces light. For example, at 70° the factor is cos 10° ≈
        // 0.985.
        float falta = Math.max(0f, desde - INCLINACION_MAXIMA);
        // Straight overhead the result is 1. At sol.y = 0.34, the atmosphere factor alone is about
        // 0.52.
        return atmosfera * Mth.cos(falta * Mth.DEG_TO_RAD);
    }

    /**
     * Si llueve en esa posición.
     * @param level el mundo.
     * @param cielo la posición encima del panel.
     * @return si llueve y el bioma tiene precipitación ahí.
     */
    public static boolean lloviendo(Level level, BlockPos cielo) {
        // Requires both world rain and a biome that has precipitation at that position.
        return level.isRaining()
                && level.getBiome(cielo).value().getPrecipitationAt(cielo)
                != Biome.Precipitation.NONE;
    }

}
