/*
 * Wraps another VertexConsumer and, for each vertex, fades alpha and tints colour by the vertex's
 * height against a front line at frente. Every other attribute passes through unchanged, and each
 * call returns the wrapper so chained calls stay on it.
 */
package com.velnevex.celestech.cliente.mesa;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

final class AlfaPorAltura implements VertexConsumer {

    private final VertexConsumer dentro;
    private final float frente;
    private final float banda;
    private final float alfaAbajo;
    private final float alfaArriba;
    private final float r;
    private final float g;
    private final float b;
    /**
     * Height of the last vertex started. setColor reads it, so colour must be set after addVertex
     * for the same vertex.
     */
    private float y;

    AlfaPorAltura(VertexConsumer dentro, float frente, float banda,
                  float alfaAbajo, float alfaArriba,
                  float r, float g, float b) {
        this.dentro = dentro;
        this.frente = frente;
        // The floor keeps the division in setColor finite when banda is zero or negative.
        this.banda = Math.max(1.0e-4F, banda);
        this.alfaAbajo = alfaAbajo;
        this.alfaArriba = alfaArriba;
        this.r = r;
        this.g = g;
        this.b = b;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        this.y = y;
        this.dentro.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int rojo, int verde, int azul, int alfa) {
        // k is 1 at or below frente - banda/2 and 0 at or above frente + banda/2. For example,
        // frente 10, banda 4 and y 11 give k 0.25. Alpha is then alfaArriba plus a quarter of the
        // gap to alfaAbajo, and each channel is scaled by a factor three quarters of the way from
        // 1 to r, g or b.
        float k = Mth.clamp((this.frente - this.y) / this.banda + 0.5F, 0.0F, 1.0F);
        float a = this.alfaArriba + (this.alfaAbajo - this.alfaArriba) * k;
        float tinte = 1.0F - k;
        this.dentro.setColor(
                Math.round(rojo * Mth.lerp(tinte, 1.0F, this.r)),
                Math.round(verde * Mth.lerp(tinte, 1.0F, this.g)),
                Math.round(azul * Mth.lerp(tinte, 1.0F, this.b)),
                Math.round(alfa * a));
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        this.dentro.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        this.dentro.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        this.dentro.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        this.dentro.setNormal(x, y, z);
        return this;
    }
}
