package net.minecraft.client.renderer;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's {@code RenderType}: a named way of drawing (with its texture), and the
 * vertex elements each vertex drawn with it must carry, as the game's vertex formats ask.
 */
public final class RenderType {
    static final int COLOR = 1, UV = 2, OVERLAY = 4, LIGHT = 8, NORMAL = 16;
    private static final String[] ELEMENTS = {"Color", "UV0", "UV1", "UV2", "Normal"};

    private final String name;
    private final @Nullable ResourceLocation texture;
    final int elements;

    private RenderType(String name, @Nullable ResourceLocation texture, int elements) {
        this.name = name;
        this.texture = texture;
        this.elements = elements;
    }

    /** Terrain: the chunk layer block models are drawn in. */
    public static RenderType solid() {
        return new RenderType("solid", null, COLOR | UV | LIGHT | NORMAL);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return new RenderType("entity_solid", texture, COLOR | UV | OVERLAY | LIGHT | NORMAL);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture, COLOR | UV | OVERLAY | LIGHT | NORMAL);
    }

    public static RenderType debugQuads() {
        return new RenderType("debug_quads", null, COLOR);
    }

    public static RenderType lightning() {
        return new RenderType("lightning", null, COLOR);
    }

    /** The names of the elements in {@code mask} that this type's vertices need. */
    String missing(int mask) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ELEMENTS.length; i++) {
            if ((elements & ~mask & 1 << i) != 0) out.append(out.isEmpty() ? "" : ", ").append(ELEMENTS[i]);
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType t && t.name.equals(name) && Objects.equals(t.texture, texture);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + Objects.hashCode(texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
