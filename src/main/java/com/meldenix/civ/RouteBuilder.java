package com.meldenix.civ;

import com.meldenix.block.BorderGateBlock;
import com.meldenix.block.RouteBlock;
import com.meldenix.registry.ModRegistries;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Point-to-point road pathfinding between settlements. Best-first search over
 * (column, arrival state), with one-block steps up or down and straight
 * bridges over water once the owner's era allows them. Turns, slopes and
 * running beside existing road cost extra.
 */
public final class RouteBuilder {
    private static final int MAX_NODES = 15_000;
    private static final int MAX_LENGTH = 90;
    /**
     * Index of the start state; the per-state arrays hold START + 1 entries.
     */
    private static final int START = 8; // virtual start state

    private RouteBuilder() {}

    /** Builds and registers a route, stamping road blocks. Null if no path. */
    @Nullable
    public static Route connect(ServerLevel level, CivSavedData data, Settlement from, Settlement to) {
        BlockPos toCenter = to.centerPos();
        // Falls back to the settlement center when it has no cells.
        BlockPos start = nearestCell(from, toCenter);
        long[] path = findPath(level, data, from, to, start, toCenter);
        if (path == null) return null;
        RouteBlock road = (RouteBlock) ModRegistries.ROUTE.get();
        int bridged = 0; // water columns spanned
        for (long p : path) {
            BlockPos pos = BlockPos.of(p);
            // Cells inside either settlement are not stamped, and neither are columns that already
            // hold road, so those are never counted as bridged.
            if (from.cells.contains(p) || to.cells.contains(p)) continue;
            if (level.getBlockState(pos).is(road)) continue;
            boolean bridge = overWater(level, pos);
            if (bridge) bridged++;
            level.setBlock(pos, road.defaultBlockState().setValue(RouteBlock.BRIDGE, bridge), Block.UPDATE_CLIENTS);
        }
        // Bridge columns are paid from the owner's stockpile when possible.
        Nation owner = data.nation(from.nationId);
        // Each bridged column costs 6 labor plus 0.6 metal and 0.6 stone; 5 columns give 30 labor,
        // 3.0 metal and 3.0 stone. The treasury charge never goes below 0.
        if (bridged > 0 && owner != null
                && !Economy.buildDeferrable(data, owner, bridged * 6,
                        Good.METAL, bridged * 0.6, Good.STONE, bridged * 0.6)) {
            // Treasury fallback: charge the same labor cost.
            owner.treasury = Math.max(0, owner.treasury - (bridged * 6));
        }
        Route route = data.addRoute(from.id, to.id, path);
        // Relinking runs after addRoute, once the road blocks are placed.
        RouteNetwork.relink(level, data, path);
        // Refresh the roads around the path cells that lie inside either settlement.
        for (long p : path) {
            if (!from.cells.contains(p) && !to.cells.contains(p)) continue;
            CivSimulation.refreshRoadsAround(level, data, BlockPos.of(p));
        }
        return route;
    }

    /** Marks a route as rail and switches the border gates along it to rail. */
    public static void addRail(ServerLevel level, CivSavedData data, Route route) {
        route.rail = true;
        RouteNetwork.relink(level, data, route.path);
        for (long p : route.path) {
            BlockPos pos = BlockPos.of(p);
            BlockState state = level.getBlockState(pos);
            if (level.isLoaded(pos) && state.getBlock() instanceof BorderGateBlock
                    && !state.getValue(BorderGateBlock.RAIL)) {
                level.setBlock(pos, state.setValue(BorderGateBlock.RAIL, true),
                        Block.UPDATE_CLIENTS);
            }
        }
    }

