package com.meldenix.civ;

import com.meldenix.city.CityKind;
import com.meldenix.registry.ModRegistries;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.ints.Int2DoubleMap;
import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * The national economy. Every step (a month; 12 make a year) each nation's settlements work
 * their fields, waters, woods and mines by their {@link Role}, and their industry turns raw
 * goods into metal, wares, machinery and electronics; households, the army and construction
 * draw on the national stock; the state taxes output and pays its upkeep; and domestic prices,
 * the price index, jobs and the public mood follow. Every year the books close, policy (taxes,
 * debt, the mix of industry) is revised, deposits are found or worked out, and the news
 * reports what changed.
 *
 * <p>Goods are counted in units valued at {@link Good#basePrice}; money is the nation's own
 * currency, whose price level is {@link NationEconomy#money} (1 until money is printed).
 */
public final class Economy {
    private Economy() {}

    /** What a settlement lives from; GENERAL towns mix farming, crafts, industry and services. */
    public enum Role {
        GENERAL(null), FARMING(Good.FOOD), FISHING(Good.FOOD), MINING(Good.ORE), LOGGING(Good.WOOD);

        /** The good this role exists to supply. */
        @Nullable final Good main;

        Role(@Nullable Good main) { this.main = main; }
    }

    /** What a settlement's land is best at, from its survey. */
    public enum Specialty { FARMING, FISHING, FORESTRY, QUARRYING, ORE, COAL, OIL }

    /** A role suited to a site, and how well (0..1) it suits it. */
    public record RoleChoice(Role role, double score) {}

    /** Shares (0..1) of the sampled ground around a site that is fertile, wooded, bare rock or water. */
    public record Land(double fertile, double forest, double rock, double water) {}

    /** The works an industry cell can be, in the order of CityLayouts' industry layouts. */
    public enum Industry {
        /**
         * Inputs and amounts are parallel arrays: one amount per input.
         */
        SMELTER(Good.METAL, 1.0, Era.FOUNDING, new Good[]{Good.ORE, Good.FUEL}, new double[]{1.5, 0.5}),
        FACTORY(Good.WARES, 1.0, Era.FOUNDING, new Good[]{Good.WOOD}, new double[]{0.5}),
        MACHINE_WORKS(Good.MACHINERY, 0.5, Era.INDUSTRIAL, new Good[]{Good.METAL, Good.FUEL}, new double[]{1.2, 0.3}),
        ELECTRONICS(Good.ELECTRONICS, 0.3, Era.MODERN, new Good[]{Good.METAL, Good.OIL}, new double[]{0.5, 0.2});

        static final Industry[] ALL = values();
        final Good output;
        /** Output per unit of work at skill 1. */
        final double perWork;
        /** The era from which a nation can run these works. */
        final Era from;
        /** Inputs per unit of output. */
        final Good[] inputs;
        final double[] amounts;

        Industry(Good output, double perWork, Era from, Good[] inputs, double[] amounts) {
            this.output = output;
            this.perWork = perWork;
            this.from = from;
            this.inputs = inputs;
            this.amounts = amounts;
        }

        /** Index of the output in {@link NationEconomy#SKILL_GOODS}. */
        int skill() {
            // A line's output must be in SKILL_GOODS, since this index is used directly into
            // skill.
            return Arrays.asList(NationEconomy.SKILL_GOODS).indexOf(output);
        }
    }

    private static final int FOOD = Good.FOOD.ordinal(), WOOD = Good.WOOD.ordinal(),
            STONE = Good.STONE.ordinal(), ORE = Good.ORE.ordinal(), FUEL = Good.FUEL.ordinal(),
            METAL = Good.METAL.ordinal(), WARES = Good.WARES.ordinal(),
            MACHINERY = Good.MACHINERY.ordinal(), OIL = Good.OIL.ordinal(),
            ELECTRONICS = Good.ELECTRONICS.ordinal();
    /** The good each deposit kind yields, by {@link Deposits} index. */
    private static final Good[] DEPOSIT_GOODS = {Good.ORE, Good.FUEL, Good.OIL};

    // ---- rates, per person or worker and step ---------------------------------------------
    /** Share of the people who work. */
    private static final double PARTICIPATION = 0.6;
    /** Food a person eats. */
    private static final double FOOD_NEED = 0.1;
    /** Food one worked field plot gives at yield 1 (CivSimulation sizes new plots by it). */
    private static final double FIELD_OUTPUT = 7.0;
    /** Hands it takes to work a field plot. */
    private static final double FIELD_HANDS = 10.0;
    /** Food a farm hand without a plot gathers at yield 1. */
    private static final double FORAGE = 0.2;
    /** Food a fisher lands. */
    private static final double CATCH = 0.35;
    /** Raw goods a hand in the woods, quarries and mines brings in at yield 1. */
    private static final double RAW_RATE = 0.6;
    /** Work an industry hand puts in. */
    private static final double WORK_RATE = 0.1;
    /** Value (at base prices) of a service worker's output. */
    private static final double SERVICE_VALUE = 0.15;
    /** Stock lost per step: food spoils, the rest wears. */
    private static final double FOOD_SPOIL = 0.02, WEAR = 0.005;
    /** War damage above which the nation's industry counts as destroyed. */
    private static final double DESTROYED = 0.4;
    /** Skill at which a nation becomes a powerhouse of a line of industry. */
    private static final double POWERHOUSE = 1.5;

    // ================================================================ the step

    /** One step of a nation's economy: produce, consume, price, tax and take the public mood. */
    public static void step(ServerLevel level, CivSavedData data, Nation n) {
        List<Settlement> own = data.settlementsOf(n.id);
        if (own.isEmpty()) return;
        NationEconomy e = n.eco;
        RandomSource random = level.random;
        long seed = level.getSeed();
        long now = data.worldSteps();
        double pop = 0;
        for (Settlement s : own) pop += s.population;
        if (n.ageSteps == 0 && e.historyCount == 0 && e.gdpYearAcc == 0) {
            // a new state starts with two years of grain and some building material
            e.stock[FOOD] = pop * FOOD_NEED * 24;
            e.stock[WOOD] = 10;
            e.stock[STONE] = 10;
        }

        // ---- the land and its people at work
        boolean strike = now < e.strikeUntil;
        double harvest = Strategic.harvest(data) * (now < e.droughtUntil ? 0.6 : 1.0);
        // Technology pays with diminishing returns: tech 2 gives a factor of about 1.23.
        double techF = Math.pow(e.tech, 0.3);
        // At the 0.9 cap, war damage leaves 46% of output.
        double damage = 1.0 - 0.6 * e.warDamage;
        // Runs from 0.85 at stability 0 to the cap of 1.03 at stability 78 or above.
        double mood = 0.85 + 0.15 * Math.min(1.2, e.stability / 65.0);
        double cycle = e.capitalFactor * (1.0 + 0.04 * e.confidence);
        // This is the food price against its base, in the nation's money. At a quarter of base the
        // pull is 0.5, and it never falls below 0.4 or rises above 1.
        double foodPull = clamp(Math.sqrt(e.price[FOOD] / (Good.FOOD.basePrice * e.money)), 0.4, 1.0);
        double[] out = new double[Good.COUNT];
        double work = 0, services = 0, industryHands = 0, workers = 0;
        for (Settlement s : own) {
            s.era = n.era;
            // landVersion is stage + 1, so the default 0 never matches and a town is surveyed
            // again whenever its stage changes.
            if (!s.surveyed || s.landVersion != s.stage + 1) survey(level, s);
            if (!s.roleSet) {   // capitals stay general; other towns take what their land offers
                s.role = s.capital ? Role.GENERAL : chooseRole(n, sampleLand(level, s.centerPos()),
                        new double[Role.values().length], depositPull(level, n, s.centerPos())).role();
                s.roleSet = true;
            }
            double hands = s.population * PARTICIPATION;
            double farm = n.farmShare, raw = 0.15, ind = n.industryShare, fish = 0;
            // the split of land of the town's rural ring in CivSimulation.desiredKind; farm and
            // fishing towns keep fewer hands at it while food is cheap
            switch (s.role) {
                case FARMING -> { farm = 0.70 * foodPull; raw = 0.05; ind *= 0.4; }
                case FISHING -> { fish = 0.55 * foodPull; farm *= 0.5; raw = 0.05; ind *= 0.4; }
                case MINING -> { farm *= 0.5; raw = 0.50; }
                case LOGGING -> { farm *= 0.5; raw = 0.45; }
                default -> { }
            }
            double spare = Math.max(0, 1 - farm - raw - ind - fish);
            double farmHands = hands * farm;
            // Plots are limited by the town's fields and by hands at 10 each. 600 people give 360
            // hands; at a farm share of 0.7 that is 252. With 20 fields, 200 hands work plots for
            // 140 food at yield 1, and the other 52 forage 10.4.
            double plots = Math.min(s.fields.size(), farmHands / FIELD_HANDS);
            out[FOOD] += (plots * FIELD_OUTPUT + (farmHands - plots * FIELD_HANDS) * FORAGE)
                    * farmYield(s) * harvest;
            out[FOOD] += hands * fish * CATCH * n.era.farming * (1 + 0.2 * s.countFacility(CityKind.PORT));
            // Extract returns the hands it moved in, or out when negative. Dividing by hands turns
            // that into a share, and the share comes out of what is left for services.
            spare -= extract(seed, s, n.era, e, hands * raw, hands * spare,
                    RAW_RATE * n.era.mining * techF * damage, out) / hands;
            industryHands += hands * ind;
            work += hands * ind * WORK_RATE * n.era.industry * techF * damage * mood * cycle * (strike ? 0.5 : 1);
            services += hands * spare * SERVICE_VALUE * n.era.industry * techF * damage * cycle;
            workers += hands;
        }

        // ---- draws on the stock: households, then the army, then industry, then building
        Arrays.fill(e.demand, 0);
        Arrays.fill(e.consumed, 0);
        double[] avail = new double[Good.COUNT];
        // A negative stock counts as nothing at hand.
        for (int i = 0; i < Good.COUNT; i++) avail[i] = Math.max(0, e.stock[i]) + out[i];
        double goodsWeight = 0, goodsSum = 0, goodsMade = 0;
        for (Good g : Good.ALL) {
            int i = g.ordinal();
            double need = pop * householdNeed(g, n.era);
            if (need <= 0) continue;
            // The ratio is taken before price and rationing adjust the need, and is capped at 2.
            double ratio = Math.min(2.0, avail[i] / need);
            if (i != FOOD)   // people buy more of what is cheap, less of what is dear
                need *= clamp(Math.sqrt(g.basePrice * e.money / e.price[i]), 0.5, 2.0);
            // The index into supplyUse: food 0, wood 1, stone 2. Other goods are not rationed.
            int use = i == FOOD ? 0 : i == WOOD ? 1 : i == STONE ? 2 : -1;
            if (use >= 0) {   // households ration what runs short, and return to normal once it is back
                // The rationing level eases 10% per step toward 1 when supply suffices, or toward
                // the ratio floored at 0.6. From 1 at a ratio of 0.5 it falls to 0.96.
                e.supplyUse[use] += ((ratio >= 1 ? 1.0 : Math.max(0.6, ratio)) - e.supplyUse[use]) * 0.1;
                need *= e.supplyUse[use];
            }
            // Households draw first, then the army, then industry and construction, so shortages
            // fall on the later claimants.
            draw(e, avail, i, need);
            if (i == FOOD) {
                n.lastFoodProduced = out[FOOD];
                n.lastFoodNeeded = pop * FOOD_NEED;
                n.foodRatio = ratio;
            } else if (g.cpiWeight > 0) {
                goodsWeight += g.cpiWeight;
                goodsSum += g.cpiWeight * ratio;
                goodsMade += g.cpiWeight * Math.min(2.0, out[i] / need);
            }
        }
        n.goodsRatio = goodsWeight <= 0 ? 1.0 : goodsSum / goodsWeight;

        // the army's equipment follows what it can get of metal, machinery and electronics
        double arms = pop * e.militaryShare * 0.01, armsWanted = 0, armsGot = 0;
        for (int i : new int[]{METAL, MACHINERY, ELECTRONICS}) {
            double want = i == METAL ? arms : i == MACHINERY ? (n.era.atLeast(Era.INDUSTRIAL) ? arms * 0.3 : 0)
                    : (n.era.atLeast(Era.MODERN) ? arms * 0.1 : 0);
            armsWanted += want * Good.ALL[i].basePrice;
            armsGot += draw(e, avail, i, want) * Good.ALL[i].basePrice;
        }
        // 0.4 plus 0.6 x the share of wanted arms value received, plus 0.1 per era. Equipment
        // moves 2% a step toward it, within 0.2..3.
        double equipTarget = 0.4 + 0.6 * (armsWanted <= 0 ? 1.0 : armsGot / armsWanted) + 0.1 * n.era.ordinal();
        e.militaryEquip = clamp(e.militaryEquip + (equipTarget - e.militaryEquip) * 0.02, 0.2, 3.0);

        // industry: each line gets its share of the work, limited by the inputs at hand; it leaves the
        // reserve kept for households, the army and building (the demand so far is theirs) and draws
        // on that reserve only as fast as it is meant to last
        double[] keep = new double[Good.COUNT];
        // Reserves are read before industry runs, so they are not changed by what industry makes
        // this step.
        for (Good g : Good.ALL) keep[g.ordinal()] = e.reserve(g);
        double lineTotal = 0, capacityValue = 0, madeValue = 0;
        for (Industry line : Industry.ALL) if (n.era.atLeast(line.from)) lineTotal += share(e, line);
        for (Industry line : Industry.ALL) {
            if (lineTotal <= 0 || !n.era.atLeast(line.from)) continue;
            double capacity = work * share(e, line) / lineTotal * line.perWork * e.skill[line.skill()];
            double made = capacity;
            for (int k = 0; k < line.inputs.length; k++) {
                int in = line.inputs[k].ordinal();
                e.demand[in] += capacity * line.amounts[k];
                // An input is free above the reserve, plus 1/reserveSteps of what lies within it.
                // With 30 at hand, 20 kept and reserveSteps 10: 10 + 2 = 12 usable, so a smelter
                // needing 1.5 ore per unit makes at most 8.
                double room = Math.max(0, avail[in] - keep[in])
                        + Math.min(avail[in], keep[in]) / line.inputs[k].reserveSteps;
                made = Math.min(made, room / line.amounts[k]);
            }
            // Inputs are taken only once the smallest limit is known, in proportion to what was
            // actually made.
            for (int k = 0; k < line.inputs.length; k++) {
                int in = line.inputs[k].ordinal();
                avail[in] -= made * line.amounts[k];
                e.consumed[in] += made * line.amounts[k];
            }
            int o = line.output.ordinal();
            out[o] += made;
            // Adding the output to what is at hand lets later lines use it in the same step: metal
            // made by SMELTER feeds MACHINE_WORKS and ELECTRONICS, so the order of Industry
            // matters.
            avail[o] += made;
            capacityValue += capacity * line.output.basePrice;
            madeValue += made * line.output.basePrice;
        }
        // The share of potential industrial value that inputs allowed, and 1 when there was no
        // capacity at all.
        e.jobMatch = capacityValue <= 0 ? 1.0 : madeValue / capacityValue;

        // goods owed to construction are delivered as they come in; what cannot be had is given up
        for (int i = 0; i < Good.COUNT; i++) {
            if (e.construction[i] <= 0) continue;
            // Construction is served after industry. The unpaid rest decays 2% a step: of 100 owed
            // with 40 delivered, 58.8 stays owed.
            double paid = Math.min(avail[i], e.construction[i]);
            avail[i] -= paid;
            e.consumed[i] += paid;
            e.construction[i] = (e.construction[i] - paid) * 0.98;
        }

        // ---- books, prices and output
        WorldMarket market = data.market();
        double cpiSum = 0, cpiWeights = 0, real = services, nominal = 0;
        for (Good g : Good.ALL) {
            int i = g.ordinal();
            // Spoilage and wear apply to what is left after every draw.
            e.stock[i] = avail[i] * (1 - (i == FOOD ? FOOD_SPOIL : WEAR));
            e.produced[i] = out[i];
            e.yearProduced[i] += out[i];
            e.yearConsumed[i] += e.consumed[i];
            // the domestic price follows the world price, local scarcity and the money in circulation
            double k = Math.max(0.5, 0.05 * (e.demand[i] + out[i]));
            double scarcity = (e.demand[i] + k) / (out[i] + e.stock[i] / g.reserveSteps + k);
            double target = market.price[i] * e.money * WorldMarket.soft(Math.sqrt(scarcity));
            e.price[i] += (target - e.price[i]) * 0.1;
            cpiSum += g.cpiWeight * e.price[i] / g.basePrice;
            cpiWeights += g.cpiWeight;
            real += out[i] * g.basePrice;
            nominal += out[i] * e.price[i];
        }
        e.cpi = Math.max(1e-3, cpiSum / cpiWeights);
        e.gdpRealStep = real;
        // Services count at base value in real output and at the price index in nominal output.
        e.gdpStep = nominal + services * e.cpi;
        e.gdpRealYearAcc += e.gdpRealStep;
        e.gdpYearAcc += e.gdpStep;

        // The budget runs after GDP is booked, so taxes fall on this step's output.
        budget(level, data, n, own.size());
        mood(level, data, n, workers <= 0 ? 0 : industryHands / workers, strike, random);

        // the government moves labour toward the food and goods the country lacks
        double fed = n.lastFoodNeeded <= 0 ? 1.0 : Math.min(2.0, out[FOOD] / n.lastFoodNeeded);
        // Farm labour rises while food output is below 110% of need. At 80% it gains 0.009.
        n.farmShare = clamp(n.farmShare + 0.03 * (1.1 - fed), 0.05, 0.85);
        double made = goodsWeight <= 0 ? 1.0 : goodsMade / goodsWeight;
        double floor = 0.06 + 0.04 * n.era.ordinal();
        // When industry is short of inputs (jobMatch below 0.8), its share shrinks by the gap.
        // Otherwise it follows the lack of goods, with a nudge up while below the era's floor.
        n.industryShare = clamp(n.industryShare + 0.01 * (e.jobMatch >= 0.8 ? 1.1 - made : e.jobMatch - 0.8)
                + (n.industryShare < floor ? 0.005 : 0), 0.04, 0.4);

        // rich deposits not yet worked out (oil only counts from the modern era)
        Arrays.fill(e.richSites, 0);
        for (Settlement s : own) {
            for (int k = 0; k < 3; k++) {
                if (k == Deposits.OIL && !n.era.atLeast(Era.MODERN)) continue;
                double rich = Deposits.richnessOf(seed, s, k);
                // Only rich deposits with more than 0.3 left count.
                if (rich >= Deposits.RICH && Deposits.remaining(s, rich, k) > 0.3) e.richSites[k]++;
            }
        }
        warDamage(level, data, n, own);

        Finance.step(level, data, n, e.gdpRealStep, random);
        Currency.step(data, n, e.gdpStep, random);
    }

    /** What a person uses of a good per step; the richer eras use more. */
    private static double householdNeed(Good g, Era era) {
        double rich = 1 + 0.5 * era.ordinal();
        boolean modern = era.atLeast(Era.MODERN);
        return switch (g) {
            case FOOD -> FOOD_NEED;
            case WOOD -> 0.004;
            case STONE -> 0.002;
            case FUEL -> 0.004 * rich;
            case WARES -> 0.006 * rich;
            case OIL -> modern ? 0.002 * rich : 0;
            case ELECTRONICS -> modern ? 0.0015 * rich : 0;
            default -> 0;
        };
    }

    /** Takes up to {@code want} of a good from what is at hand; books demand and use. */
    private static double draw(NationEconomy e, double[] avail, int i, double want) {
        // A negative want counts as nothing, both as demand and as use.
        double got = Math.min(avail[i], Math.max(0, want));
        e.demand[i] += Math.max(0, want);
        e.consumed[i] += got;
        avail[i] -= got;
        return got;
    }

    /** The raw output of a settlement's hands in the woods, quarries and mines: they go where
     *  their work is worth most at home prices and toward what is stocked short of the nation's
     *  reserve, mining towns only to quarries and deposits, logging towns only to the woods.
     *  Hands move from the town's trades while the land's goods are short, and back while they
     *  pile up; returns how many moved in (negative: out). */
    private static double extract(long seed, Settlement s, Era era, NationEconomy e, double hands, double spare,
                                  double rate, double[] out) {
        if (hands <= 0) return 0;
        double ore = Deposits.effective(seed, s, Deposits.ORE);
        double coal = Deposits.effective(seed, s, Deposits.COAL);
        double oil = era.atLeast(Era.MODERN) ? Deposits.effective(seed, s, Deposits.OIL) : 0;
        double[] q = new double[Good.COUNT];   // yield per hand on this land
        // Mining towns never log, and logging towns work only the woods. Outside mining towns,
        // woodland also yields some fuel.
        q[WOOD] = s.role == Role.MINING ? 0 : 0.3 + s.forestShare;
        q[FUEL] = s.role == Role.LOGGING ? 0 : 0.1 + 2 * coal + (s.role == Role.MINING ? 0 : 0.3 * s.forestShare);
        if (s.role != Role.LOGGING) {
            q[STONE] = 0.3 + s.rockShare;
            q[ORE] = 0.1 + 2 * ore;
            q[OIL] = 2 * oil;
        }
        double[] w = new double[Good.COUNT];   // hands follow the value of a hand's work, damped,
        double sum = 0, worth = 0;             // and the nation's want of the good
        for (int i = 0; i < Good.COUNT; i++) {
            // The square root damps price, so a dear good draws hands less than in proportion.
            double value = q[i] * Math.sqrt(Math.max(0, e.price[i]));
            worth += value;
            sum += w[i] = value * want(e, i);
        }
        if (sum <= 0) return 0;
        // as much of their work as is still wanted draws hands from the trades or sends them back;
        // as on the farms, a core of hands stays at it
        double before = hands;
        // Hands scale by the value-weighted want of their work (0.4..2), but never beyond hands
        // plus spare. With 100 hands, 50 spare and a want of 2, that is min(150, 200) = 150, and
        // the method returns 50.
        hands = Math.min(hands + spare, hands * clamp(sum / worth, 0.4, 2.0));
        double bonus = s.role == Role.MINING || s.role == Role.LOGGING ? 1.3 : 1.0;
        for (int i = 0; i < Good.COUNT; i++) out[i] += hands * w[i] / sum * rate * q[i] * bonus;
        // only what comes out of a deposit wears it down
        s.mined[Deposits.ORE] += hands * w[ORE] / sum * rate * 2 * ore * bonus;
        s.mined[Deposits.COAL] += hands * w[FUEL] / sum * rate * 2 * coal * bonus;
        s.mined[Deposits.OIL] += hands * w[OIL] / sum * rate * q[OIL] * bonus;
        return hands - before;
    }

    /** How much the nation wants more of a good (0..2): 1 at its reserve with the market's 20%
     *  headroom ({@link WorldMarket#surplus}), more while the stock is short of it, less beyond. */
    private static double want(NationEconomy e, int i) {
        // Want is 1 when stock is 1.2 x the reserve. With a reserve of 100: stock 120 gives 1 and
        // stock 60 gives 2, the cap. The stock floor keeps an empty stock from dividing by zero.
        return Math.min(2.0, 1.2 * e.reserve(Good.ALL[i]) / Math.max(1e-9, e.stock[i]));
    }

    /** Taxes in, upkeep and interest out; a shortfall is borrowed, or printed once credit is gone. */
    private static void budget(ServerLevel level, CivSavedData data, Nation n, int settlements) {
        NationEconomy e = n.eco;
        // Debt is set against the larger of last year's output and this step's output over a year,
        // and never against less than 1.
        double ratio = e.debt / Math.max(1.0, Math.max(e.gdpYear, e.gdpStep * Diplomacy.YEAR));
        // The annual rate is spread over the year's steps. A crisis adds 4 points, and a debt of
        // twice output adds up to 4 more.
        e.interest = e.debt * (e.rate + (e.debtCrisis ? 0.04 : 0) + 0.02 * Math.min(2, ratio)) / Diplomacy.YEAR;
        e.taxIncome = e.taxRate * e.gdpStep;
        double upkeep = (0.03 * (1 - e.saving) + e.militaryShare) * e.gdpStep + 0.05 * settlements + e.interest;
        n.lastIncome = e.taxIncome;
        n.lastUpkeep = upkeep;
        n.treasury += e.taxIncome - upkeep;
        // a war is financed with bonds once per war, while lenders still trust the state
        if (!n.inWar) e.bondsIssued = false;
        else if (!e.bondsIssued && !e.debtCrisis && n.treasury < upkeep * 3) {
            double issue = e.gdpStep * 6;
            n.treasury += issue;
            e.debt += issue;
            e.warBonds += issue;
            e.bondsIssued = true;
            Diplomacy.event(level, data, "war_bonds", n.name, "");
        }
        if (n.treasury < 0) {
            double shortfall = -n.treasury;
            n.treasury = 0;
            // No borrowing during a debt crisis or before creditCutUntil; the shortfall is printed
            // instead.
            if (!e.debtCrisis && data.year() >= e.creditCutUntil) {
                e.debt += shortfall;
            } else {   // no lender left: the press covers it, and prices follow
                // The price level grows by the shortfall's share of a year's output: a shortfall
                // of 10% of it raises money by 10%.
                e.money = clamp(e.money * (1 + shortfall / Math.max(1.0, e.gdpStep * Diplomacy.YEAR)), 1e-3, 1e9);
                e.printedYear += shortfall;
                if (!e.printing) {
                    e.printing = true;
                    Diplomacy.event(level, data, "money_printing", n.name, "");
                }
            }
        } else if (e.debt > 0 && n.treasury > upkeep * 6) {
            // Repays 10% of the treasury above six steps of upkeep.
            double pay = Math.min(e.debt, 0.1 * (n.treasury - upkeep * 6));
            e.debt -= pay;
            n.treasury -= pay;
        }
        // War bonds are kept as part of the debt, never more than all of it.
        e.warBonds = Math.min(e.warBonds, e.debt);
    }

    /** Jobs, anger and stability, and the protests and strikes they bring. */
    private static void mood(ServerLevel level, CivSavedData data, Nation n, double industryFraction,
                             boolean strike, RandomSource random) {
        NationEconomy e = n.eco;
        double gap = e.trendReal <= 0 ? 0 : e.gdpRealStep / e.trendReal - 1;
        double jobless = 0.04 + industryFraction * (1 - e.jobMatch) + 0.5 * Math.max(0, -gap)
                + (strike ? 0.03 : 0) + 0.1 * e.warDamage;
        // Unemployment eases 15% a step toward the target, within 1%..60%.
        e.unemployment += (clamp(jobless, 0.01, 0.6) - e.unemployment) * 0.15;
        double anger = 2.0 * Math.max(0, 0.9 - n.foodRatio) + 8 * Math.max(0, e.unemployment - 0.10)
                + 6 * Math.max(0, e.taxRate - 0.2) + 3 * Math.max(0, e.inflation - 0.08)
                + 0.5 * Math.max(0, 1 - n.goodsRatio) + (e.saving > 0 ? 0.2 : 0);
        // Old unrest fades 4% before this step's anger is added.
        e.unrest = Math.max(0, e.unrest * 0.96);
        e.addUnrest(anger);
        double target = 72 - 0.7 * e.unrest - 60 * Math.max(0, e.unemployment - 0.05)
                - 25 * Math.max(0, 1 - n.foodRatio) + 6 * clamp(n.goodsRatio - 1, 0, 1)
                - 15 * n.warWeariness;
        // Stability moves 2% a step toward its target.
        e.stability = clamp(e.stability + (clamp(target, 0, 100) - e.stability) * 0.02, 0, 100);

        int year = data.year();
        // At most one protest is reported a year.
        if (e.unrest >= 20 && e.lastProtestYear < year) {
            e.lastProtestYear = year;
            Diplomacy.event(level, data, "protest", n.name, "");
        }
        long now = data.worldSteps();
        // A strike starts with a 4% chance per step at unrest 30 or more, and lasts 2 to 5 steps.
        if (e.unrest >= 30 && now >= e.strikeUntil && random.nextDouble() < 0.04) {
            e.strikeUntil = now + 2 + random.nextInt(4);
            Diplomacy.event(level, data, "strike", n.name, "");
        }
    }

    /** Sieges and fronts wear the nation's industry down; peace lets it mend. */
    private static void warDamage(ServerLevel level, CivSavedData data, Nation n, List<Settlement> own) {
        NationEconomy e = n.eco;
        double pressure = 0;
        // If no town is under front pressure, the first town names the event.
        Settlement front = own.get(0);
        for (Settlement s : own) {
            double p = Warfare.frontPressure(data, s.id);
            if (p > pressure) { pressure = p; front = s; }
        }
        double hit = 0.03 * Warfare.citiesUnderSiege(data, n.id) / own.size() + 0.01 * pressure;
        double before = e.warDamage;
        // Damage heals 0.5% a step while under attack and 3% in peace, capped at 0.9. It is
        // reported only when it crosses DESTROYED.
        e.warDamage = clamp(e.warDamage * (hit > 0 ? 0.995 : 0.97) + hit, 0, 0.9);
        if (before < DESTROYED && e.warDamage >= DESTROYED)   // named after the town nearest the front
            Diplomacy.event(level, data, "industry_destroyed", n.name, front.name);
    }

    // ================================================================ the year

    /** Closes every nation's books, revises policy, and closes the year of trade and prices. */
    public static void yearly(ServerLevel level, CivSavedData data) {
        RandomSource random = level.random;
        long seed = level.getSeed();
        int year = data.year();
        // The loop runs over a copy, so changes to the nation list during the year do not disturb
        // it.
        for (Nation n : List.copyOf(data.nations())) {
            List<Settlement> own = data.settlementsOf(n.id);
            if (own.isEmpty()) continue;
            NationEconomy e = n.eco;
            e.closeYear(year);
            // Only nations at least 24 steps (two years) old read the cycle and inflation; younger
            // ones just clear printedYear.
            if (n.ageSteps >= 24) cycle(level, data, n);
            if (n.ageSteps >= 24) money(level, data, n);
            else e.printedYear = 0;
            debt(level, data, n);
            industry(level, data, n);
            // Know-how grows more slowly the higher tech already stands.
            e.tech += n.researchRate / (400.0 * e.tech);   // know-how spreads through the economy
            land(level, data, n, own, seed, random);
            people(level, data, n, own, random);
            Finance.yearly(level, data, n);
            Currency.yearly(level, data, n);
        }
        for (Relation r : data.relations()) r.closeYear();
        data.market().closeYear(level, data);
    }

    /** The business cycle: recession, recovery and boom, read from last year's real growth. */
    private static void cycle(ServerLevel level, CivSavedData data, Nation n) {
        NationEconomy e = n.eco;
        double g = e.growth();
        // Growth below -1% is recession, above 8% boom. Events fire only on a change of phase.
        int next = g < -0.01 ? -1 : g > 0.08 ? 1 : 0;
        String pct = String.valueOf(Math.round(Math.abs(g) * 100));
        if (e.phase < 0 && next >= 0) Diplomacy.event(level, data, "recovery", n.name, "");
        else if (next < 0 && e.phase >= 0) Diplomacy.event(level, data, "recession", n.name, pct);
        else if (next > 0 && e.phase == 0) Diplomacy.event(level, data, "boom", n.name, pct);
        e.phase = next;
    }

    /** Inflation: a year above 50% is hyperinflation, until a year below 10% ends it. */
    private static void money(ServerLevel level, CivSavedData data, Nation n) {
        NationEconomy e = n.eco;
        if (!e.hyperinflation && e.inflation > 0.5) {
            e.hyperinflation = true;
            Diplomacy.event(level, data, "hyperinflation", n.name, String.valueOf(Math.round(e.inflation * 100)));
        } else if (e.hyperinflation && e.inflation < 0.1) {
            e.hyperinflation = false;
            Diplomacy.event(level, data, "currency_stabilized", n.name, "");
        }
        // The printing flag clears after a full year without printing.
        if (e.printedYear <= 0) e.printing = false;
        e.printedYear = 0;
    }

    /** Public debt against a year's output: crisis, default or relief; austerity and taxes. */
    private static void debt(ServerLevel level, CivSavedData data, Nation n) {
        NationEconomy e = n.eco;
        int year = data.year();
        double ratio = e.debt / Math.max(1.0, e.gdpYear);
        // A crisis starts above 120% of output. Default needs a year already in crisis and above
        // 200%; relief comes below 80%.
        if (!e.debtCrisis && ratio > 1.2) {
            e.debtCrisis = true;
            e.confidence = Math.max(-1, e.confidence - 0.2);
            e.addUnrest(5);
            Diplomacy.event(level, data, "debt_crisis", n.name, String.valueOf(Math.round(ratio * 100)));
        } else if (e.debtCrisis && ratio > 2.0) {   // default: most of the debt is repudiated
            // 60% of the debt is repudiated, the figure the event reports.
            e.debt *= 0.4;
            e.warBonds = Math.min(e.warBonds, e.debt);
            e.defaults++;
            e.debtCrisis = false;
            e.creditCutUntil = year + 8;
            e.stability = Math.max(0, e.stability - 10);
            e.addUnrest(10);
            Statecraft.reputation(n, -8);
            Diplomacy.event(level, data, "default", n.name, "60");
        } else if (e.debtCrisis && ratio < 0.8) {
            e.debtCrisis = false;
            Diplomacy.event(level, data, "debt_relief", n.name, "");
        }
        // austerity for a few years when debt runs high, then a pause before the next round
        if (e.savingYears > 0) {
            if (--e.savingYears == 0) {
                e.saving = 0;
                e.savingCooldown = 5;
            }
        } else if (e.savingCooldown > 0) {
            e.savingCooldown--;
        } else if (ratio > 0.8) {
            e.saving = 0.3;
            e.savingYears = 4;
        }
        // a treasury beyond a year's output, free of debt, is spent on public works
        if (e.debt <= 0 && n.treasury > e.gdpYear) n.treasury -= 0.2 * (n.treasury - e.gdpYear);
        // taxes rise with debt or an empty treasury and fall when the treasury overflows
        double upkeepYear = n.lastUpkeep * Diplomacy.YEAR;
        // Taxes move one point a year, within 5%..35%.
        if (ratio > 0.5 || n.treasury < upkeepYear) e.taxRate += 0.01;
        else if (n.treasury > 0.5 * e.gdpYear && ratio < 0.1) e.taxRate -= 0.01;
        e.taxRate = clamp(e.taxRate, 0.05, 0.35);
    }

    /** The mix of industry follows each line's margin at home prices; skill grows with practice. */
    private static void industry(ServerLevel level, CivSavedData data, Nation n) {
        NationEconomy e = n.eco;
        double[] margin = new double[Industry.ALL.length];
        double sum = 0;
        for (Industry line : Industry.ALL) {
            if (!n.era.atLeast(line.from)) continue;
            double value = e.price[line.output.ordinal()] * e.skill[line.skill()];
            double cost = 0;
            for (int k = 0; k < line.inputs.length; k++) {   // an input in short supply counts dearer
                int in = line.inputs[k].ordinal();
                // Scarcity makes an input dearer, by 1 to 10 times its price.
                double lack = (e.demand[in] + 1) / (e.produced[in] + e.stock[in] / line.inputs[k].reserveSteps + 1);
                cost += line.amounts[k] * e.price[in] * clamp(lack, 1, 10);
            }
            // A margin never falls below 5% of value, so a permitted line keeps some share.
            margin[line.ordinal()] = Math.max(0.05 * value, value - cost) * line.perWork;
            sum += margin[line.ordinal()];
        }
        if (sum > 0) {
            for (Industry line : Industry.ALL) {
                // Shares move a quarter of the way toward each line's share of total margin. Lines
                // before their era are set to 0.
                double s = share(e, line) + (margin[line.ordinal()] / sum - share(e, line)) * 0.25;
                if (!n.era.atLeast(line.from)) s = 0;
                switch (line) {
                    case SMELTER -> e.smelterShare = s;
                    case FACTORY -> e.factoryShare = s;
                    case MACHINE_WORKS -> e.machineShare = s;
                    case ELECTRONICS -> e.electronicsShare = s;
                }
            }
        }
        // learning by doing: skill settles at 1 + 1.5 x the line's share of industrial output
        double total = 0;
        double[] made = new double[NationEconomy.SKILL_GOODS.length];
        for (int k = 0; k < made.length; k++) {
            Good g = NationEconomy.SKILL_GOODS[k];
            made[k] = e.lastYearProduced[g.ordinal()] * g.basePrice;
            total += made[k];
        }
        for (int k = 0; k < made.length; k++) {
            double part = total <= 0 ? 0 : made[k] / total;
            // Steady state where 0.03 x part = 0.02 x (skill - 1), so skill = 1 + 1.5 x part. A
            // line with 40% of industrial output settles at 1.6.
            e.skill[k] = clamp(e.skill[k] + 0.03 * part - 0.02 * (e.skill[k] - 1), 1, 2.5);
            // One bit per skill good, so each powerhouse is reported once.
            int bit = 1 << k;
            Good g = NationEconomy.SKILL_GOODS[k];
            if ((g == Good.MACHINERY || g == Good.ELECTRONICS) && e.skill[k] >= POWERHOUSE
                    && (e.skillNotes & bit) == 0) {
                e.skillNotes |= bit;
                Diplomacy.event(level, data, "industry_powerhouse_" + g.key(), n.name, "");
            }
        }
    }

    /** Refreshes the towns' shares, and finds, reports and works out deposits. */
    private static void land(ServerLevel level, CivSavedData data, Nation n, List<Settlement> own,
                             long seed, RandomSource random) {
        NationEconomy e = n.eco;
        boolean oilNews = false;
        for (Settlement s : own) {
            // the town's land use, fixed for the year so its cells don't flicker between kinds
            s.industryShare = Math.round(n.industryShare * 100) / 100.0;
            s.farmShare = Math.round(n.farmShare * 100) / 100.0;
            // Smelters lean to ore-rich towns and factories to wooded ones.
            double sm = e.smelterShare * (1 + 2 * Deposits.effective(seed, s, Deposits.ORE));
            double fa = e.factoryShare * (1 + s.forestShare);
            double lines = sm + fa + e.machineShare + e.electronicsShare;
            if (lines > 0) {   // in steps of 5% so the works only change on a real shift
                s.smelterShare = Math.round(sm / lines * 20) / 20.0;
                s.factoryShare = Math.round(fa / lines * 20) / 20.0;
                s.machineShare = Math.round(e.machineShare / lines * 20) / 20.0;
            }
            if (!s.surveyed) continue;
            // depositNotes: bit k = kind k reported worked out, bit 3+k = kind k known
            for (int k = 0; k < 3; k++) {
                if (k == Deposits.OIL && !n.era.atLeast(Era.MODERN)) continue;
                double rich = Deposits.richnessOf(seed, s, k);
                // A kind found rich is reported once, and so is its depletion.
                int known = 1 << (3 + k), gone = 1 << k;
                if (rich >= Deposits.RICH && (s.depositNotes & known) == 0) {
                    s.depositNotes |= known;
                    // One oil discovery is reported per nation per year.
                    if (k == Deposits.OIL && !oilNews) {
                        oilNews = true;
                        Diplomacy.event(level, data, "oil_discovered", n.name, s.name);
                    }
                } else if (k != Deposits.OIL && rich < Deposits.RICH && s.role == Role.MINING
                        && random.nextDouble() < 0.015 * n.era.mining) {   // prospectors strike a new vein
                    // A new vein's richness lies in RICH..RICH + 0.3.
                    s.vein[k] = Deposits.RICH + random.nextDouble() * 0.3;
                    s.depositNotes |= known;
                    Diplomacy.event(level, data, "deposit_found_" + Deposits.KEYS[k], n.name, s.name);
                }
                // Read again, since a vein may just have been struck.
                rich = Deposits.richnessOf(seed, s, k);
                if (rich >= Deposits.RICH && (s.depositNotes & gone) == 0 && Deposits.remaining(s, rich, k) <= 0.3) {
                    s.depositNotes |= gone;
                    Diplomacy.event(level, data, "deposit_depleted_" + Deposits.KEYS[k], n.name, s.name);
                }
            }
        }
    }

    /** Droughts on unwatered land, and the early election an angry people forces. */
    private static void people(ServerLevel level, CivSavedData data, Nation n, List<Settlement> own,
                               RandomSource random) {
        NationEconomy e = n.eco;
        long now = data.worldSteps();
        int dry = 0;
        for (Settlement s : own) if (!s.irrigated) dry++;
        // The chance is 4% per step times the share of unirrigated towns. A drought lasts 6 to 12
        // steps and cuts harvests to 60%.
        if (now >= e.droughtUntil && random.nextDouble() < 0.04 * dry / own.size()) {
            e.droughtUntil = now + 6 + random.nextInt(7);
            Diplomacy.event(level, data, "drought", n.name, "");
        }
        int year = data.year();
        // Needs no monarchy, unrest of 40 or more, stability under 35, a later scheduled
        // succession and a leader in office at least two years.
        if (n.government != Leadership.Government.MONARCHY && e.unrest >= 40 && e.stability < 35
                && n.nextSuccession > year && year - n.leaderSince >= 2) {
            Diplomacy.event(level, data, "early_election", n.name, n.leader);
            n.nextSuccession = year;   // Diplomacy holds the vote this year
            e.unrest *= 0.7;
        }
    }

    // ================================================================ helpers for the simulation

    /** Multiplier on a settlement's growth: food, goods, stability and jobs. */
    public static double growthMultiplier(@Nullable Nation nation, Settlement s) {
        // Towns with no nation grow at half rate.
        if (nation == null) return 0.5;
        NationEconomy e = nation.eco;
        double food = Math.min(1.0, nation.foodRatio);
        // Food enters squared, so shortages weigh heaviest.
        double m = food * food
                * (0.75 + 0.25 * Math.min(1.4, nation.goodsRatio))
                * (0.5 + 0.5 * Math.min(1.2, e.stability / 65.0))
                * (1.0 - e.unemployment);
        if (famine(nation)) m *= 0.3;
        return clamp(m, 0, 1.5);
    }

    /** Whether a nation is starving: less than half the food it needs is at hand. */
    public static boolean famine(@Nullable Nation nation) {
        return nation != null && nation.foodRatio < 0.5;
    }

    /** Food per field plot and step, relative to {@code FIELD_OUTPUT}: soil, water and the era's farming. */
    public static double farmYield(Settlement s) {
        // Fertility never counts below 0.1, and irrigation adds 20%.
        return Math.max(0.1, s.fertility) * (s.irrigated ? 1.2 : 1.0) * s.era.farming;
    }

    /** The works at an industry cell: drawn by the cell's position against the town's shares,
     *  so a cell keeps its works until the shares move past it. */
    public static Industry industryType(Settlement s, BlockPos pos) {
        double sm = s.smelterShare, fa = s.factoryShare, ma = s.machineShare;
        // Electronics takes the remainder. Total is 1 while the three rounded shares sum to at
        // most 1, and their sum otherwise.
        double el = Math.max(0, 1 - sm - fa - ma);
        double total = sm + fa + ma + el;
        if (total <= 0) return Industry.FACTORY;
        // The top 53 bits of the position's hash give a value in [0,1) scaled by total. It is the
        // same for a position every time, so a cell changes its works only when a share boundary
        // moves past it.
        double u = (HashCommon.murmurHash3(pos.asLong() ^ 0x5DEECE66DL) >>> 11) * 0x1.0p-53 * total;
        return u < sm ? Industry.SMELTER : u < sm + fa ? Industry.FACTORY
                : u < sm + fa + ma ? Industry.MACHINE_WORKS : Industry.ELECTRONICS;
    }

    /**
     * Picks a new town's role from its land, what the nation lacks (and the world market
     * lacks), the roles it already has, and the pull of deposits nearby.
     */
    public static RoleChoice chooseRole(Nation nation, Land land, double[] roleShares, double pull) {
        Role best = Role.GENERAL;
        double bestScore = -1;
        for (Role role : Role.values()) {
            double fit = switch (role) {
                case GENERAL -> 0.35;
                case FARMING -> 0.8 * land.fertile();
                // Fishing is only considered with at least 5% water.
                case FISHING -> land.water() >= 0.05 ? 0.3 + land.water() : 0;
                case MINING -> 1.2 * pull + 0.3 * land.rock();
                case LOGGING -> 0.9 * land.forest();
            };
            if (role.main != null) {
                Good g = role.main;
                // Lack is the shortage against the reserve, never divided by less than 1. For
                // food, the gap in the food ratio also counts.
                double lack = WorldMarket.shortage(nation, g) / Math.max(1, nation.eco.reserve(g));
                if (g == Good.FOOD) lack = Math.max(lack, 1.0 - nation.foodRatio);
                fit *= clamp((1 + lack) * Math.sqrt(1 / Math.max(0.1, WorldMarket.glut[g.ordinal()])), 0.5, 2.0);
            }
            // Each role loses 0.6 per share it already holds, spreading towns across roles. The
            // first role with the highest score wins ties.
            double score = fit - 0.6 * roleShares[role.ordinal()];
            if (score > bestScore) {
                bestScore = score;
                best = role;
            }
        }
        return new RoleChoice(best, clamp(bestScore, 0, 1));
    }

    /** Samples the ground around a site. */
    public static Land sampleLand(ServerLevel level, BlockPos pos) {
        return sampleLand(level, pos, 8);
    }

    private static Land sampleLand(ServerLevel level, BlockPos pos, int radius) {
        int fertile = 0, forest = 0, rock = 0, water = 0, total = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Every second block: a radius of 8 gives 9 x 9 = 81 samples.
        for (int dx = -radius; dx <= radius; dx += 2) {
            for (int dz = -radius; dz <= radius; dz += 2) {
                int x = pos.getX() + dx, z = pos.getZ() + dz;
                // Unloaded chunks are skipped, not loaded.
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                // The heightmap gives the first free block above the surface, so -1 is the
                // surface. Leaves are passed over, so forest is seen as logs.
                m.set(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
                BlockState ground = level.getBlockState(m);
                // a town or road stands on the land it was built on
                for (int i = 0; i < 2 && (ground.is(ModRegistries.CITY_BLOCK.get())
                        || ground.is(ModRegistries.ROUTE.get())); i++) ground = level.getBlockState(m.move(0, -1, 0));
                total++;
                if (ground.getFluidState().is(FluidTags.WATER)) water++;
                else if (ground.is(BlockTags.LOGS)) forest++;
                else if (ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.DIRT)) fertile++;
                else if (ground.is(Blocks.STONE)) rock++;
            }
        }
        // With no sample loaded, the land is taken as half fertile.
        if (total == 0) return new Land(0.5, 0, 0, 0);
        double t = total;
        return new Land(fertile / t, forest / t, rock / t, water / t);
    }

    /** How strongly deposits under a site draw miners (0..1): its richest deposit, oil from the modern era. */
    public static double depositPull(ServerLevel level, Nation nation, BlockPos pos) {
        double pull = 0;
        for (int k = 0; k < 3; k++) {
            if (k == Deposits.OIL && !nation.era.atLeast(Era.MODERN)) continue;
            pull = Math.max(pull, Deposits.richness(level.getSeed(), pos.asLong(), k));
        }
        return pull;
    }

    /** Surveys a settlement's land, within a radius that widens with its stage. */
    private static void survey(ServerLevel level, Settlement s) {
        Land land = sampleLand(level, s.centerPos(), 6 + 2 * s.stage);
        long seed = level.getSeed();
        s.forestShare = land.forest();
        s.rockShare = land.rock();
        s.oreShare = Deposits.richness(seed, s.center, Deposits.ORE);
        s.coalShare = Deposits.richness(seed, s.center, Deposits.COAL);
        s.oilShare = Deposits.richness(seed, s.center, Deposits.OIL);
        // Irrigation needs at least 3% water.
        s.irrigated = land.water() >= 0.03;
        s.fertility = 0.4 + 1.2 * land.fertile() + (s.irrigated ? 0.2 : 0);
        // mean yield per hand of the land's raw goods, as extract() counts it
        s.richness = (0.6 + land.forest() + land.rock() + 2 * (s.oreShare + s.coalShare)) / 4;
        // Entries follow the order of Specialty, and ties go to the earlier one.
        double[] fit = {land.fertile(), 2 * land.water(), land.forest(), land.rock(),
                1.5 * s.oreShare, 1.5 * s.coalShare, 1.5 * s.oilShare};
        int best = 0;
        for (int i = 1; i < fit.length; i++) if (fit[i] > fit[best]) best = i;
        s.specialty = Specialty.values()[best];
        s.surveyed = true;
        s.landVersion = s.stage + 1;
    }

    /**
     * The grudge (in opinion points, 0 for none) that {@code self} holds against {@code other}
     * for sitting on rich deposits of what {@code self} lacks and has to buy; worse between neighbours.
     */
    public static double resourceGrudge(CivSavedData data, Nation self, Nation other) {
        double grudge = 0;
        for (int k = 0; k < 3; k++) {
            // Counts only kinds the other nation has rich and this one lacks, and that this one
            // imported or still needs at least 1 of.
            if (other.eco.richSites[k] == 0 || self.eco.richSites[k] > 0) continue;
            int g = DEPOSIT_GOODS[k].ordinal();
            if (self.eco.lastYearImported[g] + WorldMarket.shortage(self, DEPOSIT_GOODS[k]) < 1.0) continue;
            // Oil weighs 6 per site and the rest 3, counting at most two sites.
            grudge += (k == Deposits.OIL ? 6 : 3) * Math.min(2, other.eco.richSites[k]);
        }
        return grudge * (0.5 + self.personality.expansion()) * (data.shareBorder(self.id, other.id) ? 1.5 : 1.0);
    }

    /** Each nation's total settlement population, by nation id. */
    public static Int2DoubleOpenHashMap populations(CivSavedData data) {
        Int2DoubleOpenHashMap pop = new Int2DoubleOpenHashMap();
        for (Settlement s : data.settlements()) pop.addTo(s.nationId, s.population);
        return pop;
    }

    /** After a catastrophe, each nation loses the share of its stocks that its lost people held. */
    public static void loseStocks(CivSavedData data, Int2DoubleOpenHashMap popBefore) {
        Int2DoubleOpenHashMap after = populations(data);
        for (Int2DoubleMap.Entry entry : popBefore.int2DoubleEntrySet()) {
            Nation n = data.nation(entry.getIntKey());
            double before = entry.getDoubleValue();
            if (n == null || before <= 0) continue;
            // A nation with no people left keeps nothing, since the map's missing key reads 0.
            double kept = clamp(after.get(entry.getIntKey()) / before, 0, 1);
            for (int i = 0; i < Good.COUNT; i++) n.eco.stock[i] *= kept;
        }
    }

    // ================================================================ paying for building

    /** Pays money and goods from the treasury and stock, all or nothing. */
    public static boolean build(CivSavedData data, Nation n, double money, Good g, double amount) {
        return pay(n, money, new Good[]{g}, new double[]{amount}, 0);
    }

    /** Pays money and two goods from the treasury and stock, all or nothing. */
    public static boolean build(CivSavedData data, Nation n, double money, Good g1, double a1, Good g2, double a2) {
        return pay(n, money, new Good[]{g1, g2}, new double[]{a1, a2}, 0);
    }

    /** Like {@link #build}, but goods short in stock may be owed: they are booked as
     *  {@link NationEconomy#construction} and delivered as the market brings them in. It fails,
     *  charging nothing, when the treasury cannot cover the money and the owed goods' price. */
    public static boolean buildDeferrable(CivSavedData data, Nation n, double money, Good g, double amount) {
        return pay(n, money, new Good[]{g}, new double[]{amount}, 1);
    }

    public static boolean buildDeferrable(CivSavedData data, Nation n, double money, Good g1, double a1,
                                          Good g2, double a2) {
        return pay(n, money, new Good[]{g1, g2}, new double[]{a1, a2}, 1);
    }

    /** A major facility: all or nothing, but goods short in stock are bought in at a premium. */
    public static boolean buildMajor(CivSavedData data, Nation n, double money, Good g1, double a1,
                                     Good g2, double a2, Good g3, double a3) {
        return pay(n, money, new Good[]{g1, g2, g3}, new double[]{a1, a2, a3}, 2);
    }

    /**
     * The one payment rule behind the build methods. Mode 0 needs every good in stock; mode 1
     * owes what is short as construction; mode 2 buys what is short at 1.5 times its price.
     * Either everything is charged, or nothing.
     */
    private static boolean pay(Nation n, double money, Good[] goods, double[] amounts, int mode) {
        NationEconomy e = n.eco;
        double cost = money;
        double[] missing = new double[goods.length];
        for (int k = 0; k < goods.length; k++) {
            // A negative stock counts as empty.
            missing[k] = Math.max(0, amounts[k] - Math.max(0, e.stock(goods[k])));
            if (missing[k] <= 0) continue;
            // Mode 0 fails on any shortfall before anything is charged.
            if (mode == 0) return false;
            cost += missing[k] * e.price[goods[k].ordinal()] * (mode == 2 ? 1.5 : 1.0);
        }
        if (n.treasury < cost) return false;
        // deferred goods are paid for when they arrive, so only mode 2 pays for them now
        n.treasury -= mode == 1 ? money : cost;
        for (int k = 0; k < goods.length; k++) {
            int i = goods[k].ordinal();
            double taken = amounts[k] - missing[k];
            e.stock[i] -= taken;
            e.consumed[i] += taken;
            e.yearConsumed[i] += taken;
            if (mode == 1) e.construction[i] += missing[k];
            else if (mode == 2) e.yearConsumed[i] += missing[k];
        }
        return true;
    }

    private static double share(NationEconomy e, Industry line) {
        return switch (line) {
            case SMELTER -> e.smelterShare;
            case FACTORY -> e.factoryShare;
            case MACHINE_WORKS -> e.machineShare;
            case ELECTRONICS -> e.electronicsShare;
        };
    }

    private static double clamp(double v, double lo, double hi) {
        // A NaN (v != v) clamps to lo, so a 0/0 upstream falls to the low bound instead of
        // spreading.
        return v != v ? lo : Math.max(lo, Math.min(hi, v));
    }
}
