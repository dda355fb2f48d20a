/*
 * Computes the foundry model's light intensity for each bone and its halo tint, and keeps a
 * smoothed heat value for each of its four crucibles. actualizarCalor must run repeatedly so the
 * heat moves toward a target chosen from the phase and the crucible's state. calor, calorFundido
 * and intensidad read that heat from two maps shared by all calls and keyed by machine. intensidad
 * tests the bone name against prefixes and suffixes in a fixed order, and the first match returns.
 */
package com.velnevex.celestech.cliente.fundicion;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.fundicion.FaseFundicion;
import com.velnevex.celestech.fundicion.FundicionBE;
import com.velnevex.celestech.fundicion.Planetario;
import com.velnevex.celestech.maquina.MapaDeMaquinas;

import java.util.Map;

import net.minecraft.Util;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Programa de luces de la fundición: calor por crisol y por fase. */
public final class LucesFundicion implements ProgramaLuces<FundicionBE> {

    /**
     * Each call to halo returns these same array instances, so any change to one would alter every
     * halo that uses it.
     */
    private static final float[] NARANJA = {1.0F, 0.50F, 0.12F};
    private static final float[] ROJO = {1.0F, 0.18F, 0.08F};

    // --- Calor por crisol: sube con la velocidad y se enfría en la descarga ---

    private static final Map<FundicionBE, float[]> CALOR = new MapaDeMaquinas<>();
    /**
     * Holds each foundry's last update time in milliseconds. On the first call there is no entry,
     * so dt is 0 and the heat does not move.
     */
    private static final Map<FundicionBE, Long> ULTIMO = new MapaDeMaquinas<>();

    /** Mueve el calor hacia su objetivo según la fase y el estado de cada crisol. */
    public static void actualizarCalor(FundicionBE f) {
        // One slot per crucible, starting cold at 0.
        float[] c = CALOR.computeIfAbsent(f, k -> new float[4]);
        long ahora = Util.getMillis();
        Long antes = ULTIMO.put(f, ahora);
        // Seconds since the last update, capped at 0.25. After a 2 s pause, 1.2 × 2 would move the
        // heat all the way to the target, but 1.2 × 0.25 moves it only 30% of the way.
        float dt = antes == null ? 0 : Math.min(0.25F, (ahora - antes) / 1000.0F);
        FaseFundicion fase = f.fase();
        for (int i = 0; i < 4; i++) {
            var cr = f.crisol(i);
            // A crucible with no recipe cools toward 0 at the default rate.
            float objetivo = 0;
            float rapidez = 1.2F;
            if (cr.receta != null) {
                objetivo = switch (fase) {
                    case ALINEACION -> 0.35F;
                    case FUNDIENDO -> cr.listo ? 0.55F
                            : switch (cr.estado) {
                                // For example, speed 2 gives 0.70 + 0.30 × 0.5 = 0.85. Any speed
                                // of 4 or more reaches 1.0.
                                case BIEN, TOPE -> 0.70F + 0.30F * net.minecraft.util.Mth.clamp(cr.velocidad / 4.0F, 0, 1);
                                case ESCORIA, ROTO -> 1.0F;
                                default -> 0.25F;
                            };
                    // During discharge the target is 0 and the rate drops to 0.25, so the
                    // crucibles cool slowly.
                    case DESCARGA -> {
                        rapidez = 0.25F;
                        yield 0.0F;
                    }
                    default -> 0.0F;
                };
            }
            // Covers a fraction of the gap to the target on each step. For example, c = 0.2,
            // target 0.85 and dt 0.05 give 0.2 + 0.65 × 0.06 = 0.239.
            c[i] += (objetivo - c[i]) * Math.min(1.0F, rapidez * dt);
        }
    }

    /**
     * Returns 0 until the first update. An index outside 0..3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static float calor(FundicionBE f, int i) {
        float[] c = CALOR.get(f);
        return c == null ? 0 : c[i];
    }

    /** Calor del metal fundido: se enciende antes que las paredes. */
    public static float calorFundido(FundicionBE f, int i) {
        float h = calor(f, i);
        // Heat below 0.05 passes through unchanged. Above it, h = 0.5 becomes 0.575 + 0.12 =
        // 0.695.
        return h < 0.05F ? h : Math.min(1.0F, h * 1.15F + 0.12F);
    }

