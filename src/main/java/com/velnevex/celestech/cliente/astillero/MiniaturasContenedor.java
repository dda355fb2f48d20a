package com.velnevex.celestech.cliente.astillero;

import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.astillero.GeometriaAstillero;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Miniaturas luminosas de las piezas guardadas en el contenedor del astillero. Las partes del
 * minero se dibujan con su silueta; cualquier otra pieza, con una caja simple. Solo se dibujan
 * con un jugador cerca.
 */
final class MiniaturasContenedor {
    private static final double X0 = -7.3, PASO_X = -4.2; // posición de la primera ranura y separación
    private static final double Y0 = 53.4;                // altura base de las miniaturas
    private static final double Z = 21.85;
    private static final double ALTO = 6.4;               // alto al que se escala cada módulo
    private static final double DISTANCIA = 40;           // distancia máxima del jugador más cercano

    private MiniaturasContenedor() { }

    static void dibujar(AstilleroBE astillero, float partialTick, PoseStack ps, MultiBufferSource buffers) {
        // Without a level there is no game time and no nearby-player query.
        if (astillero.getLevel() == null) return;
        if (!astillero.isFormado()) return; // estructura sin formar: nada que dibujar
        // Search point is block centre +3.5 in Y and +4 in Z. If no player is within 40 blocks,
        // nothing is collected or drawn.
        if (astillero.getLevel().getNearestPlayer(
                astillero.getBlockPos().getX() + 0.5, astillero.getBlockPos().getY() + 3.5,
                astillero.getBlockPos().getZ() + 4, DISTANCIA, false) == null) return;

        // Ranuras ocupadas con el índice de parte del minero (-1 si la pieza no es del minero).
        List<int[]> guardadas = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            ItemStack s = astillero.inventario().getStackInSlot(12 + i);
            if (s.isEmpty()) continue;
            // The index is -1 when the item is not a miner part, and also when indexOf does not
            // find its part.
            int mk2 = ParteCoheteItem.MINERO.equals(ParteCoheteItem.cohete(s))
                    ? ParteCoheteItem.PARTES_MINERO.indexOf(ParteCoheteItem.parte(s)) : -1;
            guardadas.add(new int[]{i, mk2});
        }
        // Returns early so time and the buffer are not requested when nothing needs drawing.
        if (guardadas.isEmpty()) return;

        float t = RelojAnimacion.segundos(astillero.getLevel().getGameTime(), partialTick);
        Matrix4f pose = ps.last().pose();
        VertexConsumer luz = TiposRender.luz(buffers);
        for (int[] f : guardadas) {
            int i = f[0];
            // Slot 0 sits at x -7.3 and each next slot moves 4.2 further negative; slot 2 is at
            // -15.7.
            double x = X0 + PASO_X * i;
            // Each slot bobs ±0.25 out of phase by 0.9 rad, so the miniatures do not move in
            // unison.
            double y = Y0 + 0.25 * Math.sin(t * 1.6 + i * 0.9);
            if (f[1] < 0) { // pieza que no es del minero: caja simple
                caja(luz, pose, x, y + 1.5, 1.0f, 1.8f, 0xFFFF8A1F);
                continue;
            }
            // Silueta del módulo, escalada para que todas tengan el mismo alto.
            float escala = (float) (ALTO / GeometriaAstillero.altoModulo(f[1]));
            SiluetaParte.dibujar((u0, v0, u1, v1, argb) ->
                    caja(luz, pose, x + (u0 + u1) / 2, y - (v0 + v1) / 2,
                            Math.max(0.12f, (u1 - u0) / 2), Math.max(0.12f, (v1 - v0) / 2), argb),
                    f[1], 1f, 0f, 0f, escala, 0.4f, t, 1f);
        }
    }

    /** Rectángulo luminoso centrado en (x, y) con semiancho mx y semialto my, en el plano del frente. */
    private static void caja(VertexConsumer luz, Matrix4f pose, double x, double y,
                             float mx, float my, int argb) {
        // Unsigned shift so that alpha stays in 0..255 even when the top bit of argb is set.
        float a = ((argb >>> 24) & 0xFF) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        // Nearly transparent colours are not emitted.
        if (a < 0.02f) return;
        // Dividing by 16 converts model units to blocks. X is negated, so increasing x moves
        // toward negative X in pose space. The strip spans x±mx at a fixed depth, and aura gives
        // it vertical thickness my.
        Vector3f izq = pose.transformPosition(new Vector3f((float) -((x - mx) / 16), (float) (y / 16), 1.365625f));
        Vector3f der = pose.transformPosition(new Vector3f((float) -((x + mx) / 16), (float) (y / 16), 1.365625f));
        Vector3f aura = pose.transformDirection(new Vector3f(0, my / 16, 0));
        Luz.cinta(luz, izq, der, aura, aura, r, g, b, a * 0.9f, a * 0.9f);
    }
}
