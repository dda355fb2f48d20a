package com.velnevex.celestech.cliente.comun;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Reenvía los vértices a otro búfer fijando overlay, luz plena y una normal
 * constante. En modo suma el alfa se funde en el color (con una ganancia fija)
 * y el vértice sale opaco.
 */
final class LuzParaPack implements VertexConsumer {

    /** Ganancia aplicada al color premultiplicado en modo suma. */
    private static final float GANANCIA = 1.8F;

    private final VertexConsumer destino;
    private final boolean suma;
    private final boolean conUv;
    /**
     * Held until setColor writes them; they go back to the centre on each new vertex.
     */
    private float u = 0.5F, v = 0.5F;

    /**
     * @param suma si el alfa se funde en el color y el vértice sale opaco.
     * @param conUv si se conservan los UV recibidos; si no, se usa el centro (0.5, 0.5).
     */
    LuzParaPack(VertexConsumer destino, boolean suma, boolean conUv) {
        this.destino = destino;
        this.suma = suma;
        this.conUv = conUv;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        destino.addVertex(x, y, z);
        // Resets the UV so a vertex without setUv takes the centre and not the previous vertex's
        // UV.
        u = v = 0.5F;
        // Sin overlay, a luz plena y con normal fija hacia arriba.
        destino.setOverlay(OverlayTexture.NO_OVERLAY);
        // 0xF000F0 puts 15 in both the block and sky light fields, meaning full brightness.
        destino.setLight(0xF000F0);
        destino.setNormal(0.0F, 1.0F, 0.0F);
        return this;
    }

    @Override
    public VertexConsumer setColor(int rojo, int verde, int azul, int alfa) {
        // Writes the stored UV here, so setUv must come before setColor for it to apply to this
        // vertex.
        destino.setUv(u, v);
        if (!suma) {
            destino.setColor(rojo, verde, azul, alfa);
        } else {
            // Example: red 200 with alpha 128 gives 200*128/255*1.8 ≈ 181; the min caps saturated
            // channels at 255.
            destino.setColor(Math.min(255, Math.round(rojo * alfa / 255.0F * GANANCIA)),
                             Math.min(255, Math.round(verde * alfa / 255.0F * GANANCIA)),
                             Math.min(255, Math.round(azul * alfa / 255.0F * GANANCIA)),
                             255);
        }
        return this;
    }

    // El UV se guarda y se escribe al fijar el color.
    @Override public VertexConsumer setUv(float u, float v) {
        if (conUv) {
            this.u = u;
            this.v = v;
        }
        return this;
    }

    /**
     * Overlay, light and normal are already set in addVertex, so these calls are ignored.
     */
    @Override public VertexConsumer setUv1(int u, int v) { return this; }

    @Override public VertexConsumer setUv2(int u, int v) { return this; }

    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
}
