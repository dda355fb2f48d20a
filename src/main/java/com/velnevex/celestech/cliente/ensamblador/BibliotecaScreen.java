/*
 * Shows the structure library of the assembler item the player holds as a paged grid of four by
 * two cards, and sends the chosen plan and tier to the server. Each background paint first calls
 * leer(), which rebuilds the full list, the category tabs, the filtered view and the current
 * choice from that item. Painting then runs in three passes: the fine-resolution chassis, the
 * spinning models at normal page scale, and the fine-resolution text. The paint pass refills the
 * tab hit areas that alClic reads, and fila0, lista and filtro are shared by painting, clicks, the
 * wheel and the test hooks.
 */
package com.velnevex.celestech.cliente.ensamblador;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.guia.CatalogoPlanos;
import com.velnevex.celestech.cliente.guia.VistaPlano;
import com.velnevex.celestech.cliente.visor.HudHolo;
import com.velnevex.celestech.ensamblador.Biblioteca;
import com.velnevex.celestech.ensamblador.BibliotecaMenu;
import com.velnevex.celestech.ensamblador.Colocacion;
import com.velnevex.celestech.ensamblador.EntradaBiblioteca;
import com.velnevex.celestech.ensamblador.PaqueteEstructura;
import com.velnevex.celestech.guia.CategoriaPlano;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.red.ElegirEstructuraPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Biblioteca de planos del ensamblador: una tarjeta por plano con su modelo
 * girando; la elegida se resalta, y pulsar una la pide con
 * {@link ElegirEstructuraPayload} y cierra la pantalla.
 */
public class BibliotecaScreen extends PantallaFina<BibliotecaMenu> {
    /**
     * Window size in page units; f() doubles these for the fine-resolution passes.
     */
    public static final int ANCHO = 420;
    public static final int ALTO = 280;

    private static final int COLUMNAS = 4;
    private static final int FILAS = 2;
    /**
     * Grid geometry in page units: slot v sits at column v % 4 and row v / 4, so slot 5 is at x =
     * 10 + 1*101 = 111 and y = 30 + 1*107 = 137.
     */
    private static final int X0 = 10, Y0 = 30;
    private static final int ANCHO_TARJETA = 98, ALTO_TARJETA = 104, SEPARACION = 3;
    /**
     * Indexed directly by tier, so position 0 keeps tiers 1 to 5 aligned with their numerals.
     */
    private static final String[] ROMANOS = {"", "I", "II", "III", "IV", "V"};

    private static final int CIAN = 0xFF38E1FF;
    private static final int BLANCO_CIAN = 0xFFE9FCFF;
    private static final int FONDO = 0xFF060A0E;

    /**
     * First visible row of the grid; leer, the wheel and the test hooks keep it between 0 and the
     * row count minus FILAS.
     */
    private int fila0;
    /**
     * Index in lista of the card under the pointer, or -1; recomputed at the start of every paint.
     */
    private int bajoElRaton = -1;
    /**
     * Previous clock reading in seconds; -1 means no frame yet, so the first frame advances
     * nothing.
     */
    private float ultimoReloj = -1f;
    /**
     * Accumulated spin per list index, advanced every frame for every slot whether shown or not.
     */
    private final float[] giros = new float[65];
    /**
     * Filtered view that the grid, the hit tests and elegir all index into.
     */
    private List<EntradaBiblioteca> lista = List.of();
    /** SIEMPRE la biblioteca entera: el contador del título cuenta los planos que
     *  hay, no lo que el filtro enseña. */
    private List<EntradaBiblioteca> todas = List.of();
    /** Categoría que filtra la vista; null = todas las pestañas a la vez. */
    private CategoriaPlano filtro;
    /**
     * Empty unless plans span at least two categories, which also hides the tab row.
     */
    private List<CategoriaPlano> categorias = List.of();
    /** Área y destino de cada pastilla; índice -1 = «Todas». Se rellena al pintar. */
    private final List<int[]> pastillas = new ArrayList<>();
    /**
     * The assembler's current structure, reread from the item by every leer().
     */
    private PaqueteEstructura elegida;

    public BibliotecaScreen(BibliotecaMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
    }

