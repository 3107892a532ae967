/*
 * Keeps the record of one ruined map cell and of one fallen civilization, and turns each into a
 * CompoundTag and back for storage. Each save writes its fields under fixed keys, and the matching
 * load reads the same keys. The two must change together whenever a field is added or renamed. A
 * flag is written only when it is not null and read back only when its key exists, so a missing
 * flag stays null.
 */
package com.meldenix.civ;

import net.minecraft.nbt.CompoundTag;

/**
 * A ruined city cell and what is remembered about it.
 */
public final class Ruin {
    /** Why a cell became rubble. */
    public static final int WAR = 0, ABANDONED = 1, NUCLEAR = 2, ORBITAL = 3;

    /**
     * The cell position is final and is the only constructor argument; every other field starts at
     * its default and is set after construction.
     */
    public final long pos;
    public int builder;
    public String builderName = "";
    public int builderColor;
    public Flag builderFlag;
    /** Name of the settlement the cell belonged to. */
    public String place = "";
    public int kind;
    public int layout;
    public int era;
    public int yearRuined;
    public int cause;
    /** Whoever ruined it — 0 if nobody. */
    public int destroyer;
    public String destroyerName = "";
    public boolean landmark;
    /** Year until which the place can't be built over. */
    public int sacredUntil;
    /** 1–4 weathering stage (drives visual); 1 = fresh. */
    public int stage = 1;
    /** If nonzero: memorial built on this ruin by this nation. */
    public int memorialBy;
    public String memorialName = "";
    public int memorialYear;

    public Ruin(long pos) { this.pos = pos; }

    /**
     * Whether a memorial stands on this ruin.
     */
    public boolean memorial() { return memorialBy != 0; }

    /**
     * Keys mostly match field names, but yearRuined is stored as "year", so any key change here
     * must also be made in load.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putLong("pos", pos); t.putInt("builder", builder);
        t.putString("builderName", builderName); t.putInt("builderColor", builderColor);
        // A null builderFlag writes no key at all, and load relies on contains to leave the field
        // null rather than reading an empty array.
        if (builderFlag != null) t.putIntArray("builderFlag", builderFlag.save());
        t.putString("place", place); t.putInt("kind", kind); t.putInt("layout", layout);
        t.putInt("era", era); t.putInt("year", yearRuined); t.putInt("cause", cause);
        t.putInt("destroyer", destroyer); t.putString("destroyerName", destroyerName);
        t.putBoolean("landmark", landmark); t.putInt("sacredUntil", sacredUntil);
        t.putInt("stage", stage);
        t.putInt("memorialBy", memorialBy); t.putString("memorialName", memorialName);
        t.putInt("memorialYear", memorialYear);
        return t;
    }

    public static Ruin load(CompoundTag t) {
        Ruin r = new Ruin(t.getLong("pos"));
        r.builder = t.getInt("builder");
        r.builderName = t.getString("builderName");
        r.builderColor = t.getInt("builderColor");
        if (t.contains("builderFlag")) r.builderFlag = Flag.load(t.getIntArray("builderFlag"));
        r.place = t.getString("place");
        r.kind = t.getInt("kind"); r.layout = t.getInt("layout"); r.era = t.getInt("era");
        r.yearRuined = t.getInt("year"); r.cause = t.getInt("cause");
        r.destroyer = t.getInt("destroyer"); r.destroyerName = t.getString("destroyerName");
        r.landmark = t.getBoolean("landmark"); r.sacredUntil = t.getInt("sacredUntil");
        // A missing "stage" key reads as 0 from CompoundTag, so this clamp makes such tags load as
        // stage 1, the fresh stage; a stored 3 stays 3.
        r.stage = Math.max(1, t.getInt("stage"));
        r.memorialBy = t.getInt("memorialBy"); r.memorialName = t.getString("memorialName");
        r.memorialYear = t.getInt("memorialYear");
        return r;
    }

    /** A civilization that no longer exists. */
    public record Fallen(String name, int color, Flag flag, int founded, int fallen,
                         int peakPopulation, int era, String cause, String by, String capital,
                         long capitalPos) {
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putString("name", name); t.putInt("color", color);
            if (flag != null) t.putIntArray("flag", flag.save());
            t.putInt("founded", founded); t.putInt("fallen", fallen);
            // peakPopulation is stored under "peak", and load reads that same short key.
            t.putInt("peak", peakPopulation); t.putInt("era", era);
            t.putString("cause", cause); t.putString("by", by);
            t.putString("capital", capital); t.putLong("capitalPos", capitalPos);
            return t;
        }
        public static Fallen load(CompoundTag t) {
            // Values are passed in the record's component order, so adding a component needs a
            // matching argument here and a key in save.
            return new Fallen(t.getString("name"), t.getInt("color"),
                t.contains("flag") ? Flag.load(t.getIntArray("flag")) : null,
                t.getInt("founded"), t.getInt("fallen"), t.getInt("peak"), t.getInt("era"),
                t.getString("cause"), t.getString("by"), t.getString("capital"),
                t.getLong("capitalPos"));
        }
    }
}
