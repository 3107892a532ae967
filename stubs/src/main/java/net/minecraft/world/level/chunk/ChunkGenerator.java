package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft's {@code ChunkGenerator}: a plain seeded terrain, computed lazily per chunk.
 * Grass on dirt on stone with gentle rises, lakes and winding rivers, oak trees, grass and flowers; east of a
 * noisy coastline (about 100-160 blocks east of the origin) the ground falls under a sea at sea level 63.
 */
public final class ChunkGenerator {
    public static final int SEA_LEVEL = 63;
    public static final int MIN_Y = -64;

    private final long seed;
    private final Long2ObjectOpenHashMap<Chunk> chunks = new Long2ObjectOpenHashMap<>();

    /** One generated chunk: the ground height per column and what stands on it (trees, plants). */
    private static final class Chunk {
        final int[] height = new int[256];
        final int[] top = new int[256];
        final Long2ObjectOpenHashMap<BlockState> features = new Long2ObjectOpenHashMap<>();
    }

    public ChunkGenerator(long seed) {
        this.seed = seed;
    }

    public long seed() { return seed; }

    /** The generated block at a position (before any change made in the world). */
    public BlockState getBlockState(int x, int y, int z) {
        Chunk c = chunk(x >> 4, z >> 4);
        int i = (x & 15) << 4 | z & 15;
        BlockState feature = c.features.get(BlockPos.asLong(x, y, z));
        if (feature != null) return feature;
        int h = c.height[i];
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y < MIN_Y || y > h) return y > h && y <= SEA_LEVEL ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
        if (y <= h - 4) return Blocks.STONE.defaultBlockState();
        if (sandy(x, z, h)) return Blocks.SAND.defaultBlockState();
        return y == h ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState();
    }

    /** The highest generated non-air y of a column (ground, water or feature). */
    public int columnTop(int x, int z) {
        return chunk(x >> 4, z >> 4).top[(x & 15) << 4 | z & 15];
    }

    /** The ground height (top solid block) of a column. */
    public int groundHeight(int x, int z) {
        return chunk(x >> 4, z >> 4).height[(x & 15) << 4 | z & 15];
    }

    /** Under water, or beach: the last blocks before the coast. */
    private boolean sandy(int x, int z, int h) {
        return h < SEA_LEVEL || h <= SEA_LEVEL + 1 && x - coast(z) > -6;
    }

    private double coast(int z) {
        return 130 + 26 * noise(z / 70.0, 0.5, 3) + 12 * noise(z / 23.0, 1.5, 10);
    }

    /** Ground height: rolling land with lakes and winding rivers (where a noise crosses zero), and the sea. */
    private int height(int x, int z) {
        double land = 67 + 5.0 * noise(x / 52.0, z / 52.0, 1) + 1.5 * noise(x / 17.0, z / 17.0, 2);
        double river = Math.abs(noise(x / 110.0, z / 110.0, 9));
        if (river < 0.045) land = Math.min(land, SEA_LEVEL - 3 + river / 0.015);
        else if (river < 0.15) land = Math.min(land, SEA_LEVEL + (land - SEA_LEVEL) * Math.max(0, river - 0.075) / 0.075);
        double d = x - coast(z);
        if (d > 0) return (int) Math.floor(SEA_LEVEL - Math.min(16, 1 + d / 2.5));
        if (d > -14) land += (SEA_LEVEL + 0.5 - land) * (d + 14) / 14;
        return (int) Math.floor(land);
    }

    private Chunk chunk(int cx, int cz) {
        long key = (long) cx << 32 | cz & 0xFFFFFFFFL;
        Chunk c = chunks.get(key);
        if (c == null) {
            c = generate(cx, cz);
            chunks.put(key, c);
        }
        return c;
    }

    private Chunk generate(int cx, int cz) {
        Chunk c = new Chunk();
        int x0 = cx << 4, z0 = cz << 4;
        for (int i = 0; i < 256; i++) {
            int h = height(x0 + (i >> 4), z0 + (i & 15));
            c.height[i] = h;
            c.top[i] = Math.max(h, SEA_LEVEL);
        }
        // Trees on a jittered 7-block grid, denser in forests; leaves may reach 2 blocks into this chunk.
        for (int gx = Math.floorDiv(x0 - 2, 7); gx <= Math.floorDiv(x0 + 17, 7); gx++) {
            for (int gz = Math.floorDiv(z0 - 2, 7); gz <= Math.floorDiv(z0 + 17, 7); gz++) {
                int tx = gx * 7 + (int) (hash(gx, gz, 5) * 7), tz = gz * 7 + (int) (hash(gx, gz, 6) * 7);
                double density = noise(tx / 90.0, tz / 90.0, 4) > 0.15 ? 0.7 : 0.08;
                int h = height(tx, tz);
                if (hash(gx, gz, 7) >= density || h <= SEA_LEVEL || tx - coast(tz) > -16) continue;
                int trunk = 4 + (int) (hash(gx, gz, 8) * 3);
                for (int y = h + trunk - 2; y <= h + trunk + 1; y++) {
                    int r = y < h + trunk ? 2 : 1;
                    for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                        boolean corner = Math.abs(dx) == r && Math.abs(dz) == r;
                        if (corner && (r == 2 || y == h + trunk + 1)) continue;
                        put(c, x0, z0, tx + dx, y, tz + dz, Blocks.OAK_LEAVES.defaultBlockState());
                    }
                }
                for (int y = h + 1; y <= h + trunk; y++) put(c, x0, z0, tx, y, tz, Blocks.OAK_LOG.defaultBlockState());
            }
        }
        // Grass and flowers on open grass.
        for (int i = 0; i < 256; i++) {
            int x = x0 + (i >> 4), z = z0 + (i & 15), h = c.height[i];
            if (sandy(x, z, h) || c.features.containsKey(BlockPos.asLong(x, h + 1, z))) continue;
            double roll = hash(x, z, 11);
            BlockState plant = roll < 0.15 ? Blocks.SHORT_GRASS.defaultBlockState()
                    : roll < 0.16 ? Blocks.POPPY.defaultBlockState()
                    : roll < 0.17 ? Blocks.DANDELION.defaultBlockState() : null;
            if (plant != null) put(c, x0, z0, x, h + 1, z, plant);
        }
        return c;
    }

    private static void put(Chunk c, int x0, int z0, int x, int y, int z, BlockState state) {
        if (x < x0 || x >= x0 + 16 || z < z0 || z >= z0 + 16) return;
        c.features.put(BlockPos.asLong(x, y, z), state);
        int i = (x - x0) << 4 | (z - z0);
        c.top[i] = Math.max(c.top[i], y);
    }

    /** Smooth value noise in [-1, 1]. */
    private double noise(double x, double z, int salt) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = x - ix, fz = z - iz;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = hash(ix, iz, salt), b = hash(ix + 1, iz, salt), c = hash(ix, iz + 1, salt), d = hash(ix + 1, iz + 1, salt);
        double top = a + (b - a) * fx, bottom = c + (d - c) * fx;
        return (top + (bottom - top) * fz) * 2 - 1;
    }

    /** A well-mixed value in [0, 1) for a lattice point. */
    private double hash(int x, int z, int salt) {
        long h = seed + salt * 0x9E3779B97F4A7C15L + x * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }
}
