package com.velnevex.celestech.implantes.mesa;

/**
 * Estado de la mesa impresora de placas.
 */
public enum EstadoMesa {
    /** Brazos en su posición de reposo, todo apagado. */
    REPOSO,
    /** Arranque: los brazos pasan del reposo a la postura de espera. */
    ARRANCANDO,
    /** La fabricación: brazos moviendo la placa, láser grabando. */
    FUNCIONANDO,
    /** Apagado: los brazos vuelven al reposo. */
    APAGANDO;

    /** Duración del arranque, en ticks. */
    public static final int TICKS_ARRANQUE = 80;
    /** Duración del apagado, en ticks. */
    public static final int TICKS_APAGADO = 72;

    /** ¿Está la mesa en marcha? */
    public boolean enMarcha() {
        // APAGANDO does not count as running, even though the arms are still moving.
        return this == ARRANCANDO || this == FUNCIONANDO;
    }
}
