/*
 * Lays out and paints the JEI card for one machine recipe. A Vista holds the recipe's inputs,
 * outputs, duration and power, and a Maquina holds the block, its tier and its process animation.
 * The static layout helpers (anchoLado, itemX, itemY, tanqueX, xSalidas, centro, visor) turn the
 * counts of items and fluids into positions in normal units. dibujar and tooltipComponentes both
 * reuse these helpers, so what is painted and where tooltips react line up. dibujar paints the
 * whole card inside ChasisFino.enFino, where coordinates are doubled, so layout values are
 * multiplied by two there. The animations are driven by the wall clock from tiempo, and fase folds
 * it into a recipe cycle of one to four seconds.
 */
package com.velnevex.celestech.integracion;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.item.CeldaContencionItem;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * La pantalla de una receta de máquina en JEI: entradas, la maqueta de la máquina, salidas y un pie
 * con consumo, energía total y duración. Lo que se pinta "en fino" usa coordenadas al doble.
 */
public final class PanelRecetaMaquina {

    /**
     * Card size in normal units; painted in doubled units, the frame spans 448 by 200.
     */
    public static final int ANCHO = 224;
    public static final int ALTO = 100;
    /**
     * Height of the title band; in doubled units the band ends at 34.
     */
    public static final int TITULO = 17;

    /**
     * The body runs from just below the title (19) to 78, and the footer starts two units lower at
     * 80; tooltipComponentes uses PIE_Y0 to tell the footer from the body.
     */
    public static final int CUERPO_Y0 = TITULO + 2;
    public static final int CUERPO_Y1 = 78;
    public static final int PIE_Y0 = CUERPO_Y1 + 2;

    /** Aire a los lados del lienzo. */
    public static final int MARGEN = 7;

    /**
     * Tank size in normal units; TANQUE_Y puts every tank top at 22, three units below the body
     * top.
     */
    public static final int TANQUE_W = 16;
    public static final int TANQUE_H = 44;
    public static final int TANQUE_Y = CUERPO_Y0 + 3;

    /** Distancia horizontal entre un tanque y el siguiente. */
    public static final int PASO_TANQUE = TANQUE_W + 10;

    /** Y central de los recuadros de entradas y salidas. */
    public static final int CENTRO_Y = 50;

    /** Fracción mínima de llenado con que se dibuja un tanque. */
    static final float LLENADO_MIN = 0.30f;

    /**
     * Hold the same values as CUERPO_Y0 and CUERPO_Y1.
     */
    public static final int Y_CUERPO0 = 19;
    public static final int Y_CUERPO1 = 78;

    private PanelRecetaMaquina() {}

    /** Una celda con astro también vale en cualquier celda de tier igual o superior con el mismo astro. */
    public static List<ItemStack> alternativasDeCelda(ItemStack s) {
        // Only a containment cell that carries an astro component expands. CELDAS is indexed by
        // tier minus one, so a tier-2 cell in a list of four yields fresh stacks of tiers 2, 3 and
        // 4, each given the same astro. Any other stack comes back alone in a one-element list.
        if (s.getItem() instanceof CeldaContencionItem celda && s.has(ModComponentes.ASTRO.get())) {
            List<ItemStack> l = new ArrayList<>();
            for (int t = celda.tier(); t <= ModItems.CELDAS.size(); t++) {
                ItemStack c = new ItemStack((ItemLike) ModItems.CELDAS.get(t - 1).get());
                c.set(ModComponentes.ASTRO.get(), (TipoAstro) s.get(ModComponentes.ASTRO.get()));
                l.add(c);
            }
            return l;
        }
        return List.of(s);
    }

    /**
     * Picks which process effect animar draws; GENERICA has no branch of its own and gets the
     * orbiting dot of the default case.
     */
    public enum Animacion {
        GENERICA,
        BURBUJAS,
        ESCARCHA,
        ANILLOS,
        GOLPES,
        PRENSA,
        CHISPA,
        REMOLINO,
        GOTAS
    }

    /**
     * Machine side of a card: the block gives both the icon and, through ModeloMaquina, the
     * optional model, and tier feeds the chip in the title.
     */
    public record Maquina(
            net.minecraft.world.level.ItemLike bloque,
            int tier,
            Animacion animacion,
            int capacidadEntrada,
            int capacidadSalida) {
        public ItemStack icono() { return new ItemStack(bloque); }
        /** La maqueta de la máquina, o {@code null} si no tiene. */
        public @Nullable Plano plano() { return ModeloMaquina.planoDe(bloque); }
    }

