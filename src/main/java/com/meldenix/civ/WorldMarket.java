package com.meldenix.civ;

import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/** The world market. Prices move with scarcity each step. Surplus goes to
 *  buyers through {@link Trade} links and relations. */
public final class WorldMarket {

    public final double[] price = new double[Good.COUNT];
    /** Totals from the last step. */
    public final double[] supply = new double[Good.COUNT];
    public final double[] wanted = new double[Good.COUNT];
    /** Yearly price history, oldest first, 30 years. */
    public final float[][] history = new float[Good.COUNT][NationEconomy.HISTORY_YEARS];
    public int historyCount;

    /**
     * Seeds both price arrays at base price. All field initializers run before this body, so
     * yearStartPrice is already allocated even though it is declared below.
     */
    public WorldMarket() {
        for (Good g : Good.ALL) {
            price[g.ordinal()] = g.basePrice;
            yearStartPrice[g.ordinal()] = g.basePrice;
        }
    }

    /** Price at the start of this year. Used to find booms and busts. */
    private final double[] yearStartPrice = new double[Good.COUNT];


    public double price(Good g) { return price[g.ordinal()]; }

    /** Stock beyond the reserve plus 20% headroom, never negative. */
    static double surplus(Nation n, Good g) {
        NationEconomy e = n.eco;
        // Example: stock 150 with reserve 100 gives 150 - 120 = 30. SELL_RATE then offers 9 of it
        // per step.
        return Math.max(0, e.stock[g.ordinal()] - e.reserve(g) * 1.2);
    }

    /** Shortfall of stock against the reserve target, never negative. */
    static double shortage(Nation n, Good g) {
        NationEconomy e = n.eco;
        return Math.max(0, e.reserve(g) - e.stock[g.ordinal()]);
    }

    static double[] latest = new double[Good.COUNT];

    /** Inverse scarcity per good. >1 = glut, <1 = shortage. */
    public static double[] glut = filled(1);

    /** Population-weighted share of the world at war (0..1.5). */
    public static double warShare;

    /** Share of the world under any blockade (0..1). */
    public static double blockShare;

    /** Sum and count of every nation's CPI from the last step. */
    static double cpiSum = 1;
    /**
     * Starting at 1/1 makes othersCpi return 1.0 until the first step has run.
     */
    static int cpiCount = 1;

    /** Flow share available without a trade deal. */
    private static final double NO_DEAL_SHARE = 0.4;

    /** Price markup when no trade deal is in place. */
    private static final double NO_DEAL_MARKUP = 1.15;

    /** Share of a surplus offered for sale per step. */
    private static final double SELL_RATE = 0.3;

