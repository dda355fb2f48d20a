package com.velnevex.celestech.cliente.comun;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Dibujo de instrumentos de panel: barras segmentadas, LED, depósito, gráfica, dial y termómetro.
 *
 * <p>Lo que se compone de muchos rectángulos pequeños se dibuja dentro de un lote de
 * {@link DibujoGui}.</p>
 */
public final class InstrumentosFinos {
    private InstrumentosFinos() {}

    /** Histórico circular de muestras para una gráfica (la más vieja se pierde). */
    public static final class Historico {
        private final float[] datos;
        private int cabeza;
        private int cuantos;

        public Historico(int capacidad) {
            this.datos = new float[capacidad];
        }

        public void anadir(float v) {
            datos[cabeza] = v;
            // The head wraps to slot 0 once the array is full, so the next write overwrites the
            // oldest sample.
            cabeza = (cabeza + 1) % datos.length;
            // The count saturates at the capacity, so get never reaches slots that were never
            // written.
            cuantos = Math.min(datos.length, cuantos + 1);
        }

        public int cuantos() {
            return cuantos;
        }

        public int capacidad() {
            return datos.length;
        }

        /** {@code i} de 0 (la más vieja) a {@code cuantos()-1} (la más nueva). */
        public float get(int i) {
            // Walks back cuantos slots from the write head; floorMod keeps the index non-negative.
            // With capacity 4, cabeza 1 and cuantos 4, get(0) reads slot 1 and get(3) reads slot
            // 0.
            return datos[Math.floorMod(cabeza - cuantos + i, datos.length)];
        }

        public float maximo() {
            // Starts at zero, so an empty or all-negative history reports 0 rather than a negative
            // peak.
            float m = 0f;
            for (int i = 0; i < cuantos; i++) m = Math.max(m, get(i));
            return m;
        }
    }

    private static final int APAGADO = 0xFF22262C; // segmento apagado (gris azulado sobre fondo)

    // ---------------------------------------------------------------------------------------------
    //  BARRA SEGMENTADA
    // ---------------------------------------------------------------------------------------------

    /** {@link #barraSegmentada} con el brillo superior derivado del color principal. */
    public static void barraSegmentada(GuiGraphics g, int x0, int y0, int x1, int y1, int segmentos,
            float valor, int color) {
        barraSegmentada(g, x0, y0, x1, y1, segmentos, valor, color,
                DibujoGui.mezcla(color, 0xFFFFFFFF, 0.55f));
    }

