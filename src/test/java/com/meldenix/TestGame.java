package com.meldenix;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.neoforged.fml.ModLoader;

/** A single-player game for tests: the mod loaded as the game loads it, a world and its operator player. */
public final class TestGame {
    public static final long SEED = 20261016L;

    public final MinecraftServer server;
    public final ServerPlayer player;

    private TestGame(MinecraftServer server) {
        this.server = server;
        this.player = server.addPlayer("Tester");
    }

    /** A fresh creative world in the directory. */
    public static TestGame create(Path dir) {
        ModLoader.load();
        return new TestGame(MinecraftServer.createFresh(dir, new LevelSettings("test", GameType.CREATIVE, false,
                Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT), new WorldOptions(SEED, false, false)));
    }

    /** Saves, stops, and opens the same world again. */
    public TestGame reopen() {
        server.stopServer();
        return new TestGame(MinecraftServer.open(server.getWorldPath()));
    }

    public ServerLevel level() { return server.overworld(); }

    /** Runs a command line as the player, as typed in chat. */
    public void command(String line) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tickServer();
    }

    /** The text of everything the player was shown, in order. */
    public List<String> shown() {
        return player.messages().stream().map(m -> m.text().getString()).toList();
    }
}
