package com.velnevex.celestech.supernova;

/** Fases de la cámara de supernova. */
public enum EstadoCamara {
    /**
     * Each value is the fixed length of the phase in ticks; 0 means the phase has no fixed length.
     */
    INACTIVA(0),
    CARGANDO(0),
    SELLANDO(64),
    COLAPSO(200),
    ESTALLIDO(30),
    ABRIENDO(64);

    private final int duracion;

    EstadoCamara(int duracion) {
        this.duracion = duracion;
    }

    /** Duración fija de la fase en ticks (0 si no tiene). */
    public int duracion() {
        return duracion;
    }

    /** ¿La cámara está sellada en esta fase? */
    public boolean sellada() {
        // In these three phases the cell slot does not allow taking the cell out.
        return this == SELLANDO || this == COLAPSO || this == ESTALLIDO;
    }
}