    private void leer() {
        var jugador = Minecraft.getInstance().player;
        // Without a player the empty stack stands in, which leaves the library empty.
        var stack = jugador == null ? ItemStack.EMPTY : Colocacion.ensamblador(jugador);
        // La biblioteca, en el orden del catálogo y de menor a mayor tier.
        List<EntradaBiblioteca> nueva = new ArrayList<>(Biblioteca.entradas(stack));
        List<Plano> orden = CatalogoPlanos.ordenados();
        // Plans without a catalog entry (null) sort last through MAX_VALUE; ties break by tier, so
        // with catalog order [A, B] the entries (B,2), (A,3), (A,1) become (A,1), (A,3), (B,2).
        nueva.sort(Comparator
                .comparingInt((EntradaBiblioteca e) ->
                        { Plano p = e.planoOrNull(); return p == null ? Integer.MAX_VALUE : orden.indexOf(p); })
                .thenComparingInt(EntradaBiblioteca::tier));
        todas = nueva;
        // Las pestañas salen SOLO de las categorías en que hay planos: una fijada de
        // antemano enseñaría botones que no llevan a nada.
        List<CategoriaPlano> cats = new ArrayList<>();
        for (CategoriaPlano c : CategoriaPlano.visibles()) {
            if (nueva.stream().anyMatch(e -> e.planoOrNull() != null
                    && CategoriaPlano.de(e.planoOrNull()) == c))
                cats.add(c);
        }
        categorias = cats.size() > 1 ? cats : List.of();   // con una sola no hay nada que filtrar
        // A filter whose category lost all its plans, or whose tabs are hidden, falls back to
        // showing everything.
        if (filtro != null && !categorias.contains(filtro)) filtro = null;
        lista = filtro == null ? nueva
                : nueva.stream().filter(e -> e.planoOrNull() != null
                        && CategoriaPlano.de(e.planoOrNull()) == filtro).toList();
        elegida = Biblioteca.elegida(stack);
        // Al filtrar la lista se encoge y la página puede quedar más allá del final.
        int filas = filasTotales();
        // For example, 9 entries give 3 rows and fila0 can reach 1; if a filter leaves 5 entries
        // there are 2 rows and fila0 is clamped to 0.
        fila0 = Math.max(0, Math.min(fila0, Math.max(0, filas - FILAS)));
    }

    private int filasTotales() {
        // Ceiling division: 9 entries give (9 + 3) / 4 = 3 rows, and 0 entries give 0.
        return (lista.size() + COLUMNAS - 1) / COLUMNAS;
    }

    /** Índice de la entrada bajo el puntero, o -1. */
    private int tarjetaEn(double px, double py) {
        // Walks only the eight visible slots, in page units unlike the painted chassis, and stops
        // at the end of the list so the empty slots of a short last page never hit.
        for (int v = 0; v < COLUMNAS * FILAS; v++) {
            int i = fila0 * COLUMNAS + v;
            if (i >= lista.size()) break;
            int x = X0 + (v % COLUMNAS) * (ANCHO_TARJETA + SEPARACION);
            int y = Y0 + (v / COLUMNAS) * (ALTO_TARJETA + SEPARACION);
            // Half-open bounds, so the 3-unit gap between cards matches no card.
            if (px >= x && px < x + ANCHO_TARJETA && py >= y && py < y + ALTO_TARJETA)
                return i;
        }
        return -1;
    }

    private boolean esLaElegida(EntradaBiblioteca e) {
        // Matches plan and tier together, so the same plan at another tier is not marked as
        // chosen.
        return elegida != null && e.es(elegida.plano(), elegida.tier());
    }

    /** Elige la tarjeta indicada como si se pulsara, para pruebas. */
    public void elegirParaPruebas(int indice) {
        // leer() runs first so that lista reflects the item even if no frame has been painted yet.
        leer();
        elegir(indice);
    }

    /**
     * Aplica el filtro k de las pastillas sin pulsarlas, para pruebas: -1 es «Todas».
     */
    public void filtrarParaPruebas(int k) {
        leer();
        // Any k outside the tab range means «All», just like -1.
        filtro = k >= 0 && k < categorias.size() ? categorias.get(k) : null;
        fila0 = 0;
    }

    /** Hace avanzar o retroceder la página como lo haría la rueda, para pruebas. */
    public void desplazarParaPruebas(int filas) {
        // Same clamp as the wheel, but it moves by any number of rows at once.
        fila0 = Math.max(0, Math.min(Math.max(0, filasTotales() - FILAS), fila0 + filas));
    }

