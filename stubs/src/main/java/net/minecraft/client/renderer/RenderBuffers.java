package net.minecraft.client.renderer;

/** Stand-in for Minecraft's {@code RenderBuffers}: holds the frame's buffer source. */
public class RenderBuffers {
    private MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    /** Starts a frame with empty counts. */
    void newFrame() {
        bufferSource = new MultiBufferSource.BufferSource();
    }
}
