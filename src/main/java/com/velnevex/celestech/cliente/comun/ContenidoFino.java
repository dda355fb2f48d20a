package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.multibloque.ControladorBE;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/// Contenido de monitor que llena todo el lienzo con la textura de una pantalla extra de la máquina,
/// creada por la fábrica dada e identificada por su nombre.
public final class ContenidoFino<T extends ControladorBE> implements ContenidoMonitor<T> {

    private final String nombre;
    private final Function<T, PantallaEnMonitor> fabrica;
    private final long intervaloMs;

    /// Sin intervalo de refresco (0 ms).
    public ContenidoFino(String nombre, Function<T, PantallaEnMonitor> fabrica) {
        // A zero interval is passed straight to texturaExtra; what zero means there is decided by
        // that method.
        this(nombre, fabrica, 0L);
    }

    /// Con el intervalo de refresco dado en milisegundos.
    public ContenidoFino(String nombre, Function<T, PantallaEnMonitor> fabrica, long intervaloMs) {
        this.nombre = nombre;
        this.fabrica = fabrica;
        this.intervaloMs = intervaloMs;
    }

    @Override
    public boolean conEscuadras() {
        return false;
    }

    @Override
    public void dibujar(LienzoMonitor lienzo, T maquina, float seg, float tickCliente) {
        ResourceLocation clon =
                InterfazEnVivo.texturaExtra(maquina, nombre, fabrica, Float.MAX_VALUE, intervaloMs);
        // A null texture means the extra screen is not available yet, so nothing is painted this
        // frame and the canvas keeps whatever lay under it.
        if (clon != null) {
            lienzo.imagen(clon, 0, 0, lienzo.ancho, lienzo.alto);
        }
    }
}
