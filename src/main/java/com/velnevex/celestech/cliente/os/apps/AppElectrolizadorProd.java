/*
 * Draws the electrolyzer's production screen inside the OS desktop and handles its clicks. Each
 * dibujar call first eases the displayed water, H2, O2 and activity levels toward targets read
 * from the menu, and samples a scrolling telemetry graph. It then paints static panels in one
 * batch, the animated central cell, the two gas tanks with their vent buttons, the cycle bar and
 * finally the text on top. alClic sends a vent action for H2 or O2 and stamps the time that the
 * next frames use for a short flash on that button.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.maquina.TierMaquina;
import com.velnevex.celestech.procesado.EstadoProcesado;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.procesado.ProcesadoMenu;
import com.velnevex.celestech.red.AccionMaquinaPayload;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** App "Producción" de la OS para el Electrolizador: depósito de agua, celda con burbujas
 *  y tanques de salida de H2 / O2 con botón de ventear. */
public final class AppElectrolizadorProd implements AppOs {
    private static final int ACENTO_AGUA = 0xFF38C4F0;
    private static final int AGUA_CLARO = 0xFF58C2E8;
    private static final int AGUA_OSCURO = 0xFF1B5A78;
    private static final int AGUA_FILO = 0xFFB4EEFF;
    private static final int GAS_H2 = 0xFFD6EDFF;
    private static final int GAS_O2 = 0xFF7DC0FF;
    private static final int COBRE = 0xFFC8702A;

    private final ProcesadoMenu menu;
    /**
     * Array returned for this machine's block position; this class writes into it in place,
     * shifting values left and appending the newest sample at the end.
     */
    private final float[] grafica;
    /**
     * Negative means no sample has been taken yet, which forces a sample on the first frame.
     */
    private float ultimoMuestreo = -1f;
    // Animación suavizada (objetivos alcanzados vía lerp por dt → arrancan/paran sin salto).
    private float aguaV = -1f;
    private float h2V, o2V;
    /**
     * Eased toward 1 when running, 0.3 when active but not running, or 0 otherwise; it drives
     * bubble speed, bubble opacity and electrode glow.
     */
    private float act;                 // 0=reposo, 1=procesando (apaga con suavidad)
    private float faseBurbujas;
    private long ultimoNs = System.nanoTime();
    /**
     * Counts the first four frames, during which levels snap instead of easing, so opening the app
     * does not show tanks filling from empty.
     */
    private int framesInicio;

    // Flash visual al ventear (feedback inmediato).
    private long ventHMs = -1, ventOMs = -1;

    public AppElectrolizadorProd(ProcesadoMenu menu) {
        this.menu = menu;
        grafica = EstacionProduccionOs.graficaDe(menu.maquina.getBlockPos());
    }

    @Override public int id() { return 1; }
    @Override public String nombre() { return Component.translatable("gui.celestech.os.app.produccion").getString(); }
    @Override public int indiceIcono() { return 0; }
    @Override public int colorAcento() { return ACENTO_AGUA; }
    @Override public boolean usaRanurasProduccion() { return true; }

    /**
     * Draws a 36-pixel slot frame: a dark outer square, a one-pixel ring in the given colour (or
     * the default grey when borde is 0), and a dark fill.
     */
    private static void slot36(GuiGraphics g, int x, int y, int borde) {
        DibujoGui.rect(g, x, y, x + 36, y + 36, 0xFF0A0D12);
        DibujoGui.rect(g, x + 1, y + 1, x + 35, y + 35, borde != 0 ? borde : 0xFF2B3440);
        DibujoGui.rect(g, x + 2, y + 2, x + 34, y + 34, 0xFF14181F);
    }

    /**
     * Order matters: the batch and the scene helpers paint shapes first, and all text is drawn
     * afterwards so it stays in front.
     */
    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        ProcesadoBE m = menu.maquina;
        EstadoProcesado est = m.estado();
        int pausa = menu.pausa();
        boolean activa = est.activa();
        // Running for display purposes only when the state is FUNCIONANDO and there is no pause
        // code.
        boolean funciona = est == EstadoProcesado.FUNCIONANDO && pausa == 0;
        float progreso = Mth.clamp(menu.progreso(), 0f, 1f);
        int colEstado = EscritorioOs.colorEstadoProcesado(pausa, est);

