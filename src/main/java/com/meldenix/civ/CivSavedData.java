/*
 * Holds the civilization simulation state of one server world and saves it as NBT through the
 * game's SavedData storage; get returns the single instance per level. Mutating methods follow one
 * pattern: they change nations or settlements, call Territory.recompute to rebuild ownership
 * caches, bump the infrastructure version with markInfraDirty, and call setDirty so the storage
 * writes the state on the next save. The event, history, deal and effect logs drop their oldest
 * entry once they pass their limit. Capital changes go through reassignCapital, which either
 * promotes the most populous remaining settlement or removes the nation and records it as fallen.
 * save writes the persisted fields, and load restores them, migrates older saves and rebuilds the
 * territory caches that are not stored.
 */
package com.meldenix.civ;

import com.meldenix.block.CityBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/** World-level civilization state: nations, settlements, routes, relations, wars and history. */
public class CivSavedData extends SavedData {
    /**
     * Key under which the level's data storage files this state; a different key would make
     * existing worlds start from an empty instance.
     */
    private static final String NAME = "meldenix_civilizations";
    /**
     * The factory builds an empty instance when no saved data exists under NAME, and runs load
     * when it does.
     */
    private static final Factory<CivSavedData> FACTORY = new Factory<>(CivSavedData::new, CivSavedData::load, null);

    /**
     * Keyed by nation id in insertion order, so iteration and save follow founding order, and load
     * re-inserts in the saved order.
     */
    private final Map<Integer, Nation> nations = new LinkedHashMap<>();
    /**
     * Keyed by settlement id in insertion order; settlementAt and settlementsOf scan every value
     * here, so their cost grows with the number of settlements.
     */
    private final Map<Integer, Settlement> settlements = new LinkedHashMap<>();
    /**
     * Routes refer to settlements by id; removeSettlement drops every route that has the removed
     * id at either end.
     */
    private final List<Route> routes = new ArrayList<>();
    /**
     * Keyed by Relation.key(a, b); relation() adds missing entries lazily, and reassignCapital
     * deletes every entry that involves a fallen nation.
     */
    private final Long2ObjectLinkedOpenHashMap<Relation> relations = new Long2ObjectLinkedOpenHashMap<>();
    /** Recent world events for the chronicle (bounded). */
    private final List<WorldEvent> events = new ArrayList<>();
    /** Long-term memory: only events whose type is listed in {@link #HISTORY} (bounded). */
    private final List<WorldEvent> history = new ArrayList<>();
    /** A recorded diplomatic deal between two parties (bounded log). */
    public record Deal(int year, int proposer, int receiver, String kind, String outcome, int value) {
        /**
         * The short tag keys here must match the ones Deal.load reads; a missing key loads as 0 or
         * an empty string.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putInt("y", year);
            t.putInt("p", proposer);
            t.putInt("r", receiver);
            t.putString("k", kind);
            t.putString("o", outcome);
            t.putInt("v", value);
            return t;
        }
        static Deal load(CompoundTag t) {
            return new Deal(t.getInt("y"), t.getInt("p"), t.getInt("r"), t.getString("k"),
                    t.getString("o"), t.getInt("v"));
        }
    }
    /**
     * Capped at 60 entries by addDeal, oldest first.
     */
    private final List<Deal> deals = new ArrayList<>();

    /**
     * Keyed by each ruin's pos field, as load rebuilds it.
     */
    private final Long2ObjectLinkedOpenHashMap<Ruin> ruins = new Long2ObjectLinkedOpenHashMap<>();

    public Long2ObjectLinkedOpenHashMap<Ruin> ruins() { return ruins; }

    /**
     * Grows by one record each time reassignCapital finds a nation with no settlements left.
     */
    private final List<Ruin.Fallen> fallen = new ArrayList<>();

    public List<Ruin.Fallen> fallen() { return fallen; }

    private final List<Strategic.Zone> zones = new ArrayList<>();
    /**
     * Crises and strikes have no save methods of their own; save packs them into int and long
     * arrays inline, and load rebuilds them from those arrays.
     */
    private final List<Strategic.Crisis> crises = new ArrayList<>();
    private final List<Strategic.Strike> strikes = new ArrayList<>();
    private boolean npt;
    private int nuclearTabooUntil;
    /**
     * winterStart, winterEnd, nuclearWarYear, blastYear and blastsThisYear are saved together as
     * one five-int array; load applies it only when exactly five values are present, otherwise the
     * defaults here remain.
     */
    public int winterStart;
    public int winterEnd;
    public int nuclearWarYear = -100;
    public int blastYear = -1;
    public int blastsThisYear;
    /**
     * debrisStart and debrisUntil travel as a two-int array and are restored only when both values
     * are present.
     */
    public double debris;
    public int debrisStart;
    public int debrisUntil;
    /**
     * Saved as a plain long array and restored element by element.
     */
    public final Set<Long> brokenPairs = new HashSet<>();

    public List<Strategic.Zone> zones() { return zones; }
    public List<Strategic.Crisis> crises() { return crises; }
    public List<Strategic.Strike> strikes() { return strikes; }

    public boolean npt() { return npt; }
    public void setNpt(boolean value) { npt = value; setDirty(); }

    public int nuclearTabooUntil() { return nuclearTabooUntil; }
    public void setNuclearTabooUntil(int year) { nuclearTabooUntil = year; }

