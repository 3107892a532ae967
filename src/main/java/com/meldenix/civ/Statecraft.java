/*
 * Runs the yearly statecraft step for every nation. beforeRelations picks each nation's strategic
 * goal, and that goal then shapes opinion reasons, treaty utilities, tariffs, coercion motives and
 * war appetite. For each relation, treaties() starts treaty clocks, renews or lapses expired
 * treaties, then lets the keener side make at most one proposal, which the other side accepts,
 * counters or rejects; each outcome is logged as a Deal. afterRelations then runs influence,
 * protectorates, tariffs, embargoes and coercion in that order, and pulls every reputation toward
 * a target. State lives on Nation and Relation (treasuries, memories, masks, overlords) and is
 * changed in place; peaceTalks turns war score and weariness into peace terms.
 */
package com.meldenix.civ;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * State behaviour: strategic goals, treaty lifecycles with proposals and
 * counter-offers, reasons for opinions, influence, protectorate status,
 * tariffs, embargoes, coercion, policy incidents, dynamic reputation and
 * war-weariness peace talks.
 */
public final class Statecraft {
    /**
     * Only static methods; the private constructor blocks instances.
     */
    private Statecraft() {}

    // ---- Goals (strategic objectives) ----

    public enum Goal {
        /**
         * Nations store their goal as an ordinal int in n.goal, and chooseGoal indexes score[] by
         * ordinal, so the order of these constants is what those ints mean.
         */
        HEGEMONY, BALANCE, PROSPERITY, ISOLATION, REVANCHE;
        /**
         * Lowercase name used in event keys such as "goal_" + key(); Locale.ROOT keeps the result
         * the same in every default locale.
         */
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    // Treaty terms in years.
    static final int TRADE_YEARS = 15, PACT_YEARS = 10, ALLIANCE_YEARS = 20;

    /** Goods whose lack a coercer can weaponize. */
    static final Good[] STRATEGIC = {Good.OIL, Good.FUEL, Good.ELECTRONICS, Good.MACHINERY, Good.FOOD};

    /**
     * Any value outside the ordinal range, negative included, reads as no goal (null); callers
     * compare against constants, so null matches none of them.
     */
    public static Goal goal(Nation n) {
        return n.goal >= 0 && n.goal < Goal.values().length ? Goal.values()[n.goal] : null;
    }

    /**
     * Clamps to 0..100 and ignores null; for example 98 + 3 gives 100 and 2 - 4 gives 0.
     */
    static void reputation(Nation n, double delta) {
        if (n != null) n.reputation = Math.max(0.0, Math.min(100.0, n.reputation + delta));
    }

    // ---- Goal selection ----

    /** Runs once per year before relations(): (re)selects goals. */
    public static void beforeRelations(ServerLevel level, CivSavedData data, RandomSource random) {
        int year = data.year();
        // Works on a shuffled copy because chooseGoal counts other nations' current HEGEMONY
        // goals, so goals picked earlier in the loop affect later ones; shuffling spreads that
        // advantage instead of favouring list order.
        List<Nation> order = new ArrayList<>(data.nations());
        Collections.shuffle(order, new Random(random.nextLong()));
        for (Nation n : order) {
            Goal current = goal(n);
            // A BALANCE or REVANCHE goal whose target nation is no longer in data has its term
            // zeroed, so the check below lets chooseGoal run this year.
            if ((current == Goal.REVANCHE || current == Goal.BALANCE)
                    && data.nation(n.goalTarget) == null) {
                n.goalUntil = 0; // target gone: re-evaluate this year
            }
            // A goal is kept until its term ends; a nation with no goal is sent to chooseGoal
            // every year.
            if (current != null && year < n.goalUntil) continue;
            chooseGoal(level, data, n, random);
        }
    }

    private static void chooseGoal(ServerLevel level, CivSavedData data, Nation n, RandomSource random) {
        // Young nations wait 4 to 8 years: floorMod(id * 7, 5) is 0..4. For id 3, 21 mod 5 = 1, so
        // nothing is chosen before 5 years, and the goal stays as it was.
        if (n.years() < 4 + Math.floorMod(n.id * 7, 5)) return;
        Personality p = n.personality;
        double mine = Warfare.strength(data, n);
        // rank counts the nations strictly stronger than n, so 0 means strongest; rivals counts
        // other nations now holding HEGEMONY.
        int rank = 0, rivals = 0;
        for (Nation o : data.nations()) {
            if (o == n) continue;
            if (Warfare.strength(data, o) > mine) rank++;
            if (goal(o) == Goal.HEGEMONY) rivals++;
        }
        // The strongest frightening rival among related nations: the one to balance against.
        Nation threat = null;
        double threatPower = 0;
        // Among nations sharing a relation with n, the threat must be over 1.4 times n's strength,
        // have expansion above 0.35 and opinionOf(n.id) below 30; the strongest such nation wins.
        for (Relation r : data.relations()) {
            if (r.a != n.id && r.b != n.id) continue;
            Nation o = data.nation(r.other(n.id));
            if (o == null) continue;
            double s = Warfare.strength(data, o);
            if (s > mine * 1.4 && o.personality.expansion() > 0.35
                    && r.opinionOf(n.id) < 30 && s > threatPower) {
                threat = o;
                threatPower = s;
            }
        }
        double[] score = new double[Goal.values().length];
        // Example: expansion 0.6, rank 0, era ordinal 2 and one rival give 0.6 + 0.45 + 0.1 - 0.4
        // = 0.75.
        score[Goal.HEGEMONY.ordinal()] = p.expansion()
                + (rank == 0 ? 0.45 : rank == 1 ? 0.1 : -0.5) + n.era.ordinal() * 0.05
                - rivals * 0.4;
        // -9 puts BALANCE out of reach when there is no threat, since the noise below adds at most
        // 0.3.
        score[Goal.BALANCE.ordinal()] = threat == null ? -9 : 0.8 + p.cooperation() * 0.4;
        score[Goal.PROSPERITY.ordinal()] = p.economy() + p.peace() * 0.3;
        score[Goal.ISOLATION.ordinal()] = p.isolation() * 1.1 - 0.1;
        // Also -9, so chooseGoal never picks REVANCHE; when a revanche term ends, another goal
        // replaces it.
        score[Goal.REVANCHE.ordinal()] = -9; // only ever set by lost land
        // Up to 0.3 of noise per goal breaks near-ties differently each time.
        for (int i = 0; i < score.length; i++) score[i] += random.nextDouble() * 0.3;
        int best = 0;
        // Strict comparison, so an exact tie keeps the lower ordinal.
        for (int i = 1; i < score.length; i++) if (score[i] > score[best]) best = i;
        Goal g = Goal.values()[best];
        // Counts as a change only if the goal differs or BALANCE moves to a new target, so
        // renewing the same goal emits no event.
        boolean changed = n.goal != best
                || (g == Goal.BALANCE && threat != null && n.goalTarget != threat.id);
        n.goal = best;
        // goalTarget 0 means no target; other methods test self.goalTarget != 0 for this.
        n.goalTarget = g == Goal.BALANCE && threat != null ? threat.id : 0;
        // The new goal lasts 8 to 15 years, since nextInt(8) gives 0..7.
        n.goalUntil = data.year() + 8 + random.nextInt(8);
        if (changed) Diplomacy.event(level, data, "goal_" + g.key(), n.name,
                g == Goal.BALANCE && threat != null ? threat.name : "");
    }

