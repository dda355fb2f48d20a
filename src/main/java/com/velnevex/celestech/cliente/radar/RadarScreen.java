/*
 * Runs the radar's control screen as an OS desktop with five apps: production, links to upgrades
 * and tier, settings and security. Mouse input goes to the desktop first, with coordinates and
 * deltas doubled, and falls back to the inherited handlers only when the desktop does not consume
 * it. Each background draw refreshes the OS state, decides whether the production slots are shown,
 * and passes the radar's status values to the desktop. The same class also draws onto a monitor
 * through enMonitor. In that mode hover is disabled and energy is read straight from the block
 * entity instead of the menu.
 */
package com.velnevex.celestech.cliente.radar;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.mejoras.MejorasScreen;
import com.velnevex.celestech.cliente.mejoras.PestanasMaquina;
import com.velnevex.celestech.cliente.mejoras.TierScreen;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppEnlaceExterno;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.radar.EstadoRadar;
import com.velnevex.celestech.radar.RadarBE;
import com.velnevex.celestech.radar.RadarMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Pantalla del radar: escritorio del OS con la app de produccion, enlaces a
 * mejoras y tier, ajustes y seguridad. Tambien se puede dibujar en un monitor
 * ({@link PantallaEnMonitor}).
 */
public class RadarScreen extends PantallaFina<RadarMenu> implements PantallaEnMonitor {

    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    /** Escritorio del OS con las apps del radar. */
    private final EscritorioOs escritorio;
    /**
     * Kept as a field so dibujarFondo can read its status text and colour on every frame.
     */
    private AppRadarProd produccion;

    public RadarScreen(RadarMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        RadarBE r = menu.radar;
        produccion = new AppRadarProd(menu, Minecraft.getInstance().font);
        // The upgrades badge shows "!" when overheated, otherwise the chip count (three chips give
        // "3"), or null when there are none. Its colour turns red only while overheated. The tier
        // link returns null, so it shows no badge.
        escritorio = new EscritorioOs(r.getBlockPos(), List.of(
                produccion,
                new AppEnlaceExterno(3, Component.translatable("gui.celestech.os.app.mejoras").getString(), 2, 0xFF58D68D,
                        () -> r.mejoras().sobrecalentada() ? "!"
                                : r.mejoras().chips().isEmpty() ? null : String.valueOf(r.mejoras().chips().size()),
                        () -> r.mejoras().sobrecalentada() ? 0xFFE05252 : 0xFF58D68D,
                        (gr, fu, t) -> MejorasScreen.dibujarVistaMonitor(gr, fu, r, t)),
                new AppEnlaceExterno(4, Component.translatable("gui.celestech.os.app.tier").getString(), 3, 0xFFF5C442,
                        () -> null, () -> 0xFFF5C442,
                        (gr, fu, t) -> TierScreen.dibujarVistaMonitor(gr, fu, r, t)),
                new AppAjustes(r.getBlockPos(), menu::estadoOsPack),
                new AppSeguridad(r)));
    }

