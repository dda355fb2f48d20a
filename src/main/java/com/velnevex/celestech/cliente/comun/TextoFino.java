package com.velnevex.celestech.cliente.comun;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Texto de GUI a escalas que caen en un número entero de píxeles del framebuffer.
 *
 * <p>Con {@link #libre} o fuera de ventana ({@link DibujoGui#fueraDeVentana}) la escala
 * se usa tal cual.
 */
public final class TextoFino {
    /** Si está activo, la escala no se ajusta. */
    public static boolean libre;

    private TextoFino() {
    }

    /**
     * Píxeles del framebuffer por unidad de la pose actual; 0 si {@link #libre} o fuera
     * de ventana.
     */
    private static float unidad(GuiGraphics graficos) {
        if (libre || DibujoGui.fueraDeVentana()) {
            return 0f;
        }
        // Uses only the X scale of the pose, so it assumes uniform scale and no rotation.
        return Math.abs(graficos.pose().last().pose().m00())
                * (float) Minecraft.getInstance().getWindow().getGuiScale();
    }

    /**
     * Escala redondeada a un número entero de píxeles por unidad de texto (mínimo 2).
     * Si redondear agranda más de un 20 %, se redondea hacia abajo. Por debajo de
     * 1,5 píxeles, o sin referencia, la escala no cambia.
     */
    public static float nitida(GuiGraphics graficos, float escala) {
        float unidad = unidad(graficos);
        // A unit of 0 (free mode, or outside the window) falls through here and leaves the scale
        // unchanged.
        if (unidad < 0.01f) {
            return escala;
        }
        float escalaPx = escala * unidad;
        if (escalaPx < 1.5f) {
            return escala;
        }
        // Example: unit 2, scale 1.3 gives 2.6 px, which rounds to 3 and returns 1.5. At 2.4 px
        // the result would be 2, because the minimum is 2 px.
        float redondeo = Math.max(2f, Math.round(escalaPx));
        // Example: 3.5 px rounds to 4, which is about 14% larger and is kept. At 2.45 px rounding
        // to 2 only shrinks, so this check does not apply.
        if (redondeo > escalaPx * 1.2f && (float) Math.floor(escalaPx) >= 2f) {
            redondeo = (float) Math.floor(escalaPx);
        }
        // Converts back to pose units; unit is above 0.01 here, so the division is safe.
        return redondeo / unidad;
    }

    /** Dibuja con la escala ajustada por {@link #nitida}. */
    public static void dibujar(GuiGraphics graficos, Font font, String texto,
                               float x, float y, int color, float escala) {
        dibujarExacto(graficos, font, texto, x, y, color, nitida(graficos, escala));
    }

    /** Dibuja con la escala tal cual. */
    private static void dibujarExacto(GuiGraphics graficos, Font font, String texto,
                                      float x, float y, int color, float escala) {
        graficos.pose().pushPose();
        graficos.pose().translate(x, y, 0);
        graficos.pose().scale(escala, escala, 1F);
        graficos.drawString(font, texto, 0, 0, color, false);
        graficos.pose().popPose();
    }

    /** Centrado sobre {@code cx}. */
    public static void centrado(GuiGraphics graficos, Font font, String texto,
                                float cx, float y, int color, float escala) {
        float escalaFinal = nitida(graficos, escala);
        dibujarExacto(graficos, font, texto,
                cx - font.width(texto) * escalaFinal / 2f, y, color, escalaFinal);
    }

    /** Alineado a la derecha, terminando en {@code xDerecha}. */
    public static void derecha(GuiGraphics graficos, Font font, String texto,
                               float xDerecha, float y, int color, float escala) {
        float escalaFinal = nitida(graficos, escala);
        dibujarExacto(graficos, font, texto,
                xDerecha - font.width(texto) * escalaFinal, y, color, escalaFinal);
    }

    /** Ancho que ocupa el texto con la escala que cabe en {@code ancho}. */
    public static float anchoAjustado(GuiGraphics graficos, Font font, String texto, float ancho,
                                      float escala) {
        int ancha = font.width(texto);
        return ancha * escalaQueCabe(graficos, ancha, ancho, escala);
    }

    /**
     * Escala nítida que no pasa de {@code ancho}. Si la nítida se pasa, prueba un píxel
     * menos; si tampoco vale, usa la escala exacta que cabe.
     */
    private static float escalaQueCabe(GuiGraphics graficos, float ancha, float ancho,
                                       float escala) {
        // If the text already overflows at the requested scale, the target is the exact fitting
        // scale ancho/ancha. With ancha 0 and ancho 0 this is 0/0.
        float objetivo = ancha * escala > ancho ? ancho / ancha : escala;
        float escalaFinal = nitida(graficos, objetivo);
        float unidad = unidad(graficos);
        if (ancha * escalaFinal > ancho) {
            // Tries one pixel below the rounded size, converted back to pose units.
            float abajo = unidad > 0.01f ? (Math.round(escalaFinal * unidad) - 1) / unidad : objetivo;
            // Falls back to the exact fitting scale when there is no unit, when one pixel less
            // drops under 2 px, or when it still does not fit; that scale is not aligned to
            // pixels.
            escalaFinal = (unidad <= 0.01f || abajo * unidad < 2f
                    || ancha * abajo > ancho) ? objetivo : abajo;
        }
        return escalaFinal;
    }

    /** {@link #dibujar} limitado al ancho disponible. */
    public static void ajustado(GuiGraphics graficos, Font font, String texto,
                                float x, float y, float ancho, int color, float escala) {
        dibujarExacto(graficos, font, texto, x, y, color,
                escalaQueCabe(graficos, font.width(texto), ancho, escala));
    }

    /** {@link #centrado} limitado al ancho disponible. */
    public static void centradoAjustado(GuiGraphics graficos, Font font, String texto, float cx,
                                        float y, float ancho, int color, float escala) {
        float escalaFinal = escalaQueCabe(graficos, font.width(texto), ancho, escala);
        dibujarExacto(graficos, font, texto,
                cx - font.width(texto) * escalaFinal / 2f, y, color, escalaFinal);
    }

    /** {@link #derecha} limitado al ancho disponible. */
    public static void derechaAjustado(GuiGraphics graficos, Font font, String texto,
                                       float xDerecha, float y, float ancho, int color,
                                       float escala) {
        float escalaFinal = escalaQueCabe(graficos, font.width(texto), ancho, escala);
        dibujarExacto(graficos, font, texto,
                xDerecha - font.width(texto) * escalaFinal, y, color, escalaFinal);
    }

    /** Con sombra negra desplazada un píxel GUI. */
    public static void conSombra(GuiGraphics graficos, Font font, String texto,
                                 float x, float y, int color, float escala) {
        float escalaFinal = nitida(graficos, escala);
        // The shadow offset is one GUI unit regardless of scale, unlike centradoAjustadoSombra,
        // which offsets by escalaFinal.
        dibujarExacto(graficos, font, texto, x + 1, y + 1, 0xFF000000, escalaFinal);
        dibujarExacto(graficos, font, texto, x, y, color, escalaFinal);
    }

    /**
     * Centrado en {@code cx, cy}, limitado al ancho, con sombra desplazada una unidad de
     * texto.
     */
    public static void centradoAjustadoSombra(GuiGraphics graficos, Font font, String texto, float cx,
                                              float cy, float ancho, int color, int colorSombra,
                                              float escala) {
        int ancha = font.width(texto);
        float escalaFinal = escalaQueCabe(graficos, ancha, ancho, escala);
        float x = cx - ancha * escalaFinal / 2f;
        // Moves up by 3.5 text units, about half the line height, so cy is the vertical centre.
        float y = cy - 3.5f * escalaFinal;
        dibujarExacto(graficos, font, texto, x + escalaFinal, y + escalaFinal, colorSombra, escalaFinal);
        dibujarExacto(graficos, font, texto, x, y, color, escalaFinal);
    }

    /**
     * Como {@link #centradoAjustadoSombra} pero con un {@link Component}, para conservar
     * su formato; la sombra se desplaza un píxel GUI.
     */
    public static void centradoAjustadoConSombra(GuiGraphics graficos, Font font, Component comp, float cx,
                                                 float cy, float ancho, int color, int colorSombra,
                                                 float escala) {
        int ancha = font.width(comp);
        float escalaFinal = escalaQueCabe(graficos, ancha, ancho, escala);
        float x = cx - ancha * escalaFinal / 2f;
        float y = cy - 3.5f * escalaFinal;
        dibujarExactoComp(graficos, font, comp, x + 1, y + 1, colorSombra, escalaFinal);
        dibujarExactoComp(graficos, font, comp, x, y, color, escalaFinal);
    }

    /**
     * Centrado en {@code cx, cy}, limitado al ancho, con contorno de un píxel GUI en
     * {@code colorContorno}.
     */
    public static void centradoAjustadoContorno(GuiGraphics graficos, Font font, String texto, float cx,
                                                float cy, float ancho, int color, int colorContorno,
                                                float escala) {
        int ancha = font.width(texto);
        float escalaFinal = escalaQueCabe(graficos, ancha, ancho, escala);
        float x = cx - ancha * escalaFinal / 2f;
        float y = cy - 3.5f * escalaFinal;
        // Four side offsets at one GUI unit, drawn before the main text so the text ends up on
        // top.
        dibujarExacto(graficos, font, texto, x - 1, y, colorContorno, escalaFinal);
        dibujarExacto(graficos, font, texto, x + 1, y, colorContorno, escalaFinal);
        dibujarExacto(graficos, font, texto, x, y - 1, colorContorno, escalaFinal);
        dibujarExacto(graficos, font, texto, x, y + 1, colorContorno, escalaFinal);
        // Una pasada más abajo a la derecha, que engrosa el contorno por ese lado.
        dibujarExacto(graficos, font, texto, x + 1, y + 1.5f, colorContorno, escalaFinal);
        dibujarExacto(graficos, font, texto, x, y, color, escalaFinal);
    }

    /** Equivalente de {@link #dibujarExacto} para componentes. */
    private static void dibujarExactoComp(GuiGraphics graficos, Font font, Component texto,
                                      float x, float y, int color, float escala) {
        graficos.pose().pushPose();
        graficos.pose().translate(x, y, 0);
        graficos.pose().scale(escala, escala, 1F);
        graficos.drawString(font, texto, 0, 0, color, false);
        graficos.pose().popPose();
    }
}
