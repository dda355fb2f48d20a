/*
 * Client screen for the kinetic transducer machine. It draws an analog RPM gauge, a row of
 * clickable gear notches, animated gears, and readouts for FE per tick, stress and buffered
 * energy. Everything inside ChasisFino.enFino is laid out in coordinates twice the screen's, so
 * mouse positions are doubled before any hit test. Input is not applied locally: the power button
 * and notch clicks only send an AccionMaquinaPayload for the machine's position, and what the
 * screen shows always comes from the menu's getters. State value 2 counts as running and gates
 * every animation and most colours.
 */
package com.velnevex.celestech.integracion.create.cliente;

import com.velnevex.celestech.cliente.comun.BotonFino;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.RelojFino;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.integracion.create.TransductorCineticoBE;
import com.velnevex.celestech.integracion.create.TransductorCineticoMenu;
import com.velnevex.celestech.red.AccionMaquinaPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

/**
 * Pantalla del transductor cinético: medidor de RPM analógico, selector de
 * marchas con las RPM como números, engranajes que giran con el eje, y las
 * magnitudes críticas siempre visibles — consumo (FE/t), estrés
 * usado/capacidad y energía acumulada.
 */
public class TransductorCineticoScreen extends PantallaFina<TransductorCineticoMenu> {

    /**
     * Size in screen units; the fine frame drawn in dibujarFondo is 380 by 352, double these.
     */
    public static final int ANCHO = 190;
    public static final int ALTO = 176;

    private static final int LATON = 0xffd9a441;
    private static final int LATON_OSCURO = 0xff7a5420;
    private static final int ANDESITA = 0xff9aa09a;
    private static final int ANDESITA_OSCURA = 0xff5c625d;
    private static final int ENERGIA = 0xffffd23c;

    /**
     * Notch geometry in doubled coordinates: notch i starts at 12 + 29i and is 27 wide, leaving a
     * 2 px gap, so notch 2 spans x 70 to 97 and y 124 to 146.
     */
    private static final int MARCHA_X0 = 12;
    private static final int MARCHA_Y0 = 124;
    private static final int MARCHA_ANCHO = 27;
    private static final int MARCHA_PASO = 29;
    private static final int MARCHA_ALTO = 22;

    /**
     * Keeps animation values that persist between frames, each under its own string key ("vel",
     * "giro", "aguja", "flujo"), so a key reused in two places would share one value.
     */
    private final RelojFino reloj = new RelojFino();

    public TransductorCineticoScreen(TransductorCineticoMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
    }

    @Override
    protected void init() {
        super.init();
        // Power toggle: its label is re-read from menu.encendido() on each use, and a press sends
        // action 4 with value 0.
        addRenderableWidget(new BotonFino(154, 5, 31, 12,
                () -> Component.translatable(menu.encendido()
                        ? "gui.celestech.transductor.apagar" : "gui.celestech.transductor.encender"),
                BotonFino.Icono.NINGUNO, 0.9f,
                () -> accion(4, 0), menu::encendido));
    }

    /**
     * The screen uses code 1 with a gear index and code 4 with 0; the server side interprets both.
     */
    private void accion(int accion, int valor) {
        AccionMaquinaPayload.enviar(menu.posicionMaquina(), accion, valor);
    }

    /**
     * State 1 maps to red and state 2, the running state, to orange; any other value is grey.
     */
    private int colorEstado() {
        return switch (menu.estado()) {
            case 1 -> 0xffff6a5a;
            case 2 -> 0xffff9a3a;
            default -> 0xff8a919b;
        };
    }

    // ---- Engranajes ---------------------------------------------------------

