/*
 * Models a nation's leadership. Government type sets term length. succeed either re-elects the
 * current leader or installs a new one with rolled traits and a slightly drifted national
 * character. combine rebuilds the effective personality by adding trait deltas to that character.
 * Traits are stored as enum ordinals, so reordering Trait constants changes what existing trait
 * arrays mean.
 */
package com.meldenix.civ;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.RandomSource;

/** Government types, leader terms with re-election, and a trait pool rolled for every
 *  leader (combined with the national character). */
public final class Leadership {
    private Leadership() {}

    public enum Government { MONARCHY, REPUBLIC, FEDERATION }

    /** [expansion, peace, economy, cooperation, isolation, vengeance] deltas added to the
     *  national character. */
    public enum Trait {
        /**
         * Each delta holds six values in the same order combine reads Personality: expansion,
         * peace, economy, cooperation, isolation, vengeance.
         */
        WARLIKE(0.3, -0.3, 0, 0, 0, 0.05),
        PACIFIST(-0.2, 0.35, 0, 0.05, 0, -0.1),
        MERCHANT(0, 0.05, 0.35, 0.05, -0.15, 0),
        DIPLOMAT(0, 0.1, 0, 0.35, -0.2, -0.05),
        NATIONALIST(0.1, 0, 0, -0.2, 0.3, 0.1),
        VENGEFUL(0.05, -0.1, 0, 0, 0, 0.35),
        REFORMER(0, 0.1, 0.15, 0.15, -0.1, -0.05),
        AMBITIOUS(0.25, 0, 0.1, 0, -0.05, 0),
        CAUTIOUS(-0.15, 0.2, 0, 0, 0.05, -0.1);

        public final double[] delta;
        Trait(double... delta) { this.delta = delta; }
        public String key() { return name().toLowerCase(Locale.ROOT); }

        /** Internally inconsistent pairs (excluded from rolls). */
        boolean conflicts(Trait o) {
            // Works in either direction through pair, so a.conflicts(b) equals b.conflicts(a);
            // only these five pairs are excluded.
            return pair(o, WARLIKE, PACIFIST) || pair(o, DIPLOMAT, NATIONALIST)
                    || pair(o, AMBITIOUS, CAUTIOUS) || pair(o, VENGEFUL, PACIFIST)
                    || pair(o, WARLIKE, CAUTIOUS);
        }
        private boolean pair(Trait o, Trait x, Trait y) {
            return this == x && o == y || this == y && o == x;
        }
    }

    /** Rolls 1-3 compatible traits (weighted toward 2). */
    public static int[] rollTraits(RandomSource r) {
        float roll = r.nextFloat();
        // The chances are 30% for one trait, 50% for two and 20% for three.
        int count = roll < 0.3f ? 1 : roll < 0.8f ? 2 : 3;
        List<Trait> chosen = new ArrayList<>();
        Trait[] all = Trait.values();
        // Duplicates and conflicting draws are skipped, and the 30-try cap can end the loop early
        // with fewer than count traits. At least one trait is always returned, because the first
        // draw meets an empty list.
        for (int attempt = 0; attempt < 30 && chosen.size() < count; attempt++) {
            Trait t = all[r.nextInt(all.length)];
            boolean ok = !chosen.contains(t);
            for (Trait c : chosen) if (t.conflicts(c)) ok = false;
            if (ok) chosen.add(t);
        }
        return chosen.stream().mapToInt(Enum::ordinal).toArray();
    }

    /** Leader-influenced effective personality = character + traits (clamped 0..1). */
    public static Personality combine(Personality character, int[] traits) {
        double[] v = {character.expansion(), character.peace(), character.economy(),
                character.cooperation(), character.isolation(), character.vengeance()};
        for (int t : traits) {
            // Ordinals outside the enum are ignored rather than throwing.
            if (t < 0 || t >= Trait.values().length) continue;
            double[] d = Trait.values()[t].delta;
            for (int i = 0; i < v.length; i++) v[i] += d[i];
        }
        // Clamping happens only after all deltas are summed. For example, peace 0.9 plus PACIFIST
        // 0.35 gives 1.25, which is clamped to 1.0.
        for (int i = 0; i < v.length; i++) v[i] = Math.max(0, Math.min(1, v[i]));
        return new Personality(v[0], v[1], v[2], v[3], v[4], v[5]);
    }

    private static final String[] GIVEN = {"아르", "세", "리", "카", "벨", "도", "하", "유", "미", "타", "노", "에"};
    private static final String[] TAIL = {"반", "린", "온", "드", "엘", "란", "스", "민", "렌", "토"};

    public static String leaderName(RandomSource r) {
        return GIVEN[r.nextInt(GIVEN.length)] + TAIL[r.nextInt(TAIL.length)];
    }

    public static Government randomGovernment(RandomSource r) {
        float x = r.nextFloat();
        return x < 0.4f ? Government.MONARCHY : x < 0.8f ? Government.REPUBLIC : Government.FEDERATION;
    }

    /** Year the next term ends: monarchs rule for decades; republics short terms. */
    public static int nextTerm(Government g, int year, RandomSource r) {
        return switch (g) {
            case MONARCHY -> year + 15 + r.nextInt(26);   // 15-40
            case REPUBLIC -> year + 6 + r.nextInt(4);      // 6-9
            case FEDERATION -> year + 5 + r.nextInt(3);    // 5-7
        };
    }

    /** A new leader takes power (succession/election). Returns the event kind. */
    public static String succeed(Nation n, int year, RandomSource r) {
        // This is set before the re-election branch, so both outcomes get a new term end.
        n.nextSuccession = nextTerm(n.government, year, r);
        // Non-monarchies may re-elect the current leader; higher stability makes it likelier.
        if (n.government != Government.MONARCHY && n.eco != null) {
            // Stability 40 or lower gives 0.1, 65 gives 0.5, and 75 or higher is capped at 0.7.
            // With no eco, a new leader is always chosen.
            double keep = Math.max(0.1, Math.min(0.7, (n.eco.stability - 40) / 50.0));
            if (r.nextDouble() < keep) {
                n.leaderSince = year;
                // Re-election keeps the leader's name, traits, character and personality, and only
                // resets the mandate to 1..4.
                n.mandate = 1 + r.nextDouble() * 3;
                return "reelection";
            }
        }
        n.leader = leaderName(r);
        n.leaderSince = year;
        n.traits = rollTraits(r);
        n.mandate = -3 + r.nextDouble() * 13;   // -3..+10
        double drift = switch (n.government) {   // national character drifts a little
            case MONARCHY -> 0.15;
            case REPUBLIC -> 0.30;
            case FEDERATION -> 0.25;
        };
        // Effective maximum drift is 0.0525 for a monarchy, 0.105 for a republic and 0.0875 for a
        // federation.
        drift *= 0.35;
        Personality p = n.character;
        n.character = new Personality(shift(p.expansion(), drift, r), shift(p.peace(), drift, r),
                shift(p.economy(), drift, r), shift(p.cooperation(), drift, r),
                shift(p.isolation(), drift, r) * 0.95, shift(p.vengeance(), drift, r));
        n.personality = combine(n.character, n.traits);
        return n.government == Government.MONARCHY ? "succession" : "election";
    }

    private static double shift(double v, double drift, RandomSource r) {
        // Adds a uniform offset in [-drift, drift) and clamps the result to 0..1.
        return Math.max(0, Math.min(1, v + (r.nextDouble() * 2 - 1) * drift));
    }
}
