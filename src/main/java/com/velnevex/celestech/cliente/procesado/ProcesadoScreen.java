/*
 * Builds the processing machine's GUI as an OS desktop. The constructor picks a production app by
 * machine type and puts it beside automation, two links to the upgrade and tier tabs, settings and
 * security. The same class is also built off-screen through enMonitor and drawn onto a monitor in
 * the world. On the monitor the mouse is replaced by -1000 and the OS state is not unpacked from
 * the menu. Input is scaled by 2 and offered to the desktop first, falling back to the parent
 * screen. Each frame, dibujarFondo syncs the OS state, decides whether the production slots show
 * and draws the desktop inside ChasisFino.enFino.
 */
package com.velnevex.celestech.cliente.procesado;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.mejoras.MejorasScreen;
import com.velnevex.celestech.cliente.mejoras.PestanasMaquina;
import com.velnevex.celestech.cliente.mejoras.TierScreen;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppAutomatizacion;
import com.velnevex.celestech.cliente.os.apps.AppCompresorProd;
import com.velnevex.celestech.cliente.os.apps.AppElectrolizadorProd;
import com.velnevex.celestech.cliente.os.apps.AppEnlaceExterno;
import com.velnevex.celestech.cliente.os.apps.AppHornoArcoProd;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.os.apps.AppTrituradorProd;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.procesado.ProcesadoMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Pantalla de las máquinas de procesado: un escritorio OS con las apps de producción,
 * automatización, mejoras, tier, ajustes y seguridad. También se dibuja en el monitor.
 */
public class ProcesadoScreen extends PantallaFina<ProcesadoMenu> implements PantallaEnMonitor {

    /**
     * Size handed to the parent and to init in enMonitor; the monitor keeps this width but reports
     * its own height of 160.
     */
    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    private final EscritorioOs escritorio;

    public ProcesadoScreen(ProcesadoMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        // App de PRODUCCIÓN + automatización + enlaces a las pestañas de mejoras y tier
        // + ajustes + seguridad.
        AppOs prod = switch (menu.tipo()) {
            case HORNO_ARCO -> new AppHornoArcoProd(menu);
            case TRITURADOR -> new AppTrituradorProd(menu);
            case COMPRESOR -> new AppCompresorProd(menu);
            case ELECTROLIZADOR -> new AppElectrolizadorProd(menu);
        };
        // The upgrades link badge shows "!" while the upgrades are overheated, nothing while there
        // are no chips, and otherwise the chip count, so two chips show "2". Its colour turns red
        // only when overheated.
        this.escritorio = new EscritorioOs(menu.maquina.getBlockPos(),
                List.of(prod,
                new AppAutomatizacion(menu.maquina.getBlockPos()),
                new AppEnlaceExterno(3,
                        Component.translatable("gui.celestech.os.app.mejoras").getString(),
                        2, 0xFF58D68D,
                        () -> menu.maquina.mejoras().sobrecalentada() ? "!"
                                : (menu.maquina.mejoras().chips().isEmpty() ? null
                                : String.valueOf(menu.maquina.mejoras().chips().size())),
                        () -> menu.maquina.mejoras().sobrecalentada() ? 0xFFE05252 : 0xFF58D68D,
                        (g, pm, ani) -> MejorasScreen.dibujarVistaMonitor(
                                g, pm, menu.maquina, ani)),
                new AppEnlaceExterno(4,
                        Component.translatable("gui.celestech.os.app.tier").getString(),
                        3, 0xFFF5C442, () -> null, () -> 0xFFF5C442,
                        (g, pm, ani) -> TierScreen.dibujarVistaMonitor(
                                g, pm, menu.maquina, ani)),
                new AppAjustes(menu),
                new AppSeguridad(menu.maquina)));
    }

    /** Construye en el cliente la pantalla que se dibuja en el monitor de la máquina. */
    public static ProcesadoScreen enMonitor(ProcesadoBE maquina) {
        // Needs a local player, because the menu is built on that player's inventory with window
        // id 0 and the machine's own data.
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        ProcesadoScreen pantalla = new ProcesadoScreen(new ProcesadoMenu(0, inv, maquina,
                maquina.datos()), inv, maquina.getDisplayName());
        // Runs init at the full GUI size so widgets and positions exist before the first monitor
        // draw or tick.
        pantalla.init(mc, ANCHO, ALTO);
        return pantalla;
    }

