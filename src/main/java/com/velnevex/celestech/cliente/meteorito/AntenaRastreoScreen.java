/*
 * Builds the tracking antenna's mini-OS as a desktop of six apps over the antenna menu, usable
 * either as a window or drawn onto a monitor through the enMonitor factory. Each window frame,
 * dibujarFondo loads the menu's packed OS state into the antenna's EstadoOs and syncs the desktop.
 * It then works out the status text, colour and progress and passes them to escritorio.dibujar.
 * Clicks go to the same desktop first, and both drawing and clicks use mouse coordinates doubled
 * from the screen's own.
 */
package com.velnevex.celestech.cliente.meteorito;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.mejoras.MejorasScreen;
import com.velnevex.celestech.cliente.mejoras.PestanasMaquina;
import com.velnevex.celestech.cliente.mejoras.TierScreen;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppAntenaImpacto;
import com.velnevex.celestech.cliente.os.apps.AppAntenaRastreoProd;
import com.velnevex.celestech.cliente.os.apps.AppEnlaceExterno;
import com.velnevex.celestech.cliente.os.apps.AppSeguridad;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.meteorito.AntenaRastreoBE;
import com.velnevex.celestech.meteorito.AntenaRastreoMenu;
import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;
import com.velnevex.celestech.meteorito.TrayectoriaBolido;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

/**
 * Mini-OS del rastreador de impactos: apuntar el plato a meteoritos y
 * escanear su órbita hasta 1000. Seis apps en un escritorio de 300×256.
 */
public class AntenaRastreoScreen extends PantallaFina<AntenaRastreoMenu> implements PantallaEnMonitor {

    /**
     * Desktop size in GUI units; the monitor reports this width but a smaller height of 160.
     */
    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    /**
     * The one desktop shared by drawing and clicks, so app state persists between frames and
     * clicks.
     */
    private final EscritorioOs escritorio;

    /**
     * The Mejoras app badge is "!" in red when the upgrades are overheated, none with no chips,
     * and otherwise the chip count, so three chips show "3"; the Tier app has no badge.
     */
    public AntenaRastreoScreen(AntenaRastreoMenu menu, Inventory inventario, Component titulo) {
        super(menu, inventario, titulo, ANCHO, ALTO);
        // Seis apps.
        this.escritorio = new EscritorioOs(menu.posicionMaquina(), List.of(
                new AppAntenaRastreoProd(menu),
                new AppAntenaImpacto(menu),
                new AppEnlaceExterno(3, Component.translatable("gui.celestech.os.app.mejoras").getString(),
                        2, 0xFF58D68D,
                        () -> menu.antena.mejoras().sobrecalentada() ? "!"
                                : (menu.antena.mejoras().chips().isEmpty() ? null
                                        : String.valueOf(menu.antena.mejoras().chips().size())),
                        () -> menu.antena.mejoras().sobrecalentada() ? 0xFFE05252 : 0xFF58D68D,
                        (g, f, t) -> MejorasScreen
                                .dibujarVistaMonitor(g, f, menu.antena, t)),
                new AppEnlaceExterno(4, Component.translatable("gui.celestech.os.app.tier").getString(),
                        3, 0xFFF5C442, () -> null, () -> 0xFFF5C442,
                        (g, f, t) -> TierScreen
                                .dibujarVistaMonitor(g, f, menu.antena, t)),
                new AppAjustes(
                        menu.posicionMaquina(), menu::estadoOsPack),
                new AppSeguridad(menu.antena)));
    }

