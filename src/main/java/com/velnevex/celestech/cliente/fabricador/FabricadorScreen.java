/*
 * Draws and drives the client screen of the fabricator machine as a small desktop whose production
 * app shows one of two layouts: a recipe catalogue with a detail card while idle, or a camera feed
 * with a step list while a job runs, plus a tray panel in both. Drawing happens in a "fine" space
 * twice the GUI size, and Vista records move and scale each sub-window from its own source
 * coordinates into desktop coordinates. Tooltip zones are recorded while drawing and hit-tested
 * afterwards by renderTooltip and zonaBajo, so dibujarFondo must run in a frame before the tooltip
 * pass, because it clears and rebuilds the zone list and the base matrix that the camera effects
 * reuse. Clicks reach the desktop first, which routes production-app clicks to clicProduccion, and
 * button presses go to the machine as numbered actions through accion. enMonitor builds the same
 * screen without a window so it can be drawn into a monitor with the pointer parked far
 * off-screen.
 */
package com.velnevex.celestech.cliente.fabricador;

import com.velnevex.celestech.cliente.comun.BotonFino;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.mejoras.MejorasScreen;
import com.velnevex.celestech.cliente.mejoras.PestanasMaquina;
import com.velnevex.celestech.cliente.mejoras.TierScreen;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.VentanaOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppAutomatizacion;
import com.velnevex.celestech.cliente.os.apps.AppEnlaceExterno;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.os.apps.PlacaEstadoOs;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.fabricador.FabricadorMenu;
import com.velnevex.celestech.fabricador.PasoFabricador;
import com.velnevex.celestech.fabricador.RecetaFabricador;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.mojang.blaze3d.systems.RenderSystem;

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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Keeps per-frame drawing state (current vista, base matrix, tooltip zones, catalogue scroll and
 * filter) in fields, so drawing and input handling must run on the same thread and in frame order.
 */
public class FabricadorScreen extends PantallaFina<FabricadorMenu> implements PantallaEnMonitor {

    /**
     * GUI size handed to the superclass and reported as the monitor width; fine coordinates run up
     * to twice these values.
     */
    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    // El lienzo del OS, en coordenadas finas.
    private static final int SX0 = 10;
    private static final int SY0 = 10;
    private static final int SX1 = 590;
    private static final int SY1 = 310;

    // ── Catálogo ──
    private static final int CY0 = 38; // pestañas de tier
    /**
     * Left and right edges of the recipe grid; GX1 also anchors the right-aligned materials label
     * and the scrollbar.
     */
    private static final int GX0 = 18;
    private static final int GX1 = 380;
    /**
     * Cells repeat every CELDA + HUECO = 44 source pixels, so column 3 starts at 18 + 3 * 44 =
     * 150.
     */
    private static final int CELDA = 40;
    private static final int HUECO = 4;
    /**
     * Eight columns and five visible rows give 40 cells on screen at once.
     */
    private static final int COLS = 8;

    // Columna de la ficha.
    private static final int FX0 = 402;
    private static final int FX1 = 582;

    private static final int FILAS_VISIBLES = 5; // el resto se desplaza con la rueda del ratón
    private static final int GRID_Y = 64;

    /**
     * Inner rectangle of the camera frame in camera source coordinates; CAM_Y0 also sets the top
     * of the side panel.
     */
    private static final int CX0 = 16;
    private static final int CY1 = 262;
    private static final int CX1 = 380;
    private static final int CAM_Y0 = 40;

    /**
     * Horizontal span of the step panel drawn in the sequence window's source coordinates.
     */
    private static final int LX0 = 388;
    private static final int LX1 = 584;

    // ── Colores ──
    private static final int NEGRO = -16381941;
    private static final int PANEL = -15920874;
    private static final int LINEA = -14735824;
    private static final int CIAN = -9448449;
    private static final int VERDE_OS = -8589136;
    private static final int AZUL_MESA = -10704666;

    // ── Las ventanas del OS, en coordenadas finas ──
    private static final int VY0 = 46;
    private static final int VY1 = 266;
    private static final int CAT_X0 = 24;
    private static final int CAT_X1 = 296;
    private static final int PIEZA_X0 = 300;
    private static final int PIEZA_X1 = 438;
    private static final int MESA_X0 = 442;
    private static final int MESA_X1 = 576;
    private static final int CAM_X0 = 24;
    private static final int CAM_X1 = 288;
    private static final int SEC_X0 = 292;
    private static final int SEC_X1 = 438;

    /**
     * Vertical band of the on/off switch in the tray window; clicProduccion tests the same band at
     * x 572 so drawing and clicking line up.
     */
    private static final int AUTO_Y0 = 184;
    private static final int AUTO_Y1 = 204;

    private static final int CONTENIDO_Y = 60;

    /** Traslada y escala un contenido dibujado en coordenadas de origen (sx, sy) a la posición (x, y) del OS. */
    private record Vista(int x, int y, float s, int sx, int sy) {
        float osX(float fx) {
            return x + (fx - sx) * s;
        }

        float osY(float fy) {
            return y + (fy - sy) * s;
        }

        /**
         * Exact inverse of osX, used to bring the desktop pointer back into source coordinates;
         * for V_CAT, desktop 26 maps back to source 14.
         */
        double fuenteX(double ox) {
            return sx + (ox - x) / s;
        }

        double fuenteY(double oy) {
            return sy + (oy - y) / s;
        }
    }

    /**
     * Each vista pins a source origin to the top-left content corner of its window; V_PIEZA puts
     * source x 400 at desktop 302, so the card column at 402 lands at 303.44.
     */
    private static final Vista V_CAT = new Vista(26, 60, 0.72F, 14, 36);
    private static final Vista V_PIEZA = new Vista(302, 60, 0.72F, 400, 36);
    private static final Vista V_CAM = new Vista(26, 60, 0.7F, 14, 36);
    private static final Vista V_SEC = new Vista(294, 60, 0.7F, 386, 36);

    /** Primera fila visible del catálogo. */
    private int desplazamiento;
    /** Filtro del catálogo: 0 = todos; n = "solo el tier n". */
    private int filtro;
    @Nullable
    private Vista vista;
    /**
     * Copy of the pose matrix taken at the start of dibujarFondo, before the desktop transforms;
     * efectosCamara restores it to draw in screen pixels.
     */
    private Matrix4f base = new Matrix4f();
    private final EscritorioOs escritorio;

