/*
 * Keeps the saved list of sea routes in step with the ports that exist. update gathers every PORT
 * facility from all settlements and derives a water cell beside each one. For each port it picks
 * at most two nearest eligible partners within MAX_DISTANCE as wanted undirected pairs. Routes
 * whose pair is no longer wanted are dropped, and each missing pair gets an A* search over loaded
 * surface water; pairs whose search fails are skipped for five in-game years through a static map.
 * Found paths are thinned to every third cell before being stored, and data is marked dirty only
 * when the route list changed.
 */
package com.meldenix.civ;

import com.meldenix.city.CityKind;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * 海路：连接两港的最短水路。
 *
 * <p>性质：
 * <ul>
 * <li>增量更新——已有路不重算；
 * <li>只覆盖有港口的聚落之间；
 * <li>跨国路要有贸易协定且边境开放。
 * </ul>
 */
public final class SeaRoutes {
    private SeaRoutes() {}

    /**
     * Cap on polls per A* search; when it is reached the search returns null, which update records
     * as a failure.
     */
    private static final int MAX_NODES = 30000;
    /**
     * In blocks, used both as the straight-line partner radius (compared against its square,
     * 48400) and, times 1.6, as the highest path cost the search accepts (352).
     */
    private static final int MAX_DISTANCE = 220;

    /** nationA/nationB 是建路时两港的国籍。 */
    public record SeaRoute(long portA, long portB, int nationA, int nationB, long[] path) {
        /**
         * Short NBT keys here must match the ones load reads back.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("a", portA);
            tag.putLong("b", portB);
            tag.putInt("na", nationA);
            tag.putInt("nb", nationB);
            tag.putLongArray("path", path);
            return tag;
        }

        static SeaRoute load(CompoundTag tag) {
            return new SeaRoute(
                    tag.getLong("a"),
                    tag.getLong("b"),
                    tag.getInt("na"),
                    tag.getInt("nb"),
                    tag.getLongArray("path"));
        }

        /**
         * Normalised key, so a route matches its wanted pair no matter which port was stored as A.
         */
        Pair pair() {
            return Pair.of(portA, portB);
        }
    }

    /** 无向港口对。 */
    record Pair(long lo, long hi) {
        static Pair of(long a, long b) {
            // Ordering the two keys makes (a, b) and (b, a) equal, so a pair found from either
            // port maps to a single entry.
            return a < b ? new Pair(a, b) : new Pair(b, a);
        }
    }

    /** 找路失败的港口对 → 在这一年之前不再重试。 */
    private static final Map<Pair, Integer> failedUntil = new HashMap<>();

    /** 补齐缺的航线，丢掉不再需要的（港口被毁/关系破裂）。 */
    public static void update(ServerLevel level, CivSavedData data) {
        List<Port> ports = new ArrayList<>();
        for (Settlement s : data.settlements()) {
            for (Long2IntMap.Entry e : s.facilities.long2IntEntrySet()) {
                // Facility values pack the kind above bit 8 and the layout in the low byte; only
                // PORT entries are kept.
                if (e.getIntValue() >> 8 != CityKind.PORT.ordinal()) continue;
                int layout = e.getIntValue() & 0xFF;
                // 港口朝外开的方向
                Direction out = new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}[layout % 4];
                // The water cell is one block out from the port cell and one block down;
                // findWaterPath starts and ends there.
                BlockPos dock = BlockPos.of(e.getLongKey()).relative(out).below();
                ports.add(new Port(e.getLongKey(), dock, s.nationId));
            }
        }

        // 期望的路对
        Map<Pair, Port[]> wanted = new HashMap<>();
        for (Port a : ports) {
            List<Port> partners = new ArrayList<>();
            for (Port b : ports) {
                // Comparing squared distances avoids a square root; ports more than 220 blocks
                // apart are never paired.
                if (b == a || b.water.distSqr(a.water) > MAX_DISTANCE * MAX_DISTANCE)
                    continue;
                if (b.nation == a.nation) {
                    partners.add(b);
                    continue;
                }
                var r = data.existingRelation(a.nation, b.nation);
                // Cross-nation partners need a recorded relation with trade on and borders open; a
                // missing relation excludes the pair.
                if (r != null && r.trade && r.bordersOpen()) partners.add(b);
            }
            // 每港最多连两条最近的
            partners.sort(Comparator.comparingDouble(p -> p.water.distSqr(a.water)));
            // Partners are sorted nearest first, so only the two nearest become wanted; a port can
            // still end up with more routes when farther ports choose it.
            for (int i = 0; i < Math.min(2, partners.size()); i++) {
                // If B also chose A, the second put replaces the value but keeps one key, so each
                // pair is searched at most once per update.
                wanted.put(Pair.of(a.cell, partners.get(i).cell), new Port[] {a, partners.get(i)});
            }
        }

        // Drops routes whose pair is no longer wanted, for example after a port is lost, a partner
        // falls out of a port's nearest two, or trade or open borders end.
        boolean changed = data.seaRoutes().removeIf(r -> !wanted.containsKey(r.pair()));

