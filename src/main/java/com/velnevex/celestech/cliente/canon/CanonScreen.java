/*
 * Builds the canon's machine screen as an OS-style desktop with apps for production, firing,
 * automation, upgrades, tier, settings and security, drawable in a window or off-window on a
 * monitor. The constructor wires each app to the menu and the canon block entity. Click, drag and
 * release events go to the desktop first with doubled coordinates, and reach the base screen only
 * when the desktop does not consume them. Each background draw refreshes the OS state, decides
 * whether production slots show, and passes status, energy and firing progress to the desktop
 * renderer.
 */
package com.velnevex.celestech.cliente.canon;

import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.canon.CanonMenu;
import com.velnevex.celestech.canon.EstadoCanon;
import com.velnevex.celestech.cliente.camara.VistaMaquina;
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
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.item.DatosEstrella;
import com.velnevex.celestech.maquina.os.EstadoOs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Pantalla del canon como escritorio OS: apps de producción, tiro, automatización,
 * mejoras, tier, ajustes y seguridad.
 */
public class CanonScreen extends PantallaFina<CanonMenu> implements PantallaEnMonitor {

    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    private final EscritorioOs escritorio;
    private final AppCanonProd produccion;

    public CanonScreen(CanonMenu menu, Inventory inventario, Component titulo) {
        super(menu, inventario, titulo, ANCHO, ALTO);
        CanonBE c = menu.canon;
        // One OpticaCanon instance is shared by the firing app and the camera view it opens.
        OpticaCanon optica = new OpticaCanon(c);
        produccion = new AppCanonProd(menu);
        escritorio = new EscritorioOs(c.getBlockPos(), List.of(
                produccion,
                new AppCanonTiro(menu, optica, () -> {
                    // The screen is closed before VistaMaquina.entrar receives the shared optics.
                    onClose();
                    VistaMaquina.entrar(optica);
                }),
                new AppAutomatizacion(c.getBlockPos()),
                new AppEnlaceExterno(3, Component.translatable("gui.celestech.os.app.mejoras").getString(), 2,
                        0xFF58D68D,
                        () -> c.mejoras().sobrecalentada() ? "!"
                                : c.mejoras().chips().isEmpty() ? null
                                        : String.valueOf(c.mejoras().chips().size()),
                        () -> c.mejoras().sobrecalentada() ? 0xFFE05252 : 0xFF58D68D,
                        (g, p, t) -> MejorasScreen.dibujarVistaMonitor(g, p, c, t)),
                new AppEnlaceExterno(4, Component.translatable("gui.celestech.os.app.tier").getString(), 3,
                        0xFFF5C442, () -> null, () -> 0xFFF5C442,
                        (g, p, t) -> TierScreen.dibujarVistaMonitor(g, p, c, t)),
                new AppAjustes(c.getBlockPos(), menu::estadoOsPack),
                new AppSeguridad(c)));
    }

