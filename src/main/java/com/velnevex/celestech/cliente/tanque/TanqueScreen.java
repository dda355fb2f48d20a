/*
 * Shows the tank menu as an OS-style desktop whose production, faces and settings views are
 * desktop apps drawn at a finer scale. Input coordinates are doubled into desktop space and
 * offered to the desktop first. The base screen handles an event only when the desktop leaves it
 * unconsumed. Each background draw unpacks the OS state carried by the menu and syncs the desktop
 * with it. It then recomputes whether production slots show, and hands the desktop fill level,
 * status text and a face summary to draw.
 */
package com.velnevex.celestech.cliente.tanque;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.cliente.os.apps.AppAjustes;
import com.velnevex.celestech.cliente.os.apps.AppTanqueCaras;
import com.velnevex.celestech.cliente.os.apps.AppTanqueProd;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.tanque.TanqueBE;
import com.velnevex.celestech.tanque.TanqueMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Pantalla del tanque: producción, caras y ajustes son aplicaciones del escritorio.
 */
public class TanqueScreen extends PantallaFina<TanqueMenu> {

    public static final int ANCHO = 300;
    public static final int ALTO = 256;

    /**
     * Built once with the three apps; the settings app reads the packed OS state through the menu.
     */
    private final EscritorioOs escritorio;

    public TanqueScreen(TanqueMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
        escritorio = new EscritorioOs(menu.tanque.getBlockPos(), List.of(
                new AppTanqueProd(menu.tanque),
                new AppTanqueCaras(menu.tanque),
                new AppAjustes(menu.tanque.getBlockPos(), menu::estadoOsPack)));
    }

    @Override
    protected void ajustarEscala() {
        // Scale and offsets come from the desktop's own sizing, replacing the base screen's
        // values.
        EscritorioOs.EscalaOs esc = EscritorioOs.calcularEscalaOs(width, height,
                imageWidth, imageHeight);
        escala = esc.escala();
        desX = esc.desX();
        desY = esc.desY();
    }

    // El escritorio trabaja a doble resolución: las coordenadas se multiplican por 2.
    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        // The base handler runs only when the desktop returns false.
        return escritorio.alArrastrar(mx * 2, my * 2, boton, dx * 2, dy * 2)
                || super.alArrastrar(mx, my, boton, dx, dy);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        return escritorio.alSoltar(mx * 2, my * 2, boton) || super.alSoltar(mx, my, boton);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // Slot visibility is refreshed as soon as the desktop takes a click, not on the next draw;
        // the two empty runnables are no-op callbacks.
        if (escritorio.alClic(mx * 2, my * 2, boton, () -> { }, () -> { })) {
            menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(false,
                    menu.tanque.estadoOs());
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        int mxf = mx * 2;
        int myf = my * 2;
        TanqueBE tanque = menu.tanque;
        EstadoOs os = tanque.estadoOs();
        // The block entity's OS state is overwritten every frame from the menu's packed value
        // before the desktop reads it.
        os.unpackEstado(menu.estadoOsPack());
        // The second argument tells the desktop whether the cursor is carrying nothing.
        escritorio.sincronizarMultijugador(os, menu.getCarried().isEmpty());
        menu.mostrarRanurasProduccion = escritorio.muestraRanurasProduccion(false, os);

        int estado = AppTanqueProd.estado(tanque);
        FluidTank d = tanque.tanque();
        // A capacity of at least 1 prevents division by zero; 4000 of 16000 mB gives 0.25.
        float nivel = (float) d.getFluidAmount() / Math.max(1, d.getCapacity());
        // The status number selects the translation key suffix.
        String estadoTxt = Component.translatable("gui.celestech.tanque.estado." + estado).getString();
        String cicloTxt = Numeros.miles(d.getFluidAmount())
                + " / " + Numeros.miles(d.getCapacity()) + " mB";
        String ioRes = Component.translatable("gui.celestech.tanque.resumen_caras",
                carasAbiertas(tanque)).getString();
        // el escritorio se dibuja a escala fina
        ChasisFino.enFino(g, () -> escritorio.dibujar(g, font, os,
                tanque.getBlockState().getBlock().getName().getString(),
                estadoTxt, AppTanqueProd.colorEstado(estado),
                tanque.nivel(), nivel, cicloTxt, -1,
                ioRes, "",
                0, 0,
                0.0F, 0L, 0L, 0, mxf, myf, KitFino.reloj(), partialTick,
                false));
    }

    /**
     * Counts faces whose mode is not 0, from 0 to 6, for the face summary text.
     */
    private static int carasAbiertas(TanqueBE t) {
        int n = 0;
        for (Direction d : Direction.values()) {
            if (t.modoCara(d) != 0) {
                n++;
            }
        }
        return n;
    }
}
