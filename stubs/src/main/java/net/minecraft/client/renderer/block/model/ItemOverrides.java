package net.minecraft.client.renderer.block.model;

/** Stand-in for Minecraft's {@code ItemOverrides}: a model's item-predicate overrides; block models here have none. */
public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();
}
