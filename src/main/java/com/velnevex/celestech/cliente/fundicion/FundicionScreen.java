package com.velnevex.celestech.cliente.fundicion;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.BotonFino;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.RelojFino;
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
import com.velnevex.celestech.fundicion.CalorAstro;
import com.velnevex.celestech.fundicion.Firma;
import com.velnevex.celestech.fundicion.FundicionBE;
import com.velnevex.celestech.fundicion.FundicionMenu;
import com.velnevex.celestech.fundicion.RecetaFundicion;
import com.velnevex.celestech.fundicion.ReglasFundicion;
import com.velnevex.celestech.fundicion.ReglasFundicion.Situacion;
import com.velnevex.celestech.red.AccionMaquinaPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * La "Pantalla de Fundir". También se pinta dentro de un monitor. A la
 * izquierda, el astro cargado; al centro, las cuatro filas de crisol, cada
 * una con su receta y una barra de orbita que se arrastra y se envía al
 * soltar. El número de cada fila es la velocidad del proceso en esa orbita.
 * La receta se lee del mundo.
 */
public class FundicionScreen extends PantallaFina<FundicionMenu> implements PantallaEnMonitor {

    // ── Geometría ─────────────────────────────────────────────────────────────
    // Los botones del control van a 2× en un PoseStack.
    public static final int ANCHO = 300;
    /**
     * Panel size in GUI units; mouse positions are doubled against these units before the desktop
     * and the drawing code use them.
     */
    public static final int ALTO = 256;

    /** Extremos de la barra de orbita (a media escala). */
    private static final int BX0 = 134;
    /**
     * Both ends are in GUI half scale, so the bar is drawn from 268 to 536 in background
     * coordinates, a span of 268 that orbitaEn and the thumb map onto the orbit range from the
     * astro's minimum to 40.
     */
    private static final int BX1 = 268;
    /** Alto de cada fila de crisol. */
    private static final int ALTO_T = 34;

    /**
     * Red and gold are shared by colorEstado and colorZona; VERDE_0 to VERDE_1 is the speed
     * gradient colorZona uses for good zones, and GRIS_ZONA marks unusable zones and the bar
     * without an astro.
     */
    private static final int VERDE_0 = 0xFF2C6E46;
    private static final int VERDE_1 = 0xFF7FE0A0;
    private static final int DORADO = 0xFFFFC24D;
    private static final int ROJO_ZONA = 0xFFFF6A5A;
    private static final int GRIS_ZONA = 0xFF39404A;
    private static final int COLUMNA = 0xFF111418;
    private static final int TARJETA = 0xFF1C2127;
    private static final int BORDE = 0xFF0B0D10;
    private static final int FILO = 0xFF2C333C;
    private static final int AZUL_CONTROL = 0xFF5CA8E6;

    // Estrellas fijas del visor del astro.
    private static final float[][] ESTRELLAS = DibujoGui.estrellasDeFondo(40, 0x0F0D1C10L);

    // ── Los dos visores ───────────────────────────────────────────────────────
    private record Vista(int x, int y, float s, int sx, int sy) {
        /**
         * Inverts the visor mapping, screen = x + (source − sx)·s, turning a background point into
         * the block's source coordinates; for V_CRIS, 156 maps back to 176.
         */
        double fuenteX(double ox) { return sx + (ox - x) / s; }
        double fuenteY(double oy) { return sy + (oy - y) / s; }
        /**
         * Translation in GUI units, half of background, that together with a scale of s places a
         * slot given in GUI coordinates where the block's own drawing puts it; for V_CRIS it is
         * (156 − 176·0.738)/2 ≈ 13.05.
         */
        float dxGui() { return (x - sx * s) / 2.0f; }
        float dyGui() { return (y - sy * s) / 2.0f; }
    }

    /** Columna del astro: origen 8,40 → 26,60 en el fondo. */
    private static final Vista V_ASTRO = new Vista(26, 60, 0.74390244f, 8, 40);
    /** Filas de crisol: origen 176,40 → 156,60 en el fondo. */
    private static final Vista V_CRIS = new Vista(156, 60, 0.7380952f, 176, 40);
    /** Fin visible del visor izquierdo. */
    private static final int ASTRO_FIN = Math.round(60 + 186 * V_ASTRO.s());

    // ── Crisol cuya orbita se arrastra (-1 si ninguno) ─────────────────────────
    private int arrastrando = -1;
    /**
     * Orbit shown for the row being dragged; it is only read while arrastrando names that row, and
     * the synced menu value takes over once the drag ends.
     */
    private float orbitaArrastrada;
    /**
     * Crucible limit for the current tier, passed to every situacion call; it stays at
     * Float.MAX_VALUE until the first tick or background draw sets it.
     */
    private float limite = Float.MAX_VALUE;

    /**
     * Created in init; containerTick and the drawing code dereference them, so init must run
     * before either, which is why enMonitor calls init itself.
     */
    private BotonFino confirmar;
    private BotonFino repetir;
    private BotonFino automatico;

    /** El escritorio del OS: Producción, automatización, enlaces a Mejoras y Tier, ajustes y seguridad. */
    private final EscritorioOs escritorio;

    /**
     * The desktop's app list: Produccion with id 1, automation, links to the upgrade and tier
     * screens with ids 3 and 4, settings and security. The upgrade link's badge shows "!" when the
     * upgrades are overheated, nothing when there are no chips, and otherwise the chip count, with
     * a red accent only in the overheated case.
     */
    public FundicionScreen(FundicionMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        var f = menu.fundicion;
        escritorio = new EscritorioOs(f.getBlockPos(), List.of(
                new Produccion(),
                new AppAutomatizacion(f.getBlockPos()),
                new AppEnlaceExterno(3,
                        Component.translatable("gui.celestech.os.app.mejoras").getString(),
                        2, 0xFF58D68D,
                        () -> f.mejoras().sobrecalentada() ? "!"
                                : f.mejoras().chips().isEmpty() ? null
                                : String.valueOf(f.mejoras().chips().size()),
                        () -> f.mejoras().sobrecalentada() ? 0xFFE05252 : 0xFF58D68D,
                        (g, fu, t) -> MejorasScreen.dibujarVistaMonitor(g, fu, f, t)),
                new AppEnlaceExterno(4,
                        Component.translatable("gui.celestech.os.app.tier").getString(),
                        3, 0xFFF5C442, () -> null, () -> 0xFFF5C442,
                        (g, fu, t) -> TierScreen.dibujarVistaMonitor(g, fu, f, t)),
                new AppAjustes(f.getBlockPos(), menu::estadoOsPack),
                new AppSeguridad(f)));
    }

    /** Una Pantalla de Fundir viva para dibujarla dentro de un monitor. */
    public static FundicionScreen enMonitor(FundicionBE f) {
        // Builds a menu with container id 0 around the local player's inventory and the block's
        // data, then runs init at the panel's own size so the buttons exist before the first tick
        // or draw; a local player must be present.
        Minecraft mc = Minecraft.getInstance();
        var inv = mc.player.getInventory();
        var s = new FundicionScreen(new FundicionMenu(0, inv, f, f.datos()), inv, f.getDisplayName());
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    @Override
    protected void init() {
        // Button boxes are in GUI units and drawn under a 2× scale, so bx 238 and width 49 land at
        // 476 to 574 in background coordinates, inside the control window that runs from 472 to
        // 576.
        super.init();
        // Los tres botones del control, en columna; se dibujan a 2× por PoseStack.
        int bx = 238;
        int bw = 49;
        // The last supplier gives the lit state: automatic reflects the machine's flag, repeat the
        // menu's flag, and confirm is never lit.
        automatico = new BotonFino(bx, 31, bw, 11, () -> Component.translatable("fabricador.celestech.automatico"),
                BotonFino.Icono.REFRESCAR, 1.1f, () -> accion(5, 0),
                () -> menu.fundicion.automatico());
        repetir = new BotonFino(bx, 44, bw, 11, () -> Component.translatable("fundicion.celestech.repetir"),
                BotonFino.Icono.NINGUNO, 1.1f, () -> accion(4, 0), () -> menu.repetir());
        // Its label follows the phase, reading abort while the machine is working and confirm
        // otherwise; pulsarConfirmar makes the same check at click time.
        confirmar = new BotonFino(bx, 57, bw, 14,
                () -> Component.translatable(menu.fase().trabajando() ? "fundicion.celestech.abortar"
                        : "fundicion.celestech.confirmar"),
                BotonFino.Icono.PLAY, 1.2f, this::pulsarConfirmar, () -> false);
    }

    /**
     * Sends one action code and its value for this machine's position; only the payload goes out,
     * and no field of this screen changes here.
     */
    private void accion(int accion, int valor) {
        AccionMaquinaPayload.enviar(menu.posicionMaquina(), accion, valor);
    }

    private void pulsarConfirmar() {
        // The phase is read again at click time, so a click after the machine has started aborts
        // rather than confirming.
        accion(menu.fase().trabajando() ? 3 : 2, 0); // 3 aborta, 2 confirma
    }

    /** Fuera de pestaña, la escala la calcula el escritorio del OS. */
    @Override
    protected void ajustarEscala() {
        // As a tab the parent scales the panel; otherwise escala, desX and desY all come from the
        // desktop's own fit of the image into the window.
        if (esPestana()) { super.ajustarEscala(); return; }
        var esc = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
        escala = esc.escala();
        desX = esc.desX();
        desY = esc.desY();
    }

    // ── Vista en monitor ───────────────────────────────────────────────────────
    @Override
    public int anchoEnMonitor() { return ANCHO; }

    /**
     * The monitor view is 300 wide and 160 high, painted at scale 4, separate from ALTO.
     */
    @Override
    public int altoEnMonitor() { return 160; }

    @Override
    public int escalaMonitor() { return 4; }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // The off-screen mouse leaves buttons and notes without hover; after a flush only machine
        // slots are painted, and only if active and holding an item, so player inventory and empty
        // slots never appear on the monitor.
        dibujarFondo(g, partialTick, -1000, -1000); // ratón fuera de la pantalla
        DibujoGui.vaciar(g);
        for (Slot s : menu.slots) {
            if (!(s instanceof SlotItemHandler) || !s.isActive() || !s.hasItem()) continue;
            renderSlot(g, s); // solo las ranuras de la máquina con objeto
        }
    }