        // ── Dinámica (independiente del fps; los objetivos solo cambian con cada sync) ─────────
        long ahoraNs = System.nanoTime();
        // Frame time in seconds, clamped to 0–0.05, so a two-second stall advances the animation
        // by only 0.05 s instead of jumping.
        float dt = Math.min(0.05f, Math.max(0f, (ahoraNs - ultimoNs) / 1_000_000_000f));
        ultimoNs = ahoraNs;
        // One shared scale for all three tanks: the largest capacity, but never below 8000. With
        // three 4000 mB tanks, cap is 8000 and 4000 mB of water shows as half full.
        float cap = Math.max(8000, Math.max(m.agua().getCapacity(),
                Math.max(m.hidrogeno().getCapacity(), m.oxigeno().getCapacity())));
        float objAgua = Mth.clamp(menu.agua() / cap, 0f, 1f);
        float objH2 = Mth.clamp(menu.hidrogeno() / cap, 0f, 1f);
        float objO2 = Mth.clamp(menu.oxigeno() / cap, 0f, 1f);
        float objAct = funciona ? 1f : activa ? 0.3f : 0f;
        // Snaps to the targets on the first four frames or while aguaV is still unset; after that
        // the levels ease toward their targets.
        if (aguaV < 0 || framesInicio < 4) { framesInicio++; aguaV = objAgua; h2V = objH2; o2V = objO2; act = objAct; }
        else {
            // Exponential easing per frame: at 60 fps dt is about 0.0167, so levels close about
            // 13% of the remaining gap each frame and activity about 8%; min(1) stops overshoot.
            float k = Math.min(1f, dt * 8f), a = Math.min(1f, dt * 5f);
            aguaV += (objAgua - aguaV) * k; h2V += (objH2 - h2V) * k; o2V += (objO2 - o2V) * k;
            act += (objAct - act) * a;
        }
        // Las burbujas avanzan con una fase propia por segundo real, con velocidad escalada por la actividad.
        faseBurbujas += dt * (0.85f + 0.55f * act);
        // Wrapping at 1000 keeps float precision; bubble positions use the phase modulo 1, and
        // both 1000 and 1000 × 1.15 = 1150 are whole numbers, so the wrap causes no visible jump.
        faseBurbujas %= 1000f;
        // Samples every 0.22 time units, or at once if t has gone backwards.
        if (ultimoMuestreo < 0 || t - ultimoMuestreo >= 0.22f || t < ultimoMuestreo) {
            ultimoMuestreo = t;
            System.arraycopy(grafica, 1, grafica, 0, grafica.length - 1);
            // While running, samples oscillate between 0.58 and 0.94; active-but-stopped gives
            // 0.25, and idle gives 0.08.
            grafica[grafica.length - 1] = funciona ? 0.58f + 0.36f * (0.5f + 0.5f * Mth.sin(t * 4.5f))
                    : activa ? 0.25f : 0.08f;
        }

        // Slot coordinates for this machine type; each is doubled and shifted by 2 to place the
        // 36-pixel frames.
        int[][] ranuras = ProcesadoMenu.ranuras(menu.tipo());
        // Pause code 2 is treated as no energy and 3 as output full.
        boolean sinEnergia = pausa == 2, salidaLlena = pausa == 3;
        boolean hayAgua = menu.agua() > 0;
        // A tank counts as full at 95% of the shared cap: with cap 8000 that is 7600 mB or more.
        boolean h2Lleno = menu.hidrogeno() >= cap * 0.95f, o2Lleno = menu.oxigeno() >= cap * 0.95f;
        // Bar colour priority: red for output full or no energy, then the water accent when
        // running, amber when active, and grey otherwise.
        int colBarra = salidaLlena || sinEnergia ? 0xFFFF6A5A : funciona ? ACENTO_AGUA : activa ? 0xFFFFD27A : 0xFF3E4754;
        int feTick = menu.consumo();
        long ahoraMs = Util.getMillis();
        // Vent-button hover boxes; these match the rectangles drawn by dibujarGasSalida and tested
        // in alClic, and hover is off when shown on a monitor.
        boolean overVentH = !enMonitor && mxf >= 428 && mxf < 495 && myf >= 130 && myf < 146;
        boolean overVentO = !enMonitor && mxf >= 501 && mxf < 568 && myf >= 130 && myf < 146;
        boolean pulsoVentH = ventHMs > 0 && ahoraMs - ventHMs < 420, pulsoVentO = ventOMs > 0 && ahoraMs - ventOMs < 420;

