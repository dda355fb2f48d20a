package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.cliente.silla.GlifosSilla;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Escenario holográfico común a las pantallas: un fondo en degradado oscuro con mosaico de
 * malla, bandas de viñeteo arriba y abajo y motas de luz errantes; una <b>peana</b> de discos
 * y anillos elípticos en oro, un halo y un medidor vertical de cotas.
 *
 * <p>Todo se dibuja con rectángulos dentro de los lotes de {@link DibujoGui}, con la opacidad
 * modulada por el parámetro de presencia de cada método.
 */
public final class FondoHolografico {

    /** Motas de luz errantes del vacío. */
    private static final int MOTAS = 26;

    private FondoHolografico() {}

    /**
     * Pinta el rectángulo completo. {@code t} avanza la deriva de las motas en cámara lenta
     * (solo si {@code motas}); {@code a} 0..1 fija la presencia global del fondo.
     */
    public static void pantalla(GuiGraphics g, int x0, int y0, int x1, int y1,
                                float t, float a, boolean motas) {
        // Gradiente base modulado por presencia.
        g.fillGradient(x0, y0, x1, y1,
                DibujoGui.alfa(0xFF120F0C, Math.round(255f * a)),
                DibujoGui.alfa(0xFF050404, Math.round(255f * a)));
        // Below this presence the whole decoration is skipped; only the base gradient is painted,
        // so a fading screen stops costing batch work early.
        if (a <= 0.02f) return;
        // Mosaico de malla muy tenue.
        GlifosSilla.mosaico(g, GlifosSilla.MALLA, 24,
                x0 + 4, y0 + 4, x1 - 4, y1 - 4, 0.15f * a);
        DibujoGui.lote(g, () -> {
            // Viñeteo: bandas oscuras translúcidas en los bordes superior e inferior.
            for (int k = 0; k < 8; k++) {
                // Alpha per band drops by 5 from 40, so k=7 gives 5 at full presence; bands are 2
                // px tall, stepping 2 px inward from each edge.
                int al = Math.round((40 - k * 5) * a);
                DibujoGui.rect(g, x0, y0 + 2 + k * 2, x1, y0 + 4 + k * 2,
                        DibujoGui.alfa(0xFF000000, al));
                DibujoGui.rect(g, x0, y1 - 4 - k * 2, x1, y1 - 2 - k * 2,
                        DibujoGui.alfa(0xFF000000, al));
            }
            if (motas) {
                // The 14 px margin on each side keeps motes off the vignette bands; a rect
                // narrower than 28 px gives a negative span and motes fall outside the edge.
                int ancho = (x1 - x0) - 28;
                int alto = (y1 - y0) - 28;
                for (int i = 0; i < MOTAS; i++) {
                    // Deriva lenta y determinista (sin RNG por frame): cada mota parte de un
                    // desfase basado en la sección áurea y sigue su propia velocidad.
                    float vx = 0.010f + (i % 5) * 0.004f;
                    float vy = 0.006f + (i % 3) * 0.003f;
                    // Golden-ratio offsets spread the 26 starting points evenly; % 1f wraps the
                    // drift so a mote leaving one side reappears on the other. For negative t the
                    // remainder is negative and motes land left of or above the margin.
                    float u = (i * 0.6180339f + t * vx) % 1f;
                    float v = (i * 0.3819660f + t * vy) % 1f;
                    int x = x0 + 14 + Math.round(u * ancho);
                    int y = y0 + 14 + Math.round(v * alto);
                    // Parpadeo lento desfasado por mota.
                    float parpadeo = 0.5f + 0.5f * Mth.sin(t * (0.7f + (i % 7) * 0.11f) + i);
                    // Mote alpha swings between 10 and 50 at full presence, e.g. parpadeo 0.5
                    // gives 30.
                    int al = Math.round((10f + 40f * parpadeo) * a);
                    DibujoGui.rect(g, x, y, x + 2, y + 2, DibujoGui.alfa(0xFFFFC080, al));
                }
            }
        });
    }

    // ---------------------------------------------------------------------------
    // Peana de revelado
    // ---------------------------------------------------------------------------

    /**
     * Anillo elíptico de radios {@code rx}/{@code ry} y grosor {@code grosor}, dibujado fila a
     * fila con {@code rect}s. Las filas que quedan fuera del hueco interior se rellenan enteras.
     */
    private static void elipse(GuiGraphics g, int cx, int cy, int rx, int ry, int grosor, int color) {
        // Rings smaller than this would give degenerate rows and divide by ry.
        if (rx < 2 || ry < 1) return;
        for (int dy = -ry; dy <= ry; dy++) {
            float f = (float) dy / ry;
            int ho = Math.round(rx * Mth.sqrt(Math.max(0f, 1f - f * f)));
            // Inner vertical radius shrinks by the thickness scaled to the ry/rx ratio, with at
            // least 1 row, so a flattened ring keeps a visible top and bottom. Example: rx=100,
            // ry=20, grosor=2 gives ri=19.
            int ri = ry - Math.max(1, Math.round((float) (grosor * ry) / rx));
            // Rows beyond the hole (top and bottom caps) are filled edge to edge; ri > 0 also
            // guards the division by ri below.
            boolean hueco = Math.abs(dy) <= ri && ri > 0;
            if (hueco) {
                float fi = (float) dy / ri;
                int hi = Math.max(0, Math.round((rx - grosor) * Mth.sqrt(Math.max(0f, 1f - fi * fi))));
                // Left and right segments of the row, leaving the gap between -hi and hi empty.
                DibujoGui.rect(g, cx - ho, cy + dy, cx - hi, cy + dy + 1, color);
                DibujoGui.rect(g, cx + hi, cy + dy, cx + ho, cy + dy + 1, color);
            } else {
                DibujoGui.rect(g, cx - ho, cy + dy, cx + ho, cy + dy + 1, color);
            }
        }
    }

