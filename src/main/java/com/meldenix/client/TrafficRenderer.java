/*
 * Each frame after entities are drawn, the event handler offsets the pose stack by the camera,
 * opens one solid entity buffer and hands a single Painter to four passes: city cars, route
 * vehicles, aircraft and ships. Every pass derives positions from the interpolated game time by
 * modular arithmetic, so vehicles keep no state between frames, and each pass culls by squared
 * distance to the camera. Road and rail routes are rebuilt as Polyline records and sampled by arc
 * length for position and heading. For each vehicle the Painter pushes a local frame, writes
 * axis-aligned boxes through box, quad and vertex, and pops the frame; the buffer is flushed once
 * at the end.
 */
package com.meldenix.client;

import com.meldenix.MeldeNix;
import com.meldenix.block.CityBlockEntity;
import com.meldenix.city.CityKind;
import com.meldenix.city.CityLook;
import com.meldenix.city.LoadedCities;
import com.meldenix.network.InfraPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws vehicles with white vertex-colored quads (one buffer, one flush):
 * <ul>
 *   <li>city ambient cars — placed deterministically per visible city,
 *       travelling the city's road arms (no RNG, no server traffic, no
 *       entities);</li>
 *   <li>route vehicles driven by the synced route info — cars/trucks on
 *       routes and a four-car train where the route has rail;</li>
 *   <li>aircraft along their flight paths;</li>
 *   <li>ships moored at ports and sailing back and forth on voyages.</li>
 * </ul>
 * Everything is pure motion math, limited to a range around the camera.
 */
@EventBusSubscriber(modid = "meldenix", value = Dist.CLIENT)
public final class TrafficRenderer {
    /**
     * Holds only static members and is never instantiated.
     */
    private TrafficRenderer() {}

    /**
     * The single render type binds this texture; every face maps its full 0..1 UV range onto it,
     * and the vertex color supplies each box's hue.
     */
    static final ResourceLocation WHITE = MeldeNix.id("textures/block/city_base.png");

    /**
     * Each range is compared against a squared distance, so it is squared where it is used; the
     * route range is added to a route's own radius.
     */
    private static final double CITY_RANGE = 64.0;   // city ambient cars
    private static final double ROUTE_RANGE = 112.0; // road route vehicles
    private static final double AIR_RANGE = 224.0;   // aircraft
    private static final double SHIP_RANGE = 96.0;   // ships at ports

    /**
     * Indexed by hash bits, so a given city car or route vehicle keeps the same body color on
     * every frame.
     */
    private static final int[] CAR_COLORS = {
            0xD83A3A, 0x3A6AD8, 0xE8E8E8, 0x2A2A2A,
            0xE0C030, 0x40A050, 0x9A9AA0, 0xE07A30
    };

