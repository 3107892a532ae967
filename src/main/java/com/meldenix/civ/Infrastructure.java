/*
 * Drives one nation's infrastructure growth on each simulation step. Sometimes it links a random
 * settlement to its nearest settlement of the same nation, and it upgrades roads to rail with a
 * station at each end. Every tenth step it adds airports and ports to grown settlements. Costs go
 * through Economy's build calls. Every facility is recorded through setFacility, which stores it
 * on the settlement, announces the first of each kind, rebuilds the block entity if its chunk is
 * loaded and marks the data dirty. A static map remembers pairs that failed pathfinding so they
 * are not retried for a while.
 */
package com.meldenix.civ;

import com.meldenix.block.CityBlockEntity;
import com.meldenix.city.CityKind;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;

/** Builds a nation's infrastructure, keeping the world in sync. Routes upgrade to rail with
 *  stations at their ends; settlements also gain airports and coastal ports. */
public final class Infrastructure {
    private Infrastructure() {}

    /**
     * Maps a pairKey of two settlement ids to the step before which that pair is skipped; a
     * missing key reads as 0, so a new pair passes the check at any non-negative step. It is
     * static, so all nations and levels share it.
     */
    private static final Long2LongOpenHashMap failedUntil = new Long2LongOpenHashMap();
    private static final int RETRY_STEPS = 60;

    /**
     * Runs in a fixed order: a possible new connection first, then rail upgrades, then the
     * facility pass.
     */
    public static void step(ServerLevel level, CivSavedData data, Nation nation, RandomSource random) {
        List<Settlement> own = data.settlementsOf(nation.id);

        // Occasionally connect a random settlement to its nearest neighbour.
        if (random.nextFloat() < 0.15f) {
            connectNearest(level, data, own, nation, random);
        }

        // Existing roads may be upgraded to rail.
        for (Route route : data.routes()) {
            // A road that fails maybeAddRail's stage, era or cost checks stays a road and is
            // offered again on every later step.
            if (!route.rail) maybeAddRail(level, data, route);
        }

        // Airports and ports every 10 steps.
        if (nation.ageSteps % 10 == 0) {
            for (Settlement s : own) {
                if (s.stage >= 3 && nation.era.atLeast(Era.MODERN)
                        && !s.hasFacility(CityKind.AIRPORT)) {
                    placeAirport(level, data, s, random);
                }
                boolean fishing = s.role == Economy.Role.FISHING;
                // && binds tighter than ||, so the test reads stage ≥ 2 or (fishing and stage ≥
                // 1); a stage-1 fishing town with one port still qualifies because its cap is 2.
                if ((s.stage >= 2 || fishing && s.stage >= 1)
                        && s.countFacility(CityKind.PORT) < (fishing ? 2 : 1)) {
                    placePort(level, data, s, random);
                }
            }
        }
    }

    private static void connectNearest(ServerLevel level, CivSavedData data, List<Settlement> own,
                                       Nation nation, RandomSource random) {
        // With exactly two settlements, the other one is always chosen as nearest.
        if (own.size() < 2) return;
        Settlement s = own.get(random.nextInt(own.size()));
        Settlement nearest = null;
        long best = Long.MAX_VALUE;
        for (Settlement t : own) {
            if (t == s) continue;
            long d = distSq(s.centerPos(), t.centerPos());
            // The strict < keeps the earlier settlement in the list when two are equally near.
            if (d < best) { best = d; nearest = t; }
        }
        if (nearest != null && data.routeBetween(s.id, nearest.id) == null) {
            tryConnect(level, data, s, nearest, nation.ageSteps);
        }
    }

