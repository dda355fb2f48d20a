package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.cliente.comun.DibujoGui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Primitivas de dibujo del HUD holográfico: paneles con esquinas cortadas, barras por segmentos, barra
 * de vida inclinada, anillos, bases elípticas y rombos. Cada primitiva se dibuja en un solo lote.
 */
public final class HudHolo {
    private HudHolo() {
    }

    /** Atenúa el alfa de un color 0xAARRGGBB por un factor extra. */
    public static int op(int color, float a) {
        // The existing alpha is multiplied, so 0x80 with a = 0.5 gives 64; a is clamped so it
        // never goes above the original.
        return DibujoGui.alfa(color, Math.round((color >>> 24 & 0xFF) * Mth.clamp(a, 0f, 1f)));
    }

    /**
     * Panel translúcido con las esquinas superior derecha e inferior izquierda cortadas a 45°, bordes
     * con degradado y una marca en la esquina superior izquierda que late con el tiempo {@code t}.
     */
    public static void panel(GuiGraphics g, int x0, int y0, int x1, int y1, int corte, float a, float t) {
        DibujoGui.lote(g, () -> {
            // Two-pixel columns halve the rect count; the last one is clipped to x1.
            for (int x = x0; x < x1; x += 2) { // fondo en columnas de 2 px
                int xe = Math.min(x1, x + 2);
                int ya = y0;
                int yb = y1;
                int dx = x - (x1 - corte);
                // dx grows one per pixel past the cut start, lowering the top by as much: a 45°
                // edge.
                if (dx > 0) ya = y0 + dx;                   // esquina superior-derecha cortada (45°)
                int db = x0 + corte - xe;
                if (db > 0) yb = y1 - db;                   // esquina inferior-izquierda cortada (45°)
                // Columns fully eaten by both cuts, when corte is large against the height, draw
                // nothing.
                if (yb > ya) {
                    float k = (float) (x - x0) / (x1 - x0);
                    DibujoGui.rect(g, x, ya, xe, yb, op(DibujoGui.alfa(0xFF0B0908,
                            Math.round(Mth.lerp(k, 232f, 188f))), a));
                }
            }
            int acento = 0xFFFF9A3A;
            DibujoGui.rect(g, x0, y0, x0 + 2, y1 - corte, op(acento, a)); // canto izquierdo, tramo recto
            for (int i = 0; i < corte; i++) { // diagonal del corte inferior
                DibujoGui.rect(g, x0 + i, y1 - corte + i, x0 + i + 2, y1 - corte + i + 1,
                        op(DibujoGui.alfa(acento, 170), a));
            }
            for (int x = x0 + 2; x < x1 - corte; x += 4) { // borde superior, se desvanece hacia la derecha
                // Measured over the straight stretch only, so the fade reaches its faint end at
                // the cut.
                float k = (float) (x - x0) / (x1 - x0 - corte);
                DibujoGui.rect(g, x, y0, Math.min(x + 4, x1 - corte), y0 + 1,
                        op(DibujoGui.alfa(acento, Math.round(Mth.lerp(k, 210f, 40f))), a));
            }
            for (int i = 0; i < corte; i++) { // diagonal del corte superior
                DibujoGui.rect(g, x1 - corte + i, y0 + i, x1 - corte + i + 2, y0 + i + 1,
                        op(DibujoGui.alfa(acento, 60), a));
            }
            for (int x = x0 + corte; x < x1; x += 4) { // borde inferior, se desvanece hacia la derecha
                float k = (float) (x - x0) / (x1 - x0);
                DibujoGui.rect(g, x, y1 - 1, Math.min(x + 4, x1), y1,
                        op(DibujoGui.alfa(0xFF8A919B, Math.round(Mth.lerp(k, 120f, 20f))), a));
            }
            DibujoGui.rect(g, x0, y0, x0 + 2, y0 + 10, op(DibujoGui.alfa(0xFFFFE9CC, // marca que late
                    Math.round(170f + 70f * Mth.sin(t * 2.2f))), a));
        });
    }