    public void step(CivSavedData data) {
        List<Nation> nations = new ArrayList<>(data.nations());

        // Clear last step's trade measurements.
        for (Nation n : nations) {
            Arrays.fill(n.eco.imported, 0);
            Arrays.fill(n.eco.exported, 0);
            n.lastFoodImported = 0;
        }
        for (Relation r : data.relations()) {
            r.lastTradeVolume = 0;
            Arrays.fill(r.flowAtoB, 0);
            Arrays.fill(r.flowBtoA, 0);
        }

        // Blockaded nations reach the market at reduced strength.
        IntOpenHashSet blockaded = Trade.blockades(data);
        // A nation in several wars counts once, at its heaviest weight: world war 1.5, border 0.4,
        // otherwise 1.0. The share is capped at 1.5.
        double popAll = 0, popWar = 0, popBlock = 0;
        for (Nation n : nations) {
            double pop = 0;
            for (Settlement s : data.settlementsOf(n.id)) pop += s.population;
            popAll += pop;
            double weight = 0;
            for (War war : data.wars()) {
                if (war.involves(n.id)) {
                    weight = Math.max(weight,
                            war.worldWar ? 1.5 : war.kind == War.Kind.BORDER ? 0.4 : 1.0);
                }
            }
            popWar += pop * weight;
            if (blockaded.contains(n.id)) popBlock += pop;
        }
        warShare = popAll <= 0 ? 0 : Math.min(1.5, popWar / popAll);
        // Hoarding factors per good from war and winter.
        boolean worldWar = false;
        for (War war : data.wars()) worldWar |= war.worldWar;
        double winter = Strategic.winter(data);
        for (Nation n : nations) {
            for (Good g : Good.ALL) {
                n.eco.hoard[g.ordinal()] = hoard(g, n.inWar, worldWar, winter);
            }
        }

        blockShare = popAll <= 0 ? 0 : popBlock / popAll;

        // supply and wanted are measured before trade moves stock, so they describe pre-trade
        // positions. The production sums after trade() read flows that trade does not touch.
        for (Good g : Good.ALL) {
            int i = g.ordinal();
            double sup = 0, dem = 0;
            supply[i] = 0;
            wanted[i] = 0;
            for (Nation n : nations) {
                // Blockaded nations count at 40% on both sides of the market.
                double reach = blockaded.contains(n.id) ? 0.4 : 1.0;
                supply[i] += surplus(n, g) * reach;
                wanted[i] += shortage(n, g) * reach;
            }
            trade(data, nations, g, blockaded);
            for (Nation n : nations) {
                double reach = blockaded.contains(n.id) ? 0.4 : 1.0;
                sup += n.eco.produced[i] * reach;
                dem += (n.eco.demand[i] + n.eco.construction[i]) * reach;
            }
            // Scarcity against production, with a floor scaled to volume.
            double k = Math.max(1, (sup + dem) * 0.05);
            // Reserve shortfalls and surpluses are spread over the reserve
            // period; >1 means a shortfall.
            double scarcity = (dem + wanted[i] / g.reserveSteps + k)
                    / (sup + supply[i] / g.reserveSteps + k);
            glut[i] = 1.0 / scarcity;
            // Prices drift toward a softened target.
            double target = g.basePrice * soft(Math.sqrt(scarcity));
            // Each step closes 8% of the gap to target; after 8 steps about half the gap remains
            // (0.92^8 ≈ 0.51).
            price[i] = price[i] * 0.92 + target * 0.08;
        }
        // Money settles after the physical movement.
        Trade.settle(data);
        // A copy, so later price changes do not alter this snapshot.
        latest = price.clone();

        // Totals for othersCpi.
        double sum = 0;
        for (Nation n : nations) sum += n.eco.cpi;
        cpiSum = sum;
        cpiCount = nations.size();
    }

    /** Matches buyers short of a good with sellers holding a surplus. */
    private void trade(CivSavedData data, List<Nation> nations, Good g, IntSet blockaded) {
        int i = g.ordinal();
        List<Nation> buyers = new ArrayList<>();
        // Buyers are fixed before any purchase. Surpluses are measured once into left, and each
        // sale draws it down.
        for (Nation n : nations) if (shortage(n, g) > 0.01) buyers.add(n);
        if (buyers.isEmpty()) return;
        // Buyers ordered by urgency: biggest unmet need relative to the
        // reserve comes first.
        buyers.sort((a, b) -> Double.compare(
                shortage(b, g) / Math.max(1, b.eco.reserve(g)),
                shortage(a, g) / Math.max(1, a.eco.reserve(g))));
        Int2DoubleOpenHashMap left = new Int2DoubleOpenHashMap();
        for (Nation n : nations) {
            double s = surplus(n, g) * SELL_RATE;
            if (s > 0.01) left.put(n.id, s);
        }
        if (left.isEmpty()) return;

        for (Nation buyer : buyers) {
            double first = shortage(buyer, g);
            double need = first;

            // Existing supply links first.
            IntOpenHashSet tried = new IntOpenHashSet();
            for (Trade.Link link : Trade.suppliers(data, buyer.id, i)) {
                if (need <= 0.01) break;
                tried.add(link.seller);
                Nation seller = data.nation(link.seller);
                if (seller == null) continue;
                Relation r = data.existingRelation(buyer.id, seller.id);
                double room = open(data, r, buyer, seller, i, blockaded);
                // The cut is reported once per link. A later successful purchase on that link
                // clears the flag so it can be reported again.
                if (room <= 0) {
                    // Cut detection: a link that carried a large share of
                    // demand for an essential good is now closed.
                    if (!link.cutNoticed && buyer.eco.demand[i] > 0.5
                            && link.flowAvg / buyer.eco.demand[i] >= 0.25 && essential(g)) {
                        link.cutNoticed = true;
                        data.pendingCuts.add(new int[]{buyer.id, seller.id, i});
                    }
                    continue;
                }
                // Capped by the buyer's remaining need, the seller's remaining offer and the link
                // allowance, then scaled by room.
                double amount = Math.min(need, Math.min(left.get(seller.id), Trade.allowance(link)) * room);
                need -= buy(data, r, buyer, seller, g, amount, left, link);
                link.cutNoticed = false;
            }

            if (need <= 0.01) continue;

            // Then other sellers with surplus, most appealing first, each
            // capped to a share of the need.
            List<Nation> fresh = new ArrayList<>();
            for (Nation seller : nations) {
                if (seller == buyer || tried.contains(seller.id)) continue;
                // A fastutil map returns 0 for absent keys, so sellers that never had a surplus
                // drop out here.
                if (left.get(seller.id) <= 0.01) continue;
                fresh.add(seller);
            }
            BlockPos home = capitalOf(data, buyer);
            fresh.sort((x, y) -> Double.compare(
                    appeal(data, buyer, y, home), appeal(data, buyer, x, home)));
            for (Nation seller : fresh) {
                if (need <= 0.01) break;
                Relation r = data.existingRelation(buyer.id, seller.id);
                double room = open(data, r, buyer, seller, i, blockaded);
                if (room <= 0) continue;
                // New sellers supply at most max(0.3, first × NEW_SHARE) before scaling by room,
                // so one stranger cannot cover the whole need.
                double amount = Math.min(need, Math.min(left.get(seller.id),
                        Math.max(0.3, first * Trade.NEW_SHARE)) * room);
                need -= buy(data, r, buyer, seller, g, amount, left,
                        Trade.linkOrCreate(data, buyer.id, seller.id, i));
            }
        }
    }

