package com.meldenix.civ;

import com.meldenix.city.CityKind;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Commerce between nations: one directed {@link Link} (buyer <- seller, one good) per
 * contract. A link's capacity tracks the flow it delivers and withers while it delivers
 * nothing; its smoothed flow measures how much a buyer depends on a seller. Naval
 * superiority in a war blockades the weaker side.
 */
public final class Trade {
    private Trade() {}

    static final double NEW_SHARE = 0.15;
    /** a link's allowance sits this factor above its capacity */
    static final double STRETCH = 1.25;
    /** a delivering contract's capacity moves this fraction toward the year's flow */
    static final double GROW = 0.6;
    /** an idle contract's capacity is multiplied by this each year */
    static final double WITHER = 0.93;
    /** goods checked when measuring dependence on a partner */
    public static final Good[] ESSENTIAL = {Good.FOOD, Good.FUEL, Good.OIL, Good.ORE, Good.METAL, Good.MACHINERY, Good.ELECTRONICS};

    /** NBT tag type of a saved link (compound) */
    static final int TAG = 10;

    public static final class Link {
        public final int buyer, seller, good;
        public double capacity;   // realised throughput from the seller
        public double flowAvg;    // smoothed units a year actually delivered
        double flow;              // this year's delivered units (reset each settle)
        public boolean cutNoticed; // a supply cut on this link has already been announced

