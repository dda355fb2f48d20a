package com.velnevex.celestech.cliente.fabricador;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;

/**
 * Dibuja la célula de fabricación como modelo 3D dentro de la interfaz, con el mismo
 * {@link FabricadorRenderer} que pinta el bloque en el mundo.
 */
public final class FabricadorEnGui {

    private static FabricadorRenderer renderer;

    // Pivote del modelo en unidades de bloque.
    private static final float CX = 0.5f;
    private static final float CY = 1.6f;
    private static final float CZ = 0.5f;

    private FabricadorEnGui() {}

    /**
     * Dibuja el fabricador formado en el rectángulo (x0,y0)-(x1,y1) del GUI.
     *
     * @param giro  giro extra de la vista, en grados.
     * @param zoom  factor de escala sobre el encuadre base.
     * @return {@code true} si se pudo dibujar.
     */
    public static boolean dibujar(GuiGraphics g, FabricadorBE b, int x0, int y0, int x1, int y1,
                                  float partialTick, float giro, float zoom) {
        // Without a level or a formed structure nothing is drawn, and the caller gets false so it
        // can show something else.
        if (!b.isFormado() || b.getLevel() == null) {
            return false;
        }

        // The renderer is created on first use and then shared by every later call, for any block
        // entity.
        if (renderer == null) {
            renderer = FabricadorRenderer.paraGui();
        }

        // Sin los marcadores de mundo en la vista del GUI.
        FabricadorRenderer.MARCAS.centro = null;

        // Clipping starts before any drawing so the model cannot spill outside the rectangle. It
        // is released only at the end, after the batch is flushed.
        DibujoGui.recortar(g, x0, y0, x1, y1);

        PoseStack pose = g.pose();
        pose.pushPose();

        // 2,45 unidades de modelo llenan el alto del cuadro.
        float altura = y1 - y0;
        // Example: a 98 px tall box with zoom 1 gives 98 / 2.45 = 40 px per model unit. Zoom
        // multiplies this directly.
        float escala = altura / 2.45f * zoom;   // px por unidad de modelo

        // Escala en y negativa: el eje y del GUI crece hacia abajo.
        pose.translate((x0 + x1) / 2.0f, (y0 + y1) / 2.0f, 300f);
        // Flipping y makes model "up" point up on screen. The z of 300 keeps the model in front of
        // the GUI background.
        pose.scale(escala, -escala, escala);
        // La inclinación va antes del giro de la vista.
        pose.mulPose(Axis.XP.rotationDegrees(24f));
        // The extra 180º shows the front of the model by default. The user's turn is added on top
        // of it.
        pose.mulPose(Axis.YP.rotationDegrees(180f + giro));
        // Moves the pivot (CX, CY, CZ) to the origin, so the tilt and the turn above rotate around
        // it.
        pose.translate(-CX, -CY, -CZ);

        // Orienta el modelo según el frente del bloque, girando sobre su centro.
        pose.translate(CX, 0, CZ);
        // The facing turn is applied in model space, between two translations to the block centre.
        // This way it spins in place instead of sweeping around a corner.
        pose.mulPose(Axis.YP.rotationDegrees(-b.giroFrente()));
        pose.translate(-CX, 0, -CZ);

        Lighting.setupFor3DItems();
        MultiBufferSource.BufferSource buf = g.bufferSource();
        renderer.render(b, partialTick, pose, buf, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        // Flushes the buffered geometry while the clip region is still active. Drawn later, it
        // would not be clipped.
        buf.endBatch();

        pose.popPose();
        // Lighting is set up again after the pop, so the GUI drawn next sees the same state.
        Lighting.setupFor3DItems();
        DibujoGui.soltarRecorte(g);

        return true;
    }

    /**
     * Redondea a píxeles la x e y de un punto ya proyectado, o {@code null} si el punto es {@code null}.
     */
    public static int[] enPantalla(Vector3f p) {
        return p == null ? null : new int[]{Math.round(p.x), Math.round(p.y)};
    }
}
