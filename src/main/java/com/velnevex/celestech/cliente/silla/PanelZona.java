package com.velnevex.celestech.cliente.silla;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.implantes.CatalogoImplantes;
import com.velnevex.celestech.implantes.DatosImplantes;
import com.velnevex.celestech.implantes.ImplanteItem;
import com.velnevex.celestech.implantes.Mejora;
import com.velnevex.celestech.implantes.ReglasImplantes;
import com.velnevex.celestech.implantes.VistaZona;
import com.velnevex.celestech.implantes.ZonaCuerpo;
import com.velnevex.celestech.registro.ModImplantes;
import com.velnevex.celestech.silla.ReglasZona;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Panel lateral deslizante de la zona activa.
 */
final class PanelZona {

    // Coordenadas enteras GUI.
    static final int X0 = 384, X1 = 700, Y0 = 58;
    static final int Y1 = 322;
    static final int TITULO = 34;
    static final int ZOCALO_Y = 136, SEPARACION_ZOCALOS = 72, ZOCALO_X0 = 400;
    static final int ESTANTE_Y = 236, ESTANTE_PASO = 36, ESTANTE_MAX = 8;

    /** Gris de los botones en reposo. */
    private static final int GRAFITO = -12367533;

    // Ficha de la zona (textos traducidos)
    private ZonaCuerpo zona = ZonaCuerpo.CORTEZA;
    private GlifosSilla glifo = GlifosSilla.CORTEZA;
    private String nombre = "", descripcion = "", etiquetaPuedes = "",
            etiquetaNoPuedes = "", etiquetaZocalos = "", etiquetaInventario = "", etiquetaCarga = "";
    private String sinImplantes1 = "", sinImplantes2 = "";
    private List<String> frase = List.of();
    private List<String> puede = List.of();
    private List<String> noPuede = List.of();
    private int abiertos = 1, tier = 1;

    // Estado vivo de datos sincronizados
    private final VistaZona vista = new VistaZona();
    private final String[] puestoFamilia = new String[3];
    private final String[] puestoNombre = new String[3];
    private final ItemStack[] puesto = new ItemStack[3];
    private final ItemStack[] estante = new ItemStack[ESTANTE_MAX];
    private final int[] estanteRanura = new int[ESTANTE_MAX];
    private final ReglasImplantes.Resultado[] estanteRes = new ReglasImplantes.Resultado[ESTANTE_MAX];
    private int nEstante, carga, tope;
    private DatosImplantes datosActuales = DatosImplantes.VACIO;

    // Corrimiento horizontal frame a frame (hacia la izquierda al aparecer)
    private int despX;

    /** Carga la ficha textual de una zona; refresca también las etiquetas y reinicia la vista. */
    void ficha(net.minecraft.client.gui.Font font, GlifosSilla glifo, String clave, int tier) {
        this.glifo = glifo;
        this.zona = ZonaCuerpo.deClave(clave);
        this.tier = tier;
        String b = "gui.celestech.silla_cirugia.";
        nombre = Component.translatable(b + "zona." + clave).getString();
        descripcion = Component.translatable(b + "zona." + clave + ".desc").getString();
        frase = partir(font, Component.translatable(b + "zona." + clave + ".frase").getString(), 292, 0.9f);
        etiquetaPuedes = Component.translatable(b + "panel.puedes").getString();
        etiquetaNoPuedes = Component.translatable(b + "panel.nopuedes").getString();
        etiquetaZocalos = Component.translatable(b + "panel.zocalos").getString();
        etiquetaInventario = Component.translatable(b + "panel.inventario").getString();
        etiquetaCarga = Component.translatable(b + "panel.carga").getString();
        sinImplantes1 = Component.translatable(b + "panel.sin_implantes1").getString();
        sinImplantes2 = Component.translatable(b + "panel.sin_implantes2").getString();
        alertaTitulo = Component.translatable(b + "alerta.titulo").getString();
        alertaLinea2 = Component.translatable(b + "alerta.linea2").getString();
        alertaPila = ItemStack.EMPTY;

        abiertos = ReglasZona.abiertos(tier);
        puede = new ArrayList<>();
        for (String k : ReglasZona.puede(tier)) puede.add(Component.translatable(k).getString());
        noPuede = new ArrayList<>();
        for (String k : ReglasZona.noPuede(tier)) noPuede.add(Component.translatable(k).getString());

        vista.reiniciar();
        Arrays.fill(puestoFamilia, null);
        Arrays.fill(puestoNombre, null);
        Arrays.fill(puesto, null);
    }

    /** Parte una línea larga en varias de a lo sumo {@code maxPx} píxeles (a la escala dada). */
    private static List<String> partir(net.minecraft.client.gui.Font font, String texto, int maxPx, float escala) {
        List<String> lineas = new ArrayList<>();
        StringBuilder actual = new StringBuilder();
        for (String palabra : texto.split(" ")) {
            // Splitting on single spaces means two spaces in a row give an empty word and an extra
            // space in the output.
            String prueba = actual.isEmpty() ? palabra : actual + " " + palabra;
            // A single word wider than maxPx still gets its own line, because the break only
            // happens when the current line is not empty.
            if (font.width(prueba) * escala > maxPx && !actual.isEmpty()) {
                lineas.add(actual.toString());
                actual = new StringBuilder(palabra);
            } else {
                actual = new StringBuilder(prueba);
            }
        }
        if (!actual.isEmpty()) lineas.add(actual.toString());
        return lineas;
    }

