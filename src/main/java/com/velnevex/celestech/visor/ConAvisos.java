package com.velnevex.celestech.visor;

/** Una máquina sabe contarle al jugador el porqué de sí misma. */
public interface ConAvisos {

    /** Si está trabajando ahora. */
    default boolean trabajando() { return false; }

    /** Parada por falta de energía. */
    default boolean sinEnergia() { return false; }

    /** Salida llena. */
    default boolean salidaLlena() { return false; }
}
