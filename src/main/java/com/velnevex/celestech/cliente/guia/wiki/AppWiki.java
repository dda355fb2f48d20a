/*
 * Draws and drives the wiki tab: a left index column that shows search results, one category's
 * pages or the category list, and a scrolling article on the right built from typed blocks. Each
 * dibujar call clears and rebuilds two per-frame lists: zonas holds clickable rectangles with
 * their actions, and huecos holds item or fluid slots. clic, itemBajo and fluidoBajo read whatever
 * the last draw left, so they only respond once a frame has been drawn. abrir and atras keep a
 * history stack and copy the open page into static fields, so a new instance resumes there. Input
 * only floors the scroll offsets; the upper clamp uses heights measured while drawing.
 */
package com.velnevex.celestech.cliente.guia.wiki;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.guia.VistaPlano;
import com.velnevex.celestech.guia.Plano;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Pestaña wiki del Códice: índice lateral con búsqueda y categorías, y un artículo hecho de bloques con enlaces
 * a otras páginas. Texto siempre en fino.
 */
public final class AppWiki {

    /// Último artículo abierto: el Códice recuerda.
    private static String ultimaPagina = "inicio";
    /// Última categoría abierta en el índice.
    @Nullable
    private static String ultimaCategoria;

    // Paleta del Códice.
    private static final int NARANJA = 0xFFFF9A3A;
    private static final int AMBAR = 0xFFFFD27A;
    private static final int TEXTO = 0xFFC8CDD3;
    private static final int GRIS = 0xFF8A919B;

    /// Escala base del texto.
    private static final float ESC_TEXTO = 1.3F;
    /// Alto de renglón a escala base.
    private static final int LINEA = 16;
    /// Bordes de la pantalla.
    private final int sx0, sy0, sx1, sy1;

    /// Geometría en coordenadas de pantalla.
    private final int ix0, ix1, px0, px1, cy0, cy1;

    /**
     * Each instance starts from the statics, which abrir and the category zones write back to, so
     * the last page and category survive reopening the screen.
     */
    private String pagina = ultimaPagina;
    @Nullable
    private String categoria = ultimaCategoria;
    /**
     * Stack of previously open page ids: abrir pushes the page being left and atras pops it back,
     * last in first out.
     */
    private final Deque<String> historial = new ArrayDeque<>();
    /**
     * Non-blank text switches the index to search results; letra caps it at 28 characters.
     */
    private String busqueda = "";

    /**
     * Article scroll in pixels. Input only keeps it at or above zero; dibujar clamps the top end
     * against altoContenido.
     */
    private float scroll;
    private float scrollIndice;
    /**
     * Holds the height measured on the previous frame, so the clamp at the start of dibujar uses
     * last frame's value and the new value is stored only after all blocks are laid out.
     */
    private int altoContenido;
    /**
     * Measured by indice on each draw and used right there to clamp scrollIndice.
     */
    private int altoIndice;

    /// Clave "página#bloque" → variante de receta mostrada.
    private final Map<String, Integer> recetaVista = new HashMap<>();

    /// Momento en que se abrió la página: hace girar el plano.
    private long abiertaPagina = Util.getMillis();

    /**
     * Clickable rectangle, half-open: x0 and y0 inside, x1 and y1 outside. The action runs on a
     * click.
     */
    private record Zona(int x0, int y0, int x1, int y1, Runnable accion) {}

    /**
     * Rebuilt from scratch on every dibujar; clic checks it from last to first.
     */
    private final List<Zona> zonas = new ArrayList<>();

    /**
     * Slots from the last draw, used for hover lookups and tooltips; holes in recipe blocks are
     * added by RecetasWiki.dibujar.
     */
    private final List<RecetasWiki.Hueco> huecos = new ArrayList<>();

    /**
     * Fixed layout in the full-resolution space that the ChasisFino.enFino calls use. With sx0 =
     * 0, the index spans 8..216 and the article starts at 232, with a 16-pixel gap that holds the
     * separator line.
     */
    public AppWiki(int sx0, int sy0, int sx1, int sy1) {
        this.sx0 = sx0;
        this.sy0 = sy0;
        this.sx1 = sx1;
        this.sy1 = sy1;
        ix0 = sx0 + 8;
        ix1 = sx0 + 216;
        px0 = ix1 + 16;
        px1 = sx1 - 14;
        cy0 = sy0 + 32;
        cy1 = sy1 - 6;
    }

    // --- Navegación -------------------------------------------------------

