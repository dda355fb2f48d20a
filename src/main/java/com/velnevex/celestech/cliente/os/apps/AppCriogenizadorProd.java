/*
 * Draws a cryogenizer machine's panel inside the in-game OS and handles clicks on its breaker and
 * its two vent buttons. Each frame it reads the synced state, progress, energy use and tank
 * amounts from the menu. The constructor fills frost and mist particle tables once. dibujar then
 * moves the frost level and the shown temperatures toward their targets using real time between
 * calls. It draws every shape inside one DibujoGui.lote batch and puts text, the progress bar,
 * tooltips and the breaker label after it. The vent hit boxes in alClic, the hover flags in
 * dibujar and the areas in tooltipDeposito use the same coordinates and must change together.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.criogenia.CriogenizadorBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosMenu;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Criogenizador en el OS: panel técnico con la CAMARA en escarcha
 * procedural. La escarcha se retira mientras se evapora y vuelve con
 * el frío; los tanques de entrada y salida siguen las cantidades que
 * sincroniza el menú.
 */
public final class AppCriogenizadorProd implements AppOs {
    /**
     * Accent colour for the cards and headings, also returned by colorAcento.
     */
    private static final int ACENTO = 0xFF66D9FF;
    /** Slots de depósito mostrados en CAMARA. */
    private static final int[] DEPOSITO = {1, 2, 3};
    /**
     * Base temperature readings for the three chamber tanks, indexed by k in the same order as
     * DEPOSITO.
     */
    private static final float[] KELVIN = {4.2F, 90.2F, 20.3F};
    /**
     * Flakes per chamber tank; escarcha holds three blocks of this size, and tank k uses entries
     * k*ESCARCHA onward.
     */
    private static final int ESCARCHA = 90;
    private static final int NIEBLA = 36;
    private final MaquinaFluidosMenu menu;
    /** x, y norm, tamaño, fase-brillo -desperdigados desde el inicio-. */
    private final float[][] escarcha = new float[ESCARCHA * 3][];
    /**
     * Each mist entry holds normalised x, starting phase, a speed factor from 0.4 to 1.4, and a
     * fourth value.
     */
    private final float[][] niebla = new float[NIEBLA][];
    /**
     * Temperatures actually shown; they start at KELVIN and ease toward their targets every frame.
     */
    private final float[] kelvinVisto = new float[]{KELVIN[0], KELVIN[1], KELVIN[2]};
    /**
     * Frost level, kept between 0.15 and 1 because it starts at 1 and only eases toward 0.15 or 1;
     * it scales flake count and flake and mist alpha.
     */
    private float frio = 1.0F;
    /**
     * nanoTime of the previous draw; 0 means no frame yet, so the first dt is 0.
     */
    private long ultimoNs;
    public AppCriogenizadorProd(MaquinaFluidosMenu menu) {
        this.menu = menu;
        // A fixed seed gives the same layout every time; adding or reordering draws from azar
        // moves every particle after that point.
        Random azar = new Random(5L);
        for (int i = 0; i < escarcha.length; i++) {
            // About 70% of flakes sit near a side wall (x 0.02–0.14 or 0.86–0.98) and the rest
            // fall anywhere; y = u^0.7 pushes them toward the bottom, size is 1 or 2 px, and the
            // phase is 0–6.
            boolean lado = azar.nextFloat() < 0.7F;
            float fx = lado ?
                (azar.nextBoolean() ? 0.02F + 0.12F * azar.nextFloat() : 0.86F + 0.12F * azar.nextFloat()) : azar.nextFloat();
            escarcha[i] = new float[]{fx, (float)Math.pow(azar.nextFloat(), 0.7), 1 + azar.nextInt(2), azar.nextFloat() * 6.0F};
        }
        for (int i = 0; i < niebla.length; i++) {
            niebla[i] = new float[]{azar.nextFloat(), azar.nextFloat(), 0.4F + azar.nextFloat(), azar.nextFloat() * 6.0F};
        }
    }
    @Override public int id() { return 1; }
    @Override public String nombre() { return Component.translatable("gui.celestech.os.app.produccion").getString(); }
    @Override public int indiceIcono() { return 0; }
    @Override public int colorAcento() { return ACENTO; }
    /** Color de estado genérico. */
    public static int colorEstado(int estado) {
        return switch (estado) {
            case 1 -> 0xFF66D9FF;
            case 2, 6 -> 0xFFFF6A5A;
            case 3, 4 -> 0xFFFFD27A;
            case 9 -> 0xFF7D8A99;
            default -> 0xFF58D68D;
        };
    }
    /**
     * Handles the left button only and checks the breaker first. A vent rectangle sends button id
     * 0 or 1 to the menu and reports the click as handled even when gameMode is null.
     */
    @Override public boolean alClic(double mxf, double myf, int boton) {
        if (boton != 0) {
            return false;
        }
        if (EstacionProduccionOs.clicDisyuntor(menu.maquina.getBlockPos(), menu.estadoOsPack(), mxf, myf, boton)) {
            return true;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mxf >= 38 && mxf <= 74 && myf >= 152 && myf <= 165) {
            if (mc.gameMode != null) mc.gameMode.handleInventoryButtonClick(menu.containerId, 0);
            return true;
        }
        if (mxf >= 78 && mxf <= 114 && myf >= 152 && myf <= 165) {
            if (mc.gameMode != null) mc.gameMode.handleInventoryButtonClick(menu.containerId, 1);
            return true;
        }
        return false;
    }
    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        long ahora = System.nanoTime();
        // dt is in seconds and capped at 0.1, so a long pause cannot jump the easing; a 16.7 ms
        // frame gives dt ≈ 0.0167.
        float dt = ultimoNs == 0L ? 0.0F : Math.min(0.1F, (ahora - ultimoNs) / 1.0E9F);
        ultimoNs = ahora;
        final int est = menu.estado();
        final boolean evaporando = est == 6;
        final boolean trabaja = est == 1;
        final boolean sinEnergia = est == 2;
        final boolean salidaLlena = est == 3;
        final int colEstado = colorEstado(est);
        final float progreso = menu.barra();
        final int feTick = menu.consumoFE();
        // La escarcha se retira al evaporar y vuelve con el frío.
        float objFrio = evaporando ? 0.15F : 1.0F;
        // Exponential easing: each frame closes dt×rate of the gap, and Math.min stops any
        // overshoot; at 60 fps while evaporating this is about 1.3% per frame toward 0.15.
        frio += (objFrio - frio) * Math.min(1.0F, dt * (evaporando ? 0.8F : 0.4F));
        for (int i = 0; i < 3; i++) {
            // While evaporating, the target is base ×1.55 + 4, e.g. 20.3 → 35.465, which shows as
            // "35.5K".
            float meta = KELVIN[i] + (evaporando ? KELVIN[i] * 0.55F + 4.0F : 0.0F);
            kelvinVisto[i] += (meta - kelvinVisto[i]) * Math.min(1.0F, dt * (evaporando ? 0.25F : 0.6F));
        }
        // info and tanques are both indexed by tank index; inputs use 0 and 1, and the chamber and
        // output use DEPOSITO.
        MaquinaFluidosBE.DepositoInfo[] info = CriogenizadorBE.info(menu.libre());
        FluidTank[] tanques = menu.maquina.tanques();
        // Math.max(1, …) avoids dividing by a zero capacity, and the clamp keeps the fill between
        // 0 and 1 if the synced amount exceeds capacity.
        final int capGas = Math.max(1, tanques[0].getCapacity());
        final int cantGas = menu.cantidad(0);
        final float fracGas = Mth.clamp((float) cantGas / capGas, 0.0F, 1.0F);
        final int capRef = Math.max(1, tanques[1].getCapacity());
        final int cantRef = menu.cantidad(1);
        final float fracRef = Mth.clamp((float) cantRef / capRef, 0.0F, 1.0F);
        DibujoGui.lote(g, () -> {
            EstacionProduccionOs.tarjeta(g, 24, 46, 128, 266, ACENTO);
            DibujoGui.rect(g, 34, 74, 118, 168, 0xFF12161C);
            DibujoGui.rect(g, 34, 174, 118, 254, 0xFF12161C);
            DibujoGui.rect(g, 34, 174, 118, 176, 0xFF28303C);
            // Tanques de ENTRADA (slots 0-1): gas y refrigerante.
            dibujarTanqueEntrada(g, 38, 80, 74, 136, fracGas, info[0].color(), cantGas > 0, !enMonitor && mxf >= 38 && mxf <= 74 && myf >= 152 && myf <= 165);
            dibujarTanqueEntrada(g, 78, 80, 114, 136, fracRef, info[1].color(), cantRef > 0, !enMonitor && mxf >= 78 && mxf <= 114 && myf >= 152 && myf <= 165);
            // The meter level is feTick/250 clamped to 0.25–1: 100 FE/t gives 0.4, 0 gives 0.25,
            // and 500 gives 1.
            EstacionProduccionOs.dibujarEcualizadorYDisyuntor(g, sinEnergia, trabaja, Mth.clamp(feTick / 250.0F, 0.25F, 1.0F), t, EstacionProduccionOs.apagada(menu.estadoOsPack()), !enMonitor && EstacionProduccionOs.enDisyuntor(mxf, myf));
            // CAMARA criogénica con escarcha procedural.
            EstacionProduccionOs.tarjeta(g, 136, 46, 412, 266, ACENTO);
            DibujoGui.rect(g, 148, 74, 400, 220, 0xFF090D14);
            DibujoGui.rect(g, 148, 74, 400, 76, 0xFF363E4A); // arista superior helada
            DibujoGui.rect(g, 148, 228, 400, 254, 0xFF0B0E13);
            DibujoGui.rect(g, 156, 80, 392, 214, 0xFF161D28);
            DibujoGui.rect(g, 160, 84, 388, 210, 0xFF0B1018);
            for (int k = 0; k < 3; k++) {
                int dep = DEPOSITO[k];
                // Tanks are 64 px wide on a 74 px pitch, so they start at x 168, 242 and 316.
                int tx0 = 168 + k * 74, tx1 = tx0 + 64, ty0 = 92, ty1 = 190;
                int cap = Math.max(1, tanques[dep].getCapacity());
                int cant = menu.cantidad(dep);
                float frac = Mth.clamp((float) cant / cap, 0.0F, 1.0F);
                int col = info[dep].color();
                DibujoGui.rect(g, tx0, ty0, tx1, ty1, 0xFF0E1520);
                DibujoGui.rect(g, tx0 + 1, ty0 + 1, tx1 - 1, ty1 - 1, 0xFF131B29);
                // The fill uses the 94 px inside height and grows up from ty1-2; a half-full tank
                // gives 47 px, topped by a lighter 2 px line.
                int h = Math.round((ty1 - ty0 - 4) * frac);
                if (h > 0) {
                    int top = ty1 - 2 - h;
                    DibujoGui.rect(g, tx0 + 2, top, tx1 - 2, ty1 - 2, col);
                    DibujoGui.rect(g, tx0 + 2, top, tx1 - 2, Math.min(ty1 - 2, top + 2), DibujoGui.mezcla(col, 0xFFFFFFFF, 0.45F));
                }
                // Escarcha: copos que asoman según el frío de la cámara.
                int visibles = Math.round(ESCARCHA * frio * (cant > 0 ? 1.0F : 0.35F));
                for (int e = 0; e < visibles; e++) {
                    float[] cr = escarcha[k * ESCARCHA + e];
                    int ex = tx0 + 2 + Math.round(cr[0] * (tx1 - tx0 - 5));
                    int ey = ty0 + 2 + Math.round(cr[1] * (ty1 - ty0 - 5));
                    int sz = (int) cr[2];
                    // The sine term keeps the factor between 0.4 and 1.0, so at frio 1 alpha
                    // pulses between 52 and 130.
                    int alpha = Math.round(130.0F * frio * (0.70F + 0.30F * Mth.sin(t * 2.0F + cr[3])));
                    DibujoGui.rect(g, ex, ey, ex + sz, ey + sz, DibujoGui.alfa(0xFFD8F3FF, alpha));
                }
                if (evaporando && cant > 0) {
                    // Burbujas de evaporación ascendentes en tanques con contenido.
                    for (int v = 0; v < 6; v++) {
                        // Six bubbles per tank, each looping its phase f every 1/0.75 units of t;
                        // offsets by v and k stagger them, and each rises 68 px while fading to
                        // zero.
                        float f = Mth.positiveModulo(t * 0.75F + v * 0.17F + k * 0.2F, 1.0F);
                        int vx = tx0 + 8 + Math.round((tx1 - tx0 - 16) * (0.5F + 0.4F * Mth.sin(v * 2.1F + t * 3.0F)));
                        int vy = ty1 - 8 - Math.round(f * 68.0F);
                        DibujoGui.rect(g, vx, vy, vx + 3, vy + 3, DibujoGui.alfa(0xFFFFB088, Math.round(160.0F * (1.0F - f))));
                    }
                }
            }
            // Mist drifts downward and wraps, scaled by frio, and is skipped entirely while
            // evaporating.
            if (!evaporando) {
                for (int i = 0; i < NIEBLA; i++) {
                    float[] nb = niebla[i];
                    float f = Mth.positiveModulo(nb[1] + t * 0.12F * nb[2], 1.0F);
                    int nx = 164 + Math.round(nb[0] * 218.0F), ny = 88 + Math.round(f * 116.0F);
                    DibujoGui.rect(g, nx, ny, nx + 2, ny + 2, DibujoGui.alfa(0xFFA8E6FF, Math.round(55.0F * frio)));
                }
            }
            // SALIDA (depósitos 1-3).
            EstacionProduccionOs.tarjeta(g, 420, 46, 576, 154, !evaporando && !salidaLlena ? 0xFF58D68D : 0xFFFF6A5A);
            DibujoGui.rect(g, 428, 72, 568, 146, 0xFF10151C);
            EstacionProduccionOs.tarjeta(g, 420, 158, 576, 266, 0xFF5CA8E6);
        });
        // The bar has 20 segments and is filled by progreso.
        InstrumentosFinos.barraSegmentada(g, 154, 234, 394, 248, 20, progreso, colEstado, DibujoGui.mezcla(colEstado, 0xFFFFFFFF, 0.45F));
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.entrada").getString(), 32.0F, 52.0F, 88.0F, ACENTO, 1.05F);
        TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.fluidos.corto." + info[0].fluido()).getString(), 56.0F, 139.0F, 34.0F, cantGas > 0 ? 0xFFEBF1F7 : 0xFF7D8A99, 0.85F);
        TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.fluidos.corto." + info[1].fluido()).getString(), 96.0F, 139.0F, 34.0F, cantRef > 0 ? info[1].color() : 0xFF7D8A99, 0.85F);
        TextoFino.centradoAjustado(g, font, "VENT", 56.0F, 155.0F, 32.0F, cantGas > 0 ? 0xFFEBF1F7 : 0xFF556070, 0.80F);
        TextoFino.centradoAjustado(g, font, "VENT", 96.0F, 155.0F, 32.0F, cantRef > 0 ? 0xFFEBF1F7 : 0xFF556070, 0.80F);
        // Shows "-N FE/t" while drawing energy and "0 FE/t" otherwise.
        TextoFino.centradoAjustado(g, font, (feTick > 0 ? "-" + feTick : "0") + " FE/t", 76.0F, 223.0F, 76.0F, feTick > 0 ? ACENTO : 0xFF8F9DAE, 1.0F);
        TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.fluidos.estado." + est).getString(), 76.0F, 239.0F, 76.0F, colEstado, 0.90F);
        InstrumentosFinos.led(g, 147, 57, 3, colEstado, trabaja || evaporando);
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.camara.criogenizador").getString(), 156.0F, 52.0F, 196.0F, 0xFFEBF1F7, 1.05F);
        // Progress as a percentage, e.g. 0.456 → "46%".
        TextoFino.derechaAjustado(g, font, Math.round(progreso * 100.0F) + "%", 404.0F, 52.0F, 46.0F, colEstado, 1.05F);
        for (int k = 0; k < 3; k++) {
            int dep = DEPOSITO[k];
            int cx = 168 + k * 74 + 32;
            String corto = Component.translatable("gui.celestech.fluidos.corto." + info[dep].fluido()).getString();
            // Locale.ROOT keeps the decimal point as '.'; readings turn red while evaporating.
            TextoFino.centradoAjustado(g, font, corto + " " + String.format(Locale.ROOT, "%.1fK", kelvinVisto[k]), cx, 195.0F, 64.0F, evaporando ? 0xFFFF6A5A : info[dep].color(), 0.88F);
        }
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.salida").getString(), 428.0F, 52.0F, 140.0F, !evaporando && !salidaLlena ? 0xFF58D68D : 0xFFFF6A5A, 1.05F);
        for (int k = 0; k < 3; k++) {
            int dep = DEPOSITO[k];
            // Output rows sit 22 px apart, at y 78, 100 and 122.
            int ry = 78 + k * 22;
            String corto = Component.translatable("gui.celestech.fluidos.corto." + info[dep].fluido()).getString();
            TextoFino.dibujar(g, font, corto, 434.0F, ry, info[dep].color(), 0.95F);
            TextoFino.derechaAjustado(g, font, Numeros.miles(menu.cantidad(dep)) + " mB", 562.0F, ry, 86.0F, 0xFFEBF1F7, 0.90F);
        }
        CadenaPasos.dibujar(g, font, menu, true, t);
        // Tooltips and the breaker label appear only off the monitor, matching the hover flags
        // above.
        if (!enMonitor) {
            tooltipDeposito(g, font, mxf, myf, info, tanques);
        }
        if (!enMonitor) {
            EstacionProduccionOs.rotuloDisyuntor(g, font, mxf, myf, menu.estadoOsPack());
        }
    }
    /**
     * The vent strip is always drawn at y 152–165, whatever y0 and y1 are. It lights on hover only
     * when the tank has content, and its top line then takes the fluid colour.
     */
    private static void dibujarTanqueEntrada(GuiGraphics g, int x0, int y0, int x1, int y1, float frac, int col, boolean lleno, boolean hover) {
        DibujoGui.rect(g, x0, y0, x1, y1, 0xFF0B0E13);
        DibujoGui.rect(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF18202B);
        int h = Math.round((y1 - y0 - 4) * frac);
        if (h > 0) {
            int top = y1 - 2 - h;
            DibujoGui.rect(g, x0 + 2, top, x1 - 2, y1 - 2, col);
            DibujoGui.rect(g, x0 + 2, top, x1 - 2, Math.min(y1 - 2, top + 2), DibujoGui.mezcla(col, 0xFFFFFFFF, 0.35F));
        }
        DibujoGui.rect(g, x0, 152, x1, 165, lleno ? (hover ? 0xFF3A4A5E : 0xFF232C38) : 0xFF161B22);
        DibujoGui.rect(g, x0, 152, x1, 153, lleno ? col : 0xFF28303C);
    }
    /**
     * Finds the tank under the cursor: first the input areas, then the chamber tanks, with a later
     * match replacing an earlier one. It does nothing when no area matches.
     */
    private void tooltipDeposito(GuiGraphics g, Font font, int mxf, int myf, MaquinaFluidosBE.DepositoInfo[] info, FluidTank[] tanques) {
        int dep = -1;
        if (mxf >= 38 && mxf <= 74 && myf >= 80 && myf <= 136) {
            dep = 0;
        } else if (mxf >= 78 && mxf <= 114 && myf >= 80 && myf <= 136) {
            dep = 1;
        }
        for (int k = 0; k < 3; k++) {
            int tx0 = 168 + k * 74;
            if (mxf >= tx0 && mxf <= tx0 + 64 && myf >= 92 && myf <= 190) {
                dep = DEPOSITO[k];
            }
        }
        if (dep < 0) {
            return;
        }
        // An empty tank shows its short translated name; otherwise the fluid's own hover name is
        // used.
        String nombre = tanques[dep].isEmpty() ? Component.translatable("gui.celestech.fluidos.corto." + info[dep].fluido()).getString() : tanques[dep].getFluid().getHoverName().getString();
        String cant = Numeros.miles(menu.cantidad(dep)) + " / " + Numeros.miles(tanques[dep].getCapacity()) + " mB";
        g.renderTooltip(font, List.of(Component.literal(nombre), Component.literal(cant)), Optional.empty(), mxf, myf);
    }
}