    /** Conquest bookkeeping: lost cities make REVANCHE the dominant goal. */
    static void onLostSettlement(ServerLevel level, CivSavedData data, Nation loser, Nation captor) {
        // Skips when the loser is no longer in data.
        if (loser == null || captor == null || data.nation(loser.id) == null) return;
        boolean changed = goal(loser) != Goal.REVANCHE || loser.goalTarget != captor.id;
        loser.goal = Goal.REVANCHE.ordinal();
        loser.goalTarget = captor.id;
        // A 25-year term, so beforeRelations keeps REVANCHE unless the captor disappears first.
        loser.goalUntil = data.year() + 25;
        if (changed) Diplomacy.event(level, data, "goal_revanche", loser.name, captor.name);
    }

    // ---- Reason vocabulary ----

    /** Adds this module's reasons (key, delta) for self about other. */
    static void reasons(List<Relation.Reason> list, CivSavedData data,
            Relation r, Nation self, Nation other) {
        // Centred on 50: another nation's reputation of 80 gives +9, and 20 gives -9.
        Diplomacy.add(list, "reputation", (other.reputation - 50) * 0.3);
        Goal g = goal(self);
        // Keys are only added when they apply, so a neutral relation gets no balancing or
        // lost_land entry at all.
        if (g == Goal.BALANCE && self.goalTarget == other.id) Diplomacy.add(list, "balancing", -12);
        if (g == Goal.REVANCHE && self.goalTarget == other.id) Diplomacy.add(list, "lost_land", -25);
        if (g == Goal.ISOLATION) Diplomacy.add(list, "isolationist", -5);
        if (g == Goal.BALANCE && goal(other) == Goal.BALANCE
                && self.goalTarget == other.goalTarget && self.goalTarget != 0)
            Diplomacy.add(list, "shared_threat", 15);
        if (self.overlord == other.id) Diplomacy.add(list, "protector", 15);
        if (other.overlord == self.id) Diplomacy.add(list, "our_protectorate", 10);
        // Only tariffs above 0.04 count, at -50 per unit, capped at -20: 0.10 gives -5, and 0.40
        // or more gives -20.
        double t = r.tariffBy(other.id);
        if (t > 0.04) Diplomacy.add(list, "tariffs", -Math.min(20, t * 50));
        if (r.embargoBy(other.id) != 0) Diplomacy.add(list, "embargo", -20);
        Diplomacy.add(list, "resources", -Economy.resourceGrudge(data, self, other));
        Diplomacy.add(list, "power_rivalry", -Warfare.powerRivalry(data, self, other));
        // Both nations at 1.35 or more in the same skill slot, index 1 or 2, add a flat -8.
        if ((self.eco.skill[1] >= 1.35 && other.eco.skill[1] >= 1.35)
                || (self.eco.skill[2] >= 1.35 && other.eco.skill[2] >= 1.35))
            Diplomacy.add(list, "market_rivalry", -8);
        // Influence above 5 adds 0.15 per point, capped at +15: 60 gives 9, and 100 or more gives
        // 15.
        double inf = r.influenceOf(other.id);
        if (inf > 5) Diplomacy.add(list, "influence", Math.min(15, inf * 0.15));
        int memorials = Ruins.memorialsAgainst(data, self.id, other.id);
        // Each memorial costs 6, capped at 12, so two or more give the full -12.
        if (memorials > 0) Diplomacy.add(list, "war_memorial", -Math.min(12, memorials * 6));
    }

    // ---- Treaty lifecycles ----

    // Renews or lapses expired treaties, then negotiates at most one new treaty per year.
    static void treaties(ServerLevel level, CivSavedData data, Relation r, Nation a, Nation b,
            RandomSource random) {
        int year = data.year();
        // Start the clock for treaties that have none yet.
        if (r.trade && r.tradeUntil == 0) r.tradeUntil = year + TRADE_YEARS;
        if (r.nonAggression && r.pactUntil == 0) r.pactUntil = year + PACT_YEARS;
        if (r.alliance && r.allianceUntil == 0) r.allianceUntil = year + ALLIANCE_YEARS;
        // Expired treaties are evaluated for renewal before anything else.
        if (r.trade && year >= r.tradeUntil) renew(level, data, r, a, b, "trade");
        if (r.nonAggression && year >= r.pactUntil) renew(level, data, r, a, b, "pact");
        if (r.alliance && year >= r.allianceUntil) renew(level, data, r, a, b, "alliance");

        // Eligibility is judged by the less friendly side's opinion.
        double both = Math.min(r.opinionA, r.opinionB);
        // One proposal per year, in order: trade, pact, alliance, border.
        String[] order = {"trade", "pact", "alliance", "border"};
        for (String kind : order) {
            if (!eligible(data, r, kind, both)) continue;
            double wantA = utility(data, r, kind, a, b), wantB = utility(data, r, kind, b, a);
            // On equal wants a proposes; want is the proposer's utility.
            Nation proposer = wantA >= wantB ? a : b, receiver = proposer == a ? b : a;
            double want = Math.max(wantA, wantB);
            // A kind nobody wants is skipped, and the loop moves on to the next kind.
            if (want < 0.3) continue; // nobody wants to sign this
            propose(level, data, r, kind, proposer, receiver, want, random);
            // The first proposal ends the year's negotiation, whether it was signed or rejected.
            return; // the year's negotiation is spent
        }
    }

    private static boolean eligible(CivSavedData data, Relation r, String kind, double both) {
        return switch (kind) {
            // Trade needs no sanctions in either direction; the default case is the border, which
            // must be shared, unsettled and have disputed tiles.
            case "trade" -> !r.trade && !r.anySanctions() && both > -5;
            case "pact" -> !r.nonAggression && both > 0;
            case "alliance" -> !r.alliance && both > 30;
            default -> r.border && !r.borderSettled && data.disputedTiles(r.a, r.b) > 0 && both > -15;
        };
    }

