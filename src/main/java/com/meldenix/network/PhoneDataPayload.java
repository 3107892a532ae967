/*
 * Builds a one-shot picture of the simulated world for the phone screen and carries it between
 * server and client as a custom payload. On the server, snapshot reads CivSavedData and the level
 * seed, turns live simulation objects into plain nested records, and converts doubles to floats or
 * clamped ints on the way. STREAM_CODEC then hands encoding to write and decoding to read, which
 * must walk exactly the same fields in exactly the same order because nothing in the stream is
 * tagged. read passes every string through Names.local, and localized reuses that by encoding and
 * decoding in memory. The query methods at the end serve the client side with linear searches over
 * the decoded lists.
 */
package com.meldenix.network;

import com.meldenix.MeldeNix;
import com.meldenix.Names;
import com.meldenix.civ.CivSavedData;
import com.meldenix.civ.Company;
import com.meldenix.civ.Currency;
import com.meldenix.civ.Diplomacy;
import com.meldenix.civ.Deposits;
import com.meldenix.civ.Era;
import com.meldenix.civ.Flag;
import com.meldenix.civ.Good;
import com.meldenix.civ.Nation;
import com.meldenix.civ.NationEconomy;
import com.meldenix.civ.Relation;
import com.meldenix.civ.Route;
import com.meldenix.civ.Ruin;
import com.meldenix.civ.Settlement;
import com.meldenix.civ.Strategic;
import com.meldenix.civ.Technology;
import com.meldenix.civ.War;
import com.meldenix.civ.Warfare;
import com.meldenix.civ.WorldEvent;
import com.meldenix.civ.WorldMarket;
import com.meldenix.civ.WorldUnion;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * Snapshot of the simulated world as the phone shows it: nations, settlements, relations,
 * events, territory, routes, the union, the market, wars, diplomacy and the legacy data.
 */