    /** Crea la pantalla del canon para dibujarla dentro de un monitor. */
    public static CanonScreen enMonitor(CanonBE canon) {
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        // Builds a menu with container id 0 over the local player's inventory, and calls init at
        // ANCHO×ALTO so the layout exists before any monitor draw.
        CanonScreen s = new CanonScreen(new CanonMenu(0, inv, canon, canon.datos()), inv, canon.getDisplayName());
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    @Override public int anchoEnMonitor() { return ANCHO; }
    /**
     * The monitor shows 160 rows rather than the full ALTO of 256.
     */
    @Override public int altoEnMonitor() { return 160; }
    @Override public int escalaMonitor() { return 4; }

    // Fuera de la pestaña de máquina se encuadra con la escala propia del escritorio OS.
    @Override
    protected void ajustarEscala() {
        // As a machine tab the base scaling applies; otherwise the desktop's own scale and offsets
        // replace escala, desX and desY.
        if (esPestana()) { super.ajustarEscala(); return; }
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(width, height, imageWidth, imageHeight);
        escala = esc.escala();
        desX = esc.desX();
        desY = esc.desY();
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float parcial) {
        // Cursor at -1000,-1000 keeps any hover effect from appearing on the monitor.
        dibujarFondo(g, parcial, -1000, -1000);
        DibujoGui.vaciar(g);
        // Only active, non-empty SlotItemHandler slots get their item drawn; other slot types are
        // skipped.
        for (Slot s : menu.slots)
            if (s instanceof SlotItemHandler && s.isActive() && s.hasItem())
                g.renderItem(s.getItem(), leftPos + s.x, topPos + s.y);
    }

    @Override
    public void tickEnMonitor() {
        containerTick();
    }

    /** El input va primero al escritorio, con coordenadas al doble de escala. */
    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // The desktop works at twice the screen scale, so a press at 50,30 reaches it as 100,60.
        if (escritorio.alArrastrar(mx * 2, my * 2, boton, dx * 2, dy * 2)) return true;
        return super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        if (escritorio.alSoltar(mx * 2, my * 2, boton)) return true;
        return super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // The two callbacks open machine tabs 1 and 2 at the canon's position.
        if (escritorio.alClic(mx * 2, my * 2, boton,
                () -> PestanasMaquina.abrir(menu.canon.getBlockPos(), 1),
                () -> PestanasMaquina.abrir(menu.canon.getBlockPos(), 2))) {
            // After a handled click, slot visibility is recomputed as a window (not monitor) view.
            menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(false, menu.canon.estadoOs());
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float parcial, int mx, int my) {
        DibujoGui.vaciar(g);
        // En un monitor el cursor real no sirve.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        // On a monitor the real cursor is replaced by -1000; in a window it is doubled to desktop
        // scale.
        int mxf = enMonitor ? -1000 : mx * 2;
        int myf = enMonitor ? -1000 : my * 2;

        CanonBE c = menu.canon;
        EstadoOs os = c.estadoOs();
        if (!enMonitor) {
            // Only in a window is the menu's packed OS state unpacked into the block entity's
            // EstadoOs before the multiplayer sync, which is also told whether the cursor carries
            // nothing.
            os.unpackEstado(menu.estadoOsPack());
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }
        // Runs every frame and overwrites the flag also set by alClic, so the drawn state wins.
        menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(enMonitor, os);

        boolean dispara = menu.estado() == EstadoCanon.DISPARANDO;
        DatosEstrella d = c.objetivo();

        // Progress 0.42 while firing gives "42%"; otherwise "-".
        String cicloTxt = dispara ? Math.round(menu.progreso() * 100) + "%" : "-";
        String ioRes = d == null ? Component.translatable("gui.celestech.canon.mete_tableta").getString() : d.nombre();
        String segRes = Component.translatable(c.bloqueada() ? "gui.celestech.os.red_cerrada" : "gui.celestech.os.red_publica").getString();
        // Capacity is at least 1 so the menu's energy fraction always scales to a valid total.
        long cap = Math.max(1, c.energia().getMaxEnergyStored());
        // A window has only the menu's fraction: 0.5 of a 10000 capacity gives 5000.
        long feActual = enMonitor ? c.energia().getEnergyStored() : Math.round(menu.energia() * cap);
        // Per-tick consumption counts only while firing, unpaused and with a target; otherwise it
        // is 0.
        int consumo = dispara && menu.pausa() == 0 && d != null ? CanonBE.consumoPorTick(d.tipo().tier()) : 0;

        // Progress passed to the desktop drops to 0 when not firing, matching the "-" cycle text.
        ChasisFino.enFino(g, () -> escritorio.dibujar(g, font, os, c.getBlockState().getBlock().getName().getString(), AppCanonProd.textoEstado(menu.estado(), menu.pausa()).getString(), AppCanonProd.colorEstado(menu.estado(), menu.pausa()), menu.tier(), dispara ? menu.progreso() : 0f, cicloTxt, -1, ioRes, segRes, c.mejoras().chips().size(), c.mejoras().getSlots(), menu.energia(), feActual, cap, consumo, mxf, myf, KitFino.reloj(), parcial, enMonitor));
    }
}
