package com.velnevex.celestech.forja;

/**
 * Estado del dibujo de la forja que se conserva entre fotogramas.
 */
public class VisualForja {

        /** Capacidad de {@link #luces}. */
        public static final int MAX_LUCES = 96;

        /**
         * Fields kept between frames so the drawing can carry values over from one frame to the
         * next.
         */
        public float intensidad;

        public float lanzamiento;

        public float descarga;

        /** Estado visto en el último dibujo; -1 antes del primero. */
        public int estadoPrevio = -1;

        public long ultimoDibujo;

        public float tiempo;

        /** Posición del astro. */
        public double astroX;
        public double astroY;
        public double astroZ;

        /** Radio del astro. */
        public float astroRadio;

        /** Color del astro cargado. */
        public int color = 0xFFFFFF;

        public double baseX;
        public double baseY;
        public double baseZ;
        public double techoY;

        /** Ocho puntos de tres coordenadas. */
        public final double[][] puntas = new double[8][3];

        /** Luces en uso: las primeras {@link #numLuces}. */
        public final float[][] luces = new float[MAX_LUCES][8];

        public int numLuces;

        public double origenX;
        public double origenY;
        public double origenZ;
}