    /** The settlement whose land contains this block, or null. */
    public Settlement settlementAt(BlockPos pos) {
        // Linear scan that returns the first settlement, in insertion order, whose cell set holds
        // the packed position.
        long key = pos.asLong();
        for (Settlement s : settlements.values()) if (s.cells.contains(key)) return s;
        return null;
    }

    public List<Deal> deals() { return deals; }

    public void addDeal(Deal d) {
        deals.add(d);
        // Once the 61st deal is added, index 0 is dropped, so the 60 newest remain.
        if (deals.size() > 60) deals.remove(0);
        setDirty();
    }

    // Territory: owning nation per tile.
    private Long2IntOpenHashMap territory = new Long2IntOpenHashMap();
    /**
     * Replaced wholesale by setTerritory rather than edited in place.
     */
    private LongOpenHashSet disputed = new LongOpenHashSet();
    // Contested tiles per nation pair, rebuilt by Territory.recompute.
    private Long2IntOpenHashMap disputes = new Long2IntOpenHashMap();
    // Border contacts: nation pairs whose territories meet. Rebuilt by Territory.recompute.
    private LongOpenHashSet contacts = new LongOpenHashSet();
    /**
     * Union and market are replaced by load only when their tags exist; otherwise the empty
     * instances created here remain.
     */
    private WorldUnion union = new WorldUnion();
    private WorldMarket market = new WorldMarket();
    private final List<War> wars = new ArrayList<>();
    /**
     * nextWarId() returns the current value and then increments it: the first call gives 1, the
     * second 2.
     */
    private int nextWarId = 1;
    /**
     * Null when no cold war is running; save writes it only when it is non-null, and load restores
     * it only from a three-int array.
     */
    private ColdWar coldWar;
    /** World year in which the last world war ended. */
    public int lastWorldWarEnd = -1000;

    /** Cold-war state between {@code leaderA} and {@code leaderB}, running since {@code since}. */
    public record ColdWar(int leaderA, int leaderB, int since) {}
    // Pending visual effects, buffered with position and colors; emptied by drainEffects().
    private final List<Effect> effects = new ArrayList<>();
    /** Monotonic war version, bumped whenever war state changes. */
    private int warVersion = 1;
    /**
     * Neither warVersion nor sentWarVersion is saved, so after a load they start again at 1 and 0.
     */
    int sentWarVersion; // last version actually sent

    /** A live-fire cosmetic, produced by simulation when an outcome deserves a visual. */
    public record Effect(int kind, long pos, int colorA, int colorB, Flag flagA, Flag flagB,
                         long pos2, int data) {
        /**
         * Values for the kind component; the constructor does not check them.
         */
        public static final int SKIRMISH = 0, CAPTURE = 1, CAPITAL_FALL = 2, NUKE_TEST = 3,
                NUKE_LAUNCH = 4, ORBITAL = 5, ORBITAL_BATTLE = 6, ORBITAL_SALVO = 7,
                ORBITAL_LASER = 8;
        /**
         * Shorter form for effects with no second position or extra data; both are set to 0.
         */
        public Effect(int kind, long pos, int colorA, int colorB, Flag flagA, Flag flagB) {
            this(kind, pos, colorA, colorB, flagA, flagB, 0, 0);
        }
    }

    public List<War> wars() { return wars; }
    public int nextWarId() { return nextWarId++; }
    public ColdWar coldWar() { return coldWar; }
    /**
     * Bumps warVersion so that anything comparing versions notices the new cold-war state.
     */
    public void setColdWar(ColdWar c) { coldWar = c; markWarDirty(); }
    public void addEffect(Effect e) {
        // Bounded buffer: if nothing drains it, the oldest effect is dropped.
        effects.add(e);
        // Keeps at most 32 pending effects; the 33rd add drops the oldest.
        if (effects.size() > 32) effects.remove(0);
    }
    /**
     * Copies before clearing so the caller's list is not emptied as well; List.copyOf gives an
     * unmodifiable list and rejects null elements, so every buffered effect must be non-null.
     */
    public List<Effect> drainEffects() { var e = List.copyOf(effects); effects.clear(); return e; }
    public void markWarDirty() { warVersion++; }
    public int warVersion() { return warVersion; }

    /** Move one settlement to a new ruler: instant allegiance change, blocks repainted, capital
     *  fallback if needed. The blocks keep standing — conquest changes allegiance, not the city. */
    public void transferSettlement(ServerLevel level, Settlement s, Nation to) {
        // from is null when the previous owner is no longer registered; every later use of it
        // checks for that.
        Nation from = nations.get(s.nationId);
        // Records the conqueror so that, if this loss leaves the old nation empty, reassignCapital
        // reports it as conquered by this nation rather than collapsed.
        if (from != null) from.lastLossBy = to.id;
        // Read before s.capital is cleared below, because it decides whether the old owner needs a
        // new capital.
        boolean wasCapital = s.capital;
        s.nationId = to.id;
        s.color = to.color;
        s.capital = false;
        s.separatism = 0;
        s.movementAnnounced = false;
        s.declineYears = 0;
        // Potential is raised to at least the current stage and never lowered here.
        s.potential = Math.max(s.potential, s.stage);
        // Repaint the city blocks to the new ruler (paint lives on the block entity).
        for (long cell : s.cells) {
            BlockPos p = BlockPos.of(cell);
            // Only cells in loaded chunks are repainted, so the loop does not pull chunks in;
            // cells that are not loaded keep their old block-entity color.
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof CityBlockEntity city) {
                city.setCivColor(to.color);
            }
        }
        // The old owner needs a new capital when this was its capital by flag or by capitalId;
        // otherwise it is checked only when this was its last settlement, and then reassignCapital
        // finds nothing and records the nation's fall.
        if (from != null && (wasCapital || from.capitalId == s.id)) reassignCapital(from);
        else if (from != null && settlementsOf(from.id).isEmpty()) reassignCapital(from);
        // Territory is rebuilt after both the owner change and any capital move, so ownership
        // reflects the final state.
        Territory.recompute(this);
        markInfraDirty();
        setDirty();
    }

