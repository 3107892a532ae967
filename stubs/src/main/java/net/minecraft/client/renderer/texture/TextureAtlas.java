package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's {@code TextureAtlas}: sprites stitched into one texture. Each sprite
 * asked for gets the next 16x16 cell of a 1024x1024 atlas.
 */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private static final int CELLS = 64;

    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> {
            int i = sprites.size();
            float u = (i % CELLS) / (float) CELLS, v = (i / CELLS % CELLS) / (float) CELLS;
            return new TextureAtlasSprite(n, u, u + 1f / CELLS, v, v + 1f / CELLS);
        });
    }
}
