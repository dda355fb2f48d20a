/*
 * Builds the camera's interface as an OS desktop holding four apps (production, automation,
 * settings and security), shown either as a normal container screen or drawn into an in-world
 * monitor. Drag, release and click go to the desktop first, at doubled coordinates, and reach the
 * base screen only when the desktop does not consume them. Background drawing reads the OS state,
 * passes the production app's status text and colour to the desktop header, decides whether the
 * production slots are visible and paints a dimmed preview into the empty output slots.
 */
package com.velnevex.celestech.cliente.supernova;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppAutomatizacion;
import com.velnevex.celestech.cliente.os.apps.AppCamaraSupernovaProd;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.velnevex.celestech.supernova.CamaraSupernovaMenu;
import com.velnevex.celestech.supernova.EstadoCamara;
import com.velnevex.celestech.supernova.ProductosSupernova;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/** UI de la cámara: escritorio del OS con las apps de producción, automatización, ajustes y
 *  seguridad. Solo la superficie; ranuras y lógica en el menú. */
public class CamaraSupernovaScreen extends PantallaFina<CamaraSupernovaMenu> implements PantallaEnMonitor {
    // Tamaño del panel.
    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    private final EscritorioOs escritorio;
    /**
     * Kept as a field because dibujarFondo reads its status text and colour on every frame.
     */
    private final AppCamaraSupernovaProd produccion;

    public CamaraSupernovaScreen(CamaraSupernovaMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        CamaraSupernovaBE c = menu.camara;
        produccion = new AppCamaraSupernovaProd(menu);
        escritorio = new EscritorioOs(c.getBlockPos(),
                List.of(produccion, new AppAutomatizacion(c.getBlockPos()),
                        new AppAjustes(c.getBlockPos(), menu::estadoOsPack),
                        new AppSeguridad(c)));
    }

    /**
     * Builds a separate menu with container id 0 from the local player's inventory and the
     * camera's data, then runs init at the panel size so layout fields such as leftPos and topPos
     * exist before the first draw. It dereferences mc.player, so it needs a player in the world.
     */
    public static CamaraSupernovaScreen enMonitor(CamaraSupernovaBE camara) {
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        CamaraSupernovaScreen s = new CamaraSupernovaScreen(
                new CamaraSupernovaMenu(0, inv, camara, camara.datos()), inv, camara.getDisplayName());
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    @Override public int anchoEnMonitor() { return ANCHO; }
    @Override public int altoEnMonitor() { return 160; }
    @Override public int escalaMonitor() { return 4; }   // panel 300×4 = 1200

    /** En pestaña usa la escala normal; si no, la del escritorio del OS. */
    @Override
    protected void ajustarEscala() {
        // A tab keeps the base scaling; otherwise scale and offsets come from the OS desktop
        // calculation for the window and panel sizes.
        if (esPestana()) { super.ajustarEscala(); return; }
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(this.width, this.height, this.imageWidth, this.imageHeight);
        this.escala = esc.escala();
        this.desX = esc.desX();
        this.desY = esc.desY();
    }

    /** Monitor: fondo + objetos de las ranuras. */
    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        dibujarFondo(g, partialTick, -1000, -1000);
        DibujoGui.vaciar(g);
        for (Slot s : menu.slots)
            if (s instanceof SlotItemHandler && s.isActive() && s.hasItem())
                g.renderItem(s.getItem(), leftPos + s.x, topPos + s.y);
    }

    /** Tick del contenedor mientras se muestra en el monitor. */
    @Override
    public void tickEnMonitor() {
        containerTick();
    }

    /** Arrastre/soltar/clic van primero al escritorio, a escala doble. */
    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // The desktop receives coordinates and deltas doubled: a drag at (10, 20) reaches it as
        // (20, 40).
        return escritorio.alArrastrar(mx * 2.0, my * 2.0, boton, dx * 2.0, dy * 2.0)
                || super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2.0, my * 2.0, boton) || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // After the desktop consumes a click, slot visibility is recomputed with the monitor flag
        // false, since clicks arrive only in the window.
        if (escritorio.alClic(mx * 2.0, my * 2.0, boton, () -> {}, () -> {})) {
            menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(false, menu.camara.estadoOs());
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    /** Dibuja el escritorio del OS; en el monitor no sigue al ratón. Con las ranuras de
     *  producción visibles, muestra atenuado lo que puede caer en las vacías. */
    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        // In monitor mode the pointer is placed at -1000, away from every element, so nothing
        // shows hover.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        int mxf = enMonitor ? -1000 : mx * 2;
        int myf = enMonitor ? -1000 : my * 2;
        CamaraSupernovaBE c = menu.camara;
        EstadoOs os = c.estadoOs();
        // Only the window unpacks the OS state sent through the menu and syncs multiplayer state;
        // the monitor draws the block entity's state as it stands.
        if (!enMonitor) {
            os.unpackEstado(menu.estadoOsPack());
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }
        menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(enMonitor, os);
        EstadoCamara est = menu.estado();
        boolean cargando = est == EstadoCamara.CARGANDO;
        // While loading, the charge fraction becomes a percentage: 0.456 rounds to "46%".
        String cicloTxt = cargando ? Math.round(menu.carga() * 100) + "%" : "-";
        String ioRes = menu.estrella() == null
                ? Component.translatable("gui.celestech.camara.estado.esperando").getString()
                : menu.estrella().nombre().getString();
        String segRes = Component.translatable(
                c.bloqueada() ? "gui.celestech.os.red_cerrada" : "gui.celestech.os.red_publica").getString();
        // The floor of 1 keeps capacity from being zero. In the window the stored energy is the
        // menu's fraction times this capacity, for example 0.5 × 10000 = 5000 FE; the monitor
        // reads the block entity directly.
        long cap = Math.max(1L, c.energia().getMaxEnergyStored());
        long feActual = enMonitor ? c.energia().getEnergyStored() : Math.round(menu.energia() * cap);
        ChasisFino.enFino(g, () -> escritorio.dibujar(g, font, os, c.getBlockState().getBlock()
                        .getName().getString(), produccion.textoEstado().getString(), produccion.colorEstado(),
                menu.tier(), cargando ? menu.carga() : 0f, cicloTxt, -1, ioRes, segRes, 0, 0,
                menu.energia(), feActual, cap, 0, mxf, myf, KitFino.reloj(), partialTick, enMonitor));
        if (menu.mostrarRanurasProduccion) {
            TipoAstro est2 = menu.estrella();
            // With no star yet, the preview uses the blue star's maximum products.
            ItemStack[] caera = ProductosSupernova.maximo(
                    est2 == null ? TipoAstro.ESTRELLA_AZUL : est2);
            // Output slots are menu indices 3 to 7; the loop also stops at the end of the product
            // array.
            for (int i = 0; i < 5 && i < caera.length; i++) {
                Slot s = menu.getSlot(3 + i);
                if (!s.hasItem() && !caera[i].isEmpty()) {
                    int x = leftPos + s.x, y = topPos + s.y;
                    g.renderFakeItem(caera[i], x, y);
                    // Raising z by 200 puts the translucent fill over the fake item drawn just
                    // before, which dims it.
                    g.pose().pushPose();
                    g.pose().translate(0f, 0f, 200f);
                    g.fill(x, y, x + 16, y + 16, 0xB014181F);
                    g.pose().popPose();
                }
            }
        }
    }
}
