package com.velnevex.celestech.guia;

/**
 * Enlace a la pantalla de la tableta, que solo existe en cliente, para que el
 * código común pueda abrirla sin depender de ella.
 */
public final class GuiaCliente {

    /** Se rellena en cliente; en servidor no hace nada. */
    public static Runnable abrirTableta = () -> {};

    private GuiaCliente() {}
}