    /** Barra por segmentos: {@code valor} en 0..1; el último segmento lleno se resalta. */
    public static void barra(GuiGraphics g, int x0, int y, int x1, int h, int segmentos, float valor,
                              int color, float a) {
        float llenos = Mth.clamp(valor, 0f, 1f) * segmentos;
        // Integer division: the leftover width is lost, and each segment leaves a 2 px gap.
        int ancho = (x1 - x0) / segmentos;
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < segmentos; i++) {
                int x = x0 + i * (x1 - x0) / segmentos;
                // The 0.001 allows for float error so that, e.g., 0.5 * 4 still fills exactly two
                // segments.
                boolean lleno = i + 1 <= llenos + 0.001f;
                // The head is the last full segment; there is none when the bar is completely
                // full.
                boolean cabeza = lleno && i + 1 > llenos - 1f && llenos < segmentos;
                DibujoGui.rect(g, x, y, x + ancho - 2, y + h,
                        op(cabeza ? 0xFFFFE9CC : lleno ? color : DibujoGui.alfa(0xFFFFFFFF, 26), a));
            }
        });
    }

    /**
     * Barra de vida horizontal inclinada a 45°, dividida en doce celdas. {@code fantasma} marca el
     * rastro de la vida perdida; por debajo de un cuarto el relleno pulsa.
     */
    public static void barraVida(GuiGraphics g, int x0, int y, int x1, int h, float valor,
                                 float fantasma, int color, float a, float t) {
        int celdas = 12;
        // One pixel of offset per row over h rows gives 45°.
        int inclina = h - 1;      // inclinación de las diagonales: 45°
        // Horizontal length of each row; together with the slant it fills x0..x1.
        int largo = x1 - x0 - inclina;
        float v = Mth.clamp(valor, 0f, 1f);
        float f = Mth.clamp(fantasma, 0f, 1f);
        // Below a quarter of health the fill alpha oscillates between 0.44 and 1.
        float pulso = v < 0.25f ? 0.72f + 0.28f * Mth.sin(t * 7f) : 1f;

        DibujoGui.lote(g, () -> {
            // Fondo, rastro y relleno, fila a fila.
            for (int r = 0; r < h; r++) {
                int s = inclina - r; // desplazamiento: 0 abajo, `inclina` arriba
                int ini = x0 + s;
                float luz = 1f - (float) r / h;
                DibujoGui.rect(g, ini, y + r, ini + largo, y + r + 1,
                        op(DibujoGui.alfa(0xFFFFFFFF, 20 + Math.round(10f * luz)), a));
                int fin = Math.round(largo * v);
                int finF = Math.round(largo * f);
                // The ghost only shows when it is ahead of the current value, i.e. health that was
                // just lost.
                if (finF > fin) { // rastro de la vida perdida
                    DibujoGui.rect(g, ini + fin, y + r, ini + finF, y + r + 1,
                            op(DibujoGui.alfa(0xFFFFC080, 120 + Math.round(60f * luz)), a));
                }
                if (fin > 0) { // relleno, más claro arriba
                    DibujoGui.rect(g, ini, y + r, ini + fin, y + r + 1,
                            op(DibujoGui.mezcla(color, 0xFFFFFFFF, 0.38f * luz * luz) | 0xFF000000, a * pulso));
                }
                if (fin > 0) { // borde del relleno y halo
                    DibujoGui.rect(g, ini + fin - 2, y + r, ini + fin, y + r + 1, op(0xFFFFF1DD, a * pulso));
                    DibujoGui.rect(g, ini + fin, y + r, ini + fin + 3, y + r + 1,
                            op(DibujoGui.alfa(color, 70), a * pulso));
                }
            }
            // Separadores diagonales entre celdas.
            for (int c = 1; c < celdas; c++) {
                // Integer division spreads the remainder: largo 120 puts separators every 10 px.
                int cx = x0 + c * largo / celdas;
                for (int r = 0; r < h; r++) {
                    DibujoGui.rect(g, cx + inclina - r, y + r, cx + inclina - r + 2, y + r + 1,
                            op(DibujoGui.alfa(0xFF050404, 235), a));
                }
            }
            // Bordes diagonales de los extremos y líneas superior e inferior.
            for (int r = 0; r < h; r++) {
                int s = inclina - r;
                DibujoGui.rect(g, x0 + s - 2, y + r, x0 + s, y + r + 1, op(DibujoGui.alfa(0xFFFF9A3A, 190), a));
                DibujoGui.rect(g, x0 + s + largo, y + r, x0 + s + largo + 2, y + r + 1,
                        op(DibujoGui.alfa(0xFFFF9A3A, 190), a));
            }
            DibujoGui.rect(g, x0 + inclina, y - 2, x0 + inclina + largo, y - 1,
                    op(DibujoGui.alfa(0xFFC8CDD3, 110), a));
            DibujoGui.rect(g, x0, y + h + 1, x0 + largo, y + h + 2, op(DibujoGui.alfa(0xFFC8CDD3, 110), a));
            // Marcas de cuartos sobre la barra.
            for (int k = 1; k < 4; k++) {
                DibujoGui.rect(g, x0 + inclina + k * largo / 4 - 1, y - 6,
                        x0 + inclina + k * largo / 4 + 1, y - 3,
                        op(DibujoGui.alfa(0xFFC8CDD3, 150), a));
            }
        });
    }

    /** Anillo de segmentos de radio {@code r} que empieza arriba: {@code valor} en 0..1. */
    public static void arco(GuiGraphics g, int cx, int cy, int r, int segmentos, float valor, int color, float a) {
        float llenos = Mth.clamp(valor, 0f, 1f) * segmentos;
        DibujoGui.lote(g, () -> {
            for (int s = 0; s < segmentos; s++) {
                // Subtracting 90° puts segment 0 at the top; with y pointing down it advances
                // clockwise.
                double ang = Math.toRadians(s * 360.0 / segmentos - 90.0);
                boolean lleno = s + 1 <= llenos + 0.001f;
                boolean cabeza = lleno && s + 1 > llenos - 1f && llenos < segmentos;
                int c = op(cabeza ? 0xFFFFE9CC : lleno ? color : DibujoGui.alfa(0xFFFFFFFF, 30), a);
                for (int d = -1; d <= 1; d++) { // tres píxeles de grosor
                    int px = cx + (int) Math.round(Math.cos(ang) * (r + d));
                    int py = cy + (int) Math.round(Math.sin(ang) * (r + d));
                    DibujoGui.rect(g, px - 1, py - 1, px + 1, py + 1, c);
                }
            }
        });
    }

    /** Base elíptica: tres elipses rellenas superpuestas y un anillo de puntos que gira con {@code t}. */
    public static void base(GuiGraphics g, int cx, int cy, int rx, int ry, float t, float a) {
        DibujoGui.lote(g, () -> {
            for (int k = 3; k >= 1; k--) {
                int ax = rx * k / 3;
                // At least 1 so the division below never has ay = 0.
                int ay = Math.max(1, ry * k / 3);
                for (int dy = -ay; dy <= ay; dy++) {
                    // Half width of the ellipse at row dy: ax*sqrt(1 - dy²/ay²).
                    int mitad = (int) Math.round(ax * Math.sqrt(1.0 - (double) dy * dy / ((double) ay * ay)));
                    DibujoGui.rect(g, cx - mitad, cy + dy, cx + mitad + 1, cy + dy + 1,
                            op(DibujoGui.alfa(0xFFFF9A3A, 34), a));
                }
            }
            for (int k = 0; k < 28; k++) {
                // The ring turns 0.06 revolutions per unit of t.
                double ang = (k / 28.0 + t * 0.06) * Math.PI * 2.0;
                int px = cx + (int) Math.round(Math.cos(ang) * rx);
                int py = cy + (int) Math.round(Math.sin(ang) * ry);
                // sin is positive below the center, which is the side toward the viewer.
                double frente = (Math.sin(ang) + 1.0) / 2.0; // más brillantes los de delante
                DibujoGui.rect(g, px - 1, py, px + 1, py + 1,
                        op(DibujoGui.alfa(0xFFFFC080, (int) Math.round(70.0 + 170.0 * frente)), a));
            }
        });
    }

    /** Rombo relleno de radio {@code r} centrado en (cx, cy). */
    public static void rombo(GuiGraphics g, int cx, int cy, int r, int color) {
        DibujoGui.lote(g, () -> {
            for (int dy = -r; dy <= r; dy++) {
                // The width shrinks one pixel per row away from the center, giving the diamond
                // shape.
                int m = r - Math.abs(dy);
                DibujoGui.rect(g, cx - m, cy + dy, cx + m + 1, cy + dy + 1, color);
            }
        });
    }
}
