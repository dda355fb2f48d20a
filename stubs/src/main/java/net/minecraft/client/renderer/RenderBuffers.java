// Stand-in for Minecraft's RenderBuffers (the game cannot be had here): the frame's buffer sources.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    /**
     * No per-type fixed buffers, unlike the game.
     */
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(786432));
    private final MultiBufferSource.BufferSource crumblingBufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(1536));

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    public MultiBufferSource.BufferSource crumblingBufferSource() { return crumblingBufferSource; }
}
