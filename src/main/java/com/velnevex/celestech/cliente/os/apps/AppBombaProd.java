/*
 * Draws the water pump's supervisor screen for the OS monitor and passes clicks to the shared
 * breaker handling in EstacionProduccionOs. The constructor binds the app to a pump menu and gets
 * a telemetry buffer from EstacionProduccionOs for the pump's block position. Each call to dibujar
 * reads fresh state from the menu and samples the graph on a timer. It then draws the cards and
 * static shapes in one batch, flushes it with vaciar, and draws the impeller, tank, instruments
 * and text directly on top. The flowing-liquid strips each open their own batch.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.bomba.BombaAguaMenu;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.RelojFino;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.maquina.TierMaquina;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.Fluids;

/**
 * Supervisor de la bomba de agua dentro del monitor Celestech OS: toma de agua
 * a la izquierda, rodete animado con su tanque de salida en el centro, y
 * salida y telemetria a la derecha.
 */
public final class AppBombaProd implements AppOs {

    /**
     * Shared accent used for card borders, the pumping state colour, the liquid strips and the
     * pressure dial.
     */
    private static final int ACENTO_AGUA = 0xFF58A0F0;

    private final BombaAguaMenu menu;
    /**
     * Holds the named eased values and phases between frames, so the rotor speed and pressure
     * change smoothly across draws instead of jumping.
     */
    private final RelojFino reloj = new RelojFino();
    /**
     * Rolling telemetry samples: the oldest value sits at index 0 and each new sample is written
     * to the last slot.
     */
    private final float[] grafica;
    /**
     * A negative value means nothing has been sampled yet, which forces a sample on the first
     * draw.
     */
    private float ultimoMuestreo = -1f;

    public AppBombaProd(BombaAguaMenu menu) {
        this.menu = menu;
        this.grafica = EstacionProduccionOs.graficaDe(menu.bomba.getBlockPos());
    }

    @Override
    public int id() { return 1; }

    @Override
    public String nombre() {
        return Component.translatable("gui.celestech.os.app.produccion").getString();
    }

    @Override
    public int indiceIcono() { return 0; }

    @Override
    public int colorAcento() { return ACENTO_AGUA; }

    /**
     * Maps a pump state code to a colour: 1 gives the water accent, 2 and 7 give red, 3 gives
     * amber, and every other code gives green.
     */
    public static int colorEstado(int estado) {
        return switch (estado) {
            case 1 -> ACENTO_AGUA;
            case 2, 7 -> 0xFFFF6A5A;
            case 3 -> 0xFFFFD27A;
            default -> 0xFF58D68D;
        };
    }