    /** Pathfinds and affords a connection between two of a nation's settlements, or null
     *  (failures are remembered so we don't re-path impossible pairs). */
    public static Route tryConnect(ServerLevel level, CivSavedData data, Settlement a, Settlement b, long now) {
        // pairKey orders the ids, so (a,b) and (b,a) share one failure entry.
        long key = pairKey(a.id, b.id);
        if (failedUntil.get(key) > now) return null;
        Nation nation = data.nation(a.nationId);
        // Affordability precheck so we don't pathfind toward unaffordable routes every
        // step (roads ~2/block).
        BlockPos ca = a.centerPos(), cb = b.centerPos();
        // Manhattan distance between centers at 2 per block; a gap of 30 in X and 40 in Z
        // estimates 140, so a treasury of 100 returns null without pathfinding and records no
        // failure.
        double estimate = (Math.abs(ca.getX() - cb.getX()) + Math.abs(ca.getZ() - cb.getZ())) * 2.0;
        if (nation == null || nation.treasury < estimate) return null;
        Route route = RouteBuilder.connect(level, data, a, b);
        if (route == null) {
            // Only a pathfinding failure is remembered, blocking the pair until now + 60.
            failedUntil.put(key, now + RETRY_STEPS);
            return null;
        }
        if (!Economy.buildDeferrable(data, nation, route.path.length * 2.0, Good.STONE, route.path.length * 0.3))
            nation.treasury = Math.max(0, nation.treasury - route.path.length * 2.0); // partial payment
        return route;
    }

    /**
     * Both ends need stage 2 or more, and the era is judged from the nation of the route's from
     * settlement. A 40-cell path costs 120 money plus 10 metal and 10 wood, and the track and
     * stations are laid only when that build call succeeds.
     */
    public static void maybeAddRail(ServerLevel level, CivSavedData data, Route route) {
        Settlement a = data.byId(route.from), b = data.byId(route.to);
        if (a == null || b == null || a.stage < 2 || b.stage < 2) return;
        Nation nation = data.nation(a.nationId);
        if (nation == null || !nation.era.atLeast(Era.INDUSTRIAL)) return;
        if (!Economy.buildDeferrable(data, nation, route.path.length * 3.0,
                Good.METAL, route.path.length * 0.25, Good.WOOD, route.path.length * 0.25)) return;
        RouteBuilder.addRail(level, data, route);
        // The from settlement's station is searched from the start of the path and the to
        // settlement's from the end.
        placeStation(level, data, a, route, true);
        placeStation(level, data, b, route, false);
        data.markInfraDirty();
    }

    /** Finds this settlement's end of the route and records a station facility there. */
    private static void placeStation(ServerLevel level, CivSavedData data, Settlement s, Route route, boolean fromStart) {
        // Picks the settlement's last cell before the path leaves its cells. If the path never
        // leaves them, or never enters them from the searched side, cellIndex stays -1 and nothing
        // is placed.
        long[] path = route.path;
        int cellIndex = -1;
        int outsideIndex = -1;
        if (fromStart) {
            for (int i = 0; i < path.length - 1; i++) {
                if (s.cells.contains(path[i]) && !s.cells.contains(path[i + 1])) {
                    cellIndex = i;
                    outsideIndex = i + 1;
                    break;
                }
            }
        } else {
            for (int i = path.length - 1; i > 0; i--) {
                if (s.cells.contains(path[i]) && !s.cells.contains(path[i - 1])) {
                    cellIndex = i;
                    outsideIndex = i - 1;
                    break;
                }
            }
        }
        if (cellIndex < 0) return;
        long cell = path[cellIndex];
        if (s.capital && cell == s.center) return; // keep the capital's center cell
        // a station never takes the place of an airport or port
        if (s.facilities.containsKey(cell) && s.facilities.get(cell) >> 8 != CityKind.STATION.ordinal()) return;
        BlockPos p = BlockPos.of(cell);
        BlockPos out = BlockPos.of(path[outsideIndex]);
        // Equal X means the track leaves along Z; layout = design*2 + that flag, giving 0 to 3,
        // and a variant-1 north-south station gets 3.
        boolean northSouth = p.getX() == out.getX();  // track runs north-south
        int design = level.random.nextInt(2);  // random design variant
        setFacility(level, data, s, cell, CityKind.STATION, design * 2 + (northSouth ? 1 : 0));
    }