    /** Barra de segmentos discretos (una caja con recuadro), rellena hasta {@code valor} (0..1). */
    public static void barraSegmentada(GuiGraphics g, int x0, int y0, int x1, int y1, int segmentos,
            float valor, int color, int luz) {
        g.fill(x0, y0, x1, y1, 0xFF0E1116);
        // Rounds to the nearest whole segment: with 10 segments, 0.34 lights 3 and 0.35 lights 4.
        // Values outside 0..1 are clamped.
        int lleno = Math.round(Mth.clamp(valor, 0f, 1f) * segmentos);
        int ancho = (x1 - x0 - 4) / segmentos;
        for (int i = 0; i < segmentos; i++) {
            // Each start is computed from the full inner width rather than i * ancho, so the
            // leftover pixels are spread across the gaps instead of piling up at the right end.
            int x = x0 + 2 + i * (x1 - x0 - 4) / segmentos;
            // The 2-pixel cut on the right of each segment forms the gap between neighbours.
            g.fill(x, y0 + 2, x + ancho - 2, y1 - 2, i < lleno ? color : APAGADO);
            if (i < lleno) g.fill(x, y0 + 2, x + ancho - 2, y0 + 4, luz);
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  LED INDIVIDUAL (bloom)
    // ---------------------------------------------------------------------------------------------

    /** Un LED discreto con su bloom; juntar a mano varios para fila de estado, vúmetro o VU. */
    public static void led(GuiGraphics g, int cx, int cy, int r, int color, boolean encendido) {
        DibujoGui.lote(g, () -> {
            // Casquillo oscuro alrededor del LED:
            discoFino(g, cx, cy, r + 2, 0xFF0A0C10);
            discoFino(g, cx, cy, r, encendido ? color : 0xFF2A2E35);
            if (encendido) {
                discoFino(g, cx - r / 3, cy - r / 3, Math.max(1, r / 3),
                        DibujoGui.mezcla(color, 0xFFFFFFFF, 0.70f));
                for (int k = 1; k <= 3; k++) {
                    // Three halo rings, each 2 pixels wider, with alpha 19, 12 and 5, so the glow
                    // fades outward.
                    discoFino(g, cx, cy, r + 2 + k * 2, DibujoGui.alfa(color, 26 - k * 7));
                }
            }
        });
    }

    private static void discoFino(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // Half-width of the scanline at row dy, from x² + dy² = r². For r = 3 and dy = 2 it
            // truncates sqrt(5) to 2, giving a row 5 pixels wide.
            int mitad = (int) Math.sqrt(r * r - dy * dy);
            DibujoGui.rect(g, cx - mitad, cy + dy, cx + mitad + 1, cy + dy + 1, color);
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  DEPÓSITO
    // ---------------------------------------------------------------------------------------------

    /** Caja con líquido al nivel {@code nivel} (0..1), menisco animado y reflejos laterales. */
    public static void deposito(GuiGraphics g, int x0, int y0, int x1, int y1, float nivel,
            int color, float t) {
        g.fill(x0, y0, x1, y1, 0xFF0A0C10);
        g.fill(x0 + 2, y0 + 2, x1, y1, 0xFF3C424C);
        g.fill(x0 + 2, y0 + 2, x1 - 2, y1 - 2, 0xFF11141A);
        int ix0 = x0 + 4;
        int ix1 = x1 - 4;
        int fondo = y1 - 4;
        int alto = fondo - (y0 + 4);
        // cima is the liquid surface: full at y0 + 4, empty at fondo.
        int cima = fondo - Math.round(alto * Mth.clamp(nivel, 0f, 1f));
        // Below this level neither the body nor the meniscus is drawn, so an empty tank shows only
        // its frame and marks.
        if (nivel > 0.001f) {
            // The body starts 3 pixels below the surface so the wavy strip above it covers the
            // join.
            g.fillGradient(ix0, cima + 3, ix1, fondo, DibujoGui.alfa(color, 235),
                    DibujoGui.mezcla(color, 0xFF000000, 0.55f));
            int surf = DibujoGui.mezcla(color, 0xFFFFFFFF, 0.45f);
            DibujoGui.lote(g, () -> {
                for (int x = ix0; x < ix1; x += 2) {
                    // The wave amplitude is about ±2 pixels, and with t it moves sideways over
                    // time.
                    int onda = Math.round(1.6f * Mth.sin(x * 0.30f + t * 2.4f));
                    DibujoGui.rect(g, x, cima + onda, Math.min(ix1, x + 2), cima + 4, surf);
                }
            });
        }
        DibujoGui.lote(g, () -> {
            for (int k = 1; k < 4; k++) { // marcas de escala en el borde derecho
                int y = y0 + 4 + alto * k / 4;
                DibujoGui.rect(g, x1 - 12, y, x1 - 4, y + 1, DibujoGui.alfa(0xFFFFFFFF, 90));
            }
            DibujoGui.rect(g, x0 + 6, y0 + 8, x0 + 8, y1 - 8, DibujoGui.alfa(0xFFFFFFFF, 28));
        });
    }

    // ---------------------------------------------------------------------------------------------
    //  GRÁFICA DE SERIE TEMPORAL
    // ---------------------------------------------------------------------------------------------

    /**
     * Panel hundido con el histórico como línea gruesa, relleno tenue bajo la curva y punto vivo en
     * la última muestra. {@code maximo} fija la escala (0 = escalar al mayor del histórico).
     */
    public static void grafica(GuiGraphics g, int x0, int y0, int x1, int y1, Historico h,
            int color, float maximo) {
        panelHundido(g, x0, y0, x1, y1);
        int ix0 = x0 + 4;
        int ix1 = x1 - 4;
        int iy0 = y0 + 4;
        int iy1 = y1 - 4;
        DibujoGui.lote(g, () -> { // parrilla
            for (int k = 1; k < 4; k++) {
                DibujoGui.rect(g, ix0, iy0 + (iy1 - iy0) * k / 4, ix1,
                        iy0 + (iy1 - iy0) * k / 4 + 1, DibujoGui.alfa(0xFFFFFFFF, 16));
            }
            for (int k = 1; k < 6; k++) {
                DibujoGui.rect(g, ix0 + (ix1 - ix0) * k / 6, iy0,
                        ix0 + (ix1 - ix0) * k / 6 + 1, iy1, DibujoGui.alfa(0xFFFFFFFF, 10));
            }
        });
        int n = h.cuantos();
        // A line needs two points; with fewer samples only the panel and the grid are drawn.
        if (n < 2) return;
        // The floor of 1e-4 avoids dividing by zero when the history holds only zeros or
        // negatives.
        float tope = maximo > 0 ? maximo : Math.max(1e-4f, h.maximo());
        int[] ys = new int[n];
        for (int i = 0; i < n; i++) {
            ys[i] = iy1 - Math.round((iy1 - iy0) * Mth.clamp(h.get(i) / tope, 0f, 1f));
        }
        DibujoGui.lote(g, () -> { // relleno + línea gruesa trazado por puntos entre muestras
            for (int i = 0; i < n; i++) {
                // Samples are right-aligned to the full capacity, so a partial history grows in
                // from the left and the newest sample always sits at ix1. For example, capacity 5
                // with 3 samples uses positions 2, 3 and 4 of 0..4.
                int x = ix0 + Math.round((ix1 - ix0) * (i + (h.capacidad() - n))
                        / (float) (h.capacidad() - 1));
                DibujoGui.rect(g, x, ys[i], x + 2, iy1, DibujoGui.alfa(color, 34));
            }
            for (int i = 1; i < n; i++) {
                float xa = ix0 + (ix1 - ix0) * (i - 1 + (h.capacidad() - n))
                        / (float) (h.capacidad() - 1);
                float xb = ix0 + (ix1 - ix0) * (i + (h.capacidad() - n))
                        / (float) (h.capacidad() - 1);
                // Enough steps that neighbouring 2×2 dots overlap along the longer axis, so steep
                // segments leave no gaps.
                int pasos = Math.max(1,
                        Math.round(Math.max(Math.abs(xb - xa), Math.abs(ys[i] - ys[i - 1]))));
                for (int p = 0; p <= pasos; p++) {
                    int px = Math.round(xa + (xb - xa) * p / pasos);
                    int py = Math.round(ys[i - 1] + (float) ((ys[i] - ys[i - 1]) * p) / pasos);
                    DibujoGui.rect(g, px, py, px + 2, py + 2, color);
                }
            }
        });
        // The dot is placed at ix1 because the last sample is always plotted there.
        led(g, ix1 - 1, ys[n - 1], 3, color, true); // punto vivo de la última muestra
    }

    private static void panelHundido(GuiGraphics g, int x0, int y0, int x1, int y1) {
        g.fill(x0, y0, x1, y1, 0xFF0A0C10);
        g.fill(x0 + 2, y0 + 2, x1, y1, 0xFF3C424C);
        g.fill(x0 + 2, y0 + 2, x1 - 2, y1 - 2, 0xFF0C0F14);
    }

    // ---------------------------------------------------------------------------------------------
    //  DIAL Y AGUJA
    // ---------------------------------------------------------------------------------------------

    /**
     * Esfera analógica medidora: arco de 28 puntos, encendidos hasta {@code valor}
     * (0..1); los últimos {@code zonaRoja} se pintan del color de alarma.
     */
    public static void dial(GuiGraphics g, int cx, int cy, int r, float valor, int color,
            float zonaRoja) {
        int marcas = 28;
        float v = Mth.clamp(valor, 0f, 1f);
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < marcas; i++) {
                // f runs from 0 to 1 across the 28 points; points 0, 7, 14 and 21 are major ticks.
                float f = i / (float) (marcas - 1);
                // Screen y points down, so 135° is lower-left, the arc goes through the top, and
                // 405° is lower-right.
                float a = (135f + 270f * f) * Mth.DEG_TO_RAD; // arco de 270° desde el SO al SE
                // The 0.001 tolerance keeps a point lit when valor equals its f but rounding makes
                // them differ slightly.
                boolean on = f <= v + 0.001f;
                // With zonaRoja 0.20, every point with f >= 0.8 is painted in the alarm colour
                // once lit.
                boolean roja = zonaRoja > 0 && f >= 1f - zonaRoja;
                int c = !on ? APAGADO : (roja ? 0xFFFF6A5A : color);
                int largo = (i % 7 == 0) ? 8 : 5; // rayas mayores cada 7 puntos
                for (int k = 0; k < largo; k++) {
                    int px = Math.round(cx + (r - k) * Mth.cos(a));
                    int py = Math.round(cy + (r - k) * Mth.sin(a));
                    DibujoGui.rect(g, px, py, px + 2, py + 2, c);
                }
            }
        });
    }