    private void elegir(int indice) {
        // Out-of-range indices are ignored and the screen stays open.
        if (indice < 0 || indice >= lista.size()) return;
        var e = lista.get(indice);
        // Only the request is sent; elegida is not changed here and the screen closes right away.
        ElegirEstructuraPayload.enviar(e.plano(), e.tier());
        onClose();
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // Left button only, and tabs are tested before cards; each entry holds left, right, top
        // and bottom in page units, then the category index.
        if (boton == 0) for (int[] p : pastillas)
            if (mx >= p[0] && mx < p[1] && my >= p[2] && my < p[3]) {
                // Valid because the tabs were built from this same categorias during the last
                // paint.
                filtro = p[4] < 0 ? null : categorias.get(p[4]);
                fila0 = 0;   // la página queda muy atrás cuando la lista es más corta
                return true;
            }
        // Other buttons and clicks outside any card fall through to the base screen.
        int i = boton == 0 ? tarjetaEn(mx, my) : -1;
        if (i >= 0) {
            elegir(i);
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    /** De cuatro planos por fila: la rueda pasa una fila, no uno. */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Positive sy moves one row back; any other value, zero included, moves one row forward.
        int mueve = sy > 0 ? -1 : 1;
        int antes = fila0;
        fila0 = Math.max(0, Math.min(Math.max(0, filasTotales() - FILAS), fila0 + mueve));
        // Consumes the event only when the page actually moved, so at either end the wheel reaches
        // the base screen.
        return fila0 != antes || super.mouseScrolled(mx, my, sx, sy);
    }

    /**
     * Converts page units to the doubled fine-resolution units used inside ChasisFino.enFino, so
     * f(ANCHO) is 840.
     */
    private static int f(int normal) { return normal * 2; }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        leer();
        // Clock in seconds that wraps every hour.
        float reloj = (net.minecraft.Util.getMillis() % 3_600_000L) / 1000f;
        // The step is zero on the first frame and when the clock wraps, and is capped at 0.1 s so
        // a stall does not make the models jump.
        float dt = (ultimoReloj < 0 || reloj < ultimoReloj)
                ? 0f : Math.min(0.1f, reloj - ultimoReloj);
        ultimoReloj = reloj;
        bajoElRaton = tarjetaEn(mx, my);
        // The hovered card turns at 55 per second, the others at 24.
        for (int i = 0; i < giros.length; i++)
            giros[i] += dt * (i == bajoElRaton ? 55f : 24f);

        int n = lista.size();
        int filas = filasTotales();
        ChasisFino.enFino(g, () -> {
            ChasisFino.marco(g, 0, 0, f(ANCHO), f(ALTO));
            ChasisFino.hueco(g, 5, 5, f(ANCHO) - 5, f(ALTO) - 58);
            ChasisFino.franjaDeAviso(g, 4, f(ALTO) - 58, f(ANCHO) - 4, f(ALTO) - 46);
            ChasisFino.chapa(g, 5, f(ALTO) - 46, f(ANCHO) - 5, f(ALTO) - 5);
            TextoFino.dibujar(g, font,
                    title.getString().toUpperCase() + (net.minecraft.Util.getMillis() / 500 % 2 == 0 ? " _" : ""),
                    f(12), f(8), DibujoGui.alfa(CIAN, 220), 1.15f);
            TextoFino.derecha(g, font,
                    Component.translatable("gui.celestech.biblioteca.contador",
                                    total(), todas.size()).getString(),
                    f(ANCHO) - f(12), f(9), DibujoGui.alfa(CIAN, 200), 1.0f);
            pastillas(g);
            if (n == 0) {   // sin estructuras ni rejilla: que lo vacío no se vea roto
                // Background gradient in 4-pixel bands from f(30) to f(241), the same span the
                // grid covers.
                for (int y = f(30); y < f(241); y += 4)
                    DibujoGui.rect(g, f(10), y, f(410), y + 4, DibujoGui.mezcla(0xFF05080C, 0xFF0A1822,
                            (y - f(30)) / (float) f(208)));
                return;
            }
            for (int v = 0; v < COLUMNAS * FILAS; v++) {
                int i = fila0 * COLUMNAS + v;
                if (i >= n) break;
                int x = f(X0 + (v % COLUMNAS) * (ANCHO_TARJETA + SEPARACION));
                int y = f(Y0 + (v / COLUMNAS) * (ALTO_TARJETA + SEPARACION));
                tarjeta(g, x, y, f(ANCHO_TARJETA), f(ALTO_TARJETA),
                        i == bajoElRaton, esLaElegida(lista.get(i)), reloj);
                HudHolo.base(g, x + f(ANCHO_TARJETA) / 2, y + f(66), f(30), 7,
                        reloj + i, i == bajoElRaton ? 1f : 0.7f);

                // The tier is clamped to 1..5 only for the colour lookup.
                int ct = DibujoGui.COLOR_TIER[Math.max(1, Math.min(5, lista.get(i).tier()))];
                String tier = Component.translatable("gui.celestech.biblioteca.tier",
                        ROMANOS[lista.get(i).tier()]).getString().toUpperCase();
                // Sobre relleno opaco y con su propio color, para leerse de un vistazo.
                int wt = Math.round(font.width(tier) * TextoFino.nitida(g, 0.9f)) + 12;
                DibujoGui.rect(g, x + 10, y + 9, x + 10 + wt, y + 23, ct);
                DibujoGui.rect(g, x + 10, y + 21, x + 10 + wt, y + 23,
                        DibujoGui.alfa(0xFF000000, 90));
                // The quantity badge appears only for two or more copies; its figure is written in
                // the text pass.
                if (lista.get(i).cantidad() > 1) {
                    String cant = "×" + lista.get(i).cantidad();
                    int wc = Math.round(font.width(cant) * TextoFino.nitida(g, 1.05f)) + 12;
                    int xc = x + f(ANCHO_TARJETA) - 10;
                    DibujoGui.rect(g, xc - wc, y + 9, xc, y + 25, DibujoGui.alfa(0xFFFF9A3A, 60));
                    DibujoGui.rect(g, xc - wc, y + 9, xc - wc + 2, y + 25, 0xFFFF9A3A);
                }
            }
            if (filas > FILAS) {   // hay scroll: barrita lateral
                int bx = f(ANCHO) - f(8), by0 = f(Y0), by1 = f(Y0 + FILAS * (ALTO_TARJETA + SEPARACION) - SEPARACION);
                DibujoGui.rect(g, bx, by0, bx + 6, by1, 0xCC03060A);
                // Thumb height is proportional to the visible rows: the track spans 60 to 482, so
                // with 4 rows the thumb is 422 * 2 / 4 = 211 tall, and at fila0 = 1 it sits (422 -
                // 211) * 1 / 2 = 105 down.
                int alto = (by1 - by0) * FILAS / filas;
                int mueve = (by1 - by0 - alto) * fila0 / Math.max(1, filas - FILAS);
                DibujoGui.rect(g, bx, by0 + mueve, bx + 6, by0 + mueve + alto, DibujoGui.alfa(CIAN, 210));
            }
        });

        // Los artefactos, en sus cajas, a página normal.
        for (int v = 0; v < COLUMNAS * FILAS; v++) {
            // Second pass at page scale, since the models are drawn outside the fine mode; entries
            // without a resolved plan show no model.
            int i = fila0 * COLUMNAS + v;
            if (i >= n) break;
            Plano p = lista.get(i).planoOrNull();
            if (p == null) continue;
            int x = X0 + (v % COLUMNAS) * (ANCHO_TARJETA + SEPARACION);
            int y = Y0 + (v / COLUMNAS) * (ALTO_TARJETA + SEPARACION);
            VistaPlano.dibujar(g, p,
                    x + 4, y + 11, x + ANCHO_TARJETA - 4, y + 72,
                    new VistaPlano.Estado(giros[i] + i * 47f, 22f,
                            i == bajoElRaton ? 1.24f : 1.12f,
                            -1, 0, VistaPlano.duracionMontaje(p) + 1f, lista.get(i).tier()),
                    partialTick, 1f);
        }

        // ----- Texto, a resolución nítida -----
        ChasisFino.enFino(g, () -> {
            // Third pass, text in fine units above the chassis and models.
            if (n == 0) {
                TextoFino.centrado(g, font,
                        Component.translatable("gui.celestech.biblioteca.vacia1").getString(),
                        f(ANCHO / 2), f(110), DibujoGui.alfa(BLANCO_CIAN, 235), 1.35f);
                TextoFino.centradoAjustado(g, font,
                        Component.translatable("gui.celestech.biblioteca.vacia2").getString(),
                        f(ANCHO / 2), f(130),
                        f(360),
                        DibujoGui.alfa(0xFF8A919B, 235), 1.05f);
            }
            for (int v = 0; v < COLUMNAS * FILAS; v++) {
                int i = fila0 * COLUMNAS + v;
                if (i >= n) break;
                EntradaBiblioteca e = lista.get(i);
                Plano p = e.planoOrNull();
                int x = f(X0 + (v % COLUMNAS) * (ANCHO_TARJETA + SEPARACION));
                int y = f(Y0 + (v / COLUMNAS) * (ALTO_TARJETA + SEPARACION));
                int w = f(ANCHO_TARJETA);
                boolean sel = esLaElegida(e);

                int ct = DibujoGui.COLOR_TIER[Math.max(1, Math.min(5, e.tier()))];
                // Weighted brightness of the tier colour (3:6:1 out of 10); above 140 the label
                // turns dark, so 0xFFFFD700 gives (765 + 1290 + 0) / 10 = 205 and dark text.
                boolean claro = ((ct >> 16 & 0xFF) * 3 + (ct >> 8 & 0xFF) * 6 + (ct & 0xFF)) / 10 > 140;
                TextoFino.dibujar(g, font,
                        Component.translatable("gui.celestech.biblioteca.tier",
                                ROMANOS[e.tier()]).getString().toUpperCase(),
                        x + 16, y + 12, claro ? 0xFF10131A : 0xFFFFFFFF, 0.9f);

                if (e.cantidad() > 1)
                    TextoFino.derecha(g, font, "×" + e.cantidad(),
                            x + w - 16, y + 12, 0xFFFFD2A0, 1.05f);

                // Nombre y categoría, ajustados al ancho de la tarjeta.
                String nombre = p == null ? e.plano() : p.nombre().getString();
                TextoFino.centradoAjustado(g, font, nombre,
                        x + w / 2f, y + f(74), w - 18, 0xFFFFFFFF, 1.05f);
                if (p != null)
                    TextoFino.centradoAjustado(g, font,
                            CategoriaPlano.de(p).nombre().getString(),
                            x + w / 2f, y + f(86), w - 18, 0xFF8A919B, 0.85f);

                // The chosen card gets the amber tag; otherwise only the hovered card shows the
                // choose hint.
                if (sel) {
                    DibujoGui.rect(g, x + w / 2 - f(30), y + f(95),
                            x + w / 2 + f(30), y + f(95) + 17, 0xFFFF9A3A);
                    TextoFino.centrado(g, font,
                            Component.translatable("gui.celestech.biblioteca.elegida").getString(),
                            x + w / 2f, y + f(95) + 3, 0xFF05080C, 0.95f);
                } else if (i == bajoElRaton)
                    TextoFino.centrado(g, font,
                            Component.translatable("gui.celestech.biblioteca.elegir").getString(),
                            x + w / 2f, y + f(95) + 3, DibujoGui.alfa(BLANCO_CIAN, 235), 0.95f);
            }

            textosPastillas(g);

            // Pie: la estructura elegida en el ensamblador.
            int by = f(ALTO) - 34;
            // The footer reads the assembler's current choice, which is not necessarily on the
            // visible page or in the filter.
            Plano pe = elegida == null ? null : elegida.planoOrNull();
            String actual = pe == null
                    ? Component.translatable("gui.celestech.biblioteca.ninguna").getString()
                    : Component.translatable("gui.celestech.biblioteca.actual",
                            pe.nombre().getString(),
                            ROMANOS[Math.max(1, Math.min(5, elegida.tier()))]).getString();
            TextoFino.ajustado(g, font, actual, f(14), by, f(ANCHO) / 2f,
                    pe == null ? 0xFF8A919B : DibujoGui.alfa(0xFFFF9A3A, 240), 1.15f);
            TextoFino.derecha(g, font,
                    Component.translatable("gui.celestech.biblioteca.ayuda").getString(),
                    f(ANCHO) - f(14), by + 2, 0xFF8A919B, 0.95f);
        });
    }