    /** Flow room on a relation: 1 with a trade deal, 0.4 without, 0 when
     *  trade is closed or the good is embargoed. */
    private static double open(CivSavedData data, Relation r, Nation buyer, Nation seller,
                               int good, IntSet blockaded) {
        if (!canTrade(r)) return 0;
        if ((r.embargoBy(seller.id) & (1 << good)) != 0) return 0;
        double room = r.trade ? 1.0 : NO_DEAL_SHARE;
        // Tariffs shrink the room.
        room *= Math.max(0, 1 - r.tariffBy(buyer.id) * 1.5);
        // Blockades cut flow only between nations without a shared border.
        if ((blockaded.contains(buyer.id) || blockaded.contains(seller.id))
                && !data.shareBorder(buyer.id, seller.id)) room *= 0.4;
        return room;
    }

    static boolean canTrade(Relation r) {
        return r != null && r.diplomatic && r.bordersOpen() && !r.anySanctions();
    }

    /** Pay the seller, stock the buyer. Returns the amount actually bought. */
    private double buy(CivSavedData data, Relation r, Nation buyer, Nation seller,
                       Good g, double amount, Int2DoubleOpenHashMap left, Trade.Link link) {
        int i = g.ordinal();
        double unit = price[i] * (r.trade ? 1.0 : NO_DEAL_MARKUP);
        // The buyer pays the currency-adjusted cost; the seller receives the unit price.
        double cost = unit * Currency.importCost(buyer);
        // The buyer cannot spend past its treasury; with no money left the purchase returns 0 and
        // need is unchanged.
        amount = Math.min(amount, buyer.treasury / cost);
        if (amount <= 0.01) return 0;
        double value = amount * unit;
        seller.eco.stock[i] -= amount;
        buyer.eco.stock[i] += amount;
        seller.eco.exported[i] += amount;
        buyer.eco.imported[i] += amount;
        buyer.treasury -= amount * cost;
        seller.treasury += value;
        left.addTo(seller.id, -amount);
        r.lastTradeVolume += value;
        // Directional volumes.
        if (seller.id == r.a) r.flowAtoB[i] += amount; else r.flowBtoA[i] += amount;
        if (g == Good.FOOD) buyer.lastFoodImported += amount;
        link.flow += amount;
        return amount;
    }

    /** How attractive a seller is to a buyer: closer, friendlier and lower
     *  tariffs win. */
    private static double appeal(CivSavedData data, Nation buyer, Nation seller, BlockPos home) {
        Relation r = data.existingRelation(buyer.id, seller.id);
        // A seller without a relation sorts last.
        if (r == null) return -1e9;
        BlockPos there = capitalOf(data, seller);
        // A missing capital on either side counts as distance 200, a penalty of 4.
        double dist = home == null || there == null ? 200 : Math.sqrt(home.distSqr(there));
        return -dist / 50.0
                + (r.trade ? 2 : 0)
                - r.tariffBy(buyer.id) * 4
                + r.opinionOf(buyer.id) / 50.0
                + Currency.exportAppeal(seller);
    }

    private static BlockPos capitalOf(CivSavedData data, Nation n) {
        Settlement c = data.byId(n.capitalId);
        return c == null ? null : c.centerPos();
    }

