package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Stand-in for Minecraft's {@code MinecraftServer}, as the integrated server of a single-player world: the
 * overworld and a second dimension ({@link Level#NETHER}, plain terrain too), the player list, the commands (registered through {@link RegisterCommandsEvent} on start), a task
 * queue, ticking, and saving to and reopening from a world directory ({@code level.dat}, {@code blocks.dat},
 * {@code data/}). Everything runs on the caller's thread; {@link #execute} queues work for the next tick.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final LevelSettings settings;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final CompoundTag savedPlayer;
    private int tickCount;

    private MinecraftServer(Path worldDir, LevelSettings settings, long seed, CompoundTag levelDat) {
        this.worldDir = worldDir;
        this.settings = settings;
        this.seed = seed;
        this.savedPlayer = levelDat.getCompound("player");
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, seed, worldDir));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, seed, worldDir.resolve("DIM-1")));
        try {
            for (ServerLevel level : levels.values()) level.load();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the world " + worldDir, e);
        }
        settings.gameRules().getRule(GameRules.RULE_DAYLIGHT).set(!levelDat.contains("daylight") || levelDat.getBoolean("daylight"), this);
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    /** Creates a new world in the directory (which should not hold one). */
    public static MinecraftServer createFresh(Path worldDir, LevelSettings settings, WorldOptions options) {
        return new MinecraftServer(worldDir, settings, options.seed(), new CompoundTag());
    }

    /** Opens the world saved in the directory. */
    public static MinecraftServer open(Path worldDir) {
        CompoundTag dat;
        try {
            dat = NbtIo.readCompressed(worldDir.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + worldDir.resolve("level.dat"), e);
        }
        LevelSettings settings = new LevelSettings(dat.getString("name"), GameType.valueOf(dat.getString("gameType")),
                false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT);
        return new MinecraftServer(worldDir, settings, dat.getLong("seed"), dat);
    }

    public Path getWorldPath() { return worldDir; }

    public GameRules getGameRules() { return settings.gameRules(); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    /** Queues work for the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued work, including work queued while running it. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** One server tick: queued work, then each level's tick between {@link LevelTickEvent.Pre} and {@code Post}. */
    public void tickServer() {
        runAllTasks();
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        tickCount++;
    }

    /**
     * Puts the world's owner in: an operator (level 4) in the world's game mode, where they were when the world
     * was saved or else at the spawn; then posts the login event.
     */
    public ServerPlayer addPlayer(String name) {
        ServerLevel level = overworld();
        for (ServerLevel l : levels.values()) {
            if (l.dimension().location().toString().equals(savedPlayer.getString("dimension"))) level = l;
        }
        ServerPlayer player = new ServerPlayer(this, level, name, settings.gameType(), 4);
        if (savedPlayer.contains("pos")) {
            long[] pos = savedPlayer.getLongArray("pos");
            player.setPos(Double.longBitsToDouble(pos[0]), Double.longBitsToDouble(pos[1]), Double.longBitsToDouble(pos[2]));
            player.setYRot(savedPlayer.getFloat("yRot"));
            player.setXRot(savedPlayer.getFloat("xRot"));
        } else {
            BlockPos spawn = level.getSharedSpawnPos();
            player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        }
        playerList.getPlayers().add(player);
        level.players().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Saves the world: settings and the player in {@code level.dat}; each level's blocks, time and saved data. */
    public void saveAll() {
        try {
            CompoundTag dat = new CompoundTag();
            dat.putString("name", settings.levelName());
            dat.putString("gameType", settings.gameType().name());
            dat.putLong("seed", seed);
            dat.putBoolean("daylight", getGameRules().getBoolean(GameRules.RULE_DAYLIGHT));
            if (!playerList.getPlayers().isEmpty()) {
                ServerPlayer p = playerList.getPlayers().get(0);
                CompoundTag player = new CompoundTag();
                player.putLongArray("pos", new long[]{Double.doubleToLongBits(p.getX()),
                        Double.doubleToLongBits(p.getY()), Double.doubleToLongBits(p.getZ())});
                player.putFloat("yRot", p.getYRot());
                player.putFloat("xRot", p.getXRot());
                player.putString("dimension", p.serverLevel().dimension().location().toString());
                dat.put("player", player);
            }
            NbtIo.writeCompressed(dat, worldDir.resolve("level.dat"));
            for (ServerLevel level : levels.values()) level.save();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save the world " + worldDir, e);
        }
    }

    /** Saves and stops: the players leave and this is no longer the running server. */
    public void stopServer() {
        saveAll();
        for (ServerLevel level : levels.values()) level.players().clear();
        playerList.getPlayers().clear();
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }
}