    @Override
    public boolean alClic(double mx, double my, int boton) {
        // Returns the result of the shared breaker click handler, which receives this pump's
        // position and the packed OS state.
        return EstacionProduccionOs.clicDisyuntor(menu.bomba.getBlockPos(),
                menu.estadoOsPack(), mx, my, boton);
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mx, int my, float t, float pt, boolean enMonitor) {
        // In this method, state 1 means pumping, 2 means no energy and 3 means the output is full.
        int est = menu.estado();
        boolean bombea = est == 1;
        boolean toca = menu.hayAgua();
        boolean sinEnergia = est == 2;
        boolean salidaLlena = est == 3;
        int colEstado = colorEstado(est);
        int cantidad = menu.agua();
        // Fill fraction of the 4000 mB output tank. For example, 1000 mB gives 0.25, and anything
        // above capacity is held at 1.
        float nivel = Mth.clamp(cantidad / 4000f, 0f, 1f);
        // Energy use is only shown while pumping; every other state reads 0.
        int feTick = bombea ? menu.bomba.consumo() : 0;

        // A new sample is taken on the first frame, after 0.22 time units have passed, or when t
        // goes backwards, so a reset clock does not freeze the graph.
        if (ultimoMuestreo < 0f || t - ultimoMuestreo >= 0.22f || t < ultimoMuestreo) {
            ultimoMuestreo = t;
            System.arraycopy(grafica, 1, grafica, 0, grafica.length - 1);
            // While pumping, the sample swings between 0.58 and 0.94. An idle pump with water
            // records 0.22, and a dry one records 0.08.
            grafica[grafica.length - 1] = bombea ? 0.58f + 0.36f * (0.5f + 0.5f * Mth.sin(t * 4.5f))
                    : (toca ? 0.22f : 0.08f);
        }

        // ── FASE 1 · tarjetas, toma, conexiones y balsa ─────────────────────
        int yAgua = toca ? 196 : 182;
        // Rectangles inside this batch are drawn as one group. They must be flushed by vaciar
        // before the KitFino shapes, which go on top.
        DibujoGui.lote(g, () -> {
            EstacionProduccionOs.tarjeta(g, 24, 46, 128, 266, ACENTO_AGUA);
            // separador de la toma
            DibujoGui.rect(g, 34, 74, 118, 168, 0xFF12161C);
            DibujoGui.rect(g, 34, 174, 118, 254, 0xFF12161C);
            DibujoGui.rect(g, 34, 174, 118, 176, 0xFF28303C);
            // ventana de la toma
            DibujoGui.rect(g, 42, 84, 110, 128, 0xFF0B0E13);
            DibujoGui.rect(g, 44, 86, 108, 126, toca ? 0xFF152942 : 0xFF1A1E26);
            // ondas dentro de la ventana si hay agua, lecho seco si no
            if (toca) {
                for (int ox = 46; ox < 106; ox += 4) {
                    int yo = 104 + Math.round(Mth.sin(ox * 0.25f + t * 3.5f) * 1.5f);
                    DibujoGui.rect(g, ox, yo, ox + 3, 124, 0xFF2B67B8);
                    DibujoGui.rect(g, ox, yo - 1, ox + 3, yo + 1, 0xFF9ED0FF);
                }
            } else {
                DibujoGui.rect(g, 46, 114, 106, 124, 0xFF3E3226);
            }

            // indicador de agua disponible
            DibujoGui.rect(g, 42, 152, 110, 156, toca ? 0xFF58D68D : 0xFFFF6A5A);

            // Consumption is scaled against 120 FE/t and held between 0.25 and 1. For example, 60
            // gives 0.5 and 0 gives 0.25. Breaker hover is only tested off-monitor.
            EstacionProduccionOs.dibujarEcualizadorYDisyuntor(g, sinEnergia, bombea,
                    Mth.clamp(feTick / 120f, 0.25f, 1f), t,
                    EstacionProduccionOs.apagada(menu.estadoOsPack()),
                    !enMonitor && EstacionProduccionOs.enDisyuntor(mx, my));

            EstacionProduccionOs.tarjeta(g, 136, 46, 412, 266, ACENTO_AGUA);
            DibujoGui.rect(g, 148, 74, 400, 220, 0xFF0B0E13);
            DibujoGui.rect(g, 148, 74, 400, 76, 0xFF363E4A);
            DibujoGui.rect(g, 148, 228, 400, 254, 0xFF0B0E13);

            EstacionProduccionOs.tarjeta(g, 420, 46, 576, 154, salidaLlena ? 0xFFFF6A5A : 0xFF58D68D);
            DibujoGui.rect(g, 428, 74, 514, 146, 0xFF12161C);
            DibujoGui.rect(g, 518, 74, 568, 146, 0xFF12161C);
            EstacionProduccionOs.tarjeta(g, 420, 158, 576, 266, 0xFF5CA8E6);
            EstacionProduccionOs.dibujarGraficaTelemetria(g, grafica);

            // Connector bars: the left one joins the intake card to the central card, and the
            // right one joins the central card to the output card. Each inner strip lights up only
            // when the matching flow is active.
            DibujoGui.rect(g, 110, 105, 148, 111, 0xFF2A323E);
            DibujoGui.rect(g, 112, 107, 146, 109, toca && bombea ? ACENTO_AGUA : 0xFF181D24);
            DibujoGui.rect(g, 400, 105, 430, 111, 0xFF2A323E);
            DibujoGui.rect(g, 402, 107, 428, 109, bombea ? 0xFF58D68D : 0xFF181D24);

            // balsa: agua con oleaje o lecho seco
            if (toca) {
                // Water rows from 200 to 212 blend toward deep blue by (ry-200)/14, so the bottom
                // row uses a factor of about 0.86.
                for (int ry = 200; ry < 214; ry += 2) {
                    DibujoGui.rect(g, 156, ry, 292, ry + 2,
                            DibujoGui.alfa(DibujoGui.mezcla(ACENTO_AGUA, 0xFF1B3F88, (ry - 200) / 14f), 220));
                }
                for (int rx = 156; rx < 292; rx += 2) {
                    int onda = Math.round(Mth.sin(rx * 0.2f + t * 3.0f) * 1.2f);
                    DibujoGui.rect(g, rx, 199 + onda, rx + 2, 201 + onda, DibujoGui.alfa(0xFFB4D8FF, 230));
                }
            } else {
                for (int rx = 156; rx < 292; rx += 4) {
                    // rx%8/4 is 1 or 0, so the dry bed's top alternates between 207 and 206. For
                    // example, 156 gives 207 and 160 gives 206.
                    int onda = 206 + rx % 8 / 4;
                    DibujoGui.rect(g, rx, onda, rx + 4, 214, 0xFF3E3226);
                }
                DibujoGui.rect(g, 156, 204, 292, 206, 0xFF5E4A36);
            }
            // boca de la manguera, mas abajo cuando alcanza el agua
            DibujoGui.rect(g, 212, yAgua - 4, 232, yAgua + 2, 0xFF59626D);
            DibujoGui.rect(g, 212, yAgua - 4, 232, yAgua - 2, 0xFF8A95A2);

        });

        // fluidos animados en las conexiones
        if (bombea) {
            if (toca) {
                // The flow strips are drawn after the phase-one batch so they sit above the
                // connectors.
                flujoLiquidoH(g, 112, 146, 106, 4, t, 48f);
            }
            flujoLiquidoH(g, 402, 428, 106, 4, t, 48f);
        }
        // ── FASE 2 · rodete, tanque e instrumentos ──────────────────────────
        DibujoGui.vaciar(g);

        // The speed target (9 when pumping, 0.6 otherwise) is eased under the key "vel" and then
        // fed to the "rodete" phase, so the impeller spins down gradually.
        float giro = reloj.fase("rodete", reloj.suave("vel", bombea ? 9.0f : 0.6f, 4.0f));
        int cx = 222, cy = 132;
        // The hose runs vertically from the water mouth at yAgua up to y=160. The discharge pipe
        // runs horizontally from the volute edge to the tank.
        int[][] manguera = {{cx, yAgua}, {cx, 160}};
        int[][] impulsion = {{cx + 30, cy}, {cx + 92, cy}};
        KitFino.tubo(g, manguera, 3);
        KitFino.tubo(g, impulsion, 3);
        if (bombea) {
            // A negative speed makes the bands move toward smaller y, up the hose. A positive
            // speed makes the discharge bands move right.
            flujoLiquidoV(g, cx - 2, 160, yAgua, 4, t, -52f);
            flujoLiquidoH(g, cx + 30, cx + 92, cy - 2, 4, t, 52f);
        }
        // Ripple progress p=(t*1.4)%1 sets the radius to 10+18p and the alpha to 165(1-p). For
        // example, p=0.5 gives radius 19 and alpha 83.
        if (toca && bombea) {
            KitFino.elipse(g, cx, 200, Math.round(10f + 18f * ((t * 1.4f) % 1f)), 3,
                    DibujoGui.alfa(0xFFB4D8FF, Math.round(165f * (1f - ((t * 1.4f) % 1f)))), 0, 40);
        }
        // voluta, sombra central, rodete radial y brillo de motor
        KitFino.disco(g, cx, cy, 31, 0xFF16191E);
        KitFino.disco(g, cx, cy, 27, 0xFF475261);
        KitFino.disco(g, cx, cy, 23, 0xFF10141B);
        if (bombea) {
            KitFino.halo(g, cx, cy, 34, ACENTO_AGUA, 70);
        }
        // Six blades are spaced 60° apart. Each one runs from radius 5 to radius 19 with a 0.5 rad
        // sweep, drawn thick and dark first and then thin and light as a highlight.
        for (int k = 0; k < 6; k++) {
            float a = giro + k * (float) Math.PI * 2f / 6f;
            KitFino.linea(g, cx + Mth.cos(a) * 5f, cy + Mth.sin(a) * 5f, cx + Mth.cos(a + 0.5f) * 19f, cy + Mth.sin(a + 0.5f) * 19f, 4, 0xFF7D8896);
            KitFino.linea(g, cx + Mth.cos(a) * 5f, cy + Mth.sin(a) * 5f, cx + Mth.cos(a + 0.5f) * 19f, cy + Mth.sin(a + 0.5f) * 19f, 2, 0xFFC7D2DF);
        }
        KitFino.disco(g, cx, cy, 6, 0xFFAEB8C4);
        KitFino.elipse(g, cx, cy, 31, 31, DibujoGui.alfa(0xFF8A9AB0, 200), 0, 72);

        // tanque de agua
        KitFino.tanque(g, 314, 86, 388, 204, nivel, ACENTO_AGUA, 0xFF1B3F88, 0xFFB4D8FF, 235, t, bombea ? 8 : 2, false, false);
        TextoFino.centrado(g, font, Numeros.miles(cantidad) + " mB", 351, 208, 0xFFD9E3F0, 0.9f);

        // barra de nivel y manometro
        int colBarra = salidaLlena ? 0xFFFFD27A : (sinEnergia ? 0xFFFF6A5A : (bombea ? ACENTO_AGUA : 0xFF3E4754));
        InstrumentosFinos.barraSegmentada(g, 154, 234, 394, 248, 20, nivel, colBarra, DibujoGui.mezcla(colBarra, 0xFFFFFFFF, 0.45f));
        // Pressure eases toward 0.85 while pumping and toward 0 otherwise, so the needle settles
        // instead of snapping.
        float presion = reloj.suave("presion", bombea ? 0.85f : 0f, 5.0f);
        InstrumentosFinos.dial(g, 543, 110, 18, presion, ACENTO_AGUA, 1.0f);

        // textos fuera de lotes
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.entrada").getString(), 32, 52, 88, ACENTO_AGUA, 1.05f);
        TextoFino.centradoAjustado(g, font, Component.translatable(toca
                ? "gui.celestech.os.prod.listo" : "gui.celestech.os.prod.vacio").getString(), 76, 137, 76, toca ? 0xFF58D68D : 0xFFFF6A5A, 0.95f);
        // Consumption is shown as a negative figure while the pump draws energy.
        TextoFino.centradoAjustado(g, font, (feTick > 0 ? "-" + feTick : "0") + " FE/t", 76, 223, 76, feTick > 0 ? ACENTO_AGUA : 0xFF8F9DAE, 1f);
        // The state label's key is built from the raw state code, so any code needs its own
        // translation entry.
        TextoFino.centradoAjustado(g, font, Component.translatable(
                "gui.celestech.bomba.estado." + est).getString(), 76, 239, 76, colEstado, 0.9f);
        InstrumentosFinos.led(g, 147, 57, 3, colEstado, bombea);
        TextoFino.ajustado(g, font, Component.translatable(
                "gui.celestech.os.prod.camara.bomba").getString(), 156, 52, 186, 0xFFEBF1F7, 1.05f);
        // Flow per tick times 20 ticks per second. For example, 50 mB/t reads 1000 mB/s.
        int caudalSec = bombea ? menu.bomba.caudal() * 20 : 0;
        TextoFino.derechaAjustado(g, font, Numeros.miles(caudalSec) + " mB/s", 404, 52, 62,
                bombea ? 0xFF8EC0FF : 0xFF7D8A99, 0.95f);
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.salida").getString(), 428, 52, 140,
                salidaLlena ? 0xFFFF6A5A : 0xFF58D68D, 1.05f);
        TextoFino.ajustado(g, font, Fluids.WATER.getFluidType().getDescription().getString(), 434, 82, 76,
                0xFF8EC0FF, 1f);
        TextoFino.ajustado(g, font, Numeros.miles(cantidad) + " mB", 434, 102, 76, 0xFFEBF1F7, 0.95f);
        // The capacity label repeats the 4000 mB used as the divisor for nivel.
        TextoFino.ajustado(g, font, "/ " + Numeros.miles(4000L), 434, 118, 76, 0xFF7D8A99, 0.9f);
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.telemetria").getString(),
                428, 164, 140, 0xFF5CA8E6, 1.05f);
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.bomba.caudal").getString() + ": "
                + Numeros.miles(caudalSec) + " mB/s", 428, 184, 140, 0xFFEBF1F7, 0.95f);
        // The distance is stored in tenths and shown with one decimal. For example, 37 reads
        // "3.7".
        String tomaTxt = Component.translatable("gui.celestech.bomba.toma." + (toca ? "si" : "no"),
                String.format(Locale.ROOT, "%.1f", menu.distanciaDecimas() / 10f)).getString();
        TextoFino.ajustado(g, font, tomaTxt, 428, 200, 92, toca ? 0xFF58D68D : 0xFFFF6A5A, 0.9f);
        // The tier is clamped to 1..5 before indexing RITMO from zero, so tier 0 uses slot 0 and
        // tier 9 uses slot 4. The result is then scaled by the upgrades' rhythm effect.
        float mult = (float) (TierMaquina.RITMO[Mth.clamp(menu.bomba.getTier(), 1, 5) - 1]
                * menu.bomba.mejoras().efectos().ritmo());
        // The regex strips trailing zeros and any bare dot: "1.50" becomes "1.5", "2.00" becomes
        // "2", and "1.25" stays as it is.
        String multTxt = Component.translatable("gui.celestech.os.prod.velocidad").getString()
                + " ×" + String.format(Locale.ROOT, "%.2f", mult).replaceAll("\\.?0+$", "");
        TextoFino.derechaAjustado(g, font, multTxt, 568, 200, 48, 0xFF58D68D, 0.9f);
        // The breaker tooltip only appears off-monitor, matching the hover test passed to the
        // breaker drawing.
        if (!enMonitor) {
            EstacionProduccionOs.rotuloDisyuntor(g, font, mx, my, menu.estadoOsPack());
        }
    }

    /**
     * Draws a dark pipe with an accent core, then tests a sine every 2 px. Points above 0.62 get a
     * light band and points above 0.86 get the brightest band. The width is clamped so the last
     * band never passes x1.
     */
    private static void flujoLiquidoH(GuiGraphics g, int x0, int x1, int y, int alto, float t, float vel) {
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0, y, x1, y + alto, 0xFF1F4E9E);
            DibujoGui.rect(g, x0, y + 1, x1, y + alto - 1, ACENTO_AGUA);
            float fase = t * vel;
            for (int x = x0; x < x1; x += 2) {
                float u = (x - fase) * 0.35f;
                float s = 0.5f + 0.5f * Mth.sin(u);
                if (s > 0.62f) {
                    int w = Math.min(2, x1 - x);
                    int col = s > 0.86f ? 0xFFD6EEFF : 0xFF9ED0FF;
                    DibujoGui.rect(g, x, y + 1, x + w, y + alto - 1, col);
                }
            }
        });
    }

    /**
     * Vertical counterpart of flujoLiquidoH: the bands are laid along y and the clamp keeps the
     * last one from passing y1.
     */
    private static void flujoLiquidoV(GuiGraphics g, int x, int y0, int y1, int ancho, float t, float vel) {
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x, y0, x + ancho, y1, 0xFF1F4E9E);
            DibujoGui.rect(g, x + 1, y0, x + ancho - 1, y1, ACENTO_AGUA);
            float fase = t * vel;
            for (int y = y0; y < y1; y += 2) {
                float u = (y - fase) * 0.35f;
                float s = 0.5f + 0.5f * Mth.sin(u);
                if (s > 0.62f) {
                    int h = Math.min(2, y1 - y);
                    int col = s > 0.86f ? 0xFFD6EEFF : 0xFF9ED0FF;
                    DibujoGui.rect(g, x + 1, y, x + ancho - 1, y + h, col);
                }
            }
        });
    }
}
