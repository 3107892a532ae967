package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's {@code OverlayTexture}: the packed overlay coordinate for "no hurt or flash tint". */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {}
}
