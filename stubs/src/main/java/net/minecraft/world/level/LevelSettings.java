package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

/** Stand-in for Minecraft's {@code LevelSettings}: a new world's name, game mode and rules. */
public record LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty,
                            boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
}