    /** Aguja indicadora sobre un dial: barrido desde el SO (0) al SE (1). */
    public static void aguja(GuiGraphics g, int cx, int cy, int r, float valor, int color) {
        // Draws the full scale first, with the last 20% red, so the needle sits on top of it.
        dial(g, cx, cy, r, 1f, 0xFF5A626C, 0.20f);
        float a = (135f + 270f * Mth.clamp(valor, 0f, 1f)) * Mth.DEG_TO_RAD;
        DibujoGui.lote(g, () -> {
            // Needles are shorter than the scale by 10 pixels so they don't cover the tick marks.
            // The last 12 pixels are drawn in the tip colour.
            int largo = r - 10;
            for (int k = 0; k <= largo; k++) {
                int px = Math.round(cx + k * Mth.cos(a));
                int py = Math.round(cy + k * Mth.sin(a));
                // El extremo de la aguja va en otro color:
                DibujoGui.rect(g, px, py, px + 2, py + 2,
                        k > largo - 12 ? 0xFFFFC24D : color);
            }
            discoFino(g, cx, cy, 5, 0xFF0A0C10); // eje con casquillo
            discoFino(g, cx, cy, 3, 0xFF6A727C);
        });
    }

    // ---------------------------------------------------------------------------------------------
    //  TERMÓMETRO VERTICAL
    // ---------------------------------------------------------------------------------------------

