/*
 * Shows the forge as an OS desktop holding a production app, automation, upgrade and tier links,
 * settings and security, and can also be built on the client and drawn inside a monitor. Mouse
 * input goes first to the desktop at doubled coordinates and falls back to the base screen only
 * when the desktop does not consume it. Each background draw syncs the OS state from the menu when
 * in a window, decides whether the production slots are shown, and passes the forge's status,
 * cycle, energy and security text to the desktop renderer.
 */
package com.velnevex.celestech.cliente.forja;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.mejoras.MejorasScreen;
import com.velnevex.celestech.cliente.mejoras.PestanasMaquina;
import com.velnevex.celestech.cliente.mejoras.TierScreen;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppAutomatizacion;
import com.velnevex.celestech.cliente.os.apps.AppEnlaceExterno;
import com.velnevex.celestech.cliente.os.apps.AppForjaProd;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.forja.EstadoForja;
import com.velnevex.celestech.forja.ForjaBE;
import com.velnevex.celestech.forja.ForjaMenu;
import com.velnevex.celestech.maquina.os.EstadoOs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Pantalla de la forja como escritorio del OS: producción, automatización,
 * enlaces a mejoras y tier, ajustes y seguridad. También puede dibujarse
 * dentro de un monitor.
 */
public class ForjaScreen extends PantallaFina<ForjaMenu> implements PantallaEnMonitor {

    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    private final EscritorioOs escritorio;
    /**
     * Kept separately from the desktop list because the background draw reads its status text and
     * colour each frame.
     */
    private final AppForjaProd produccion;

    public ForjaScreen(ForjaMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        ForjaBE f = menu.forja;
        produccion = new AppForjaProd(menu);
        // The upgrades link shows "!" in red while the upgrades are overheated, otherwise the chip
        // count, or no badge when there are no chips; the tier link never shows a badge.
        escritorio = new EscritorioOs(f.getBlockPos(), List.of(
                produccion,
                new AppAutomatizacion(f.getBlockPos()),
                new AppEnlaceExterno(3, Component.translatable("gui.celestech.os.app.mejoras").getString(), 2,
                        0xFF58D68D, () -> f.mejoras().sobrecalentada() ? "!" : (f.mejoras().chips().isEmpty() ? null : String.valueOf(f.mejoras().chips().size())),
                        () -> f.mejoras().sobrecalentada() ? 0xFFE05252 : 0xFF58D68D,
                        (g, ff, t) -> MejorasScreen.dibujarVistaMonitor(g, ff, f, t)),
                new AppEnlaceExterno(4, Component.translatable("gui.celestech.os.app.tier").getString(), 3, 0xFFF5C442,
                        () -> null, () -> 0xFFF5C442,
                        (g, ff, t) -> TierScreen.dibujarVistaMonitor(g, ff, f, t)),
                new AppAjustes(f.getBlockPos(), menu::estadoOsPack), new AppSeguridad(f)));
    }