    int abiertos() { return abiertos; }

    /** Refresca desde los datos sincronizados del jugador: zócalos, carga y estante. */
    void actualizar(Player jugador) {
        if (jugador == null) return;
        CatalogoImplantes.Catalogo catalogo = CatalogoImplantes.actual();
        DatosImplantes datos = jugador.getData(ModImplantes.CUERPO);
        datosActuales = datos;
        carga = ReglasImplantes.carga(datos, catalogo);
        tope = ReglasImplantes.tope(datos, tier, catalogo);

        int cambios = vista.actualizar(datos.deZona(zona));
        for (int z = 0; z < 3; z++) {
            // Solo se re-derivan los zócalos que cambiaron.
            if (((cambios >> z) & 1) != 0) {
                puestoFamilia[z] = vista.familia(z);
                // A zócalo with no implant holds null, not ItemStack.EMPTY; items() and nota()
                // test for null before using it.
                puesto[z] = vista.hay(z) ? new ItemStack(ModImplantes.item(vista.familia(z), vista.nivel(z))) : null;
                puestoNombre[z] = vista.hay(z)
                        ? Component.translatable("implante.celestech." + vista.familia(z)).getString() + " "
                        + ImplanteItem.romano(vista.nivel(z))
                        : null;
            }
        }

        // Resetting the count is enough; entries at or past nEstante keep their old stacks and are
        // never read.
        nEstante = 0;
        NonNullList<ItemStack> inv = jugador.getInventory().items;
        // The shelf stops at ESTANTE_MAX matches, so later inventory slots holding implants for
        // this zone are never listed. estanteRanura keeps each entry's real inventory slot for the
        // click handler.
        for (int ranura = 0; ranura < inv.size() && nEstante < ESTANTE_MAX; ranura++) {
            ItemStack pila = inv.get(ranura);
            if (!pila.isEmpty() && pila.getItem() instanceof ImplanteItem it
                    && it.familia().zona() == zona) {
                estante[nEstante] = pila;
                estanteRanura[nEstante] = ranura;
                estanteRes[nEstante] = ReglasImplantes.puedeInstalar(datos, tier,
                        it.familia().id(), it.nivel(), catalogo);
                nEstante++;
            }
        }

        // Primer implante del estante bloqueado por falta de núcleo: activa la alerta; el texto con
        // su nombre se arma solo cuando cambia el afectado.
        ItemStack afectado = ItemStack.EMPTY;
        // Only the first SIN_NUCLEO entry in shelf order is named in the alert, even when several
        // are blocked.
        for (int i = 0; i < nEstante && afectado.isEmpty(); i++) {
            if (estanteRes[i] == ReglasImplantes.Resultado.SIN_NUCLEO) afectado = estante[i];
        }
        alerta = !afectado.isEmpty();
        // The alert line is rebuilt only when the affected item changes. ficha() resets alertaPila
        // to EMPTY so a new zone always rebuilds it once.
        if (alerta && !ItemStack.isSameItem(alertaPila, afectado)) {
            alertaPila = afectado;
            String nombreImpl = afectado.getItem() instanceof ImplanteItem it
                    ? Component.translatable("implante.celestech." + it.familia().id()).getString() + " " + ImplanteItem.romano(it.nivel())
                    : afectado.getHoverName().getString();
            alertaLinea1 = Component.translatable("gui.celestech.silla_cirugia.alerta.linea1", nombreImpl).getString();
        }
    }

    // --- Alerta de falta de núcleo (latido continuo + golpe puntual) ------------------------------
    private boolean alerta;
    private String alertaTitulo = "", alertaLinea1 = "", alertaLinea2 = "";
    private ItemStack alertaPila = ItemStack.EMPTY;
    /**
     * The start value sits far in the past, so golpe() returns 0 until golpearAlerta() is called.
     */
    private long golpeMs = -10_000L;

    // Caja de alerta bajo el estante.
    private static final int ALERTA_Y0 = 272, ALERTA_Y1 = 318, ALERTA_ICONO = 46;
    // Extremos del rojo que oscila con el latido.
    private static final int ROJO_VIVO = -50646, ROJO_OSCURO = -7727086;

    /** Marca el golpe de la alerta. */
    void golpearAlerta() { golpeMs = Util.getMillis(); }

    /** 0.5 + 0.5*sen(...): oscilador continuo 0..1 a 1.4 Hz. */
    private static float latido() {
        // At 1.4 Hz one full beat lasts about 714 ms. The value is taken from the wall clock, so
        // every panel pulses in step.
        return 0.5f + 0.5f * Mth.sin(Util.getMillis() / 1000f * (float) Math.PI * 2f * 1.4f);
    }

