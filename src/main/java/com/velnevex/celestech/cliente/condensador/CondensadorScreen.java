/*
 * Builds a container screen whose content is an OS desktop with six apps, and lets the same class
 * be drawn on the condenser's in-world monitor. The constructor wires the apps to the menu and the
 * block position. enMonitor builds a fresh menu from the block entity's data for the monitor copy.
 * Mouse events go to the desktop first at doubled coordinates, falling back to the base screen.
 * dibujarFondo gathers status text, energy and progress and hands them to the desktop inside
 * ChasisFino.enFino. In a player's tab it first loads OS state from the menu's synced pack. On the
 * monitor it uses the block entity's state with the cursor parked at -1000.
 */
package com.velnevex.celestech.cliente.condensador;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.mejoras.MejorasScreen;
import com.velnevex.celestech.cliente.mejoras.PestanasMaquina;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppAutomatizacion;
import com.velnevex.celestech.cliente.os.apps.AppCondensadorEscaner;
import com.velnevex.celestech.cliente.os.apps.AppCondensadorProd;
import com.velnevex.celestech.cliente.os.apps.AppEnlaceExterno;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.condensador.CondensadorMenu;
import com.velnevex.celestech.condensador.EstadoCondensador;
import com.velnevex.celestech.maquina.os.EstadoOs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * GUI del Condensador de Nebulosas: un escritorio del OS con las apps de
 * producción, escáner, automatización, mejoras, ajustes y seguridad. También se
 * pinta en el monitor de la máquina.
 */
public class CondensadorScreen extends PantallaFina<CondensadorMenu> implements PantallaEnMonitor {

    /**
     * GUI size in GUI units; the monitor keeps this width but reports a height of 160.
     */
    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    private final EscritorioOs escritorio;
    /**
     * Kept in a field because dibujarFondo reads its status text and colour on every draw.
     */
    private final AppCondensadorProd produccion;

    public CondensadorScreen(CondensadorMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        // Captured by the upgrades app lambdas, so its badge and colour are recomputed from the
        // live upgrades whenever they are asked.
        CondensadorBE c = menu.condensador;
        this.produccion = new AppCondensadorProd(menu);
        // For the upgrades link, the badge shows "!" when overheated, no badge with zero chips,
        // and otherwise the chip count, so 3 chips gives "3". Its colour is red when overheated
        // and green otherwise.
        this.escritorio = new EscritorioOs(menu.condensador.getBlockPos(), List.of(
                produccion,
                new AppCondensadorEscaner(menu),
                new AppAutomatizacion(menu.condensador.getBlockPos()),
                new AppEnlaceExterno(3,
                        Component.translatable("gui.celestech.os.app.mejoras").getString(), 2,
                        0xFF58D68D, () -> c.mejoras().sobrecalentada() ? "!"
                        : c.mejoras().chips().isEmpty() ? null : String.valueOf(c.mejoras().chips().size()),
                        () -> c.mejoras().sobrecalentada() ? 0xFFE05252 : 0xFF58D68D,
                        (g, f, t) -> MejorasScreen.dibujarVistaMonitor(g, f,
                                menu.condensador, t)),
                new AppAjustes(menu.condensador.getBlockPos(), menu::estadoOsPack),
                new AppSeguridad(menu.condensador)));
    }

    // --- PantallaEnMonitor: render en el monitor --------------------------

