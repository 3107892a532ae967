/*
 * Holds one nation's economic state as public arrays and scalars that other code reads and writes
 * directly; every per-good array is indexed by a Good's ordinal and sized Good.COUNT. Running
 * totals collect in the year arrays and GDP accumulators until closeYear rolls them into the
 * last-year fields, derives inflation from cpi against its start-of-year value, and appends one
 * point to each chart series. growth and nominalGrowth compare the two most recently closed years,
 * so their results change only after closeYear. save writes the fields it persists into one NBT
 * compound, and load rebuilds an instance from it, applying defaults and lower bounds.
 */
package com.meldenix.civ;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

/**
 * The economic state of one nation: its goods market and books, output shares, public finances,
 * money and exchange rate, stock market, living standards, and a yearly history for the charts.
 */
public final class NationEconomy {
    /**
     * Sets the length of every chart series and the cap on historyCount; the series are saved
     * under the index keys 0 to HISTORY_YEARS-1, so a different length changes which keys are
     * written and read.
     */
    public static final int HISTORY_YEARS = 30;

    // ---- market core --------------------------------------------------------------------
    /** Accumulated national stockpile of each good. */
    public final double[] stock = new double[Good.COUNT];
    /** Current price of each good. */
    public final double[] price = new double[Good.COUNT];

    // ---- the open market and the books ----------------------------------------------------
    public final double[] produced = new double[Good.COUNT];
    /**
     * These flow arrays are not written by save, so after load they start at zero.
     */
    public final double[] consumed = new double[Good.COUNT];
    public final double[] demand = new double[Good.COUNT];
    public final double[] imported = new double[Good.COUNT];
    public final double[] exported = new double[Good.COUNT];
    /** Goods committed to construction. */
    public final double[] construction = new double[Good.COUNT];

    // ---- accumulating books for the current (unfinished) year --------------------------
    public final double[] yearProduced = new double[Good.COUNT];
    /**
     * Accumulated during the year; closeYear copies each into its last-year counterpart and then
     * zeroes it.
     */
    public final double[] yearConsumed = new double[Good.COUNT];
    public final double[] yearImported = new double[Good.COUNT];
    public final double[] yearExported = new double[Good.COUNT];

    // ---- the closed books of the year before --------------------------------------------
    public final double[] lastYearProduced = new double[Good.COUNT];
    /**
     * Overwritten as a whole by each closeYear, so they only ever hold the most recently closed
     * year.
     */
    public final double[] lastYearConsumed = new double[Good.COUNT];
    public final double[] lastYearImported = new double[Good.COUNT];
    public final double[] lastYearExported = new double[Good.COUNT];

    // ---- government-chosen shares of output ---------------------------------------------
    public double smelterShare = 0.35;
    /**
     * On load the smelter, factory and machine shares fall back to these defaults together, but
     * only when the three stored values sum to zero or less.
     */
    public double factoryShare = 0.50;
    public double machineShare = 0.15;
    public double electronicsShare = 0.0;
    /**
     * Keeps this default on load when the "military" key is absent.
     */
    public double militaryShare = 0.02;

    // ---- labour quality and technology ---------------------------------------------------
    /** Skill by sector, in the order of SKILL_GOODS; never loaded below 1. */
    public final double[] skill = {1, 1, 1, 1};
    /**
     * The order here must match the skill array and the four skill keys in save and load, which
     * are written by index 0 to 3.
     */
    public static final Good[] SKILL_GOODS = {Good.METAL, Good.MACHINERY, Good.ELECTRONICS, Good.WARES};
    public int skillNotes;
    /** Domestic technology level; never loaded below 1. */
    public double tech = 1;
    /** Supply use of {food, wood, stone}. */
    public final double[] supplyUse = {1, 1, 1};

    /** Real GDP: produced, not money. */
    public double gdpRealYearAcc;
    /**
     * closeYear moves gdpRealYearAcc into this field and the old value into gdpRealPrevYear; this
     * real figure, not the nominal one, is what historyGdp records.
     */
    public double gdpRealYear;
    public double gdpRealPrevYear;
    public double gdpRealStep;
    public double jobMatch;
    public double warDamage;
    /**
     * Not written by save, so all three entries are zero after load.
     */
    public final int[] richSites = new int[3];
    public double militaryEquip = 1;