    /**
     * Recipe side of a card. Each entry of entradasItem and entradasFluido is a list of accepted
     * alternatives, while outputs are single stacks. etiquetas reads only the first alternative of
     * each fluid input, so those lists must not be empty. energiaTotal widens to long before
     * multiplying, so products past the int range are kept.
     */
    public record Vista(List<List<ItemStack>> entradasItem, List<List<FluidStack>> entradasFluido,
                        List<ItemStack> salidasItem, List<Float> probabilidades,
                        List<FluidStack> salidasFluido, int ticks, int fePorTick,
                        String nota) {
        /** Energía de todo el ciclo. */
        public long energiaTotal() { return (long) ticks * fePorTick; }
    }

    /** Ancho de un lado (entradas o salidas): columnas de tres ítems y luego los tanques. */
    private static int anchoLado(int items, int fluidos) {
        // Items fill columns of three, so the count rounds up: 4 items give 2 columns.
        int cols = items == 0 ? 0 : (items + 2) / 3;
        int w = cols * 20 + fluidos * PASO_TANQUE;
        // Example: 4 items and 1 fluid give 2 * 20 + 26 = 66, plus the 4-unit gap between item
        // columns and tanks, 70; the gap is added only when both kinds are present.
        return cols > 0 && fluidos > 0 ? w + 4 : w;
    }

    /**
     * Items are placed column by column: index i sits in column i / 3, 20 units per column, with a
     * one-unit inset.
     */
    public static int itemX(int x0, int i) { return x0 + (i / 3) * 20 + 1; }

    /** Las ranuras de un lado quedan centradas en vertical sobre {@link #CENTRO_Y}. */
    public static int itemY(int total, int i) {
        // Height of the occupied rows, at most three. With one item it is 18, so y = 50 - 9 + 1 -
        // 2 = 40; with three or more items the rows sit at 20, 40 and 60.
        int alto = Math.min(3, total) * 20 - 2;
        return CENTRO_Y - alto / 2 + 1 + (i % 3) * 20 - 2;
    }

    public static int tanqueX(int x0, int items, int k) {
        // Tanks follow the item columns and the same 4-unit gap that anchoLado counts, then step
        // by PASO_TANQUE; the extra 3 insets each tank within its share.
        int cols = items == 0 ? 0 : (items + 2) / 3;
        return x0 + cols * 20 + (cols > 0 ? 4 : 0) + k * PASO_TANQUE + 3;
    }

    public static int xSalidas(Vista v) {
        // Outputs are aligned against the right margin; with no outputs the side has width zero
        // and the result is 217.
        return ANCHO - MARGEN - anchoLado(v.salidasItem().size(), v.salidasFluido().size());
    }

    /** Límites horizontales del hueco entre entradas y salidas. */
    public static int[] centro(Vista v) {
        // Returns {left, right} in normal units. The left bound is the margin plus the input
        // side's width plus 6, and the right bound sits 6 units before the outputs.
        return new int[]{
                7 + anchoLado(v.entradasItem().size(), v.entradasFluido().size()) + 6,
                xSalidas(v) - 6
        };
    }

    public static int capacidadDibujo(int cantidad, int capacidad) {
        // Returns a capacity so that a tank drawn with it is between 30 % and 100 % full; zero or
        // negative amounts and capacities count as 1. Example: 100 mB of 1000 gives 0.1, raised to
        // 0.3, so the result is round(100 / 0.3) = 333; 2000 mB of 1000 is capped at full and
        // returns 2000.
        float llenado = Mth.clamp(Math.max(1, cantidad) / (float) Math.max(1, capacidad), LLENADO_MIN, 1f);
        return Math.round(Math.max(1, cantidad) / llenado);
    }

    /** Dónde va el icono de la máquina: centrado en el visor si hay maqueta, si no en el hueco central. */
    public static int[] huecoMaquina(Vista v, Maquina m) {
        // Without a model, the 16-unit icon is centred between the gap bounds at a fixed height of
        // 25; with one, it is centred in the viewer box. Subtracting 8 turns the centre into the
        // icon's top-left corner.
        if (m.plano() == null) {
            int[] c = centro(v);
            return new int[]{(c[0] + c[1]) / 2 - 8, 25};
        }
        int[] caja = visor(v);
        return new int[]{(caja[0] + caja[2]) / 2 - 8, (caja[1] + caja[3]) / 2 - 8};
    }

    /** Caja del visor de la maqueta, centrada en el hueco y de 64 px como mucho. */
    public static int[] visor(Vista v) {
        int[] c = centro(v);
        // The box is the gap minus 4, but no wider than 64. A gap from 60 to 160 gives a box 64
        // wide centred at 110, from 78 to 142, spanning from the tank top at 22 down to 59. The
        // box is returned as {x0, y0, x1, y1}.
        int w = Math.min(64, c[1] - c[0] - 4);
        int cx = (c[0] + c[1]) / 2;
        return new int[]{cx - w / 2, TANQUE_Y, cx - w / 2 + w, CENTRO_Y + 9};
    }