    /** Crea la pantalla que se pinta en el monitor del condensador. */
    public static CondensadorScreen enMonitor(CondensadorBE c) {
        Minecraft mc = Minecraft.getInstance();
        // Uses the local player's inventory, so it depends on mc.player being present when the
        // monitor is drawn.
        Inventory inv = mc.player.getInventory();
        CondensadorScreen s = new CondensadorScreen(new CondensadorMenu(0, inv, c, c.datos()),
                inv, c.getDisplayName());
        // Lays the screen out as if the window were exactly 300×256.
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    @Override
    public int anchoEnMonitor() { return ANCHO; }

    @Override
    public int altoEnMonitor() { return 160; }

    @Override
    public int escalaMonitor() { return 4; }

    @Override
    protected void ajustarEscala() {
        // Inside a tab the base scaling applies; otherwise EscritorioOs derives scale and offsets
        // from the window and image sizes.
        if (esPestana()) {
            super.ajustarEscala();
            return;
        }
        // Fuera de pestaña se usa la escala propia del OS.
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(
                width, height, imageWidth, imageHeight);
        escala = esc.escala();
        desX = esc.desX();
        desY = esc.desY();
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // A cursor at -1000 keeps anything from showing hover.
        dibujarFondo(g, partialTick, -1000, -1000);
        // Pinta los ítems de las ranuras activas sobre la GUI.
        DibujoGui.vaciar(g);
        for (Slot s : menu.slots) {
            // Only item-handler slots that are active and hold an item are drawn; slots of any
            // other type are skipped.
            if (s instanceof SlotItemHandler && s.isActive() && s.hasItem())
                g.renderItem(s.getItem(), leftPos + s.x, topPos + s.y);
        }
    }

    @Override
    public void tickEnMonitor() {
        // Lets the monitor copy advance as if it were an open container screen.
        containerTick();
    }

    // --- interacción con el OS ------------------------------------------------

    /** El escritorio va a doble resolución y recibe el evento primero. */
    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // The desktop runs at double resolution, so a drag at x=10 reaches it as 20. Thanks to the
        // short-circuit ||, the base screen sees the event only if the desktop ignores it.
        return escritorio.alArrastrar(mx * 2, my * 2, boton, dx * 2, dy * 2)
                || super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2, my * 2, boton) || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // The first callback opens machine tab 1 at this block; the second does nothing.
        if (escritorio.alClic(mx * 2, my * 2, boton,
                () -> PestanasMaquina.abrir(menu.condensador.getBlockPos(), 1), () -> {})) {
            // After a consumed click, slot visibility is refreshed immediately from the block
            // entity's OS state instead of waiting for the next draw.
            menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(
                    false, menu.condensador.estadoOs());
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        boolean enMonitor = DibujoGui.fueraDeVentana();
        // Fuera de la ventana no hay nada bajo el cursor en GUI: mx=-1000.
        int mxf = enMonitor ? -1000 : mx * 2;
        // Doubled to match the desktop's resolution, like the mouse handlers.
        int myf = enMonitor ? -1000 : my * 2;

        CondensadorBE c = menu.condensador;
        EstadoOs os = c.estadoOs();
        if (!enMonitor) {
            // En pestaña el estado del OS se toma del menú sincronizado.
            os.unpackEstado(menu.estadoOsPack());
            // The second argument is true only when the cursor carries no item.
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }
        menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(enMonitor, os);

        // Consumption is shown only while extracting and unpaused; otherwise zero is passed.
        boolean extrae = menu.estado() == EstadoCondensador.EXTRAYENDO && menu.pausa() == 0;
        // A progress of 0.456 shows as "46%"; "-" appears when not condensing.
        String cicloTxt = menu.condensando()
                ? Math.round(menu.progreso() * 100) + "%" : "-";
        String ioRes = menu.objetivo() == null
                ? Component.translatable("gui.celestech.condensador.ninguno").getString()
                : menu.objetivo().nombre().getString();

        String segRes = Component.translatable(c.bloqueada()
                ? "gui.celestech.os.red_cerrada" : "gui.celestech.os.red_publica").getString();
        // En monitor se lee el buffer directo; en pestaña se estima con la
        // fracción sincronizada por el menú.
        long cap = Math.max(1, c.energia().getMaxEnergyStored());
        // In a tab the FE value is estimated from the synced fraction, so a fraction of 0.25 with
        // a cap of 40000 gives 10000. Clamping the cap to at least 1 keeps it from being zero.
        long feActual = enMonitor
                ? c.energia().getEnergyStored()
                : Math.round(menu.energia() * cap);

        // Progress is passed as 0 when not condensing, and the clock comes from KitFino.reloj.
        ChasisFino.enFino(g, () ->
            escritorio.dibujar(g, font, os, c.getBlockState().getBlock().getName().getString(),
                produccion.textoEstado().getString(), produccion.colorEstado(),
                c.getTier(), menu.condensando() ? menu.progreso() : 0f, cicloTxt, -1,
                ioRes, segRes,
                c.mejoras().chips().size(), 4,
                menu.energia(), feActual, cap,
                extrae ? AppCondensadorProd.consumo(c) : 0,
                mxf, myf, KitFino.reloj(), partialTick, enMonitor));
    }
}