    /** Drop a defeated nation that controls nothing. */
    public void removeNationIfEmpty(Nation n) {
        // Does nothing while the nation still holds a settlement or is already unregistered;
        // otherwise reassignCapital finds no candidate and removes it.
        if (settlementsOf(n.id).isEmpty() && nations.containsKey(n.id)) reassignCapital(n);
    }

    /** Found a new nation seeded from a parent. The new nation inherits the parent's era and
     *  tech, and gets a government different from the parent's. */
    public Nation createNation(RandomSource random, Nation parent) {
        // Random hue, saturation in 0.55 to 0.85 and value in 0.8 to 1.0, which keeps colors
        // bright; foundNation uses the same formula.
        int color = Mth.hsvToRgb(random.nextFloat(), 0.55f + random.nextFloat() * 0.3f,
                0.8f + random.nextFloat() * 0.2f);
        // Ids come from the shared counter, and uniqueName adds a numeric suffix if the generated
        // name is already taken.
        Nation n = new Nation(nextNationId++, uniqueName(NameGenerator.generate(random)), color);
        n.flag = Flag.random(random, color);
        n.character = Personality.random(random);
        n.traits = Leadership.rollTraits(random);
        n.personality = Leadership.combine(n.character, n.traits);
        var gov = Leadership.randomGovernment(random);
        // A roll equal to the parent's government moves to the next of the first three constants:
        // ordinal 0 becomes 1, and ordinal 2 wraps to 0.
        if (gov == parent.government) gov = Leadership.Government.values()[
                (gov.ordinal() + 1) % 3];
        n.government = gov;
        n.leader = Leadership.leaderName(random);
        n.leaderSince = year();
        n.nextSuccession = Leadership.nextTerm(gov, year(), random);
        n.era = parent.era;
        // The tech value is assigned directly from the parent rather than rebuilt from scratch.
        n.eco.tech = parent.eco.tech; // knowledge carries into the new nation
        n.eraSet = true;
        n.eraSince = year();
        // The nation is registered with no settlement or capital id set here.
        nations.put(n.id, n);
        markInfraDirty();
        return n;
    }
    // Sea routes between settlements (persisted with the world).
    private final List<SeaRoutes.SeaRoute> seaRoutes = new ArrayList<>();

    /**
     * Package-visible step counter; year() divides it by Diplomacy.YEAR, and save and load keep it
     * across restarts.
     */
    long worldSteps; // one global clock: 12 worldSteps == 1 world-year

