package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's {@code Minecraft}: the client of single-player, with its integrated
 * server on the same thread. Creating it loads the mods and posts the client's registration
 * events (GUI layers, block colours, model baking). {@link #runTick} is one turn of the game loop:
 * a server tick (unless paused), a client {@link #tick} and, if asked, a frame
 * ({@link GameRenderer#render}). Worlds are created and opened through {@link #createWorldOpenFlows()};
 * the client then holds a {@link ClientLevel} fed by the server's block updates and a
 * {@link LocalPlayer} following the server's player. Payloads sent to the client run their work
 * through this client's task queue.
 */
public class Minecraft {
    /** The window's size in pixels and the GUI's size at GUI scale 2. */
    public static final int WINDOW_WIDTH = 854, WINDOW_HEIGHT = 480, GUI_WIDTH = 427, GUI_HEIGHT = 240;
    private static Minecraft instance;

    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final File gameDirectory;
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget = new RenderTarget(WINDOW_WIDTH, WINDOW_HEIGHT);
    private final BlockColors blockColors = new BlockColors();
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> guiLayers = new ArrayList<>();
    private final BlockModelShaper blockModelShaper;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private @Nullable MinecraftServer singleplayerServer;
    private @Nullable ServerPlayer serverPlayer;
    private boolean serverTicking;
    private boolean running = true;
    private int clientTicks;

    /** Starts the client with its files (saves, screenshots) in {@code gameDirectory}. */
    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        ModLoader.load();
        TextureAtlas blocks = new TextureAtlas();
        textureManager.register(TextureAtlas.LOCATION_BLOCKS, blocks);
        // The game's own HUD layers draw nothing here; they are there to order the mods' layers against.
        guiLayers.add(Map.entry(VanillaGuiLayers.BOSS_OVERLAY, (g, delta) -> {}));
        ModLoader.postModEvent(new RegisterGuiLayersEvent(guiLayers));
        ModLoader.postModEvent(new RegisterColorHandlersEvent.Block(blockColors));
        Map<ModelResourceLocation, BakedModel> models = BlockModelShaper.bakePlain(blocks);
        ModLoader.postModEvent(new ModelEvent.ModifyBakingResult(models));
        blockModelShaper = new BlockModelShaper(models);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues work for the next client tick. */
    public void tell(Runnable task) {
        tasks.add(task);
    }

    /** Runs the work now on the client, or at the next client tick when asked from the server's tick. */
    public void execute(Runnable task) {
        if (serverTicking) tell(task);
        else task.run();
    }

    /** Runs the queued work, including work queued while running it. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** One turn of the game loop: the integrated server's tick unless paused, the client's tick, and a frame if asked. */
    public void runTick(boolean renderLevel) {
        if (singleplayerServer != null && !isPaused()) {
            serverTicking = true;
            try {
                singleplayerServer.tickServer();
            } finally {
                serverTicking = false;
            }
        }
        tick();
        if (renderLevel && running) gameRenderer.render(DeltaTracker.ZERO);
    }

    /**
     * A client tick: the queued work (payloads' included), {@link ClientTickEvent.Pre}, the screen's
     * and the world's tick, then {@link ClientTickEvent.Post}.
     */
    public void tick() {
        clientTicks++;
        if (level != null && serverPlayer != null && serverPlayer.serverLevel().dimension() != level.dimension()) {
            // The player went to another dimension: the client takes that level instead.
            level.unload();
            enterLevel();
        }
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (level != null) level.tick();
        if (player != null) player.sync();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Single-player pauses while a screen that pauses is open. */
    public boolean isPaused() {
        return singleplayerServer != null && screen != null && screen.isPauseScreen();
    }

    /**
     * Opens a screen (null: back to the world, or to the title screen when there is none), after
     * {@link ScreenEvent.Opening}, which may swap or cancel it.
     */
    public void setScreen(@Nullable Screen next) {
        if (next == null && level == null) next = new TitleScreen();
        Screen old = screen;
        if (next != null) {
            ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, next));
            if (event.isCanceled()) return;
            next = event.getNewScreen();
        }
        if (old != null && next != old) old.removed();
        screen = next;
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public @Nullable MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    /** Starts playing on the integrated server: its world's owner joins it, and the client takes its level and player. */
    public void joinWorld(MinecraftServer server) {
        singleplayerServer = server;
        NetworkRegistry.clientExecutor = this::tell;
        NetworkRegistry.clientPlayer = () -> player;
        serverPlayer = server.addPlayer("Dev");
        enterLevel();
        setScreen(null);
    }

    /** The client's copy of the server player's level, with the client's player in it. */
    private void enterLevel() {
        level = new ClientLevel(serverPlayer.serverLevel());
        player = new LocalPlayer(level, serverPlayer);
        level.players().add(player);
    }

    /**
     * Leaves the world: {@link ClientPlayerNetworkEvent.LoggingOut} if a player was in it, the integrated server
     * saves and stops, and the client drops its level; then shows the screen.
     */
    public void disconnect(@Nullable Screen next) {
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        MinecraftServer server = singleplayerServer;
        singleplayerServer = null;
        serverPlayer = null;
        if (level != null) level.unload();
        level = null;
        player = null;
        if (server != null) server.stopServer();
        setScreen(next);
    }

    /** Asks the game loop to end. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Client ticks since the start. */
    public int clientTicks() {
        return clientTicks;
    }

    /** Shuts down: leaves (and saves) the world. */
    public void destroy() {
        running = false;
        if (level != null || singleplayerServer != null) disconnect(null);
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        return ((TextureAtlas) textureManager.getTexture(location))::getSprite;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    /** The HUD layers in drawing order, by id. */
    public List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> getGuiLayers() {
        return guiLayers;
    }
}
