package com.velnevex.celestech.espacio;

/**
 * El plan del viaje, calculado a partir de la distancia a la Tierra en el momento del pedido.
 *
 * <p>Determinista: con la misma distancia sale siempre el mismo plan.
 */
public record PlanMision(double distanciaUA, int oxigenoMb, int hidrogenoMb, int ticksBase) {

    /** Oxígeno mínimo de cualquier viaje, en mB. */
    public static final int OXIGENO_MINIMO = 6000;
    /** Oxígeno por UA, en mB. */
    public static final int OXIGENO_POR_UA = 9000;

    /** Hidrógeno por unidad de oxígeno. */
    public static final double RELACION_HIDROGENO = 2.7;

    /**
     * Los ticks siguen la distancia con un tope de diez minutos. El combustible se redondea a
     * centenas de mB.
     */
    public static PlanMision de(double distanciaUA) {
        double d = Math.max(0, distanciaUA);
        // At 1 UA: 6000 + 9000 = 15000 mB of oxygen and 15000 × 2.7 = 40500 mB of hydrogen.
        int oxigeno = redondear((int) Math.round(OXIGENO_MINIMO + OXIGENO_POR_UA * d));
        int hidrogeno = redondear((int) Math.round(oxigeno * RELACION_HIDROGENO));
        // From 5 minutes at distance 0, capped at 10 minutes from about 4.17 UA upward; 1200 ticks
        // per minute.
        int ticks = (int) Math.round((5.0 + Math.min(5.0, d * 1.2)) * 1200.0);
        return new PlanMision(d, oxigeno, hidrogeno, ticks);
    }

    private static int redondear(int mb) {
        // Rounds to the nearest hundred, with halves rounding up: 1250 becomes 1300; assumes mb >=
        // 0.
        return ((mb + 50) / 100) * 100;
    }
}
