// Stand-in for Sodium's VertexBufferWriter (Sodium cannot be had here): no consumer here is a Sodium writer,
// so tryOf always answers null and callers take the vanilla path.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryStack;

public interface VertexBufferWriter {
    static VertexBufferWriter of(VertexConsumer consumer) {
        VertexBufferWriter w = tryOf(consumer);
        if (w == null) throw new IllegalArgumentException("Not supported: " + consumer.getClass().getName());
        return w;
    }

    @Nullable
    static VertexBufferWriter tryOf(VertexConsumer consumer) {
        return consumer instanceof VertexBufferWriter w && w.canUseIntrinsics() ? w : null;
    }

    void push(MemoryStack stack, long ptr, int count, VertexFormat format);

    default boolean canUseIntrinsics() { return true; }

    default boolean isFullWriter() { return true; }
}