    /**
     * Indexed by layout % 4 to choose which side of a port the moored ship lies on.
     */
    private static final Direction[] SHORE = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    @SubscribeEvent
    public static void onRenderLevel(final RenderLevelStageEvent event) {
        // The event fires for several stages; drawing happens once per frame at this stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Vec3 cam = event.getCamera().getPosition();
        // Ticks plus the partial tick, so motion stays smooth between ticks; every pass measures
        // time in ticks.
        double time = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // The passes pass world coordinates to the painter, and this translation makes them
        // camera-relative.
        pose.translate(-cam.x, -cam.y, -cam.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.entitySolid(WHITE);
        // Night is read once per frame and shared by every vehicle drawn in it.
        Painter painter = new Painter(pose, buffers.getBuffer(type), level, DayNight.isNight());

        cityCars(painter, level, cam, time);
        routeTraffic(painter, level, cam, time);
        flights(painter, cam, time);
        ships(painter, level, cam, time);

        // Flushes only this render type after all four passes have written into the one buffer;
        // the pop that follows balances the push above.
        buffers.endBatch(type);
        pose.popPose();
    }

    /** Ambient cars: a pure function of (city, time) — the
     * same car is driving on every client and there's nothing to sync. */
    private static void cityCars(final Painter p, final ClientLevel level, final Vec3 cam,
                                 final double time) {
        // Each loaded city within CITY_RANGE whose block entity is still a city draws cars derived
        // only from its position hash and the time.
        for (BlockPos pos : LoadedCities.all()) {
            if (pos.distToCenterSqr(cam) > CITY_RANGE * CITY_RANGE) continue;
            if (!(level.getBlockEntity(pos) instanceof CityBlockEntity city)) continue;
            // Kinds not listed here get no cars; villages are thinned further below.
            int cars = switch (city.kind()) {
                case CAPITAL -> 1;
                case CITY -> 2;
                case TOWN -> 1;
                case VILLAGE -> 1; // and only sometimes
                default -> 0;
            };
            // A city whose road mask is zero has no arm to drive on.
            if (cars == 0 || city.roadMask() == 0) continue;
            // Arms are collected in Direction.Plane.HORIZONTAL order, which the index picks below
            // depend on.
            List<Direction> arms = new ArrayList<>();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if ((city.roadMask() & CityLook.roadBit(d)) != 0) arms.add(d);
            }
            int posHash = (int) HashCommon.mix(pos.asLong());
            // Only villages whose mixed position hash has both low bits clear keep their car, so
            // the choice stays stable across frames and clients.
            if (city.kind() == CityKind.VILLAGE && (posHash & 3) != 0) continue;

            for (int k = 0; k < cars; k++) {
                // Per-car hash; the car index is scaled by 7919 before hashing so two cars of one
                // city get unrelated values.
                int h = HashCommon.murmurHash3(posHash + k * 7919);
                // Period of 90 to 153 ticks; the car drives during the first 50 ticks and is not
                // drawn for the rest.
                int period = 90 + (h & 63);
                double phase = mod(time + (h >>> 8), period);
                if (phase >= 50) continue; // parked for the rest of the period
                // Counts whole periods on the same shifted clock as phase, so it steps exactly
                // when phase wraps to zero and a fresh route is picked each cycle.
                int cycle = (int) Math.floor((time + (h >>> 8)) / period);
                int pick = HashCommon.murmurHash3(cycle * 31 + h);
                // Entry and exit arms come from different bits of the same per-cycle hash.
                Direction in = arms.get(Math.floorMod(pick, arms.size()));
                Direction out = arms.size() > 1
                        ? arms.get(Math.floorMod(pick >>> 8, arms.size())) : in;
                // With several arms a matching exit moves to the next arm in list order, so the
                // car never turns back the way it came.
                if (out == in && arms.size() > 1) {
                    out = arms.get((arms.indexOf(in) + 1) % arms.size());
                }
                // The first half of the 50 ticks runs from the entry arm's end to the tile center
                // (8, 8), the second half from the center to the exit arm's end, with lt
                // restarting at 0 in each half. Phase 30 gives t = 0.6, the second half, and lt =
                // 0.2: a fifth of the way from center to exit.
                double t = phase / 50.0;
                double[] a = t < 0.5 ? armEnd(in) : new double[]{8, 8};
                double[] b = t < 0.5 ? new double[]{8, 8}
                        : (out == in ? new double[]{8, 8} : armEnd(out));
                double lt = t < 0.5 ? t * 2 : (t - 0.5) * 2;
                // With a single arm the exit equals the entry and the second half has zero length,
                // so the car is not drawn until the next cycle.
                if (a[0] == b[0] && a[1] == b[1]) continue;
                double dx = b[0] - a[0];
                double dz = b[1] - a[1];
                double len = Math.hypot(dx, dz);
                // Unit heading; len is 8 here, since one end is the center and the other an arm
                // end.
                dx /= len;
                dz /= len;
                // (-dz, dx) is the heading turned to the right. Driving north from the center (dx
                // 0, dz -1) gives x = 8.45, east of the centerline.
                double x = a[0] + (b[0] - a[0]) * lt - dz * 0.45; // right lane
                double z = a[1] + (b[1] - a[1]) * lt + dx * 0.45;
                // Local coordinates are in sixteenths of a block and are divided back into blocks;
                // a negative era falls back to era 2.
                p.car(pos.getX() + x / 16.0, pos.getY() + 0.06375,
                        pos.getZ() + z / 16.0, yaw(dx, dz), 0,
                        CAR_COLORS[Math.floorMod(h >>> 16, CAR_COLORS.length)],
                        city.era() < 0 ? 2 : city.era());
            }
        }
    }

    /**
     * Midpoint of the tile edge on the arm's side, in sixteenths; any direction other than north,
     * south or west maps to the east edge.
     */
    private static double[] armEnd(final Direction d) {
        return switch (d) {
            case NORTH -> new double[]{8, 0};
            case SOUTH -> new double[]{8, 16};
            case WEST -> new double[]{0, 8};
            default -> new double[]{16, 8};
        };
    }