    public static void marcoVisor(GuiGraphics g, int x0, int y0, int x1, int y1) {
        // Takes doubled coordinates: a dark band 4 out, a lighter band 2 out, then the gradient
        // face, each fill covering the inner part of the one before.
        g.fill(x0 - 4, y0 - 4, x1 + 4, y1 + 4, -16_118_768);
        g.fill(x0 - 2, y0 - 2, x1 + 2, y1 + 2, -12_828_084);
        g.fillGradient(x0, y0, x1, y1, -15_986_666, -15_196_118);
        // Corner brackets inset 4 from the face, and a small disc near its top-left corner.
        DibujoGui.esquinasCaja(g, x0 + 4, y0 + 4, x1 - 5, y1 - 5, 9, DibujoGui.alfa(-26_054, 210));
        DibujoGui.disco(g, x0 + 11, y0 + 12, 2, -46_534);
    }

    /** Temperatura de un fluido frío (por debajo de 200 K); {@code null} para los demás. */
    @Nullable
    public static Component temperatura(FluidStack f) {
        // Uses the fluid type's temperature for this stack; Celsius is rounded from kelvin minus
        // 273.15, so 77 K shows as -196.
        int kelvin = f.getFluidType().getTemperature(f);
        if (kelvin >= 200) return null;
        return Component.translatable("jei.celestech.temperatura",
                        Math.round(kelvin - 273.15f), kelvin)
                .withStyle(ChatFormatting.AQUA);
    }

    /**
     * Draws animar at half size. animar is centred on (16, 16) in the scaled space, which lands on
     * (x + 8, y + 8), and z 200 lifts it in front of what sits at lower depth. The cycle comes
     * from the recipe's ticks through fase.
     */
    public static void dibujarAnimacion(GuiGraphics g, Animacion a, int ticks, int x, int y) {
        g.pose().pushPose();
        g.pose().translate(x, y, 200);
        g.pose().scale(0.5f, 0.5f, 1f);
        animar(g, a, 16, 16, tiempo(), fase(ticks));
        g.pose().popPose();
    }

    public static void dibujarIconoGrande(GuiGraphics g, ItemStack stack, int x, int y) {
        g.pose().pushPose();
        // At 1.5 times, a 16-unit icon is 24 wide; moving back 4 on each axis keeps it centred on
        // the original slot.
        g.pose().translate(x - 4, y - 4, 0);
        g.pose().scale(1.5f, 1.5f, 1f);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();
    }

    /** Un texto pequeño pegado a la esquina inferior derecha del icono. */
    public static void dibujarInsignia(GuiGraphics g, String texto, int x, int y) {
        Font font = Minecraft.getInstance().font;
        g.pose().pushPose();
        // The text width is scaled by the same 0.6 as the drawing, so the text ends at x + 16, the
        // icon's right edge; z 300 keeps it in front of the item.
        g.pose().translate(x + 16 - font.width(texto) * 0.6f, y + 10, 300);
        g.pose().scale(0.6f, 0.6f, 1f);
        g.drawString(font, texto, 0, 0, -15_795, true);
        g.pose().popPose();
    }

    /**
     * Animation cycle in seconds at 20 ticks per second, clamped so short recipes still take one
     * second and long ones at most four.
     */
    private static float ciclo(Vista v) { return Mth.clamp(v.ticks() / 20f, 1f, 4f); }

    /** Fracción del ciclo de la receta (entre 1 y 4 segundos) en que estamos ahora. */
    public static float fase(int ticks) {
        // Example: 60 ticks give a 3-second cycle; at a clock of 7.5 s the remainder is 1.5, so
        // the phase is 0.5. The result lies in [0, 1) and restarts every cycle.
        float c = Mth.clamp(ticks / 20f, 1f, 4f);
        return (tiempo() % c) / c;
    }

    /** Segundos de reloj, con resolución de milisegundos. */
    public static float tiempo() { return System.nanoTime() / 1_000_000L / 1000f; }

    public static void dibujar(GuiGraphics g, Vista v, Maquina m) {
        Font font = Minecraft.getInstance().font;
        // The clock is read once, so the tube, the bar and the clock hand show the same phase in
        // this frame.
        float t = tiempo();
        float fase = (t % ciclo(v)) / ciclo(v);

        DibujoGui.vaciar(g);
        // Everything inside runs in doubled units, which is why normal-unit layout values are
        // multiplied by two below.
        ChasisFino.enFino(g, () -> {
            // Order matters because each step paints over the earlier ones: frame and title first,
            // then the body recess, slot frames and viewer frame, and the tube, labels and footer
            // last.
            marco(g, ANCHO, ALTO);
            titulo(g, font, m, m.tier(), ANCHO);
            // Body recess 8 units in from each side of the 448-wide frame, from y 38 to 156.
            ChasisFino.hueco(g, 8, CUERPO_Y0 * 2, 440, CUERPO_Y1 * 2);
            marcos(g, v);
            if (m.plano() != null) {
                int[] vi = visor(v);
                marcoVisor(g, vi[0] * 2, vi[1] * 2, vi[2] * 2, vi[3] * 2);
            }
            int[] c = centro(v);
            // The tube ends 10 units short of the gap's right bound. Its arrow head reaches 18
            // past that end, 8 beyond the bound, which is still inside the 12 units kept before
            // the outputs. y 124 is 62 in normal units.
            tubo(g, c[0] * 2, c[1] * 2 - 10, 124, fase);
            etiquetas(g, font, v);
            pie(g, font, v, fase, ANCHO);
        });
    }

