package com.velnevex.celestech.procesado;

/**
 * Los estados de una máquina de procesado (y del generador termoeléctrico): en reposo,
 * arrancando, funcionando y apagándose.
 */
public enum EstadoProcesado {
    /**
     * Order matters: the menu syncs the ordinal and maps it back by index.
     */
    REPOSO,
    ARRANQUE,
    FUNCIONANDO,
    APAGADO;

    /** Solo funcionando la máquina trabaja y avanza su receta. */
    public boolean activa() {
        return this == FUNCIONANDO;
    }
}