    /**
     * Half-open rectangle: the left and top edges count as inside, the right and bottom do not.
     */
    public record Zona(int x0, int y0, int x1, int y1, ItemStack stack, List<Component> extra) {
        boolean contiene(double x, double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    /**
     * Cleared and refilled on every dibujarFondo, in drawing order, which zonaFina relies on to
     * pick the topmost zone.
     */
    private final List<Zona> zonas = new ArrayList<>();
    private BotonFino fabricar;
    private BotonFino rellenar;
    private BotonFino repetir;
    private BotonFino abortar;
    private BotonFino automatico;

    @Nullable
    public Zona zonaBajo(double mx, double my) {
        ajustarEscala();

        Zona z = zonaFina((mx - desX) / escala * 2.0, (my - desY) / escala * 2.0);

        if (z == null) {
            return null;
        }

        return new Zona(Math.round(desX + z.x0 / 2.0F * escala), Math.round(desY + z.y0 / 2.0F * escala),
                Math.round(desX + z.x1 / 2.0F * escala), Math.round(desY + z.y1 / 2.0F * escala), z.stack, z.extra);
    }

    /** Última zona registrada bajo el punto (las dibujadas después quedan encima). */
    @Nullable
    private Zona zonaFina(double fx, double fy) {
        // Walks from the end so a zone added later, drawn on top, wins over one beneath it.
        for (int i = zonas.size() - 1; i >= 0; i--) {
            if (zonas.get(i).contiene(fx, fy)) {
                return zonas.get(i);
            }
        }

        return null;
    }

    /** Registra una zona de tooltip; dentro de una vista se pasa a coordenadas del OS. */
    private void zona(int x, int y, int w, int h, ItemStack stack, List<Component> extra) {
        // Empty stacks register nothing, so an ingredient with no item variants never gets a
        // tooltip.
        if (stack.isEmpty()) {
            return;
        }

        Vista v = vista;

        if (v == null) {
            zonas.add(new Zona(x, y, x + w, y + h, stack, extra));
        } else {
            // Each corner is mapped and rounded on its own, so the stored rectangle can differ
            // from the drawn one by up to a pixel.
            zonas.add(new Zona(Math.round(v.osX(x)), Math.round(v.osY(y)), Math.round(v.osX(x + w)),
                    Math.round(v.osY(y + h)), stack, extra));
        }
    }

    /**
     * Adds a dark grey hint line to tooltips only when a mod with id "jei" is loaded; otherwise
     * the list is empty and adds nothing.
     */
    private static List<Component> ayudaJei() {
        return ModList.get().isLoaded("jei")
                ? List.of(Component
                        .translatable("fabricador.celestech.ayuda_jei")
                        .withStyle(ChatFormatting.DARK_GRAY))
                : List.of();
    }

    /**
     * One quantity button per entry of FabricadorBE.CANTIDADES, filled in order by init.
     */
    private final BotonFino[] cantidades = new BotonFino[FabricadorBE.CANTIDADES.length];

    /**
     * The production app is listed with id 1, which enCatalogo checks. The upgrades link shows "!"
     * when the upgrades are overheated, otherwise the chip count, or no badge when there are no
     * chips, and its accent color follows the same overheated test.
     */
    public FabricadorScreen(FabricadorMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        FabricadorBE f = menu.fabricador;
        this.escritorio = new EscritorioOs(f.getBlockPos(), List.of(
                new Produccion(),
                new AppAutomatizacion(f.getBlockPos()),
                new AppEnlaceExterno(3,
                        Component.translatable("gui.celestech.os.app.mejoras").getString(), 2, -10955123,
                        () -> f.mejoras().sobrecalentada() ? "!"
                                : f.mejoras().chips().isEmpty() ? null : String.valueOf(f.mejoras().chips().size()),
                        () -> f.mejoras().sobrecalentada() ? -2076078 : -10955123,
                        (gr, fu, t) -> MejorasScreen.dibujarVistaMonitor(gr, fu, f, t)),
                new AppEnlaceExterno(4,
                        Component.translatable("gui.celestech.os.app.tier").getString(), 3, -670654,
                        () -> null, () -> -670654,
                        (gr, fu, t) -> TierScreen.dibujarVistaMonitor(gr, fu, f, t)),
                new AppAjustes(f.getBlockPos(), menu::estadoOsPack),
                new AppSeguridad(f)));
    }

    /** La pantalla del fabricador para dibujarla dentro de un monitor. */
    public static FabricadorScreen enMonitor(FabricadorBE b) {
        // Needs a client player for its inventory; the menu gets window id 0 and the block
        // entity's own data, and init runs at ANCHO x ALTO so the buttons exist before the first
        // monitor draw.
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        FabricadorScreen s = new FabricadorScreen(new FabricadorMenu(0, inv, b, b.datos()), inv, b.getDisplayName());
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    @Override
    protected void init() {
        super.init();
        // Button positions are in GUI units, half the fine scale, because botones scales by 2
        // before rendering them; 202 GUI becomes 404 source, right next to the card column at 402.
        int bx = 202;
        int by = 138;

        // The label switches to "bloqueado" when the chosen recipe's tier is above the machine
        // tier; whether the button can be pressed is set every frame in actualizarBotones.
        fabricar = new BotonFino(bx, by, 88, 14,
                () -> {
                    RecipeHolder<RecetaFabricador> h = elegido();
                    boolean bloqueado = h != null && h.value().tier() > tier();

                    return Component.translatable(
                            bloqueado ? "fabricador.celestech.bloqueado"
                                    : "fabricador.celestech.fabricar");
                },
                BotonFino.Icono.PLAY,
                1.3F,
                () -> accion(3, 0),
                () -> false
            );

        // Quantity buttons sit 16 GUI pixels apart in a row 13 above the craft button, so i = 2
        // lands at x 234, y 125. A value of 0 shows an infinity sign, and a button is highlighted
        // while the machine's quantity equals its value.
        for (int i = 0; i < cantidades.length; i++) {
            int c = FabricadorBE.CANTIDADES[i];
            cantidades[i] = new BotonFino(bx + i * 16, by - 13, 15, 11,
                    () -> Component.literal(c == 0 ? "\u221e" : "\u00d7" + c),
                    BotonFino.Icono.NINGUNO, 1.0F,
                    () -> accion(1, c),
                    () -> fab().cantidad() == c
            );
        }

        // Refill sends action 2 with no value; it sits at the right end of the quantity row.
        rellenar = new BotonFino(253, by - 13, 37, 11,
                () -> Component.translatable("fabricador.celestech.rellenar"),
                BotonFino.Icono.NINGUNO,
                1.0F,
                () -> accion(2, 0),
                () -> false
        );

        // Repeat and abort share a row in the sequence window; repeat stays highlighted while the
        // machine reports repetir() true.
        repetir = new BotonFino(249, 141, 40, 11,
                () -> Component.translatable("fabricador.celestech.repetir"),
                BotonFino.Icono.REFRESCAR, 1.0F,
                () -> accion(5, 0),
                () -> fab().repetir()
        );
        abortar = new BotonFino(203, 141, 44, 11,
                () -> Component.translatable("fabricador.celestech.abortar"),
                BotonFino.Icono.CANCELAR, 1.0F,
                () -> accion(4, 0),
                () -> false
        );

        // The automatic toggle is drawn by mesa without any vista, so its GUI position is half its
        // fine desktop position.
        automatico = new BotonFino(223, 92, 46, 10,
                () -> Component.translatable("fabricador.celestech.automatico"),
                BotonFino.Icono.REFRESCAR,
                1.0F,
                () -> accion(6, 0),
                () -> fab().automatico()
        );
    }

    /**
     * Action codes used here: 0 select recipe, 1 quantity, 2 refill, 3 craft, 4 abort, 5 repeat, 6
     * automatic; each is sent with the machine position and one int value.
     */
    private void accion(int accion, int valor) {
        AccionMaquinaPayload.enviar(menu.posicionMaquina(), accion, valor);
    }

    private FabricadorBE fab() {
        return menu.fabricador;
    }

    // ── Monitor (PantallaEnMonitor) ────────────────────────────────────
    @Override
    protected void ajustarEscala() {
        if (esPestana()) {
            super.ajustarEscala();
            return;
        }

        var esc = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
        escala = esc.escala();
        desX = esc.desX();
        desY = esc.desY();
    }

    @Override
    public int anchoEnMonitor() {
        return ANCHO;
    }

    @Override
    public int altoEnMonitor() {
        return 160;
    }

    @Override
    public int escalaMonitor() {
        return 4;
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // Sin ratón: el puntero queda fuera de todo.
        dibujarFondo(g, partialTick, -1000, -1000);

        // Flushes the background batch so the items render over it.
        DibujoGui.vaciar(g);

        for (Slot s : menu.slots) {
            if (s instanceof SlotItemHandler && s.isActive() && s.hasItem()) {
                g.renderItem(s.getItem(), leftPos + s.x, topPos + s.y);
            }
        }
    }

    @Override
    public void tickEnMonitor() {
        containerTick();
    }

    // ── Catálogo y ficha ────────────────────────────────────────────────
    private enum Estado {
        BLOQUEADO,
        SIN_MATERIALES,
        LISTO
    }

    /**
     * Returns an empty list when there is no level yet; with a filter it keeps only recipes whose
     * tier exactly equals the chosen tab.
     */
    private List<RecipeHolder<RecetaFabricador>> planos() {
        if (minecraft == null || minecraft.level == null) {
            return List.of();
        }

        List<RecipeHolder<RecetaFabricador>> todos = FabricadorBE.planos(minecraft.level);

        if (filtro == 0) {
            return todos;
        }

        List<RecipeHolder<RecetaFabricador>> l = new ArrayList<>();

        for (RecipeHolder<RecetaFabricador> h : todos) {
            if (h.value().tier() == filtro) {
                l.add(h);
            }
        }

        return l;
    }

    /**
     * A machine reporting tier 0 is treated as tier 1, so tier-1 recipes are never shown as
     * locked.
     */
    private int tier() {
        return Math.max(1, fab().getTier());
    }

    /**
     * Checks for a single craft only, adding tray and player inventory. An ingredient needing 4
     * with 1 in the tray and 2 in the inventory gives SIN_MATERIALES; the tier test comes first,
     * so a locked recipe is BLOQUEADO whatever the materials.
     */
    private Estado estado(RecetaFabricador r) {
        if (r.tier() > tier()) {
            return Estado.BLOQUEADO;
        }

        for (SizedIngredient e : r.entradas()) {
            if (enBandeja(e) + enInventario(e) < e.count()) {
                return Estado.SIN_MATERIALES;
            }
        }

        return Estado.LISTO;
    }

    /**
     * Adds the full count of every tray stack the ingredient accepts.
     */
    private int enBandeja(SizedIngredient e) {
        int n = 0;

        for (ItemStack s : fab().bandeja()) {
            if (e.ingredient().test(s)) {
                n += s.getCount();
            }
        }

        return n;
    }

    /**
     * Returns 0 when drawing into a monitor, so monitor views count tray items only; in a window
     * it scans the player's main item list.
     */
    private int enInventario(SizedIngredient e) {
        if (minecraft == null || minecraft.player == null || DibujoGui.fueraDeVentana()) {
            return 0;
        }

        int n = 0;

        for (ItemStack s : minecraft.player.getInventory().items) {
            if (e.ingredient().test(s)) {
                n += s.getCount();
            }
        }

        return n;
    }

    /** La receta en curso si la máquina trabaja; si no, la elegida. */
    @Nullable
    private RecipeHolder<RecetaFabricador> elegido() {
        FabricadorBE b = fab();

        if (b.trabajando()) {
            RecetaFabricador r = b.recetaEnCurso();

            if (r != null && minecraft != null && minecraft.level != null) {
                for (RecipeHolder<RecetaFabricador> h : FabricadorBE.planos(minecraft.level)) {
                    if (h.value() == r) {
                        return h;
                    }
                }
            }
        }

        return b.recetaElegida();
    }

    /**
     * Priority order: stopped, then idle, then paused for lack of energy, then working.
     */
    public static Component textoEstado(FabricadorBE b) {
        String clave = b.parada() ? "apagada"
                : !b.trabajando() ? "espera"
                : b.pausado() ? "sin_energia"
                : "trabajando";
        return Component.translatable("gui.celestech.procesado.estado." + clave);
    }

    public static int colorEstado(FabricadorBE b) {
        // One color for working, another for paused while working, and a third for stopped or
        // idle.
        return !b.parada() && b.trabajando() ? b.pausado() ? -38310 : -7347288 : -7695973;
    }

    // ── Fondo ──────────────────────────────────────────────────────────
    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);

        // El espacio fino mide el doble que el de la GUI.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        // Fine space is twice the GUI space, so the pointer is doubled; in a monitor it is parked
        // at -1000 so nothing shows hover.
        int mxf = enMonitor ? -1000 : mx * 2;
        int myf = enMonitor ? -1000 : my * 2;
        FabricadorBE b = fab();
        EstadoOs os = b.estadoOs();

        if (!enMonitor) {
            // Only a real window unpacks the synced OS state and syncs the desktop; the flag
            // passed tells it whether the cursor is carrying nothing.
            os.unpackEstado(menu.estadoOsPack());

            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }

        // Updated every frame so the menu's production slots appear only when the desktop says so.
        menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(enMonitor, os);

        // Copied before ChasisFino.enFino changes the pose, so efectosCamara can get back to plain
        // screen pixels.
        this.base = new Matrix4f(g.pose().last().pose());

        zonas.clear();

        // An Instante with paso below 0 means no job is running; this same test drives the layout
        // choice in dibujarProduccion.
        FabricadorBE.Instante in = b.instante(partialTick);

        boolean fabricando = in.paso() >= 0;

        float progreso = fabricando ? b.progreso(in) : 0;
        RecipeHolder<RecetaFabricador> h = elegido();
        String ioRes = h == null ? "-" : h.value().salida().getHoverName().getString();
        String segRes = Component.translatable(b.bloqueada() ? "gui.celestech.os.red_cerrada"
                : "gui.celestech.os.red_publica").getString();

        // At least 1, so a store with zero capacity still yields a positive cap.
        long cap = Math.max(1L, b.energia().getMaxEnergyStored());
        // A monitor reads the block entity directly; a window uses the value synced through the
        // menu.
        long feActual = enMonitor ? (long) b.energia().getEnergyStored() : menu.energiaFE();
        RecetaFabricador enCurso = b.recetaEnCurso();
        // The recipe's energy per tick counts as spent only while running, not paused, and with a
        // recipe in progress; otherwise 0.
        int gasto = fabricando && !in.pausado() && enCurso != null ? enCurso.energia() : 0;

        ChasisFino.enFino(g, () -> escritorio.dibujar(g, font,
                os,
                b.getDisplayName().getString(), textoEstado(b).getString(), colorEstado(b),
                tier(), progreso, fabricando ? Math.round(progreso * 100) + "%" : "-",
                menu.hechos(), ioRes, segRes, b.mejoras().chips().size(), b.mejoras().getSlots(),
                menu.energia(), feActual, cap, gasto, mxf, myf,
                KitFino.reloj(),
                partialTick, enMonitor));
    }

