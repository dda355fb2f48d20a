/*
 * Animates an electric arc furnace scene inside a production station that owns the frame, the
 * clicks and the shared app behaviour, and is handed this class's scene method as its drawing
 * callback. Each call to the scene method measures the elapsed time, works out targets from the
 * menu's state, pause, consumption and progress, and eases five animation fields toward them
 * before drawing. The electrodes, arc, molten bath and ingot read those eased fields, so they move
 * smoothly when the machine starts, stops or pours. The thermometer reads the same smoothed heat
 * and marks the menu's heat requirement.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.procesado.EstadoProcesado;
import com.velnevex.celestech.procesado.ProcesadoMenu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Escena animada del horno de arco: termómetro con el calor del menú, electrodos que bajan, arco
 * eléctrico, cubeta con baño fundido, colada y lingote. El objetivo de cada animación se decide por
 * estado, consumo y pausa; cada frame sólo interpola hacia él.
 */
public final class AppHornoArcoProd implements AppOs {
    /**
     * Lights the electrode collars while active and is passed to the station as its accent.
     */
    private static final int ACENTO_HORNO = 0xFFFF8C32;

    private final ProcesadoMenu menu;
    private final EstacionProduccionOs estacion;

    /**
     * Eased animation values: bajada, colada and lingote run between 0 and 1, calorV follows the
     * menu heat, and faseAro stays in [0, 2π).
     */
    private float bajada;
    private float calorV;
    private float colada;
    private float lingote;
    private float faseAro;
    /**
     * Timestamp of the previous scene frame, used to measure the frame step.
     */
    private long ultimoNs = System.nanoTime();
    /**
     * Counts the first four frames, which snap values to their targets instead of easing.
     */
    private int framesInicio;

    public AppHornoArcoProd(ProcesadoMenu menu) {
        this.menu = menu;
        this.calorV = menu.calor();
        // Uses the same start rule as the scene's electrode target, minus the running/active
        // check, so a window opened on a working furnace shows the electrodes already lowered.
        boolean arranca = menu.estado() == EstadoProcesado.FUNCIONANDO
            || menu.estado() == EstadoProcesado.ARRANQUE && menu.pausa() != 2 && menu.consumo() > 0;
        this.bajada = arranca ? 1f : 0f;
        // The station gets dibujarEscena as its scene callback; drawing and clicks below are only
        // forwarded to it.
        this.estacion = new EstacionProduccionOs(menu, "gui.celestech.os.prod.camara.horno", ACENTO_HORNO, this::dibujarEscena);
    }

    @Override public int id() { return 1; }
    @Override public String nombre() { return Component.translatable("gui.celestech.os.app.produccion").getString(); }
    @Override public int indiceIcono() { return 0; }
    @Override public int colorAcento() { return ACENTO_HORNO; }
    @Override public boolean usaRanurasProduccion() { return true; }
    @Override public boolean alClic(double mxf, double myf, int boton) { return estacion.alClic(mxf, myf, boton); }

