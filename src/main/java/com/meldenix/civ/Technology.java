package com.meldenix.civ;

import com.meldenix.city.CityKind;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Eras and technology. There is no tree to click: research accumulates each year, and a
 * civilisation advances once its research covers the next era's cost AND its economy
 * shows what that era needs (the goods to sustain it, or cities grown large enough).
 * Knowledge also diffuses from anyone further ahead along trade, diplomatic and union ties.
 */
public final class Technology {
    private Technology() {}

    /**
     * This nation's research gain for the year: bigger, richer, more stable and more
     * cooperative societies research faster.
     */
    static double yearlyResearch(CivSavedData data, Nation n) {
        NationEconomy e = n.eco;
        double population = 0;
        for (Settlement s : data.settlementsOf(n.id)) population += s.population;
        double base = 3.0 + Math.sqrt(Math.max(0, e.gdpYear)) * 0.8 + population / 1500.0;
        base *= 0.7 + 0.4 * n.personality.economy() + 0.2 * n.personality.cooperation();
        base *= 0.6 + 0.4 * (e.stability / 100.0);

        // knowledge from more advanced partners multiplies a people's own effort
        double diffusion = 0;
        for (Relation r : data.relations()) {
            if (r.a != n.id && r.b != n.id) continue;
            int friendId = r.a == n.id ? r.b : r.a;
            Nation friend = data.nation(friendId);
            if (friend == null || friend.era.ordinal() <= n.era.ordinal()) continue;
            boolean sameUnion = data.union().members.contains(n.id) && data.union().members.contains(friendId);
            double gap = friend.era.ordinal() - n.era.ordinal();
            if (r.trade && r.bordersOpen()) diffusion += 0.35 * gap;       // real commerce + an open frontier
            else if (r.diplomatic) diffusion += 0.15 * gap;                // formal ties slowly teach
            else if (sameUnion) diffusion += 0.10 * gap;                   // fellow union members
        }
        return base * (1.0 + Math.min(1.2, diffusion));
    }

    /** Snapshot hook for tests. */
    public static double yearlyResearchForTest(CivSavedData data, Nation n) { return yearlyResearch(data, n); }

    /** Whether the world itself shows this civilisation has grown into {@code next}. */
    static boolean ready(CivSavedData data, Nation n, Era next) {
        NationEconomy e = n.eco;
        return switch (next) {
            case FOUNDING -> true;
            case INDUSTRIAL -> e.lastYearProduced[Good.METAL.ordinal()] > 0.0
                    || e.lastYearImported[Good.METAL.ordinal()] > 5.0;     // foundries, or the means to them
            case MODERN -> (e.lastYearProduced[Good.MACHINERY.ordinal()] > 0.0
                    || e.lastYearImported[Good.MACHINERY.ordinal()] > 5.0)
                    && data.settlementsOf(n.id).stream().anyMatch(s -> s.stage >= 3);
            case FUTURE -> e.lastYearProduced[Good.ELECTRONICS.ordinal()] > 0.0;
        };
    }

    /** The yearly pass: accrue research, advance eras, announce who taught them. */
    public static void yearly(ServerLevel level, CivSavedData data) {
        for (Nation n : List.copyOf(data.nations())) {
            if (!n.eraSet) inferEra(data, n);
            double gained = yearlyResearch(data, n);
            n.researchRate = gained;
            Era next = n.era.next();
            if (next == null) continue;
            n.research += gained; // any excess over the era cost carries over
            if (n.research >= next.cost && ready(data, n, next)) {
                n.research -= next.cost;
                n.era = next;
                n.eraSince = data.year();
                Nation teacher = teacher(data, n);
                if (teacher != null) Diplomacy.event(level, data, "tech_adopted", n.name, teacher.name);
                else Diplomacy.event(level, data, "era_" + next.key(), n.name, "");
                data.markInfraDirty();
            }
        }
    }

    /**
     * Who taught them: among diplomatic partners that reached this era earlier or are
     * further ahead, the one with the largest last trade volume.
     */
    private static Nation teacher(CivSavedData data, Nation n) {
        Nation best = null;
        double volume = -1;
        for (Relation r : data.relations()) {
            if ((r.a != n.id && r.b != n.id) || !r.diplomatic) continue;
            Nation p = data.nation(r.a == n.id ? r.b : r.a);
            if (p == null || p.era.ordinal() < n.era.ordinal()
                    || (p.era == n.era && p.eraSince >= n.eraSince)) continue;
            if (r.lastTradeVolume > volume) { volume = r.lastTradeVolume; best = p; }
        }
        return best;
    }

    /**
     * Sets a starting era from what the nation's cities already have: an airport means
     * MODERN, a rail route from one of its settlements INDUSTRIAL, otherwise FOUNDING.
     */
    public static void inferEra(CivSavedData data, Nation n) {
        n.eraSet = true;
        boolean airport = false, rail = false;
        for (Settlement s : data.settlementsOf(n.id)) airport |= s.hasFacility(CityKind.AIRPORT);
        for (Route r : data.routes()) {
            Settlement a = data.byId(r.from);
            if (a != null && a.nationId == n.id && r.rail) { rail = true; break; }
        }
        n.era = airport ? Era.MODERN : rail ? Era.INDUSTRIAL : Era.FOUNDING;
    }

    /** 0..1 through the current era. */
    public static double progress(Nation n) {
        Era next = n.era.next();
        return next == null ? 1.0 : Math.min(1.0, n.research / next.cost);
    }
}
