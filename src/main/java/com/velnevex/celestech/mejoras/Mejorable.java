package com.velnevex.celestech.mejoras;

/** Las máquinas con zócalos de mejora. */
public interface Mejorable {

    /**
     * The machine's own upgrade store.
     */
    AlmacenMejoras mejoras();

    default EfectosMejora efectos() {
        return mejoras().efectos();
    }
}