    /** Golpe que cae de 1 a 0 en 700 ms tras {@link #golpearAlerta()}. */
    private float golpe() {
        // For example 350 ms after the hit this gives 0.5, and at 700 ms or later it gives 0.
        return Mth.clamp(1f - (Util.getMillis() - golpeMs) / 700f, 0f, 1f);
    }

    /** Sacudida horizontal (hasta 4 px) que se apaga con el golpe. */
    private int sacudida() {
        float g = golpe();
        if (g <= 0f) return 0;
        // The shake scales with golpe(), so it reaches 0 at the same 700 ms.
        return Math.round(Mth.sin((Util.getMillis() - golpeMs) * 0.09f) * 4f * g);
    }

    /** Estado de un zócalo (libre o bloqueado). */
    ZocaloFino.Estado estadoZocalo(int s) {
        // An occupied zócalo always counts as LIBRE, even past the number of open zócalos, so an
        // implant kept after a tier drop is still shown and clickable.
        return puestoFamilia[s] == null && s >= abiertos ? ZocaloFino.Estado.BLOQUEADO : ZocaloFino.Estado.LIBRE;
    }

    boolean hayPuesto(int s) { return puestoFamilia[s] != null; }

    /** Familia del implante puesto en el zócalo {@code s}, o {@code null} si está libre/bloqueado. */
    String familiaPuesta(int s) { return puestoFamilia[s]; }

    String nombrePuesto(int s) { return puestoNombre[s]; }

    int nEstante() { return nEstante; }

    int ranuraEstante(int i) { return estanteRanura[i]; }

    ReglasImplantes.Resultado resultadoEstante(int i) { return estanteRes[i]; }

    ItemStack pilaEstante(int i) { return estante[i]; }

    /**
     * Índice del primer implante instalable del estante, o {@code -1} si ninguno.
     */
    int primerInstalable() {
        for (int i = 0; i < nEstante; i++) {
            if (estanteRes[i] == ReglasImplantes.Resultado.OK) return i;
        }
        return -1;
    }

    // --- Geometría --------------------------------------------------------------------------------

    static int zocaloX(int s) { return ZOCALO_X0 + s * SEPARACION_ZOCALOS; }

    /**
     * Height goes from the full panel when min is 0 (322 - 58 = 264) down to just the title bar
     * when min is 1 (34). At min 0.5 it is 149.
     */
    private int alto(float min) { return Math.round(Mth.lerp(min, Y1 - Y0, TITULO)); }

    /** Zócalo (0..2) bajo el cursor, o -1; nada con el panel replegado. */
    int zocaloBajo(float mx, float my, float min) {
        // Above half-minimized the zócalos and shelf do not react, matching the point where
        // formas() stops drawing the bottom border.
        if (min > 0.5f) return -1;
        for (int s = 0; s < 3; s++) {
            int zx = zocaloX(s) + despX;
            if (mx >= zx && mx < zx + 56
                    && my >= ZOCALO_Y && my < ZOCALO_Y + 56) {
                return s;
            }
        }
        return -1;
    }

    int estanteBajo(float mx, float my, float min) {
        if (min > 0.5f) return -1;
        for (int i = 0; i < nEstante; i++) {
            int x = ZOCALO_X0 + i * ESTANTE_PASO + despX;
            if (mx >= x && mx < x + 32 && my >= ESTANTE_Y && my < ESTANTE_Y + 32) {
                return i;
            }
        }
        return -1;
    }

    boolean enMinimizar(float mx, float my) {
        int bx = X1 - 60 + despX;
        return mx >= bx && mx < bx + 16 && my >= Y0 + 9 && my < Y0 + 25;
    }

    boolean enCerrar(float mx, float my) {
        int bx = X1 - 38 + despX;
        return mx >= bx && mx < bx + 16 && my >= Y0 + 9 && my < Y0 + 25;
    }

    /** Si el punto cae dentro del panel (con su alto actual). */
    boolean dentro(float mx, float my, float min) {
        return mx >= X0 + despX && mx < X1 + despX && my >= Y0 && my < Y0 + alto(min);
    }

    // --- Render frame a frame --------------------------------------------------------------------

