package net.minecraft.world.level.levelgen;

/** Stand-in for Minecraft's {@code WorldDimensions}: which world preset a new world's dimensions come from. */
public record WorldDimensions(String preset) {
}