        // ═══ Capas 2D en un solo lote de dibujo ═══════════════════════════════════════════════════
        DibujoGui.lote(g, () -> {
            // Panel izquierdo.
            EstacionProduccionOs.tarjeta(g, 24, 46, 128, 266, ACENTO_AGUA);
            DibujoGui.rect(g, 34, 74, 118, 168, 0xFF12161C);
            DibujoGui.rect(g, 34, 174, 118, 254, 0xFF12161C);
            DibujoGui.rect(g, 34, 174, 118, 176, 0xFF28303C);
            // Cubeta de entrada (izquierda).
            DibujoGui.rect(g, 40, 78, 62, 150, 0xFF0A0D12);
            DibujoGui.rect(g, 42, 80, 60, 148, 0xFF111720);
            // The inlet cell's water column is up to 66 pixels tall; aguaV 0.5 gives 33.
            int altoAgua = Math.round(66f * aguaV);
            if (altoAgua > 0) {
                DibujoGui.rect(g, 42, 148 - altoAgua, 60, 148, AGUA_OSCURO);
                DibujoGui.rect(g, 44, 148 - altoAgua, 58, 148, AGUA_CLARO);
                DibujoGui.rect(g, 42, 148 - altoAgua, 60, 150 - altoAgua, AGUA_FILO);
            }

            // Limited by both the type's input plus output count and the slot table's length, so a
            // short table cannot overrun.
            for (int i = 0; i < menu.tipo().entradas() + menu.tipo().salidas() && i < ranuras.length; i++) {
                boolean tieneSlot = !m.inventario().getStackInSlot(i).isEmpty();
                slot36(g, ranuras[i][0] * 2 - 2, ranuras[i][1] * 2 - 2, tieneSlot ? 0xFF38C4F0 : 0);
            }

            // The strip under the inlet is green when any water is present and red when there is
            // none.
            DibujoGui.rect(g, 40, 158, 112, 162, hayAgua ? 0xFF58D68D : 0xFFFF6A5A);

            // Equaliser intensity scales with consumption: 60 FE/t gives 0.5, and anything at or
            // below 30 FE/t bottoms out at 0.25.
            EstacionProduccionOs.dibujarEcualizadorYDisyuntor(g, sinEnergia, funciona || activa,
                    Mth.clamp(feTick / 120f, 0.25f, 1f), t, EstacionProduccionOs.apagada(menu.estadoOsPack()),
                    !enMonitor && EstacionProduccionOs.enDisyuntor(mxf, myf));

            // Tarjeta central.
            EstacionProduccionOs.tarjeta(g, 136, 46, 412, 266, ACENTO_AGUA);
            DibujoGui.rect(g, 148, 74, 400, 220, 0xFF0B0E13);
            DibujoGui.rect(g, 148, 74, 400, 76, 0xFF363E4A);
            DibujoGui.rect(g, 148, 228, 400, 254, 0xFF0B0E13);

            // Paneles de salida.
            EstacionProduccionOs.tarjeta(g, 420, 46, 576, 154, salidaLlena ? 0xFFFF6A5A : 0xFF58D68D);
            DibujoGui.rect(g, 426, 72, 497, 148, 0xFF12161C);
            DibujoGui.rect(g, 499, 72, 570, 148, 0xFF12161C);
            EstacionProduccionOs.tarjeta(g, 420, 158, 576, 266, 0xFF5CA8E6);
            EstacionProduccionOs.dibujarGraficaTelemetria(g, grafica);

            // Flechas de flujo (reposan a 0 sin actividad, salen sincronizadas con el progreso).
            float progVisual = funciona ? progreso : activa ? Math.max(0.08f, progreso) : 0f;
            // The water inlet arrow stays empty without water, even while gas arrows move.
            EstacionProduccionOs.dibujarFlechaProgreso(g, 118, 142, 114, hayAgua ? progVisual : 0, AGUA_CLARO, funciona && hayAgua, t);
            EstacionProduccionOs.dibujarFlechaProgreso(g, 402, 424, 92, progVisual, GAS_H2, funciona, t);
            EstacionProduccionOs.dibujarFlechaProgreso(g, 402, 424, 126, progVisual, GAS_O2, funciona, t);
        });

        // ═══ ESCENA CENTRAL: celda de electrólisis (agua → burbujas H₂ / O₂) ═════════════════════
        dibujarEscenaCentral(g, font, t);

        // ═══ Tanques de salida (compuertas de ventileo) ══════════════════════════════════════════
        dibujarGasSalida(g, font, 428, 495, "H2", menu.hidrogeno(), h2V, GAS_H2, h2Lleno, overVentH, pulsoVentH);
        dibujarGasSalida(g, font, 501, 568, "O2", menu.oxigeno(), o2V, GAS_O2, o2Lleno, overVentO, pulsoVentO);