    public static void marco(GuiGraphics g, int ancho, int alto) {
        ChasisFino.marco(g, 0, 0, ancho * 2, alto * 2);
    }

    public static void titulo(GuiGraphics g, Font font, Maquina m, int tier, int ancho) {
        // Title band from 6 to 34, with a 2-unit line along its bottom edge.
        g.fillGradient(6, 6, ancho * 2 - 6, TITULO * 2, -13_288_636, -14_275_789);
        g.fill(6, TITULO * 2 - 2, ancho * 2 - 6, TITULO * 2, -8_766_196);
        ItemStack icono = m.icono();
        // Con maqueta se dibuja el modelo; si no, el icono ampliado.
        Plano plano = m.plano();
        if (plano != null) {
            ModeloMaquina.dibujar(g, plano, 8, 5, 42, 33, 1.15f);
        } else {
            g.pose().pushPose();
            g.pose().translate(10f, 7f, 0);
            g.pose().scale(1.5f, 1.5f, 1f);
            g.renderItem(icono, 0, 0);
            g.pose().popPose();
        }
        // The display name starts at x 46, to the right of the model or icon.
        TextoFino.dibujar(g, font, icono.getHoverName().getString(), 46, TITULO - 5, -26_054, 1.55f);

        // Tier 0 or below draws no chip; higher tiers are clamped to 5, so they index COLOR_TIER
        // from 1 to 5.
        if (tier <= 0) return;
        tier = Mth.clamp(tier, 1, 5);
        String chip = Component.translatable("jei.celestech.tier", tier).getString();
        // Chip width is the text at 1.25 scale plus 16 of padding, right-aligned 12 units from the
        // edge, with the text centred between its ends.
        int w = Math.round(font.width(chip) * 1.25f) + 16;
        int x1 = ancho * 2 - 12;
        int x0 = x1 - w;
        ChasisFino.capsula(g, x0, 10, x1, 28, DibujoGui.COLOR_TIER[tier]);
        TextoFino.centrado(g, font, chip, (x0 + x1) / 2f, 10 + 4, DibujoGui.COLOR_TIER[tier], 1.25f);
    }

    /** Ranuras y tanques de entradas (a la izquierda) y salidas (a la derecha). */
    private static void marcos(GuiGraphics g, Vista v) {
        int ni = v.entradasItem().size();
        int nf = v.entradasFluido().size();
        int no = v.salidasItem().size();
        int nfo = v.salidasFluido().size();
        // Each side is centred vertically by its own item count; marcoTanque doubles the
        // normal-unit x itself.
        for (int i = 0; i < ni; i++) ChasisFino.ranura(g, itemX(MARGEN, i), itemY(ni, i));
        for (int k = 0; k < nf; k++) marcoTanque(g, tanqueX(MARGEN, ni, k));
        int xs = xSalidas(v);
        for (int i = 0; i < no; i++) ChasisFino.ranura(g, itemX(xs, i), itemY(no, i));
        for (int k = 0; k < nfo; k++) marcoTanque(g, tanqueX(xs, no, k));
    }

    private static void marcoTanque(GuiGraphics g, int x) {
        // The dark outer band is 5 units wide. The lighter fill starts 3 out at the top-left but
        // reaches 5 out at the bottom-right, and the inner fill covers it back to 3, leaving a
        // 2-unit lighter edge only along the bottom and right.
        int fx = x * 2;
        int fy = TANQUE_Y * 2;
        g.fill(fx - 5, fy - 5, fx + TANQUE_W * 2 + 5, fy + TANQUE_H * 2 + 5, -16_118_768);
        g.fill(fx - 3, fy - 3, fx + TANQUE_W * 2 + 5, fy + TANQUE_H * 2 + 5, -12_828_084);
        g.fill(fx - 3, fy - 3, fx + TANQUE_W * 2 + 3, fy + TANQUE_H * 2 + 3, -15_657_958);
    }