    /** Willingness of self to ratify kind right now. */
    static double utility(CivSavedData data, Relation r, String kind, Nation self, Nation other) {
        // op is the opinion opinionOf gives for self; rep is other's reputation centred on 50, so
        // 70 gives 0.2.
        double op = r.opinionOf(self.id);
        Personality p = self.personality;
        double rep = (other.reputation - 50) / 100.0;
        Goal g = goal(self);
        boolean targetIsOther = self.goalTarget == other.id
                && (g == Goal.REVANCHE || g == Goal.BALANCE);
        return switch (kind) {
            // Example: op 25 (0.5), complementary (0.5), economy 0.6 (0.3), isolation 0.2 (-0.12),
            // rep 0.2 (0.12) and PROSPERITY (0.4) give 1.7.
            case "trade" -> op / 50 + (WorldMarket.complementary(self, other) ? 0.5 : 0)
                    + p.economy() * 0.5 - p.isolation() * 0.6 + rep * 0.6
                    + (g == Goal.PROSPERITY ? 0.4 : g == Goal.ISOLATION ? -0.5 : 0)
                    - (targetIsOther ? 0.8 : 0);
            case "pact" -> op / 40 + p.peace() * 0.8 - p.expansion() * 0.5 + rep * 0.8
                    + (fears(data, self, other) ? 0.6 : 0)
                    + (g == Goal.PROSPERITY ? 0.3 : 0) - (g == Goal.HEGEMONY ? 0.3 : 0)
                    - (targetIsOther ? 1.0 : 0);
            // Starts at -0.6 and loses 0.3 for each alliance self holds and 0.15 for each one
            // other holds, so nations with many alliances rarely take on more.
            case "alliance" -> op / 40 - 0.6 + p.cooperation() * 0.8 - p.isolation() * 0.8 + rep
                    + (hasReason(r, "common_enemy") ? 0.8 : 0)
                    + (sharedTarget(data, self, other) ? 1.0 : 0)
                    + (g == Goal.ISOLATION ? -0.8 : 0)
                    + (other.overlord == self.id || self.overlord == other.id ? 0.6 : 0)
                    // existing alliances on either side make another one less attractive
                    - 0.3 * allies(data, self.id) - 0.15 * allies(data, other.id)
                    // without a threat to face, an alliance is worth less
                    - (anyThreat(data, r, self, other) ? 0 : 0.4)
                    // rival powers are reluctant partners
                    - Warfare.powerRivalry(data, self, other) / 20.0;
            // The border case; REVANCHE against other subtracts a full 1, which is enough to sink
            // most border settlements.
            default -> op / 50 + p.peace() * 0.5 - p.expansion() * 0.6 + rep * 0.4
                    // A revanchist won't settle the border with its target.
                    + (g == Goal.REVANCHE && self.goalTarget == other.id ? -1 : 0);
        };
    }

    /** Number of alliances the nation holds. */
    static int allies(CivSavedData data, int id) {
        // Counts every relation flagged alliance that involves id, whatever kind of alliance it
        // is.
        int count = 0;
        for (Relation r : data.relations()) {
            if (r.alliance && (r.a == id || r.b == id)) count++;
        }
        return count;
    }

    // Is anybody around worth allying against? Active common enemies, a shared
    // rival, the balancing target (unless that target IS the proposed partner),
    // or a third power self fears.
    private static boolean anyThreat(CivSavedData data, Relation r, Nation self, Nation other) {
        // Any one of these is enough; the scan over all nations looks only for third parties self
        // fears.
        if (hasReason(r, "common_enemy") || sharedTarget(data, self, other)) return true;
        if (goal(self) == Goal.BALANCE && self.goalTarget != 0 && self.goalTarget != other.id) return true;
        for (Nation x : data.nations()) {
            if (x != self && x != other && fears(data, self, x)) return true;
        }
        return false;
    }

    private static boolean fears(CivSavedData data, Nation self, Nation other) {
        // Stricter than chooseGoal's threat: over 1.8 times the strength and expansion above 0.5.
        return Warfare.strength(data, other) > Warfare.strength(data, self) * 1.8
                && other.personality.expansion() > 0.5;
    }

    private static boolean sharedTarget(CivSavedData data, Nation self, Nation other) {
        // True only when self balances against a third nation and other's relation with that
        // nation shows opinionOf(other.id) below -20; with no such relation it is false.
        if (goal(self) != Goal.BALANCE || self.goalTarget == 0 || self.goalTarget == other.id) return false;
        Relation r = data.existingRelation(other.id, self.goalTarget);
        return r != null && r.opinionOf(other.id) < -20; // other dislikes our target too
    }

    private static boolean hasReason(Relation r, String key) {
        // Checks both sides' reason lists, so a common_enemy reason held by either nation counts.
        for (Relation.Reason rs : r.reasonsA) if (rs.key().equals(key)) return true;
        for (Relation.Reason rs : r.reasonsB) if (rs.key().equals(key)) return true;
        return false;
    }

    private static double tariffWish(Nation n) {
        Goal g = goal(n);
        // No goal falls into the 0.05 branch.
        return g == Goal.PROSPERITY ? 0.0 : g == Goal.ISOLATION ? 0.15 : 0.05;
    }

    private static void propose(ServerLevel level, CivSavedData data, Relation r, String kind,
            Nation proposer, Nation receiver, double want, RandomSource random) {
        int year = data.year();
        // u is the receiver's utility; want is the proposer's.
        double u = utility(data, r, kind, receiver, proposer); // receiver's willingness
        switch (kind) {
            case "trade" -> {
                double t = Math.max(tariffWish(proposer), 0);
                // Above 0.35 the receiver accepts the proposer's tariff. Between 0.05 and 0.35 it
                // counters with the higher wish plus 0.1, capped at 0.30. A PROSPERITY proposer
                // (0) facing an ISOLATION receiver (0.15) is offered 0.25, and signs only if want
                // exceeds 0.40.
                if (u > 0.35) signTrade(level, data, r, proposer, receiver, t, "accepted");
                else if (u > 0.05) {
                    double counter = Math.min(0.30, Math.max(t, tariffWish(receiver)) + 0.1);
                    if (want - counter > 0.15) signTrade(level, data, r, proposer, receiver, counter, "countered");
                    else reject(data, r, kind, proposer, receiver, (int) Math.round(counter * 100));
                } else reject(data, r, kind, proposer, receiver, (int) Math.round(t * 100));
            }
            case "pact" -> {
                // A lukewarm receiver (0.1 to 0.4) paired with a keen proposer gets a half-length
                // pact: 10 / 2 = 5 years.
                if (u > 0.4) signPact(level, data, r, proposer, receiver, PACT_YEARS, "accepted");
                else if (u > 0.1 && want > 0.4)
                    signPact(level, data, r, proposer, receiver, PACT_YEARS / 2, "countered");
                else reject(data, r, kind, proposer, receiver, PACT_YEARS);
            }
            case "alliance" -> {
                // full is an offensive alliance; when u exceeds 0.7 the receiver signs whichever
                // version was proposed, since defensive = !full.
                boolean full = want > 1.0
                        && (goal(proposer) == Goal.HEGEMONY || hasReason(r, "common_enemy"));
                // In the middle band a full offer is cut down to a defensive one; a rejection logs
                // the kind as "alliance" or "defensive".
                if (u > 0.7) signAlliance(level, data, r, proposer, receiver, !full, "accepted");
                else if (u > 0.35 && full && want > 0.5)
                    signAlliance(level, data, r, proposer, receiver, true, "countered");
                else reject(data, r, full ? "alliance" : "defensive", proposer, receiver, 0);
            }
            default -> {
                if (u > 0.2) {
                    // Settling is permanent: eligible() never proposes a border again once
                    // borderSettled is true.
                    r.borderSettled = true;
                    r.remember(r.a, "border_settled", 10);
                    r.remember(r.b, "border_settled", 10);
                    data.addDeal(new CivSavedData.Deal(year, proposer.id, receiver.id,
                            "border", "accepted", data.disputedTiles(r.a, r.b)));
                    Diplomacy.event(level, data, "border_settled", proposer, receiver);
                } else reject(data, r, kind, proposer, receiver, 0);
            }
        }
    }

