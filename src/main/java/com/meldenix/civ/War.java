/*
 * Holds the state of one war between two coalitions of nation ids: who is on each side, per-side
 * weariness, captures, casualties, blockade and capital flags, and the sieges under way. Side
 * index 0 means sideA and 1 means sideB. Membership queries scan both lists on each call. save
 * writes every field to an NBT compound, and load rebuilds the war through the constructor,
 * filling defaults for absent siege keys.
 */
package com.meldenix.civ;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** A state of war between two sides, each a list of nation ids. */
public final class War {

    /**
     * Kind is saved by ordinal, so reordering or inserting constants changes what saved wars load
     * as. load wraps out-of-range ordinals with floorMod: a stored 4 with three kinds loads as
     * CONQUEST.
     */
    public enum Kind { BORDER, CONQUEST, CIVIL }

    public final int id;
    public Kind kind;
    /** First id in each list is the formal leader. */
    public final IntList sideA = new IntArrayList();
    /**
     * The constructor places the defender at index 0, so leaderB reads it.
     */
    public final IntList sideB = new IntArrayList();
    public final int startYear;

    public double wearinessA, wearinessB;
    /**
     * Plain counters with no range enforced here, saved and restored unchanged.
     */
    public int capturedByA, capturedByB;
    /** Cumulative losses on each side. */
    public double casualtiesA, casualtiesB;

    /** Whether each side is under blockade. */
    public boolean blockadeA, blockadeB;

    /** This war is part of a world war. */
    public boolean worldWar;

    /** This war is a proxy war. */
    public boolean proxy;

    /** Per side: whether their capital has fallen. */
    public final boolean[] capitalLost = new boolean[2];

    /**
     * Saved as a list in this order and reloaded in the same order.
     */
    public final List<Siege> sieges = new ArrayList<>();
    /** Border bookkeeping entries. */
    public final List<double[]> borderPicks = new ArrayList<>();

    /**
     * One siege of a settlement; besieger, target and staging are fixed at construction, while the
     * other fields change as the siege runs.
     */
    public static final class Siege {
        public final int besieger;
        public final int target;              // settlement id
        public final long staging;            // packed BlockPos
        public double progress;
        /** How much of the front the besieger holds (0..1). */
        public double front;
        public double intensity;
        /** Tactics each side is locked into (A = attacker, D = defender).
         *  -1 = free to choose. */
        public int tacticA = -1, tacticD = -1;
        /**
         * Persisted, and 0 when absent from a saved siege.
         */
        public int tacticAge;

        public Siege(int besieger, int target, long staging) {
            this.besieger = besieger;
            this.target = target;
            this.staging = staging;
        }
    }

    /**
     * Each side starts with exactly one nation, which becomes its leader at index 0; allies are
     * appended after it.
     */
    public War(int id, Kind kind, int attacker, int defender, int startYear) {
        this.id = id;
        this.kind = kind;
        this.startYear = startYear;
        sideA.add(attacker);
        sideB.add(defender);
    }

    /**
     * Checks sideA before sideB, so a nation present in both lists reports 0; -1 means it takes no
     * part.
     */
    public int sideOf(int nation) {
        if (sideA.contains(nation)) return 0;
        if (sideB.contains(nation)) return 1;
        return -1;
    }

    /**
     * Any value other than 0, including -1 from sideOf, yields sideB.
     */
    public IntList side(int side) { return side == 0 ? sideA : sideB; }

    public boolean involves(int nation) { return sideOf(nation) >= 0; }

    /**
     * False when either nation is absent or both share a side, so a nation is never its own enemy.
     */
    public boolean enemies(int x, int y) {
        int sx = sideOf(x), sy = sideOf(y);
        return sx >= 0 && sy >= 0 && sx != sy;
    }

    /**
     * getInt(0) throws IndexOutOfBoundsException if the list has been emptied.
     */
    public int leaderA() { return sideA.getInt(0); }
    public int leaderB() { return sideB.getInt(0); }

    /**
     * Key names here must match those read in load.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("id", id);
        tag.putInt("kind", kind.ordinal());
        tag.putIntArray("a", sideA.toIntArray());
        tag.putIntArray("b", sideB.toIntArray());
        tag.putInt("start", startYear);
        tag.putDouble("wearyA", wearinessA);
        tag.putDouble("wearyB", wearinessB);
        tag.putInt("capA", capturedByA);
        tag.putInt("capB", capturedByB);
        tag.putDouble("deadA", casualtiesA);
        tag.putDouble("deadB", casualtiesB);
        tag.putBoolean("worldWar", worldWar);
        tag.putBoolean("proxy", proxy);
        tag.putBoolean("lostA", capitalLost[0]);
        tag.putBoolean("lostB", capitalLost[1]);
        tag.putBoolean("blockA", blockadeA);
        tag.putBoolean("blockB", blockadeB);
        ListTag list = new ListTag();
        for (Siege s : sieges) {
            CompoundTag t = new CompoundTag();
            t.putInt("besieger", s.besieger);
            t.putInt("target", s.target);
            t.putLong("staging", s.staging);
            t.putDouble("progress", s.progress);
            t.putDouble("front", s.front);
            t.putInt("tacticA", s.tacticA);
            t.putInt("tacticD", s.tacticD);
            t.putInt("tacticAge", s.tacticAge);
            list.add(t);
        }
        tag.put("sieges", list);
        return tag;
    }

    public static War load(CompoundTag tag) {
        // A missing key yields an empty array, and the leader then falls back to nation 0.
        int[] a = tag.getIntArray("a");
        int[] b = tag.getIntArray("b");
        War w = new War(tag.getInt("id"),
                Kind.values()[Math.floorMod(tag.getInt("kind"), Kind.values().length)],
                a.length > 0 ? a[0] : 0, b.length > 0 ? b[0] : 0, tag.getInt("start"));
        // Starts at 1 because index 0 was already added by the constructor, which keeps the leader
        // first.
        for (int i = 1; i < a.length; i++) w.sideA.add(a[i]);
        for (int i = 1; i < b.length; i++) w.sideB.add(b[i]);
        w.wearinessA = tag.getDouble("wearyA");
        w.wearinessB = tag.getDouble("wearyB");
        w.capturedByA = tag.getInt("capA");
        w.capturedByB = tag.getInt("capB");
        w.casualtiesA = tag.getDouble("deadA");
        w.casualtiesB = tag.getDouble("deadB");
        w.worldWar = tag.getBoolean("worldWar");
        w.proxy = tag.getBoolean("proxy");
        w.capitalLost[0] = tag.getBoolean("lostA");
        w.capitalLost[1] = tag.getBoolean("lostB");
        w.blockadeA = tag.getBoolean("blockA");
        w.blockadeB = tag.getBoolean("blockB");
        // A missing or differently typed list yields an empty list, so the war loads with no
        // sieges.
        ListTag list = tag.getList("sieges", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            Siege s = new Siege(t.getInt("besieger"), t.getInt("target"), t.getLong("staging"));
            s.progress = t.getDouble("progress");
            // A missing front defaults to 1, meaning the whole front, and missing tactics default
            // to -1, meaning free to choose.
            s.front = t.contains("front") ? t.getDouble("front") : 1;
            s.tacticA = t.contains("tacticA") ? t.getInt("tacticA") : -1;
            s.tacticD = t.contains("tacticD") ? t.getInt("tacticD") : -1;
            s.tacticAge = t.getInt("tacticAge");
            w.sieges.add(s);
        }
        return w;
    }
}