    /**
     * k = -1 is the «All» tab; the other values index categorias.
     */
    private String nombrePastilla(int k) {
        return (k < 0 ? Component.translatable("gui.celestech.cargador_estructuras.filtro_todas")
                : categorias.get(k).nombre()).getString().toUpperCase();
    }

    private void pastillas(GuiGraphics g) {
        // Cleared every paint so hidden tabs leave no stale hit areas; this must run before
        // textosPastillas in the same frame.
        pastillas.clear();
        if (categorias.isEmpty()) return;
        int x = f(10), y0 = f(17), y1 = f(27);
        for (int k = -1; k < categorias.size(); k++) {
            // Width is the scaled label width plus 16 padding; tabs run left to right with a
            // 6-unit gap.
            int w = Math.round(font.width(nombrePastilla(k)) * TextoFino.nitida(g, 0.85f)) + 16;
            boolean activa = k < 0 ? filtro == null : categorias.get(k) == filtro;
            DibujoGui.rect(g, x, y0, x + w, y1,
                    activa ? DibujoGui.alfa(0xFFFF9A3A, 70) : 0xCC0A1016);
            DibujoGui.rect(g, x, y1 - 2, x + w, y1,
                    activa ? 0xFFFF9A3A : DibujoGui.alfa(CIAN, 70));
            // Hit areas are stored in page units: fine x is halved, and rows 17 to 27 match f(17)
            // to f(27).
            pastillas.add(new int[]{x / 2, (x + w) / 2, 17, 27, k});
            x += w + 6;
        }
    }