    // ---- public finances -------------------------------------------------------------------
    public double taxRate = 0.12;
    /** Sovereign debt. */
    public double debt;
    /**
     * gdpStep is not saved; gdpYearAcc collects nominal GDP until closeYear shifts it into gdpYear
     * and pushes gdpYear into gdpPrevYear.
     */
    public double gdpStep;
    public double gdpYearAcc;
    public double gdpYear, gdpPrevYear;

    // ---- money ------------------------------------------------------------------------------
    /** Money supply; never loaded below 1. */
    public double money = 1;
    public double warBonds;
    public double printedYear;
    /**
     * interest is not written by save and starts at zero after load.
     */
    public double interest;
    public boolean debtCrisis;
    public int creditCutUntil;
    public int defaults;
    /** The currency this nation uses; -1 when none is set. */
    public int currencyUnit = -1;
    /** Number of currency reforms. */
    public int reforms;
    /** Public anger, capped at 60 by addUnrest. */
    public double unrest;
    /** Exchange rate, 1.0 at start; never loaded below 0.001. */
    public double fxRate = 1.0, fxYearStart = 1.0;
    public double tradeBalance;
    /**
     * Saved and loaded by index under "hFx", in the same way as the other chart series.
     */
    public final float[] fxHistory = new float[HISTORY_YEARS];

    // ---- capital and the stock market ------------------------------------------------------
    public double capital;
    public double credit;
    /**
     * investment is not written by save; capitalFactor falls back to 1.0 on load when absent.
     */
    public double investment;
    public double capitalFactor = 1.0;
    /** Trend of real GDP. */
    public double trendReal;
    /** Interest rate. */
    public double rate = 0.03;
    /** Stock market index, starting at 100; never loaded below 1. */
    public double stockIndex = 100.0, stockBase, stockMomentum;
    public double stockYearStart = 100.0, stockPeak = 100.0;
    public boolean wasInWar;
    public double longReal;
    /**
     * On load lastCrashYear becomes -100 when its key is absent, whereas lastProtestYear reads 0
     * in that case.
     */
    public int lastCrashYear = -100;
    public final float[] stockHistory = new float[HISTORY_YEARS];

    public boolean printing;
    public boolean bondsIssued;
    public boolean hyperinflation;

    /**
     * Not written by save, so it is zero after load.
     */
    public double taxIncome;

    // ---- monetary system ----------------------------------------------------------------
    /** Consumer price index, its value at the start of the year, last year's inflation, and confidence. */
    public double cpi = 1.0, cpiYearStart = 1.0, inflation, confidence;

    // ---- political cycle ---------------------------------------------------------------
    public int phase;

    // ---- living standards and the people ------------------------------------------------
    public double unemployment = 0.05, stability = 65;
    public double saving;
    public int savingYears;
    public int savingCooldown;
    public long strikeUntil;
    public long droughtUntil;
    public int lastProtestYear = -100;

    // ---- history for the charts (oldest first, one point per year) ----------------------
    public final float[] historyGdp = new float[HISTORY_YEARS];
    public final float[] historyCpi = new float[HISTORY_YEARS];
    public final float[] historyUnemployment = new float[HISTORY_YEARS];
    public final float[] historyDebt = new float[HISTORY_YEARS];
    public final float[] historyStability = new float[HISTORY_YEARS];
    /** Number of years recorded, at most HISTORY_YEARS. */
    public int historyCount;

    /** Amount of a good held back from the market. */
    public double reserve(Good good) {
        // Example: demand 4, construction 1, reserveSteps 3 and hoard 1.0 give (5 × 3 + 2) × 1.0 =
        // 17.
        int i = good.ordinal();
        // buffer for demand and construction over the good's reserve steps, plus two, scaled by hoard
        return ((demand[i] + construction[i]) * good.reserveSteps + 2.0) * hoard[i];
    }
    /**
     * Every good's multiplier is filled with 1.0 by the instance initializer, which runs before
     * the constructor body; load replaces the entries only for goods whose key is stored.
     */
    public final double[] hoard = new double[Good.COUNT];
    { Arrays.fill(hoard, 1.0); }