    /// Abre una página y recuerda el camino.
    public void abrir(String id) {
        // Unknown ids and the page already open are ignored, so the history never gets an entry
        // that repeats the current page.
        if (Wiki.pagina(id) == null || id.equals(pagina)) return;
        historial.push(pagina);
        pagina = ultimaPagina = id;
        // The lookup cannot be null here because the guard above already returned on a missing
        // page.
        var p = Wiki.pagina(id);
        categoria = ultimaCategoria = p.categoria();
        scroll = 0;
        abiertaPagina = Util.getMillis();
        // Clearing the search moves the index from search results to the new page's category.
        busqueda = "";
    }

    // --- Cursor ---------------------------------------------------------

    /// Hueco bajo el cursor, según los huecos del último dibujo.
    private RecetasWiki.@Nullable Hueco huecoBajo(double mx, double my) {
        // Checking the article bounds first keeps slots that are scrolled out of the clipped area
        // from answering hovers.
        if (mx < px0 || mx >= px1 || my < cy0 || my >= cy1) return null;
        for (var h : huecos) if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) return h;
        return null;
    }

    public ItemStack itemBajo(double mx, double my) {
        var h = huecoBajo(mx, my);
        // EMPTY rather than null lets callers test the result with isEmpty.
        return h == null ? ItemStack.EMPTY : h.item();
    }

    public FluidStack fluidoBajo(double mx, double my) {
        var h = huecoBajo(mx, my);
        return h == null ? FluidStack.EMPTY : h.fluido();
    }

    /**
     * Restores only the page, a zero scroll and the spin timer. The category and search text stay
     * as they are. Returns false when the stack is empty so the caller can handle back itself.
     */
    public boolean atras() {
        if (historial.isEmpty()) return false;
        pagina = ultimaPagina = historial.pop();
        scroll = 0;
        abiertaPagina = Util.getMillis();
        return true;
    }

    // --- Dibujo ----------------------------------------------------------

    public void dibujar(GuiGraphics g, Font font, int mx, int my, float pt, float t) {
        // Both lists are cleared before anything is painted, so zones and slots from the previous
        // frame cannot fire.
        zonas.clear();
        huecos.clear();
        ChasisFino.enFino(g, () -> indice(g, font, mx, my));

        var p = Wiki.pagina(pagina);
        if (p == null) {
            // A page id with no page shows a centered placeholder. The index is still drawn, so
            // the user can navigate away.
            ChasisFino.enFino(g, () -> TextoFino.centrado(g, font, tr("vacia"), (px0 + px1) / 2f, sy0 + 140, GRIS, 1.5F));
            return;
        }

        // --- Artículo con recorte y scroll ---
        altoContenido = Math.max(altoContenido, 1); // mide al dibujar
        // Example: altoContenido 1000 and a 400-pixel window allow scroll from 0 to 600. Content
        // shorter than the window pins scroll at 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0, altoContenido - (cy1 - cy0)));
        // The clip and the later VistaPlano and astro calls take halved coordinates, while
        // everything inside ChasisFino.enFino uses the full ones.
        DibujoGui.recortar(g, px0 / 2, cy0 / 2, px1 / 2, cy1 / 2);
        int y = cy0 + 4 - Math.round(scroll);

        // Copied to an effectively final local because the lambda cannot capture y, which changes
        // below.
        int y0 = y;
        ChasisFino.enFino(g, () -> {
            huecos.add(RecetasWiki.item(g, font, p.icono(), px0, y0));
            TextoFino.dibujar(g, font, p.titulo(), px0 + 42, y0 + 6, AMBAR, 2.0F);
            g.fill(px0, y0 + 38, px1 - 10, y0 + 40, 0x80FF8A1F);
        });
        y += 50;

        // Each block returns its own height, and a 10-pixel gap is added after it.
        for (int i = 0; i < p.bloques().size(); i++)
            y += bloque(g, font, p, i, p.bloques().get(i), y, mx, my, pt, t) + 10;

        // Adding scroll back makes the height independent of the scroll position. The extra 20
        // pixels leave bottom padding.
        altoContenido = y + Math.round(scroll) - cy0 + 20;
        DibujoGui.soltarRecorte(g);

        // Barra de scroll del artículo.
        ChasisFino.enFino(g, () -> {
        int vis = cy1 - cy0;
        if (altoContenido > vis) {
            // The thumb is proportional to the visible share, with 24 pixels as a minimum.
            // Example: vis 400 and height 1000 give a 160 thumb; at scroll 300 of 600 it starts
            // 120 below cy0.
            int asa = Math.max(24, vis * vis / altoContenido);
            int arriba = cy0 + Math.round((vis - asa) * scroll / (altoContenido - vis));
            g.fill(px1 + 4, cy0, px1 + 7, cy1, 0x30FFFFFF);
            g.fill(px1 + 4, arriba, px1 + 7, arriba + asa, 0xA0FF8A1F);
        }
        });

        // Tooltip del primer hueco bajo el cursor.
        if (mx >= px0 && mx < px1 && my >= cy0 && my < cy1)
            for (var h : huecos)
                if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) {
                    // Z alto: el tooltip va por encima de lo dibujado en fino.
                    g.pose().pushPose();
                    // Tooltip coordinates are halved to the GUI scale, like the clip. An item
                    // takes precedence over a fluid.
                    g.pose().translate(0, 0, 400);
                    if (!h.item().isEmpty()) g.renderTooltip(font, h.item(), mx / 2, my / 2);
                    else if (!h.fluido().isEmpty()) g.renderTooltip(font, h.fluido().getHoverName(), mx / 2, my / 2);
                    g.pose().popPose();
                    // Only the first matching slot gets a tooltip.
                    break;
                }
    }

    /// Dibuja un bloque del artículo; devuelve su alto.
    private int bloque(GuiGraphics g, Font font, Wiki.Pagina p, int indice, Wiki.Bloque b, int y, int mx, int my, float pt, float t) {
        // Usable width, leaving 12 pixels before the scroll bar.
        int ancho = px1 - px0 - 12;
        switch (b.tipo()) {
            case "titulo" -> {
                ChasisFino.enFino(g, () -> {
                TextoFino.dibujar(g, font, b.texto("texto"), px0, y + 4, 0xFFFFD2A0, 1.6F);
                g.fill(px0, y + 22, px0 + 40, y + 24, NARANJA);
                });
                // A heading has a fixed height of 28 no matter how long its text is.
                return 28;
            }
            case "texto" -> {
                // A one-element array lets the lambda hand back the measured height.
                int[] alto = {0};
                ChasisFino.enFino(g, () -> alto[0] = parrafo(g, true, font, b.texto("texto"), px0, y, ancho, TEXTO, ESC_TEXTO, mx, my));
                return alto[0];
            }
            case "aviso" -> {
                int[] alto = {0};
                ChasisFino.enFino(g, () -> {
                    // The first pass only measures, so the tinted box and side bar can be painted
                    // before the text and sit underneath it. The text is then drawn a second time
                    // at the same spot.
                    int h = parrafo(g, false, font, b.texto("texto"), px0 + 16, y + 8, ancho - 24, TEXTO, 1.2F, mx, my) + 16;
                    g.fill(px0, y, px0 + ancho, y + h, 0x40FF8A1F);
                    g.fill(px0, y, px0 + 4, y + h, NARANJA);
                    parrafo(g, true, font, b.texto("texto"), px0 + 16, y + 8, ancho - 24, 0xFFFFE6C8, 1.2F, mx, my);
                    alto[0] = h;
                });
                return alto[0];
            }
            case "objetos" -> {
                List<ItemStack> lista = new ArrayList<>();
                if (b.datos().has("objetos"))
                    for (var e : b.datos().getAsJsonArray("objetos"))
                        lista.add(new ItemStack(Wiki.item(e.getAsString())));
                int[] alto = {0};
                ChasisFino.enFino(g, () -> {
                int x = px0; int yy = y;
                String etiqueta = b.texto("texto");
                if (!etiqueta.isEmpty()) { TextoFino.dibujar(g, font, etiqueta, px0, yy, GRIS, 1.15F); yy += 16; }
                for (var st : lista) {
                    // Wraps to a new row of 40 pixels when the next 36-pixel cell would pass the
                    // right edge.
                    if (x + 36 > px0 + ancho) { x = px0; yy += 40; }
                    g.fill(x, yy, x + 34, yy + 34, 0x30FFFFFF);
                    huecos.add(RecetasWiki.item(g, font, st, x + 1, yy + 1));
                    String destino = Wiki.paginaDe(st.getItem());
                    // Items documented by their own page link there, except when that page is the
                    // one already open.
                    if (destino != null && !destino.equals(p.id())) {
                        zonas.add(new Zona(x, yy, x + 34, yy + 34, () -> abrir(destino)));
                    }
                    x += 38;
                }
                // Measured from the block's top to the last row's bottom, so an empty list with a
                // label still reserves one row.
                alto[0] = yy - y + 38;
                });
                return alto[0];
            }
            case "receta" -> {
                List<RecipeHolder<?>> recetas = new ArrayList<>();
                // An explicit recipe id takes precedence. Otherwise every recipe found for the
                // named object becomes a variant to page through.
                if (b.datos().has("receta")) {
                    var r = RecetasWiki.porId(b.texto("receta"));
                    if (r != null) recetas.add(r);
                } else if (b.datos().has("objeto"))
                    recetas.addAll(RecetasWiki.que(Wiki.item(b.texto("objeto"))));
                // Without recipes the block takes no space.
                if (recetas.isEmpty()) return 0;
                String clave = p.id() + "#" + indice;
                int n = recetas.size();
                // The stored counter is never bounded; floorMod wraps it. Example with n = 3: a
                // counter of -1 shows variant 2, and 3 shows variant 0.
                int cual = Math.floorMod(recetaVista.getOrDefault(clave, 0), n);
                var r = recetas.get(cual);
                ChasisFino.enFino(g, () -> {
                TextoFino.dibujar(g, font, b.texto("texto").isEmpty() ? tr("receta") : b.texto("texto"), px0, y, GRIS, 1.15F);
                if (n > 1) {
                    int bx = px0 + ancho - 92;
                    // Stores cual - 1 and cual + 1 as seen this frame, and the wrap on the next
                    // frame keeps them in range.
                    boton(g, font, mx, my, bx, y - 4, 26, "◀", () -> recetaVista.put(clave, cual - 1));
                    TextoFino.centrado(g, font, (cual + 1) + "/" + n, bx + 46, y, TEXTO, 1.15F);
                    boton(g, font, mx, my, bx + 66, y - 4, 26, "▶", () -> recetaVista.put(clave, cual + 1));
                }
                RecetasWiki.dibujar(g, font, r.value(), px0, y + 18, ancho, t, huecos);
                });
                // The height comes from RecetasWiki.alto, not from drawing, so it is known outside
                // the lambda.
                int alto = RecetasWiki.alto(r.value());
                // Conexión por objetos de la receta → su página.
                for (var h : List.copyOf(huecos)) {
                    if (h.item().isEmpty()) continue;
                    String destino = Wiki.paginaDe(h.item().getItem());
                    if (destino != null && !destino.equals(p.id()))
                        zonas.add(new Zona(h.x0(), h.y0(), h.x1(), h.y1(), () -> abrir(destino)));
                }
                // The 18 pixels cover the label row above the recipe.
                return alto + 18;
            }
            case "plano" -> {
                var plano = Plano.porId(b.texto("plano"));
                // An unknown plan id drops the block, giving it zero height.
                if (plano == null) return 0;
                int h = 230;
                ChasisFino.enFino(g, () -> {
                g.fill(px0, y, px0 + ancho, y + h, 0x40000000);
                DibujoGui.esquinasCaja(g, px0, y, px0 + ancho, y + h, 12, 0xA0FF8A1F);
                });
                // The spin starts at 205 degrees and adds 14 per second since the page opened.
                // Example: after 10 s it is at 345.
                float giro = 205f + (Util.getMillis() - abiertaPagina) / 1000f * 14f;
                VistaPlano.dibujar(g, plano, (px0 + 2) / 2, (y + 2) / 2, (px0 + ancho - 2) / 2, (y + h - 2) / 2,
                        new VistaPlano.Estado(giro, 26, 1.0F, -1, 0, 1_000_000, plano.tier()), pt);
                ChasisFino.enFino(g, () -> {
                String pie = b.texto("texto");
                if (!pie.isEmpty()) TextoFino.ajustado(g, font, pie, px0 + 10, y + h - 18, ancho - 20, GRIS, 1.1F);
                });
                return h;
            }
            case "astro" -> {
                TipoAstro astro;
                // The name is matched case-insensitively against the enum constants. A name that
                // does not match returns 0 and the block is skipped.
                try { astro = TipoAstro.valueOf(b.texto("astro").toUpperCase(Locale.ROOT)); }
                catch (IllegalArgumentException e) { return 0; }
                int h = 190;
                int cx = px0 + ancho / 2, cy = y + h / 2 - 8;
                ChasisFino.enFino(g, () -> {
                g.fill(px0, y, px0 + ancho, y + h, 0x40000000);
                DibujoGui.brilloSuave(g, cx, cy, 80, 0xFF000000 | astro.color(), 60);
                });
                // Tope de 120 px; los astros de radio mayor que 4,2 se reducen para caber.
                DibujoGui.astro(g, astro, cx / 2, cy / 2, 120f * Math.min(1f, 4.2f / astro.radioForja()), pt, t);
                ChasisFino.enFino(g, () -> {
                TextoFino.centrado(g, font, astro.nombre().getString(), cx, y + h - 22, AMBAR, 1.4F);
                TextoFino.dibujar(g, font, Component.translatable(
                        "wiki.celestech.astro.tier", astro.tier()).getString(), px0 + 10, y + 10, GRIS, 1.1F);
                TextoFino.derecha(g, font, Numeros.miles(astro.fePorTick()) + " FE/t", px0 + ancho - 10, y + 10, 0xFFFFD23C, 1.1F);
                });
                return h;
            }
            case "enlaces" -> {
                List<String> ids = new ArrayList<>();
                if (b.datos().has("paginas"))
                    for (var e : b.datos().getAsJsonArray("paginas")) ids.add(e.getAsString());
                int[] alto = {0};
                ChasisFino.enFino(g, () -> {
                TextoFino.dibujar(g, font, b.texto("texto").isEmpty() ? tr("ver_tambien") : b.texto("texto"), px0, y, GRIS, 1.15F);
                int x = px0, yy = y + 18;
                for (String id : ids) {
                    var destino = Wiki.pagina(id);
                    if (destino == null) continue;
                    // The chip width is the title at the chip's scale plus 52 pixels for the icon
                    // and padding.
                    int w = Math.round(font.width(destino.titulo()) * TextoFino.nitida(g, 1.2F)) + 52;
                    if (x + w > px0 + ancho) { x = px0; yy += 40; }
                    boolean sobre = mx >= x && mx < x + w && my >= yy && my < yy + 34;
                    g.fill(x, yy, x + w, yy + 34, sobre ? 0x60FF8A1F : 0x26FFFFFF);
                    g.fill(x, yy + 32, x + w, yy + 34, sobre ? NARANJA : 0x50FF8A1F);
                    RecetasWiki.item(g, font, destino.icono(), x + 2, yy + 1);
                    TextoFino.dibujar(g, font, destino.titulo(), x + 40, yy + 11, sobre ? 0xFFFFF2E0 : TEXTO, 1.2F);
                    zonas.add(new Zona(x, yy, x + w, yy + 34, () -> abrir(id)));
                    x += w + 8;
                }
                // Covers the 18-pixel label plus one 34-pixel row and spacing for each wrapped
                // line.
                alto[0] = yy - y + 40;
                });
                return alto[0];
            }
            // Unknown block types take no space.
            default -> { return 0; }
        }
    }

    // --- Texto con **acentos** y [[enlaces]] -------------------------------

    /// Palabra con su estilo (normal / acento ámbar / hot-link).
    private record Palabra(String texto, int estilo, @Nullable String enlace) {}

    /// Trocea el texto en palabras con estilo; los signos de cierre viajan con la palabra anterior.
    private static List<Palabra> palabras(String s) {
        // The accent toggle persists across words and links, and an unmatched ** leaves the rest
        // of the text accented.
        List<Palabra> l = new ArrayList<>();
        int i = 0;
        boolean resalte = false;
        StringBuilder w = new StringBuilder();
        while (i < s.length()) {
            // [[objetivo]] o [[objetivo|etiqueta]] → hot-link.
            if (s.startsWith("[[", i)) {
                int fin = s.indexOf("]]", i);
                // Without a closing ]] the brackets fall through and are kept as literal
                // characters.
                if (fin > 0) {
                    if (w.length() > 0) {
                        l.add(new Palabra(w.toString(), resalte ? 1 : 0, null));
                        w.setLength(0);
                    }
                    String dentro = s.substring(i + 2, fin);
                    int barra = dentro.indexOf('|');
                    String id = barra < 0 ? dentro : dentro.substring(0, barra);
                    // Without a bar the target id also serves as the visible label. Link pieces
                    // always get style 2, even inside an accent.
                    String txt = barra < 0 ? dentro : dentro.substring(barra + 1);
                    for (String trozo : trozos(txt)) l.add(new Palabra(trozo, 2, id));
                    i = fin + 2;
                    continue;
                }
            }
            // **acento** codificado en el estilo del troceo.
            if (s.startsWith("**", i)) {
                if (w.length() > 0) {
                    l.add(new Palabra(w.toString(), resalte ? 1 : 0, null));
                    w.setLength(0);
                }
                resalte = !resalte;
                i += 2;
                continue;
            }
            char c = s.charAt(i);
            if (c == '\n') { // salto de línea → renglón nuevo
                if (w.length() > 0) l.add(new Palabra(w.toString(), resalte ? 1 : 0, null));
                w.setLength(0);
                // The newline becomes its own word, so parrafo can start a new row on it.
                l.add(new Palabra("\n", 0, null));
            }
            else {
                w.append(c);
                // Se corta tras espacio; en CJK tras cualquier carácter salvo apertura,
                // y nunca antes de un cierre.
                boolean corta = c == ' '
                        || cjk(c) && !apertura(c)
                        && (i + 1 >= s.length() || !cierre(s.charAt(i + 1)));
                // Example for "日本。": 日 is cut because 本 is not closing, 本 is held because 。
                // follows, and 。 ends the text, giving "日" and "本。".
                if (corta) { l.add(new Palabra(w.toString(), resalte ? 1 : 0, null)); w.setLength(0); }
            }
            i++;
        }
        if (w.length() > 0) l.add(new Palabra(w.toString(), resalte ? 1 : 0, null));
        return l;
    }

    /// Alfabetos sin espacios entre palabras: se permite romper entre cualquier carácter,
    /// como hace un lector japonés al partir renglón.
    private static boolean cjk(char c) {
        // The ranges also cover CJK punctuation (U+3000–303F) and full-width forms (U+FF00–FFEF).
        Character.UnicodeScript e = Character.UnicodeScript.of(c);
        return e == Character.UnicodeScript.HAN || e == Character.UnicodeScript.HIRAGANA
                || e == Character.UnicodeScript.KATAKANA
                || c >= 0x3000 && c <= 0x303F || c >= 0xFF00 && c <= 0xFFEF;
    }

    /// Signo que no abre renglón: viaja con la palabra de atrás.
    private static boolean cierre(char c) {
        // Full-width and ASCII closing punctuation are both checked.
        return "。、，．）」』】》！？：；…・ー".indexOf(c) >= 0 || c == ',' || c == '.' || c == ')' || c == '!' || c == '?' || c == ':' || c == ';';
    }

    /// Signo que no cierra renglón: abre el de delante.
    private static boolean apertura(char c) {
        return "（「『【《".indexOf(c) >= 0 || c == '(';
    }

    /// Trocea la etiqueta de un enlace igual que el texto normal.
    static List<String> trozos(String txt) {
        List<String> l = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        for (int i = 0; i < txt.length(); i++) {
            char c = txt.charAt(i);
            w.append(c);
            // && binds tighter than ||, so a space always cuts and the CJK conditions only apply
            // to non-space characters.
            boolean corta = c == ' ' || cjk(c) && !apertura(c)
                    && (i + 1 >= txt.length() || !cierre(txt.charAt(i + 1)));
            if (corta) { l.add(w.toString()); w.setLength(0); }
        }
        if (w.length() > 0) l.add(w.toString());
        return l;
    }

    /// Altura total. Reparte palabra a palabra a escala fina.
    private int parrafo(GuiGraphics g, boolean dibujar, Font font, String s, int x0, int y0, int ancho, int color, float esc, int mx, int my) {
        // The drawing scale e comes from TextoFino.nitida and is used for every width here. The
        // nominal esc is passed on only when drawing.
        float e = TextoFino.nitida(g, esc);
        // El renglón nunca baja de la altura real del glifo a esta escala.
        int linea = Math.max(Math.round(LINEA * esc / ESC_TEXTO), Math.round(font.lineHeight * e * ESPACIO_EXTRA));
        float espacio = ESPACIO_EXTRA * e;
        float x = x0;
        int y = y0;
        for (Palabra p : palabras(s)) {
            // A newline adds 6 pixels beyond a normal row.
            if (p.texto().equals("\n")) { x = x0; y += linea + 6; continue; }
            float w = font.width(p.texto()) * e + (p.texto().endsWith(" ") ? espacio : 0);
            // Se mide sin el espacio final.
            if (x + font.width(p.texto().stripTrailing()) * e > x0 + ancho && x > x0) {
                x = x0;
                y += linea;
            }
            if (dibujar) {
                // A link to a page that does not exist is drawn as plain text, with no underline
                // and no zone.
                boolean enlace = p.estilo() == 2 && Wiki.pagina(p.enlace()) != null;
                int c = p.estilo() == 1 ? AMBAR : enlace ? 0xFF6EC8FF : color;
                if (enlace) {
                    String destino = p.enlace();
                    // The underline and hit box skip surrounding spaces, so each word of a link
                    // gets its own zone.
                    int ax = Math.round(x), ay = y, bx = Math.round(x + font.width(p.texto().trim()) * e);
                    boolean sobre = mx >= ax && mx < bx && my >= ay - 2 && my < ay + linea;
                    if (sobre) c = 0xFFB4E4FF;
                    g.fill(ax, ay + Math.round(9f * e), bx, ay + Math.round(9f * e) + 1, c);
                    zonas.add(new Zona(ax, ay - 2, bx, ay + linea, () -> abrir(destino)));
                }
                TextoFino.dibujar(g, font, p.texto(), x, y, c, esc);
            }
            x += w;
        }
        // Height runs from the top to the last row's bottom, plus 4 pixels of padding.
        return (y - y0) + linea + 4;
    }

    // --- Índice lateral ----------------------------------------------------

    private static final float ESPACIO_EXTRA = 1.5F;

    private void indice(GuiGraphics g, Font font, int mx, int my) {
        // Caja de búsqueda.
        g.fill(ix0, sy0 + 34, ix1, sy0 + 58, 0x50000000);
        g.fill(ix0, sy0 + 56, ix1, sy0 + 58, busqueda.isEmpty() ? 0x50FF8A1F : NARANJA);
        // The cursor blinks, toggling every 500 ms.
        boolean cursor = (Util.getMillis() / 500) % 2 == 0;
        TextoFino.dibujar(g, font, busqueda.isEmpty() ? "⌕ " + tr("buscar") : busqueda + (cursor ? "_" : ""),
                ix0 + 6, sy0 + 41, busqueda.isEmpty() ? GRIS : 0xFFFFF2E0, 1.25F);

        int y0 = sy0 + 66;
        int y1 = sy1 - 8;
        // A one-element array holds the running y so rows can add to it.
        int[] y = {y0 - Math.round(scrollIndice)};

        if (!busqueda.isBlank()) {
            List<Wiki.Pagina> res = Wiki.buscar(busqueda);
            if (res.isEmpty()) TextoFino.dibujar(g, font, tr("sin_resultados"), ix0 + 6, y[0] + 6, GRIS, 1.15F);
            // Matches take priority over any open category while the search is not blank.
            for (var p : res) y[0] += filaPagina(g, font, p, y[0], y0, y1, mx, my);
        } else if (categoria != null && !Wiki.de(categoria).isEmpty()) {
            // Dentro de una categoría.
            int yy = y[0];
            boolean sobre = mx >= ix0 && mx < ix1 && my >= yy && my < yy + 26;
            var c = Wiki.categorias().stream().filter(k -> k.id().equals(categoria)).findFirst().orElse(null);
            TextoFino.dibujar(g, font, "‹ " + (c == null ? categoria : c.titulo()), ix0 + 4, yy + 7,
                    sobre ? 0xFFFFF2E0 : AMBAR, 1.3F);
            g.fill(ix0, yy + 24, ix1, yy + 25, 0x60FF8A1F);
            // The back row closes the category and resets the index scroll.
            zonas.add(new Zona(ix0, yy, ix1, yy + 26, () -> { ultimaCategoria = categoria = null; scrollIndice = 0; }));
            y[0] += 30;
            for (var p : Wiki.de(categoria)) y[0] += filaPagina(g, font, p, y[0], y0, y1, mx, my);
        } else {
            for (var c : Wiki.categorias()) {
                int yy = y[0];
                // Rows outside the window are not drawn and get no zone, but their 32-pixel step
                // still counts toward altoIndice.
                if (yy + 30 > y0 && yy < y1) {
                    boolean sobre = mx >= ix0 && mx < ix1 && my >= yy && my < yy + 30;
                    if (sobre) g.fill(ix0, yy, ix1, yy + 30, 0x30FFFFFF);
                    g.pose().pushPose();
                    g.pose().translate(ix0 + 6, yy + 4, 0);
                    g.pose().scale(1.4F, 1.4F, 1.0F);
                    g.renderItem(c.icono(), 0, 0);
                    g.pose().popPose();
                    TextoFino.ajustado(g, font, c.titulo(), ix0 + 40, yy + 10, ix1 - ix0 - 70, sobre ? AMBAR : TEXTO, 1.25F);
                    TextoFino.derecha(g, font, String.valueOf(Wiki.de(c.id()).size()), ix1 - 6, yy + 10, GRIS, 1.1F);
                    String id = c.id();
                    // The zone is trimmed to the window so a row that is partly hidden cannot be
                    // clicked outside it.
                    zonas.add(new Zona(ix0, Math.max(yy, y0), ix1, Math.min(yy + 30, y1),
                            () -> { ultimaCategoria = categoria = id; scrollIndice = 0; }));
                }
                y[0] += 32;
            }
        }
        // The height comes from rows that were actually laid out, and the clamp then applies to
        // the next frame's offset.
        altoIndice = y[0] + Math.round(scrollIndice) - y0;
        scrollIndice = Mth.clamp(scrollIndice, 0, Math.max(0, altoIndice - (y1 - y0)));
        // Separador del artículo.
        g.fill(ix1 + 6, sy0 + 34, ix1 + 7, sy1 - 8, 0x40FF8A1F);

    }

    /// Una fila de página; devuelve su alto.
    private int filaPagina(GuiGraphics g, Font font, Wiki.Pagina p, int yy, int y0, int y1, int mx, int my) {
        // Pages outside the window are skipped, but their 27-pixel step still counts. The zone is
        // trimmed to the window like category rows.
        if (yy + 26 > y0 && yy < y1) {
            boolean sel = p.id().equals(pagina);
            boolean sobre = mx >= ix0 && mx < ix1 && my >= yy && my < yy + 26;
            if (sel || sobre) g.fill(ix0, yy, ix1, yy + 26, sel ? 0x50FF8A1F : 0x20FFFFFF);
            if (sel) g.fill(ix0, yy, ix0 + 2, yy + 26, NARANJA);
            g.pose().pushPose();
            g.pose().translate(ix0 + 6, yy + 3, 0);
            g.pose().scale(1.25F, 1.25F, 1.0F);
            g.renderItem(p.icono(), 0, 0);
            g.pose().popPose();
            TextoFino.ajustado(g, font, p.titulo(), ix0 + 30, yy + 8, ix1 - ix0 - 34, sel ? AMBAR : TEXTO, 1.15F);
            String id = p.id();
            zonas.add(new Zona(ix0, Math.max(yy, y0), ix1, Math.min(yy + 26, y1), () -> abrir(id)));
        }
        return 27;
    }

    /**
     * A 22-pixel-tall button. It registers its zone in paint order, so it wins over earlier
     * overlapping zones.
     */
    private void boton(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, String txt, Runnable accion) {
        boolean sobre = mx >= x && mx < x + w && my >= y && my < y + 22;
        g.fill(x, y, x + w, y + 22, sobre ? 0x60FF8A1F : 0x26FFFFFF);
        TextoFino.centrado(g, font, txt, x + w / 2f, y + 6, sobre ? 0xFFFFF2E0 : TEXTO, 1.2F);
        zonas.add(new Zona(x, y, x + w, y + 22, accion));
    }

    // --- Entrada ------------------------------------------------------------

    public boolean clic(double mx, double my) {
        // Gana la última pintada: es la que queda encima.
        for (int i = zonas.size() - 1; i >= 0; i--) {
            var z = zonas.get(i);
            if (mx >= z.x0() && mx < z.x1() && my >= z.y0() && my < z.y1()) {
                z.accion().run();
                return true;
            }
        }
        return false;
    }

    public boolean rueda(double mx, double my, double sy) {
        // Scrolls the index left of the separator margin by 28 per notch and the article otherwise
        // by 40. Returns true even when nothing can scroll.
        if (mx < ix1 + 8) scrollIndice = Math.max(0, scrollIndice - (float) sy * 28);
        else scroll = Math.max(0, scroll - (float) sy * 40);
        return true;
    }

    public boolean tecla(int tecla) {
        // Backspace on an empty search is not consumed.
        if (tecla == GLFW.GLFW_KEY_BACKSPACE && !busqueda.isEmpty()) {
            busqueda = busqueda.substring(0, busqueda.length() - 1);
            scrollIndice = 0;
            return true;
        }
        return false;
    }

    public boolean letra(char c) {
        // Control characters and input past 28 characters are refused.
        if (Character.isISOControl(c) || busqueda.length() >= 28) return false;
        busqueda += c;
        // A new search restarts the result list at the top.
        scrollIndice = 0;
        return true;
    }

    /// Desplaza el artículo.
    public void desplazar(float d) {
        // Only floored here; dibujar clamps the upper end on the next frame.
        scroll = Math.max(0, scroll + d);
    }

    /**
     * Value from the last completed draw.
     */
    public int altoContenido() { return altoContenido; }

    public int altoVisible() { return cy1 - cy0; }

    /// Búsqueda programada (demo).
    public void buscarDemo(String txt) {
        busqueda = txt;
    }

    private static String tr(String clave) {
        // Prefixes the key with the wiki's translation namespace.
        return Component.translatable("wiki.celestech." + clave).getString();
    }
}
