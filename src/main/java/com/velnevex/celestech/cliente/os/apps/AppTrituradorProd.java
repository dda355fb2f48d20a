/*
 * Draws the crusher's production scene for the OS. The constructor gives dibujarEscena to an
 * EstacionProduccionOs as a callback, and dibujar and alClic forward to that station, which calls
 * the scene back with its bounds, machine state, progress and time. The only state kept between
 * calls is the wheel angle giro.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.procesado.ProcesadoMenu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Estación del triturador: el material cae por la tolva, las muelas giran
 * y sale polvo por la parte inferior.
 */
public final class AppTrituradorProd implements AppOs {

    private static final ResourceLocation SPRITES =
            CelesTech.id("textures/gui/os/prod_triturador.png");
    private final ProcesadoMenu menu;
    private final EstacionProduccionOs estacion;

    /** Giro acumulado de las muelas; avanza según el estado de la máquina. */
    private float giro;

    public AppTrituradorProd(ProcesadoMenu menu) {
        this.menu = menu;
        this.estacion = new EstacionProduccionOs(
                menu, "gui.celestech.os.prod.camara.triturador", 0xFFF5A642,
                this::dibujarEscena);
    }

    @Override public int id() { return 1; }

    @Override
    public String nombre() {
        return Component.translatable("gui.celestech.os.app.produccion").getString();
    }

    @Override public int indiceIcono() { return 0; }
    @Override public int colorAcento() { return 0xFFF5A642; }
    @Override public boolean usaRanurasProduccion() { return true; }

    @Override public boolean alClic(double mxf, double myf, int boton) {
        return estacion.alClic(mxf, myf, boton);
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf,
                        float t, float pt, boolean enMonitor) {
        estacion.dibujar(g, font, t, mxf, myf, enMonitor);
    }

    private void dibujarEscena(GuiGraphics g, int x0, int y0, int x1, int y1,
                               boolean funciona, boolean activa,
                               float progreso, float t) {
        ItemStack inStack = menu.maquina.inventario().getStackInSlot(0);
        // The output slot is the first one after the inputs, at the index equal to the machine
        // type's input count.
        ItemStack outStack = menu.maquina.inventario().getStackInSlot(menu.tipo().entradas());
        // Grinding means working, or active with a non-empty input. giro then gains
        // 6.5×0.016=0.104 per call when working and 0.0512 when only grinding. When idle it gains
        // nothing, so the wheels stop.
        boolean moliendo = funciona || (activa && !inStack.isEmpty());

        // Velocidad de giro según si la máquina funciona o solo está moliendo.
        giro += (funciona ? 6.5f : moliendo ? 3.2f : 0f) * 0.016f;

        int cx = (x0 + x1 - 180) / 2;
        int cy = (y0 + y1 - 136) / 2;
        DibujoGui.vaciar(g);
        g.blit(SPRITES, cx, cy, 0, 64, 180, 136, 256, 200);

        // Wheel frames are 48 pixels wide along the sheet's top row. For example, giro 0.6 gives
        // round(2.4)=2 on the left and 3−2=1 on the right, so the right wheel runs through the
        // frames in reverse.
        int frameIzq = Math.floorMod(Math.round(giro * 4f), 4);
        int frameDer = Math.floorMod(3 - frameIzq, 4);
        g.blit(SPRITES, cx + 42, cy + 44, frameIzq * 48, 0, 48, 48, 256, 200);
        g.blit(SPRITES, cx + 90, cy + 44, frameDer * 48, 0, 48, 48, 256, 200);

        if (!moliendo) return;
        int[] colIn = EstacionProduccionOs.coloresDeItem(
                inStack, 0xFF3A98E6, 0xFF9CE0FF);
        // With no output stack, the dust colours are the input colours blended with -1 (opaque
        // white in ARGB) by 0.16 and 0.30.
        int[] colOut = outStack.isEmpty()
                ? new int[] { DibujoGui.mezcla(colIn[0], -1, 0.16f),
                DibujoGui.mezcla(colIn[1], -1, 0.30f) }
                : EstacionProduccionOs.coloresDeItem(
                outStack, 0xFFB69CFF, -1);
        DibujoGui.lote(g, () -> {
            // Piezas que caen por la tolva.
            for (int k = 0; k < 3; k++) {
                float f = Mth.positiveModulo(t * 2.2f + k * 0.33f, 1f);
                int fx = cx + 87 + Math.round(Mth.sin(k * 2.1f + t * 4f) * 2f);
                int fy = cy + 12 + Math.round(f * 38f);
                DibujoGui.rect(g, fx, fy, fx + 6, fy + 5, colIn[0]);
                DibujoGui.rect(g, fx + 1, fy + 1, fx + 4, fy + 3, colIn[1]);
            }

            // Cono de polvo que crece siguiendo el avance.
            int altoPolvo = 5 + Math.round(9f * Math.max(0.22f, progreso));
            // The cone height is 5 plus 9 times progress, with progress floored at 0.22: 7 rows at
            // zero progress and 14 at full. Row h spans 6+(height−h)×2 pixels either side of
            // centre, so the bottom row is widest.
            int baseY = cy + 116;
            for (int h = 0; h < altoPolvo; h++) {
                int mitad = 6 + (altoPolvo - h) * 2;
                int c = h % 2 == 0 ? colOut[0] : colOut[1];
                DibujoGui.rect(g, cx + 90 - mitad, baseY - h,
                        cx + 90 + mitad, baseY - h + 1, c);
            }

            // Partículas que salen de las muelas hacia el cono.
            for (int i = 0; i < 8; i++) {
                // Phases 0.125 apart spread the eight particles evenly. Each falls 42 pixels while
                // its sideways swing widens from 3 to 17 pixels.
                float f = Mth.positiveModulo(t * 2.8f + i * 0.125f, 1f);
                int px = cx + 88 + Math.round(
                        Mth.sin(i * 2.4f + t * 7f) * (3f + f * 14f));
                int py = cy + 62 + Math.round(f * 42f);
                // Indices 0, 3 and 6 take the accent colour, the other even ones the dust colour,
                // and the odd ones the input colour.
                int c = i % 3 == 0 ? 0xFFF5A642
                        : (i % 2 == 0 ? colOut[1] : colIn[1]);
                DibujoGui.rect(g, px, py, px + 3, py + 3, c);
            }
        });
    }

}
