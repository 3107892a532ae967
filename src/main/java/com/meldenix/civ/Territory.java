package com.meldenix.civ;

import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Land as a competition. The world is cut into 4-block tiles; each tile goes to the
 * nation whose towns project the most power over it, and the current holder keeps it
 * unless a challenger is more than 15% stronger, so borders do not chatter. A close
 * second marks the tile as disputed. Tiles deep inside a town's reach, occupied tiles,
 * a town's own cells and tiles enclosed by one nation are then assigned on top of that.
 */
public final class Territory {
    private Territory() {}

    /** Tile edge length in blocks. */
    public static final int TILE = 4;

    /**
     * The current holder keeps a tile while its power times this factor still reaches
     * the strongest challenger's power.
     */
    private static final double KEEP_RATIO = 1.15;

    /** Opposing power at or above this fraction of the holder's power is a dispute. */
    private static final double DISPUTE_RATIO = 0.7;

    /** Packs tile X into the high half and tile Z (as unsigned) into the low half. */
    public static long key(int tileX, int tileZ) {
        // Masking Z stops a negative Z from sign-extending over the X half. For example, key(-1,
        // 2) is 0xFFFFFFFF_00000002, and tileX/tileZ give back -1 and 2.
        return ((long) tileX << 32) | (tileZ & 0xFFFFFFFFL);
    }

    public static long keyOf(BlockPos pos) {
        // floorDiv keeps negative blocks in the right tile: block -1 is tile -1 and block -5 is
        // tile -2, where plain division would give 0 and -1.
        return key(Math.floorDiv(pos.getX(), TILE), Math.floorDiv(pos.getZ(), TILE));
    }

    public static int tileX(long key) { return (int) (key >> 32); }
    public static int tileZ(long key) { return (int) key; }

    /**
     * How far a settlement projects power: grows with stage and size, and a capital
     * projects the most.
     */
    public static double radius(Settlement s) {
        // Example: a stage 2 capital with 16 cells reaches 6 + 6 + 6 + 6 = 24 blocks; a stage 0
        // town with no cells reaches 6.
        return 6 + 3 * s.stage + Math.sqrt(s.cells.size()) * 1.5 + (s.capital ? 6 : 0);
    }

    /** Relative projected power of one town. */
    private static double weight(Settlement s) {
        // A stage 2 capital weighs 3.0; a stage 0 town weighs 1.0.
        return 1.0 + 0.5 * s.stage + (s.capital ? 1 : 0);
    }

    /** Rebuilds tile ownership, disputes and frontier contacts from scratch. */
    public static void recompute(CivSavedData data) {
        // tile -> accumulated power per nation; tile -> nearest/strongest claimant
        Long2ObjectOpenHashMap<Int2DoubleOpenHashMap> strength = new Long2ObjectOpenHashMap<>();
        Long2ObjectOpenHashMap<double[]> strongest = new Long2ObjectOpenHashMap<>(); // [distance / radius, nation]
        Long2ObjectOpenHashMap<double[]> nearest = new Long2ObjectOpenHashMap<>();   // [distance, nation]

        for (Settlement s : data.settlements()) {
            BlockPos c = s.centerPos();
            double r = radius(s);
            double w = weight(s);
            int minX = Math.floorDiv((int) Math.floor(c.getX() - r), TILE);
            int maxX = Math.floorDiv((int) Math.ceil(c.getX() + r), TILE);
            int minZ = Math.floorDiv((int) Math.floor(c.getZ() - r), TILE);
            int maxZ = Math.floorDiv((int) Math.ceil(c.getZ() + r), TILE);
            for (int tx = minX; tx <= maxX; tx++)
                for (int tz = minZ; tz <= maxZ; tz++) {
                    // Distance runs from the tile's centre (tile start plus 2) to the centre of
                    // the town's block.
                    double dx = tx * TILE + TILE / 2.0 - (c.getX() + 0.5);
                    double dz = tz * TILE + TILE / 2.0 - (c.getZ() + 0.5);
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d > r) continue;
                    // Power falls linearly from w at the centre to 0 at the edge; halfway out, a
                    // town of weight 2 adds 1.0.
                    double v = w * (1.0 - d / r);
                    long k = key(tx, tz);
                    strength.computeIfAbsent(k, x -> new Int2DoubleOpenHashMap())
                            .addTo(s.nationId, v);
                    // Keeps the town with the smallest distance-to-radius ratio, so a large town
                    // can beat a nearer small one; on a tie the earlier settlement stays.
                    if (!strongest.containsKey(k) || d / r < strongest.get(k)[0])
                        strongest.put(k, new double[]{d / r, s.nationId});
                    if (d <= r * CORE && (!nearest.containsKey(k) || d < nearest.get(k)[0]))
                        nearest.put(k, new double[]{d, s.nationId});
                }
        }

        Long2IntOpenHashMap previous = data.territory();
        Long2IntOpenHashMap owners = new Long2IntOpenHashMap();
        LongOpenHashSet disputed = new LongOpenHashSet();
        Long2IntOpenHashMap disputes = new Long2IntOpenHashMap();