    /** Titileo de las brasas según el calor: más vivo al estar más caliente. */
    public static float titileo(float h, float t, int i) {
        // The amplitude runs from 0.05 when cold to 0.13 when fully hot. The two sine weights add
        // up to 1, so the result stays within 1 ± amplitude, and the index offset keeps the
        // crucibles out of step.
        return 1.0F + (0.05F + 0.08F * h) * (0.6F * net.minecraft.util.Mth.sin(t * 11.0F + i * 1.7F)
                + 0.4F * net.minecraft.util.Mth.sin(t * 27.0F + i * 3.1F));
    }

    /** Color continuo de incandescencia por calor: rojo sombra → naranja → amarillo. */
    public static int colorCalor(float h) {
        // {limite, r, g, b} en 0-1.
        float[][] paradas = {
                {0.00F, 0.13F, 0.05F, 0.04F}, {0.12F, 0.38F, 0.03F, 0.01F},
                {0.30F, 0.78F, 0.08F, 0.01F}, {0.50F, 1.00F, 0.28F, 0.02F},
                {0.68F, 1.00F, 0.50F, 0.06F}, {0.84F, 1.00F, 0.74F, 0.25F},
                {1.00F, 1.00F, 0.95F, 0.78F}};
        // Interpolates linearly between the two stops around h. For h = 0.4, u = 0.5 between the
        // 0.30 and 0.50 stops, which gives r = 227, g = 46, b = 4, packed as 0xRRGGBB with no
        // alpha.
        h = net.minecraft.util.Mth.clamp(h, 0, 1);
        for (int k = 1; k < paradas.length; k++) {
            if (h <= paradas[k][0]) {
                float u = (h - paradas[k - 1][0]) / (paradas[k][0] - paradas[k - 1][0]);
                int r = Math.round(255 * Mth.lerp(u, paradas[k - 1][1], paradas[k][1]));
                int g = Math.round(255 * Mth.lerp(u, paradas[k - 1][2], paradas[k][2]));
                int b = Math.round(255 * Mth.lerp(u, paradas[k - 1][3], paradas[k][3]));
                return (r << 16) | (g << 8) | b;
            }
        }
        return 0xFFF2C6;
    }

