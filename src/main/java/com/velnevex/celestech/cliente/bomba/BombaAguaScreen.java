/*
 * Shows the pump GUI as an OS-style desktop. The constructor fills an EscritorioOs with
 * production, automation, upgrade, tier, settings and security apps. Each frame, dibujarFondo
 * collects state, water, flow and energy from the menu and block entity and passes them to the
 * desktop. The same class also draws onto an in-world monitor through enMonitor, where the mouse
 * is parked off-screen. Mouse events go to the desktop first and reach the base screen only if the
 * desktop leaves them unhandled.
 */
package com.velnevex.celestech.cliente.bomba;

import com.velnevex.celestech.bomba.BombaAguaBE;
import com.velnevex.celestech.bomba.BombaAguaMenu;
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
import com.velnevex.celestech.cliente.os.apps.AppBombaProd;
import com.velnevex.celestech.cliente.os.apps.AppEnlaceExterno;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.registro.ModBloques;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class BombaAguaScreen extends PantallaFina<BombaAguaMenu> implements PantallaEnMonitor {

    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    private final EscritorioOs escritorio;

    public BombaAguaScreen(BombaAguaMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        // The upgrade app badge shows "!" while overheated, nothing when there are no chips, and
        // otherwise the chip count; for example, three chips show "3". The badge turns red only
        // when overheated. The tier app has no badge.
        escritorio = new EscritorioOs(menu.bomba.getBlockPos(), List.of(
                new AppBombaProd(menu),
                new AppAutomatizacion(menu.bomba.getBlockPos()),
                new AppEnlaceExterno(
                        3, Component.translatable("gui.celestech.os.app.mejoras").getString(),
                        2, 0xFF58D68D,
                        () -> menu.bomba.mejoras().sobrecalentada() ? "!"
                                : (menu.bomba.mejoras().chips().isEmpty() ? null
                                : String.valueOf(menu.bomba.mejoras().chips().size())),
                        () -> menu.bomba.mejoras().sobrecalentada() ? 0xFFE05252 : 0xFF58D68D,
                        (g, f, t) -> MejorasScreen.dibujarVistaMonitor(g, f, menu.bomba, t)),
                new AppEnlaceExterno(
                        4, Component.translatable("gui.celestech.os.app.tier").getString(),
                        3, 0xFFF5C442,
                        () -> null,
                        () -> 0xFFF5C442,
                        (g, f, t) -> TierScreen.dibujarVistaMonitor(g, f, menu.bomba, t)),
                new AppAjustes(menu.bomba.getBlockPos(), menu::estadoOsPack),
                new AppSeguridad(menu.bomba)
        ));
    }

    /**
     * Builds a detached screen for monitor drawing, with a fresh menu (container id 0) over the
     * pump's own data. It then initialises the screen at 300x256 so the layout exists without
     * opening it. A client player must be present.
     */
    public static BombaAguaScreen enMonitor(BombaAguaBE bomba) {
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        BombaAguaScreen s = new BombaAguaScreen(new BombaAguaMenu(0, inv, bomba, bomba.datos()),
                inv, bomba.getDisplayName());
        s.init(mc, ANCHO, ALTO);
        return s;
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
    protected void ajustarEscala() {
        // Secondary tabs keep the base scaling. The desktop view uses the OS scale and offsets
        // computed from the window and image sizes.
        if (esPestana()) {
            super.ajustarEscala();
            return;
        }
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
        escala = esc.escala();
        desX = esc.desX();
        desY = esc.desY();
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        dibujarFondo(g, partialTick, -1000, -1000);
        DibujoGui.vaciar(g);
    }

    @Override
    public void tickEnMonitor() {
        containerTick();
    }

    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // The desktop works at twice the screen's coordinates, so positions and deltas are doubled
        // here and in the click and release handlers. For example, a click at (40, 25) reaches it
        // at (80, 50).
        return escritorio.alArrastrar(mx * 2.0, my * 2.0, boton, dx * 2.0, dy * 2.0)
                || super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2.0, my * 2.0, boton) || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // The two callbacks let the desktop open machine tabs 1 and 2 at this pump's position. The
        // base click handler runs only when the desktop leaves the click unhandled.
        if (escritorio.alClic(mx * 2.0, my * 2.0, boton,
                () -> PestanasMaquina.abrir(menu.bomba.getBlockPos(), 1),
                () -> PestanasMaquina.abrir(menu.bomba.getBlockPos(), 2))) {
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        // On a monitor the mouse is pinned at -1000 so nothing on the desktop reacts to hover; in
        // a window the position is doubled like all other input.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        int mxf = enMonitor ? -1000 : mx * 2;
        int myf = enMonitor ? -1000 : my * 2;

        EstadoOs os = menu.bomba.estadoOs();
        // Only a real window unpacks the OS state from the menu and syncs it for multiplayer. A
        // monitor draws whatever state the block entity already holds.
        if (!enMonitor) {
            os.unpackEstado(menu.estadoOsPack());
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }

        int est = menu.estado();
        boolean bombea = est == 1;
        int color = AppBombaProd.colorEstado(est);
        String estadoTxt = Component.translatable("gui.celestech.bomba.estado." + est).getString();
        // Fill fraction for the progress bar: 1000 mB gives 0.25. Flow is the per-tick rate times
        // 20 ticks, so a caudal of 25 shows "500 mB/s"; it shows 0 whenever the state is not 1
        // (pumping).
        float progreso = menu.agua() / 4000f;
        String cicloTxt = (bombea ? menu.bomba.caudal() * 20 : 0) + " mB/s";

        String ioRes = Component.translatable("gui.celestech.os.io_wip").getString();
        String segRes = Component.translatable(menu.bomba.bloqueada()
                ? "gui.celestech.os.red_cerrada" : "gui.celestech.os.red_publica").getString();

        // A monitor reads stored energy directly from the block entity, while a window reads the
        // menu's value. Capacity is floored at 1 so a zero maximum never reaches the desktop. Draw
        // per tick is shown only while pumping.
        long feActual = enMonitor ? menu.bomba.energia().getEnergyStored() : menu.energiaFE();
        long cap = Math.max(1L, menu.energiaMaxFE());
        int feTick = bombea ? menu.bomba.consumo() : 0;

        ChasisFino.enFino(g, () -> escritorio.dibujar(
                g, font, os,
                ModBloques.BOMBA_AGUA.get().getName().getString(), estadoTxt, color, menu.bomba.getTier(),
                progreso, cicloTxt, 0, ioRes, segRes, menu.bomba.mejoras().chips().size(),
                3,
                menu.energia(), feActual, cap, feTick,
                mxf, myf, KitFino.reloj(), partialTick,
                enMonitor));
    }
}