    public static CivSavedData get(ServerLevel level) {
        // Returns the instance already held for this level, or loads it from disk, or creates an
        // empty one through FACTORY.
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /** Test aid: wipe all simulation state (the storage may already exist, unlike a fresh level). */
    public void resetForTests() {
        // Clears collections and nuclear and orbital state, but the id counters, worldSteps,
        // speed, eventCounts, lastWorldWarEnd and war version keep their values, so new ids
        // continue from before.
        ladders.clear(); links.clear(); pendingCuts.clear();
        nations.clear(); settlements.clear(); routes.clear(); relations.clear(); events.clear();
        history.clear(); deals.clear(); ruins.clear(); fallen.clear(); zones.clear();
        crises.clear();
        strikes.clear();
        npt = false; nuclearTabooUntil = 0; winterEnd = 0; winterStart = 0; nuclearWarYear = -100;
        blastYear = -1; blastsThisYear = 0; debris = 0; debrisUntil = 0; debrisStart = 0;
        brokenPairs.clear();
        territory.clear(); disputed.clear(); disputes.clear(); contacts.clear();
        // Union and market are replaced with new instances rather than cleared.
        union = new WorldUnion(); market = new WorldMarket();
        wars.clear(); coldWar = null; effects.clear(); seaRoutes.clear();
        setDirty();
    }

    public Collection<Nation> nations() { return nations.values(); }
    public Nation nation(int id) { return nations.get(id); }
    public Collection<Settlement> settlements() { return settlements.values(); }
    public Settlement byId(int id) { return settlements.get(id); }

    /**
     * Builds a new list on each call, in settlement insertion order; an unknown nation id gives an
     * empty list.
     */
    public List<Settlement> settlementsOf(int nationId) {
        List<Settlement> list = new ArrayList<>();
        for (Settlement s : settlements.values()) if (s.nationId == nationId) list.add(s);
        return list;
    }

    /** Sea routes between settlements. */
    public List<SeaRoutes.SeaRoute> seaRoutes() { return seaRoutes; }

    /** Monotonic simulation steps since world creation (12 per world-year). */
    public long worldSteps() { return worldSteps; }

    /** The global commodity market. */
    public WorldMarket market() { return market; }

    /** Federal unions and their membership. */
    public WorldUnion union() { return union; }

    /** Block→owner map of all territory. */
    public Long2IntOpenHashMap territory() { return territory; }

    /** Contested blocks folded into no-man's-land. */
    public LongOpenHashSet disputedTiles() { return disputed; }

    /** Nation owning the block at {@code pos}, or 0 (neutral/none). */
    public int ownerOf(BlockPos pos) { return territory.get(Territory.keyOf(pos)); }

    /** Contested blocks currently between two nations. */
    public int disputedTiles(int a, int b) { return disputes.get(Relation.key(a, b)); }

    /** Whether two nations are land-adjacent (their territories meet on the map). */
    public boolean shareBorder(int a, int b) { return contacts.contains(Relation.key(a, b)); }

    /** Replace the territory map wholesale (called by {@link Territory#recompute}). */
    void setTerritory(Long2IntOpenHashMap owners, LongOpenHashSet disputed,
                      Long2IntOpenHashMap disputes, LongOpenHashSet contacts) {
        // The four structures are swapped as references, not copied, so the caller must not keep
        // editing them after the call.
        this.territory = owners;
        this.disputed = disputed;
        this.disputes = disputes;
        this.contacts = contacts;
        setDirty();
    }

    /** World-year index derived from the monotonic clock. */
    public int year() { return (int) (worldSteps / Diplomacy.YEAR); }

    /** All known pair relations (GUI/commands). Mutations go through {@link #relation}. */
    public Collection<Relation> relations() { return relations.values(); }

    /**
     * Creates, stores and marks dirty a neutral relation when none exists, so a lookup here also
     * adds an entry; existingRelation reads without creating one.
     */
    public Relation relation(int a, int b) {
        Relation r = relations.get(Relation.key(a, b));
        if (r == null) {
            r = new Relation(a, b);
            relations.put(Relation.key(a, b), r);
            setDirty();
        }
        return r;
    }

    public Relation existingRelation(int a, int b) {
        return relations.get(Relation.key(a, b));
    }

    public List<WorldEvent> events() { return events; }

    // Trade links between settlements.
    public final Long2ObjectOpenHashMap<Trade.Link> links = Trade.newMap();
    public final List<int[]> pendingCuts = new ArrayList<>();
    public final Map<Long, int[]> ladders = new HashMap<>();
    /** Lifetime event tally by type (the world's permanent counters). */
    public final Map<String, Integer> eventCounts = new TreeMap<>();

    public void addEvent(WorldEvent event) {
        // Every event is tallied by type; the chronicle ring keeps only the latest 300.
        eventCounts.merge(event.type(), 1, Integer::sum);
        events.add(event);
        // Adding the 301st event drops the oldest, so 300 remain.
        if (events.size() > 300) events.remove(0);
        // Only types listed in HISTORY reach the long memory, which keeps at most 1500 entries.
        if (HISTORY.contains(event.type())) {
            history.add(event);
            if (history.size() > 1500) history.remove(0);
        }
        setDirty();
    }

    public List<WorldEvent> history() { return history; }

    /** Event types kept in the long-term history. */
    public static final Set<String> HISTORY = Set.of(
            "nation_founded", "nation_fallen", "colony", "grew_city", "grew_metro",
            "relations", "border", "pact", "alliance", "alliance_broken", "pact_broken",
            "severed", "sanctions",
            "union_founded", "union_joined", "union_left", "resolution_passed",
            "succession", "famine", "recession", "debt_crisis", "price_spike", "early_election",
            "tech_adopted", "era_industrial", "era_modern", "era_future",
            "war_declared", "war_border", "war_escalated", "proxy_war", "civil_war",
            "war_joined", "capital_fallen", "captured", "peace", "union_ceasefire", "capitulation",
            "stock_crash", "financial_crisis",
            "currency_crash", "currency_reform",
            "oil_discovered", "deposit_depleted_oil",
            "industry_powerhouse_machinery", "industry_powerhouse_electronics",
            "blockade", "coercion_yielded", "coercion_defied",
            "supply_cut_oil", "supply_cut_food",
            "nuclear_collateral",
            "money_printing", "hyperinflation",
            "nuclear_relaunch", "nuclear_restraint",
            "nuclear_escalation", "rebellion_crushed", "secession_recognized", "world_war", "cold_war", "cold_war_end", "protectorate", "independence",
            "trade_war", "embargo_oil", "embargo_fuel", "embargo_electronics", "embargo_machinery", "embargo_food",
            "border_settled", "alliance_betrayed", "condemned", "ceded",
            "goal_hegemony", "resolution_vetoed", "ruined_war",
            "abandoned", "landmark_fallen", "memorial_built", "rebuilt", "nuclear_program", "nuclear_test",
            "npt_signed", "npt_violation", "nuclear_program_abandoned", "nuclear_alert_1",
            "nuclear_launch", "nuclear_strike", "nuclear_intercepted",
            "nuclear_retaliation", "nuclear_ceasefire", "zone_cleared",
            "orbital_deployed", "laser_shield", "asat", "nuclear_war",
            "nuclear_winter", "nuclear_winter_end",
            "orbital_salvo", "orbital_salvo_blunted",
            "balance_broken", "kessler", "kessler_end", "laser_cannon_built",
            "orbital_laser", "orbital_laser_blunted", "missile_defense", "mirv",
            "default",
            "independence_movement", "referendum_passed", "referendum_failed", "referendum_refused", "independence_peaceful");

    /** Existing route connecting any settlement of nation {@code nationA} to any settlement of {@code nationB}. */
    public Route internationalRoute(int nationA, int nationB) {
        // Skips routes with an endpoint whose settlement no longer exists, ignores direction, and
        // returns the first match in list order.
        for (Route r : routes) {
            Settlement x = settlements.get(r.from);
            Settlement y = settlements.get(r.to);
            if (x == null || y == null) continue;
            if ((x.nationId == nationA && y.nationId == nationB)
                    || (x.nationId == nationB && y.nationId == nationA)) return r;
        }
        return null;
    }

    public List<Route> routes() { return routes; }

    public Route routeBetween(int a, int b) {
        // Direction is decided by Route.connects; the first matching route in list order is
        // returned.
        for (Route r : routes) if (r.connects(a, b)) return r;
        return null;
    }

    public Route addRoute(int from, int to, long[] path) {
        // Route ids come from nextRouteId, which save stores so ids are not reused after a reload.
        Route r = new Route(nextRouteId++, from, to, path);
        routes.add(r);
        markInfraDirty(); // new route connects components
        setDirty();
        return r;
    }

    /** Call whenever roads/bridges change. */
    public void markInfraDirty() { infraVersion++; }

    /**
     * Neither infraVersion nor sentInfraVersion is saved, so both restart at 1 and 0 after a load.
     */
    public int infraVersion() { return infraVersion; }
    private int nextRouteId = 1;
    private int infraVersion = 1;
    int sentInfraVersion;
    private int nextNationId = 1;

    /**
     * Next settlement id; like the nation and route counters, load raises a missing or zero value
     * to 1.
     */
    private int nextId = 1;
    private float speed = 1f;
    /**
     * Not saved, so it restarts at 0 after a load; speed is saved and defaults to 1 when absent.
     */
    float progress;

    public float speed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; setDirty(); }

