package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's {@code Level}: blocks held sparsely over the generated terrain, block entities,
 * time, and {@link #setBlock} doing what the game does on a change: the old block's {@code onRemove}, the new
 * one's block entity, the neighbours' {@code updateShape} (plants and roads that lose their support drop),
 * and {@link #sendBlockUpdated} for flag 2. Chunks within {@link #LOADED_RADIUS} of the origin are loaded.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    /** Half the side of the loaded square around the origin, in blocks. */
    public static final int LOADED_RADIUS = 1024;
    private static final int MAX_Y = 320;

    public final boolean isClientSide;
    public final RandomSource random;
    private final ResourceKey<Level> dimension;
    protected final ChunkGenerator generator;
    /** Blocks that differ from the generated terrain, by packed position. */
    protected final Long2ObjectOpenHashMap<BlockState> changed = new Long2ObjectOpenHashMap<>();
    /** Highest changed y per column, so heightmaps see what was built. */
    private final Long2IntOpenHashMap changedTop = new Long2IntOpenHashMap();
    protected final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, ChunkGenerator generator, RandomSource random) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.generator = generator;
        this.random = random;
        changedTop.defaultReturnValue(Integer.MIN_VALUE);
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    @Override
    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public abstract List<? extends Player> players();

    @Override
    public int getMinBuildHeight() { return ChunkGenerator.MIN_Y; }

    @Override
    public int getMaxBuildHeight() { return MAX_Y; }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return Math.abs((chunkX << 4) + 8) <= LOADED_RADIUS && Math.abs((chunkZ << 4) + 8) <= LOADED_RADIUS;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState state = changed.get(pos.asLong());
        return state != null ? state : generator.getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(generator.columnTop(x, z), changedTop.get(column(x, z)));
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, Math.min(top, MAX_Y - 1), z);
        for (; m.getY() >= getMinBuildHeight(); m.move(0, -1, 0)) {
            if (type.isOpaque().test(getBlockState(m))) return m.getY() + 1;
        }
        return getMinBuildHeight();
    }

    private static long column(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /** Stores a state without any reaction (for loading and for copying another level). */
    protected void putBlockState(BlockPos pos, BlockState state) {
        long key = pos.asLong();
        if (state == generator.getBlockState(pos.getX(), pos.getY(), pos.getZ())) {
            changed.remove(key);
        } else {
            changed.put(key, state);
            long col = column(pos.getX(), pos.getZ());
            if (pos.getY() > changedTop.get(col)) changedTop.put(col, pos.getY());
        }
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        putBlockState(pos, state);
        if (!isClientSide) {
            old.onRemove(this, pos, state, false);
        } else if (!old.is(state.getBlock()) && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        if (getBlockState(pos) != state) return true;
        if (!isClientSide) state.onPlace(this, pos, old, false);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity be = getBlockEntity(pos);
            if (be != null && be.getType().isValid(state)) {
                be.setBlockState(state);
            } else {
                if (be != null) removeBlockEntity(pos);
                be = entityBlock.newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            }
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int neighbourFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction dir : Direction.values()) {
                BlockPos np = pos.relative(dir);
                BlockState neighbour = getBlockState(np);
                BlockState updated = neighbour.updateShape(dir.getOpposite(), state, this, np, pos);
                if (updated == neighbour) continue;
                if (updated.isAir()) {
                    if (!isClientSide) destroyBlock(np, (neighbourFlags & Block.UPDATE_SUPPRESS_DROPS) == 0, recursionLeft - 1);
                } else {
                    setBlock(np, updated, neighbourFlags, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    /** Breaks the block, as a player or an explosion does (there are no drops in the stand-in). */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, 512);
    }

    private boolean destroyBlock(BlockPos pos, boolean dropBlock, int recursionLeft) {
        if (getBlockState(pos).isAir()) return false;
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Tells watchers (clients) that a block or its block entity changed. Nothing watches a plain level. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** Adds a block entity to this level (it then loads, as a freshly placed one does). */
    public void setBlockEntity(BlockEntity be) {
        BlockEntity old = blockEntities.put(be.getBlockPos().asLong(), be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) be.setRemoved();
    }

    /** Plays a sound for players near the position; the stand-in has no audio. */
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Plays a sound on this machine only; the stand-in has no audio. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
    }

    /** Shows a particle on this machine (client levels draw them; a server level ignores it). */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** Shows a firework burst on this machine (client levels draw it; a server level ignores it). */
    public void createFireworks(double x, double y, double z, double dx, double dy, double dz, List<FireworkExplosion> explosions) {
    }
}
