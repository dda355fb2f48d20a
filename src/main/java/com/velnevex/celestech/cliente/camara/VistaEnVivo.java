package com.velnevex.celestech.cliente.camara;

import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cliente.comun.DibujoGui;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Vista de la cámara en espera: fondo con ruido, silueta de cámara o aviso, y el botón INICIAR
 * (o el rótulo de cámara en uso).
 */
public final class VistaEnVivo {

    /**
     * Ancho y alto del botón INICIAR.
     */
    private static final int BOTON_ANCHO = 112;
    private static final int BOTON_ALTO = 16;

    private VistaEnVivo() {
    }

    /**
     * Dibuja la vista en espera sobre el rectángulo {@code [x0,y0]–[x1,y1]}.
     *
     * @param ocupada si la cámara está en uso: se muestra el rótulo en lugar del botón.
     */
    public static void dibujar(GuiGraphics g, Optica o, int x0, int y0, int x1, int y1,
                               float pt, float t, boolean encima, boolean ocupada,
                               @Nullable Component avisoTitulo, @Nullable Component avisoTexto) {
        dibujar(g, o, x0, y0, x1, y1, pt, t, encima, ocupada, avisoTitulo, avisoTexto, false);
    }

    /**
     * Ídem con {@code error}: el aviso se dibuja en rojo y parpadea más rápido.
     */
    public static void dibujar(GuiGraphics g, Optica o, int x0, int y0, int x1, int y1,
                               float pt, float t, boolean encima, boolean ocupada,
                               @Nullable Component avisoTitulo, @Nullable Component avisoTexto,
                               boolean error) {
        // With no level loaded nothing is drawn, and the optics are not advanced either.
        if (Minecraft.getInstance().level == null) return;
        o.avanzar(pt);
        Font font = Minecraft.getInstance().font;
        float w = x1 - x0;
        float h = y1 - y0;
        float cx = w / 2f;
        float p = Pincel.px();
        int c = o.color();
        int gris = 0xFF8A919C;

        // The scissor takes absolute coordinates. The translate below then makes all drawing
        // relative to (x0, y0).
        DibujoGui.recortar(g, x0, y0, x1, y1);
        g.pose().pushPose();
        g.pose().translate(x0, y0, 0f);

        Pincel.rectV(g, 0, 0, w, h, 0xFF0D1014, 0xFF06080A);
        // Scanlines every 2 GUI units, each one physical pixel thick.
        for (float y = 0; y < h; y += 2f) {
            Pincel.rect(g, 0, y, w, y + p, 0x10000000);
        }
        // Seeding from t keeps the noise identical while (long)(t·12) is unchanged. The pattern
        // therefore jumps 12 times per unit of t instead of flickering every frame.
        RandomSource r = RandomSource.create((long) (t * 12f));
        for (int i = 0; i < 40; i++) {
            float x = r.nextFloat() * w;
            float y = r.nextFloat() * h;
            Pincel.rect(g, x, y, x + p * 2f, y + p * 2f, Pincel.alfa(0xFFFFFF, 0.03f + 0.05f * r.nextFloat()));
        }
        Pincel.escuadras(g, 4f, 4f, w - 4f, h - 4f, 7f, p * 2f, Pincel.alfa(c, 0.55f));
        g.drawString(font, "CAM-01", 9, 18, gris, false);
        Component espera = Component.translatable("gui.celestech.camara.standby");
        float ex = w - 9f - font.width(espera);
        // The dot toggles whenever (int)(t·1.2) changes parity, i.e. every 1/1.2 ≈ 0.83 units of
        // t.
        if ((int) (t * 1.2f) % 2 == 0) {
            Pincel.disco(g, ex - 6f, 21.5f, 2.2f, 0xFFFFB347, 0x40FFB347);
        }
        g.drawString(font, espera, (int) ex, 18, 0xFFFFB347, false);

        // Layout anchor. The button sits at cy + 42, i.e. h/2 + 22, with half-width 56 and height
        // 16. enBoton repeats these numbers, so both must change together.
        float cy = h / 2f - 20f;
        if (avisoTitulo != null) {
            aviso(g, font, 8f, 34f, w - 8f, cy + 36f, avisoTitulo, avisoTexto, t, error);
        } else {
            float pulso = 0.55f + 0.2f * Mth.sin(t * 2.2f);
            Pincel.disco(g, cx, cy, 24f, Pincel.alfa(c, 0.08f * pulso), Pincel.alfa(c, 0f));
            icono(g, cx, cy, c, p);
            // Tipo de óptica bajo la silueta.
            HudCamara.texto(g, font, o.nombreCorto().getString(), cx, cy + 17f, c, false);
            HudCamara.texto(g, font, Component.translatable("gui.celestech.camara.en_espera").getString(),
                    cx, cy + 28f, gris, false);
        }

        float by = cy + 42f;
        if (ocupada) {
            Component uso = Component.translatable("gui.celestech.camara.en_uso");
            Pincel.rect(g, cx - 56f, by, cx + 56f, by + BOTON_ALTO, 0x40FFB347);
            HudCamara.texto(g, font, uso.getString(), cx, by + 4f, 0xFFFFD27A, false);
        } else {
            boton(g, font, cx, by, encima, c, t);
        }

        // Lectura al pie: acimut AZ y altura ALT de la dirección de la óptica.
        Vec3 dir = o.direccion();
        // %03.0f zero-pads the azimuth (7.4 → "007"). %+03.0f forces a sign on the altitude (5 →
        // "+05"). Locale.ROOT keeps the digits the same in every locale.
        String lect = String.format(Locale.ROOT, "AZ %03.0f\u00b0   ALT %+03.0f\u00b0",
                Cielo.acimut(dir), Cielo.altura(dir));
        HudCamara.texto(g, font, lect, cx, h - 14f, Pincel.alfa(c, 0.8f), false);

        g.pose().popPose();
        // The flush must happen while the scissor is still set; otherwise the buffered quads would
        // be drawn unclipped after soltarRecorte.
        g.flush();
        DibujoGui.soltarRecorte(g);
    }