    private static void reject(CivSavedData data, Relation r, String kind, Nation proposer,
            Nation receiver, int value) {
        // Only the proposer gains the -4 memory; the value logged is the offered tariff percent or
        // pact years, or 0.
        r.remember(proposer.id, "proposal_rejected", -4);
        data.addDeal(new CivSavedData.Deal(data.year(), proposer.id, receiver.id, kind, "rejected", value));
    }

    private static void signTrade(ServerLevel level, CivSavedData data, Relation r,
            Nation proposer, Nation receiver, double tariff, String outcome) {
        r.trade = true;
        // dealTariff is copied to both tariffs by tariffs() every year while trade holds.
        r.dealTariff = tariff;
        r.tradeUntil = data.year() + TRADE_YEARS;
        data.addDeal(new CivSavedData.Deal(data.year(), proposer.id, receiver.id, "trade",
                outcome, (int) Math.round(tariff * 100)));
        Diplomacy.event(level, data, "trade", proposer, receiver);
    }

    private static void signPact(ServerLevel level, CivSavedData data, Relation r,
            Nation proposer, Nation receiver, int years, String outcome) {
        r.nonAggression = true;
        // Counter-signed pacts run for 5 years instead of 10.
        r.pactUntil = data.year() + years;
        data.addDeal(new CivSavedData.Deal(data.year(), proposer.id, receiver.id, "pact",
                outcome, years));
        Diplomacy.event(level, data, "pact", proposer, receiver);
    }

    private static void signAlliance(ServerLevel level, CivSavedData data, Relation r,
            Nation proposer, Nation receiver, boolean defensive, String outcome) {
        r.alliance = true;
        r.defensive = defensive;
        // Both alliance kinds run 20 years.
        r.allianceUntil = data.year() + ALLIANCE_YEARS;
        data.addDeal(new CivSavedData.Deal(data.year(), proposer.id, receiver.id,
                defensive ? "defensive" : "alliance", outcome, ALLIANCE_YEARS));
        Diplomacy.event(level, data, defensive ? "defensive_alliance" : "alliance", proposer, receiver);
    }

    private static void renew(ServerLevel level, CivSavedData data, Relation r, Nation a,
            Nation b, String kind) {
        // The +0.25 inertia means each side only needs a bare utility above -0.15 to renew.
        double ua = utility(data, r, kind, a, b) + 0.25; // existing treaty inertia
        double ub = utility(data, r, kind, b, a) + 0.25;
        int year = data.year();
        // Both sides must clear the bar, otherwise the treaty lapses.
        if (ua > 0.1 && ub > 0.1) {
            switch (kind) {
                case "trade" -> r.tradeUntil = year + TRADE_YEARS;
                case "pact" -> r.pactUntil = year + PACT_YEARS;
                default -> r.allianceUntil = year + ALLIANCE_YEARS;
            }
            reputation(a, 1);
            reputation(b, 1);
            int value = switch (kind) {
                case "trade" -> (int) Math.round(r.dealTariff * 100);
                case "pact" -> PACT_YEARS;
                default -> ALLIANCE_YEARS;
            };
            data.addDeal(new CivSavedData.Deal(year, a.id, b.id, kind, "renewed", value));
        } else {
            // Lapse: the reluctant side lets it go.
            Nation refuser = ua < ub ? a : b, other = refuser == a ? b : a;
            switch (kind) {
                // Clearing dealTariff lets tariffs() fall back to baseTariff from the next run.
                case "trade" -> { r.trade = false; r.dealTariff = 0; }
                case "pact" -> r.nonAggression = false;
                default -> r.alliance = false;
            }
            data.addDeal(new CivSavedData.Deal(year, refuser.id, other.id, kind, "lapsed", 0));
            Diplomacy.event(level, data, kind + "_expired", a, b);
        }
    }

    // ---- Influence, protectorates, coercion, incidents, reputation ----

    public static void afterRelations(ServerLevel level, CivSavedData data, RandomSource random) {
        // Influence runs before protectorates so this year's investment counts toward their
        // thresholds. Embargoes rebuild their masks before coercion, so a coercion embargo set
        // this year stays in its mask until the next run restores it from coerceMask.
        influence(level, data, random);
        protectorates(level, data, random);
        tariffs(level, data);
        embargoes(level, data);
        coercion(level, data, random);
        // An 8% pull per year with no clamp here; since targets lie in 5..95, values inside 0..100
        // stay there. Reputation 30 with target 70 becomes 33.2.
        for (Nation n : data.nations()) n.reputation += (reputationTarget(data, n) - n.reputation) * 0.08;
    }

    /** The reputation a nation drifts toward. */
    static double reputationTarget(CivSavedData data, Nation n) {
        Personality p = n.personality;
        // Personality terms are centred on 0.5: cooperation 0.9 adds 7.2, and expansion 0.9 takes
        // off 4.8.
        double target = 50 + 18 * (p.cooperation() - 0.5) + 8 * (p.peace() - 0.5)
                - 12 * (p.expansion() - 0.5);
        int treaties = 0, sanctionedBy = 0;
        for (Relation r : data.relations()) {
            if (r.a != n.id && r.b != n.id) continue;
            if (r.trade) treaties++;
            if (r.nonAggression) treaties++;
            if (r.alliance) treaties += 2;
            if (r.sanctionsBy(r.other(n.id))) sanctionedBy++;
        }
        // Treaty credit is 1.5 per point (an alliance counts 2), capped at 14; each partner
        // sanctioning the nation costs 5.
        target += Math.min(14, treaties * 1.5) - sanctionedBy * 5.0;
        if (data.union().isMember(n.id)) target += 4;
        // Each non-civil war where the nation is leaderA costs 8.
        for (War w : data.wars()) if (w.kind != War.Kind.CIVIL && w.leaderA() == n.id) target -= 8;
        int subjects = 0;
        for (Nation o : data.nations()) if (o.overlord == n.id) subjects++;
        target -= subjects * 2.0;
        // Clamped to 5..95.
        return Math.max(5, Math.min(95, target));
    }

