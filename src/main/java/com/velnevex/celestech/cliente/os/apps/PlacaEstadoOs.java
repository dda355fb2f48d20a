package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EnvolverTexto;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.red.AccionMaquinaPayload;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Placa de estado de las pantallas de Celes OS: banda con icono y rótulo, e
 * interruptor de encender/apagar la máquina en su borde derecho.
 */
public final class PlacaEstadoOs {

    /** Ancho del cajetín del interruptor en el borde derecho de la placa. */
    public static final int ANCHO_INTERRUPTOR = 30;

    private PlacaEstadoOs() {
    }

    /** Glifo que acompaña al rótulo. */
    public enum Icono { PUNTO, PUNTO_GRANDE, PAUSA, AVISO, LLENO, VACIO, HECHO }

    /**
     * Dibuja la placa completa: borde, campo teñido del color, filete e icono a la
     * izquierda, rótulo centrado y el interruptor en el borde derecho.
     *
     * @return si el cursor está sobre el interruptor
     */
    public static boolean dibujar(GuiGraphics g, Font font, int x0, int y0, int x1, int y1,
            String texto, int color, Icono icono, boolean apagada, boolean trabaja,
            int mxf, int myf) {
        int ix0 = x1 - ANCHO_INTERRUPTOR;
        // Hover is computed before the batch so the outline and the return value agree.
        boolean encima = enInterruptor(x1, y0, y1, mxf, myf);
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0, y0, x1, y1, 0xFF0B0E13); // borde 1px
            // The tinted field ends 4 px before the switch, leaving a gap.
            DibujoGui.rect(g, x0 + 1, y0 + 1, ix0 - 4, y1 - 1,
                    DibujoGui.mezcla(0xFF14181F, color, 0.14f)); // campo teñido
            DibujoGui.rect(g, x0 + 1, y0 + 1, x0 + 4, y1 - 1, color); // filete izquierdo
            icono(g, icono, x0 + 14, (y0 + y1) / 2, color);
            interruptor(g, ix0, y0, x1, y1, apagada, trabaja, encima);
        });
        DibujoGui.vaciar(g); // el rótulo va encima de la placa ya dibujada
        TextoFino.centradoAjustado(g, font, texto,
                (x0 + 26 + ix0 - 4) / 2f, (y0 + y1) / 2f - 3, ix0 - x0 - 34, color, 1.05f);
        return encima;
    }

    /**
     * Sólo el cajetín del interruptor al borde derecho de una fila.
     *
     * @return si el cursor está sobre el interruptor (para el rótulo emergente)
     */
    public static boolean soloInterruptor(GuiGraphics g, int x1, int y0, int y1,
            boolean apagada, boolean trabaja, int mxf, int myf) {
        boolean encima = enInterruptor(x1, y0, y1, mxf, myf);
        DibujoGui.lote(g, () -> interruptor(g, x1 - ANCHO_INTERRUPTOR, y0, x1, y1, apagada, trabaja, encima));
        return encima;
    }

    /** Pista en texto pequeño, partida en líneas, hasta {@code lineas}. */
    public static void pista(GuiGraphics g, Font font, String texto, float cx, int y, int ancho,
            int color, int lineas) {
        List<String> lins = EnvolverTexto.lineas(font, texto, ancho, 0.85f);
        // Lines beyond lineas are dropped; 10 px per line suits the 0.85 scale.
        for (int i = 0; i < Math.min(lineas, lins.size()); i++) {
            TextoFino.centrado(g, font, lins.get(i), cx, y + i * 10,
                    DibujoGui.mezcla(color, 0xFFC8CDD3, 0.45f), 0.85f);
        }
    }

    /** Sobre el cajetín del interruptor (borde derecho de una placa de x1). */
    public static boolean enInterruptor(int x1, int y0, int y1, double mxf, double myf) {
        // Half-open interval: x1 and y1 are already outside, matching how the rectangle is drawn.
        return mxf >= x1 - ANCHO_INTERRUPTOR && mxf < x1 && myf >= y0 && myf < y1;
    }

    /**
     * Clic izquierdo sobre el interruptor: manda la orden de encender o apagar según
     * el estado actual. Devuelve si lo manejó.
     */
    public static boolean clic(BlockPos pos, int packOs, int x1, int y0, int y1,
            double mxf, double myf, int boton) {
        // Only the left button counts.
        if (boton != 0 || !enInterruptor(x1, y0, y1, mxf, myf)) {
            return false;
        }
        // Asks for the opposite of the current state, which is read from packOs. The numeric codes
        // go as is to AccionMaquinaPayload.
        boolean apagada = EstacionProduccionOs.apagada(packOs);
        AccionMaquinaPayload.enviar(pos, 103, 2 | ((apagada ? 0 : 1) << 2));
        return true;
    }

    /** Rótulo del interruptor al pasar por él (llamar con el cursor sobre el cajetín). */
    public static void rotulo(GuiGraphics g, Font font, boolean apagada, int mxf, int myf) {
        g.renderTooltip(font, Component.translatable(apagada
                ? "gui.celestech.os.interruptor.encender"
                : "gui.celestech.os.interruptor.apagar"), mxf, myf);
    }

    /** Glifo del icono hecho con rectángulos, centrado en (cx, cy). */
    public static void icono(GuiGraphics g, Icono icono, int cx, int cy, int color) {
        switch (icono) {
            case PUNTO, PUNTO_GRANDE -> {
                int r = icono == Icono.PUNTO_GRANDE ? 4 : 3;
                DibujoGui.rect(g, cx - r, cy - r + 1, cx + r, cy + r - 1, color);
                DibujoGui.rect(g, cx - r + 1, cy - r, cx + r - 1, cy + r, color);
            }
            case PAUSA -> {
                DibujoGui.rect(g, cx - 4, cy - 4, cx - 1, cy + 4, color);
                DibujoGui.rect(g, cx + 1, cy - 4, cx + 4, cy + 4, color);
            }
            case AVISO -> {
                for (int i = 0; i < 9; i++) {
                    // The warning triangle grows by one pixel each side every two rows, over nine
                    // rows.
                    DibujoGui.rect(g, cx - i / 2 - 1, cy - 5 + i, cx + i / 2 + 1, cy - 4 + i, color);
                }
                // A mark cut out in the field colour, so it must be drawn after the triangle.
                DibujoGui.rect(g, cx - 1, cy - 2, cx + 1, cy + 1, 0xFF14181F);
                DibujoGui.rect(g, cx - 1, cy + 2, cx + 1, cy + 3, 0xFF14181F);
            }
            case LLENO -> {
                DibujoGui.rect(g, cx - 4, cy - 5, cx + 4, cy + 5, color);
                // The window is painted in the background colour over the filled block.
                DibujoGui.rect(g, cx - 3, cy - 4, cx + 3, cy - 2, 0xFF14181F);
                DibujoGui.rect(g, cx - 2, cy - 7, cx + 2, cy - 5, color); // asa
            }
            case VACIO -> {
                DibujoGui.rect(g, cx - 4, cy - 4, cx + 4, cy - 3, color);
                DibujoGui.rect(g, cx - 4, cy + 3, cx + 4, cy + 4, color);
                DibujoGui.rect(g, cx - 4, cy - 4, cx - 3, cy + 4, color);
                DibujoGui.rect(g, cx + 3, cy - 4, cx + 4, cy + 4, color);
            }
            case HECHO -> { // V dibujada con escalones
                DibujoGui.rect(g, cx - 5, cy, cx - 3, cy + 2, color);
                DibujoGui.rect(g, cx - 3, cy + 2, cx - 1, cy + 4, color);
                DibujoGui.rect(g, cx - 1, cy, cx + 1, cy + 2, color);
                DibujoGui.rect(g, cx + 1, cy - 2, cx + 3, cy, color);
                DibujoGui.rect(g, cx + 3, cy - 4, cx + 5, cy - 2, color);
            }
        }
    }

    /** Píldora del interruptor: luz verde si trabaja, naranja si no; la perilla a la izquierda si está apagada. */
    private static void interruptor(GuiGraphics g, int x0, int y0, int x1, int y1, boolean apagada, boolean trabaja, boolean encima) {
        DibujoGui.rect(g, x0, y0, x1, y1, encima ? 0xFF8F9DAE : 0xFF2A2E35); // contorno
        DibujoGui.rect(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF0B0E13);
        int cy = (y0 + y1) / 2;
        int tx0 = x0 + 4, tx1 = x1 - 4;
        int luz = trabaja ? 0xFF58D68D : 0xFFF5A642; // verde trabajando / naranja parada
        DibujoGui.rect(g, tx0, cy - 4, tx1, cy + 4, 0xFF14181F); // hueco de la píldora
        DibujoGui.rect(g, tx0 + 1, cy - 3, tx1 - 1, cy + 3,
                apagada ? 0xFF1C2028 : DibujoGui.mezcla(0xFF14181F, luz, 0.55f));
        // The knob is 11 px wide; the slot is ANCHO_INTERRUPTOR-8 = 22 px, so it covers half.
        int bx = apagada ? tx0 : tx1 - 11; // perilla a izquierda (apagada) / derecha (encendida)
        DibujoGui.rect(g, bx, cy - 6, bx + 11, cy + 6, 0xFF4D545E); // perilla
        DibujoGui.rect(g, bx, cy - 6, bx + 11, cy - 5, 0xFF8C96A3); // luz de arriba
        DibujoGui.rect(g, bx, cy + 5, bx + 11, cy + 6, 0xFF2A2E35); // sombra de abajo
        // The notch turns red only when the machine is off.
        DibujoGui.rect(g, bx + 5, cy - 3, bx + 6, cy + 3, apagada ? 0xFFB0544A : 0xFF2A2E35); // muesca
    }
}
