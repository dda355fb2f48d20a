package com.velnevex.celestech.cliente.guia.misiones;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Aplicación de misiones de la guía: el árbol de misiones como un mapa navegable, con la cabecera
 * de actos, la regla de niveles, el minimapa y la ficha lateral de la misión elegida.
 */
public final class AppMisiones {

    // ─── Paleta ─────────────────────────────────────────────────────────────────────
    private static final int NARANJA  = 0xFFFF9A3A;   // la marca
    private static final int AMBAR    = 0xFFFFD27A;   // disponible
    private static final int TEXTO    = 0xFFC8CDD3;   // texto principal
    private static final int GRIS     = 0xFF8A919B;   // texto de apoyo
    private static final int VERDE    = 0xFF8FE3A8;   // hecha
    private static final int CREMA    = 0xFFFFF2E0;   // resaltes: selección, siguiente paso, título de hechas
    private static final int BLOQ     = 0xFF3C434D;   // bloqueada

    // Un color por nivel (I–V); el índice 0 no se usa.
    private static final int[] COLOR_TIER = {0, 0xFFFF8A1F, 0xFFFFC24D, 0xFF9BE564, 0xFFFF6A8A, 0xFFE4D0FF};
    // Un color por acto (1–3); el índice 0 no se usa.
    private static final int[] COLOR_ACTO = {0, 0xFFFF8A1F, 0xFFFFC24D, 0xFFFF8FB0};
    private static final String[] ROMANO = {"", "I", "II", "III", "IV", "V"};

    // ─── El lienzo ──────────────────────────────────────────────────────────────────
    // Separación entre columnas (x) y filas (y) del árbol, en unidades de mundo.
    private static final int CELDA_X = 210;
    private static final int CELDA_Y = 150;
    private static final int ROTULO  = 130;      // ancho máximo del título bajo cada ficha
    // Ancho del panel lateral cuando hay una misión elegida
    private static final int FICHA   = 290;
    private static final int CABECERA = 58;
    private static final int REGLA   = 20;

    // ─── Estado ─────────────────────────────────────────────────────────────────────
    private final int sx0, sy0, sx1, sy1;
    private final Consumer<String> abrirWiki;

    private float camX = 0f, camY = 300f;        // centro de la cámara, en unidades de mundo
    private float objX = 0f, objY = 300f;        // a dónde quiere ir
    private float zoom = 0.62f;
    private long  ultimoMs = Util.getMillis();   // la cámara se desliza: el delta marca el paso
    private boolean centrado = false;
    @Nullable private String seleccion;
    private boolean arrastrando, arrastrandoMini;
    private double ultimoX, ultimoY, movido;
    @Nullable private String sobre;              // casillero bajo el cursor (se recalcula cada cuadro)
    private ItemStack objetoBajo = ItemStack.EMPTY;
    // Límites del minimapa de este cuadro (para recibir el clic), o null si no cabe.
    private int[] minimapa;

    // Zonas clicables (actos, «Siguiente paso», fichas pequeñas, wiki). Se rellenan al dibujar.
    private record Zona(int x0, int y0, int x1, int y1, Runnable accion) {}
    private final List<Zona> zonas = new ArrayList<>();

    // Un cielo apagado: unas cuantas estrellas que se mueven un poco menos que la cámara, para
    // que el mapa no parezca pegado a la pantalla.
    private static final float[][] ESTRELLAS = new float[150][4]; // x, y, capa, fase
    private static final float ZOOM_CIELO = 0.62f;                // fijo, para que el cielo no salte
    static {
        // A fixed seed gives the same sky every time.
        Random r = new Random(11);
        for (float[] e : ESTRELLAS) {
            e[0] = r.nextFloat();
            e[1] = r.nextFloat();
            e[2] = r.nextInt(3);
            e[3] = r.nextFloat() * 6.28f;
        }
    }

    public AppMisiones(int sx0, int sy0, int sx1, int sy1, Consumer<String> abrirWiki) {
        this.sx0 = sx0;
        this.sy0 = sy0;
        this.sx1 = sx1;
        this.sy1 = sy1;
        this.abrirWiki = abrirWiki;
    }

    // ─── Geometría ──────────────────────────────────────────────────────────────────
    private int vx0() { return sx0 + 6; }
    private int vy0() { return sy0 + 32; }
    private int vx1() { return sx1 - 6; }
    private int vy1() { return sy1 - 6; }

    /** Donde termina el lienzo: la ficha ocupa la derecha solo si hay algo que mostrar. */
    private int mapaX1() {
        // Leaves a 6 px gap between the map and the panel.
        return seleccion == null ? vx1() : vx1() - FICHA - 6;
    }

    private int gy1() { return vy1() - 24; }                       // leyenda en la base
    private int ry0() { return vy0() + CABECERA; }                  // justo bajo la cabecera
    private int gy0() { return ry0() + REGLA; }                     // el grafo arranca bajo la regla

    // ─── Proyección mundo ↔ pantalla ────────────────────────────────────────────────
    private float pantallaX(float wx) { return (vx0() + mapaX1()) / 2f + (wx - camX) * zoom; }
    private float pantallaY(float wy) { return (gy0() + gy1()) / 2f + (wy - camY) * zoom; }

    private static float mundoX(ArbolMisiones.Nodo n) { return n.x() * CELDA_X; }
    /**
     * 150 equals CELDA_Y.
     */
    private static float mundoY(ArbolMisiones.Nodo n) { return n.y() * 150.0f; }

    /** Lado de la ficha en mundo, según su tipo. */
    private static int lado(ArbolMisiones.Nodo n) {
        return switch (n.tipo()) {
            // Sides: object 62, machine 68, milestone 88 world units.
            case OBJETO  -> ROTULO - 68;
            case MAQUINA -> ROTULO - 62;
            case HITO    -> ROTULO - 42;
        };
    }

    // ─── Cámara ─────────────────────────────────────────────────────────────────────
    /**
     * Mantiene la cámara dentro de los límites del árbol, con un margen alrededor. Si el árbol cabe
     * entero en un eje, se centra en él.
     */
    private void limitar() {
        List<ArbolMisiones.Nodo> nodos = ArbolMisiones.nodos();
        if (nodos.isEmpty()) return;

        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ArbolMisiones.Nodo n : nodos) {
            minX = Math.min(minX, mundoX(n) - lado(n) / 2f);
            maxX = Math.max(maxX, mundoX(n) + lado(n) / 2f);
            minY = Math.min(minY, mundoY(n) - lado(n) / 2f);
            // The extra 34 below each card leaves room for its title and level badge.
            maxY = Math.max(maxY, mundoY(n) + lado(n) / 2f + 34);
        }
        // Margen en fracciones de celda
        float margenX = CELDA_X * 0.45f, margenY = CELDA_Y * 0.55f;
        minX -= margenX; maxX += margenX;
        minY -= margenY; maxY += margenY;

        // Half the view in world units, which changes with zoom and with whether the panel is
        // open.
        float mitadX = (mapaX1() - vx0()) / 2f / zoom;
        float mitadY = (gy1() - gy0()) / 2f / zoom;

