package com.velnevex.celestech.generador;

/** Por qué este generador está o no está produciendo. */
public enum EstadoGenerador {
    SIN_ASTRO,
    FUNCIONANDO,
    LLENO,
    SIN_MATERIA,
    TIER_INSUFICIENTE,
    ASTRO_EQUIVOCADO,
    PARADO;

    /** Solo produce funcionando. */
    public boolean produce() {
        // Any state other than FUNCIONANDO, including LLENO or PARADO, counts as not producing.
        return this == FUNCIONANDO;
    }
}
