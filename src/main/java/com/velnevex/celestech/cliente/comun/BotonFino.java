package com.velnevex.celestech.cliente.comun;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Botón de la interfaz de Celestech (cliente). Se pinta entero a DOBLE resolución y se encoge 0.5, así
 * los detalles quedan limpios; el texto conserva la escala pedida y el hover va por el COLOR del
 * contorno y el relleno.
 *
 * <p>Con un icono, el texto se corre a la derecha y el icono se dibuja a la izquierda con rectángulos.
 * {@code marcado} resalta el botón como si estuviera pulsado o encendido.
 */
public final class BotonFino extends AbstractButton {

    private static final int BORDE = 0xFF7A3D0C;           // contorno en reposo

    /** Dibujo del icono del botón, hecho con rectángulos (la fuente de Minecraft no trae estos glifos). */
    public enum Icono { NINGUNO, RADAR, CANCELAR, PLAY, STOP, REFRESCAR, EXPULSAR, AVISO, MAS, CHIP }

    private final Supplier<Component> texto;
    private final Runnable accion;
    private final Supplier<Boolean> marcado;
    private final Icono icono;
    private final float escalaTexto;

    public BotonFino(int x, int y, int ancho, int alto, Supplier<Component> texto, Icono icono,
                     float escalaTexto, Runnable accion, Supplier<Boolean> marcado) {
        // The base label stays empty; the text is taken from the supplier on every frame so it can
        // change without recreating the button.
        super(x, y, ancho, alto, Component.empty());
        this.texto = texto;
        this.icono = icono;
        this.escalaTexto = escalaTexto;
        this.accion = accion;
        this.marcado = marcado;
    }

    @Override
    public void onPress() { accion.run(); }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
        // A disabled button never shows hover, even when it is focused.
        boolean encima = active && (isHoveredOrFocused());
        DibujoGui.vaciar(g);
        boolean on = marcado.get();

        g.pose().pushPose();
        g.pose().translate(getX(), getY(), 0);
        // Todo se pinta DOS veces más grande y se encoge 0.5; la escala del texto se aplica aparte.
        g.pose().scale(0.5f, 0.5f, 1f);
        // Every coordinate below uses doubled pixels because of the 0.5 scale; 2 px here equals 1
        // on screen.
        int w = width * 2, h = height * 2;

        int borde = !active ? 0xFF4A3A2A       // deshabilitado: apagado
                : (encima || on) ? 0xFFFFC24D  // al ir el mouse O al estar marcado: amarillo
                : BORDE;
        g.fill(0, 0, w, h, borde);
        g.fillGradient(2, 2, w - 2, h - 2,     // relleno dentro del contorno de 2px
                !active ? 0xF0181410 : on ? 0xF0704420 : (encima ? 0xF0503418 : 0xF02A1C12),
                !active ? 0xF0100C0A : on ? 0xF04A2A10 : (encima ? 0xF0301E0C : 0xF0160F0A));
        // Brillo apenas arriba, más fuerte con el mouse encima o marcado.
        g.fill(3, 3, w - 3, 4, DibujoGui.alfa(0xFFFFFFFF, (encima || on) ? 70 : 28));

        int color = !active ? 0xFF6A5A4A : (encima || on) ? 0xFFFFFFFF : 0xFFFFC080;
        // Every icon colour is overridden by a single grey when the button is inactive.
        int colorIcono = !active ? 0xFF4A515B : switch (icono) {
                    case NINGUNO -> color;
                    case RADAR -> 0xFFFF9A3A;
                    case CANCELAR, STOP -> 0xFFFF6A5A;
                    case PLAY, MAS -> 0xFF8FE3A8;
                    case REFRESCAR -> 0xFFFFC24D;
                    case EXPULSAR, AVISO -> 0xFFFFD27A;
                    case CHIP -> 0xFFFF9A3A;
                };

        Font f = Minecraft.getInstance().font;
        Component t = texto.get();
        float anchoTexto = f.width(t) * escalaTexto;
        // 16 doubled pixels of space for the icon, shifting the centred text to the right by half
        // that amount.
        float ix = icono == Icono.NINGUNO ? 0 : 16;   // ancho del icono
        // With an icon and an empty label, the icon (drawn at x0-22) is placed so it falls roughly
        // in the centre.
        float x0 = (t.getString().isEmpty() && icono != Icono.NINGUNO)
                ? (w / 2f + 15.5f)
                : (w - anchoTexto + ix) / 2f;

