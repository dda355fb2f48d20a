package com.velnevex.celestech.cliente.ensamblador;

import com.velnevex.celestech.cliente.comun.BotonFino;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.MallasMaquina;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.guia.CatalogoPlanos;
import com.velnevex.celestech.cliente.guia.VistaPlano;
import com.velnevex.celestech.ensamblador.CargadorEstructurasMenu;
import com.velnevex.celestech.ensamblador.CosteEstructura;
import com.velnevex.celestech.guia.CategoriaPlano;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Pantalla del cargador de estructuras: cinta de planos arriba, el plano elegido
 * en 3D en el centro, paneles de datos y coste a los lados y las ranuras abajo.
 * Todo lo fino se dibuja en la malla de DibujoGui a escala doble (ver {@link #f}).
 */
public class CargadorEstructurasScreen extends PantallaFina<CargadorEstructurasMenu> {

    /**
     * Logical size of the screen. The fine mesh doubles it, to 840 by 816.
     */
    public static final int ANCHO = 420, ALTO = 408;

    // Escenario 3D: caja en px logicos.
    private static final int CAM_X0 = 120, CAM_X1 = 300, CAM_Y0 = 86, CAM_Y1 = 218;
    // Centro del escenario y emisor en el suelo: anillos, orbitas y rayo cuelgan de aqui.
    private static final int CENTRO_X = 210, EMISOR_Y = 214;
    // Paneles de datos a izquierda y derecha, flanqueando el escenario.
    private static final int PANEL_Y0 = 88, PANEL_Y1 = 240;
    private static final int IZQ_X0 = 8, IZQ_X1 = 114;
    private static final int DER_X0 = 306, DER_X1 = 412;
    // Cinta de planos arriba, con el nombre del plano en foco sobre su borde inferior.
    private static final int CINTA_Y0 = 18, CINTA_Y1 = 82, CINTA_BASE = 66;
    /**
     * Index 0 is blank so a tier from 1 to 5 indexes its numeral directly. Callers clamp the tier
     * to 1..5 first.
     */
    private static final String[] ROMANOS = {"", "I", "II", "III", "IV", "V"};

    /**
     * Packed ARGB colours. The other negative literals in this class are ARGB colours written as
     * signed ints.
     */
    private static final int CIAN = 0xFF38E1FF, BLANCO_CIAN = 0xFFE9FCFF, FONDO = 0xFF060A0E;

    // Relleno animado de la barra de cada fila de coste.
    private final float[] cartucho = new float[6];
    /**
     * ultimoReloj starts at -1 so the first frame gets a dt of zero instead of a jump.
     */
    private float ultimoReloj = -1f, faseGiro, fasePulso, faseOnda;
    // Giro de cada plano de la cinta.
    private final float[] giroCinta = new float[Plano.values().length];
    // Fabricar y cancelar comparten hueco; solo uno es visible a la vez.
    private BotonFino fabricar, cancelar;

    // Filtros de la cinta: chips por tier y un boton que cicla la funcion.
    private static final int FILTRO_Y0 = 2, FILTRO_Y1 = 15;
    /**
     * Chip t covers x from CHIP_X0 + (t-1)*17 to 15 px further, in logical px. Tier 5 spans 290 to
     * 305.
     */
    private static final int CHIP_X0 = 222, CHIP_PASO = 17, CHIP_ANCHO = 15;
    private static final int FUNCION_X0 = 311, FUNCION_X1 = 414;
    /**
     * 0 means no tier filter. 1 to 5 keep only the planes of that tier.
     */
    private int filtroTier;                     // 0 todos
    @Nullable
    private CategoriaPlano filtroFuncion;       // null todas
    /**
     * Always the list the carousel draws and the arrow keys and the wheel step through.
     * aplicarFiltros rebuilds it.
     */
    private List<Plano> vista = CatalogoPlanos.ordenados();

    /** Coste del plano con lo que aun falta primero y lo ya completo al final. */
    private List<ItemStack> costeOrdenado(Plano plano, int tier) {
        List<ItemStack> lista = new ArrayList<>(CosteEstructura.coste(plano, tier));
        // Booleans sort false before true, so rows still short come first. List.sort is stable, so
        // each group keeps the order CosteEstructura returned.
        lista.sort(Comparator.comparing(c -> menu.tengo(c) >= c.getCount()));
        return lista;
    }
    // Filas de coste visibles y desplazamiento (rueda sobre el panel de la derecha).
    private static final int FILAS_COSTE = 5;
    /**
     * First visible cost row. It stays within 0 and size minus FILAS_COSTE.
     */
    private int desplazaCoste;
    // Nivel de actividad suavizado que acelera las animaciones al trabajar.
    private float actividad;
    // Posicion viva de la cinta (interpolada) y cambios para la animacion.
    private float posicionCinta = -1f;
    /**
     * bajoElRaton is an index into vista, or -1. It is refreshed every frame from the mouse
     * position.
     */
    private int estadoVisto, planoVisto = -1, bajoElRaton = -1;
    private long cambioMs, inicioListoMs;
    private String nombreDibujado = "";

    /**
     * Exposes the last scrambled name that was drawn, so tests can check the decoding effect.
     */
    public String nombreDibujadoParaPruebas() { return nombreDibujado; }

    /**
     * A replaceable millisecond source. Every animation timer of this screen reads it, so a test
     * can drive time by hand.
     */
    public static LongSupplier RELOJ_MS = Util::getMillis;

    public CargadorEstructurasScreen(CargadorEstructurasMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        // Backdating the change time by 100 s means the entry reveal already reads as finished
        // (revelado is 1 once 0.75 s have passed).
        cambioMs = RELOJ_MS.getAsLong() - 100_000L; // al abrir no anima la entrada
        // Backdated the same way, so a later rafaga computed from this mark is already far past
        // the 1.8 s burst window.
        inicioListoMs = RELOJ_MS.getAsLong() - 100_000L;
    }

    /** Caja del escenario en px fisicos de la ventana. */
    public int[] areaEscenario() {
        // Refreshes escala and the offsets before they are converted to physical px.
        ajustarEscala();
        // The result is in window pixels, so logical px are scaled by both the screen's own scale
        // and the GUI scale.
        double gs = Minecraft.getInstance().getWindow().getGuiScale();
        return new int[] {(int) ((desX + CAM_X0 * escala) * gs), (int) ((desY + CAM_Y0 * escala) * gs),
                (int) (((CAM_X1 - CAM_X0) * escala) * gs), (int) (((CAM_Y1 - CAM_Y0) * escala) * gs)};
    }

    /** Elige un plano del indice (envolviendo) y lo manda al servidor. */
    private void elegir(int indice) {
        // An empty view has nothing to choose. Without this check, floorMod by zero would throw.
        if (vista.isEmpty()) return;
        // The new plan has a different cost list, so scrolling starts from the top again.
        desplazaCoste = 0;
        // The selection is only sent to the server. The screen shows it once menu.plano() reports
        // it back. The index wraps: -1 becomes the last plan.
        AccionMaquinaPayload.enviar(menu.posicionMaquina(), 0,
                vista.get(Math.floorMod(indice, vista.size())).ordinal());
    }

    /**
     * Returns -1 when the current plan is filtered out. Adding ±1 then lands on index 0 or wraps
     * to the last plan.
     */
    private int indiceVista() { return vista.indexOf(menu.plano()); }

    /**
     * Counts with the current function filter still applied, so a chip shows as empty when this
     * combination has no plans.
     */
    private int cuantasDeTier(int tier) { return CatalogoPlanos.filtrados(tier, filtroFuncion).size(); }

    private void aplicarFiltros() {
        vista = CatalogoPlanos.filtrados(filtroTier, filtroFuncion);
        // If the tier filter leaves nothing, the tier filter is dropped rather than showing an
        // empty carousel.
        if (vista.isEmpty()) { filtroTier = 0; vista = CatalogoPlanos.filtrados(0, filtroFuncion); }
        // Forces the carousel to snap to the new index on the next frame instead of sliding over
        // from a stale position.
        posicionCinta = -1f;
        // When the plan shown is no longer listed, the first one in the view is requested from the
        // server.
        if (!vista.contains(menu.plano())) elegir(0); // sin plano valido, el primero
    }

    private void cambiarFuncion(int paso) {
        CategoriaPlano[] c = CategoriaPlano.visibles();
        // Position 0 stands for "all" (null). Category k of visibles() sits at position k+1.
        int actual = filtroFuncion == null ? 0 : 1 + Arrays.asList(c).indexOf(filtroFuncion);
        // The cycle has visibles().length + 1 steps, so stepping past the last category comes back
        // to "all".
        int nuevo = Math.floorMod(actual + paso, c.length + 1);
        filtroFuncion = nuevo == 0 ? null : c[nuevo - 1];
        aplicarFiltros();
    }

    /** Clic sobre un chip de tier o el de funcion, accesible desde pruebas. */
    public boolean clicParaPruebas(double px, double py, int boton) { return clicEnFiltros(px, py, boton); }

    private boolean clicEnFiltros(double px, double py, int boton) {
        // Coordinates here are logical px. Only the filter strip along the top responds.
        if (py < FILTRO_Y0 || py > FILTRO_Y1) return false;
        for (int t = 1; t <= 5; t++) {
            int x0 = CHIP_X0 + (t - 1) * CHIP_PASO;
            if (px >= x0 && px <= x0 + CHIP_ANCHO) {
                // A chip with no plans still takes the click but changes nothing. Clicking the
                // active tier turns the tier filter off.
                if (cuantasDeTier(t) > 0) { filtroTier = filtroTier == t ? 0 : t; aplicarFiltros(); }
                return true;
            }
        }
        if (px >= FUNCION_X0 && px <= FUNCION_X1) {
            // The right button (1) cycles backwards. Any other button cycles forwards.
            cambiarFuncion(boton == 1 ? -1 : 1);
            return true;
        }
        return false;
    }

    // Caja de la miniatura i-esima de la cinta para la posicion dada, o null si no se ve.
    private float[] miniatura(int i, float pos) { return CintaEstructuras.miniatura(i, pos); }

    /** Miniatura bajo el raton (la mas cercana al foco), o -1. */
    private int miniaturaEn(double px, double py) {
        // The hit band reaches 20 px below the carousel base so the pedestal under a thumbnail
        // also counts.
        if (py < CINTA_Y0 || py > CINTA_BASE + 20) return -1;
        int mejor = -1;
        float cerca = 1e9f;
        for (int i = 0; i < vista.size(); i++) {
            float[] m = miniatura(i, posicionCinta);
            if (m == null) continue;
            // m[0] is the centre x of the thumbnail and m[1] its width.
            if (px < m[0] - m[1] / 2 || px > m[0] + m[1] / 2) continue;
            // m[3] is the offset from focus. When thumbnails overlap, the one nearest the focus
            // wins.
            if (Math.abs(m[3]) < cerca) { cerca = Math.abs(m[3]); mejor = i; }
        }
        return mejor;
    }

    @Override
    protected void init() {
        super.init();
        // Dos botones en el mismo hueco: Fabricar en reposo, Cancelar con la maquina en marcha.
        fabricar = addRenderableWidget(new BotonFino(262, 266, 150, 14,
                () -> Component.translatable("astillero.celestech.fabricar"), BotonFino.Icono.PLAY, 1.3f,
                () -> AccionMaquinaPayload.enviar(menu.posicionMaquina(), 2, 0),
                () -> false));
        cancelar = addRenderableWidget(new BotonFino(262, 266, 150, 14,
                () -> Component.translatable("astillero.celestech.cancelar"), BotonFino.Icono.CANCELAR, 1.3f,
                () -> AccionMaquinaPayload.enviar(menu.posicionMaquina(), 2, 0),
                () -> false));
        // Both buttons sit at the same spot. Each frame dibujarFondoInterno decides which one is
        // visible.
        cancelar.visible = false;
    }

    /** Rueda sobre el panel de coste: desplaza las filas. Sobre la parte alta: elige plano. */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Mouse position converted to logical px, undoing the screen offset and scale.
        double py = (my - desY) / escala, px = (mx - desX) / escala;
        if (px >= DER_X0 && px <= DER_X1 && py >= PANEL_Y0 && py <= PANEL_Y1) {
            int total = costeOrdenado(menu.plano(), menu.tier()).size();
            // Clamped to 0 .. total-5. For example, 8 cost rows allow offsets 0 to 3. With 5 rows
            // or fewer it stays at 0.
            desplazaCoste = Math.max(0, Math.min(Math.max(0, total - FILAS_COSTE),
                    desplazaCoste + (sy > 0 ? -1 : 1)));
            return true;
        }
        // Above y 222 (logical) the wheel steps through plans. Scrolling up goes to the previous
        // one.
        if (py < 222) {
            elegir(indiceVista() + (sy > 0 ? -1 : 1));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int tecla, int codigo, int modificadores) {
        if (tecla == InputConstants.KEY_LEFT || tecla == InputConstants.KEY_RIGHT) {
            // Left and right arrows step through the view, wrapping at both ends.
            elegir(indiceVista() + (tecla == InputConstants.KEY_LEFT ? -1 : 1));
            return true;
        }
        return super.keyPressed(tecla, codigo, modificadores);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        if (clicEnFiltros(mx, my, boton)) return true;
        // Only the left button selects a thumbnail. Other buttons fall through to the base class.
        int i = boton == 0 ? miniaturaEn(mx, my) : -1;
        if (i >= 0) { elegir(i); return true; }
        return super.alClic(mx, my, boton);
    }

    /** Tooltip de la miniatura bajo el raton, solo si no es la que ya se muestra. */
    @Override
    protected void renderTooltip(GuiGraphics g, int x, int y) {
        super.renderTooltip(g, x, y);
        // The stored index can be stale after the view changes size, so it is bounds-checked
        // before use. The plan already on display gets no tooltip.
        if (bajoElRaton < 0 || bajoElRaton >= vista.size()
                || vista.get(bajoElRaton) == menu.plano()) return;
        Plano p = vista.get(bajoElRaton);
        enVentana(g, x, y, (rx, ry) -> g.renderTooltip(font,
                List.of(p.nombre(), Component.translatable("gui.celestech.cargador_estructuras.filtro_tier_de",
                        ROMANOS[Math.max(1, Math.min(5, CatalogoPlanos.tier(p)))])
                        .append(", ").append(CategoriaPlano.de(p).nombre())).stream()
                        .map(Component::getVisualOrderText).toList(), rx, ry));
    }

    /** Px logicos a px de la malla fina (escala doble). */
    private static int f(int normal) { return normal * 2; }

    // Recorte a caja en coordenadas de pantalla, aplicando la pose actual.
    private static void recortar(GuiGraphics g, int x0, int y0, int x1, int y1) {
        // The scissor works in screen coordinates and ignores the pose, so both corners are first
        // mapped through the current pose.
        Vector3f a = g.pose().last().pose().transformPosition(new Vector3f(x0, y0, 0));
        Vector3f b = g.pose().last().pose().transformPosition(new Vector3f(x1, y1, 0));
        g.enableScissor((int) a.x, (int) a.y, (int) b.x, (int) b.y);
    }

    /** Efecto de descifrado: las letras se revelan en orden y las pendientes
     *  muestran simbolos que cambian con el tiempo. Sin estado. */
    private static String descifrado(String texto, float segundos, float t) {
        final String RUIDO = "01#%/<>=+*";
        // 38 letters settle per second. After 0.5 s the first 19 characters are final.
        float fijas = segundos * 38f;
        // Once every letter is settled, the text comes back as it is with no copy.
        if (fijas >= (float) texto.length()) return texto;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            // Spaces are never scrambled, so word lengths stay readable while decoding.
            boolean hecha = i < fijas || c == ' ';
            // The noise glyph depends on the position and on t, stepping 24 times a second. Equal
            // inputs always give the same output.
            sb.append(hecha ? c : RUIDO.charAt((i * 7 + (int) (t * 24f) * 3 + i * i) % RUIDO.length()));
        }
        return sb.toString();
    }

    /** Anillo eliptico de puntos con brillo que recorre la vuelta. {@code mitad}
     *  &lt; 0 dibuja solo la mitad trasera, &gt; 0 solo la delantera, 0 entero. */
    private static void anillo(GuiGraphics g, int cx, int cy, float rx, float ry, float t,
                               float velocidad, int color, int minA, int maxA, int mitad, int pasos) {
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < pasos; i++) {
                // The points are evenly spaced around the full turn. pasos must not be zero.
                double a = i * Math.PI * 2 / pasos;
                double s = Math.sin(a);
                // sin is negative above the centre, so a negative mitad keeps only the upper half
                // of the ellipse.
                if (mitad < 0 && s >= 0) continue; // solo la mitad trasera
                if (mitad > 0 && s < 0) continue;  // solo la mitad delantera
                // Brightness travels around the ring twice per turn. Squaring b below sharpens the
                // peaks.
                float b = (float) (0.5 + 0.5 * Math.sin(a * 2 - t * velocidad));
                int x = cx + (int) (Math.cos(a) * rx), y = cy + (int) (s * ry);
                DibujoGui.rect(g, x - 1, y, x + 2, y + 2,
                        DibujoGui.alfa(color, (int) (minA + (maxA - minA) * b * b)));
            }
        });
    }

    /** Panel de cristal: degradado translucido, marco cian y corchetes ambar en dos esquinas. */
    private static void cristal(GuiGraphics g, int x0, int y0, int x1, int y1) {
        DibujoGui.lote(g, () -> {
            // 4-px bands approximate the vertical gradient, which keeps the rect count low.
            for (int y = y0; y < y1; y += 4) // barrido vertical suave del fondo
                DibujoGui.rect(g, x0, y, x1, Math.min(y + 4, y1),
                        DibujoGui.mezcla(-435283420, -435811825, (float) (y - y0) / (y1 - y0)));
            // Marco: claro arriba, tenue abajo y a los lados.
            DibujoGui.rect(g, x0, y0, x1, y0 + 2, DibujoGui.alfa(CIAN, 150));
            DibujoGui.rect(g, x0, y1 - 2, x1, y1, DibujoGui.alfa(CIAN, 50));
            DibujoGui.rect(g, x0, y0, x0 + 2, y1, DibujoGui.alfa(CIAN, 70));
            DibujoGui.rect(g, x1 - 2, y0, x1, y1, DibujoGui.alfa(CIAN, 70));
            // L is the arm length and g2 the thickness of each bracket, in fine px. Only the
            // top-left and bottom-right corners get one.
            int c = -26054, L = 18, g2 = 4; // corchetes en las esquinas
            DibujoGui.rect(g, x0, y0, x0 + L, y0 + g2, c);
            DibujoGui.rect(g, x0, y0, x0 + g2, y0 + L, c);
            DibujoGui.rect(g, x1 - L, y1 - g2, x1, y1, c);
            DibujoGui.rect(g, x1 - g2, y1 - L, x1, y1, c);
        });
    }

    /** Tendido ortogonal por {@code puntos} con nodos en cada quiebro y
     *  {@code paquetes} luminosos con cola que lo recorren a {@code velocidad}. */
    private static void bus(GuiGraphics g, int[][] puntos, float t, float velocidad, int paquetes, int color) {
        float largo = 0f;
        // puntos needs at least two points. One point would leave tramo empty and fail at tramo[i]
        // further down.
        float[] tramo = new float[puntos.length - 1];
        for (int i = 0; i < tramo.length; i++) {
            // Segments are axis-aligned, so the sum of |dx| and |dy| is the exact length.
            tramo[i] = Math.abs(puntos[i + 1][0] - puntos[i][0]) + Math.abs(puntos[i + 1][1] - puntos[i][1]);
            largo += tramo[i];
        }
        final float total = largo;
        DibujoGui.lote(g, () -> {
            // El canal: borde tenue y centro mas marcado.
            for (int i = 0; i < tramo.length; i++) {
                int x0 = Math.min(puntos[i][0], puntos[i + 1][0]), x1 = Math.max(puntos[i][0], puntos[i + 1][0]);
                int y0 = Math.min(puntos[i][1], puntos[i + 1][1]), y1 = Math.max(puntos[i][1], puntos[i + 1][1]);
                DibujoGui.rect(g, x0 - 1, y0 - 1, x1 + 1, y1 + 1, DibujoGui.alfa(color, 40));
                DibujoGui.rect(g, x0, y0, x1, y1, DibujoGui.alfa(color, 105));
            }
            for (int[] p : puntos) // nodo en cada punto del tendido
                DibujoGui.rect(g, p[0] - 3, p[1] - 3, p[0] + 3, p[1] + 3, DibujoGui.alfa(color, 190));
            // Paquetes: cabeza clara y cola de 6 que se desvanece.
            for (int k = 0; k < paquetes; k++) {
                for (int cola = 0; cola < 6; cola++) {
                    // Double modulo keeps s in 0..total even when t*velocidad is negative. Each
                    // tail dot trails 7 px behind the previous one, and the packets are spread
                    // evenly along the line.
                    float s = ((t * velocidad + k * total / paquetes - cola * 7) % total + total) % total;
                    int i = 0; float s2 = s;
                    // Walks to the segment that holds s. The last segment takes any leftover from
                    // rounding.
                    while (i < tramo.length - 1 && s2 > tramo[i]) { s2 -= tramo[i]; i++; }
                    // A zero-length segment, where two points repeat, would divide by zero. It
                    // maps to its start.
                    float u = tramo[i] == 0f ? 0f : s2 / tramo[i];
                    int x = Math.round(puntos[i][0] + (puntos[i + 1][0] - puntos[i][0]) * u);
                    int y = Math.round(puntos[i][1] + (puntos[i + 1][1] - puntos[i][1]) * u);
                    // Packets are drawn lengthwise along the segment, so only the orientation
                    // matters.
                    boolean horizontal = puntos[i][1] == puntos[i + 1][1];
                    int c = cola == 0 ? BLANCO_CIAN : DibujoGui.alfa(color, 235 - cola * 38);
                    int w = cola == 0 ? 4 : 3; // cabeza mas larga que la cola
                    if (horizontal) DibujoGui.rect(g, x - w, y - 2, x + w, y + 2, c);
                    else DibujoGui.rect(g, x - 2, y - w, x + 2, y + w, c);
                }
            }
        });
    }

    /** Fondo del escenario: degradado, rejilla con ondas desde el emisor, rayo
     *  escalonado, el emisor con sus anillos traseros, orbitas y lluvia de bits. */
    private void fondoCamara(GuiGraphics g, float t, float act, float rafaga) {
        // Fine coordinates, so these are twice the logical constants.
        final int cx = f(CENTRO_X), yEmisor = f(EMISOR_Y);
        for (int y = f(84); y < f(244); y += 4)
            DibujoGui.rect(g, f(6), y, f(414), Math.min(y + 4, f(244)),
                    DibujoGui.mezcla(-16579062, -16114134, (float) Math.pow((float) (y - f(82)) / f(158), 1.8)));
        DibujoGui.brilloSuave(g, cx, f(150), 230, CIAN, Math.round(22 + 40 * act));
        DibujoGui.lote(g, () -> {
            // Rejilla de puntos iluminada por ondas que salen del emisor.
            for (int px = f(8); px < f(412); px += 14)
                for (int py = f(88); py < f(242); py += 14) {
                    // Distance is stretched vertically (weight 1.3 against 0.8), so the wave
                    // fronts look like flattened ellipses around the emitter.
                    float d = (float) Math.hypot((px - cx) * 0.8f, (py - yEmisor) * 1.3f);
                    float ola = Math.max(0f, (float) Math.sin(d * 0.045f - t * (2.2f + 3f * act)));
                    // The dot fades to its base level at about 520 fine px from the emitter.
                    int a = (int) (12 + 70 * ola * ola * Math.max(0f, 1f - d / 520f));
                    // The base alpha is 12, so only dots that a wave lifts above it are drawn.
                    // This skips most of the grid.
                    if (a > 13) DibujoGui.rect(g, px, py, px + 2, py + 2, DibujoGui.alfa(CIAN, a));
                }
            // Rayo del emisor hacia arriba, trapecio escalonado.
            int tope = f(CAM_Y0 + 4);
            for (int y = tope; y < yEmisor; y += 3) {
                // u runs from 0 at the emitter to 1 at the top. The beam widens from 0.62 to 1.12
                // times the base half-width as it rises.
                float u = (float) (yEmisor - y) / (yEmisor - tope); // 0 en el emisor, 1 en la cima
                int medio = (int) (f(54) * (0.62f + 0.5f * u));
                int a = (int) ((11 + 5 * Math.sin(t * 1.7 + y * 0.05)) * (1f - 0.45f * u) * (1f + 0.8f * act));
                DibujoGui.rect(g, cx - medio, y, cx + medio, y + 3, DibujoGui.alfa(CIAN, a));
                DibujoGui.rect(g, cx - medio * 3 / 4, y, cx + medio * 3 / 4, y + 3, DibujoGui.alfa(CIAN, a));
                DibujoGui.rect(g, cx - medio / 2, y, cx + medio / 2, y + 3, DibujoGui.alfa(BLANCO_CIAN, a / 2));
                DibujoGui.rect(g, cx - medio, y, cx - medio + 2, y + 3, DibujoGui.alfa(CIAN, a * 3));
                DibujoGui.rect(g, cx + medio - 2, y, cx + medio, y + 3, DibujoGui.alfa(CIAN, a * 3));
            }
            // Disco eliptico del emisor.
            float rx = f(66), ry = rx * 0.2f;
            for (int dy = (int) -ry; dy <= (int) ry; dy += 2) {
                // k is 1 at the centre line and 0 at the rim (1 - (dy/ry)²). The half-width
                // follows the ellipse, as rx times √k.
                float k = 1f - (dy / ry) * (dy / ry);
                int medio = (int) (rx * Math.sqrt(Math.max(0f, k)));
                DibujoGui.rect(g, cx - medio, yEmisor + dy, cx + medio, yEmisor + dy + 2,
                        DibujoGui.alfa(CIAN, (int) (22 + 20 * k + 26 * act)));
            }
            // Mitad trasera de los tres anillos; giran mas rapido con actividad.
            anillo(g, cx, yEmisor, rx, ry, t, 2.4f + 3.5f * act, CIAN, 40, 200, -1, 96);
            anillo(g, cx, yEmisor, rx * 0.78f, ry * 0.78f, -t, 1.8f + 2.5f * act, -26054, 30, 190, -1, 80);
            anillo(g, cx, yEmisor, rx * 1.12f, ry * 1.12f, t * 0.6f, 1.2f, CIAN, 10, 90, -1, 110);
            orbitas(g, cx, yEmisor, t, act, -1);
            // Lluvia de bits subiendo desde el emisor.
            int bits = 10 + Math.round(26 * act);
            for (int i = 0; i < bits; i++) {
                // Each bit has one of ten base speeds, (i*37)%10. Activity speeds them all up to
                // 3.4 times.
                float v = (0.09f + 0.16f * ((i * 37) % 10) / 10f) * (1f + 2.4f * act);
                float fase = (t * v + i * 0.173f) % 1f;
                // The golden-ratio fraction spreads the bits horizontally without clustering. They
                // fan out as they rise.
                int bx = cx + (int) ((((i * 0.6180339f) % 1f) - 0.5f) * f(84) * (0.6f + 0.6f * fase));
                int by = yEmisor - (int) (fase * (yEmisor - tope));
                int tam = 2 + i % 3, c = (i % 5 == 0) ? -26054 : BLANCO_CIAN;
                DibujoGui.rect(g, bx, by, bx + 2, by + 3 * tam, DibujoGui.alfa(c, (int) (200 * (1f - fase))));
                DibujoGui.rect(g, bx, by + 3 * tam, bx + 2, by + 5 * tam, DibujoGui.alfa(CIAN, (int) (60 * (1f - fase))));
            }
        });
    }

    /** Tres orbitas inclinadas con cometas de particulas; {@code mitad} como en {@link #anillo}. */
    private static void orbitas(GuiGraphics g, int cx, int yEmisor, float t, float act, int mitad) {
        for (int o = 0; o < 3; o++) {
            // The three orbits sit 34, 64 and 94 logical px above the emitter and narrow as they
            // climb.
            int cy = yEmisor - f(34 + o * 30);
            float rx = f(70 - o * 8), ry = rx * 0.17f;
            // Orbits alternate direction. The tail angle offset follows the sign, so tails always
            // trail their head.
            float vel = (0.7f + 0.35f * o) * (o % 2 == 0 ? 1f : -1f) * (1f + 1.6f * act);
            for (int k = 0; k < 3; k++)
                for (int cola = 0; cola < 6; cola++) {
                    double a = t * vel + k * Math.PI * 2 / 3 + o * 1.3 - cola * 0.07 * Math.signum(vel);
                    double s = Math.sin(a);
                    if (mitad < 0 && s >= 0) continue;
                    if (mitad > 0 && s < 0) continue;
                    int x = cx + (int) (Math.cos(a) * rx), y = cy + (int) (s * ry);
                    int tam = cola == 0 ? 5 : 3; // cabeza mayor que la cola
                    DibujoGui.rect(g, x - tam / 2, y - tam / 2, x + tam, y + tam,
                            cola == 0 ? BLANCO_CIAN : DibujoGui.alfa(o == 1 ? -26054 : CIAN, 200 - cola * 32));
                }
        }
    }

    /** Capa delantera del escenario, sobre el plano: mitad delantera de anillos y
     *  orbitas, aro de progreso, estallido al terminar y banda de entrada. */
    private void frenteCamara(GuiGraphics g, float t, float act, float avance, int estado, float rafaga, float revelado) {
        final int cx = f(CENTRO_X), yEmisor = f(EMISOR_Y);
        float rx = f(66), ry = rx * 0.2f;
        DibujoGui.lote(g, () -> {
            anillo(g, cx, yEmisor, rx, ry, t, 2.4f + 3.5f * act, CIAN, 40, 220, 1, 96);
            anillo(g, cx, yEmisor, rx * 0.78f, ry * 0.78f, -t, 1.8f + 2.5f * act, -26054, 30, 210, 1, 80);
            anillo(g, cx, yEmisor, rx * 1.12f, ry * 1.12f, t * 0.6f, 1.2f, CIAN, 10, 100, 1, 110);
            orbitas(g, cx, yEmisor, t, act, 1);
            // Aro de progreso alrededor del emisor.
            float rp = rx * 1.3f, rpy = rp * 0.2f;
            {
                int segmentos = 72;
                // Se encienden segun el avance empezando por delante; listo = aro completo.
                // El ultimo encendido brilla mientras se fabrica.
                int encendidos = estado == 2 ? segmentos : Math.round(avance * segmentos);
                for (int i = 0; i < segmentos; i++) {
                    // Starting at π/2 puts segment 0 at the bottom front of the ellipse.
                    double a = Math.PI / 2 + i * Math.PI * 2 / segmentos;
                    int x = cx + (int) (Math.cos(a) * rp), y = yEmisor + (int) (Math.sin(a) * rpy);
                    boolean on = i < encendidos;
                    // The bright head appears only while fabricating (state 1). With encendidos at
                    // 0 no segment matches, because the index would be -1.
                    int c = on ? (i == encendidos - 1 && estado == 1 ? BLANCO_CIAN : DibujoGui.alfa(CIAN, 235))
                            : DibujoGui.alfa(CIAN, 36);
                    DibujoGui.rect(g, x - 2, y - 1, x + 3, y + 3, c);
                }
            }
            // Al quedar listo: ondas expansivas y destello del rayo.
            if (rafaga >= 0f && rafaga < 1.8f) {
                for (int k = 0; k < 3; k++) { // tres ondas escalonadas
                    // The three waves start 0.16 s apart and grow 240 fine px per second.
                    float r = (rafaga - k * 0.16f) * f(120);
                    if (r <= 0f) continue;
                    // Alpha falls linearly to 0 over 1.8 s. Later waves start weaker.
                    int a = (int) (230 * Math.max(0f, 1f - rafaga / 1.8f) * (1f - k * 0.25f));
                    anillo(g, cx, yEmisor, r, r * 0.2f, 0f, 0f, k == 1 ? -26054 : BLANCO_CIAN, a, a, 0, 120);
                }
                // The beam flash fades faster, over 0.9 s.
                int a = (int) (110 * Math.max(0f, 1f - rafaga / 0.9f));
                if (a > 0) DibujoGui.rect(g, cx - f(18), f(CAM_Y0), cx + f(18), yEmisor, DibujoGui.alfa(BLANCO_CIAN, a));
            }
            // Entrada del plano: una banda clara sube segun revelado, con estela debajo.
            if (revelado < 1f) {
                // The band rises 124 logical px, from near the bottom of the stage, as revelado
                // goes from 0 to 1.
                int y = f(CAM_Y1 - 6) - Math.round(revelado * f(124));
                DibujoGui.rect(g, f(CAM_X0 + 10), y, f(CAM_X1 - 10), y + 3, DibujoGui.alfa(BLANCO_CIAN, 235));
                for (int k = 1; k < 10; k++) // la estela bajo la banda
                    DibujoGui.rect(g, f(CAM_X0 + 10), y + k * 3, f(CAM_X1 - 10), y + k * 3 + 3,
                            DibujoGui.alfa(CIAN, (int) (110 * (1f - k / 10f))));
            }
        });
    }

    /** Medicion opcional del tiempo de dibujo del fondo. */
    public static boolean MEDIR = false;
    public static long nanosDibujo, fotogramasDibujo;
    /** Tiempo acumulado por seccion del fondo cuando {@link #MEDIR} esta activo. */
    public static final long[] nanosSeccion = new long[8];
    // Bit 1: miniaturas de la cinta en modo lejano. Bit 2: solo las cercanas al foco.
    public static final int VARIANTE_POR_DEFECTO = 1;
    public static int VARIANTE = 1;
    private long marcaSeccion;
    /**
     * Adds the time since the previous mark to slot i and moves the mark on. Each slot therefore
     * measures the code that ran just before it.
     */
    private void seccion(int i) {
        long t = System.nanoTime();
        nanosSeccion[i] += t - marcaSeccion;
        marcaSeccion = t;
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        // With measurement off, there is no nanoTime overhead at all.
        if (!MEDIR) { dibujarFondoInterno(g, partialTick, mx, my); return; }
        long t = System.nanoTime();
        marcaSeccion = t;
        dibujarFondoInterno(g, partialTick, mx, my);
        nanosDibujo += System.nanoTime() - t;
        fotogramasDibujo++;
    }

    private void dibujarFondoInterno(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);

        // A snapshot so the loops below index a fixed array even if the view is rebuilt.
        Plano[] todos = vista.toArray(new Plano[0]); // el orden filtrado es el de la cinta
        Plano elegido = menu.plano();
        // If the plan is outside the view, the carousel centres on 0.
        int n = todos.length, indice = Math.max(0, vista.indexOf(elegido));
        int tier = menu.tier(), estado = menu.estado(), motivo = menu.motivo();
        long ahoraMs = RELOJ_MS.getAsLong();
        // Wrapping every hour keeps the float precise. A 3,599 s value still resolves
        // milliseconds.
        float reloj = (ahoraMs % 3_600_000L) / 1000f;

        if (posicionCinta < 0) posicionCinta = indice;
        // Eases 16% of the remaining gap each frame. From 0 to 4 the first step moves 0.64.
        posicionCinta += (indice - posicionCinta) * 0.16f;
        // Snaps once within 0.003, so the position ends exactly on the index.
        if (Math.abs(indice - posicionCinta) < 0.003f) posicionCinta = indice;
        if (elegido.ordinal() != planoVisto) { planoVisto = elegido.ordinal(); cambioMs = ahoraMs; }
        // Al pasar a listo arranca el estallido.
        if (estado == 2 && estadoVisto != 2) inicioListoMs = ahoraMs;
        estadoVisto = estado;
        // The target is 1 while fabricating, 0.5 when ready and 0 otherwise, approached 6% per
        // frame.
        actividad += ((estado == 1 ? 1f : estado == 2 ? 0.5f : 0f) - actividad) * 0.06f;
        float act = actividad;
        float avance = menu.avance();
        float rafaga = estado == 2 ? (ahoraMs - inicioListoMs) / 1000f : -1f;
        // dt is 0 on the first frame and when the clock wraps. It is capped at 0.1 s so a stall
        // does not jump the phases.
        float dt = ultimoReloj < 0 || reloj < ultimoReloj ? 0f : Math.min(0.1f, reloj - ultimoReloj);
        ultimoReloj = reloj;

        faseGiro += dt * (20f + 30f * actividad);
        fasePulso += dt * (2f + 4f * actividad);
        faseOnda += dt * (3f + 6f * actividad);
        // Phases advance with dt instead of the clock, so a change in speed does not jump them.
        // The focused plan spins faster.
        for (int i = 0; i < giroCinta.length; i++) giroCinta[i] += dt * (i == indice ? 34f : 16f);
        // Con la orden dada o fabricando, el boton cede su sitio al de cancelar.
        boolean enMarcha = menu.ordenado() || estado == 1;
        // Widgets exist only after init(). Before that, fabricar is null.
        if (fabricar != null) {
            fabricar.visible = !enMarcha;
            // The build button is usable only when idle (state 0) with reason 0.
            fabricar.active = !enMarcha && estado == 0 && motivo == 0;
            cancelar.visible = enMarcha;
        }
        float desdeCambio = (ahoraMs - cambioMs) / 1000f;

        // Entrada del plano tras cambiarlo: de 0 a 1 en 0.75 s con frenado cubico.
        float revelado = 1f - (float) Math.pow(1f - Math.min(1f, desdeCambio / 0.75f), 3);

        bajoElRaton = miniaturaEn(mx, my);

        // Slots 0 to 11 hold materials and slot 12 the assembler.
        ItemStack ensamblador = menu.getSlot(12).getItem();
        List<ItemStack> coste = costeOrdenado(elegido, tier);
        int completas = (int) coste.stream().filter(c -> menu.tengo(c) >= c.getCount()).count();
        // The list can shrink between frames, so the offset is clamped again here as well as when
        // scrolling.
        desplazaCoste = Math.max(0, Math.min(desplazaCoste, Math.max(0, coste.size() - FILAS_COSTE)));
        int[] limites = VistaPlano.limites(elegido);

        ChasisFino.enFino(g, () -> {

        // Fine coordinates: 840 by 816 is the 420 by 408 screen doubled.
        ChasisFino.marco(g, 0, 0, 840, 816);
        ChasisFino.hueco(g, 5, 5, 835, 600);
        ChasisFino.franjaDeAviso(g, 4, 600, 836, 614);
        ChasisFino.chapa(g, 5, 614, 835, 811);

        // The trailing cursor blinks on a 500 ms period from the game clock, not from RELOJ_MS.
        TextoFino.dibujar(g, font, title.getString().toUpperCase()
                + (Util.getMillis() / 500 % 2 == 0 ? " _" : ""), f(10), f(6), DibujoGui.alfa(CIAN, 220), 1.35f);

        // --- banda de la cinta de planos ---
        DibujoGui.lote(g, () -> {
            for (int y = f(CINTA_Y0); y < f(CINTA_Y1); y += 4)
                DibujoGui.rect(g, f(6), y, f(414), Math.min(y + 4, f(CINTA_Y1)),
                        DibujoGui.mezcla(-16447476, -16115678, (float) (y - f(CINTA_Y0)) / f(CINTA_Y1 - CINTA_Y0)));
            DibujoGui.rect(g, f(6), f(CINTA_Y1), f(414), f(CINTA_Y1) + 2, DibujoGui.alfa(CIAN, 90));
        });

        // --- fondo del escenario 3D ---
        fondoCamara(g, reloj, act, rafaga);

        if (MEDIR) seccion(4);

        // --- peanas bajo cada miniatura de la cinta ---
        recortar(g, f(6), f(CINTA_Y0 - 3), f(414), f(CAM_Y0));
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < n; i++) {
                float[] m = miniatura(i, posicionCinta);
                if (m == null) continue;
                int ex = f(Math.round(m[0])), ey = f(CINTA_BASE) + 2;
                // cerca is 1 at the focus and 0 from one step away. It brightens the pedestal
                // disc.
                float rx = f(Math.round(m[1])) * 0.46f, ry = rx * 0.2f, cerca = Math.max(0f, 1f - Math.abs(m[3]));
                for (int dy = (int) -ry; dy <= (int) ry; dy += 2) {
                    float k = 1f - (dy / ry) * (dy / ry);
                    int medio = (int) (rx * Math.sqrt(Math.max(0f, k)));
                    DibujoGui.rect(g, ex - medio, ey + dy, ex + medio, ey + dy + 2,
                            DibujoGui.alfa(i == bajoElRaton ? BLANCO_CIAN : CIAN, (int) (24 + 40 * k * (0.5f + 0.5f * cerca))));
                }
                anillo(g, ex, ey, rx, ry, reloj + i, 2.5f, i == indice ? -26054 : CIAN,
                        40, i == indice ? 240 : 150, 0, 40);
            }
        });
        g.disableScissor();

        filtros(g, mx, my);

        if (MEDIR) seccion(5);

        // --- ranuras: inventario, materiales y ensamblador ---
        ChasisFino.ranurasInventario(g, 129, 326);
        TextoFino.dibujar(g, font, Component.translatable("container.inventory").getString(), f(129) + 2, f(316),
                -3617325, 1.3f);
        for (int i = 0; i < 12; i++) ChasisFino.ranura(g, 14 + i % 6 * 20, 252 + i / 6 * 20);
        ChasisFino.ranura(g, 202, 266);
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.cargador_estructuras.materiales").getString(),
                f(14), f(241), -7695973, 1.3f);
        TextoFino.centrado(g, font, Component.translatable("gui.celestech.cargador_estructuras.ensamblador").getString(),
                f(210), f(286), -7695973, 1.2f);

        // Buses de cada ranura ocupada al ensamblador y del ensamblador al emisor.
        boolean trabajando = estado == 1;
        int ay = f(274), ax = f(210);
        for (int i = 0; i < 12; i++) {
            if (menu.getSlot(i).getItem().isEmpty()) continue;
            // The centre of material slot i: two rows of six, 20 px apart, plus 8 for the middle
            // of an 18-px slot.
            int sx = f(14 + i % 6 * 20 + 8), sy = f(252 + i / 6 * 20 + 8);
            // Every line passes through x 150 and then into the assembler at y 274. Packets run
            // only while fabricating.
            bus(g, new int[][] {{sx, sy}, {f(150), sy}, {f(150), ay}, {f(202), ay}}, reloj + i * 0.31f,
                    150f + 120f * act, trabajando ? 2 : 0, CIAN);
        }
        bus(g, new int[][] {{ax, f(266)}, {ax, yEmisorFino() + 10}}, reloj, 180f + 220f * act,
                trabajando ? 4 : 0, -26054);
        if (!ensamblador.isEmpty()) {
            int ex = f(202), ey = f(266);
            DibujoGui.esquinasCaja(g, ex - 5, ey - 5, ex + 37, ey + 37, 9,
                    DibujoGui.alfa(CIAN, (int) (140 + 100 * (0.5 + 0.5 * Math.sin(fasePulso)))));
        }

        // --- estado, progreso y energia junto al boton ---
        int px = f(262), anchoDer = f(150);
        String texto = estado == 1
                ? Component.translatable("gui.celestech.cargador_estructuras.fabricando",
                        Math.round(avance * 100f)).getString()
                : estado == 2 ? Component.translatable("gui.celestech.cargador_estructuras.listo").getString()
                : Component.translatable("gui.celestech.cargador_estructuras.motivo." + motivo).getString();
        int colorEstado = estado == 2 ? DibujoGui.alfa(BLANCO_CIAN, (int) (200 + 55 * Math.sin(reloj * 7f)))
                : estado == 1 ? CIAN : motivo == 0 ? -7347288 : -11654;
        TextoFino.ajustado(g, font, texto, px, f(245), anchoDer, colorEstado, 1.4f);
        InstrumentosFinos.barraSegmentada(g, px, f(257), px + anchoDer, f(263), 30,
                estado == 1 ? avance : estado == 2 ? 1f : 0f, -14698272, -3606785);
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.radar.energia").getString(), px, f(283),
                -7695973, 1.2f);
        TextoFino.derecha(g, font, Component.translatable("gui.celestech.colapsador.consumo",
                CosteEstructura.energiaPorTick(tier)).getString(), px + anchoDer, f(283), -7695973, 1.15f);
        InstrumentosFinos.barraSegmentada(g, px, f(291), px + anchoDer, f(297), 30,
                menu.energia(), -11716, -3936);

        if (MEDIR) seccion(6);

        // --- panel izquierdo: datos del plano ---
        cristal(g, f(IZQ_X0), f(PANEL_Y0), f(IZQ_X1), f(PANEL_Y1));
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.cargador_estructuras.planos").getString(),
                f(IZQ_X0) + 14, f(PANEL_Y0) + 10, DibujoGui.alfa(CIAN, 200), 1.2f);
        List<FormattedText> nombre = font.getSplitter().splitLines(
                descifrado(elegido.nombre().getString(), desdeCambio, reloj),
                (int) ((f(IZQ_X1 - IZQ_X0) - 24) / 1.38f), Style.EMPTY);
        for (int k = 0; k < Math.min(3, nombre.size()); k++)
            TextoFino.dibujar(g, font, nombre.get(k).getString(), f(IZQ_X0) + 12, f(PANEL_Y0) + 30 + k * 16, -1, 1.38f);
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.cargador_estructuras.paredes",
                elegido.paredes(), ROMANOS[elegido.tierMinimo()]).getString(),
                f(IZQ_X0) + 12, f(PANEL_Y0) + 84, f(IZQ_X1 - IZQ_X0) - 22, -7695973, 1.15f);
        // limites holds inclusive min x,y,z followed by max x,y,z, hence the +1 on each side.
        TextoFino.dibujar(g, font, (limites[3] - limites[0] + 1) + "\u00d7" + (limites[4] - limites[1] + 1)
                + "\u00d7" + (limites[5] - limites[2] + 1), f(IZQ_X0) + 12, f(PANEL_Y0) + 98,
                DibujoGui.alfa(CIAN, 230), 1.45f);
        // The tier is clamped to 1..5 so it always indexes a numeral.
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.cargador_estructuras.tier").getString()
                + "  " + ROMANOS[Math.max(1, Math.min(5, tier))], f(IZQ_X0) + 12, f(PANEL_Y0) + 124,
                DibujoGui.alfa(CIAN, 230), 1.45f);
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.cargador_estructuras.mejora").getString(),
                f(IZQ_X0) + 12, f(PANEL_Y0) + 144, f(IZQ_X1 - IZQ_X0) - 22, -7695973, 1.15f);

        // Osciloscopio de consumo: la amplitud crece con la actividad.
        int ox0 = f(16), ox1 = f(106), oy0 = f(192), oy1 = f(234), om = (oy0 + oy1) / 2;
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.colapsador.consumo",
                CosteEstructura.energiaPorTick(tier)).getString(), ox0, oy0 - 18, ox1 - ox0,
                DibujoGui.alfa(-26054, 230), 1.15f);
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, ox0, oy0, ox1, oy1, -872217078);
            for (int k = 1; k < 4; k++)
                DibujoGui.rect(g, ox0, oy0 + (oy1 - oy0) * k / 4, ox1, oy0 + (oy1 - oy0) * k / 4 + 1,
                        DibujoGui.alfa(CIAN, 28));
            for (int k = 1; k < 10; k++)
                DibujoGui.rect(g, ox0 + (ox1 - ox0) * k / 10, oy0, ox0 + (ox1 - ox0) * k / 10 + 1, oy1,
                        DibujoGui.alfa(CIAN, 20));
            // The amplitude goes from 10% of the box height when idle to 44% at full activity.
            float amp = (oy1 - oy0) * (0.1f + 0.34f * act);
            int antes = om;
            for (int x = ox0; x < ox1; x += 2) {
                float u = (x - ox0) * 0.07f;
                float v = (float) (Math.sin(u + faseOnda) * Math.sin(u * 0.37f - reloj * 1.3f)
                        + 0.35f * act * Math.sin(u * 3.1f + reloj * 11f));
                int y = om + (int) (v * amp);
                // Each column spans from the previous sample to this one, so steep parts of the
                // trace stay continuous.
                int a = Math.min(y, antes), b = Math.max(y, antes) + 2;
                DibujoGui.rect(g, x, a, x + 2, b, DibujoGui.alfa(act > 0.3f ? BLANCO_CIAN : CIAN, 230));
                DibujoGui.rect(g, x, b, x + 2, Math.min(oy1, b + 8), DibujoGui.alfa(CIAN, 22));
                antes = y;
            }
            DibujoGui.rect(g, ox0, oy0, ox1, oy0 + 1, DibujoGui.alfa(CIAN, 110));
            DibujoGui.rect(g, ox0, oy1 - 1, ox1, oy1, DibujoGui.alfa(CIAN, 110));
        });

        // --- panel derecho: coste ---
        cristal(g, f(DER_X0), f(PANEL_Y0), f(DER_X1), f(PANEL_Y1));
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.cargador_estructuras.coste").getString(),
                f(DER_X0) + 14, f(PANEL_Y0) + 10, -11616, 1.2f);
        // Completed rows over the total, plus how many rows do not fit in the panel.
        String resumen = completas + "/" + coste.size()
                + (coste.size() > FILAS_COSTE ? "  +" + (coste.size() - FILAS_COSTE) : "");
        TextoFino.derecha(g, font, resumen, f(DER_X1) - 12, f(PANEL_Y0) + 10,
                completas >= coste.size() ? -7347288 : -11616, 1.15f);
        for (int i = 0; i < FILAS_COSTE && i + desplazaCoste < coste.size(); i++) {
            ItemStack c = coste.get(i + desplazaCoste);
            int tengo = menu.tengo(c);
            int y = f(108 + i * 26);
            // The ratio is capped at 1, so a surplus never overfills the bar.
            float objetivo = Math.min(1f, (float) tengo / c.getCount());
            // cartucho is indexed by visible row, not by item, so after scrolling a row's bar
            // eases towards the new item's value. It has 6 slots, one more than FILAS_COSTE.
            cartucho[i] += (objetivo - cartucho[i]) * 0.12f;
            boolean ok = tengo >= c.getCount();
            int x = f(330);
            TextoFino.ajustado(g, font, c.getHoverName().getString(), x, y + 1, f(76), -3617325, 1.1f);
            TextoFino.dibujar(g, font, tengo + " / " + c.getCount(), x, y + 14, ok ? -7347288 : -38310, 1.25f);
            int bx0 = x + f(46), bx1 = f(406);
            DibujoGui.rect(g, bx0, y + 20, bx1, y + 28, -16579062);
            int lleno = (int) ((bx1 - bx0) * cartucho[i]);
            if (lleno > 0) {
                DibujoGui.rect(g, bx0, y + 20, bx0 + lleno, y + 28, DibujoGui.alfa(ok ? -7347288 : -26054, 190));
                DibujoGui.rect(g, bx0, y + 20, bx0 + lleno, y + 22, DibujoGui.alfa(BLANCO_CIAN, 120));
            }
            for (int k = 1; k < 8; k++)
                DibujoGui.rect(g, bx0 + (bx1 - bx0) * k / 8, y + 20, bx0 + (bx1 - bx0) * k / 8 + 1, y + 28,
                        -1442642422);
        }

        ChasisFino.tornillos(g, 0, 0, 840, 816, 14);
        });

        if (MEDIR) seccion(0);

        // --- planos en miniatura de la cinta, a escala normal ---
        recortar(g, 6, CINTA_Y0 - 3, 414, CINTA_Y1);
        for (int i = 0; i < n; i++) {
            float[] m = miniatura(i, posicionCinta);
            if (m == null) continue;
            // Variant bit 2 skips thumbnails more than 2.5 places from the focus.
            if ((VARIANTE & 2) != 0 && Math.abs(i - posicionCinta) > 2.5f) continue;
            float escalaHover = i == bajoElRaton ? 1.1f : 1f;
            int x0 = Math.round(m[0] - m[1] / 2f * escalaHover), x1 = Math.round(m[0] + m[1] / 2f * escalaHover);
            int y1 = CINTA_BASE, y0 = Math.round(y1 - m[2] * escalaHover);
            // MallasMaquina.lejos is global. Bit 1 sets it only for this draw, and it is restored
            // afterwards.
            boolean lejosAntes = MallasMaquina.lejos;
            if ((VARIANTE & 1) != 0) MallasMaquina.lejos = true;
            maquina3D(g, todos[i], x0, y0, x1, y1, giroCinta[i] + i * 47, 1f, tier, -1f, partialTick, 1f);
            MallasMaquina.lejos = lejosAntes;
        }
        g.disableScissor();

        if (MEDIR) seccion(1);
        // El plano elegido en el escenario; fabricando o listo se ve montandose.
        float dur = VistaPlano.duracionMontaje(elegido);
        // While fabricating, the assembly time follows progress up to duration - 0.6. Once ready,
        // it keeps running for up to 5 s more. -1 means fully assembled.
        float montaje = estado == 1 ? avance * (dur - 0.6f)
                : estado == 2 ? (dur - 0.6f) + Math.min(5f, (ahoraMs - inicioListoMs) / 1000f) : -1f;
        maquina3D(g, elegido, CAM_X0, PANEL_Y0, CAM_X1, CAM_Y1, faseGiro, 1.12f, tier, montaje, partialTick,
                estado == 0 ? revelado : 1f);

        if (MEDIR) seccion(2);
        // De nuevo en fino: velos sobre la cinta, nombre del plano y capa delantera del escenario.
        ChasisFino.enFino(g, () -> {

            recortar(g, f(6), f(CINTA_Y0 - 3), f(414), f(CINTA_Y1));
            DibujoGui.lote(g, () -> {
                // Oscurece las miniaturas segun se alejan del foco.
                for (int i = 0; i < n; i++) {
                    float[] m = miniatura(i, posicionCinta);
                    // Thumbnails within a quarter step of the focus are not darkened.
                    if (m == null || Math.abs(m[3]) < 0.25f) continue;
                    // Darkening grows with distance: 130 at one step, capped at 190.
                    int a = (int) Math.min(190, 70 + 60 * Math.abs(m[3]));
                    DibujoGui.rect(g, f(Math.round(m[0] - m[1] / 2)), f(Math.round(CINTA_BASE - m[2])),
                            f(Math.round(m[0] + m[1] / 2)), f(CINTA_BASE), DibujoGui.alfa(FONDO, a));
                }
                // Desvanecido en los extremos de la cinta.
                for (int k = 0; k < 40; k++) {
                    // 40 strips of 3 fine px on each side, from opaque at the edge to clear.
                    int a = (int) (255 * Math.pow(1f - k / 40f, 1.4));
                    DibujoGui.rect(g, f(6) + k * 3, f(CINTA_Y0), f(6) + k * 3 + 3, f(CINTA_Y1),
                            DibujoGui.alfa(FONDO, a));
                    DibujoGui.rect(g, f(414) - k * 3 - 3, f(CINTA_Y0), f(414) - k * 3, f(CINTA_Y1),
                            DibujoGui.alfa(FONDO, a));
                }
            });
            g.disableScissor();

            // Nombre, tier y funcion del plano en foco, y su posicion en la cinta.
            nombreDibujado = descifrado(elegido.nombre().getString(), desdeCambio, reloj);
            TextoFino.centrado(g, font, nombreDibujado, f(210), f(CINTA_Y1) - 14, 0xFFFFFFFF, 1.30f);
            TextoFino.dibujar(g, font, ROMANOS[Math.max(1, Math.min(5, CatalogoPlanos.tier(elegido)))]
                    + " - " + CategoriaPlano.de(elegido).nombre().getString().toUpperCase(), f(12), f(CINTA_Y1) - 14,
                    DibujoGui.alfa(CIAN, 210), 1.15f);
            // vista.indexOf gives -1 when the plan is filtered out, which would print as 0.
            TextoFino.derecha(g, font, (vista.indexOf(elegido) + 1) + " / " + n, f(408), f(CINTA_Y1) - 14,
                    -7695973, 1.15f);

            // Drawn after the 3D model so the front halves cover it.
            frenteCamara(g, reloj, act, avance, estado, rafaga, estado == 0 ? revelado : 1f);
        });

        // Iconos de las filas de coste visibles, fuera de la escala fina.
        for (int i = 0; i < FILAS_COSTE && i + desplazaCoste < coste.size(); i++)
            g.renderItem(coste.get(i + desplazaCoste), 311, 107 + i * 26);

        if (MEDIR) seccion(3);
    }

    // --- filtros de la cinta: chip por tier y boton de funcion ---

    private void filtros(GuiGraphics g, int mx, int my) {
        // The mouse position is compared with the logical filter constants.
        double px = mx, py = my;
        for (int t = 1; t <= 5; t++) {
            int x0 = CHIP_X0 + (t - 1) * CHIP_PASO, x1 = x0 + CHIP_ANCHO;
            boolean activo = filtroTier == t, hay = cuantasDeTier(t) > 0;
            boolean encima = hay && px >= x0 && px <= x1 && py >= FILTRO_Y0 && py <= FILTRO_Y1;
            DibujoGui.rect(g, f(x0), f(FILTRO_Y0), f(x1), f(FILTRO_Y1),
                    activo ? DibujoGui.alfa(-26054, 230) : encima ? DibujoGui.alfa(CIAN, 90) : -872217078);
            DibujoGui.rect(g, f(x0), f(FILTRO_Y0), f(x1), f(FILTRO_Y0) + 2,
                    DibujoGui.alfa(hay ? CIAN : -7695973, activo ? 255 : 110));
            DibujoGui.rect(g, f(x0), f(FILTRO_Y1) - 2, f(x1), f(FILTRO_Y1),
                    DibujoGui.alfa(hay ? CIAN : -7695973, activo ? 255 : 60));
            TextoFino.centrado(g, font, ROMANOS[t], f(x0) + f(CHIP_ANCHO) / 2, f(FILTRO_Y0) + 3,
                    activo ? -16447476 : hay ? BLANCO_CIAN : DibujoGui.alfa(-7695973, 120), 1.30f);
        }
        boolean encima = px >= FUNCION_X0 && px <= FUNCION_X1 && py >= FILTRO_Y0 && py <= FILTRO_Y1;
        DibujoGui.rect(g, f(FUNCION_X0), f(FILTRO_Y0), f(FUNCION_X1), f(FILTRO_Y1),
                filtroFuncion != null ? DibujoGui.alfa(-26054, encima ? 230 : 190)
                        : encima ? DibujoGui.alfa(CIAN, 90) : -872217078);
        DibujoGui.rect(g, f(FUNCION_X0), f(FILTRO_Y0), f(FUNCION_X1), f(FILTRO_Y0) + 2, DibujoGui.alfa(CIAN, 200));
        DibujoGui.rect(g, f(FUNCION_X0), f(FILTRO_Y1) - 2, f(FUNCION_X1), f(FILTRO_Y1), DibujoGui.alfa(CIAN, 70));
        String texto = Component.translatable("gui.celestech.cargador_estructuras.filtro_funcion").getString() + ": "
                + (filtroFuncion == null ? Component.translatable("gui.celestech.cargador_estructuras.filtro_todas").getString()
                        : filtroFuncion.nombre().getString());
        TextoFino.ajustado(g, font, texto.toUpperCase(), f(FUNCION_X0) + 8, f(FILTRO_Y0) + 3,
                f(FUNCION_X1 - FUNCION_X0) - 16, filtroFuncion != null ? -16447476 : BLANCO_CIAN, 1.20f);
    }

    private static int yEmisorFino() { return f(EMISOR_Y); }

    /** Un plano entero en la caja (x0,y0..x1,y1). {@code montaje} &lt; 0 lo muestra
     *  ya montado; si no, es el tiempo de montaje transcurrido. */
    private void maquina3D(GuiGraphics g, Plano p, int x0, int y0, int x1, int y1, float giro,
                           float zoom, int tier, float montaje, float partialTick, float revelado) {
        // Without an assembly time, one second past the full duration shows the plan finished.
        float hecha = montaje >= 0f ? montaje : VistaPlano.duracionMontaje(p) + 1f;
        VistaPlano.dibujar(g, p, x0, y0, x1, y1,
                new VistaPlano.Estado(giro, 22f, zoom, -1, 0f, hecha, tier), partialTick, revelado);
    }

}
