/*
 * Gives this fluid machine a screen that shows an in-game OS desktop with production, automation,
 * upgrade, tier, settings and security apps, drawable both as a normal window and inside a
 * monitor. The constructor builds the desktop once, and enMonitor returns a ready instance for the
 * monitor path. Mouse input is doubled for the desktop and falls back to the base screen when the
 * desktop does not take it. dibujarFondo collects status, cycle percentage, energy and
 * consumption, syncing OS state only in the real window.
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
import com.velnevex.celestech.cliente.os.apps.AppCriogenizadorProd;
import com.velnevex.celestech.cliente.os.apps.AppEnlaceExterno;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.criogenia.CriogenizadorBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosMenu;
import com.velnevex.celestech.maquina.os.EstadoOs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class CriogenizadorScreen extends PantallaFina<MaquinaFluidosMenu>
        implements PantallaEnMonitor // misma pantalla también dibujable en el monitor
{
    /**
     * Fixed image size, used by the superclass and by init in enMonitor.
     */
    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    /**
     * Built once with its app list; works at twice the screen coordinates.
     */
    private final EscritorioOs escritorio;

    public CriogenizadorScreen(MaquinaFluidosMenu menu, Inventory inv, Component titulo)
    {
        super(menu, inv, titulo, ANCHO, ALTO);
        // The upgrades badge is "!" when overheated, absent with no chips, otherwise the chip
        // count; it turns red only while overheated.
        this.escritorio = new EscritorioOs(menu.maquina.getBlockPos(), List.of(
                new AppCriogenizadorProd(menu),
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
    public static CriogenizadorScreen enMonitor(CriogenizadorBE be)
    {
        // Needs the local player for its inventory; the menu uses container id 0 and the block's
        // own data.
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        CriogenizadorScreen s = new CriogenizadorScreen(
                new MaquinaFluidosMenu(0, inv, be, be.datos()), inv, be.getDisplayName());
        // init at ANCHO x ALTO lays the screen out for the fixed image rather than the game
        // window.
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
        // The monitor shows 160 rows of the 256-row image.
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
        // Tabs keep base scaling; the desktop uses the OS scale.
        if (esPestana())
        { // las pestañas siguen la escala de siempre
            super.ajustarEscala();
            return;
        }
        // The desktop helper derives scale and offsets from window and image sizes.
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
        this.escala = esc.escala();
        this.desX = esc.desX();
        this.desY = esc.desY();
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick)
    {
        // -1000 keeps any hover state off before the queued drawing is flushed.
        dibujarFondo(g, partialTick, -1000, -1000); // -1000: sin ratón encima
        DibujoGui.vaciar(g);
    }

    @Override
    public void tickEnMonitor()
    {
        // Reuses the screen's container tick for monitor updates.
        containerTick();
    }

    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy)
    {
        // Values are doubled, so a drag delta of 3 becomes 6 for the desktop; the base handler
        // runs only if the desktop declines.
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
        // The callbacks open machine tabs 1 and 2 for this block.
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
        // In the monitor the mouse becomes -1000; in the window it is doubled.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        int mxf = enMonitor ? -1000 : mx * 2, myf = enMonitor ? -1000 : my * 2;
        EstadoOs os = menu.maquina.estadoOs();
        if (!enMonitor)
        { // en la ventana real se sincroniza el estado del escritorio
            // Only the real window copies the menu's packed OS state into the block and syncs the
            // desktop, noting whether the cursor is empty.
            os.unpackEstado(menu.estadoOsPack());
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }

        int est = menu.estado();
        int color = AppCriogenizadorProd.colorEstado(est);
        String estadoTxt = Component.translatable("gui.celestech.fluidos.estado." + est).getString();
        float progreso = menu.barra(); // 0..1
        // A bar at 0.374 rounds to "37%".
        String cicloTxt = Math.round(progreso * 100f) + "%"; // del ciclo en curso
        String ioRes = Component.translatable("gui.celestech.os.io_wip").getString();
        String segRes = Component.translatable(menu.maquina.bloqueada()
                ? "gui.celestech.os.red_cerrada" : "gui.celestech.os.red_publica").getString();
        // en el monitor, energía y consumo se leen directamente del bloque
        long feActual = enMonitor ? menu.maquina.energia().getEnergyStored() : menu.energiaFE();
        // Capacity never drops below 1.
        long cap = Math.max(1, menu.energiaMaxFE());
        // In the monitor, consumption appears only in state 1, else 0; the window uses the menu's
        // value.
        int feTick = enMonitor
                ? (est == 1 ? menu.maquina.consumo() : 0) : menu.consumoFE();

        // The desktop draw runs inside ChasisFino.enFino with all values gathered above.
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