        Set<Pair> existing = new HashSet<>();
        for (SeaRoute route : data.seaRoutes()) existing.add(route.pair());
        int year = data.year();
        for (var e : wanted.entrySet()) {
            if (existing.contains(e.getKey())) continue;
            // Absent pairs read as -1 and are tried; a pair that failed in year 10 holds 15 and is
            // skipped in years 10 through 14.
            if (failedUntil.getOrDefault(e.getKey(), -1) > year) continue;
            Port a = e.getValue()[0], b = e.getValue()[1];
            long[] path = findWaterPath(level, a.water, b.water);
            if (path == null) {
                failedUntil.put(e.getKey(), year + 5); // 5 年后再试
                continue;
            }
            data.seaRoutes().add(new SeaRoute(a.cell, b.cell, a.nation, b.nation, path));
            changed = true;
        }
        // Both flags are set only when a route was removed or added, so an update with nothing to
        // do leaves the save untouched.
        if (changed) {
            data.markInfraDirty();
            data.setDirty();
        }
    }

    private record Port(long cell, BlockPos water, int nation) {}

    // ---------------------------------------------------------------- pathfinding

    private record Node(long pos, double f) {}

    /**
     * 从 from 到 to 的水路 A*（八方向度量），对角步要求两个正交邻居都是水（不穿角）。
     * 返回压缩后的路点；找不到时返回 null。
     */
    @Nullable
    public static long[] findWaterPath(ServerLevel level, BlockPos from, BlockPos to) {
        // The search stays on one layer; endpoints at different heights, or not on open water,
        // fail at once.
        if (from.getY() != to.getY() || !isOpenWater(level, from) || !isOpenWater(level, to))
            return null;
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        Long2DoubleOpenHashMap g = new Long2DoubleOpenHashMap();
        // Unvisited cells read as Double.MAX_VALUE, so any real cost beats them in the comparison
        // below.
        g.defaultReturnValue(Double.MAX_VALUE);
        Long2LongOpenHashMap cameFrom = new Long2LongOpenHashMap();

        long startKey = from.asLong(), endKey = to.asLong();
        g.put(startKey, 0.0);
        open.add(new Node(startKey, octile(from, to)));

        int expanded = 0;
        // expanded counts every polled entry, outdated ones included, and ends the loop after
        // MAX_NODES.
        while (!open.isEmpty() && expanded++ < MAX_NODES) {
            Node current = open.poll();
            // The goal is checked when polled, not when pushed, so the cost it leaves the queue
            // with is the lowest found.
            if (current.pos == endKey) return simplify(reconstruct(cameFrom, endKey, startKey));
            BlockPos cp = BlockPos.of(current.pos);
            double gc = g.get(current.pos);
            // A cell can be queued several times; an entry whose f exceeds the cell's current best
            // g plus heuristic is outdated and skipped.
            if (current.f > gc + octile(cp, to) + 1e-6) continue; // stale
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos np = cp.offset(dx, 0, dz);
                    if (!isOpenWater(level, np)) continue;
                    // 不穿角：对角移动时两个正交邻居都要是水
                    if (dx != 0
                            && dz != 0
                            && (!isOpenWater(level, cp.offset(dx, 0, 0))
                                    || !isOpenWater(level, cp.offset(0, 0, dz)))) continue;
                    // 1.414 approximates the square root of two for diagonal steps.
                    double step = (dx != 0 && dz != 0) ? 1.414 : 1.0;
                    double ng = gc + step;
                    // Paths costing more than 352 are cut off, bounding the searched area even
                    // before MAX_NODES is reached.
                    if (ng > MAX_DISTANCE * 1.6) continue;
                    long nk = np.asLong();
                    // Only a strictly cheaper route to a cell updates its parent and pushes a new
                    // entry.
                    if (ng < g.get(nk)) {
                        g.put(nk, ng);
                        cameFrom.put(nk, current.pos);
                        open.add(new Node(nk, ng + octile(np, to)));
                    }
                }
        }
        return null;
    }

    private static boolean isOpenWater(ServerLevel level, BlockPos pos) {
        // Unloaded positions count as not water, so a route cannot cross chunks that are unloaded
        // at search time.
        if (!level.isLoaded(pos) || !level.getFluidState(pos).is(FluidTags.WATER)) return false;
        BlockState above = level.getBlockState(pos.above());
        // The block above must be air or a replaceable block with no fluid, which keeps the path
        // on the water surface rather than under it.
        return above.isAir()
                || (above.canBeReplaced() && above.getFluidState().isEmpty());
    }

    private static double octile(BlockPos a, BlockPos b) {
        int dx = Math.abs(a.getX() - b.getX());
        int dz = Math.abs(a.getZ() - b.getZ());
        // For dx 3 and dz 4 this gives 4 + 0.414 * 3 = 5.242, the cost of three diagonal steps and
        // one straight step.
        return Math.max(dx, dz) + 0.414 * Math.min(dx, dz);
    }

    private static long[] reconstruct(Long2LongOpenHashMap cameFrom, long end, long start) {
        LongArrayList rev = new LongArrayList();
        // Follows parent links from the goal back to the start; every cell on that chain got a
        // parent when it was pushed, so the walk reaches start.
        for (long c = end; ; ) {
            rev.add(c);
            if (c == start) break;
            c = cameFrom.get(c);
        }
        long[] out = new long[rev.size()];
        // Reverses the collected cells so the array runs from start to goal.
        for (int i = 0; i < out.length; i++) out[i] = rev.getLong(out.length - 1 - i);
        return out;
    }

    /** 每 3 个点留一个，首尾保留。 */
    private static long[] simplify(long[] path) {
        LongArrayList out = new LongArrayList();
        for (int i = 0; i < path.length; i++) {
            // For an 8-cell path this keeps indices 0, 3, 6 and 7; paths of one or two cells are
            // kept whole.
            if (i == 0 || i == path.length - 1 || i % 3 == 0) out.add(path[i]);
        }
        return out.toLongArray();
    }
}
