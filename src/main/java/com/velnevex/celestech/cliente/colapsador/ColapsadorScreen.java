/*
 * Builds the collapser's machine screen as an OS-style desktop with production, automation,
 * settings and security apps, all keyed to the block position. In a normal window, mouse input is
 * doubled before it reaches the desktop. Each background pass there first loads the menu's packed
 * OS state into the block entity's OS and syncs it. The same class also draws inside a monitor
 * through enMonitor, which builds a detached menu from the block entity. In that mode the pointer
 * is parked far off screen and energy is read straight from the block entity.
 */
package com.velnevex.celestech.cliente.colapsador;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppAutomatizacion;
import com.velnevex.celestech.cliente.os.apps.AppColapsadorProd;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.colapsador.ColapsadorBE;
import com.velnevex.celestech.colapsador.ColapsadorMenu;
import com.velnevex.celestech.colapsador.EstadoColapsador;
import com.velnevex.celestech.colapsador.RecetaColapsador;
import com.velnevex.celestech.maquina.os.EstadoOs;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Pantalla del Colapsador Gravitatorio: escritorio del OS con las apps de producción,
 * automatización, ajustes y seguridad. También se puede dibujar dentro de un monitor.
 */
public class ColapsadorScreen extends PantallaFina<ColapsadorMenu> implements PantallaEnMonitor {

    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    private final EscritorioOs escritorio;
    /**
     * Kept outside the desktop list because dibujarFondo reads its status text and colour on every
     * background pass.
     */
    private final AppColapsadorProd produccion;

    public ColapsadorScreen(ColapsadorMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        ColapsadorBE c = menu.colapsador;
        this.produccion = new AppColapsadorProd(menu);
        this.escritorio = new EscritorioOs(c.getBlockPos(), List.of(
                produccion,
                new AppAutomatizacion(c.getBlockPos()),
                new AppAjustes(c.getBlockPos(), menu::estadoOsPack),
                new AppSeguridad(c)));
    }

    /** Crea la pantalla para dibujarla dentro de un monitor. */
    public static ColapsadorScreen enMonitor(ColapsadorBE c) {
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        // The menu is never opened and only supplies data for drawing, using window id 0 and the
        // local player's inventory, so mc.player must already exist.
        ColapsadorScreen s = new ColapsadorScreen(new ColapsadorMenu(0, inv, c, c.datos()), inv, c.getDisplayName());
        // Laid out at the screen's own 300 × 256 size rather than the game window's size.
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

    /** Inactiva → se dibuja una vez; en cualquier otro estado → cada 16 ms. */
    @Override
    public long intervaloPreferidoMs() {
        return menu.estado() == EstadoColapsador.INACTIVA ? 0L : 16L;
    }

    /** Fuera de pestaña, la misma escala fija que el resto del OS. */
    @Override
    protected void ajustarEscala() {
        if (esPestana()) {
            super.ajustarEscala();
            return;
        }
        // In a window, the scale and offsets come from EscritorioOs.calcularEscalaOs and replace
        // what the base class would compute.
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
        escala = esc.escala();
        desX = esc.desX();
        desY = esc.desY();
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // The mouse at (-1000, -1000) keeps every hover effect off, because a monitor has no
        // pointer.
        dibujarFondo(g, partialTick, -1000, -1000);
        DibujoGui.vaciar(g);
        // Ítems de las ranuras de la máquina visibles
        for (Slot s : menu.slots) {
            if (s instanceof SlotItemHandler && s.isActive() && s.hasItem()) {
                g.renderItem(s.getItem(), leftPos + s.x, topPos + s.y);
            }
        }
    }

    @Override
    public void tickEnMonitor() {
        // Runs the container's per-tick update so the monitor copy follows the machine between
        // draws.
        containerTick();
    }

    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        if (slot instanceof SlotItemHandler && slot.hasItem()) {
            // Recorta el dibujo a la celda de la ranura
            DibujoGui.recortar(g, leftPos + slot.x - 1, topPos + slot.y - 1,
                    leftPos + slot.x + 17, topPos + slot.y + 17);
            super.renderSlot(g, slot);
            DibujoGui.soltarRecorte(g);
            return;
        }
        super.renderSlot(g, slot);
    }

    /** El escritorio trabaja al doble de resolución que la pantalla. */
    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double ddx, double ddy) {
        // For example, a drag at (50, 30) by (1, 2) reaches the desktop as (100, 60) by (2, 4).
        // Only if the desktop declines does the base screen get the original values.
        return escritorio.alArrastrar(mx * 2, my * 2, boton, ddx * 2, ddy * 2)
                || super.alArrastrar(mx, my, boton, ddx, ddy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2, my * 2, boton) || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        if (escritorio.alClic(mx * 2, my * 2, boton, () -> {}, () -> {})) {
            // Recomputed immediately after a handled click so slot visibility follows an app
            // change before the next background pass. Here false marks the window case.
            menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(false, menu.colapsador.estadoOs());
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        // Monitor drawing is detected through DibujoGui rather than passed in. It decides the
        // pointer position, the OS sync and the energy source below.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        int mxf = enMonitor ? -1000 : mx * 2;
        int myf = enMonitor ? -1000 : my * 2;

        ColapsadorBE c = menu.colapsador;
        EstadoOs os = c.estadoOs();
        if (!enMonitor) {
            os.unpackEstado(menu.estadoOsPack()); // cliente: el OS de su pantalla
            // Syncing happens only in a window, and the desktop is told whether the cursor is
            // carrying an item.
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }
        menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(enMonitor, os);
        Component s;
        boolean enMarcha = menu.estado() == EstadoColapsador.FUNCIONANDO;
        RecetaColapsador r = menu.receta();
        // For example, avance 0.426 rounds to 43 and is shown as "43%". Any state other than
        // running shows "-".
        String cicloTxt = enMarcha ? Math.round(menu.avance() * 100) + "%" : "-";
        String ioRes = r == null
                ? Component.translatable("gui.celestech.colapsador.receta.ninguna").getString()
                : Component.translatable("gui.celestech.colapsador.receta."
                        + r.name().toLowerCase(Locale.ROOT)).getString();
        s = Component.translatable(c.bloqueada()
                ? "gui.celestech.os.red_cerrada" : "gui.celestech.os.red_publica");
        String segRes = s.getString();
        // Capacity is at least 1, so a zero-capacity store still yields a usable maximum.
        long cap = Math.max(1, c.energia().getMaxEnergyStored());
        long feActual = enMonitor
                ? c.energia().getEnergyStored()
                : Math.round(menu.energia() * cap);
        ChasisFino.enFino(g, () -> escritorio.dibujar(g, font,
                os,
                c.getBlockState().getBlock().getName().getString(),
                produccion.textoEstado().getString(), produccion.colorEstado(),
                menu.tier(),
                enMarcha ? menu.avance() : 0f,
                cicloTxt,
                -1, ioRes, segRes,
                0, 0,
                menu.energia(),
                feActual,
                cap,
                enMarcha && !c.parada() && !menu.sinEnergia() ? 4000 : 0,
                mxf, myf,
                KitFino.reloj(),
        partialTick,
        enMonitor));
    }

}