        // Progreso del ciclo.
        InstrumentosFinos.barraSegmentada(g, 154, 234, 394, 248, 20, progreso, colBarra, DibujoGui.mezcla(colBarra, 0xFFFFFFFF, 0.45f));

        // ── Textos (capas tipográficas al frente) ──────────────────────────────────────────────
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.entrada").getString(), 32, 52, 88, ACENTO_AGUA, 1.05f);
        // Shows consumption as a negative figure, such as "-60 FE/t", or "0 FE/t" when none is
        // drawn.
        TextoFino.centradoAjustado(g, font, (feTick > 0 ? "-" + feTick : "0") + " FE/t", 76, 223, 76,
                feTick > 0 ? ACENTO_AGUA : 0xFF8F9DAE, 1.0f);
        TextoFino.centradoAjustado(g, font, EscritorioOs.textoEstadoProcesado(pausa, est).getString(), 76, 239, 76, colEstado, 0.9f);
        InstrumentosFinos.led(g, 147, 57, 3, colEstado, funciona || activa);
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.camara.electrolizador").getString(), 156, 52, 196, 0xFFEBF1F7, 1.05f);
        TextoFino.derechaAjustado(g, font, Math.round(progreso * 100) + "%", 404, 52, 46, colBarra, 1.05f);
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.salida").getString(), 428, 52, 140, salidaLlena ? 0xFFFF6A5A : 0xFF58D68D, 1.05f);
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.telemetria").getString(), 428, 164, 140, 0xFF5CA8E6, 1.05f);
        // Duration is in ticks and divided by 20 for seconds: 100 ticks shows "5.0"; zero or less
        // shows the no-recipe text.
        String cicloTxt = menu.duracion() > 0
                ? Component.translatable("gui.celestech.procesado.ciclo", String.format("%.1f", menu.duracion() / 20f)).getString()
                : Component.translatable("gui.celestech.procesado.sin_receta").getString();
        TextoFino.ajustado(g, font, cicloTxt, 428, 184, 140, 0xFFEBF1F7, 0.95f);
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.procesado.hechas", menu.hechas()).getString(), 428, 200, 82, 0xFF9AA6B8, 0.95f);
        // Speed multiplier: the tier is clamped to 1–5 to index RITMO, then multiplied by the
        // upgrades' rate effect.
        float mult = (float) (TierMaquina.RITMO[Mth.clamp(menu.tier(), 1, 5) - 1] * m.mejoras().efectos().ritmo());
        String multTxt = Component.translatable("gui.celestech.os.prod.velocidad").getString() + " ×"
                + String.format("%.2f", mult).replaceAll("\\.?0+$", "");
        TextoFino.derechaAjustado(g, font, multTxt, 568, 200, 56, 0xFF58D68D, 0.9f);
        // The breaker label depends on the mouse, so it is skipped on a monitor.
        if (!enMonitor) EstacionProduccionOs.rotuloDisyuntor(g, font, mxf, myf, menu.estadoOsPack());
    }

    /**
     * Paints the water reservoir, feed pipe, electrolysis cell with surface ripples, two
     * electrodes and rising bubbles, then the reservoir's mB label, all from the eased fields.
     */
    private void dibujarEscenaCentral(GuiGraphics g, Font font, float t) {
        int wx0 = 162, wx1 = 184, wy0 = 92, wy1 = 194;   // depósito de agua
        int vx0 = 210, vx1 = 378, vy0 = 92, vy1 = 194;   // cubeta de electrólisis
        int xAnodo = 260, xCatodo = 328;
        DibujoGui.lote(g, () -> {
            // Depósito de agua.
            DibujoGui.rect(g, wx0, wy0, wx1, wy1, 0xFF1A222E);
            DibujoGui.rect(g, wx0 + 2, wy0 + 2, wx1 - 2, wy1 - 2, 0xFF0E131A);
            DibujoGui.rect(g, wx0 - 1, wy0, wx1 + 1, wy0 + 2, 0xFF424E5E);
            DibujoGui.rect(g, wx0 - 1, wy1 - 2, wx1 + 1, wy1, 0xFF2D3644);
            // Nivel de agua del depósito.
            int hAgua = Math.round((wy1 - wy0 - 4) * aguaV);
            if (hAgua > 0) {
                int top = wy1 - 2 - hAgua;
                DibujoGui.rect(g, wx0 + 2, top, wx1 - 2, wy1 - 2, AGUA_OSCURO);
                DibujoGui.rect(g, wx0 + 4, top, wx1 - 4, wy1 - 2, AGUA_CLARO);
                DibujoGui.rect(g, wx0 + 2, top, wx1 - 2, top + 2, AGUA_FILO);
            }
            // Tubo de alimentación del depósito a la cuba.
            DibujoGui.rect(g, wx1, 174, vx0, 180, 0xFF232B36);
            DibujoGui.rect(g, wx1, 176, vx0, 178, aguaV > 0.01f ? AGUA_CLARO : 0xFF131820);
            // Cuba de electrólisis.
            DibujoGui.rect(g, vx0, vy0, vx1, vy1, 0xFF242D3A);
            DibujoGui.rect(g, vx0 + 2, vy0 + 2, vx1 - 2, vy1 - 2, 0xFF0E131B);
            DibujoGui.rect(g, vx0 - 2, vy0, vx1 + 2, vy0 + 3, 0xFF4B586A);
            DibujoGui.rect(g, vx0 - 2, vy1 - 3, vx1 + 2, vy1, 0xFF323C4A);
            // Agua de la cuba con oleaje en la superficie.
            float nivelCelda = aguaV < 0.005f ? 0f : (0.28f + 0.56f * aguaV);
            int hCelda = Math.round((vy1 - vy0 - 6) * nivelCelda);
            if (hCelda > 0) {
                int top = vy1 - 3 - hCelda;
                // Two-pixel bands shading from light at the surface to dark at the bottom, at
                // alpha 155.
                for (int y = top; y < vy1 - 3; y += 2) {
                    float f = (float) (y - top) / Math.max(1, vy1 - 3 - top);
                    DibujoGui.rect(g, vx0 + 2, y, vx1 - 2, Math.min(vy1 - 3, y + 2), DibujoGui.alfa(DibujoGui.mezcla(AGUA_CLARO, AGUA_OSCURO, f), 155));
                }
                for (int x = vx0 + 3; x < vx1 - 3; x += 4) {
                    // Ripple offset of -1 to 1 pixel per 4-pixel column, moving with time.
                    int dy = Math.round(Mth.sin(x * 0.16f + t * 3.5f) * 1.1f);
                    DibujoGui.rect(g, x, top + dy, x + 3, top + dy + 2, DibujoGui.alfa(AGUA_FILO, 200));
                }
            }
            // Ánodo y cátodo dentro del agua.
            DibujoGui.rect(g, xAnodo - 4, vy0 - 5, xAnodo + 4, vy0 + 6, 0xFF2E3744);
            DibujoGui.rect(g, xCatodo - 4, vy0 - 5, xCatodo + 4, vy0 + 6, 0xFF2E3744);
            // Electrode tips light up only above 0.2 activity.
            DibujoGui.rect(g, xAnodo - 2, vy0 - 3, xAnodo + 2, vy0 + 1, act > 0.2f ? 0xFFFFB050 : 0xFF4A3520);
            DibujoGui.rect(g, xCatodo - 2, vy0 - 3, xCatodo + 2, vy0 + 1, act > 0.2f ? 0xFF38E1FF : 0xFF203842);
            DibujoGui.rect(g, xAnodo - 3, vy0 + 6, xAnodo + 3, vy1 - 14, COBRE);
            DibujoGui.rect(g, xAnodo - 2, vy0 + 6, xAnodo, vy1 - 14, 0xFFE9A15A);
            DibujoGui.rect(g, xCatodo - 3, vy0 + 6, xCatodo + 3, vy1 - 14, 0xFF8C98A6);
            DibujoGui.rect(g, xCatodo - 2, vy0 + 6, xCatodo, vy1 - 14, 0xFFD3DCE6);
            // Burbujas: O₂ (lenta) nace en el ánodo; H₂ (vigorosa) en el cátodo.
            if (act > 0.08f && aguaV > 0.01f) {
                for (int i = 0; i < 5; i++) {
                    // Five O2 bubbles spaced a fifth of a cycle apart; each rises 74 pixels and
                    // fades to half opacity at the top, scaled by activity.
                    float f = Mth.positiveModulo(faseBurbujas + i * 0.20f, 1f);
                    int yo = vy1 - 12 - Math.round(f * 74f);
                    int xo = xAnodo + Math.round(Mth.sin(i * 2.1f + t * 4f) * 6f);
                    DibujoGui.rect(g, xo, yo, xo + 3, yo + 3, DibujoGui.alfa(GAS_O2, Math.round(210f * (1f - f * 0.5f) * act)));
                }
                for (int i = 0; i < 10; i++) {
                    // Ten H2 bubbles move 1.15 times faster, spaced a tenth apart, with a wider
                    // sway.
                    float f = Mth.positiveModulo(faseBurbujas * 1.15f + i * 0.10f, 1f);
                    int yh = vy1 - 12 - Math.round(f * 74f);
                    int xh = xCatodo + Math.round(Mth.sin(i * 1.9f + t * 5f) * 7f);
                    DibujoGui.rect(g, xh, yh, xh + 3, yh + 3, DibujoGui.alfa(GAS_H2, Math.round(225f * (1f - f * 0.5f) * act)));
                }
            }
        });

        TextoFino.centradoAjustado(g, font, Numeros.miles(menu.agua()) + " mB", (wx0 + wx1) / 2f, 202, 54, AGUA_FILO, 0.85f);
    }

    /** Cápsula de salida de la celda: nivel del gas + botón grande de ventear. */
    private void dibujarGasSalida(GuiGraphics g, Font font, int x0, int x1, String formula, int mb, float nivel, int colorGas, boolean lleno, boolean overVent, boolean pulso) {
        int tx0 = x0 + 4, tx1 = tx0 + 18, ty0 = 76, ty1 = 124;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, tx0, ty0, tx1, ty1, 0xFF0A0D12);
            DibujoGui.rect(g, tx0 + 1, ty0 + 1, tx1 - 1, ty1 - 1, 0xFF141922);
            // Fill height is 44 pixels at full: a level of 0.25 gives 11.
            int alto = Math.round(44f * Mth.clamp(nivel, 0f, 1f));
            if (alto > 0) {
                int colCuerpo = DibujoGui.mezcla(colorGas, 0xFF1A2838, 0.35f);
                DibujoGui.rect(g, tx0 + 2, ty1 - 2 - alto, tx1 - 2, ty1 - 2, colCuerpo);
                DibujoGui.rect(g, tx0 + 2, ty1 - 2 - alto, tx1 - 2, ty1 - alto, colorGas);
            }
            // Botón de ventear (verde al pulsarlo; rojo si el tanque está lleno).
            int colBtn = pulso ? 0xFF385A42 : lleno ? (overVent ? 0xFFB83838 : 0xFF8C2424) : (overVent ? 0xFF2D3848 : 0xFF1E2632);
            DibujoGui.rect(g, x0, 130, x1, 146, 0xFF0A0D12);
            DibujoGui.rect(g, x0 + 1, 131, x1 - 1, 145, colBtn);
            DibujoGui.rect(g, x0 + 1, 131, x1 - 1, 132, overVent ? 0xFF70829A : 0xFF3B4656);
        });
        // The formula turns red when the tank counts as full.
        TextoFino.ajustado(g, font, formula, tx1 + 4, 80, x1 - tx1 - 6, lleno ? 0xFFFF6A5A : colorGas, 1.0f);
        TextoFino.ajustado(g, font, Numeros.miles(mb), tx1 + 4, 98, x1 - tx1 - 6, 0xFFEBF1F7, 0.85f);
        TextoFino.ajustado(g, font, "mB", tx1 + 4, 110, x1 - tx1 - 6, 0xFF7D8A99, 0.8f);
        TextoFino.centradoAjustado(g, font, Component.translatable("boton.celestech.procesado.ventear").getString(), (x0 + x1) / 2f, 134, x1 - x0 - 6, 0xFFEBF1F7, 0.85f);
    }

    /**
     * Handles only the left button. The breaker is checked first, then the H2 and O2 vent
     * rectangles, which send action 0 with argument 0 or 1 and record the click time for the
     * flash. It returns false when nothing was hit.
     */
    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        if (boton != 0) return false;
        if (EstacionProduccionOs.clicDisyuntor(menu.maquina.getBlockPos(), menu.estadoOsPack(), mxf, myf, boton)) return true;
        if (mxf >= 428 && mxf < 495 && myf >= 130 && myf < 146) {
            AccionMaquinaPayload.enviar(menu.maquina.getBlockPos(), 0, 0);
            ventHMs = Util.getMillis();
            return true;
        }
        if (mxf >= 501 && mxf < 568 && myf >= 130 && myf < 146) {
            AccionMaquinaPayload.enviar(menu.maquina.getBlockPos(), 0, 1);
            ventOMs = Util.getMillis();
            return true;
        }
        return false;
    }
}
