package com.velnevex.celestech.cliente.comun;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** Utilidades para dibujar pistas (polilíneas) en la GUI. */
public final class PistasFinas {
    private PistasFinas() {}

    /**
     * Recorta las esquinas interiores de una polilínea con un chaflán de tamaño {@code c}, como
     * mucho la mitad de cada lado. Los extremos se conservan.
     */
    public static List<float[]> chaflan(List<float[]> p, float c) {
        // With fewer than three points there are no inner corners, and the same list is returned,
        // not a copy.
        if (p.size() < 3) {
            return p;
        }
        List<float[]> out = new ArrayList<>();
        out.add(p.get(0));
        for (int i = 1; i < p.size() - 1; i++) {
            float[] a = p.get(i - 1), b = p.get(i), d = p.get(i + 1);
            float l1 = (float) Math.hypot(b[0] - a[0], b[1] - a[1]),
                    l2 = (float) Math.hypot(d[0] - b[0], d[1] - b[1]);
            // Cutting at most half of each side keeps chamfers from adjacent corners from
            // crossing.
            float c1 = Math.min(c, l1 / 2), c2 = Math.min(c, l2 / 2);
            // A zero-length side gives l1 = 0 and a NaN point here.
            out.add(new float[]{b[0] - (b[0] - a[0]) / l1 * c1, b[1] - (b[1] - a[1]) / l1 * c1});
            out.add(new float[]{b[0] + (d[0] - b[0]) / l2 * c2, b[1] + (d[1] - b[1]) / l2 * c2});
        }
        out.add(p.get(p.size() - 1));
        return out;
    }

    /**
     * Segmento de ancho dado. Los horizontales y verticales van en un rectángulo; los diagonales,
     * con cuadrados a lo largo del trazo.
     */
    public static void grueso(GuiGraphics g, float[] a, float[] b, int ancho, int color) {
        float dx = b[0] - a[0], dy = b[1] - a[1];
        int h = ancho / 2;
        if (dx == 0 || dy == 0) {
            // Axis-aligned segments are one rectangle widened by half the width; odd widths lose a
            // pixel to integer division.
            DibujoGui.rect(g, Math.round(Math.min(a[0], b[0])) - h, Math.round(Math.min(a[1], b[1])) - h,
                    Math.round(Math.max(a[0], b[0])) + h, Math.round(Math.max(a[1], b[1])) + h, color);
            return;
        }
        // One square every 2 pixels along the longer axis; a zero-length segment is caught by the
        // branch above.
        int pasos = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / 2);
        for (int i = 0; i <= pasos; i++) {
            int x = Math.round(a[0] + dx * i / pasos), y = Math.round(a[1] + dy * i / pasos);
            DibujoGui.rect(g, x - h, y - h, x + h, y + h, color);
        }
    }

    /** El punto a {@code distancia} del primero, caminando por la polilínea. */
    public static float[] enLaPista(List<float[]> p, float distancia) {
        float acum = 0;
        for (int i = 1; i < p.size(); i++) {
            float[] a = p.get(i - 1), b = p.get(i);
            float seg = (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
            // The last segment always returns, extrapolation clamped, so distances past the end
            // give the last point.
            if (distancia <= acum + seg || i == p.size() - 1) {
                float u = seg == 0 ? 0 : Mth.clamp((distancia - acum) / seg, 0, 1);
                return new float[]{a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u};
            }
            acum += seg;
        }
        // Reached only for lists with fewer than two points; an empty list throws here.
        return p.get(p.size() - 1);
    }

    public static float largo(List<float[]> p) {
        float largo = 0;
        for (int i = 1; i < p.size(); i++) {
            largo += (float) Math.hypot(p.get(i)[0] - p.get(i - 1)[0], p.get(i)[1] - p.get(i - 1)[1]);
        }
        return largo;
    }
}