    // ---- PantallaEnMonitor ----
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
        // Como pestaña: escala normal; si no, la del escritorio OS.
        if (esPestana()) {
            super.ajustarEscala();
            return;
        }
        // Outside a tab, the scale and offsets come from the desktop's own fit of the image size
        // into the current width and height.
        EscritorioOs.EscalaOs escalaOs = EscritorioOs.calcularEscalaOs(
                width, height, imageWidth, imageHeight);
        escala = escalaOs.escala();
        desX = escalaOs.desX();
        desY = escalaOs.desY();
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // Mouse at -1000,-1000 lies outside every widget, so nothing draws as hovered on the
        // monitor.
        dibujarFondo(g, partialTick, -1000, -1000);
        // Tras el fondo se pintan las ranuras con ítems y los widgets propios.
        DibujoGui.vaciar(g);
        // Only item-handler slots that are active and hold an item are drawn, at the same screen
        // positions as in the open GUI.
        for (Slot ranura : menu.slots) {
            if (ranura instanceof SlotItemHandler && ranura.isActive() && ranura.hasItem()) {
                g.renderItem(ranura.getItem(), leftPos + ranura.x, topPos + ranura.y);
                g.renderItemDecorations(font, ranura.getItem(), leftPos + ranura.x, topPos + ranura.y);
            }
        }
        for (GuiEventListener widget : children()) {
            if (widget instanceof AbstractWidget aw && !esAjeno(aw)) {
                aw.render(g, -1000, -1000, partialTick);
            }
        }
    }

    // El escritorio trabaja a doble resolución: las coordenadas se multiplican por 2.
    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // A pointer at (40,25) reaches the desktop as (80,50), with drag deltas doubled too. The
        // parent only sees the event when the desktop returns false.
        return escritorio.alArrastrar(mx * 2, my * 2, boton, dx * 2, dy * 2)
                || super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2, my * 2, boton) || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // Los enlaces externos abren las pestañas 1 y 2 de la máquina.
        if (escritorio.alClic(mx * 2, my * 2, boton,
                () -> PestanasMaquina.abrir(
                        menu.maquina.getBlockPos(), 1),
                () -> PestanasMaquina.abrir(
                        menu.maquina.getBlockPos(), 2))) {
            // Recomputes slot visibility right after the desktop takes a click, with enMonitor
            // false, instead of waiting for the next frame.
            menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(false,
                    menu.maquina.estadoOs());
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    public void tickEnMonitor() {
        // The monitor copy advances through the same container tick as an open screen.
        containerTick();
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        // Fuera de la ventana del juego (el monitor en el mundo) no hay ratón real.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        // Converts to desktop coordinates relative to the window corner, then doubles them; mx
        // equal to leftPos+10 becomes 20.
        int mxf = enMonitor ? -1000 : (mx - leftPos) * 2;
        int myf = enMonitor ? -1000 : (my - topPos) * 2;
        String estado = estadoTexto().getString();
        int color = colorEstado();
        // El estado OS solo se sincroniza desde la pantalla abierta.
        EstadoOs os = menu.maquina.estadoOs();
        if (!enMonitor) {
            os.unpackEstado(menu.estadoOsPack());
            // Passes whether the cursor holds nothing along with the freshly unpacked state.
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }
        // Runs every frame, on the monitor as well, so slot visibility follows the current OS
        // state.
        menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(enMonitor, os);
        // The duration is in ticks, so 50 shows as "2.5" seconds; zero or less shows the no-recipe
        // text instead.
        String ciclo = menu.duracion() > 0
                ? Component.translatable("gui.celestech.procesado.ciclo",
                String.format("%.1f", menu.duracion() / 20f)).getString()
                : Component.translatable("gui.celestech.procesado.sin_receta").getString();
        String ioRes = Component.translatable("gui.celestech.os.io_wip").getString();
        String segRes = Component.translatable(menu.maquina.bloqueada()
                ? "gui.celestech.os.red_cerrada" : "gui.celestech.os.red_publica").getString();
        // Clamped to at least 1, so a machine reporting zero capacity still passes a positive
        // capacity to the desktop.
        long cap = Math.max(1L, menu.maquina.energia().getMaxEnergyStored());
        // All desktop drawing runs inside ChasisFino.enFino, using the mouse position already
        // converted above.
        ChasisFino.enFino(g, () -> escritorio.dibujar(g, font, os,
                menu.maquina.getBlockState().getBlock().getName().getString(), estado, color,
                menu.tier(), menu.progreso(), ciclo, menu.hechas(), ioRes, segRes,
                menu.maquina.mejoras().chips().size(), 3,
                menu.energia(), menu.energiaGuardada(), cap, menu.consumo(), mxf, myf,
                KitFino.reloj(), partialTick, enMonitor));
    }

    /**
     * Text and colour both come from the same pause and state values read from the menu, so they
     * always agree.
     */
    private Component estadoTexto() {
        return EscritorioOs.textoEstadoProcesado(menu.pausa(), menu.estado());
    }

    private int colorEstado() {
        return EscritorioOs.colorEstadoProcesado(menu.pausa(), menu.estado());
    }
}
