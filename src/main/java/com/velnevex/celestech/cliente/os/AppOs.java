package com.velnevex.celestech.cliente.os;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

/**
 * Una app del escritorio CelesOS: el contrato común del launcher ({@link EscritorioOs})
 * con sus ventanas.
 */
public interface AppOs {

    /** Id numérico de la app. */
    int id();

    /** Nombre en la UI. */
    String nombre();

    /** Índice del icono en el atlas {@link EscritorioOs#ICONOS}. */
    int indiceIcono();

    /** ARGB del acento de la app. */
    int colorAcento();

    /**
     * Insignia pequeña sobre el icono del escritorio, o {@code null} sin insignia.
     */
    @Nullable
    default String insignia() {
        return null;
    }

    /** ARGB de la insignia; por defecto el acento de la app. */
    default int colorInsignia() {
        // Apps that do not override this get a badge in the same color as their accent.
        return colorAcento();
    }

    /**
     * {@code true} si la app necesita la rejilla de ranuras de procesado. Por defecto
     * {@code false}.
     */
    default boolean usaRanurasProduccion() {
        // Only apps that override this to true get the processing slot grid.
        return false;
    }

    /**
     * {@code true} si la app abre una pantalla externa en lugar de una ventana sobre el
     * escritorio. Por defecto {@code false}.
     */
    default boolean abrePantallaExterna() {
        // When overridden to true, the app is opened as a separate screen rather than a window on
        // the desktop.
        return false;
    }

    /**
     * Hook al abrir la app. Por defecto nada.
     */
    default void alAbrir() {
    }

    /**
     * Icono al lienzo. Por defecto recorta {@code indiceIcono()} del atlas
     * {@link EscritorioOs#ICONOS}: la fila superior para 32 px y la siguiente para otros
     * tamaños.
     */
    default void dibujarIcono(GuiGraphics g, int x, int y, int tam, float t) {
        // The atlas is treated as 256x256; the source column advances by one icon width per index,
        // so index 4 at 32 px starts at u=128, and any size other than 32 reads from row v=32.
        g.blit(EscritorioOs.ICONOS, x, y, indiceIcono() * tam, tam == 32 ? 0.0f : 32.0f,
                tam, tam, 256, 256);
    }

    /**
     * Renderiza el contenido de la app. {@code enMonitor} indica si se dibuja sobre un
     * monitor del mundo.
     */
    void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor);

    /**
     * Clic dentro del contenido de la app. Por defecto nada. Devuelve {@code true} si lo
     * consumió.
     */
    default boolean alClic(double mxf, double myf, int boton) {
        return false;
    }

    /**
     * Arrastre con el botón sostenido. Por defecto nada. Devuelve {@code true} si lo
     * consumió.
     */
    default boolean alArrastrar(double mxf, double myf, int boton, double dxf, double dyf) {
        return false;
    }

    /**
     * Botón levantado. Por defecto nada; {@code true} ⇒ consumido.
     */
    default boolean alSoltar(double mxf, double myf, int boton) {
        return false;
    }
}