    /**
     * Peana sobre la que se forma el holograma: 6 franjas de disco en la base que se ensanchan
     * con la apertura y 5 anillos elípticos en perspectiva que se expanden escalonados, todo en
     * oro a intensidades moderadas.
     *
     * @param apertura 0..1 (revelado de la base)
     * @param opacidad multiplicador global de la opacidad
     */
    public static void peana(GuiGraphics g, int cx, int cy, float apertura, float opacidad) {
        // Nearly transparent: skip the batch entirely.
        if (opacidad <= 0.01f) return;
        // Anillos de perspectiva: del más pequeño y denso al más grande y tenue.
        final int[] rx = {30, 52, 76, 100, 126};
        final int[] al = {200, 150, 105, 70, 45};
        DibujoGui.lote(g, () -> {
            // Franjas del disco de base: cada una más estrecha y más opaca que la anterior.
            float disco = Mth.clamp(apertura * 1.6f, 0f, 1f);
            for (int k = 0; k < 6; k++) {
                // Each strip is 14% narrower than the previous one: at full disc the widths are
                // 30, 26, 22, 17, 13, 9 (half widths).
                int w = Math.round(rx[0] * disco * (1f - k * 0.14f));
                if (w > 2) {
                    DibujoGui.rect(g, cx - w, cy - 1 + k, cx + w, cy + k,
                            DibujoGui.alfa(0xFFFF9A3A, Math.round((10 + k * 6) * disco * opacidad)));
                }
            }
            // Anillos: escalonados 0.2 de apertura entre sí, con easeOutQuad.
            for (int i = 0; i < rx.length; i++) {
                // Ring i starts at apertura i*0.2/1.7; the last one (i=4) is fully open only at
                // apertura 1.
                float local = Mth.clamp(apertura * 1.7f - i * 0.2f, 0f, 1f);
                // easeOutQuad: e.g. local 0.5 becomes 0.75, so rings open fast and settle.
                local = 1f - (1f - local) * (1f - local);
                if (local <= 0.01f) continue;
                int r = Math.round(rx[i] * local);
                // A 0.2 vertical ratio gives the perspective tilt; the minimum of 2 keeps elipse
                // from rejecting small rings.
                int ry = Math.max(2, Math.round(r * 0.2f));
                elipse(g, cx, cy, r, ry, 2, DibujoGui.alfa(0xFFFF9A3A, Math.round(al[i] * local * opacidad)));
            }
        });
    }

    /** Halo discreto: dos contornos circulares finos muy tenues. */
    public static void halo(GuiGraphics g, int cx, int cy, int r, float a) {
        DibujoGui.lote(g, () -> {
            elipse(g, cx, cy, r, r, 2, DibujoGui.alfa(0xFFFF9A3A, Math.round(16f * a)));
            elipse(g, cx, cy, r + 8, r + 8, 1, DibujoGui.alfa(0xFFFF9A3A, Math.round(8f * a)));
        });
    }

    /** Separación en píxeles entre las marcas de {@link #cotas}. */
    private static final int COTA_PASO = 24;

    /**
     * Medidor vertical: una línea de {@code ySuelo} a {@code yAlto} con marcas cada
     * {@link #COTA_PASO} px, alternando marcas largas y cortas.
     */
    public static void cotas(GuiGraphics g, int x, int yAlto, int ySuelo, float a) {
        DibujoGui.lote(g, () -> {
            int i = 0;
            // Ticks go upward from the floor; the top tick may fall short of yAlto when the span
            // is not a multiple of COTA_PASO. If yAlto > ySuelo no tick is drawn.
            for (int y = ySuelo; y >= yAlto; y -= COTA_PASO, i++) {
                boolean larga = i % 2 == 0;
                DibujoGui.rect(g, x, y, x + (larga ? 14 : 8), y + 1,
                        DibujoGui.alfa(0xFFFF9A3A, Math.round((larga ? 60 : 34) * a)));
            }
            // Línea vertical que une las marcas.
            DibujoGui.rect(g, x, yAlto, x + 1, ySuelo + 1, DibujoGui.alfa(0xFFFF9A3A, Math.round(26f * a)));
        });
    }
}
