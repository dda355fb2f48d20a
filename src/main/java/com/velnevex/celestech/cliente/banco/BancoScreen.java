package com.velnevex.celestech.cliente.banco;

import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.banco.BancoMenu;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.mejoras.MejorasScreen;
import com.velnevex.celestech.cliente.mejoras.PestanasMaquina;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppBancoProd;
import com.velnevex.celestech.cliente.os.apps.AppEnlaceExterno;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.maquina.os.EstadoOs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Pantalla del banco: el escritorio CelesOS sobre una {@link PantallaFina}, que además puede
 * dibujarse empotrada en un monitor ({@link PantallaEnMonitor}). La pestaña Mejoras se abre con
 * {@link PestanasMaquina}.
 */
public class BancoScreen extends PantallaFina<BancoMenu> implements PantallaEnMonitor {

    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    /** El escritorio con sus apps. */
    private final EscritorioOs escritorio;
    /** La app de producción del banco. */
    private final AppBancoProd produccion;

    public BancoScreen(BancoMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        BancoBE b = menu.banco;
        // Apps del escritorio: producción, enlace a Mejoras, Ajustes y Seguridad.
        produccion = new AppBancoProd(menu);
        escritorio = new EscritorioOs(b.getBlockPos(), List.of(
                produccion,
                // Mejoras abre la pestaña de mejoras de la máquina y muestra su aviso en el icono.
                new AppEnlaceExterno(3,
                        Component.translatable("gui.celestech.os.app.mejoras").getString(),
                        2, 0xFF58D68D,
                        () -> b.mejoras().sobrecalentada() ? "!"
                                : b.mejoras().chips().isEmpty() ? null
                                : String.valueOf(b.mejoras().chips().size()),
                        () -> b.mejoras().sobrecalentada() ? 0xFFE05252 : 0xFF58D68D,
                        (g, f, tick) -> MejorasScreen
                                .dibujarVistaMonitor(g, f, b, tick)),
                new AppAjustes(b.getBlockPos(), menu::estadoOsPack),
                new AppSeguridad(b)));
    }

    /** Crea una pantalla con un menú propio para dibujarla empotrada en un monitor. */
    public static BancoScreen enMonitor(BancoBE b) {
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        // Window id 0 and the local player's inventory: this menu exists only on the client for
        // drawing.
        BancoScreen s = new BancoScreen(new BancoMenu(0, inv, b, b.datos()), inv, b.getDisplayName());
        // init must run with the fixed size before drawing, as no screen lifecycle opens it.
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    @Override public int anchoEnMonitor() { return ANCHO; }
    /**
     * Embedded height is 160, less than the 256 of the window, so only the top part is shown.
     */
    @Override public int altoEnMonitor() { return 160; }
    @Override public int escalaMonitor() { return 4; }

    @Override
    protected void ajustarEscala() {
        // Tabs keep the base scaling; the desktop computes its own scale and offsets.
        if (esPestana()) { super.ajustarEscala(); return; }
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
        escala = esc.escala(); desX = esc.desX(); desY = esc.desY();
    }

    // ── Render empotrado ────────────────────────────────────────────────────

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // Mouse coordinates far off-screen so no element shows hover while embedded.
        dibujarFondo(g, partialTick, -1000, -1000);       // ratón fuera de la pantalla: sin hover
        DibujoGui.vaciar(g);
        // Empotrada, la clase base no dibuja los objetos de las ranuras: se pintan a mano los de
        // las ranuras activas.
        for (Slot s : menu.slots)
            if (s instanceof SlotItemHandler && s.isActive() && s.hasItem())
                g.renderItem(s.getItem(), leftPos + s.x, topPos + s.y);
    }

    @Override
    public void tickEnMonitor() { this.containerTick(); }

    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // El escritorio trabaja a doble resolución; si no consume el arrastre, sigue la base.
        return escritorio.alArrastrar(mx * 2, my * 2, boton, dx * 2, dy * 2)
                || super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2, my * 2, boton)
                || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // El escritorio atiende primero el clic; el enlace de Mejoras abre la pestaña 1.
        if (escritorio.alClic(mx * 2, my * 2, boton,
                () -> PestanasMaquina.abrir(
                        menu.banco.getBlockPos(), 1),
                () -> {})) {
            // El clic pudo cambiar de app: se actualiza si se muestran las ranuras de producción.
            menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(false, menu.banco.estadoOs());
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    // ── Fondo ───────────────────────────────────────────────────────────────

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        boolean enMonitor = DibujoGui.fueraDeVentana();
        // Embedded, the desktop gets off-screen mouse coordinates; otherwise they are doubled like
        // the input.
        int mxf = enMonitor ? -1000 : mx * 2, myf = enMonitor ? -1000 : my * 2;
        BancoBE b = menu.banco;
        EstadoOs os = b.estadoOs();
        // En ventana se aplica el estado del OS recibido del servidor y se sincroniza el escritorio.
        if (!enMonitor) {
            // Only in the window is there a menu fed by the server; embedded, the block's state is
            // used as is.
            os.unpackEstado(menu.estadoOsPack());
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }
        menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(enMonitor, os);
        // Flow shown as zero while paused.
        int flujo = menu.enPausa() ? 0 : menu.flujo();
        String cicloTxt = Math.round(menu.carga() * 100) + "%";
        String ioRes = Component.translatable("gui.celestech.banco.celdas",
                b.celdasPuestas(), b.huecos()).getString();
        String segRes = Component.translatable(b.bloqueada() ? "gui.celestech.os.red_cerrada"
                : "gui.celestech.os.red_publica").getString();
        // Capacity at least 1 so the fill ratio never divides by zero.
        long cap = Math.max(1L, menu.capacidad());
        // Empotrada se lee la energía del bloque; en ventana, la del menú.
        long feActual = enMonitor ? b.energia().getEnergyStored() : menu.energiaFE();
        ChasisFino.enFino(g,
                () -> escritorio.dibujar(g, font, os,
                        b.getBlockState().getBlock().getName().getString(),
                        AppBancoProd.textoEstado(menu.estado(), menu.enPausa()).getString(),
                        AppBancoProd.colorEstado(menu.estado(), menu.enPausa()),
                        b.getTier(),
                        menu.carga(),
                        cicloTxt, -1, ioRes, segRes,
                        b.mejoras().chips().size(),
                        2,
                        menu.carga(), feActual, cap, -flujo,
                        mxf, myf,
                        KitFino.reloj(), partialTick, enMonitor));
    }
}
