package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/**
 * Stand-in for Minecraft's {@code WorldOpenFlows}: creates or opens a world in
 * {@code <game dir>/saves/<name>}, starts its integrated server and joins it.
 */
public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private Path save(String name) {
        return minecraft.gameDirectory.toPath().resolve("saves").resolve(name);
    }

    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
                                 Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen lastScreen) {
        dimensions.apply(RegistryAccess.BUILTIN);
        Path dir = save(levelName);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the world " + dir, e);
        }
        // Unlike Minecraft, lastScreen goes unused, the dimensions' result is dropped and no
        // progress screen shows: the server starts and the client joins at once.
        minecraft.joinWorld(MinecraftServer.createFresh(dir, settings, options));
    }

    /** Opens a saved world; runs {@code onFail} when there is none by that name. */
    public void openWorld(String levelId, Runnable onFail) {
        Path dir = save(levelId);
        if (!Files.isRegularFile(dir.resolve("level.dat"))) {
            onFail.run();
            return;
        }
        minecraft.joinWorld(MinecraftServer.open(dir));
    }
}