    /** Engrane dentado 3D: dientes (raíz oscura, cara clara) + centro + eje. */
    private static void engranaje(GuiGraphics g, int cx, int cy, int r, int dientes,
                                  float fase, int claro, int oscuro) {
        // Angle between teeth, for example 12 teeth give π/6.
        float paso = (float) (Math.PI * 2) / dientes;
        for (int k = 0; k < dientes; k++) {
            float a = fase + k * paso;
            float c = Mth.cos(a), sn = Mth.sin(a);
            // Each tooth runs from 0.85r to 1.25r and is drawn twice, a wide dark stroke with a
            // narrower light one on top. For r = 18 the widths are 7 and 4; for r = 8 the minimums
            // apply and give 4 and 2.
            KitFino.linea(g, cx + c * r * 0.85f, cy + sn * r * 0.85f,
                    cx + c * r * 1.25f, cy + sn * r * 1.25f, Math.max(4, Math.round(r * 0.38f)), oscuro);
            KitFino.linea(g, cx + c * r * 0.85f, cy + sn * r * 0.85f,
                    cx + c * r * 1.25f, cy + sn * r * 1.25f, Math.max(2, Math.round(r * 0.24f)), claro);
        }
        // Discs go from largest to smallest because each covers the previous one, giving a dark
        // rim, a light face and a dark hub.
        KitFino.disco(g, cx, cy, r + 2, oscuro);
        KitFino.disco(g, cx, cy, r, claro);
        KitFino.disco(g, cx, cy, Math.round(r * 0.62f), 0xff14171c);
        // Four spokes offset by 45° that turn with the same phase as the teeth.
        for (int k = 0; k < 4; k++) { // aspas del eje
            float a = fase + k * (float) Math.PI / 2 + 0.7853982f;
            KitFino.linea(g, cx + Mth.cos(a) * r * 0.2f, cy + Mth.sin(a) * r * 0.2f,
                    cx + Mth.cos(a) * r * 0.66f, cy + Mth.sin(a) * r * 0.66f, Math.max(2, Math.round(r * 0.16f)), oscuro);
        }
        KitFino.disco(g, cx, cy, Math.max(2, Math.round(r * 0.3f)), ANDESITA);
    }

    // ---- Geometría del catálogo de marchas ---------------------------------

    private static int[] muesca(int i) {
        // Returns {x0, y0, x1, y1} in doubled coordinates, with x1 and y1 exclusive in the hit
        // tests.
        int x = MARCHA_X0 + i * MARCHA_PASO;
        return new int[]{x, MARCHA_Y0, x + MARCHA_ANCHO, MARCHA_Y0 + MARCHA_ALTO};
    }