    /** Airport on the loaded, less enclosed free cell farthest from the center. */
    private static void placeAirport(ServerLevel level, CivSavedData data, Settlement s, RandomSource random) {
        // Ties keep the first cell found. bestDist stays -1 when no loaded, free cell with
        // enclosure under 4 exists, and then nothing is paid.
        BlockPos center = s.centerPos();
        long best = 0;
        long bestDist = -1;
        for (long cell : s.cells) {
            if (cell == s.center || s.facilities.containsKey(cell)) continue;
            BlockPos p = BlockPos.of(cell);
            if (!level.isLoaded(p) || CivSimulation.enclosure(s, p) >= 4) continue;
            long d = distSq(p, center);
            if (d > bestDist) { bestDist = d; best = cell; }
        }
        if (bestDist < 0) return;
        Nation nation = data.nation(s.nationId);
        if (nation == null || !Economy.buildMajor(data, nation, 150, Good.MACHINERY, 8, Good.METAL, 10, Good.STONE, 10)) return;
        // The four airport layouts are picked at random.
        setFacility(level, data, s, best, CityKind.AIRPORT, random.nextInt(4));
    }

    /**
     * Tries up to min(60, cells) random picks, with repeats possible. A cell is coastal when a
     * loaded horizontal neighbour is air above water. The first such side triggers payment, and if
     * buildMajor fails the method returns without trying other cells.
     */
    private static void placePort(ServerLevel level, CivSavedData data, Settlement s, RandomSource random) {
        // Find a coastal district cell.
        List<Long> cells = new ArrayList<>(s.cells);
        for (int i = 0; i < Math.min(60, cells.size()); i++) {
            long cell = cells.get(random.nextInt(cells.size()));
            if (cell == s.center || s.facilities.containsKey(cell)) continue;
            BlockPos p = BlockPos.of(cell);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos side = p.relative(dir);
                if (!level.isLoaded(side)) continue;
                boolean water = level.getFluidState(side.below()).is(FluidTags.WATER)
                        && level.getBlockState(side).isAir();
                if (!water) continue;
                Nation nation = data.nation(s.nationId);
                if (nation == null || !Economy.buildMajor(data, nation, 80, Good.WOOD, 10, Good.METAL, 4, Good.MACHINERY, 2)) return;
                // rot is 0 to 3 for north, east, south and west, and a random +4 picks the
                // variant; an east-facing variant-1 port gets layout 5.
                int rot = dir == Direction.NORTH ? 0 : dir == Direction.EAST ? 1 : dir == Direction.SOUTH ? 2 : 3;
                setFacility(level, data, s, cell, CityKind.PORT, rot + 4 * random.nextInt(2));
                return;
            }
        }
    }

    private static void setFacility(ServerLevel level, CivSavedData data, Settlement s, long cell,
                                    CityKind kind, int layout) {
        // Read before the settlement is updated, so only the settlement's first facility of a kind
        // is announced; re-laid stations are not.
        boolean first = !s.hasFacility(kind);
        s.setFacility(cell, kind, layout);
        Nation nation = data.nation(s.nationId);
        if (first && nation != null) {
            String type = switch (kind) {
                case STATION -> "station_opened";
                case AIRPORT -> "airport_opened";
                case PORT -> "port_opened";
                default -> null;
            };
            if (type != null) Diplomacy.event(level, data, type, nation.name, s.name);
        }
        BlockPos p = BlockPos.of(cell);
        // In an unloaded chunk only the stored record changes.
        if (level.isLoaded(p) && level.getBlockEntity(p) instanceof CityBlockEntity city) {
            city.rebuild(kind, layout);
        }
        data.markInfraDirty();
        data.setDirty();
    }

    private static long distSq(BlockPos a, BlockPos b) {
        // dx and dz are widened to long before squaring so the products do not overflow int; Y is
        // ignored.
        long dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }
    /**
     * The smaller id goes in the high 32 bits; ids 7 and 3 give (3<<32)|7 in either order.
     */
    private static long pairKey(int a, int b) { return ((long) Math.min(a, b) << 32) | Math.max(a, b); }
}