    /** Cars, trucks and trains on each synced route near the camera. */
    private static void routeTraffic(final Painter p, final ClientLevel level, final Vec3 cam,
                                     final double time) {
        // Routes are drawn when their center lies within radius plus ROUTE_RANGE horizontally; the
        // road and rail polylines are rebuilt from the path on each frame.
        for (ClientInfra.RoutePath route : ClientInfra.routes()) {
            double reach = route.radius() + ROUTE_RANGE;
            if (sq(route.centerX() - cam.x) + sq(route.centerZ() - cam.z) > reach * reach) continue;
            InfraPayload.RouteInfo info = route.info();
            Polyline road = Polyline.ofRoute(level, info.path(), false);
            // A path of one block yields zero length and is skipped here.
            if (road.length() < 1) continue;
            int traffic = info.traffic();
            int vehicles = traffic + info.trucks();
            if (vehicles == 0 && !info.rail()) continue;
            double speed = 0.12; // blocks/tick ~ 2.4 blocks/sec
            // Each vehicle loops over the road length plus 6 blocks; the extra 6 are spent off the
            // road, leaving a gap before it reappears.
            double cycle = road.length() + 6;
            for (int k = 0; k < vehicles; k++) {
                // Vehicles are spaced cycle / vehicles apart, and the route id shifts the whole
                // route's phase. Length 30 with 3 vehicles gives cycle 36 and spacing 12, so at
                // one instant s might be 5, 17 and 29.
                double s = mod(time * speed + k * cycle / Math.max(1, vehicles) + info.id() * 13,
                        cycle);
                // Off-road part of the loop; nothing is drawn.
                if (s > road.length()) continue;
                // Even indices run from the path's first point, odd ones from its last; the
                // direction is negated for them so the model faces its travel.
                boolean forward = k % 2 == 0;
                double at = forward ? s : road.length() - s;
                Polyline.Sample sample = road.sample(at);
                double dx = forward ? sample.dx() : -sample.dx();
                double dz = forward ? sample.dz() : -sample.dz();
                double dy = forward ? sample.dy() : -sample.dy();
                // The color depends only on route id and index, so it stays with the vehicle
                // across frames.
                int color = CAR_COLORS[Math.floorMod(HashCommon.murmurHash3(info.id() * 97 + k),
                        CAR_COLORS.length)];
                // right-hand lane
                if (k >= traffic) {
                    // Indices from traffic upward are trucks, lower ones are cars. The side offset
                    // follows the travel direction, so the two flows sit on opposite sides of the
                    // road.
                    p.truck(sample.x() - dz * 0.028, sample.y(), sample.z() + dx * 0.028,
                            yaw(dx, dz), pitch(dx, dy, dz), color, info.era());
                } else {
                    p.car(sample.x() - dz * 0.028, sample.y(), sample.z() + dx * 0.028,
                            yaw(dx, dz), pitch(dx, dy, dz), color, info.era());
                }
            }
            if (info.rail()) {
                // The rail line is offset sideways and lifted to rail-bed height, apart from the
                // road line.
                Polyline rail = Polyline.ofRoute(level, info.path(), true);
                double trainSpeed = 0.20;
                // The 30 extra blocks per loop leave a long gap between passes of the route's
                // single train.
                double trainCycle = rail.length() + 30;
                // Locomotive position along the rail; the route id staggers trains on different
                // routes.
                double head = mod(time * trainSpeed + info.id() * 37, trainCycle);
                for (int c = 0; c < 4; c++) {
                    // Each following car trails 0.30 blocks behind the one ahead; cars before the
                    // start or past the end are not drawn, so the train enters and leaves one car
                    // at a time.
                    double s = head - c * 0.30;
                    if (s < 0 || s > rail.length()) continue;
                    Polyline.Sample sample = rail.sample(s);
                    // A car whose sample falls inside a non-station city block is not drawn.
                    if (!railVisibleAt(level, sample)) continue;
                    // The locomotive takes the route color; the other cars alternate by index.
                    int color = c == 0 ? info.color()
                            : (c % 2 == 0 ? 0x8A9AAA : 0x6A7A8A);
                    p.trainCar(sample.x(), sample.y(), sample.z(),
                            yaw(sample.dx(), sample.dz()),
                            pitch(sample.dx(), sample.dy(), sample.dz()), color, c == 0,
                            info.era());
                }
            }
        }
    }

    /** Train cars are hidden inside city blocks, except in stations. */
    private static boolean railVisibleAt(final ClientLevel level, final Polyline.Sample sample) {
        // Block holding the sample point; any block that is not a city block shows the car.
        BlockPos pos = BlockPos.containing(sample.x(), sample.y(), sample.z());
        if (level.getBlockEntity(pos) instanceof CityBlockEntity city) {
            return city.kind() == CityKind.STATION;
        }
        return true;
    }

    /** Aircraft along their flight paths, within the air range. */
    private static void flights(final Painter p, final Vec3 cam, final double time) {
        for (ClientInfra.Flight flight : ClientInfra.flights()) {
            // Each flight loops with its own period and offset; the path covers only the first
            // duration ticks of that loop.
            double t = mod(time + flight.offset(), flight.period());
            if (t > flight.path().duration()) continue; // dwell at the gate
            SmoothPath.Pose pose = flight.path().at(t);
            // Aircraft culling includes height, unlike the route and voyage checks.
            if (sq(pose.x() - cam.x) + sq(pose.y() - cam.y) + sq(pose.z() - cam.z)
                    > AIR_RANGE * AIR_RANGE) continue;
            // bank into turns
            float roll = (float) Math.max(-0.6, Math.min(0.6, pose.turn() * 1.8));
            // Roll is the turn value times 1.8, clamped to ±0.6 radians: turn 0.2 banks 0.36, turn
            // 0.5 saturates at 0.6.
            p.plane(pose.x(), pose.y(), pose.z(), yaw(pose.dx(), pose.dz()),
                    pitch(pose.dx(), pose.dy(), pose.dz()), roll, flight.color(), time,
                    flight.era());
        }
    }

    /** Moored ships at ports, then ships sailing their voyages. */
    private static void ships(final Painter p, final ClientLevel level, final Vec3 cam,
                              final double time) {
        // Every port city within SHIP_RANGE gets one moored ship beside it, provided there is
        // water below the neighboring block.
        for (BlockPos pos : LoadedCities.all()) {
            if (pos.distToCenterSqr(cam) > SHIP_RANGE * SHIP_RANGE) continue;
            if (!(level.getBlockEntity(pos) instanceof CityBlockEntity city)) continue;
            if (city.kind() != CityKind.PORT) continue;
            // The port's layout selects the shore side.
            Direction dir = SHORE[city.layout() % 4];
            BlockPos side = pos.relative(dir);
            // A side whose lower block holds no water gets no ship.
            if (!level.getFluidState(side.below()).is(FluidTags.WATER)) continue;
            // The position hash fixes each port's hull color and bob phase.
            int h = (int) HashCommon.mix(pos.asLong());
            double waterY = side.getY() - 0.1;
            // Bobs up to 0.01 blocks; the hash offsets the phase so ports don't move in step.
            double bob = Math.sin(time * 0.08 + h) * 0.01;
            // (-stepZ, stepX) is perpendicular to the shore direction, so the hull lies parallel
            // to the port's edge.
            float dockYaw = yaw(-dir.getStepZ(), dir.getStepX()); // along the dock
            // Centered on the neighboring block and pulled a quarter block back toward the port;
            // the hull color comes from the hash's low bit, and a negative era falls back to 2.
            p.ship(side.getX() + 0.5 - dir.getStepX() * 0.25, waterY + bob,
                    side.getZ() + 0.5 - dir.getStepZ() * 0.25, dockYaw,
                    (h & 1) == 0 ? 0x8A2A2A : 0x2A3A6A, city.era() < 0 ? 2 : city.era(), time);
        }
        // Sailing ships come after the moored ones and use the same painter.
        voyages(p, cam, time);
    }