    /** Turn a freshly built city into the capital of a new procedural nation. */
    public Settlement foundNation(ServerLevel level, BlockPos pos, RandomSource random) {
        return foundNation(level, pos, random, null, null);
    }

    /** Found a nation, optionally with a chosen name and a hand-designed flag. */
    public Settlement foundNation(ServerLevel level, BlockPos pos, RandomSource random,
                                  @Nullable String customName, @Nullable Flag customFlag) {
        // A custom flag fixes the map color through mapColor; otherwise the random bright color
        // formula is used.
        int color = customFlag != null ? customFlag.mapColor()
                : Mth.hsvToRgb(random.nextFloat(), 0.55f + random.nextFloat() * 0.3f,
                        0.8f + random.nextFloat() * 0.2f);
        Nation nation = new Nation(nextNationId++,
                uniqueName(customName != null ? customName : NameGenerator.generate(random)), color);
        nation.flag = customFlag != null ? customFlag : Flag.random(random, color);
        nation.eraSet = true;
        nation.eraSince = year();
        nation.character = Personality.random(random);
        nation.traits = Leadership.rollTraits(random);
        nation.personality = Leadership.combine(nation.character, nation.traits);
        nation.government = Leadership.randomGovernment(random);
        nation.leader = Leadership.leaderName(random);
        nation.leaderSince = year();
        nation.nextSuccession = Leadership.nextTerm(nation.government, year(), random);
        nations.put(nation.id, nation);
        // The capital is founded with the maximum potential stage and a population of 10, and the
        // nation's capitalId is set only after it exists.
        Settlement capital = foundSettlement(level, nation, pos, random, true,
                CivSimulation.MAX_STAGE, 10);
        nation.capitalId = capital.id;
        // Logged after the capital is founded, because the event carries the capital's name.
        addEvent(new WorldEvent(year(), "nation_founded", nation.name, capital.name));
        markInfraDirty();
        return capital;
    }

    /** Names must not collide with an existing nation (names are identity here). */
    private String uniqueName(String name) {
        // Tries the bare name first and then suffixes 2 to 99: if "Avel" and "Avel 2" are taken,
        // the result is "Avel 3". Each check streams over every nation.
        String candidate = name;
        for (int i = 2; i < 100; i++) {
            final String test = candidate;
            if (nations.values().stream().noneMatch(n -> n.name.equals(test))) return candidate;
            candidate = name + " " + i;
        }
        return candidate;
    }

    /** Add a new settlement seeded with one cell (used for founding and expansion). */
    public Settlement foundSettlement(ServerLevel level, Nation nation, BlockPos pos, RandomSource random,
                                      boolean capital, int potential, double population) {
        // Settlement ids come from nextId; the settlement starts in the nation's color and is
        // registered before CivSimulation.addCell runs.
        Settlement s = new Settlement(nextId++, nation.id, NameGenerator.generate(random),
                nation.color, pos.asLong());
        s.capital = capital;
        s.potential = potential;
        s.population = population;
        settlements.put(s.id, s);
        CivSimulation.addCell(level, s, pos, random);
        // Rebuilds territory so the new settlement's land counts immediately.
        Territory.recompute(this);
        setDirty();
        return s;
    }