    private void textosPastillas(GuiGraphics g) {
        for (int[] p : pastillas) {
            int k = p[4];
            boolean activa = k < 0 ? filtro == null : categorias.get(k) == filtro;
            TextoFino.centrado(g, font, nombrePastilla(k),
                    (p[0] + p[1]), f(17) + 5,
                    activa ? 0xFFFFE9CC : DibujoGui.alfa(BLANCO_CIAN, 170), 0.85f);
        }
    }

    /** Ejemplares totales, no nombres: 3× el mismo cuentan por tres. */
    private int total() {
        // Counted over todas, so the counter ignores the filter.
        int t = 0;
        for (EntradaBiblioteca e : todas) t += e.cantidad();
        return t;
    }

    /** Chasis de una ranura. La elegida va con su marco de ámbar, no con el de
     *  siempre: hay que verla sin contar cuál es. */
    private static void tarjeta(GuiGraphics g, int x0, int y0, int w, int h,
                                boolean encima, boolean elegida, float reloj) {
        int x1 = x0 + w, y1 = y0 + h;
        // Vertical gradient in 4-pixel bands, brighter when hovered; the last band is clipped to
        // the card bottom.
        for (int y = y0; y < y1; y += 4)
            DibujoGui.rect(g, x0, y, x1, Math.min(y + 4, y1),
                    DibujoGui.mezcla(encima ? 0xF0102838 : 0xE60E1A24, 0xE6060A0F,
                            (y - y0) / (float) h));
        int borde = elegida ? 0xFFFF9A3A : CIAN;
        // Edge alpha: top at full a, bottom at half, sides at two thirds, so an idle card gives
        // 90, 45 and 60.
        int a = elegida ? 255 : (encima ? 200 : 90);
        DibujoGui.rect(g, x0, y0, x1, y0 + 2, DibujoGui.alfa(borde, a));
        DibujoGui.rect(g, x0, y1 - 2, x1, y1, DibujoGui.alfa(borde, a / 2));
        DibujoGui.rect(g, x0, y0, x0 + 2, y1, DibujoGui.alfa(borde, a * 2 / 3));
        DibujoGui.rect(g, x1 - 2, y0, x1, y1, DibujoGui.alfa(borde, a * 2 / 3));
        // Corner brackets grow from 10 to 18 when the card is hovered or chosen.
        int e = (elegida || encima) ? 18 : 10;
        DibujoGui.rect(g, x0, y0, x0 + e, y0 + 4, DibujoGui.alfa(0xFFFF9A3A, elegida ? 255 : 160));
        DibujoGui.rect(g, x0, y0, x0 + 4, y0 + e, DibujoGui.alfa(0xFFFF9A3A, elegida ? 255 : 160));
        DibujoGui.rect(g, x1 - e, y1 - 4, x1, y1, DibujoGui.alfa(0xFFFF9A3A, elegida ? 255 : 160));
        DibujoGui.rect(g, x1 - 4, y1 - e, x1, y1, DibujoGui.alfa(0xFFFF9A3A, elegida ? 255 : 160));
    }

}
