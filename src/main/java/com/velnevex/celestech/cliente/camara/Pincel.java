/*
 * Draws GUI shapes as raw quads in fractional GUI coordinates, all sent through quad into the
 * buffer for the GUI render type. quad applies the current pose matrix and reorders the vertices
 * by their signed area so that the quad faces the viewer. Lines become thin quads offset along the
 * line's normal. Arcs, rings and discs are split into angular segments, one quad each. px gives
 * the width of one physical pixel, used as the thinnest stroke.
 */
package com.velnevex.celestech.cliente.camara;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Primitivas de dibujo sobre GUI por geometría, con coordenadas fraccionarias.
 */
public final class Pincel {

    private Pincel() {
    }

    /**
     * Píxel físico expresado en medidas del GUI: punto mínimo de todo trazo.
     */
    public static float px() {
        // With a GUI scale of 3, this returns 1/3, so a stroke of px covers exactly one screen
        // pixel.
        return 1f / (float) Minecraft.getInstance().getWindow().getGuiScale();
    }

    private static VertexConsumer vc(GuiGraphics g) {
        // Every primitive writes into this shared buffer, which is why callers such as VistaEnVivo
        // flush the GuiGraphics afterwards.
        return g.bufferSource().getBuffer(RenderType.gui());
    }

    /**
     * Cuadrilátero con color propio por vértice: base de los gradientes. El orden de los vértices
     * se invierte según el sentido de giro para que siempre quede de cara.
     */
    public static void quad(GuiGraphics g, float x0, float y0, int c0,
                            float x1, float y1, int c1, float x2, float y2, int c2,
                            float x3, float y3, int c3) {
        Matrix4f m = g.pose().last().pose();
        VertexConsumer v = vc(g);
        // This is the shoelace sum, twice the signed area. For rect(0,0,1,1) the corners
        // (0,0),(0,1),(1,1),(1,0) give 0 - 1 - 1 + 0 = -2, so the given order is kept.
        float area = x0 * y1 - x1 * y0 + (x1 * y2 - x2 * y1) + (x2 * y3 - x3 * y2) + (x3 * y0 - x0 * y3);
        // A degenerate quad with zero area also keeps the caller's order.
        if (area <= 0f) {
            v.addVertex(m, x0, y0, 0f).setColor(c0);
            v.addVertex(m, x1, y1, 0f).setColor(c1);
            v.addVertex(m, x2, y2, 0f).setColor(c2);
            v.addVertex(m, x3, y3, 0f).setColor(c3);
        } else {
            v.addVertex(m, x3, y3, 0f).setColor(c3);
            v.addVertex(m, x2, y2, 0f).setColor(c2);
            v.addVertex(m, x1, y1, 0f).setColor(c1);
            v.addVertex(m, x0, y0, 0f).setColor(c0);
        }
    }

    public static void rect(GuiGraphics g, float x0, float y0, float x1, float y1, int color) {
        // Corners are listed down the left edge first and then back up the right edge. This is the
        // same winding that the gradient variants use.
        quad(g, x0, y0, color, x0, y1, color, x1, y1, color, x1, y0, color);
    }

    /**
     * Degradado vertical.
     */
    public static void rectV(GuiGraphics g, float x0, float y0, float x1, float y1, int arriba, int abajo) {
        quad(g, x0, y0, arriba, x0, y1, abajo, x1, y1, abajo, x1, y0, arriba);
    }

    /**
     * Degradado horizontal.
     */
    public static void rectH(GuiGraphics g, float x0, float y0, float x1, float y1, int izq, int der) {
        quad(g, x0, y0, izq, x0, y1, izq, x1, y1, der, x1, y0, der);
    }

