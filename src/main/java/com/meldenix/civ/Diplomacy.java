package com.meldenix.civ;

import com.meldenix.block.BorderGateBlock;
import com.meldenix.block.RouteBlock;
import com.meldenix.registry.ModRegistries;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Runs once per in-game year: keeps every neighbouring pair's relation current — opinion
 * breakdown, trust-driven diplomatic moves (treaties, severing, sanctions), occasional border
 * incidents and goodwill, and the construction of a "joint project" road between close,
 * friendly nations. The relation MODEL itself lives in {@link Relation}; this class acts on it.
 */
public final class Diplomacy {
    private Diplomacy() {}

    /** Length of one in-game year (the diplomacy cadence). */
    public static final int YEAR = 12;

    /** Two territories "share a border" if any of their tiles are within this many blocks. */
    private static final double CONTACT_DISTANCE = 28.0;

    /**
     * Order matters here. Successions run first, then borders get relations, then the union acts,
     * then last year's opinions are snapshotted, then opinions are recomputed and acted on.
     */
    public static void yearly(ServerLevel level, CivSavedData data) {
        RandomSource random = level.random;
        int year = data.year();
        // Leadership can change before relations are updated this year.
        for (Nation n : List.copyOf(data.nations())) {
            // Iterates a copy of the nation list, so the loop is not affected if the collection
            // changes while successions run.
            if (year >= n.nextSuccession) {
                String type = Leadership.succeed(n, year, random);
                event(level, data, type, n.name, n.leader);
                // A re-elected leader keeps the current goal, grievances and memories untouched.
                if (type.equals("reelection")) continue;
                // A new ruler may drop the current goal and halves the nation's grievances.
                if (random.nextFloat() < 0.6f) n.goalUntil = Math.min(n.goalUntil, year);
                for (Relation r : data.relations()) {
                    if (r.a != n.id && r.b != n.id) continue;
                    // Only the new ruler's own negative memories are halved; the other side's
                    // grudges stay as they were.
                    for (Relation.Memory m : r.memories)
                        if (m.holder == n.id && m.value < 0) m.value *= 0.5;
                    // Only neighbours in contact get the new-leadership goodwill.
                    if (r.contact) r.remember(n.id, "new_leadership", 8.0);
                }
            }
        }
        // Every shared border owns a relation, even before the nations open diplomacy.
        List<Nation> nations = new ArrayList<>(data.nations());
        // Each unordered pair is visited once (j > i), so data.relation is asked at most once per
        // pair.
        for (int i = 0; i < nations.size(); i++) {
            for (int j = i + 1; j < nations.size(); j++)
                if (data.shareBorder(nations.get(i).id, nations.get(j).id))
                    data.relation(nations.get(i).id, nations.get(j).id);
        }
        // The union acts before the bilateral relations are recomputed.
        data.union().beforeRelations(level, data, random);
        // Snapshot taken before any opinion is recomputed. Every pair therefore reads last year's
        // values, whatever the loop order below.
        var previous = new Long2DoubleOpenHashMap();
        for (Relation r : data.relations()) {
            previous.put(directed(r.a, r.b), r.opinionA);
            previous.put(directed(r.b, r.a), r.opinionB);
        }
        // Statecraft acts both before and after the yearly opinions are recomputed.
        Statecraft.beforeRelations(level, data, random);
        // Iterates a snapshot, so relations created during the loop are not processed until next
        // year.
        for (Relation r : List.copyOf(data.relations())) {
            Nation a = data.nation(r.a), b = data.nation(r.b);
            if (a == null || b == null) continue;
            r.contact = data.shareBorder(r.a, r.b); // refresh as territories grow/shrink
            double depend = Math.max(Trade.interdependence(data, a, b), Trade.interdependence(data, b, a));
            // Dependence moves halfway toward the target each year, e.g. 0.2 with a target of 1.0
            // becomes 0.6.
            r.dependence += (Math.min(1.0, depend) - r.dependence) * 0.5;
            r.reasonsA = reasons(data, r, a, b, previous);
            r.reasonsB = reasons(data, r, b, a, previous);
            r.opinionA = total(r.reasonsA);
            r.opinionB = total(r.reasonsB);
            // Decisions use the opinions just computed. Memories added by decide and incidents are
            // faded once by fade before next year's reasons read them.
            decide(level, data, r, a, b, random);
            incidents(level, data, r, a, b, random);
            fade(r, a, b);
            updateGate(level, data, r);
        }
        Statecraft.afterRelations(level, data, random);
        data.union().session(level, data, random);
        data.setDirty();
    }

