/*
 * Holds the diplomatic, trade and memory state for one unordered pair of nations, keyed by the
 * lower and higher nation id. The per-side accessors take a nation id and pick the A field when it
 * equals a, otherwise the B field, so any id that is not a is treated as b. Trade flows are added
 * into yearly counters by accumulate and published by closeYear, so closeYear must follow a year's
 * accumulate calls. save and load round-trip fields through an NBT compound tag; the flow arrays,
 * reasons, contact, roadRetryYear, atWar and lastTradeVolume are not written, so they start at
 * their defaults after load.
 */
package com.meldenix.civ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Diplomatic state between two nations, stored once per pair.
 */
public class Relation {
    public final int a; // lower nation id
    public final int b; // higher nation id

    public double opinionA; // what A feels about B
    public double opinionB; // what B feels about A
    public double dependence;

    public boolean diplomatic;
    public boolean border;
    public boolean trade;

    public boolean nonAggression;
    public boolean alliance;

    public boolean sanctionsByA; // a imposed sanctions on b
    public boolean sanctionsByB; // b imposed sanctions on a
    public int lastIncidentYear;

    public int sanctionsSince;
    public int tradeUntil, pactUntil, allianceUntil;
    /** Alliance clause: whether the alliance is defensive. */
    public boolean defensive = true;
    /** Negotiated trade tariff while a deal is active. */
    public double dealTariff;
    /** Tariff set by each side. */
    public double tariffA, tariffB;
    /** Embargo bitmask per side. */
    public int embargoA, embargoB;
    /** Influence held by each side (0..100). */
    public double influenceA, influenceB;
    public boolean borderSettled;
    /** Remembered events, each held by one side. */
    public final List<Memory> memories = new ArrayList<>();
    public boolean contact;

    /** Why each side feels what it feels (a/b by nation id). */
    public List<Reason> reasonsA = List.of();
    /**
     * Both reason lists start as immutable List.of(), so callers must assign a new list rather
     * than add to these defaults.
     */
    public List<Reason> reasonsB = List.of();

    public record Reason(String key, double value) {}

    /** One line in a nation's ledger of another: what, and how it weighs. */
    public static final class Memory {
        /**
         * Nation id of the side that holds this memory; holder and key are fixed, while value can
         * be changed in place.
         */
        public final int holder;
        public final String key;
        public double value;

        public Memory(int holder, String key, double value) {
            this.holder = holder;
            this.key = key;
            this.value = value;
        }
    }

    public int roadRetryYear;

    public boolean atWar;
    public int ceasefireUntil;
    /** Last coercer nation, their demand bitmask and when it ends. */
    public int coercer;
    public int coerceMask;
    public int coerceUntil;
    public double lastTradeVolume;

    /**
     * Current per-good flow, indexed 0..Good.COUNT-1; accumulate adds it into the year arrays.
     */
    public final double[] flowAtoB = new double[Good.COUNT];
    public final double[] flowBtoA = new double[Good.COUNT];
    // Per-year accumulation (a→b / b→a).
    public final double[] yearAtoB = new double[Good.COUNT];
    public final double[] yearBtoA = new double[Good.COUNT];
    // Closed year's totals.
    public final double[] lastYearAtoB = new double[Good.COUNT];
    public final double[] lastYearBtoA = new double[Good.COUNT];

    /** Add the current flows to this year's totals. */
    public void accumulate() {
        // Each call adds the current flow once, so a year's total is the sum over however many
        // times this runs before closeYear.
        for (int g = 0; g < Good.COUNT; g++) {
            yearAtoB[g] += flowAtoB[g];
            yearBtoA[g] += flowBtoA[g];
        }
    }

    /** Close a year of trade: publish its totals and reset the counters. */
    public void closeYear() {
        // The copy must happen before the fill below; clearing first would publish zeros as last
        // year's totals.
        System.arraycopy(yearAtoB, 0, lastYearAtoB, 0, Good.COUNT);
        System.arraycopy(yearBtoA, 0, lastYearBtoA, 0, Good.COUNT);
        Arrays.fill(yearAtoB, 0);
        Arrays.fill(yearBtoA, 0);
    }

    /**
     * Sorts the two ids so a <= b whatever order they are passed in, e.g. Relation(7, 3) gives a =
     * 3, b = 7; equal ids give a == b.
     */
    public Relation(int low, int high) {
        this.a = Math.min(low, high);
        this.b = Math.max(low, high);
    }

    public static long key(int x, int y) {
        // Puts the smaller id in the high 32 bits and the larger in the low bits, so both argument
        // orders give one key, e.g. key(5, 2) = key(2, 5) = (2L << 32) | 5 = 8589934597.
        return ((long) Math.min(x, y) << 32) | Math.max(x, y);
    }

    public int other(int nation) {
        // Given a it returns b; any other id, even one outside this pair, returns a.
        return nation == a ? b : a;
    }

    public double opinionOf(int nation) {
        // Returns what the given nation feels about the other side, since opinionA is A's view of
        // B.
        return nation == a ? opinionA : opinionB;
    }

    public void remember(int holder, String key, double value) {
        // Always appends; entries with the same holder and key are kept side by side, not merged.
        memories.add(new Memory(holder, key, value));
    }

    public boolean sanctionsBy(int nation) {
        return nation == a ? sanctionsByA : sanctionsByB;
    }

    public void setSanctions(int nation, boolean value) {
        // Any id other than a sets B's flag.
        if (nation == a) sanctionsByA = value;
        else sanctionsByB = value;
    }

