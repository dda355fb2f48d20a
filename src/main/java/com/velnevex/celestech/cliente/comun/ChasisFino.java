package com.velnevex.celestech.cliente.comun;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Piezas de dibujo de los chasis de la GUI: marcos, paneles, ranuras, tornillos
 * y notas emergentes. Varias se dibujan a mitad de tamaño (ver {@link #enFino}).
 */
public final class ChasisFino {

    private ChasisFino() {}

    /** Ejecuta el dibujo a escala 50 %. */
    public static void enFino(GuiGraphics g, Runnable dibujo) {
        // The try/finally pops the pose even if the drawing throws, so the 50 % scale never leaks
        // to later drawing.
        g.pose().pushPose();
        g.pose().scale(0.5f, 0.5f, 1f);
        try {
            dibujo.run();
        } finally {
            g.pose().popPose();
        }
    }

    /** Marco base: borde oscuro, degradado interior y bisel de 2 px. */
    public static void marco(GuiGraphics g, int x0, int y0, int x1, int y1) {
        g.fill(x0, y0, x1, y1, 0xFF0E1013); // borde muy oscuro del casco
        g.fillGradient(x0 + 2, y0 + 2, x1 - 2, y1 - 2, 0xFF2D323A, 0xFF1C2026);
        // bisel: arriba-izq claro, abajo-der oscuro
        g.fill(x0 + 2, y0 + 2, x1 - 2, y0 + 4, 0xFF4F5661);
        g.fill(x0 + 2, y0 + 2, x0 + 4, y1 - 2, 0xFF4F5661);
        g.fill(x0 + 2, y1 - 4, x1 - 2, y1 - 2, 0xFF14171B);
        g.fill(x1 - 4, y0 + 2, x1 - 2, y1 - 2, 0xFF14171B);
    }

    /** Placa con esquinas chaflanadas de {@code c} px y degradado vertical. */
    public static void chaflanada(GuiGraphics g, int x0, int y0, int x1, int y1, int c,
                                  int arriba, int abajo) {
        DibujoGui.lote(g, () -> {
            for (int y = y0; y < y1; y++) {
                // The inset is c on the first and last rows and shrinks by 1 per row. For example,
                // c=3 gives insets 3, 2, 1, 0 from the top edge down. An empty range (y1 ≤ y0)
                // draws nothing.
                int inset = Math.max(0, c - Math.min(y - y0, y1 - 1 - y));
                DibujoGui.rect(g, x0 + inset, y, x1 - inset, y + 1,
                        DibujoGui.mezcla(arriba, abajo, (y - y0) / (float) (y1 - y0)));
            }
        });
    }

    /** Hueco casi negro con un filo claro arriba. */
    public static void hueco(GuiGraphics g, int x0, int y0, int x1, int y1) {
        g.fill(x0, y0, x1, y1, 0xFF07090D);          // el pozo casi negro
        g.fill(x0, y0, x1, y0 + 2, 0xFF3A4048);      // filo claro arriba
    }

    /** Chapa con degradado vertical. */
    public static void chapa(GuiGraphics g, int x0, int y0, int x1, int y1) {
        g.fillGradient(x0, y0, x1, y1, 0xFF262B33, 0xFF1D2128);
    }

    /** Panel con borde claro de 1 px y fondo oscuro. */
    public static void panel(GuiGraphics g, int x0, int y0, int x1, int y1) {
        g.fill(x0, y0, x1, y1, 0xFF3A404A);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF171B21);
    }

    /** Marco naranja con fondo oscuro; si {@code led} no es 0, pinta un piloto arriba a la derecha. */
    public static void marcoNaranja(GuiGraphics g, int x0, int y0, int x1, int y1, int led) {
        g.fill(x0, y0, x1, y1, 0xFF7A3D0C);
        g.fillGradient(x0 + 2, y0 + 2, x1 - 2, y1 - 2, 0xFF17110C, 0xFF0C0907);
        g.fill(x0 + 2, y0 + 2, x1 - 2, y0 + 4, DibujoGui.alfa(0xFFFFFFFF, 18));
        if (led != 0) {
            g.fill(x1 - 16, y0 + 4, x1 - 6, y0 + 10, led);
        }
    }

    /** Franjas diagonales de aviso dentro de un marco oscuro de 2 px. */
    public static void franjaDeAviso(GuiGraphics g, int x0, int y0, int x1, int y1) {
        DibujoGui.lote(g, () -> {
            // marco oscuro
            DibujoGui.rect(g, x0, y0, x1, y1, 0xFF0E1013);
            // franjas a 45° con paso de 16 px
            for (int y = y0 + 2; y < y1 - 2; y++) {
                // The start shifts by y % 16 on each row, which slants the stripes 45°. Each
                // period is 8 px of color and 8 px of gap, clipped to the inner area at lines
                // 385‑386.
                for (int x = x0 + 2 - (y % 16); x < x1 - 2; x += 16) {
                    int a = Math.max(x0 + 2, x);
                    int b = Math.min(x1 - 2, x + 8);
                    if (b > a) DibujoGui.rect(g, a, y, b, y + 1, 0xFFE8801A);
                }
            }
        });
    }

    /** Cápsula: contorno del color, fondo oscuro y reflejo arriba. */
    public static void capsula(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        g.fill(x0, y0, x1, y1, DibujoGui.alfa(color, 150));
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF0E1116);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, DibujoGui.alfa(color, 70));
    }

    /** Cuatro tornillos en las esquinas, a {@code margen} px del borde. */
    public static void tornillos(GuiGraphics g, int x0, int y0, int x1, int y1, int margen) {
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 4; i++) {
                // Bit 0 of i picks left or right and bit 1 picks top or bottom, giving all four
                // corners.
                int cx = (i & 1) == 0 ? x0 + margen : x1 - margen;
                int cy = (i & 2) == 0 ? y0 + margen : y1 - margen;
                DibujoGui.rect(g, cx - 3, cy - 3, cx + 3, cy + 3, 0xFF0E1013); // borde
                DibujoGui.rect(g, cx - 2, cy - 2, cx + 2, cy + 2, 0xFF4A515B); // cabeza
                DibujoGui.rect(g, cx - 2, cy - 2, cx + 2, cy - 1, 0xFF7A838F); // destello
                DibujoGui.rect(g, cx - 1, cy, cx + 1, cy + 1, 0xFF22262C);     // ranura
            }
        });
    }

    /**
     * Nota emergente (tooltip): marco, vidrio oscuro y una línea de texto por
     * color. El texto se parte por palabras para no cortar frases; la caja crece
     * a lo alto y se encaja en la pantalla. Si {@link PantallaFina} la difiere,
     * se dibuja después con la transformación actual.
     * @param lineas0  texto ya formateado por línea
     * @param colores0 un color por línea (mismo orden)
     */
    public static void nota(GuiGraphics g, Font font, int mx, int my, List<String> lineas0,
                            List<Integer> colores0, int ancho, int alto) {
        // The current transform is copied now because a deferred note is drawn later, when the
        // stack no longer holds it. The copy is restored inside the deferred call.
        PoseStack.Pose ultima = g.pose().last();
        Matrix4f pose = new Matrix4f(ultima.pose());
        Matrix3f normal = new Matrix3f(ultima.normal());
        if (PantallaFina.diferirNota(() -> {
            g.pose().pushPose();
            g.pose().last().pose().set(pose);
            g.pose().last().normal().set(normal);
            try {
                notaDirecta(g, font, mx, my, lineas0, colores0, ancho, alto);
            } finally {
                g.pose().popPose();
            }
        })) return;
        notaDirecta(g, font, mx, my, lineas0, colores0, ancho, alto);
    }

    private static void notaDirecta(GuiGraphics g, Font font, int mx, int my, List<String> lineas0,
                                    List<Integer> colores0, int ancho, int alto) {
        float escala = TextoFino.nitida(g, 1.3f);
        // The box width is kept between 120 and 330 px and at least 32 px narrower than the
        // screen, minus 16 px of padding. For example, a width of 200 gives a text width of 152.
        int maxTexto = Math.max(120, Math.min(ancho - 32, 330)) - 16; // ancho máx de texto
        // Ajustar a palabras: ninguna frase se corta a media.
        List<String> lineas = new ArrayList<>();
        List<Integer> colores = new ArrayList<>();
        for (int i = 0; i < lineas0.size(); i++) {
            StringBuilder actual = new StringBuilder();
            // A single word wider than the limit is never split. It takes a line of its own.
            for (String palabra : lineas0.get(i).split(" ")) {
                String prueba = actual.length() == 0 ? palabra : actual + " " + palabra;
                if (actual.length() > 0 && font.width(prueba) * escala > maxTexto) {
                    lineas.add(actual.toString());
                    colores.add(colores0.get(i));
                    actual = new StringBuilder(palabra);
                } else actual = new StringBuilder(prueba);
            }
            lineas.add(actual.toString());
            colores.add(colores0.get(i));
        }
        // La caja se ajusta al texto: ancho = línea más larga (recortado al
        // máximo), alto = una interlínea por renglón.
        int w = 12;
        // Each line takes 14 px plus 10 px of padding, so three lines give a height of 52.
        int h = 10 + lineas.size() * 14;
        for (String l : lineas) w = Math.max(w, Math.min(maxTexto, Math.round(font.width(l) * escala)) + 16);
        // The box sits 14 px right of and below the cursor and is pulled back inside a 4 px
        // margin. If it is larger than the screen, the Math.max on line 467 wins and keeps the
        // top-left corner visible.
        int x = Math.min(mx + 14, ancho - w - 4);
        int y = Math.min(my + 14, alto - h - 4);
        x = Math.max(4, x); y = Math.max(4, y);
        // La nota se eleva en Z para quedar por encima del resto de la GUI.
        g.pose().pushPose();
        // Raising Z by 400 puts the note in front of items and other GUI elements drawn earlier.
        g.pose().translate(0f, 0f, 400f);
        try {
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF0A0C10); // contorno
            g.fill(x, y, x + w, y + h, 0xFF7A3D0C);                 // marco
            g.fillGradient(x + 2, y + 2, x + w - 2, y + h - 2, 0xFF1E2228, 0xFF12151A); // vidrio
            for (int i = 0; i < lineas.size(); i++)
                TextoFino.ajustado(g, font, lineas.get(i), x + 8, y + 7 + i * 14, w - 16,
                        colores.get(i), escala);
        } finally {
            g.pose().popPose();
        }
    }

    /**
     * Ranura de objeto para el contexto de {@link #enFino}: recibe coordenadas
     * de GUI normales y dibuja una ranura de 18 px al 200 %.
     */
    public static void ranura(GuiGraphics g, int x, int y) {
        // The caller is at 50 % scale, so coordinates are doubled. The -2 leaves room for the
        // border, and 36 px equals 18 px at 200 %.
        int fx = x * 2 - 2, fy = y * 2 - 2; // alineado al objeto a 200 %
        g.fill(fx, fy, fx + 36, fy + 36, 0xFF0A0C10);
        g.fill(fx + 2, fy + 2, fx + 36, fy + 36, 0xFF3C424C);  // realce claro abajo-der
        g.fill(fx + 2, fy + 2, fx + 34, fy + 34, 0xFF14171C);  // fondo de ranura
    }

    /** Los 36 objetos del inventario, a partir del origen del recuadro (filas de 18). */
    public static void ranurasInventario(GuiGraphics g, int x, int y) {
        for (int fila = 0; fila < 3; fila++)
            for (int col = 0; col < 9; col++)
                ranura(g, x + col * 18, y + fila * 18);
        // The hotbar starts at 58 px, which is three rows of 18 plus a 4 px gap.
        for (int col = 0; col < 9; col++) ranura(g, x + col * 18, y + 58); // barra rápida
    }
}
