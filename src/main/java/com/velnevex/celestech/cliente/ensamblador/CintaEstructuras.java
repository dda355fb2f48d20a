package com.velnevex.celestech.cliente.ensamblador;

/**
 * La cinta de planos del cargador de estructuras: dónde cae cada miniatura según la
 * posición de la cinta. El foco queda en el centro, a tamaño entero; las vecinas se
 * achican y se juntan hacia los lados.
 */
public final class CintaEstructuras {

    /** Centro de la cinta y borde útil (px lógicos de la pantalla). */
    private static final float CENTRO = 210f, BORDE_IZQ = 6f, BORDE_DER = 414f;
    /** Tamaño de la miniatura en el foco, separación entre miniaturas y cuántas se ven a cada lado. */
    private static final float ANCHO = 56f, ALTO = 44f, PASO = 64f, VISIBLES = 3.2f;

    private CintaEstructuras() {
    }

    /**
     * La miniatura i-ésima con la cinta en {@code pos}: {centro x, ancho, alto, desfase
     * respecto al foco}, o null si queda fuera de la cinta.
     */
    public static float[] miniatura(int i, float pos) {
        // Negative d puts the thumbnail left of the focus, positive puts it right. A fractional
        // pos leaves every thumbnail between slots while the strip scrolls.
        float d = i - pos;
        float a = Math.abs(d);
        if (a > VISIBLES) return null;
        // Each slot away shrinks the thumbnail by 18%. At a = 1 the scale is 0.82. At the VISIBLES
        // limit of 3.2 it is 0.424, so the 0.4 floor is not reached.
        float escala = Math.max(0.4f, 1f - 0.18f * a);
        // The 0.08 term pulls farther thumbnails in toward the centre. At a = 1 the offset is 64 *
        // 0.92 = 58.88 px, so x is 268.88 on the right. At a = 2 it is 107.52 px, not 128.
        float x = CENTRO + Math.signum(d) * a * PASO * (1f - 0.08f * a);
        float ancho = ANCHO * escala;
        // A thumbnail is dropped whole rather than clipped if any part of it would cross the
        // strip's edges.
        if (x - ancho / 2 < BORDE_IZQ || x + ancho / 2 > BORDE_DER) return null;
        // The fourth value is the signed offset d, not a.
        return new float[] {x, ancho, ALTO * escala, d};
    }
}