    /**
     * Formas planas del panel: fondo, cabecera, botones, zócalos, barra de carga, estante y alerta.
     */
    void formas(GuiGraphics g, float entra, float min, float contenido, float[] hoverZ, float[] pulsadoZ,
            float[] ocupaZ, float hoverMin, float hoverCerrar, int hoverEstante) {
        // despX slides the panel in from 28 px to the right. With entra at 0.5 it is 14. formas()
        // must run before textos(), texturas() and items() in each frame, because they and the hit
        // tests read the despX it leaves.
        despX = Math.round((1f - entra) * 28f);
        if (entra <= 0.02f) return;

        int x0 = X0 + despX, x1 = X1 + despX;
        int y0 = Y0, y1 = Y0 + alto(min);
        float a = entra;
        // Content fades out over the first 1/2.2 ≈ 0.45 of minimizing. At min 0.3 it keeps 1 -
        // 0.66 = 0.34 of its alpha.
        float cont = a * contenido * Mth.clamp(1f - min * 2.2f, 0f, 1f); // el contenido se diluye al replegar

        // Fondo con esquinas biseladas (arriba a la derecha y abajo a la izquierda).
        for (int y = y0; y < y1; y++) {
            int xa = x0, xb = x1;
            // The bevel trims 8 px at the top right and bottom left. The top row loses 8 px and
            // the eighth row loses 1.
            int dy = y - y0, db = y1 - 1 - y;
            if (dy < 8) xb = x1 - (8 - dy);
            if (db < 8) xa = x0 + (8 - db);
            DibujoGui.rect(g, xa, y, xb, y + 1, DibujoGui.alfa(-16119801, Math.round(240f * a)));
        }
        // Cabecera en degradado vertical.
        for (int y = y0; y < y0 + TITULO; y++) {
            int xb = x1;
            int dy = y - y0;
            if (dy < 8) xb = x1 - (8 - dy);
            DibujoGui.rect(g, x0 + 2, y, xb, y + 1, DibujoGui.alfa(
                    DibujoGui.mezcla(-14739438, -15593973, (y - y0) / (float) TITULO), Math.round(255f * a)));
        }
        // Acento izquierdo (grueso 2).
        DibujoGui.rect(g, x0, y0, x0 + 2, y1 - 8, DibujoGui.alfa(-26054, Math.round(255f * a)));
        // Líneas del borde superior y bajo la cabecera.
        DibujoGui.rect(g, x0 + 2, y0, x1 - 8, y0 + 1, DibujoGui.alfa(-26054, Math.round(120f * a)));
        DibujoGui.rect(g, x0 + 2, y0 + TITULO, x1, y0 + TITULO + 1, DibujoGui.alfa(-26054, Math.round(70f * a)));
        if (min < 0.5f) {
            // Borde inferior tenue con el panel abierto.
            DibujoGui.rect(g, x0 + 10, y1 - 1, x1 - 2, y1, DibujoGui.alfa(-26054, Math.round(60f * cont)));
        }

        // Botones minimizar / cerrar (16×16).
        boton(g, X1 - 60 + despX, Y0 + 9, hoverMin, a, false);
        boton(g, X1 - 38 + despX, Y0 + 9, hoverCerrar, a, true);

        if (cont <= 0.02f) return;

        // Separador entre zócalos y estante.
        DibujoGui.rect(g, x0 + 16, 214, x1 - 16, 215, DibujoGui.alfa(-26054, Math.round(60f * cont)));

        // Zócalos.
        for (int s = 0; s < 3; s++) {
            ZocaloFino.formas(g, zocaloX(s) + despX, ZOCALO_Y, estadoZocalo(s), hoverZ[s], pulsadoZ[s], ocupaZ[s], cont);
        }

        // Barra de carga en 10 segmentos; cambia de color por encima del 90 %.
        float lleno = tope <= 0 ? 0f : Mth.clamp((float) carga / tope, 0f, 1f);
        int bx = x0 + 232, by = 172;
        int llenos = Math.round(lleno * 10f);
        // The colour switches only strictly above 90 %, so 9/10 keeps the normal colour.
        int colorBarra = lleno > 0.9f ? -11654 : -26054;
        DibujoGui.rect(g, bx, by, bx + 68, by + 8, DibujoGui.alfa(-15855338, Math.round(255f * cont)));
        for (int s = 0; s < 10; s++) {
            DibujoGui.rect(g, bx + 2 + s * 6, by + 2, bx + 2 + s * 6 + 4, by + 6,
                    DibujoGui.alfa(s < llenos ? colorBarra : -14739438, Math.round(255f * cont)));
        }

        // Recuadros del estante: borde rojo que late si falta núcleo, resaltado al hover y distinto
        // si el implante es instalable.
        for (int i = 0; i < nEstante; i++) {
            // The shelf frames use the same spacing as estanteBajo and items(): x0 + 16 equals
            // ZOCALO_X0 + despX, and 36 equals ESTANTE_PASO. Change all three together.
            int x = x0 + 16 + i * 36;
            boolean ok = estanteRes[i] == ReglasImplantes.Resultado.OK;
            boolean sinNucleo = estanteRes[i] == ReglasImplantes.Resultado.SIN_NUCLEO;
            int borde = sinNucleo ? DibujoGui.mezcla(ROJO_OSCURO, ROJO_VIVO, latido())
                    : i == hoverEstante ? -26054 : ok ? -10788243 : -14012875;
            DibujoGui.rect(g, x - 2, 234, x + 34, 270, DibujoGui.alfa(borde, Math.round(255f * cont)));
            DibujoGui.rect(g, x - 1, 235, x + 33, 269, DibujoGui.alfa(
                    sinNucleo ? -14022136 : i == hoverEstante ? -13755637 : -15659766, Math.round(255f * cont)));
        }

        // --- Alerta de falta de núcleo -----------------------------------------------------------
        if (alerta) alertaFormas(g, x0, x1, cont);
    }