    @Override
    public void tickEnMonitor() {
        // Lets a monitor drive the same per-tick update as the open screen: the limit and the
        // confirm button's state.
        containerTick();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Refreshing limite here keeps situacion and colorZona in step with the tier even between
        // draws.
        limite = ReglasFundicion.limiteCrisol(menu.tier());
        // En marcha siempre se puede abortar; parada, solo si no hay motivo
        // que lo impida.
        boolean trabaja = menu.fase().trabajando();
        // When stopped, any reason text from the machine disables confirm; while working it stays
        // active so abort is always reachable.
        confirmar.active = trabaja || porQueNo() == null;
    }

    // ── Lecturas del menú ──────────────────────────────────────────────────────
    @Nullable private TipoAstro astro() { return menu.fundicion.astro(); }
    /**
     * usables bounds the rows that barraBajo, the Óptima test and the crucible pips look at;
     * bloqueado comes from the menu's visibility flag for each row.
     */
    private int usables() { return menu.fundicion.crisolesUsables(); }
    private boolean bloqueado(int i) { return !menu.crisolVisible(i); }

    /** En marcha, la receta fijada en el crisol; parada, la que casan sus ranuras. */
    @Nullable private RecetaFundicion receta(int i) {
        // Menu slots 1 to 4 hold each row's input and 10 to 13 its additive; while stopped the
        // recipe is looked up in the client level with the astro's signature, and the result is
        // null without a level or without a match.
        if (menu.fase().trabajando()) return menu.fundicion.recetaDelCrisol(i);
        var e = menu.getSlot(1 + i).getItem();
        var ad = menu.getSlot(10 + i).getItem();
        if (minecraft == null || minecraft.level == null) return null;
        var h = FundicionBE.recetaDe(minecraft.level, e, ad, CalorAstro.firma(astro()));
        return h == null ? null : h.value();
    }

    /** La orbita a mostrar de un crisol: la del arrastre en curso o la sincronizada. */
    private float orbita(int i) {
        // During a drag only the dragged row shows the local value; every other row keeps the
        // synced orbit.
        return arrastrando == i ? orbitaArrastrada : menu.orbita(i);
    }

    private Situacion situacion(int i) {
        // Gives null when no astro is loaded; a null recipe still goes through ReglasFundicion so
        // the row can show its no-recipe state.
        TipoAstro a = astro();
        if (a == null) return null;
        return ReglasFundicion.situacion(receta(i), CalorAstro.firma(a), limite,
                CalorAstro.temperatura(a, orbita(i)));
    }

    private static int colorEstado(Situacion s) {
        // Null and the three non-melting states share one grey, good melting is light green, the
        // cap state gold, and slag or broken red.
        if (s == null) return 0xFF4A515B;
        return switch (s.estado()) {
            case BIEN -> VERDE_1;
            case TOPE -> DORADO;
            case ESCORIA, ROTO -> ROJO_ZONA;
            case FRIO, FALTA_FIRMA, SIN_RECETA -> 0xFF4A515B;
        };
    }

    @Nullable
    private Component porQueNo() {
        // While working there is no blocking reason, which keeps confirm, then abort, enabled and
        // hides the red text in the control column.
        return menu.fase().trabajando() ? null : menu.fundicion.porQueNo();
    }

    // ── Resumen para el escritorio ─────────────────────────────────────────────
    /** El texto de estado de la máquina. */
    public static Component textoEstado(FundicionBE f) {
        // Paused wins only when the machine is stopped and not working; otherwise the phase's enum
        // name, lower-cased under the root locale, is appended to the fase key, so each phase
        // needs a matching translation.
        if (f.parada() && !f.fase().trabajando())
            return Component.translatable("gui.celestech.os.en_pausa");
        return Component.translatable("fundicion.celestech.fase."
                + f.fase().name().toLowerCase(Locale.ROOT));
    }

    /** Ámbar en marcha, gris en reposo. */
    public static int colorEstado(FundicionBE f) {
        // Paired with textoEstado for the desktop header: amber while working, grey otherwise.
        return f.fase().trabajando() ? 0xFFFFD27A : 0xFF8A919B;
    }

    // ── Fondo ─────────────────────────────────────────────────────────────────
    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        // Flushes pending batches and refreshes the limit before anything is drawn, so every row
        // below uses the current tier.
        DibujoGui.vaciar(g);
        limite = ReglasFundicion.limiteCrisol(menu.tier());
        // En un monitor no hay ratón: -1000 deja todo sin hover.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        // GUI mouse coordinates are doubled into background coordinates; on a monitor, -1000 keeps
        // every hover test false.
        int mxf = enMonitor ? -1000 : mx * 2;
        int myf = enMonitor ? -1000 : my * 2;
        var f = menu.fundicion;
        var os = f.estadoOs();
        // Fuera del monitor, el estado del OS llega sincronizado por el menú.
        if (!enMonitor) {
            // Off the monitor, the OS state is overwritten each frame from the menu's packed copy,
            // and the desktop syncs it for multiplayer, told whether the cursor carries nothing.
            os.unpackEstado(menu.estadoOsPack());
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }
        // Set every frame so the machine slots show or hide with the desktop's current app; alClic
        // also recomputes it right after a desktop click.
        menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(enMonitor, os);

        boolean trabaja = menu.fase().trabajando();
        String cicloTxt = trabaja ? Component.translatable("fundicion.celestech.fase."
                + menu.fase().name().toLowerCase(Locale.ROOT)).getString() : "-";
        TipoAstro a = astro();
        String ioRes = a == null ? "-" : a.nombre().getString();
        String segRes = Component.translatable(f.bloqueada() ? "gui.celestech.os.red_cerrada"
                : "gui.celestech.os.red_publica").getString();

