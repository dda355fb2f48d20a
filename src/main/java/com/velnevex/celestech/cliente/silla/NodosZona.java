package com.velnevex.celestech.cliente.silla;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Formas de la zona de nodos: reparto vertical con separación mínima, octágonos pixelados,
 * miras, hilo con codo y etiqueta emergente.
 */
final class NodosZona {

    static final int LADO = 44;
    static final int CORTE = 9;
    static final int SEPARACION = 52;
    static final int Y_MIN = 112;
    static final int Y_MAX = 290;
    static final int COLUMNA_IZQ = 130;
    static final int COLUMNA_DER = 590;
    /** Radio de clic (centro a borde). */
    static final int RADIO_CLIC = 22;

    private NodosZona() {}

    private static final int GRAFITO = 0xFF434953;
    private static final int GRAFITO_OSCURO = 0xFF2A2E35;
    private static final int POZO = 0xFF151210;
    private static final int CLARO = 0xFFFFC24D;

    /**
     * Coloca las Y deseadas de hasta cuatro nodos con separación mínima entre vecinos por
     * orden: ordena por Y deseada, sujeta al rango y empuja; si la cuerda se sale por abajo,
     * sube desde el último. Cada Y sigue en su índice de entrada.
     */
    // Orden de trabajo compartido (no se lee entre llamadas): sin basura por cuadro.
    private static final int[] ORDEN = new int[4];

    /**
     * Precondition: 1 <= n <= 4 and y holds at least n entries. With n == 0 the check on y[orden[n
     * - 1]] reads index -1 and throws. Works in place, so the caller's desired Y values are
     * overwritten.
     */
    static void repartir(int[] y, int n) {
        int[] orden = ORDEN;
        orden[0] = 0;
        orden[1] = 1;
        orden[2] = 2;
        orden[3] = 3;
        // Insertion sort of indices by desired Y, stable for ties. Only positions 0..n-1 of ORDEN
        // are sorted; the rest keep their identity values.
        for (int i = 1; i < n; i++) {
            int k = orden[i];
            int j = i - 1;
            while (j >= 0 && y[orden[j]] > y[k]) {
                orden[j + 1] = orden[j];
                j--;
            }
            orden[j + 1] = k;
        }
        for (int i = 0; i < n; i++) {
            y[orden[i]] = Mth.clamp(y[orden[i]], Y_MIN, Y_MAX);
        }
        // Downward pass: each node sits at least SEPARACION below the previous one. Example:
        // desired 120, 130 gives 120, 172.
        for (int i = 1; i < n; i++) {
            y[orden[i]] = Math.max(y[orden[i]], y[orden[i - 1]] + SEPARACION);
        }
        // If the chain spills past Y_MAX, pin the last node to Y_MAX and push the others up. With
        // four nodes this needs 3*52 = 156 px, which fits in the 178 px range. The first node can
        // still end up above Y_MIN only if more nodes are added.
        if (y[orden[n - 1]] > Y_MAX) {
            y[orden[n - 1]] = Y_MAX;
            for (int i = n - 2; i >= 0; i--) {
                y[orden[i]] = Math.min(y[orden[i]], y[orden[i + 1]] - SEPARACION);
            }
        }
    }

    /** Relleno pixelado de octágono: una orden por renglón (el corte se acerca por ambos lados). */
    static void octogono(GuiGraphics g, int x0, int y0, int x1, int y1, int c, int color) {
        for (int y = y0; y < y1; y++) {
            // The inset shrinks by one pixel per row away from the top or bottom edge, until it
            // reaches zero after c rows. Example: c = 9 makes the first row 9 px narrower on each
            // side.
            int inset = Math.max(0, c - Math.min(y - y0, y1 - 1 - y));
            DibujoGui.rect(g, x0 + inset, y, x1 - inset, y + 1, color);
        }
    }

    /** Cuatro miras «de retícula» alrededor de una caja rectangular. */
    private static void miras(GuiGraphics g, int x0, int y0, int x1, int y1,
                              int d, int largo, int color) {
        DibujoGui.esquinasCaja(g, x0 - d, y0 - d, x1 + d - 1, y1 + d - 1, largo, color);
    }