    /**
     * Caja de alerta bajo el estante: fondo y canto que laten, brillo exterior a la izquierda y
     * arriba, franjas de aviso e insignia "!". Se desplaza con la sacudida del golpe.
     */
    private void alertaFormas(GuiGraphics g, int x0, int x1, float cont) {
        // Intensidad: latido continuo más el golpe.
        float p = Mth.clamp(latido() + golpe() * 0.6f, 0f, 1f);
        int sac = sacudida();
        int a = Math.round(255f * cont);
        int bx0 = x0 + 16 + sac, bx1 = x1 - 16 + sac, by0 = ALERTA_Y0, by1 = ALERTA_Y1;
        // Fondo con esquinas biseladas de 7.
        int canto = DibujoGui.mezcla(ROJO_OSCURO, ROJO_VIVO, p);
        int fondo = DibujoGui.mezcla(-14940153, -13431799, p);
        for (int y = by0; y < by1; y++) {
            int xa = bx0, xb = bx1;
            int dy = y - by0, db = by1 - 1 - y;
            if (dy < 7) xb = bx1 - (7 - dy);
            if (db < 7) xa = bx0 + (7 - db);
            DibujoGui.rect(g, xa, y, xb, y + 1, DibujoGui.alfa(fondo, a));
        }
        // Canto de 2 px y brillo exterior a la izquierda y arriba.
        DibujoGui.rect(g, bx0, by0, bx1 - 7, by0 + 2, DibujoGui.alfa(canto, a));
        DibujoGui.rect(g, bx0 + 7, by1 - 2, bx1, by1, DibujoGui.alfa(canto, a));
        DibujoGui.rect(g, bx0, by0, bx0 + 2, by1 - 7, DibujoGui.alfa(canto, a));
        DibujoGui.rect(g, bx1 - 2, by0 + 7, bx1, by1, DibujoGui.alfa(canto, a));
        for (int k = 1; k <= 3; k++) {
            // The glow steps down outward: 50, 30 and 10 alpha at full intensity for rings 1, 2
            // and 3.
            int h = Math.round((70 - k * 20) * p * cont);
            DibujoGui.rect(g, bx0 - k, by0 + 7, bx0 - k + 1, by1 - 7, DibujoGui.alfa(ROJO_VIVO, h));
            DibujoGui.rect(g, bx0 + 7, by0 - k, bx1 - 7, by0 - k + 1, DibujoGui.alfa(ROJO_VIVO, h));
        }
        // Icono: fondo oscuro con franjas arriba y abajo.
        int ix1 = bx0 + ALERTA_ICONO;
        DibujoGui.rect(g, bx0 + 2, by0 + 2, ix1, by1 - 2, DibujoGui.alfa(-15727356, a));
        franja(g, bx0 + 2, by0 + 2, ix1, by0 + 8, a);
        franja(g, bx0 + 2, by1 - 8, ix1, by1 - 2, a);
        // Arista derecha del icono (grueso 1)
        DibujoGui.rect(g, ix1, by0 + 2, ix1 + 1, by1 - 2, DibujoGui.alfa(canto, Math.round(160f * cont)));
        // Triángulo "!" (punta arriba)
        int cx = (bx0 + 2 + ix1) / 2, ty = by0 + 12, alto = 22;
        int tri = DibujoGui.mezcla(-2086372, -42428, p);
        for (int r = 0; r < alto; r++) {
            // The half-width grows linearly from 0 to 13 over 22 rows, so the base is 27 px wide.
            int mitad = Math.round(r * 13f / (alto - 1));
            DibujoGui.rect(g, cx - mitad, ty + r, cx + mitad + 1, ty + r + 1, DibujoGui.alfa(tri, a));
        }
        DibujoGui.rect(g, cx - 1, ty + 8, cx + 2, ty + 15, DibujoGui.alfa(-15727356, a));
        DibujoGui.rect(g, cx - 1, ty + 17, cx + 2, ty + 20, DibujoGui.alfa(-15727356, a));
    }

    /** Franja de aviso: fondo oscuro con rayas diagonales de 8 px cada 16 px. */
    private static void franja(GuiGraphics g, int x0, int y0, int x1, int y1, int a) {
        DibujoGui.rect(g, x0, y0, x1, y1, DibujoGui.alfa(-16055036, a));
        for (int y = y0; y < y1; y++) {
            // Each row moves its stripes 1 px further left, wrapping every 16 rows, which makes
            // the diagonal. Pieces that start left of x0 are clipped by the max below.
            for (int x = x0 - (y - y0) % 16; x < x1; x += 16) {
                int xa = Math.max(x0, x), xb = Math.min(x1, x + 8);
                if (xb > xa) DibujoGui.rect(g, xa, y, xb, y + 1, DibujoGui.alfa(-3659748, a));
            }
        }
    }

