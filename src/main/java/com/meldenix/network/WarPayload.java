/*
 * Builds and sends a server snapshot of active warfare for clients to draw: sieges, queued
 * one-shot effects, border fronts between warring nations, strategic zones, and global winter and
 * debris levels. snapshot reads CivSavedData and probes the level for ground height, nearby coast
 * and open sea. It also picks border fronts for each war and stores those picks back on the War,
 * so the next snapshot can keep the fronts steady. seaPoint results sit in a static cache that is
 * shared across calls, and write and read must handle the same fields in the same order.
 */
package com.meldenix.network;

import com.meldenix.MeldeNix;
import com.meldenix.civ.CivSavedData;
import com.meldenix.civ.Flag;
import com.meldenix.civ.Nation;
import com.meldenix.civ.Settlement;
import com.meldenix.civ.Strategic;
import com.meldenix.civ.Territory;
import com.meldenix.civ.War;
import com.meldenix.civ.Warfare;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.levelgen.Heightmap;

/** Active conflicts: siege flashpoints, war borders, effects, and winter/debris weather to draw. */
public record WarPayload(List<Battle> battles, List<Effect> effects, List<BorderFront> fronts, List<Zone> zones,
        float winter, int winterYears, float debris, int debrisYears) implements CustomPacketPayload {
    public static final Type<WarPayload> TYPE = new Type<>(MeldeNix.id("war"));
    /**
     * StreamCodec.of takes the encoder as (buffer, value) and the decoder as a function of the
     * buffer.
     */
    public static final StreamCodec<FriendlyByteBuf, WarPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> p.write(buf), WarPayload::read);
    /**
     * Maps a packed centre position to {sea point, game time when computed}. Misses (stored as 0)
     * are cached too, so failed searches are not repeated every snapshot.
     */
    private static final Long2ObjectOpenHashMap<long[]> SEA_CACHE = new Long2ObjectOpenHashMap<>();

    /** One siege in progress. */
    public record Battle(long target, long staging, int attackerColor, int defenderColor,
            int attackerEra, int defenderEra, float intensity, float progress, boolean coastal,
            int targetStage, boolean siege, float frontX, float frontY, float frontZ,
            int cells, int tacticA, int tacticD, long sea) {
    }

    /** A one-shot effect to replay on clients. */
    public record Effect(int kind, long pos, int colorA, int colorB, Flag flagA, Flag flagB,
            long pos2, int data) {
    }

    /** A border spot between two warring nations, facing along dirX/dirZ. */
    public record BorderFront(float x, float y, float z, float dirX, float dirZ,
            int colorA, int colorB, int eraA, int eraB) {
    }

    /** A strategic zone: current radius, left = 1 -> 0 as the zone ends, age in years. */
    public record Zone(long center, float radius, float left, int age) {
    }

    public static WarPayload snapshot(ServerLevel level, List<CivSavedData.Effect> pending) {
        CivSavedData data = CivSavedData.get(level);
        List<Battle> out = new ArrayList<>();
        // One Battle is produced per siege, across all wars.
        for (War war : data.wars()) for (War.Siege s : war.sieges) {
            Settlement target = data.byId(s.target);
            Nation a = data.nation(s.besieger);
            // Sieges whose target settlement or besieging nation can no longer be found are
            // dropped. A missing defender is still allowed and is sent as grey with era 0.
            if (target == null || a == null) continue;
            Nation d = data.nation(target.nationId);
            double[] fp = Warfare.frontPoint(data, s);
            // frontPoint yields {x, z}. Its height is read from the surface, falling back to the
            // target's centre Y when that column is unloaded.
            int fy = ground(level, fp[0], fp[1], target.centerPos().getY());
            // progress is clamped to be non-negative, and the siege flag turns true once s.front
            // reaches 1.0.
            out.add(new Battle(target.center, s.staging, a.color, d == null ? 0x808080 : d.color,
                    a.era.ordinal(), d == null ? 0 : d.era.ordinal(), (float) s.intensity,
                    (float) Math.max(0.0, s.progress), coastal(level, target.centerPos()), target.stage,
                    s.front >= 1.0, (float) fp[0], fy, (float) fp[1], target.cells.size(),
                    s.tacticA, s.tacticD, seaPoint(level, target.centerPos())));
        }
        List<Effect> fx = new ArrayList<>();
        for (CivSavedData.Effect e : pending) fx.add(new Effect(e.kind(), e.pos(), e.colorA(),
                e.colorB(), e.flagA(), e.flagB(), e.pos2(), e.data()));
        List<Zone> zones = new ArrayList<>();
        int year = data.year();
        for (Strategic.Zone z : data.zones()) {
            float r = (float) z.radiusAt(year);
            // The negated comparison also skips a NaN radius, not just zero or negative ones.
            if (!(r > 0)) continue;
            // Example: start 100, end 110, year 104 gives left = 6 / 10 = 0.6 and age 4. Math.max
            // keeps the divisor at least 1 when start equals end.
            float left = (float) (z.end - year) / Math.max(1, z.end - z.start);
            zones.add(new Zone(z.center, r, left, year - z.start));
        }
        // winterYears is 0 when no winter end is set and never negative. debrisYears is at least 1
        // for as long as kessler reports true.
        return new WarPayload(out, fx, borderFronts(level, data), zones,
                (float) Strategic.winter(data),
                data.winterEnd > 0 ? Math.max(0, data.winterEnd - year) : 0,
                (float) Strategic.debrisSky(data),
                Strategic.kessler(data) ? Math.max(1, data.debrisUntil - year) : 0);
    }

    /** Surface height at x/z, or fallback when the column isn't loaded. */
    private static int ground(ServerLevel level, double x, double z, int fallback) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Checking the column at y 0 keeps heightmap reads away from unloaded chunks.
        if (!level.isLoaded(new BlockPos(bx, 0, bz))) return fallback;
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
    }

    /**
     * Up to four border fronts per war, placed on tile edges between the two sides and kept
     * away from sieges. Previous picks are kept where a nearby candidate still exists.
     */
    private static List<BorderFront> borderFronts(ServerLevel level, CivSavedData data) {
        List<BorderFront> out = new ArrayList<>();
        Long2IntOpenHashMap owners = data.territory();
        // These are the four edge neighbours of a territory tile.
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (War war : data.wars()) {
            List<double[]> cand = new ArrayList<>();
            List<double[]> hot = new ArrayList<>();
            for (War.Siege s : war.sieges) hot.add(Warfare.frontPoint(data, s));
            final int FRONT_CAP = 4;
            for (var e : owners.long2IntEntrySet()) {
                int mine = e.getIntValue();
                // Only tiles whose owner sideOf reports as 0 are scanned, and they are paired with
                // neighbours reporting 1, so each contested edge is found once.
                if (war.sideOf(mine) != 0) continue;
                int tx = Territory.tileX(e.getLongKey()), tz = Territory.tileZ(e.getLongKey());
                for (int[] d : dirs) {
                    // An owner of 0 means the neighbouring tile has no owner and is skipped.
                    int other = owners.get(Territory.key(tx + d[0], tz + d[1]));
                    if (other == 0 || war.sideOf(other) != 1) continue;
                    // Tiles are 4 blocks wide, so this is the midpoint of the shared edge.
                    // Example: tile (2, 3) with direction (1, 0) gives x = 3 * 4 = 12 and z = 3.5
                    // * 4 = 14.
                    double x = (tx + 0.5 + d[0] * 0.5) * 4.0, z = (tz + 0.5 + d[1] * 0.5) * 4.0;
                    // With no sieges, near stays 0 for every candidate. Otherwise it becomes the
                    // distance to the closest siege front point.
                    double near = hot.isEmpty() ? 0.0 : Double.MAX_VALUE;
                    for (double[] h : hot) near = Math.min(near, Math.hypot(h[0] - x, h[1] - z));
                    // Edges within 12 blocks of a siege front are left out. The tiny x and z terms
                    // in the sort key break ties in a fixed order, so the same map always produces
                    // the same picks.
                    if (hot.isEmpty() || !(near < 12)) cand.add(new double[]{x, z, d[0], d[1],
                            mine, other, near + x * 1.0e-6 + z * 1.0e-9});
                }
            }
            // The sort is ascending, so edges closest to the sieges (yet at least 12 blocks away)
            // come first.
            cand.sort(Comparator.comparingDouble(c -> c[6]));
            List<double[]> front = new ArrayList<>();
            // Each previous pick is kept by taking the first sorted candidate within 4 blocks of
            // it that also passes the spacing check.
            for (double[] old : war.borderPicks) {
                for (double[] c : cand) {
                    if (Math.hypot(c[0] - old[0], c[1] - old[1]) <= 4 && farFrom(front, c)) {
                        front.add(c);
                        break;
                    }
                }
            }
            // Any remaining slots are filled from the sorted list. farFrom also refuses to add a
            // fifth pick.
            for (double[] c : cand) {
                if (front.size() >= FRONT_CAP) break;
                if (farFrom(front, c)) front.add(c);
            }
            // Only x and z are kept as picks for the next snapshot. A pick whose nations are
            // missing is still stored but is not sent.
            war.borderPicks.clear();
            for (double[] c : front) {
                war.borderPicks.add(new double[]{c[0], c[1]});
                Nation a = data.nation((int) c[4]), b = data.nation((int) c[5]);
                if (a != null && b != null) out.add(new BorderFront((float) c[0],
                        ground(level, c[0], c[1], 64), (float) c[1], (float) c[2], (float) c[3],
                        a.color, b.color, a.era.ordinal(), b.era.ordinal()));
            }
        }
        return out;
    }

    /** True while below four picks and at least 14 blocks away from every pick so far. */
    private static boolean farFrom(List<double[]> chosen, double[] c) {
        // 196 is 14 squared, so the distance check avoids a square root.
        if (chosen.size() >= 4) return false;
        for (double[] p : chosen) if ((p[0] - c[0]) * (p[0] - c[0])
                + (p[1] - c[1]) * (p[1] - c[1]) < 196) return false;
        return true;
    }

    /** Nearest open-water spot around c (0 if none), cached per centre for 1200 ticks. */
    public static long seaPoint(ServerLevel level, BlockPos c) {
        long now = level.getGameTime();
        long[] cached = SEA_CACHE.get(c.asLong());
        // Entries younger than 1200 game ticks are reused, including cached misses.
        if (cached != null && now - cached[1] < 1200L) return cached[0];
        BlockPos best = null;
        search:
        for (int ring = 6; ring <= 44; ring += 3) {
            for (int k = 0; k < 24; k++) {
                double a = k * Math.PI * 2.0 / 24.0;
                int x = c.getX() + (int) Math.round(Math.cos(a) * ring);
                int z = c.getZ() + (int) Math.round(Math.sin(a) * ring);
                if (!water(level, x, z)) continue;
                int wet = 0;
                // The offsets -6, -3, 0, 3, 6 in each axis give 25 samples. Requiring 20 wet
                // samples means at least 80% of a 13-block square must be water.
                for (int dx = -6; dx <= 6; dx += 3)
                    for (int dz = -6; dz <= 6; dz += 3)
                        if (water(level, x + dx, z + dz)) wet++;
                if (wet >= 20) {
                    // The stored Y is the top motion-blocking block, which is the water surface
                    // block.
                    best = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1, z);
                    break search;
                }
            }
        }
        long result = best == null ? 0L : best.asLong();
        SEA_CACHE.put(c.asLong(), new long[]{result, now});
        // The map is bounded by emptying it completely once it holds more than 256 entries, which
        // also drops the entry just added.
        if (SEA_CACHE.size() > 256) SEA_CACHE.clear();
        return result;
    }

    private static boolean water(ServerLevel level, int x, int z) {
        // Unloaded columns count as dry, so an unloaded area never yields a sea point.
        if (!level.isLoaded(new BlockPos(x, 0, z))) return false;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        // The block tested is the topmost one in the column, so only surface water counts.
        return level.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER);
    }

    private static boolean coastal(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The scan samples an 11 by 11 grid every 2 blocks across a 21-block square, one level
        // below the centre, and returns true on the first water found.
        for (int dx = -10; dx <= 10; dx += 2) {
            for (int dz = -10; dz <= 10; dz += 2) {
                m.set(center.getX() + dx, center.getY() - 1, center.getZ() + dz);
                if (level.isLoaded(m) && level.getFluidState(m).is(FluidTags.WATER)) return true;
            }
        }
        return false;
    }

    private void write(FriendlyByteBuf buf) {
        // Each list is written as a VarInt count followed by its elements. read consumes them in
        // exactly this order.
        buf.writeVarInt(battles.size());
        for (Battle b : battles) {
            buf.writeLong(b.target());
            buf.writeLong(b.staging());
            buf.writeInt(b.attackerColor());
            buf.writeInt(b.defenderColor());
            buf.writeVarInt(b.attackerEra());
            buf.writeVarInt(b.defenderEra());
            buf.writeFloat(b.intensity());
            buf.writeFloat(b.progress());
            buf.writeBoolean(b.coastal());
            buf.writeVarInt(b.targetStage());
            buf.writeBoolean(b.siege());
            buf.writeFloat(b.frontX());
            buf.writeFloat(b.frontY());
            buf.writeFloat(b.frontZ());
            buf.writeVarInt(b.cells());
            // tactics are shifted by one so -1 fits a VarInt
            buf.writeVarInt(b.tacticA() + 1);
            buf.writeVarInt(b.tacticD() + 1);
            buf.writeLong(b.sea());
        }
        buf.writeVarInt(effects.size());
        for (Effect e : effects) {
            buf.writeVarInt(e.kind());
            buf.writeLong(e.pos());
            buf.writeInt(e.colorA());
            buf.writeInt(e.colorB());
            // Each flag is preceded by a presence boolean, so a null flag costs one byte.
            writeFlag(buf, e.flagA());
            writeFlag(buf, e.flagB());
            buf.writeLong(e.pos2());
            buf.writeVarInt(e.data());
        }
        buf.writeVarInt(fronts.size());
        for (BorderFront f : fronts) {
            buf.writeFloat(f.x());
            buf.writeFloat(f.y());
            buf.writeFloat(f.z());
            buf.writeFloat(f.dirX());
            buf.writeFloat(f.dirZ());
            buf.writeInt(f.colorA());
            buf.writeInt(f.colorB());
            buf.writeVarInt(f.eraA());
            buf.writeVarInt(f.eraB());
        }
        buf.writeVarInt(zones.size());
        for (Zone z : zones) {
            buf.writeLong(z.center());
            buf.writeFloat(z.radius());
            buf.writeFloat(z.left());
            buf.writeVarInt(z.age());
        }
        // The four global weather values come last, after all the lists.
        buf.writeFloat(winter);
        buf.writeVarInt(winterYears);
        buf.writeFloat(debris);
        buf.writeVarInt(debrisYears);
    }

    private static void writeFlag(FriendlyByteBuf buf, Flag flag) {
        buf.writeBoolean(flag != null);
        if (flag != null) flag.write(buf);
    }

    private static Flag readFlag(FriendlyByteBuf buf) {
        // The boolean written by writeFlag decides whether a flag follows or null is returned.
        return buf.readBoolean() ? Flag.read(buf) : null;
    }

    private static WarPayload read(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<Battle> battles = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments from left to right, so these nested reads
            // consume the buffer in the same field order that write used.
            battles.add(new Battle(buf.readLong(), buf.readLong(), buf.readInt(), buf.readInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readVarInt(),
                    buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readVarInt(),
                    buf.readVarInt() - 1, buf.readVarInt() - 1, buf.readLong()));
        }
        int effectCount = buf.readVarInt();
        List<Effect> effects = new ArrayList<>(effectCount);
        for (int i = 0; i < effectCount; i++) {
            effects.add(new Effect(buf.readVarInt(), buf.readLong(), buf.readInt(), buf.readInt(), readFlag(buf),
                    readFlag(buf), buf.readLong(), buf.readVarInt()));
        }
        int frontCount = buf.readVarInt();
        List<BorderFront> fronts = new ArrayList<>(frontCount);
        for (int i = 0; i < frontCount; i++) {
            fronts.add(new BorderFront(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readInt(), buf.readInt(), buf.readVarInt(), buf.readVarInt()));
        }
        int zoneCount = buf.readVarInt();
        List<Zone> zones = new ArrayList<>(zoneCount);
        for (int i = 0; i < zoneCount; i++) {
            zones.add(new Zone(buf.readLong(), buf.readFloat(), buf.readFloat(), buf.readVarInt()));
        }
        // The trailing scalars are read in the same order they were written: winter, winterYears,
        // debris, debrisYears.
        return new WarPayload(battles, effects, fronts, zones, buf.readFloat(), buf.readVarInt(), buf.readFloat(),
                buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
