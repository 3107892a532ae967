package com.meldenix.civ;

import net.minecraft.nbt.CompoundTag;

/** A built point-to-point road between two settlements. */
public class Route {
    public final int id;
    public final int from;
    public final int to;
    public final long[] path; // BlockPos.asLong() from one settlement to the other
    public boolean rail;      // a track has been laid along it
    /** Packed border-gate position along this route. */
    public long gate;
    /** Path-geometry version. */
    public int version = RouteNetwork.CURRENT_VERSION;

    public Route(int id, int from, int to, long[] path) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.path = path;
    }

    /**
     * Matches in either direction, so the route from x to y and the route from y to x are the same
     * road.
     */
    public boolean connects(int x, int y) {
        return (from == x && to == y) || (from == y && to == x);
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("id", id);
        t.putInt("from", from);
        t.putInt("to", to);
        t.putLongArray("path", path);
        t.putBoolean("rail", rail);
        t.putLong("gate", gate);
        t.putInt("version", version);
        return t;
    }

    public static Route load(CompoundTag t) {
        // The path keeps the saved order, starting at the origin settlement.
        Route r = new Route(t.getInt("id"), t.getInt("from"), t.getInt("to"), t.getLongArray("path"));
        r.rail = t.getBoolean("rail");
        r.gate = t.getLong("gate");
        // getInt yields 0 for a missing key, so a tag saved without "version" loads as 0, not
        // CURRENT_VERSION.
        r.version = t.getInt("version");
        return r;
    }
}