    /** Botón 16×16: borde, fondo y glifo que cambian de color al hover. */
    private static void boton(GuiGraphics g, int x, int y, float hover, float a, boolean cerrar) {
        int borde = DibujoGui.alfa(DibujoGui.mezcla(GRAFITO, -26054, hover), Math.round(255f * a));
        DibujoGui.rect(g, x, y, x + 16, y + 16, borde);
        DibujoGui.rect(g, x + 1, y + 1, x + 15, y + 15, DibujoGui.alfa(
                DibujoGui.mezcla(-16054008, -12966896, hover), Math.round(255f * a)));
        int c = DibujoGui.alfa(DibujoGui.mezcla(-3617325, -15795, hover), Math.round(255f * a));
        if (cerrar) { // X de 8 px con pincel 2
            for (int k = 0; k < 8; k++) {
                DibujoGui.rect(g, x + 4 + k, y + 4 + k, x + 6 + k, y + 6 + k, c);
                DibujoGui.rect(g, x + 10 - k, y + 4 + k, x + 12 - k, y + 6 + k, c);
            }
        } else { // raya horizontal de 8 px, grueso 2
            DibujoGui.rect(g, x + 4, y + 10, x + 12, y + 12, c);
        }
    }

    /** Texturas del panel: glifo de la zona y zócalos. */
    void texturas(GuiGraphics g, float entra, float min, float contenido, float[] ocupaZ) {
        if (entra <= 0.02f) return;
        float cont = entra * contenido * Mth.clamp(1f - min * 2.2f, 0f, 1f);
        float a = entra * contenido;

        glifo.dibujar(g, X0 + 8 + despX, Y0 + 1, 1f, a);

        if (cont <= 0.02f) return;
        for (int s = 0; s < 3; s++) {
            ZocaloFino.texturas(g, zocaloX(s) + despX, ZOCALO_Y, estadoZocalo(s), 0f, ocupaZ[s], cont);
        }
    }

    /** Ítems del panel: implantes puestos y pilas del estante con su marca de estado. */
    void items(GuiGraphics g, Font font, float entra, float min, float contenido, float[] ocupaZ) {
        float cont = entra * contenido * Mth.clamp(1f - min * 2.2f, 0f, 1f);
        // Items are drawn only when content alpha is above 0.5, because renderItem takes no alpha
        // and would otherwise show up during a fade.
        if (cont <= 0.5f) return;
        for (int s = 0; s < 3; s++) {
            // While the occupancy animation is below 0.3 the implant in the zócalo is hidden.
            if (puesto[s] != null && !(ocupaZ[s] < 0.3f)) itemFino(g, puesto[s], zocaloX(s) + despX + 12, ZOCALO_Y + 12);
        }
        for (int i = 0; i < nEstante; i++) {
            int x = ZOCALO_X0 + i * ESTANTE_PASO + despX;
            itemFino(g, estante[i], x, ESTANTE_Y);
            if (estanteRes[i] == ReglasImplantes.Resultado.SIN_NUCLEO) {
                // Sin núcleo: velo translúcido y "!" en la esquina superior derecha.
                g.fill(x, ESTANTE_Y, x + 32, ESTANTE_Y + 32, -1724905466);
                int tx = x + 21, ty = ESTANTE_Y + 2, tri = DibujoGui.mezcla(-2086372, -42428, latido());
                for (int r = 0; r < 10; r++) {
                    // The small warning triangle widens from 0 to 5 px on each side over 10 rows,
                    // using the same rule as the large one.
                    g.fill(tx + 5 - Math.round(r * 5f / 9f), ty + r,
                            tx + 5 + Math.round(r * 5f / 9f) + 1, ty + r + 1, tri);
                }
                g.fill(tx + 5, ty + 4, tx + 6, ty + 7, -15727356); // trazo y punto del "!"
                g.fill(tx + 5, ty + 8, tx + 6, ty + 9, -15727356);
            } else if (estanteRes[i] != ReglasImplantes.Resultado.OK) {
                g.fill(x, ESTANTE_Y, x + 32, ESTANTE_Y + 32, -1727461627);
            }
            if (estante[i].getCount() > 1) {
                TextoFino.derecha(g, font, String.valueOf(estante[i].getCount()),
                        x + 31, ESTANTE_Y + 22, -1, 1f);
            }
        }
    }

    private static void itemFino(GuiGraphics g, ItemStack pila, int xFino, int yFino) {
        g.pose().pushPose();
        g.pose().translate(xFino, yFino, 0f);
        // Items are drawn at twice scale, so a 16 px item fills the 32 px shelf cell.
        g.pose().scale(2f, 2f, 1f);
        g.renderItem(pila, 0, 0);
        g.pose().popPose();
    }

