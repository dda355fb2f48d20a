package com.velnevex.celestech.cliente.meteorito;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Modelo 3D del meteorito (GeckoLib) dibujado en una {@link GuiGraphics}.
 * El color lo pone quien llama: tinte oscurecido según el calor.
 */
public final class MeteoritoModelo {

    private static final MeteoritoRenderer RENDERER = new MeteoritoRenderer();
    private static final MeteoritoAnimable ANIMABLE = new MeteoritoAnimable();

    private MeteoritoModelo() {
    }

    /**
     * @param piel       variante del modelo a dibujar.
     * @param tinte      color RGB del modelo.
     * @param brillo     factor de brillo del tinte, limitado a 0.2..1.
     */
    public static void dibujar(GuiGraphics g, int cx, int cy, float escala,
                               String piel, int tinte, float brillo, float partialTick) {
        // The renderer and animatable are shared by every call. The skin is set on each draw, so
        // the last value doesn't carry over to the next meteorite.
        ANIMABLE.setPiel(piel);
        // Pending GUI draws are flushed first so the 3D model is drawn over them and keeps its own
        // lighting.
        g.flush();
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 120.0f);
        // Negative Z scale together with the 180° turn about Z corrects the GUI's flipped Y axis
        // without mirroring the model.
        pose.scale(escala, escala, -escala);
        pose.mulPose(Axis.ZP.rotationDegrees(180.0f));
        // Ligera inclinación para verlo un poco desde arriba.
        pose.mulPose(Axis.XP.rotationDegrees(-14.0f));

        Lighting.setupForEntityInInventory();
        float f = Mth.clamp(brillo, 0.2f, 1.0f);
        // Each channel is scaled by f with alpha forced opaque. Tint 0xC08040 with f 0.5 gives
        // 0xFF602020.
        int corregido = 0xFF000000
                | (Math.round(((tinte >> 16) & 0xFF) * f) << 16)
                | (Math.round(((tinte >> 8) & 0xFF) * f) << 8)
                | Math.round((tinte & 0xFF) * f);
        RENDERER.dibujar(pose, ANIMABLE, g.bufferSource(), partialTick, corregido);
        g.flush();
        // Item lighting is restored so it doesn't affect what the GUI draws next.
        Lighting.setupFor3DItems();
        pose.popPose();
    }
}
