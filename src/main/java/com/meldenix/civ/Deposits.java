package com.meldenix.civ;

import it.unimi.dsi.fastutil.HashCommon;

/**
 * Mineral deposits (ore, coal, oil) on a settlement's land. Richness is derived
 * from the world seed and the settlement centre, so it needs no saved state;
 * mining depletes deposits over time.
 */
public final class Deposits {
    private Deposits() {}

    /** Deposit kinds, used as indices into per-settlement arrays. */
    public static final int ORE = 0, COAL = 1, OIL = 2;
    public static final String[] KEYS = { "ore", "coal", "oil" };

    /** A deposit counts as rich at or above this richness. */
    public static final double RICH = 0.55;

    /** Chance per kind of a rich deposit. */
    private static final double[] RICH_CHANCE = { 0.20, 0.20, 0.12 };

    /** Per-deposit richness in [0,1): most land is barren (<0.03), a 30% band
     *  carries seams (0.15–0.35), and {@code RICH_CHANCE} of it has a rich
     *  deposit (≥ {@link #RICH}). Deterministic from the seed and centre. */
    public static double richness(long worldSeed, long center, int kind) {
        long h = HashCommon.murmurHash3(worldSeed
                ^ HashCommon.murmurHash3(center) ^ ((kind + 1) * -7046029254386353131L));
        double u = (h >>> 11) * 0x1.0p-53;             // which band
        double v = (HashCommon.murmurHash3(h) >>> 11) * 0x1.0p-53;   // how much, within it
        if (u < RICH_CHANCE[kind]) return RICH + (1 - RICH) * v;          // rich
        if (u < RICH_CHANCE[kind] + 0.30) return 0.15 + 0.20 * v;         // seam
        return 0.03 * v;                                                   // barren
    }

    /** Seeded richness, or the settlement's recorded vein if higher. */
    public static double richnessOf(long worldSeed, Settlement s, int kind) {
        return Math.max(richness(worldSeed, s.center, kind), s.vein[kind]);
    }

    // --- depletion ---
    // A deposit holds capacity(richness) units; capacity scales with richness,
    // so a poor deposit runs down quickly while a rich one lasts much longer.

    static double capacity(double richness) { return 1500 + richness * 9000; }

    /** 1 = untouched, falling as the deposit is mined; floors at 0.15. */
    public static double remaining(Settlement s, double richness, int kind) {
        return Math.max(0.15, 1.0 - s.mined[kind] / capacity(richness));
    }

    /** Effective richness = richness scaled by what's left. */
    public static double effective(long worldSeed, Settlement s, int kind) {
        double r = richnessOf(worldSeed, s, kind);
        return r * remaining(s, r, kind);
    }

}
