// Stand-in for Minecraft's MultiBufferSource (the game cannot be had here): one BufferBuilder per RenderType,
// dropped at endBatch; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;
import org.jetbrains.annotations.Nullable;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) { return new BufferSource(buffer, new LinkedHashMap<>()); }

    static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers, ByteBufferBuilder buffer) {
        return new BufferSource(buffer, fixedBuffers);
    }

    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();
        @Nullable
        protected RenderType lastSharedType;

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            BufferBuilder b = startedBuilders.get(type);
            if (b != null && !type.canConsolidateConsecutiveGeometry()) {
                endBatch(type, b);
                b = null;
            }
            if (b != null) return b;
            if (!fixedBuffers.containsKey(type)) {
                if (lastSharedType != null && lastSharedType != type) endBatch(lastSharedType);
                lastSharedType = type;
            }
            b = new BufferBuilder(fixedBuffers.getOrDefault(type, sharedBuffer), type.mode(), type.format());
            startedBuilders.put(type, b);
            return b;
        }

        public void endLastBatch() {
            if (lastSharedType != null) {
                endBatch(lastSharedType);
                lastSharedType = null;
            }
        }

        public void endBatch() {
            endLastBatch();
            for (RenderType t : fixedBuffers.keySet()) endBatch(t);
            for (RenderType t : java.util.List.copyOf(startedBuilders.keySet())) endBatch(t);
        }

        public void endBatch(RenderType type) {
            BufferBuilder b = startedBuilders.remove(type);
            if (b != null) endBatch(type, b);
            if (lastSharedType == type) lastSharedType = null;
        }

        private void endBatch(RenderType type, BufferBuilder builder) {
            startedBuilders.remove(type);
            MeshData mesh = builder.build();
            // Each built mesh is closed between the state setup and clear instead of being
            // uploaded and drawn, and sortOnUpload is not read, whereas the game sorts such meshes
            // before it draws them.
            if (mesh != null) {
                type.setupRenderState();
                mesh.close();
                type.clearRenderState();
            }
        }
    }
}