    /** Much stronger nations buy influence with aid and sell arms. */
    private static void influence(ServerLevel level, CivSavedData data, RandomSource random) {
        IntSet coldCamps = Warfare.coldWarCamps(data);
        for (Relation r : data.relations()) {
            Nation a = data.nation(r.a), b = data.nation(r.b);
            if (a == null || b == null) continue;
            // Runs both directions, so either side can act as the big nation.
            if (r.diplomatic && !r.atWar) for (int k = 0; k < 2; k++) {
                Nation big = k == 0 ? a : b, small = k == 0 ? b : a;
                double sb = Warfare.strength(data, big), ss = Warfare.strength(data, small);
                // The investor must be at least 1.6 times as strong.
                if (sb < ss * 1.6) continue; // only much stronger nations buy loyalty
                Goal g = goal(big);
                boolean investor = g == Goal.HEGEMONY || g == Goal.PROSPERITY
                        || big.personality.cooperation() > 0.6;
                if (investor && big.treasury > 300 && r.opinionOf(big.id) > -10
                        && r.opinionOf(small.id) > -30 && g != Goal.ISOLATION) {
                    // 2% of the treasury, capped at 40; with more than 300 in treasury that is
                    // over 6. The recipient gets 80%, and the other 20% is gone.
                    double invest = Math.min(big.treasury * 0.02, 40);
                    big.treasury -= invest;
                    small.treasury += invest * 0.8; // service, not pure transfer
                    // Influence grows faster with a friendly recipient.
                    r.addInfluence(big.id, invest / 6 * (1 + r.opinionOf(small.id) / 100.0));
                    // Only about 15% of aid payments are logged as deals.
                    if (random.nextFloat() < 0.15F) {
                        data.addDeal(new CivSavedData.Deal(data.year(), big.id, small.id, "aid",
                                "accepted", (int) invest));
                    }
                }
                // Arms sales to a weaker nation at war or in a cold-war camp.
                if ((small.inWar || coldCamps.contains(small.id))
                        && big.era.ordinal() >= small.era.ordinal() && r.opinionOf(big.id) > 10) {
                    // 5% of the buyer's treasury, capped at 60; sales only happen when the price
                    // tops 5, so the buyer needs over 100. The machinery bought is the price over
                    // its base price.
                    double price = Math.min(small.treasury * 0.05, 60);
                    if (price > 5) {
                        small.treasury -= price;
                        big.treasury += price;
                        small.eco.stock[Good.MACHINERY.ordinal()] += price / Good.MACHINERY.basePrice;
                        r.addInfluence(big.id, 4);
                        if (random.nextFloat() < 0.2F) {
                            Diplomacy.event(level, data, "arms_sale", big, small);
                        }
                    }
                }
            }
            // Every relation with both nations present decays 5% a year, so unpaid influence
            // halves in about 14 years.
            r.influenceA *= 0.95; // influence fades without continuing payments
            r.influenceB *= 0.95;
        }
    }

    /** PROTECTORATE status: vassal-like, short of absorption. */
    private static void protectorates(ServerLevel level, CivSavedData data, RandomSource random) {
        for (Nation n : List.copyOf(data.nations())) {
            if (n.overlord != 0) {
                Nation lord = data.nation(n.overlord);
                Relation r = lord == null ? null : data.existingRelation(n.id, lord.id);
                // A missing lord or relation frees the protectorate without an event.
                if (lord == null || r == null) { n.overlord = 0; continue; }
                // Release happens below 30 influence, while acquisition needs 55; a protectorate
                // holding between the two keeps its status.
                boolean free = r.influenceOf(lord.id) < 30 || r.opinionOf(n.id) < -10 || r.atWar
                        || Warfare.strength(data, n) > Warfare.strength(data, lord) * 0.8;
                if (free) { // low influence, bad opinion, war or its own strength end the protectorate
                    n.overlord = 0;
                    r.remember(lord.id, "independence", -10);
                    Diplomacy.event(level, data, "independence", n, lord);
                    continue;
                }
                // 4% of the protectorate's treasury goes to the lord each year.
                double tribute = n.treasury * 0.04;
                n.treasury -= tribute;
                lord.treasury += tribute;
                // A protectorate joins its lord's sanctions.
                for (Relation lr : List.copyOf(data.relations())) {
                    if (lr.a != lord.id && lr.b != lord.id) continue;
                    if (!lr.sanctionsBy(lord.id)) continue;
                    int x = lr.other(lord.id);
                    if (x == n.id) continue;
                    Relation nr = data.existingRelation(n.id, x);
                    // Joining needs a diplomatic relation with the sanctioned nation and no
                    // existing sanction from n; trade there is cancelled.
                    if (nr != null && nr.diplomatic && !nr.sanctionsBy(n.id)) {
                        nr.setSanctions(n.id, true);
                        nr.sanctionsSince = data.year();
                        nr.trade = false;
                        Nation target = data.nation(x);
                        if (target != null) Diplomacy.event(level, data, "joins_sanctions", n, target);
                    }
                }
                continue;
            }
            // Acquisition of new protectorates: high influence gated.
            for (Relation r : data.relations()) {
                // Only nations without a lord reach this point; the lord must itself be free and
                // not at war with n, and n must not be isolationist or hegemonic.
                if (r.a != n.id && r.b != n.id) continue;
                Nation lord = data.nation(r.other(n.id));
                if (lord == null || lord.overlord != 0 || r.atWar) continue;
                Goal g = goal(n);
                if (g == Goal.ISOLATION || g == Goal.HEGEMONY) continue;
                // Needs influence of 55 or more, opinion above 20 and under 45% of the lord's
                // strength; break keeps it to one lord.
                if (r.influenceOf(lord.id) >= 55 && r.opinionOf(n.id) > 20
                        && Warfare.strength(data, n) < Warfare.strength(data, lord) * 0.45) {
                    n.overlord = lord.id;
                    r.remember(n.id, "protection", 10);
                    Diplomacy.event(level, data, "protectorate", n, lord);
                    break;
                }
            }
        }
    }