    /** La app de producción del escritorio del fabricador. */
    private final class Produccion implements AppOs {
        @Override
        public int id() {
            return 1;
        }

        @Override
        public String nombre() {
            return Component.translatable("gui.celestech.os.app.produccion").getString();
        }

        @Override
        public int indiceIcono() {
            return 0;
        }

        @Override
        public int colorAcento() {
            return -678334;
        }

        @Override
        public boolean usaRanurasProduccion() {
            return true;
        }

        @Override
        public void dibujar(GuiGraphics g, Font f, int mxf, int myf, float t, float pt, boolean enMonitor) {
            dibujarProduccion(g, mxf, myf, t, pt, enMonitor);
        }

        @Override
        public boolean alClic(double mxf, double myf, int boton) {
            return clicProduccion(mxf, myf, boton);
        }
    }

    private static String titulo(String ventana) {
        return Component.translatable("fabricador.celestech.ventana." + ventana).getString();
    }

    /**
     * Draws the window frames first, then each window's content inside its vista, and the tray
     * last in plain desktop coordinates.
     */
    private void dibujarProduccion(GuiGraphics g, int mxf, int myf, float t, float pt, boolean enMonitor) {
        FabricadorBE b = fab();
        FabricadorBE.Instante in = b.instante(pt);
        // The choreography moment drives the camera effects, the schematic arms and the side
        // panel's current-item marker.
        CoreografiaFabricador.Momento mo = CoreografiaFabricador.ultimo(b);

        boolean fabricando = in.paso() >= 0;
        // Runs before any button is drawn or clicked, so visibility and enabled state match this
        // frame's layout.
        actualizarBotones(b, fabricando);

        // Fabricando: cámara + secuencia; en espera: catálogo + ficha. La mesa siempre.
        if (fabricando) {
            VentanaOs.dibujar(g, font, CAM_X0, VY0, CAM_X1, VY1, titulo("camara"), CIAN);
            VentanaOs.dibujar(g, font, SEC_X0, VY0, SEC_X1, VY1, titulo("secuencia"), -26054);
        } else {
            VentanaOs.dibujar(g, font, CAT_X0, VY0, CAT_X1, VY1, titulo("catalogo"), -26054);
            VentanaOs.dibujar(g, font, PIEZA_X0, VY0, PIEZA_X1, VY1, titulo("pieza"), VERDE_OS);
        }

        VentanaOs.dibujar(g, font, MESA_X0, VY0, MESA_X1, VY1, titulo("mesa"), AZUL_MESA);

        if (fabricando) {
            enVista(g, V_CAM, CAM_X0, CAM_X1, enMonitor, () -> {
                marcoCamara(g);

                // The camera swings ±22 degrees, with one full swing every 2π / 0.25 ≈ 25.1 units
                // of t.
                float giro = 22F * Mth.sin(t * 0.25F);
                g.pose().pushPose();
                g.pose().scale(2F, 2F, 1);

                // FabricadorEnGui works in GUI units, hence the scale of 2; it returns whether the
                // 3D view was drawn, which picks effects over it or the 2D schematic instead.
                boolean camara = FabricadorEnGui.dibujar(g, b, 8, 20, 190, 131, pt, giro, enMonitor ? 0.76F : 0.80F);
                g.pose().popPose();

                if (camara) {
                    efectosCamara(g, mo, t);
                }

                fabricando(g, t, in, mo, camara);

                // Scan lines go over everything already in the camera window.
                barrido(g, 14, 38, 382, 300);
            });

            enVista(g, V_SEC, SEC_X0, SEC_X1, enMonitor, () -> {
                lateral(g, t, in, mo);

                botones(g, V_SEC, mxf, myf, pt, abortar, repetir);
            });
        } else {
            enVista(g, V_CAT, CAT_X0, CAT_X1, enMonitor, () -> {
                // The pointer is brought into catalogue source coordinates so the hover tests
                // match the drawn cells.
                catalogo(g,
                        (int) Math.floor(V_CAT.fuenteX(mxf)), (int) Math.floor(V_CAT.fuenteY(myf)),
                        t);

                barrido(g, 14, 36, 386, 308);
            });

            enVista(g, V_PIEZA, PIEZA_X0, PIEZA_X1, enMonitor, () -> {
                ficha(g, t);

                botones(g, V_PIEZA, mxf, myf, pt, fabricar, rellenar);
                botones(g, V_PIEZA, mxf, myf, pt, cantidades);
            });
        }

        // The tray window is drawn in both layouts.
        mesa(g, mxf, myf, pt);
    }

    /**
     * Dibuja dentro de una vista: traslada y escala la pose y, fuera del monitor, recorta a la ventana entre
     * {@code x0} y {@code x1}.
     */
    private void enVista(GuiGraphics g, Vista v, int x0, int x1, boolean enMonitor, Runnable dibujo) {
        // Clips in GUI units, so fine edges are halved: the catalogue window gives 13 to 147
        // horizontally, and rows 30 to 132 cover fine 60 to 264. The offset dx = x - sx * s
        // followed by a scale of s maps source p to x + (p - sx) * s, the same as osX; for V_CAT,
        // dx = 26 - 14 * 0.72 = 15.92.
        DibujoGui.vaciar(g);

        if (!enMonitor) {
            DibujoGui.recortar(g, (x0 + 2) / 2, 30, (x1 - 2) / 2, 132);
        }

        float dx = v.x() - v.sx() * v.s();
        float dy = v.y() - v.sy() * v.s();

        vista = v;
        g.pose().pushPose();
        g.pose().translate(dx, dy, 0F);
        g.pose().scale(v.s(), v.s(), 1);
        // Nested clips get the offset in GUI units, so it is halved, together with the view's
        // scale.
        DibujoGui.anidarRecortes(dx / 2F, dy / 2F, v.s());

        // The finally block undoes the nesting, pose, vista and clip even if drawing throws, so
        // the next window does not inherit them.
        try {
            dibujo.run();
            DibujoGui.vaciar(g);
        } finally {
            DibujoGui.anidarRecortes(0, 0, 1);
            g.pose().popPose();
            vista = null;

            if (!enMonitor) {
                DibujoGui.soltarRecorte(g);
            }
        }
    }

    /** Dibuja botones (en coordenadas de GUI) dentro de una vista, con el ratón llevado a la vista. */
    private void botones(GuiGraphics g, Vista v, int mxf, int myf, float pt, BotonFino... bs) {
        // Buttons live in GUI units, so the pointer goes to source coordinates, then is halved and
        // floored to match the doubled pose.
        int gx = (int) Math.floor(v.fuenteX(mxf) / 2.0);
        int gy = (int) Math.floor(v.fuenteY(myf) / 2.0);

        DibujoGui.vaciar(g);
        g.pose().pushPose();
        g.pose().scale(2F, 2F, 1);

        for (BotonFino b : bs) {
            if (b.visible) {
                b.render(g, gx, gy, pt);
            }
        }

        g.pose().popPose();
    }

    /** Clic en un botón; con vista, el ratón se lleva a sus coordenadas de origen. */
    private static boolean clicBoton(BotonFino b, @Nullable Vista v, double mxf, double myf, int boton) {
        // Hidden or absent buttons never take a click; without a vista the desktop pointer is just
        // halved, as for the automatic toggle.
        if (b == null || !b.visible) {
            return false;
        }

        double gx = (v == null ? mxf : v.fuenteX(mxf)) / 2.0;
        double gy = (v == null ? myf : v.fuenteY(myf)) / 2.0;
        return b.mouseClicked(gx, gy, boton);
    }

    /** Líneas de barrido cada 4 px. */
    private static void barrido(GuiGraphics g, int x0, int y0, int x1, int y1) {
        // One-pixel lines every 4 pixels in one batch; from y 36 to 308 that draws at 36, 40, …,
        // 304.
        DibujoGui.lote(g, () -> {
            for (int yy = y0; yy < y1; yy += 4) {
                DibujoGui.rect(g, x0, yy, x1, yy + 1, 117440512);
            }
        });
    }