    // ---- Clics: elegir marcha ----------------------------------------------

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // Only the left button picks a gear. The first notch hit sends action 1 with its index and
        // consumes the click; any other click falls through to the parent.
        if (boton == 0) {
            for (int i = 0; i < TransductorCineticoBE.VELOCIDADES.length; i++) {
                int[] m = muesca(i);
                if (mx * 2 >= m[0] && mx * 2 < m[2] && my * 2 >= m[1] && my * 2 < m[3]) {
                    accion(1, i);
                    return true;
                }
            }
        }
        return super.alClic(mx, my, boton);
    }

    // ---- Fondo: el instrumento completo -----------------------------------

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        entrada.tiempo();
        // Doubled mouse position, used for hover colours and the stress tooltip.
        int mxf = mx * 2, myf = my * 2;
        boolean marcha = menu.estado() == 2;
        int rpm = menu.rpm();

        ChasisFino.enFino(g, () -> {
            ChasisFino.marco(g, 0, 0, 380, 352);
            ChasisFino.hueco(g, 5, 5, 375, 150);     // monitor
            ChasisFino.franjaDeAviso(g, 4, 150, 376, 162);
            ChasisFino.chapa(g, 5, 162, 375, 347);   // panel de control

            // Título + estado en cápsula.
            TextoFino.dibujar(g, font, title.getString(), 20, 14, 0xffff9a3a, 1.45f);
            int color = colorEstado();
            ChasisFino.capsula(g, 196, 10, 298, 32, color);
            TextoFino.centrado(g, font,
                    Component.translatable("gui.celestech.transductor.estado." + menu.estado()).getString(),
                    247, 16, color, 1.15f);

            // Scanlines del monitor.
            DibujoGui.lote(g, () -> {
                for (int y = 36; y < 148; y += 4) DibujoGui.rect(g, 8, y, 372, y + 1, DibujoGui.alfa(0xffffffff, 5));
            });

            // ===== Medidor de RPM (izquierda) ================================
            float vel = reloj.suave("vel", marcha ? Mth.clamp(rpm / 12.0f, 0.8f, 14.0f) : 0.0f, 3.0f);
            // Phase accumulated from the smoothed speed; both gears and the energy particles read
            // it.
            float giro = reloj.fase("giro", vel);
            // Needle position is the square root of rpm relative to the last VELOCIDADES entry, so
            // a quarter of that value puts the needle at 0.5.
            float objetivo = marcha ? Mth.sqrt((float) rpm / TransductorCineticoBE.VELOCIDADES[TransductorCineticoBE.VELOCIDADES.length - 1]) : 0.0f;
            float aguja = reloj.suave("aguja", objetivo, 5.0f);
            InstrumentosFinos.aguja(g, 96, 78, 50, aguja, marcha ? 0xffff9a3a : 0xff5a626c);
            TextoFino.centrado(g, font, Numeros.miles(marcha ? rpm : 0L), 96, 96,
                    marcha ? 0xffffe0b0 : 0xff8a919b, 2.0f);
            TextoFino.centrado(g, font, "RPM", 96, 114, 0xff8a919b, 1.05f);

            // Numeritos de cada velocidad en su muesca.
            for (int i = 0; i < TransductorCineticoBE.VELOCIDADES.length; i++) {
                int[] m = muesca(i);
                boolean elegida = i == menu.marcha();
                boolean encima = mxf >= m[0] && mxf < m[2] && myf >= m[1] && myf < m[3];
                // Fill order matters: halo, then the steel inset 2 px in, then a 2 px highlight
                // strip. The selected colour wins over the hover colour.
                g.fill(m[0], m[1], m[2], m[3], elegida ? 0xff7a3d0c : encima ? 0xffb8864a : 0xff3c424c);      // halo
                g.fill(m[0] + 2, m[1] + 2, m[2] - 2, m[3] - 2, elegida ? 0xff4a2a10 : 0xff14171c);           // acero
                g.fill(m[0] + 2, m[1] + 2, m[2] - 2, m[1] + 4, DibujoGui.alfa(0xffffffff, elegida ? 60 : 22)); // reflejo
                TextoFino.centrado(g, font, String.valueOf(TransductorCineticoBE.VELOCIDADES[i]),
                        (m[0] + m[2]) / 2f, m[1] + 7, elegida ? 0xffffe0b0 : encima ? 0xffffc24d : 0xffc8cdd3, 1.15f);
                // The LED lights only for the selected gear, in a brighter amber while running.
                InstrumentosFinos.led(g, (m[0] + m[2]) / 2, m[3] - 4, 2,
                        elegida ? (marcha ? 0xffffc24d : 0xffffd27a) : 0xff4a515b, elegida);
            }

            // ===== Transductor 3D: engranes + flujo de energía ===============
            int gx = 262, gy = 73;
            // Separate phase for the FE chevrons, advancing at 1.4 only while running.
            float flujo = reloj.fase("flujo", marcha ? 1.4f : 0.0f);  // partículas yendo a la carga
            // Banda de transmisión: andesita de relieve entre el eje y la carga.
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, gx, gy - 4, 368, gy + 4, ANDESITA_OSCURA);
                DibujoGui.rect(g, gx, gy - 4, 368, gy - 1, ANDESITA);                          // cara de luz
                DibujoGui.rect(g, 361, gy - 7, 372, gy + 7, 0xff454d57);                       // brida/carga
                DibujoGui.rect(g, 361, gy - 7, 372, gy - 5, DibujoGui.alfa(0xffffffff, 40));
            });
            if (marcha) {
                // Energía fluyendo del eje hacia la carga, en partículas.
                DibujoGui.lote(g, () -> {
                    for (int k = 0; k < 5; k++) {
                        // Five particles spaced 14 apart wrap inside a 70-wide window starting 36
                        // right of the gear centre (x 298 to 368). Any that reach x 361, where the
                        // flange starts, are skipped. With giro = 2, particle 0 sits at 298 + 10 =
                        // 308.
                        float x = gx + 36 + ((giro * 5 + k * 14) % 70) * 1.0f;
                        if (x < 361) DibujoGui.rect(g, Math.round(x), gy - 3, Math.round(x) + 2, gy + 3, DibujoGui.alfa(0xff3a3f3b, 200));
                    }
                });
            }
            TextoFino.dibujar(g, font, "FE", 204, gy - 19, marcha ? ENERGIA : 0xff8a919b, 1.2f);  // llega en rayos
            for (int k = 0; k < 3; k++) {
                // The shift wraps at 14, the chevron spacing, so the motion loops without a jump.
                // Alpha rises 80, 135, 190 along the three chevrons.
                float x = 204 + k * 14 + (marcha ? (flujo * 2.5f) % 14 : 0);
                int al = marcha ? 80 + k * 55 : 60;
                int col = DibujoGui.alfa(marcha ? ENERGIA : 0xff4a515b, al);
                KitFino.linea(g, x, gy - 7, x + 7, gy, 3, col);
                KitFino.linea(g, x + 7, gy, x, gy + 7, 3, col);
            }
            if (marcha) KitFino.halo(g, gx, gy, 38, 0xffff9a3a, 55);
            // Engranaje de la carga (chico, en sentido contrario) y del eje (grande, latón).
            engranaje(g, gx + 21, gy + 18, 8, 6, -giro * 2.0f + 0.5235988f, ANDESITA, ANDESITA_OSCURA);
            engranaje(g, gx, gy, 18, 12, giro, LATON, LATON_OSCURO);

            // ===== Instrumentos de energía (derecha) =========================
            // Consumo siempre visible, en FE/TICK.
            TextoFino.dibujar(g, font, Component.translatable("gui.celestech.transductor.gasto").getString(), 306, 37, 0xff8a919b, 1.0f);
            String gasto = Numeros.miles(menu.gasto());
            TextoFino.dibujar(g, font, gasto, 306, 47, marcha ? ENERGIA : 0xff8a919b, 1.5f);
            // The unit is placed after the number's width scaled by 1.5 plus 4 px, so it follows
            // the value at any length.
            TextoFino.dibujar(g, font, "FE/t", 306 + Math.round(font.width(gasto) * 1.5f) + 4, 52, 0xff8a919b, 1.0f);

            // Estrés EN NÚMEROS USADO/CAPACIDAD y barra; avisa rojo cerca del tope.
            float carga = menu.capacidad() <= 0 ? 0 : Mth.clamp((float) menu.estres() / menu.capacidad(), 0, 1);
            boolean tope = marcha && carga > 0.92f;
            TextoFino.dibujar(g, font, Component.translatable("gui.celestech.transductor.estres").getString(), 204, 102, 0xff8a919b, 1.1f);
            TextoFino.derecha(g, font, Numeros.miles(menu.estres()) + " / " + Numeros.miles(menu.capacidad()) + " su",
                    364, 102, tope ? 0xffff6a5a : 0xffc8cdd3, 1.1f);
            // The bar shows 0 when not running, even though the text above still prints the
            // current stress and capacity.
            InstrumentosFinos.barraSegmentada(g, 204, 113, 364, 122, 24, marcha ? carga : 0, tope ? 0xffff6a5a : LATON, tope ? 0xffffb0a0 : 0xffffe08a);

            // Energía acumulada (buffer).
            TextoFino.dibujar(g, font, Component.translatable("gui.celestech.transductor.energia").getString(), 204, 128, 0xff8a919b, 1.1f);
            // energia() is treated as a fraction; 0.456 prints as 46% and also fills the bar
            // below.
            TextoFino.derecha(g, font, Math.round(menu.energia() * 100.0f) + "%", 364, 128, ENERGIA, 1.1f);
            InstrumentosFinos.barraSegmentada(g, 204, 138, 364, 147, 24, menu.energia(), ENERGIA, 0xfffff0a0);

            EntradaDePantalla.velo(g, entrada.panel(1), 5, 5, 375, 150);

            // ===== Panel de control ==========================================
            TextoFino.dibujar(g, font, Component.translatable("container.inventory").getString(), 28, 168, 0xffc8cdd3, 1.45f);
            ChasisFino.ranurasInventario(g, 14, 92);
            EntradaDePantalla.velo(g, entrada.panel(2), 5, 162, 375, 347);

            // Screws are placed on the full doubled frame.
            ChasisFino.tornillos(g, 0, 0, ANCHO * 2, ALTO * 2, 14);

            // Nota explicativa del estrés al pasar por encima.
            if (mxf >= 204 && mxf < 364 && myf >= 100 && myf < 124) {
                ChasisFino.nota(g, font, mxf, myf, List.of(
                                Component.translatable("gui.celestech.transductor.estres").getString(),
                                Component.translatable("gui.celestech.transductor.nota_estres").getString()),
                        List.of(LATON, 0xff8a919b), ANCHO * 2, ALTO * 2);
            }
        });
    }
}
