package com.velnevex.celestech.cliente.comun;

/**
 * Escala visual de las ventanas de interfaz según el tamaño de la pantalla.
 */
public final class EscalaVentana {

    /** Panel de referencia en píxeles de GUI. */
    public static final int REF_ANCHO = 300;
    public static final int REF_ALTO = 256;

    /** Ocupación de referencia: con ella el factor de ocupación vale 1. */
    public static final float REF_OCUPACION = 0.94f;

    /** Fracción máxima de la pantalla que ocupa la ventana. */
    public static final float MAXIMO = 0.94f;

    /** Tamaño mínimo en píxeles reales por píxel de GUI. */
    public static final float SUELO_PIXELES = 2.2f;

    /**
     * Escala de una ventana de {@code imgAncho}×{@code imgAlto} en una pantalla de
     * {@code anchoPx}×{@code altoPx}: la menor entre la que cabe en {@code MAXIMO} de la
     * pantalla y la del panel de referencia, multiplicada por {@code ocupacion / REF_OCUPACION},
     * con un suelo de {@code SUELO_PIXELES} píxeles reales y limitada a [0.5, 12].
     */
    public static float calcular(int anchoPx, int altoPx, int imgAncho, int imgAlto,
                                 float ocupacion, float escala) {
        // Largest scale at which the image fits inside 94% of the screen on both axes.
        float entera = Math.min((anchoPx * MAXIMO) / imgAncho, (altoPx * MAXIMO) / imgAlto);
        float estandar = Math.min((anchoPx * MAXIMO) / REF_ANCHO, (altoPx * MAXIMO) / REF_ALTO);
        // With ocupacion equal to REF_OCUPACION k is 1 and the reference size is used as is.
        float k = ocupacion / REF_OCUPACION;
        // suelo en píxeles reales, sin pasar de lo que cabe en pantalla
        float suelo = Math.min(entera, SUELO_PIXELES / Math.max(1f, escala));
        // The floor wins only when the scaled size is smaller; e.g. escala 2 gives a floor of 1.1.
        float e = Math.max(Math.min(entera, estandar) * k, suelo);
        // The result is always clamped to 0.5–12, even if the floor or fit falls outside it.
        return Math.max(0.5f, Math.min(12f, e));
    }

    private EscalaVentana() {
    }
}