    /**
     * Craft buttons show only while idle and abort/repeat only while working; craft is enabled
     * only when porQueNo reports no reason, and refill only with a chosen recipe that is not
     * locked.
     */
    private void actualizarBotones(FabricadorBE b, boolean fabricando) {
        fabricar.visible = !fabricando;
        rellenar.visible = !fabricando;

        for (BotonFino c : cantidades) {
            c.visible = !fabricando;
        }

        abortar.visible = fabricando;
        repetir.visible = fabricando;
        automatico.visible = true;

        RecipeHolder<RecetaFabricador> h = elegido();
        boolean bloqueado = h != null && h.value().tier() > tier();

        fabricar.active = b.porQueNo() == null;
        rellenar.active = h != null && !bloqueado;
    }

    /**
     * Tabs are 60 wide for "all" and 36 for tiers, with 4-pixel gaps, so tab 1 starts at 82 and
     * tab i > 0 at 82 + (i - 1) * 40. Tabs above the machine tier get a grey label but still
     * respond to clicks.
     */
    private void catalogo(GuiGraphics g, int mx, int my, float t) {
        String[] pest = {Component.translatable("fabricador.celestech.todos").getString(),
            "T1",
            "T2",
            "T3",
            "T4",
            "T5"};

        int px = GX0;
        for (int i = 0; i < pest.length; i++) {
            int w = i == 0 ? 60 : 36;
            boolean sel = filtro == i;
            boolean sobre = !DibujoGui.fueraDeVentana() && dentro(mx, my, px, CY0, px + w, CY0 + 20);
            boolean candado = i > 0 && i > tier();

            g.fill(px, CY0, px + w, CY0 + 20, sel ? DibujoGui.alfa(-26054, 90) : sobre ? -15064791 : PANEL);

            if (sel) {
                g.fill(px, CY0 + 18, px + w, CY0 + 20, -26054);
            }

            TextoFino.centrado(g, font, pest[i], px + w / 2F, CY0 + 5, candado ? -11906725 : sel ? -1 : -3617325, 1.2F);
            px += w + 4;
        }

        TextoFino.derecha(g, font,
                Component.translatable("fabricador.celestech.materiales").getString().toUpperCase(Locale.ROOT),
                GX1, CY0 + 5, DibujoGui.alfa(-26054, 200), 1.1F);

        List<RecipeHolder<RecetaFabricador>> lista = planos();
        // Rounds up: 17 recipes need (17 + 7) / 8 = 3 rows. With 60 recipes there are 8 rows, so
        // the scroll is held between 0 and 3.
        int filas = (lista.size() + COLS - 1) / COLS;
        desplazamiento = Mth.clamp(desplazamiento, 0, Math.max(0, filas - FILAS_VISIBLES));

        RecipeHolder<RecetaFabricador> sel = elegido();

        // Draws only the visible slice; at scroll 2 that is list indices 16 to 55.
        for (int i = desplazamiento * COLS; i < lista.size() && i < (desplazamiento + FILAS_VISIBLES) * COLS; i++) {
            RecetaFabricador r = lista.get(i).value();
            // k is the index within the visible window; k = 9 gives column 1, row 1, at x 62 and y
            // 108.
            int k = i - desplazamiento * COLS;
            int cx = GX0 + (k % COLS) * (CELDA + HUECO);
            int cy = GRID_Y + (k / COLS) * (CELDA + HUECO);
            // Compared by recipe id, since elegido may return a holder looked up separately from
            // this list.
            boolean elegida = sel != null && sel.id().equals(lista.get(i).id());
            boolean sobre = !DibujoGui.fueraDeVentana() && dentro(mx, my, cx, cy, cx + CELDA, cy + CELDA);
            Estado es = estado(r);

            celda(g, r, es, cx, cy, elegida, sobre, t);

            // Las bloqueadas no muestran tooltip de la pieza.
            if (es != Estado.BLOQUEADO) {
                zona(cx, cy, CELDA, CELDA, r.salida(),
                        List.of(Component
                                .translatable(es == Estado.LISTO
                                        ? "fabricador.celestech.leyenda.listo"
                                        : "fabricador.celestech.leyenda.faltan")
                                .withStyle(es == Estado.LISTO ? ChatFormatting.GREEN : ChatFormatting.GRAY)));
            }
        }

        // Barra de desplazamiento a la derecha.
        if (filas > FILAS_VISIBLES) {
            // The track runs from 64 to 64 + 5 * 44 - 4 = 280, 216 pixels. The thumb is
            // proportional with a minimum of 12: for 8 rows it is 216 * 5 / 8 = 135 tall, and at
            // scroll 3 its top sits at 64 + 81 * 3 / 3 = 145.
            int bx = GX1 - 8;
            int by0 = GRID_Y;
            int by1 = GRID_Y + FILAS_VISIBLES * (CELDA + HUECO) - HUECO;
            g.fill(bx, by0, bx + 2, by1, LINEA);

            int alto = Math.max(12, (by1 - by0) * FILAS_VISIBLES / filas);
            int pos = by0 + (by1 - by0 - alto) * desplazamiento / Math.max(1, filas - FILAS_VISIBLES);
            g.fill(bx, pos, bx + 2, pos + alto, -26054);
        }

        // Leyenda bajo la grilla.
        int ly = 296;
        int lx = GX0;
        String[] leyenda = {Component.translatable("fabricador.celestech.leyenda.listo").getString(),
            Component.translatable("fabricador.celestech.leyenda.faltan").getString(),
            Component.translatable("fabricador.celestech.leyenda.bloqueado").getString()};
        int[] colores = {VERDE_OS, -9537919, -9537919};

        // The first two entries get a colored dot and the third, for locked recipes, a "?" mark.
        for (int i = 0; i < 3; i++) {
            if (i < 2) {
                DibujoGui.disco(g, lx + 4, ly + 4, 2, colores[i]);
            } else {
                TextoFino.dibujar(g, font, "?", lx + 2, ly, -3617325, 1.0F);
            }

            TextoFino.dibujar(g, font, leyenda[i], lx + 12, ly, -7695973, 1.0F);
            lx += 24 + Math.round(font.width(leyenda[i]) * 1.0F);
        }
    }

    /**
     * Items render at 16 pixels, so escala 2 gives a 32-pixel icon and 4 gives 64.
     */
    private void item(GuiGraphics g, ItemStack st, int x, int y, float escala) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(escala, escala, 1);
        g.renderItem(st, 0, 0);
        g.pose().popPose();
    }

    /** Ítem con el color del shader multiplicado; se vacía el lote antes y después para no teñir nada más. */
    private void itemTintado(GuiGraphics g, ItemStack st, int x, int y, float escala, float r, float verde, float b) {
        g.flush();
        RenderSystem.setShaderColor(r, verde, b, 1);
        item(g, st, x, y, escala);
        g.flush();
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * The border goes by priority: chosen, then hover, then ready, then the plain line color; the
     * background is set by state.
     */
    private void celda(GuiGraphics g, RecetaFabricador r, Estado e, int x, int y, boolean elegida, boolean sobre,
            float t) {
        int fondo = switch (e) {
            case BLOQUEADO -> -16118769;
            case SIN_MATERIALES -> -15591909;
            case LISTO -> -15458020;
        };

        int borde = elegida ? -15795 : sobre ? -11905693 : e == Estado.LISTO ? -13739452 : LINEA;
        g.fill(x, y, x + CELDA, y + CELDA, borde);
        g.fill(x + 2, y + 2, x + CELDA - 2, y + CELDA - 2, fondo);

        if (e == Estado.BLOQUEADO) {
            // Trama diagonal y el ítem en silueta negra.
            DibujoGui.lote(g, () -> {
                // Diagonal stripes of 2-pixel squares at 8-pixel offsets; the py test drops the
                // squares that would fall outside the cell's inner area.
                for (int d = -CELDA; d < CELDA; d += 8) {
                    for (int k = 0; k < CELDA - 4; k += 2) {
                        int px = x + 2 + k;
                        int py = y + 2 + k - d;

                        if (py > y + 1 && py < y + CELDA - 2) {
                            DibujoGui.rect(g, px, py, px + 2, py + 2, -15657959);
                        }
                    }
                }
            });

            // A shader color of zero turns the item into a black silhouette.
            itemTintado(g, r.salida(), x + 4, y + 4, 2F, 0, 0, 0);
            // Por delante del ítem.
            g.pose().pushPose();
            // Pushed forward in depth so the "?" and tier label draw in front of the rendered
            // item.
            g.pose().translate(0, 0, 250);
            TextoFino.centrado(g, font, "?", x + CELDA / 2F + 2, y + 12, -3617325, 2F);
            TextoFino.dibujar(g, font, "T" + r.tier(), x + 4, y + 3, DibujoGui.alfa(-38310, 220), 0.9F);
            g.pose().popPose();
        } else if (e == Estado.SIN_MATERIALES) {
            itemTintado(g, r.salida(), x + 4, y + 4, 2F, 0.36F, 0.37F, 0.42F);
        } else {
            DibujoGui.brilloSuave(g, x + CELDA / 2, y + CELDA / 2, 18, VERDE_OS, 28);
            item(g, r.salida(), x + 4, y + 4, 2F);
            g.pose().pushPose();
            g.pose().translate(0, 0, 250);
            DibujoGui.disco(g, x + CELDA - 6, y + 6, 2, VERDE_OS);
            g.pose().popPose();
        }

        // Esquinas que laten en la celda elegida.
        if (elegida) {
            // p pulses between 0 and 1, so the corner color mixes up to halfway toward the second
            // color.
            float p = 0.5F + 0.5F * Mth.sin(t * 5F);
            int c = DibujoGui.mezcla(-26054, -1, p * 0.5F);
            DibujoGui.esquinasCaja(g, x, y, x + CELDA - 1, y + CELDA - 1, 8, c);
        }
    }

    // ── Ficha de la pieza elegida y sus materiales ────────────────────
    private void ficha(GuiGraphics g, float t) {
        int x0 = FX0;
        int x1 = FX1;
        int y0 = CY0;

        // Vertical divider just left of the card column, from the tab row down to 306.
        g.fill(x0 - 4, y0, x0 - 2, 306, LINEA);

        RecipeHolder<RecetaFabricador> h = elegido();

        if (h == null) {
            TextoFino.centrado(g, font, Component.translatable("fabricador.celestech.elige").getString(),
                    (x0 + x1) / 2F, y0 + 100, -7695973, 1.3F);

            return;
        }

        RecetaFabricador r = h.value();
        Estado e = estado(r);
        int cx = (x0 + x1) / 2;
        // The icon center sits at x (402 + 582) / 2 = 492 and y 38 + 44 = 82.
        int cy = y0 + 44;
        boolean bloqueado = e == Estado.BLOQUEADO;

        int bc = bloqueado ? -12959413 : -26054;
        DibujoGui.brilloSuave(g, cx, cy, 44, bc, bloqueado ? 30 : 55);
        DibujoGui.anillo(g, cx, cy, 34, DibujoGui.alfa(bc, 120), 2);
        float a = t * 1.2F;
        // A small dot circles the ring at radius 34, its angle growing with t.
        DibujoGui.disco(g, cx + Math.round(Mth.cos(a) * 34F), cy + Math.round(Mth.sin(a) * 34F), 2,
                bloqueado ? -11906725 : -15795);
        // The icon bobs ±2 pixels; minus 32 centers the 64-pixel item drawn at scale 4.
        int iy = cy + Math.round(Mth.sin(t * 2F) * 2F) - 32;

        if (bloqueado) {
            itemTintado(g, r.salida(), cx - 32, iy, 4F, 0, 0, 0);
        } else if (e == Estado.SIN_MATERIALES) {
            itemTintado(g, r.salida(), cx - 32, iy, 4F, 0.55F, 0.56F, 0.6F);
        } else {
            item(g, r.salida(), cx - 32, iy, 4F);
        }

        if (bloqueado) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 250);
            TextoFino.centrado(g, font, "?", cx + 2, cy - 14, -3617325, 3.2F);
            g.pose().popPose();
        }

