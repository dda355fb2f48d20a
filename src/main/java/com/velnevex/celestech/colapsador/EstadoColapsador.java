package com.velnevex.celestech.colapsador;

/**
 * Estados de la secuencia del Colapsador de Estrellas:
 *
 * <ol>
 *   <li><b>Arranque</b> 5 s.</li>
 *   <li><b>Funcionando</b> sin duración fija.</li>
 *   <li><b>Colisión</b> 3 s.</li>
 *   <li><b>Apagado</b> 6 s.</li>
 * </ol>
 */
public enum EstadoColapsador {
    /**
     * Order matters: the menu rebuilds the state from its ordinal in the synced data.
     */
    INACTIVA,
    /** Arranque de 5 s antes de funcionar. */
    ARRANCANDO,
    /** Producción normal. */
    FUNCIONANDO,
    /** Animación de colisión. */
    COLISION,
    /** Animación de apagado. */
    APAGANDO;

    /** Ticks que toma cada animación. Los demás estados no tienen duración fija. */
    public int duracion() {
        return switch (this) {
            // 100 ticks at 20 ticks per second is 5 s. Likewise 60 is 3 s and 120 is 6 s.
            case ARRANCANDO -> 100;
            case COLISION -> 60;
            case APAGANDO -> 120;
            default -> 0;
        };
    }

    /** Verdadero cuando las ranuras de entrada quedan cerradas (animación o funcionando). */
    public boolean enMarcha() {
        // APAGANDO is left out on purpose, so inputs can be taken out while the shutdown animation
        // plays.
        return this == ARRANCANDO || this == FUNCIONANDO || this == COLISION;
    }
}
