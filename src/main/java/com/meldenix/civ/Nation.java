/*
 * Holds one nation's state: identity, leadership, goals, weapons and economic figures. It converts
 * that state to and from an NBT CompoundTag. The constructor rolls the starting character,
 * government, leader, traits, succession year and flag from random sources seeded by the id. load
 * builds a nation through that constructor and then overwrites whatever the tag holds, so keys
 * missing from older tags keep the seeded or default values. power scores the nation from the
 * population of its settlements plus treasury, and spend deducts all or nothing.
 */
package com.meldenix.civ;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

public class Nation {
    public final int id;
    public final String name;
    public final int color;
    public int capitalId;

    /**
     * Steps since founding; years() divides it by Diplomacy.YEAR, and Infrastructure uses it as
     * the clock for retry windows and its every-tenth-step facility pass.
     */
    public long ageSteps;

    // Character/personality (the character drifts at each succession)
    public Personality personality;       // leader-influenced effective values (derived)
    public Personality character;         // innate national character
    public int[] traits = new int[0];     // Leadership.Trait ordinals of the current leader
    public Leadership.Government government;
    public String leader;
    public int leaderSince;
    /**
     * The default 4 survives loading unless the tag holds both "leader" and "mandate".
     */
    public double mandate = 4;         // leader popularity
    public int nextSuccession;         // year the current leader exits office
    public double reputation = 50;
    public int goal = -1;              // current ambition (-1 = none)
    public int goalUntil;              // year the current goal lapses
    public int goalTarget;             // target nation id for directed goals
    public int overlord;               // nation id of the overlord
    public int peakPopulation;         // historical max population
    public int lastLossBy;             // nation that last conquered one of our cities
    public Flag flag;

    // Weapons and defence
    public int warheads;               // stockpile
    /**
     * load restores -1 when the key is absent, not 0.
     */
    public double nukeProgress = -1;   // <0 = not started
    public int satellites;
    /**
     * Older tags with only the "laserShield" flag load as level 1 or 0.
     */
    public int shieldLevel;
    public int missileDefense;
    public boolean mirv;
    public boolean laserCannon;
    public int cannonReadyYear;
    /**
     * Like famineYear, foodAvg, inWar, warWeariness, researchRate and the last* figures, save does
     * not write this field, so load leaves it at its default.
     */
    public int armsRaceYear = -100;

    // Economy, food and progress
    public boolean famineReported;
    public int famineYear = -100;   // year famine was last flagged
    public double foodAvg = 1.0;
    public double treasury = 100;
    public Era era = Era.FOUNDING;
    public double research;            // accumulated knowledge points
    public int eraSince;               // year the current era began
    public boolean eraSet;
    public int lowStabilityYears;
    public boolean inWar;
    public double warWeariness;

    public double researchRate;
    /**
     * Its stock array is indexed by Good ordinal, as load's older-save branch shows.
     */
    public NationEconomy eco = new NationEconomy();  // per-nation economy
    /**
     * load reads it with getDouble whenever "treasury" is present, so a missing key gives 0 there,
     * while farmShare keeps 0.10 when its key is absent.
     */
    public double industryShare = 0.08;
    public double farmShare = 0.10;
    public double lastFoodImported;
    public double foodRatio = 1.0;
    public double goodsRatio = 1.0;
    public double lastIncome;
    public double lastUpkeep;
    public double lastFoodProduced;
    public double lastFoodNeeded;

    public Nation(int id, String name, int color) {
        this.id = id;
        this.name = name;
        this.color = color;
        // All seeded rolls share one source in a fixed order, so reordering these calls changes
        // every later value for a given id; the flag uses its own seed and is unaffected.
        RandomSource seeded = RandomSource.create(id * 7919L);
        character = Personality.random(seeded);
        government = Leadership.randomGovernment(seeded);
        leader = Leadership.leaderName(seeded);
        traits = Leadership.rollTraits(seeded);
        // Derived here, but load replaces it when the tag stores a personality.
        personality = Leadership.combine(character, traits);
        nextSuccession = Leadership.nextTerm(government, 0, seeded);
        this.flag = Flag.random(RandomSource.create(id * 31L + 7), color);
    }

    /**
     * Population counts per thousand and treasury per five thousand: 5000 people and 10000 money
     * give 5 + 2 = 7.
     */
    public double power(CivSavedData data) {
        double pop = 0;
        for (Settlement s : data.settlementsOf(id)) pop += s.population;
        return pop / 1000.0 + treasury / 5000.0;
    }

    public int years() {
        // Integer division truncates, so a partial year counts as none.
        return (int) (ageSteps / Diplomacy.YEAR);
    }