    @Override
    public float intensidad(String hueso, FundicionBE f, float t) {
        FaseFundicion fase = f.fase();
        // Seconds spent in the current phase, at 20 game ticks per second, or 0 when there is no
        // level.
        float enFase = f.getLevel() == null ? 0 : (f.getLevel().getGameTime() - f.inicioFase()) / 20.0F;
        boolean trabaja = fase.trabajando();

        if (hueso.endsWith("_pieza_brillo")) {
            return 1.0F;
        }
        if (hueso.startsWith("medidor_")) {
            return switch (fase) {
                case ALINEACION, FUNDIENDO -> 1.0F;
                // During discharge the light stays full for 2.5 s, then dims to 0.2 over 1.5 s.
                // During sealing it climbs from 0.2 to 1 over 1.3 s.
                case DESCARGA -> 1.0F - 0.8F * net.minecraft.util.Mth.clamp((enFase - 2.5F) / 1.5F, 0, 1);
                case SELLADO -> 0.2F + 0.8F * net.minecraft.util.Mth.clamp(enFase / 1.3F, 0, 1);
                default -> 0.2F;
            };
        }
        if (hueso.startsWith("crisol_") && hueso.endsWith("_calor_brillo")) {
            // The character after "crisol_" is the crucible digit. Anything outside 0..3 turns the
            // light off.
            int i = hueso.charAt(7) - '0';
            if (i < 0 || i > 3) return 0;
            if (CoreografiaFundicion.apagado(f, i)) return 0.04F;
            // A cold crucible still glows at 0.06, and it flickers only once its heat is above
            // 0.5.
            float h = calor(f, i);
            // Brasa por calor con titileo, más vivo cuanto más caliente.
            return Math.min(1.0F, (0.06F + 0.94F * (float) Math.pow(h, 0.85F)) * (h > 0.5F ? titileo(h, t, i) : 1.0F));
        }
        if (hueso.startsWith("crisol_") && hueso.endsWith("_fundido_brillo")) {
            int i = hueso.charAt(7) - '0';
            if (i < 0 || i > 3 || CoreografiaFundicion.apagado(f, i)) return 0.04F;
            // La masa se enciende antes que las paredes (mismo calor, un punto
            // más pronto + base) y titila.
            float h = calorFundido(f, i);
            return Math.min(1.0F, (0.06F + 0.94F * h) * titileo(h, t, i));
        }
        if (hueso.equals("cabezal_baliza_brillo")) {
            CoreografiaFundicion.Carcasa c = CoreografiaFundicion.carcasa(Planetario.aperturaCarcasa(fase, enFase), false);
            // Blinks with a period of 1/3.2 ≈ 0.31 s and is lit for 45% of each period.
            if (c.moviendose) return ((t * 3.2F) % 1.0F) < 0.45F ? 1.0F : 0.12F; // parpadea mientras la carcasa se mueve
            return 0.1F;
        }
        if (hueso.startsWith("carcasa_") || hueso.equals("cabezal_brillo")) {
            if (f.astro() == null) return 0.12F;
            float a = Planetario.aperturaCarcasa(fase, enFase);
            if (CoreografiaFundicion.carcasa(a, false).moviendose) return 0.75F + 0.25F * net.minecraft.util.Mth.sin(t * 23.0F);
            // An open shell holds steady at 0.55, while a closed one breathes between 0.15 and
            // 0.55.
            return a > 0 ? 0.55F : 0.35F + 0.2F * net.minecraft.util.Mth.sin(t * 1.5F);
        }
        if (hueso.equals("cuenco_borde_brillo")) {
            return trabaja ? 1.0F : 0.4F + 0.2F * net.minecraft.util.Mth.sin(t * 1.5F);
        }
        // Only crucible bones that are not the heat or molten glows reach this check, because
        // those return earlier.
        if (hueso.startsWith("crisol_")) {
            int i = hueso.charAt(7) - '0';
            if (i < 0 || i > 3) return 0.2F;
            FundicionBE.Crisol c = f.crisol(i);
            // A switched-off crucible pulses between 0.35 and 0.75.
            if (CoreografiaFundicion.apagado(f, i)) return 0.55F + 0.20F * net.minecraft.util.Mth.sin(t * 2.0F + i);
            if (c.receta == null) return 0.12F;
            return switch (fase) {
                // Ramps from 0.3 to 0.7 over the first 4.5 s of alignment.
                case ALINEACION -> 0.3F + 0.4F * net.minecraft.util.Mth.clamp(enFase / 4.5F, 0, 1);
                case FUNDIENDO -> c.listo ? 0.35F
                        : 0.45F + 0.55F * net.minecraft.util.Mth.clamp(c.velocidad / 4.0F, 0, 1)
                                * (0.9F + 0.1F * net.minecraft.util.Mth.sin(t * 6.0F + i));
                // Fades from 1 and stops at 0.15 after 5.1 s.
                case DESCARGA -> Math.max(0.15F, 1.0F - enFase / 6.0F);
                default -> 0.3F;
            };
        }
        if (hueso.startsWith("escotilla_") || hueso.startsWith("conducto_")) {
            // En carga/descarga estas vías laten.
            return (fase == FaseFundicion.CARGA || fase == FaseFundicion.DESCARGA)
                    ? 0.7F + 0.3F * net.minecraft.util.Mth.sin(t * 8.0F) : 0.2F;
        }
        if (hueso.startsWith("rodamiento_") || hueso.startsWith("tramo_") || hueso.startsWith("robot_")) {
            return trabaja ? 1.0F : 0.3F;
        }
        if (hueso.equals("luces_brillo")) {
            return trabaja ? 0.8F + 0.2F * net.minecraft.util.Mth.sin(t * 3.0F) : 0.5F;
        }
        if (hueso.equals("filos_brillo")) {
            return trabaja ? 1.0F : 0.45F;
        }
        // Any bone not matched above stays fully lit.
        return 1.0F;
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        // Every crisol_ bone gets the red halo, the heat and molten glows included. null means no
        // halo.
        if (hueso.equals("luces_brillo") || hueso.startsWith("medidor_") || hueso.equals("cabezal_baliza_brillo")) return NARANJA;
        if (hueso.startsWith("crisol_")) return ROJO;
        return null;
    }
}
