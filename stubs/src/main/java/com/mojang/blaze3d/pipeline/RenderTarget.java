package com.mojang.blaze3d.pipeline;

/** Stand-in for Mojang's {@code RenderTarget}: the frame buffer a frame is drawn into, by its pixel size. */
public class RenderTarget {
    public final int width;
    public final int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