    /** Stable ordered key for the previous entity's state from {@code holder}'s viewpoint. */
    private static long directed(int holder, int other) {
        // Holder goes in the high 32 bits and other in the low 32. The mask stops a negative id
        // from sign-extending over the holder bits. (a, b) and (b, a) give different keys, e.g.
        // 1,2 is 0x0000000100000002.
        return ((long) holder << 32) | (other & 0xFFFFFFFFL);
    }

    // ----- Opinion -----------------------------------------------------------------------

    static List<Relation.Reason> reasons(CivSavedData data, Relation r, Nation self, Nation other,
                                         Long2DoubleOpenHashMap previous) {
        List<Relation.Reason> list = new ArrayList<>();
        Personality p = self.personality;
        add(list, "temperament", 20 * p.cooperation() - 25 * p.isolation());
        if (r.contact) add(list, "expansionist_neighbor", -12 * other.personality.expansion());
        add(list, self.government == other.government ? "same_government" : "different_government",
                self.government == other.government ? 10 : -8);
        // Trade is worth more to a country that depends on it.
        if (r.trade && r.bordersOpen()) add(list, "trade", 10 + 20 * r.dependence);
        if (r.border) add(list, "border_agreement", 5);
        if (r.nonAggression) add(list, "pact", 10);
        if (r.alliance) add(list, "alliance", 25);
        int disputed = data.disputedTiles(r.a, r.b);
        // The penalty is 0.8 per disputed tile, capped at 20 and cut to 30% under a border
        // agreement. For example, 30 tiles gives 20, or 6 with an agreement.
        if (disputed > 0) add(list, "border_dispute", -Math.min(20, disputed * 0.8) * (r.border ? 0.3 : 1));
        // Fear of a much stronger, expansionist neighbour.
        if (other.power(data) > self.power(data) * 1.8 && other.personality.expansion() > 0.5)
            add(list, "fear", -15);
        if (r.sanctionsBy(other.id)) add(list, "sanctioned_by_them", -25);
        if (data.union().bothMembers(self.id, other.id)) add(list, "union_members", 5);
        // Years without an incident build goodwill.
        int calm = data.year() - r.lastIncidentYear;
        // Goodwill starts after 3 calm years and grows 1 per year, reaching the cap of 15 after 18
        // calm years.
        if (r.contact && calm > 3) add(list, "long_peace", Math.min(15, calm - 3));
        // Based on last year's opinions: a state grows closer to those with whom it shares a
        // threat and estranged from those allied with that threat.
        boolean commonEnemy = false, rivalAlly = false;
        for (Nation c : data.nations()) {
            if (c == self || c == other) continue;
            // A pair missing from the snapshot reads as the map's default of 0, which never counts
            // as hostile here.
            double cs = previous.get(directed(self.id, c.id));
            double co = previous.get(directed(other.id, c.id));
            if (cs < -30 && co < -30) commonEnemy = true;
            Relation oc = data.existingRelation(other.id, c.id);
            // Set when the other side is allied with a nation that self disliked last year.
            if (oc != null && oc.alliance && cs < -30) rivalAlly = true;
        }
        if (commonEnemy) add(list, "common_enemy", 15);
        if (rivalAlly) add(list, "allied_with_rival", -20);
        Statecraft.reasons(list, data, r, self, other);
        // Named memories:
        var memories = new LinkedHashMap<String, Double>();
        // Memories with the same key are summed into one reason. The LinkedHashMap keeps
        // first-seen order for ties in the sort.
        for (Relation.Memory m : r.memories)
            if (m.holder == self.id) memories.merge(m.key, m.value, Double::sum);
        memories.forEach((k, v) -> add(list, k, v));
        // Sorted by magnitude, largest first. List.sort is stable, so equal magnitudes keep
        // insertion order.
        list.sort((x, y) -> Double.compare(Math.abs(y.value()), Math.abs(x.value())));
        return List.copyOf(list);
    }

