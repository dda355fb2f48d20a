package com.velnevex.celestech.cliente.ensamblador;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.guia.VistaPlano;
import com.velnevex.celestech.cliente.visor.HudHolo;
import com.velnevex.celestech.ensamblador.Biblioteca;
import com.velnevex.celestech.ensamblador.Colocacion;
import com.velnevex.celestech.ensamblador.PaqueteEstructura;
import com.velnevex.celestech.guia.CategoriaPlano;
import com.velnevex.celestech.guia.Plano;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Guía contextual del Ensamblador, en holograma: cuando hay una pieza elegida
 * o una instalada apuntada, un panel flotante muestra la pieza, su estado y
 * qué hacer con cada tecla.
 *
 * <p>Los mensajes de la barra de acción del ensamblador (colocado, no cabe,
 * demasiado lejos…) salen aquí: se interceptan por su prefijo
 * {@code mensaje.celestech.ensamblador.} y se clasifican por la clave:
 * «.recogida» es buena noticia. No aparecen en la barra de acción.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class PanelColocacion {

    private static final ResourceLocation CAPA = CelesTech.id("ensamblador_panel");

    private static final int ANCHO = 300;
    private static final int CORTE = 14;
    private static final int MARGEN = 14;
    /** Holgura entre el panel y el borde de la PANTALLA. */
    private static final int MARGEN_PANTALLA = 16;

    // Paleta
    private static final int BLANCO = 0xFFFF_FFFF;
    private static final int VERDE = 0xFF8F_E3A8;
    private static final int ROJO = 0xFFFF_6A5A;
    private static final int OSCURO = 0xFF0B_0908;
    private static final long DURACION_AVISO = 3500;
    private static final long ENTRADA = 240;
    private static final String[] ROMANOS = {"", "I", "II", "III", "IV", "V"};

    /** El último mensaje del ensamblador, y cuándo saltó. */
    @Nullable
    private static Component aviso;

    private static boolean avisoBueno;
    private static long avisoDesde = -100_000;

    private static boolean visible;
    private static long apareceDesde;
    private static long ultimoDibujo;

    /** Ángulo mostrado de la vista, que sigue al giro suavizado. */
    private static float giroMostrado = Float.NaN;

    // Lo último visto de la vista previa, para resaltar el giro o la altura
    // justo cambiados.
    private static int giroAntes = -1;
    private static long giroCambio = -100_000;
    private static long alturaCambio = -100_000;
    private static int alturaAntes = Integer.MIN_VALUE;

    // Geometría del panel (px de GUI, fuera del escalado)
    private static final int Y_NOMBRE = 24;
    private static final int Y_CHIP = 46;
    private static final int Y_VISTA = 66;
    private static final int ALTO_VISTA = 104;
    private static final int ALTO_ESTADO = 22;
    private static final int ALTO_TECLA = 16;
    private static final int PASO_TECLA = 21;
    private static final float ESC_PARRAFO = 1.15F;

    private PanelColocacion() {}

    // ------------------------------------------------------------------------
    // Aviso y capa
    // ------------------------------------------------------------------------

    /** Pone el aviso que muestra el panel. */
    public static void avisar(Component texto, boolean bueno) {
        aviso = texto;
        avisoBueno = bueno;
        avisoDesde = Util.getMillis();
    }

    @SubscribeEvent
    static void capas(RegisterGuiLayersEvent e) {
        // Por encima de todas las demás capas.
        e.registerAboveAll(CAPA, PanelColocacion::dibujar);
    }

    /** Los mensajes del ensamblador en la barra de acción salen en el panel. */
    @SubscribeEvent
    static void mensaje(ClientChatReceivedEvent.System e) {
        // Solo los mensajes de la barra de acción.
        if (!e.isOverlay()) {
            return;
        }
        Component m = e.getMessage();
        if (m.getContents() instanceof TranslatableContents t
                && t.getKey().startsWith("mensaje.celestech.ensamblador.")) {
            // Cancelled so it does not show twice, in the action bar and in the panel.
            e.setCanceled(true);
            // Only keys ending in ".recogida" count as good news; any other key from the assembler
            // shows in red.
            avisar(m, t.getKey().endsWith(".recogida"));
        }
    }

    // ------------------------------------------------------------------------
    // Contenido
    // ------------------------------------------------------------------------

    private enum Modo { COLOCAR, RECOGER, MENSAJE }

    /** Una tecla (o combinación) con su acción, para la leyenda de la base. */
    private record Teclas(List<String> teclas, boolean juntas, String accion) {}

    private static final class Contenido {
        Modo modo = Modo.MENSAJE;
        int acento = 0xFFFF_9A3A;
        String cabecera = "";
        String derecha = "";

        @Nullable
        Plano plano;
        String nombre = "";
        int tier;
        String funcion = "";

        @Nullable
        String estado;
        int colorEstado = 0xFF8A_919B;
        boolean estadoLate;

        final List<Component> parrafos = new java.util.ArrayList<>();
        final List<Integer> coloresParrafos = new java.util.ArrayList<>();
        final List<Teclas> teclas = new java.util.ArrayList<>();
    }

    /** Todo lo que el panel muestra, decidido en un único sitio. */
    private static Contenido contenido(Minecraft mc, ItemStack mano, boolean hayAviso) {
        Contenido c = new Contenido();
        c.cabecera = Component.translatable("gui.celestech.cargador_estructuras.ensamblador").getString();

        String usar = tecla(mc.options.keyUse);
        String agachar = tecla(mc.options.keyShift);

        if (mano.isEmpty()) {
            c.acento = ROJO; // avisos en rojo — y nada más
            return c;
        }

        Plano apuntada = VistaPrevia.apuntada();
        PaqueteEstructura elegida = Biblioteca.elegida(mano);

        if (apuntada != null) {
            c.modo = Modo.RECOGER;
            c.acento = 0xFFFF_C24D;
            c.plano = apuntada;
            c.nombre = apuntada.nombre().getString();
            c.funcion = CategoriaPlano.de(apuntada).nombre().getString();
            c.estado = Component.translatable("hud.celestech.ensamblador.recoger2").getString();
            c.colorEstado = 0xFFFF_C24D;
            c.teclas.add(new Teclas(List.of(agachar, usar), true, tr("hud.celestech.ensamblador.accion.recoger")));
        } else if (elegida == null) {
            c.acento = 0xFFFF_D27A;
            boolean vacia = Biblioteca.vacia(mano);
            c.parrafos.add(Component.translatable(vacia
                    ? "hud.celestech.ensamblador.vacia"
                    : "hud.celestech.ensamblador.sin_elegida"));
            c.coloresParrafos.add(0xFFFF_D27A);
            if (vacia) {
                c.parrafos.add(Component.translatable("hud.celestech.ensamblador.vacia2"));
                c.coloresParrafos.add(0xFFC8_CDD3);
            }
            c.teclas.add(new Teclas(List.of(tecla(VistaPrevia.ABRIR)), false, tr("hud.celestech.ensamblador.accion.biblioteca")));
        } else {
            c.modo = Modo.COLOCAR;
            c.plano = elegida.planoOrNull();
            // With no plane resolved it falls back to the raw identifier and leaves the function
            // empty, but it still shows the count and the keys.
            c.nombre = c.plano == null ? elegida.plano() : c.plano.nombre().getString();
            // The tier is clamped to 1..5 because it indexes ROMANOS and COLOR_TIER; without it an
            // out-of-range tier would throw an exception.
            c.tier = Mth.clamp(elegida.tier(), 1, 5);
            c.funcion = c.plano == null ? "" : CategoriaPlano.de(c.plano).nombre().getString();
            c.derecha = "\u00D7" + Biblioteca.cantidad(mano, elegida.plano(), elegida.tier());

            VistaPrevia.Objetivo o = VistaPrevia.actual();
            if (o == null) {
                c.estado = tr("hud.celestech.ensamblador.sin_blanco");
                c.colorEstado = 0xFF8A_919B;
            } else if (o.malas().isEmpty()) {
                c.estado = tr("hud.celestech.ensamblador.cabe");
                c.colorEstado = VERDE;
            } else {
                int n = o.malas().size();
                // Singular or plural key depending on n; n is passed as the argument to the
                // translation.
                c.estado = Component.translatable(n == 1
                        ? "mensaje.celestech.ensamblador.estorban_uno"
                        : "mensaje.celestech.ensamblador.estorban", n).getString();
                c.colorEstado = ROJO;
                c.estadoLate = true;
            }

            c.teclas.add(new Teclas(List.of(tecla(VistaPrevia.GIRAR)), false, tr("hud.celestech.ensamblador.accion.girar")));
            c.teclas.add(new Teclas(List.of(tecla(VistaPrevia.SUBIR), tecla(VistaPrevia.BAJAR)), false, tr("hud.celestech.ensamblador.accion.altura")));
            c.teclas.add(new Teclas(List.of(usar), false, tr("hud.celestech.ensamblador.accion.colocar")));
            c.teclas.add(new Teclas(List.of(tecla(VistaPrevia.ABRIR)), false, tr("hud.celestech.ensamblador.accion.biblioteca")));
        }
        return c;
    }

    // ------------------------------------------------------------------------
    // Geometría (px de GUI, antes del escalado uniforme)
    // ------------------------------------------------------------------------

    /** Cuántas líneas sale un texto. SIEMPRE envuelve: el panel crece, no se corta. */
    private static List<FormattedCharSequence> partir(Font font, Component texto, float escala, int ancho) {
        // The width is divided by the scale because the text is drawn scaled; the floor of 10 px
        // avoids splitting into zero-width lines.
        return font.split(texto, Math.max(10, Math.round(ancho / escala)));
    }

    /**
     * El alto REAL del panel para su contenido: crece con el texto del aviso o
     * los párrafos, sin recorte. Rellena también las líneas ya repartidas, para
     * no partir el texto dos veces.
     */
    private static int alto(Font font, Contenido c, boolean hayAviso, List<List<FormattedCharSequence>> lineas) {
        int y;
        if (c.modo == Modo.MENSAJE) {
            y = Y_NOMBRE;
            for (Component p : c.parrafos) {
                List<FormattedCharSequence> l = partir(font, p, ESC_PARRAFO, ANCHO - 2 * MARGEN);
                lineas.add(l);
                y += l.size() * 13 + 4;
            }
            y += 4;
        } else {
            y = Y_VISTA + ALTO_VISTA + 6 + (c.estado != null ? ALTO_ESTADO + 8 : 0);
        }
        if (hayAviso) {
            List<FormattedCharSequence> l = partir(font, aviso, 1F, ANCHO - 2 * MARGEN - 16);
            lineas.add(l);
            // The notice box is at least 22 px tall, enough for the icon, and otherwise grows by
            // 11 px per line plus 8 of padding.
            y += Math.max(22, 8 + l.size() * 11) + 8;
        }
        if (!c.teclas.isEmpty()) {
            y += 6 + c.teclas.size() * PASO_TECLA;
        }
        return y + 6;
    }

    // ------------------------------------------------------------------------
    // El panel
    // ------------------------------------------------------------------------

    private static void dibujar(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Any unusable state (no player, hidden GUI or a screen open) hides the panel, so the
        // entrance animation replays when it comes back.
        if (mc.player == null || mc.level == null || mc.options.hideGui || mc.screen != null) {
            visible = false;
            return;
        }

        ItemStack mano = Colocacion.ensamblador(mc.player);
        long ahora = Util.getMillis();
        boolean hayAviso = aviso != null && ahora - avisoDesde < DURACION_AVISO;

        // With nothing in hand the panel only stays while a notice is alive, for 3.5 s from
        // avisar.
        if (mano.isEmpty() && !hayAviso) {
            visible = false;
            return;
        }
        if (!visible) {
            visible = true;
            apareceDesde = ahora;
            // Resetting to NaN makes the preview start already facing its target angle each time
            // the panel reappears.
            giroMostrado = Float.NaN;
        }

        // dt is capped at 0.1 s so that after a pause, or on the first frame with ultimoDibujo at
        // 0, the turn does not jump in one step.
        float dt = Mth.clamp((ahora - ultimoDibujo) / 1000F, 0F, 0.1F);
        ultimoDibujo = ahora;
        float entrada = Mth.clamp((ahora - apareceDesde) / (float) ENTRADA, 0F, 1F);
        // Cubic ease-out: fast at the start and slowing down at the end; with entrada = 0.5, a =
        // 0.875.
        float a = 1F - (1F - entrada) * (1F - entrada) * (1F - entrada);
        // Time wraps every hour so that the float keeps enough precision for the pulses and the
        // rotation.
        float t = (ahora % 3_600_000) / 1000F;

        Font font = mc.font;
        Contenido c = contenido(mc, mano, hayAviso);
        List<List<FormattedCharSequence>> lineas = new java.util.ArrayList<>();
        // The height must be computed before drawing, because it fills lineas with the already
        // split lines; dibujarPanel reads them by index, paragraphs first and the notice last, and
        // would break if the order changed.
        int h = alto(font, c, hayAviso, lineas);

        // Lo último visto de la vista previa, para los realces «justo cambiado».
        int giro = VistaPrevia.giro();
        int altura = VistaPrevia.altura();
        if (giro != giroAntes) {
            // Both the initial -1 and Integer.MIN_VALUE for the height mark "nothing seen yet":
            // the first reading only records the value and does not light up the gold highlight.
            if (giroAntes >= 0) {
                giroCambio = ahora; // -1 es el arranque, no un cambio
            }
            giroAntes = giro;
        }
        if (altura != alturaAntes) {
            if (alturaAntes != Integer.MIN_VALUE) {
                alturaCambio = ahora;
            }
            alturaAntes = altura;
        }

        // La caja sigue al giro de la vista previa, suavizado; al recoger gira sola.
        float objetivo = 180F - giro * 90F - 32F;
        if (c.modo == Modo.RECOGER) {
            // When picking up, the piece ignores the player's turn and rotates on its own at 20°
            // per second.
            objetivo = 180F - 32F + t * 20F;
        }
        if (Float.isNaN(giroMostrado)) {
            giroMostrado = objetivo; // entrar ya encarada, no rodar desde el frente
        }
        // Exponential smoothing independent of frame rate: each frame it closes 1 - e^(-11·dt) of
        // the gap; at 60 fps (dt ≈ 0.0167) that is about 17%. wrapDegrees makes it take the short
        // way round between 350° and 10°.
        giroMostrado += Mth.wrapDegrees(objetivo - giroMostrado) * (1F - (float) Math.exp(-dt * 11F));

        // Escala uniforme para que el panel quepa siempre en alto.
        int altoPantalla = g.guiHeight() * 2;
        int anchoPantalla = g.guiWidth() * 2;
        // Uniform scale only ever shrinks, never enlarges: the panel height h must fit in the
        // doubled GUI height minus a 16 px margin at top and bottom. Example: a GUI height of 180
        // gives 360; with h = 400, escala = (360 - 32) / 400 = 0.82.
        float escala = Math.min(1F, (altoPantalla - MARGEN_PANTALLA * 2F) / h);
        int deslizar = Math.round((1F - a) * 40); // sale de la derecha

        g.pose().pushPose();
        // The right edge of the panel sits at the screen edge minus the margin; deslizar pushes it
        // up to 40 px to the right while it enters.
        float px1 = (anchoPantalla - MARGEN_PANTALLA + deslizar) / 2F;
        float py0 = (altoPantalla - h * escala) / 4F;
        g.pose().translate(px1, py0, 0F);
        g.pose().scale(escala, escala, 1F);
        g.pose().translate(-ANCHO / 2F, 0F, 0F);
        try {
            dibujarPanel(g, font, c, lineas, h, hayAviso, a, t, ahora, giro, altura);
        } finally {
            g.pose().popPose();
        }
    }

    private static void dibujarPanel(GuiGraphics g, Font font, Contenido c,
            List<List<FormattedCharSequence>> lineas, int h, boolean hayAviso,
            float a, float t, long ahora, int giro, int altura) {
        int x1 = ANCHO;
        final int xi = MARGEN;
        final int xd = ANCHO - MARGEN;
        float pulso = 0.5F + 0.5F * Mth.sin(t * (float) (Math.PI * 2) * 1.4F);
        boolean late = c.estadoLate || (hayAviso && !avisoBueno);

        // This position must match the sum alto() makes for the non-message modes exactly; if one
        // of the two formulas changes without the other, the notice overlaps the status pin or the
        // keys.
        int yAvisoCalculado = c.modo == Modo.MENSAJE ? -1
                : Y_VISTA + ALTO_VISTA + 6 + (c.estado != null ? ALTO_ESTADO + 8 : 0);
        // En modo mensaje, el aviso va tras los párrafos ya repartidos
        int yParrafos = Y_NOMBRE;
        if (c.modo == Modo.MENSAJE) {
            int y = Y_NOMBRE;
            for (int i = 0; i < c.parrafos.size(); i++) {
                // It repeats alto()'s per-paragraph step (13 px per line plus 4) using the same
                // lines, so the notice lands exactly where the height already reserved room for
                // it.
                y += lineas.get(i).size() * 13 + 4;
            }
            yAvisoCalculado = y + 4;
        }
        final int yAviso = yAvisoCalculado;
        // The key legend is anchored from the bottom, at h - 6, which mirrors the final + 6 of
        // alto(); that way it always sits at the base even if the panel grows.
        final int yTeclas = h - 6 - c.teclas.size() * PASO_TECLA;

        // Primero todas las formas: plancha, ribetes, retícula y recuadros.
        ChasisFino.enFino(g, () -> {
            // La plancha y sus líneas.
            HudHolo.panel(g, 0, 0, x1, h, CORTE, a, t);

            // Ribete vivo — late si hay un PROBLEMA.
            int canto = late ? DibujoGui.mezcla(0xFF7A_1F18, ROJO, pulso) : c.acento;
            // The default orange accent draws no side border; only the other accents or the red
            // pulse do.
            if (canto != 0xFFFF_9A3A) {
                DibujoGui.lote(g, () -> DibujoGui.rect(g, 0, CORTE - 4, 2, h - CORTE, HudHolo.op(canto, a)));
            }

            // Lo mismo en pálido bajo la cabecera, en degradado por escalones de 4 px.
            DibujoGui.lote(g, () -> {
                for (int x = xi; x < xd - CORTE; x += 4) {
                    // k goes from 0 to 1 across the width, and alpha fades from 150 to 20 in 4 px
                    // steps.
                    float k = (float) (x - xi) / (xd - CORTE - xi);
                    DibujoGui.rect(g, x, Y_NOMBRE - 5, Math.min(x + 3, xd - CORTE), Y_NOMBRE - 4,
                            HudHolo.op(DibujoGui.alfa(c.acento, Math.round(Mth.lerp(k, 150, 20))), a));
                }
            });

            if (c.modo != Modo.MENSAJE) {
                // CHIP DE TIER: el fondo del color del tier.
                if (c.modo == Modo.COLOCAR) {
                    String chip = Component.translatable("gui.celestech.biblioteca.tier", ROMANOS[c.tier])
                            .getString().toUpperCase();
                    int anchoChip = Math.round(font.width(chip) * TextoFino.nitida(g, 0.9F)) + 12;
                    int color = DibujoGui.COLOR_TIER[c.tier];
                    DibujoGui.lote(g, () -> {
                        DibujoGui.rect(g, xi, Y_CHIP, xi + anchoChip, Y_CHIP + 14,
                                HudHolo.op(color, a));
                        DibujoGui.rect(g, xi, Y_CHIP + 12, xi + anchoChip, Y_CHIP + 14,
                                HudHolo.op(DibujoGui.alfa(0xFF00_0000, 90), a));
                    });
                }

                // La base holográfica bajo la vista previa.
                int cxv = c.modo == Modo.COLOCAR ? xi + 76 : x1 / 2;
                int cyv = 156;
                HudHolo.base(g, cxv, cyv, c.modo == Modo.COLOCAR ? 64 : 92, 10, t, a);

                // LA RETÍCULA (modo colocar): giro arriba, altura abajo.
                if (c.modo == Modo.COLOCAR) {
                    int xr = xi + 164;
                    // Separador punteado entre la vista y la retícula.
                    DibujoGui.lote(g, () -> {
                        for (int y = 70; y < 166; y += 4) {
                            DibujoGui.rect(g, xr - 10, y, xr - 9, y + 2,
                                    HudHolo.op(DibujoGui.alfa(0xFF8A_919B, 70), a));
                        }
                    });
                    // Los cuatro giros como rombos sobre una línea; el actual, resaltado.
                    int yg = 110;
                    DibujoGui.lote(g, () -> {
                        DibujoGui.rect(g, xr + 4, yg, xr + 4 + 72, yg + 1,
                                HudHolo.op(DibujoGui.alfa(0xFF8A_919B, 90), a));
                        for (int i = 0; i < 4; i++) {
                            boolean es = i == giro;
                            if (es) {
                                HudHolo.rombo(g, xr + 4 + i * 24, yg, 6,
                                        HudHolo.op(DibujoGui.alfa(0xFFFF_9A3A, 70), a));
                            }
                            HudHolo.rombo(g, xr + 4 + i * 24, yg, es ? 4 : 2,
                                    HudHolo.op(es ? 0xFFFF_9A3A : DibujoGui.alfa(0xFFC8_CDD3, 150), a));
                        }
                    });
                    // La regla de altura, de -12 a +12, con la marca de la actual.
                    int ya = 160;
                    int maxima = 12;
                    int ancho = xd - xr - 4;
                    DibujoGui.lote(g, () -> {
                        for (int i = -maxima; i <= maxima; i++) {
                            // It maps -12..+12 onto the ruler width; with ancho = 108, height +6
                            // falls at 81 px from the start.
                            int x = xr + 4 + Math.round((float) (i + maxima) / (2 * maxima) * ancho);
                            boolean cero = i == 0;
                            // Despite the name, it marks every 4 steps, not every 5.
                            boolean cinco = i % 4 == 0;
                            int alto = cero ? 8 : cinco ? 5 : 3;
                            DibujoGui.rect(g, x, ya - alto, x + 1, ya,
                                    HudHolo.op(DibujoGui.alfa(cero ? 0xFFFF_E9CC : 0xFF8A_919B,
                                    cero ? 200 : cinco ? 150 : 90), a));
                        }
                        // The mark is clamped to ±12 so it never leaves the ruler, while the
                        // digits show the real value.
                        int xa = xr + 4 + Math.round((float) (Mth.clamp(altura, -maxima, maxima) + maxima)
                                / (2 * maxima) * ancho);
                        int x0 = xr + 4 + ancho / 2;
                        if (altura != 0) {
                            DibujoGui.rect(g, Math.min(x0, xa), ya + 2, Math.max(x0, xa) + 1, ya + 4,
                                    HudHolo.op(DibujoGui.alfa(0xFFFF_9A3A, 170), a));
                        }
                        HudHolo.rombo(g, xa, ya + 3, 4, HudHolo.op(0xFFFF_9A3A, a));
                    });
                }

                // LA CHINCHETA DE ESTADO: fondo tintado, canto e icono.
                if (c.estado != null) {
                    int ye = Y_VISTA + ALTO_VISTA + 6;
                    int fondo = DibujoGui.alfa(c.colorEstado, c.estadoLate
                            ? Math.round(30 + 40 * pulso) : 34);
                    DibujoGui.lote(g, () -> {
                        DibujoGui.rect(g, xi, ye, xd, ye + ALTO_ESTADO, HudHolo.op(fondo, a));
                        DibujoGui.rect(g, xi, ye, xi + 3, ye + ALTO_ESTADO, HudHolo.op(c.colorEstado, a));
                        DibujoGui.rect(g, xi + 3, ye, xd, ye + 1, HudHolo.op(DibujoGui.alfa(c.colorEstado, 90), a));
                        icono(g, xi + 14, ye + ALTO_ESTADO / 2, c.colorEstado, a);
                    });
                }
            }

            // EL AVISO: el último mensaje, con su tinte e icono. Destella al llegar.
            if (hayAviso) {
                // The notice's lines are always the last entry in lineas, because alto() adds them
                // after the paragraphs.
                int altoAviso = Math.max(22, 8 + lineas.get(lineas.size() - 1).size() * 11);
                int color = avisoBueno ? VERDE : ROJO;
                float nuevo = Mth.clamp(1F - (ahora - avisoDesde) / 400F, 0F, 1F);
                int fin = yAviso;
                DibujoGui.lote(g, () -> {
                    DibujoGui.rect(g, xi, fin, xd, fin + altoAviso,
                            HudHolo.op(DibujoGui.alfa(color, Math.round(34 + 80 * nuevo)), a));
                    DibujoGui.rect(g, xi, fin, xi + 3, fin + altoAviso, HudHolo.op(color, a));
                    icono(g, xi + 14, fin + altoAviso / 2, avisoBueno ? VERDE : ROJO, a);
                });
            }

            // LA BASE: la línea punteada que separa la leyenda de teclas.
            if (!c.teclas.isEmpty()) {
                DibujoGui.lote(g, () -> {
                    for (int x = xi; x < xd; x += 4) {
                        DibujoGui.rect(g, x, yTeclas - 6, Math.min(x + 2, xd), yTeclas - 5,
                                HudHolo.op(DibujoGui.alfa(0xFF8A_919B, 60), a));
                    }
                });
            }
        });

        // LA VISTA PREVIA de la pieza, cuando el panel ya casi ha entrado.
        if (c.plano != null && a > 0.55F) {
            int mx0 = c.modo == Modo.COLOCAR ? xi : xi + 40;
            int mx1 = c.modo == Modo.COLOCAR ? xi + 152 : x1 - xi - 40;
            // The coordinates are divided by 2, in keeping with the rest of the panel, which is
            // laid out at twice the GUI resolution.
            VistaPlano.dibujar(g, c.plano, mx0 / 2, 32, mx1 / 2, 82,
                    new VistaPlano.Estado(giroMostrado, 24F, 1.18F, -1,
                    0F, VistaPlano.duracionMontaje(c.plano) + 1F, Math.max(1, c.tier)), 0F, 1F);
        }

        // Después, todos los textos.
        ChasisFino.enFino(g, () -> {
            // CABECERA: marca discreta a la izquierda, conteo grande a la derecha.
            texto(g, font, c.cabecera, xi, 7, 0xFF8A_919B, 0.8F, a);
            if (!c.derecha.isEmpty()) {
                TextoFino.derecha(g, font, c.derecha, xd - MARGEN, 5,
                        HudHolo.op(0xFFFF_D2A0, a), 1.3F);
            }

            if (c.modo == Modo.MENSAJE) {
                int y = yParrafos;
                for (int i = 0; i < c.parrafos.size(); i++) {
                    for (FormattedCharSequence l : lineas.get(i)) {
                        linea(g, font, l, xi, y, c.coloresParrafos.get(i), i == 0 ? ESC_PARRAFO : 1F, a);
                        y += 13;
                    }
                    y += 4;
                }
            } else {
                // EL NOMBRE, ajustado a la anchura.
                if (op(BLANCO, a) != 0) {
                    TextoFino.ajustado(g, font, c.nombre, xi, Y_NOMBRE, xd - xi, HudHolo.op(BLANCO, a), 1.6F);
                }

                // El texto del chip de tier, oscuro sobre colores claros.
                int xFuncion = xi;
                if (c.modo == Modo.COLOCAR) {
                    String chip = Component.translatable("gui.celestech.biblioteca.tier", ROMANOS[c.tier])
                            .getString().toUpperCase();
                    int color = DibujoGui.COLOR_TIER[c.tier];
                    // Approximate luminance with weights 3/6/1 out of 10; above 140, the chip text
                    // is drawn dark so it stays readable.
                    boolean claro = (((color >> 16) & 0xFF) * 3 + ((color >> 8) & 0xFF) * 6 + (color & 0xFF)) / 10 > 140;
                    texto(g, font, chip, xi + 6, Y_CHIP + 3, claro ? 0xFF10_131A : BLANCO, 0.9F, a);
                    xFuncion = xi + Math.round(font.width(chip) * TextoFino.nitida(g, 0.9F)) + 20;
                }
                // La función va ajustada a la anchura que queda tras el chip.
                if (op(0xFF8A_919B, a) != 0) {
                    TextoFino.ajustado(g, font, c.funcion, xFuncion, Y_CHIP + 3, xd - xFuncion,
                            HudHolo.op(0xFF8A_919B, a), 0.9F);
                }

                // Las cifras de la retícula; en oro unos instantes tras cada cambio.
                if (c.modo == Modo.COLOCAR) {
                    int xr = xi + 164;
                    // The digit stays gold for 450 ms after each change.
                    boolean giroNuevo = ahora - giroCambio < 450;
                    boolean alturaNueva = ahora - alturaCambio < 450;
                    texto(g, font, tr("hud.celestech.ensamblador.giro_t"), xr, Y_VISTA + 6, 0xFF8A_919B, 0.8F, a);
                    texto(g, font, giro * 90 + "\u00B0", xr, Y_VISTA + 17,
                            giroNuevo ? 0xFFFF_E9CC : BLANCO, 1.8F, a);
                    texto(g, font, tr("hud.celestech.ensamblador.altura_t"), xr, Y_VISTA + 56, 0xFF8A_919B, 0.8F, a);
                    texto(g, font, altura > 0 ? "+" + altura : String.valueOf(altura), xr, Y_VISTA + 67,
                            alturaNueva ? 0xFFFF_E9CC : BLANCO, 1.8F, a);
                }

                // El texto de la chincheta de estado.
                if (c.estado != null) {
                    int ye = Y_VISTA + ALTO_VISTA + 6;
                    if (op(c.colorEstado, a) != 0) {
                        TextoFino.ajustado(g, font, c.estado, xi + 26, ye + 7, xd - xi - 32,
                                HudHolo.op(c.colorEstado, a), 1.05F);
                    }
                }
            }

            // El texto del aviso, centrado en su recuadro.
            if (hayAviso) {
                List<FormattedCharSequence> l = lineas.get(lineas.size() - 1);
                int altoAviso = Math.max(22, 8 + l.size() * 11);
                int y = yAviso + (altoAviso - l.size() * 11) / 2 + 1;
                for (FormattedCharSequence s : l) {
                    linea(g, font, s, xi + 26, y, avisoBueno ? VERDE : 0xFFFF_B0A6, 1F, a);
                    y += 11;
                }
            }

            // La leyenda de teclas.
            int y = yTeclas;
            for (Teclas fila : c.teclas) {
                int x = xi;
                for (int i = 0; i < fila.teclas().size(); i++) {
                    if (i > 0) {
                        if (fila.juntas()) {
                            texto(g, font, "+", x + 1, y + 4, 0xFF8A_919B, 0.9F, a);
                            x += 10;
                        } else {
                            x += 4;
                        }
                    }
                    x += teclaDibujada(g, font, fila.teclas().get(i), x, y, a);
                }
                if (op(0xFFC8_CDD3, a) != 0) {
                    TextoFino.ajustado(g, font, fila.accion(), x + 8, y + 4, xd - x - 8,
                            HudHolo.op(0xFFC8_CDD3, a), 0.9F);
                }
                y += PASO_TECLA;
            }
        });
    }

    /** Dibuja una tecla como placa con su nombre; devuelve su ancho. */
    private static int teclaDibujada(GuiGraphics g, Font font, String nombre, int x, int y, float a) {
        float e = TextoFino.nitida(g, 0.85F);
        int w = Math.max(16, Math.round(font.width(nombre) * e) + 10);
        DibujoGui.lote(g, () -> {
            // El borde de la placa.
            DibujoGui.rect(g, x, y, x + w, y + ALTO_TECLA, HudHolo.op(DibujoGui.alfa(0xFF8A_919B, 110), a));
            // La cara de la tecla.
            DibujoGui.rect(g, x + 1, y + 1, x + w - 1, y + ALTO_TECLA - 2, HudHolo.op(0xF016_1311, a));
            // El relieve: filo de luz arriba, sombra de tecla abajo.
            DibujoGui.rect(g, x + 1, y + 1, x + w - 1, y + 2, HudHolo.op(DibujoGui.alfa(0xFFFF_9A3A, 210), a));
            DibujoGui.rect(g, x + 1, y + ALTO_TECLA - 2, x + w - 1, y + ALTO_TECLA,
                    HudHolo.op(DibujoGui.alfa(0xFF00_0000, 200), a));
        });
        // El nombre de la tecla, centrado.
        if (op(BLANCO, a) != 0) {
            TextoFino.centrado(g, font, nombre, x + w / 2F, y + 4,
                    HudHolo.op(0xFFFF_E9CC, a), 0.85F);
        }
        return w;
    }

    /** Un icono minimal: palomita, equis o rombo. */
    private static void icono(GuiGraphics g, int cx, int cy, int color, float a) {
        int c = HudHolo.op(color, a);
        // The icon is chosen by exact colour equality: only VERDE and ROJO have their own shape,
        // and any other colour gets a diamond.
        if (color == VERDE) { // palomita
            for (int i = 0; i < 4; i++) {
                DibujoGui.rect(g, cx - 5 + i, cy + i - 1, cx - 3 + i, cy + i + 1, c);
            }
            for (int i = 0; i < 7; i++) {
                DibujoGui.rect(g, cx - 1 + i, cy + 2 - i, cx + 1 + i, cy + 4 - i, c);
            }
        } else if (color == ROJO) { // equis
            for (int i = -4; i <= 4; i++) {
                DibujoGui.rect(g, cx + i - 1, cy + i - 1, cx + i + 1, cy + i + 1, c);
                DibujoGui.rect(g, cx + i - 1, cy - i - 1, cx + i + 1, cy - i + 1, c);
            }
        } else { // rombo
            HudHolo.rombo(g, cx, cy, 3, c);
        }
    }

    // ------------------------------------------------------------------------
    // Utilidades
    // ------------------------------------------------------------------------

    /** El color con la opacidad de entrada aplicada; 0 si ya es casi invisible. */
    private static int op(int color, float a) {
        int c = HudHolo.op(color, a);
        // Below alpha 8 it returns 0, which the callers use to skip drawing entirely.
        return c >>> 24 < 8 ? 0 : c;
    }

    private static void texto(GuiGraphics g, Font font, String s, int x, int y, int color, float escala, float a) {
        int c = op(color, a);
        if (c != 0) {
            TextoFino.dibujar(g, font, s, x, y, c, escala);
        }
    }

    /** Una línea ya repartida, a la escala dada, con la nitidez correcta. */
    private static void linea(GuiGraphics g, Font font, FormattedCharSequence s,
            int x, int y, int color, float escala, float a) {
        int c = op(color, a);
        if (c == 0) {
            return;
        }
        float e = TextoFino.nitida(g, escala);
        g.pose().pushPose();
        g.pose().translate(x, y, 0F);
        g.pose().scale(e, e, 1F);
        g.drawString(font, s, 0, 0, c, false);
        g.pose().popPose();
    }

    private static String tr(String clave) {
        return Component.translatable(clave).getString();
    }

    private static String tecla(net.minecraft.client.KeyMapping k) {
        return k.getTranslatedKeyMessage().getString();
    }
}
