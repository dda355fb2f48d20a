package com.velnevex.celestech.cliente.comun;

/// Contenido que se pinta en la pantalla de un monitor sobre un [LienzoMonitor].
@FunctionalInterface
public interface ContenidoMonitor<T> {

    /// Pinta el contenido de la máquina en el lienzo.
    void dibujar(LienzoMonitor g, T maquina, float seg, float tickCliente);

    /// ¿Pide fondo oscuro? (por defecto no).
    default boolean fondoOscuro() {
        // Returns false unless a content overrides it.
        return false;
    }

    /// ¿Hay que trazar las **escuadras** sobre la superficie? (por defecto sí).
    /// Un contenido que **llena todo el lienzo** devuelve `false`.
    default boolean conEscuadras() {
        // Content that covers the whole canvas would hide the corner marks anyway, so it returns
        // false.
        return true;
    }
}