    /**
     * True when either nation is the other's overlord; a missing nation gives false.
     */
    public static boolean bound(CivSavedData data, int x, int y) {
        Nation nx = data.nation(x), ny = data.nation(y);
        return nx != null && ny != null && (nx.overlord == y || ny.overlord == x);
    }

    // ---- Tariffs ----

    private static double baseTariff(Nation self, Nation other, Relation r) {
        // No goal is treated as BALANCE, which takes the default 0.10.
        double t = switch (goal(self) == null ? Goal.BALANCE : goal(self)) {
            case PROSPERITY -> 0.03;
            case ISOLATION -> 0.30;
            case REVANCHE -> 0.12;
            default -> 0.10;
        };
        // Example: REVANCHE (0.12) against its own hostile target adds 0.10 and 0.15, giving 0.37;
        // a protector link caps any result at 0.03.
        if (r.opinionOf(self.id) < -30) t += 0.10;
        if (self.goalTarget == other.id
                && (goal(self) == Goal.REVANCHE || goal(self) == Goal.BALANCE)) t += 0.15;
        if (self.overlord == other.id || other.overlord == self.id) t = Math.min(t, 0.03);
        return t;
    }

    private static void tariffs(ServerLevel level, CivSavedData data) {
        for (Relation r : data.relations()) {
            Nation a = data.nation(r.a), b = data.nation(r.b);
            if (a == null || b == null || !r.diplomatic) continue;
            // While a trade treaty holds, the deal tariff applies both ways and retaliation and
            // trade-war checks are skipped.
            if (r.trade) { // deal-locked tariffs
                r.tariffA = r.dealTariff;
                r.tariffB = r.dealTariff;
                continue;
            }
            double ta = baseTariff(a, b, r), tb = baseTariff(b, a, r);
            // Retaliation: an unbound partner matches a much higher tariff.
            if (!bound(data, a.id, b.id)) {
                double baseA = ta, baseB = tb;
                if (baseB > baseA + 0.08) ta = baseB;
                if (baseA > baseB + 0.08) tb = baseA;
            }
            r.tariffA = Math.min(0.5, ta);
            r.tariffB = Math.min(0.5, tb);
            // A trade war needs both tariffs at 0.25 or more after the 0.5 cap.
            boolean war = r.tariffA >= 0.25 && r.tariffB >= 0.25;
            // A trade war is remembered only while no trade_war memory exists.
            boolean remembered = false;
            // A trade_war memory held by either side blocks a repeat event.
            for (Relation.Memory m : r.memories)
                if (m.key.equals("trade_war")) { remembered = true; break; }
            if (war && !remembered) {
                r.remember(r.a, "trade_war", -10);
                r.remember(r.b, "trade_war", -10);
                Diplomacy.event(level, data, "trade_war", a, b);
            }
        }
    }

    // ---- Embargoes ----

    private static void embargoes(ServerLevel level, CivSavedData data) {
        double[] world = new double[Good.COUNT];
        for (Nation n : data.nations())
            for (int i = 0; i < Good.COUNT; i++) world[i] += n.eco.produced[i];
        for (Relation r : data.relations()) {
            Nation a = data.nation(r.a), b = data.nation(r.b);
            if (a == null || b == null) continue;
            for (int k = 0; k < 2; k++) {
                Nation self = k == 0 ? a : b, other = k == 0 ? b : a;
                int old = r.embargoBy(self.id);
                // Sanctions, no diplomacy or war clear the mask to 0 without any event.
                if (r.sanctionsBy(self.id) || !r.diplomatic || r.atWar) { // no separate embargo here
                    r.setEmbargo(self.id, 0);
                    continue;
                }
                double opinion = r.opinionOf(self.id);
                int mask = 0;
                for (Good g : STRATEGIC) {
                    // Masks hold one bit per good ordinal in an int.
                    int i = g.ordinal(), bit = 1 << i;
                    // A world total of 0.5 or less gives a share of 0 rather than dividing by a
                    // near-zero amount.
                    double share = world[i] > 0.5 ? self.eco.produced[i] / world[i] : 0;
                    // Starting needs a 30% share and opinion below -25, while keeping needs only
                    // 20% and -15: a share of 0.25 at -20 keeps an existing embargo but starts
                    // none.
                    boolean keep = (old & bit) != 0 && share >= 0.20 && opinion < -15;
                    boolean start = share >= 0.30 && opinion < -25;
                    if (keep || start) mask |= bit;
                }
                // A live coercion holds its goods regardless of opinion.
                if (r.coercer == self.id && data.year() < r.coerceUntil) mask |= r.coerceMask;
                // Events fire only on change: each newly added good emits an event and a -10
                // memory for other. Dropping some bits while others remain emits nothing.
                if (mask != old) {
                    for (Good g : STRATEGIC) {
                        int bit = 1 << g.ordinal();
                        if ((mask & bit) != 0 && (old & bit) == 0) {
                            Diplomacy.event(level, data, "embargo_" + g.key(), self, other);
                            r.remember(other.id, "embargo_imposed", -10);
                        }
                    }
                    if (mask == 0) Diplomacy.event(level, data, "embargo_lifted", self, other);
                    r.setEmbargo(self.id, mask);
                }
            }
        }
    }

    // ---- Coercion ----