    private static void voyages(final Painter p, final Vec3 cam, final double time) {
        double dock = 120.0; // ticks docked at each end of the voyage
        for (ClientInfra.Voyage voyage : ClientInfra.voyages()) {
            double d = voyage.path().duration();
            // One loop is outbound leg, dock, return leg, dock. With duration 400 the cycle is
            // 1040: t = 300 is outbound at 300, t = 450 is docked, and t = 700 is returning with
            // along 180, sampled at 220 with the heading reversed.
            double cycle = 2 * (d + dock);
            for (int k = 0; k < voyage.ships(); k++) {
                // The ships of one voyage are spaced evenly around the loop.
                double t = mod(time + voyage.offset() + k * cycle / voyage.ships(), cycle);
                // The second half of the loop is the return trip.
                boolean back = t >= d + dock;
                double along = back ? t - (d + dock) : t;
                if (along > d) continue; // docked
                // The return leg walks the path backward from its end.
                SmoothPath.Pose pose = voyage.path().at(back ? d - along : along);
                // Horizontal cull at a fixed 192 blocks, independent of SHIP_RANGE.
                if (sq(pose.x() - cam.x) + sq(pose.z() - cam.z) > 192 * 192) continue;
                // Heading is reversed on the return so the bow points the way the ship moves.
                double dx = back ? -pose.dx() : pose.dx();
                double dz = back ? -pose.dz() : pose.dz();
                // The ship index enters the bob phase so ships on one voyage move apart.
                double bob = Math.sin(time * 0.1 + k + voyage.offset()) * 0.012;
                p.ship(pose.x(), pose.y() + bob, pose.z(), yaw(dx, dz), voyage.color(),
                        voyage.era(), time);
            }
        }
    }

    /** Yaw of a horizontal direction, matching the painter's +X convention. */
    private static float yaw(final double dx, final double dz) {
        // A rotation by θ about +Y sends +X to (cos θ, 0, −sin θ), so facing (dx, dz) needs
        // atan2(-dz, dx); heading south (0, 1) gives −π/2.
        return (float) Math.atan2(-dz, dx);
    }

    /** Pitch (nose up positive) of a direction that may also climb/descend. */
    private static float pitch(final double dx, final double dy, final double dz) {
        // Rise over horizontal run: a unit climb over a unit run gives π/4. It is applied about
        // local Z after yaw, so it tips the +X nose.
        return (float) Math.atan2(dy, Math.hypot(dx, dz));
    }

    /**
     * Floored modulo for doubles: Java % keeps the dividend's sign, so −3 mod 10 gives −3, then 7.
     * Phases stay in [0, m) even with negative offsets.
     */
    private static double mod(final double value, final double m) {
        double r = value % m;
        return r < 0 ? r + m : r;
    }

    private static double sq(final double v) { return v * v; }

    /** A piecewise-linear path on block coordinates, sampleable at arclength. */
    record Polyline(double[] xs, double[] ys, double[] zs, double[] cumulative) {
        /**
         * Total arc length; cumulative starts at 0, so its last entry is the sum of all segment
         * lengths.
         */
        double length() { return cumulative[cumulative.length - 1]; }

        /**
         * Interpolated position plus the unit direction of the segment it lies on.
         */
        record Sample(double x, double y, double z, double dx, double dy, double dz) {}

        /**
         * Copies points into parallel arrays and accumulates 3D segment lengths; points (0,0,0),
         * (3,0,4), (3,0,6) give cumulative 0, 5, 7.
         */
        static Polyline of(final List<double[]> points) {
            int n = points.size();
            double[] xs = new double[n];
            double[] ys = new double[n];
            double[] zs = new double[n];
            double[] cum = new double[n];
            for (int i = 0; i < n; i++) {
                xs[i] = points.get(i)[0];
                ys[i] = points.get(i)[1];
                zs[i] = points.get(i)[2];
                if (i > 0) {
                    // cum[0] stays 0 from array initialization.
                    cum[i] = cum[i - 1] + Math.sqrt(sq(xs[i] - xs[i - 1])
                            + sq(ys[i] - ys[i - 1]) + sq(zs[i] - zs[i - 1]));
                }
            }
            return new Polyline(xs, ys, zs, cum);
        }

