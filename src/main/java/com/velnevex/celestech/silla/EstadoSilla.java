package com.velnevex.celestech.silla;

/**
 * Estados de la silla de cirugía. El bloque traduce el estado a animaciones GeckoLib
 * (ver {@code SillaCirugiaBE}).
 *
 * <p>{@code ARRANCANDO} y {@code APAGANDO} pasan solos al siguiente estado tras
 * {@link #TICKS_TRANSICION} ticks, según si sigue habiendo usuarios.</p>
 */
public enum EstadoSilla {
    /** Apagada y sin usuario. */
    REPOSO,
    /** Secuencia de puesta en marcha tras llegar el primer usuario. Pasa sola a FUNCIONANDO. */
    ARRANCANDO,
    /** En uso. */
    FUNCIONANDO,
    /**
     * Secuencia de parada cuando se fue el último usuario. Si vuelve a llegar alguien, pasa
     * sola a ARRANCANDO al terminar.
     */
    APAGANDO;

    /** Duración de arranque/parada en ticks (3 s). */
    public static final int TICKS_TRANSICION = 60;

    /** ¿Está (o arranca) en marcha? */
    public boolean enMarcha() {
        // APAGANDO counts as stopped even while its animation is still running.
        return this == ARRANCANDO || this == FUNCIONANDO;
    }
}
