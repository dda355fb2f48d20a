/*
 * Shows the generator's machine menu as an OS-style desktop of apps, both in a normal window and
 * drawn onto an in-world monitor. The constructor builds the desktop once with its apps. Input
 * handlers offer each mouse event to the desktop first and fall back to the base screen only when
 * the desktop does not use it. dibujarFondo tells monitor drawing apart from window drawing. In
 * the window it pulls the synced OS state from the menu and shares it with other players. On the
 * monitor it reads values straight from the block entity and uses a far-off mouse position. After
 * every frame or handled click, the desktop decides whether the menu's production slots are shown.
 */
package com.velnevex.celestech.cliente.generador;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.mejoras.MejorasScreen;
import com.velnevex.celestech.cliente.mejoras.PestanasMaquina;
import com.velnevex.celestech.cliente.mejoras.TierScreen;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppAstro;
import com.velnevex.celestech.cliente.os.apps.AppAutomatizacion;
import com.velnevex.celestech.cliente.os.apps.AppEnlaceExterno;
import com.velnevex.celestech.cliente.os.apps.AppGeneradorProd;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.generador.GeneradorMenu;
import com.velnevex.celestech.maquina.os.EstadoOs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

public class GeneradorScreen extends PantallaFina<GeneradorMenu> implements PantallaEnMonitor {
    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    private final EscritorioOs escritorio;

    public GeneradorScreen(GeneradorMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        GeneradorBE g = menu.generador;
        // Seven apps, in order: production, astro, automation, two external-link apps that open
        // the upgrade and tier tabs, settings and security. The upgrade app's badge reads "!" in
        // red when the upgrades are overheated, shows nothing when there are no chips, and
        // otherwise shows the chip count in green. The tier app has no badge.
        escritorio = new EscritorioOs(g.getBlockPos(), List.of(
                new AppGeneradorProd(menu),
                new AppAstro(menu),
                new AppAutomatizacion(g.getBlockPos()),
                new AppEnlaceExterno(3, Component.translatable("gui.celestech.os.app.mejoras").getString(), 2,
                        0xFF58D68D,
                        () -> g.mejoras().sobrecalentada() ? "!"
                                : g.mejoras().chips().isEmpty() ? null : String.valueOf(g.mejoras().chips().size()),
                        () -> g.mejoras().sobrecalentada() ? 0xFFE05252 : 0xFF58D68D,
                        (gr, f, t) -> MejorasScreen.dibujarVistaMonitor(gr, f, g, t)),
                new AppEnlaceExterno(4, Component.translatable("gui.celestech.os.app.tier").getString(), 3, 0xFFF5C442,
                        () -> null, () -> 0xFFF5C442,
                        (gr, f, t) -> TierScreen.dibujarVistaMonitor(gr, f, g, t)),
                new AppAjustes(g.getBlockPos(), menu::estadoOsPack),
                new AppSeguridad(g)));
    }

    public static String formatoFE(long fe) {
        return AppGeneradorProd.formatoFE(fe);
    }

    /**
     * Builds a client-only screen for monitor drawing. It uses window id 0 and the block entity's
     * own data, and is initialised at the full ANCHO×ALTO size so that layout fields such as
     * leftPos and topPos are set before the first draw.
     */
    public static GeneradorScreen enMonitor(GeneradorBE generador) {
        var mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        GeneradorScreen s = new GeneradorScreen(
                new GeneradorMenu(0, inv, generador, generador.datos()), inv, generador.getDisplayName());
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    /**
     * On the monitor the screen covers a 300×160 area drawn at scale 4, a smaller height than the
     * 256-pixel window.
     */
    @Override public int anchoEnMonitor() { return 300; }
    @Override public int altoEnMonitor() { return 160; }
    @Override public int escalaMonitor() { return 4; }
    @Override
    protected void ajustarEscala() {
        // Machine tabs keep the base scaling. The desktop view uses the OS scale and offsets
        // computed from the window and image sizes.
        if (esPestana()) { super.ajustarEscala(); return; }
        var esc = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
        escala = esc.escala(); desX = esc.desX(); desY = esc.desY();
    }
    @Override public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // A mouse position of -1000,-1000 keeps every hover effect off on the monitor.
        dibujarFondo(g, partialTick, -1000, -1000);
        DibujoGui.vaciar(g);
        for (Slot s : menu.slots) {
            // Only item-handler slots that are active and hold an item are drawn, so slots the
            // desktop has hidden do not show their items.
            if (s instanceof SlotItemHandler && s.isActive() && s.hasItem()) {
                g.renderItem(s.getItem(), leftPos + s.x, topPos + s.y);
            }
        }
    }
    @Override public void tickEnMonitor() { containerTick(); }

    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // The desktop works in coordinates twice the screen's, so positions and drag deltas are
        // doubled before being passed on. The same doubling is applied to mxf and myf when
        // drawing.
        return escritorio.alArrastrar(mx * 2, my * 2, boton, dx * 2, dy * 2)
                || super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2, my * 2, boton) || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // The two callbacks open machine tab 1 and tab 2 for this generator's position when the
        // desktop asks for them.
        if (escritorio.alClic(mx * 2, my * 2, boton,
                () -> PestanasMaquina.abrir(menu.generador.getBlockPos(), 1),
                () -> PestanasMaquina.abrir(menu.generador.getBlockPos(), 2))) {
            // Recomputed straight after a handled click, so slot visibility follows the app change
            // before the next frame.
            menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(false, menu.generador.estadoOs());
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        // Monitor drawing is detected by drawing outside the window. In that case there is no
        // pointer, and the menu's synced OS pack is not unpacked.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        int mxf = enMonitor ? -1000 : mx * 2;
        int myf = enMonitor ? -1000 : my * 2;
        GeneradorBE gen = menu.generador;
        EstadoOs os = gen.estadoOs();
        if (!enMonitor) {
            os.unpackEstado(menu.estadoOsPack());
            // The second argument tells the desktop whether the player is carrying no item stack
            // with the mouse.
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }
        menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(enMonitor, os);
        boolean produce = menu.estado().produce();
        String estadoTxt = AppGeneradorProd
                .textoEstado(menu.estado(), menu.evento(), menu.astro()).getString();
        int color = AppGeneradorProd
                .colorEstado(menu.estado(), menu.evento());
        // Shows +0 FE/t whenever the generator is not producing, even if the menu still reports a
        // production value.
        String cicloTxt = "+" + formatoFE(produce ? menu.produccion() : 0) + " FE/t";
        String ioRes = menu.astro() == null
                ? Component.translatable("gui.celestech.generador.sin_astro").getString()
                : menu.astro().nombre().getString();
        String segRes = Component.translatable(gen.bloqueada()
                ? "gui.celestech.os.red_cerrada" : "gui.celestech.os.red_publica").getString();
        // On the monitor the stored energy comes straight from the block entity, and in the window
        // from the menu's copy. Capacity is kept at least 1, so the desktop never receives zero
        // for it. The flow value is the production negated while producing and 0 otherwise.
        ChasisFino.enFino(g, () -> escritorio.dibujar(g, font, os,
                gen.getBlockState().getBlock().getName().getString(),
                estadoTxt, color,
                menu.tier(), menu.energia(), cicloTxt, -1, ioRes, segRes,
                gen.mejoras().chips().size(), 3, menu.energia(),
                enMonitor ? (long) gen.energia().getEnergyStored() : menu.energiaGuardada(),
                Math.max(1L, gen.energia().getMaxEnergyStored()),
                produce ? -menu.produccion() : 0, mxf, myf, KitFino.reloj(), partialTick, enMonitor));
    }

}
