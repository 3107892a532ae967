/*
 * Defines thirteen place kinds, each holding six fixed integers: layout count, box-count range,
 * box-size range and gap. byId maps any integer onto a kind by declaration position, so reordering
 * constants changes that mapping.
 */
package com.meldenix.city;

public enum CityKind {
    /**
     * Arguments are layouts, minBoxes, maxBoxes, minSize, maxSize, gap, in that order.
     */
    SETTLEMENT(8, 3, 4, 2, 3, 1),
    VILLAGE(12, 4, 5, 2, 4, 1),
    TOWN(14, 4, 6, 2, 5, 0),
    CITY(14, 4, 6, 2, 6, 0),
    CAPITAL(8, 1, 4, 0, 0, 0),
    STATION(4, 1, 4, 0, 0, 0),
    AIRPORT(4, 1, 4, 0, 0, 0),
    PORT(8, 1, 4, 0, 0, 0),
    INDUSTRY(24, 2, 4, 3, 6, 0),
    FARMLAND(8, 1, 3, 0, 0, 0),
    MINE(4, 1, 2, 0, 0, 0),
    LUMBER(4, 1, 2, 0, 0, 0),
    MEMORIAL(4, 0, 4, 0, 0, 0);

    public final int layoutCount;
    public final int minBoxes;
    public final int maxBoxes;
    public final int minSize;
    public final int maxSize;
    public final int gap;

    CityKind(int layouts, int minBoxes, int maxBoxes, int minSize, int maxSize, int gap) {
        this.layoutCount = layouts;
        this.minBoxes = minBoxes;
        this.maxBoxes = maxBoxes;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.gap = gap;
    }

    /** Transport facilities: station, airport and port. */
    public boolean isFacility() {
        return this == STATION || this == AIRPORT || this == PORT;
    }

    public static CityKind byId(int id) {
        CityKind[] all = values();
        // floorMod wraps every int, including negatives, into range: -1 gives MEMORIAL and 13
        // gives SETTLEMENT.
        return all[Math.floorMod(id, all.length)];
    }
}
