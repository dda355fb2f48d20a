package com.velnevex.celestech.cliente.os;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Marco de una ventana CelesOS: barra de título (icono, caption, minimizar/cerrar),
 * borde del color acento y contenido sobre el fondo apagado.
 */
public final class VentanaOs {

    /** Alto de la barra de título y grosor del borde. */
    public static final int BARRA = 14;
    public static final int BORDE = 2;
    public static final int FONDO = 0xFF06080B;

    private VentanaOs() {
    }

    /**
     * Pinta el marco en coordenadas del lienzo. {@code x1/y1} exclusivos. Los botones de
     * ventana (minimizar/cerrar) se colocan de derecha a izquierda a partir de
     * {@code x1 - 8}.
     */
    public static void dibujar(GuiGraphics g, Font font, int x0, int y0, int x1, int y1,
                               String titulo, int acento) {
        // Rectangles inside the batch are painted in order, so each one covers the previous:
        // shadow, body, bar, accent border, icon and buttons, then the content background.
        DibujoGui.lote(g, () -> {
            // Sombra hacia abajo-derecha + cuerpo + barra de título.
            DibujoGui.rect(g, x0 + 3, y0 + 3, x1 + 3, y1 + 3, 0x60000000);
            DibujoGui.rect(g, x0, y0, x1, y1, 0xFF262C35);
            DibujoGui.rect(g, x0 + 1, y0 + 1, x1 - 1, y0 + BARRA, 0xFF141920);
            DibujoGui.rect(g, x0, y0, x1, y0 + BORDE, acento);
            // Icono de la app (cuadro con un punto de color) en la esquina izquierda.
            int iy = y0 + BARRA / 2 + 1;
            DibujoGui.rect(g, x0 + 5, iy - 4, x0 + 13, iy + 4, acento);
            DibujoGui.rect(g, x0 + 7, iy - 2, x0 + 11, iy + 2, 0xFF141920);
            // Cerrar (cuadrito) y minimizar (raya), a la izquierda de x1-4.
            int bx = x1 - 8;
            // Close occupies bx-7..bx+1 and minimize bx-20..bx-12, so they are separated by 5 px.
            DibujoGui.rect(g, bx - 7, iy - 4, bx + 1, iy + 4, 0xFF5E6670);
            DibujoGui.rect(g, bx - 6, iy - 3, bx, iy + 3, 0xFF141920);
            DibujoGui.rect(g, bx - 20, iy + 1, bx - 12, iy + 3, 0xFF5E6670);
            // Contenido sobre el fondo apagado.
            DibujoGui.rect(g, x0 + BORDE, y0 + BARRA, x1 - BORDE, y1 - BORDE, FONDO);
        });
        // The batch is flushed before the text so the caption is drawn above the rectangles and
        // not hidden beneath them.
        DibujoGui.vaciar(g);
        // Caption ajustado al ancho libre de la barra.
        TextoFino.ajustado(g, font, titulo, x0 + 17, y0 + 4, x1 - x0 - 50, 0xFFD5DCE4, 1.0f);
    }
}
