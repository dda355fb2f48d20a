/*
 * Builds the solar panel's OS desktop from the production app, mejoras and tier viewers, settings
 * and security, and draws it both as the in-world GUI and on monitors through enMonitor. Mouse
 * events are doubled before they reach the desktop, and any event the desktop does not consume
 * falls through to the superclass. dibujarFondo gathers readings from the menu and the block
 * entity and passes them to escritorio.dibujar inside ChasisFino.enFino. On a monitor it skips
 * syncing OS state from the menu and uses off-screen mouse coordinates, so nothing shows as
 * hovered.
 */
package com.velnevex.celestech.cliente.solar;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.mejoras.MejorasScreen;
import com.velnevex.celestech.cliente.mejoras.PestanasMaquina;
import com.velnevex.celestech.cliente.mejoras.TierScreen;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppEnlaceExterno;
import com.velnevex.celestech.cliente.os.apps.AppPanelSolarProd;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.solar.EstadoPanel;
import com.velnevex.celestech.solar.PanelSolarBE;
import com.velnevex.celestech.solar.PanelSolarMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Panel solar = una app más en el escritorio, junto a mejoras, tier, ajustes y seguridad. */
public class PanelSolarScreen extends PantallaFina<PanelSolarMenu> implements PantallaEnMonitor {

    /**
     * Native GUI size; enMonitor also initialises at this size, while the monitor reports a height
     * of 160.
     */
    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    private final EscritorioOs escritorio;
    private final AppPanelSolarProd produccion;

    public PanelSolarScreen(PanelSolarMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        PanelSolarBE p = menu.panel;
        this.produccion = new AppPanelSolarProd(menu);
        // The mejoras badge shows "!" when overheated, otherwise the chip count, or no badge when
        // there are no chips; its colour turns red only when overheated.
        this.escritorio = new EscritorioOs(p.getBlockPos(), List.of(
                produccion,
                // Visores de mejoras y tier del panel.
                new AppEnlaceExterno(3, Component.translatable("gui.celestech.os.app.mejoras").getString(),
                        2, 0xFF58D68D,
                        () -> p.mejoras().sobrecalentada() ? "!" : (p.mejoras().chips().isEmpty()
                                ? null : String.valueOf(p.mejoras().chips().size())),
                        () -> p.mejoras().sobrecalentada() ? 0xFFE05252 : 0xFF58D68D,
                        (g, f, t) -> MejorasScreen.dibujarVistaMonitor(g, f, p, t)),
                new AppEnlaceExterno(4, Component.translatable("gui.celestech.os.app.tier").getString(),
                        3, 0xFFF5C442, () -> null, () -> 0xFFF5C442,
                        (g, f, t) -> TierScreen.dibujarVistaMonitor(g, f, p, t)),
                new AppAjustes(p.getBlockPos(), menu::estadoOsPack),
                new AppSeguridad(p)));
    }

    /** Pantalla para dibujar en los monitores. */
    public static PanelSolarScreen enMonitor(PanelSolarBE panel) {
        var mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        // Builds a standalone menu with container id 0 over the panel and its own data, so a
        // monitor can draw without an open container.
        PanelSolarScreen s = new PanelSolarScreen(new PanelSolarMenu(0, inv, panel, panel.datos()), inv,
                panel.getDisplayName());
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    @Override public int anchoEnMonitor() { return ANCHO; }
    @Override public int altoEnMonitor() { return 160; }
    @Override public int escalaMonitor() { return 4; }

    @Override
    protected void ajustarEscala() {
        // Tabs keep the superclass scaling; the desktop computes its own scale and offsets from
        // the window and image sizes.
        if (esPestana()) { super.ajustarEscala(); return; }
        var e = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
        this.escala = e.escala();
        this.desX = e.desX();
        this.desY = e.desY();
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // Mouse at -1000 keeps every desktop element un-hovered on the monitor.
        dibujarFondo(g, partialTick, -1000, -1000);
        DibujoGui.vaciar(g);
    }

    @Override
    public void tickEnMonitor() {
        containerTick();
    }

    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // The desktop works at twice the GUI resolution, matching the doubling in dibujarFondo; a
        // drag at (50, 30) reaches it as (100, 60).
        return escritorio.alArrastrar(mx * 2, my * 2, boton, dx * 2, dy * 2)
                || super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2, my * 2, boton) || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // The two callbacks open machine tabs 1 and 2 for this panel's position.
        if (escritorio.alClic(mx * 2, my * 2, boton,
                () -> PestanasMaquina.abrir(menu.panel.getBlockPos(), 1),
                () -> PestanasMaquina.abrir(menu.panel.getBlockPos(), 2))) return true;
        return super.alClic(mx, my, boton);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        // On a monitor the mouse is pushed to -1000 so no hover state is drawn.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        int mxf = enMonitor ? -1000 : mx * 2;
        int myf = enMonitor ? -1000 : my * 2;

        PanelSolarBE p = menu.panel;
        EstadoOs os = p.estadoOs();
        // Only the real GUI unpacks OS state from the menu and syncs multiplayer state, passing
        // whether the cursor holds no item.
        if (!enMonitor) {
            os.unpackEstado(menu.estadoOsPack());
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }

        // Lectura de producción para el escritorio + la app "Producción".
        boolean produce = menu.estado() == EstadoPanel.SIGUIENDO && menu.produccion() > 0;
        String cicloTxt = menu.produccion() + " FE/t";
        String ioRes = Component.translatable("gui.celestech.panel_solar.hoy", menu.hoy()).getString();
        // Estado de la red en el escritorio.
        String segRes = Component.translatable(p.bloqueada()
                ? "gui.celestech.os.red_cerrada" : "gui.celestech.os.red_publica").getString();

        // Capacity is at least 1 so the ratio maths below never divides by zero.
        long cap = Math.max(1, p.energia().getMaxEnergyStored());
        // A monitor reads stored energy directly, while the GUI rebuilds it from the menu
        // fraction; 0.4 of a 50000 capacity rounds to 20000.
        long feActual = enMonitor ? p.energia().getEnergyStored()
                : Math.round(menu.energia() * cap);

        // The production bar is produccion over pico, clamped to 1 and zero when not producing; 30
        // with a peak of 40 gives 0.75. The flow value is the negated production, or 0 when not
        // producing.
        ChasisFino.enFino(g, () -> escritorio.dibujar(g, font, os,
                p.getBlockState().getBlock().getName().getString(),
                AppPanelSolarProd.textoEstado(menu.estado(), menu.motivo(), menu.produccion()).getString(),
                AppPanelSolarProd.colorEstado(menu.estado(), menu.motivo(), menu.produccion()),
                menu.tier(), produce ? Math.min(1f, menu.produccion() / (float) Math.max(1, menu.pico())) : 0f,
                cicloTxt, -1, ioRes, segRes, p.mejoras().chips().size(), 3,
                menu.energia(), feActual, cap, produce ? -menu.produccion() : 0,
                mxf, myf, KitFino.reloj(), partialTick, enMonitor));
    }
}