    public NationEconomy() {
        // Gives every good its base price, and load relies on these values for any good missing
        // from the stored price compound.
        for (Good g : Good.ALL) price[g.ordinal()] = g.basePrice;
    }

    public double stock(Good good) {
        return stock[good.ordinal()];
    }

    /** Close the books on a game-year and push the year's figures into the chart history. */
    public void closeYear(int year) {
        // The copies must come before the fills, or the last-year books would receive zeros.
        System.arraycopy(yearProduced, 0, lastYearProduced, 0, Good.COUNT);
        System.arraycopy(yearConsumed, 0, lastYearConsumed, 0, Good.COUNT);
        System.arraycopy(yearImported, 0, lastYearImported, 0, Good.COUNT);
        System.arraycopy(yearExported, 0, lastYearExported, 0, Good.COUNT);
        Arrays.fill(yearProduced, 0.0);
        Arrays.fill(yearConsumed, 0.0);
        Arrays.fill(yearImported, 0.0);
        Arrays.fill(yearExported, 0.0);

        // Shift each pair before overwriting the current value, otherwise the previous year is
        // lost and growth compares a year with itself.
        gdpPrevYear = gdpYear;
        gdpYear = gdpYearAcc;
        gdpYearAcc = 0.0;

        gdpRealPrevYear = gdpRealYear;
        gdpRealYear = gdpRealYearAcc;
        gdpRealYearAcc = 0.0;

        // With cpi 1.05 and cpiYearStart 1.0, inflation becomes 0.05; a non-positive start yields
        // 0. Resetting the start afterwards makes next year's inflation measure from this year's
        // close.
        inflation = cpiYearStart <= 0 ? 0.0 : cpi / cpiYearStart - 1.0;
        cpiYearStart = cpi;

        push(historyGdp, (float) gdpRealYear);
        push(historyCpi, (float) cpi);
        push(historyUnemployment, (float) unemployment);
        push(historyDebt, (float) debt);
        push(historyStability, (float) stability);
        // Stops at HISTORY_YEARS even though each closeYear keeps shifting the series.
        historyCount = Math.min(HISTORY_YEARS, historyCount + 1);
    }

    /** Adds public anger, capped at 60. */
    public void addUnrest(double x) { unrest = Math.min(60,unrest+x); }

    private void push(float[] series, float value) {
        // System.arraycopy copies overlapping ranges within one array as though through a
        // temporary copy, so shifting left by one is correct: indices 1 to 29 move to 0 to 28, the
        // oldest value drops out, and the new value lands at 29.
        System.arraycopy(series, 1, series, 0, series.length - 1);
        series[series.length - 1] = value;
    }

    /** Real growth over the previous year; 0 without a previous year. */
    public double growth() {
        // Example: 110 after 100 gives 0.10; a zero or negative previous year, as before any two
        // closes, gives 0.
        return gdpRealPrevYear <= 0 ? 0.0 : gdpRealYear / gdpRealPrevYear - 1.0;
    }

    /** Nominal growth over the previous year; 0 without a previous year. */
    public double nominalGrowth() {
        // Same rule as growth, but on nominal GDP: 120 after 100 gives 0.20.
        return gdpPrevYear <= 0 ? 0.0 : gdpYear / gdpPrevYear - 1.0;
    }

