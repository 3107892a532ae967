package com.meldenix.civ;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * Financial system. Each nation has a credit volume, a stock index
 * ({@link NationEconomy#stockIndex}) and an investment fund ({@link NationEconomy#capital}).
 * Confidence and credit drive the stock market, bubbles, crashes and financial crises.
 */
public final class Finance {
    private Finance() {}

    /** Monthly update. real = current monthly output, pot = the same annualized. */
    public static void step(ServerLevel level, CivSavedData data, Nation n, double real, RandomSource random) {
        NationEconomy e = n.eco;
        // Annualized output, floored at 1 so the leverage ratios below never divide by zero.
        double pot = Math.max(1.0, real * Diplomacy.YEAR);

        // A non-positive trend marks an uninitialized economy: capital starts at 30 months of
        // output, credit at 60% of annual output, and the index at 100.
        if (e.trendReal <= 0) { // initialization
            e.trendReal = real;
            e.capital = real * 30.0;
            e.credit = pot * 0.6;
            e.stockIndex = 100;
            e.stockYearStart = 100;
        }
        if (e.longReal <= 0) e.longReal = real;
        e.trendReal += (real - e.trendReal) * 0.010;  // short trend
        e.longReal += (real - e.longReal) * 0.002;    // long trend

        // the interest rate moves gradually toward its target
        double rateTarget = 0.03 + 1.5 * (e.inflation - 0.02) + (e.debtCrisis ? 0.03 : 0) + (n.inWar ? 0.01 : 0);
        rateTarget = Math.max(0.005, Math.min(0.40, rateTarget));
        e.rate += (rateTarget - e.rate) * 0.1;

        double leverage = e.credit / pot;
        // Credit growth is an annual rate. Momentum is a monthly log change, so it is scaled up by
        // YEAR here and the result is scaled back down when applied.
        double creditGrowth = 0.06 * e.confidence + 0.5 * e.stockMomentum * Diplomacy.YEAR
            - (e.rate - 0.04) - 0.15 * Math.max(0, leverage - 1.0);
        creditGrowth = Math.max(-0.3, Math.min(0.3, creditGrowth));
        double oldCredit = e.credit;
        // Credit never falls below 10% of annual output.
        e.credit = Math.max(pot * 0.1, e.credit * (1.0 + creditGrowth / Diplomacy.YEAR));
        double creditDelta = e.credit - oldCredit;

        // investment fund grows from savings (confidence) plus credit creation
        double savings = Math.max(0.04, 0.12 + 0.05 * e.confidence) * real;
        e.investment = Math.max(0, savings + 0.5 * creditDelta);
        // Capital depreciates 0.4% a month and is floored at five months of output.
        e.capital = Math.max(real * 5.0, e.capital + e.investment - e.capital * 0.004);
        double capRel = e.capital / Math.max(1.0, e.trendReal * 30.0);
        // capRel is 1 when capital equals 30 months of trend output. For example, capRel 2 gives
        // 2^0.3 ≈ 1.23, which is inside the 0.7..1.3 clamp.
        e.capitalFactor = Math.max(0.7, Math.min(1.3, Math.pow(capRel, 0.3)));

        double fair = fundamental(e, real);
        // This closes 4% of the log gap to fair value per month. If fair is twice the index, pull
        // = 0.04·ln2 ≈ 0.028.
        double pull = 0.04 * Math.log(Math.max(1e-6, fair) / Math.max(1e-6, e.stockIndex));
        double dlog = pull + 0.6 * e.stockMomentum + (random.nextDouble() - 0.5) * 0.04;
        if (n.inWar && !e.wasInWar) dlog -= 0.08; // war shock
        e.wasInWar = n.inWar;

        double bubble = e.stockIndex / Math.max(1e-6, fair);
        // Leverage above 0.8 lowers the bubble threshold: leverage 1.3 gives 1.35. The crash
        // chance is at least 4% a month once over the threshold, with at least 8 years between
        // crashes.
        double threshold = 1.5 - 0.3 * Math.max(0, leverage - 0.8);
        if (bubble > threshold && data.year() - e.lastCrashYear >= 8 && random.nextDouble() < 0.04 * (bubble - threshold + 1.0)) {
            crash(level, data, n, 0.30 + random.nextDouble() * 0.20);
        } else {
            e.stockIndex = Math.max(1.0, e.stockIndex * Math.exp(dlog));
            // Momentum is only smoothed when there is no crash; crash() sets it directly.
            e.stockMomentum = e.stockMomentum * 0.85 + dlog * 0.15;
        }
        e.confidence = Math.max(-1, Math.min(1, e.confidence + 0.5 * e.stockMomentum));
    }

    static double fundamental(NationEconomy e, double real) {
        double longc = Math.max(0.3, Math.min(3.0, real / Math.max(1e-6, e.longReal)));
        // Worked case: cpi 1, longc 1, confidence 0, rate 0.03 gives 100·0.06/0.06 = 100, the
        // starting index.
        return Math.max(1.0, 100.0 * Math.max(0.2, e.cpi) * longc * (1.0 + 0.5 * e.confidence) * 0.06 / Math.max(0.02, e.rate + 0.03));
    }

    /** Stock market crash: index drop, confidence shock, possible financial crisis. */
    public static void crash(ServerLevel level, CivSavedData data, Nation n, double drop) {
        NationEconomy e = n.eco;
        e.stockIndex = Math.max(1.0, e.stockIndex * (1.0 - drop));
        e.stockMomentum = -0.05;
        e.lastCrashYear = data.year();
        e.confidence = Math.max(-1, e.confidence - 0.40);
        e.credit *= 0.95;
        Diplomacy.event(level, data, "stock_crash", n.name,
            String.valueOf(Math.round(drop * 100)));
        double pot = Math.max(1, e.trendReal * Diplomacy.YEAR);
        // This single static field is shared by all nations and is overwritten by each crash. It
        // is measured after the 5% credit cut, against trend output.
        lastCrashLeverage = e.credit / pot;
        if (e.credit / pot > 1.2) {
            e.credit *= 0.85;          // deleveraging: credit volume shrinks
            e.confidence = Math.max(-1, e.confidence - 0.3);
            e.addUnrest(6);
            Diplomacy.event(level, data, "financial_crisis", n.name, "");
        }
    }

    public static double lastCrashLeverage;

    /** World crisis: the index drops everywhere at once. */
    public static void shockAll(CivSavedData data, double drop) {
        for (Nation n : data.nations()) {
            n.eco.stockIndex = Math.max(1.0, n.eco.stockIndex * (1.0 - drop));
            // Momentum is only pushed down, never raised. A drop of 0.2 caps it at -0.05.
            n.eco.stockMomentum = Math.min(n.eco.stockMomentum, -drop / 4.0);
        }
    }

    /** Annual recording: stock history and financial crisis by overheated credit. */
    static void yearly(ServerLevel level, CivSavedData data, Nation n) {
        NationEconomy e = n.eco;
        double pot = Math.max(1, e.trendReal * Diplomacy.YEAR);
        // crisis by overheated credit (if no crash happened in the last 10 years)
        if (e.phase < 0 && e.credit / pot > 1.3 && data.year() - e.lastCrashYear >= 10) {
            e.lastCrashYear = data.year();
            e.credit *= 0.85;
            e.stockIndex = Math.max(1, e.stockIndex * 0.75);
            e.stockMomentum = -0.04;
            e.confidence = Math.max(-1, e.confidence - 0.30);
            e.addUnrest(6);
            Diplomacy.event(level, data, "financial_crisis", n.name, "");
        }
        // index history for the chart
        System.arraycopy(e.stockHistory, 1, e.stockHistory, 0, e.stockHistory.length - 1);
        e.stockHistory[e.stockHistory.length - 1] = (float) e.stockIndex;
        // A record is announced only when the index is 30% above the previous peak and above 300.
        // The peak only changes here.
        if (e.stockIndex > e.stockPeak * 1.3 && e.stockIndex > 300) {
            e.stockPeak = e.stockIndex;
            Diplomacy.event(level, data, "stock_record", n.name, String.valueOf(Math.round(e.stockIndex)));
        }
        e.stockYearStart = e.stockIndex;
    }
}