    /**
     * Línea de grosor exacto por quad perpendicular.
     */
    public static void linea(GuiGraphics g, float x0, float y0, float x1, float y1, float grosor, int color) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float l = Mth.sqrt(dx * dx + dy * dy);
        // A line of near-zero length has no direction to normalise, so it draws nothing.
        if (l < 1.0E-4f) {
            return;
        }
        // This is half the thickness along the unit normal. For (0,0)-(10,0) with thickness 2, nx
        // is 0 and ny is 1, so the quad spans y from -1 to 1.
        float nx = -dy / l * grosor / 2f;
        float ny = dx / l * grosor / 2f;
        quad(g, x0 + nx, y0 + ny, color, x0 - nx, y0 - ny, color, x1 - nx, y1 - ny, color, x1 + nx, y1 + ny, color);
    }

    /**
     * Arco de grosor uniforme. Los ángulos son absolutos, en radianes con 0 = derecha y
     * creciendo hacia abajo en pantalla.
     */
    public static void arco(GuiGraphics g, float cx, float cy, float r, float a0, float a1, float grosor, int color) {
        // The segment count grows with the arc's length, with a minimum of 6. For a full circle of
        // radius 3.4, the radius is raised to 4, which gives 2π·4/3 ≈ 8.4, so 8 segments.
        int n = Math.max(6, (int) (Math.abs(a1 - a0) * Math.max(r, 4f) / 3f));
        // The inner and outer radii are centred on r, so the stroke straddles the nominal circle.
        float ri = r - grosor / 2f;
        float re = r + grosor / 2f;
        for (int i = 0; i < n; i++) {
            float b0 = a0 + (a1 - a0) * i / n;
            float b1 = a0 + (a1 - a0) * (i + 1) / n;
            float c0 = Mth.cos(b0);
            float s0 = Mth.sin(b0);
            float c1 = Mth.cos(b1);
            float s1 = Mth.sin(b1);
            quad(g, cx + c0 * ri, cy + s0 * ri, color, cx + c0 * re, cy + s0 * re, color,
                    cx + c1 * re, cy + s1 * re, color, cx + c1 * ri, cy + s1 * ri, color);
        }
    }

    /**
     * Anillo con degradado radial.
     */
    public static void corona(GuiGraphics g, float cx, float cy, float ri, float re, int dentro, int fuera) {
        // At least 24 segments are used, and more only once the outer radius passes 30.
        int n = Math.max(24, (int) (re * 0.8f));
        for (int i = 0; i < n; i++) {
            float b0 = Mth.TWO_PI * i / n;
            float b1 = Mth.TWO_PI * (i + 1) / n;
            float c0 = Mth.cos(b0);
            float s0 = Mth.sin(b0);
            float c1 = Mth.cos(b1);
            float s1 = Mth.sin(b1);
            quad(g, cx + c0 * ri, cy + s0 * ri, dentro, cx + c0 * re, cy + s0 * re, fuera,
                    cx + c1 * re, cy + s1 * re, fuera, cx + c1 * ri, cy + s1 * ri, dentro);
        }
    }

    /**
     * Disco con degradado radial.
     */
    public static void disco(GuiGraphics g, float cx, float cy, float r, int centro, int borde) {
        int n = Math.max(16, (int) (r * 0.8f));
        for (int i = 0; i < n; i++) {
            float b0 = Mth.TWO_PI * i / n;
            float b1 = Mth.TWO_PI * (i + 1) / n;
            // Each segment repeats the centre vertex, so the quad collapses into a triangle of the
            // fan.
            quad(g, cx, cy, centro, cx + Mth.cos(b0) * r, cy + Mth.sin(b0) * r, borde,
                    cx + Mth.cos(b1) * r, cy + Mth.sin(b1) * r, borde, cx, cy, centro);
        }
    }

    /**
     * Rombo de grosor uniforme.
     */
    public static void rombo(GuiGraphics g, float cx, float cy, float r, float grosor, int color) {
        linea(g, cx, cy - r, cx + r, cy, grosor, color);
        linea(g, cx + r, cy, cx, cy + r, grosor, color);
        linea(g, cx, cy + r, cx - r, cy, grosor, color);
        linea(g, cx - r, cy, cx, cy - r, grosor, color);
    }

    /**
     * Escuadras en las esquinas de un recuadro.
     */
    public static void escuadras(GuiGraphics g, float x0, float y0, float x1, float y1, float l, float grosor, int color) {
        // Each corner gets one horizontal bar and one vertical bar of length l, and the two
        // overlap in a grosor-sized square.
        rect(g, x0, y0, x0 + l, y0 + grosor, color);
        rect(g, x0, y0, x0 + grosor, y0 + l, color);
        rect(g, x1 - l, y0, x1, y0 + grosor, color);
        rect(g, x1 - grosor, y0, x1, y0 + l, color);
        rect(g, x0, y1 - grosor, x0 + l, y1, color);
        rect(g, x0, y1 - l, x0 + grosor, y1, color);
        rect(g, x1 - l, y1 - grosor, x1, y1, color);
        rect(g, x1 - grosor, y1 - l, x1, y1, color);
    }

    /**
     * Color con alfa escalado.
     */
    public static int alfa(int color, float a) {
        // The alpha replaces the original one rather than scaling it. For a = 0.55 the alpha is
        // 140. The clamp stops values outside 0–1 from spilling into the colour bits.
        return Mth.clamp((int) (a * 255f), 0, 255) << 24 | (color & 0xFFFFFF);
    }
}
