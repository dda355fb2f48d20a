package com.velnevex.celestech.colector;

/** Fase presentada por las piezas del colector. */
public enum FaseColector {
    /** El motor queda parado, en reposo. */
    PARADO,
    /** Arranque en una sola pasada. */
    ARRANCANDO,
    /** Funcionamiento en bucle. */
    TRABAJANDO,
    /** Golpe de deposito al aparecer una unidad de materia oscura. */
    PRODUCIENDO,
    /** Apagado en una sola pasada al detener la maquina. */
    APAGANDO;

    /** Duracion de la transicion en ticks; 0 en las fases estables. */
    public int duracion() {
        // These durations are ticks used by tickCliente to leave ARRANCANDO and APAGANDO.
        return switch (this) {
            case ARRANCANDO, APAGANDO -> 80;
            // PRODUCIENDO's exit is driven by pulso, not by this value.
            case PRODUCIENDO -> 60;
            default -> 0;
        };
    }
}