    static void add(List<Relation.Reason> list, String key, double value) {
        // Contributions smaller than 0.5 are dropped and so never count toward the total.
        if (Math.abs(value) >= 0.5) list.add(new Relation.Reason(key, value));
    }

    private static double total(List<Relation.Reason> reasons) {
        double sum = 0;
        for (var r : reasons) sum += r.value();
        // Opinion is clamped to [-100, 100], however many reasons pile up.
        return Math.max(-100, Math.min(100, sum));
    }

    private static boolean has(Relation r, String key) {
        for (var x : r.reasonsA) if (x.key().equals(key)) return true;
        for (var x : r.reasonsB) if (x.key().equals(key)) return true;
        return false;
    }

    // ----- Diplomatic moves --------------------------------------------------------------

    static void decide(ServerLevel level, CivSavedData data, Relation r, Nation a, Nation b,
                       RandomSource random) {
        // Moves are gated on the less friendly side's opinion.
        double both = Math.min(r.opinionA, r.opinionB);
        Personality pa = a.personality, pb = b.personality;
        if (r.atWar) return;

        // A pair without diplomacy can only open it this year. Nothing else is decided, even on
        // the year it opens.
        if (!r.diplomatic) {
            // Neighbours open embassies if opinion isn't hostile...
            if (r.contact || data.union().bothMembers(a.id, b.id)) {
                if (both > -20) {
                    r.diplomatic = true;
                    event(level, data, "relations", a, b);
                }
            }
            return;
        }
        if (!r.border && r.contact && both > -5) {
            r.border = true;
            event(level, data, "border", a, b);
        }
        Statecraft.treaties(level, data, r, a, b, random);
        // A charged dispute ends trade; the side with the lower opinion cancels it.
        if (r.trade && both < -10) {
            // On equal opinions, b cancels.
            Nation canceller = r.opinionA < r.opinionB ? a : b;
            Nation victim = canceller == a ? b : a;
            r.trade = false;
            r.remember(victim.id, "trade_cancelled", -15.0);
            event(level, data, "trade_cancelled", canceller, victim);
        }
        // Each side decides on sanctions by its own opinion, but a vassal does not lift sanctions
        // while its overlord keeps sanctioning the same target.
        for (Nation self : new Nation[]{a, b}) {
            Nation other = self == a ? b : a;
            double opinion = r.opinionOf(self.id);
            // The random draw happens only when the earlier conditions hold. The thaw chance is
            // 0.25 + 0.3 × peace, e.g. 0.4 for peace 0.5.
            boolean thaw = r.sanctionsBy(self.id) && data.year() - r.sanctionsSince >= 5
                    && opinion > -40 && random.nextFloat()
                    < 0.25f + 0.3f * (float) self.personality.peace();
            // The start year is shared by both sides and is set only when the relation had no
            // sanctions at all.
            if (!r.sanctionsBy(self.id) && opinion < -45) {
                if (!r.anySanctions()) r.sanctionsSince = data.year();
                r.setSanctions(self.id, true);
                r.trade = false; // the embargo applies on the sanctioner's side too
                event(level, data, "sanctions", self, other);
                alliesJoinSanctions(level, data, self, other, random);
            } else if (r.sanctionsBy(self.id) && (opinion > -15 || thaw)
                    && !followsOverlord(data, self, other)) {
                // A vassal's sanctions stay while its overlord sanctions the same target, even if
                // its own opinion has recovered.
                r.setSanctions(self.id, false);
                event(level, data, "sanctions_lifted", self, other);
            }
        }
        // Treaties survive mild friction and break when it gets charged (that's loud in the log).
        // A ceasefire pact is protected until it expires.
        if (r.nonAggression && both < -35 && data.year() >= r.ceasefireUntil) {
            // The side with the lower opinion loses reputation; on a tie, b does.
            Statecraft.reputation(r.opinionA < r.opinionB ? a : b, -10);
            r.nonAggression = false;
            r.remember(a.id, "treaty_broken", -20.0);
            r.remember(b.id, "treaty_broken", -20.0);
            event(level, data, "pact_broken", a, b);
        }
        // An alliance needs both opinions at 15 or above to survive, which is a far stricter bar
        // than a pact's -35.
        if (r.alliance && both < 15) {
            Statecraft.reputation(r.opinionA < r.opinionB ? a : b, -6);
            r.alliance = false;
            r.remember(a.id, "treaty_broken", -20.0);
            r.remember(b.id, "treaty_broken", -20.0);
            event(level, data, "alliance_broken", a, b);
        }
        // Severing clears every treaty and returns, so no road is attempted this year.
        if (both < -60) {
            r.diplomatic = false;
            r.trade = false;
            r.nonAggression = false;
            r.alliance = false;
            r.remember(a.id, "severed", -10.0);
            r.remember(b.id, "severed", -10.0);
            event(level, data, "severed", a, b);
            return;
        }
        // With a border agreement the nations try to build a joint road; a failed attempt is
        // retried after a few years.
        if (r.border && data.year() >= r.roadRetryYear && data.internationalRoute(a.id, b.id) == null) {
            // A failed attempt blocks retries for 5 years.
            if (buildInternationalRoad(level, data, r, a, b) == null) r.roadRetryYear = data.year() + 5;
        }
    }

