/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Collects one buffer per render type until the batch is ended. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        private int drawnVertices;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return open.computeIfAbsent(type, t -> new BufferBuilder(t.mode(), t.format()));
        }

        public void endBatch(RenderType type) {
            BufferBuilder b = open.remove(type);
            if (b != null) drawnVertices += b.vertexCount();
        }

        public void endBatch() {
            for (BufferBuilder b : open.values()) drawnVertices += b.vertexCount();
            open.clear();
        }

        public void endLastBatch() {
            endBatch();
        }

        /** Vertices handed over by ended batches so far. */
        public int drawnVertices() { return drawnVertices; }
    }
}
