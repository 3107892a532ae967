package net.minecraft.client.renderer.block.model;

/** Stand-in for Minecraft's {@code ItemTransforms}: how a model is posed in hand and in GUIs; none here. */
public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms();
}