    /** NBT persistence. */
    public CompoundTag save() {
        // Each key string is shared with load; renaming one on either side makes load read the
        // default for that field in existing data.
        CompoundTag t = new CompoundTag();
        // Per-good arrays are stored as nested compounds keyed by each Good's key rather than by
        // position.
        t.put("stock", doubles(stock));
        t.put("price", doubles(price));
        t.put("construction", doubles(construction));
        t.put("yProduced", doubles(yearProduced));
        t.put("yConsumed", doubles(yearConsumed));
        t.put("yImported", doubles(yearImported));
        t.put("yExported", doubles(yearExported));
        t.put("lyProduced", doubles(lastYearProduced));
        t.put("lyConsumed", doubles(lastYearConsumed));
        t.put("lyImported", doubles(lastYearImported));
        t.put("lyExported", doubles(lastYearExported));
        t.putDouble("smelter", smelterShare);
        t.putDouble("factory", factoryShare);
        t.putDouble("machine", machineShare);
        t.putDouble("electronics", electronicsShare);
        t.putDouble("tax", taxRate);
        t.putDouble("military", militaryShare);
        t.putDouble("debt", debt);
        t.putDouble("gdpYear", gdpYear);
        t.putDouble("gdpPrev", gdpPrevYear);
        t.putDouble("gdpAcc", gdpYearAcc);
        t.putBoolean("crisis", debtCrisis);
        t.putInt("creditCut", creditCutUntil);
        t.putInt("defaults", defaults);
        t.putDouble("unrest", unrest);
        t.putInt("currencyUnit", currencyUnit);
        t.putInt("reforms", reforms);
        t.putDouble("fxRate", fxRate);
        t.putDouble("fxYearStart", fxYearStart);
        t.putDouble("tradeBalance", tradeBalance);
        t.put("hFx", floats(fxHistory));
        t.putDouble("capital", capital);
        t.putDouble("credit", credit);
        t.putDouble("capitalFactor", capitalFactor);
        t.putDouble("trendReal", trendReal);
        t.putDouble("rate", rate);
        t.putDouble("stockIndex", stockIndex);
        t.putDouble("stockBase", stockBase);
        t.putDouble("stockMomentum", stockMomentum);
        t.putDouble("stockYearStart", stockYearStart);
        t.putDouble("stockPeak", stockPeak);
        t.putBoolean("wasInWar", wasInWar);
        t.putDouble("longReal", longReal);
        t.putInt("lastCrash", lastCrashYear);
        t.put("hStock", floats(stockHistory));
        // The four skill values are stored under separate keys, in SKILL_GOODS order.
        t.putDouble("skillMetal", skill[0]);
        t.putDouble("skillMachinery", skill[1]);
        t.putDouble("skillElectronics", skill[2]);
        t.putDouble("skillWares", skill[3]);
        t.putInt("skillNotes", skillNotes);
        t.putDouble("tech", tech);
        t.putDouble("useFood", supplyUse[0]);
        t.putDouble("useWood", supplyUse[1]);
        t.putDouble("useStone", supplyUse[2]);
        t.putDouble("jobMatch", jobMatch);
        t.putDouble("warDamage", warDamage);
        t.putDouble("gdpRAcc", gdpRealYearAcc);
        t.putDouble("gdpR", gdpRealYear);
        t.putDouble("gdpRPrev", gdpRealPrevYear);
        t.putDouble("money", money);
        t.putDouble("warBonds", warBonds);
        t.putDouble("printed", printedYear);
        t.putBoolean("printing", printing);
        t.putBoolean("bonds", bondsIssued);
        t.putBoolean("hyper", hyperinflation);
        t.putDouble("cpi", cpi);
        t.putDouble("cpiStart", cpiYearStart);
        t.putDouble("inflation", inflation);
        t.putDouble("confidence", confidence);
        t.putInt("phase", phase);
        t.putDouble("unemployment", unemployment);
        t.putDouble("stability", stability);
        t.putDouble("saving", saving);
        t.putInt("savingYears", savingYears);
        t.putInt("savingCooldown", savingCooldown);
        t.putDouble("militaryEquip", militaryEquip);
        t.put("hoard", doubles(hoard));
        t.putLong("strikeUntil", strikeUntil);
        t.putLong("droughtUntil", droughtUntil);
        t.putInt("lastProtest", lastProtestYear);
        t.put("hGdp", floats(historyGdp));
        t.put("hCpi", floats(historyCpi));
        t.put("hUnemployment", floats(historyUnemployment));
        t.put("hDebt", floats(historyDebt));
        t.put("hStability", floats(historyStability));
        t.putInt("hCount", historyCount);
        return t;
    }

