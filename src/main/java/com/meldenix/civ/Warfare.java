package com.meldenix.civ;

import com.meldenix.block.CityBlockEntity;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Warfare between nations.
 *
 * Each front between two warring nations becomes a siege of one enemy
 * settlement. War strength is manpower scaled by military equipment, era
 * and morale.
 */
public final class Warfare {
    private Warfare() {
    }

    /**
     * One entry per era, indexed by ordinal, so every era needs an entry here. ERA_LETHALITY
     * follows the same rule.
     */
    private static final double[] ERA_POWER = {1.0, 2.0, 3.5, 6.0};

    /** Military strength of a nation right now. */
    public static double strength(CivSavedData data, Nation n) {
        double pop = 0;
        for (Settlement s : data.settlementsOf(n.id)) pop += s.population;
        // Example: population 10000 with military share 0.1 gives 100 men. With equipment 0.5
        // (0.7), stability 60 (0.8) and era ordinal 1 (2.0), that is 100 * 2 * 0.7 * 0.8 + 1 =
        // 113.
        double manpower = pop * (0.004 + n.eco.militaryShare * 0.06);
        double equip = 0.4 + 0.6 * n.eco.militaryEquip;
        double morale = 0.5 + 0.5 * (n.eco.stability / 100.0);
        // The +1 keeps a nation without settlements at strength 1 instead of 0.
        return manpower * ERA_POWER[n.era.ordinal()] * equip * morale + 1.0;
    }

    /** Credits deaths to the first war in which the two nations are enemies. */
    public static void addCasualties(CivSavedData data, int attacker, int victim, double dead) {
        if (dead <= 0) return;
        for (War w : data.wars()) {
            if (w.enemies(attacker, victim)) {
                // Deaths count against the victim's side of the war.
                if (w.sideOf(victim) == 0) w.casualtiesA += dead;
                else w.casualtiesB += dead;
                data.markWarDirty();
                return;
            }
        }
    }

    public static boolean atWar(CivSavedData data, int nation) {
        for (War w : data.wars()) if (w.involves(nation)) return true;
        return false;
    }

    public static boolean enemies(CivSavedData data, int a, int b) {
        for (War w : data.wars()) if (w.enemies(a, b)) return true;
        return false;
    }

    public static boolean besieged(CivSavedData data, int settlementId) {
        for (War w : data.wars()) {
            for (War.Siege s : w.sieges) if (s.target == settlementId) return true;
        }
        return false;
    }

    /** Deepest enemy push toward a settlement, 0..1 (1 = on the fortline). */
    public static double frontPressure(CivSavedData data, int settlementId) {
        double max = 0;
        for (War w : data.wars()) {
            for (War.Siege s : w.sieges) {
                if (s.target != settlementId) continue;
                // Short of the walls, pressure is half the front, so front 0.6 gives 0.3. It jumps
                // to 1 once the walls are reached, and a negative front counts as 0.
                double p = s.front >= 1 ? 1.0 : Math.max(0, s.front) * 0.5;
                max = Math.max(max, p);
            }
        }
        return max;
    }

    /** Counts a nation's cities whose siege front has reached the walls. */
    public static int citiesUnderSiege(CivSavedData data, int nation) {
        int n = 0;
        for (War w : data.wars()) {
            for (War.Siege s : w.sieges) {
                Settlement t = data.byId(s.target);
                if (t != null && t.nationId == nation && s.front >= 1) n++;
            }
        }
        return n;
    }

    /** How many simultaneous sieges a nation can run in one war. Stronger
     *  nations and industrial powers in a world war run more fronts. */
    public static int maxSieges(CivSavedData data, War war, Nation n, int side) {
        // The enemy side's first member stands in for that whole side's strength.
        Nation enemy = data.nation(war.side(1 - side).getInt(0));
        if (enemy == null || war.kind == War.Kind.BORDER) return 1;
        // A strength ratio of 3 yields 2 sieges, or 3 for an industrial power in a world war.
        double ratio = strength(data, n) / Math.max(1e-6, strength(data, enemy));
        boolean world = war.worldWar
                && n.era.atLeast(Era.INDUSTRIAL);
        if (world) return ratio > 2.5 ? 3 : 2;
        return ratio > 2.5 ? 2 : 1;
    }

    // ---- tick ----

    public static void step(ServerLevel level, CivSavedData data) {
        RandomSource rnd = level.random;
        // Wars and sieges are iterated over copies because sieges are removed during the pass.
        for (War war : List.copyOf(data.wars())) {
            for (int side = 0; side < 2; side++) {
                for (int nid : war.side(side).toIntArray()) {
                    Nation n = data.nation(nid);
                    if (n == null) continue;
                    // Counting per besieger and opening at most one siege per call means a nation
                    // adds no more than one new siege each step.
                    long running = war.sieges.stream()
                            .filter(s -> s.besieger == nid).count();
                    if (running < maxSieges(data, war, n, side)) {
                        startSiege(data, war, n, side);
                    }
                }
            }
            for (War.Siege s : List.copyOf(war.sieges)) progress(level, data, war, s, rnd);
        }
        // battle lines reroute as the map changes hands (throttled)
        if (!data.wars().isEmpty() && data.worldSteps() % 6 == 0) {
            Territory.recompute(data);
            data.markWarDirty();
        }
    }

    /** The map-space point where a front stands. Sieges ride an axis from the
     *  besieged city to the besieger's staging settlement. front<0 = pushed
     *  toward the staging settlement (defender advancing). */
    public static double[] frontPoint(CivSavedData data, War.Siege s) {
        Settlement tgt = data.byId(s.target);
        BlockPos tPos = tgt == null ? BlockPos.of(s.staging) : tgt.centerPos();
        BlockPos sPos = BlockPos.of(s.staging);
        double mx = (tPos.getX() + sPos.getX()) / 2.0 + 0.5;
        double mz = (tPos.getZ() + sPos.getZ()) / 2.0 + 0.5;
        double dx = sPos.getX() - tPos.getX();
        double dz = sPos.getZ() - tPos.getZ();
        // Front 0 sits at the axis midpoint, front 1 at the target's edge point and front -1 at
        // the matching point near the staging settlement. The floor of 1 avoids dividing by zero
        // when both ends coincide.
        double len = Math.max(1, Math.hypot(dx, dz));
        double edge = tgt == null ? 3
                : Math.min(len / 2 - 1, 2.5 + Math.sqrt(tgt.cells.size()) * 0.6);
        double ex = tPos.getX() + 0.5 + dx / len * edge;
        double ez = tPos.getZ() + 0.5 + dz / len * edge;
        double f = s.front;
        if (f >= 0) {
            f = Math.min(1, f);
            return new double[] {mx + (ex - mx) * f, mz + (ez - mz) * f};
        }
        // The defender's advance stops the same edge distance short of the staging center, using
        // the target's size.
        double sx = sPos.getX() + 0.5 - dx / len * edge;
        double sz = sPos.getZ() + 0.5 - dz / len * edge;
        f = Math.min(1, -f);
        return new double[] {mx + (sx - mx) * f, mz + (sz - mz) * f};
    }

