package com.velnevex.celestech.fundicion;

import com.velnevex.celestech.astro.TipoAstro;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Catálogo de propiedades térmicas de los astros.
 *
 * <p>Por astro:</p>
 * <ul>
 *   <li><b>¿Sirve en absoluto?</b> ver si se encuentra en {@link #DATOS}.</li>
 *   <li><b>Temperatura</b> de partida.</li>
 *   <li><b>Crisoles:</b> de 1 a 4.</li>
 *   <li><b>Firma:</b> la reacción en caliente propia del astro.</li>
 * </ul>
 */
public final class CalorAstro {

        private record Datos(float temperatura, int crisoles, Firma firma) {
        }

        /**
         * An EnumMap keyed by TipoAstro, so iteration, and the order of conAlMenos, follows the
         * ordinal order of the enum.
         */
        private static final Map<TipoAstro, Datos> DATOS = new EnumMap<>(TipoAstro.class);

        static {
                // Each entry gives temperature, number of crucibles (1 to 4) and signature; a star
                // not registered here does not work in the foundry.
                poner(TipoAstro.ENANA_MARRON, 1300, 1, Firma.NINGUNA);
                poner(TipoAstro.ENANA_ROJA, 3000, 2, Firma.NINGUNA);
                // Igual que la enana roja; se distingue por las llamaradas.
                poner(TipoAstro.ESTRELLA_FULGURANTE, 3000, 2, Firma.LLAMARADAS);
                poner(TipoAstro.ENANA_NARANJA, 4500, 2, Firma.NINGUNA);
                poner(TipoAstro.ENANA_AMARILLA, 5800, 3, Firma.NINGUNA);
                poner(TipoAstro.ENANA_BLANCA, 25000, 1, Firma.NINGUNA);
                poner(TipoAstro.ESTRELLA_AZUL, 20000, 3, Firma.NINGUNA);
                poner(TipoAstro.GIGANTE_ROJA, 4000, 4, Firma.NINGUNA);
                poner(TipoAstro.VARIABLE_CEFEIDA, 6000, 3, Firma.PULSOS);
                poner(TipoAstro.SUPERGIGANTE_ROJA, 3500, 4, Firma.NINGUNA);
                poner(TipoAstro.HIPERGIGANTE, 25000, 4, Firma.LLAMARADAS);
                poner(TipoAstro.PULSAR, 1_000_000, 2, Firma.NEUTRONES);
                poner(TipoAstro.MAGNETAR, 1_000_000, 2, Firma.CAMPO);
        }

        private static void poner(TipoAstro astro, float temperatura, int crisoles, Firma firma) {
                DATOS.put(astro, new Datos(temperatura, crisoles, firma));
        }

        private CalorAstro() {
        }

        /** ¿Sirve en la fundición? Sólo si está en el catálogo. */
        public static boolean sirve(@Nullable TipoAstro astro) {
                return astro != null && DATOS.containsKey(astro);
        }

        /**
         * For a star outside the catalogue it returns 0; a null goes straight into EnumMap.get.
         */
        public static float temperatura(TipoAstro astro) {
                Datos d = DATOS.get(astro);
                return d == null ? 0f : d.temperatura();
        }

        public static int crisoles(@Nullable TipoAstro astro) {
                Datos d = astro == null ? null : DATOS.get(astro);
                return d == null ? 0 : d.crisoles();
        }

        /** Los astros con al menos {@code n} crisoles. */
        public static List<TipoAstro> conAlMenos(int n) {
                // With n of 0 or less it returns the whole catalogue; with n above 4 it returns an
                // empty list.
                return DATOS.entrySet().stream().filter(e -> e.getValue().crisoles() >= n).map(Map.Entry::getKey).toList();
        }

        /** La firma del astro; {@link Firma#NINGUNA} si no tiene o no está en el catálogo. */
        public static Firma firma(@Nullable TipoAstro astro) {
                Datos d = astro == null ? null : DATOS.get(astro);
                return d == null ? Firma.NINGUNA : d.firma();
        }

        /** Órbita mínima: el radio del astro más uno. */
        public static float orbitaMin(TipoAstro astro) {
                // Taking the minimum orbit one unit out from the radius prevents distances below
                // the radius.
                return astro.radio() + 1f;
        }

        /** Órbita máxima. */
        public static final float ORBITA_MAX = 40f;

        /**
         * Temperatura efectiva a una órbita: cae con la raíz de la distancia.
         *
         * @param distancia distancia al centro del astro; por debajo de 0.5 se toma 0.5.
         */
        public static float temperatura(TipoAstro astro, float distancia) {
                // T·sqrt(r/(2d)); example: 5800 with radius 2 at distance 4 gives 5800·sqrt(0.25)
                // = 2900. The 0.5 floor avoids dividing by zero.
                return temperatura(astro) * (float) Math.sqrt(
                                astro.radio() / (2f * Math.max(distancia, 0.5f)));
        }

        /** Temperatura en la órbita mínima, redondeada a centenas. */
        public static int temperaturaPegada(TipoAstro astro) {
                // Rounds to the nearest hundred; a value of 2949 becomes 2900 and 2950 becomes
                // 3000.
                return Math.round(temperatura(astro, orbitaMin(astro)) / 100f) * 100;
        }

        /** Temperatura en la órbita máxima. */
        public static float temperaturaBorde(TipoAstro astro) {
                return temperatura(astro, ORBITA_MAX);
        }
}