    /**
     * Si un clic en ({@code x}, {@code y}) cae sobre el botón INICIAR, en coordenadas relativas
     * a un área de {@code ancho}×{@code alto} (las del rectángulo que se entrega al dibujar).
     */
    public static boolean enBoton(double x, double y, int ancho, int alto) {
        float cx = ancho / 2f;
        // Same formula as dibujar. Example: alto 200 puts the button at y 122–138, and ancho 300
        // at x 94–206.
        float by = alto / 2f - 20f + 42f;
        return x >= cx - 56f && x <= cx + 56f && y >= by && y <= by + BOTON_ALTO;
    }

    /**
     * Recuadro de aviso con barra dentada arriba, triángulo de aviso, título y texto ajustado al ancho.
     * En error, color rojo y latido más rápido.
     */
    private static void aviso(GuiGraphics g, Font font, float x0, float y0, float x1, float y1,
                              Component titulo, @Nullable Component texto, float t, boolean error) {
        int ambar = error ? 0xFFFF5A4A : 0xFFFFB347;
        float px = Pincel.px();
        Pincel.rect(g, x0, y0, x1, y1, error ? 0x30FF3A2A : 0x16FFB347);
        Pincel.rect(g, x0, y0, x0 + px * 2f, y1, ambar);
        // The teeth are clipped to a 3-unit strip at the top edge. ceil(x0) stops the first tooth,
        // which starts 6 units left of x0, from spilling past the box.
        DibujoGui.recortar(g, (int) Math.ceil(x0), (int) y0, (int) x1, (int) y0 + 3);
        for (float x = x0 - 6f; x < x1; x += 6f) {
            // Each tooth is a slanted parallelogram 3 units wide, repeated every 6 units.
            Pincel.quad(g, x, y0 + 3f, ambar, x + 3f, y0 + 3f, ambar, x + 6f, y0, ambar, x + 3f, y0, ambar);
        }
        DibujoGui.soltarRecorte(g);

        // Icono: triángulo de aviso con signo de exclamación.
        float late = error ? 0.55f + 0.45f * Mth.sin(t * 7f) : 0.75f + 0.25f * Mth.sin(t * 4f);
        float tx = x0 + 12f;
        float ty = y0 + 9f;
        int col = Pincel.alfa(ambar, late);
        // A triangle drawn as a quad by repeating the first vertex.
        Pincel.quad(g, tx, ty, col, tx - 6f, ty + 10f, col, tx + 6f, ty + 10f, col, tx, ty, col);
        Pincel.rect(g, tx - 0.6f, ty + 3.2f, tx + 0.6f, ty + 7f, 0xFF14100C);
        Pincel.rect(g, tx - 0.6f, ty + 8f, tx + 0.6f, ty + 9.2f, 0xFF14100C);

        g.drawString(font, titulo, (int) (x0 + 22f), (int) y0 + 10, ambar, false);
        if (texto != null) {
            int y = (int) y0 + 23;
            for (FormattedCharSequence linea : font.split(texto, (int) (x1 - x0 - 10f))) {
                // Wrapping stops before a 9-unit line would cross y1. The line pitch is 10.
                if (y + 9 > y1) break;
                g.drawString(font, linea, (int) x0 + 6, y, 0xFFD8DCE2, false);
                y += 10;
            }
        }
    }

