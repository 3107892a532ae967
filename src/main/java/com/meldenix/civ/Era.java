package com.meldenix.civ;

import java.util.Locale;

/**
 * Eras a nation advances through, each with a cost and output multipliers for industry,
 * farming and mining.
 */

public enum Era {
    /** The starting era. */
    FOUNDING(0, 0.75, 1.00, 0.85),
    /**
     * Each era costs roughly seven times the previous one.
     */
    INDUSTRIAL(300, 1.00, 1.20, 1.00),
    MODERN(2_200, 1.40, 1.50, 1.30),
    FUTURE(16_000, 2.00, 1.80, 1.60);

    /**
     * One shared array. Mutating it would change what next and byId return.
     */
    public static final Era[] ALL = values();

    /** Cost to reach this era. */
    public final double cost;
    /** Industry output multiplier. */
    public final double industry;
    /** Farming output multiplier. */
    public final double farming;
    /** Mining output multiplier. */
    public final double mining;

    Era(double cost, double industry, double farming, double mining) {
        this.cost = cost;
        this.industry = industry;
        this.farming = farming;
        this.mining = mining;
    }

    public Era next() {
        // FUTURE is last, so it returns null.
        return this == FUTURE ? null : ALL[ordinal() + 1];
    }

    public boolean atLeast(Era other) {
        return ordinal() >= other.ordinal();
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Era byId(int id) {
        // Ids wrap instead of throwing, e.g. -1 gives FUTURE and 4 gives FOUNDING.
        return ALL[Math.floorMod(id, ALL.length)];
    }
}
