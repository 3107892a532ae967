package com.meldenix.civ;

import com.meldenix.block.BorderGateBlock;
import com.meldenix.block.RouteBlock;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/// Writes route link information onto route blocks.
///
/// Links are not stored on their own; they are derived from the paths of the
/// stored routes and applied to the blocks those paths name.
public final class RouteNetwork {
    /// Format of a route record. Older records are upgraded once by `repair`.
    public static final int CURRENT_VERSION = 2;

    private RouteNetwork() {}

    /// Reapply the links of every known route to the given positions.
    ///
    /// Unloaded positions are skipped.
    public static void relink(ServerLevel level, CivSavedData data,
                              long[] positions) {
        Long2ObjectOpenHashMap<RouteBlock.Link[]> index = buildIndex(data.routes());
        for (long packed : positions) {
            apply(level, BlockPos.of(packed), index.get(packed));
        }
    }

    /// Re-apply links for one path. Used right after a route is built, so the
    /// new trail and its neighbours agree immediately.
    public static void applyPath(ServerLevel level, long[] path, boolean rail) {
        Long2ObjectOpenHashMap<RouteBlock.Link[]> index
            = new Long2ObjectOpenHashMap<>();
        // Blocks shared with another route keep that route's links.
        for (long packed : path) {
            // Seeding from the block's current links makes the merge below add to them instead of
            // replacing them.
            BlockState state = level.getBlockState(BlockPos.of(packed));
            if (!(state.getBlock() instanceof RouteBlock)) continue;
            RouteBlock.Link[] links = index.computeIfAbsent(packed, k -> emptyLinks());
            for (Direction dir : Direction.Plane.HORIZONTAL) links[dir.get2DDataValue()] = state.getValue(RouteBlock.property(dir));
        }
        addPath(index, path, rail);
        for (long packed : path) {
            apply(level, BlockPos.of(packed), index.get(packed));
        }
    }

    /// Index the links of every route by block. Links are derived, never saved.
    static Long2ObjectOpenHashMap<RouteBlock.Link[]> buildIndex(
            Collection<Route> routes) {
        Long2ObjectOpenHashMap<RouteBlock.Link[]> index = new Long2ObjectOpenHashMap<>();
        for (Route r : routes) {
            addPath(index, r.path, r.rail);
        }
        return index;
    }

    private static void addPath(Long2ObjectOpenHashMap<RouteBlock.Link[]> index,
                                long[] path, boolean rail) {
        for (int i = 0; i < path.length; i++) {
            if (i > 0) addLink(index, path[i], path[i - 1], rail);
            if (i + 1 < path.length) addLink(index, path[i], path[i + 1], rail);
        }
    }

    private static void addLink(Long2ObjectOpenHashMap<RouteBlock.Link[]> index,
                                long from, long to, boolean rail) {
        BlockPos a = BlockPos.of(from);
        BlockPos b = BlockPos.of(to);
        // Only horizontal steps give a link; the height difference goes into the link itself.
        var dir = Direction.fromDelta(
            Integer.signum(b.getX() - a.getX()), 0, Integer.signum(b.getZ() - a.getZ()));
        // A diagonal step, or one that only changes height, has no single horizontal direction and
        // gives no link.
        if (dir == null || dir.getAxis().isVertical()) return;
        var links = index.computeIfAbsent(from, k -> emptyLinks());
        int d = dir.get2DDataValue();
        // Example: from (10,64,5) to (11,65,5) sets the east slot to Link.of(1, rail). The
        // opposite link is added when the loop reaches the other block.
        links[d] = links[d].merge(RouteBlock.Link.of(b.getY() - a.getY(), rail));
    }

    private static RouteBlock.Link[] emptyLinks() {
        var links = new RouteBlock.Link[4];
        // Every slot starts as NONE, so merge never sees null.
        Arrays.fill(links, RouteBlock.Link.NONE);
        return links;
    }