    private static boolean followsOverlord(CivSavedData data, Nation self, Nation other) {
        // An overlord of 0 means the nation has none.
        if (self.overlord == 0) return false;
        Relation lr = data.existingRelation(self.overlord, other.id);
        return lr != null && lr.sanctionsBy(self.overlord);
    }

    /** A military alliance means something: when it sanctions someone, partners who were not friendly
     *  with the target may follow. This is how a coalition forms and visibly isolates its victim. */
    private static void alliesJoinSanctions(ServerLevel level, CivSavedData data, Nation leader,
                                            Nation target, RandomSource random) {
        // Iterates a copy, since sanctions may be set on relations while looping.
        for (Relation r : List.copyOf(data.relations())) {
            if (!r.alliance || (r.a != leader.id && r.b != leader.id)) continue;
            Nation ally = data.nation(r.other(leader.id));
            if (ally == null || ally.id == target.id) continue;
            Relation withTarget = data.existingRelation(ally.id, target.id);
            // Allies already sanctioning the target, or with no relation to it, are skipped.
            if (withTarget == null || withTarget.sanctionsBy(ally.id)) continue;
            // Only allies who already dislike the target (opinion below 0) may join, each with a
            // 50% chance.
            if (withTarget.opinionOf(ally.id) >= 0) continue;
            if (random.nextFloat() < 0.5f) {
                withTarget.setSanctions(ally.id, true);
                withTarget.trade = false;
                event(level, data, "joins_sanctions", ally, target);
            }
        }
    }

