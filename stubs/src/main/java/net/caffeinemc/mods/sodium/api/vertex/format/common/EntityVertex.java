// Stand-in for Sodium's EntityVertex (Sodium cannot be had here): the entity vertex layout written to memory.
package net.caffeinemc.mods.sodium.api.vertex.format.common;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import org.lwjgl.system.MemoryUtil;

public final class EntityVertex {
    public static final VertexFormat FORMAT = DefaultVertexFormat.NEW_ENTITY;
    public static final int STRIDE = 36;

    private EntityVertex() {}

    public static void write(long ptr, float x, float y, float z, int color, float u, float v, int overlay, int light, int normal) {
        MemoryUtil.memPutFloat(ptr, x);
        MemoryUtil.memPutFloat(ptr + 4, y);
        MemoryUtil.memPutFloat(ptr + 8, z);
        MemoryUtil.memPutInt(ptr + 12, color);
        MemoryUtil.memPutFloat(ptr + 16, u);
        MemoryUtil.memPutFloat(ptr + 20, v);
        MemoryUtil.memPutInt(ptr + 24, overlay);
        MemoryUtil.memPutInt(ptr + 28, light);
        MemoryUtil.memPutInt(ptr + 32, normal);
    }
}
