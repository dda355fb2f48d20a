/*
 * Client helpers for the side tabs of a machine screen: tab geometry constants, a request to
 * switch to another tab, a flag set of the positions whose machines offer a tier tab, and drawing
 * of a tab's bevelled gradient body. abrir passes the target and the current inventory anchor to
 * AbrirMejorasPayload. cuerpo stacks three plates drawn by placa.
 */
package com.velnevex.celestech.cliente.mejoras;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.red.AbrirMejorasPayload;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class PestanasMaquina {

    public static final int LADO = 20;

    /**
     * Tab tops are 24 apart, which is LADO plus 4.
     */
    public static final int Y_MAQUINA = 8;
    public static final int Y_MEJORAS = 32;
    public static final int Y_TIER = 56;

    /**
     * Keyed by position alone and shared by every screen; an entry stays until marcarConTier
     * clears it.
     */
    private static final Set<BlockPos> CON_TIER = new HashSet<>();

    private PestanasMaquina() {}

    /**
     * With no current anchor, both inventory coordinates are sent as -1.
     */
    public static void abrir(BlockPos pos, int destino) {
        PantallaFina.alCambiarDePestana();
        PantallaFina.Ancla a = PantallaFina.anclaActual();
        AbrirMejorasPayload.enviar(pos, destino,
                a == null ? -1 : a.xInventario(),
                a == null ? -1 : a.yInventario());
    }

    static void marcarConTier(BlockPos pos, boolean tiene) {
        if (tiene) {
            // immutable() stores a position that a mutable argument cannot later alter. Removal
            // needs no copy because equality compares coordinates.
            CON_TIER.add(pos.immutable());
        } else {
            CON_TIER.remove(pos);
        }
    }

    public static boolean conTier(BlockEntity maquina) {
        return CON_TIER.contains(maquina.getBlockPos());
    }

    static void placa(GuiGraphics g, int x0, int y0, int x1, int y1, int c,
                      int arriba, int abajo) {
        DibujoGui.lote(g, () -> {
            for (int y = y0; y < y1; y++) {
                // Cuts the left edge diagonally at both ends. With c = 8 over 20 rows, rows 0 and
                // 19 start 8 in, rows 3 and 16 start 5 in, and rows 8 to 11 start flush.
                int inset = Math.max(0, c - Math.min(y - y0, y1 - 1 - y));
                DibujoGui.rect(g, x0 + inset, y, x1, y + 1,
                        DibujoGui.mezcla(arriba, abajo, (float) (y - y0) / (y1 - y0)));
            }
        });
    }

    static void cuerpo(GuiGraphics g, int w, int h, int color,
                       float hover, boolean activa, float sal, float respiro) {
        int x0 = -Math.round(sal);

        placa(g, x0 - 2, -2, w, h + 2, 8, 0xFF0A0C10, 0xFF050608);

        // Active tabs tint 0.55 to 0.65 toward color as respiro goes from 0 to 1. Inactive ones
        // reach only 0.25, at full hover.
        float tinte = activa ? 0.55F + 0.10F * respiro : 0.25F * hover;
        int claro = DibujoGui.mezcla(0xFF7A838E, color, tinte);
        placa(g, x0, 0, w, h, 7, claro, DibujoGui.mezcla(claro, 0xFF000000, 0.65F));

        placa(g, x0 + 2, 2, w, h - 2, 5,
                DibujoGui.mezcla(0xFF232A31, color, activa ? 0.22F : 0.12F + 0.12F * hover),
                0xFF0F1318);

        g.fill(x0 + 8, 3, w, 4, DibujoGui.alfa(0xFFFFFFFF,
                Math.round(26.0F + 30.0F * Math.max(hover, activa ? 1.0F : 0.0F))));

        if (activa) {
            g.fill(w - 3, 4, w, h - 4, DibujoGui.alfa(
                    DibujoGui.mezcla(color, 0xFFFFFFFF, 0.35F),
                    Math.round(190.0F + 50.0F * respiro)));
            DibujoGui.brilloSuave(g, w - 2, h / 2, 26, color, Math.round(34.0F + 22.0F * respiro));
        }
    }
}
