package com.velnevex.celestech.cliente.cinematica;

import java.util.function.BooleanSupplier;

/**
 * Estado del rodaje visible para el resto del cliente: si se pide calidad máxima y si se está
 * grabando. Ambos se consultan a través de proveedores reemplazables.
 */
public final class EstadoRodaje {

    /** Proveedor de «calidad máxima»; por defecto, desactivado. */
    public static BooleanSupplier calidad = () -> false;
    /** Proveedor de «grabación en marcha»; por defecto, desactivado. */
    public static BooleanSupplier grabacion = () -> false;

    private EstadoRodaje() {}

    /**
     * Reads the current supplier on every call, so replacing the static field takes effect
     * immediately without re-registering anything.
     */
    public static boolean calidadMaxima() {
        return calidad.getAsBoolean();
    }

    /**
     * Same as calidadMaxima: the result follows whatever supplier is stored in grabacion at call
     * time.
     */
    public static boolean grabando() {
        return grabacion.getAsBoolean();
    }
}