        switch (icono) {
            case RADAR -> {                 // plato de radar con emisor de pulso
                // Every icon is placed relative to x0, the text start, so its position follows the
                // width of the label.
                int ox = Math.round(x0 - 6 - 16), oy = h / 2 - 8;             // a la izquierda del texto
                DibujoGui.lote(g, () -> {
                    for (int i = 0; i < 12; i++) {
                        // Parabolic drop: 9 px at both ends (i = 0) and 0 at the centre (i = 6),
                        // which forms the dish.
                        int caida = Math.round(9f * ((i - 6) / 6f) * ((i - 6) / 6f));
                        DibujoGui.rect(g, ox + i, oy + 4 + caida, ox + i + 2, oy + 6 + caida, colorIcono);
                    }
                    DibujoGui.rect(g, ox + 12, oy, ox + 14, oy + 10, colorIcono);          // mango
                    DibujoGui.rect(g, ox + 15, oy + 2, ox + 17, oy + 4, colorIcono);
                    DibujoGui.rect(g, ox + 18, oy - 1, ox + 20, oy + 1, DibujoGui.alfa(colorIcono, 160));
                });
            }
            case CANCELAR -> {              // aspa
                int ox = Math.round(x0 - 6 - 16), oy = h / 2 - 7;
                DibujoGui.lote(g, () -> {
                    for (int i = 0; i < 14; i++) {
                        DibujoGui.rect(g, ox + i, oy + i, ox + i + 3, oy + i + 2, colorIcono);
                        DibujoGui.rect(g, ox + 13 - i, oy + i, ox + 16 - i, oy + i + 2, colorIcono);
                    }
                });
            }
            case PLAY -> {                  // triángulo apuntando a la derecha
                int ox = Math.round(x0 - 6 - 16), oy = h / 2 - 7;
                DibujoGui.lote(g, () -> {
                    for (int c = 0; c < 12; c++) {
                        int mitad = Math.round((12 - c) * 7 / 12f);
                        DibujoGui.rect(g, ox + c, oy + 7 - mitad, ox + c + 1, oy + 7 + mitad, colorIcono);
                    }
                });
            }
            case STOP -> {                  // cuadrado
                int ox = Math.round(x0 - 6 - 16), oy = h / 2 - 6;
                DibujoGui.lote(g, () -> DibujoGui.rect(g, ox, oy, ox + 12, oy + 12, colorIcono));
            }
            case REFRESCAR -> {             // arco casi cerrado con punta de flecha
                int ox = Math.round(x0 - 6 - 10), oy = h / 2;
                DibujoGui.lote(g, () -> {
                    int pasos = 34;
                    for (int i = 0; i < pasos; i++) {
                        // Angles run from 30° in steps of 7.5°; 34 points reach 277.5°, leaving a
                        // gap so the arc stays open.
                        float a = (30f + 7.5f * i) * Mth.DEG_TO_RAD;
                        int px = Math.round(ox + 7 * Mth.cos(a)), py = Math.round(oy + 7 * Mth.sin(a));
                        DibujoGui.rect(g, px, py, px + 2, py + 2, colorIcono);
                    }
                    // Punta: triángulo en el último punto del arco, orientado hacia donde viaja.
                    float fin = 4.8432884f;   // ángulo del último punto del arco (277.5°)
                    float ex = ox + 7 * Mth.cos(fin) + 1, ey = oy + 7 * Mth.sin(fin) + 1;
                    // (tx, ty) is the tangent in the direction of travel and (nx, ny) its normal;
                    // the tip advances 7 px and the base is 9 px wide.
                    float tx = -Mth.sin(fin), ty = Mth.cos(fin);
                    float nx = -ty, ny = tx;
                    float[] punta = {ex + tx * 7, ey + ty * 7};
                    float[] b1 = {ex - tx + nx * 4.5f, ey - ty + ny * 4.5f};
                    float[] b2 = {ex - tx - nx * 4.5f, ey - ty - ny * 4.5f};
                    int x1 = (int) Math.floor(Math.min(punta[0], Math.min(b1[0], b2[0]))),
                        x2 = (int) Math.ceil(Math.max(punta[0], Math.max(b1[0], b2[0]))),
                        y1 = (int) Math.floor(Math.min(punta[1], Math.min(b1[1], b2[1]))),
                        y2 = (int) Math.ceil(Math.max(punta[1], Math.max(b1[1], b2[1])));
                    for (int y = y1; y < y2; y++)
                    for (int x = x1; x < x2; x++) {
                        float qx = x + 0.5f, qy = y + 0.5f;
                        // Edge signs: a pixel centre is inside or on the triangle when the three
                        // edge products do not have mixed signs, regardless of the winding of the
                        // vertices.
                        float d1 = (qx - b1[0]) * (punta[1] - b1[1]) - (punta[0] - b1[0]) * (qy - b1[1]);
                        float d2 = (qx - b2[0]) * (b1[1] - b2[1]) - (b1[0] - b2[0]) * (qy - b2[1]);
                        float d3 = (qx - punta[0]) * (b2[1] - punta[1]) - (b2[0] - punta[0]) * (qy - punta[1]);
                        boolean neg = d1 < 0 || d2 < 0 || d3 < 0, pos = d1 > 0 || d2 > 0 || d3 > 0;
                        if (!(neg && pos)) DibujoGui.rect(g, x, y, x + 1, y + 1, colorIcono);
                    }
                });
            }
            case EXPULSAR -> {              // expulsar: triángulo sobre una barra
                int ox = Math.round(x0 - 6 - 16), oy = h / 2 - 7;
                DibujoGui.lote(g, () -> {
                    for (int r = 0; r < 7; r++) {
                        DibujoGui.rect(g, ox + 6 - r, oy + r, ox + 7 + r, oy + r + 1, colorIcono); // la punta
                    }
                    DibujoGui.rect(g, ox, oy + 9, ox + 13, oy + 12, colorIcono); // la barra bajo ella
                });
            }
            case AVISO -> {                 // triángulo de advertencia: "algo pide atención"
                int ox = Math.round(x0 - 6 - 16), oy = h / 2 - 7;
                DibujoGui.lote(g, () -> {
                    for (int r = 0; r < 13; r++) {
                        int mitad = r / 2;
                        DibujoGui.rect(g, ox + 6 - mitad, oy + r, ox + 6 - mitad + 2, oy + r + 1, colorIcono);
                        DibujoGui.rect(g, ox + 7 + mitad - 1, oy + r, ox + 7 + mitad + 1, oy + r + 1, colorIcono);
                    }
                    DibujoGui.rect(g, ox, oy + 12, ox + 14, oy + 14, colorIcono);          // base
                    DibujoGui.rect(g, ox + 6, oy + 5, ox + 8, oy + 9, colorIcono);         // el !
                    DibujoGui.rect(g, ox + 6, oy + 10, ox + 8, oy + 12, colorIcono);
                });
            }
            case MAS -> {                   // cruz: agregar
                int ox = Math.round(x0 - 6 - 16), oy = h / 2 - 7;
                DibujoGui.lote(g, () -> {
                    DibujoGui.rect(g, ox + 5, oy, ox + 9, oy + 14, colorIcono);
                    DibujoGui.rect(g, ox, oy + 5, ox + 14, oy + 9, colorIcono);
                });
            }
            case CHIP -> {                  // microchip: cuerpo con patitas
                int ox = Math.round(x0 - 6 - 16), oy = h / 2 - 7;
                DibujoGui.lote(g, () -> {
                    DibujoGui.rect(g, ox + 3, oy + 3, ox + 13, oy + 13, colorIcono);   // cuerpo
                    DibujoGui.rect(g, ox + 5, oy + 5, ox + 11, oy + 11, 0xFF14171C);   // centro oscuro
                    for (int k = 0; k < 3; k++) {                                       // patitas a los lados
                        DibujoGui.rect(g, ox, oy + 4 + k * 3, ox + 3, oy + 5 + k * 3, colorIcono);
                        DibujoGui.rect(g, ox + 13, oy + 4 + k * 3, ox + 16, oy + 5 + k * 3, colorIcono);
                        DibujoGui.rect(g, ox + 4 + k * 3, oy, ox + 5 + k * 3, oy + 3, colorIcono);
                        DibujoGui.rect(g, ox + 4 + k * 3, oy + 13, ox + 5 + k * 3, oy + 16, colorIcono);
                    }
                });
            }
        }

        // Texto centrado en vertical y escalado con escalaTexto.
        g.pose().translate(x0, (h - 8f * escalaTexto) / 2f + 1, 0);
        g.pose().scale(escalaTexto, escalaTexto, 1f);
        g.drawString(f, t, 0, 0, color, false);
        g.pose().popPose();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput salida) {
        defaultButtonNarrationText(salida);
    }
}
