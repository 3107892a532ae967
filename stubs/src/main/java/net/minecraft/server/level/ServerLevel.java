package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's {@code ServerLevel}: the server's world over the seeded terrain, with its players,
 * saved data, time, and the block updates it sends to clients (see {@link #addBlockUpdateListener}).
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final Path dir;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final List<BlockUpdateListener> listeners = new ArrayList<>();
    private BlockPos spawn;

    /**
     * A client's view of this level. It gets every block update sent with flag 2: the new state and, for a block
     * with a block entity, that block entity's update packet (its {@code getUpdateTag} data), from which the client
     * makes or refreshes its own copy of the block entity.
     */
    @FunctionalInterface
    public interface BlockUpdateListener {
        void blockUpdated(BlockPos pos, BlockState state, @Nullable ClientboundBlockEntityDataPacket blockEntityData);
    }

    /** A level whose blocks are saved in {@code dir/blocks.dat} and saved data in {@code dir/data}. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, Path dir) {
        super(dimension, false, new ChunkGenerator(dimension == OVERWORLD ? seed : seed ^ dimension.location().hashCode()),
                RandomSource.create(seed));
        this.server = server;
        this.seed = seed;
        this.dir = dir;
        this.dataStorage = new DimensionDataStorage(dir.resolve("data"), registryAccess());
    }

    public MinecraftServer getServer() { return server; }

    public long getSeed() { return seed; }

    @Override
    public List<ServerPlayer> players() { return players; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** The terrain generator (a client of this level shows the same terrain). */
    public ChunkGenerator getGenerator() { return generator; }

    public GameRules getGameRules() { return server.getGameRules(); }

    public void setDayTime(long time) { dayTime = time; }

    /** Advances the level's clocks by one tick (the day only while the daylight cycle runs). */
    public void tick() {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
    }

    /** Where new players appear: the first dry land found near the origin. */
    public BlockPos getSharedSpawnPos() {
        if (spawn == null) {
            for (int r = 0; spawn == null; r += 4) {
                for (int x = -r; x <= r && spawn == null; x += 4) {
                    for (int z = -r; z <= r && spawn == null; z += 4) {
                        if (generator.groundHeight(x, z) > ChunkGenerator.SEA_LEVEL) {
                            spawn = new BlockPos(x, generator.groundHeight(x, z) + 1, z);
                        }
                    }
                }
            }
        }
        return spawn;
    }

    /** Shows particles to the players within 32 blocks; returns how many players were shown them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int shown = 0;
        for (ServerPlayer p : players) if (p.distanceToSqr(x, y, z) < 32 * 32) shown++;
        return shown;
    }

    /** Starts sending this level's block updates to a listener; it first gets every block that differs from the terrain. */
    public void addBlockUpdateListener(BlockUpdateListener listener) {
        listeners.add(listener);
        for (var e : changed.long2ObjectEntrySet()) {
            BlockPos pos = BlockPos.of(e.getLongKey());
            BlockEntity be = getBlockEntity(pos);
            listener.blockUpdated(pos, e.getValue(), be == null ? null : ClientboundBlockEntityDataPacket.create(be));
        }
    }

    public void removeBlockUpdateListener(BlockUpdateListener listener) { listeners.remove(listener); }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (listeners.isEmpty()) return;
        BlockEntity be = getBlockEntity(pos);
        var packet = be == null ? null : be.getUpdatePacket();
        for (BlockUpdateListener l : List.copyOf(listeners)) {
            l.blockUpdated(pos, newState, packet instanceof ClientboundBlockEntityDataPacket data ? data : null);
        }
    }

    /** Writes the changed blocks, the block entities and the time to {@code blocks.dat}, and the saved data. */
    public void save() throws IOException {
        Map<BlockState, Integer> palette = new HashMap<>();
        ListTag paletteTag = new ListTag();
        long[] positions = new long[changed.size()];
        int[] states = new int[changed.size()];
        int i = 0;
        for (var e : changed.long2ObjectEntrySet()) {
            positions[i] = e.getLongKey();
            states[i++] = palette.computeIfAbsent(e.getValue(), s -> {
                CompoundTag t = new CompoundTag();
                t.putString("state", s.toString());
                paletteTag.add(t);
                return paletteTag.size() - 1;
            });
        }
        ListTag entities = new ListTag();
        for (BlockEntity be : blockEntities.values()) entities.add(be.saveWithFullMetadata(registryAccess()));
        CompoundTag root = new CompoundTag();
        root.put("palette", paletteTag);
        root.putLongArray("positions", positions);
        root.putIntArray("states", states);
        root.put("block_entities", entities);
        root.putLong("gameTime", gameTime);
        root.putLong("dayTime", dayTime);
        NbtIo.writeCompressed(root, dir.resolve("blocks.dat"));
        dataStorage.save();
    }

    /** Reads back what {@link #save} wrote, if there is a save. */
    public void load() throws IOException {
        Path file = dir.resolve("blocks.dat");
        if (!Files.exists(file)) return;
        CompoundTag root = NbtIo.readCompressed(file);
        gameTime = root.getLong("gameTime");
        dayTime = root.getLong("dayTime");
        ListTag paletteTag = root.getList("palette", Tag.TAG_COMPOUND);
        BlockState[] palette = new BlockState[paletteTag.size()];
        for (int i = 0; i < palette.length; i++) palette[i] = parseState(paletteTag.getCompound(i).getString("state"));
        long[] positions = root.getLongArray("positions");
        int[] states = root.getIntArray("states");
        for (int i = 0; i < positions.length; i++) putBlockState(BlockPos.of(positions[i]), palette[states[i]]);
        ListTag entities = root.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag t = entities.getCompound(i);
            BlockPos pos = new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z"));
            BlockEntity be = BlockEntity.loadStatic(pos, getBlockState(pos), t, registryAccess());
            if (be != null) setBlockEntity(be);
        }
    }

    /** Parses the state string form {@code ns:id[prop=value,...]}. */
    private static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id)).defaultBlockState();
        if (bracket >= 0) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=");
                for (Property<?> p : state.getBlock().getStateDefinition().getProperties()) {
                    if (p.getName().equals(kv[0])) state = withValue(state, p, kv[1]);
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
