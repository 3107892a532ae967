package com.meldenix;

import com.meldenix.civ.CivSavedData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A single-player game for tests, started as the launcher starts it: the mod loaded as the game loads it, a new
 * world with its operator player, and the launcher's console for typed input.
 */
public final class TestGame {
    public final Minecraft mc;
    public final MinecraftServer server;
    public final ServerPlayer player;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Main console;

    private TestGame(Minecraft mc) {
        this.mc = mc;
        this.server = mc.getSingleplayerServer();
        // A new single-player world holds exactly one player, the operator.
        this.player = server.getPlayerList().getPlayers().get(0);
        // Autoflush sends every print into the buffer before input() reads it.
        this.console = new Main(mc, new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /** A fresh world in the directory. */
    public static TestGame create(Path dir) {
        return new TestGame(Main.start(dir.toFile()));
    }

    /** Leaves the world (which saves it) and opens it again. */
    public TestGame reopen() {
        mc.disconnect(null);
        return open();
    }

    /** Opens this game's world again, after leaving it. */
    public TestGame open() {
        mc.createWorldOpenFlows().openWorld(server.getWorldPath().getFileName().toString(), () -> {});
        // A new TestGame, because the reopened world has a new server and player; the old fields
        // still point at the previous ones.
        return new TestGame(mc);
    }

    public ServerLevel level() { return server.overworld(); }

    /**
     * Looked up afresh on each call, so it follows the level after a reopen.
     */
    public CivSavedData data() { return CivSavedData.get(level()); }

    /** Types a line into the launcher's console; returns what it printed (chat lines included). */
    public String input(String line) {
        // Reset first, so the result holds only this line's output.
        printed.reset();
        console.run(line);
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Runs a command line as the player, as typed in chat, leaving its messages in {@link #shown()}. */
    public void command(String line) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    /** Game ticks: the integrated server's and the client's. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) mc.runTick(false);
    }

    public GameRenderer.Frame frame() {
        // A zero delta means no partial-tick interpolation, so each frame draws the current state.
        return mc.gameRenderer.render(DeltaTracker.ZERO);
    }

    /** The text of everything the player was shown and not yet printed, in order. */
    public List<String> shown() {
        return player.messages().stream().map(m -> m.text().getString()).toList();
    }
}