    /**
     * Nodo octogonal: borde que va del grafito al naranja con el hover y se aclara al
     * elegirlo, pozo interior, baños de color del elegido y del hover, miras alrededor y tres
     * zócalos debajo (ocupado / abierto / cerrado). Todo se modula con la entrada, la
     * atenuación y el riel.
     */
    static void nodo(GuiGraphics g, GlifosSilla glifo, int cx, int cy,
                     float entrada, float hover, float elegido, float atenuado, float riel,
                     int abiertos, int ocupados) {
        // A node that has barely entered draws nothing, not even its sockets.
        if (entrada <= 0.01f) return;
        float viva = Math.max(hover, elegido);
        // Without the rail (riel = 0) the frame is fully visible. With the full rail, only the
        // chosen node keeps its frame.
        float marcoVis = 1f - riel * (1f - elegido);
        // Con el riel, el nodo elegido se encoge un poco y los demás pierden el marco.
        float k = (0.7f + 0.3f * entrada) * Mth.lerp(riel * elegido, 1f, 0.8636364f);
        int mitad = Math.round(RADIO_CLIC * k);
        int x0 = cx - mitad, y0 = cy - mitad, x1 = cx + mitad, y1 = cy + mitad;
        // luz carries the frame fade, while luzPips fades the sockets out with the rail whatever
        // the chosen state.
        float luz = atenuado * entrada * marcoVis;
        float luzPips = atenuado * entrada * (1f - riel);
        int base = DibujoGui.mezcla(GRAFITO, 0xFFFF9A3A, viva);
        // El elegido jala el borde hacia el claro sin quitarle el naranja del hover.
        base = DibujoGui.mezcla(base, CLARO, elegido * 0.6f);
        // The +0.2 floor keeps a dim border visible even when the node is faded, as long as the
        // frame is shown.
        int borde = DibujoGui.alfa(base, Math.round(255 * Math.min(1f, luz + 0.2f) * marcoVis));
        int corte = Math.round(CORTE * k);
        DibujoGui.lote(g, () -> {
            octogono(g, x0, y0, x1, y1, corte, borde);
            // Each inner octagon is inset 2 px and its corner reduced by 2, so the border stays 2
            // px thick on the diagonals as well.
            octogono(g, x0 + 2, y0 + 2, x1 - 2, y1 - 2, Math.max(0, corte - 2),
                    DibujoGui.alfa(POZO, Math.round(255 * Math.min(1f, luz + 0.25f) * marcoVis)));
            if (elegido > 0.02f) // baño del elegido
                octogono(g, x0 + 4, y0 + 4, x1 - 4, y1 - 4, Math.max(0, corte - 4),
                        DibujoGui.alfa(0xFFB5620F, Math.round(46 * elegido * entrada)));
            if (viva > 0.02f) { // baño naranja por el hover
                octogono(g, x0 + 4, y0 + 4, x1 - 4, y1 - 4, Math.max(0, corte - 4),
                        DibujoGui.alfa(0xFFFF9A3A, Math.round(26 * viva * entrada)));
            }
        });
        if (luz > 0.1f) {
            // The reticle marks open out from 2 px to 5 px as the node becomes live.
            int cl = Math.round(2f + 3f * viva);
            // Miras: naranja si el nodo está vivo, grafito si no.
            DibujoGui.lote(g, () -> miras(g, x0, y0, x1, y1, cl, 5,
                    DibujoGui.alfa(viva > 0.02f ? 0xFFFF9A3A : GRAFITO,
                            Math.round((70 + 150 * viva) * luz))));
        }
        // Zócalos bajo el nodo: ocupado (naranja) / abierto / cerrado.
        int py = y1 + 7;
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 3; i++) {
                // Three slots 12 px apart, centred under the node: cx-12, cx, cx+12.
                int px = cx - 12 + i * 12;
                // Slots are filled in order: the first `ocupados` are occupied, then open up to
                // `abiertos`, and the rest are closed. This assumes ocupados <= abiertos <= 3.
                if (i < ocupados) {
                    DibujoGui.rect(g, px - 3, py - 3, px + 3, py + 3, DibujoGui.alfa(0xFFFF9A3A, Math.round(255 * luzPips)));
                    DibujoGui.rect(g, px - 3, py - 3, px + 2, py - 2, DibujoGui.alfa(0xFFFFE2B8, Math.round(200 * luzPips)));
                } else if (i < abiertos) {
                    DibujoGui.rect(g, px - 3, py - 3, px + 3, py + 3, DibujoGui.alfa(0xFF5B626D, Math.round(255 * luzPips)));
                    DibujoGui.rect(g, px - 2, py - 2, px + 2, py + 2, DibujoGui.alfa(GRAFITO_OSCURO, Math.round(255 * luzPips)));
                } else {
                    DibujoGui.rect(g, px - 3, py - 3, px + 3, py + 3, DibujoGui.alfa(GRAFITO_OSCURO, Math.round(200 * luzPips)));
                    DibujoGui.rect(g, px - 2, py - 2, px + 2, py + 2, DibujoGui.alfa(0xFF0B0908, Math.round(255 * luzPips)));
                }
            }
        });
    }

    /** Glifo del nodo: crece con el hover y entra con la presencia. */
    static void nodoGlifo(GuiGraphics g, GlifosSilla glifo, int cx, int cy,
                          float entrada, float hover, float elegido, float atenuado) {
        if (entrada <= 0.5f) return; // espera a que la pieza haya entrado antes de mostrar lo de adentro
        float viva = Math.max(hover, elegido);
        // The glyph is 32 px and centred. Opacity goes from 0 to 1 as entrada moves from 0.5 to 1,
        // and a fully dimmed node keeps 40% of it.
        glifo.dibujar(g, cx - 16, cy - 16, 0.62f + 0.38f * viva,
                Mth.clamp((entrada - 0.5f) * 2f, 0f, 1f) * (0.4f + 0.6f * atenuado));
    }

    private static void marcador(GuiGraphics g, int cx, int cy, float viva, float luz) {
        int borde = DibujoGui.alfa(DibujoGui.mezcla(0xFF8A4A10, CLARO, viva),
                Math.round((170 + 85 * viva) * luz));
        DibujoGui.rect(g, cx - 5, cy - 5, cx + 5, cy + 5, borde);
        DibujoGui.rect(g, cx - 4, cy - 4, cx + 4, cy + 4, DibujoGui.alfa(0xFF0B0908, Math.round(255 * luz)));
        DibujoGui.rect(g, cx - 2, cy - 2, cx + 2, cy + 2,
                DibujoGui.alfa(DibujoGui.mezcla(CLARO, 0xFFFFE2B8, viva), Math.round(255 * luz)));
    }

    /**
     * Hilo del nodo a su insumo: tramo recto desde el nodo, codo a 45° hasta el punto
     * terminal, marcador y esquinas alrededor. Se enciende con el hover y el elegido.
     */
    static void hilo(GuiGraphics g, boolean izquierda, int nx, int ny, int ax, int ay,
                     int numero, float entrada, float hover, float elegido, float atenuado) {
        if (entrada <= 0.05f) return; // espera a que la pieza ya esté
        float viva = Math.max(hover, elegido);
        float luz = atenuado * entrada;
        int sg = izquierda ? 1 : -1;
        // sg points from the node toward the input. Left-hand nodes draw to the right and
        // right-hand nodes to the left.
        int salida = nx + sg * 24; // arranca fuera del borde para no tapar el nodo
        // Tramo recto desde la salida hasta el codo y diagonal a 45° desde el codo hasta
        // poco antes del terminal.
        int inicio = salida;
        int fin = ax - sg * 6;
        int dy = ay - ny;
        int adx = Math.abs(dy);
        // The diagonal spans as many columns as rows (|dy|), giving 45 degrees. The elbow sits
        // that far back from the end. Example: fin = 300, dy = 40, sg = 1 gives codo = 260.
        int codo = fin - sg * adx;
        // Si el codo no cabe, la diagonal arranca en la salida.
        if ((codo - inicio) * sg < 0) codo = inicio;
        int c = DibujoGui.alfa(DibujoGui.mezcla(0xFFFF9A3A, CLARO, viva),
                Math.round(Mth.lerp(viva, 105f, 240f) * luz));
        int xc = codo;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, Math.min(inicio, xc), ny - 1, Math.max(inicio, xc), ny + 1, c);
            // 45° sin escalera: se rellenan TODAS las columnas entre codo y terminal y la fila
            // acompaña por proporción.
            int largo = Math.max(1, Math.abs(fin - xc));
            for (int k = 0; k <= largo; k++) {
                int x = xc + sg * k;
                int y = ny + Math.round(dy * (k / (float) largo));
                // Trazo de 2 px de ancho hacia el lado del avance.
                DibujoGui.rect(g, x - (sg > 0 ? 0 : 1), y - 1, x + (sg > 0 ? 2 : 1), y + 1, c);
            }
        });
        DibujoGui.lote(g, () -> marcador(g, ax, ay, viva, luz));
        // Esquinas alrededor del insumo, más abiertas con el hover.
        int d = Math.round(9 + 3 * viva);
        DibujoGui.lote(g, () -> {
            DibujoGui.esquinasCaja(g, ax - d, ay - d, ax + d - 1, ay + d - 1, 3,
                    DibujoGui.alfa(CLARO, Math.round((90 + 150 * viva) * luz)));
        });
    }

    /**
     * Etiqueta emergente del nodo: panel oscuro con esquina en diagonal, borde lateral
     * naranja, línea fina arriba y los zócalos debajo del nombre.
     */
    static void etiqueta(GuiGraphics g, Font font, boolean izquierda, int nx, int ny,
                         String nombre, String zocalos, float opacidad) {
        if (opacidad <= 0.02f) return;
        float escala = 0.95f;
        int w = Math.round(Math.max(font.width(nombre), font.width(zocalos) * 0.9f) * escala) + 22;
        int h = 34;
        // The label sits on the side opposite the line, 10 px beyond the click radius. On the
        // right, x1 is computed first so that x0 lands at the same gap.
        int x1 = izquierda ? nx - RADIO_CLIC - 10 : nx + RADIO_CLIC + 10 + w;
        int x0 = x1 - w;
        int y0 = ny - h / 2, y1 = y0 + h;
        // Clamped to 14..706 px of the screen layout. If w is wider than that range, the second
        // clamp wins and x0 goes below 14.
        if (x0 < 14) { x0 = 14; x1 = x0 + w; }
        if (x1 > 706) { x1 = 706; x0 = x1 - w; }
        int fx0 = x0, fx1 = x1;
        DibujoGui.lote(g, () -> { // panel con la esquina en diagonal
            for (int x = fx0; x < fx1; x += 2) {
                int xe = Math.min(fx1, x + 2);
                // The last 6 px lose one row per pixel, forming the diagonal corner. Columns 2 px
                // wide are enough for this step.
                int ya = y0, dx = x - (fx1 - 6);
                if (dx > 0) ya = y0 + dx;
                DibujoGui.rect(g, x, ya, xe, y1, DibujoGui.alfa(0xFF0B0908, Math.round(225 * opacidad)));
            }
            DibujoGui.rect(g, fx0, y0, fx0 + 2, y1, DibujoGui.alfa(0xFFFF9A3A, Math.round(255 * opacidad)));
            DibujoGui.rect(g, fx0 + 2, y0, fx1 - 6, y0 + 1, DibujoGui.alfa(0xFFFF9A3A, Math.round(110 * opacidad)));
        });
        TextoFino.dibujar(g, font, nombre, fx0 + 10, y0 + 6,
                DibujoGui.alfa(CLARO, Math.round(255 * opacidad)), escala);
        TextoFino.dibujar(g, font, zocalos, fx0 + 10, y0 + 20,
                DibujoGui.alfa(0xFF8A919B, Math.round(255 * opacidad)), escala * 0.9f);
    }
}