    static void incidents(ServerLevel level, CivSavedData data, Relation r, Nation a, Nation b,
                          RandomSource random) {
        double both = Math.min(r.opinionA, r.opinionB);
        // For example, both = -50 gives 0.06 + 0.06 = 0.12, plus 0.05 with disputed tiles and 0.12
        // for cold-war rivals, for 0.29. Without extras it peaks at 0.18, at -100.
        double bad = 0.06 + 0.12 * Math.max(0, -both / 100.0)
                + (data.disputedTiles(r.a, r.b) > 0 ? 0.05 : 0)
                // Cold-war rivals are more prone to incidents.
                + (Warfare.coldWarRivals(data, r.a, r.b) ? 0.12 : 0);
        // Nations at war get no incidents, goodwill, aid or Statecraft incidents.
        if (r.atWar) return;
        // A trade dispute is only possible while the nations trade.
        if (r.contact && random.nextDouble() < bad) {
            // Case 2 (trade dispute) can only be drawn while trade is active.
            switch (random.nextInt(r.trade ? 3 : 2)) {
                case 0 -> { r.lastIncidentYear = data.year(); r.remember(a.id, "border_incident", -15.0);
                    r.remember(b.id, "border_incident", -15.0);
                    event(level, data, "border_incident", a, b);
                    Warfare.skirmish(level, data, a, b); }
                // Only the victim remembers the scandal. The event lists the victim first.
                case 1 -> { Nation spy = random.nextBoolean() ? a : b; Nation victim = spy == a ? b : a;
                    r.lastIncidentYear = data.year(); r.remember(victim.id, "spy_scandal", -20.0); event(level, data, "spy_scandal", victim, spy); }
                default -> { r.lastIncidentYear = data.year(); r.remember(a.id, "trade_dispute", -10.0);
                    r.remember(b.id, "trade_dispute", -10.0);
                    event(level, data, "trade_dispute", a, b); }
            }
        }
        // For example, both = 60 gives 0.06 + 0.09 = 0.15. Without diplomacy the chance is zero.
        double good = r.diplomatic ? 0.06 + 0.15 * Math.max(0, both / 100.0) : 0.0;
        if (random.nextDouble() < good) {
            boolean visit = random.nextBoolean();
            r.remember(a.id, visit ? "state_visit" : "cultural_exchange", visit ? 12.0 : 8.0);
            r.remember(b.id, visit ? "state_visit" : "cultural_exchange", visit ? 12.0 : 8.0);
            event(level, data, visit ? "state_visit" : "cultural_exchange", a, b);
        }

        // Food aid: a well-stocked, friendly partner sends food to a hungry one.
        for (Nation needy : new Nation[]{a, b}) {
            Nation donor = needy == a ? b : a;
            double donorFood = donor.eco.stock(Good.FOOD);
            // Aid needs diplomacy, food below 70%, a donor holding more than 5× its own need, and
            // a positive opinion on the donor's side.
            if (!r.diplomatic || needy.foodRatio >= 0.7
                    || donorFood <= donor.lastFoodNeeded * 5 || r.opinionOf(donor.id) <= 0) continue;
            // For example, a donor with 1000 food and a needy nation needing 40 gives min(300,
            // 200) = 200.
            double amount = Math.min(donorFood * 0.3, needy.lastFoodNeeded * 5);
            donor.eco.stock[Good.FOOD.ordinal()] -= amount;
            needy.eco.stock[Good.FOOD.ordinal()] += amount;
            // Asymmetric goodwill: being fed is remembered more warmly than the giving.
            r.remember(needy.id, "aid", 30.0);
            r.remember(donor.id, "aid_given", 5.0);
            Statecraft.reputation(donor, 2);
            event(level, data, "aid", donor, needy);
        }
        Statecraft.incidents(level, data, r, a, b, random);
    }

    private static void fade(Relation r, Nation a, Nation b) {
        for (Relation.Memory m : r.memories) {
            // Any memory not held by a is treated as b's.
            Nation holder = m.holder == a.id ? a : b;
            // Negative memories fade, slowed by vengeance.
            double keep = m.value < 0 ? 0.80 + 0.15 * holder.personality.vengeance() : 0.80;
            // Positive memories keep 80% a year. Negative ones keep up to 95% with full vengeance.
            m.value *= keep;
        }
        // For example, aid of 30 at 0.8 a year falls below 2 after 13 years and is removed.
        r.memories.removeIf(m -> Math.abs(m.value) < 2.0);
    }

    // ----- Trade + joint road ------------------------------------------------------------

    private static boolean complementary(Nation a, Nation b) {
        return WorldMarket.complementary(a, b);
    }

    // ----- Joint project: an international road ------------------------------------------

    /** Distance beyond which two nations won't bother jointly building. */
    private static final double MAX_INTERNATIONAL_ROAD = 90.0;

