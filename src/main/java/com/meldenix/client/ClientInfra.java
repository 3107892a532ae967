package com.meldenix.client;

import com.meldenix.network.InfraPayload;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;

/** Map overlays for the client: roads, flight corridors, sea voyages and flag posts. */
public final class ClientInfra {

    private ClientInfra() {}

    /** A road with its bounding-box center and radius (half the box diagonal plus one). */
    public record RoutePath(InfraPayload.RouteInfo info, double centerX, double centerZ, double radius) {
    }

    /** A flight corridor: the planned path plus the looping period and phase of its planes. */
    public record Flight(SmoothPath path, int color, double period, int offset, int era) {
    }

    /** A sea route smoothed into a path, with the convoy's ship count and phase. */
    public record Voyage(SmoothPath path, int color, int ships, int offset, int era) {
    }

    private static List<Voyage> voyages = List.of();
    private static List<InfraPayload.FlagPost> flags = List.of();
    private static List<RoutePath> routes = List.of();
    private static List<Flight> flights = List.of();
    private static List<InfraPayload.AirportInfo> airports = List.of();

    /** Minimum distance in blocks between two airports for a flight corridor. */
    static final int LONG_HAUL = 70;

    public static void update(InfraPayload payload) {
        List<RoutePath> list = new ArrayList<>();
        for (InfraPayload.RouteInfo r : payload.routes()) {
            // A path needs at least two points for a bounding box or a voyage.
            if (r.path().length < 2) continue;
            double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            for (long p : r.path()) {
                BlockPos b = BlockPos.of(p);
                minX = Math.min(minX, b.getX());
                maxX = Math.max(maxX, b.getX());
                minZ = Math.min(minZ, b.getZ());
                maxZ = Math.max(maxZ, b.getZ());
            }
            // Adds 0.5 to move to the block centre. A 30×40 box gives radius 25 + 1 = 26.
            double cx = (minX + maxX) / 2 + 0.5;
            double cz = (minZ + maxZ) / 2 + 0.5;
            double radius = Math.hypot(maxX - minX, maxZ - minZ) / 2 + 1;
            list.add(new RoutePath(r, cx, cz, radius));
        }
        // Each list is replaced whole, never changed in place, so a reader holding an old list
        // keeps a consistent snapshot.
        routes = list;
        // buildFlights gets this same copied list, which its identity check against `a` relies on.
        airports = List.copyOf(payload.airports());
        flights = buildFlights(airports);

        List<Voyage> sea = new ArrayList<>();
        for (InfraPayload.SeaRouteInfo r : payload.sea()) {
            if (r.path().length < 2) continue;
            List<double[]> wps = new ArrayList<>();
            for (long p : r.path()) {
                BlockPos b = BlockPos.of(p);
                wps.add(new double[]{b.getX() + 0.5, b.getY() + 0.9, b.getZ() + 0.5});
            }
            // Blocks/tick: slow out of port, brisk at open sea.
            double[] speeds = new double[wps.size()];
            Arrays.fill(speeds, 0.12);
            // For five waypoints the speeds are 0.03, 0.07, 0.12, 0.07, 0.03. For two waypoints
            // both are 0.03.
            speeds[0] = 0.03;
            speeds[speeds.length - 1] = 0.03;
            if (speeds.length > 2) {
                speeds[1] = 0.07;
                speeds[speeds.length - 2] = 0.07;
            }
            // The phase comes only from the port pair, so it survives updates. Swapping portA and
            // portB gives a different phase.
            int offset = (int) HashCommon.mix(r.portA() * 31L + r.portB());
            sea.add(new Voyage(SmoothPath.of(wps, speeds, 6), r.color(), r.ships(), offset, r.era()));
        }
        voyages = sea;
        flags = List.copyOf(payload.flags());
    }

    /** The flag posts standing in the world. */
    public static List<InfraPayload.FlagPost> flags() {
        return flags;
    }

    /** The live sea voyages. */
    public static List<Voyage> voyages() {
        return voyages;
    }

    /** Flight corridors between airports, computed on each update. */
    private static List<Flight> buildFlights(List<InfraPayload.AirportInfo> airports) {
        List<Flight> list = new ArrayList<>();
        for (InfraPayload.AirportInfo a : airports) {
            BlockPos pa = BlockPos.of(a.pos());
            // Lines to the farthest and the middle one of the airports at least LONG_HAUL blocks away;
            // the ordering is deterministic, so the picks are too.
            List<InfraPayload.AirportInfo> far = new ArrayList<>();
            for (InfraPayload.AirportInfo b : airports) {
                if (b == a) continue;
                // Compares squared distances: 70 × 70 = 4900.
                if (pa.distSqr(BlockPos.of(b.pos())) < LONG_HAUL * LONG_HAUL) continue;
                far.add(b);
            }
            // Sorts in descending distance, so index 0 is the farthest.
            far.sort((x, y) -> Double.compare(BlockPos.of(y.pos()).distSqr(pa),
                    BlockPos.of(x.pos()).distSqr(pa)));
            List<InfraPayload.AirportInfo> picks = new ArrayList<>();
            if (!far.isEmpty()) picks.add(far.get(0));
            // Picks index size/2: with two candidates that is index 1, and with five it is index
            // 2.
            if (far.size() >= 2) picks.add(far.get(far.size() / 2 == 0 ? 1 : far.size() / 2));
            for (InfraPayload.AirportInfo b : picks) {
                // Per-corridor hash: stable planner parameter, period jitter and phase.
                int h = HashCommon.murmurHash3(
                        (int) HashCommon.mix(a.pos() * 31L + b.pos()));
                // The low three bits give a planner value from 18 to 25.
                SmoothPath path = FlightPlanner.plan(a, b, 18 + (h & 7));
                // Period follows the corridor's length, with a jittered floor.
                double period = Math.max(path.duration() + 4 * 60,
                        900 + (h >>> 8 & 511));
                list.add(new Flight(path, a.color(), period, h >>> 4, a.era()));
            }
        }
        // Returned immutable, since the list is shared through flights().
        return List.copyOf(list);
    }

    public static List<Flight> flights() {
        return flights;
    }

    public static List<RoutePath> routes() {
        return routes;
    }

    public static List<InfraPayload.AirportInfo> airports() {
        return airports;
    }

    public static void clear() {
        routes = List.of();
        airports = List.of();
        flights = List.of();
        voyages = List.of();
        flags = List.of();
    }
}