    private static void coercion(ServerLevel level, CivSavedData data, RandomSource random) {
        int year = data.year();
        for (Relation r : data.relations()) {
            // Skips relations with sanctions in either direction, without diplomacy, or at war.
            if (!r.diplomatic || r.atWar || r.anySanctions()) continue;
            for (int k = 0; k < 2; k++) {
                Nation supplier = data.nation(k == 0 ? r.a : r.b);
                Nation buyer = data.nation(k == 0 ? r.b : r.a);
                if (supplier == null || buyer == null) continue;
                // Skips this supplier while it has a coercion running on this relation.
                if (r.coercer == supplier.id && year < r.coerceUntil) continue; // coercion still running
                // The buyer's worst single-supplier dependence on strategics.
                Good good = null;
                double depend = 0;
                // Picks the good the buyer depends on this supplier for most; a tie keeps the
                // earlier STRATEGIC entry, and under 0.4 nothing happens.
                for (Good g : STRATEGIC) {
                    double d = Trade.dependence(data, buyer, supplier.id, g);
                    if (d > depend) { depend = d; good = g; }
                }
                if (good == null || depend < 0.4) continue;
                Goal goal = goal(supplier);
                boolean motive = r.opinionOf(supplier.id) < -10
                        || goal == Goal.HEGEMONY
                        || (goal == Goal.BALANCE && supplier.goalTarget == buyer.id);
                // Even with a motive, coercion is attempted in only 15% of years.
                if (!motive || random.nextFloat() > 0.15F) continue;
                double stronger = Warfare.strength(data, supplier) > Warfare.strength(data, buyer) ? 0.2 : 0;
                // Example: dependence 0.6 (0.48), stronger (0.2), vengeance 0.5 (-0.15) and
                // isolation 0.5 (-0.1) give 0.43.
                double yieldChance = depend * 0.8 + stronger - buyer.personality.vengeance() * 0.3
                        - buyer.personality.isolation() * 0.2;
                if (random.nextDouble() < yieldChance) {
                    // Concession: tribute flows, but the humiliation is remembered
                    // and costs the supplier reputation.
                    double tribute = Math.max(0, buyer.treasury * 0.08);
                    buyer.treasury -= tribute;
                    supplier.treasury += tribute;
                    r.remember(buyer.id, "coerced", -15);
                    reputation(supplier, -3);
                    Diplomacy.event(level, data, "coercion_yielded", supplier, buyer);
                } else { // defiance: a three-year embargo on the good
                    // Uses the relation's single coercion slot, replacing any earlier coercer, for
                    // 3 years.
                    r.coercer = supplier.id;
                    r.coerceMask = 1 << good.ordinal();
                    r.coerceUntil = year + 3;
                    r.remember(buyer.id, "coerced", -10);
                    Diplomacy.event(level, data, "coercion_defied", buyer, supplier);
                    // The embargo is set now because embargoes() has already run this year; later
                    // runs keep it through coerceMask.
                    if ((r.embargoBy(supplier.id) & r.coerceMask) == 0) {
                        r.setEmbargo(supplier.id, r.embargoBy(supplier.id) | r.coerceMask);
                        Diplomacy.event(level, data, "embargo_" + good.key(), supplier, buyer);
                    }
                }
            }
        }
    }

    // ---- Policy incidents ----

    static void incidents(ServerLevel level, CivSavedData data, Relation r, Nation a, Nation b,
            RandomSource random) {
        // No incidents while at war.
        if (r.atWar) return;
        int year = data.year();
        for (int k = 0; k < 2; k++) {
            Nation self = k == 0 ? a : b, other = k == 0 ? b : a;
            // Expulsion: spy scandals that stick produce a standoff.
            if (r.diplomatic && memory(r, self.id, "spy_scandal") < -8
                    && memory(r, self.id, "expelled") == 0 && r.opinionOf(self.id) < -25
                    && random.nextFloat() < 0.35F) {
                r.remember(self.id, "expelled", -8);
                r.remember(other.id, "expelled", -12);
                Diplomacy.event(level, data, "expulsion", self, other);
            }
            // Tech theft: laggards steal research.
            if ((self.era.ordinal() < other.era.ordinal() || self.researchRate < other.researchRate * 0.7)
                    && r.opinionOf(self.id) < 10
                    && random.nextDouble() < 0.05 + self.personality.expansion() * 0.04) {
                self.research += other.researchRate * 0.4;
                // Detection (40%) costs reputation; an undetected theft leaves no record.
                if (random.nextFloat() < 0.4F) { // the theft can be noticed after the fact
                    r.remember(other.id, "tech_theft", -25);
                    reputation(self, -4);
                    Diplomacy.event(level, data, "tech_theft", other, self);
                }
            }
            // Election meddling in a non-monarchy the year before its succession.
            if (other.government != Leadership.Government.MONARCHY
                    && other.nextSuccession == year + 1 && r.diplomatic
                    && (r.opinionOf(self.id) < -20 || goal(self) == Goal.HEGEMONY)
                    && random.nextFloat() < 0.2F) {
                if (random.nextFloat() < 0.4F) { // caught meddling
                    r.remember(other.id, "election_meddling", -30);
                    reputation(self, -6);
                    Diplomacy.event(level, data, "election_meddling", other, self);
                } else { // undetected meddling buys influence
                    r.addInfluence(self.id, 15);
                }
            }
            // Refugees: contact + open borders + war or hunger at home move people next door.
            if (r.contact && r.bordersOpen() && (self.inWar || self.foodRatio < 0.5)
                    && !other.inWar && other.foodRatio > 0.8
                    && memory(r, self.id, "refuge") == 0 && random.nextFloat() < 0.5F) {
                Settlement from = null, to = null;
                double best = Double.MAX_VALUE;
                // Finds the closest settlement pair by squared distance, trying every pair.
                for (Settlement s1 : data.settlementsOf(self.id)) {
                    for (Settlement s2 : data.settlementsOf(other.id)) {
                        double d = s1.centerPos().distSqr(s2.centerPos());
                        if (d < best) { best = d; from = s1; to = s2; }
                    }
                }
                // Moves 4% of the source's population, capped at 300: 2000 sends 80. A source of
                // 50 or fewer sends nobody.
                if (from != null && from.population > 50) {
                    double moving = Math.min(from.population * 0.04, 300);
                    from.population -= moving;
                    to.population += moving;
                    r.remember(self.id, "refuge", 15);
                    // The host remembers a burden only when its stability is below 50 or its food
                    // ratio below 1.0.
                    if (other.eco.stability < 50 || other.foodRatio < 1.0)
                        r.remember(other.id, "refugee_burden", -6);
                    Diplomacy.event(level, data, "refugees", self, other);
                }
            }
        }
    }

    /**
     * Sum of the values of memories with this key held by holder; 0 when there are none.
     */
    private static double memory(Relation r, int holder, String key) {
        double sum = 0;
        for (Relation.Memory m : r.memories) if (m.holder == holder && m.key.equals(key)) sum += m.value;
        return sum;
    }

    // ---- War multipliers ----

    /** Goal-driven appetite multiplier x may apply toward y (0 = never). */
    static double warAppetite(Nation x, Nation y) {
        Goal g = goal(x);
        // Example: REVANCHE against y gives 1.0 * 2.5 = 2.5; BALANCE against y gives 1.2.
        double m = g == Goal.HEGEMONY ? 1.5 : g == Goal.PROSPERITY ? 0.5
                : g == Goal.ISOLATION ? 0.6 : 1.0;
        if (x.goalTarget == y.id && g == Goal.BALANCE) m *= 1.2;
        if (x.goalTarget == y.id && g == Goal.REVANCHE) m *= 2.5;
        if (x.overlord == y.id || y.overlord == x.id) m = 0; // no war between protector and protectorate
        return m;
    }

    /** Diplomatic ledger on a declaration: reputation hit, broken pact. */
    static void onDeclare(CivSavedData data, Nation attacker, Nation defender) {
        // Every declaration costs 4 reputation; breaking a pact adds 15 more (19 in all), a -30
        // memory and a breach year in the union.
        Relation r = data.existingRelation(attacker.id, defender.id);
        reputation(attacker, -4);
        if (r != null && r.nonAggression) { // breaking a pact costs more
            reputation(attacker, -15);
            r.remember(defender.id, "treaty_broken", -30);
            data.union().breaches.put(attacker.id, data.year());
        }
    }