    public double tariffBy(int nation) { return nation == a ? tariffA : tariffB; }

    public void setTariff(int nation, double value) {
        if (nation == a) tariffA = value; else tariffB = value;
    }

    public int embargoBy(int nation) { return nation == a ? embargoA : embargoB; }

    public void setEmbargo(int nation, int mask) {
        if (nation == a) embargoA = mask; else embargoB = mask;
    }

    /** Influence held by the given nation. */
    public double influenceOf(int nation) {
        return nation == a ? influenceA : influenceB;
    }

    public void addInfluence(int nation, double delta) {
        // Clamps the result to 0..100, e.g. 95 + 10 gives 100 and 3 - 5 gives 0; writing the
        // fields directly bypasses this clamp.
        if (nation == a) influenceA = Math.max(0, Math.min(100, influenceA + delta));
        else influenceB = Math.max(0, Math.min(100, influenceB + delta));
    }

    public boolean anySanctions() {
        return sanctionsByA || sanctionsByB;
    }

    /** Open borders: diplomatic recognition without sanctions or war. */
    public boolean bordersOpen() {
        // Depends only on diplomatic, the two sanction flags and atWar; the border field plays no
        // part here.
        return diplomatic && !anySanctions() && !atWar;
    }

    // ---- persistence ------------------------------------------------------

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("a", a);
        t.putInt("b", b);
        t.putDouble("opinionA", opinionA);
        t.putDouble("opinionB", opinionB);
        t.putDouble("dependence", dependence);
        t.putBoolean("diplomatic", diplomatic);
        t.putBoolean("border", border);
        t.putBoolean("trade", trade);
        t.putBoolean("nonAggression", nonAggression);
        t.putBoolean("alliance", alliance);
        t.putBoolean("sanctionsByA", sanctionsByA);
        t.putBoolean("sanctionsByB", sanctionsByB);
        t.putInt("lastIncidentYear", lastIncidentYear);
        t.putInt("sanctionsSince", sanctionsSince);
        t.putInt("ceasefire", ceasefireUntil);
        // Packs the coercion state into one array in the fixed order coercer, mask, until; load
        // reads it back by position.
        t.putIntArray("coerce", new int[]{coercer, coerceMask, coerceUntil});
        t.putInt("tradeUntil", tradeUntil);
        t.putInt("pactUntil", pactUntil);
        t.putInt("allianceUntil", allianceUntil);
        t.putBoolean("defensive", defensive);
        t.putDouble("dealTariff", dealTariff);
        t.putDouble("tariffA", tariffA);
        t.putDouble("tariffB", tariffB);
        t.putInt("embargoA", embargoA);
        t.putInt("embargoB", embargoB);
        t.putDouble("influenceA", influenceA);
        t.putDouble("influenceB", influenceB);
        t.putBoolean("borderSettled", borderSettled);
        ListTag mems = new ListTag();
        for (Memory m : memories) {
            CompoundTag mt = new CompoundTag();
            mt.putInt("holder", m.holder);
            mt.putString("key", m.key);
            mt.putDouble("value", m.value);
            mems.add(mt);
        }
        t.put("memories", mems);
        return t;
    }

    public static Relation load(CompoundTag t) {
        // The constructor sorts again, so a tag holding swapped ids still yields a <= b.
        Relation r = new Relation(t.getInt("a"), t.getInt("b"));
        r.opinionA = t.getDouble("opinionA");
        r.opinionB = t.getDouble("opinionB");
        r.dependence = t.getDouble("dependence");
        r.diplomatic = t.getBoolean("diplomatic");
        r.border = t.getBoolean("border");
        r.trade = t.getBoolean("trade");
        r.nonAggression = t.getBoolean("nonAggression");
        r.alliance = t.getBoolean("alliance");
        r.sanctionsByA = t.getBoolean("sanctionsByA");
        r.sanctionsByB = t.getBoolean("sanctionsByB");
        r.lastIncidentYear = t.getInt("lastIncidentYear");
        r.sanctionsSince = t.getInt("sanctionsSince");
        r.ceasefireUntil = t.getInt("ceasefire");
        int[] cr = t.getIntArray("coerce");
        // A shorter array, such as the empty one returned when the key is absent, leaves all three
        // coercion fields at zero.
        if (cr.length >= 3) {
            r.coercer = cr[0];
            r.coerceMask = cr[1];
            r.coerceUntil = cr[2];
        }
        r.tradeUntil = t.getInt("tradeUntil");
        r.pactUntil = t.getInt("pactUntil");
        r.allianceUntil = t.getInt("allianceUntil");
        // An absent key yields true, matching the field's default; getBoolean alone would return
        // false for a missing key.
        r.defensive = !t.contains("defensive") || t.getBoolean("defensive");
        r.dealTariff = t.getDouble("dealTariff");
        r.tariffA = t.getDouble("tariffA");
        r.tariffB = t.getDouble("tariffB");
        r.embargoA = t.getInt("embargoA");
        r.embargoB = t.getInt("embargoB");
        r.influenceA = t.getDouble("influenceA");
        r.influenceB = t.getDouble("influenceB");
        r.borderSettled = t.getBoolean("borderSettled");
        // getList returns an empty list when the key is missing or holds another tag type, so no
        // memories are loaded in that case.
        ListTag mems = t.getList("memories", Tag.TAG_COMPOUND);
        for (int i = 0; i < mems.size(); i++) {
            CompoundTag mt = mems.getCompound(i);
            r.memories.add(new Memory(mt.getInt("holder"), mt.getString("key"), mt.getDouble("value")));
        }
        return r;
    }
}