    /** Occupation map: cell key (Territory.key) -> occupier nation id, for the
     *  stretch of the staging->front axis each besieger currently controls. */
    public static Long2IntOpenHashMap occupation(CivSavedData data) {
        Long2IntOpenHashMap occupied = new Long2IntOpenHashMap();
        for (War war : data.wars()) {
            for (War.Siege s : war.sieges) {
                if (s.front <= 0) continue; // held line, no occupation
                Settlement tgt = data.byId(s.target);
                if (tgt == null) continue;
                BlockPos sPos = BlockPos.of(s.staging);
                double mx = sPos.getX() + 0.5, mz = sPos.getZ() + 0.5;
                double[] q = frontPoint(data, s);
                double len = Math.hypot(q[0] - mx, q[1] - mz);
                // The corridor runs from the staging center to the current front point, sampled
                // every 2 blocks. Each sample maps to a 4-block tile; a later siege overwrites
                // tiles it shares with an earlier one.
                for (double u = 0; u <= len; u += 2) { // 2-block steps
                    double px = mx + (q[0] - mx) * (len == 0 ? 0 : u / len);
                    double pz = mz + (q[1] - mz) * (len == 0 ? 0 : u / len);
                    // Flooring before floorDiv keeps negative coordinates rounding down; x = -0.5
                    // lands in tile -1, not 0.
                    int tx = Math.floorDiv((int) Math.floor(px), 4);
                    int tz = Math.floorDiv((int) Math.floor(pz), 4);
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            // mark a 3x3 tile corridor around each sample
                            occupied.put(Territory.key(tx + dx, tz + dz),
                                    s.besieger);
                        }
                    }
                }
            }
        }
        return occupied;
    }

    private static void startSiege(CivSavedData data, War war, Nation n, int side) {
        List<Settlement> own = data.settlementsOf(n.id);
        if (own.isEmpty()) return;
        Settlement best = null;
        Settlement staging = null;
        // These are squared distances: 60 blocks for border wars, 130 otherwise. Each accepted
        // pair shrinks the bound, so the nearest reachable own/enemy pair wins.
        double bestD = war.kind == War.Kind.BORDER ? 60 * 60 : 130 * 130;
        // border wars stop opening sieges after two captures in total
        if (war.kind == War.Kind.BORDER
                && war.capturedByA + war.capturedByB >= 2) return;
        for (int eid : war.side(1 - side).toIntArray()) {
            for (Settlement e : data.settlementsOf(eid)) {
                // Only one siege may target a city per war, so allies on the same side never
                // besiege the same settlement.
                if (war.sieges.stream().anyMatch(s -> s.target == e.id)) continue;
                // border wars never strike at capitals
                if (war.kind == War.Kind.BORDER && e.capital) continue;
                for (Settlement s : own) {
                    double d = s.centerPos().distSqr(e.centerPos());
                    if (d >= bestD) continue;
                    // the staging settlement must reach the target without
                    // passing any other enemy city, and mostly on ground
                    // held by the warring nations
                    if (!reachable(data, war, side, s, e)) continue;
                    bestD = d; best = e; staging = s;
                }
            }
        }
        if (best != null) war.sieges.add(new War.Siege(n.id, best.id, staging.center));
    }

    /** Can an army march straight from a home settlement to the target? */
    private static boolean reachable(CivSavedData data, War war, int side,
                                     Settlement from, Settlement target) {
        BlockPos a = from.centerPos();
        BlockPos b = target.centerPos();
        double dx = b.getX() - a.getX(), dz = b.getZ() - a.getZ();
        double len2 = Math.max(1, dx * dx + dz * dz);
        // the straight line must not pass within 10 blocks of any other
        // enemy city (it blocks the route)
        for (int eid : war.side(1 - side).toIntArray()) {
            for (Settlement o : data.settlementsOf(eid)) {
                if (o == target) continue;
                BlockPos c = o.centerPos();
                // t is the other city's projection onto the march line, as a fraction of its
                // length. Cities projecting onto the first or last 5% sit at the endpoints and are
                // ignored.
                double t = ((c.getX() - a.getX()) * dx + (c.getZ() - a.getZ()) * dz) / len2;
                if (t <= 0.05 || t >= 0.95) continue;
                double px = a.getX() + t * dx, pz = a.getZ() + t * dz;
                if (Math.hypot(c.getX() - px, c.getZ() - pz) < 10) return false;
            }
        }
        // no more than 30% of the way crosses territory of uninvolved nations
        int samples = 0, foreign = 0;
        // Samples every 5% over the middle 80% of the line. Owner 0 is not counted as foreign, and
        // at most 30% of the samples may be foreign.
        for (double t = 0.1; t <= 0.9; t += 0.05) {
            int owner = data.territory().get(Territory.keyOf(new BlockPos(
                    (int) Math.floor(a.getX() + t * dx), 0, (int) Math.floor(a.getZ() + t * dz))));
            samples++;
            if (owner != 0 && !war.involves(owner)) foreign++;
        }
        return foreign <= samples * 0.3;
    }

    private static final double[] ERA_LETHALITY = {1.0, 1.6, 2.2, 2.5};

    private static void progress(ServerLevel level, CivSavedData data, War war,
                                 War.Siege s, RandomSource rnd) {
        Settlement besieged = data.byId(s.target);
        Nation att = data.nation(s.besieger);
        // The siege also ends when the target now belongs to a nation this besieger is not at war
        // with.
        if (besieged == null || att == null || !war.enemies(s.besieger, besieged.nationId)) {
            war.sieges.remove(s);
            return;
        }
        // The besieger must still own its staging settlement to supply the siege.
        if (stagingSettlement(data, att, s) < 0) {
            war.sieges.remove(s);
            return; // supply: no city to march from
        }
        Nation def = data.nation(besieged.nationId);
        double defPop = 0;
        for (Settlement d : data.settlementsOf(def.id)) defPop += d.population;

        // --- doctrine: each side picks a posture; a losing side may switch ---
        double edge = tactics(level, data, s, att, def, besieged, rnd);

        // --- this round's exchange: strength, doctrine, era lethality ---
        double sa = strength(data, att) * 0.6 * edge; // logistics tax on projection
        Tactic ta = Tactic.of(s.tacticA), td = Tactic.of(s.tacticD);
        // each side's posture carries a cost
        double costA = (ta == Tactic.ASSAULT ? 1.4
                : ta == Tactic.BARRAGE || ta == Tactic.AIR ? 0.7 : 1.0)
                * (td == Tactic.COUNTER ? 1.25 : 1.0);
        double costD = (ta == Tactic.BARRAGE || ta == Tactic.AIR ? 1.3 : 1.0)
                * (td == Tactic.COUNTER ? 1.2 : td == Tactic.DEPTH ? 0.85 : 1.0);
        double cityDamage = (ta == Tactic.BARRAGE || ta == Tactic.AIR) ? 1.8
                : ta == Tactic.ASSAULT ? 1.0 : ta == Tactic.FLANK ? 0.7 : 1.0;
        // attrition grows deadlier with era
        double lethality = ERA_LETHALITY[Math.max(att.era.ordinal(), def.era.ordinal())];
        costA *= lethality; costD *= lethality;

        double fortress = 1.0 + 0.25 * besieged.stage + Math.sqrt(besieged.cells.size()) * 0.05;
        // The defender fields only part of its nation's strength: 25% plus 75% scaled by this
        // city's share of the population. A city holding a quarter of the people gets 0.4375 of
        // the nation's strength before the capital and fortress bonuses.
        double sd = strength(data, def) * (0.25 + 0.75 * besieged.population / Math.max(1, defPop))
                * (besieged.capital ? 1.4 : 1.0)
                * fortress;
        double ratio = sa / (sa + sd);

        // Progress toward capture only grows once the front has reached the walls (front >= 1).
        // This branch returns early, so the two phases never run in the same round.
        if (s.front < 1) {
            // ---- FRONT PHASE: plain-field battle for the approach ----
            // field warfare doesn't need walls: make it decisive both ways
            double fieldDef = strength(data, def) * 0.5;
            double fr = sa / (sa + fieldDef);
            // rout: once one field army outmatches the other hard, the line
            // collapses instead of grinding
            double rout = fr > 0.7 ? 1.0 + (fr - 0.7) * 6.0 : 1.0;
            // The front only moves forward once the field ratio passes 0.42. With fr 0.8 the rout
            // factor is 1.6, giving 0.035 * 0.38 * 1.6 ≈ +0.021 per round; fr 0.2 gives about
            // -0.0077.
            s.front += 0.035 * (fr - 0.42) * rout;
            s.intensity = Math.max(0.2, Math.min(1.0, 0.35 + fr * 0.6));
            Settlement st = data.byId(stagingSettlement(data, att, s));
            double loss = 0.0006 * s.intensity;
            double lossA = st == null ? 0 : st.population * loss * costA;
            double lossD = besieged.population * loss * costD;
            if (st != null) st.population = Math.max(1, st.population - lossA);
            besieged.population = Math.max(1, besieged.population - lossD);
            if (war.sideOf(s.besieger) == 0) {
                war.casualtiesA += lossA; war.casualtiesB += lossD;
            } else {
                war.casualtiesB += lossA; war.casualtiesA += lossD;
            }
            // The defender pushing the line past -0.6 lifts the siege and adds 0.06 to the
            // besieger side's weariness.
            if (s.front < -0.6) {
                // routed to the staging city: the siege lifts
                war.sieges.remove(s);
                if (war.sideOf(s.besieger) == 0) war.wearinessA += 0.06;
                else war.wearinessB += 0.06;
            }
            return;
        }
        // each round: push the ring; pressure grinds the human cost
        double push = ratio > 0.55 ? 1.0 + (ratio - 0.55) * 5.0 : 1.0;
        // Progress rises only while the ratio is above 0.3. With ratio 0.6 at stage 2, push is
        // 1.25 and the step is 0.09 * 0.3 / 1.3 * 1.25 ≈ 0.026, so about 39 rounds are needed to
        // reach 1.0.
        s.progress += 0.09 * (ratio - 0.3) / (1.0 + 0.15 * besieged.stage) * push;
        s.intensity = Math.max(0.15, Math.min(1.0, 0.3 + ratio));

        double loss = 0.002 * s.intensity;
        double lossD = besieged.population * loss * costD;
        besieged.population = Math.max(1, besieged.population - lossD);
        Settlement st = data.byId(stagingSettlement(data, att, s));
        double lossA = st == null ? 0 : st.population * 0.0008 * s.intensity * fortress * costA;
        if (st != null) {
            st.population = Math.max(1, st.population - lossA);
        }
        if (war.sideOf(s.besieger) == 0) {
            war.casualtiesA += lossA; war.casualtiesB += lossD;
        } else {
            war.casualtiesB += lossA; war.casualtiesA += lossD;
        }

        // barrage (and air campaigns) damage the city itself
        if (rnd.nextFloat() < 0.06f * s.intensity * cityDamage) {
            damageRandomCell(level, besieged, rnd);
        }

        // The siege is removed before capture so the captured city's siege list no longer holds
        // it.
        if (s.progress >= 1.0) {
            war.sieges.remove(s);
            capture(level, data, war, att, besieged, rnd);
        } else if (s.progress < -0.3) {
            // attacker exhausted: siege broken, attacker grows wearier
            war.sieges.remove(s);
            if (war.sideOf(s.besieger) == 0) war.wearinessA += 0.05;
            else war.wearinessB += 0.05;
        }
    }

    /** Re-evaluate doctrine. A side changes plan when the current matchup
     *  is losing; otherwise the first round or a periodic review may pick
     *  a new plan. */
    private static double tactics(ServerLevel level, CivSavedData data,
                                   War.Siege s, Nation att, Nation def,
                                   Settlement besieged, RandomSource rnd) {
        Tactic ta = Tactic.of(s.tacticA), td = Tactic.of(s.tacticD);
        s.tacticAge += 1;
        double edge = Tactic.edge(ta, td);
        // A null tactic means none has been chosen yet, so both sides pick on the first round.
        boolean first = ta == null || td == null;
        // Edge is the attacker's multiplier from the matchup: below 0.85 the attacker is losing,
        // above 1.15 the defender is. A losing side only reconsiders after six rounds on its
        // current plan.
        boolean losingA = edge < 0.85 && s.tacticAge >= 6;
        boolean losingD = edge > 1.15 && s.tacticAge >= 6;
        // Review comes after 12 to 18 rounds, since nextInt(7) yields 0..6.
        boolean tired = s.tacticAge >= 12 + rnd.nextInt(7);
        if (first || losingA || losingD || tired) {
            Tactic na = ta, nd = td;
            if (first || losingA || (tired && rnd.nextBoolean())) {
                na = Tactic.chooseOffense(att, td, ta, rnd, losingA);
            }
            if (first || losingD || (tired && rnd.nextBoolean())) {
                nd = Tactic.chooseDefense(def, ta, td, rnd, losingD);
            }
            if (na != ta) {
                s.tacticA = na.ordinal();
                Diplomacy.event(level, data, "tactic_" + na.key(),
                        att.name, besieged.name);
            }
            if (nd != td) {
                s.tacticD = nd.ordinal();
                Diplomacy.event(level, data, "tactic_" + nd.key(),
                        def.name, besieged.name);
            }
            // The age resets even when neither side actually changed its plan.
            s.tacticAge = 0;
            data.markWarDirty();
            return Tactic.edge(na, nd);
        }
        return edge;
    }

    private static int stagingSettlement(CivSavedData data, Nation n, War.Siege s) {
        for (Settlement own : data.settlementsOf(n.id)) {
            if (own.center == s.staging) return own.id;
        }
        return -1;
    }

    private static void damageRandomCell(ServerLevel level, Settlement s, RandomSource rnd) {
        if (s.cells.isEmpty()) return;
        long[] cells = s.cells.toLongArray();
        BlockPos pos = BlockPos.of(cells[rnd.nextInt(cells.length)]);
        // Unloaded positions are skipped, so cities in unloaded chunks take no block damage.
        if (!level.isLoaded(pos)) return;
        if (level.getBlockEntity(pos) instanceof CityBlockEntity c) {
            c.setDamage(Math.min(3, c.damage() + 1));
        }
    }

    /** Captures a settlement immediately, dropping its sieges. */
    public static void forceCapture(ServerLevel level, CivSavedData data,
                                    War war, Nation captor, Settlement s) {
        war.sieges.removeIf(x -> x.target == s.id);
        capture(level, data, war, captor, s, level.random);
    }

    static void capture(ServerLevel level, CivSavedData data, War war,
                        Nation captor, Settlement s, RandomSource rnd) {
        Nation loser = data.nation(s.nationId);
        // The capital flag and the old flag are read before the transfer, so the capital-fall
        // effect and event still reflect the city as it was.
        boolean wasCapital = s.capital;
        Flag oldFlag = loser == null ? null : loser.flag;

        // loot: a fraction of the loser's stockpile moves with the city
        if (loser != null) {
            // Loot is taken before the population cut and before the transfer, while the city
            // still counts toward the loser's total. A city of 2000 in a nation of 10000 takes 20%
            // of each stock, and the captor receives 10%.
            double poploser = 0;
            for (Settlement x : data.settlementsOf(loser.id)) poploser += x.population;
            double share = poploser <= 0 ? 0 : Math.min(1.0, s.population / poploser);
            for (int i = 0; i < Good.COUNT; i++) {
                double moved = loser.eco.stock[i] * share;
                loser.eco.stock[i] -= moved;
                captor.eco.stock[i] += moved * 0.5; // half survives the fighting
            }
        }
        s.population *= 0.85; // casualties of the capture
        // At least one damage roll is made, one per three cells; rolls may hit the same cell
        // twice.
        for (int i = 0; i < Math.max(1, s.cells.size() / 3); i++) {
            damageRandomCell(level, s, rnd);
        }

        if (war.sideOf(captor.id) == 0) war.capturedByA++; else war.capturedByB++;
        if (loser != null) {
            loser.eco.addUnrest(wasCapital ? 20 : 8);
        }
        String loserName = loser == null ? "" : loser.name;

        // the city's company leaves the exchange
        Company.delist(level, data, s);
        // the capture's dead count as war casualties
        if (loser != null) {
            addCasualties(data, captor.id, loser.id, s.population / 0.85 * 0.15);
        }
        Ruins.onCapture(level, data, s, captor, rnd);
        data.transferSettlement(level, s, captor);
        // open rebellion is not a war of conquest
        if (war.kind != War.Kind.CIVIL) {
            Statecraft.onLostSettlement(level, data, loser, captor);
        }
        if (wasCapital && loser != null) {
            Diplomacy.event(level, data, "capital_fallen", loserName, captor.name);
            if (loser.eco != null) loser.eco.stability = Math.max(0, loser.eco.stability - 20);
            // capital-fall effect
            data.addEffect(new CivSavedData.Effect(
                    CivSavedData.Effect.CAPITAL_FALL, s.center,
                    loser.color, captor.color, oldFlag, captor.flag));
            // mark the capital lost if the loser leads its side
            int loserSide = war.sideOf(captor.id) == 0 ? 1 : 0;
            if (!war.side(loserSide).isEmpty()
                    && war.side(loserSide).getInt(0) == loser.id) {
                war.capitalLost[loserSide] = true;
            }
        } else {
            Diplomacy.event(level, data, "captured", captor.name, s.name, loserName);
            // city-capture effect
            data.addEffect(new CivSavedData.Effect(
                    CivSavedData.Effect.CAPTURE, s.center,
                    loser == null ? 0 : loser.color, captor.color,
                    oldFlag, captor.flag));
        }
        data.markWarDirty();
    }

    /** Yearly war update: escalation, weariness, capitulation and peace; then
     *  military budgets, new wars, the cold war and civil wars. */
    public static void yearly(ServerLevel level, CivSavedData data) {
        RandomSource rnd = level.random;
        int year = data.year();
        markRelations(data);
        for (War war : List.copyOf(data.wars())) {
            pruneDead(data, war);
            if (war.sideA.isEmpty() || war.sideB.isEmpty()) {
                endWar(level, data, war, "peace", rnd);
                continue;
            }
            int years = year - war.startYear;

            // ---- border wars may escalate into conquest ----
            if (war.kind == War.Kind.BORDER && rnd.nextDouble() < escalationChance(data, war)) {
                escalate(level, data, war);
            }

            // ---- weariness: this year's ledger accrues everyone's strain ----
            war.wearinessA += 0.07 + war.capturedByB * 0.06 - war.capturedByA * 0.02;
            war.wearinessB += 0.07 + war.capturedByA * 0.06 - war.capturedByB * 0.02;

            // a conquest with at least two nations on each side becomes a world war
            if (!war.worldWar && war.kind == War.Kind.CONQUEST
                    && war.sideA.size() + war.sideB.size() >= 4
                    && war.sideA.size() >= 2 && war.sideB.size() >= 2) {
                war.worldWar = true;
                Diplomacy.event(level, data, "world_war",
                        nameOf(data, war.leaderA()), nameOf(data, war.leaderB()));
            }
            // ---- capitulation: a side whose capital fell may yield ----
            for (int side = 0; side < 2; side++) {
                if (!war.capitalLost[side]) continue;
                if (rnd.nextFloat() < 0.45f) {
                    Diplomacy.event(level, data, "capitulation",
                            nameOf(data, war.side(side).getInt(0)),
                            nameOf(data, war.side(1 - side).getInt(0)));
                    if (war.kind == War.Kind.CIVIL) endCivilWar(level, data, war, side == 1);
                    else endWar(level, data, war, null, rnd);
                    // Only one side may capitulate per year, because the war ends on the first
                    // success.
                    break;
                }
            }
            // Capitulation may already have removed this war.
            if (!data.wars().contains(war)) continue;

            // ---- peace drift: coalition might, exhaustion, union mediation ----
            Nation la = data.nation(war.leaderA());
            Nation lb = data.nation(war.leaderB());
            double sA = la == null ? 0 : strength(data, la);
            double sB = lb == null ? 0 : strength(data, lb);
            double share = sA / Math.max(1e-6, sA + sB);
            // when one side clearly dominates, its own weariness decides;
            // otherwise the wearier side's
            double tired = share > 0.75 ? war.wearinessA
                    : share < 0.25 ? war.wearinessB
                    : Math.max(war.wearinessA, war.wearinessB);
            double chance = Math.max(0, tired - 0.55) * 0.7;
            if (years >= 10) chance += 0.2;
            if (data.union().founded && data.union().bothMembers(war.leaderA(), war.leaderB())) {
                chance += 0.1;
            }
            if (war.kind == War.Kind.BORDER) chance += 0.15;
            // a civil war ends with one side winning
            if (war.kind == War.Kind.CIVIL && years >= 1 && rnd.nextDouble() < chance) {
                // Side A is the rebels, as declared in civilWars. With equal strength and equal
                // captures the rebels win 35% of the time, within a 10%..90% band.
                double aShare = sA / Math.max(1e-6, sA + sB) + (war.capturedByA - war.capturedByB) * 0.12;
                double pWin = Math.max(0.1, Math.min(0.9, 0.35 + (aShare - 0.5) * 1.5));
                endCivilWar(level, data, war, rnd.nextDouble() < pWin);
            } else if (war.kind != War.Kind.CIVIL && years >= 1 && rnd.nextDouble() < chance) {
                boolean union = data.union().founded
                        && data.union().bothMembers(war.leaderA(), war.leaderB())
                        && rnd.nextBoolean();
                Statecraft.peaceTalks(level, data, war, union ? "union_ceasefire" : "peace", rnd);
            }
        }
        updateMilitaryShares(data);
        declareWars(level, data, rnd);
        coldWar(level, data, rnd);
        civilWars(level, data, rnd);
        markRelations(data);
    }

    /** A post-world-war continent recovers before arming again. */
    static double postWarCalm(CivSavedData data) {
        return data.year() - data.lastWorldWarEnd < 30 ? 0.35 : 1.0;
    }

    /**
     * Rivalry between two industrial powers of similar strength: highest for
     * the top two nations by strength, lower for bordering pairs, 0 otherwise
     * (also with fewer than three nations).
     */
    public static double powerRivalry(CivSavedData data, Nation self, Nation other) {
        if (data.nations().size() < 3) return 0;
        if (!self.era.atLeast(Era.INDUSTRIAL) || !other.era.atLeast(Era.INDUSTRIAL)) return 0;
        Nation top1 = null, top2 = null;
        double s1 = -1, s2 = -1;
        for (Nation n : data.nations()) {
            double p = strength(data, n);
            if (p > s1) { top2 = top1; s2 = s1; top1 = n; s1 = p; }
            else if (p > s2) { top2 = n; s2 = p; }
        }
        double a = strength(data, self), b = strength(data, other);
        double ratio = Math.max(1e-6, a) / Math.max(1e-6, b);
        // Disparity reaches 1 at a strength ratio of 1.67 either way. A ratio of 1.3 gives about
        // 0.51, worth about 20.8 for the top pair.
        double disparity = Math.abs(Math.log(ratio)) / Math.log(1.67);
        if (disparity >= 1) return 0; // a lopsided pair is no rivalry
        boolean topPair = (self == top1 && other == top2)
                || (self == top2 && other == top1);
        if (topPair) return 12.0 + 18.0 * (1.0 - disparity); // the headline rivalry
        if (!data.shareBorder(self.id, other.id)) return 0;
        return 5.0 + 5.0 * (1.0 - disparity);
    }

    /** Chance a border war escalates into a war of conquest this year. */
    public static double escalationChance(CivSavedData data, War war) {
        if (war.kind != War.Kind.BORDER) return 0;
        double keep = 1.0;
        if (war.sideA.size() >= 2 && war.sideB.size() >= 2) keep *= 0.7;
        if (data.year() - war.startYear >= 3) keep *= 0.9;
        if (war.capturedByA >= 2 || war.capturedByB >= 2) keep *= 0.8;
        // With every factor applied, keep is 0.504, so the chance tops out near 0.5 before the
        // halvings.
        double c = 1.0 - keep;
        // a world war's wounds keep border fights from igniting
        c *= postWarCalm(data) < 1.0 ? 0.5 : 1.0;
        // halved when both sides are deterred from each other
        Nation ea = data.nation(war.leaderA());
        Nation eb = data.nation(war.leaderB());
        if (ea != null && eb != null
                && Strategic.deterrence(data, ea, eb) < 1.0
                && Strategic.deterrence(data, eb, ea) < 1.0) {
            c *= 0.5;
        }
        return c;
    }

    /** Turns a border war into a war of conquest. */
    public static void escalate(ServerLevel level, CivSavedData data, War war) {
        if (war.kind != War.Kind.BORDER) return;
        war.kind = War.Kind.CONQUEST;
        Diplomacy.event(level, data, "war_escalated",
                nameOf(data, war.leaderA()), nameOf(data, war.leaderB()));
        data.markWarDirty();
    }

    private static String nameOf(CivSavedData data, int id) {
        Nation n = data.nation(id);
        return n == null ? "?" : n.name;
    }

    /** Sides stay coherent: members the world forgot don't fight on. */
    private static void pruneDead(CivSavedData data, War war) {
        war.sideA.removeIf(id -> data.nation(id) == null);
        war.sideB.removeIf(id -> data.nation(id) == null);
        war.sieges.removeIf(s -> data.nation(s.besieger) == null
                || data.byId(s.target) == null);
    }

    /** End a war: ceasefire and non-aggression pact between the sides, and
     *  each remembers the war as a grievance. */
    public static void endWar(ServerLevel level, CivSavedData data, War war,
                              String event, RandomSource rnd) {
        // The war is removed first so markRelations below no longer sees the two sides as enemies.
        data.wars().remove(war);
        int year = data.year();
        if (war.worldWar) data.lastWorldWarEnd = year;
        for (int a : war.sideA.toIntArray()) {
            for (int b : war.sideB.toIntArray()) {
                if (data.nation(a) == null || data.nation(b) == null) continue;
                Relation r = data.relation(a, b);
                r.ceasefireUntil = year + 10;
                r.borderSettled = war.kind == War.Kind.BORDER; // this peace settles the line
                // Border peace holds 25 years instead of 10, and the line counts as settled.
                if (war.kind == War.Kind.BORDER) { r.border = true; r.ceasefireUntil = year + 25; }
                // every war ends in a truce
                r.nonAggression = true;
                r.pactUntil = year + 10;
                r.remember(a, "war", -40);
                r.remember(b, "war", -40);
            }
        }
        if (event != null && !war.sideA.isEmpty() && !war.sideB.isEmpty()) {
            Diplomacy.event(level, data, event, nameOf(data, war.leaderA()),
                    nameOf(data, war.leaderB()));
        }
        markRelations(data);
        data.markWarDirty();
    }

    /** Derive per-relation flags from the war ledger (HUD + peace-only rules). */
    static void markRelations(CivSavedData data) {
        for (Relation r : data.relations()) {
            boolean war = enemies(data, r.a, r.b);
            // Peacetime instruments are cleared only when war begins, not on every call.
            if (war && !r.atWar) {
                // war annuls peacetime instruments between the two
                r.trade = false;
                r.alliance = false;
                r.nonAggression = false;
            }
            r.atWar = war;
        }
        for (Nation n : data.nations()) {
            double weary = 0;
            for (War w : data.wars()) {
                int s = w.sideOf(n.id);
                if (s >= 0) weary = Math.max(weary, s == 0 ? w.wearinessA : w.wearinessB);
            }
            n.warWeariness = weary;
            n.inWar = atWar(data, n.id);
        }
    }

    /** Each nation's military share drifts halfway toward what its situation
     *  calls for: peacetime, cold-war camp, or the largest war it fights. */
    private static void updateMilitaryShares(CivSavedData data) {
        IntSet cold = coldWarCamps(data);
        for (Nation n : data.nations()) {
            double target = 0.02 + 0.02 * n.personality.expansion();
            if (cold.contains(n.id)) target = Math.max(target, 0.07);
            boolean fighting = false;
            for (War w : data.wars()) {
                if (!w.involves(n.id)) continue;
                target = Math.max(target, w.kind == War.Kind.BORDER ? 0.12 : w.worldWar ? 0.3 : 0.2);
                fighting = true;
            }
            // a debt crisis or cut-off credit caps the budget
            if (n.eco.debtCrisis || data.year() < n.eco.creditCutUntil) {
                target = Math.min(target, fighting ? 0.12 : 0.03);
            }
            // The share moves halfway each year; 0.05 toward a target of 0.3 becomes 0.175.
            n.eco.militaryShare += (target - n.eco.militaryShare) * 0.5;
        }
    }

    /** Hostile neighbours may declare war; each nation declares at most once a year. */
    private static void declareWars(ServerLevel level, CivSavedData data, RandomSource rnd) {
        IntSet declared = new IntOpenHashSet();
        int year = data.year();
        // Relations are copied so that declarations made during the loop cannot disturb iteration.
        for (Relation r : List.copyOf(data.relations())) {
            if (!r.contact || r.alliance || r.atWar || year < r.ceasefireUntil) continue;
            for (int k = 0; k < 2; k++) {
                Nation x = data.nation(k == 0 ? r.a : r.b);
                Nation y = data.nation(k == 0 ? r.b : r.a);
                if (x == null || y == null || declared.contains(x.id)) continue;
                double opinion = r.opinionOf(x.id);
                if (opinion > -55) continue;
                Personality p = x.personality;
                double aggression = p.expansion() * 0.6 + p.vengeance() * 0.4 - p.peace() * 0.6
                        + (data.disputedTiles(r.a, r.b) > 0 && !r.borderSettled ? 0.15 : 0)
                        + (r.anySanctions() ? 0.1 : 0)
                        + (!r.diplomatic ? 0.1 : 0)
                        + Math.max(0, -opinion - 70) / 100.0
                        + (Economy.resourceGrudge(data, x, y) > 0 ? 0.15 : 0);
                double power = strength(data, x) / strength(data, y);
                // only a nation that feels strong enough and aggressive attacks
                if (power < 0.85 || aggression <= 0) continue;
                double deterrence = Strategic.deterrence(data, x, y);
                boolean disputed = data.disputedTiles(r.a, r.b) > 0;
                double chance = Math.min(0.8, aggression) * 0.2 * Math.min(1.5, power)
                        * (r.nonAggression ? 0.3 : 1.0) * Statecraft.warAppetite(x, y)
                        * (disputed ? Math.sqrt(deterrence) : deterrence);
                if (data.union().founded && data.union().bothMembers(x.id, y.id)) chance *= 0.6;
                chance *= postWarCalm(data);
                chance *= 1.0 - 0.7 * Trade.interdependence(data, x, y);
                if (rnd.nextDouble() < chance) {
                    War.Kind kind = disputed && (deterrence < 1.0 || rnd.nextBoolean())
                            ? War.Kind.BORDER : War.Kind.CONQUEST;
                    declare(level, data, x, y, kind, rnd);
                    declared.add(x.id);
                    // After declaring, the reverse direction of the same relation is skipped.
                    break;
                }
            }
        }
    }

    public static War declare(ServerLevel level, CivSavedData data, Nation attacker,
                              Nation defender, War.Kind kind, RandomSource rnd) {
        return declare(level, data, attacker, defender, kind, rnd, false);
    }

    /** Opens a war, announces it and calls in allies on both sides. */
    public static War declare(ServerLevel level, CivSavedData data, Nation attacker,
                              Nation defender, War.Kind kind, RandomSource rnd, boolean proxy) {
        if (kind != War.Kind.CIVIL) {
            Statecraft.onDeclare(data, attacker, defender);
        }
        War war = new War(data.nextWarId(), kind, attacker.id, defender.id, data.year());
        war.proxy = proxy;
        data.wars().add(war);
        String event = proxy ? "proxy_war"
                : kind == War.Kind.BORDER ? "war_border"
                : kind == War.Kind.CIVIL ? "civil_war" : "war_declared";
        Diplomacy.event(level, data, event, attacker.name, defender.name);
        alliesJoin(level, data, war, rnd);
        markRelations(data);
        data.markWarDirty();
        return war;
    }

    /** Allies (and bound nations) of each side may join, up to two links
     *  away from the original belligerents. */
    private static void alliesJoin(ServerLevel level, CivSavedData data, War war, RandomSource rnd) {
        boolean changed = true;
        IntSet asked = new IntOpenHashSet();
        Int2IntOpenHashMap depth = new Int2IntOpenHashMap();
        // Nations not yet in the war read depth 9, so they never call allies of their own.
        depth.defaultReturnValue(9);
        for (int side = 0; side < 2; side++) {
            for (int member : war.side(side).toIntArray()) depth.put(member, 0);
        }
        // The loop repeats while anyone joins, so new members may bring in their own allies up to
        // depth 2.
        while (changed) {
            changed = false;
            for (int side = 0; side < 2; side++) {
                for (int member : war.side(side).toIntArray()) {
                    int d = depth.get(member);
                    if (d >= 2) continue;
                    for (Relation r : data.relations()) {
                        if (r.a != member && r.b != member) continue;
                        int allyId = r.a == member ? r.b : r.a;
                        boolean bound = Statecraft.bound(data, member, allyId);
                        // defensive alliances don't join the attacking side
                        if ((!r.alliance && !bound)
                                || (side == 0 && r.alliance && r.defensive && !bound)) continue;
                        Nation ally = data.nation(allyId);
                        // Each ally is asked at most once per side.
                        if (ally == null || war.involves(allyId) || !asked.add(allyId * 31 + side)) continue;
                        // cold-war leaders stay out of proxy wars
                        if (war.proxy && coldWarLeader(data, allyId)) continue;
                        int enemyLeader = war.side(1 - side).getInt(0);
                        Relation toEnemy = data.existingRelation(allyId, enemyLeader);
                        if (toEnemy != null && toEnemy.alliance) continue;
                        double opinion = toEnemy == null ? 0 : toEnemy.opinionOf(allyId);
                        double chance = side == 1
                                ? (opinion < 30 ? 0.65 + 0.3 * ally.personality.cooperation() : 0.15)
                                : (opinion < -20 ? 0.3 + 0.3 * ally.personality.expansion() : 0);
                        if (bound) chance = Math.max(chance, side == 1 ? 0.85 : 0.6);
                        // Allies of a nation that joined only through an alliance are far less
                        // eager.
                        if (d == 1) chance *= 0.3;
                        if (rnd.nextDouble() < chance) {
                            war.side(side).add(allyId);
                            depth.put(allyId, d + 1);
                            Diplomacy.event(level, data, "war_joined", ally.name, nameOf(data, enemyLeader));
                            Statecraft.honored(data, r, ally, member);
                            changed = true;
                            continue;
                        }
                        // refusing a direct defender's call is a betrayal
                        if (side == 1 && r.alliance && d == 0) {
                            Nation called = data.nation(member);
                            if (called != null) Statecraft.betrayed(level, data, r, ally, called);
                        }
                    }
                }
            }
        }
    }

    // ---- strategic military posture ----

    /** The bloc containing the leader, or the leader alone. */
    private static IntList camp(CivSavedData data, int leader) {
        for (int[] bloc : WorldUnion.blocs(data)) {
            // The returned list is backed by the bloc array itself, so callers must not modify it.
            for (int id : bloc) if (id == leader) return IntArrayList.wrap(bloc);
        }
        IntList solo = new IntArrayList();
        solo.add(leader);
        return solo;
    }

    private static double campPower(CivSavedData data, IntList camp) {
        double p = 0;
        for (int id : camp) {
            Nation n = data.nation(id);
            if (n != null) p += strength(data, n);
        }
        return p;
    }

    /** Members of both cold-war camps. Empty outside cold wars. */
    public static IntSet coldWarCamps(CivSavedData data) {
        IntSet out = new IntOpenHashSet();
        CivSavedData.ColdWar cw = data.coldWar();
        if (cw == null) return out;
        out.addAll(camp(data, cw.leaderA()));
        out.addAll(camp(data, cw.leaderB()));
        return out;
    }

    /** True when the two nations sit in opposite cold-war camps. */
    public static boolean coldWarRivals(CivSavedData data, int a, int b) {
        CivSavedData.ColdWar cw = data.coldWar();
        if (cw == null) return false;
        IntList ca = camp(data, cw.leaderA()), cb = camp(data, cw.leaderB());
        return (ca.contains(a) && cb.contains(b)) || (ca.contains(b) && cb.contains(a));
    }

    /** Run a cold war: embargoes between camps, proxy wars, and either a thaw
     *  or open war. Without one, the two strongest camps may start one. */
    private static void coldWar(ServerLevel level, CivSavedData data, RandomSource rnd) {
        CivSavedData.ColdWar cw = data.coldWar();
        if (cw != null) {
            Nation la = data.nation(cw.leaderA());
            Nation lb = data.nation(cw.leaderB());
            Relation lr = (la == null || lb == null)
                    ? null : data.existingRelation(la.id, lb.id);
            if (lr == null || lr.atWar) { data.setColdWar(null); return; }
            double worst = Math.min(lr.opinionA, lr.opinionB);
            // embargoes along the front
            for (Relation r : data.relations()) {
                if (r.trade && coldWarRivals(data, r.a, r.b)) {
                    if (rnd.nextFloat() < 0.15f) r.trade = false;
                }
            }
            // proxy wars flare between camp clients
            if (rnd.nextFloat() < 0.08f) {
                proxyWar(level, data, cw, rnd);
            }
            // thaw: coexistence wins out
            if (worst > -10 || rnd.nextFloat() < 0.06f) {
                data.setColdWar(null);
                Diplomacy.event(level, data, "cold_war_end", la.name, lb.name);
                return;
            }
            // open war, far rarer when both leaders have a nuclear umbrella
            boolean mad = Strategic.umbrella(data, la) && Strategic.umbrella(data, lb);
            if (rnd.nextFloat() < (mad ? 0.005f : 0.02f)) {
                data.setColdWar(null);
                declare(level, data, la, lb, War.Kind.CONQUEST, rnd);
            }
            return;
        }
        // ---- no cold war yet: look for camps worth freezing ----
        List<Nation> all = new ArrayList<>(data.nations());
        if (all.size() < 2) return;
        // top two camps by power; camps are disjoint, so the second group's
        // strongest member guarantees a real bipolar split
        all.sort(Comparator.comparingDouble((Nation n) ->
                -campPower(data, camp(data, n.id))));
        Nation top = all.get(0);
        IntList campA = camp(data, top.id);
        Nation rival = null;
        for (Nation n : all) {
            if (!campA.contains(n.id)) { rival = n; break; }
        }
        if (rival == null) return;
        Nation la = strongest(data, campA);
        Nation lb = strongest(data, camp(data, rival.id));
        Relation lr = data.existingRelation(la.id, lb.id);
        if (lr == null || lr.atWar || (!lr.diplomatic && !lr.contact)) return;
        double camp1 = campPower(data, camp(data, la.id));
        double camp2 = campPower(data, camp(data, lb.id));
        double ratio = camp1 / Math.max(1, camp2);
        double worst = Math.min(lr.opinionA, lr.opinionB);
        boolean mad = Strategic.umbrella(data, la) && Strategic.umbrella(data, lb);
        // Without nuclear umbrellas the camps must be within a factor of 1.67 of each other; with
        // both covered, 0.35 to 2.9 is enough.
        if (worst < (mad ? -20 : -30) && ratio > (mad ? 0.35 : 0.6)
                && ratio < (mad ? 2.9 : 1.67) && rnd.nextFloat() < (mad ? 0.5f : 0.3f)) {
            data.setColdWar(new CivSavedData.ColdWar(la.id, lb.id, data.year()));
            Diplomacy.event(level, data, "cold_war", la.name, lb.name);
        }
    }

    private static boolean coldWarLeader(CivSavedData data, int id) {
        CivSavedData.ColdWar cw = data.coldWar();
        return cw != null && (cw.leaderA() == id || cw.leaderB() == id);
    }

    /** Starts a proxy war between the worst-relating pair of nations on
     *  different sides of the camp divide (neither a cold-war leader).
     *  Returns the new war, or null if none started. */
    public static War proxyWar(ServerLevel level, CivSavedData data,
                               CivSavedData.ColdWar cw, RandomSource rnd) {
        IntList ca = camp(data, cw.leaderA()), cb = camp(data, cw.leaderB());
        int year = data.year();
        Relation pick = null;
        // Only pairs whose worse opinion is below 10 qualify.
        double worst = 10;
        for (Relation r : data.relations()) {
            if (!r.contact || r.atWar || r.alliance) continue;
            if (year < r.ceasefireUntil) continue; // fresh peace holds
            if (coldWarLeader(data, r.a) || coldWarLeader(data, r.b)) continue;
            int sa = ca.contains(r.a) ? 0 : (cb.contains(r.a) ? 1 : -1);
            int sb = ca.contains(r.b) ? 0 : (cb.contains(r.b) ? 1 : -1);
            if (sa == sb || sa < 0 || sb < 0) continue; // same camp, or outside both: no proxy
            double o = Math.min(r.opinionA, r.opinionB);
            if (o < worst) { worst = o; pick = r; }
        }
        if (pick == null) return null;
        Nation a = data.nation(pick.a), b = data.nation(pick.b);
        if (a == null || b == null) return null;
        // the stronger nation fights as attacker
        if (strength(data, b) > strength(data, a)) { Nation t = a; a = b; b = t; }
        War.Kind kind = data.disputedTiles(pick.a, pick.b) > 0
                ? War.Kind.BORDER : War.Kind.CONQUEST;
        return declare(level, data, a, b, kind, rnd, true);
    }

    private static Nation strongest(CivSavedData data, IntList camp) {
        Nation best = null;
        double p = -1;
        for (int id : camp) {
            Nation n = data.nation(id);
            if (n == null) continue;
            double s = strength(data, n);
            if (s > p) { p = s; best = n; }
        }
        return best;
    }

    /** Open rebellion ends: crushed (rebel cities return home) or independence. */
    public static void endCivilWar(ServerLevel level, CivSavedData data, War war,
                                   boolean rebelsWon) {
        Nation rebels = data.nation(war.leaderA());
        Nation gov = data.nation(war.leaderB());
        if (!rebelsWon && rebels != null && gov != null) {
            // endWar never reads the random source, so null is passed here.
            endWar(level, data, war, null, null); // crushed: no peace announcement
            Diplomacy.event(level, data, "rebellion_crushed", gov.name, rebels.name);
            // Settlements are copied because each transfer changes the rebels' list.
            for (Settlement s : List.copyOf(data.settlementsOf(rebels.id))) {
                data.transferSettlement(level, s, gov);
                s.separatism = 0.2; // each returns by force, shaken
            }
            gov.eco.stability = Math.min(100, gov.eco.stability + 10);
            gov.eco.addUnrest(6); // the secession scare lingers
            data.removeNationIfEmpty(rebels); // no ghosts of crushed rebellions
            Territory.recompute(data);
            data.markInfraDirty();
            data.markWarDirty();
        } else {
            endWar(level, data, war, rebels != null && gov != null
                    ? "secession_recognized" : "peace", null);
        }
    }

    // ---- civil wars ----

    private static void civilWars(ServerLevel level, CivSavedData data, RandomSource rnd) {
        for (Nation n : List.copyOf(data.nations())) {
            if (n.eco.stability < 22) n.lowStabilityYears++;
            else n.lowStabilityYears = 0;
            List<Settlement> own = data.settlementsOf(n.id);
            if (n.lowStabilityYears < 3 || own.size() < 8 || rnd.nextFloat() > 0.18f) continue;
            if (data.wars().stream().anyMatch(w ->
                    w.kind == War.Kind.CIVIL && w.involves(n.id))) continue;
            Settlement cap = data.byId(n.capitalId);
            if (cap == null) continue;
            // breakaway: the outlying 40% secedes and founds a new nation
            List<Settlement> far = new ArrayList<>(own);
            far.remove(cap);
            far.sort(Comparator.comparingDouble((Settlement s) ->
                    -s.centerPos().distSqr(cap.centerPos())));
            // Ten settlements give 4 breakaway cities, the farthest from the capital. The capital
            // itself is never taken.
            int take = Math.max(1, (int) Math.round(own.size() * 0.4));
            Nation rebels = data.createNation(rnd, n);
            for (int i = 0; i < take && i < far.size(); i++) {
                data.transferSettlement(level, far.get(i), rebels);
            }
            // the most populous breakaway city becomes the rebel capital
            Settlement rc = data.settlementsOf(rebels.id).stream()
                    .max(Comparator.comparingDouble(s -> s.population)).orElse(null);
            if (rc == null) { data.removeNationIfEmpty(rebels); continue; }
            rc.capital = true;
            rebels.capitalId = rc.id;
            data.addEvent(new WorldEvent(data.year(), "nation_founded",
                    rebels.name, rc.name));
            rebels.treasury = n.treasury * 0.3;
            n.treasury *= 0.7;
            Relation r = data.relation(n.id, rebels.id);
            r.contact = true;
            r.remember(n.id, "rebellion", -80);
            r.remember(rebels.id, "rebellion", -80);
            n.lowStabilityYears = 0;
            n.eco.stability = Math.min(100, n.eco.stability + 15);
            Territory.recompute(data);
            data.markInfraDirty();
            declare(level, data, rebels, n, War.Kind.CIVIL, rnd);
        }
    }

    /** Skirmish FX between the closest settlements of two nations. */
    public static void skirmish(ServerLevel level, CivSavedData data, Nation a, Nation b) {
        Settlement pa = null, pb = null;
        double best = Double.MAX_VALUE;
        for (Settlement s : data.settlementsOf(a.id)) {
            for (Settlement t : data.settlementsOf(b.id)) {
                double d = s.centerPos().distSqr(t.centerPos());
                if (d < best) { best = d; pa = s; pb = t; }
            }
        }
        // A null pa means one of the nations has no settlements.
        if (pa == null) return;
        BlockPos p = pa.centerPos(), q = pb.centerPos();
        int mx = (p.getX() + q.getX()) / 2;
        int mz = (p.getZ() + q.getZ()) / 2;
        // Terrain height is read only in loaded chunks; otherwise the two centers' average Y is
        // used.
        int my = level.isLoaded(new BlockPos(mx, 0, mz))
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mx, mz)
                : (p.getY() + q.getY()) / 2;
        BlockPos mid = new BlockPos(mx, my, mz);
        data.addEffect(new CivSavedData.Effect(CivSavedData.Effect.SKIRMISH, mid.asLong(),
                a.color, b.color, a.flag, b.flag));
    }
}
