package com.meldenix.city;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * The client's set of loaded city cells, kept by {@code CityBlockEntity} as cells load and
 * unload, so the renderers find the cities around the camera without scanning chunks.
 * Readers re-check the block entity at each position, so a stale entry is harmless.
 */
public final class LoadedCities {
    private LoadedCities() {}

    /** Concurrent: the renderers look blocks up while iterating, which may load or drop a cell. */
    private static final Set<BlockPos> CELLS = ConcurrentHashMap.newKeySet();

    public static void add(BlockPos pos) {
        CELLS.add(pos);
    }

    public static void remove(BlockPos pos) {
        CELLS.remove(pos);
    }

    public static Iterable<BlockPos> all() {
        return CELLS;
    }

    /** Forget every cell, when the player leaves the world. */
    public static void clear() {
        CELLS.clear();
    }
}