    /** Cantidad en mB bajo cada tanque. */
    private static void etiquetas(GuiGraphics g, Font font, Vista v) {
        int ni = v.entradasItem().size();
        int no = v.salidasItem().size();
        int xs = xSalidas(v);
        // Input fluids show the amount of the first alternative only; outputs show their single
        // stack.
        for (int k = 0; k < v.entradasFluido().size(); k++)
            etiqueta(g, font, tanqueX(MARGEN, ni, k), v.entradasFluido().get(k).get(0).getAmount());
        for (int k = 0; k < v.salidasFluido().size(); k++)
            etiqueta(g, font, tanqueX(xs, no, k), v.salidasFluido().get(k).getAmount());
    }

    private static void etiqueta(GuiGraphics g, Font font, int x, int mb) {
        // The label is centred on the tank in doubled units at y 141, below the tank bottom at
        // 132, with 48 units, one and a half tank widths, passed as its width limit.
        String texto = Numeros.miles(mb) + " mB";
        TextoFino.centradoAjustado(g, font, texto, (x + TANQUE_W / 2f) * 2, 141f, TANQUE_W * 3, -3_617_325, 1.05f);
    }

    /**
     * El tubo de flujo entre entradas y salidas: segmentos que se van encendiendo a lo largo del ciclo
     * y una flecha al final.
     *
     * @param fase  fracción del ciclo (ver {@link #fase})
     */
    public static void tubo(GuiGraphics g, int fx0, int fx1, int y0, float fase) {
        int y1 = y0 + 14;
        // Tubes shorter than 24 units are skipped. Otherwise there is one segment per 9 units, at
        // least 4, so 180 units give 20 segments of step 9.
        if (fx1 - fx0 < 24) return;
        int segmentos = Math.max(4, (fx1 - fx0) / 9);
        float paso = (fx1 - fx0) / (float) segmentos;

        // Dark border, lighter rim, then the interior, each fill painted over the one before.
        g.fill(fx0 - 3, y0 - 3, fx1 + 3, y1 + 3, -16_118_768);
        g.fill(fx0 - 1, y0 - 1, fx1 + 1, y1 + 1, -12_828_084);
        g.fill(fx0, y0, fx1, y1, -15_460_580);

        // Un poco más que el total, para que el tubo quede lleno un rato antes de reiniciarse.
        float lleno = fase * segmentos * 1.08f;

        // With 20 segments, lleno reaches 20 at fase 1 / 1.08, about 0.93, so the tube stays full
        // for the last 7 % of the cycle.
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < segmentos; i++) {
                int sx = fx0 + Math.round(i * paso) + 2;
                int ex = fx0 + Math.round((i + 1) * paso) - 2;
                // Coverage is how far lleno has passed a segment's start. With lleno 3.4, segments
                // 0 to 2 are full, segment 3 is 40 % lit and the rest stay dark.
                float cobertura = Mth.clamp(lleno - i, 0f, 1f);
                if (cobertura <= 0f) {
                    DibujoGui.rect(g, sx, y0 + 3, ex, y1 - 3, -14_539_219);
                } else {
                    DibujoGui.rect(g, sx, y0 + 3, ex, y1 - 3,
                            DibujoGui.mezcla(-7_716_080, -26_054, cobertura));
                    // A faint 2-unit highlight along the top of each lit segment.
                    DibujoGui.rect(g, sx, y0 + 3, ex, y0 + 5, DibujoGui.alfa(-1, 70));
                }
            }
            // Brillo en la punta del avance.
            int hx = fx0 + Math.round(Mth.clamp(lleno, 0f, segmentos) * paso);
            // The glow shows only while the fill is moving, not at zero and not once every segment
            // is full.
            if (lleno > 0 && lleno < segmentos) {
                DibujoGui.rect(g, hx - 7, y0 + 2, hx + 1, y1 - 2, DibujoGui.alfa(-7512, 150));
                DibujoGui.rect(g, hx - 3, y0 + 4, hx, y1 - 4, DibujoGui.alfa(-1, 220));
            }
        });

        // La punta de flecha al final del tubo.
        int ax = fx1 + 4;
        // Seven 2-unit columns; column k runs from y0 + k to y1 - k, so heights shrink from 14 to
        // 2 into a right-pointing head, and only the last column takes the second colour.
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 7; k++)
                DibujoGui.rect(g, ax + k * 2, y0 + 7 - (7 - k), ax + k * 2 + 2, y1 - 7 + (7 - k),
                        k < 6 ? -26_054 : -15_795);
        });
    }

    /** El pie: consumo en FE/t, barra del ciclo, energía total y un reloj con la duración. */
    public static void pie(GuiGraphics g, Font font, Vista v, float fase, int ancho) {
        // Footer background from y 160 to 192, with a 2-unit line on top.
        g.fill(8, PIE_Y0 * 2, ancho * 2 - 8, 192, -15_262_943);
        g.fill(8, PIE_Y0 * 2, ancho * 2 - 8, PIE_Y0 * 2 + 2, -12_959_670);

        int y = PIE_Y0 * 2 + 7;
        String fe = Numeros.miles(v.fePorTick()) + " FE/t";
        // Recipes without power skip both FE texts, so the bar starts at 16 and reaches closer to
        // the clock.
        boolean sinFe = v.fePorTick() <= 0;
        if (!sinFe)
            TextoFino.dibujar(g, font, fe, 8 + 8, y + 3, -15_795, 1.25f);

        // The bar runs from after the FE/t text to before the total text; both widths use the 1.25
        // text scale.
        int bx0 = sinFe ? 16 : 16 + Math.round(font.width(fe) * 1.25f) + 10;
        String total = Numeros.miles(v.energiaTotal()) + " FE";
        int tw = Math.round(font.width(total) * 1.25f);
        String seg = formatoSegundos(v.ticks() / 20f);
        // The clock sits left of the duration text: 16 from the right edge, then the text width,
        // then 22 for the dial.
        int reloj = ancho * 2 - 16 - Math.round(font.width(seg) * 1.25f) - 22;
        int bx1 = sinFe ? reloj - 16 : reloj - tw - 22;
        // The bar is drawn only when more than 20 units remain, with one segment per 7 units and
        // at least 8.
        if (bx1 - bx0 > 20) {
            InstrumentosFinos.barraSegmentada(g, bx0, y, bx1, y + 16, Math.max(8, (bx1 - bx0) / 7), fase,
                    -1_540_070, -15_795);
        }
        if (!sinFe)
            TextoFino.dibujar(g, font, total, bx1 + 8, y + 3, -3_617_325, 1.25f);

        // Esfera del reloj con una manecilla que da una vuelta por ciclo.
        int cx = reloj + 9;
        int cy = y + 8;
        DibujoGui.lote(g, () -> {
            DibujoGui.disco(g, cx, cy, 8, -16_118_768);
            DibujoGui.disco(g, cx, cy, 7, -11_906_725);
            DibujoGui.disco(g, cx, cy, 6, -15_460_580);
            // The hand starts at -π/2, straight up since screen y grows downward, and turns
            // clockwise once per cycle as five single-unit dots from the centre.
            float ang = fase * 6.2831855f - 1.5707964f;
            for (int k = 0; k < 5; k++)
                DibujoGui.rect(g, Math.round(cx + k * Mth.cos(ang)),
                        Math.round(cy + k * Mth.sin(ang)),
                        Math.round(cx + k * Mth.cos(ang)) + 1,
                        Math.round(cy + k * Mth.sin(ang)) + 1, -26_054);
            // Fixed mark at the top of the dial.
            DibujoGui.rect(g, cx, cy - 6, cx + 1, cy - 4, -7_695_973);
        });
        // Duration text to the right of the dial.
        TextoFino.dibujar(g, font, seg, reloj + 22, y + 3, -3_617_325, 1.25f);
    }

    /** Marcas de nivel y reflejo sobre un tanque. */
    public static void dibujarCristal(GuiGraphics g, int x, int y) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // Half scale lets the marks use doubled units: 88 is the tank height doubled, so the three
        // level marks sit a quarter apart at 22, 44 and 66 near the right of the 32-wide tank, and
        // a thin reflection runs down its left side.
        g.pose().scale(0.5f, 0.5f, 1f);
        DibujoGui.lote(g, () -> {
            for (int k = 1; k < 4; k++) DibujoGui.rect(g, 22, 88 * k / 4, 32, 88 * k / 4 + 1, DibujoGui.alfa(-1, 110));
            DibujoGui.rect(g, 3, 6, 5, 82, DibujoGui.alfa(-1, 55));
        });
        g.pose().popPose();
    }

    /** Sobre el pie: consumo, duración y energía total; sobre el hueco central: la nota de la receta. */
    public static List<Component> tooltipComponentes(Vista v, double mx, double my) {
        // mx and my are in normal units. Anywhere at or below PIE_Y0 gives the footer lines:
        // duration always, and consumption and total only for recipes with power.
        if (my >= PIE_Y0) {
            List<Component> l = new ArrayList<>();
            if (v.fePorTick() > 0)
                l.add(Component.translatable("jei.celestech.tt.consumo", Numeros.miles(v.fePorTick()))
                        .withStyle(ChatFormatting.GOLD));
            l.add(Component.translatable("jei.celestech.tt.duracion", formatoSegundos(v.ticks() / 20f), v.ticks()));
            if (v.fePorTick() > 0)
                l.add(Component.translatable("jei.celestech.tt.total", Numeros.miles(v.energiaTotal())));
            return l;
        }
        int[] c = centro(v);
        // The note appears only below the title and strictly between the gap bounds, and is used
        // as a translation key; anywhere else the list is empty.
        if (my >= TITULO && mx > c[0] && mx < c[1] && v.nota() != null && !v.nota().isEmpty())
            return List.of(Component.translatable(v.nota()).withStyle(ChatFormatting.GRAY));
        return List.of();
    }

    private static boolean enEspanol() {
        // Any selected language code starting with "es" counts, so every Spanish variant gets a
        // decimal comma.
        return Minecraft.getInstance().getLanguageManager().getSelected().startsWith("es");
    }

    /** Segundos sin decimales si son enteros, si no con uno; coma decimal en español. */
    public static String formatoSegundos(float segundos) {
        // 60 ticks give 3.0, an integer, shown as "3 s"; 30 ticks give 1.5, shown as "1.5 s", or
        // "1,5 s" in Spanish. Locale.ROOT yields a dot for the replacement below to swap.
        String s = segundos == Math.round(segundos)
                ? String.valueOf(Math.round(segundos))
                : String.format(Locale.ROOT, "%.1f", segundos);
        if (enEspanol()) s = s.replace('.', ',');
        return s + " s";
    }

    /** Animación del proceso de la máquina, centrada en (cx, cy). */
    public static void animar(GuiGraphics g, Animacion a, int cx, int cy, float t, float fase) {
        // All shapes are batched in one lote call. t is the clock in seconds and moves the
        // continuous effects; only GOLPES and PRENSA use fase, so they line up with the recipe
        // cycle.
        DibujoGui.lote(g, () -> {
            switch (a) {
                case BURBUJAS:
                    for (int i = 0; i < 9; i++) {
                        // Each of the nine bubbles has its own phase offset. f runs from 0 to 1 as
                        // a bubble rises from cy + 24 to cy - 28, and sin(f·π) fades it in and
                        // out. i * 11 % 44 binds before the addition, spreading bubbles over 44
                        // units.
                        float f = (t * 0.55f + i * 0.113f) % 1f;
                        int x = Math.round(cx - 22 + i * 11 % 44 + 2.5f * Mth.sin(t * 2.2f + i * 1.7f));
                        int y = Math.round(cy + 24 - f * 52f);
                        int tam = 2 + i % 2;
                        DibujoGui.rect(g, x, y, x + tam, y + tam,
                                DibujoGui.alfa(-3_151_617, Math.round(200f * Mth.sin(f * 3.1415927f))));
                    }
                    break;
                case ESCARCHA:
                    for (int i = 0; i < 14; i++) {
                        // Fourteen flakes fall from cy - 26 to cy + 28, every third with a wider
                        // cross bar, over a faint disc of radius 26.
                        float f = (t * 0.28f + i * 0.071f) % 1f;
                        int x = Math.round(cx - 24 + i * 13 % 48 + 2f * Mth.sin(t + i));
                        int y = Math.round(cy - 26 + f * 54f);
                        DibujoGui.rect(g, x, y, x + 2, y + 2,
                                DibujoGui.alfa(-1_378_049, Math.round(210f * Mth.sin(f * 3.1415927f))));
                        if (i % 3 == 0)
                            DibujoGui.rect(g, x - 1, y + 1, x + 3, y + 2, DibujoGui.alfa(-6_299_408, 90));
                    }
                    DibujoGui.disco(g, cx, cy, 26, DibujoGui.alfa(-8_398_616, 14));
                    break;
                case ANILLOS:
                    for (int i = 0; i < 10; i++) {
                        // Ten dots per ring, a tenth of a turn apart; the outer ring of radius 27
                        // and the inner ring of radius 20 turn in opposite directions at different
                        // speeds.
                        float a1 = t * 2.1f + i * 6.2831855f / 10f;
                        float a2 = -t * 3.2f + i * 6.2831855f / 10f;
                        DibujoGui.rect(g, Math.round(cx + 27f * Mth.cos(a1)), Math.round(cy + 27f * Mth.sin(a1)),
                                Math.round(cx + 27f * Mth.cos(a1)) + 3, Math.round(cy + 27f * Mth.sin(a1)) + 3,
                                DibujoGui.alfa(-26_054, 210));
                        DibujoGui.rect(g, Math.round(cx + 20f * Mth.cos(a2)), Math.round(cy + 20f * Mth.sin(a2)),
                                Math.round(cx + 20f * Mth.cos(a2)) + 2, Math.round(cy + 20f * Mth.sin(a2)) + 2,
                                DibujoGui.alfa(-6_299_408, 190));
                    }
                    break;
                case GOLPES: {
                    // El golpe se ve al principio del ciclo y se desvanece hacia fuera.
                    float golpe = fase < 0.3f ? 1f - fase / 0.3f : 0f;
                    for (int i = 0; i < 8; i++) {
                        float ang = i * 6.2831855f / 8f + 0.4f;
                        // Example: at fase 0.15 golpe is 0.5, so the dots sit 20 units out with
                        // alpha 115. The vertical offset is squashed to 0.6 and centred 14 below
                        // cy, and after 30 % of the cycle nothing is drawn.
                        float d = 12f + (1f - golpe) * 16f;
                        if (golpe > 0f) {
                            int x = Math.round(cx + d * Mth.cos(ang));
                            int y = Math.round(cy + 14 + d * 0.6f * Mth.sin(ang));
                            DibujoGui.rect(g, x, y, x + 3, y + 3,
                                    DibujoGui.alfa(-15_795, Math.round(230f * golpe)));
                        }
                    }
                    break;
                }
                case PRENSA: {
                    // sin² of the phase is 0 at the start and end of the cycle, so the closing is
                    // 0 there and 9 at the middle. The plates' inner faces close from 50 units
                    // apart to 32 and open again, and the accent line marks each inner face.
                    float cierre = (float) Math.pow(Mth.sin(fase * 3.1415927f), 2.0) * 9f;
                    DibujoGui.rect(g, cx - 22, cy - 30 + Math.round(cierre), cx + 22, cy - 25 + Math.round(cierre),
                            -10_919_572);
                    DibujoGui.rect(g, cx - 22, cy - 26 + Math.round(cierre), cx + 22, cy - 25 + Math.round(cierre),
                            -26_054);
                    DibujoGui.rect(g, cx - 22, cy + 25 - Math.round(cierre), cx + 22, cy + 30 - Math.round(cierre),
                            -10_919_572);
                    DibujoGui.rect(g, cx - 22, cy + 25 - Math.round(cierre), cx + 22, cy + 26 - Math.round(cierre),
                            -26_054);
                    break;
                }
                case CHISPA: {
                    // El rayo cambia de forma unas veces por segundo: la semilla sale del tiempo.
                    long semilla = (long) (t * 1.4f);
                    // The same seed yields the same bolt, so each shape holds for about 0.7 s
                    // before the next.
                    Random azar = new Random(semilla * 7919L);
                    int px = cx - 24;
                    int py = cy + 16;
                    float brillo = 0.55f + 0.45f * Mth.sin(t * 3f);
                    // Six legs step 8 right and 5 up from (cx - 24, cy + 16), each end jittered by
                    // -4 to 4; each leg is six 2-unit dots, and brightness pulses between 0.1 and
                    // 1.
                    for (int i = 0; i < 6; i++) {
                        int nx = cx - 24 + (i + 1) * 8;
                        int ny = cy + 16 - (i + 1) * 5 + azar.nextInt(9) - 4;
                        for (int k = 0; k <= 5; k++)
                            DibujoGui.rect(g, px + (nx - px) * k / 5, py + (ny - py) * k / 5,
                                    px + (nx - px) * k / 5 + 2, py + (ny - py) * k / 5 + 2,
                                    DibujoGui.alfa(-7512, Math.round(230f * brillo)));
                        px = nx;
                        py = ny;
                    }
                    DibujoGui.disco(g, cx, cy, 20, DibujoGui.alfa(-26_054, 16));
                    break;
                }
                case REMOLINO:
                    // 26 dots on a spiral of radius 4 to 29, flattened to 0.8 vertically, in
                    // alternating colours, fading from alpha 220 to 45 toward the outside.
                    for (int i = 0; i < 26; i++) {
                        float ang = i * 0.55f + t * 2.4f;
                        float r = 4f + i * 1f;
                        DibujoGui.rect(g, Math.round(cx + r * Mth.cos(ang)), Math.round(cy + r * 0.8f * Mth.sin(ang)),
                                Math.round(cx + r * Mth.cos(ang)) + 2, Math.round(cy + r * 0.8f * Mth.sin(ang)) + 2,
                                DibujoGui.alfa(i % 2 == 0 ? -8_398_616 : -4_752_385, 220 - i * 7));
                    }
                    break;
                case GOTAS:
                    for (int i = 0; i < 5; i++) {
                        // Five drops, staggered a fifth of a cycle apart, fall 56 units and fade
                        // in and out like the bubbles.
                        float f = (t * 0.7f + i * 0.2f) % 1f;
                        int x = Math.round(cx - 18 + i * 9);
                        int y = Math.round(cy - 28 + f * 56f);
                        DibujoGui.rect(g, x, y, x + 3, y + 5,
                                DibujoGui.alfa(-9_459_457, Math.round(220f * Mth.sin(f * 3.1415927f))));
                    }
                    break;
                default: {
                    // One dot orbiting at radius 26.
                    float ang = t * 2f;
                    DibujoGui.rect(g, Math.round(cx + 26f * Mth.cos(ang)), Math.round(cy + 26f * Mth.sin(ang)),
                            Math.round(cx + 26f * Mth.cos(ang)) + 3, Math.round(cy + 26f * Mth.sin(ang)) + 3,
                            -26_054);
                    break;
                }
            }
        });
    }
}