    /**
     * Silueta de cámara al color de la óptica: cuerpo, objetivo, lente y pie.
     */
    private static void icono(GuiGraphics g, float cx, float cy, int c, float p) {
        float g2 = p * 2f;
        int col = Pincel.alfa(c, 0.95f);
        // cuerpo
        Pincel.linea(g, cx - 12f, cy - 6f, cx + 8f, cy - 6f, g2, col);
        Pincel.linea(g, cx + 8f, cy - 6f, cx + 8f, cy + 5f, g2, col);
        Pincel.linea(g, cx + 8f, cy + 5f, cx - 12f, cy + 5f, g2, col);
        Pincel.linea(g, cx - 12f, cy + 5f, cx - 12f, cy - 6f, g2, col);
        // objetivo a la izquierda
        Pincel.linea(g, cx - 12f, cy - 6f, cx - 17f, cy - 8.5f, g2, col);
        Pincel.linea(g, cx - 12f, cy + 5f, cx - 17f, cy + 7.5f, g2, col);
        Pincel.linea(g, cx - 17f, cy - 8.5f, cx - 17f, cy + 7.5f, g2, col);
        // lente
        Pincel.arco(g, cx - 3f, cy - 0.5f, 3.4f, 0f, Mth.TWO_PI, g2, col);
        Pincel.disco(g, cx - 3f, cy - 0.5f, 1.4f, Pincel.alfa(c, 0.6f), Pincel.alfa(c, 0.2f));
        // pie
        Pincel.linea(g, cx + 2f, cy + 5f, cx + 2f, cy + 10f, g2, col);
        Pincel.linea(g, cx - 3f, cy + 10f, cx + 7f, cy + 10f, g2, col);
    }

    /**
     * Botón INICIAR: relleno al pasar el cursor; si no, fondo pulsante con escuadras.
     */
    private static void boton(GuiGraphics g, Font font, float cx, float by, boolean encima, int c, float t) {
        float x0 = cx - 56f;
        float x1 = cx + 56f;
        float p = Pincel.px();
        if (encima) {
            Pincel.rect(g, x0, by, x1, by + BOTON_ALTO, Pincel.alfa(c, 0.9f));
        } else {
            Pincel.rect(g, x0, by, x1, by + BOTON_ALTO, Pincel.alfa(c, 0.08f + 0.04f * Mth.sin(t * 3f)));
            Pincel.escuadras(g, x0, by, x1, by + BOTON_ALTO, 4f, p * 2f, Pincel.alfa(c, 0.9f));
        }
        Component txt = Component.translatable("gui.celestech.camara.iniciar");
        int color = encima ? 0xFF14100C : c;
        // Centres the play icon (6 wide), a 3-unit gap and the text as one block of width
        // font.width + 9.
        float tx = cx - (font.width(txt) + 9) / 2f;
        // Play triangle, closed by repeating its first vertex.
        Pincel.quad(g, tx, by + 4f, color, tx, by + 12f, color, tx + 6f, by + 8f, color, tx, by + 4f, color);
        g.drawString(font, txt, (int) (tx + 9f), (int) by + 4, color, false);
    }
}