    /**
     * An amount equal to treasury succeeds and leaves 0; a shortfall changes nothing and returns
     * false.
     */
    public boolean spend(double amount) {
        if (treasury < amount) return false;
        treasury -= amount;
        return true;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("id", id);
        tag.putString("name", name);
        tag.putInt("color", color);
        tag.putInt("capital", capitalId);
        tag.putLong("age", ageSteps);
        tag.putDouble("treasury", treasury);
        tag.put("economy", eco.save());
        tag.putInt("era", era.ordinal());
        tag.putDouble("research", research);
        tag.putInt("eraSince", eraSince);
        tag.putBoolean("eraSet", eraSet);
        tag.putInt("lowStability", lowStabilityYears);
        tag.putDouble("industryShare", industryShare);
        tag.putDouble("farmShare", farmShare);
        tag.putDouble("foodRatio", foodRatio);
        tag.putDouble("goodsRatio", goodsRatio);
        tag.put("personality", personality.save());
        tag.put("character", character.save());
        tag.putIntArray("traits", traits);
        tag.putInt("government", government.ordinal());
        tag.putString("leader", leader);
        tag.putInt("leaderSince", leaderSince);
        tag.putDouble("mandate", mandate);
        tag.putDouble("reputation", reputation);
        tag.putInt("goal", goal);
        tag.putInt("goalUntil", goalUntil);
        tag.putInt("goalTarget", goalTarget);
        tag.putInt("overlord", overlord);
        tag.putInt("peakPopulation", peakPopulation);
        tag.putInt("nextSuccession", nextSuccession);
        tag.putIntArray("flag", flag.save());
        tag.putInt("warheads", warheads);
        tag.putDouble("nukeProgress", nukeProgress);
        tag.putInt("satellites", satellites);
        tag.putInt("shieldLevel", shieldLevel);
        tag.putInt("missileDefense", missileDefense);
        tag.putBoolean("mirv", mirv);
        tag.putBoolean("laserCannon", laserCannon);
        tag.putInt("cannonReadyYear", cannonReadyYear);
        return tag;
    }

    public static Nation load(CompoundTag tag) {
        // Building through the constructor rerolls the seeded fields from the id before the saved
        // ones overwrite them.
        Nation n = new Nation(tag.getInt("id"), tag.getString("name"), tag.getInt("color"));
        n.capitalId = tag.getInt("capital");
        n.era = Era.byId(tag.getInt("era"));
        n.research = tag.getDouble("research");
        n.eraSince = tag.getInt("eraSince");
        n.eraSet = tag.getBoolean("eraSet");
        n.lowStabilityYears = tag.getInt("lowStability");
        Flag loaded = Flag.load(tag.getIntArray("flag"));
        // A null from Flag.load keeps the flag the constructor rolled.
        if (loaded != null) n.flag = loaded;
        n.ageSteps = tag.getLong("age");
        n.warheads = tag.getInt("warheads");
        n.nukeProgress = tag.contains("nukeProgress") ? tag.getDouble("nukeProgress") : -1;
        n.satellites = tag.getInt("satellites");
        n.shieldLevel = tag.contains("shieldLevel") ? tag.getInt("shieldLevel")
                : tag.getBoolean("laserShield") ? 1 : 0;
        n.missileDefense = tag.getInt("missileDefense");
        n.mirv = tag.getBoolean("mirv");
        n.laserCannon = tag.getBoolean("laserCannon");
        n.cannonReadyYear = tag.getInt("cannonReadyYear");
        if (tag.contains("personality")) {
            n.personality = Personality.load(tag.getCompound("personality"));
        }
        // Traits are read only together with character.
        if (tag.contains("character")) {
            n.character = Personality.load(tag.getCompound("character"));
            n.traits = tag.getIntArray("traits");
        } else {
            n.character = n.personality;   // old saves: effective becomes innate
            n.traits = new int[0];
        }
        if (tag.contains("leader")) {
            // floorMod maps any saved int into 0 to 2, so -1 becomes index 2.
            n.government = Leadership.Government.values()[Math.floorMod(tag.getInt("government"), 3)];
            n.leader = tag.getString("leader");
            n.leaderSince = tag.getInt("leaderSince");
            if (tag.contains("mandate")) n.mandate = tag.getDouble("mandate");
            if (tag.contains("reputation")) n.reputation = tag.getDouble("reputation");
            // An absent goal means none, matching the default -1.
            n.goal = tag.contains("goal") ? tag.getInt("goal") : -1;
            n.goalUntil = tag.getInt("goalUntil");
            n.goalTarget = tag.getInt("goalTarget");
            n.overlord = tag.getInt("overlord");
            n.peakPopulation = tag.getInt("peakPopulation");
            n.nextSuccession = tag.getInt("nextSuccession");
        }
        // Without "treasury", the treasury stays 100 and the economy and share fields keep their
        // defaults.
        if (tag.contains("treasury")) {
            n.treasury = tag.getDouble("treasury");
            if (tag.contains("economy")) {
                n.eco = NationEconomy.load(tag.getCompound("economy"));
            } else { // older save: seed the economy from the old food/goods/materials pools
                n.eco.stock[Good.FOOD.ordinal()] = tag.getDouble("food");
                n.eco.stock[Good.WARES.ordinal()] = tag.getDouble("goods");
                // Older saves split "materials" evenly, so 40 becomes 20 wood and 20 stone.
                n.eco.stock[Good.WOOD.ordinal()] = tag.getDouble("materials") * 0.5;
                n.eco.stock[Good.STONE.ordinal()] = tag.getDouble("materials") * 0.5;
            }
            n.industryShare = tag.getDouble("industryShare");
            if (tag.contains("farmShare")) n.farmShare = tag.getDouble("farmShare");
            n.foodRatio = tag.getDouble("foodRatio");
            n.goodsRatio = tag.getDouble("goodsRatio");
        }
        return n;
    }
}