    /** Crea la pantalla del radar para dibujarla en un monitor. */
    public static RadarScreen enMonitor(RadarBE radar) {
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        // Builds a menu with id 0 from the local player's inventory, so mc.player must exist. init
        // runs at the fixed size so layout fields are set before the first draw.
        RadarScreen s = new RadarScreen(new RadarMenu(0, inv, radar, radar.datos()), inv, radar.getDisplayName());
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    // ---- PantallaEnMonitor ---------------------------------------------

    @Override
    public int anchoEnMonitor() {
        return ANCHO;
    }

    @Override
    public int altoEnMonitor() {
        // The monitor shows the full width of 300 but only 160 of the 256 rows.
        return ALTO - 96;
    }

    @Override
    public int escalaMonitor() {
        return 4;
    }

    /**
     * En pestana usa la escala heredada; si no, la escala que calcula el
     * escritorio del OS.
     */
    @Override
    protected void ajustarEscala() {
        if (esPestana()) {
            super.ajustarEscala();
            return;
        }
        // Outside a tab the desktop picks the scale and offsets from the window and image sizes,
        // overriding the inherited values.
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
        escala = esc.escala();
        desX = esc.desX();
        desY = esc.desY();
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // Mouse coordinates of -1000 keep anything from being hovered. The item icons are drawn
        // afterwards, on top of the background.
        dibujarFondo(g, partialTick, -1000, -1000);
        DibujoGui.vaciar(g);
        // Dibuja los items de las ranuras activas del menu.
        for (Slot s : menu.slots)
            if (s instanceof SlotItemHandler && s.isActive() && s.hasItem())
                g.renderItem(s.getItem(), leftPos + s.x, topPos + s.y);
    }

    @Override
    public void tickEnMonitor() {
        // The monitor copy keeps ticking through the same container tick the window uses.
        containerTick();
    }

    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // The desktop works in doubled coordinates. When it returns true the inherited drag
        // handling is skipped.
        return escritorio.alArrastrar(mx * 2, my * 2, boton, dx * 2, dy * 2) || super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2, my * 2, boton) || super.alSoltar(mx, my, boton);
    }

    // Los enlaces del escritorio abren las pestanas 1 y 2 de la maquina.
    @Override
    protected boolean alClic(double mx, double my, int boton) {
        if (escritorio.alClic(mx * 2, my * 2, boton,
                () -> PestanasMaquina.abrir(menu.radar.getBlockPos(), 1),
                () -> PestanasMaquina.abrir(menu.radar.getBlockPos(), 2))) {
            // After a handled click, slot visibility is recomputed with enMonitor false, because
            // clicks only come from the window.
            menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(
                    false, menu.radar.estadoOs());
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        // En el monitor no hay raton: coordenadas fuera de rango = sin hover.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        // On a monitor both coordinates become -1000 so no element is hovered. In the window they
        // are doubled to match the desktop's coordinate space.
        int mxf = enMonitor ? -1000 : mx * 2;
        int myf = enMonitor ? -1000 : my * 2;
        RadarBE r = menu.radar;
        EstadoOs os = r.estadoOs();
        if (!enMonitor) {
            // Only in the window is the OS state overwritten from the menu's synced pack.
            // Multiplayer sync is also told whether the cursor is holding an item.
            os.unpackEstado(menu.estadoOsPack());
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }
        // Recomputed every frame, so any slot visibility set by a click only lasts until the next
        // draw.
        menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(enMonitor, os);

        boolean analiza = menu.estado() == EstadoRadar.ANALIZANDO;
        // The progress fraction becomes a whole percent, for example 0.374 gives "37%". When not
        // analysing the text is "-" and the bar progress passed on is 0.
        String cicloTxt = analiza ? Math.round(menu.progreso() * 100) + "%" : "-";
        String ioRes = Component.translatable(menu.solar()
                ? "gui.celestech.radar.ir_sistema" : "gui.celestech.radar.ir_astros").getString();
        String segRes = Component.translatable(r.bloqueada() ? "gui.celestech.os.red_cerrada"
                : "gui.celestech.os.red_publica").getString();
        // The floor of 1 keeps the capacity positive. In the window a synced fraction of 0.5 with
        // a capacity of 10000 gives 5000 FE.
        long cap = Math.max(1, r.energia().getMaxEnergyStored());
        // Fuera del monitor la energia sale de la fraccion que sincroniza el menu.
        long feActual = enMonitor ? r.energia().getEnergyStored()
                : Math.round(menu.energia() * cap);
        ChasisFino.enFino(g, () -> escritorio.dibujar(g, font, os,
                r.getBlockState().getBlock().getName().getString(),
                produccion.textoEstado().getString(), produccion.colorEstado(), menu.tier(),
                analiza ? menu.progreso() : 0f, cicloTxt, -1, ioRes, segRes,
                r.mejoras().chips().size(), r.mejoras().getSlots(), menu.energia(),
                feActual, cap, 0, mxf, myf, KitFino.reloj(), partialTick, enMonitor));
    }
}
