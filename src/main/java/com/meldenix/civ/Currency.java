package com.meldenix.civ;

import it.unimi.dsi.fastutil.HashCommon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * Each nation prices domestically in its own currency and trades at an
 * exchange rate against a reference currency. A weak currency makes imports
 * dearer and exports more appealing.
 */
public final class Currency {
    private Currency() {}

    public static final int UNITS = 14;

    /** A nation's currency unit, derived from its id and name and cached on
     *  its economy. */
    public static int unitOf(Nation n) {
        // A negative value means not yet derived. The cached unit is kept even if the name changes
        // later.
        if (n.eco.currencyUnit < 0)
            n.eco.currencyUnit = Math.floorMod(HashCommon.mix(
                    n.id * -7046029254386353131L + n.name.hashCode()), UNITS);
        return n.eco.currencyUnit;
    }

    /** Import price multiplier: a weak currency buys less per unit. */
    public static double importCost(Nation buyer) {
        // The rate is clamped to 0.25..4, so the multiplier runs from 2.0 (rate 0.25) down to 0.5
        // (rate 4).
        return 1.0 / Math.sqrt(Math.max(0.25, Math.min(4.0, buyer.eco.fxRate)));
    }

    /** Export appeal (>0 trade boost, <0 penalty) of a seller's currency. */
    public static double exportAppeal(Nation seller) {
        // Rate 0.5 gives +0.75 and rate 1 gives 0. Rates of 2 or more bottom out at -1.5.
        return (1.0 - Math.min(2.0, seller.eco.fxRate)) * 1.5;
    }

    static void step(CivSavedData data, Nation n, double gdp, RandomSource random) {
        NationEconomy e = n.eco;
        unitOf(n);
        WorldMarket market = data.market();
        double balance = 0.0;
        for (int i = 0; i < Good.COUNT; i++) balance += (e.exported[i] - e.imported[i]) * market.price[i];
        // Smoothed with 8% weight per step. GDP is floored at 10, so tiny economies do not swing
        // wildly.
        e.tradeBalance = e.tradeBalance * 0.92 + 0.08 * balance / Math.max(10.0, gdp);
        // the exchange rate drifts toward purchasing-power parity (other
        // nations' price index vs ours), pushed by trade balance, stability,
        // growth, debt and war
        double ppp = Math.max(0.02, Math.min(3.0,
                WorldMarket.othersCpi(n) / Math.max(0.05, e.cpi)));
        // The balance is clamped to ±0.3, so this factor stays within about 0.70..1.43.
        double trade = Math.exp(Math.max(-0.3, Math.min(0.3, e.tradeBalance)) * 1.2);
        double stability = 0.8 + 0.4 * e.stability / 100.0;
        double growth = Math.max(0.85, Math.min(1.15, 1.0 + e.growth() * 0.5));
        double debt = (e.debtCrisis ? 0.85 : 1.0)
                * (data.year() < e.creditCutUntil ? 0.75 : 1.0);
        double war = !n.inWar ? 1.0 : n.warWeariness > 0.7 ? 0.85 : 0.97;
        double target = ppp * trade * stability * growth * debt * war;
        // Closes 5% of the gap to the target each step.
        e.fxRate += (target - e.fxRate) * 0.05;          // gradual drift
        e.fxRate *= 1.0 + (random.nextDouble() - 0.5) * 0.02;   // market noise
        // Kept within 0.001..5, so the rate stays positive for the divisions done elsewhere.
        e.fxRate = Math.max(0.001, Math.min(5.0, e.fxRate));
    }

    static void yearly(ServerLevel level, CivSavedData data, Nation n) {
        NationEconomy e = n.eco;
        // currency crash: the rate fell more than 30% this year
        if (e.fxYearStart > 0 && e.fxRate / e.fxYearStart < 0.7)
            Diplomacy.event(level, data, "currency_crash", n.name,
                    String.valueOf(Math.round((1 - e.fxRate / e.fxYearStart) * 100)));
        // collapse → reform
        if (e.fxRate < 0.15 && (e.hyperinflation || e.fxRate < 0.08)) reform(level, data, n);
        // Shifts the history one slot left, dropping the oldest year.
        System.arraycopy(e.fxHistory, 1, e.fxHistory, 0, e.fxHistory.length - 1);
        e.fxHistory[e.fxHistory.length - 1] = (float) e.fxRate;
        e.fxYearStart = e.fxRate;
    }

    /** Currency reform: prices are divided by the money supply, money and the
     *  exchange rate reset to 1, debts are partly written off, and stability
     *  suffers. */
    public static void reform(ServerLevel level, CivSavedData data, Nation n) {
        NationEconomy e = n.eco;
        // Dividing by at least 1 means reform never raises prices.
        double m = Math.max(1.0, e.money);
        // Prices must be divided before money resets; after the reset the divisor would be 1.
        for (int i = 0; i < Good.COUNT; i++) e.price[i] /= m;   // convert first, then reset
        e.money = 1.0;
        e.reforms++;
        e.fxRate = 1.0;
        e.fxYearStart = 1.0;
        e.debt *= 0.6;   // obligations partly inflated away
        e.warBonds *= 0.6;
        e.hyperinflation = false;
        e.stability = Math.max(0.0, e.stability - 10);
        e.addUnrest(10);
        Diplomacy.event(level, data, "currency_reform", n.name, "");
    }
}