    @SuppressWarnings("deprecation")
    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        estacion.dibujar(g, font, t, mxf, myf, enMonitor);
    }

    @SuppressWarnings("deprecation")
    private void dibujarEscena(GuiGraphics g, int x0, int y0, int x1, int y1, boolean funciona, boolean activa,
                               float progreso, float t) {
        long ahoraNs = System.nanoTime();
        // The step is clamped to 0–0.05 s, so a long pause or a clock jump moves the animations at
        // most one short step; after 2 s idle, heat still eases only min(1, 0.05×8) = 0.4 of its
        // gap.
        float dt = Math.min(0.05f, Math.max(0f, (ahoraNs - ultimoNs) / 1_000_000_000f));
        ultimoNs = ahoraNs;
        // The arc shows only while running or active, with pause not 2 and consumption above zero.
        boolean arco = (funciona || activa) && menu.pausa() != 2 && menu.consumo() > 0;
        // && binds tighter than ||, so the target is 1 when FUNCIONANDO, or when ARRANQUE and the
        // arc is on.
        float objetivo = menu.estado() == EstadoProcesado.FUNCIONANDO
            || menu.estado() == EstadoProcesado.ARRANQUE && arco ? 1 : 0;
        // Pouring begins once progress passes 0.86 of the cycle.
        boolean vierte = funciona && progreso > 0.86f;

        if (framesInicio < 4) {
            framesInicio++;
            calorV = menu.calor();
            bajada = objetivo;
            colada = vierte ? 1 : 0;
            lingote = vierte ? 1 : 0;
        } else {
            // Exponential easing: each frame covers min(1, dt×rate) of the remaining gap; at 60
            // fps heat covers about 0.0167×8 ≈ 13% per frame.
            calorV += (menu.calor() - calorV) * Math.min(1f, dt * 8f);
            bajada += (objetivo - bajada) * Math.min(1f, dt * 5f);
            colada += ((vierte ? 1f : 0f) - colada) * Math.min(1f, dt * 7f);
            // The ingot warms at rate 3.5 while pouring but cools at rate 1, so its glow fades
            // slower than it rises.
            lingote += ((vierte ? 1f : 0f) - lingote) * Math.min(1f, dt * (vierte ? 3.5f : 1f));
        }
        // The ring turns at 3 rad/s when active and 0.35 when idle, wrapped to stay small.
        faseAro = (faseAro + dt * (activa ? 3.0f : 0.35f)) % (float) (Math.PI * 2.0);

        float calor = Mth.clamp(calorV, 0f, 1f);
        int cx = (x0 + x1) / 2 + 6, estrellaY = y0 + 68;
        // The electrode tip moves from 34 to 52 pixels below the top as bajada goes from 0 to 1.
        int punta = y0 + 34 + Math.round(18f * bajada);
        int[] xs = {cx - 20, cx, cx + 20};
        // Dark to red reaches full red at heat 0.5; the blend toward pale yellow starts above
        // 0.375 (1.6c − 0.6 > 0), so at heat 0.75 the bath is red mixed 0.6 toward yellow.
        int bano = DibujoGui.mezcla(DibujoGui.mezcla(0xFF3A1A10, 0xFFC2350C, Math.min(1f, calor * 2f)),
            0xFFFFE6A0, Math.max(0f, calor * 1.6f - 0.6f));

        dibujarTermometro(g, x0 + 14, y0 + 14, y1 - 14, calor);
        if (calor > 0.10f) KitFino.halo(g, cx, y0 + 106, 68, 0xFFFF6A1F, Math.round(45f * calor));

        for (int x : xs) {
            KitFino.metal(g, x - 8, y0 + 8, x + 8, y0 + 18, 0xFF4A525C);
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, x - 3, y0 + 11, x + 3, y0 + 13, activa ? ACENTO_HORNO : 0xFF3A2410);
                DibujoGui.rect(g, x - 3, y0 + 18, x + 3, punta - 5, 0xFF4F5761);
                DibujoGui.rect(g, x - 3, y0 + 18, x - 1, punta - 5, 0xFF8793A0);
                DibujoGui.rect(g, x + 1, y0 + 18, x + 3, punta - 5, 0xFF2A3038);
                for (int k = 0; k < 6; k++) {
                    // Half-widths come out 3, 3, 2, 2, 1, 1 for rows k = 0..5, giving a pointed
                    // tip.
                    int h = Math.max(1, 3 - (k / 2));
                    DibujoGui.rect(g, x - h, punta - 5 + k, x + h, punta - 4 + k,
                        arco ? DibujoGui.mezcla(0xFFFFB050, 0xFFFFF4E0, k / 6f)
                             : DibujoGui.mezcla(0xFF3A2410, 0xFF7A4A20, k / 6f));
                }
            });
            if (arco) KitFino.halo(g, x, punta + 1, 11, 0xFFFFD27A, 120);
        }

        KitFino.elipse(g, cx, estrellaY, 42, 8, 0x607B848F, 0xFFFFFFFF, 48);
        KitFino.nodo(g, cx, estrellaY, 42, 8, faseAro, activa ? 0xFFFF9A3A : 0xFF6A4020);
        if (arco) {
            // The seed changes only when t×6 crosses an integer, so bolt shapes jump rather than
            // drift; i×7 gives each electrode a different bolt.
            int semilla = (int) (t * 6f);
            for (int i = 0; i < 3; i++) KitFino.rayo(g, xs[i], punta + 1, cx, estrellaY,
                semilla + i * 7, 0xFF8FC8FF, 0xFFFFFFFF, 4, 6f);
            DibujoGui.lote(g, () -> {
                // A falling stream in 2-pixel steps from the star down to the bath, wobbling up to
                // 2 pixels sideways.
                for (int y = estrellaY + 7; y < y0 + 110; y += 2) {
                    int px = cx + Math.round(Mth.sin(t * 9f + y * 0.30f) * 2f);
                    DibujoGui.rect(g, px - 1, y, px + 2, y + 2, DibujoGui.alfa(0xFFFFD27A, 150));
                    DibujoGui.rect(g, px, y, px + 1, y + 2, DibujoGui.alfa(0xFFFFFFFF, 190));
                }
            });
        }
        if (activa) {
            // Core radius pulses between 6.8 and 9.2 pixels.
            float r = 8f + 1.2f * Mth.sin(t * 5f);
            KitFino.halo(g, cx, estrellaY, Math.round(r * 3f), 0xFFFF9A3A, 145);
            KitFino.disco(g, cx, estrellaY, Math.round(r), 0xFFFFC24D);
            KitFino.disco(g, cx, estrellaY, Math.round(r * 0.58f), 0xFFFFF4E0);
        }

        KitFino.elipse(g, cx, estrellaY, 42, 8, 0xCC7B848F, 1, 48);
        DibujoGui.lote(g, () -> {
            // Cubeta: franjas que se estrechan hacia abajo, con bordes claro y oscuro.
            for (int y = y0 + 104; y < y0 + 132; y += 2) {
                // k goes from 0 to 26/28 across the 14 rows, narrowing the half-width from 68
                // toward 54.
                float k = (y - (y0 + 104)) / 28f;
                int half = Math.round(Mth.lerp(k, 68f, 54f));
                DibujoGui.rect(g, cx - half, y, cx + half, y + 2, DibujoGui.mezcla(0xFF6B7480, 0xFF343B44, k));
                DibujoGui.rect(g, cx - half, y, cx - half + 2, y + 2, 0xFF9AA4B0);
                DibujoGui.rect(g, cx + half - 2, y, cx + half, y + 2, 0xFF1E232A);
            }
            DibujoGui.rect(g, cx - 72, y0 + 101, cx + 72, y0 + 105, 0xFF59626D);
            DibujoGui.rect(g, cx - 72, y0 + 101, cx + 72, y0 + 102, 0xFF8A95A2);
            // Baño fundido: vacío por encima del nivel y oscureciéndose hacia el fondo.
            for (int y = y0 + 106; y < y0 + 128; y += 2) {
                float k = (y - (y0 + 106)) / 22f;
                int half = Math.round(Mth.lerp(k, 60f, 48f));
                // Rows above the level draw as empty interior; below it the bath darkens, reaching
                // 14/18 of the way toward a 45% darker shade at the last row.
                int nivel = y0 + 112;
                if (y < nivel) DibujoGui.rect(g, cx - half, y, cx + half, y + 2, 0xFF12151A);
                else DibujoGui.rect(g, cx - half, y, cx + half, y + 2, DibujoGui.mezcla(bano,
                    DibujoGui.mezcla(bano, 0xFF000000, 0.45f), (y - nivel) / 18f));
            }
            for (int x2 = -54; x2 < 54; x2 += 2) {
                // Idle amplitude 0.3 always rounds to 0, so the surface is flat unless active,
                // where offsets reach ±1.
                int off = Math.round(Mth.sin(t * (activa ? 4f : 1f) + x2 * 0.16f) * (activa ? 1.2f : 0.3f));
                DibujoGui.rect(g, cx + x2, y0 + 111 + off, cx + x2 + 2, y0 + 113 + off,
                    DibujoGui.mezcla(bano, 0xFFFFFFFF, 0.38f));
            }
        });
        if (calor > 0.15f) KitFino.halo(g, cx, y0 + 120, 38, 0xFFFF8A1F, Math.round(55f * calor));

        KitFino.metal(g, cx + 62, y0 + 110, cx + 82, y0 + 116, 0xFF535C67);
        // Below 0.08 the pour is skipped rather than drawn almost transparent.
        if (colada > 0.08f) DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, cx + 77, y0 + 116, cx + 80, y0 + 127, DibujoGui.alfa(0xFFFFB050, (int) (230f * colada)));
            DibujoGui.rect(g, cx + 78, y0 + 116, cx + 79, y0 + 127, DibujoGui.alfa(0xFFFFF4E0, (int) (240f * colada)));
        });
        KitFino.metal(g, cx + 68, y0 + 127, cx + 96, y0 + 135, 0xFF444C56);
        // Ingot colour goes from grey metal to orange glow with lingote.
        DibujoGui.lote(g, () -> DibujoGui.rect(g, cx + 71, y0 + 129, cx + 93, y0 + 132,
            DibujoGui.mezcla(0xFF868F9A, 0xFFFF9A3A, lingote)));
    }

    @SuppressWarnings("deprecation")
    private void dibujarTermometro(GuiGraphics g, int x0, int y0, int y1, float calor) {
        int x1 = x0 + 8, segs = 16;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2, 0xFF0A0D12);
            DibujoGui.rect(g, x0 - 2, y0 - 2, x1 + 2, y0, 0xFF59626D);
            DibujoGui.rect(g, x0, y0, x1, y1, 0xFF141820);
            // Lit segment count: heat 0.5 lights 8 of 16.
            int enc = Math.round(calor * segs);
            float paso = (y1 - y0 - 2f) / segs;
            for (int i = 0; i < segs; i++) {
                // Segments stack upward from the bottom; the extra −1 leaves a one-pixel gap
                // between neighbours.
                int sy0 = y1 - 1 - Math.round((i + 1) * paso), sy1 = y1 - 1 - Math.round(i * paso) - 1;
                float k = (float) i / (segs - 1);
                // Low segments run deep red to orange; from k = 0.5 they blend toward pale yellow.
                int c = DibujoGui.mezcla(DibujoGui.mezcla(0xFF8A220C, 0xFFFF8A1F, Math.min(1f, k * 1.4f)),
                    0xFFFFF4D8, Math.max(0f, k * 2f - 1f));
                DibujoGui.rect(g, x0 + 1, sy0, x1 - 1, sy1, i < enc ? c : DibujoGui.mezcla(c, 0xFF141820, 0.85f));
            }
            // The requirement marker appears only when a requirement exists; green once heat meets
            // it, red otherwise.
            if (menu.requisitoCalor() > 0f) {
                int ym = y1 - Math.round(menu.requisitoCalor() * (y1 - y0 - 2f));
                DibujoGui.rect(g, x0 - 3, ym - 1, x1 + 3, ym + 1,
                    calor >= menu.requisitoCalor() ? 0xFF8FE3A8 : 0xFFFF6A5A);
            }
        });
    }
}
