package com.meldenix.civ;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * Separatism. Settlements well away from the capital, under an unstable regime,
 * accumulate {@link Settlement#separatism}. A full movement triggers a referendum;
 * if it passes, the government either accepts (region splits off into a new,
 * friendly nation) or refuses (possibly a civil war).
 */
public final class Independence {
    private Independence() {}

    public static void yearly(ServerLevel level, CivSavedData data, RandomSource random) {
        // Iterate over a copy because secession creates nations during the loop. The null check
        // skips nations removed earlier in the loop.
        for (Nation n : List.copyOf(data.nations())) {
            if (data.nation(n.id) == null) continue;
            List<Settlement> own = data.settlementsOf(n.id);
            Settlement capital = data.byId(n.capitalId);
            if (own.size() < 5 || capital == null) continue; // needs at least five settlements and a capital
            double stab = n.eco.stability;
            // Unrest is 0 at stability 38 or more and 1 at 8 or less. For example, stability 23
            // gives 0.5.
            double unrest = Math.max(0, Math.min(1, (38.0 - stab) / 30.0));
            Settlement vote = null;
            for (Settlement s : own) {
                if (s.capital) continue;
                double dist = Math.sqrt(s.centerPos().distSqr(capital.centerPos()));
                // Distance weight is 0 within 70 blocks and 1.0 at 160 blocks, capped at 1.2.
                double r = Math.max(0, Math.min(1.2, (dist - 70.0) / 90.0));
                double before = s.separatism;
                if (unrest > 0 && stab <= 55 && (r > 0 || stab < 20)) {
                    double drift = r * 0.035 + unrest * 0.05
                        + (n.government == Leadership.Government.MONARCHY ? 0.005 : 0.0)
                        + random.nextDouble() * 0.015;
                    s.separatism = Math.max(0, s.separatism + drift);
                } else {
                    s.separatism *= 0.8; // satisfied region cools off
                }
                // Clearing the flag below 0.1 lets a revived movement be announced again. The
                // announcement fires only when separatism crosses 0.6 upward.
                if (s.separatism < 0.1) s.movementAnnounced = false; // movement fully died off
                if (before < 0.6 && s.separatism >= 0.6 && !s.movementAnnounced) {
                    s.movementAnnounced = true;
                    Diplomacy.event(level, data, "independence_movement", s.name, n.name);
                }
                // At most one referendum per nation per year, held in the most separatist
                // settlement with stage 1 or higher.
                if (s.separatism >= 1.0 && s.stage >= 1 && (vote == null || s.separatism > vote.separatism)) {
                    vote = s;
                }
            }
            if (vote != null) referendum(level, data, n, vote, unrest, random);
        }
    }

    /** Holds an independence referendum in {@code s}. */
    public static void referendum(ServerLevel level, CivSavedData data, Nation n, Settlement s,
                                  double unrest, RandomSource random) {
        Settlement capital = data.byId(n.capitalId);
        double dist = capital == null ? 0.0 : Math.sqrt(s.centerPos().distSqr(capital.centerPos()));
        // This distance scale differs from the yearly drift: 0 within 50 blocks, 1.0 at 130. Pass
        // odds range from 0.25 to 0.73.
        double r = Math.max(0, Math.min(1.2, (dist - 50.0) / 80.0));
        // a shaky regime and a distant region make the vote more likely to pass
        boolean passed = random.nextDouble() < 0.25 + 0.30 * unrest + 0.15 * r;
        // the vote dampens the other settlements' movements
        for (Settlement o : data.settlementsOf(n.id)) if (o != s) o.separatism *= 0.3;

        if (!passed) {
            // Reset below the 0.6 announcement threshold.
            s.separatism = 0.4;
            Diplomacy.event(level, data, "referendum_failed", s.name, n.name);
            return;
        }
        // odds of the government refusing depend on its form and personality
        double refuseP = switch (n.government) {
            case MONARCHY -> 0.50;
            case REPUBLIC -> 0.15;
            case FEDERATION -> 0.05;
        } + n.personality.expansion() * 0.20 - n.personality.peace() * 0.10;

        // secede the vote region plus neighbors that are just as fed up
        List<Settlement> region = new ArrayList<>();
        region.add(s);
        for (Settlement o : data.settlementsOf(n.id)) {
            if (o == s || o.capital || o.separatism < 0.3) continue;
            // A squared distance under 900 means within 30 blocks.
            if (o.centerPos().distSqr(s.centerPos()) < 900.0) region.add(o);
        }
        // Returning here leaves the vote settlement's separatism untouched, so the referendum can
        // recur next year; the other settlements stay damped.
        if (region.size() >= data.settlementsOf(n.id).size()) return; // do not split the whole country

        if (random.nextDouble() < refuseP) {
            s.separatism = 0.6; // rebels keep agitating
            n.eco.addUnrest(10);
            Diplomacy.event(level, data, "referendum_refused", n.name, s.name);
            if (random.nextFloat() < 0.25f) { // refusal escalates into civil war
                secede(level, data, n, region, random, false);
            }
            return;
        }
        Diplomacy.event(level, data, "referendum_passed", s.name, n.name);
        secede(level, data, n, region, random, true);
    }

    /** Founds a new nation out of {@code region} inside {@code n}; peaceful or a civil war. */
    static Nation secede(ServerLevel level, CivSavedData data, Nation n, List<Settlement> region,
                         RandomSource random, boolean peaceful) {
        Nation fresh = data.createNation(random, n);
        double regionPop = 0;
        double nationPop = 0;
        // Summed before the transfer, so the total includes the region.
        for (Settlement o : data.settlementsOf(n.id)) nationPop += o.population;
        for (Settlement s : region) {
            regionPop += s.population;
            s.separatism = 0;
            data.transferSettlement(level, s, fresh);
        }
        Settlement newCapital = data.settlementsOf(fresh.id).stream()
            .max(Comparator.comparingDouble(o -> o.population)).orElse(null);
        // If no settlement ended up in the new nation, it is discarded and null is returned.
        if (newCapital == null) {
            data.removeNationIfEmpty(fresh);
            return null;
        }
        newCapital.capital = true;
        fresh.capitalId = newCapital.id;
        data.addEvent(new WorldEvent(data.year(), "nation_founded", fresh.name, newCapital.name));

        // treasury split by the region's share of the population, at most half
        double share = nationPop <= 0 ? 0.2 : Math.min(0.5, regionPop / nationPop);
        fresh.treasury = n.treasury * share;
        n.treasury -= fresh.treasury;

        Relation r = data.relation(n.id, fresh.id);
        r.contact = true;
        if (peaceful) {
            r.diplomatic = true;
            r.trade = true;
            r.remember(n.id, "peaceful_independence", 15.0);
            // The seceding side remembers a peaceful split more strongly than the parent does.
            r.remember(fresh.id, "peaceful_independence", 25.0);
            Diplomacy.event(level, data, "independence_peaceful", fresh.name, n.name);
        } else {
            r.remember(n.id, "rebellion", -60.0);
            r.remember(fresh.id, "rebellion", -60.0);
            Warfare.declare(level, data, fresh, n, War.Kind.CIVIL, random);
        }
        Territory.recompute(data);
        data.markInfraDirty();
        data.markWarDirty();
        return fresh;
    }
}