        String nombre = bloqueado ? "? ? ?"
                : recortar(r.salida().getHoverName().getString(), x1 - x0, 1.36F);
        TextoFino.centrado(g, font, nombre, cx, y0 + 86, bloqueado ? -7695973 : -1, 1.36F);

        if (!bloqueado && r.salida().getCount() > 1) {
            TextoFino.dibujar(g, font, "\u00d7" + r.salida().getCount(), cx + 24, cy + 18, -11654, 1.4F);
        }

        if (!bloqueado) {
            zona(cx - 32, cy - 32, 64, 64, r.salida(),
                    List.of(Component
                            .translatable("fabricador.celestech.tooltip.pieza",
                                    r.salida().getCount(),
                                    String.format(Locale.ROOT, "%.1f", r.ticks() / 20F))
                            .withStyle(ChatFormatting.GOLD)));
        }

        puntosDeTier(g, cx + 30, y0 + 102, r.tier());

        if (bloqueado) {
            TextoFino.centrado(g, font,
                    Component.translatable("fabricador.celestech.requiere", r.tier()).getString(), cx, y0 + 124,
                    -38310, 1.1F);
            TextoFino.centrado(g, font, Component.translatable("fabricador.celestech.requiere_2").getString(), cx,
                    y0 + 140, -7695973, 1.0F);

            return;
        }

        // Quantity 0, the infinite option, counts as one craft for the needed amounts.
        int veces = Math.max(1, fab().cantidad());
        List<SizedIngredient> ent = r.entradas();

        for (int k = 0; k < ent.size(); k++) {
            SizedIngredient s = ent.get(k);
            // Three materials per row, 60 pixels apart, rows 34 apart; material k = 4 sits at x
            // 462, y 38 + 116 + 34 = 188.
            int ix = x0 + (k % 3) * 60;
            int my = y0 + 116 + (k / 3) * 34;

            // Las variantes del ingrediente se alternan cada 1,5 s.
            ItemStack[] pos = s.getItems();
            // Cycles the accepted items once every 1.5 units of t; with no variants the icon is
            // empty, so it registers no tooltip.
            ItemStack icono = pos.length == 0 ? ItemStack.EMPTY : pos[(int) (t / 1.5F) % pos.length];

            int hay = enBandeja(s) + enInventario(s);
            // Need scales with the chosen quantity: a count of 2 with quantity 4 needs 8.
            int falta = s.count() * veces;

            g.fill(ix, my, ix + 32, my + 32, hay >= falta ? -15458020 : -14609388);
            item(g, icono, ix, my, 2F);
            // The amount on hand is shown capped at 999 to keep the text short.
            TextoFino.dibujar(g, font, String.valueOf(Math.min(hay, 999)), ix + 34, my + 4,
                    hay >= falta ? VERDE_OS : -38310, 1.0F);
            TextoFino.dibujar(g, font, "/" + falta, ix + 34, my + 18, -7695973, 1.0F);

            zona(ix, my, 32, 32, icono, material(s, hay, falta, pos.length));
        }

        // Starts below the material rows, rounding up: 4 inputs make 2 rows, so ly = 38 + 116 + 68
        // = 222.
        int ly = y0 + 116 + ((ent.size() + 2) / 3) * 34;
        TextoFino.dibujar(g, font,
                String.format(Locale.ROOT,
                        "%.1f s, %d FE/t",
                        r.ticks() / 20F,
                        r.energia()),
                x0, ly, DibujoGui.alfa(CIAN, 220), 1.04F);

        // Por qué no se puede fabricar, si cabe.
        Component porQue = fab().porQueNo();

