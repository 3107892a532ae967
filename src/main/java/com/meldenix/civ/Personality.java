package com.meldenix.civ;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

/**
 * A nation's personality vector: six axes, randomly seeded in 0..1 (isolation below 0.7),
 * where a higher value means the trait is more strongly expressed.
 */
public record Personality(double expansion, double peace, double economy,
                          double cooperation, double isolation, double vengeance) {

    public static Personality random(RandomSource r) {
        return new Personality(r.nextDouble(), r.nextDouble(), r.nextDouble(),
                r.nextDouble(), r.nextDouble() * 0.7, r.nextDouble());
    }

    /** Index of the strongest axis, in declaration order; the first wins a tie. */
    public int dominant() {
        double[] v = {expansion, peace, economy, cooperation, isolation, vengeance};
        int best = 0;
        for (int i = 1; i < v.length; i++) if (v[i] > v[best]) best = i;
        return best;
    }

    // ---- NBT persistence ----------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("expansion", expansion);
        tag.putDouble("peace", peace);
        tag.putDouble("economy", economy);
        tag.putDouble("cooperation", cooperation);
        tag.putDouble("isolation", isolation);
        tag.putDouble("vengeance", vengeance);
        return tag;
    }

    public static Personality load(CompoundTag tag) {
        return new Personality(
                tag.getDouble("expansion"),
                tag.getDouble("peace"),
                tag.getDouble("economy"),
                tag.getDouble("cooperation"),
                tag.getDouble("isolation"),
                tag.getDouble("vengeance"));
    }
}
