package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.cliente.comun.sodium.CompatSodium;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Par de búferes: el de luz, al que van los vértices escritos directamente, y el
 * de discos, que se pide a {@link TiposRender} solo la primera vez que hace falta.
 * Al vaciar se vacían ambos por separado.
 */
public final class LuzConDiscos implements VertexConsumer {

    private final VertexConsumer luz;
    private final MultiBufferSource buffers;
    /**
     * Writes go straight to luz; this buffer is requested lazily, so a pass that never draws discs
     * leaves it null.
     */
    private final boolean lote;
    private VertexConsumer discos;

    LuzConDiscos(VertexConsumer luz, MultiBufferSource buffers, boolean lote) {
        this.luz = luz;
        this.buffers = buffers;
        this.lote = lote;
    }

    /**
     * Asks TiposRender for the disc buffer only on first use and reuses it afterwards.
     */
    VertexConsumer discos() {
        if (discos == null) discos = TiposRender.discosPack(buffers, lote);
        return discos;
    }

    VertexConsumer luz() { return luz; }

    /**
     * True once the disc buffer has been created; it never goes back to false.
     */
    boolean usado() { return discos != null; }

    /** Vacía el búfer de la luz y, si se llegó a crear, el de los discos. */
    public void vaciar() {
        CompatSodium.vaciar(luz);
        // Only flushed if it was created, so flushing never requests a buffer that was not needed.
        if (discos != null) CompatSodium.vaciar(discos);
    }
    /**
     * Every write is forwarded to luz only; discs are written only through discos().
     */
    @Override public VertexConsumer addVertex(float x, float y, float z) {
        luz.addVertex(x, y, z); return this;
    }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) {
        luz.setColor(r, g, b, a); return this;
    }
    @Override public VertexConsumer setUv(float u, float v) { luz.setUv(u, v); return this; }
    @Override public VertexConsumer setUv1(int u, int v) { luz.setUv1(u, v); return this; }
    @Override public VertexConsumer setUv2(int u, int v) { luz.setUv2(u, v); return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) {
        luz.setNormal(x, y, z); return this;
    }
}