    /** Called when our {@link CityBlockEntity} is broken. */
    public void onCellRemoved(ServerLevel level, BlockPos pos, int settlementId) {
        Settlement s = settlements.get(settlementId);
        // Returns early when the settlement is unknown or the cell was not its own; Set.remove
        // returning false covers the second case.
        if (s == null || !s.cells.remove(pos.asLong())) return;
        s.fields.remove(pos.asLong());
        // Losing the last cell removes the whole settlement, which also handles routes and the
        // capital.
        if (s.cells.isEmpty()) {
            removeSettlement(level, s);
            return;
        }
        // fastutil's remove returns the map's default value when the key is absent, so any other
        // result means a facility stood on this cell.
        if (s.facilities.remove(pos.asLong()) != s.facilities.defaultReturnValue()) {
            markInfraDirty(); // a facility tile was demolished
        }
        // Population is capped to the capacity of the smaller settlement but never raised here.
        s.population = Math.min(s.population, CivSimulation.capacity(s));
        CivSimulation.refreshNeighborRoads(level, s, pos);
        setDirty();
    }

    public void removeSettlement(ServerLevel level, Settlement s) {
        settlements.remove(s.id);
        // Routes are dropped before the capital check, and territory is rebuilt last, once
        // ownership is settled.
        routes.removeIf(r -> r.from == s.id || r.to == s.id);
        markInfraDirty();
        Nation nation = nations.get(s.nationId);
        // A new capital is chosen only if this was the capital or the nation has nothing left; the
        // second case leads to the nation's removal.
        if (nation != null && (s.capital || settlementsOf(nation.id).isEmpty())) {
            reassignCapital(nation);
        }
        Territory.recompute(this);
        setDirty();
    }

