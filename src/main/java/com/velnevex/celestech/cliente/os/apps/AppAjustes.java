/*
 * Shows and changes a machine's redstone mode and volume inside a CelesOS window. Each frame
 * dibujar reads the packed state from the supplier, so the highlighted rows follow that value
 * rather than the last click. alClic hit-tests the same row rectangles and only sends action 103
 * for the machine at pos; it changes no local state, so a highlight moves once the new state comes
 * back through the supplier. Both methods share the row geometry: rows start at y 92, are 28 tall
 * and step 36.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.procesado.ProcesadoMenu;
import com.velnevex.celestech.red.AccionMaquinaPayload;

import java.util.function.IntSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * App nativa Ajustes de CelesOS: modo de redstone y volumen. El estado llega empaquetado
 * en el entero OsPack (bits 0-1: redstone, bits 2-3: volumen).
 */
public final class AppAjustes implements AppOs {

    /**
     * Labels for volume rows 0 and 1; row 2 takes its label from a translation key instead, so the
     * third entry is never drawn. The array length sets how many volume rows are drawn and
     * clickable.
     */
    private static final String[] VOLS = new String[]{"100%", "50%", ""};

    private final BlockPos pos;
    /**
     * Read on every dibujar call rather than cached, so a changed OsPack shows on the next frame.
     */
    private final IntSupplier estadoOsPack;

    /** Vista cliente: el OsPack llega por el campo de datos del menú. */
    public AppAjustes(ProcesadoMenu menu) {
        // The method reference asks the menu for its current value each time the supplier is read.
        this(menu.maquina.getBlockPos(), menu::estadoOsPack);
    }

    /** Posición de la máquina y proveedor del estado OsPack. */
    public AppAjustes(BlockPos pos, IntSupplier estadoOsPack) {
        this.pos = pos;
        this.estadoOsPack = estadoOsPack;
    }

    @Override
    public int id() {
        return 5;
    }

    @Override
    public String nombre() {
        return Component.translatable("gui.celestech.os.app.ajustes").getString();
    }

    @Override
    public int indiceIcono() {
        return 4;
    }

    @Override
    public int colorAcento() {
        return 0xFFE05A47;
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        // Decoded once per frame: a pack of 6 gives rs 2 and vol 1. A vol of 3 matches no row, so
        // then no volume row is highlighted.
        int pack = estadoOsPack.getAsInt();
        int rs = pack & 3;
        int vol = (pack >> 2) & 3;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, 24, 48, 576, 264, 0xFF181D24);
            DibujoGui.rect(g, 24, 48, 576, 50, 0xFFE05A47);
        });
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.ajustes.redstone").getString(),
                44f, 66f, 220f, 0xFFE05A47, 1.15f);
        // One row per redstone value of the two-bit field, at y 92, 128, 164 and 200.
        for (int i = 0; i < 4; i++) {
            int y = 92 + i * 36;
            boolean act = rs == i;
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, 44, y, 260, y + 28, act ? 0xFF2B2225 : 0xFF14181F);
                DibujoGui.rect(g, 44, y, 260, y + 2, act ? 0xFFE05A47 : 0xFF363E4A);
            });
            TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.ajustes.rs." + i).getString(),
                    58f, y + 9, 190f, act ? 0xFFEBF1F7 : 0xFF8F9DAE, 1.05f);
        }
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.ajustes.audio").getString(),
                316f, 66f, 224f, 0xFFF5A642, 1.15f);
        for (int i = 0; i < VOLS.length; i++) {
            int y = 92 + i * 36;
            boolean act = vol == i;
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, 316, y, 540, y + 28, act ? 0xFF2B261E : 0xFF14181F);
                DibujoGui.rect(g, 316, y, 540, y + 2, act ? 0xFFF5A642 : 0xFF363E4A);
            });
            String label = i == 2 ? Component.translatable("gui.celestech.os.ajustes.mute").getString() : VOLS[i];
            TextoFino.ajustado(g, font, label, 330f, y + 9, 198f,
                    act ? 0xFFEBF1F7 : 0xFF8F9DAE, 1.05f);
        }
    }

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // Acción 103: bit 0 elige el ajuste (0 redstone, 1 volumen); el valor va desde el bit 2.
        if (mxf >= 44 && mxf < 260) {
            // Same rows as drawn; the 8-pixel gaps between rows fall through without sending
            // anything.
            for (int i = 0; i < 4; i++) {
                int y = 92 + i * 36;
                if (myf >= y && myf < y + 28) {
                    // Redstone: bit 0 stays clear and the row index goes from bit 2, so row 3
                    // sends 12.
                    AccionMaquinaPayload.enviar(pos, 103, i << 2);
                    return true;
                }
            }
        }
        if (mxf >= 316 && mxf < 540) {
            for (int i = 0; i < VOLS.length; i++) {
                int y = 92 + i * 36;
                if (myf >= y && myf < y + 28) {
                    // Volume: bit 0 set, so clicking row 1 (y 128 to 155) sends 1 | 4 = 5.
                    AccionMaquinaPayload.enviar(pos, 103, 1 | (i << 2));
                    return true;
                }
            }
        }
        // Clicks outside both columns or between rows are left unconsumed for the caller.
        return false;
    }
}
