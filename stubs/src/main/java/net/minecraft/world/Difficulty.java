package net.minecraft.world;

/** Stand-in for Minecraft's {@code Difficulty}. */
public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