        // The reason line is drawn only when it still fits above y 248.
        if (porQue != null && ly + 16 < 248) {
            TextoFino.dibujar(g, font, recortar(porQue.getString(), x1 - x0, 1F), x0, ly + 14,
                    DibujoGui.alfa(-38310, 220), 1F);
        }
    }

    /** Cinco puntos que terminan en {@code x1}; los primeros {@code tier} se encienden. */
    private static void puntosDeTier(GuiGraphics g, int x1, int y, int tier) {
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 5; i++) {
                int x = x1 - (5 - i) * 12;

                DibujoGui.rect(g, x, y, x + 8, y + 8, i < tier ? DibujoGui.COLOR_TIER[Mth.clamp(tier, 0, 5)] : -14012875);
            }
        });
    }

    /** Tooltip de un material: lo que hay, lo que hay en la bandeja, variantes y lo que falta. */
    private List<Component> material(SizedIngredient s, int hay, int falta, int variantes) {
        List<Component> l = new ArrayList<>();
        l.add(Component.translatable("fabricador.celestech.tooltip.tienes", hay, falta)
                .withStyle(hay >= falta ? ChatFormatting.GREEN : ChatFormatting.RED));
        l.add(Component.translatable("fabricador.celestech.tooltip.bandeja", enBandeja(s))
                .withStyle(ChatFormatting.GRAY));

        if (variantes > 1) {
            l.add(Component.translatable("fabricador.celestech.tooltip.variantes", variantes)
                    .withStyle(ChatFormatting.DARK_AQUA));
        }

        if (hay < falta) {
            l.add(Component.translatable("fabricador.celestech.tooltip.falta", falta - hay)
                    .withStyle(ChatFormatting.RED));
        }

        return l;
    }

    // ── Cámara y secuencia de fabricación ──────────────────────────────
    private static final float ARRANQUE = PasoFabricador.PREPARAR.segundos();

    /**
     * Fills the outer frame, then an inner rectangle inset by 2 pixels, leaving a border.
     */
    private void marcoCamara(GuiGraphics g) {
        g.fill(14, 38, 382, 264, LINEA);
        g.fill(CX0, CAM_Y0, CX1, CY1, -16579321);
    }

    private void fabricando(GuiGraphics g, float t, FabricadorBE.Instante in, CoreografiaFabricador.Momento mo,
            boolean camara) {
        FabricadorBE b = fab();
        // Only called while a job runs, so in.paso() is a valid sequence index.
        PasoFabricador paso = b.secuencia().get(in.paso());

        // Sin render 3D, un esquema 2D de la celda.
        if (!camara) {
            telemetria(g, 16, 40, 380, 262, mo, t);
        }

        g.pose().pushPose();
        // Pushed far forward so the overlay draws over the 3D camera render.
        g.pose().translate(0, 0, 600);
        DibujoGui.esquinasCaja(g, 20, 44, 374, 256, 10, DibujoGui.alfa(CIAN, 150));
        float rec = 0.5F + 0.5F * Mth.sin(t * 3F);
        DibujoGui.disco(g, 32, 56, 4, DibujoGui.mezcla(-12972016, -38310, rec));
        TextoFino.dibujar(g, font, "REC - CAM 01 - " + Component.translatable("fabricador.celestech.celda").getString(),
                42F, 52F, DibujoGui.alfa(-1, 200), 1.0F);

        float progreso = b.progreso(in);
        float total = 0F;

        for (PasoFabricador p : b.secuencia()) {
            total += p.segundos();
        }

        // Elapsed seconds are progress times the total sequence time, shown as mm:ss.ss; 75.5 s
        // gives "01:15.50".
        float hecho = progreso * total;
        TextoFino.derecha(g, font,
                String.format(Locale.ROOT, "%02d:%05.2f", (int) hecho / 60, hecho % 60F),
                370F, 52F, DibujoGui.alfa(CIAN, 220), 1.0F);

        int col = colorPaso(paso);
        String titulo = paso.texto().getString().toUpperCase(Locale.ROOT);
        // The dark backing strip grows with the title width at scale 1.8.
        g.fill(24, 218, 32 + Math.round(font.width(titulo) * 1.8F), 236, -1073741824);
        g.fill(24, 218, 26, 236, col);
        TextoFino.dibujar(g, font, titulo, 30F, 220F, col, 1.8F);

        String accion = CoreografiaFabricador.describir(b, mo).getString();
        float anchoFrase = 340F;
        // anchoAjustado returns the width after fitting the phrase to 340 pixels; letra is the
        // scale that results, and the baseline moves down by (1.16 - letra) * 4 as the text
        // shrinks.
        float ancho = TextoFino.anchoAjustado(g, font, accion, anchoFrase, 1.16F);
        float letra = ancho / Math.max(1, font.width(accion));
        g.fill(24, 238, 30 + Math.round(ancho), 252, -1342177280);
        TextoFino.ajustado(g, font, accion, 28F, 240F + (1.16F - letra) * 4F, anchoFrase, -3360, 1.16F);

        // A paused run shows a band: the OS pause message when the machine is stopped, otherwise
        // the no-energy message.
        if (in.pausado()) {
            boolean parada = b.parada();
            g.fill(16, 135, 380, 167, parada ? -1072688360 : -1071642616);
            TextoFino.centrado(g, font,
                    Component.translatable(parada ? "gui.celestech.os.en_pausa"
                            : "fabricador.celestech.estado.sin_energia").getString(),
                    198F, 145F, parada ? -11654 : -38310, 1.6F);
        }

        if (paso == PasoFabricador.PREPARAR) {
            arranque(g, 16, 40, 380, 262, in.segundos(), b);
        }

        g.pose().popPose();

        // The batch line shows the current craft number against the total; with 2 done and 3
        // pending it reads 3 of 5, and pending below 1 still counts as 1.
        lineaDeTiempo(g, 16, 268, 380, 278, in);
        TextoFino.dibujar(g, font,
                Component.translatable("fabricador.celestech.tanda",
                        menu.hechos() + 1,
                        menu.hechos() + Math.max(1, menu.pendientes()))
                        .getString(), 18F, 286F, -7695973, 1.1F);
        // Remaining sequence seconds are divided by b.ritmo(); total 20, done 5 and ritmo 1.5 give
        // 10.0 s.
        float queda = (float) ((total - hecho) / b.ritmo());
        TextoFino.dibujar(g, font, String.format(Locale.ROOT, "%.1f s", queda), 156F, 286F, -11654, 1.1F);
    }

    /** Pantalla de arranque del paso PREPARAR: líneas de consola que se escriben y una barra de carga. */
    private void arranque(GuiGraphics g, int x0, int y0, int x1, int y1, float t, FabricadorBE b) {
        // u is the fraction of PREPARAR elapsed. The dark backdrop stays at alpha 230 and then
        // fades linearly to 0 over the last 0.15 s; below alpha 40 the text is skipped.
        float u = Mth.clamp(t / ARRANQUE, 0F, 1F);
        int alfaFondo = t > ARRANQUE - 0.15F ? Math.round(230F * (ARRANQUE - t) / 0.15F) : 230;
        g.fill(x0, y0, x1, y1, DibujoGui.alfa(-16579321, Math.max(0, alfaFondo)));

        if (alfaFondo < 40) {
            return;
        }

        String pieza = b.resultado().getHoverName().getString();
        String[] lineas = {"CELESTECH OS - " + Component.translatable("fabricador.celestech.arranque.0").getString(),
            "> " + Component.translatable("fabricador.celestech.arranque.1", pieza).getString(),
            "> " + Component.translatable("fabricador.celestech.arranque.2").getString(),
            "> " + Component.translatable("fabricador.celestech.arranque.3").getString(),
            "> " + Component.translatable("fabricador.celestech.arranque.4").getString()};
        // Shows 1 + floor(u * 6) lines, at most 5; at u = 0.5 that is 4.
        int n = Math.min(lineas.length, 1 + (int) (u * lineas.length * 1.2F));

        for (int i = 0; i < n; i++) {
            String l = lineas[i];

            // La última línea visible se va escribiendo.
            if (i == n - 1 && i > 0) {
                // The newest line reveals (u * 6 - i) * length * 1.5 + 2 characters; at u = 0.5
                // the fourth line (i = 3) shows just 2. The first line is never cut.
                l = l.substring(0, Math.min(l.length(), (int) ((u * lineas.length * 1.2F - i) * l.length() * 1.5F) + 2));
            }

            TextoFino.dibujar(g, font, l, x0 + 16, y0 + 20 + i * 18, i == 0 ? -26054 : VERDE_OS, 1.16F);
        }

        String grande = Component.translatable("fabricador.celestech.iniciando").getString();
        TextoFino.centrado(g, font, grande, (x0 + x1) / 2F, y1 - 54,
                DibujoGui.mezcla(-26054, -1, 0.5F + 0.5F * Mth.sin(t * 10F)), 1.9F);
        // A 30-segment bar filled to u across the bottom of the boot screen.
        InstrumentosFinos.barraSegmentada(g, x0 + 28, y1 - 30, x1 - 28, y1 - 20, 30, u, -26054, -15795);
    }

    /**
     * Fills the sequence window: progress ring and product, the items held in the cell, then the
     * list of steps.
     */
    private void lateral(GuiGraphics g, float t, FabricadorBE.Instante in, CoreografiaFabricador.Momento mo) {
        FabricadorBE b = fab();
        int x0 = LX0;
        int x1 = LX1;
        int y0 = CAM_Y0;
        g.fill(x0, y0, x1, 276, PANEL);

        // Anillo de progreso con la pieza en el centro.
        int cx = x0 + 30;
        int cy = y0 + 30;
        float prog = b.progreso(in);
        DibujoGui.anillo(g, cx, cy, 24, -14012617, 1);
        int segs = 60;
        // The ring has 60 segments starting at the top and going clockwise on screen; progress 0.5
        // lights 30, and the last lit one is highlighted.
        int llenos = Math.round(prog * segs);
        DibujoGui.lote(g, () -> {
            for (int k1 = 0; k1 < llenos; k1++) {
                float a = (float) (k1 * Math.PI * 2.0 / segs - Math.PI / 2.0);
                int px = cx + Math.round(Mth.cos(a) * 24F);
                int py1 = cy + Math.round(Mth.sin(a) * 24F);
                DibujoGui.rect(g, px, py1, px + 2, py1 + 2, k1 == llenos - 1 ? -15795 : -26054);
            }
        });
        item(g, b.resultado(), cx - 16, cy - 16, 2F);
        zona(cx - 16, cy - 16, 32, 32, b.resultado(),
                List.of(Component.translatable("fabricador.celestech.tooltip.fabricando", Math.round(prog * 100F))
                        .withStyle(ChatFormatting.GOLD)));
        TextoFino.dibujar(g, font, recortar(b.resultado().getHoverName().getString(), x1 - x0 - 64, 1.16F), x0 + 60,
                y0 + 12, -1, 1.16F);
        TextoFino.dibujar(g, font, Math.round(prog * 100F) + "%, \u00d7" + b.resultado().getCount(), x0 + 60, y0 + 30,
                -11654, 1.1F);

        // Materiales dentro de la celda: los ya cogidos, el que se coge ahora y los que esperan.
        int cogidas = 0;

        // The number of COGER steps before the current step gives how many items are already
        // taken; item k counts as taken when k < cogidas.
        for (int i = 0; i < in.paso(); i++) {
            if (b.secuencia().get(i) == PasoFabricador.COGER) {
                cogidas++;
            }
        }

        List<ItemStack> dentro = b.dentro();

        for (int k = 0; k < dentro.size(); k++) {
            // Five item boxes per row, 36 pixels apart, rows 34 apart.
            int ix = x0 + 4 + (k % 5) * 36;
            int iy = y0 + 62 + (k / 5) * 34;
            boolean ya = k < cogidas;
            boolean ahora = k == mo.coger;
            g.fill(ix, iy, ix + 32, iy + 32, ahora ? DibujoGui.alfa(-26054, 90) : ya ? -15458020 : -15591909);

            if (!ya && !ahora) {
                itemTintado(g, dentro.get(k), ix, iy, 2F, 0.4F, 0.4F, 0.45F);
            } else {
                item(g, dentro.get(k), ix, iy, 2F);
            }

            if (ya) {
                DibujoGui.disco(g, ix + 28, iy + 4, 2, VERDE_OS);
            }

            zona(ix, iy, 32, 32, dentro.get(k),
                    List.of(Component.translatable(ya ? "fabricador.celestech.tooltip.en_campo"
                            : ahora ? "fabricador.celestech.tooltip.cogiendo" : "fabricador.celestech.tooltip.esperando")
                            .withStyle(ya ? ChatFormatting.GREEN : ChatFormatting.GRAY)));
        }

        // Lista de pasos (sin los de COGER).
        int py = y0 + 62 + (dentro.size() + 4) / 5 * 34 + 4;
        List<PasoFabricador> sec = b.secuencia();

        // COGER steps are skipped and the list stops once it reaches y 246, so long sequences are
        // cut at the bottom.
        for (int i = 0; i < sec.size() && py < 246; i++) {
            PasoFabricador p = sec.get(i);

            if (p == PasoFabricador.COGER) {
                continue;
            }

            boolean hecho = i < in.paso();
            boolean actual = i == in.paso();
            int c = colorPaso(p);
            g.fill(x0 + 4, py, x0 + 10, py + 6,
                    hecho ? DibujoGui.mezcla(c, PANEL, 0.5F)
                            : actual ? DibujoGui.mezcla(c, -1, 0.3F + 0.3F * Mth.sin(t * 6F)) : DibujoGui.alfa(c, 110));
            TextoFino.dibujar(g, font, p.texto().getString(), x0 + 16, py - 2,
                    hecho ? -10590608 : actual ? -1 : -3617325, 1.1F);

            if (hecho) {
                TextoFino.derecha(g, font, "\u2714", x1 - 6, py - 2, VERDE_OS, 1.1F);
            } else if (actual) {
                // The current step's bar fills with elapsed step time over the step's length, held
                // between 0 and 1, and turns to the pause color while paused.
                float u = Mth.clamp(in.segundos() / p.segundos(), 0F, 1F);
                g.fill(x1 - 44, py, x1 - 4, py + 4, -14539220);
                g.fill(x1 - 44, py, x1 - 44 + Math.round(40F * u), py + 4, in.pausado() ? -38310 : c);
            }

            py += 14;
        }
    }

    /** Línea de tiempo con un tramo por paso, proporcional a su duración, y una aguja en el instante actual. */
    private void lineaDeTiempo(GuiGraphics g, int x0, int y0, int x1, int y1, FabricadorBE.Instante in) {
        List<PasoFabricador> sec = fab().secuencia();
        float total = 0F;

        for (PasoFabricador p : sec) {
            total += p.segundos();
        }

        float x = x0;
        float aguja = x0;

        for (int i = 0; i < sec.size(); i++) {
            PasoFabricador p = sec.get(i);
            float w = (x1 - x0) * p.segundos() / total;
            boolean hecho = i < in.paso();
            boolean actual = i == in.paso();
            int c = colorPaso(p);
            g.fill(Math.round(x), y0, Math.round(x + w) - 2, y1,
                    hecho ? DibujoGui.mezcla(c, PANEL, 0.35F)
                            : actual ? DibujoGui.alfa(c, 200) : DibujoGui.alfa(c, 55));

            if (actual) {
                aguja = x + w * Mth.clamp(in.segundos() / p.segundos(), 0F, 1F);
            }

            x += w;
        }

        g.fill(Math.round(aguja), y0 - 4, Math.round(aguja) + 2, y1 + 4, -1);
    }

    /**
     * Efectos sobre el render 3D (láser, escaneo, arcos, destello), en píxeles de pantalla según las marcas
     * que dejó el renderer.
     */
    private void efectosCamara(GuiGraphics g, CoreografiaFabricador.Momento mo, float t) {
        FabricadorRenderer.Marcas m = FabricadorRenderer.MARCAS;

        if (m.centro == null) {
            return;
        }

        DibujoGui.vaciar(g);
        g.pose().pushPose();
        g.pose().last().pose().set(base);
        g.pose().scale(1F / escala, 1F / escala, 1F);
        g.pose().translate(-desX, -desY, 400F);
        float s = escala * V_CAM.s();
        int cx = Math.round(m.centro.x);
        int cy = Math.round(m.centro.y);

        if (mo.campo > 0.05F && m.pozo != null) {
            DibujoGui.linea(g, m.pozo.x, m.pozo.y, cx, cy, DibujoGui.alfa(-26054, Math.round(70F * mo.campo)));
        }

        if (mo.soldar > 0.05F && m.laser != null) {
            DibujoGui.linea(g, m.laser.x, m.laser.y, cx, cy, DibujoGui.alfa(-7496, Math.round(255F * mo.soldar)));
            DibujoGui.brilloSuave(g, cx, cy, Math.round(6F * s), -16288, Math.round(200F * mo.soldar));
            // Seeding with t * 20 keeps the sparks still within each twentieth of a t unit and
            // makes them jump between them.
            Random r = new Random((long) (t * 20F));

            for (int k = 0; k < 6; k++) {
                // Sparks scatter from -5 to 5 horizontally and -6 to 2 vertically around the
                // center, times s.
                DibujoGui.punto(g, cx + Math.round((r.nextInt(11) - 5) * s), cy + Math.round((r.nextInt(9) - 6) * s),
                        DibujoGui.alfa(-11654, 220));
            }
        }

        if (mo.escaneo > 0.05F) {
            // The scan line rises above the center by alturaEscaneo * 6 * s, with beams from each
            // head mark to it.
            float yy = cy - mo.alturaEscaneo * 6F * s;

            for (Vector3f c : m.cabezal) {
                if (c != null) {
                    DibujoGui.linea(g, c.x, c.y, cx, yy, DibujoGui.alfa(-42436, Math.round(200F * mo.escaneo)));
                }
            }

            DibujoGui.linea(g, cx - 9F * s, yy, cx + 9F * s, yy,
                    DibujoGui.alfa(-30112, Math.round(220F * mo.escaneo)));
            DibujoGui.esquinasCaja(g, Math.round(cx - 9F * s), Math.round(cy - 9F * s), Math.round(cx + 9F * s),
                    Math.round(cy + 9F * s), Math.round(3F * s),
                    DibujoGui.alfa(-15795, Math.round(220F * mo.escaneo)));
        }

        if (mo.arcos > 0.05F) {
            Random r = new Random((long) (t * 9F));

            for (Vector3f c : m.cabezal) {
                if (c != null) {
                    float px = c.x;
                    float py = c.y;

                    // Each arc has five jittered segments of ±3 * s; the last point has no jitter,
                    // so every arc ends exactly on the center.
                    for (int k = 1; k <= 5; k++) {
                        float f = k / 5F;
                        float nx = Mth.lerp(f, c.x, cx) + (k < 5 ? (r.nextInt(7) - 3) * s : 0F);
                        float ny = Mth.lerp(f, c.y, cy) + (k < 5 ? (r.nextInt(7) - 3) * s : 0F);
                        DibujoGui.linea(g, px, py, nx, ny, DibujoGui.alfa(-9824, Math.round(230F * mo.arcos)));
                        px = nx;
                        py = ny;
                    }
                }
            }

            DibujoGui.brilloSuave(g, cx, cy, Math.round(8F * s), -16288, Math.round(160F * mo.arcos));
        }

        if (mo.destello > 0.05F) {
            DibujoGui.brilloSuave(g, cx, cy, Math.round((10F + 30F * mo.destello) * s), -7496,
                    Math.round(130F * mo.destello));
        }

        g.pose().popPose();
    }

    /** Esquema 2D de la celda: rejilla, anillo, pieza y los dos brazos según la coreografía. */
    private void telemetria(GuiGraphics g, int x0, int y0, int x1, int y1, CoreografiaFabricador.Momento mo, float t) {
        int cx = (x0 + x1) / 2;
        int suelo = y1 - 56;
        float k = 4.6F;

        DibujoGui.lote(g, () -> {
            for (int gx = x0 + 12; gx < x1; gx += 20) {
                DibujoGui.rect(g, gx, y0 + 2, gx + 1, y1 - 2, 208655359);
            }

            for (int gy = y0 + 12; gy < y1; gy += 20) {
                DibujoGui.rect(g, x0 + 2, gy, x1 - 2, gy + 1, 208655359);
            }
        });
        g.fill(x0 + 20, suelo, x1 - 20, suelo + 2, DibujoGui.alfa(CIAN, 120));

        int py = suelo - Math.round(9.2F * k);
        // The ring is an ellipse whose horizontal radius follows |cos| of its angle, at least 1;
        // at 60 degrees rx = round(43.7 * 0.5) = 22 while ry stays 44.
        float abre = Math.abs(Mth.cos(mo.anillo * Mth.DEG_TO_RAD));
        int rx = Math.max(1, Math.round(9.5F * k * abre));
        int ry = Math.round(9.5F * k);
        DibujoGui.lote(g, () -> {
            for (int s = 0; s < 72; s++) {
                float a = s * Mth.TWO_PI / 72F;
                int px = cx + Math.round(Mth.cos(a) * rx);
                int pyy = py - Math.round(3.5F * k) + Math.round(Mth.sin(a) * ry);
                DibujoGui.rect(g, px, pyy, px + 2, pyy + 2, DibujoGui.alfa(-26054, 170));
            }
        });
        g.fill(cx - 6, py - 6, cx + 6, py + 6, DibujoGui.alfa(VERDE_OS, 200));

        for (int i = 0; i < 2; i++) {
            // p[1], p[2] and p[3] are degree angles from vertical for three chained segments of
            // 13, 12 and 4 units; dir mirrors the second arm.
            float[] p = mo.brazos[i];
            int dir = i == 0 ? 1 : -1;
            // The first arm's base sits left of center and reaches right; the second sits right
            // and reaches left.
            float bx = cx - dir * 13.6F * k;
            float by = suelo - 7.2F * k;
            float ex = bx + dir * Mth.sin(p[1] * Mth.DEG_TO_RAD) * 13F * k;
            float ey = by - Mth.cos(p[1] * Mth.DEG_TO_RAD) * 13F * k;
            float wx = ex + dir * Mth.sin(p[2] * Mth.DEG_TO_RAD) * 12F * k;
            float wy = ey - Mth.cos(p[2] * Mth.DEG_TO_RAD) * 12F * k;
            float off = i == 0 ? 4F : 4F;
            float tx = wx + dir * Mth.sin(p[3] * Mth.DEG_TO_RAD) * off * k;
            float ty = wy - Mth.cos(p[3] * Mth.DEG_TO_RAD) * off * k;
            g.fill(Math.round(bx) - 8, Math.round(by), Math.round(bx) + 8, suelo, -14012102);
            DibujoGui.linea(g, bx, by, ex, ey, -3617325);
            DibujoGui.linea(g, bx, by + 1F, ex, ey + 1F, -7695973);
            DibujoGui.linea(g, ex, ey, wx, wy, -3617325);
            DibujoGui.linea(g, ex, ey + 1F, wx, wy + 1F, -7695973);
            DibujoGui.linea(g, wx, wy, tx, ty, i == 0 ? -15795 : -7496);

            for (float[] j : new float[][]{{bx, by}, {ex, ey}, {wx, wy}}) {
                DibujoGui.disco(g, Math.round(j[0]), Math.round(j[1]), 2, -26054);
            }

            TextoFino.dibujar(g, font, i == 0 ? "P-1" : "L-2", Math.round(bx) - 12, suelo + 6, -7695973, 1.0F);

            // Only the second arm's tip draws the weld line to the piece.
            if (i == 1 && mo.soldar > 0.05F) {
                DibujoGui.linea(g, tx, ty, cx, py, DibujoGui.alfa(-7496, Math.round(255F * mo.soldar)));
            }
        }

        if (mo.destello > 0.05F) {
            DibujoGui.brilloSuave(g, cx, py, Math.round(16F + 40F * mo.destello), -7496,
                    Math.round(120F * mo.destello));
        }
    }

    /**
     * Each step type has a color used by the title strip, step list and timeline; the switch
     * covers every step value.
     */
    static int colorPaso(PasoFabricador p) {
        return switch (p) {
            case PREPARAR -> -7362360;
            case COGER -> -3617325;
            case SOLDAR -> -15795;
            case ENSAMBLAR -> -3110832;
            case CALIBRAR -> -38310;
            case CARGAR -> CIAN;
            case ENTREGAR -> VERDE_OS;
            case UNIR -> -24512;
        };
    }

    // ── La mesa: bandeja, salida y modo automático ─────────────────────
    private void mesa(GuiGraphics g, int mxf, int myf, float pt) {
        FabricadorBE b = fab();
        int x1 = 574;
        TextoFino.dibujar(g, font,
                Component.translatable("fabricador.celestech.bandeja").getString().toUpperCase(Locale.ROOT), 454F,
                62F, -26054, 0.9F);
        String salida = Component.translatable("fabricador.celestech.salida").getString().toUpperCase(Locale.ROOT);
        int sy = 211;
        TextoFino.dibujar(g, font, salida, 454F, sy, -26054, 0.9F);

        for (Slot s : menu.slots) {
            if (!(s instanceof SlotItemHandler)) {
                continue;
            }

            ChasisFino.ranura(g, s.x, s.y);

            // Marco en las ranuras de salida.
            if (s.getSlotIndex() >= 9) {
                int fx = s.x * 2 - 2;
                int fy = s.y * 2 - 2;
                g.fill(fx, fy, fx + 36, fy + 2, -9811422);
                g.fill(fx, fy + 34, fx + 36, fy + 36, -9811422);
                g.fill(fx, fy, fx + 2, fy + 36, -9811422);
                g.fill(fx + 34, fy, fx + 36, fy + 36, -9811422);
            }
        }

        // Flecha junto al rótulo de salida.
        int ax = 456 + Math.round(font.width(salida) * 0.9F) + 4;
        int ay = sy + 1;
        int color = b.trabajando() ? -26054 : -12959413;

        for (int k = 0; k < 4; k++) {
            g.fill(ax + k, ay + k, ax + 7 - k, ay + k + 1, color);
        }

        // The detection message is shown only when automatic mode is on and the machine is idle,
        // and it is squeezed into the space right of the arrow.
        if (b.automatico() && !b.trabajando()) {
            FabricadorBE.Deteccion d = b.deteccion();
            String clave = switch (d) {
                case VACIA -> "auto_vacia";
                case NINGUNO -> "auto_ninguno";
                case VARIOS -> "auto_varios";
                case UNO -> "auto_listo";
            };
            int col = d == FabricadorBE.Deteccion.UNO ? -26054 : d == FabricadorBE.Deteccion.VACIA ? -3617325 : -26022;
            TextoFino.derechaAjustado(g, font, Component.translatable("fabricador.celestech." + clave).getString(),
                    x1 - 2, sy + 1, x1 - ax - 14, col, 0.8F);
        }

        DibujoGui.vaciar(g);
        g.pose().pushPose();
        g.pose().scale(2F, 2F, 1F);
        // Drawn without a vista, so the fine pointer is just halved.
        automatico.render(g, mxf / 2, myf / 2, pt);
        g.pose().popPose();

        boolean apagada = b.estadoOs().apagada;
        // The switch is right-aligned at 572, the same x clicProduccion tests; the returned hover
        // flag shows its label.
        boolean encima = PlacaEstadoOs.soloInterruptor(g, x1 - 2, AUTO_Y0, AUTO_Y1, apagada,
                b.trabajando() && !b.pausado(), mxf, myf);
        DibujoGui.vaciar(g);

        if (encima) {
            PlacaEstadoOs.rotulo(g, font, apagada, mxf, myf);
        }
    }

    // ── Tooltips ───────────────────────────────────────────────────────
    @Override
    protected void renderTooltip(GuiGraphics g, int mx, int my) {
        tooltipCatalogo(g, mx, my);
        super.renderTooltip(g, mx, my);
    }

    private void tooltipCatalogo(GuiGraphics g, int mx, int my) {
        // El tooltip de la ranura manda.
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
            return;
        }

        // Uses the same doubling as dibujarFondo, so it matches the zones stored in desktop
        // coordinates.
        Zona z = zonaFina(mx * 2, my * 2);

        if (z != null) {
            List<Component> lineas = new ArrayList<>(getTooltipFromContainerItem(z.stack()));
            lineas.addAll(z.extra());
            lineas.addAll(ayudaJei());
            enVentana(g, mx, my, (rx, ry) -> g.renderComponentTooltip(font, lineas, rx, ry));
            return;
        }

        if (!enCatalogo(mx * 2, my * 2)) {
            return;
        }

        // Locked recipes have no zone, so the cell under the pointer is found from the grid
        // layout.
        RecetaFabricador r = bajoRaton(V_CAT.fuenteX(mx * 2), V_CAT.fuenteY(my * 2));

        if (r != null && estado(r) == Estado.BLOQUEADO) {
            enVentana(g, mx, my,
                    (rx, ry) -> g.renderComponentTooltip(font,
                            List.of(Component.literal("???"),
                                    Component.translatable("fabricador.celestech.requiere", r.tier())
                                            .withStyle(ChatFormatting.RED)), rx, ry));
        }
    }

    @Nullable
    private RecetaFabricador bajoRaton(double fx, double fy) {
        List<RecipeHolder<RecetaFabricador>> lista = planos();
        int i = indiceBajo(fx, fy);
        return i >= 0 && i < lista.size() ? lista.get(i).value() : null;
    }

    /** Índice en la lista del catálogo de la celda bajo el punto, o -1 si cae fuera o en un hueco. */
    private int indiceBajo(double fx, double fy) {
        double x = fx - GX0;
        double y = fy - GRID_Y;

        if (x < 0 || y < 0) {
            return -1;
        }

        int col = (int) (x / (CELDA + HUECO));
        int fila = (int) (y / (CELDA + HUECO));

        if (col < COLS && fila < FILAS_VISIBLES && x % (CELDA + HUECO) < CELDA && y % (CELDA + HUECO) < CELDA) {
            return (fila + desplazamiento) * COLS + col;
        }

        return -1;
    }

    // ── Entrada ────────────────────────────────────────────────────────
    private boolean clicProduccion(double mxf, double myf, int boton) {
        FabricadorBE b = fab();

        if (PlacaEstadoOs.clic(menu.posicionMaquina(), menu.estadoOsPack(), 572,
                AUTO_Y0, AUTO_Y1, mxf, myf, boton)) {
            return true;
        }

        if (clicBoton(automatico, null, mxf, myf, boton)) {
            return true;
        }

        // While working, only abort and repeat can take the click.
        if (b.trabajando()) {
            return clicBoton(abortar, V_SEC, mxf, myf, boton) || clicBoton(repetir, V_SEC, mxf, myf, boton);
        }

        if (clicBoton(fabricar, V_PIEZA, mxf, myf, boton) || clicBoton(rellenar, V_PIEZA, mxf, myf, boton)) {
            return true;
        }

        for (BotonFino c : cantidades) {
            if (clicBoton(c, V_PIEZA, mxf, myf, boton)) {
                return true;
            }
        }

        if (!enCatalogo(mxf, myf)) {
            return false;
        }

        double fx = V_CAT.fuenteX(mxf);
        double fy = V_CAT.fuenteY(myf);

        // Pestañas de tier.
        int px = GX0;

        // Six tabs with the same widths and gaps as catalogo, so clicks hit what is drawn.
        for (int i = 0; i < 6; i++) {
            int w = i == 0 ? 60 : 36;

            if (dentro(fx, fy, px, CY0, px + w, CY0 + 20)) {
                filtro = i;
                desplazamiento = 0;
                return true;
            }

            px += w + 4;
        }

        // Se elige por el índice en la lista completa, no en la filtrada.
        List<RecipeHolder<RecetaFabricador>> lista = planos();
        int i = indiceBajo(fx, fy);

        if (i >= 0 && i < lista.size()) {
            List<RecipeHolder<RecetaFabricador>> todos = FabricadorBE.planos(minecraft.level);
            accion(0, todos.indexOf(lista.get(i)));
            return true;
        }

        return false;
    }

    private boolean enCatalogo(double mxf, double myf) {
        // True only when the production app is in front, the machine is idle, and the point lies
        // within the catalogue window's content rectangle.
        return escritorio.appLocalId() == 1 && !fab().trabajando() && dentro(mxf, myf, 26, 60, 294, 264);
    }

    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // The desktop gets fine coordinates and deltas first; the superclass handles the drag only
        // if the desktop does not.
        return escritorio.alArrastrar(mx * 2.0, my * 2.0, boton, dx * 2.0, dy * 2.0)
                || super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2.0, my * 2.0, boton) || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // The two callbacks open machine tabs 1 and 2; when the desktop takes the click, slot
        // visibility is refreshed at once rather than on the next frame.
        if (escritorio.alClic(mx * 2.0, my * 2.0, boton,
                () -> PestanasMaquina.abrir(menu.fabricador.getBlockPos(), 1),
                () -> PestanasMaquina.abrir(menu.fabricador.getBlockPos(), 2))) {
            menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(false,
                    fab().estadoOs());
            return true;
        }

        return super.alClic(mx, my, boton);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Uses the last escala and desX set during drawing. Wheel up, positive dy, lowers the
        // scroll by one row; catalogo clamps it on the next draw.
        double fx = (mx - desX) / escala * 2.0;
        double fy = (my - desY) / escala * 2.0;

        if (enCatalogo(fx, fy)) {
            desplazamiento -= (int) Math.signum(dy);
            return true;
        }

        return super.mouseScrolled(mx, my, dx, dy);
    }

    /** Recorta el texto con "…" para que quepa en {@code ancho} a la escala dada. */
    private String recortar(String s, int ancho, float escala) {
        if (font.width(s) * escala <= ancho) {
            return s;
        }

        while (s.length() > 1 && font.width(s + "\u2026") * escala > ancho) {
            s = s.substring(0, s.length() - 1);
        }

        return s + "\u2026";
    }

    /**
     * Half-open test, the same convention as Zona.contiene.
     */
    private static boolean dentro(double x, double y, int x0, int y0, int x1, int y1) {
        return x >= x0 && x < x1 && y >= y0 && y < y1;
    }
}