    /** Pantalla de forja construida en el cliente para dibujarse dentro de un monitor. */
    public static ForjaScreen enMonitor(ForjaBE forja) {
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        // Builds the menu on the client with window id 0 from the forge's own data, then calls
        // init so the layout exists before the first monitor draw.
        ForjaScreen s = new ForjaScreen(new ForjaMenu(0, inv, forja, forja.datos()), inv, forja.getDisplayName());
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    // --- Dentro del monitor ----------------------
    @Override public int anchoEnMonitor() { return ANCHO; }
    /**
     * 256 - 96 = 160, so the monitor shows a 300x160 area.
     */
    @Override public int altoEnMonitor() { return ALTO - 96; }
    @Override public int escalaMonitor() { return 4; } // 300x160

    @Override protected void ajustarEscala() {
        // As a tab the base scaling applies; otherwise the OS scale and offsets are computed from
        // the window and image size.
        if (esPestana()) { super.ajustarEscala(); return; }
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
        escala = esc.escala(); desX = esc.desX(); desY = esc.desY();
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // The -1000 mouse position keeps every hover effect off inside the monitor.
        dibujarFondo(g, partialTick, -1000, -1000);
        DibujoGui.vaciar(g);
        // Only active, non-empty item-handler slots are drawn, offset by leftPos and topPos.
        for (Slot s : menu.slots)
            if (s instanceof SlotItemHandler && s.isActive() && s.hasItem())
                g.renderItem(s.getItem(), leftPos + s.x, topPos + s.y);
    }
    @Override public void tickEnMonitor() { containerTick(); }

    // El escritorio trabaja a doble resolución: las coordenadas se escalan x2.
    @Override protected boolean alArrastrar(double mx, double my, int b, double dx, double dy) {
        // For example, a drag at (40, 20) reaches the desktop as (80, 40); the base screen still
        // receives the unscaled values.
        return escritorio.alArrastrar(mx * 2, my * 2, b, dx * 2, dy * 2) || super.alArrastrar(mx, my, b, dx, dy);
    }

    @Override protected boolean alSoltar(double mx, double my, int b) {
        return escritorio.alSoltar(mx * 2, my * 2, b) || super.alSoltar(mx, my, b);
    }

    @Override protected boolean alClic(double mx, double my, int b) {
        // Tras un clic del escritorio se recalcula si se muestran las ranuras de producción.
        if (escritorio.alClic(mx * 2, my * 2, b,
                () -> PestanasMaquina.abrir(menu.forja.getBlockPos(), 1),
                () -> PestanasMaquina.abrir(menu.forja.getBlockPos(), 2))) {
            // Passes false because clicks only arrive from the window, never from the monitor.
            menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(false, menu.forja.estadoOs());
            return true;
        }
        return super.alClic(mx, my, b);
    }


    @Override
    protected void dibujarFondo(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        DibujoGui.vaciar(graphics);
        boolean enMonitor = DibujoGui.fueraDeVentana();
        // Inside a monitor the mouse is parked at -1000 so nothing is hovered; in a window it is
        // doubled to match the desktop.
        int mxf = enMonitor ? -1000 : mouseX * 2; int myf = enMonitor ? -1000 : mouseY * 2;
        ForjaBE f = menu.forja; EstadoOs os = f.estadoOs();
        // Only in a window is the synced pack unpacked into the OS state, and multiplayer sync is
        // told whether the cursor is empty.
        if (!enMonitor) { os.unpackEstado(menu.estadoOsPack()); escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty()); }
        // Recomputed every frame so slot visibility follows the current app and drawing context.
        menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(enMonitor, os);
        boolean forjando = menu.estado() == EstadoForja.FORJANDO;
        String estadoTxt = produccion.textoEstado().getString(); int color = produccion.colorEstado();
        // A progress of 0.374 rounds to "37%"; when not forging the cycle shows "-".
        String cicloTxt = forjando ? Math.round(menu.progreso() * 100) + "%" : "-";
        String ioRes = menu.astro() == null ? Component.translatable("gui.celestech.forja.sin_nucleo").getString()
                : menu.astro().nombre().getString();
        String segRes = Component.translatable(f.bloqueada() ? "gui.celestech.os.red_cerrada" : "gui.celestech.os.red_publica").getString();
        // Floored at 1 so a zero maximum never gives a zero capacity for the energy bar.
        long cap = Math.max(1L, f.energia().getMaxEnergyStored());
        // In a monitor the stored energy is read directly; in a window it is rebuilt from the menu
        // fraction, e.g. 0.5 × 10000 = 5000.
        long feActual = enMonitor ? f.energia().getEnergyStored() : Math.round(menu.energia() * cap);
        // The consumption passed is zero unless the forge is forging and not stopped, and the
        // progress is zero unless forging.
        ChasisFino.enFino(graphics, () -> escritorio.dibujar(graphics, this.font, os,
                f.getBlockState().getBlock().getName().getString(), estadoTxt, color,
                menu.tier(), forjando ? menu.progreso() : 0f, cicloTxt, -1, ioRes, segRes,
                f.mejoras().chips().size(), 3, menu.energia(), feActual, cap,
                (forjando && !f.parada()) ? menu.consumo() : 0, mxf, myf, KitFino.reloj(), partialTick, enMonitor));
    }
}