    /** Tubo vertical con líquido al nivel {@code valor} (0 abajo, 1 arriba) y bulbo en la base. */
    public static void termometro(GuiGraphics g, int x0, int y0, int x1, int y1, float valor,
            int color) {
        int cx = (x0 + x1) / 2;
        int ancho = Math.max(6, (x1 - x0) / 4);
        // The bulb is always wider than the tube: at least 7, or the tube width plus 3.
        int radio = Math.max(7, ancho + 3);
        int tubo0 = y0 + 2;
        // The tube ends just inside the bulb, so the liquid column and the bulb join without a
        // seam.
        int tubo1 = y1 - radio * 2 + 2; // el final del tubo se mete en el bulbo inferior
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, cx - ancho / 2 - 2, tubo0 - 2, cx + ancho / 2 + 2, tubo1 + 2,
                    0xFF0A0C10);
            DibujoGui.rect(g, cx - ancho / 2, tubo0, cx + ancho / 2, tubo1 + 2, 0xFF1A1E24);
            discoFino(g, cx, y1 - radio, radio + 2, 0xFF0A0C10);
            discoFino(g, cx, y1 - radio, radio, color);
            int alto = tubo1 - tubo0;
            int cima = tubo1 - Math.round(alto * Mth.clamp(valor, 0f, 1f));
            // Runs 3 pixels past tubo1 so the column reaches into the bulb even at level 0.
            DibujoGui.rect(g, cx - ancho / 2 + 1, cima, cx + ancho / 2 - 1, tubo1 + 3, color);
            // Destello del líquido y escala:
            DibujoGui.rect(g, cx - ancho / 2 + 1, cima, cx - ancho / 2 + 2, tubo1,
                    DibujoGui.mezcla(color, 0xFFFFFFFF, 0.5f));
            for (int k = 0; k <= 10; k++) {
                int y = tubo0 + alto * k / 10;
                int l = (k % 5 == 0) ? 7 : 4;
                DibujoGui.rect(g, cx + ancho / 2 + 3, y, cx + ancho / 2 + 3 + l, y + 1,
                        0xFF8A919B);
                DibujoGui.rect(g, cx - ancho / 2 - 3 - l, y, cx - ancho / 2 - 3, y + 1,
                        0xFF8A919B);
            }
        });
    }
}
