package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's {@code AbstractTexture}: a texture the texture manager holds. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