    private static BlockPos nearestCell(Settlement s, BlockPos target) {
        long best = s.center;
        long bestD = Long.MAX_VALUE;
        for (long c : s.cells) {
            BlockPos p = BlockPos.of(c);
            // Squared horizontal distance in long; height is ignored.
            long d = (long) (p.getX() - target.getX()) * (p.getX() - target.getX())
                    + (long) (p.getZ() - target.getZ()) * (p.getZ() - target.getZ());
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        return BlockPos.of(best);
    }

    /**
     * f is the cost so far plus the heuristic, which orders the open queue.
     */
    private record Node(long pos, int state, double f) {
    }

    /** Longest water span the pathfinder will bridge at this tech level. */
    public static int maxSpan(Era era) {
        return switch (era) {
            case FOUNDING -> 0;   // no bridge-building
            case INDUSTRIAL -> 8;
            case MODERN -> 16;
            case FUTURE -> 28;
        };
    }

    /** Water-bridge surface at this column: air or a road block, with no
     *  fluid, directly over water. */
    static boolean overWater(ServerLevel level, BlockPos pos) {
        // Unloaded columns never count as water, so no bridge is planned into them.
        if (!level.isLoaded(pos) || !level.isLoaded(pos.below())) return false;
        BlockState here = level.getBlockState(pos);
        if (!here.isAir() && !(here.getBlock() instanceof RouteBlock)) return false;
        if (!here.getFluidState().isEmpty()) return false;
        return level.getFluidState(pos.below()).is(FluidTags.WATER);
    }

    /** A water crossing is only started when, within the span, the first
     *  column past the water is passable land or a destination cell. */
    private static boolean bridgeReachesLand(ServerLevel level, CivSavedData data,
                                              Settlement a, Settlement b, BlockPos from,
                                              Direction dir, int span) {
        // The first non-water column must come within span + 1 steps, so at most span water
        // columns are crossed; with span 8, land at k = 9 still qualifies.
        for (int k = 1; k <= span + 1; k++) {
            BlockPos p = from.relative(dir, k);
            if (!overWater(level, p)) {
                return b.cells.contains(p.asLong())
                        || passable(level, data, a, p);
            }
        }
        return false;
    }

    @Nullable
    private static long[] findPath(ServerLevel level, CivSavedData data,
                                   Settlement a, Settlement b, BlockPos start, BlockPos target) {
        PriorityQueue<Node> open = new PriorityQueue<>((x, y) -> Double.compare(x.f(), y.f()));
        // state index 0-3 = arrival direction, 4-7 = arrival direction after stepping down, 8 = virtual start.
        Long2DoubleOpenHashMap[] g = new Long2DoubleOpenHashMap[START + 1];
        Long2LongOpenHashMap[] parentPos = new Long2LongOpenHashMap[START + 1];
        Long2IntOpenHashMap[] parentState = new Long2IntOpenHashMap[START + 1];
        for (int s = 0; s <= START; s++) {
            g[s] = new Long2DoubleOpenHashMap();
            g[s].defaultReturnValue(Double.MAX_VALUE);
            parentPos[s] = new Long2LongOpenHashMap();
            parentState[s] = new Long2IntOpenHashMap();
        }
        long startKey = start.asLong();
        g[START].put(startKey, 0.0);
        Nation owner = data.nation(a.nationId);
        // With no owner nation the span is 0, and every bridge branch below is off.
        int span = owner == null ? 0 : maxSpan(owner.era);
        open.add(new Node(startKey, START, heuristic(start, target)));
        int expanded = 0;
        // The search gives up after MAX_NODES polls and returns null.
        while (!open.isEmpty() && expanded++ < MAX_NODES) {
            Node cur = open.poll();
            BlockPos pos = BlockPos.of(cur.pos());
            double gCurrent = g[cur.state()].get(cur.pos());
            // The queue has no decrease-key, so outdated entries stay queued and are skipped here;
            // 1e-6 absorbs rounding in the double costs.
            if (cur.f() > gCurrent + heuristic(pos, target) + 1e-6) continue;
            boolean fromTown = a.cells.contains(cur.pos());
            // After stepping down the road runs straight into the next column,
            // so the incoming direction is forced.
            boolean cameDown = cur.state() >= 4 && cur.state() < START;
            // At the start incomingDir is -1, so any direction is allowed and no turn is charged,
            // but no climb is allowed either, because stairs need incomingDir == ndir.
            int incomingDir = cur.state() == START ? -1 : cur.state() % 4;
            // The deck runs straight until the banks: no stepping off mid-span.
            boolean onBridge = span > 0 && overWater(level, pos);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int ndir = dir.get2DDataValue();
                if (cameDown && ndir != incomingDir) continue;
                if (onBridge && ndir != incomingDir) continue;
                BlockPos ahead = pos.relative(dir);
                // Water crossing: straight on over every span column.
                if (span > 0 && overWater(level, ahead)) {
                    if (!onBridge && !bridgeReachesLand(level, data, a, b, pos, dir, span)) continue;
                    long key = ahead.asLong();
                    // Bridge steps carry no turn, slope or road-adjacency terms.
                    double ng = gCurrent + 2.5; // a bridge block costs more than dry ground
                    // The cost cap is MAX_LENGTH * 2 = 180, not a block count.
                    if (ng < g[ndir].get(key) && ng < MAX_LENGTH * 2) {
                        g[ndir].put(key, ng);
                        parentPos[ndir].put(key, cur.pos());
                        parentState[ndir].put(key, cur.state());
                        open.add(new Node(key, ndir, ng + heuristic(ahead, target)));
                    }
                    continue;
                }
                boolean flatOk = false; // once the level step is passable, no slopes are tried
                // The level step is tried first, so the flatOk break skips both slopes when flat
                // ground works.
                for (int dy : new int[]{0, 1, -1}) {
                    if (dy != 0 && flatOk) break;
                    if (dy != 0 && fromTown) continue; // towns sit on level ground
                    if (dy != 0 && onBridge) break;    // the deck is level until the banks
                    if (dy == 1 && cameDown) continue; // no climb right after stepping down
                    if (dy == 1 && incomingDir != ndir) continue; // stairs only run straight
                    BlockPos next = pos.relative(dir).above(dy);
                    long nextKey = next.asLong();
                    // The first destination cell reached on the same level ends the search. Its g
                    // is not recorded, so the path is the first one found, not a compared optimum.
                    if (b.cells.contains(nextKey)) {
                        // Arriving at the destination city on the same level.
                        if (dy == 0) {
                            parentPos[ndir].put(nextKey, cur.pos());
                            parentState[ndir].put(nextKey, cur.state());
                            return reconstruct(parentPos, parentState, nextKey, ndir, startKey);
                        }
                        continue;
                    }
                    if (!passable(level, data, a, next)) continue;
                    if (dy != 0 && a.cells.contains(nextKey)) continue; // no stairs inside the home city
                    if (dy == 0) flatOk = true;
                    // States 4-7 mark a down-step, which forces the next move to go straight and
                    // forbids an immediate climb.
                    int nstate = dy == -1 ? 4 + ndir : ndir; // stepping down pins the exit direction
                    // Worked costs: a flat turn next to road is 1 + 0.5 + 0.8 = 2.3; a straight
                    // climb is 1 + 3 = 4.
                    double step = 1;
                    step += dy != 0 ? 3 : 0; // slopes cost extra
                    step += a.cells.contains(nextKey) ? 0.5 : 0; // moving through the home city costs a little extra
                    step += incomingDir >= 0 && incomingDir != ndir ? 0.5 : 0; // turns cost extra
                    // Running right beside an existing road is penalized.
                    step += alongsideRoad(level, next) ? 0.8 : 0;
                    // Reusing existing road is slightly cheaper.
                    step -= level.getBlockState(next).getBlock() instanceof RouteBlock ? 0.4 : 0;
                    double ng = gCurrent + step;
                    if (ng < g[nstate].get(nextKey) && ng < MAX_LENGTH * 2) {
                        g[nstate].put(nextKey, ng);
                        parentPos[nstate].put(nextKey, cur.pos());
                        parentState[nstate].put(nextKey, cur.state());
                        open.add(new Node(nextKey, nstate, ng + heuristic(next, target)));
                    }
                }
            }
        }
        return null;
    }

