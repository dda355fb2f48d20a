package com.velnevex.celestech.canon;

/**
 * Lo que hace el cañón en cada momento de su ciclo.
 */
public enum EstadoCanon {
    /** Plegado. */
    REPOSO,
    /** Desplegándose. */
    DESPLEGANDO,
    /** Desplegado, apuntando. */
    APUNTANDO,
    /** Cargando el disparo. */
    CARGANDO,
    /** Disparando. */
    DISPARANDO,
    /** Volviendo tras el disparo. */
    VOLVIENDO,
    /** Plegándose. */
    RECOGIENDO;

    /** Lo que tarda en desplegarse, en ticks. */
    public static final int TICKS_DESPLEGAR = 72;

    /** Lo que tarda en cargar, en ticks. */
    public static final int TICKS_CARGAR = 80;

    /** Lo que tarda en recogerse, en ticks. */
    public static final int TICKS_RECOGER = 60;

    /** ¿Está desplegado? */
    public boolean desplegado() {
        // Every state from APUNTANDO through VOLVIENDO counts as deployed; REPOSO, DESPLEGANDO and
        // RECOGIENDO do not.
        return this == APUNTANDO || this == CARGANDO || this == DISPARANDO || this == VOLVIENDO;
    }

    /** ¿Está apuntando a un objetivo? */
    public boolean conObjetivo() {
        // VOLVIENDO is deployed but no longer tracking a target.
        return this == APUNTANDO || this == CARGANDO || this == DISPARANDO;
    }
}
