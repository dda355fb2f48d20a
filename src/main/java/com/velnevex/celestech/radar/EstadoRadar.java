package com.velnevex.celestech.radar;

/**
 * Estados del ciclo de un escaneo del radar.
 */
public enum EstadoRadar {

    /** Inactivo. */
    REPOSO,
    /** Apuntando. */
    APUNTANDO,
    /** Analizando. */
    ANALIZANDO;

    /** Duracion de la fase de apuntado en ticks (~2,5 s). */
    public static final int TICKS_APUNTAR = 50;
}
