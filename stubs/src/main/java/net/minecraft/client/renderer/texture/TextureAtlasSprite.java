package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code TextureAtlasSprite}: one texture's region in an atlas. */
public class TextureAtlasSprite {
    private final ResourceLocation name;
    private final float u0, u1, v0, v1;

    TextureAtlasSprite(ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    /** The atlas U of the fraction {@code u} (0..1) across this sprite. */
    public float getU(float u) {
        return u0 + (u1 - u0) * u;
    }

    /** The atlas V of the fraction {@code v} (0..1) down this sprite. */
    public float getV(float v) {
        return v0 + (v1 - v0) * v;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{name='" + name + "', u0=" + u0 + ", v0=" + v0 + "}";
    }
}