        // Camera and target are both clamped. Otherwise the glide would keep pulling toward a spot
        // outside the tree.
        camX = dentro(camX, minX, maxX, mitadX);
        camY = dentro(camY, minY, maxY, mitadY);
        objX = dentro(objX, minX, maxX, mitadX);
        objY = dentro(objY, minY, maxY, mitadY);
    }

    /** Acota una coordenada al rango; si el rango entero cabe en la vista, la centra. */
    private static float dentro(float v, float lo, float hi, float mitad) {
        // If the whole range fits in the view, the view is centred on it. Example: a range 400
        // wide with a half-view of 300 returns its midpoint whatever v is.
        if (hi - lo <= 2f * mitad) return (lo + hi) / 2f;
        // Keeps both edges of the view inside the range, so the camera centre moves only from lo +
        // mitad to hi - mitad.
        return Mth.clamp(v, lo + mitad, hi - mitad);
    }

    private void irA(ArbolMisiones.Nodo n, boolean ya) {
        objX = mundoX(n);
        objY = mundoY(n);
        if (ya) { camX = objX; camY = objY; }
    }

    private static int colorTier(ArbolMisiones.Nodo n) {
        return COLOR_TIER[Mth.clamp(n.tier(), 1, 5)];
    }

    /** El color oscurecido por el factor {@code k}, opaco. */
    private static int oscuro(int c, float k) {
        // Example: c = 0x804020 with k = 0.5 gives 0xFF402010. Alpha is always forced opaque.
        return 0xFF000000 | Math.round((c >> 16 & 0xFF) * k) << 16 | Math.round((c >> 8 & 0xFF) * k) << 8
                | Math.round((c & 0xFF) * k);
    }

    /** Cuánto se retira la fila {@code fila} por cada lado para dar la figura del tipo. */
    private static int inset(ArbolMisiones.Tipo t, int fila, int w, int h) {
        // Distance to the nearest top or bottom row, so every figure is symmetric.
        int d = Math.min(fila, h - 1 - fila);
        if (t == ArbolMisiones.Tipo.OBJETO) {         // esquinas redondeadas
            // The radius is at least 3 px, a fifth of the shorter side.
            int r = Math.max(3, Math.min(w, h) / 5);
            if (d >= r) return 0;
            double dy = r - d - 0.5;
            // Circle equation. Example: r=5, d=0 gives dy=4.5, sqrt(25 - 20.25) ≈ 2, so the inset
            // is 3.
            return r - (int) Math.round(Math.sqrt(Math.max(0.0, r * r - dy * dy)));
        }
        if (t == ArbolMisiones.Tipo.MAQUINA) {        // esquinas en chaflán
            int c = Math.max(3, Math.round(Math.min(w, h) * 0.2f));
            // A 45° cut: each row away from the edge insets one pixel less.
            return Math.max(0, c - d);
        }
        // Rombo
        float mitad = h / 2f;
        // The diamond insets w/2 at the tips and 0 at the middle row.
        return Math.round(w / 2f * Math.abs(fila + 0.5f - mitad) / mitad);
    }

    /** Rellena la figura del tipo fila a fila, con un degradado vertical de {@code arriba} a {@code abajo}. */
    private static void forma(GuiGraphics g, ArbolMisiones.Tipo t, int x0, int y0, int x1, int y1,
                              int arriba, int abajo) {
        int w = x1 - x0, h = y1 - y0;
        // Figures under 2 px on either side are skipped.
        if (w < 2 || h < 2) return;
        DibujoGui.lote(g, () -> {
            for (int f = 0; f < h; f++) {
                int in = inset(t, f, w, h);
                DibujoGui.rect(g, x0 + in, y0 + f, x1 - in, y0 + f + 1,
                        DibujoGui.mezcla(arriba, abajo, (float) f / Math.max(1, h - 1)));
            }
        });
    }

    // ════════════════════════════════════════════════════════════════════════════════
    //  Pintado
    // ════════════════════════════════════════════════════════════════════════════════

    public void dibujar(GuiGraphics g, Font font, int mx, int my, float t) {
        List<ArbolMisiones.Nodo> nodos = ArbolMisiones.nodos();
        zonas.clear();
        objetoBajo = ItemStack.EMPTY;
        // Se resalta la cadena del casillero que estaba bajo el cursor en el cuadro anterior
        String sobreAntes = sobre;
        sobre = null;
        minimapa = null;

        // Tiempo del cuadro, acotado
        long ahora = Util.getMillis();
        // Frame time is capped at 0.1 s so a stall doesn't cause a jump. The 0 floor covers a
        // clock that goes backwards.
        float dt = Mth.clamp((ahora - ultimoMs) / 1000f, 0f, 0.1f);
        ultimoMs = ahora;

        // Deslizamiento de la cámara hacia su objetivo
        camX += (objX - camX) * Mth.clamp(dt * 9f, 0f, 1f);
        camY += (objY - camY) * Mth.clamp(dt * 9f, 0f, 1f);
        limitar();

        // Al abrir, el mapa se centra sobre la siguiente misión. Más tarde no se toca.
        if (!centrado && !nodos.isEmpty()) {
            ArbolMisiones.Nodo sig = ArbolMisiones.siguiente();
            if (sig != null) irA(sig, true);
            centrado = true;
        }

        int x0 = vx0(), y0 = vy0(), x1 = vx1(), y1 = vy1();
        int mx1 = mapaX1();
        int gy0 = gy0(), gy1 = gy1();

        // Lo que se ilumina: la cadena de la misión elegida o, si no hay, la de bajo el cursor
        Set<String> cadena = cadena(seleccion != null ? seleccion : sobreAntes);
        boolean hayFoco = seleccion != null || sobreAntes != null;

        // Fondo
        ChasisFino.enFino(g, () -> g.fillGradient(x0, y0, x1, y1, 0xFF0C0F14, 0xFF06080B));

        // El mundo se recorta al área del mapa
        DibujoGui.recortar(g, x0 / 2, gy0 / 2, mx1 / 2, gy1 / 2);
        ChasisFino.enFino(g, () -> {
            // Capas de la más lejana a la más cercana
            cielo(g, t, x0, gy0, mx1, gy1);
            bandas(g, font, mx1);
            puntos(g, x0, gy0, mx1, gy1);

            // All edges are drawn before any card so the cards cover the cable ends.
            for (ArbolMisiones.Nodo n : nodos) aristas(g, n, cadena, hayFoco, t);
            for (ArbolMisiones.Nodo n : nodos) ficha(g, font, n, mx, my, t, mx1, cadena, hayFoco);
        });
        DibujoGui.soltarRecorte(g);

        // Lo que va encima del mapa: regla, minimapa, pie, cabecera y ficha lateral
        ChasisFino.enFino(g, () -> {
            regla(g, font, x0, mx1);
            minimapa(g, x0 + 8, gy1 - 74, mx1);
            pie(g, font, x0, y1, mx1);
            cabecera(g, font, mx, my, x0, y0, x1);
            // El panel lateral se pinta encima de todo, tapa las aristas que le pasen por debajo
            if (seleccion != null && ArbolMisiones.nodo(seleccion) != null) {
                fichaLateral(g, font, ArbolMisiones.nodo(seleccion), mx, my, t);
            }
            // El marco de todo el mapa
            DibujoGui.esquinasCaja(g, x0, y0, x1, y1, 14, DibujoGui.alfa(NARANJA, 150));
        });
    }

    /** {@code id} y todos sus requisitos, recursivamente. */
    private Set<String> cadena(@Nullable String id) {
        Set<String> s = new HashSet<>();
        if (id == null) return s;
        ArrayDeque<String> cola = new ArrayDeque<>();
        cola.add(id);
        while (!cola.isEmpty()) {
            String c = cola.poll();
            // add returns false on a repeat id. That stops cycles and keeps shared requirements
            // from being walked twice.
            if (!s.add(c)) continue;
            ArbolMisiones.Nodo n = ArbolMisiones.nodo(c);
            // Unknown ids stay in the set but are not expanded.
            if (n != null) cola.addAll(n.requiere());
        }
        return s;
    }

    private void cielo(GuiGraphics g, float t, int x0, int y0, int x1, int y1) {
        int w = x1 - x0, h = y1 - y0;
        // Paralaje a escala fija, independiente del zoom del mapa; todo en un lote.
        DibujoGui.lote(g, () -> {
            for (float[] e : ESTRELLAS) {
                // Tres capas con rapidez propia: el cielo no es un telón pegado a la cámara
                float p = 0.10f + e[2] * 0.14f;
                // floorMod wraps each star back into the rectangle so scrolling never empties the
                // sky. Layer 0 moves at 0.10 of the camera and layer 2 at 0.38.
                int px = x0 + Math.floorMod(Math.round(e[0] * w - camX * ZOOM_CIELO * p), w);
                int py = y0 + Math.floorMod(Math.round(e[1] * h - camY * ZOOM_CIELO * p), h);
                float b = 0.5f + 0.5f * Mth.sin(t * (0.7f + e[2] * 0.4f) + e[3]);
                int tam = e[2] >= 2 ? 2 : 1;
                DibujoGui.rect(g, px, py, px + tam, py + tam,
                        ((int) (40 + b * 90 * (0.5f + e[2] * 0.25f)) << 24) | 0xFFE8D0);
            }
        });
    }

    /** Una malla de puntos tenue que sigue al mundo. */
    private void puntos(GuiGraphics g, int x0, int y0, int x1, int y1) {
        // La malla sigue al mundo, no a la pantalla: se mueve con la cámara al arrastrar.
        float paso = CELDA_X / 2f;               // dos puntos por celda
        float paso2 = CELDA_Y / 2f;
        float wx0 = camX - (x1 - x0) / 2f / zoom, wx1 = camX + (x1 - x0) / 2f / zoom;
        float wy0 = camY - (y1 - y0) / 2f / zoom, wy1 = camY + (y1 - y0) / 2f / zoom;
        int col = 0x22FFFFFF;
        // Todos los puntos en un solo lote
        DibujoGui.lote(g, () -> {
            // The start is snapped down to a multiple of the step so points stay fixed to the
            // world instead of drifting with the camera.
            for (float wx = (float) Math.floor(wx0 / paso) * paso; wx <= wx1; wx += paso)
                for (float wy = (float) Math.floor(wy0 / paso2) * paso2; wy <= wy1; wy += paso2) {
                    int px = Math.round(pantallaX(wx)), py = Math.round(pantallaY(wy));
                    // Points that round outside the area are dropped.
                    if (px < x0 || py < y0 || px >= x1 || py >= y1) continue;
                    DibujoGui.rect(g, px, py, px + 1, py + 1, col);
                }
        });
    }

    /**
     * Tramos de columnas consecutivas con el mismo nivel: {@code {primera, última, nivel}}. El nivel
     * de una columna es el mayor de sus misiones; una columna vacía hereda el de la anterior.
     */
    private static List<int[]> tramosTier() {
        List<ArbolMisiones.Nodo> nodos = ArbolMisiones.nodos();
        List<int[]> r = new ArrayList<>();
        if (nodos.isEmpty()) return r;

        int maxX = 0;
        for (ArbolMisiones.Nodo n : nodos) maxX = Math.max(maxX, n.x());
        int[] col = new int[maxX + 1];
        // Each column keeps the highest tier of its missions. Column indices come straight from
        // n.x().
        for (ArbolMisiones.Nodo n : nodos) col[n.x()] = Math.max(col[n.x()], n.tier());
        // Una columna vacía sigue al nivel anterior
        for (int i = 1; i <= maxX; i++) if (col[i] == 0) col[i] = col[i - 1];
        // An empty first column falls back to tier 1.
        if (col[0] == 0) col[0] = 1;

        int ini = 0;
        // Running to maxX + 1 flushes the last run. Example: column tiers 1,1,2,2,2 give {0,1,1}
        // and {2,4,2}.
        for (int c = 1; c <= maxX + 1; c++) {
            if (c <= maxX && col[c] == col[ini]) continue;
            // The tier is clamped to 1–5 so it always indexes COLOR_TIER and ROMANO.
            r.add(new int[]{ini, c - 1, Mth.clamp(col[ini], 1, 5)});
            ini = c;
        }
        return r;
    }

    private void bandas(GuiGraphics g, Font font, int mx1) {
        for (int[] t : tramosTier()) {
            int color = COLOR_TIER[t[2]];
            // Bordes del tramo: media celda a cada lado de sus columnas extremas
            int bx0 = Math.round(pantallaX(t[0] * CELDA_X - CELDA_X / 2f));
            int bx1 = Math.round(pantallaX(t[1] * CELDA_X + CELDA_X / 2f));

            int ax0 = Math.max(bx0, vx0()), ax1 = Math.min(bx1, mx1);
            if (ax1 <= ax0) continue;
            // Un velo de su color muy tenue
            g.fillGradient(ax0, gy0(), ax1, gy1(),
                    DibujoGui.alfa(color, 28), DibujoGui.alfa(color, 3));
            // El filo izquierdo, si está a la vista
            if (bx0 >= vx0()) {
                g.fill(bx0, gy0(), bx0 + 2, gy1(), DibujoGui.alfa(color, 130));
                g.fillGradient(bx0 + 2, gy0(), bx0 + 14, gy1(), DibujoGui.alfa(color, 34), 0);
            }
            // El número del nivel, grande y tenue
            float cx = (Math.max(bx0, ax0) + Math.min(bx1, ax1)) / 2f;
            TextoFino.centrado(g, font, ROMANO[t[2]], cx, gy0() + (gy1() - gy0()) / 2f - 60 * zoom,
                    DibujoGui.alfa(color, 18), Math.max(4, 16 * zoom));
        }
    }

    private void aristas(GuiGraphics g, ArbolMisiones.Nodo n, Set<String> cadena, boolean hayFoco, float t) {
        for (String pid : n.requiere()) {
            ArbolMisiones.Nodo p = ArbolMisiones.nodo(pid);
            if (p == null) continue;
            float[] ruta = n.rutas().get(pid);
            // Falls back to a straight elbow when there is no stored route or it has fewer than
            // two points.
            if (ruta == null || ruta.length < 4) ruta = rutaRecta(p, n);

            // Proyección a pantalla y caja que la contiene
            int[] v = new int[ruta.length];
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            for (int i = 0; i < ruta.length; i += 2) {
                v[i] = Math.round(pantallaX(ruta[i])); v[i + 1] = Math.round(pantallaY(ruta[i + 1]));
                minX = Math.min(minX, v[i]); maxX = Math.max(maxX, v[i]);
                minY = Math.min(minY, v[i + 1]); maxY = Math.max(maxY, v[i + 1]);
            }
            // Fuera de la vista, no se pinta
            if (maxX < vx0() || minX > mapaX1() || maxY < gy0() || minY > gy1()) continue;

            boolean padreHecho = ArbolMisiones.hecha(p.id());
            boolean hijoHecho  = ArbolMisiones.hecha(n.id());
            int tc = colorTier(n);
            // Highlighted only when both ends are in the focused chain.
            boolean enCadena = hayFoco && cadena.contains(n.id()) && cadena.contains(p.id());

            // De más abajo a más arriba:
            if (padreHecho && hijoHecho) {
                poli(g, v, 6, DibujoGui.alfa(tc, 48), 0, 0);     // resplandor
                poli(g, v, 2, tc, 0, 0);                         // el cable, del color de su etapa
                poli(g, v, 1, DibujoGui.alfa(0xFFFFFFFF, 0x90), 0, 0); // alma fina
                corre(g, v, t, tc);                              // pulsos en marcha
            } else if (padreHecho) {                             // falta el hijo: disponible, punteada
                poli(g, v, 2, DibujoGui.alfa(AMBAR, 176), 9, 7);
            } else {                                             // tenue y discontinua
                poli(g, v, 1, 0x58A0A8B4, 3, 7);
            }
            // Drawn after the base line so the highlight sits on top.
            if (enCadena) poli(g, v, 3, DibujoGui.alfa(CREMA, 160), 0, 0);   // tramo resaltado

            // The arrow takes the tier colour once the parent is done, and grey otherwise.
            flecha(g, v, padreHecho ? tc : 0xFF6C737D);
        }
    }

    private static float[] rutaRecta(ArbolMisiones.Nodo p, ArbolMisiones.Nodo n) {
        float ax = mundoX(p) + lado(p) / 2f, ay = mundoY(p);
        float bx = mundoX(n) - lado(n) / 2f, by = mundoY(n);
        // The bend sits 26 units before the child but at least 6 past the parent. Example: ax=100,
        // bx=300 gives xm=274, while bx=90 gives xm=106.
        float xm = Math.max(ax + 6, bx - 26);
        return new float[]{ax, ay, xm, ay, xm, by, bx, by};
    }

    /** Una polilínea entre píxeles; {@code on/off > 0} para discontinua, 0 para sólida. */
    private static void poli(GuiGraphics g, int[] v, int grosor, int color, int on, int off) {
        // Takes consecutive point pairs. Each segment is assumed to be horizontal or vertical.
        for (int i = 0; i + 3 < v.length; i += 2)
            segmento(g, v[i], v[i + 1], v[i + 2], v[i + 3], grosor, color, on, off);
        // En las sólidas se rellenan los codos
        if (on <= 0) for (int i = 2; i + 1 < v.length - 2; i += 2) {
            g.fill(v[i] - grosor / 2, v[i + 1] - grosor / 2, v[i] - grosor / 2 + grosor,
                    v[i + 1] - grosor / 2 + grosor, color);
        }
    }

    /** La punta de flecha al final de la ruta, apuntando a la derecha. */
    private void flecha(GuiGraphics g, int[] v, int color) {
        int bx = v[v.length - 2], by = v[v.length - 1];
        int s = Math.max(3, Math.round(5 * zoom));
        for (int d = 0; d <= s; d++) { // triángulo relleno
            // Each column is 1 px wide and its height shrinks to the tip at bx. The triangle is
            // s+1 px wide.
            g.fill(bx - s - 1 + d, by - (s - d), bx - s + d, by + (s - d) + 1, color);
        }
    }

    /** Un segmento H o V de {@code grosor}; sólido si {@code on <= 0}. */
    private static void segmento(GuiGraphics g, int xa, int ya, int xb, int yb, int grosor,
                                 int color, int on, int off) {
        int mi = grosor / 2;
        if (ya == yb) {
            int a = Math.min(xa, xb), b = Math.max(xa, xb);
            if (on <= 0) { g.fill(a, ya - mi, b + 1, ya - mi + grosor, color); return; }
            // Dashes repeat every on + off pixels, and the last dash is cut at b+1.
            for (int x = a; x < b; x += on + off) g.fill(x, ya - mi, Math.min(b + 1, x + on), ya - mi + grosor, color);
        } else {
            int a = Math.min(ya, yb), b = Math.max(ya, yb);
            if (on <= 0) { g.fill(xa - mi, a, xa - mi + grosor, b + 1, color); return; }
            for (int y = a; y < b; y += on + off) g.fill(xa - mi, y, xa - mi + grosor, Math.min(b + 1, y + on), color);
        }
    }

    /** Pulsos con estela que recorren una arista completada. */
    private static void corre(GuiGraphics g, int[] v, float t, int color) {
        float total = 0;
        for (int i = 0; i + 3 < v.length; i += 2) total += Math.abs(v[i + 2] - v[i]) + Math.abs(v[i + 3] - v[i + 1]);
        if (total < 12) return;
        // Pulses are 70 px apart and move at 42 px per second along the route.
        float paso = 70, desfase = t * 42 % paso;
        // The + 24 lets a pulse's trail leave the end of the cable before it disappears.
        for (float d0 = desfase; d0 < total + 24; d0 += paso) {
            for (int k = 0; k < 5; k++) {
                // Each pulse is a head and four trail dots, 5 px apart, fading as they go.
                float d = d0 - k * 5;
                if (d < 0 || d > total) continue;
                float px, py, resto = d;
                px = v[0]; py = v[1];
                for (int i = 0; i + 3 < v.length; i += 2) {
                    float lx = v[i + 2] - v[i], ly = v[i + 3] - v[i + 1];
                    float l = Math.abs(lx) + Math.abs(ly);
                    if (resto <= l) {
                        // signum works because every segment runs along a single axis.
                        px = v[i] + Math.signum(lx) * resto;
                        py = v[i + 1] + Math.signum(ly) * resto;
                        break;
                    }
                    resto -= l; px = v[i + 2]; py = v[i + 3];
                }
                int tam = k == 0 ? 3 : 2;
                int c = k == 0 ? CREMA : DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, 0.4f), 200 - k * 40);
                g.fill(Math.round(px) - tam / 2, Math.round(py) - tam / 2,
                       Math.round(px) - tam / 2 + tam, Math.round(py) - tam / 2 + tam, c);
            }
        }
    }

    private void ficha(GuiGraphics g, Font font, ArbolMisiones.Nodo n, int mx, int my, float t,
                       int mx1, Set<String> cadena, boolean hayFoco) {
        float cx = pantallaX(mundoX(n)), cy = pantallaY(mundoY(n));
        float m = lado(n) / 2f * zoom; // medio lado en pantalla

        // The extra 40 * zoom below keeps the card drawn while its title is still visible.
        if (cx + m < vx0() || cx - m > mx1 || cy + m + 40 * zoom < gy0() || cy - m > gy1()) return;

        int x0 = Math.round(cx - m), y0 = Math.round(cy - m);
        int x1 = Math.round(cx + m), y1 = Math.round(cy + m);

        ArbolMisiones.Estado e = ArbolMisiones.estado(n);
        boolean elegido = n.id().equals(seleccion);
        // Bajo el panel lateral no hay mapa que acertar
        boolean encima = mx >= x0 && mx < x1 && my >= y0 && my < y1 + 34 * zoom && mx < mx1 && my >= gy0() && mx >= vx0();
        if (encima) { sobre = n.id(); objetoBajo = n.icono(); }

        int tc = colorTier(n);
        float pulso = 0.5f + 0.5f * Mth.sin(t * 1.8f + n.x());
        ArbolMisiones.Tipo tipo = n.tipo();
        int grosor = Math.max(2, Math.round(3 * zoom));

        // Halo: fijo en las hechas, pulsante en las disponibles
        if (e == ArbolMisiones.Estado.HECHA)
            DibujoGui.brilloSuave(g, Math.round(cx), Math.round(cy), Math.round(m * 1.8f), tc, 68);
        else if (e == ArbolMisiones.Estado.DISPONIBLE)
            DibujoGui.brilloSuave(g, Math.round(cx), Math.round(cy), Math.round(m * 1.55f), tc,
                    (int) (35 + 50 * pulso));

        // Borde: del color de su etapa si está hecha, pulsante si está disponible, gris si bloqueada
        int borde = e == ArbolMisiones.Estado.HECHA ? tc
                : e == ArbolMisiones.Estado.DISPONIBLE ? DibujoGui.alfa(tc, (int) (150 + 105 * pulso))
                : 0xFF4B525C;
        // El cursor y la selección aclaran el borde
        if (encima || elegido) borde = DibujoGui.mezcla(tc, 0xFFFFFFFF, 0.45f);

        // Dos pasadas por la misma forma: la exterior hace de marco y la interior, en degradado, de relleno.
        int cima = e == ArbolMisiones.Estado.HECHA ? DibujoGui.mezcla(tc, 0xFF14171C, 0.74f)
                : e == ArbolMisiones.Estado.DISPONIBLE ? DibujoGui.mezcla(0xFF2E333B, tc, 0.14f)
                : 0xFF21262D;
        int fondo = e == ArbolMisiones.Estado.HECHA ? DibujoGui.mezcla(tc, 0xFF0A0B0D, 0.9f)
                : e == ArbolMisiones.Estado.DISPONIBLE ? DibujoGui.mezcla(0xFF191C21, tc, 0.08f)
                : 0xFF161A1F;

        forma(g, tipo, x0, y0, x1, y1, borde,
              e == ArbolMisiones.Estado.HECHA ? oscuro(tc, 0.7f)
                    : e == ArbolMisiones.Estado.DISPONIBLE ? oscuro(borde, 0.55f) : 0xFF2A2F36);
        forma(g, tipo, x0 + grosor, y0 + grosor, x1 - grosor, y1 - grosor, cima, fondo);

        // Un filete claro bajo el borde de arriba y otro oscuro sobre el de abajo; el hito lleva
        // solo uno corto y centrado. El claro se apaga en las bloqueadas.
        int in = inset(tipo, grosor, x1 - x0, y1 - y0);
        if (tipo != ArbolMisiones.Tipo.HITO) {
            g.fill(x0 + grosor + in + 2, y0 + grosor + 1, x1 - grosor - in - 2, y0 + grosor + 2,
                 DibujoGui.alfa(0xFFFFFFFF, e == ArbolMisiones.Estado.BLOQUEADA ? 0x16 : 0x3E));
            g.fill(x0 + grosor + in + 2, y1 - grosor - 2, x1 - grosor - in - 2, y1 - grosor - 1,
                 DibujoGui.alfa(0xFF000000, 0x78));
        } else {
            g.fill(Math.round(cx) - 6, y0 + grosor + 4, Math.round(cx) + 6, y0 + grosor + 5,
                 DibujoGui.alfa(0xFFFFFFFF, e == ArbolMisiones.Estado.BLOQUEADA ? 0x16 : 0x3E));
        }

        // Un fondo oscuro tras el icono para que contraste con el relleno
        int ream = Math.round(m * 0.34f);
        forma(g, ArbolMisiones.Tipo.OBJETO, Math.round(cx) - ream, Math.round(cy) - ream,
                Math.round(cx) + ream, Math.round(cy) + ream, 0xFF0B0D10, 0xFF14171C);
        if (e == ArbolMisiones.Estado.HECHA)
            DibujoGui.brilloSuave(g, Math.round(cx), Math.round(cy), Math.round(m * 0.78f), tc, 70);
        float esc = 2f * zoom * (tipo == ArbolMisiones.Tipo.HITO ? 1.15f : 1);
        g.pose().pushPose();
        // The item is 16 px, so moving back 8 * esc centres it after scaling.
        g.pose().translate(cx - 8 * esc, cy - 8 * esc, 0);
        g.pose().scale(esc, esc, 1f);
        g.renderItem(n.icono(), 0, 0);
        g.pose().popPose();

        // La bloqueada, con un velo oscuro encima del icono
        if (e == ArbolMisiones.Estado.BLOQUEADA)
            forma(g, ArbolMisiones.Tipo.OBJETO, Math.round(cx) - ream, Math.round(cy) - ream,
                    Math.round(cx) + ream, Math.round(cy) + ream, 0xA00B0D10, 0xA00B0D10);

        // El distintivo con el nivel de la misión: el hito lo lleva abajo en el centro, los demás
        // en la esquina inferior derecha.
        int bwid = Math.round(26 * zoom), bhei = Math.round(14 * zoom);
        int ix1 = tipo == ArbolMisiones.Tipo.HITO ? Math.round(cx) + bwid / 2 : x1 + Math.round(5 * zoom);
        int iy1 = tipo == ArbolMisiones.Tipo.HITO ? y1 - Math.round(2 * zoom) : y1 + Math.round(5 * zoom);
        int ix0 = ix1 - bwid, iy0 = iy1 - bhei;
        g.fill(ix0 - 1, iy0 - 1, ix1 + 1, iy1 + 1, 0xFF0B0D10);
        g.fillGradient(ix0, iy0, ix1, iy1,
                e == ArbolMisiones.Estado.BLOQUEADA ? 0xFF4A515B : DibujoGui.mezcla(tc, 0xFFFFFFFF, 0.25f),
                e == ArbolMisiones.Estado.BLOQUEADA ? 0xFF343A43 : oscuro(tc, 0.8f));
        float escI = Math.max(0.75f, 0.95f * zoom);
        TextoFino.centrado(g, font, ROMANO[Mth.clamp(n.tier(), 1, 5)], (ix0 + ix1) / 2f,
                iy0 + (bhei - 8 * escI) / 2f + 0.5f, e == ArbolMisiones.Estado.BLOQUEADA ? GRIS : 0xFF14100A, escI);

        // La marca de hecha: una palomita verde en la esquina alta derecha.
        // El hito la lleva sobre el lóbulo alto derecho, dentro del contorno.
        if (e == ArbolMisiones.Estado.HECHA) {
            float px = tipo == ArbolMisiones.Tipo.HITO ? cx + m * 0.52f : x1 - 7 * zoom;
            float py = tipo == ArbolMisiones.Tipo.HITO ? cy - m * 0.52f : y0 + 7 * zoom;
            int r = Math.max(6, Math.round(9 * zoom));
            g.fill(Math.round(px) - r, Math.round(py) - r, Math.round(px) + r, Math.round(py) + r, 0xFF0B0D10);
            g.fill(Math.round(px) - r, Math.round(py) - r, Math.round(px) + r, Math.round(py) - r + 1,
                    DibujoGui.alfa(VERDE, 160));
            TextoFino.centrado(g, font, "✔", px, py - 4 * Math.max(0.8f, zoom), VERDE, Math.max(0.9f, 1f * zoom));
        }

        if (elegido)
            DibujoGui.esquinasCaja(g, x0 - 6, y0 - 6, x1 + 6, y1 + 6, 9, CREMA);

        // Below zoom 0.5 no titles are drawn, but the hit box above still works.
        if (zoom < 0.5f) return; // a esta distancia el título es ruido

        // El título bajo la ficha, sobre un velo oscuro
        String titulo = ArbolMisiones.titulo(n);
        float escT = Math.max(0.9f, 1.05f * zoom);
        float ancho = ROTULO * zoom;
        float w = Math.min(ancho, font.width(titulo) * escT);
        // Bajo el distintivo de nivel, que sobresale por debajo de la ficha
        int ly = (tipo == ArbolMisiones.Tipo.HITO ? y1 : y1 + Math.round(6 * zoom)) + Math.round(9 * zoom);
        g.fill(Math.round(cx - w / 2f) - 5, ly - 2, Math.round(cx + w / 2f) + 5, ly + Math.round(9 * escT) + 3, 0xB6090B0E);
        if (e != ArbolMisiones.Estado.BLOQUEADA) g.fill(Math.round(cx - w / 2f) - 5, ly + Math.round(9 * escT) + 2,
                Math.round(cx + w / 2f) + 5, ly + Math.round(9 * escT) + 3,
                DibujoGui.alfa(tc, e == ArbolMisiones.Estado.HECHA ? 200 : 110));
        TextoFino.centradoAjustado(g, font, titulo, cx, ly, ancho,
                e == ArbolMisiones.Estado.BLOQUEADA ? GRIS : e == ArbolMisiones.Estado.HECHA ? CREMA : TEXTO, escT);
    }

    // ─── Regla de niveles ─────────────────────────────────────────────────────────
    // Una cinta bajo la cabecera con el color y el nombre del nivel de cada tramo de columnas.

    private void regla(GuiGraphics g, Font font, int x0, int x1) {
        int ry0 = ry0(), ry1 = gy0();
        g.fill(x0, ry0, x1, ry1, 0xFF0B0D11);
        for (int[] t : tramosTier()) {
            int tier = t[2];
            int color = COLOR_TIER[tier];
            int sa = Math.round(pantallaX(t[0] * CELDA_X - CELDA_X / 2f));
            int sb = Math.round(pantallaX(t[1] * CELDA_X + CELDA_X / 2f));
            int ax0 = Math.max(sa, x0), ax1 = Math.min(sb, x1);
            if (ax1 <= ax0) continue;
            g.fillGradient(ax0, ry0 + 1, ax1, ry1 - 1, DibujoGui.alfa(color, 0x66), DibujoGui.alfa(color, 0x14));
            g.fill(ax0, ry1 - 3, ax1, ry1 - 1, DibujoGui.alfa(color, 0xE6));
            if (sa >= x0) g.fill(sa, ry0, sa + 2, ry1, color);        // filo del tramo
            String txt = Component.translatable("mision.celestech.tier", ROMANO[tier]).getString();
            int lx = Math.max(ax0 + 8, x0 + 8);
            float escR = 1.10f;
            // Solo si el texto cabe en el tramo
            if (ax1 - lx > font.width(txt) * escR + 12) {
                g.fill(lx, ry0 + 6, lx + 7, ry0 + 13, color);
                TextoFino.dibujar(g, font, txt, lx + 12, ry0 + 5, DibujoGui.mezcla(color, 0xFFFFFFFF, 0.35f), escR);
            }
        }
        g.fill(x0, ry0, x1, ry0 + 1, 0x40FFFFFF);
    }

    // ─── El minimapa ──────────────────────────────────────────────────────────────
    // En la esquina inferior izquierda: cada misión es un punto con el color de su estado y el
    // rectángulo es la parte del mapa que se ve ahora. Se clica y se arrastra para mover la cámara.
    // Su origen y escala se guardan (como bits de float) para traducir el clic.
    private void minimapa(GuiGraphics g, int x0, int y0, int mx1) {
        List<ArbolMisiones.Nodo> nodos = ArbolMisiones.nodos();
        if (nodos.isEmpty()) return;
        int w = 176, h = 66;
        // The minimap is skipped when it would run into the side panel or the map's right edge. It
        // then also takes no clicks, because minimapa stays null.
        if (x0 + w > mx1 - 6) return;

        int maxX = 0;
        float maxY = 0;
        for (ArbolMisiones.Nodo n : nodos) { maxX = Math.max(maxX, n.x()); maxY = Math.max(maxY, n.y()); }
        float ancho = (maxX + 1) * CELDA_X, alto = (maxY + 1f) * CELDA_Y;
        // Picks the largest scale that fits the whole tree into the box with a 6 px margin on each
        // side. The extent counts one full cell per column and row, so it is never zero.
        float k = Math.min((w - 12) / ancho, (h - 12) / alto);
        // The extent adds half a cell on each side of the outer columns. Shifting by half a cell
        // lands column 0's centre inside the box.
        float ox = x0 + (w - ancho * k) / 2f + CELDA_X / 2f * k;
        float oy = y0 + (h - alto * k) / 2f + CELDA_Y / 2f * k;

        g.fill(x0 - 1, y0 - 1, x0 + w + 1, y0 + h + 1, DibujoGui.alfa(NARANJA, 90));
        g.fillGradient(x0, y0, x0 + w, y0 + h, 0xFF0B0E13, 0xFF070A0D);
        // The float origin and scale are stored as int bits so a single int[] holds both the click
        // box and the transform. irAlMinimapa decodes them.
        minimapa = new int[]{x0, y0, x0 + w, y0 + h, Float.floatToIntBits(ox), Float.floatToIntBits(oy), Float.floatToIntBits(k)};
        DibujoGui.lote(g, () -> {
            for (ArbolMisiones.Nodo n : nodos) {
                ArbolMisiones.Estado e = ArbolMisiones.estado(n);
                int c = e == ArbolMisiones.Estado.HECHA ? colorTier(n)
                        : e == ArbolMisiones.Estado.DISPONIBLE ? DibujoGui.alfa(AMBAR, 220) : BLOQ;
                // 150 matches CELDA_Y, so points line up with mundoY. The -1 roughly centres the 3
                // or 4 px square on the point.
                int px = Math.round(ox + n.x() * CELDA_X * k) - 1, py = Math.round(oy + n.y() * 150.0f * k) - 1;
                int s = n.tipo() == ArbolMisiones.Tipo.HITO ? 4 : 3; // los hitos, un poco más grandes
                DibujoGui.rect(g, px, py, px + s, py + s, c);
            }
        });

        float vw = (mapaX1() - vx0()) / zoom, vh = (gy1() - gy0()) / zoom;
        // The visible-area rectangle is clipped to the minimap's inner border. If it collapses
        // completely, it is not drawn.
        int ax = Math.max(x0 + 1, Math.round(ox + (camX - vw / 2f) * k)), ay = Math.max(y0 + 1, Math.round(oy + (camY - vh / 2f) * k));
        int bx = Math.min(x0 + w - 1, Math.round(ox + (camX + vw / 2f) * k)), by = Math.min(y0 + h - 1, Math.round(oy + (camY + vh / 2f) * k));
        if (bx <= ax || by <= ay) return;
        g.fill(ax, ay, bx, ay + 1, CREMA);
        g.fill(ax, by - 1, bx, by, CREMA);
        g.fill(ax, ay, ax + 1, by, CREMA);
        g.fill(bx - 1, ay, bx, by, CREMA);
    }

    private void pie(GuiGraphics g, Font font, int x0, int y1, int mx1) {
        g.fill(x0, gy1(), mx1, y1, 0xFF080A0D);
        g.fill(x0, gy1(), mx1, gy1() + 1, DibujoGui.alfa(NARANJA, 110));

        // Leyenda de los tipos, de derecha a izquierda
        String[] claves = {"objeto", "maquina", "hito"};
        ArbolMisiones.Tipo[] tipos = {ArbolMisiones.Tipo.OBJETO, ArbolMisiones.Tipo.MAQUINA, ArbolMisiones.Tipo.HITO};
        int x = mx1 - 10;
        // Laid out right to left so the legend ends 10 px from the map edge.
        for (int i = 2; i >= 0; i--) {
            String txt = Component.translatable("mision.celestech.tipo." + claves[i]).getString();
            float w = font.width(txt) * 0.9f;
            x -= (int) w;
            TextoFino.dibujar(g, font, txt, x, y1 - 15, GRIS, 0.9f);
            x -= 14;
            forma(g, tipos[i], x, y1 - 16, x + 10, y1 - 6, 0xFFB9BEC6, 0xFF6E747D);
            x -= 12;
        }

        if (seleccion == null) {
            // La ayuda, si cabe entre el minimapa y la leyenda
            int hx = x0 + 196;
            // The help appears only when more than 120 px are free.
            if (x - hx > 120)
                TextoFino.ajustado(g, font, Component.translatable("mision.celestech.ayuda").getString(),
                        hx, y1 - 15, x - hx - 6, DibujoGui.alfa(GRIS, 170), 0.9f);
        }
    }

    // ─── Cabecera ───────────────────────────────────────────────────────────────────
    // Progreso total, las tarjetas de los actos y el botón «Siguiente paso».

    private void cabecera(GuiGraphics g, Font font, int mx, int my, int x0, int y0, int x1) {
        g.fillGradient(x0, y0, x1, y0 + CABECERA, 0xFF171B22, 0xFF0D1016);
        g.fill(x0, y0, x1, y0 + 2, DibujoGui.alfa(NARANJA, 170));
        g.fill(x0, y0 + CABECERA - 1, x1, y0 + CABECERA, DibujoGui.alfa(NARANJA, 90));

        // total is at least 1 so the bar and percentage never divide by zero. The label still
        // shows the real count.
        int hechas = ArbolMisiones.cuantasHechas(), total = Math.max(1, ArbolMisiones.nodos().size());

        // Progreso total
        TextoFino.dibujar(g, font, Component.translatable("mision.celestech.progreso", hechas, ArbolMisiones.nodos().size()).getString(),
                x0 + 14, y0 + 9, CREMA, 1.45f);

        // Barra de progreso y su porcentaje
        int bx0 = x0 + 14, bx1 = x0 + 196;
        DibujoGui.barraSegmentos(g, bx0, y0 + 32, bx1, 9, 30, hechas / (float) total, NARANJA, 0xFFFFE9CC);
        TextoFino.dibujar(g, font, Math.round(100f * hechas / total) + " %", bx1 + 8, y0 + 31, AMBAR, 1.1f);

        // Aviso de equipo, solo si FTB Teams está cargado
        if (ModList.get() != null && ModList.get().isLoaded("ftbteams"))
            TextoFino.ajustado(g, font,
                    Component.translatable("mision.celestech.equipo").getString(),
                    x0 + 14, y0 + 46, 226, DibujoGui.alfa(VERDE, 210), 0.85f);

        // El acto que se está viendo: el de la misión más cercana en x al centro de la cámara
        ArbolMisiones.Nodo cercano = null;
        for (ArbolMisiones.Nodo n : ArbolMisiones.nodos())
            if (cercano == null || Math.abs(mundoX(n) - camX) < Math.abs(mundoX(cercano) - camX)) cercano = n;
        int actoVisto = cercano == null ? 1 : cercano.acto();

        // Las tarjetas de los actos
        int cw = 156, zona0 = x0 + 250, zona1 = x1 - cw - 22;
        // Card width is kept between 80 and 150 px, whatever space is available.
        int cw2 = Mth.clamp((zona1 - zona0 - 16) / 3, 80, 150);
        for (int a = 1; a <= 3; a++) {
            int cx0 = zona0 + (a - 1) * (cw2 + 8), cx1 = cx0 + cw2;
            int col = COLOR_ACTO[a];
            boolean visto = a == actoVisto;
            boolean encima = mx >= cx0 && mx < cx1 && my >= y0 + 8 && my < y0 + 50;
            int[] c = ArbolMisiones.delActo(a);

            g.fillGradient(cx0, y0 + 8, cx1, y0 + 50,
                    DibujoGui.alfa(col, visto ? 0x58 : encima ? 0x38 : 0x1C), DibujoGui.alfa(col, 0x08));
            g.fill(cx0, y0 + 48, cx1, y0 + 50, visto ? col : DibujoGui.alfa(col, 110));
            if (visto) DibujoGui.esquinasCaja(g, cx0, y0 + 8, cx1, y0 + 50, 5, col);

            // Splits on the first ": " into a label and a name. If there is no separator, the
            // second line is empty.
            String[] partes = Component.translatable("mision.celestech.acto." + a).getString().split(": ", 2);
            TextoFino.ajustado(g, font, partes[0], cx0 + 7, y0 + 12, cw2 - 50, DibujoGui.alfa(col, 0xFF), 0.95f);
            // Verde si el acto está completo
            TextoFino.derecha(g, font, c[1] + "/" + c[0], cx1 - 7, y0 + 12,
                    c[1] == c[0] && c[0] > 0 ? VERDE : TEXTO, 0.95f);
            TextoFino.ajustado(g, font, partes.length > 1 ? partes[1] : "", cx0 + 7, y0 + 25, cw2 - 14,
                    visto ? CREMA : DibujoGui.alfa(CREMA, 190), 1.15f);
            DibujoGui.barraSegmentos(g, cx0 + 7, y0 + 40, cx1 - 7, 3, 14,
                    c[0] == 0 ? 0 : c[1] / (float) c[0], col, 0);

            // Un clic lleva a la primera misión disponible del acto, o a la primera del acto
            int acto = a;
            zonas.add(new Zona(cx0, y0 + 8, cx1, y0 + 50, () -> {
                for (ArbolMisiones.Nodo n : ArbolMisiones.nodos())
                    if (n.acto() == acto && ArbolMisiones.estado(n) == ArbolMisiones.Estado.DISPONIBLE) { irA(n, false); return; }
                for (ArbolMisiones.Nodo n : ArbolMisiones.nodos())
                    if (n.acto() == acto) { irA(n, false); return; }
            }));
        }

        // El «Siguiente paso», hecho botón.
        ArbolMisiones.Nodo sig = ArbolMisiones.siguiente();
        int sx = x1 - cw - 12, sy = y0 + 12;
        if (sig != null) {
            String txt = Component.translatable("mision.celestech.siguiente").getString();
            boolean encima = mx >= sx && mx < sx + cw && my >= sy && my < sy + 34;
            int tc = colorTier(sig);

            g.fillGradient(sx, sy, sx + cw, sy + 34, DibujoGui.alfa(tc, encima ? 0x90 : 0x5C), DibujoGui.alfa(tc, 0x1A));
            g.fill(sx, sy + 32, sx + cw, sy + 34, tc);
            DibujoGui.esquinasCaja(g, sx, sy, sx + cw, sy + 34, 5, DibujoGui.mezcla(tc, 0xFFFFFFFF, 0.3f));
            TextoFino.centradoAjustado(g, font, txt, sx + cw / 2f, sy + 5, cw - 14, encima ? CREMA : DibujoGui.mezcla(tc, 0xFFFFFFFF, 0.55f), 1.15f);
            TextoFino.centradoAjustado(g, font, ArbolMisiones.titulo(sig), sx + cw / 2f, sy + 19, cw - 14, DibujoGui.alfa(CREMA, 200), 0.85f);
            zonas.add(new Zona(sx, sy, sx + cw, sy + 34, () -> {
                seleccion = sig.id();
                irA(sig, false);
            }));
        } else if (ArbolMisiones.nodos().size() > 0) {
            TextoFino.derecha(g, font, Component.translatable("mision.celestech.todo").getString(),
                    x1 - 14, y0 + 22, VERDE, 1.2f);
        }
    }

    // ─── Panel lateral ────────────────────────────────────────────────────────────────────────
    // La ficha de la misión elegida, a la derecha del mapa.

    private void fichaLateral(GuiGraphics g, Font font, ArbolMisiones.Nodo n, int mx, int my, float t) {
        // The panel starts under the header and covers the ruler as well as the map.
        int x1 = vx1(), x0 = x1 - FICHA, y0 = vy0() + CABECERA, y1 = vy1();
        int tc = colorTier(n);
        ArbolMisiones.Estado e = ArbolMisiones.estado(n);

        g.fillGradient(x0, y0, x1, y1, 0xFA11151C, 0xFA090B0F);
        g.fill(x0 - 2, y0, x0, y1, DibujoGui.alfa(tc, 200));
        g.fillGradient(x0, y0, x0 + 6, y1, DibujoGui.alfa(tc, 50), 0);
        DibujoGui.esquinasCaja(g, x0 + 4, y0 + 4, x1 - 4, y1 - 4, 8, DibujoGui.alfa(tc, 150));

        // El emblema de la misión, grande
        int fx = x0 + 16, fy = y0 + 16, fl = 84;
        DibujoGui.brilloSuave(g, fx + fl / 2, fy + fl / 2, 60, tc, e == ArbolMisiones.Estado.BLOQUEADA ? 18 : 80);
        forma(g, n.tipo(), fx, fy, fx + fl, fy + fl, e == ArbolMisiones.Estado.BLOQUEADA ? BLOQ : tc,
                e == ArbolMisiones.Estado.BLOQUEADA ? 0xFF2A2F36 : oscuro(tc, 0.65f));
        forma(g, n.tipo(), fx + 3, fy + 3, fx + fl - 3, fy + fl - 3, DibujoGui.mezcla(tc, 0xFF14171C, 0.78f), 0xFF0A0B0D);
        float esc = 3.1f;
        g.pose().pushPose();
        g.pose().translate(fx + fl / 2f - 8 * esc, fy + fl / 2f - 8 * esc, 0);
        g.pose().scale(esc, esc, 1f);
        g.renderItem(n.icono(), 0, 0);
        g.pose().popPose();
        if (e == ArbolMisiones.Estado.BLOQUEADA) g.fill(fx + 8, fy + 8, fx + fl - 8, fy + fl - 8, 0x88090B0E);
        if (mx >= fx && mx < fx + fl && my >= fy && my < fy + fl) objetoBajo = n.icono();

        // Las insignias junto al emblema: el nivel y el tipo; debajo, el título y el estado.
        int cx = x0 + 116;
        String tierTxt = Component.translatable("mision.celestech.tier", ROMANO[Mth.clamp(n.tier(), 1, 5)]).getString();
        String tipoTxt = Component.translatable("mision.celestech.tipo." + n.tipo().name().toLowerCase(Locale.ROOT)).getString();
        int wt = Math.round(font.width(tierTxt) * 1f) + 12;
        g.fillGradient(cx, y0 + 16, cx + wt, y0 + 32, DibujoGui.mezcla(tc, 0xFFFFFFFF, 0.2f), oscuro(tc, 0.75f));
        TextoFino.dibujar(g, font, tierTxt, cx + 6, y0 + 20, 0xFF14100A, 1f);
        int wk = Math.round(font.width(tipoTxt) * 0.95f) + 12;
        g.fill(cx + wt + 6, y0 + 16, cx + wt + 6 + wk, y0 + 32, 0xFF262B33);
        g.fill(cx + wt + 6, y0 + 30, cx + wt + 6 + wk, y0 + 32, DibujoGui.alfa(tc, 150));
        TextoFino.dibujar(g, font, tipoTxt, cx + wt + 12, y0 + 20, TEXTO, 0.95f);
        TextoFino.ajustado(g, font, ArbolMisiones.titulo(n), cx, y0 + 42, x1 - cx - 12, CREMA, 1.5f);

        int colEstado = e == ArbolMisiones.Estado.HECHA ? VERDE : e == ArbolMisiones.Estado.DISPONIBLE ? AMBAR : GRIS;
        g.fill(cx, y0 + 68, cx + 5, y0 + 80, colEstado);
        TextoFino.dibujar(g, font, Component.translatable("mision.celestech.estado." + e.name().toLowerCase(Locale.ROOT)).getString(),
                cx + 12, y0 + 70, colEstado, 1.15f);

        // Qué hacer y para qué
        int y = y0 + 112;
        int ancho = x1 - x0 - 36;

        titulo(g, font, Component.translatable("mision.celestech.que").getString(), x0 + 16, y, tc, ancho);
        y += 15;
        y += parrafo(g, font, ArbolMisiones.queHacer(n), x0 + 16, y, ancho, TEXTO, 1.2f, 3) + 8;

        String para = ArbolMisiones.paraQue(n);
        if (!para.isEmpty()) {
            titulo(g, font, Component.translatable("mision.celestech.para").getString(), x0 + 16, y, tc, ancho);
            y += 15;
            y += parrafo(g, font, para, x0 + 16, y, ancho, GRIS, 1.1f, 2) + 8;
        }

        // Dos columnas: lo que requiere y lo que abre.
        int col = (ancho - 12) / 2;
        List<ArbolMisiones.Nodo> hijos = ArbolMisiones.hijos(n.id());

        titulo(g, font, Component.translatable("mision.celestech.requiere").getString(), x0 + 16, y, tc, col);
        titulo(g, font, Component.translatable("mision.celestech.abre").getString(), x0 + 16 + col + 12, y, tc, col);
        y += 15;

        // Los requisitos, más las misiones de {@code tambien} que no estén ya
        List<ArbolMisiones.Nodo> pide = new ArrayList<>();
        for (String pid : n.requiere()) if (ArbolMisiones.nodo(pid) != null) pide.add(ArbolMisiones.nodo(pid));
        // tambien entries are added after the requirements and skipped if already present.
        for (String pid : n.tambien()) if (ArbolMisiones.nodo(pid) != null && !pide.contains(ArbolMisiones.nodo(pid))) pide.add(ArbolMisiones.nodo(pid));

        fichasPequenas(g, font, pide, x0 + 16, y, col, mx, my);
        fichasPequenas(g, font, hijos, x0 + 16 + col + 12, y, col, mx, my);

        // El botón a la página de la wiki
        if (n.pagina() != null) {
            String txt = Component.translatable("mision.celestech.ver_wiki").getString();
            int by = y1 - 38;
            boolean encima = mx >= x0 + 16 && mx < x1 - 16 && my >= by && my < by + 26;
            g.fillGradient(x0 + 16, by, x1 - 16, by + 26, DibujoGui.alfa(NARANJA, encima ? 0x90 : 0x55), DibujoGui.alfa(NARANJA, 0x1A));
            g.fill(x0 + 16, by + 24, x1 - 16, by + 26, encima ? NARANJA : DibujoGui.alfa(NARANJA, 170));
            TextoFino.centrado(g, font, txt, (x0 + x1) / 2f, by + 7, encima ? CREMA : TEXTO, 1.3f);
            String pagina = n.pagina();
            zonas.add(new Zona(x0 + 16, by, x1 - 16, by + 26, () -> abrirWiki.accept(pagina)));
        }
    }

    /** Una cabecera de sección con su filete que se desvanece. */
    private static void titulo(GuiGraphics g, Font font, String txt, int x, int y, int color, int ancho) {
        TextoFino.dibujar(g, font, txt, x, y, color, 0.95f);
        int w = Math.round(font.width(txt) * 0.95f) + 6;
        g.fillGradient(x + w, y + 4, x + ancho, y + 5, DibujoGui.alfa(color, 120), 0);
    }

    /**
     * Misiones en fichas pequeñas, en una sola línea; si no caben todas, se indica cuántas sobran.
     * Un clic en una ficha la elige.
     */
    private void fichasPequenas(GuiGraphics g, Font font, List<ArbolMisiones.Nodo> lista, int x, int y, int ancho, int mx, int my) {
        int lado = 30, sep = 5;
        // At least one card is shown even in a narrow column. Example: ancho 122 gives (122 + 5) /
        // 35 = 3.
        int mostrar = Math.min(lista.size(), Math.max(1, (ancho + sep) / (lado + sep)));
        if (lista.isEmpty()) {
            TextoFino.dibujar(g, font, "—", x + 4, y + 9, DibujoGui.alfa(GRIS, 120), 1.2f);
            return;
        }
        for (int i = 0; i < mostrar; i++) {
            ArbolMisiones.Nodo p = lista.get(i);
            int px = x + i * (lado + sep);
            ArbolMisiones.Estado e = ArbolMisiones.estado(p);
            int tc = colorTier(p);
            boolean encima = mx >= px && mx < px + lado && my >= y && my < y + lado;

            g.fill(px, y, px + lado, y + lado, e == ArbolMisiones.Estado.HECHA ? tc
                    : e == ArbolMisiones.Estado.DISPONIBLE ? DibujoGui.alfa(AMBAR, 200) : BLOQ);
            g.fillGradient(px + 2, y + 2, px + lado - 2, y + lado - 2,
                    e == ArbolMisiones.Estado.HECHA ? DibujoGui.mezcla(tc, 0xFF14171C, 0.74f) : 0xFF1F232A,
                    0xFF0F1216);
            g.pose().pushPose();
            g.pose().translate(px + lado / 2f - 12, y + lado / 2f - 12, 0);
            g.pose().scale(1.5f, 1.5f, 1f);
            g.renderItem(p.icono(), 0, 0);
            g.pose().popPose();
            // Velo sobre la bloqueada
            if (e == ArbolMisiones.Estado.BLOQUEADA) g.fill(px + 2, y + 2, px + lado - 2, y + lado - 2, 0x88090B0E);
            // Al pasar el cursor, un filete arriba
            if (encima) g.fill(px, y, px + lado, y + 2, CREMA);
            if (encima) objetoBajo = p.icono();

            String id = p.id();
            zonas.add(new Zona(px, y, px + lado, y + lado, () -> { seleccion = id; irA(p, false); }));
        }
        // The count of cards left out goes right after the last one shown.
        if (lista.size() > mostrar)
            TextoFino.dibujar(g, font, "+" + (lista.size() - mostrar), x + mostrar * (lado + sep), y + 10, GRIS, 1.1f);
    }

    /**
     * Pinta un párrafo cortado en renglones por ancho real y devuelve su alto en píxeles. Pinta como
     * mucho {@code maxLineas}; si sobra texto, la última lleva puntos suspensivos.
     */
    public static int parrafo(GuiGraphics g, Font font, String s, int x0, int y0, int ancho, int color, float esc, int maxLineas) {
        float e = TextoFino.nitida(g, esc);
        // Line height is the larger of a fixed value and one based on the sharp scale.
        int linea = Math.max(Math.round(15f * esc / 1.15f), Math.round(9f * e * 1.45f));

        // Unidades indivisibles: palabras enteras cuando hay espacios, y por carácter cuando no.
        // Cada palabra lleva su espacio detrás para no perder separadores.
        List<String> piezas = new ArrayList<>();
        if (s.indexOf(' ') >= 0) {
            // Each word gets its trailing space back, including the last word.
            for (String p : s.split(" ")) piezas.add(p + " ");
        } else {
            // Walks by code point so surrogate pairs are never split.
            for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i)))
                piezas.add(new String(Character.toChars(s.codePointAt(i))));
        }

        List<String> lineas = new ArrayList<>();
        StringBuilder actual = new StringBuilder();
        float x = 0;
        for (String p : piezas) {
            float w = font.width(p) * e;
            // La comparación lleva el ancho sin el espacio final: una palabra que cabe justo
            // no salta a renglón nuevo por el espacio que le sigue
            if (x + font.width(p.stripTrailing()) * e > ancho && x > 0) {
                lineas.add(actual.toString());
                actual.setLength(0);
                x = 0;
            }
            actual.append(p);
            x += w;
        }
        if (actual.length() > 0) lineas.add(actual.toString());

        boolean corta = lineas.size() > maxLineas;
        int n = Math.min(lineas.size(), maxLineas);
        for (int i = 0; i < n; i++) {
            String l = lineas.get(i).stripTrailing();
            // The cut line loses its last two characters and gets an ellipsis. Lines of 3
            // characters or fewer keep their text.
            if (corta && i == n - 1) l = (l.length() > 3 ? l.substring(0, l.length() - 2).stripTrailing() : l) + "…";
            TextoFino.dibujar(g, font, l, x0, y0 + i * linea, color, esc);
        }
        // Only the lines actually drawn count toward the height.
        return n * linea;
    }

    // ════════════════════════════════════════════════════════════════════════════════
    //  Interacción
    // ════════════════════════════════════════════════════════════════════════════════

    private boolean enMapa(double mx, double my) {
        return mx >= vx0() && mx < mapaX1() && my >= gy0() && my < gy1();
    }

    private boolean enMinimapa(double mx, double my) {
        return minimapa != null && mx >= minimapa[0] && mx < minimapa[2] && my >= minimapa[1] && my < minimapa[3];
    }

    private void irAlMinimapa(double mx, double my) {
        if (minimapa == null) return;
        float ox = Float.intBitsToFloat(minimapa[4]), oy = Float.intBitsToFloat(minimapa[5]), k = Float.intBitsToFloat(minimapa[6]);
        // Inverse of the minimap projection px = ox + wx * k. Both camera and target jump there,
        // so there is no glide.
        objX = camX = (float) ((mx - ox) / k);
        objY = camY = (float) ((my - oy) / k);
        // A click near the minimap's edge can aim outside the tree. limitar pulls it back inside
        // the tree's bounds.
        limitar();
    }

    public boolean clic(double mx, double my) {
        // Walks the zones backwards because later zones were drawn on top. The side panel's zones
        // are added after the header's, so the panel wins where they overlap.
        for (int i = zonas.size() - 1; i >= 0; i--) { // el último pintado, encima
            Zona z = zonas.get(i);
            if (mx >= z.x0() && mx < z.x1() && my >= z.y0() && my < z.y1()) { z.accion().run(); return true; }
        }
        // The minimap sits inside the map area, so it has to be tested before enMapa. Otherwise a
        // click on it would start a map drag instead.
        if (enMinimapa(mx, my)) { arrastrandoMini = true; irAlMinimapa(mx, my); return true; }
        if (enMapa(mx, my)) { arrastrando = true; ultimoX = mx; ultimoY = my; movido = 0; return true; }
        // Un clic sobre el panel es cosa suya, aunque caiga donde no hay ficha
        return seleccion != null && mx >= vx1() - FICHA - 4;
    }

    public boolean soltar(double mx, double my) {
        boolean eraArrastre = arrastrando;
        arrastrandoMini = arrastrando = false;
        // Un clic corto sobre una ficha la elige (o la suelta si ya lo estaba); sobre fondo vacío, deselecciona.
        if (eraArrastre && movido > 6) return true;
        if (eraArrastre) {
            // sobre was set by the last drawn frame, so this tests the card that was under the
            // cursor when the frame was painted.
            if (sobre != null && enMapa(mx, my)) seleccion = sobre.equals(seleccion) ? null : sobre;
            else if (enMapa(mx, my)) seleccion = null;
            return true;
        }
        // This point is reached only when no map drag was in progress, so it always returns false
        // here.
        return eraArrastre;
    }

    public boolean arrastre(double mx, double my) {
        if (arrastrandoMini) { irAlMinimapa(mx, my); return true; }
        if (!arrastrando) return false;
        double dx = mx - ultimoX, dy = my - ultimoY;
        movido += Math.abs(dx) + Math.abs(dy);
        objX = camX -= (float) (dx / zoom);
        objY = camY -= (float) (dy / zoom);
        limitar();
        ultimoX = mx; ultimoY = my;
        return true;
    }

    /** La rueda acerca y aleja, manteniendo el punto bajo el cursor. */
    public boolean rueda(double mx, double my, double sy) {
        if (!enMapa(mx, my)) return false;
        float antes = zoom;
        // 0.89285713 is about 1/1.12, so one notch in and one notch out return to the same zoom,
        // give or take float rounding. The result is always kept within 0.3 to 1.6.
        zoom = Mth.clamp(zoom * (sy > 0 ? 1.12f : 0.89285713f), 0.3f, 1.6f);
        // Que se mantenga el punto de mundo bajo el cursor
        float cx = (vx0() + mapaX1()) / 2f, cy = (gy0() + gy1()) / 2f;
        // Shifts the camera so the world point under the cursor stays put. Example: the cursor is
        // 100 px right of centre and zoom goes from 1 to 1.12, so camX grows by 100 - 89.29 =
        // 10.71 world units.
        camX += (float) ((mx - cx) / antes - (mx - cx) / zoom);
        camY += (float) ((my - cy) / antes - (my - cy) / zoom);
        // The target is snapped to the new camera position. Otherwise the glide in dibujar would
        // drag the view back toward the old target.
        objX = camX; objY = camY;
        limitar();
        return true;
    }

    /**
     * The coordinates are ignored. It returns what the last draw found under the cursor.
     */
    public ItemStack objetoBajo(double mx, double my) { return objetoBajo; }

    // ─── API ────────────────────────────────────────────────────────────────────────

    /** Elige una misión y centra la cámara sobre ella. */
    public void elegir(@Nullable String id) {
        seleccion = id;
        ArbolMisiones.Nodo n = id == null ? null : ArbolMisiones.nodo(id);
        if (n != null) irA(n, true);
        // Set even for null so the automatic first centring doesn't move the view afterwards.
        centrado = true;
    }

    /** Vista alejada con un encuadre fijo. */
    public void verTodo() {
        // The camera is not clamped here. limitar fixes it on the next draw.
        zoom = 0.30f;
        camX = 3570; objX = 3570;
        camY = 600; objY = 600;
        centrado = true;
    }

    /** Una vista concreta: zoom y centro en unidades de celda. */
    public void ver(float zoomNuevo, float x, float y) {
        zoom = zoomNuevo;
        // Cell units. Example: x=2, y=1 gives 420, 150.
        objX = camX = x * CELDA_X; objY = camY = y * CELDA_Y;
        centrado = true;
    }
}