    /** Textos del panel: título, descripción, frase, zócalos, carga, estante y alerta o listas. */
    void textos(GuiGraphics g, net.minecraft.client.gui.Font font, float entra, float min, float contenido,
            float aviso, int avisoZocalo, float cuenta) {
        if (entra <= 0.02f) return;
        float a = entra * contenido;
        float cont = a * Mth.clamp(1f - min * 2.2f, 0f, 1f);
        int x0 = X0 + despX;

        TextoFino.dibujar(g, font, nombre, x0 + 46, Y0 + 6, DibujoGui.alfa(-26054, Math.round(255f * a)), 1.35f);
        TextoFino.dibujar(g, font, descripcion, x0 + 46, Y0 + 22, DibujoGui.alfa(-7695973, Math.round(255f * a)), 0.75f);

        if (cont <= 0.02f) return;
        // Frase ya partida en líneas en ficha().
        for (int i = 0; i < frase.size(); i++) {
            TextoFino.dibujar(g, font, frase.get(i), x0 + 16, ZOCALO_Y - 36 + i * 12, DibujoGui.alfa(-3617325, Math.round(255f * cont)), 0.9f);
        }

        // Nombres de los zócalos: el implante puesto o el número romano (apagado si está
        // bloqueado), centrados bajo su recuadro y recortados a 66 px.
        String[] romanos = {"I", "II", "III"};
        for (int s = 0; s < 3; s++) {
            String t = puestoNombre[s] != null ? puestoNombre[s] : romanos[s];
            int color = puestoNombre[s] != null ? -15795 : s < abiertos ? -26054 : -7695973;
            int cx = zocaloX(s) + despX + 28;
            // The width used for centering is capped at the 66 px clip width, so a long name
            // starts at the left edge of its box.
            float tw = Math.min(font.width(t) * 0.8f, 66f);
            TextoFino.ajustado(g, font, t, cx - tw / 2f, 198f,
                    66f, DibujoGui.alfa(color, Math.round(255f * cont)), 0.8f);
        }
        TextoFino.dibujar(g, font, etiquetaZocalos, x0 + 232, Y0 + 72, DibujoGui.alfa(-7695973, Math.round(255f * cont)), 0.7f);
        TextoFino.dibujar(g, font, Math.round(cuenta) + "/3", x0 + 232, Y0 + 82, DibujoGui.alfa(-26054, Math.round(255f * cont)), 1.8f);
        TextoFino.dibujar(g, font, etiquetaCarga, x0 + 232, Y0 + 102, DibujoGui.alfa(-7695973, Math.round(255f * cont)), 0.7f);
        // The load text turns to the warning colour strictly above 90 % of tope, the same
        // threshold the bar uses.
        TextoFino.dibujar(g, font, carga + "/" + tope, x0 + 232, Y0 + 126, DibujoGui.alfa(carga > tope * 0.9f ? -11654 : -15795, Math.round(255f * cont)), 0.9f);

        TextoFino.dibujar(g, font, etiquetaInventario, x0 + 16, ESTANTE_Y - 16, DibujoGui.alfa(-26054, Math.round(255f * cont)), 0.8f);
        if (nEstante == 0) {
            TextoFino.dibujar(g, font, sinImplantes1, x0 + 16, ESTANTE_Y + 2, DibujoGui.alfa(-7695973, Math.round(255f * cont)), 0.85f);
            TextoFino.dibujar(g, font, sinImplantes2, x0 + 16, ESTANTE_Y + 14, DibujoGui.alfa(-7695973, Math.round(200f * cont)), 0.8f);
        }

        if (alerta) {
            // Alerta en vez de la lista Puedes/No puede: ocupa el bloque inferior del área.
            float p = Mth.clamp(latido() + golpe() * 0.6f, 0f, 1f);
            int tx = x0 + 16 + ALERTA_ICONO + 10 + sacudida();
            // The width left after the icon and padding, also shifted by the shake, so the text
            // can never pass the right inset.
            int ancho = X1 + despX - 16 - 8 - tx; // área libre tras el icono, con margen derecho
            TextoFino.ajustado(g, font, alertaTitulo, tx, ALERTA_Y0 + 7, ancho,
                    DibujoGui.alfa(DibujoGui.mezcla(-42424, -19288, p), Math.round(255f * cont)), 0.95f);
            TextoFino.ajustado(g, font, alertaLinea1, tx, ALERTA_Y0 + 21, ancho, DibujoGui.alfa(-3617325, Math.round(255f * cont)), 0.8f);
            TextoFino.ajustado(g, font, alertaLinea2, tx, ALERTA_Y0 + 33, ancho, DibujoGui.alfa(-11654, Math.round(255f * cont)), 0.8f);
            // When the alert shows it takes the place of the Puedes / No puede lists, so returning
            // here skips them.
            return;
        }

        // Listas de lo que se puede y no se puede en este tier; la fila del zócalo avisado se
        // resalta.
        TextoFino.dibujar(g, font, etiquetaPuedes, x0 + 16, ESTANTE_Y + 40, DibujoGui.alfa(-26054, Math.round(255f * cont)), 0.85f);
        for (int i = 0; i < puede.size(); i++) {
            TextoFino.ajustado(g, font, "- " + puede.get(i), x0 + 16, ESTANTE_Y + 53 + i * 11, 150f,
                    DibujoGui.alfa(-3617325, Math.round(255f * cont)), 0.78f);
        }
        if (!noPuede.isEmpty()) {
            TextoFino.dibujar(g, font, etiquetaNoPuedes, x0 + 176, ESTANTE_Y + 40, DibujoGui.alfa(-7695973, Math.round(255f * cont)), 0.85f);
            for (int i = 0; i < noPuede.size(); i++) {
                // Row i of the forbidden list stands for zócalo abiertos + i, so it lights up when
                // the warning points at that locked zócalo.
                boolean resaltada = aviso > 0.02f && abiertos + i == avisoZocalo;
                int c = resaltada
                        ? DibujoGui.alfa(DibujoGui.mezcla(-7695973, -11654, Math.min(1f, aviso * 1.6f)), Math.round(255f * cont))
                        : DibujoGui.alfa(-7695973, Math.round(235f * cont));
                TextoFino.ajustado(g, font, "- " + noPuede.get(i), x0 + 176, ESTANTE_Y + 53 + i * 11, 130f, c, 0.78f);
            }
        }
    }