    /**
     * Build a paved road between two nations' nearest settlements — paid from both treasuries,
     * with a border gate. Returns the route, or null if it couldn't be built (too far, too
     * costly, no route).
     */
    public static Route buildInternationalRoad(ServerLevel level, CivSavedData data, Relation r,
                                               Nation a, Nation b) {
        // Find the closest pair of settlements across the two territories.
        Settlement best1 = null, best2 = null;
        // Squared distances are compared; the square root is taken only once, for the winner.
        double bestDist = Double.MAX_VALUE;
        for (Settlement s1 : data.settlementsOf(a.id)) {
            for (Settlement s2 : data.settlementsOf(b.id)) {
                double d = s1.centerPos().distSqr(s2.centerPos());
                if (d < bestDist) { bestDist = d; best1 = s1; best2 = s2; }
            }
        }
        // Also null when either nation has no settlements.
        if (best1 == null || Math.sqrt(bestDist) > MAX_INTERNATIONAL_ROAD) return null;
        // The estimate is 1.3 × distance, e.g. 65 for 50 blocks. Each treasury must hold 1.5 ×
        // that.
        double estimate = Math.sqrt(bestDist) * 1.3 * 2 / 2;
        if (a.treasury < estimate * 1.5 || b.treasury < estimate * 1.5) return null;
        Route route = RouteBuilder.connect(level, data, best1, best2);
        if (route == null) return null;
        // Each side is charged the path length in money and 0.2 stone per block, e.g. 80 and 16
        // for an 80-block path.
        double half = route.path.length * 2 / 2;
        double stone = route.path.length * 0.2;
        // If Economy.build reports failure, the side still pays the money half from its treasury,
        // floored at 0.
        if (!Economy.build(data, a, half, Good.STONE, stone)) a.treasury = Math.max(0, a.treasury - half);
        if (!Economy.build(data, b, half, Good.STONE, stone)) b.treasury = Math.max(0, b.treasury - half);
        // The event fires even when no gate could be placed.
        placeGate(level, data, route, r);
        event(level, data, "road", a, b);
        return route;
    }

    /** Place a BorderGate at the international segment's border crossing (no-op if none yet). */
    static void placeGate(ServerLevel level, CivSavedData data, Route route, Relation r) {
        long[] path = route.path;
        // -1 means no owned tile seen yet. Unowned tiles (owner 0) do not reset it, so a crossing
        // is found across an unowned gap.
        int prevOwner = -1;
        for (int i = 0; i < path.length; i++) {
            BlockPos pos = BlockPos.of(path[i]);
            int owner = data.ownerOf(pos);
            if (owner == 0) continue;
            if (prevOwner != -1 && owner != prevOwner) {
                // Look at route blocks around the crossing. The first pass skips bridges so the
                // gate lands on dry road if possible; the second pass accepts bridges too.
                for (int pass = 0; pass < 2; pass++) {
                    // Candidates are tried nearest first, alternating back and forward along the
                    // path.
                    for (int k : new int[]{i, i - 1, i + 1, i - 2, i + 2}) {
                        // Endpoints are excluded, which also guarantees path[k - 1] exists.
                        if (k <= 0 || k >= path.length - 1) continue;
                        BlockPos p = BlockPos.of(path[k]);
                        BlockState state = level.getBlockState(p);
                        if (state.getBlock() instanceof RouteBlock && pass == 0
                                && state.getValue(RouteBlock.BRIDGE)) continue;
                        if (!(state.getBlock() instanceof RouteBlock)) continue;
                        // The gate needs air above it.
                        if (!level.getBlockState(p.above()).isAir()) continue;
                        BlockPos prev = BlockPos.of(path[k - 1]);
                        // Axis follows the step from the previous path block. A change in x gives
                        // X, otherwise Z.
                        Direction.Axis axis = prev.getX() != p.getX()
                                ? Direction.Axis.X : Direction.Axis.Z;
                        // Carry the route block's rail and bridge flags over to the gate.
                        level.setBlock(p, ModRegistries.BORDER_GATE.get()
                                .defaultBlockState()
                                .setValue(BorderGateBlock.AXIS, axis)
                                .setValue(BorderGateBlock.OPEN, r.bordersOpen())
                                .setValue(BorderGateBlock.RAIL,
                                        state.getValue(RouteBlock.RAIL))
                                .setValue(BorderGateBlock.BRIDGE,
                                        state.getValue(RouteBlock.BRIDGE)), Block.UPDATE_ALL);
                        // A gate of 0 means no gate, as checked in updateGate.
                        route.gate = path[k];
                        data.markInfraDirty();
                        return;
                    }
                }
                // Only the first ownership change is considered. With no usable block there, the
                // route stays without a gate.
                return;
            }
            prevOwner = owner;
        }
    }