    // ---- Alliance reliability ----

    /** An ally answered the call. */
    static void honored(CivSavedData data, Relation r, Nation ally, int called) {
        // The memory is held by the nation that called.
        reputation(ally, 3);
        r.remember(called, "stood_by_us", 20);
    }

    static void betrayed(ServerLevel level, CivSavedData data, Relation r, Nation ally,
            Nation called) {
        // Betrayal costs 8 reputation and a -35 memory, ends the alliance and records a breach.
        reputation(ally, -8);
        r.remember(called.id, "betrayal", -35);
        r.alliance = false;
        data.union().breaches.put(ally.id, data.year());
        Diplomacy.event(level, data, "alliance_betrayed", called, ally);
    }

    // ---- Peace talks ----

    /** May convert exhaustion into a treaty; returns whether the war ended. */
    public static boolean peaceTalks(ServerLevel level, CivSavedData data, War war, String event,
            RandomSource random) {
        Nation la = data.nation(war.leaderA()), lb = data.nation(war.leaderB());
        // A missing leader ends the war at once with no peace deal logged.
        if (la == null || lb == null) { Warfare.endWar(level, data, war, event, random); return true; }
        double sA = Warfare.strength(data, la), sB = Warfare.strength(data, lb);
        // >0 favours A. War score = relative strength + captured settlements.
        double score = sA / Math.max(1e-6, sA + sB) - 0.5
                + (war.capturedByA - war.capturedByB) * 0.1;
        // Below 0.12 either way, it is a white peace logged with value 0.
        if (Math.abs(score) < 0.12) { // deadlock: white peace
            data.addDeal(new CivSavedData.Deal(data.year(), la.id, lb.id, "peace", "accepted", 0));
            Warfare.endWar(level, data, war, event, random);
            return true;
        }
        Nation winner = score > 0 ? la : lb, loser = winner == la ? lb : la;
        // Side indexes 0 and 1 match war.sideOf and capitalLost.
        int wi = winner == la ? 0 : 1, li = winner == la ? 1 : 0;
        double winnerWeary = winner == la ? war.wearinessA : war.wearinessB;
        double loserWeary = winner == la ? war.wearinessB : war.wearinessA;
        // Cessions: the winning side's deepest sieges on the loser's non-capital settlements.
        List<Settlement> cessions = new ArrayList<>();
        List<double[]> depth = new ArrayList<>();
        for (War.Siege s : war.sieges) {
            if (war.sideOf(s.besieger) != wi) continue;
            Settlement t = data.byId(s.target);
            if (t == null || t.capital || war.sideOf(t.nationId) != li) continue;
            // A front of 1 or more maps to 1 + progress, so those sieges outrank any below front
            // 1; only depths above 0.6 count. Each entry stores the settlement id, the depth and
            // the besieger.
            double p = s.front >= 1 ? 1 + s.progress : s.front;
            if (p > 0.6) depth.add(new double[]{t.id, p, s.besieger});
        }
        // Deepest first, at most three.
        depth.sort((x, y) -> Double.compare(y[1], x[1]));
        for (int i = 0; i < Math.min(3, depth.size()); i++)
            cessions.add(data.byId((int) depth.get(i)[0]));
        Settlement cession = cessions.isEmpty() ? null : cessions.get(0);
        // 30% of the loser's treasury, and 0 if that treasury is negative.
        int reparations = (int) Math.max(0, loser.treasury * 0.30);
        // The loser's acceptance: weariness, a lost capital and a clear score raise it,
        // demanded land and vengeance lower it.
        double accept = loserWeary + (war.capitalLost[li] ? 0.4 : 0) + Math.abs(score) * 0.5
                - (cession != null ? 0.25 : 0) - loser.personality.vengeance() * 0.2;
        if (accept > 0.6) {
            // Full terms cede every listed settlement (up to three) and take full reparations.
            for (int i = 0; i < cessions.size(); i++) cede(level, data, war, cessions.get(i), winner, depth.get(i));
            cession = null;
            pay(data, loser, winner, reparations);
            data.addDeal(new CivSavedData.Deal(data.year(), winner.id, loser.id, "peace", "accepted", reparations));
            Warfare.endWar(level, data, war, event, random);
            return true;
        }
        // A weary winner cedes only sieges of depth 1.3 or more and takes half the reparations,
        // rounded down.
        if (accept > 0.3 && winnerWeary > 0.45) { // a weary winner settles for less
            for (int i = 0; i < cessions.size(); i++)
                if (depth.get(i)[1] >= 1.3) cede(level, data, war, cessions.get(i), winner, depth.get(i));
            pay(data, loser, winner, reparations / 2);
            data.addDeal(new CivSavedData.Deal(data.year(), winner.id, loser.id, "peace", "countered", reparations / 2));
            Warfare.endWar(level, data, war, event, random);
            return true;
        }
        // The demand is logged as rejected and the war goes on.
        data.addDeal(new CivSavedData.Deal(data.year(), winner.id, loser.id, "peace", "rejected", reparations));
        return false;
    }

    private static void cede(ServerLevel level, CivSavedData data, War war, Settlement city,
            Nation winner, double[] info) {
        // Does nothing if the settlement is gone.
        if (city == null || data.byId(city.id) == null) return;
        Nation loser = data.nation(city.nationId);
        // The besieger stored in info[2] takes the city, so an ally can gain it; if that nation is
        // gone, the winner takes it.
        Nation taker = data.nation((int) info[2]);
        if (taker == null) taker = winner;
        // The ceded settlement's sieges are over.
        war.sieges.removeIf(s -> s.target == city.id);
        // loser and its flag are read from city.nationId before transferSettlement runs.
        Flag oldFlag = loser == null ? null : loser.flag;
        data.transferSettlement(level, city, taker);
        data.addEffect(new CivSavedData.Effect(CivSavedData.Effect.CAPTURE, city.center,
                loser == null ? 0 : loser.color, taker.color, oldFlag, taker.flag));
        Diplomacy.event(level, data, "ceded", loser == null ? "" : loser.name, city.name);
        if (loser != null) {
            // The loser gains 8 unrest and turns to REVANCHE against the taker.
            loser.eco.addUnrest(8);
            onLostSettlement(level, data, loser, taker); // may trigger revanche
        }
    }

    private static void pay(CivSavedData data, Nation from, Nation to, int amount) {
        // Zero or negative amounts do nothing; otherwise the payer holds a -15 reparations memory.
        if (amount <= 0) return;
        from.treasury -= amount;
        to.treasury += amount;
        Relation r = data.existingRelation(from.id, to.id);
        if (r != null) r.remember(from.id, "reparations", -15);
    }
}
