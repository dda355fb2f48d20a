package com.velnevex.celestech.fundicion;

import com.velnevex.celestech.astro.TipoAstro;

import net.minecraft.util.Mth;

/**
 * Cálculos de la fundición: apertura de la carcasa, escalas y giros.
 */
public final class Planetario {

        /** Factor de escala del astro visible. */
        public static final float K = 1.4f;

        /** Apertura de la carcasa a partir de la cual el astro se ve. */
        public static final float CARCASA_GRIETA = 0.75f;
        /** Apertura máxima de la carcasa. */
        public static final float CARCASA_ABIERTA = 2.95f;
        /** Momento de la descarga en que la carcasa empieza a cerrarse. */
        public static final float CARCASA_CIERRA = 2.6f;
        public static final float CARCASA_DURA_CIERRE = 2.6f;

        public static final float ATRAQUE = 46f;

        /** Límites del tamaño visible. */
        public static final float MIN_VISIBLE = 28f;
        public static final float MAX_VISIBLE = 56f;

        public static final float CENTRO_Y = 48f;
        /** Holgura del crisol que se suma al tamaño visible mínimo. */
        public static final float CRISOL = 8f;
        public static final float GIRO = 360f / 15f;
        /** Grados por segundo que gira el haz. */
        public static final float GIRO_HAZ = 150f;
        public static final float GIRO_ALINEADO = 45f;
        /** Desfase del ángulo de atraque respecto a su esquina. */
        public static final float GIRO_ATRAQUE = -25f;
        /** Ángulo de cada esquina. */
        private static final float[] ESQUINA = {135f, 45f, -45f, -135f};

        /** El astro se ve cuando la carcasa se ha abierto al menos hasta la grieta. */
        public static boolean astroVisible(FaseFundicion fase, float t) {
                return aperturaCarcasa(fase, t) >= CARCASA_GRIETA;
        }

        /** Apertura de la carcasa en la fase dada, a los {@code t} segundos de empezar. */
        public static float aperturaCarcasa(FaseFundicion fase, float t) {
                // t is in seconds of the current phase; outside ALINEACION, FUNDIENDO and DESCARGA
                // the shell is closed (0).
                return switch (fase) {
                        case ALINEACION -> Math.min(t, CARCASA_ABIERTA);
                        case FUNDIENDO -> CARCASA_ABIERTA;
                        // It stays open until t = 2.6 s and then closes linearly: at t = 3.9 it is
                        // at 1.475 and at 5.2 it reaches 0.
                        case DESCARGA -> Mth.clamp(CARCASA_ABIERTA - ((t - CARCASA_CIERRA) * CARCASA_ABIERTA / CARCASA_CIERRA), 0, CARCASA_ABIERTA);
                        default -> 0f;
                };
        }

        public static float esquina(int lado) {
                // lado must be between 0 and 3; any other value throws.
                return ESQUINA[lado];
        }

        /** Ángulo de atraque: {@link #esquina(int)} más {@link #GIRO_ATRAQUE}. */
        public static float atraque(int lado) {
                return esquina(lado) + GIRO_ATRAQUE;
        }

        /** Tamaño visible del astro a la distancia {@code d}, acotado entre {@link #MIN_VISIBLE} y {@link #MAX_VISIBLE}. */
        public static float visible(TipoAstro astro, float d) {
                // The size is never smaller than radius·K + CRISOL + 1 and always ends between 28
                // and 56.
                return Mth.clamp(Math.max(d * K, astro.radio() * K + CRISOL + 1f), MIN_VISIBLE, MAX_VISIBLE);
        }

        public static float haz(double segundos) {
                // The beam is a line, so it repeats every 180°; at 150°/s that is one turn every
                // 1.2 s.
                return (float) ((segundos * GIRO_HAZ) % 180.0);
        }

        /** Dentro del haz si el ángulo está a menos de 12° de él, en cualquiera de sus dos sentidos. */
        public static boolean enHaz(float angulo, double segundos) {
                float dif = Math.abs(Mth.wrapDegrees(angulo - haz(segundos)));
                // A difference above 168° means within 12° of the opposite direction of the beam.
                return dif < 12f || dif > 168f;
        }

        private Planetario() {
        }
}