        // Without an astro the desktop gets a life of 0, and the tier is raised to at least 1
        // before it is shown.
        ChasisFino.enFino(g, () -> {
            escritorio.dibujar(g, font,
                    os, f.getDisplayName().getString(), textoEstado(f).getString(), colorEstado(f),
                    Math.max(1, menu.tier()), a == null ? 0f : menu.vida(), cicloTxt, -1,
                    ioRes, segRes, f.mejoras().chips().size(), f.mejoras().getSlots(), 0f, 0, 1, 0,
                    mxf, myf, KitFino.reloj(), partialTick, enMonitor);
        });
    }

    // ── App local 1: Producción ────────────────────────────────────────────────
    private final class Produccion implements AppOs {
        /**
         * Id 1 is what enCrisoles checks through appLocalId, so the orbit note and the crucible
         * clicks only react while this app is open.
         */
        @Override public int id() { return 1; }
        @Override public String nombre() {
            return Component.translatable("gui.celestech.os.app.produccion").getString();
        }
        @Override public int indiceIcono() { return 0; }
        @Override public int colorAcento() { return 0xFFF5A642; }
        /** Muestra las ranuras de la máquina. */
        @Override public boolean usaRanurasProduccion() { return true; }

        @Override
        public void dibujar(GuiGraphics g, Font f, int mxf, int myf, float t,
                float pt, boolean enMonitor) {
            // Both calls receive background coordinates from the desktop, which is why the drawing
            // and click code below works at 2× and halves for buttons and bars.
            dibujarProduccion(g, mxf, myf, t, pt, enMonitor);
        }

        @Override public boolean alClic(double mxf, double myf, int boton) {
            return clicProduccion(mxf, myf, boton);
        }
    }

    // ── Geometría del cuerpo (coordenadas del fondo) ───────────────────────────
    private static final int VISOR_X = 122, VISOR_Y = 82, VISOR_R = 38, VY0 = 46, VY1 = 266;
    /**
     * Top of the content below the window titles, 46 + 14 = 60; it is also the upper bound of the
     * crucible hit area.
     */
    private static final int CONTENIDO_Y = VY0 + 14;          // inicio del contenido bajo el título
    private static final int ASTRO_X0 = 24, ASTRO_X1 = 150;
    private static final int CRIS_X0 = 154, CRIS_X1 = 468;
    private static final int CTRL_X0 = 472, CTRL_X1 = 576;
    private static final int ESC_Y0 = 158;
    /**
     * The switch strip spans 168 to 184 in background coordinates; drawing and click both use
     * these bounds with the right edge CTRL_X1 − 4 = 572.
     */
    private static final int INT_Y0 = 168, INT_Y1 = INT_Y0 + 16;
    private static final int AVISO_Y = 200;

    private static String titulo(String c) {
        return Component.translatable("fundicion.celestech.ventana." + c).getString();
    }

    // ── App Producción ─────────────────────────────────────────────────────────
    private void dibujarProduccion(GuiGraphics g, int mxf, int myf, float t, float pt, boolean enMonitor) {
        // Drawing order: the three windows, the astro block, the activity strip, the crucible
        // block and the control column, with the orbit note last so it lies over everything; the
        // note is skipped on a monitor, where there is no pointer.
        TipoAstro a = astro();

        // Tres ventanas con título: astro, crisoles y control.
        VentanaOs.dibujar(g, font, ASTRO_X0, VY0, ASTRO_X1, VY1, titulo("astro"),
                a == null ? 0xFFFF9A3A : (0xFF000000 | a.color()));
        VentanaOs.dibujar(g, font, CRIS_X0, VY0, CRIS_X1, VY1, titulo("crisoles"), 0xFFFF9A3A);
        VentanaOs.dibujar(g, font, CTRL_X0, VY0, CTRL_X1, VY1, titulo("control"), AZUL_CONTROL);

        // ── El astro ──
        enVista(g, V_ASTRO, ASTRO_X0, ASTRO_X1, ASTRO_FIN, enMonitor, () -> {
            // Both calls use the astro block's source coordinates, so columna draws as if its box
            // started at 8,40; the veil for entry panel 1 covers a slightly larger rectangle
            // around it.
            columna(g, pt, t); // icono y datos del astro
            EntradaDePantalla.velo(g, entrada.panel(1), 5, 36, 176, 321);
        });

        // ── Actividad, bajo el visor del astro ──
        actividad(g, BX0 - 104, ASTRO_FIN + 6, BX0 + 10, t);

        // ── Las cuatro filas de crisol ──
        enVista(g, V_CRIS, CRIS_X0, CRIS_X1, 264, enMonitor, () -> {
            // Row i sits at source y (22 + 34i)·2, which gives 44, 112, 180 and 248, with 64-high
            // cards; each row gets entry panel 2 + i, and its veil ends where the card ends, 4
            // above the next row.
            for (int i = 0; i < 4; i++) {
                tarjeta(g, i, 180, (22 + i * ALTO_T) * 2, t);
                EntradaDePantalla.velo(g, entrada.panel(2 + i), 180, (22 + i * ALTO_T) * 2,
                        576 + 16, (22 + (i + 1) * ALTO_T) * 2 - 4);
            }
            // Embers are drawn after all four cards so they rise across them.
            brasas(g, t); // brasas que suben por las filas
        });

        // The control column is outside both visors, so its coordinates are plain background
        // coordinates.
        control(g, mxf, myf, pt);
        if (!enMonitor) notaDeLaOrbita(g, mxf, myf);
    }

    /** Dibuja un bloque en sus coordenadas de origen, escalado y desplazado
     *  a su visor; fuera del monitor, recortado a él. */
    private void enVista(GuiGraphics g, Vista v, int x0, int x1, int y1,
                         boolean enMonitor, Runnable dibujo) {
        // The first flush ends any batch under the previous transform; the clip is given in GUI
        // units, half the window bounds, so for the crucibles it runs from 78 to 233 across and 30
        // to 132 down.
        DibujoGui.vaciar(g);
        if (!enMonitor) DibujoGui.recortar(g, (x0 + 2) / 2, 30, (x1 - 2) / 2, y1 / 2);
        float dx = v.x() - v.sx() * v.s(), dy = v.y() - v.sy() * v.s();
        g.pose().pushPose();
        g.pose().translate(dx, dy, 0);
        g.pose().scale(v.s(), v.s(), 1f);
        // Nested clips inside the block get the same offset in GUI units and the same scale, so a
        // clip set in source coordinates lands on screen; the finally block resets them to
        // identity and pops the pose even if the drawing throws.
        DibujoGui.anidarRecortes(dx / 2f, dy / 2f, v.s());
        try {
            dibujo.run();
            // Flushing while still inside the transform draws the block's batches with its scale
            // before the pose is popped.
            DibujoGui.vaciar(g); // el bloque cierra su lote
        } finally {
            DibujoGui.anidarRecortes(0f, 0f, 1f);
            g.pose().popPose();
            if (!enMonitor) DibujoGui.soltarRecorte(g);
        }
    }

    /** La actividad de la celda: una onda que se mueve en marcha y una
     *  cápsula con la fase. */
    private void actividad(GuiGraphics g, int x0, int y0, int x1, float t) {
        // The wave is sampled every 2 px, with u growing 0.09 per pixel; two slow sines multiplied
        // give up to 7 px and a faster one adds 1.5, so it swings at most 8.5 px around oy, and it
        // is flat at oy when stopped.
        boolean trabaja = menu.fase().trabajando();

        // La onda: plana y gris en reposo.
        int color = trabaja ? 0xFFFFD27A : 0xFF8A919B;
        boolean viva = trabaja;
        int oy = y0 + 10;
        DibujoGui.lote(g, () -> {
            int prev = oy;
            for (int px = x0; px < x1; px += 2) {
                float u = (px - x0) * 0.09f;
                float v = trabaja ? Mth.sin(u * 1.6f + t * 7f) * Mth.sin(u * 0.45f - t * 1.6f) * 7f
                        + Mth.sin(u * 4.1f + t * 13f) * 1.5f : 0f;
                int py = oy + Math.round(v);
                // Each column fills from the previous sample to this one plus 2 px, so steep
                // slopes stay joined instead of leaving gaps.
                DibujoGui.rect(g, px, Math.min(py, prev), px + 2, Math.max(py, prev) + 2,
                        DibujoGui.alfa(viva ? DORADO : 0xFF4A515B, viva ? 220 : 140));
                prev = py;
            }
        });

        // ── La cápsula con LED y fase ──
        int cy0 = y0 + 24, cy1 = cy0 + 22;
        ChasisFino.capsula(g, x0, cy0, x1, cy1, color);
        // While working the pulse runs from 0.1 to 1.0, blending the LED from dark amber to gold;
        // when stopped the LED is plain grey.
        float pulso = trabaja ? 0.55f + 0.45f * Mth.sin(t * 5f) : 1f;
        g.fill(x0 + 7, cy0 + 7, x0 + 15, cy0 + 15,
                trabaja ? DibujoGui.mezcla(0xFF3A2A10, DORADO, pulso) : 0xFF4A515B);
        Component fase = Component.translatable("fundicion.celestech.fase."
                + menu.fase().name().toLowerCase(Locale.ROOT));
        // The phase text is centred in the space right of the LED, from x0 + 18 to x1, and shrunk
        // to fit x1 − x0 − 24.
        TextoFino.centradoAjustado(g, font, fase.getString(), (x0 + 18 + x1) / 2f, cy0 + 7, x1 - x0 - 24, color, 1.1f);

        // ── Un destello que recorre la cápsula en marcha ──
        if (viva) {
            // The flash sweeps the capsule's width minus 16 once every 1/0.6 ≈ 1.67 time units,
            // and its right end is clamped to x1.
            int bx = x0 + Math.round(Mth.positiveModulo(t * 0.6f, 1f) * (x1 - x0 - 16));
            DibujoGui.lote(g, () -> DibujoGui.rect(g, bx, cy1 - 2, Math.min(x1, bx + 16), cy1,
                    DibujoGui.alfa(0xFFFFE6A0, 200)));
        }
    }

    /** El panel de control: botones, ranura de escoria, interruptor y error. */
    private void control(GuiGraphics g, int mxf, int myf, float pt) {
        // x0 and x1 keep a 4 px margin inside the control window, 476 to 572; the slag label and
        // the error lines use them.
        var f = menu.fundicion;
        int x0 = CTRL_X0 + 4, x1 = CTRL_X1 - 4;

        // Automático, repetir y confirmar, a 2× por PoseStack.
        DibujoGui.vaciar(g);
        g.pose().pushPose();
        g.pose().scale(2f, 2f, 1f);
        // Same 2× pose as the boxes set in init, so the mouse is halved to match; the array order
        // here is also the order clicks are offered in clicProduccion.
        for (BotonFino b : new BotonFino[]{automatico, repetir, confirmar}) b.render(g, mxf / 2, myf / 2, pt);
        g.pose().popPose();

        // La escoria y su ranura.
        TextoFino.dibujar(g, font, Component.translatable("fundicion.celestech.escoria").getString(),
                x0,
                147, 0xFF8A919B, 1f);
        // The frame is given in GUI units, 478,160 in background; 239,80 is not a position
        // vistaDeRanura maps, so any slot there is drawn without a visor transform.
        ChasisFino.ranura(g, 239, 80);
        // El interruptor compartido de PlacaEstadoOs.
        boolean apagada = f.estadoOs().apagada;
        // The shared switch is drawn at the right edge x1 and reports whether the pointer is over
        // it; its label is deferred to the end so it covers the error text.
        boolean encima = PlacaEstadoOs.soloInterruptor(g, x1, INT_Y0, INT_Y1, apagada,
                menu.fase().trabajando(), mxf, myf);
        DibujoGui.vaciar(g);

        // Por qué no se puede confirmar, hasta cinco líneas.
        Component error = porQueNo();
        if (error != null) {
            lineas(g, error, x0, AVISO_Y, x1 - x0, 1f, ROJO_ZONA, 5);
        }
        // El rótulo del interruptor, encima de todo.
        if (encima) PlacaEstadoOs.rotulo(g, font, apagada, mxf, myf);
    }

    // ── La columna del astro ───────────────────────────────────────────────────
    /** Fases animadas con velocidad suavizada. */
    private final RelojFino reloj = new RelojFino();

    /**
     * Draws in the astro block's source coordinates: a box from 8,40 to 172,316, the astro slot
     * frame at GUI 16,32, the visor centred at 122,82 with radius 38, then name, signature, usable
     * crucibles, life and the tier's crucible.
     */
    private void columna(GuiGraphics g, float pt, float t) {
        // La caja de la columna.
        g.fill(8, 40, 172, 316, BORDE);
        g.fill(10, 42, 170, 314, COLUMNA);
        DibujoGui.esquinasCaja(g, 12, 44, 167, 311, 6, 0xFF3A414B);
        ChasisFino.ranura(g, 16, 32);
        TextoFino.dibujar(g, font, Component.translatable("fundicion.celestech.celda").getString(),
                18, 48, 0xFF8A919B, 1f);

        TipoAstro a = astro();
        int cx = VISOR_X, cy = VISOR_Y;

        // ── El visor del astro, con estrellas ──
        DibujoGui.disco(g, cx, cy, VISOR_R + 4, FILO);
        DibujoGui.disco(g, cx, cy, VISOR_R + 2, BORDE);
        DibujoGui.disco(g, cx, cy, VISOR_R, 0xFF07090C);
        DibujoGui.lote(g, () -> {
            // Each star uses e[0] and e[1], scaled by the radius minus 4, as its offset, e[2] as
            // both twinkle phase and peak alpha (up to 110), and e[3] as twinkle rate; brightness
            // b swings between 0.35 and 1.
            for (float[] e : ESTRELLAS) {
                float b = 0.35f + 0.65f * (0.5f + 0.5f * Mth.sin(t * e[3] + e[2] * 10f));
                int px = Math.round(cx + e[0] * (VISOR_R - 4)), py = Math.round(cy + e[1] * (VISOR_R - 4));
                DibujoGui.rect(g, px, py, px + 2, py + 2, DibujoGui.alfa(0xFFFFFFFF,
                        (int) (e[2] * 110 * b)));
            }
        });
        if (a != null) {
            int colAstro = 0xFF000000 | a.color();
            // Rayos del color del astro que crecen y menguan.
            DibujoGui.lote(g, () -> {
                // Fourteen rays turn at 0.18 rad per unit; each length swings between 0.32 and
                // 0.92 of the radius, minus 3, about 9 to 32, but dots start at r = 15, so short
                // rays draw nothing, and alpha 70 − r fades outward.
                for (int k = 0; k < 14; k++) {
                    float ang = t * 0.18f + k * Mth.TWO_PI / 14f;
                    float largo = VISOR_R * (0.62f + 0.30f * Mth.sin(t * 1.7f + k * 1.9f)) - 3;
                    for (int r = 15; r < largo; r += 2) {
                        int px = Math.round(cx + Mth.cos(ang) * r);
                        int py = Math.round(cy + Mth.sin(ang) * r);
                        DibujoGui.rect(g, px - 1, py - 1, px + 1, py + 1,
                                DibujoGui.alfa(colAstro, (int) (70 - r)));
                    }
                }
            });
            // Brillo radial y el astro.
            DibujoGui.brilloSuave(g, cx, cy,
                    Math.round(VISOR_R * (0.92f + 0.08f * Mth.sin(t * 2.4f))),
                    colAstro, 95);
            DibujoGui.brilloSuave(g, cx, cy, VISOR_R,
                    0xFF000000 | a.color(), 80);
            DibujoGui.astro(g, a, cx, cy, 56, pt, t);
        }
        // Cerco y bisel de 36 marcas que gira, más rápido en marcha.
        DibujoGui.anillo(g, cx, cy, VISOR_R + 2, DibujoGui.alfa(0xFFFF9A3A, 120), 6);
        boolean hayAstro = a != null;
        boolean trabajando = menu.fase().trabajando();
        // RelojFino phases are keyed by name and, by its own comment, their speed is smoothed, so
        // the bezel moves from 0.08 toward 0.5 gradually when work starts; each key must name one
        // animation only.
        float faseBisel = reloj.fase("bisel", reloj.suave("vbisel", trabajando ? 0.5f : 0.08f, 4f));
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 36; k++) {
                float ang = faseBisel + k * Mth.TWO_PI / 36f;
                // Every sixth mark, six of the 36, has length 3 and draws dots at radius 44, 46
                // and 48; the others draw only the dot at 44. Without an astro all marks drop to
                // alpha 60.
                int largo = k % 6 == 0 ? 3 : 1;             // una de cada seis, más larga
                for (int r = VISOR_R + 6; r < VISOR_R + 6 + largo * 2; r += 2) {
                    int px = Math.round(cx + Mth.cos(ang) * r);
                    int py = Math.round(cy + Mth.sin(ang) * r);
                    DibujoGui.rect(g, px - 1, py - 1, px + 1, py + 1,
                            DibujoGui.alfa(0xFFFF9A3A, hayAstro ? (k % 6 == 0 ? 230 : 120) : 60));
                }
            }
            // Tres órbitas elípticas con cuatro puntos cada una.
            if (hayAstro) {
                // Orbit o has rx of 0.78, 0.86 and 0.94 of the radius and ry of 0.28, 0.38 and
                // 0.48 of rx; speeds are 0.6, 0.9 and 1.2 with the middle one reversed, all 2.2
                // times faster while working.
                for (int o = 0; o < 3; o++) {
                    float rx = VISOR_R * (0.78f + 0.08f * o);
                    float ry = rx * (0.28f + 0.10f * o);
                    float vel = (0.6f + 0.3f * o) * (o == 1 ? -1 : 1) * (trabajando ? 2.2f : 1f);
                    float faseOrb = reloj.fase("orb" + o, reloj.suave("vorb" + o, vel, 4f));
                    for (int k = 0; k < 4; k++) {
                        float ang = faseOrb + k * Mth.HALF_PI + o * 1.1f;
                        int px = Math.round(cx + Mth.cos(ang) * rx);
                        int py = Math.round(cy + Mth.sin(ang) * ry);
                        // Points in the upper half, where sin is negative, are skipped for even k
                        // only, so two of the four points vanish there, which the code treats as
                        // behind the astro.
                        if (Mth.sin(ang) < 0 && k % 2 == 0) continue;       // detrás del astro: no se ve
                        DibujoGui.rect(g, px - 2, py - 2, px + 2, py + 2, DibujoGui.alfa(0xFFFFE6A0, 220));
                        DibujoGui.rect(g, px - 1, py - 1, px + 1, py + 1, 0xFFFFFFFF);
                    }
                }
            }
        });

        // ── Nombre del astro y sus datos ──
        Component nombre = a != null ? a.nombre()
                : menu.fundicion.inventario().getStackInSlot(0).isEmpty()
                ? Component.translatable("fundicion.celestech.sin_astro")
                : Component.translatable("fundicion.celestech.no_sirve");
        // The name line falls back to a no-astro text when slot 0 is empty and to a not-usable
        // text when it holds an item that yields no astro.
        TextoFino.ajustado(g, font, nombre.getString(), 16, cy + VISOR_R + 6, 150, a != null ? 0xFFFFFFFF : 0xFF8A919B, 1.5f);
        if (a != null) {
            TextoFino.ajustado(g, font, Component.translatable("fundicion.celestech.firma",
                    CalorAstro.firma(a).nombre()).getString(), 16, cy + VISOR_R + 22, 150, 0xFFC8CDD3, 1.2f);
        }

        // ── Crisoles usables ──
        TextoFino.dibujar(g, font, Component.translatable("fundicion.celestech.crisoles").getString(), 16, CONTENIDO_Y + 96, 0xFF8A919B, 1.2f);
        // Four pips at x 120, 132, 144 and 156; the first usables of them are orange with a gold
        // top edge, the rest dark.
        int usables = usables();
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 4; k++) {
                int px = 120 + k * 12;
                DibujoGui.rect(g, px, CONTENIDO_Y + 97, px + 8, CONTENIDO_Y + 105,
                        k < usables ? 0xFFFF9A3A : 0xFF2A2E35);
                if (k < usables) DibujoGui.rect(g, px, CONTENIDO_Y + 97, px + 8, CONTENIDO_Y + 99, DORADO);
            }
        });

        // ── Vida ──
        TextoFino.dibujar(g, font, Component.translatable("fundicion.celestech.vida").getString(), 16, CONTENIDO_Y + 112, 0xFF8A919B, 1.2f);
        // Life shows a rounded percentage, 0.456 becoming 46 %, or a dash without an astro.
        TextoFino.derecha(g, font, a == null ? "\u2014" : (Math.round(menu.vida() * 100) + " %"),
                166, CONTENIDO_Y + 112, a == null ? 0xFF8A919B : 0xFFC8CDD3, 1.2f);
        // La barra de vida; roja por debajo del 20 %.
        InstrumentosFinos.barraSegmentada(g, 16, CONTENIDO_Y + 126, 166, CONTENIDO_Y + 138, 16, a == null ? 0f : menu.vida(),
                menu.vida() < 0.2f ? ROJO_ZONA : 0xFFFF8A1F);
        if (a != null) {
            // Un brillo que recorre la parte llena.
            int llenoV = 16 + Math.round(150 * menu.vida());
            int gx = 16 + Math.round(Mth.positiveModulo(t * 0.5f, 1f) * 150);
            if (gx < llenoV) {
                DibujoGui.lote(g, () -> DibujoGui.rect(g, gx, CONTENIDO_Y + 128, Math.min(llenoV, gx + 14),
                        CONTENIDO_Y + 136, DibujoGui.alfa(0xFFFFFFFF, 70)));
            }
            // Parpadeo rojo con poca vida.
            if (menu.vida() < 0.2f && Mth.sin(t * 8f) > 0) {
                DibujoGui.lote(g, () -> DibujoGui.rect(g, 14, CONTENIDO_Y + 124, 168, CONTENIDO_Y + 140,
                        DibujoGui.alfa(ROJO_ZONA, 40)));
            }
        }

        // El crisol del tier y lo que aguanta.
        String[] crisol = ReglasFundicion.nombreCrisol(menu.tier()).getString().split(": ", 2);
        TextoFino.ajustado(g, font, crisol[0], 16, CONTENIDO_Y + 142, 150, 0xFFC8CDD3, 1.1f);
        if (crisol.length > 1) {
            TextoFino.ajustado(g, font, Component.translatable("fundicion.celestech.aguanta", crisol[1]).getString(), 16, CONTENIDO_Y + 154, 150, 0xFF8A919B, 1.1f);
        }
    }

    /** El crisol en miniatura de cada fila: baño, superficie ondulada y
     *  chispas si funde. */
    private void crisolito(GuiGraphics g, int x, int y, @Nullable Situacion s, boolean funde, float t, int i) {
        // The pot spans y + 44 to y + 62 around cx = x + 46; its wave phase is keyed per row so
        // rows animate independently, at five times the speed while melting.
        int cx = x + 46, y0 = y + 44, y1 = y + 62;
        float faseOla = reloj.fase("ola" + i, reloj.suave("vola" + i, funde ? 5f : 1f, 4f));
        // El color del baño: más claro cuanto más rápido funde.
        int bano = funde ? DibujoGui.mezcla(0xFFB0300C, 0xFFFFE6A0, Mth.clamp((s.velocidad() - 1f) / 2.5f, 0f, 1f))
                : 0xFF262B32;
        if (funde) DibujoGui.brilloSuave(g, cx, y1 - 4, 44, bano, 90);

        // El cuerpo del crisol, estrechándose hacia abajo, con su baño.
        DibujoGui.lote(g, () -> {
            // Rows every 2 px from y0 + 4 narrow from half-width 38 toward 30: the last row, at y0
            // + 16, has k ≈ 0.86 and half-width 31.
            for (int yy = y0 + 4; yy < y1; yy += 2) {
                float k = (yy - y0 - 4) / 14f;
                int hh = Math.round(Mth.lerp(k, 38f, 30f));
                DibujoGui.rect(g, cx - hh, yy, cx + hh, yy + 2, DibujoGui.mezcla(0xFF6B7480, 0xFF343B44, k));
                DibujoGui.rect(g, cx - hh + 3, yy, cx + hh - 3, yy + 2, 0xFF0F1216);
                // The bath colour fills only from y0 + 8 down, darkening toward the bottom from 15
                // % to 45 % black.
                if (yy >= y0 + 8) {
                    DibujoGui.rect(g, cx - hh + 3, yy, cx + hh - 3, yy + 2,
                            DibujoGui.mezcla(bano, 0xFF000000, 0.15f + 0.45f * (yy - y0 - 8) / 12f));
                }
            }
            // El borde.
            DibujoGui.rect(g, cx - 42, y0, cx + 42, y0 + 4, 0xFF59626D);
            DibujoGui.rect(g, cx - 42, y0, cx + 42, y0 + 2, 0xFF9AA4B0);
            // La superficie del baño.
            for (int px = cx - 33; px < cx + 33; px += 2) {
                // When idle the amplitude 0.3 always rounds to 0, so the surface is flat; while
                // melting it moves by up to 1 px.
                int off = Math.round(Mth.sin(px * 0.28f + faseOla + i) * (funde ? 1.4f : 0.3f));
                DibujoGui.rect(g, px, y0 + 8 + off, px + 2, y0 + 10 + off, DibujoGui.mezcla(bano, 0xFFFFFFFF, funde ? 0.45f : 0.1f));
            }
            // Chispas que suben.
            if (funde) {
                for (int k = 0; k < 7; k++) {
                    // Seven sparks, each with its own rate and row offset; floorMod places them 0
                    // to 55 px right of cx − 28, and they rise 20 px while fading from alpha 220.
                    float f = Mth.positiveModulo(t * (0.5f + k * 0.08f) + k * 0.31f + i * 0.17f, 1f);
                    int px = cx - 28 + Math.floorMod(k * 41 + i * 13, 56);
                    int py = y0 + 8 - Math.round(f * 20);
                    DibujoGui.rect(g, px, py, px + 2, py + 2, DibujoGui.alfa(0xFFFFD27A, Math.round(220 * (1f - f))));
                }
            }
        });
    }

    /** Brasas que suben por las filas, más en marcha. */
    private void brasas(GuiGraphics g, float t) {
        // Embers need an astro; their colour is 35 % of the astro tint over orange, with 30 embers
        // while working and 10 otherwise.
        TipoAstro a = astro();
        if (a == null) return;
        int color = DibujoGui.mezcla(0xFFFF8A1F, 0xFF000000 | a.color(), 0.35f);
        int n = menu.fase().trabajando() ? 30 : 10;
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < n; i++) {
                float f = Mth.positiveModulo(t * (0.12f + 0.06f * (i % 5)) + i * 0.173f, 1f);
                // x is 186 plus i·7919 wrapped to 0–399, wobbling ±6, so embers fill 180 to about
                // 591; y rises from 316 to 46 as f goes from 0 to 1, with alpha peaking at 90
                // halfway.
                int bx = 186 + Math.floorMod(i * 7919, 400) + Math.round(Mth.sin(t * 1.3f + i) * 6);
                int by = 316 - Math.round(f * 270);
                DibujoGui.rect(g, bx, by, bx + 2, by + 2, DibujoGui.alfa(color, (int) (90 * Mth.sin(f * Mth.PI))));
            }
        });
    }

    // ── Textos envueltos con escala ────────────────────────────────────────────
    /** Texto partido en líneas a escala, hasta un máximo. */
    private void lineas(GuiGraphics g, Component texto, int x, int y, int ancho, float escala, int color, int maximo) {
        // Wraps at width divided by the scale so that scaled text still fits: 340 at 1.2 wraps at
        // 283 font units.
        int n = 0;
        for (FormattedCharSequence linea : font.split(texto, Math.round(ancho / escala))) {
            // n counts the lines already taken, so the check stops after maximo lines and n − 1 is
            // this line's index.
            if (n++ >= maximo) break;
            StringBuilder sb = new StringBuilder();
            // Rebuilds the line from its code points, dropping styles, because TextoFino takes a
            // String.
            linea.accept((i, estilo, c) -> {
                sb.appendCodePoint(c);
                return true;
            });
            // Line pitch is round(11·scale + 2): 15 at scale 1.2 and 13 at scale 1.
            TextoFino.ajustado(g, font, sb.toString(), x, y + (n - 1) * Math.round(11 * escala + 2), ancho, color, escala);
        }
    }

    // ── Las tarjetas ───────────────────────────────────────────────────────────
    private void tarjeta(GuiGraphics g, int i, int x, int y, float t) {
        // Cards are 412 by 64 in the crucible block's source coordinates; a locked row draws
        // hazard stripes, a padlock and the reason, and returns before anything that needs a
        // recipe or situation.
        int alto = 64;
        if (bloqueado(i)) {
            g.fill(x, y, x + 412, y + alto, BORDE);
            g.fill(x + 2, y + 2, x + 410, y + alto - 2, 0xFF15181C);
            // Rayas de obra y candado.
            DibujoGui.lote(g, () -> {
                // Stripes alternate orange and dark every 6 px over 56 rows.
                for (int k = 0; k < alto - 8; k++) {
                    DibujoGui.rect(g, x + 2, y + 4 + k, x + 10, y + 5 + k,
                            ((k / 6) % 2 == 0) ? 0xFFE8761C : 0xFF1A1D22);
                }
                int cx = x + 30, cy = y + 16;
                DibujoGui.rect(g, cx - 6, cy, cx + 8, cy + 4, 0xFF5A626D);      // arco
                DibujoGui.rect(g, cx - 6, cy, cx - 2, cy + 12, 0xFF5A626D);
                DibujoGui.rect(g, cx + 4, cy, cx + 8, cy + 12, 0xFF5A626D);
                DibujoGui.rect(g, cx - 10, cy + 10, cx + 12, cy + 28, 0xFF8A929C); // cuerpo
                DibujoGui.rect(g, cx - 8, cy + 12, cx + 10, cy + 26, 0xFF6B737D);
                DibujoGui.rect(g, cx, cy + 16, cx + 2, cy + 22, 0xFF1A1D22);    // ojo de llave
            });
            motivoBloqueo(g, i, x, y);
            return;
        }
        // situacion may be null here without an astro; colorEstado and the funde test both handle
        // that.
        Situacion s = situacion(i);
        g.fill(x, y, x + 412, y + alto, BORDE);
        g.fill(x + 2, y + 2, x + 410, y + alto - 2, TARJETA);
        g.fill(x + 2, y + 2, x + 410, y + 4, FILO); // canto superior
        // Banda lateral del color del estado; pulsa si funde.
        int colBanda = colorEstado(s);
        boolean funde = s != null && s.estado().funde();
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < alto - 6; k += 2) {
                // While melting, a brightness wave runs down the band, each 2 px step offset by
                // 0.22 rad, blending up to 45 % white.
                float brillo = funde
                        ? Mth.clamp(0.5f + 0.5f * Mth.sin(t * 4f - k * 0.22f), 0f, 1f) : 0f;
                DibujoGui.rect(g, x + 2, y + 4 + k, x + 6, y + 6 + k, DibujoGui.mezcla(colBanda, 0xFFFFFFFF, brillo * 0.45f));
            }
        });

        // Ranuras de entrada, aditivo y salida de la fila.
        int yRanura = 22 + i * ALTO_T + 2;
        ChasisFino.ranura(g, 94, yRanura);
        ChasisFino.ranura(g, 112, yRanura);
        ChasisFino.ranura(g, 274, yRanura);

        TipoAstro a = astro();
        RecetaFundicion r = receta(i);

        // ── El crisol en miniatura ──
        crisolito(g, x, y, s, funde && r != null, t, i);

        // Listo: brillo pulsante sobre la ranura de salida.
        if (menu.listo(i)) {
            float pul = 0.5f + 0.5f * Mth.sin(t * 6f);
            DibujoGui.brilloSuave(g, 564, y + 22, 34, DORADO, Math.round(60 + 80 * pul));
            DibujoGui.esquinasCaja(g, 543, y + 1, 585, y + 43, 7, DibujoGui.alfa(0xFFFFE6A0, Math.round(160 + 90 * pul)));
        }

        // ── La receta ──
        Component linea;
        int color;
        if (r == null) {
            linea = Component.translatable("fundicion.celestech.vacio");
            color = 0xFF8A919B;
        } else {
            linea = r.resultado().getHoverName().copy();
            // copy() yields a mutable component, so the cast is what allows appending ", " and the
            // signature's name when the recipe asks for one.
            if (r.firma() != Firma.NINGUNA) linea = ((MutableComponent) linea).append(", ").append(r.firma().nombre());
            color = 0xFFFFFFFF;
        }
        TextoFino.ajustado(g, font, linea.getString(), BX0 * 2, y + 8, 200, color, 1.5f);

        // ── La barra de orbita, que se arrastra ──
        int x0 = BX0 * 2, x1 = BX1 * 2, y0 = y + 48, y1 = y + 58;
        // Marco de la barra.
        g.fill(x0 - 4, y0 - 4, x1 + 4, y1 + 4, BORDE);
        g.fill(x0 - 2, y0 - 2, x1 + 2, y1 + 2, 0xFF262B32);

        // Without an astro the bar is a flat grey zone, and neither the thumb, the progress nor
        // the bubbles are drawn.
        if (a == null) {
            g.fill(x0, y0, x1, y1, GRIS_ZONA);
        } else {
            float min = CalorAstro.orbitaMin(a);
            // El color de cada franja según la situación a esa orbita.
            DibujoGui.lote(g, () -> {
                for (int px = x0; px < x1; px += 2) {
                    // Each 2 px stripe is coloured by the situation at the orbit of its centre:
                    // with a minimum of 2, the first stripe samples 2 + 38/268 ≈ 2.14.
                    float d1 = Mth.lerp((px - x0 + 1f) / (x1 - x0), min, 40f);
                    int c = colorZona(r, a, d1);
                    DibujoGui.rect(g, px, y0, px + 2, y1, c);
                    DibujoGui.rect(g, px, y0, px + 2, y0 + 2, DibujoGui.mezcla(c, 0xFFFFFFFF, 0.25f));
                }
                // La rejilla de orbita: siete marcas que reparten el rango.
                for (int k = 1; k < 8; k++) {
                    int px = x0 + (x1 - x0) * k / 8;
                    DibujoGui.rect(g, px, y1 - 4, px + 1, y1, DibujoGui.alfa(0xFF000000, 110));
                }
            });
            // Un brillo recorre la barra en marcha o al arrastrar.
            if (menu.fase().trabajando() || arrastrando == i) {
                // The shine is offset per row by 0.2 so the rows do not move in step.
                int sx = x0 + Math.round(Mth.positiveModulo(t * 0.45f + i * 0.2f, 1f) * (x1 - x0 - 16));
                DibujoGui.lote(g, () -> {
                    DibujoGui.rect(g, sx, y0, sx + 16, y1, DibujoGui.alfa(0xFFFFFFFF, 26));
                    DibujoGui.rect(g, sx + 4, y0, sx + 10, y1, DibujoGui.alfa(0xFFFFFFFF, 36));
                });
            }
            // ── El progreso del crisol ──
            if (menu.fase().trabajando()) {
                // Progress is a 4 px strip 10 px above the bar, grey-white when ready and gold
                // while in progress.
                float p = menu.progreso(i);
                g.fill(x0, y0 - 10, x1, y0 - 6, 0xFF22262C);   // fondo
                g.fill(x0, y0 - 10, x0 + Math.round((x1 - x0) * p), y0 - 6,
                        menu.listo(i) ? 0xFFB0B8C0 : DORADO);  // claro si está listo, oro en curso
                int llenoP = Math.round((x1 - x0) * p);
                // Rayas que avanzan por la parte llena mientras no está listo.
                if (!menu.listo(i)) {
                    DibujoGui.lote(g, () -> {
                        // Stripes 4 px wide every 12 px shift right with time; starting 12 px
                        // early and clamping to x0 lets the first one enter cut off instead of
                        // popping in.
                        int off = Math.round(Mth.positiveModulo(t * 1.2f, 1f) * 12);
                        for (int px = x0 + off - 12; px < x0 + llenoP; px += 12) {
                            DibujoGui.rect(g, Math.max(x0, px), y0 - 10,
                                    Math.min(x0 + llenoP, px + 4), y0 - 6, DibujoGui.alfa(0xFFFFF4E0, 90));
                        }
                    });
                }
            }
            // El tirador de la orbita.
            float d = orbita(i);
            // The thumb maps the shown orbit back onto the bar: with min 2 and orbit 21, 19/38 of
            // 268 is 134, so ax = 402.
            int ax = x0 + Math.round((d - min) / (40f - min) * (x1 - x0));
            DibujoGui.brilloSuave(g, ax + 1, (y0 + y1) / 2, 16, colorEstado(s), 100);
            g.fill(ax - 4, y0 - 4, ax + 6, y1 + 4, BORDE);
            g.fill(ax - 2, y0 - 2, ax + 4, y1 + 2, 0xFFF2F4F6);
            g.fill(ax - 4, y0 - 8, ax + 6, y0 - 6, 0xFFF2F4F6);  // su tapa
            g.fill(ax - 2, y0 - 6, ax + 4, y0 - 4, 0xFFF2F4F6);

            // Burbujas si funde.
            if (s != null && s.estado().funde() && r != null) {
                bano(g, x, y, s, t, i);
            }
        }

        // ── Velocidad, temperatura y estado ──
        if (a != null) {
            // Temperature uses the shown orbit, so during a drag the readout follows the thumb.
            float temp = CalorAstro.temperatura(a, orbita(i));
            // The speed multiplier is written right-aligned at the bar's end only for melting
            // states, for example "×2.0" at speed 2.
            if (s.estado().funde()) {
                TextoFino.derecha(g, font, String.format(Locale.ROOT, "\u00D7%.1f", s.velocidad()),
                        BX1 * 2, y + 8, colorEstado(s), 1.5f);
            }
            // En marcha: temperatura, hechas y estado del crisol.
            Component datos;
            // While working with a recipe the line reads ready, or the temperature, the count done
            // and the crucible's own state; otherwise it gives the temperature and the state at
            // the shown orbit.
            if (menu.fase().trabajando() && r != null) {
                datos = menu.listo(i) ? Component.translatable("fundicion.celestech.listo")
                        : Component.literal(kelvin(temp) + ", ")
                        .append(Component.translatable("fundicion.celestech.hechas", menu.hechas(i)))
                        .append(", ").append(menu.estado(i).nombre());
            } else {
                datos = Component.literal(kelvin(temp) + ", ").append(s.estado().nombre());
            }
            // Grey without a recipe or when too cold, otherwise the state colour.
            TextoFino.ajustado(g, font, datos.getString(), BX0 * 2, y + 28, 264, r == null || s.estado() == ReglasFundicion.Estado.FRIO
                    ? 0xFF8A919B : colorEstado(s), 1.2f);
        }

        // ── Botón «Óptima»: activo si hay receta y astro y la máquina está parada ──
        boolean optima = !menu.fase().trabajando() && r != null && a != null;
        g.fill(x + 364, y + 42, x + 408, y + 62, optima ? 0xFFFF9A3A : 0xFF2A2F37);
        g.fill(x + 366, y + 44, x + 406, y + 60, optima ? 0xFF2E2418 : 0xFF181B20);
        TextoFino.centrado(g, font, Component.translatable("fundicion.celestech.optima").getString(),
                x + 386, y + 48, optima ? 0xFFFFFFFF : 0xFF4A515B, 1f);
    }

    /** Burbujas sobre la barra; más cuanto más rápido funde. */
    private void bano(GuiGraphics g, int x, int y, Situacion s, float t, int i) {
        // n = 2 + round(2·clamp(speed − 1, 0, 3)): speed 1 gives 2 bubbles, 2.5 gives 5, and 4 or
        // more gives 8.
        int x0 = BX0 * 2, x1 = BX1 * 2, base = y + 48;
        int color = colorEstado(s);
        int n = 2 + Math.round(Mth.clamp(s.velocidad() - 1f, 0f, 3f) * 2); // más rápido, más burbujas
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < n; k++) {
                // Cada burbuja trae su fase: ascenso continuo, no parpadeo.
                float fase = (t * (0.5f + k * 0.1f) + k * 0.37f + i * 0.21f) % 1f;
                // Steps of 0.618 of the width, wrapped, plus a row offset spread the bubbles
                // across the bar with a 10 px margin on each side.
                int px = x0 + Math.round(((k * 0.618f + i * 0.13f) % 1f) * (x1 - x0 - 20)) + 10;
                int py = base - 6 - Math.round(fase * 14);
                DibujoGui.rect(g, px, py, px + 4, py + 4, DibujoGui.alfa(color, Math.round(160 * (1f - fase))));
            }
        });
    }

    /** El color de una zona de la orbita según la situación a esa orbita. */
    private int colorZona(@Nullable RecetaFundicion r, TipoAstro a, float d) {
        // Unlike situacion(i), this samples any orbit d; the caller has already checked that an
        // astro is loaded.
        Situacion s = ReglasFundicion.situacion(r, CalorAstro.firma(a), limite, CalorAstro.temperatura(a, d));
        return switch (s.estado()) {
            case ROTO, ESCORIA -> ROJO_ZONA;
            case TOPE -> DORADO;
            case SIN_RECETA, FALTA_FIRMA, FRIO -> GRIS_ZONA;
            case BIEN -> {
                // Del verde oscuro al claro según la velocidad, hasta la
                // máxima de la receta.
                float m = r != null && r.delicada() ? 1.5f : 4f;
                float k = Mth.clamp((s.velocidad() - 1f) / (m - 1f), 0f, 1f);
                yield DibujoGui.mezcla(VERDE_0, VERDE_1, k);
            }
        };
    }

    /**
     * Rows are numbered from 1 in the text; without an astro the reason is the empty or unusable
     * slot 0, otherwise the count of usable crucibles plus what would unlock this row.
     */
    private void motivoBloqueo(GuiGraphics g, int i, int x, int y) {
        TipoAstro a = astro();
        TextoFino.dibujar(g, font, Component.translatable("fundicion.celestech.bloqueado", i + 1).getString(),
                x + 54, y + 8, ROJO_ZONA, 1.5f);
        Component motivo;
        if (a == null) {
            motivo = Component.translatable(menu.fundicion.inventario().getStackInSlot(0).isEmpty()
                    ? "fundicion.celestech.bloqueado.sin_astro" : "fundicion.celestech.bloqueado.no_sirve");
        } else {
            int n = usables();
            MutableComponent lista = Component.empty();
            // Astros that allow at least i + 1 crucibles are joined with ", " and the translated
            // "or" before the last; a single entry gets no separator.
            List<TipoAstro> validos = CalorAstro.conAlMenos(i + 1);
            for (int k = 0; k < validos.size(); k++) {
                if (k > 0) lista.append(k == validos.size() - 1
                        ? Component.translatable("fundicion.celestech.bloqueado.o") : Component.literal(", "));
                lista.append(validos.get(k).nombre());
            }
            // Con muchos astros válidos basta el mínimo de crisoles.
            Component falta = validos.size() > 3
                    ? Component.translatable("fundicion.celestech.bloqueado.minimo", i + 1)
                    : Component.translatable("fundicion.celestech.bloqueado.necesita", lista);
            // The key switches when exactly one crucible is usable, for singular wording.
            motivo = Component.translatable(n == 1 ? "fundicion.celestech.bloqueado.uno"
                            : "fundicion.celestech.bloqueado.astro", a.nombre(), n)
                    .append(" ").append(falta);
        }
        // Up to three lines, 340 wide at scale 1.2.
        lineas(g, motivo, x + 54, y + 28, 340, 1.2f, 0xFF8A919B, 3);
    }

    /**
     * From 100000 K up the value is shown in thousands, 250000 as "250 mil K"; below that,
     * thousands are grouped with dots, 5400 as "5.400 K".
     */
    private static String kelvin(float t) {
        return t >= 100_000 ? String.format(Locale.ROOT, "%,.0f mil K", t / 1000f).replace(',', '.')
                : String.format(Locale.ROOT, "%,.0f K", t).replace(',', '.');
    }

    // ── Nota con los detalles de la orbita bajo el puntero ─────────────────────
    private void notaDeLaOrbita(GuiGraphics g, int mxf, int myf) {
        // Shows temperature, speed and state for the orbit under the pointer, not the row's
        // current orbit, and only over the crucible window of app 1.
        if (!enCrisoles(mxf, myf)) return;
        // The doubled mouse is mapped back through V_CRIS and halved into the GUI units the bars
        // use.
        double gx = V_CRIS.fuenteX(mxf) / 2, gy = V_CRIS.fuenteY(myf) / 2;
        // barraBajo returns -1 while working or without an astro, so the note only appears when
        // the machine is stopped.
        int i = barraBajo(gx, gy);
        TipoAstro a = astro();
        if (i < 0 || a == null) return;
        float d = orbitaEn(gx);
        float temp = CalorAstro.temperatura(a, d);
        Situacion s = ReglasFundicion.situacion(receta(i), CalorAstro.firma(a), limite, temp);
        List<String> lineas = List.of(
                kelvin(temp),
                String.format(Locale.ROOT, "\u00D7%.1f", s.velocidad()),
                s.estado().nombre().getString());
        List<Integer> colores = List.of(0xFFC8CDD3, colorEstado(s), 0xFF8A919B);
        ChasisFino.nota(g, font, mxf, myf, lineas, colores, 600, 512);
    }

    // ── Ranuras dentro de los visores ──────────────────────────────────────────
    /** El visor de una ranura de la máquina según su posición, o null. */
    @Nullable
    private static Vista vistaDeRanura(int x, int y) {
        // The astro slot sits at 16,32; row slots have x 94, 112 or 274 and y = 24 + 34k for k
        // from 0 to 3, so y 92 gives 68, row 2. Any other position returns null and is drawn
        // untransformed.
        if (x == 16 && y == 32) return V_ASTRO;
        boolean deTarjeta = x == 94 || x == 112 || x == 274;
        int fila = y - 22 - 2;
        if (deTarjeta && fila >= 0 && fila % ALTO_T == 0 && fila / ALTO_T < 4) return V_CRIS;
        return null;
    }

    // ── Las ranuras de los visores se pintan con el transform de su visor ──
    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        // Non-SlotItemHandler slots, such as the player inventory, keep the default path; machine
        // slots are drawn under their visor's translate and scale.
        Vista v = slot instanceof SlotItemHandler ? vistaDeRanura(slot.x, slot.y) : null;
        if (v == null) { super.renderSlot(g, slot); return; }
        g.pose().pushPose();
        g.pose().translate(v.dxGui(), v.dyGui(), 0);
        g.pose().scale(v.s(), v.s(), 1f);
        super.renderSlot(g, slot);
        g.pose().popPose();
    }

    @Override
    protected void renderSlotHighlight(GuiGraphics g, Slot slot, int mx, int my, float partialTick) {
        // The highlight uses the same transform so it stays on the scaled slot.
        Vista v = slot instanceof SlotItemHandler ? vistaDeRanura(slot.x, slot.y) : null;
        if (v == null) { super.renderSlotHighlight(g, slot, mx, my, partialTick); return; }
        g.pose().pushPose();
        g.pose().translate(v.dxGui(), v.dyGui(), 0);
        g.pose().scale(v.s(), v.s(), 1f);
        super.renderSlotHighlight(g, slot, mx, my, partialTick);
        g.pose().popPose();
    }

    /** El hover del slot también va en nativo: invertimos el transform del
     *  visor antes de comprobar el cuadrado de 16. */
    @Override
    protected boolean encima(int x, int y, int ancho, int alto, double mx, double my) {
        // Only 16×16 boxes are treated as slot hover tests; the mouse is mapped back to the slot's
        // untransformed GUI position, (mx − dxGui) / s, so hover matches what renderSlot drew.
        if (ancho == 16 && alto == 16) {
            Vista v = vistaDeRanura(x, y);
            if (v != null) {
                mx = (mx - v.dxGui()) / v.s();
                my = (my - v.dyGui()) / v.s();
            }
        }
        return super.encima(x, y, ancho, alto, mx, my);
    }

    private boolean enCrisoles(double mxf, double myf) {
        // Crucible window interior in background units, 156 to 466 across and 60 to 264 down, and
        // only while app 1 is shown.
        return escritorio.appLocalId() == 1 && mxf >= CRIS_X0 + 2 && mxf < CRIS_X1 - 2 && myf >= CONTENIDO_Y && myf < VY1 - 2;
    }

    /** La fila cuya barra de orbita está bajo ese punto (a media escala),
     *  -1 si ninguna; solo con la máquina parada y con astro. */
    private int barraBajo(double mx, double my) {
        // Only rows below usables() are tested; the hit band, y + 21 to y + 32, is a little taller
        // than the drawn bar, y + 24 to y + 29, with 2 units of slack at each end.
        if (menu.fase().trabajando() || astro() == null) return -1;
        for (int i = 0; i < usables(); i++) {
            int y = 22 + i * ALTO_T;
            if (mx >= BX0 - 2 && mx <= BX1 + 2 && my >= y + 21 && my <= y + 32) return i;
        }
        return -1;
    }

    private float orbitaEn(double mx) {
        TipoAstro a = astro();
        float min = a == null ? 1f : CalorAstro.orbitaMin(a);
        // Clamped linear map from the bar to min..40: with min 2, x 201 is halfway and gives 21,
        // and outside the bar it sticks to an end. Without an astro the minimum falls back to 1.
        return Mth.lerp(Mth.clamp((float) (mx - BX0) / (BX1 - BX0), 0f, 1f), min, 40f);
    }

    private boolean clicProduccion(double mxf, double myf, int boton) {
        // El interruptor.
        if (PlacaEstadoOs.clic(menu.posicionMaquina(), menu.estadoOsPack(),
                CTRL_X1 - 4, INT_Y0, INT_Y1, mxf, myf, boton)) return true;
        // Los botones están a 2×: el clic les llega a media escala.
        for (BotonFino b : new BotonFino[]{automatico, repetir, confirmar}) {
            if (b.mouseClicked(mxf / 2, myf / 2, boton)) return true;
        }
        if (!enCrisoles(mxf, myf)) return false;
        double gx = V_CRIS.fuenteX(mxf) / 2, gy = V_CRIS.fuenteY(myf) / 2;

        int i = barraBajo(gx, gy);
        if (i >= 0 && boton == 0) {
            // Only the left button starts a drag; the thumb jumps to the clicked point at once,
            // but nothing is sent until release.
            arrastrando = i;
            orbitaArrastrada = orbitaEn(gx);
            return true;
        }

        // El botón «Óptima», solo con receta.
        if (!menu.fase().trabajando()) {
            for (int k = 0; k < usables(); k++) {
                int x = 272, y = 22 + k * ALTO_T + 21;
                // Óptima clicks need a stopped machine and a recipe in that row; the row index is
                // the value sent with action 1.
                if (gx >= x && gx <= x + 22 && gy >= y && gy <= y + 10 && receta(k) != null) {
                    accion(1, k);
                    return true;
                }
            }
        }
        return false;
    }

    // ── Ratón ─────────────────────────────────────────────────────────────────
    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // The desktop gets background coordinates and two callbacks that open PestanasMaquina
        // index 1 and 2; when it consumes the click, slot visibility is recomputed at once instead
        // of waiting for the next frame.
        if (escritorio.alClic(mx * 2, my * 2, boton,
                () -> PestanasMaquina.abrir(menu.fundicion.getBlockPos(), 1),
                () -> PestanasMaquina.abrir(menu.fundicion.getBlockPos(), 2))) {
            menu.mostrarRanurasProduccion =
                    escritorio.muestraRanurasProduccion(false, menu.fundicion.estadoOs());
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // With no drag in progress, the desktop sees the drag first and then the parent.
        if (arrastrando < 0) {
            return escritorio.alArrastrar(mx * 2, my * 2, boton, dx * 2,
                    dy * 2) || super.alArrastrar(mx, my, boton, dx, dy);
        }
        // Only the horizontal position matters, so the drag continues when the pointer leaves the
        // bar vertically; orbitaEn clamps the orbit to the bar's range.
        orbitaArrastrada = orbitaEn(V_CRIS.fuenteX(mx * 2) / 2);
        return true;
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        if (arrastrando >= 0) {
            // Release sends action 0 with the row and orbit packed by valorOrbita, then clears
            // arrastrando so the row shows the synced orbit again.
            accion(0, FundicionBE.valorOrbita(arrastrando, orbitaEn(V_CRIS.fuenteX(mx * 2) / 2)));
            arrastrando = -1;
            return true;
        }
        // When no drag is active, the desktop gets the release first and then the parent.
        return escritorio.alSoltar(mx * 2, my * 2, boton) || super.alSoltar(mx, my, boton);
    }
}