        /** Lifts the route to a per-block road-surface or rail-bed height,
         * adding ramp end points where the path climbs to a higher block.
         * Rail runs offset sideways by 3/16 of a block. */
        static Polyline ofRoute(final ClientLevel level, final long[] path, final boolean rail) {
            List<double[]> points = new ArrayList<>(path.length + 4);
            // Rail sits 3/16 of a block to the side; roads run on the block centerline.
            double lane = rail ? 3.0 / 16.0 : 0;
            for (int i = 0; i < path.length; i++) {
                BlockPos pos = BlockPos.of(path[i]);
                boolean city = level.getBlockEntity(pos) instanceof CityBlockEntity;
                // Heights in sixteenths above the block base: city roads 1.02, city rail 1.30,
                // other blocks 0.52 and 0.70.
                double surface = pos.getY() + (city ? (rail ? 1.30 : 1.02) : (rail ? 0.70 : 0.52)) / 16.0;
                double cx = pos.getX() + 0.5;
                double cz = pos.getZ() + 0.5;
                // Only a higher neighbor triggers a ramp, so the lower block of each step carries
                // the climb.
                boolean upNext = i + 1 < path.length
                        && BlockPos.of(path[i + 1]).getY() > pos.getY();
                boolean upPrev = i > 0
                        && BlockPos.of(path[i - 1]).getY() > pos.getY();
                // When both neighbors are higher, the next block decides the ramp.
                if (upNext || upPrev) {
                    BlockPos up = BlockPos.of(path[upNext ? i + 1 : i - 1]);
                    // Sign of the step toward the higher block on each axis.
                    int dx = Integer.signum(up.getX() - pos.getX());
                    int dz = Integer.signum(up.getZ() - pos.getZ());
                    // The lane offset goes on the axis across the ramp only.
                    double sideX = dx == 0 ? lane : 0;
                    double sideZ = dz == 0 ? lane : 0;
                    // Bottom at the edge away from the higher block and top at the shared edge one
                    // block up, so the ramp climbs across this whole block and meets the next
                    // block's surface.
                    double[] bottom = {cx - dx * 0.5 + sideX, surface, cz - dz * 0.5 + sideZ};
                    double[] top = {cx + dx * 0.5 + sideX, surface + 1, cz + dz * 0.5 + sideZ};
                    // Points keep path order: ascending when the next block is higher, descending
                    // when the previous one is.
                    if (upNext) {
                        points.add(bottom);
                        points.add(top);
                    } else {
                        points.add(top);
                        points.add(bottom);
                    }
                } else {
                    // A flat block gets one point at its center, with the lane offset added on
                    // both axes.
                    points.add(new double[]{cx + lane, surface, cz + lane});
                }
            }
            return of(points);
        }

