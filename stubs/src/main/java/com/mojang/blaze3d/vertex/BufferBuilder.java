// Stand-in for Minecraft's BufferBuilder (the game cannot be had here): counts the vertices it is
// given and builds a MeshData of them (null when empty); no GPU memory is written. With Sodium loaded
// it is also Sodium's VertexBufferWriter (Sodium's mixin makes it one), taking vertices written to memory.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

public class BufferBuilder implements VertexConsumer, net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    public VertexFormat.Mode mode() { return mode; }

    public VertexFormat format() { return format; }

    @Nullable
    public MeshData build() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        if (vertices == 0) return null;
        return new MeshData(new MeshData.DrawState(format, vertices, mode.indexCount(vertices), mode, VertexFormat.IndexType.INT));
    }

    public MeshData buildOrThrow() {
        MeshData m = build();
        if (m == null) throw new IllegalStateException("BufferBuilder was empty");
        return m;
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        vertices++;
        return this;
    }

    /** Sodium's writer: takes count vertices of the given format from memory. */
    @Override public void push(org.lwjgl.system.MemoryStack stack, long ptr, int count, VertexFormat format) {
        // Only counts; Sodium's writer copies the vertices from ptr, but this reads no memory.
        if (!building) throw new IllegalStateException("Not building!");
        vertices += count;
    }

    @Override public boolean canUseIntrinsics() { return net.neoforged.fml.ModList.get().isLoaded("sodium"); }

    /**
     * These setters drop their values; the game writes them into the vertex.
     */
    @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }

    @Override public VertexConsumer setUv(float u, float v) { return this; }

    @Override public VertexConsumer setUv1(int u, int v) { return this; }

    @Override public VertexConsumer setUv2(int u, int v) { return this; }

    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
}
