package com.velnevex.celestech.astro;

/**
 * Tablas puras POR TIPO del comportamiento visual durante el colapso.
 * Sin estado y sin dependencias de Minecraft: cada tipo tiene su propia función.
 * <p>
 * Todo se parametriza por {@code p = 0→1} (progreso del colapso): el drama se concentra cerca del final.
 */
public final class DanzaAstro {
    private DanzaAstro() {}

    /** Pose visual del instante: escala del emisor, tinte RGB, multiplicador de la cruz de luz y velocidad visual. */
    public record Pose(float escala, int tinte, float luz, float velocidad) {
        /**
         * Identity pose. Every factor is 1 and the tint is white, so multiplying by it changes
         * nothing.
         */
        public static final Pose NORMAL = new Pose(1.0F, 0xFFFFFF, 1.0F, 1.0F);
    }

    /** Duración de la fase final por tipo. */
    public static float duracionFinal(TipoAstro a) {
        // The switch has no default, so adding a TipoAstro constant without a duration here stops
        // compilation.
        return switch (a) {
            case ENANA_MARRON -> 3.0F;
            case ENANA_ROJA -> 2.5F;
            case ESTRELLA_FULGURANTE -> 1.8F;
            case ENANA_NARANJA -> 3.8F;
            case ENANA_AMARILLA -> 4.2F;
            case ENANA_BLANCA -> 2.2F;
            case ESTRELLA_AZUL -> 2.6F;
            case GIGANTE_ROJA -> 4.5F;
            case VARIABLE_CEFEIDA -> 3.8F;
            case SUPERGIGANTE_ROJA -> 3.8F;
            case HIPERGIGANTE -> 3.2F;
            case PULSAR -> 1.6F;
            case MAGNETAR -> 2.6F;
            case AGUJERO_NEGRO_ESTELAR -> 1.4F;
            case AGUJERO_NEGRO_SUPERMASIVO -> 3.2F;
            case CUASAR -> 3.4F;
        };
    }

    /** Suavizado hermite clamp(t,0,1). */
    private static float suave(float x) {
        // Clamping first makes the curve flat outside the window. For example, (p-0.93)/0.07 stays
        // 0 until p reaches 0.93 and stays 1 after p reaches 1.
        x = Math.max(0f, Math.min(1f, x));
        // Smoothstep 3x²-2x³ starts and ends with zero slope. For example, x=0.5 gives 0.5 and
        // x=0.25 gives 0.156.
        return x * x * (3 - 2 * x);
    }

    /** Ruido determinista barato (suma de senos desfasados), en aprox [-1,1]. */
    private static float ruido(float t, int semilla) {
        // The weights 0.5, 0.3 and 0.2 add up to 1, so the result never leaves [-1,1].
        double a = Math.sin(t * 1.7 + semilla) * 0.5
                + Math.sin(t * 3.1 + semilla * 1.3) * 0.3
                + Math.sin(t * 5.3 + semilla * 0.7) * 0.2;
        return (float) a;
    }

    /** Parpadeo: brillo pleno la mayor parte del período, caída breve al final. Rango ~[0.15,1]. */
    private static float parpadeo(float t, float f, int semilla) {
        // Phase within the current period. The semilla offset keeps different emitters from
        // blinking in step.
        float x = (float) ((t * f + semilla * 0.37) % 1.0);
        // The dip is a V shape. It goes from 1 at 0.82, down to 0.15 at 0.91, and back to 1 at
        // 1.0, so the brightness never jumps between periods.
        return x < 0.82F ? 1.0F : 0.15F + 0.85F * Math.abs(1.0F - (x - 0.82F) / 0.09F);
    }