    /** Keep the crossing gate in step with the relation (open/closed + bridge piers over water). */
    private static void updateGate(ServerLevel level, CivSavedData data, Relation r) {
        Route route = data.internationalRoute(r.a, r.b);
        if (route == null || route.gate == 0L) return;
        BlockPos pos = BlockPos.of(route.gate);
        // Unloaded gates are skipped and catch up in a later year.
        if (!level.isLoaded(pos)) return;
        BlockState state = level.getBlockState(pos);
        // If the block was replaced by something else, it is left alone.
        if (!(state.getBlock() instanceof BorderGateBlock)) return;
        boolean water = level.getFluidState(pos.below()).is(FluidTags.WATER);
        // Unchanged gates cause no block update and no infra dirty mark.
        if (state.getValue(BorderGateBlock.OPEN) == r.bordersOpen()
                && state.getValue(BorderGateBlock.BRIDGE) == water) return;
        level.setBlock(pos, state
                .setValue(BorderGateBlock.OPEN, r.bordersOpen())
                .setValue(BorderGateBlock.BRIDGE, water), Block.UPDATE_ALL);
        data.markInfraDirty();
    }

    // ----- Event broadcast ---------------------------------------------------------------

    static void event(ServerLevel level, CivSavedData data, String type, Nation a, Nation b) {
        // A missing second nation becomes an empty name.
        event(level, data, type, a.name, b == null ? "" : b.name);
    }

    /** The nation ruling a named settlement or ruin, if any — recorded as the event's owner. */
    private static String ownerOf(CivSavedData data, String place) {
        if (place == null || place.isEmpty()) return "";
        for (Settlement s : data.settlements())
            if (s.name.equals(place)) {
                Nation n = data.nation(s.nationId);
                return n == null ? "" : n.name;
            }
        // Otherwise the most recent ruin of that name, credited to its builder.
        Ruin latest = null;
        // The ruin with the highest yearRuined wins; on ties, the first one found is kept.
        for (Ruin r : data.ruins().values())
            if (r.place.equals(place) && (latest == null || r.yearRuined > latest.yearRuined)) latest = r;
        return latest == null ? "" : latest.builderName;
    }

    /**
     * News too routine to speak aloud. They are still WRITTEN as events — they just aren't
     * SHOUTED to the players in chat.
     */
    private static final Set<String> QUIET = Set.of(
            "tactic_assault", "tactic_flank", "tactic_barrage", "tactic_air", "tactic_fortify",
            "tactic_depth", "tactic_counter", "tactic_air_defense",
            // ordinary diplomatic motion: real, recorded, consequential, but not dinner talk
            "border_incident", "spy_scandal", "trade_dispute",
            "state_visit", "cultural_exchange",
            "election", "reelection", "succession", "arms_sale", "goal_balance", "goal_prosperity", "goal_isolation",
            "supply_cut_ore", "supply_cut_metal", "supply_cut_machinery",
            "supply_cut_electronics", "supply_cut_fuel", "trade_expired", "pact_expired", "alliance_expired", "expulsion",
            "refugees", "embargo_lifted",
            "grew_town", "grew_city", "grew_metro", "colony", "airport_opened",
            "port_opened", "station_opened",
            "protest",
            "price_fall", "recovery");

    static void event(ServerLevel level, CivSavedData data, String type, String a, String b) {
        event(level, data, type, a, b, ownerOf(data, NewsRoles.placeOf(type, a, b)));
    }

    static void event(ServerLevel level, CivSavedData data, String type, String a, String b, String locationNation) {
        data.addEvent(new WorldEvent(data.year(), type, a, b, locationNation == null ? "" : locationNation));
        // Every event is stored before the quiet check. Only the chat broadcast is suppressed.
        if (QUIET.contains(type)) return; // recorded; not spoken
        // Price events name a good, which is translated on the client.
        Object badge = type.startsWith("price_") ? Component.translatable("meldenix.good." + a) : a;
        Component message = Component.translatable("meldenix.event.prefix")
                .append(Component.translatable("meldenix.event." + type, badge, b))
                .withStyle(ChatFormatting.AQUA);
        // Goes only to players in this level.
        for (ServerPlayer player : level.players()) player.displayClientMessage(message, false);
    }
}