public record PhoneDataPayload(List<NationInfo> nations, List<SettlementInfo> settlements,
                               List<RelationInfo> relations, List<EventInfo> events,
                               List<TerritoryInfo> territory, long[] disputed,
                               List<RouteLine> routes, UnionInfo union,
                               List<EventInfo> history, MarketInfo market,
                               List<WarInfo> wars, int[] coldWar, Diplo diplo,
                               Legacy legacy) implements CustomPacketPayload {

    /**
     * Identifier under which this payload is registered and matched; type() returns it for every
     * instance.
     */
    public static final CustomPacketPayload.Type<PhoneDataPayload> TYPE =
            new CustomPacketPayload.Type<>(MeldeNix.id("phone_data"));

    /**
     * The encoder calls the instance method write and the decoder calls the static read, so any
     * field added to one side must be added at the same position on the other or every later field
     * is misread.
     */
    public static final StreamCodec<FriendlyByteBuf, PhoneDataPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), PhoneDataPayload::read);

    /** Listed firms: each nation's three richest companies by value. */
    private static List<CompanyInfo> companies(ServerLevel level, CivSavedData data) {
        // Nations are visited in the order data.nations() gives, and each contributes at most
        // three entries, so the list stays grouped by nation.
        List<CompanyInfo> out = new ArrayList<>();
        // The world seed is passed into Company.sectorOf, so a settlement's sector comes from the
        // seed, the settlement and its nation rather than from anything stored in the snapshot.
        long seed = level.getSeed();
        for (Nation n : data.nations()) {
            List<CompanyInfo> mine = new ArrayList<>();
            for (Settlement s : data.settlementsOf(n.id)) {
                // Settlements that Company.listed rejects never become firms and do not count
                // toward the three.
                if (!Company.listed(s)) continue;
                Company.Sector sec = Company.sectorOf(seed, s, n);
                mine.add(new CompanyInfo(n.id, s.id, s.name, sec.ordinal(),
                        (float) Company.value(s, n, sec)));
            }
            // The comparator compares y to x, which sorts by value in descending order: values 5,
            // 9 and 2 come out as 9, 5, 2.
            mine.sort((x, y) -> Float.compare(y.value, x.value));
            // Math.min keeps subList in range: a nation with two listed firms sends both, one with
            // none sends nothing, one with seven sends its top three. addAll copies the elements,
            // so the temporary list is not kept.
            out.addAll(mine.subList(0, Math.min(3, mine.size())));
        }
        return out;
    }

    /** How many rich deposits of each raw good are not yet worked out; the third one
     *  only counts from the modern era on. */
    private static int[] richDeposits(ServerLevel level, CivSavedData data, Nation n) {
        // Slot k counts settlements for raw good k, so each slot can reach the nation's settlement
        // count.
        int[] out = new int[3];
        long seed = level.getSeed();
        for (Settlement s : data.settlementsOf(n.id)) {
            for (int k = 0; k < 3; k++) {
                // Before the modern era the third slot is skipped entirely and stays at zero
                // regardless of the ground.
                if (k == 2 && !n.era.atLeast(Era.MODERN)) continue;
                double rich = Deposits.richnessOf(seed, s, k);
                // Two gates follow: richness must be at least 0.55, and the remaining share must
                // be above 0.3. A deposit at richness 0.7 with 0.5 left counts; the same deposit
                // with 0.2 left does not.
                if (rich < 0.55) continue;
                if (Deposits.remaining(s, rich, k) <= 0.3) continue;
                out[k]++;
            }
        }
        return out;
    }

    /**
     * Gathers every part of the payload from the saved data in one pass per section; arrays taken
     * from live objects are cloned or converted so the payload holds its own copies of those
     * values.
     */
    public static PhoneDataPayload snapshot(ServerLevel level) {
        CivSavedData data = CivSavedData.get(level);
        List<NationInfo> nations = new ArrayList<>();
        // Position inside the current simulation year, from 0 to Diplomacy.YEAR minus one.
        int stepsIntoYear = (int) (data.worldSteps() % Diplomacy.YEAR);
        for (Nation n : data.nations()) {
            NationEconomy e = n.eco;
            // The last closed year once one exists; before that, project the year in progress.
            boolean full = e.historyCount > 0;
            // With 3 steps into the year the scale is 12 / 3 = 4, so accumulated year-to-date
            // figures are multiplied by four. At step 0 Math.max turns the divisor into 1 and the
            // scale into 12. Once a closed year exists the scale is 1 and the stored year totals
            // pass through unchanged.
            double scale = full ? 1.0 : 12.0 / Math.max(1, stepsIntoYear);
            // Income per year is last step's net multiplied by YEAR and clamped to int. GDP comes
            // from the closed year or the scaled accumulator. Strike and drought are true only
            // while the step counter is below their end step. fxChange and stockChange are
            // fractional moves since the year start, so 1.1 against 1.0 gives 0.1, with 0 whenever
            // the start value is not positive, which also avoids dividing by zero. Leverage is
            // credit over a year of trendReal and is likewise 0 when trendReal is not positive.
            Economics economy = new Economics(
                    clampInt(n.treasury), clampInt((n.lastIncome - n.lastUpkeep) * Diplomacy.YEAR),
                    (float) n.foodRatio, (float) n.goodsRatio, (float) n.industryShare,
                    clampInt(e.debt), (float) e.taxRate,
                    (int) (full ? e.gdpYear : e.gdpYearAcc * scale), (float) e.growth(),
                    (float) e.cpi, (float) e.inflation, (float) e.unemployment, (float) e.stability,
                    (float) e.confidence, e.phase, e.debtCrisis, data.worldSteps() < e.strikeUntil,
                    data.worldSteps() < e.droughtUntil,
                    floats(e.stock, 1), floats(e.price, 1), floats(full ? e.lastYearProduced : e.yearProduced, scale),
                    floats(full ? e.lastYearConsumed : e.yearConsumed, scale),
                    floats(full ? e.lastYearImported : e.yearImported, scale),
                    floats(full ? e.lastYearExported : e.yearExported, scale),
                    (float) e.smelterShare, (float) e.factoryShare, (float) e.machineShare,
                    e.historyGdp.clone(), e.historyCpi.clone(),
                    e.historyUnemployment.clone(), e.historyDebt.clone(),
                    e.historyStability.clone(), e.historyCount, floats(e.skill, 1),
                    richDeposits(level, data, n), Currency.unitOf(n), e.reforms,
                    (float) e.fxRate, (float) (e.fxYearStart <= 0 ? 0 : e.fxRate / e.fxYearStart - 1),
                    e.fxHistory.clone(),
                    (float) e.stockIndex, (float) (e.stockYearStart <= 0 ? 0 : e.stockIndex / e.stockYearStart - 1),
                    (float) e.rate, (float) (e.trendReal <= 0 ? 0 : e.credit / (e.trendReal * Diplomacy.YEAR)),
                    e.stockHistory.clone(), (float) e.tech);
            // Era is sent as its ordinal, progress as a float from Technology.progress, and the
            // research rate rounded to the nearest whole number.
            nations.add(new NationInfo(n.id, n.name, n.color, n.capitalId, n.years(),
                    n.personality.dominant(), n.government.ordinal(), n.leader, economy, n.flag,
                    n.era.ordinal(), (float) Technology.progress(n), (int) Math.round(n.researchRate)));
        }

        List<SettlementInfo> settlements = new ArrayList<>();
        // Every settlement is sent with its full cell list converted to a plain long array,
        // together with the stage, specialty ordinal and truncated population.
        for (Settlement s : data.settlements()) {
            settlements.add(new SettlementInfo(s.id, s.nationId, s.name, s.color, s.stage,
                    s.potential, s.capital, (int) s.population, s.specialty.ordinal(),
                    s.center, s.cells.toLongArray()));
        }

        List<RelationInfo> relations = new ArrayList<>();
        for (Relation r : data.relations()) {
            // Each true condition sets its own bit, so a relation with trade and an alliance
            // carries 4 | 16 = 20, and RelationInfo.has(TRADE) then tests that bit.
            int flags = (r.diplomatic ? RelationInfo.DIPLOMATIC : 0)
                    | (r.border ? RelationInfo.BORDER : 0)
                    | (r.trade ? RelationInfo.TRADE : 0)
                    | (r.nonAggression ? RelationInfo.PACT : 0)
                    | (r.alliance ? RelationInfo.ALLIANCE : 0)
                    | (r.anySanctions() ? RelationInfo.SANCTIONS : 0);
            // Trade volume is scaled to a year and truncated to int. Only the first three reasons
            // on each side are sent, and the two trade-flow arrays come from the last closed year.
            relations.add(new RelationInfo(r.a, r.b, (float) r.opinionA, (float) r.opinionB,
                    (float) r.dependence, flags, (int) (r.lastTradeVolume * Diplomacy.YEAR),
                    top(r.reasonsA), top(r.reasonsB),
                    floats(r.lastYearAtoB, 1), floats(r.lastYearBtoA, 1)));
        }

        List<EventInfo> events = new ArrayList<>();
        List<WorldEvent> all = data.events();
        // Walks backwards from the end, so events go out newest first. With 200 stored events, i
        // runs from 199 down to 80, which sends 120 events; with fewer than 120 stored, all of
        // them are sent.
        for (int i = all.size() - 1; i >= Math.max(0, all.size() - 120); i--) {
            WorldEvent e = all.get(i);
            events.add(new EventInfo(e.year(), e.type(), e.a(), e.b(), e.owner()));
        }

        // Territory, grouped per nation.
        Int2ObjectOpenHashMap<LongArrayList> byNation = new Int2ObjectOpenHashMap<>();
        // The territory map links each tile to one nation id; this inverts it into one tile list
        // per nation. The order of nations in the result follows hash-map iteration, not id order.
        for (var e : data.territory().long2IntEntrySet()) {
            byNation.computeIfAbsent(e.getIntValue(), k -> new LongArrayList()).add(e.getLongKey());
        }
        List<TerritoryInfo> territory = new ArrayList<>();
        byNation.forEach((id, tiles) -> territory.add(new TerritoryInfo(id, tiles.toLongArray())));

        // Routes, with their paths.
        List<RouteLine> routes = new ArrayList<>();
        // A route whose start or end settlement no longer resolves is dropped. A route counts as
        // international when its two endpoints belong to different nations.
        for (Route r : data.routes()) {
            Settlement from = data.byId(r.from), to = data.byId(r.to);
            if (from == null || to == null) continue;
            routes.add(new RouteLine(r.rail, from.nationId != to.nationId, r.path));
        }

        WorldUnion u = data.union();
        // Member ids are copied into an array; blocs come from WorldUnion.blocs computed on the
        // current data.
        UnionInfo union = new UnionInfo(u.founded, u.foundedYear, u.members.toIntArray(),
                u.lastResolution, u.lastTarget, u.lastYes, u.lastNo, u.lastYear,
                WorldUnion.blocs(data));

        List<EventInfo> history = new ArrayList<>();
        List<WorldEvent> past = data.history();
        // Unlike events, history runs forward, keeping only the last 500 entries, oldest first.
        for (int i = Math.max(0, past.size() - 500); i < past.size(); i++) {
            WorldEvent e = past.get(i);
            history.add(new EventInfo(e.year(), e.type(), e.a(), e.b(), e.owner()));
        }

        WorldMarket m = data.market();
        float[][] priceHistory = new float[Good.COUNT][];
        // Each good's price history is cloned so the payload does not share the market's arrays.
        for (int i = 0; i < Good.COUNT; i++) priceHistory[i] = m.history[i].clone();
        MarketInfo market = new MarketInfo(floats(m.price, 1), priceHistory, m.historyCount,
                floats(m.supply, 1), floats(m.wanted, 1));

        List<WarInfo> wars = new ArrayList<>();
        for (War w : data.wars()) {
            List<SiegeInfo> sieges = new ArrayList<>();
            // frontPoint is computed for each siege before the target check, and sieges whose
            // target settlement no longer resolves are then skipped. Progress is floored at zero,
            // and the siege flag means the front value has reached 1.0.
            for (War.Siege s : w.sieges) {
                Settlement t = data.byId(s.target);
                double[] f = Warfare.frontPoint(data, s);
                if (t == null) continue;
                sieges.add(new SiegeInfo(s.besieger, t.name, t.center, s.staging,
                        (float) Math.max(0, s.progress), (float) f[0], (float) f[1],
                        s.front >= 1.0, s.tacticA, s.tacticD, t.nationId,
                        WarPayload.seaPoint(level, BlockPos.of(t.center))));
            }
            // Side strengths are summed over member nations by sideStrength and truncated to int;
            // captures and casualties are sent per side.
            wars.add(new WarInfo(w.kind.ordinal(), w.sideA.toIntArray(), w.sideB.toIntArray(),
                    w.startYear, (int) sideStrength(data, w.sideA.toIntArray()),
                    (int) sideStrength(data, w.sideB.toIntArray()), w.capturedByA, w.capturedByB,
                    (int) w.casualtiesA, (int) w.casualtiesB,
                    w.worldWar, sieges));
        }
        CivSavedData.ColdWar cw = data.coldWar();
        // Empty when there is no cold war, otherwise exactly leaderA, leaderB and the start value.
        // The reader gets the length from the var-int array itself.
        int[] coldWar = cw == null ? new int[0] : new int[]{cw.leaderA(), cw.leaderB(), cw.since()};

        // Diplomacy.
        List<Profile> profiles = new ArrayList<>();
        for (Nation n : data.nations()) {
            // One profile for every nation, with its goal, goal target, reputation, overlord and a
            // cloned trait array.
            profiles.add(new Profile(n.id, n.goal, n.goalTarget, (float) n.reputation,
                    n.overlord, n.traits.clone()));
        }
        List<Treaty> treaties = new ArrayList<>();
        int year = data.year();
        // Years left on a clause are its end year minus the current year, floored at zero and
        // forced to zero when the clause is inactive. Trade ending in year 1210 seen in 1204 sends
        // 6.
        for (Relation r : data.relations()) {
            treaties.add(new Treaty(r.a, r.b,
                    r.trade ? Math.max(0, r.tradeUntil - year) : 0,
                    r.nonAggression ? Math.max(0, r.pactUntil - year) : 0,
                    r.alliance ? Math.max(0, r.allianceUntil - year) : 0,
                    r.defensive, (float) r.tariffA, (float) r.tariffB,
                    r.embargoA, r.embargoB, (float) r.influenceA, (float) r.influenceB,
                    r.borderSettled));
        }
        List<DealInfo> deals = new ArrayList<>();
        List<CivSavedData.Deal> allDeals = data.deals();
        // Same backward walk as events: up to 30 deals, newest first.
        for (int i = allDeals.size() - 1; i >= Math.max(0, allDeals.size() - 30); i--) {
            CivSavedData.Deal d = allDeals.get(i);
            deals.add(new DealInfo(d.year(), d.proposer(), d.receiver(), d.kind(), d.outcome(), d.value()));
        }
        Diplo diplo = new Diplo(profiles, treaties, deals, u.permanent.clone(), u.lastKind);

        // Ruins, memorials and the fallen.
        List<RuinMark> ruins = new ArrayList<>();
        for (var r : data.ruins().values()) {
            // A memorial takes the colour of the nation that raised it, or a fixed fallback colour
            // if that nation no longer resolves; any other ruin keeps its builder's colour.
            ruins.add(new RuinMark(r.pos,
                    r.memorial() ? (data.nation(r.memorialBy) == null ? 0xE8D8A0
                            : data.nation(r.memorialBy).color) : r.builderColor,
                    r.memorial(), r.landmark, r.stage));
        }
        List<FallenInfo> fallen = new ArrayList<>();
        for (Ruin.Fallen f : data.fallen()) {
            // A fallen nation without a stored flag gets one from Flag.random, seeded with the
            // name's hash code, so write never meets a null flag when it calls f.flag.write.
            fallen.add(new FallenInfo(f.name(), f.color(),
                    f.flag() == null ? Flag.random(RandomSource.create(
                            f.name().hashCode()), f.color()) : f.flag(),
                    f.founded(), f.fallen(), f.peakPopulation(), f.era(), f.cause(), f.by(),
                    f.capital(), f.capitalPos()));
        }
        // Strategic arsenals, crises and fallout zones.
        List<Arsenal> arsenal = new ArrayList<>();
        for (Nation n : data.nations()) {
            // Skips nations with nothing strategic to show. !(nukeProgress >= 0) treats a negative
            // progress, or NaN, as no programme.
            if (n.warheads <= 0 && !(n.nukeProgress >= 0) && n.satellites <= 0
                    && n.shieldLevel <= 0 && n.missileDefense <= 0 && !n.laserCannon) continue;
            // The cannon field encodes 0 for no laser cannon, 1 when Strategic.cannonReady holds
            // and 2 when it does not.
            arsenal.add(new Arsenal(n.id, n.warheads, (float) n.nukeProgress,
                    n.satellites, n.shieldLevel, n.missileDefense, n.mirv,
                    n.laserCannon ? (Strategic.cannonReady(data, n) ? 1 : 2) : 0));
        }
        List<CrisisInfo> crises = new ArrayList<>();
        for (Strategic.Crisis c : data.crises()) {
            crises.add(new CrisisInfo(c.nation, c.enemy, c.level));
        }
        List<ZoneInfo> zones = new ArrayList<>();
        int nowYear = data.year();
        for (Strategic.Zone z : data.zones()) {
            // Zones whose radius has shrunk to zero or below by the current year are left out.
            float r = (float) z.radiusAt(nowYear);
            if (r <= 0) continue;
            String place = "";
            // The zone takes its place name from the first nuclear ruin whose position has a
            // squared distance under 100 from the zone centre, meaning closer than 10 blocks. If
            // no such ruin exists, no place is named.
            for (var ruin : data.ruins().values()) {
                if (ruin.cause == Ruin.NUCLEAR && BlockPos.of(ruin.pos).distSqr(BlockPos.of(z.center)) < 100) {
                    place = ruin.place;
                    break;
                }
            }
            zones.add(new ZoneInfo(z.center, r, z.end - nowYear, place));
        }
        List<int[]> broken = new ArrayList<>();
        // Each key packs two ids as first * 100000 + second, so 1200034 splits into {12, 34}.
        for (long k : data.brokenPairs) broken.add(new int[]{(int) (k / 100_000), (int) (k % 100_000)});
        // While winterEnd is set, the years left are at least 1 even once the end year has passed.
        // Debris years follow the same rule while Strategic.kessler holds, and both are 0
        // otherwise.
        StrategicInfo strategic = new StrategicInfo(data.npt(), arsenal, crises, zones,
                data.winterEnd > 0 ? Math.max(1, data.winterEnd - nowYear) : 0,
                Strategic.kessler(data) ? Math.max(1, data.debrisUntil - nowYear) : 0,
                broken);

        // Companies are computed last, inside the Legacy constructor call; disputed tiles are
        // converted to a plain array here.
        return new PhoneDataPayload(nations, settlements, relations, events, territory,
                data.disputedTiles().toLongArray(), routes, union, history, market, wars,
                coldWar, diplo,
                new Legacy(ruins, fallen, strategic, companies(level, data)));
    }

    /**
     * Clamps to plus or minus two billion, just inside int range, before casting: 3e9 becomes
     * 2000000000 instead of wrapping.
     */
    private static int clampInt(double v) { return (int) Math.max(-2e9, Math.min(2e9, v)); }

    /**
     * Ids that no longer resolve to a nation add nothing, so a side whose members have all
     * vanished sums to 0.
     */
    private static double sideStrength(CivSavedData data, int[] ids) {
        double sum = 0;
        for (int id : ids) {
            Nation n = data.nation(id);
            if (n != null) sum += Warfare.strength(data, n);
        }
        return sum;
    }

    /**
     * Multiplies every value by scale before narrowing to float; a scale of 1 is a plain
     * conversion.
     */
    private static float[] floats(double[] values, double scale) {
        float[] out = new float[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (float) (values[i] * scale);
        return out;
    }

    /**
     * Takes the first three reasons in the list's existing order without sorting, rounding each
     * value to the nearest int.
     */
    private static List<ReasonInfo> top(List<Relation.Reason> reasons) {
        List<ReasonInfo> list = new ArrayList<>();
        for (int i = 0; i < Math.min(3, reasons.size()); i++) {
            list.add(new ReasonInfo(reasons.get(i).key(), (int) Math.round(reasons.get(i).value())));
        }
        return list;
    }

    // ---- Queries ----------------------------------

    public NationInfo nationNamed(String name) {
        // Linear scan returning the first nation whose name matches exactly, or null. On a
        // localized payload the names are already converted, so the lookup must use the converted
        // form.
        for (NationInfo n : nations) if (n.name.equals(name)) return n;
        return null;
    }

    public NationInfo nation(int id) {
        // Linear scan by id; returns null when no nation has that id.
        for (NationInfo n : nations) if (n.id == id) return n;
        return null;
    }

    public List<SettlementInfo> settlementsOf(int nationId) {
        // Builds a new list on every call, in the order settlements were sent; it is empty for
        // unknown ids.
        List<SettlementInfo> list = new ArrayList<>();
        for (SettlementInfo s : settlements) if (s.nationId == nationId) list.add(s);
        return list;
    }

    /** When Latin names are on, round-trips through the codec so every name passes Names.local. */
    public PhoneDataPayload localized() {
        if (!Names.latin) return this;
        // Encodes into a fresh unpooled heap buffer and decodes from its start, so every string
        // passes through the Names.local calls in read. The finally block releases the buffer even
        // when read throws.
        ByteBuf raw = Unpooled.buffer();
        try {
            FriendlyByteBuf buf = new FriendlyByteBuf(raw);
            write(buf);
            return read(buf);
        } finally {
            raw.release();
        }
    }

    /**
     * The field order here is the wire format; read consumes these fields in the same order,
     * section by section.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(nations.size());
        for (NationInfo n : nations) {
            buf.writeVarInt(n.id); buf.writeUtf(n.name); buf.writeInt(n.color);
            buf.writeVarInt(n.capitalId); buf.writeVarInt(n.years); buf.writeVarInt(n.personality);
            buf.writeVarInt(n.government); buf.writeUtf(n.leader);
            Economics e = n.economy;
            // Income is written as a fixed four-byte int because it is income minus upkeep and can
            // be negative, while the fields around it use var-ints.
            buf.writeVarInt(e.treasury); buf.writeInt(e.incomePerYear);
            buf.writeFloat(e.foodRatio); buf.writeFloat(e.goodsRatio); buf.writeFloat(e.industryShare);
            buf.writeVarInt(e.debt); buf.writeFloat(e.taxRate);
            buf.writeVarInt(e.gdp); buf.writeFloat(e.growth); buf.writeFloat(e.cpi);
            buf.writeFloat(e.inflation); buf.writeFloat(e.unemployment); buf.writeFloat(e.stability);
            buf.writeFloat(e.confidence); buf.writeVarInt(e.phase + 1); // phase may be -1
            buf.writeBoolean(e.debtCrisis); buf.writeBoolean(e.strike); buf.writeBoolean(e.drought);
            // The six per-good arrays go out in this fixed order, each prefixed by its length via
            // writeFloats.
            for (float[] arr : new float[][]{e.stock, e.price, e.produced, e.consumed,
                    e.imported, e.exported}) writeFloats(buf, arr);
            buf.writeFloat(e.smelter); buf.writeFloat(e.factory); buf.writeFloat(e.machine);
            // The five history series come in this order, and historyCount follows them.
            for (float[] arr : new float[][]{e.historyGdp, e.historyCpi, e.historyUnemployment,
                    e.historyDebt, e.historyStability}) writeFloats(buf, arr);
            buf.writeVarInt(e.historyCount); writeFloats(buf, e.skill);
            buf.writeVarIntArray(e.deposits);
            buf.writeVarInt(e.currencyUnit); buf.writeVarInt(e.reforms);
            buf.writeFloat(e.fxRate); buf.writeFloat(e.fxChange); writeFloats(buf, e.fxHistory);
            buf.writeFloat(e.stockIndex); buf.writeFloat(e.stockChange);
            buf.writeFloat(e.rate); buf.writeFloat(e.leverage); writeFloats(buf, e.stockHistory);
            buf.writeFloat(e.tech);
            // The flag writes its own encoding here, between the economy and the era fields, and
            // Flag.read consumes it at the matching point.
            n.flag.write(buf);
            buf.writeVarInt(n.era); buf.writeFloat(n.eraProgress); buf.writeVarInt(n.researchPerYear);
        }
        buf.writeVarInt(settlements.size());
        for (SettlementInfo s : settlements) {
            buf.writeVarInt(s.id); buf.writeVarInt(s.nationId); buf.writeUtf(s.name);
            buf.writeInt(s.color); buf.writeVarInt(s.stage); buf.writeVarInt(s.potential);
            buf.writeBoolean(s.capital); buf.writeVarInt(s.population); buf.writeVarInt(s.specialty);
            // The centre is a single packed long and the cells a length-prefixed long array.
            buf.writeLong(s.center); buf.writeLongArray(s.cells);
        }
        buf.writeVarInt(relations.size());
        for (RelationInfo r : relations) {
            buf.writeVarInt(r.a); buf.writeVarInt(r.b); buf.writeFloat(r.opinionA);
            buf.writeFloat(r.opinionB); buf.writeFloat(r.dependence); buf.writeVarInt(r.flags);
            // Each relation carries its own reason lists and two per-good trade arrays, so
            // relations vary in size on the wire.
            buf.writeVarInt(r.tradePerYear); writeReasons(buf, r.reasonsA);
            writeReasons(buf, r.reasonsB); writeFloats(buf, r.aToB); writeFloats(buf, r.bToA);
        }
        writeEvents(buf, events);
        buf.writeVarInt(territory.size());
        // Tiles go out per nation in the grouped order snapshot built.
        for (TerritoryInfo t : territory) { buf.writeVarInt(t.nationId); buf.writeLongArray(t.tiles); }
        buf.writeLongArray(disputed);
        buf.writeVarInt(routes.size());
        for (RouteLine r : routes) {
            buf.writeBoolean(r.rail); buf.writeBoolean(r.international); buf.writeLongArray(r.path);
        }
        buf.writeBoolean(union.founded); buf.writeVarInt(union.foundedYear);
        // The member ids are written as a var-int array, which carries its own length.
        buf.writeVarIntArray(union.members); buf.writeUtf(union.resolution);
        buf.writeUtf(union.target); buf.writeVarInt(union.yes); buf.writeVarInt(union.no);
        buf.writeVarInt(union.year);
        // The bloc count comes first so read knows how many var-int arrays follow.
        buf.writeVarInt(union.blocs.size());
        for (int[] bloc : union.blocs) buf.writeVarIntArray(bloc);
        writeEvents(buf, history);
        writeFloats(buf, market.price);
        // The outer length sets the size of the history array on the reading side; each row then
        // carries its own length.
        buf.writeVarInt(market.history.length);
        for (float[] h : market.history) writeFloats(buf, h);
        buf.writeVarInt(market.historyCount);
        writeFloats(buf, market.supply);
        writeFloats(buf, market.wanted);
        buf.writeVarInt(wars.size());
        for (WarInfo w : wars) {
            buf.writeVarInt(w.kind); buf.writeVarIntArray(w.sideA); buf.writeVarIntArray(w.sideB);
            buf.writeVarInt(w.startYear); buf.writeVarInt(w.strengthA); buf.writeVarInt(w.strengthB);
            buf.writeVarInt(w.capturedA); buf.writeVarInt(w.capturedB);
            buf.writeVarInt(w.casualtiesA); buf.writeVarInt(w.casualtiesB);
            buf.writeBoolean(w.worldWar);
            buf.writeVarInt(w.sieges.size());
            for (SiegeInfo s : w.sieges) {
                buf.writeVarInt(s.besieger); buf.writeUtf(s.target); buf.writeLong(s.center);
                buf.writeLong(s.staging);
                buf.writeFloat(s.progress); buf.writeFloat(s.frontX); buf.writeFloat(s.frontZ);
                buf.writeBoolean(s.siege);
                // Tactics are shifted up by one like phase, and read subtracts one again.
                buf.writeVarInt(s.tacticA + 1); buf.writeVarInt(s.tacticD + 1);
                buf.writeVarInt(s.defender); buf.writeLong(s.sea);
            }
        }
        // The length prefix is what tells read whether a cold war exists, with 0 entries or 3.
        buf.writeVarIntArray(coldWar);
        buf.writeVarInt(diplo.profiles.size());
        for (Profile pr : diplo.profiles) {
            // The goal is shifted up by one like phase, and read subtracts one.
            buf.writeVarInt(pr.nation); buf.writeVarInt(pr.goal + 1); buf.writeVarInt(pr.goalTarget);
            buf.writeFloat(pr.reputation); buf.writeVarInt(pr.overlord); buf.writeVarIntArray(pr.traits);
        }
        buf.writeVarInt(diplo.treaties.size());
        for (Treaty t : diplo.treaties) {
            buf.writeVarInt(t.a); buf.writeVarInt(t.b); buf.writeVarInt(t.tradeLeft);
            buf.writeVarInt(t.pactLeft); buf.writeVarInt(t.allianceLeft); buf.writeBoolean(t.defensive);
            buf.writeFloat(t.tariffA); buf.writeFloat(t.tariffB);
            // The embargo fields are var-ints on both sides, matching their int type in Treaty.
            buf.writeVarInt(t.embargoA); buf.writeVarInt(t.embargoB);
            buf.writeFloat(t.influenceA); buf.writeFloat(t.influenceB);
            buf.writeBoolean(t.borderSettled);
        }
        buf.writeVarInt(diplo.deals.size());
        for (DealInfo d : diplo.deals) {
            buf.writeVarInt(d.year); buf.writeVarInt(d.proposer); buf.writeVarInt(d.receiver);
            buf.writeUtf(d.kind); buf.writeUtf(d.outcome); buf.writeVarInt(d.value);
        }
        // The permanent member ids and the union kind end the diplomacy section.
        buf.writeVarIntArray(diplo.permanent); buf.writeUtf(diplo.unionKind);
        // Legacy: memorials, the fallen, the strategic picture and the listed companies.
        buf.writeVarInt(legacy.ruins.size());
        for (RuinMark r : legacy.ruins) {
            buf.writeLong(r.pos); buf.writeInt(r.color); buf.writeBoolean(r.memorial);
            buf.writeBoolean(r.landmark); buf.writeVarInt(r.stage);
        }
        buf.writeVarInt(legacy.fallen.size());
        for (FallenInfo f : legacy.fallen) {
            // The name is written before the flag, and read consumes them in that order.
            buf.writeUtf(f.name); buf.writeInt(f.color); f.flag.write(buf);
            buf.writeVarInt(f.founded); buf.writeVarInt(f.fallen);
            buf.writeVarInt(f.peakPopulation); buf.writeVarInt(f.era);
            buf.writeUtf(f.cause); buf.writeUtf(f.by); buf.writeUtf(f.capital);
            buf.writeLong(f.capitalPos);
        }
        StrategicInfo st = legacy.strategic;
        // The strategic block runs npt, arsenal, crises, zones, then the winter, debris and broken
        // pairs; readStrategic picks up after the zones.
        buf.writeBoolean(st.npt);
        buf.writeVarInt(st.arsenal.size());
        for (Arsenal a : st.arsenal) {
            buf.writeVarInt(a.nation); buf.writeVarInt(a.warheads); buf.writeFloat(a.progress);
            buf.writeVarInt(a.satellites); buf.writeVarInt(a.shield); buf.writeVarInt(a.md);
            buf.writeBoolean(a.mirv); buf.writeVarInt(a.cannon);
        }
        buf.writeVarInt(st.crises.size());
        for (CrisisInfo c : st.crises) {
            buf.writeVarInt(c.nation); buf.writeVarInt(c.enemy); buf.writeVarInt(c.level);
        }
        buf.writeVarInt(st.zones.size());
        for (ZoneInfo z : st.zones) {
            buf.writeLong(z.center); buf.writeFloat(z.radius); buf.writeVarInt(z.yearsLeft); buf.writeUtf(z.place);
        }
        buf.writeVarInt(st.winterYears); buf.writeVarInt(st.debrisYears);
        buf.writeVarInt(st.broken.size());
        // Each pair is written as a var-int array, which carries its own length.
        for (int[] p : st.broken) buf.writeVarIntArray(p);
        buf.writeVarInt(legacy.companies.size());
        // Companies are the final section; read stops after them and does not check for leftover
        // bytes.
        for (CompanyInfo c : legacy.companies) {
            buf.writeVarInt(c.nation); buf.writeVarInt(c.settlement); buf.writeUtf(c.city);
            buf.writeVarInt(c.sector); buf.writeFloat(c.value);
        }
    }

    private static void writeFloats(FriendlyByteBuf buf, float[] values) {
        // The count comes first so readFloats can allocate the right size before reading.
        buf.writeVarInt(values.length);
        for (float v : values) buf.writeFloat(v);
    }

    private static float[] readFloats(FriendlyByteBuf buf) {
        // The array is sized from the length just read, so a zero length yields an empty array.
        float[] out = new float[buf.readVarInt()];
        for (int i = 0; i < out.length; i++) out[i] = buf.readFloat();
        return out;
    }

    private static void writeEvents(FriendlyByteBuf buf, List<EventInfo> list) {
        buf.writeVarInt(list.size());
        for (EventInfo e : list) {
            // Five fields in this order: the year as a var-int, then type, a, b and owner as
            // strings.
            buf.writeVarInt(e.year); buf.writeUtf(e.type); buf.writeUtf(e.a); buf.writeUtf(e.b);
            buf.writeUtf(e.owner);
        }
    }

    private static List<EventInfo> readEvents(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<EventInfo> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // All four strings are localized, including the event type.
            list.add(new EventInfo(buf.readVarInt(), Names.local(buf.readUtf()),
                    Names.local(buf.readUtf()), Names.local(buf.readUtf()),
                    Names.local(buf.readUtf())));
        }
        return list;
    }

    private static void writeReasons(FriendlyByteBuf buf, List<ReasonInfo> reasons) {
        buf.writeVarInt(reasons.size());
        // The reason value is a fixed four-byte int, read back with readInt.
        for (ReasonInfo r : reasons) { buf.writeUtf(r.key); buf.writeInt(r.value); }
    }

    private static List<ReasonInfo> readReasons(FriendlyByteBuf buf) {
        List<ReasonInfo> list = new ArrayList<>();
        int size = buf.readVarInt();
        // The reason key is localized; the value is read back unchanged.
        for (int i = 0; i < size; i++) list.add(new ReasonInfo(Names.local(buf.readUtf()), buf.readInt()));
        return list;
    }

    /**
     * Java evaluates constructor arguments left to right, so the inline buf.read calls below
     * consume fields in the order they appear in each argument list. Reordering arguments, or the
     * fields of a record, shifts everything after that point.
     */
    private static PhoneDataPayload read(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<NationInfo> nations = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int id = buf.readVarInt();
            String name = Names.local(buf.readUtf());
            int color = buf.readInt();
            int capitalId = buf.readVarInt(), years = buf.readVarInt(), personality = buf.readVarInt();
            int government = buf.readVarInt();
            String leader = Names.local(buf.readUtf());
            int treasury = buf.readVarInt(); int income = buf.readInt();
            float foodRatio = buf.readFloat(), goodsRatio = buf.readFloat(), industryShare = buf.readFloat();
            int debt = buf.readVarInt(); float taxRate = buf.readFloat();
            int gdp = buf.readVarInt(); float growth = buf.readFloat();
            float cpi = buf.readFloat(), inflation = buf.readFloat(), unemployment = buf.readFloat();
            // Subtracting one undoes the shift in write, restoring -1.
            float stability = buf.readFloat(), confidence = buf.readFloat(); int phase = buf.readVarInt() - 1;
            boolean debtCrisis = buf.readBoolean(), strike = buf.readBoolean(), drought = buf.readBoolean();
            float[] stock = readFloats(buf), price = readFloats(buf), produced = readFloats(buf);
            float[] consumed = readFloats(buf), imported = readFloats(buf), exported = readFloats(buf);
            float smelter = buf.readFloat(), factory = buf.readFloat(), machine = buf.readFloat();
            float[] hGdp = readFloats(buf), hCpi = readFloats(buf), hUnemp = readFloats(buf);
            float[] hDebt = readFloats(buf), hStab = readFloats(buf);
            // The trailing inline reads follow write's order: historyCount, skill, deposits,
            // currency unit, reforms, fx rate, fx change, fx history, stock index, stock change,
            // rate, leverage, stock history and tech.
            Economics e = new Economics(treasury, income, foodRatio, goodsRatio, industryShare, debt, taxRate,
                    gdp, growth, cpi, inflation, unemployment, stability, confidence, phase, debtCrisis, strike,
                    drought, stock, price, produced, consumed, imported, exported,
                    smelter, factory, machine, hGdp, hCpi, hUnemp, hDebt, hStab,
                    buf.readVarInt(), readFloats(buf), buf.readVarIntArray(), buf.readVarInt(),
                    buf.readVarInt(), buf.readFloat(), buf.readFloat(), readFloats(buf),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), readFloats(buf), buf.readFloat());
            // Flag.read runs before the era, progress and research reads, matching write.
            nations.add(new NationInfo(id, name, color, capitalId, years, personality, government,
                    leader, e, Flag.read(buf), buf.readVarInt(), buf.readFloat(), buf.readVarInt()));
        }
        count = buf.readVarInt();
        List<SettlementInfo> settlements = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Only the settlement name is localized; ids, colour, stage and coordinates pass
            // through as written.
            settlements.add(new SettlementInfo(buf.readVarInt(), buf.readVarInt(),
                    Names.local(buf.readUtf()), buf.readInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                    buf.readLong(), buf.readLongArray()));
        }
        count = buf.readVarInt();
        List<RelationInfo> relations = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Both reason lists are read before the two trade arrays, as written.
            relations.add(new RelationInfo(buf.readVarInt(), buf.readVarInt(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt(),
                    readReasons(buf), readReasons(buf), readFloats(buf), readFloats(buf)));
        }
        List<EventInfo> events = readEvents(buf);
        count = buf.readVarInt();
        List<TerritoryInfo> territory = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            territory.add(new TerritoryInfo(buf.readVarInt(), buf.readLongArray()));
        }
        long[] disputed = buf.readLongArray();
        count = buf.readVarInt();
        List<RouteLine> routes = new ArrayList<>();
        // The first boolean is rail and the second is international, in write's order.
        for (int i = 0; i < count; i++) routes.add(new RouteLine(buf.readBoolean(), buf.readBoolean(), buf.readLongArray()));
        boolean founded = buf.readBoolean(); int foundedYear = buf.readVarInt();
        // The resolution and target texts are localized; member ids are not touched.
        int[] members = buf.readVarIntArray(); String resolution = Names.local(buf.readUtf()); String target = Names.local(buf.readUtf());
        int yes = buf.readVarInt(), no = buf.readVarInt(), year = buf.readVarInt();
        int nblocs = buf.readVarInt();
        List<int[]> blocs = new ArrayList<>();
        for (int i = 0; i < nblocs; i++) blocs.add(buf.readVarIntArray());
        UnionInfo union = new UnionInfo(founded, foundedYear, members, resolution, target, yes, no, year, blocs);
        List<EventInfo> history = readEvents(buf);
        float[] mprice = readFloats(buf);
        // The outer length read here sizes the array, and each row is read with its own length.
        float[][] mhist = new float[buf.readVarInt()][];
        for (int i = 0; i < mhist.length; i++) mhist[i] = readFloats(buf);
        // historyCount, supply and wanted follow the history rows in this order.
        MarketInfo market = new MarketInfo(mprice, mhist, buf.readVarInt(), readFloats(buf), readFloats(buf));
        count = buf.readVarInt();
        List<WarInfo> wars = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int kind = buf.readVarInt();
            int[] sideA = buf.readVarIntArray(), sideB = buf.readVarIntArray();
            int startYear = buf.readVarInt(); int strengthA = buf.readVarInt(), strengthB = buf.readVarInt();
            int capturedA = buf.readVarInt(), capturedB = buf.readVarInt();
            int casualtiesA = buf.readVarInt(), casualtiesB = buf.readVarInt();
            boolean worldWar = buf.readBoolean();
            int siegeCount = buf.readVarInt();
            List<SiegeInfo> sieges = new ArrayList<>();
            for (int k = 0; k < siegeCount; k++) {
                // Both tactics get one subtracted to undo write's shift; the target name is
                // localized.
                sieges.add(new SiegeInfo(buf.readVarInt(), Names.local(buf.readUtf()),
                        buf.readLong(), buf.readLong(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean(),
                        buf.readVarInt() - 1, buf.readVarInt() - 1, buf.readVarInt(), buf.readLong()));
            }
            wars.add(new WarInfo(kind, sideA, sideB, startYear, strengthA, strengthB, capturedA, capturedB,
                    casualtiesA, casualtiesB, worldWar, sieges));
        }
        // A length of zero here means there is no cold war.
        int[] coldWar = buf.readVarIntArray();
        int nprof = buf.readVarInt();
        List<Profile> profiles = new ArrayList<>();
        for (int i = 0; i < nprof; i++) {
            // The goal is read with one subtracted to restore the value written with one added.
            profiles.add(new Profile(buf.readVarInt(), buf.readVarInt() - 1, buf.readVarInt(),
                    buf.readFloat(), buf.readVarInt(), buf.readVarIntArray()));
        }
        int ntr = buf.readVarInt();
        List<Treaty> treaties = new ArrayList<>();
        for (int i = 0; i < ntr; i++) {
            treaties.add(new Treaty(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
                    buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt(),
                    buf.readFloat(), buf.readFloat(), buf.readBoolean()));
        }
        int nd = buf.readVarInt();
        List<DealInfo> deals = new ArrayList<>();
        for (int i = 0; i < nd; i++) {
            deals.add(new DealInfo(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    Names.local(buf.readUtf()), Names.local(buf.readUtf()), buf.readVarInt()));
        }
        // The permanent members are read before the union kind, as they were written.
        Diplo diplo = new Diplo(profiles, treaties, deals, buf.readVarIntArray(), Names.local(buf.readUtf()));
        int nr = buf.readVarInt();
        List<RuinMark> ruins = new ArrayList<>();
        // The fields are read in write's order: position, colour, memorial, landmark, stage.
        for (int i = 0; i < nr; i++) ruins.add(new RuinMark(buf.readLong(), buf.readInt(),
                buf.readBoolean(), buf.readBoolean(), buf.readVarInt()));
        int nf = buf.readVarInt();
        List<FallenInfo> fallen = new ArrayList<>();
        // The name, cause, by and capital strings are localized; the flag is decoded in place
        // after the colour.
        for (int i = 0; i < nf; i++) fallen.add(new FallenInfo(Names.local(buf.readUtf()), buf.readInt(), Flag.read(buf), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), Names.local(buf.readUtf()),
                Names.local(buf.readUtf()), Names.local(buf.readUtf()), buf.readLong()));
        boolean npt = buf.readBoolean();
        int na = buf.readVarInt();
        List<Arsenal> arsenal = new ArrayList<>();
        // The fields are read in write's order, ending with the cannon code.
        for (int i = 0; i < na; i++) arsenal.add(new Arsenal(buf.readVarInt(),
                buf.readVarInt(), buf.readFloat(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readBoolean(), buf.readVarInt()));
        int ncr = buf.readVarInt();
        List<CrisisInfo> crises = new ArrayList<>();
        for (int i = 0; i < ncr; i++) crises.add(new CrisisInfo(buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt()));
        int nz = buf.readVarInt();
        List<ZoneInfo> zones = new ArrayList<>();
        // The zone's place name is localized.
        for (int i = 0; i < nz; i++) zones.add(new ZoneInfo(buf.readLong(), buf.readFloat(),
                buf.readVarInt(), Names.local(buf.readUtf())));
        // This covers the part of the strategic block that comes after the zones.
        StrategicInfo strategic = readStrategic(npt, arsenal, crises, zones, buf);
        int nc = buf.readVarInt();
        List<CompanyInfo> companies = new ArrayList<>();
        // Company city names are localized.
        for (int i = 0; i < nc; i++) companies.add(new CompanyInfo(buf.readVarInt(), buf.readVarInt(),
                Names.local(buf.readUtf()), buf.readVarInt(), buf.readFloat()));
        return new PhoneDataPayload(nations, settlements, relations, events, territory, disputed,
                routes, union, history, market, wars, coldWar, diplo,
                new Legacy(ruins, fallen, strategic, companies));
    }

    /**
     * Reads winter years, debris years and the broken pairs in write's order, then joins them with
     * the parts read earlier.
     */
    private static StrategicInfo readStrategic(boolean npt, List<Arsenal> arsenal,
            List<CrisisInfo> crises, List<ZoneInfo> zones, FriendlyByteBuf buf) {
        int winter = buf.readVarInt(), debris = buf.readVarInt();
        int nb = buf.readVarInt();
        List<int[]> broken = new ArrayList<>();
        for (int i = 0; i < nb; i++) broken.add(buf.readVarIntArray());
        return new StrategicInfo(npt, arsenal, crises, zones, winter, debris, broken);
    }

    /**
     * Returns the shared TYPE, so every instance registers and dispatches the same way.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Personality, government and era travel as plain ints; era is the ordinal of Era.
     */
    public record NationInfo(int id, String name, int color, int capitalId, int years,
                             int personality, int government, String leader,
                             Economics economy, Flag flag, int era, float eraProgress,
                             int researchPerYear) {}
    /**
     * Groups the ruins, fallen nations, strategic picture and listed companies, the last sections
     * on the wire.
     */
    public record Legacy(List<RuinMark> ruins, List<FallenInfo> fallen,
                         StrategicInfo strategic, List<CompanyInfo> companies) {}
    /** One listed firm: at most three per nation, richest first. */
    public record CompanyInfo(int nation, int settlement, String city, int sector, float value) {}
    /**
     * winterYears and debrisYears are 0 when there is nothing to show, otherwise at least 1. Each
     * entry in broken holds two ids.
     */
    public record StrategicInfo(boolean npt, List<Arsenal> arsenal, List<CrisisInfo> crises,
                                List<ZoneInfo> zones, int winterYears, int debrisYears,
                                List<int[]> broken) {}
    /**
     * cannon is 0 for none, 1 when ready and 2 when built but not ready.
     */
    public record Arsenal(int nation, int warheads, float progress, int satellites,
                          int shield, int md, boolean mirv, int cannon) {}
    /**
     * One crisis between a nation and its enemy at the given level.
     */
    public record CrisisInfo(int nation, int enemy, int level) {}
    /**
     * yearsLeft is the zone's end year minus the year of the snapshot.
     */
    public record ZoneInfo(long center, float radius, int yearsLeft, String place) {}
    /**
     * For memorials the colour is the honouring nation's, otherwise the builder's.
     */
    public record RuinMark(long pos, int color, boolean memorial, boolean landmark, int stage) {}
    /**
     * The flag is always present, generated from the name when none was stored.
     */
    public record FallenInfo(String name, int color, Flag flag, int founded, int fallen,
                             int peakPopulation, int era, String cause, String by, String capital,
                             long capitalPos) {}
    /**
     * Profile and treaty lookups are linear scans over the lists and return null when nothing
     * matches.
     */
    public record Diplo(List<Profile> profiles, List<Treaty> treaties, List<DealInfo> deals,
                        int[] permanent, String unionKind) {
        public Profile profile(int nation) {
            for (Profile p : profiles) if (p.nation == nation) return p;
            return null;
        }
        public Treaty treaty(int a, int b) {
            for (Treaty t : treaties) {
                // The pair is normalized to the smaller id first, so treaty(5, 2) and treaty(2, 5)
                // both find an entry stored as a = 2, b = 5.
                if (t.a == Math.min(a, b) && t.b == Math.max(a, b)) return t;
            }
            return null;
        }
    }
    /**
     * goal may be -1 and survives the wire through the shift by one.
     */
    public record Profile(int nation, int goal, int goalTarget, float reputation,
                          int overlord, int[] traits) {}
    /** Years left on each clause; tariffs and influence are per direction. */
    public record Treaty(int a, int b, int tradeLeft, int pactLeft, int allianceLeft,
                         boolean defensive, float tariffA, float tariffB,
                         int embargoA, int embargoB, float influenceA, float influenceB,
                         boolean borderSettled) {}
    /**
     * One deal with its year, both parties, kind and outcome text, and value.
     */
    public record DealInfo(int year, int proposer, int receiver, String kind, String outcome, int value) {}
    /** The union's members and blocs, with the last resolution put to vote and its tally. */
    public record UnionInfo(boolean founded, int foundedYear, int[] members, String resolution,
                            String target, int yes, int no, int year, List<int[]> blocs) {}
    /**
     * international is true when the route's endpoints belong to different nations.
     */
    public record RouteLine(boolean rail, boolean international, long[] path) {}
    /**
     * All tiles one nation holds, in one array.
     */
    public record TerritoryInfo(int nationId, long[] tiles) {}
    /**
     * A relation reason key with its value rounded to an int.
     */
    public record ReasonInfo(String key, int value) {}

    /**
     * Each constant below is a distinct power of two, so any set of them can be combined with
     * bitwise OR into flags.
     */
    public record RelationInfo(int a, int b, float opinionA, float opinionB, float dependence,
                               int flags, int tradePerYear, List<ReasonInfo> reasonsA,
                               List<ReasonInfo> reasonsB, float[] aToB, float[] bToA) {
        public static final int DIPLOMATIC = 1;
        public static final int BORDER = 2;
        public static final int TRADE = 4;
        public static final int PACT = 8;
        public static final int ALLIANCE = 16;
        public static final int SANCTIONS = 32;

        /**
         * True when the given bit is set; passing a combination of bits returns true if any one of
         * them is set.
         */
        public boolean has(int flag) { return (flags & flag) != 0; }
    }

    /**
     * All four strings are localized on read.
     */
    public record EventInfo(int year, String type, String a, String b, String owner) {}

    /** A nation's economy as sent to the phone. */
    public record Economics(
            int treasury, int incomePerYear, float foodRatio, float goodsRatio, float industryShare,
            int debt, float taxRate,
            int gdp, float growth, float cpi, float inflation, float unemployment, float stability,
            float confidence, int phase, boolean debtCrisis, boolean strike, boolean drought,
            float[] stock, float[] price, float[] produced, float[] consumed,
            float[] imported, float[] exported,
            float smelter, float factory, float machine,
            float[] historyGdp, float[] historyCpi, float[] historyUnemployment,
            float[] historyDebt, float[] historyStability, int historyCount,
            float[] skill, int[] deposits, int currencyUnit, int reforms,
            float fxRate, float fxChange, float[] fxHistory,
            float stockIndex, float stockChange, float rate, float leverage,
            float[] stockHistory, float tech) {}

    /**
     * Strengths are truncated sums over each side's nations; sieges hold only targets that still
     * resolved at snapshot time.
     */
    public record WarInfo(int kind, int[] sideA, int[] sideB, int startYear,
                          int strengthA, int strengthB, int capturedA, int capturedB,
                          int casualtiesA, int casualtiesB, boolean worldWar, List<SiegeInfo> sieges) {}
    /** One siege: the target city, the front point and the tactics on each side. */
    public record SiegeInfo(int besieger, String target, long center, long staging,
                            float progress, float frontX, float frontZ, boolean siege,
                            int tacticA, int tacticD, int defender, long sea) {}

    /**
     * history holds one row per good, and historyCount is sent alongside it unchanged.
     */
    public record MarketInfo(float[] price, float[][] history, int historyCount,
                             float[] supply, float[] wanted) {}

    /**
     * population is truncated to int and specialty is an ordinal; cells is the full set of the
     * settlement's cells.
     */
    public record SettlementInfo(int id, int nationId, String name, int color, int stage,
                                 int potential, boolean capital, int population, int specialty,
                                 long center, long[] cells) {}
}