    /** Interpola linealmente dos colores RGB según k en [0,1]. */
    private static int mezclar(int a, int b, float k) {
        // Clamping k keeps each channel between its two endpoints, so a channel never exceeds 255.
        k = Math.max(0f, Math.min(1f, k));
        // Example: mixing 0xFFFFFF toward 0xFF6A40 with k=0.5 gives r=255, g=round(180.5)=181 and
        // b=round(159.5)=160.
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * k);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * k);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * k);
        return (r << 16) | (g << 8) | bl;
    }

    /** Multiplica un tinte RGB por una luminancia 0..1 (parpadeo del color). */
    private static int escalarTinte(int c, float f) {
        // Factors above 1 are cut to 1. This matters because some callers add a flare term, and an
        // unclamped channel could spill into the neighboring channel's bits.
        f = Math.max(0f, Math.min(1f, f));
        return (Math.round(((c >> 16) & 0xFF) * f) << 16)
                | (Math.round(((c >> 8) & 0xFF) * f) << 8)
                | Math.round((c & 0xFF) * f);
    }

    /**
     * Pose visual por tipo en progreso {@code p} (0→1).
     * 8 danzas distintas (por familia), no una sola.
     */
    public static Pose pose(TipoAstro a, float p, float t, int semilla) {
        // Everything below assumes p is in [0,1]. The windowed terms such as (p-0.93)/0.07 rely on
        // this.
        p = Math.max(0f, Math.min(1f, p));
        // Squaring keeps the early part calm. For example, p=0.5 gives k=0.25, and p=0.9 gives
        // k=0.81.
        final float k = p * p; // intensidad que aprieta cerca del colapso

        // There is no default branch here either, so every TipoAstro must belong to one of the
        // eight families.
        return switch (a) {
            // 1) ENANAS FRÍAS — parpadeo creciente, llamaradas en la fulgurante y hundimiento final.
            case ENANA_MARRON, ENANA_ROJA, ESTRELLA_FULGURANTE -> {
                float f = 1.0F + 9.0F * k;
                // The blink only dims the brightness in proportion to k. At p=0 the brightness
                // stays at 1 whatever the blink does.
                float brillo = 1.0F - 0.7F * k * (1.0F - parpadeo(t, f, semilla));
                float llamarada = 0.0F;
                if (a == TipoAstro.ESTRELLA_FULGURANTE) {
                    float x = (float) ((t * (0.4 + 2.5 * k) + semilla) % 1.0); // flare corto cada intervalo
                    // The flare lasts the first 8% of each cycle and fades linearly from full
                    // strength to 0.
                    llamarada = x < 0.08F ? (1.0F - x / 0.08F) * (0.6F + 0.8F * k) : 0.0F;
                }
                float hundir = suave((p - 0.93F) / 0.07F);
                float escala = (1.0F - 0.25F * k) * (1.0F - 0.85F * hundir);
                // The flare term can push the luminance above 1, but escalarTinte clamps it.
                int tinte = escalarTinte(mezclar(0xFFFFFF, 0xFF6A40, p), brillo * (1.0F - 0.6F * hundir) + llamarada * 0.3F);
                yield new Pose(escala, tinte, brillo * (1.0F - 0.5F * p) + llamarada * 1.5F + 2.5F * hundir, 1.0F + 1.0F * p);
            }

            // 2) ENANAS SOLARES — latido con amplitud creciente, hinchazón y destello final.
            case ENANA_NARANJA, ENANA_AMARILLA -> {
                float f = 0.3F + 1.4F * k;
                // The amplitude grows with p, so at p=0 the pulse is 0 and the scale is exactly 1.
                float latido = 0.07F * p * (float) Math.sin(t * 2 * Math.PI * f + semilla);
                float hincha = 0.35F * suave(p / 0.85F);
                float flash = suave((p - 0.9F) / 0.1F);
                // Multiplying by (1-flash) turns the tint back to white during the final flash.
                int tinte = mezclar(0xFFFFFF, 0xFF5A30, suave(p / 0.8F) * (1.0F - flash));
                yield new Pose(1.0F + hincha + latido, tinte,
                        1.0F + 0.6F * k + 3.0F * flash + 0.4F * Math.abs(latido) * 10.0F, 1.0F + 0.5F * p);
            }

            // 3) ENANA BLANCA — se apaga azulándose y luego se descontrola: se vuelve blanca y grande.
            case ENANA_BLANCA -> {
                float frio = suave(p / 0.8F);
                float desbocada = suave((p - 0.8F) / 0.2F);
                float brillo = (1.0F - 0.45F * frio) * (0.85F + 0.15F * parpadeo(t, 2.0F + 6.0F * p, semilla));
                // The cooled, dimmed tint is mixed back toward pure white as desbocada rises.
                int tinte = mezclar(escalarTinte(mezclar(0xFFFFFF, 0x9FB8FF, frio), brillo), 0xFFFFFF, desbocada);
                yield new Pose((1.0F - 0.1F * frio) * (1.0F + 0.45F * desbocada), tinte,
                        brillo + 4.0F * desbocada * desbocada, 1.0F);
            }

            // 4) ALTAS MASAS (azul/supergigante/hiper) — sacudidas, erupciones en la hipergigante y colapso final.
            case ESTRELLA_AZUL, SUPERGIGANTE_ROJA, HIPERGIGANTE -> {
                boolean hiper = a == TipoAstro.HIPERGIGANTE;
                float sacudida = (0.06F + (hiper ? 0.25F : 0.16F) * k) * ruido(t * (2.0F + 6.0F * k), semilla);
                float erupcion = 0.0F;
                if (hiper) {
                    float x = (float) ((t * (0.3 + 1.2 * k) + semilla * 0.21) % 1.0); // expulsión súbita
                    erupcion = x < 0.12F ? 1.0F - x / 0.12F : 0.0F;
                }
                float colapso = suave((p - 0.95F) / 0.05F);
                // The collapse only starts at p=0.95. At p=1 the scale is multiplied by 0.15.
                float escala = (1.0F + sacudida + 0.25F * erupcion * k) * (1.0F - 0.85F * colapso);
                int tinte = mezclar(0xFFFFFF, a == TipoAstro.SUPERGIGANTE_ROJA ? 0xFF4020 : 0xB0D8FF, 0.4F * p);
                yield new Pose(escala, tinte,
                        1.0F + 1.5F * Math.abs(sacudida) * 4.0F + 2.0F * erupcion * (0.4F + k) + 5.0F * colapso,
                        1.0F + 2.0F * k);
            }

            // 5) GIGANTE ROJA / CEFEIDA — pulsación creciente y corteza que se suelta al final; la cefeida pulsa más rápido e irregular.
            case GIGANTE_ROJA, VARIABLE_CEFEIDA -> {
                boolean cefeida = a == TipoAstro.VARIABLE_CEFEIDA;
                float amp = 0.05F + 0.3F * k;
                float f = (cefeida ? 0.7F : 0.4F) + (cefeida ? 1.6F : 1.1F) * k;
                float onda = (float) Math.sin(t * 2 * Math.PI * f + semilla)
                        + (cefeida ? 0.4F * k * ruido(t * 3.0F, semilla) : 0.0F);
                float suelta = suave((p - 0.9F) / 0.1F); // la corteza escapa
                int tinte = mezclar(0xFFFFFF, 0xFF3818, 0.5F * p + 0.3F * suelta);
                yield new Pose((1.0F + amp * onda) * (1.0F + 0.3F * suelta), tinte,
                        1.0F + 0.5F * amp * (1.0F + onda) * 3.0F + 2.0F * suelta, 1.0F + 1.0F * p);
            }

            // 6) PULSAR — fallos breves cada vez más frecuentes y colapso final.
            case PULSAR -> {
                // The glitch takes the first 5% of each cycle. The cycle rate rises from 0.2 to
                // 1.7 per unit of t.
                float x = (float) ((t * (0.2 + 1.5 * k) + semilla * 0.13) % 1.0);
                float glitch = x < 0.05F ? 1.0F - x / 0.05F : 0.0F;
                float colapso = suave((p - 0.95F) / 0.05F);
                yield new Pose((1.0F - 0.2F * k) * (1.0F - 0.8F * colapso), mezclar(0xFFFFFF, 0xDFFBFF, glitch),
                        1.0F + 1.5F * glitch + 4.0F * colapso, 1.0F + 5.0F * k + 2.0F * glitch);
            }

            // 7) MAGNETAR — sismos cada vez más frecuentes, temblor y llamarada final.
            case MAGNETAR -> {
                float x = (float) ((t * (0.25 + 2.5 * k) + semilla * 0.29) % 1.0);
                float seismo = x < 0.07F ? 1.0F - x / 0.07F : 0.0F;
                float llamarada = suave((p - 0.92F) / 0.08F);
                // A fast sine, which only shows while a quake is active because seismo is 0
                // outside the first 7% of each cycle.
                float temblor = 0.05F * seismo * (float) Math.sin(t * 90.0F); // crujido de corteza
                yield new Pose(1.0F + temblor + 0.2F * llamarada, mezclar(0xFFFFFF, 0xF0DCFF, seismo + llamarada),
                        1.0F + 2.5F * seismo * (0.4F + k) + 5.0F * llamarada, 1.0F + 2.0F * k);
            }

            // 8) AGUJEROS NEGROS — se encogen hacia un tono azulado y terminan en destello.
            case AGUJERO_NEGRO_ESTELAR, AGUJERO_NEGRO_SUPERMASIVO, CUASAR -> {
                float encoge = suave(p);                  // la escala cae de 1 → 0.2
                float destello = suave((p - 0.94F) / 0.06F);
                int tinte = mezclar(0xFFFFFF, 0xCFE6FF, encoge);
                yield new Pose(1.0F - 0.8F * encoge, tinte,
                        1.0F + 2.5F * encoge * encoge + 5.0F * destello, 1.0F + 3.0F * encoge);
            }
        };
    }

    /** Progreso {@code p} a partir de lo que queda y la duración total (duración no positiva → 0). */
    public static float avance(float quedan, int dura) {
        // Example: quedan=30 and dura=120 give 0.75. A quedan larger than dura clamps to 0, and a
        // negative quedan clamps to 1.
        return dura <= 0 ? 0f : Math.max(0f, Math.min(1f, 1f - (quedan / dura)));
    }
}