    /** Fábrica para el render en monitor. */
    public static AntenaRastreoScreen enMonitor(AntenaRastreoBE antena) {
        // Needs a player in the client, since the menu is built over that player's inventory with
        // container id 0.
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        AntenaRastreoScreen pantalla = new AntenaRastreoScreen(
                new AntenaRastreoMenu(0, inv, antena, antena.datos()), inv, antena.getDisplayName());
        // init lays the screen out at the desktop size so it can draw on a monitor without being
        // opened as a window.
        pantalla.init(mc, ANCHO, ALTO);
        return pantalla;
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

    /** En pestaña usa la escala común; si no, la del escritorio del OS. */
    @Override
    protected void ajustarEscala() {
        // As a tab it keeps the common scale; otherwise EscritorioOs computes the scale and the X
        // and Y offsets from the window size and the image size.
        if (esPestana()) {
            super.ajustarEscala();
            return;
        }
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(
                width, height, imageWidth, imageHeight);
        this.escala = esc.escala();
        this.desX = esc.desX();
        this.desY = esc.desY();
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float parcial) {
        // A mouse at -1000, -1000 lies outside every element, so nothing on the monitor shows
        // hover.
        dibujarFondo(g, parcial, -1000, -1000);
        DibujoGui.vaciar(g);
    }

    @Override
    public void tickEnMonitor() {
        containerTick();
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // The desktop takes doubled coordinates, the same as the hover values in dibujarFondo; the
        // two callbacks open machine tabs 1 and 2.
        if (escritorio.alClic(mx * 2, my * 2, boton,
                () -> PestanasMaquina.abrir(menu.posicionMaquina(), 1),
                () -> PestanasMaquina.abrir(menu.posicionMaquina(), 2))) {
            // After a handled click, production slot visibility is recomputed as if in a window,
            // because a click can switch apps.
            menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(false,
                    menu.antena.estadoOs());
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float parcial, int mx, int my) {
        DibujoGui.vaciar(g);
        // Out of the window means monitor drawing, so hover is moved off screen and the packed
        // state is not reloaded.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        int mxf = enMonitor ? -1000 : mx * 2;
        int myf = enMonitor ? -1000 : my * 2;
        EstadoOs os = menu.antena.estadoOs();
        if (!enMonitor) {
            // Only the window reads the menu's packed OS state; sync is also told whether the
            // cursor is holding an item.
            os.unpackEstado(menu.estadoOsPack());
            escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        }
        menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(enMonitor, os);

        // A negative target means nothing is selected.
        TrayectoriaBolido sel = menu.objetivo() < 0 ? null : GestorLluviaMeteoritos.bolidoCliente(menu.objetivo());
        String estadoTxt = Component.translatable(
                menu.antena.escaneando() ? "pantalla.celestech.antena_rastreo.titulo"
                : (menu.tieneLluvia() ? "pantalla.celestech.antena_rastreo.est_elige"
                        : "pantalla.celestech.antena_rastreo.est_sin_lluvia")).getString();
        // Grey with no shower, red when motivo is not zero, green once progress reaches 1000,
        // orange in between.
        int colorEst = !menu.tieneLluvia() ? 0xFF8A919B
                : (menu.motivo() != 0 ? 0xFFFF6A5A
                        : (menu.progreso() >= 1000 ? 0xFF58D68D : 0xFFF5A642));
        // Progress runs from 0 to 1000, so 450 gives 0.45; with bolide id 2 selected, the cycle
        // text reads "B-03 45%".
        float prog = menu.progreso() / 1000.0f;
        // With no selection it shows calidad clamped to 0..1 as a percentage, so 1.3 shows "100%".
        String cicloTxt = sel != null
                ? String.format("B-%02d %d%%", sel.id() + 1, Math.round(prog * 100f))
                : Math.round(Mth.clamp(menu.calidad(), 0.0f, 1.0f) * 100f) + "%";
        int chips = menu.antena.mejoras().chips().size();
        Component io = Component.translatable("gui.celestech.os.io_wip");
        Component segK = Component.translatable(
                menu.antena.bloqueada() ? "gui.celestech.os.red_cerrada" : "gui.celestech.os.red_publica");

        ChasisFino.enFino(g, () -> escritorio.dibujar(g, font, os,
                menu.antena.getBlockState().getBlock().getName().getString(),
                estadoTxt, colorEst, menu.antena.getTier(),
                prog, cicloTxt, 0, io.getString(), segK.getString(), chips,
                3, 0f, 0L, 1L, 0,
                mxf, myf, KitFino.reloj(), parcial, enMonitor));
    }
}
