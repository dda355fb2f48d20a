package com.velnevex.celestech.cliente.compactador;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppAutomatizacion;
import com.velnevex.celestech.cliente.os.apps.AppCompactadorProd;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.compactador.CompactadorBE;
import com.velnevex.celestech.compactador.CompactadorMenu;
import com.velnevex.celestech.maquina.os.EstadoOs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Pantalla del compactador de materia: su escritorio-OS con las apps "Producción",
 * "Automatización", "Ajustes" y "Seguridad". También se dibuja en el monitor.
 */
public class CompactadorScreen extends PantallaFina<CompactadorMenu> implements PantallaEnMonitor {

    public static final int ANCHO = 300, ALTO = 256;

    /** El escritorio-OS con las apps de la máquina. */
    private final EscritorioOs escritorio;
    /** La app de Producción del compactador, creada una vez. */
    private final AppCompactadorProd produccion;

    public CompactadorScreen(CompactadorMenu menu, Inventory invStorage, Component title) {
        super(menu, invStorage, title, ANCHO, ALTO);
        CompactadorBE c = menu.compactador;
        this.produccion = new AppCompactadorProd(menu);
        this.escritorio = new EscritorioOs(c.getBlockPos(), List.of(
                produccion,
                new AppAutomatizacion(c.getBlockPos()),
                new AppAjustes(c.getBlockPos(), menu::estadoOsPack),
                new AppSeguridad(c)));
    }

    /** Crea la pantalla para dibujarla en el monitor, con un menú propio. */
    public static CompactadorScreen enMonitor(CompactadorBE c) {
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        // Container id 0 and the local player's inventory: this menu only feeds the drawing and is
        // not opened through the server.
        CompactadorScreen s = new CompactadorScreen(new CompactadorMenu(0, inv, c, c.datos()),
                inv, c.getDisplayName());
        // init is called by hand because this screen is never shown through setScreen, and it has
        // no widgets or layout until then.
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    // --- Monitor ---

    @Override
    public int anchoEnMonitor() {
        return ANCHO;
    }

    @Override
    public int altoEnMonitor() {
        // Only the top 160 of the 256 pixels go on the monitor, at scale 4.
        return 160;
    }

    @Override
    public int escalaMonitor() {
        return 4;
    }

    /** Fuera de pestaña, la escala la calcula el escritorio-OS. */
    @Override
    protected void ajustarEscala() {
        // As a tab, the parent's scaling applies; standalone, the OS desktop's scale and offsets
        // replace it so its layout matches.
        if (esPestana()) {
            super.ajustarEscala();
            return;
        }
        EscritorioOs.EscalaOs e =
                EscritorioOs.calcularEscalaOs(this.width, this.height, this.imageWidth, this.imageHeight);
        this.escala = e.escala();
        this.desX = e.desX();
        this.desY = e.desY();
    }

    // Dibuja el fondo y encima los objetos de las ranuras de la máquina.
    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // The mouse coordinates -1000 keep any hover effect from lighting up on the monitor.
        dibujarFondo(g, partialTick, -1000, -1000); // ratón fuera de pantalla
        DibujoGui.vaciar(g);
        for (Slot s : this.menu.slots)
            if (s instanceof SlotItemHandler && s.isActive() && s.hasItem())
                g.renderItem(s.getItem(), this.leftPos + s.x, this.topPos + s.y);
    }

    @Override
    public void tickEnMonitor() {
        containerTick();
    }

    // Arrastres, soltadas y clics van primero al escritorio, a coordenadas al doble
    // (el escritorio trabaja a media escala).

    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // The desktop gets the first chance; only if it doesn't take the event does the parent
        // screen handle it in unscaled coordinates.
        return escritorio.alArrastrar(mx * 2, my * 2, boton, dx * 2, dy * 2)
                || super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2, my * 2, boton) || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // The two empty callbacks mean this screen reacts to nothing the desktop would signal
        // through them.
        if (escritorio.alClic(mx * 2, my * 2, boton, () -> {
        }, () -> {
        })) {
            // las ranuras se muestran u ocultan ya, no en el próximo cuadro
            this.menu.mostrarRanurasProduccion =
                    escritorio.muestraRanurasProduccion(false, this.menu.compactador.estadoOs());
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        DibujoGui.vaciar(g);
        boolean enMonitor = DibujoGui.fueraDeVentana();
        // The desktop works in doubled coordinates; -1000 puts the mouse off it when drawing to
        // the monitor.
        int mxf = enMonitor ? -1000 : mouseX * 2, myf = enMonitor ? -1000 : mouseY * 2;
        CompactadorBE c = this.menu.compactador;
        EstadoOs os = c.estadoOs();
        if (!enMonitor) {
            // Only the open menu carries the packed OS state; on the monitor the block's own state
            // is used as is.
            os.unpackEstado(this.menu.estadoOsPack()); // estado del OS desde los datos del menú
            // The second argument is true only when nothing is held on the cursor.
            escritorio.sincronizarMultijugador(os, this.menu.getCarried().isEmpty());
        }
        this.menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(enMonitor, os);

        // Any state above 0 counts as running; the progress text is then, e.g., 0.374 → "37%",
        // otherwise "-".
        boolean enMarcha = this.menu.estado() > 0;
        String cicloTxt = enMarcha ? Math.round(this.menu.avance() * 100f) + "%" : "-";
        String ioRes = Component.translatable("item.celestech.compressed_matter").getString();
        String segRes = Component.translatable(c.bloqueada()
                ? "gui.celestech.os.red_cerrada"
                : "gui.celestech.os.red_publica").getString();
        // The floor of 1 keeps the capacity from being 0, so a fraction times cap always has a
        // nonzero scale. With cap 10000 and a menu fraction of 0.25, the energy shown is 2500.
        long cap = Math.max(1L, c.energia().getMaxEnergyStored());
        // en el monitor no hay menú vivo: se lee la energía del bloque
        long feActual = enMonitor ? c.energia().getEnergyStored()
                : Math.round(this.menu.energia() * cap);

        ChasisFino.enFino(g, () -> {
            escritorio.dibujar(g, this.font,
                    os,
                    c.getBlockState().getBlock().getName().getString(),
                    produccion.textoEstado().getString(),
                    produccion.colorEstado(),
                    this.menu.tier(),
                    enMarcha ? this.menu.avance() : 0f,
                    cicloTxt,
                    this.menu.salida(),
                    ioRes,
                    segRes,
                    0, 0,
                    this.menu.energia(), feActual, cap,
                    4000 * (enMarcha ? 1 : 0),
                    mxf, myf, KitFino.reloj(), partialTick, enMonitor);
        });
    }
}