        public Link(int buyer, int seller, int good) { this.buyer = buyer; this.seller = seller; this.good = good; }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putIntArray("k", new int[]{buyer, seller, good});
            t.putDouble("c", capacity);
            t.putDouble("f", flowAvg);
            if (cutNoticed) t.putBoolean("cut", true);
            return t;
        }
        static Link load(CompoundTag t) {
            int[] k = t.getIntArray("k");
            if (k.length < 3) return null;
            Link l = new Link(k[0], k[1], k[2]);
            l.capacity = t.getDouble("c");
            l.flowAvg = t.getDouble("f");
            l.cutNoticed = t.getBoolean("cut");
            return l;
        }
    }

    static long key(int buyer, int seller, int good) {
        return ((long) buyer << 32) | ((long) (seller & 0xFFFFFF) << 8) | (good & 0xFF);
    }

    public static Link link(CivSavedData data, int buyer, int seller, Good g) {
        return data.links.get(key(buyer, seller, g.ordinal()));
    }

    static Link linkOrCreate(CivSavedData data, int buyer, int seller, int good) {
        return data.links.computeIfAbsent(key(buyer, seller, good), k -> new Link(buyer, seller, good));
    }

    /** all of the buyer's suppliers for one good, largest capacity first */
    static List<Link> suppliers(CivSavedData data, int buyer, int good) {
        List<Link> list = new ArrayList<>();
        for (Link l : data.links.values()) if (l.buyer == buyer && l.good == good) list.add(l);
        list.sort((x, y) -> Double.compare(y.capacity, x.capacity));
        return list;
    }

    /** What a buyer may draw on one contract this year: a margin above its capacity. */
    static double allowance(Link l) {
        return l.capacity * STRETCH + 0.3;
    }

    /** Ratchets contracts toward this year's flow, drops dead ones and clears the year's flow. */
    static void settle(CivSavedData data) {
        data.links.values().removeIf(l -> {
            if (data.nation(l.buyer) == null || data.nation(l.seller) == null) return true;
            // capacity tracks the delivered flow and withers while nothing is delivered
            if (l.flow > 0) l.capacity += (l.flow - l.capacity) * GROW;
            else l.capacity *= WITHER;
            l.flowAvg = l.flowAvg * 0.9 + l.flow * 0.1;
            l.flow = 0;
            return l.capacity < 0.03 && l.flowAvg < 0.03;
        });
    }

    /** The fraction (0..1) of this buyer's consumption it gets from this one partner. */
    public static double dependence(CivSavedData data, Nation buyer, int seller, Good g) {
        Link l = link(data, buyer.id, seller, g);
        double demand = buyer.eco.demand[g.ordinal()];
        if (l == null || demand <= 0.5) return 0;
        return Math.min(1.0, l.flowAvg / demand);
    }

    /** The most-dependence (good, degree) this buyer has on a partner, across essentials. */
    public static Good topDependence(CivSavedData data, Nation buyer, int seller, double[] share) {
        Good best = null;
        double top = 0;
        for (Good g : ESSENTIAL) {
            double d = dependence(data, buyer, seller, g);
            if (d > top) { top = d; best = g; }
        }
        if (share != null && share.length > 0) share[0] = top;
        return best;
    }

    /**
     * Interdependence between two nations: the first's top dependence on the second plus
     * half of the second's top dependence on the first, capped at 1.
     */
    public static double interdependence(CivSavedData data, Nation a, Nation b) {
        double[] shareA = new double[1];
        double[] shareB = new double[1];
        topDependence(data, a, b.id, shareA);
        topDependence(data, b, a.id, shareB);
        return Math.min(1.0, shareA[0] + 0.5 * shareB[0]);
    }

    // ---------- naval blockade ----------

    /**
     * Nations under blockade: in each war, a side whose naval power is positive and more
     * than 1.2x the other side's blockades every member of the other side.
     */
    public static IntOpenHashSet blockades(CivSavedData data) {
        IntOpenHashSet out = new IntOpenHashSet();
        for (War w : data.wars()) {
            double[] navy = new double[2];
            for (int side = 0; side < 2; side++)
                for (int id : w.side(side)) navy[side] += navalPower(data, data.nation(id));
            for (int side = 0; side < 2; side++) {
                if (navy[side] <= 0) continue;
                if (navy[side] <= navy[1 - side] * 1.2) continue; // no decisive blockade
                out.addAll(w.side(1 - side));
            }
        }
        return out;
    }

    /** A fleet needs real ports: port count weighted by the era's ordinal, from INDUSTRIAL on. */
    public static double navalPower(CivSavedData data, Nation n) {
        if (n == null || n.era.ordinal() < Era.INDUSTRIAL.ordinal()) return 0;
        int ports = 0;
        for (Settlement s : data.settlementsOf(n.id)) ports += s.countFacility(CityKind.PORT);
        return ports * n.era.ordinal();
    }

    // ---------- announcements ----------

    public static void announce(ServerLevel level, CivSavedData data) {
        // one announcement per pending supply cut
        for (int[] cut : data.pendingCuts) {
            Nation buyer = data.nation(cut[0]), seller = data.nation(cut[1]);
            if (buyer != null && seller != null)
                Diplomacy.event(level, data, "supply_cut_" + Good.ALL[cut[2]].key(), buyer.name, seller.name);
        }
        data.pendingCuts.clear();
        // announce blockades that have just begun and remember the current state
        IntOpenHashSet blocked = blockades(data);
        for (War w : data.wars()) {
            boolean a = !w.sideA.isEmpty() && blocked.contains(w.leaderA());
            boolean b = !w.sideB.isEmpty() && blocked.contains(w.leaderB());
            if (a && !w.blockadeA) {
                Nation by = data.nation(w.leaderB()), on = data.nation(w.leaderA());
                if (by != null && on != null) Diplomacy.event(level, data, "blockade", by.name, on.name);
            }
            if (b && !w.blockadeB) {
                Nation by = data.nation(w.leaderA()), on = data.nation(w.leaderB());
                if (by != null && on != null) Diplomacy.event(level, data, "blockade", by.name, on.name);
            }
            if (a != w.blockadeA || b != w.blockadeB) { w.blockadeA = a; w.blockadeB = b; }
        }
    }

    // ---------- persistence ----------

    static ListTag save(CivSavedData data) {
        ListTag list = new ListTag();
        for (Link l : data.links.values()) list.add(l.save());
        return list;
    }

    static void load(CivSavedData data, ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            Link l = Link.load(list.getCompound(i));
            if (l != null) data.links.put(key(l.buyer, l.seller, l.good), l);
        }
    }

    static Long2ObjectOpenHashMap<Link> newMap() { return new Long2ObjectOpenHashMap<>(); }
}