    public static NationEconomy load(CompoundTag t) {
        // Starts from a fresh instance, so fields that load never assigns keep their initializer
        // values. Fields read behind a contains check fall back to their initializer default when
        // absent; the others read 0, false or an empty compound, as CompoundTag returns for
        // missing keys.
        NationEconomy e = new NationEconomy();
        // read stock & price maps (missing keys keep their defaults)
        read(t.getCompound("stock"), e.stock);
        read(t.getCompound("price"), e.price);
        read(t.getCompound("construction"), e.construction);
        read(t.getCompound("yProduced"), e.yearProduced);
        read(t.getCompound("yConsumed"), e.yearConsumed);
        read(t.getCompound("yImported"), e.yearImported);
        read(t.getCompound("yExported"), e.yearExported);
        read(t.getCompound("lyProduced"), e.lastYearProduced);
        read(t.getCompound("lyConsumed"), e.lastYearConsumed);
        read(t.getCompound("lyImported"), e.lastYearImported);
        read(t.getCompound("lyExported"), e.lastYearExported);
        // a good without a positive price falls back to its base price
        for (Good g : Good.ALL) if (e.price[g.ordinal()] <= 0) e.price[g.ordinal()] = g.basePrice;
        // Absent share keys read as 0, which is what triggers the fallback below.
        e.smelterShare = t.getDouble("smelter");
        e.factoryShare = t.getDouble("factory");
        e.machineShare = t.getDouble("machine");
        e.electronicsShare = t.getDouble("electronics");
        if (e.smelterShare + e.factoryShare + e.machineShare <= 0) {
            e.smelterShare = 0.35;
            e.factoryShare = 0.50;
            e.machineShare = 0.15;
        }
        e.taxRate = t.getDouble("tax");
        if (t.contains("military")) e.militaryShare = t.getDouble("military");
        e.debt = t.getDouble("debt");
        e.gdpYear = t.getDouble("gdpYear");
        e.gdpPrevYear = t.getDouble("gdpPrev");
        e.gdpYearAcc = t.getDouble("gdpAcc");
        e.debtCrisis = t.getBoolean("crisis");
        e.creditCutUntil = t.getInt("creditCut");
        e.defaults = t.getInt("defaults");
        e.unrest = t.getDouble("unrest");
        // A currency of -1 means none is set, both initially and when the key is absent.
        e.currencyUnit = t.contains("currencyUnit") ? t.getInt("currencyUnit") : -1;
        e.reforms = t.getInt("reforms");
        // The exchange rate is floored at 0.001, while fxYearStart is taken as stored without a
        // floor.
        e.fxRate = t.contains("fxRate") ? Math.max(0.001, t.getDouble("fxRate")) : 1.0;
        e.fxYearStart = t.contains("fxYearStart") ? t.getDouble("fxYearStart") : 1.0;
        e.tradeBalance = t.getDouble("tradeBalance");
        readFloats(t.getCompound("hFx"), e.fxHistory);
        e.capital = t.getDouble("capital");
        e.credit = t.getDouble("credit");
        e.capitalFactor = t.contains("capitalFactor") ? t.getDouble("capitalFactor") : 1.0;
        e.trendReal = t.getDouble("trendReal");
        e.rate = t.contains("rate") ? t.getDouble("rate") : 0.03;
        // A stored index below 1 loads as 1.
        e.stockIndex = t.contains("stockIndex") ? Math.max(1, t.getDouble("stockIndex")) : 100.0;
        e.stockBase = t.getDouble("stockBase");
        e.stockMomentum = t.getDouble("stockMomentum");
        e.stockYearStart = t.contains("stockYearStart") ? t.getDouble("stockYearStart") : 100.0;
        e.stockPeak = t.contains("stockPeak") ? t.getDouble("stockPeak") : 100.0;
        e.wasInWar = t.getBoolean("wasInWar");
        e.longReal = t.getDouble("longReal");
        e.lastCrashYear = t.contains("lastCrash") ? t.getInt("lastCrash") : -100;
        readFloats(t.getCompound("hStock"), e.stockHistory);
        // The key order matches the skill array and SKILL_GOODS.
        String[] keys = {"skillMetal", "skillMachinery", "skillElectronics", "skillWares"};
        // Each skill is floored at 1, so a stored 0.4 loads as 1.0.
        for (int s = 0; s < keys.length; s++) e.skill[s] = t.contains(keys[s]) ? Math.max(1, t.getDouble(keys[s])) : 1.0;
        e.skillNotes = t.getInt("skillNotes");
        e.tech = t.contains("tech") ? Math.max(1, t.getDouble("tech")) : 1.0;
        // Only useFood is checked; when it is present, all three values are read, and when it is
        // absent, the initial 1s remain.
        if (t.contains("useFood")) {
            e.supplyUse[0] = t.getDouble("useFood");
            e.supplyUse[1] = t.getDouble("useWood");
            e.supplyUse[2] = t.getDouble("useStone");
        }
        e.jobMatch = t.getDouble("jobMatch");
        e.warDamage = t.getDouble("warDamage");
        e.gdpRealYearAcc = t.getDouble("gdpRAcc");
        e.gdpRealYear = t.getDouble("gdpR");
        e.gdpRealPrevYear = t.getDouble("gdpRPrev");
        // The money supply is floored at 1, as are tech and skill above.
        e.money = t.contains("money") ? Math.max(1, t.getDouble("money")) : 1.0;
        e.warBonds = t.getDouble("warBonds");
        e.printedYear = t.getDouble("printed");
        e.printing = t.getBoolean("printing");
        e.bondsIssued = t.getBoolean("bonds");
        e.hyperinflation = t.getBoolean("hyper");
        e.cpi = t.getDouble("cpi");
        e.cpiYearStart = t.getDouble("cpiStart");
        e.inflation = t.getDouble("inflation");
        e.confidence = t.getDouble("confidence");
        e.phase = t.getInt("phase");
        e.unemployment = t.getDouble("unemployment");
        e.stability = t.getDouble("stability");
        e.saving = t.getDouble("saving");
        e.savingYears = t.getInt("savingYears");
        e.savingCooldown = t.getInt("savingCooldown");
        e.militaryEquip = t.contains("militaryEquip") ? t.getDouble("militaryEquip") : 1.0;
        // Goods absent from the stored compound keep the initial 1.0 multiplier.
        read(t.getCompound("hoard"), e.hoard);
        e.strikeUntil = t.getLong("strikeUntil");
        e.droughtUntil = t.getLong("droughtUntil");
        e.lastProtestYear = t.getInt("lastProtest");
        readFloats(t.getCompound("hGdp"), e.historyGdp);
        readFloats(t.getCompound("hCpi"), e.historyCpi);
        readFloats(t.getCompound("hUnemployment"), e.historyUnemployment);
        readFloats(t.getCompound("hDebt"), e.historyDebt);
        readFloats(t.getCompound("hStability"), e.historyStability);
        // Read as stored, without clamping to HISTORY_YEARS.
        e.historyCount = t.getInt("hCount");
        // cpi is repaired first, so a missing cpiYearStart copies the repaired 1.0 rather than a
        // non-positive value; swapping these two lines would lose that.
        if (e.cpi <= 0) e.cpi = 1.0;
        if (e.cpiYearStart <= 0) e.cpiYearStart = e.cpi;
        return e;
    }

    /** Per-good values keyed by the good's key. */
    private static CompoundTag doubles(double[] values) {
        CompoundTag t = new CompoundTag();
        // One double per good under the good's key, which read uses to find the value again.
        for (Good g : Good.ALL) t.putDouble(g.key(), values[g.ordinal()]);
        return t;
    }

    private static void read(CompoundTag t, double[] values) {
        // Only keys that are present overwrite the array, so missing goods keep whatever value the
        // array already held.
        for (Good g : Good.ALL) if (t.contains(g.key())) values[g.ordinal()] = t.getDouble(g.key());
    }

    /** A float series keyed by its index. */
    private static CompoundTag floats(float[] values) {
        CompoundTag t = new CompoundTag();
        // Keys are the decimal indices "0", "1", and so on up to length-1.
        for (int i = 0; i < values.length; i++) t.putFloat(Integer.toString(i), values[i]);
        return t;
    }

    private static void readFloats(CompoundTag t, float[] values) {
        // Unlike read, this writes every index, so a missing key sets that entry to 0 instead of
        // leaving its earlier value.
        for (int i = 0; i < values.length; i++) values[i] = t.getFloat(Integer.toString(i));
    }
}
