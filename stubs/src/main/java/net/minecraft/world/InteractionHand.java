package net.minecraft.world;

/** Stand-in for Minecraft's {@code InteractionHand}: the hand an item is used from. */
public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
