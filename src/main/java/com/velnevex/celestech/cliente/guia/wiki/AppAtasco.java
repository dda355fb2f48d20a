package com.velnevex.celestech.cliente.guia.wiki;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.TextoFino;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Qué me atasca. El jugador elige una meta y la app le pinta el camino
 * completo hasta ella: cada paso en orden, con su máquina, y con {@link
 * #llevaEncima} se ve cuál llevas ya encima. Los pasos enlazan a su página
 * de la wiki.
 */
public final class AppAtasco {

    private static final int NARANJA = 0xFFFF9A3A, AMBAR = 0xFFFFD27A;
    private static final int TEXTO = 0xFFC8CDD3, GRIS = 0xFF8A919B;
    private static final int FILA_META = 34, FILA_PASO = 42;

    /** Una meta del índice. La id es de un ítem, o de un fluido si {@code fluido}. */
    private record Meta(String id, boolean fluido, @Nullable String nota) {
        /** @return la clave de la nota, o {@code null} si no tiene */
        @Nullable public String nota() { return nota; }
    }

    /** Las metas que se pueden elegir, en orden. */
    private static final List<Meta> METAS = List.of(
            new Meta("celestech:titanium_ingot", false, "mision.celestech.titanio.desc"),
            new Meta("celestech:solar_alloy", false, "mision.celestech.aleacion_solar.desc"),
            new Meta("celestech:condensed_plasma", false, null),
            new Meta("celestech:liquid_hydrogen", true, "mision.celestech.criogenizador.desc"),
            new Meta("celestech:liquid_helium", true, null));

    /** Memoria de la sesión: el último atasco elegido se vuelve a por él. */
    private static int ultimaMeta = 0;

    private final int sx0, sy0, sx1, sy1;
    /** Columna izquierda: el índice. */
    private final int ix0, ix1;
    /** Columna derecha: el camino. */
    private final int px0, px1, cy0, cy1;
    private final Consumer<String> abrirWiki;

    /**
     * It starts from the last goal chosen in the session, which is held in a static field shared
     * by all instances.
     */
    private int meta = ultimaMeta;
    private float scroll;
    private int altoContenido;
    /** El camino se calcula una vez por meta y se guarda hasta elegir otra. */
    @Nullable private List<CaminoReceta.Paso> pasos;

    /** Una zona que al pulsar hace algo. */
    private record Zona(int x0, int y0, int x1, int y1, Runnable accion) {}
    private final List<Zona> zonas = new ArrayList<>();

    /** Huecos de la vista actual, para el tooltip nativo. */
    private final List<RecetasWiki.Hueco> huecos = new ArrayList<>();

    public AppAtasco(int sx0, int sy0, int sx1, int sy1,
                     Consumer<String> abrirWiki) {
        this.sx0 = sx0; this.sy0 = sy0; this.sx1 = sx1; this.sy1 = sy1;
        this.abrirWiki = abrirWiki;
        this.ix0 = sx0 + 8;
        this.ix1 = sx0 + 216;
        this.px0 = ix1 + 16;
        this.px1 = sx1 - 14;
        this.cy0 = sy0 + 32;
        this.cy1 = sy1 - 6;
    }

    /** El ítem que representa una meta: el cubo, si es un fluido. */
    private ItemStack objetoDe(Meta m) {
        ResourceLocation id = ResourceLocation.parse(m.id());
        if (m.fluido()) {
            Fluid f = BuiltInRegistries.FLUID.get(id);
            // Un fluido desconocido no tiene cubo: EMPTY.
            return f == Fluids.EMPTY
                    ? ItemStack.EMPTY : new ItemStack(f.getBucket());
        }
        Item i = BuiltInRegistries.ITEM.get(id);
        return new ItemStack(i);
    }

    /** El fluido de una meta, a 1000 mB. */
    private FluidStack fluidoDe(Meta m) {
        return new FluidStack(
                BuiltInRegistries.FLUID.get(ResourceLocation.parse(m.id())), 1000);
    }

    /** Un icono de fluido, a tamaño de lista. */
    private static void iconoFluido(GuiGraphics g, FluidStack f, int x, int y, int s) {
        // The alpha is forced to opaque, because the tint may come without an alpha channel.
        int color = 0xFF000000 | IClientFluidTypeExtensions
                .of(f.getFluid()).getTintColor(f);
        // The icon leaves a side margin of s/8. At s = 32 that is 4 pixels per side.
        int m = s / 8;
        g.fill(x + m, y, x + s - m, y + s, 0xFF0C0E12);
        g.fill(x + m + 2, y + 2, x + s - m - 2, y + s - 2, color);
        g.fill(x + m + 2, y + 2, x + s - m - 2, y + 2 + s / 5, 0x30FFFFFF);
        g.fill(x + m + 4, y + s / 3, x + m + 7, y + s - 6, 0x28FFFFFF);
    }

    private String nombreDe(Meta m) {
        if (m.fluido()) {
            Fluid f = BuiltInRegistries.FLUID.get(ResourceLocation.parse(m.id()));
            return new FluidStack(f, 1000).getHoverName().getString();
        }
        return objetoDe(m).getHoverName().getString();
    }

    /**
     * The path is computed lazily and stays cached until elegir clears it.
     */
    private List<CaminoReceta.Paso> pasos() {
        if (pasos == null) {
            Meta m = METAS.get(meta);
            ResourceLocation id = ResourceLocation.parse(m.id());
            pasos = m.fluido()
                    ? CaminoReceta.deFluido(BuiltInRegistries.FLUID.get(id))
                    : CaminoReceta.deObjeto(new ItemStack(BuiltInRegistries.ITEM.get(id)));
        }
        return pasos;
    }

    /** ¿Llevas alguna copia de esto encima ahora mismo? */
    private static boolean llevaEncima(ItemStack st) {
        Minecraft mc = Minecraft.getInstance();
        // Empty stacks and having no player both count as not carried.
        return !st.isEmpty() && mc.player != null
                && mc.player.getInventory().countItem(st.getItem()) > 0;
    }

    /** El objeto bajo el puntero. */
    public ItemStack itemBajo(double mx, double my) {
        RecetasWiki.Hueco h = huecoBajo(mx, my);
        return h == null ? ItemStack.EMPTY : h.item();
    }

    /** El fluido bajo el puntero —análogo a {@link #itemBajo}—. */
    public FluidStack fluidoBajo(double mx, double my) {
        RecetasWiki.Hueco h = huecoBajo(mx, my);
        return h == null ? FluidStack.EMPTY : h.fluido();
    }

    /** El hueco bajo el puntero, si lo hay. */
    private RecetasWiki.@Nullable Hueco huecoBajo(double mx, double my) {
        // Slots outside the visible path window are ignored, even if their rectangle was
        // registered. This blocks tooltips for content that is scrolled out of the clip.
        if (mx < px0 || mx >= px1 || my < cy0 || my >= cy1) return null;
        for (RecetasWiki.Hueco h : huecos) {
            if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) return h;
        }
        return null;
    }

    /** La lista del camino, en pasos numerados. */
    public List<String> resumen() {
        List<String> l = new ArrayList<>();
        int i = 1;
        for (CaminoReceta.Paso p : pasos()) {
            String que = p.esFluido() ? p.fluido().getHoverName().getString() + " " + p.cantidad() + " mB"
                    : p.objeto().getHoverName().getString() + " x" + p.cantidad();
            l.add((i++) + ". " + que + (p.materia() ? " [materia prima]"
                    : " [" + p.maquina().getHoverName().getString() + "]"));
        }
        return l;
    }

    /** Elige una meta y recalcula el camino. */
    public void elegir(int i) {
        // The clamp keeps the index inside METAS. The same value is stored in the static field so
        // that the next instance opens on this goal. Clearing pasos forces the path to be
        // recomputed.
        meta = ultimaMeta = Mth.clamp(i, 0, METAS.size() - 1);
        scroll = 0;
        pasos = null;
    }

    public void dibujar(GuiGraphics g, Font font, int mx, int my, float t) {
        // Zones and slots are rebuilt on every frame from what is drawn. clic and the tooltip
        // always use the last frame's positions.
        zonas.clear();
        huecos.clear();

        // El índice.
        ChasisFino.enFino(g, () -> lista(g, font, mx, my));

        // El camino va por recorte propio, con su barra de desplazamiento.
        scroll = Mth.clamp(scroll, 0, Math.max(0, altoContenido - (cy1 - cy0)));
        // The clipping area takes halves of these coordinates, the same halving used for the
        // tooltip position, while the drawing inside ChasisFino.enFino uses the full values.
        DibujoGui.recortar(g, px0 / 2, cy0 / 2, px1 / 2, cy1 / 2);
        int[] fin = new int[1];
        // A lambda cannot assign a local variable, so the one-element array carries camino's
        // return value out of it.
        ChasisFino.enFino(g, () -> fin[0] = camino(g, font, mx, my));
        // Content height is measured in unscrolled coordinates: camino starts at cy0 + 4 - scroll,
        // so adding scroll back and subtracting cy0 gives its true height. For example, end 500,
        // scroll 120, cy0 100 gives 500 + 120 - 100 + 12 = 532.
        altoContenido = fin[0] + Math.round(scroll) - cy0 + 12;
        DibujoGui.soltarRecorte(g);

        ChasisFino.enFino(g, () -> {
            int vis = cy1 - cy0;
            if (altoContenido > vis) {
                // The thumb is proportional to the visible fraction, with a minimum of 24. For
                // example, vis 300 and content 900 give 300*300/900 = 100. This is only computed
                // when content exceeds vis, so the division is never by zero.
                int asa = Math.max(24, vis * vis / altoContenido);
                // The thumb moves from cy0 to cy1 - asa as scroll goes from 0 to its maximum
                // (altoContenido - vis), which is positive inside this if.
                int arriba = cy0 + Math.round((vis - asa) * scroll / (altoContenido - vis));
                g.fill(px1 + 4, cy0, px1 + 7, cy1, 0x30FFFFFF);
                g.fill(px1 + 4, arriba, px1 + 7, arriba + asa, 0xA0FF8A1F);
            }
        });

        // El tooltip nativo del hueco bajo el puntero.
        RecetasWiki.Hueco h = huecoBajo(mx, my);
        if (h != null) {
            g.pose().pushPose();
            // Raising z by 400 puts the tooltip above the items drawn by renderItem, which would
            // otherwise cover it.
            g.pose().translate(0, 0, 400);
            if (!h.item().isEmpty()) g.renderTooltip(font, h.item(), mx / 2, my / 2);
            else if (!h.fluido().isEmpty()) g.renderTooltip(font, h.fluido().getHoverName(), mx / 2, my / 2);
            g.pose().popPose();
        }
    }

    /** El índice de metas. */
    private void lista(GuiGraphics g, Font font, int mx, int my) {
        TextoFino.dibujar(g, font, tr("atasco.meta"), ix0 + 4, sy0 + 36, GRIS, 1.15f);
        int y = sy0 + 56;
        for (int i = 0; i < METAS.size(); i++) {
            Meta m = METAS.get(i);
            boolean sel = i == meta;
            // The hover band leaves 2 pixels between rows.
            boolean sobre = mx >= ix0 && mx < ix1 && my >= y && my < y + FILA_META - 2;
            if (sel || sobre)
                g.fill(ix0, y, ix1, y + FILA_META - 2, sel ? 0x50FF8A1F : 0x20FFFFFF);
            if (sel) g.fill(ix0, y, ix0 + 2, y + FILA_META - 2, NARANJA);

            if (m.fluido()) iconoFluido(g, fluidoDe(m), ix0 + 8, y + 4, 24);
            else {
                g.pose().pushPose();
                g.pose().translate(ix0 + 8, y + 5, 0);
                g.pose().scale(1.5f, 1.5f, 1);
                g.renderItem(objetoDe(m), 0, 0);
                g.pose().popPose();
            }
            TextoFino.ajustado(g, font, nombreDe(m), ix0 + 40, y + 11, ix1 - ix0 - 48,
                    sel ? AMBAR : TEXTO, 1.25f);

            int idx = i;
            zonas.add(new Zona(ix0, y, ix1, y + FILA_META - 2, () -> elegir(idx)));
            y += FILA_META;
        }
        g.fill(ix1 + 6, sy0 + 34, ix1 + 7, sy1 - 8, 0x40FF8A1F);
    }

    /** El camino desde las materias primas hasta la meta. Devuelve dónde acaba el contenido. */
    private int camino(GuiGraphics g, Font font, int mx, int my) {
        Meta m = METAS.get(meta);
        List<CaminoReceta.Paso> l = pasos();
        int y = cy0 + 4 - Math.round(scroll);
        int ancho = px1 - px0 - 14;

        // La meta, como cabecera del camino.
        if (m.fluido()) {
            iconoFluido(g, fluidoDe(m), px0, y, 32);
            huecos.add(new RecetasWiki.Hueco(px0, y, px0 + 32, y + 32,
                    ItemStack.EMPTY, fluidoDe(m)));
        } else huecos.add(RecetasWiki.item(g, font, objetoDe(m), px0, y));
        TextoFino.dibujar(g, font, nombreDe(m), px0 + 42, y + 6, AMBAR, 2f);
        g.fill(px0, y + 38, px1 - 10, y + 40, 0x80FF8A1F);
        y += 48;

        if (l.isEmpty()) {
            TextoFino.dibujar(g, font, tr("atasco.sin_camino"), px0 + 4, y + 6, GRIS, 1.3f);
            return y + 30;
        }

        TextoFino.dibujar(g, font, tr("atasco.pasos", l.size()), px0 + 4, y, GRIS, 1.2f);
        y += 22;

        // La nota de la meta, sin enlaces ni negritas.
        if (m.nota() != null) {
            // The regex replaces [[page|text]] links with their text and then removes ** markers,
            // leaving plain text for parrafo.
            String nota = Component.translatable(m.nota()).getString()
                    .replaceAll("\\[\\[[^\\]|]+\\|([^\\]]*)\\]\\]", "$1")
                    .replace("**", "");
            y += parrafo(g, font, nota, px0 + 4, y, ancho - 8, TEXTO, 1.2f) + 10;
        }

        for (int i = 0; i < l.size(); i++) {
            paso(g, font, l.get(i), i + 1, i == l.size() - 1, y, ancho, mx, my);
            y += FILA_PASO;
        }

        TextoFino.dibujar(g, font, tr("atasco.abrir"), px0 + 4, y + 6, GRIS, 1.05f);
        return y + 24;
    }

    /** Un paso: el número, la receta, la máquina, y ✓ si lo llevas encima. */
    private void paso(GuiGraphics g, Font font, CaminoReceta.Paso p, int numero,
                      boolean ultimo, int y, int ancho, int mx, int my) {
        // Steps entirely outside the visible window are neither drawn nor register a slot or zone,
        // so nothing invisible can be clicked.
        if (y + FILA_PASO < cy0 || y > cy1) return;
        int cx = px0 + 16, cy = y + FILA_PASO / 2 - 3;

        // La línea que une los pasos y el círculo con el número.
        if (!ultimo) g.fill(cx - 1, cy + 10, cx + 1, y + FILA_PASO + FILA_PASO / 2 - 13, 0x50FF8A1F);
        DibujoGui.disco(g, cx, cy, 11, p.materia() ? 0xFF3A3F47 : 0xFFFF8A1F);
        TextoFino.centrado(g, font, String.valueOf(numero), cx, cy - 6, 0xFFFFF2E0, 1.3f);

        int ix = px0 + 36;
        g.fill(ix - 2, y, px0 + ancho, y + FILA_PASO - 6, 0x22000000);

        // El objeto, con su tooltip de verdad.
        if (p.esFluido()) {
            iconoFluido(g, p.fluido(), ix, y + 1, 32);
            huecos.add(new RecetasWiki.Hueco(ix, y + 1, ix + 32, y + 33,
                    ItemStack.EMPTY, p.fluido()));
        } else huecos.add(RecetasWiki.item(g, font, p.objeto().copyWithCount(1), ix, y + 1));

        String nombre = p.esFluido() ? p.fluido().getHoverName().getString()
                                     : p.objeto().getHoverName().getString();
        String cantidad = p.esFluido() ? Numeros.miles(p.cantidad()) + " mB"
                : (p.cantidad() > 1 ? "×" + p.cantidad() : "");
        String pagina = paginaDe(p);
        boolean sobre = mx >= px0 && mx < px0 + ancho && my >= y && my < y + FILA_PASO - 6;

        if (sobre && pagina != null) g.fill(ix - 2, y, px0 + ancho, y + FILA_PASO - 6, 0x20FFFFFF);
        // The text width subtracts 36 for the icon, 40 for the margin and 70 for the check mark
        // and machine icon on the right. With a path 400 wide, 254 remain.
        int anchoTexto = ancho - 36 - 40 - 70;
        TextoFino.ajustado(g, font, nombre + (cantidad.isEmpty() ? "" : "  " + cantidad),
                ix + 38, y + 5, anchoTexto, sobre && pagina != null ? AMBAR : TEXTO, 1.35f);

        // La máquina, o "materia prima" si no hace falta ninguna.
        if (p.materia())
            TextoFino.ajustado(g, font, tr("atasco.materia"), ix + 38, y + 22, anchoTexto,
                    GRIS, 1.05f);
        else TextoFino.ajustado(g, font, p.maquina().getHoverName().getString(), ix + 38, y + 22,
                anchoTexto, 0xFF9AB6C8, 1.05f);
        // The machine icon is registered as a slot only if the step has a machine. Raw materials
        // have only the label.
        if (!p.maquina().isEmpty()) huecos.add(RecetasWiki.item(g, font, p.maquina(),
                px0 + ancho - 36, y + 1));

        // ✓: ahora mismo ya tienes uno.
        if (!p.esFluido() && llevaEncima(p.objeto())) {
            int kx = px0 + ancho - 62, ky = y + 13;
            DibujoGui.linea(g, kx, ky + 6, kx + 5, ky + 11, 0xFF8FE3A8);
            DibujoGui.linea(g, kx + 5, ky + 11, kx + 15, ky - 2, 0xFF8FE3A8);
            DibujoGui.linea(g, kx, ky + 7, kx + 5, ky + 12, 0xFF8FE3A8);
            DibujoGui.linea(g, kx + 5, ky + 12, kx + 15, ky - 1, 0xFF8FE3A8);
        }

        if (pagina != null) {
            // The link zone is cut to [cy0, cy1] so that a half-visible step only takes clicks on
            // its visible part.
            int x0 = ix - 2, y0 = Math.max(y, cy0), y1 = Math.min(y + FILA_PASO - 6, cy1);
            zonas.add(new Zona(x0, y0, px0 + ancho, y1, () -> abrirWiki.accept(pagina)));
        }
    }

    /** La página wiki a la que enlazar un paso: la del objeto, o si no la de su máquina. */
    private static @Nullable String paginaDe(CaminoReceta.Paso p) {
        // Fluids never have their own page, so only the machine's page is tried for them.
        String id = p.esFluido() ? null : Wiki.paginaDe(p.objeto().getItem());
        if (id == null && !p.maquina().isEmpty()) id = Wiki.paginaDe(p.maquina().getItem());
        return id;
    }

    /** Un texto largo en párrafo: corta por palabras.
     *  Devuelve el alto que ocupa. */
    private int parrafo(GuiGraphics g, Font font, String s, int x0, int y0,
                        int ancho, int color, float esc) {
        float e = TextoFino.nitida(g, esc);
        // Line height is 1.5 times the font's height at the effective scale that nitida returns.
        int linea = Math.round(font.lineHeight * e * 1.5f);
        float x = x0;
        int y = y0;
        for (String trozo : AppWiki.trozos(s)) {
            float w = font.width(trozo) * e;
            // A word wraps to a new line if it does not fit without its trailing space, unless it
            // already starts the line. This keeps a word wider than the width from producing an
            // endless series of empty lines.
            if (x + font.width(trozo.stripTrailing()) * e > x0 + ancho && x > x0) {
                x = x0;
                y += linea;
            }
            TextoFino.dibujar(g, font, trozo, x, y, color, esc);
            // The advance adds 1.5 scaled units of extra space after words that end in a space.
            x += w + (trozo.endsWith(" ") ? 1.5f * e : 0);
        }
        // The height counts the last line in full. One line gives exactly `linea`.
        return y - y0 + linea;
    }

    public boolean clic(double mx, double my) {
        for (Zona z : zonas) {
            // The first zone that contains the point wins, and it consumes the click.
            if (mx >= z.x0() && mx < z.x1() && my >= z.y0() && my < z.y1()) {
                z.accion().run();
                return true;
            }
        }
        return false;
    }

    public boolean rueda(double mx, double my, double sy) {
        // Only the path column scrolls. To its left the wheel is not consumed and the method
        // returns false.
        if (mx < px0 - 8) return false;
        // Each wheel notch moves 30 units, clamped between 0 and the overflow.
        scroll = Mth.clamp(scroll - (float) sy * 30f, 0, Math.max(0, altoContenido - (cy1 - cy0)));
        return true;
    }

    private static String tr(String clave, Object... args) {
        return Component.translatable("holotableta.celestech." + clave, args).getString();
    }
}