    /** Promote the most populous remaining settlement to capital, or record the nation's fall. */
    private void reassignCapital(Nation nation) {
        // Picks the highest population; on a tie the settlement met first in insertion order is
        // kept because the comparison is strict.
        Settlement best = null;
        for (Settlement s : settlementsOf(nation.id)) {
            if (best == null || s.population > best.population) best = s;
        }
        markInfraDirty(); // the capital may move
        // With no settlement left, the nation is logged as fallen and then removed from the nation
        // map along with all its relations.
        if (best == null) {
            Nation by = nations.get(nation.lastLossBy);
            Settlement oldCapital = settlements.get(nation.capitalId);
            // The founding year is reconstructed as year() minus the nation's age in years; the
            // cause is "conquered" only when lastLossBy still names a registered nation, otherwise
            // "collapsed".
            fallen.add(new Ruin.Fallen(nation.name, nation.color, nation.flag,
                    year() - nation.years(), year(), nation.peakPopulation,
                    nation.era.ordinal(), by != null ? "conquered" : "collapsed",
                    by == null ? "" : by.name,
                    oldCapital == null ? "" : oldCapital.name,
                    oldCapital == null ? 0 : oldCapital.center));
            // Ruins are handled before the nation and its relations are removed, so the nation can
            // still be looked up while that runs.
            Ruins.onNationFallen(this, nation);
            addEvent(new WorldEvent(year(), "nation_fallen", nation.name,
                    by == null ? "" : by.name));
            nations.remove(nation.id);
            relations.values().removeIf(r -> r.a == nation.id || r.b == nation.id);
        } else {
            // The promoted settlement also gets the maximum potential stage.
            best.capital = true;
            best.potential = CivSimulation.MAX_STAGE;
            nation.capitalId = best.id;
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Each key written here must be read by load under the same name; nothing is versioned, so
        // a renamed key loads as empty.
        ListTag nationList = new ListTag();
        for (Nation n : nations.values()) nationList.add(n.save());
        tag.put("nations", nationList);
        ListTag list = new ListTag();
        for (Settlement s : settlements.values()) list.add(s.save());
        tag.put("settlements", list);
        ListTag routeList = new ListTag();
        for (Route r : routes) routeList.add(r.save());
        tag.put("routes", routeList);
        tag.putInt("nextRouteId", nextRouteId);
        ListTag relationList = new ListTag();
        for (Relation r : relations.values()) relationList.add(r.save());
        tag.put("relations", relationList);
        ListTag eventList = new ListTag();
        for (WorldEvent e : events) eventList.add(e.save());
        tag.put("events", eventList);
        ListTag historyList = new ListTag();
        for (WorldEvent e : history) historyList.add(e.save());
        tag.put("history", historyList);
        CompoundTag counts = new CompoundTag();
        eventCounts.forEach(counts::putInt);
        tag.put("eventCounts", counts);
        ListTag dealList = new ListTag();
        for (Deal d : deals) dealList.add(d.save());
        tag.put("deals", dealList);
        ListTag ruinList = new ListTag();
        for (Ruin r : ruins.values()) ruinList.add(r.save());
        tag.put("ruins", ruinList);
        ListTag fallenList = new ListTag();
        for (Ruin.Fallen f : fallen) fallenList.add(f.save());
        tag.put("fallen", fallenList);
        ListTag zoneList = new ListTag();
        for (Strategic.Zone z : zones) zoneList.add(z.save());
        tag.put("zones", zoneList);
        ListTag crisisList = new ListTag();
        for (Strategic.Crisis c : crises) {
            CompoundTag t = new CompoundTag();
            // A crisis is stored as the four ints nation, enemy, level and steps, in the order
            // load expects.
            t.putIntArray("c", new int[]{c.nation, c.enemy, c.level, c.steps});
            crisisList.add(t);
        }
        tag.put("crises", crisisList);
        ListTag strikeList = new ListTag();
        for (Strategic.Strike s : strikes) {
            CompoundTag t = new CompoundTag();
            // A strike is split into an int array of kind, attacker, target and the intercepted
            // flag as 1 or 0, plus a long array of position and time.
            t.putIntArray("s", new int[]{s.kind(), s.attacker(), s.target(), s.intercepted() ? 1 : 0});
            t.putLongArray("p", new long[]{s.pos(), s.at()});
            strikeList.add(t);
        }
        tag.put("strikes", strikeList);
        tag.putLongArray("brokenPairs", brokenPairs.stream().mapToLong(Long::longValue).toArray());
        // keySet and values of the same HashMap iterate in matching order, so the i-th key lines
        // up with the i-th rung pair; load reads two rungs per key.
        tag.putLongArray("ladderKeys", ladders.keySet().stream().mapToLong(Long::longValue).toArray());
        tag.putIntArray("ladderRungs", ladders.values().stream().flatMapToInt(Arrays::stream).toArray());
        tag.putBoolean("npt", npt);
        tag.putInt("nuclearTaboo", nuclearTabooUntil);
        tag.putIntArray("winter", new int[]{winterStart, winterEnd, nuclearWarYear, blastYear, blastsThisYear});
        tag.putDouble("debris", debris);
        tag.putIntArray("debrisYears", new int[]{debrisStart, debrisUntil});
        tag.putLong("worldSteps", worldSteps);
        tag.put("union", union.save());
        tag.put("market", market.save());
        tag.put("tradeLinks", Trade.save(this));
        ListTag warList = new ListTag();
        for (War w : wars) warList.add(w.save());
        tag.put("wars", warList);
        tag.putInt("nextWarId", nextWarId);
        if (coldWar != null) tag.putIntArray("coldWar", new int[]{coldWar.leaderA(), coldWar.leaderB(), coldWar.since()});
        tag.putInt("lastWorldWarEnd", lastWorldWarEnd);
        ListTag seaList = new ListTag();
        for (SeaRoutes.SeaRoute sr : seaRoutes) seaList.add(sr.save());
        tag.put("seaRoutes", seaList);
        // keySet and values of one fastutil map iterate in the same order, so tile i and owner i
        // belong together.
        tag.putLongArray("territoryTiles", territory.keySet().toLongArray());
        tag.putIntArray("territoryOwners", territory.values().toIntArray());
        tag.putInt("nextNationId", nextNationId);
        tag.putInt("nextId", nextId);
        tag.putFloat("speed", speed);
        return tag;
    }

    /**
     * Missing tags read as empty lists, zeros or empty arrays, so older saves load with defaults
     * for fields they lack.
     */
    private static CivSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        CivSavedData data = new CivSavedData();
        ListTag nationList = tag.getList("nations", Tag.TAG_COMPOUND);
        for (int i = 0; i < nationList.size(); i++) {
            Nation n = Nation.load(nationList.getCompound(i));
            data.nations.put(n.id, n);
        }
        // Math.max keeps the counter at least 1 when the tag is missing and reads as 0.
        data.nextNationId = Math.max(1, tag.getInt("nextNationId"));
        ListTag list = tag.getList("settlements", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Settlement s = Settlement.load(list.getCompound(i));
            data.settlements.put(s.id, s);
            // Migration for worlds saved before nations: convert a loose settlement into a nation capital.
            if (!data.nations.containsKey(s.nationId)) {
                Nation n = new Nation(data.nextNationId++, s.name, s.color);
                n.capitalId = s.id;
                n.ageSteps = s.ageSteps;
                data.nations.put(n.id, n);
                s.nationId = n.id;
                s.capital = true;
                s.potential = CivSimulation.MAX_STAGE;
            }
        }
        data.nextId = Math.max(1, tag.getInt("nextId"));
        ListTag routeList = tag.getList("routes", Tag.TAG_COMPOUND);
        for (int i = 0; i < routeList.size(); i++) data.routes.add(Route.load(routeList.getCompound(i)));
        data.nextRouteId = Math.max(1, tag.getInt("nextRouteId"));
        ListTag relationList = tag.getList("relations", Tag.TAG_COMPOUND);
        for (int i = 0; i < relationList.size(); i++) {
            Relation r = Relation.load(relationList.getCompound(i));
            data.relations.put(Relation.key(r.a, r.b), r);
        }
        ListTag eventList = tag.getList("events", Tag.TAG_COMPOUND);
        for (int i = 0; i < eventList.size(); i++) data.events.add(WorldEvent.load(eventList.getCompound(i)));
        // When no history tag exists, the long memory is seeded from the saved recent events whose
        // type is listed in HISTORY.
        if (tag.contains("history")) {
            ListTag historyList = tag.getList("history", Tag.TAG_COMPOUND);
            for (int i = 0; i < historyList.size(); i++)
                data.history.add(WorldEvent.load(historyList.getCompound(i)));
        } else {
            // Migration: seed the long memory from surviving history events.
            for (WorldEvent e : data.events) if (HISTORY.contains(e.type())) data.history.add(e);
        }
        CompoundTag counts = tag.getCompound("eventCounts");
        for (String type : counts.getAllKeys()) data.eventCounts.put(type, counts.getInt(type));
        ListTag dealList = tag.getList("deals", Tag.TAG_COMPOUND);
        for (int i = 0; i < dealList.size(); i++) data.deals.add(Deal.load(dealList.getCompound(i)));
        ListTag ruinList = tag.getList("ruins", Tag.TAG_COMPOUND);
        for (int i = 0; i < ruinList.size(); i++) {
            Ruin r = Ruin.load(ruinList.getCompound(i));
            data.ruins.put(r.pos, r);
        }
        ListTag fallenList = tag.getList("fallen", Tag.TAG_COMPOUND);
        for (int i = 0; i < fallenList.size(); i++)
            data.fallen.add(Ruin.Fallen.load(fallenList.getCompound(i)));
        ListTag zoneList = tag.getList("zones", Tag.TAG_COMPOUND);
        for (int i = 0; i < zoneList.size(); i++)
            data.zones.add(Strategic.Zone.load(zoneList.getCompound(i)));
        // Trade links are loaded through Trade.load, which receives this instance and the saved
        // list.
        Trade.load(data, tag.getList("tradeLinks", Tag.TAG_COMPOUND));
        ListTag crisisList = tag.getList("crises", Tag.TAG_COMPOUND);
        for (int i = 0; i < crisisList.size(); i++) {
            int[] c = crisisList.getCompound(i).getIntArray("c");
            // Entries with fewer than four ints are skipped rather than rebuilt.
            if (c.length >= 4) {
                Strategic.Crisis cr = new Strategic.Crisis(c[0], c[1]);
                cr.level = c[2];
                cr.steps = c[3];
                data.crises.add(cr);
            }
        }
        ListTag strikeList = tag.getList("strikes", Tag.TAG_COMPOUND);
        for (int i = 0; i < strikeList.size(); i++) {
            int[] s = strikeList.getCompound(i).getIntArray("s");
            long[] p = strikeList.getCompound(i).getLongArray("p");
            // A strike is rebuilt only when both arrays hold enough values; the stored 1 or 0
            // becomes the intercepted flag.
            if (s.length >= 4 && p.length >= 2) data.strikes.add(new Strategic.Strike(s[0], s[1], s[2], p[0], p[1], s[3] != 0));
        }
        for (long k : tag.getLongArray("brokenPairs")) data.brokenPairs.add(k);
        long[] ladderKeys = tag.getLongArray("ladderKeys");
        int[] rungs = tag.getIntArray("ladderRungs");
        // Reads only complete key and rung-pair sets: 3 keys with 5 rungs load 2 entries.
        for (int i = 0; i < Math.min(ladderKeys.length, rungs.length / 2); i++)
            data.ladders.put(ladderKeys[i], new int[]{rungs[2 * i], rungs[2 * i + 1]});
        data.npt = tag.getBoolean("npt");
        data.nuclearTabooUntil = tag.getInt("nuclearTaboo");
        data.debris = tag.getDouble("debris");
        int[] dy = tag.getIntArray("debrisYears");
        if (dy.length == 2) { data.debrisStart = dy[0]; data.debrisUntil = dy[1]; }
        int[] winter = tag.getIntArray("winter");
        if (winter.length == 5) {
            data.winterStart = winter[0]; data.winterEnd = winter[1];
            data.nuclearWarYear = winter[2]; data.blastYear = winter[3]; data.blastsThisYear = winter[4];
        }
        data.worldSteps = tag.getLong("worldSteps");
        if (tag.contains("union")) data.union = WorldUnion.load(tag.getCompound("union"));
        if (tag.contains("market")) data.market = WorldMarket.load(tag.getCompound("market"));
        ListTag warList = tag.getList("wars", Tag.TAG_COMPOUND);
        for (int i = 0; i < warList.size(); i++) data.wars.add(War.load(warList.getCompound(i)));
        data.nextWarId = Math.max(1, tag.getInt("nextWarId"));
        int[] cw = tag.getIntArray("coldWar");
        if (cw.length == 3) data.coldWar = new ColdWar(cw[0], cw[1], cw[2]);
        if (tag.contains("lastWorldWarEnd")) data.lastWorldWarEnd = tag.getInt("lastWorldWarEnd");
        ListTag seaList = tag.getList("seaRoutes", Tag.TAG_COMPOUND);
        for (int i = 0; i < seaList.size(); i++) data.seaRoutes.add(SeaRoutes.SeaRoute.load(seaList.getCompound(i)));
        long[] tiles = tag.getLongArray("territoryTiles");
        int[] owners = tag.getIntArray("territoryOwners");
        // Pairs up to the shorter of the two arrays.
        for (int i = 0; i < Math.min(tiles.length, owners.length); i++) data.territory.put(tiles[i], owners[i]);
        // Disputed tiles, disputes and contacts are not saved, so they must be rebuilt here after
        // the territory map is filled.
        Territory.recompute(data); // rebuild disputes/contacts caches (not persisted)
        // Saves without a speed tag run at normal speed 1.
        data.speed = tag.contains("speed") ? tag.getFloat("speed") : 1f;
        return data;
    }
}
