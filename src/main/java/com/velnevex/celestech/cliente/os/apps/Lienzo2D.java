package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Primitivas de dibujo 2D sobre {@link DibujoGui#cuad}: una {@link Vista} que pasa
 * medidas en metros a píxeles, piezas sombreadas, planos, luces, discos, motas,
 * rectángulos girados y trazos.
 *
 * <p>Sin estado: cada primitiva dibuja sus vértices en el momento.
 */
public final class Lienzo2D {

    private Lienzo2D() {}

    /**
     * Proyección de un croquis: mapea metros a píxeles del viewport.
     * @param ox x en píxeles donde cae el origen del plano x
     * @param suelo y en píxeles donde cae la altura 0
     * @param k píxeles por metro
     * @param espejo invertir el eje x
     */
    public record Vista(float ox, float suelo, float k, boolean espejo) {

        /**
         * Mirroring negates the metre offset before scaling, so with ox=100, k=20 and espejo, m=2
         * lands at 60 instead of 140.
         */
        public float x(float m) {
            return ox + (espejo ? -m : m) * k;
        }

        public float y(float m) {
            // Screen y grows downward, so higher metres give smaller pixel y; with suelo=200 and
            // k=20, 3 m sits at 140.
            return suelo - m * k;
        }

        /**
         * Pieza rellena con una rejilla de celdas de tono ligeramente variado según
         * {@code semilla}, canto superior claro y borde inferior oscuro.
         * @param cil sombreado de cilindro visto de lado en lugar del degradado vertical
         */
        public void pieza(GuiGraphics g, float x0, float y0, float x1, float y1, int color, int semilla, boolean cil) {
            // Corners are sorted after projection because mirroring or swapped arguments can flip
            // the order; the same applies to ya/yb.
            float a = Math.min(x(x0), x(x1)), b = Math.max(x(x0), x(x1));
            float ya = y(Math.max(y0, y1)), yb = y(Math.min(y0, y1));
            // Cell side is two metres' worth of pixels but never under 2 px, so a tiny k cannot
            // make the grid loops run per sub-pixel.
            float t = Math.max(2f, 2f * k);
            int fila = 0;
            // The 0.01 margin stops a float-rounding sliver row from being drawn at the bottom
            // edge.
            for (float y = ya; y < yb - 0.01f; y += t, fila++) {
                int col = 0;
                for (float x = a; x < b - 0.01f; x += t, col++) {
                    // Tone varies by ±4% per cell; the semilla offsets make two pieces of the same
                    // size get different patterns.
                    float g1 = 1f + (hsh(col + semilla * 31, fila + semilla * 7) - 0.5f) * 0.08f;
                    if (cil) {
                        // u is the cell centre's position across the width from -1 to 1; clamping
                        // keeps sqrt(1 - u*u) real for the last, clipped cell.
                        float u = Mth.clamp((x + t / 2 - (a + b) / 2) / Math.max(0.01f, (b - a) / 2), -1, 1);
                        // Centre gives 1.10, the left edge 0.73 and the right edge 0.37, so light
                        // appears to come from the left.
                        g1 *= 0.55f + 0.55f * Mth.sqrt(1 - u * u) - 0.18f * u;
                    } else {
                        // Vertical fade from 1.04 at the top to 0.92 at the bottom; the
                        // Math.max(1f) avoids dividing by zero on a flat piece.
                        g1 *= 1.04f - 0.12f * (y - ya) / Math.max(1f, yb - ya);
                    }
                    // The last cell in each row and column is clipped so it never overflows the
                    // piece.
                    caja(g, x, y, Math.min(x + t, b), Math.min(y + t, yb), escala(color, g1));
                }
            }
            // The highlight is at most 1 px, and thinner when the piece itself is under 1 px tall.
            float an = Math.min(1f, yb - ya);
            caja(g, a, ya, b, ya + an, escala(color, 1.45f));
            caja(g, a, yb - 1f, b, yb, escala(color, 0.55f));
        }

        public void pieza(GuiGraphics g, float x0, float y0, float x1, float y1, int color, int semilla) {
            pieza(g, x0, y0, x1, y1, color, semilla, false);
        }

        /** Rectángulo liso en metros, sin sombreado. */
        public void plano(GuiGraphics g, float x0, float y0, float x1, float y1, int color) {
            caja(g,
                    Math.min(x(x0), x(x1)), y(Math.max(y0, y1)),
                    Math.max(x(x0), x(x1)), y(Math.min(y0, y1)),
                    color);
        }

        /** Foco de luz: rectángulo teñido según {@code nivel} y, si luce, un halo suave alrededor. */
        public void luz(GuiGraphics g, float x0, float y0, float x1, float y1, int color, float nivel) {
            float a = Math.min(x(x0), x(x1)), b = Math.max(x(x0), x(x1));
            float ya = y(Math.max(y0, y1)), yb = y(Math.min(y0, y1));
            // At nivel 0 the base is 20% of the colour over a dark ground, and at nivel 1 it is
            // the full colour.
            int base = DibujoGui.mezcla(0xFF1A1410, color, 0.2f + 0.8f * nivel);
            caja(g, a, ya, b, Math.max(yb, ya + 1), DibujoGui.mezcla(base, 0xFFFFFAF0, 0.3f * nivel));
            // Below 5% no halo is drawn; the alpha 70*nivel would be 3 or less anyway.
            if (nivel > 0.05f) {
                // The halo is at least 5×4 px so a small light still gets a visible glow.
                mota(g, (a + b) / 2, (ya + yb) / 2, Math.max(5f, (b - a) * 0.7f), Math.max(4f, (yb - ya) + 4), color, (int) (70 * nivel));
            }
        }
    }

    // ── primitivas en píxeles ──────────────────────────────────────────────────

    /** Rectángulo sólido en coordenadas de píxel del viewport. */
    public static void caja(GuiGraphics g, float x0, float y0, float x1, float y1, int color) {
        // Vertices go in the order top-left, bottom-left, bottom-right, top-right; reversing the
        // corners reverses the winding.
        DibujoGui.cuad(g, x0, y0, color, x0, y1, color, x1, y1, color, x1, y0, color);
    }

    /** Disco desde el centro, aproximado por 24 gajos centrados en él. */
    public static void disco(GuiGraphics g, float cx, float cy, float r, int color) {
        int n = 24;
        for (int i = 0; i < n; i++) {
            // Each slice is a quad whose first and last vertex are both the centre, so it draws as
            // a triangle.
            float a0 = (i * Mth.TWO_PI) / n, a1 = ((i + 1) * Mth.TWO_PI) / n;
            DibujoGui.cuad(g, cx, cy, color,
                    cx + Mth.cos(a0) * r, cy + Mth.sin(a0) * r, color,
                    cx + Mth.cos(a1) * r, cy + Mth.sin(a1) * r, color,
                    cx, cy, color);
        }
    }

    /**
     * Mancha elíptica suave: alfa {@code alfaCentro} (como mucho 255) en el centro,
     * que cae a 0 en el borde.
     */
    public static void mota(GuiGraphics g, float cx, float cy, float rx, float ry, int color, int alfaCentro) {
        // Zero or negative alpha draws nothing and returns before any quad is built.
        if (alfaCentro <= 0) {
            return;
        }
        int n = 12;
        int centro = DibujoGui.alfa(color, Math.min(255, alfaCentro));
        // The inner ring, at 40% of the radius, gets 30% of the centre alpha; for 200 that is 60.
        int medio = DibujoGui.alfa(color, Math.min(255, alfaCentro) * 3 / 10);
        int borde = DibujoGui.alfa(color, 0);
        for (int i = 0; i < n; i++) {
            float a0 = (i * Mth.TWO_PI) / n, a1 = ((i + 1) * Mth.TWO_PI) / n;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // This inner triangle runs from the centre to the 0.4 ring, emitted as a quad with the
            // centre repeated.
            DibujoGui.cuad(g, cx, cy, centro,
                    cx + rx * 0.4f * c0, cy + ry * 0.4f * s0, medio,
                    cx + rx * 0.4f * c1, cy + ry * 0.4f * s1, medio,
                    cx, cy, centro);
            // This outer band fades from the ring alpha down to 0 at the full radius.
            DibujoGui.cuad(g, cx + rx * 0.4f * c0, cy + ry * 0.4f * s0, medio,
                    cx + rx * c0, cy + ry * s0, borde,
                    cx + rx * c1, cy + ry * s1, borde,
                    cx + rx * 0.4f * c1, cy + ry * 0.4f * s1, medio);
        }
    }

    /** Rectángulo girado {@code ang} radianes alrededor de (px, py). */
    public static void girado(GuiGraphics g, float x0, float y0, float x1, float y1, float px, float py, float ang,
            int color) {
        float c = Mth.cos(ang), s = Mth.sin(ang);
        float[][] p = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
        float[] q = new float[8];
        for (int i = 0; i < 4; i++) {
            float dx = p[i][0] - px, dy = p[i][1] - py;
            // Standard 2D rotation about the pivot; with y pointing down, a positive ang turns
            // clockwise on screen.
            q[i * 2] = px + dx * c - dy * s;
            q[i * 2 + 1] = py + dx * s + dy * c;
        }
        DibujoGui.cuad(g, q[0], q[1], color, q[2], q[3], color, q[4], q[5], color, q[6], q[7], color);
    }

    /** Trazo de ancho fijo entre dos puntos. */
    public static void trazo(GuiGraphics g, float x0, float y0, float x1, float y1, float ancho, int color) {
        float dx = x1 - x0, dy = y1 - y0;
        float l = Mth.sqrt(dx * dx + dy * dy);
        // Near-zero length is skipped so the normal does not divide by zero.
        if (l < 1e-4f) {
            return;
        }
        // The unit normal is scaled to half the width, so the band is ancho wide centred on the
        // segment.
        float nx = -dy / l * ancho / 2, ny = dx / l * ancho / 2;
        DibujoGui.cuad(g, x0 + nx, y0 + ny, color, x1 + nx, y1 + ny, color,
                x1 - nx, y1 - ny, color, x0 - nx, y0 - ny, color);
    }

    // ── color y aleatoriedad estable ───────────────────────────────────────────

    /** Escala cada canal del color por {@code k} (sombreado). */
    public static int escala(int color, float k) {
        int r = Mth.clamp(Math.round(((color >> 16) & 0xFF) * k), 0, 255);
        int gg = Mth.clamp(Math.round(((color >> 8) & 0xFF) * k), 0, 255);
        int b = Mth.clamp(Math.round((color & 0xFF) * k), 0, 255);
        // Alpha is kept as is and only RGB are scaled and clamped; k=1.45 on 200 saturates at 255.
        return (color & 0xFF000000) | (r << 16) | (gg << 8) | b;
    }

    /** Interpolación suave (smoothstep) de x recortado a [0, 1]. */
    public static float suave(float x) {
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    public static float suave(float a, float b, float x) {
        // If a equals b the division yields infinity or NaN, and the result is not defined for
        // that case.
        return suave((x - a) / (b - a));
    }

    public static float frac(float v) {
        // The result lies in [0, 1) for negatives too: frac(-0.25) is 0.75.
        return v - (float) Math.floor(v);
    }

    /** Hash estable de dos enteros a un valor en [0, 1]. */
    public static float hsh(int i, int j) {
        // Integer multiplication wraps silently; the overflow is part of the mix.
        int h = i * 0x165667B1 ^ j * 0x27D4EB2F;
        h = (h ^ (h >>> 13)) * 0x4BF19F61;
        h ^= h >>> 16;
        // The unsigned 32-bit value is divided by 2^32-1, so both 0 and 1 are reachable.
        return (h & 0xFFFFFFFFL) / 4294967295f;
    }
}
