/*
 * Gives this fluid machine a screen that shows an in-game OS desktop with apps for production,
 * automation, upgrade and tier views, settings and security, and can draw itself either in a
 * normal window or inside a monitor. The constructor builds the desktop once. enMonitor returns an
 * already initialized instance for the monitor path. Mouse events are doubled before they reach
 * the desktop, and go to the base screen only when the desktop does not take them. dibujarFondo
 * gathers status text, RPM, energy and consumption, and syncs OS state only in the real window.
 */
package com.velnevex.celestech.cliente.criogenia;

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
import com.velnevex.celestech.cliente.os.apps.AppCentrifugadoraProd;
import com.velnevex.celestech.cliente.os.apps.AppEnlaceExterno;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.criogenia.CentrifugadoraBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosMenu;
import com.velnevex.celestech.maquina.os.EstadoOs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class CentrifugadoraScreen extends PantallaFina<MaquinaFluidosMenu>
        implements PantallaEnMonitor // misma pantalla también dibujable en el monitor
{
    /**
     * The fixed size passed both to the superclass and to init in enMonitor, so window and monitor
     * lay out the same image.
     */
    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    /**
     * Built once per screen with its app list; it receives coordinates at twice the screen scale.
     */
    private final EscritorioOs escritorio;

    public CentrifugadoraScreen(MaquinaFluidosMenu menu, Inventory inv, Component titulo)
    {
        super(menu, inv, titulo, ANCHO, ALTO);
        // The upgrades badge shows "!" when overheated, nothing when there are no chips, and
        // otherwise the chip count (e.g. 3 chips gives "3"); its colour switches to red only when
        // overheated.
        this.escritorio = new EscritorioOs(menu.maquina.getBlockPos(), List.of(
                new AppCentrifugadoraProd(menu),
                new AppAutomatizacion(menu.maquina.getBlockPos()),
                new AppEnlaceExterno(3,
                        Component.translatable("gui.celestech.os.app.mejoras").getString(), 2, 0xFF58D68D,
                        () -> menu.maquina.mejoras().sobrecalentada() ? "!"
                                : (menu.maquina.mejoras().chips().isEmpty() ? null
                                        : String.valueOf(menu.maquina.mejoras().chips().size())),
                        () -> menu.maquina.mejoras().sobrecalentada() ? 0xFFE05252 : 0xFF58D68D,
                        (g, f, t) -> MejorasScreen
                                .dibujarVistaMonitor(g, f, menu.maquina, t)),
                new AppEnlaceExterno(4,
                        Component.translatable("gui.celestech.os.app.tier").getString(), 3, 0xFFF5C442, () -> null,
                        () -> 0xFFF5C442,
                        (g, f, t) -> TierScreen
                                .dibujarVistaMonitor(g, f, menu.maquina, t)),
                new AppAjustes(menu.maquina.getBlockPos(), menu::estadoOsPack),
                new AppSeguridad(menu.maquina)));
    }

    /**
     * Pantalla ya inicializada, para dibujarse "dentro del monitor"
     * sin pasar por el flujo de apertura.
     */
    public static CentrifugadoraScreen enMonitor(CentrifugadoraBE be)
    {
        // Reads the local player's inventory, so this needs a player to exist; the menu is built
        // with container id 0 straight from the block entity's data.
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        CentrifugadoraScreen s = new CentrifugadoraScreen(
                new MaquinaFluidosMenu(0, inv, be, be.datos()), inv, be.getDisplayName());
        // Initialising at ANCHO x ALTO computes the layout for the fixed image size instead of the
        // game window.
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    // ---------- contrato de monitor ----------
    @Override
    public int anchoEnMonitor()
    {
        return ANCHO;
    }

    @Override
    public int altoEnMonitor()
    {
        // Only 160 of the 256 rows are used on the monitor, at the scale returned below.
        return 160;
    }

    @Override
    public int escalaMonitor()
    {
        return 4;
    }

    @Override
    protected void ajustarEscala()
    {
        // Tab screens keep the base scaling; only the desktop view uses the OS scale.
        if (esPestana())
        { // las pestañas siguen la escala de siempre
            super.ajustarEscala();
            return;
        }
        // Scale and offsets come from the desktop helper, given the window size and the image
        // size.
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
        this.escala = esc.escala();
        this.desX = esc.desX();
        this.desY = esc.desY();
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick)
    {
        // Passing -1000 for the mouse keeps hover effects off; the flush afterwards submits what
        // was queued.
        dibujarFondo(g, partialTick, -1000, -1000); // -1000: sin ratón encima
        DibujoGui.vaciar(g);
    }

    @Override
    public void tickEnMonitor()
    {
        // The monitor has no container tick of its own, so it reuses the screen's.
        containerTick();
    }

    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy)
    {
        // Coordinates and deltas are doubled, so (10, 20) reaches the desktop as (20, 40); the
        // base handler runs only if the desktop returns false.
        return escritorio.alArrastrar(mx * 2, my * 2, boton, dx * 2, dy * 2) || super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton)
    {
        return escritorio.alSoltar(mx * 2, my * 2, boton) || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton)
    {
        // The two callbacks let desktop icons open machine tabs 1 and 2 at this block position.
        if (escritorio.alClic(mx * 2, my * 2, boton,
                () -> PestanasMaquina.abrir(menu.maquina.getBlockPos(), 1),
                () -> PestanasMaquina.abrir(menu.maquina.getBlockPos(), 2)))
        {
            return true;
        }
        return super.alClic(mx, my, boton);
    }


    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my)
    {
        DibujoGui.vaciar(g); // vacía lo pendiente antes de recomponer
        // In the monitor the mouse is replaced by -1000 so nothing looks hovered; in the window it
        // is doubled like the input.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        int mxf = enMonitor ? -1000 : mx * 2, myf = enMonitor ? -1000 : my * 2;
        EstadoOs os = menu.maquina.estadoOs();
        if (!enMonitor)
        { // en la ventana real se sincroniza el estado del escritorio
            // Only the real window unpacks the menu's synced OS state into the block's EstadoOs
            // and syncs the desktop, passing whether the cursor holds no item.
            os.unpackEstado(menu.estadoOsPack());
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }

        int est = menu.estado();
        int color = AppCentrifugadoraProd.colorEstado(est);
        String estadoTxt = Component.translatable("gui.celestech.fluidos.estado." + est).getString();
        float progreso = menu.barra(); // 0..1
        // Progress scales to 12000, so a bar at 0.5 reads "RPM 6000".
        String cicloTxt = "RPM " + Math.round(progreso * 12000f); // sobre 12000
        String ioRes = Component.translatable("gui.celestech.os.io_wip").getString();
        String segRes = Component.translatable(menu.maquina.bloqueada()
                ? "gui.celestech.os.red_cerrada" : "gui.celestech.os.red_publica").getString();
        // en el monitor, energía y consumo se leen directamente del bloque
        long feActual = enMonitor ? menu.maquina.energia().getEnergyStored() : menu.energiaFE();
        // Capacity is kept at least 1 even if the menu reports 0.
        long cap = Math.max(1, menu.energiaMaxFE());
        // In the monitor, consumption is the block's value only when state is 1 or 5, otherwise 0;
        // the window uses the menu's synced value.
        int feTick = enMonitor
                ? (est == 1 || est == 5 ? menu.maquina.consumo() : 0) : menu.consumoFE();

        // The whole desktop draw runs inside ChasisFino.enFino with every value gathered above.
        ChasisFino.enFino(g, () -> escritorio.dibujar(g, font, os,
                menu.maquina.getBlockState().getBlock().getName().getString(),
                estadoTxt, color,
                menu.maquina.getTier(), progreso,
                cicloTxt, 0, ioRes, segRes,
                menu.maquina.mejoras().chips().size(), 2, menu.energia(),
                feActual, cap, feTick, mxf, myf,
                KitFino.reloj(), partialTick, enMonitor));
    }

}