        /**
         * Linear scan for the first segment whose end reaches s, stopping at the last segment.
         * With cumulative 0, 5, 7 and s = 6: i = 2, segment 2, t = 0.5.
         */
        Sample sample(final double s) {
            int n = cumulative.length;
            int i = 1;
            while (i < n - 1 && cumulative[i] < s) i++;
            double segment = cumulative[i] - cumulative[i - 1];
            // A zero-length segment samples at its start.
            double t = segment <= 0 ? 0 : (s - cumulative[i - 1]) / segment;
            // Clamping pins an s below 0 or past the length to the path's ends.
            t = Math.max(0, Math.min(1, t));
            double dx = xs[i] - xs[i - 1];
            double dy = ys[i] - ys[i - 1];
            double dz = zs[i] - zs[i - 1];
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len > 0) {
                dx /= len;
                dy /= len;
                dz /= len;
            } else {
                // A zero-length segment falls back to a +X heading so yaw and pitch stay defined.
                dx = 1;
            }
            return new Sample(xs[i - 1] + (xs[i] - xs[i - 1]) * t,
                    ys[i - 1] + (ys[i] - ys[i - 1]) * t,
                    zs[i - 1] + (zs[i] - zs[i - 1]) * t,
                    dx, dy, dz);
        }
    }

    /** Box geometry writer shared by every vehicle kind. */
    static final class Painter {
        /**
         * Shared with the event handler; pushed and popped around each vehicle.
         */
        private final PoseStack pose;
        private final VertexConsumer consumer;
        private final ClientLevel level;
        private final boolean night;
        /**
         * Set by begin from the vehicle's world position and used by every non-emissive box until
         * the next begin.
         */
        private int light;

        Painter(final PoseStack pose, final VertexConsumer consumer, final ClientLevel level,
                final boolean night) {
            this.pose = pose;
            this.consumer = consumer;
            this.level = level;
            this.night = night;
        }

        /** Local frame: +X forward, +Y up, origin at the given position. */
        private void begin(final double x, final double y, final double z, final float yaw,
                           final float pitch) {
            // Every begin must be matched by end, or the camera translation pushed in the event
            // handler would no longer be on top when it is popped.
            pose.pushPose();
            pose.translate(x, y, z);
            // Yaw first, then pitch about the already rotated Z axis, so pitch tilts the vehicle's
            // own nose.
            pose.mulPose(Axis.YP.rotation(yaw));
            pose.mulPose(Axis.ZP.rotation(pitch));
            light = Light.at(level, x, y + 0.05, z);
        }

        private void end() {
            pose.popPose();
        }

        /** A car; rgb {@code color} is the body. */
        void car(final double x, final double y, final double z, final float yaw,
                 final float pitch, final int color, final int era) {
            // Era 3 rides 0.02 higher. Era 0 ignores color; any era other than 0, 1 and 3 uses the
            // default model.
            begin(x, y + (era == 3 ? 0.02 : 0), z, yaw, pitch);
            switch (era) {
                case 0 -> { // early motorcar
                    box(0.035f, 0.075f, 0.008f, 0.032f, -0.008f, 0.008f, 0x5A3A22, false); // hood
                    box(0.060f, 0.080f, 0.026f, 0.040f, -0.006f, 0.006f, 0x4A2E1A, false); // cabin
                    box(-0.045f, 0.030f, 0.008f, 0.026f, -0.022f, 0.022f, 0x8B6A43, false); // tonneau
                    box(-0.030f, -0.010f, 0.000f, 0.012f, -0.024f, 0.024f, 0x3A2A1A, false); // boot
                }
                case 1 -> { // boxy: dark body, tinted glass
                    box(-0.040f, 0.040f, 0.004f, 0.022f, -0.020f, 0.020f, darken(color, 0.6f), false);
                    box(-0.030f, 0.008f, 0.022f, 0.044f, -0.018f, 0.018f, 0x2A2A2A, false); // glass
                    if (night) box(0.040f, 0.043f, 0.010f, 0.016f, -0.014f, 0.014f, 0xFFE0A0, true);
                }
                case 3 -> { // modern: low, swept, glowing underlight
                    box(-0.045f, 0.045f, 0.004f, 0.020f, -0.022f, 0.022f, color, false);
                    box(-0.020f, 0.025f, 0.020f, 0.032f, -0.016f, 0.016f, 0x9AE8F8, false);
                    box(-0.035f, 0.035f, -0.002f, 0.002f, -0.018f, 0.018f, 0x40E8E0, true);
                }
                default -> { // boxy body, head- and tail-lights at night
                    box(-0.040f, 0.040f, 0.000f, 0.022f, -0.022f, 0.022f, color, false);
                    box(-0.022f, 0.018f, 0.022f, 0.036f, -0.019f, 0.019f, darken(color, 0.8f), false);
                    // Two front lamps at the +X end and a tail lamp at the −X end, emissive so
                    // they ignore the sampled light.
                    if (night) {
                        box(0.040f, 0.044f, 0.008f, 0.016f, -0.018f, -0.008f, 0xFFF4C0, true);
                        box(0.040f, 0.044f, 0.008f, 0.016f, 0.008f, 0.018f, 0xFFF4C0, true);
                        box(-0.044f, -0.040f, 0.008f, 0.016f, -0.018f, 0.018f, 0xD02020, true);
                    }
                }
            }
            end();
        }

        /** A lorry: long trailer + cab colored by {@code cabColor}. */
        void truck(final double x, final double y, final double z, final float yaw,
                   final float pitch, final int cabColor, final int era) {
            // Era 3 rides 0.02 higher as well; any era other than 0 and 3 gets the cab and box
            // trailer, whose color depends on whether the era is 1.
            begin(x, y + (era == 3 ? 0.02 : 0), z, yaw, pitch);
            if (era == 0) { // brass wagon with a tall canvas top
                box(0.050f, 0.090f, 0.008f, 0.032f, -0.008f, 0.008f, 0x5A3A22, false);
                box(-0.060f, 0.040f, 0.008f, 0.030f, -0.024f, 0.024f, 0x8B6A43, false);
                box(-0.055f, 0.035f, 0.030f, 0.055f, -0.022f, 0.022f, 0xE8E0C8, false); // canvas
            } else if (era == 3) { // flat-top, light trailer, glowing underlight
                box(0.030f, 0.065f, 0.004f, 0.036f, -0.022f, 0.022f, cabColor, false);
                box(-0.065f, 0.028f, 0.004f, 0.040f, -0.024f, 0.024f, 0xE8F0F4, false);
                box(-0.060f, 0.060f, -0.002f, 0.002f, -0.020f, 0.020f, 0x40E8E0, true);
            } else {
                box(0.030f, 0.065f, 0.000f, 0.040f, -0.024f, 0.024f, cabColor, false); // cab
                box(-0.065f, 0.028f, 0.000f, 0.045f, -0.026f, 0.026f,
                        era == 1 ? 0x8A7A5A : 0xC8C2B4, false); // box trailer
                if (night) {
                    box(0.065f, 0.069f, 0.010f, 0.020f, -0.020f, -0.010f, 0xFFF4C0, true);
                    box(0.065f, 0.069f, 0.010f, 0.020f, 0.010f, 0.020f, 0xFFF4C0, true);
                }
            }
            end();
        }

        /** One coupled car: {@code locomotive} shows the front engine. */
        void trainCar(final double x, final double y, final double z, final float yaw,
                      final float pitch, final int color, final boolean locomotive,
                      final int era) {
            // Eras 0 and 1 share the steam model; only the default branch uses color, so the
            // locomotive's route color shows only there.
            begin(x, y + (era == 3 ? 0.03 : 0), z, yaw, pitch);
            switch (era) {
                case 0, 1 -> { // steam engine and wooden cars
                    if (locomotive) {
                        box(-0.135f, 0.135f, 0.000f, 0.065f, -0.045f, 0.045f, 0x2A2A2E, false); // boiler
                        box(0.080f, 0.110f, 0.065f, 0.110f, -0.015f, 0.015f, 0x1A1A1A, false); // chimney
                        box(-0.135f, -0.060f, 0.065f, 0.095f, -0.045f, 0.045f, 0x3A3A40, false); // cab
                        box(0.120f, 0.140f, 0.000f, 0.020f, -0.050f, 0.050f, 0xA03020, false); // buffer beam
                    } else {
                        box(-0.130f, 0.130f, 0.000f, 0.070f, -0.048f, 0.048f, 0x7A4A2A, false); // car body
                        box(-0.120f, 0.120f, 0.070f, 0.080f, -0.050f, 0.050f, 0x4A3A2A, false); // roof
                        if (night) box(-0.110f, 0.110f, 0.040f, 0.055f, -0.049f, 0.049f, 0xE0A050, true);
                    }
                }
                case 3 -> { // white capsule with a glowing band
                    box(-0.140f, 0.140f, 0.000f, 0.060f, -0.045f, 0.045f, 0xF2F6F8, false);
                    box(-0.140f, 0.140f, 0.025f, 0.035f, -0.046f, 0.046f, 0x40E8E0, true);
                    if (locomotive) {
                        box(0.140f, 0.170f, 0.005f, 0.045f, -0.035f, 0.035f, 0xE0ECF0, false); // nose
                    }
                }
                default -> { // commuter carriage
                    box(-0.135f, 0.135f, 0.000f, 0.075f, -0.050f, 0.050f, color, false);
                    // The window band is emissive only at night.
                    box(-0.130f, 0.130f, 0.045f, 0.060f, -0.051f, 0.051f,
                            night ? 0xFFE6A0 : 0x2E3A46, night); // window band
                    if (locomotive && night) {
                        box(0.135f, 0.140f, 0.030f, 0.050f, -0.020f, 0.020f, 0xFFF8D0, true);
                    }
                }
            }
            end();
        }

        /** Aircraft: body along +X, wings along Z; {@code tailColor} marks
         * the operator. Wingtip lights at night and a periodic white strobe. */
        void plane(final double x, final double y, final double z, final float yaw,
                   final float pitch, final float roll, final int tailColor, final double time,
                   final int era) {
            // Roll is applied last, about the local forward axis, so banking tilts the wings after
            // heading and climb are set.
            begin(x, y, z, yaw, pitch);
            pose.mulPose(Axis.XP.rotation(roll));
            // Era 3 and above get the larger model; every lower era gets the other one.
            if (era >= 3) { // heavy jet: longer fuselage, wider wings
                box(-0.32f, 0.32f, -0.03f, 0.03f, -0.035f, 0.035f, 0xF4F8FA, false);   // fuselage
                box(0.32f, 0.38f, -0.015f, 0.015f, -0.020f, 0.020f, 0xE0E8EC, false);  // cone
                box(-0.12f, 0.06f, -0.01f, 0.006f, -0.36f, 0.36f, 0xE0E8EC, false);    // main wings
                box(-0.32f, -0.24f, 0.03f, 0.13f, -0.006f, 0.006f, tailColor, false);  // tail fin
                box(-0.36f, -0.32f, -0.02f, 0.02f, -0.025f, 0.025f, 0x40E8E0, true);   // engine glow
                box(-0.10f, 0.02f, -0.013f, -0.009f, -0.36f, 0.36f, 0x40E8E0, true);   // wing trim
            } else {
                box(-0.30f, 0.30f, -0.04f, 0.04f, -0.04f, 0.04f, 0xF2F2F2, false); // fuselage
                box(0.30f, 0.34f, -0.025f, 0.025f, -0.025f, 0.025f, 0xDADDE2, false); // nose cone
                box(-0.06f, 0.08f, -0.012f, 0.008f, -0.33f, 0.33f, 0xDADDE2, false); // wing bar
                box(-0.30f, -0.21f, 0.04f, 0.16f, -0.008f, 0.008f, tailColor, false); // tail fin
                box(-0.30f, -0.22f, -0.005f, 0.005f, -0.13f, 0.13f, 0xDADDE2, false); // tail bar
                box(-0.02f, 0.04f, -0.06f, -0.03f, -0.17f, -0.11f, 0x9AA0A8, false); // engines
                box(-0.02f, 0.04f, -0.06f, -0.03f, 0.11f, 0.17f, 0x9AA0A8, false);
            }
            if (night) {
                // Wingtip lights sit just outside the ±Z wing ends.
                box(-0.010f, 0.020f, -0.012f, 0.012f, -0.345f, -0.325f, 0xFF2020, true);
                box(-0.010f, 0.020f, -0.012f, 0.012f, 0.325f, 0.345f, 0x20FF40, true);
            }
            // Lit for 3 ticks out of every 30, in step across all aircraft since they share the
            // clock.
            if ((time % 30) < 3) { // strobe
                box(-0.020f, 0.020f, 0.040f, 0.065f, -0.015f, 0.015f, 0xFFFFFF, true);
            }
            end();
        }

        /** Ship: hull along +X; {@code hullColor} marks the operator.
         * Era 0 is a sailing ship, later eras are powered ships. */
        void ship(final double x, final double y, final double z, final float yaw,
                  final int hullColor, final int era, final double time) {
            // Ships never pitch.
            begin(x, y + (era == 3 ? 0.03 : 0), z, yaw, 0);
            switch (era) {
                case 0 -> { // sailing ship: wooden hull, two square sails
                    box(-0.18f, 0.18f, 0.000f, 0.040f, -0.050f, 0.050f, 0x7A5230, false);
                    box(-0.010f, 0.010f, 0.040f, 0.26f, -0.008f, 0.008f, 0x5A3A22, false); // mast
                    // The sails shift sideways by up to 0.004 as time passes.
                    float flap = (float) Math.sin(time * 0.1) * 0.004f;
                    box(-0.09f, 0.000f, 0.07f, 0.24f, -0.004f + flap, 0.004f + flap, 0xF0EADA, false);
                    box(0.02f, 0.09f, 0.09f, 0.20f, -0.004f + flap, 0.004f + flap, 0xF0EADA, false);
                }
                case 1 -> { // freighter: dark hull, bridge, funnel with a coloured band
                    box(-0.22f, 0.22f, 0.000f, 0.045f, -0.060f, 0.060f, 0x2A2A30, false);
                    box(-0.15f, 0.05f, 0.045f, 0.09f, -0.045f, 0.045f, 0xE8E0D0, false); // bridge
                    box(-0.04f, 0.000f, 0.09f, 0.17f, -0.020f, 0.020f, 0x1A1A1A, false);
                    box(-0.04f, 0.000f, 0.15f, 0.17f, -0.021f, 0.021f, hullColor, false);
                }
                case 3 -> { // ferry: white hull, glazed upper deck
                    box(-0.20f, 0.24f, 0.010f, 0.050f, -0.045f, 0.045f, 0xF2F6F8, false);
                    box(-0.10f, 0.08f, 0.050f, 0.080f, -0.035f, 0.035f, 0x9AE8F8, false);
                    box(-0.16f, 0.16f, -0.030f, 0.010f, -0.006f, 0.006f, 0x8A9AA8, false); // keel
                    box(-0.20f, 0.24f, 0.020f, 0.026f, -0.046f, 0.046f, 0x40E8E0, true);
                }
                default -> { // cargo ship: bridge aft, deck load
                    box(-0.22f, 0.22f, 0.000f, 0.045f, -0.060f, 0.060f, hullColor, false);
                    box(-0.2f, -0.07f, 0.045f, 0.10f, -0.045f, 0.045f, 0xF0F0F0, false); // bridge
                    box(-0.05f, 0.040f, 0.045f, 0.075f, -0.050f, 0.050f, 0xC85A2A, false); // deck load
                    box(0.050f, 0.17f, 0.045f, 0.070f, -0.050f, 0.050f, 0x2A6AA8, false);
                    if (night) box(-0.20f, -0.07f, 0.07f, 0.08f, -0.046f, 0.046f, 0xFFE6A0, true);
                }
            }
            end();
        }

        /**
         * Axis-aligned box spanning x0..x1, y0..y1, z0..z1 in the current local frame, drawn as
         * six faces with outward normals.
         */
        private void box(final float x0, final float x1, final float y0, final float y1,
                         final float z0, final float z1, final int color, final boolean emissive) {
            PoseStack.Pose last = pose.last();
            // Emissive boxes use a fixed packed light in place of the sampled value, so they look
            // the same in dark surroundings.
            int l = emissive ? 0xF000F0 : light;
            // Unpacks 0xRRGGBB; alpha is set to 255 for every vertex.
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            // top
            quad(last, l, r, g, b, 0, 1, 0,
                    x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
            // bottom
            quad(last, l, r, g, b, 0, -1, 0,
                    x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
            // sides
            quad(last, l, r, g, b, 0, 0, -1,
                    x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0);
            quad(last, l, r, g, b, 0, 0, 1,
                    x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1);
            quad(last, l, r, g, b, -1, 0, 0,
                    x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1);
            quad(last, l, r, g, b, 1, 0, 0,
                    x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0);
        }

        /**
         * Four vertices sharing one normal and color; UVs run (0,0), (0,1), (1,1), (1,0) in corner
         * order.
         */
        private void quad(final PoseStack.Pose last, final int light, final int r, final int g,
                          final int b, final float nx, final float ny, final float nz,
                          final float x0, final float y0, final float z0,
                          final float x1, final float y1, final float z1,
                          final float x2, final float y2, final float z2,
                          final float x3, final float y3, final float z3) {
            vertex(last, light, r, g, b, nx, ny, nz, x0, y0, z0, 0, 0);
            vertex(last, light, r, g, b, nx, ny, nz, x1, y1, z1, 0, 1);
            vertex(last, light, r, g, b, nx, ny, nz, x2, y2, z2, 1, 1);
            vertex(last, light, r, g, b, nx, ny, nz, x3, y3, z3, 1, 0);
        }

        private void vertex(final PoseStack.Pose last, final int light, final int r, final int g,
                            final int b, final float nx, final float ny, final float nz,
                            final float x, final float y, final float z, final float u, final float v) {
            // The pose's matrices transform position and normal into the camera-relative frame; no
            // overlay is applied.
            consumer.addVertex(last, x, y, z)
                    .setColor(r, g, b, 255)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(last, nx, ny, nz);
        }

        /**
         * Scales each channel and truncates, e.g. 200 by 0.6 gives 120; any bits above the RGB
         * bytes are dropped.
         */
        private static int darken(final int color, final float f) {
            int r = (int) (((color >> 16) & 0xFF) * f);
            int g = (int) (((color >> 8) & 0xFF) * f);
            int b = (int) ((color & 0xFF) * f);
            return (r << 16) | (g << 8) | b;
        }
    }
}
