package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's {@code MultiBufferSource}: hands out one vertex buffer per {@link RenderType}. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Stand-in for the game's buffer source. Nothing is drawn on a screen: each buffer checks that
     * every vertex carries the elements its render type needs, and the vertices are counted per
     * render type when a batch ends.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Counter> pending = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Every type keeps its buffer open until endBatch. The game's source ends the previous
            // shared-buffer batch when a different type without a fixed buffer is asked for.
            return pending.computeIfAbsent(type, Counter::new);
        }

        public void endBatch(RenderType type) {
            Counter c = pending.remove(type);
            if (c == null) return;
            c.check();
            c.closed = true;
            if (c.vertices > 0) drawn.merge(type, c.vertices, Integer::sum);
        }

        public void endBatch() {
            for (RenderType type : pending.keySet().toArray(new RenderType[0])) endBatch(type);
        }

        /** Vertices drawn so far, per render type, in the order the types were first drawn. */
        public Map<RenderType, Integer> drawn() {
            return drawn;
        }
    }

    /** Counts the vertices of one render type and checks each one's elements. */
    final class Counter implements VertexConsumer {
        private final RenderType type;
        int vertices;
        boolean closed;
        private int mask = -1;

        Counter(RenderType type) {
            this.type = type;
        }

        void check() {
            if (mask != -1 && (type.elements & ~mask) != 0) {
                throw new IllegalStateException("Missing elements in vertex: " + type.missing(mask));
            }
        }

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            if (closed) throw new IllegalStateException("Not building!");
            check();
            mask = 0;
            vertices++;
            return this;
        }

        private VertexConsumer set(int element) {
            if (mask == -1) throw new IllegalStateException("Not building!");
            mask |= element;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return set(RenderType.COLOR);
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return set(RenderType.UV);
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return set(RenderType.OVERLAY);
        }

        @Override
        public VertexConsumer setLight(int packedLight) {
            return set(RenderType.LIGHT);
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return set(RenderType.NORMAL);
        }
    }
}