    /** True for a non-road cell with a road block beside it. */
    private static boolean alongsideRoad(ServerLevel level, BlockPos pos) {
        // Cells that already hold road are never charged the adjacency penalty.
        if (level.getBlockState(pos).getBlock() instanceof RouteBlock) return false;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(pos.relative(d)).getBlock() instanceof RouteBlock) return true;
        }
        return false;
    }

    /** Replaceable or clearable vegetation, without fluid, above sturdy ground. */
    private static boolean passable(ServerLevel level, CivSavedData data, Settlement a, BlockPos pos) {
        // Home city cells are always passable.
        if (a.cells.contains(pos.asLong())) return true;
        // Unloaded cells are impassable, so the search never reaches into unloaded chunks.
        if (!level.isLoaded(pos) || !level.isLoaded(pos.below())) return false;
        BlockState here = level.getBlockState(pos);
        if (!here.canBeReplaced() && !here.is(ModRegistries.CLEARABLE_VEGETATION)) return false;
        if (!here.getFluidState().isEmpty()) return false;
        BlockPos below = pos.below();
        BlockState ground = level.getBlockState(below);
        // Never route on top of a city block or another road.
        if (ground.is(ModRegistries.CITY_BLOCK.get()) || ground.getBlock() instanceof RouteBlock) return false;
        return ground.isFaceSturdy(level, below, Direction.UP);
    }

    private static double heuristic(BlockPos p, BlockPos t) {
        // Manhattan distance over x and z only.
        return Math.abs(p.getX() - t.getX()) + Math.abs(p.getZ() - t.getZ());
    }

    private static long[] reconstruct(Long2LongOpenHashMap[] parentPos, Long2IntOpenHashMap[] parentState,
                                      long end, int endState, long start) {
        LongArrayList out = new LongArrayList();
        long p = end;
        int s = endState;
        out.add(p);
        // The start position is only stored under START, so the walk ends when it reaches that
        // pair.
        while (p != start || s != START) {
            long pp = parentPos[s].get(p);
            s = parentState[s].get(p);
            p = pp;
            out.add(p);
        }
        long[] arr = new long[out.size()];
        // Reverses the list so the path runs from the start cell to the destination cell.
        for (int i = 0; i < arr.length; i++) arr[i] = out.getLong(arr.length - 1 - i);
        return arr;
    }
}
