package net.minecraft.world.level.levelgen;

/** Stand-in for Minecraft's {@code WorldOptions}: a new world's seed (structures and bonus chest do not exist here). */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