    private static void apply(ServerLevel level, BlockPos pos, RouteBlock.Link[] links) {
        // A null entry means no route names this block, so its current links are left as they are.
        if (links == null || !level.isLoaded(pos)) return;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof RouteBlock route)) return;
        BlockState next = route.withLinks(links, state.getValue(RouteBlock.BRIDGE));
        // Block states are shared instances, so an identity check skips writes that change
        // nothing.
        if (next != state) level.setBlock(pos, next, Block.UPDATE_CLIENTS);
    }

    /// Upgrade outdated routes whose blocks are all loaded: routes with a bad
    /// ramp are removed whole, the rest are marked current. The touched blocks
    /// are relinked and the roads around them refreshed.
    public static void repair(ServerLevel level, CivSavedData data) {
        List<Route> outdated = new ArrayList<>();
        for (Route r : data.routes()) {
            // Collecting first keeps removeRoute from changing data.routes() while it is being
            // iterated.
            if (r.version < CURRENT_VERSION && allLoaded(level, r.path)) {
                outdated.add(r);
            }
        }
        if (outdated.isEmpty()) return;

        LongOpenHashSet touched = new LongOpenHashSet();
        for (Route r : outdated) {
            if (hasBadRamp(r.path)) {
                removeRoute(level, data, r);
            } else {
                r.version = CURRENT_VERSION;
            }
            // Removed routes count too, so neighbours that shared blocks with them get their links
            // rebuilt without them.
            for (long p : r.path) touched.add(p);
        }
        // Relinking runs after every removal, so the rebuilt index no longer holds the links of
        // removed routes.
        relink(level, data, touched.toLongArray());
        for (long p : touched) {
            CivSimulation.refreshRoadsAround(level, data, BlockPos.of(p));
        }
        data.markInfraDirty();
        data.setDirty();
    }

    private static boolean allLoaded(ServerLevel level, long[] path) {
        for (long p : path) {
            if (!level.isLoaded(BlockPos.of(p))) return false;
        }
        return true;
    }

    /// A height change is valid only between two inner path blocks, with the
    /// block before the lower one lying straight in line with the climb.
    public static boolean hasBadRamp(long[] path) {
        for (int i = 0; i + 1 < path.length; i++) {
            BlockPos p = BlockPos.of(path[i]);
            BlockPos n = BlockPos.of(path[i + 1]);
            int dy = n.getY() - p.getY();
            if (dy == 0) continue;
            int lowerIndex = dy > 0 ? i : i + 1;
            int higherIndex = dy > 0 ? i + 1 : i;
            int beyondIndex = dy > 0 ? i - 1 : i + 2;
            // The climb needs a block on each side, so a ramp at either end of the path, or in a
            // path shorter than four blocks, is bad.
            if (lowerIndex == 0 || lowerIndex == path.length - 1
                    || higherIndex == 0 || higherIndex == path.length - 1
                    || beyondIndex < 0 || beyondIndex >= path.length) return true;
            BlockPos lower = dy > 0 ? p : n;
            BlockPos higher = dy > 0 ? n : p;
            BlockPos beyond = BlockPos.of(path[beyondIndex]);
            // The step from beyond to lower must equal the step from lower to higher. Example:
            // beyond (0,64,0), lower (1,64,0), higher (2,65,0) gives 1 and 1 on X and 0 and 0 on
            // Z, which is valid.
            if (higher.getX() - lower.getX() != lower.getX() - beyond.getX()
                    || higher.getZ() - lower.getZ() != lower.getZ() - beyond.getZ()) return true;
        }
        return false;
    }

    /// Remove a route and clear its route and gate blocks that no other route uses.
    static void removeRoute(ServerLevel level, CivSavedData data, Route route) {
        data.routes().remove(route);
        // This is built after the removal, so the route's own blocks do not count as still used.
        LongOpenHashSet stillUsed = new LongOpenHashSet();
        for (Route other : data.routes()) {
            for (long p : other.path) stillUsed.add(p);
        }
        for (long p : route.path) {
            if (stillUsed.contains(p)) continue;
            BlockPos pos = BlockPos.of(p);
            var block = level.getBlockState(pos).getBlock();
            if (block instanceof RouteBlock || block instanceof BorderGateBlock) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }
}
