/*
 * Machine screen drawn as an OS-style desktop (EscritorioOs) with six apps. The same class serves
 * the normal window and the in-world monitor, which enMonitor builds off-screen. Clicks, drags and
 * releases go to the desktop first, with coordinates doubled, and reach the base screen only when
 * the desktop ignores them. dibujarFondo gathers status, production and energy from the menu each
 * frame and passes them to the desktop. In the window it first loads the menu's synced OS state
 * and syncs the desktop.
 */
package com.velnevex.celestech.cliente.termoelectrico;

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
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.os.apps.AppTermoelectricoProd;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.procesado.EstadoProcesado;
import com.velnevex.celestech.termoelectrico.GeneradorTermoBE;
import com.velnevex.celestech.termoelectrico.GeneradorTermoMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

public class GeneradorTermoScreen extends PantallaFina<GeneradorTermoMenu> implements PantallaEnMonitor {
    public static final int ANCHO = 300, ALTO = 256;
    private final EscritorioOs escritorio;

    /**
     * On the upgrades app the badge reads "!" while the upgrades are overheated, shows nothing
     * when no chips are fitted, and otherwise shows the chip count. Its colour turns red only
     * while overheated.
     */
    public GeneradorTermoScreen(GeneradorTermoMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        // Apps del escritorio: producción, automatización, mejoras, tier, ajustes y seguridad.
        escritorio = new EscritorioOs(menu.generador.getBlockPos(),
                List.of(new AppTermoelectricoProd(menu),
                        new AppAutomatizacion(menu.generador.getBlockPos()),
                        new AppEnlaceExterno(3,
                                Component.translatable("gui.celestech.os.app.mejoras").getString(),
                                2, 0xFF58D68D,
                                () -> menu.generador.mejoras().sobrecalentada() ? "!"
                                        : menu.generador.mejoras().chips().isEmpty() ? null
                                        : String.valueOf(menu.generador.mejoras().chips().size()),
                                () -> menu.generador.mejoras().sobrecalentada() ? 0xFFE05252 : 0xFF58D68D,
                                (g, f, t) -> MejorasScreen.dibujarVistaMonitor(g, f, menu.generador, t)),
                        new AppEnlaceExterno(4,
                                Component.translatable("gui.celestech.os.app.tier").getString(),
                                3, 0xFFF5C442, () -> null, () -> 0xFFF5C442,
                                (g, f, t) -> TierScreen.dibujarVistaMonitor(g, f, menu.generador, t)),
                        new AppAjustes(menu.generador.getBlockPos(), menu::estadoOsPack),
                        new AppSeguridad(menu.generador)));
    }

    /** Pantalla para dibujar en el monitor de la máquina. */
    public static GeneradorTermoScreen enMonitor(GeneradorTermoBE g) {
        // Builds a new menu with window id 0 from the local player's inventory and g.datos(), so
        // mc.player must exist. init uses the fixed ANCHO×ALTO size, so the layout does not depend
        // on the real window.
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        GeneradorTermoScreen s = new GeneradorTermoScreen(
                new GeneradorTermoMenu(0, inv, g, g.datos()), inv, g.getDisplayName());
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    @Override public int anchoEnMonitor() { return ANCHO; }
    /**
     * The monitor shows the top 300×160 of the 300×256 screen, at scale 4.
     */
    @Override public int altoEnMonitor() { return 160; }
    @Override public int escalaMonitor() { return 4; }

    @Override
    protected void ajustarEscala() {
        // Tabs keep the base scaling. The desktop instead takes the scale and offsets that
        // calcularEscalaOs works out to fit the image in the window.
        if (esPestana()) {
            super.ajustarEscala();
        } else {
            EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
            escala = esc.escala(); desX = esc.desX(); desY = esc.desY();
        }
    }

    /** Fondo más los objetos de las ranuras visibles. */
    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // The mouse is passed as -1000, -1000 so nothing is drawn as hovered. Only active
        // item-handler slots that hold an item are drawn, offset by leftPos/topPos.
        dibujarFondo(g, partialTick, -1000, -1000);
        DibujoGui.vaciar(g);
        for (Slot s : menu.slots) {
            if (s instanceof SlotItemHandler && s.isActive() && s.hasItem())
                g.renderItem(s.getItem(), leftPos + s.x, topPos + s.y);
        }
    }

    @Override
    public void tickEnMonitor() { containerTick(); }

    // El escritorio trabaja en coordenadas al doble.
    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // The || short-circuits, so the base handler runs only when the desktop returns false.
        return escritorio.alArrastrar(mx * 2, my * 2, boton, dx * 2, dy * 2) ||
                super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2, my * 2, boton) || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // The two callbacks let the desktop open machine tab 1 or 2 at the generator's position.
        if (escritorio.alClic(mx * 2, my * 2, boton,
                () -> PestanasMaquina.abrir(menu.generador.getBlockPos(), 1),
                () -> PestanasMaquina.abrir(menu.generador.getBlockPos(), 2))) return true;
        return super.alClic(mx, my, boton);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        boolean enMonitor = DibujoGui.fueraDeVentana();
        // On the monitor the pointer is pushed to -1000 so the desktop shows no hover. In the
        // window it is doubled, like the input handlers.
        int mxf = enMonitor ? -1000 : mx * 2, myf = enMonitor ? -1000 : my * 2;
        EstadoOs os = menu.generador.estadoOs();
        // Fuera del monitor se toma el estado del menú y se sincroniza el escritorio.
        if (!enMonitor) {
            os.unpackEstado(menu.estadoOsPack());
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }
        // The production slots are visible only while app 1 is the active one.
        menu.mostrarRanurasProduccion = os.appActivaId == 1;
        EstadoProcesado est = menu.estado();
        int prod = menu.produccion();
        // Counts as full at 99.9 % energy with no production: 0.9995 with prod 0 is full, 0.9995
        // with prod 5 is not.
        boolean llena = menu.energia() >= 0.999f && prod == 0;
        boolean arde = prod > 0 || est == EstadoProcesado.FUNCIONANDO || est == EstadoProcesado.ARRANQUE;
        int color = AppTermoelectricoProd.colorEstado(est, arde, llena);
        String estadoTxt = Component.translatable(AppTermoelectricoProd.claveEstado(est, prod, llena)).getString();
        float progreso = menu.carga();
        // A production of 40 reads "+40 FE/t".
        String cicloTxt = "+" + prod + " FE/t";
        String ioRes = Component.translatable("gui.celestech.os.io_wip").getString();
        String segRes = Component.translatable(menu.generador.bloqueada()
                ? "gui.celestech.os.red_cerrada" : "gui.celestech.os.red_publica").getString();
        // On the monitor, stored energy comes straight from the block entity's storage. In the
        // window it comes from the menu's synced value.
        long feActual = enMonitor ? menu.generador.energia().getEnergyStored() : menu.energiaFE();
        // A capacity of 0 is raised to 1, so cap is never below 1.
        long cap = Math.max(1L, menu.energiaMaxFE());
        ChasisFino.enFino(g, () -> escritorio.dibujar(g, font, os,
                menu.generador.getBlockState().getBlock().getName().getString(),
                estadoTxt, color, menu.generador.getTier(),
                progreso, cicloTxt, 0, ioRes, segRes,
                menu.generador.mejoras().chips().size(), 3, menu.energia(), feActual, cap,
                -prod, mxf, myf, KitFino.reloj(), partialTick, enMonitor));
    }
}
