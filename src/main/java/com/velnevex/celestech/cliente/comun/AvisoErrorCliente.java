package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.red.AvisoErrorPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Cliente del {@link AvisoErrorPayload}: guarda el último error recibido y lo dibuja como una ventana
 * estilo alarma —borde rojo con franja de avisos, halo que pulsa, icono de advertencia y una sacudida
 * al llegar— en lo alto de la pantalla, por encima de lo demás. Se pinta tanto en el mundo como dentro
 * de una interfaz abierta.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class AvisoErrorCliente {

    private static final int ROJO = 0xFFFF5A4A;
    private static final int ROJO_OSCURO = 0xFF7A1C14;
    private static final int FONDO = 0xEE1E0907;
    private static final int TEXTO = 0xFFFFE9E4;
    /**
     * Open time; the fraction shown rises linearly over it before the cubic ease-out is applied.
     */
    private static final double ENTRA = 0.20;     // segundos para abrirse
    private static final double SALE = 0.40;      // segundos para cerrarse
    /**
     * The hold before closing is computed in dibujar as a literal 4.0 plus EXTRA_POR_LINEA per
     * extra line, so changing this value alone has no effect.
     */
    private static final double QUIETO = 3.8;
    /**
     * Each wrapped line beyond the first adds this to the hold; with the 5-line cap that is at
     * most 2.8 extra seconds.
     */
    private static final double EXTRA_POR_LINEA = 0.7;
    private static final int ANCHO_MAX = 260;     // tope del texto (en píxeles de interfaz)

    /**
     * Null means no notice is active; dibujar clears it once the timeline ends, which is what
     * stops further drawing.
     */
    private static Component texto;
    private static long inicioNs;
    private static int veces;

    private AvisoErrorCliente() {}

    /** Guarda el error recibido para mostrarlo (si es igual a uno muy reciente, sube el contador). */
    public static void recibir(AvisoErrorPayload p) {
        long ahora = System.nanoTime();
        // Un error igual muy seguido → subimos el contador;
        // en cualquier caso la ventana se reinicia desde el principio.
        boolean repetido = texto != null && texto.equals(p.texto())
                && (ahora - inicioNs) / 1e9 < 4.0;
        // An identical text arriving less than 4 seconds after the previous start counts as a
        // repeat; anything else resets the count to 1.
        veces = repetido ? veces + 1 : 1;
        texto = p.texto();
        // Restarting the clock replays the slide-in and shake even for repeats.
        inicioNs = ahora;
    }

    @SubscribeEvent
    static void enPantalla(ScreenEvent.Render.Post e) {
        dibujar(e.getGuiGraphics());
    }

    @SubscribeEvent
    static void enMundo(RenderGuiEvent.Post e) {
        // Only with no screen open; with a screen open ScreenEvent.Render.Post draws it, so this
        // check keeps it from being drawn twice in one frame.
        if (Minecraft.getInstance().screen == null) dibujar(e.getGuiGraphics()); // dentro de una interfaz lo pinta el evento anterior
    }

    private static void dibujar(GuiGraphics g) {
        if (texto == null) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        double t = (System.nanoTime() - inicioNs) / 1e9;

        // 3 divided by the GUI scale, clamped to 1..2: scale 1 gives 2, scale 2 gives 1.5, scale 3
        // or higher gives 1.
        float k = Mth.clamp(3f / (float) mc.getWindow().getGuiScale(), 1f, 2f); // agranda la ventana con escalas de interfaz pequeñas
        // Wrap width in unscaled pixels: at least 80, at most 260, leaving 90 for the icon and
        // margins.
        int anchoMax = Math.max(80, Math.min(ANCHO_MAX, Math.round(g.guiWidth() / k) - 90));
        List<FormattedCharSequence> lineas = font.split(texto, anchoMax);
        // Anything past the fifth line is dropped and not drawn.
        if (lineas.size() > 5) lineas = lineas.subList(0, 5);

        // Línea de tiempo: entra → aguanta (con latido) → sale.
        double total = 4.0 + EXTRA_POR_LINEA * (lineas.size() - 1) + SALE;
        // Past the end the notice clears itself here, so a stale text is never kept alive by
        // rendering.
        if (t >= total) { texto = null; return; }
        double mostrado;
        if (t < ENTRA) mostrado = t / ENTRA;
        else if (t > total - SALE) mostrado = (total - t) / SALE;
        else mostrado = 1.0;
        // The cubic ease-out maps 0.5 to 0.875, so the slide slows as it reaches its position.
        mostrado = 1.0 - Math.pow(1.0 - Mth.clamp(mostrado, 0, 1), 3); // ease-out al deslizar
        // The shake decays linearly to zero at 0.45 s, starting at an amplitude of 3 px.
        double temblor = t < 0.45 ? Math.sin(t * 70) * 3.0 * (1.0 - t / 0.45) : 0; // sacudida al llegar
        float latido = 0.5f + 0.5f * (float) Math.sin(t * 7);   // pulso 0..1
        float brillo = t < 0.9 ? 1f : 0.6f + 0.4f * latido; // pasado el primer instante el halo late

        int ancho = 0;
        for (FormattedCharSequence l : lineas) ancho = Math.max(ancho, font.width(l));
        String titulo = Component.translatable("aviso.celestech.error.titulo").getString()
                + (veces > 1 ? "  x" + veces : "");
        ancho = Math.max(ancho, font.width(titulo));
        int iconos = 34;  // ancho del bloque del icono + margen
        int margen = 10;
        int w = iconos + ancho + margen * 2;
        // 24 px for the title block, 10 per line and 6 of padding, with a floor of 36 so the
        // warning icon fits.
        int h = Math.max(36, 24 + lineas.size() * 10 + 6);
        int x0 = (g.guiWidth() - w) / 2 + (int) Math.round(temblor); // centrado, con la sacudida de entrada
        // With mostrado at 0, y0 equals -h and the box sits fully above the screen; at 1 it rests
        // 8 px below the top.
        int y0 = (int) Math.round(-h + (h + 8) * mostrado);          // baja desde fuera del borde superior

        g.pose().pushPose();
        // Translating, scaling and translating back keeps the box centred horizontally when k is
        // greater than 1.
        g.pose().translate(g.guiWidth() / 2f, 0, 900);   // z alta para quedar por encima del resto;
        g.pose().scale(k, k, 1f);                        // escala respecto al centro horizontal
        g.pose().translate(-g.guiWidth() / 2f, 0, 0);
        // Halo pulsante detrás (un marco más grande y apagado que late).
        g.fill(x0 - 2, y0 - 2, x0 + w + 2, y0 + h + 2, alfa(ROJO, 0.18f * brillo));
        // Cuerpo + borde rojo luminoso.
        g.fill(x0, y0, x0 + w, y0 + h, FONDO);
        marco(g, x0, y0, w, h, 2, alfa(ROJO, brillo));
        // Franjas de aviso arriba y abajo (rojo oscuro / casi negro, como una cinta de peligro).
        franja(g, x0 + 2, y0 + 2, w - 4);
        franja(g, x0 + 2, y0 + h - 5, w - 4);
        // Icono de aviso a la izquierda, sobre una placa oscura.
        int cx = x0 + 18, cy = y0 + h / 2;
        g.fill(x0 + 4, y0 + 7, x0 + iconos - 2, y0 + h - 7, alfa(ROJO_OSCURO, 0.55f));
        triangulo(g, cx, cy - 10, 20, alfa(ROJO, 0.7f + 0.3f * latido));
        g.drawString(font, "!", cx - font.width("!") / 2, cy - 2, 0xFF1E0907, false);
        // Título y texto a la derecha.
        int tx = x0 + iconos + margen - 2;
        g.drawString(font, titulo, tx, y0 + 9, ROJO, false);
        int y = y0 + 21;
        for (FormattedCharSequence l : lineas) {
            g.drawString(font, l, tx, y, TEXTO, false);
            y += 10;
        }
        g.pose().popPose();
    }

    private static void marco(GuiGraphics g, int x, int y, int w, int h, int grosor, int color) {
        g.fill(x, y, x + w, y + grosor, color);
        g.fill(x, y + h - grosor, x + w, y + h, color);
        g.fill(x, y, x + grosor, y + h, color);
        g.fill(x + w - grosor, y, x + w, y + h, color);
    }

    /** Tira de cuadritos alternos rojo oscuro / casi negro (cinta de aviso). */
    private static void franja(GuiGraphics g, int x, int y, int w) {
        // Blocks are 4 px wide and the last one is clipped to w, so a width that is not a multiple
        // of 4 does not overflow.
        for (int i = 0; i * 4 < w; i++)
            g.fill(x + i * 4, y, Math.min(x + w, x + i * 4 + 4), y + 3,
                    (i % 2 == 0) ? ROJO_OSCURO : 0xFF160604);
    }

    /** Triángulo relleno con la punta arriba, de alto {@code alto}. */
    private static void triangulo(GuiGraphics g, int cx, int yPunta, int alto, int color) {
        for (int r = 0; r < alto; r++) {
            // Integer half-width growing about 0.7 px per row; for a height of 20 the last row is
            // 14 on each side plus the centre column.
            int medio = (r * 7 / 10) + 1;          // se ensancha hacia abajo
            g.fill(cx - medio, yPunta + r, cx + medio + 1, yPunta + r + 1, color);
        }
    }

    /** Pone un alfa (0..1) a un color RGB. */
    private static int alfa(int rgb, float a) {
        int A = Mth.clamp(Math.round(a * 255f), 0, 255);
        // The alpha passed in replaces the colour's own; only the low 24 bits of rgb are kept.
        return (A << 24) | (rgb & 0xFFFFFF);
    }
}