    /** Hoarding multiplier for a good: strategic goods are held more in war,
     *  food, fuel and wood more in winter. */
    public static double hoard(Good g, boolean atWar, boolean worldWar, double winter) {
        boolean strategic = g == Good.FOOD || g == Good.FUEL || g == Good.OIL
                || g == Good.METAL || g == Good.ORE || g == Good.MACHINERY
                || g == Good.ELECTRONICS;
        double war = atWar ? 1.5 : worldWar ? 0.5 : 0.0;
        double cold = switch (g) {
            case FOOD -> 2.5; case FUEL -> 2.0; case WOOD -> 1.5;
            default -> 0.0;
        };
        // Example: food at war in full winter gives 1 + 1.5 + 2.5 = 5. A non-strategic good at war
        // gives 1 + 0.45.
        return 1 + (strategic ? war : war * 0.3) + cold * winter;
    }

    private static double[] filled(double v) {
        double[] a = new double[Good.COUNT];
        Arrays.fill(a, v);
        return a;
    }

    // Soft clamp of x into [1/4, 4] on a log scale.
    static double soft(double x) {
        double l = Math.log(4);
        // The result is 1 at x = 1 and approaches 4 or 1/4 as x grows or shrinks. Example: soft(4)
        // = 4^tanh(1) ≈ 2.87.
        return Math.exp(l * Math.tanh(Math.log(Math.max(1e-9, x)) / l));
    }

    static double othersCpi(Nation self) {
        return cpiCount <= 1 ? 1.0
                : Math.max(0.05, (cpiSum - self.eco.cpi) / (cpiCount - 1));
    }

    /** Whether a good is one of Trade's essential goods. */
    static boolean essential(Good g) {
        for (Good e : Trade.ESSENTIAL) if (e == g) return true;
        return false;
    }

    /** End-of-year accounting: record prices, report booms and busts. */
    public void closeYear(ServerLevel level, CivSavedData data) {
        for (Good g : Good.ALL) {
            int i = g.ordinal();
            // Shifts the history one slot left so the oldest year falls off and the newest price
            // sits last.
            System.arraycopy(history[i], 1, history[i], 0, history[i].length - 1);
            history[i][history[i].length - 1] = (float) price[i];
            // Example: year start 10 and price 13 give change 0.3, reported as a "30" spike. Moves
            // within ±25% raise no event.
            double change = price[i] / yearStartPrice[i] - 1;
            if (change > 0.25) {
                Diplomacy.event(level, data, "price_spike", g.key(),
                        Integer.toString((int) Math.round(change * 100)));
            } else if (change < -0.25) {
                Diplomacy.event(level, data, "price_fall", g.key(),
                        Integer.toString((int) Math.round(-change * 100)));
            }
            yearStartPrice[i] = price[i];
        }
        historyCount = Math.min(NationEconomy.HISTORY_YEARS, historyCount + 1);
    }

    /** Nations with at least one good each wants and the other has. */
    static boolean complementary(Nation a, Nation b) {
        for (Good g : Good.ALL) {
            if (surplus(a, g) > 1 && shortage(b, g) > 1) return true;
            if (surplus(b, g) > 1 && shortage(a, g) > 1) return true;
        }
        return false;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (Good g : Good.ALL) {
            CompoundTag item = new CompoundTag();
            item.putDouble("price", price[g.ordinal()]);
            item.putDouble("yearStart", yearStartPrice[g.ordinal()]);
            for (int k = 0; k < history[g.ordinal()].length; k++) {
                item.putFloat("h" + k, history[g.ordinal()][k]);
            }
            tag.put(g.key(), item);
        }
        tag.putInt("historyCount", historyCount);
        return tag;
    }

    public static WorldMarket load(CompoundTag tag) {
        WorldMarket m = new WorldMarket();
        for (Good g : Good.ALL) {
            if (tag.contains(g.key())) {
                CompoundTag item = tag.getCompound(g.key());
                // Loaded prices are floored at 0.01 so that closeYear never divides by zero. Goods
                // absent from the tag keep their base prices.
                m.price[g.ordinal()] = Math.max(0.01, item.getDouble("price"));
                m.yearStartPrice[g.ordinal()] = Math.max(0.01, item.getDouble("yearStart"));
                for (int k = 0; k < m.history[g.ordinal()].length; k++) {
                    m.history[g.ordinal()][k] = item.getFloat("h" + k);
                }
            }
        }
        m.historyCount = tag.getInt("historyCount");
        return m;
    }
}
