/*
 * Builds the collector's interface as an OS desktop hosting production, automation, settings and
 * security apps, usable both as a normal window and embedded in the block's monitor. Mouse events
 * are doubled into the desktop's virtual coordinates and passed to the base screen only when the
 * desktop does not consume them. Each frame, the background pass first refreshes OS state from the
 * menu (window only), then decides which production slots the menu exposes, and finally draws the
 * desktop with cycle, energy and security text.
 */
package com.velnevex.celestech.cliente.colector;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppAutomatizacion;
import com.velnevex.celestech.cliente.os.apps.AppColectorProd;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.colector.ColectorMenu;
import com.velnevex.celestech.colector.ColectorOscuraBE;
import com.velnevex.celestech.maquina.os.EstadoOs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

/** Interfaz del colector, montada sobre el escritorio del OS. */
public class ColectorScreen extends PantallaFina<ColectorMenu>
        implements PantallaEnMonitor {

    /** Tamaño nativo de la ventana. */
    public static final int ANCHO = 300, ALTO = 256;

    private final EscritorioOs escritorio;
    /**
     * Kept as a field because the background pass reads its status text and colour every frame.
     */
    private final AppColectorProd produccion;

    public ColectorScreen(ColectorMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);

        var c = menu.colector;
        this.produccion = new AppColectorProd(menu);
        // The settings app receives a method reference, so it reads the menu's packed OS state
        // when called instead of a snapshot taken here.
        this.escritorio = new EscritorioOs(c.getBlockPos(),
                List.of(produccion,
                        new AppAutomatizacion(c.getBlockPos()),
                        new AppAjustes(c.getBlockPos(),
                                menu::estadoOsPack),
                        new AppSeguridad(c)));
    }

    /** Variante integrada en el monitor. */
    public static ColectorScreen enMonitor(ColectorOscuraBE c) {
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        // Window id 0 with the local player's inventory and the block's own data container, since
        // no server-opened menu exists for the monitor.
        ColectorScreen s = new ColectorScreen(new ColectorMenu(0, inv, c, c.datos()),
                inv, c.getDisplayName());
        // Initialising at the native 300×256 size sets the layout fields the monitor drawing
        // relies on.
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    // Tamaño y escala de la pantalla integrada en el monitor.
    @Override public int anchoEnMonitor() { return ANCHO; }
    /**
     * Only the top 160 of the 256 native rows are shown in the monitor, drawn at scale 4.
     */
    @Override public int altoEnMonitor() { return 160; }
    @Override public int escalaMonitor() { return 4; }

    @Override
    protected void ajustarEscala() {
        // As a tab the base scaling applies; otherwise the desktop's own scale and offsets replace
        // it.
        if (esPestana()) { super.ajustarEscala(); return; }
        // Fuera de pestaña la escala la calcula el escritorio del OS.
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(width, height,
                imageWidth, imageHeight);
        this.escala = esc.escala();
        this.desX = esc.desX();
        this.desY = esc.desY();
    }

    /** Dibuja la pantalla dentro del monitor, sin cursor. */
    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // Coordinates of -1000 keep any hover effect from triggering, because the monitor has no
        // cursor.
        dibujarFondo(g, partialTick, -1000, -1000);
        DibujoGui.vaciar(g);
        for (var s : menu.slots) {
            // Only active item-handler slots are drawn, which skips other slot types and slots
            // hidden by the desktop.
            if (!(s instanceof SlotItemHandler) || !s.isActive()) continue;
            if (s.hasItem()) g.renderItem(s.getItem(), leftPos + s.x, topPos + s.y);
        }
    }

    @Override
    public void tickEnMonitor() {
        // Runs the container tick so the embedded screen keeps updating without being open.
        this.containerTick();
    }

    // --- el escritorio vive en coordenadas virtuales (×2: más fino) ---
    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // For example, a drag at (10, 20) reaches the desktop as (20, 40).
        return escritorio.alArrastrar(mx * 2, my * 2, boton, dx * 2, dy * 2)
                || super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2, my * 2, boton) || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // Both callbacks are empty, so the desktop's click actions have no extra effect here.
        if (escritorio.alClic(mx * 2, my * 2, boton, () -> {}, () -> {})) {
            // Un clic en el escritorio puede cambiar qué ranuras se muestran.
            menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(false,
                    menu.colector.estadoOs());
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        // In the monitor the mouse is pushed off-screen; in the window it is doubled like the
        // input handlers.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        int mxf = enMonitor ? -1000 : mx * 2, myf = enMonitor ? -1000 : my * 2;

        var c = menu.colector;
        var os = c.estadoOs();
        if (!enMonitor) {
            // Unpacking must happen before syncing, or the desktop would sync against stale state.
            os.unpackEstado(menu.estadoOsPack());
            // Sincroniza el escritorio con el estado del OS recibido del menú.
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }
        menu.mostrarRanurasProduccion =
                escritorio.muestraRanurasProduccion(enMonitor, os);

        // Remaining seconds are shown as m:ss, e.g. 125 becomes "2:05"; a stopped machine shows
        // "-".
        boolean enMarcha = menu.estado() > 0;
        int seg = menu.segundosRestantes();
        String cicloTxt = enMarcha ? (seg / 60) + ":"
                + String.format("%02d", seg % 60) : "-";
        String ioRes = Component.translatable("item.celestech.dark_matter").getString();
        String segRes = Component.translatable(c.bloqueada()
                ? "gui.celestech.os.red_cerrada"
                : "gui.celestech.os.red_publica").getString();

        // Dentro del monitor la energía se lee directamente del bloque; en la
        // ventana se reconstruye a partir de la fracción del menú.
        long cap = Math.max(1L, c.energia().getMaxEnergyStored());
        // Capacity is clamped to at least 1 so the product is never zero-based; a fraction of 0.5
        // with capacity 10000 gives 5000.
        long feActual = enMonitor ? (long) c.energia().getEnergyStored()
                : Math.round(menu.energia() * cap);

        ChasisFino.enFino(g, () -> escritorio.dibujar(g, font, os,
                c.getBlockState().getBlock().getName().getString(),
                produccion.textoEstado().getString(), produccion.colorEstado(),
                menu.tier(), enMarcha ? menu.avance() : 0,
                cicloTxt, menu.almacenadas(), ioRes, segRes,
                0, 0, menu.energia(), feActual, cap,
                enMarcha ? 4000 : 0,
                mxf, myf, KitFino.reloj(), partialTick, enMonitor));
    }
}