    // --- Ficha flotante del implante bajo el cursor ---------------------------------------------
    // Las líneas se rehacen solo cuando cambia el implante, su estado o el resultado de la regla.

    private String notaClave = "";
    private final List<String> notaLineas = new ArrayList<>();
    private final List<Integer> notaColores = new ArrayList<>();

    /**
     * Ficha del implante bajo el cursor: nombre, carga, efectos y una línea final con la acción
     * del clic o el motivo del bloqueo.
     */
    void nota(GuiGraphics g, net.minecraft.client.gui.Font font, int mxFino, int myFino,
            int zocalo, int estanteIdx) {
        // Zócalo con implante puesto → quitarlo; si no, pila del estante → instalarla.
        ItemStack pila = null;
        ReglasImplantes.Resultado res = ReglasImplantes.Resultado.OK;
        boolean puestoYa = false;
        // A zócalo with an implant wins over the shelf index. Its result is worked out fresh for
        // removal, while a shelf entry reuses the result cached by actualizar().
        if (zocalo >= 0 && puesto[zocalo] != null) {
            pila = puesto[zocalo];
            puestoYa = true;
            res = ReglasImplantes.puedeDesinstalar(datosActuales, tier, puestoFamilia[zocalo], CatalogoImplantes.actual());
        } else if (estanteIdx >= 0 && estanteIdx < nEstante) {
            pila = estante[estanteIdx];
            res = estanteRes[estanteIdx];
        }
        // Entries that are not an ImplanteItem, or that point at nothing, draw no card.
        if (pila == null || !(pila.getItem() instanceof ImplanteItem it)) return;

        // The key includes family, level, whether it is installed and the rule result, so the
        // lines are rebuilt whenever any of the four changes.
        String clave = it.familia().id() + "/" + it.nivel() + "/" + puestoYa + "/" + res;
        if (!clave.equals(notaClave)) {
            notaClave = clave;
            notaLineas.clear();
            notaColores.clear();
            notaLineas.add(pila.getHoverName().getString());
            notaColores.add(-15795);
            Mejora m = CatalogoImplantes.actual().de(it.familia().id(), it.nivel());
            if (m != null) {
                notaLineas.add(Component.translatable("implante.celestech.carga", m.costeNeural()).getString());
                notaColores.add(-7695973);
                for (net.minecraft.network.chat.Component d : ImplanteItem.descripciones(m)) {
                    notaLineas.add("- " + d.getString());
                    notaColores.add(-3617325);
                }
                if (m.tope() > 0) {
                    notaLineas.add("- " + net.minecraft.network.chat.Component.translatable("implante.celestech.tope", m.tope()).getString());
                    notaColores.add(-3617325);
                }
            }
            // Pie: la acción del clic o el motivo del bloqueo.
            if (puestoYa && res == ReglasImplantes.Resultado.OK) {
                notaLineas.add(Component.translatable("gui.celestech.silla_cirugia.panel.clic_quitar").getString());
                notaColores.add(-26054);
            } else if (puestoYa) {
                notaLineas.add(Component.translatable(res.clave()).getString());
                notaColores.add(-11654);
            } else if (res == ReglasImplantes.Resultado.OK) {
                notaLineas.add(Component.translatable("gui.celestech.silla_cirugia.panel.clic_instalar").getString());
                notaColores.add(-26054);
            } else {
                notaLineas.add(Component.translatable(res.clave()).getString());
                // SIN_NUCLEO uses its own red so the footer stands apart from other block reasons.
                notaColores.add(res == ReglasImplantes.Resultado.SIN_NUCLEO ? -38310 : -11654);
            }
        }
        int ancho = 12;
        // The width worked out here is not passed to ChasisFino.nota.
        for (String l : notaLineas) ancho = Math.max(ancho, Math.round(font.width(l) * 1.3f) + 16);
        ChasisFino.nota(g, font, mxFino, myFino, notaLineas, notaColores, 720, 384);
    }
}