        for (var e : strength.long2ObjectEntrySet()) {
            long k = e.getLongKey();
            // 0 means no nation, since the fastutil maps return 0 for missing keys; nation ids are
            // taken to be non-zero.
            int best = 0, second = 0;
            double bestV = 0, secondV = 0;
            for (var be : e.getValue().int2DoubleEntrySet()) {
                if (be.getDoubleValue() > bestV) {
                    second = best; secondV = bestV;
                    best = be.getIntKey(); bestV = be.getDoubleValue();
                } else if (be.getDoubleValue() > secondV) {
                    second = be.getIntKey(); secondV = be.getDoubleValue();
                }
            }
            // Hysteresis: hold what you have unless the challenge clears the margin.
            int incumbent = previous.get(k);
            // An incumbent with power 1.0 holds against a challenger of 1.15 but loses to 1.2. A
            // nation that no longer exists, or one with no power here (read as 0), never holds.
            if (incumbent != 0 && incumbent != best && data.nation(incumbent) != null
                    && e.getValue().get(incumbent) * KEEP_RATIO >= bestV) {
                // The displaced leader becomes the second, so the dispute check still sees it.
                second = best; secondV = bestV;
                best = incumbent; bestV = e.getValue().get(incumbent);
            }
            owners.put(k, best);
            // A best of 1.0 against a second of 0.7 is disputed; against 0.69 it is not.
            if (second != 0 && secondV >= bestV * DISPUTE_RATIO) {
                disputed.add(k);
                disputes.addTo(Relation.key(best, second), 1);
            }
        }
        // A tile within ZONE of the relatively closest town's radius goes to that town's nation.
        for (var e : strongest.long2ObjectEntrySet()) {
            double[] v = e.getValue();
            int na = (int) v[1];
            if (v[0] > ZONE) continue;
            if (owners.get(e.getLongKey()) != na && data.nation(na) != null) {
                owners.put(e.getLongKey(), na);
                disputed.remove(e.getLongKey());
            }
        }
        // A tile within half a town's radius goes to the nation of the nearest such town.
        for (var e : nearest.long2ObjectEntrySet()) {
            int na = (int) e.getValue()[1];
            if (owners.get(e.getLongKey()) != na && data.nation(na) != null) {
                owners.put(e.getLongKey(), na);
                disputed.remove(e.getLongKey());
            }
        }
        // Occupiers take tiles that are unowned or held by an enemy.
        for (var e : Warfare.occupation(data).long2IntEntrySet()) {
            int owner = owners.get(e.getLongKey());
            if (owner == e.getIntValue()) continue;
            if (owner == 0 || Warfare.enemies(data, owner, e.getIntValue())) {
                owners.put(e.getLongKey(), e.getIntValue());
                disputed.remove(e.getLongKey());
            }
        }
        // A town's own land is its own, always — whatever the tug-of-war says.
        List<Settlement> byWeight = new ArrayList<>(data.settlements());
        // List.sort is stable, so towns of equal weight keep their settlements() order and the
        // later one wins a shared tile.
        byWeight.sort(Comparator.comparingDouble(Territory::weight)); // stronger paints last
        for (Settlement s : byWeight) {
            BlockPos c = s.centerPos();
            for (long cell : s.cells) {
                long tk = keyOf(BlockPos.of(cell));
                owners.put(tk, s.nationId);
                disputed.remove(tk);
            }
            // The centre tile is claimed even for a town with no cells.
            long core = keyOf(c);
            owners.put(core, s.nationId);
            disputed.remove(core);
        }
        // Two passes fill unowned tiles that have at least three neighbours of one nation;
        // the second pass can use the tiles filled by the first.
        for (int pass = 0; pass < 2; pass++) {
            // Fills are gathered apart and merged after the scan, so owners is not changed while
            // its keys are iterated. Within one pass a fill sees only tiles owned before that
            // pass.
            Long2IntOpenHashMap fill = new Long2IntOpenHashMap();
            for (long k : owners.keySet()) {
                int tx = tileX(k), tz = tileZ(k);
                for (long n4 : new long[]{key(tx + 1, tz), key(tx - 1, tz),
                        key(tx, tz + 1), key(tx, tz - 1)}) {
                    // Only tiles missing from owners are filled, so this never overrides an
                    // assignment.
                    if (owners.containsKey(n4) || fill.containsKey(n4)) continue;
                    int enclosed = enclosedBy(owners, n4);
                    if (enclosed != 0) fill.put(n4, enclosed);
                }
            }
            owners.putAll(fill);
        }
        // Neighbouring tiles of different nations mark a frontier between them.
        LongOpenHashSet contacts = new LongOpenHashSet();
        for (var e : owners.long2IntEntrySet()) {
            int tx = tileX(e.getLongKey()), tz = tileZ(e.getLongKey());
            // Only the +X and +Z neighbours are checked, so each adjacent pair of tiles is looked
            // at once.
            for (long n2 : new long[]{key(tx + 1, tz), key(tx, tz + 1)}) {
                int o = owners.get(n2);
                if (o != 0 && o != e.getIntValue()) contacts.add(Relation.key(e.getIntValue(), o));
            }
        }

        data.setTerritory(owners, disputed, disputes, contacts);
    }

    private static int enclosedBy(Long2IntOpenHashMap owners, long k) {
        int tx = tileX(k), tz = tileZ(k);
        int[] n = {
                owners.get(key(tx + 1, tz)), owners.get(key(tx - 1, tz)),
                owners.get(key(tx, tz + 1)), owners.get(key(tx, tz - 1))
        };
        // Among four neighbours only one owner can count three or more, so the scan order does not
        // change the result.
        for (int owner : n) {
            if (owner == 0) continue;
            int count = 0;
            for (int o : n) if (o == owner) count++;
            if (count >= 3) return owner;
        }
        return 0;
    }

    // Fractions of a town's radius: within ZONE the relatively closest town's nation
    // takes the tile; CORE is the nearest-town fraction.
    private static final double ZONE = 0.75;
    private static final double CORE = 0.5;
}
