/*
 * Tests the national economy in two settings. Some tests start a world, found a nation on ground
 * found near the origin, and drive CivSimulation.step or Economy.step and Economy.yearly by hand.
 * Others build bare CivSavedData, Nation and Settlement objects to check building payments and
 * where industries are placed. Twelve steps make a year, so a loop of 12 * 5 steps closes five
 * years of books. The world tests cover taxes and history, the reserve of building goods, famine
 * and stock loss, and the path of a deficit from borrowing to printing money to default.
 */
package com.meldenix.civ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldenix.TestGame;

import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EconomyTest {
    /**
     * Good ordinals, used as indices into the per-good arrays of NationEconomy such as stock,
     * lastYearProduced and construction.
     */
    private static final int FOOD = Good.FOOD.ordinal(), WOOD = Good.WOOD.ordinal(),
            STONE = Good.STONE.ordinal(), METAL = Good.METAL.ordinal(), WARES = Good.WARES.ordinal();

    @Test
    void aFoundedNationProducesTaxesAndKeepsItsBooksYearAfterYear(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        ServerLevel level = game.level();
        CivSavedData data = CivSavedData.get(level);
        Settlement capital = data.foundNation(level, Colonization.findGround(level, 0, 0), level.random);
        Nation n = data.nation(capital.nationId);
        // Sixty steps at twelve a year close five years, which gives the history counts of five
        // checked below.
        for (int i = 0; i < 12 * 5; i++) CivSimulation.step(level, data);

        NationEconomy e = n.eco;
        assertTrue(n.treasury > 0 && n.lastIncome > 0);
        assertTrue(e.lastYearProduced[FOOD] > 0 && e.lastYearProduced[WOOD] > 0 && e.lastYearProduced[STONE] > 0);
        assertTrue(capital.surveyed);
        assertEquals(n.era, capital.era);
        assertEquals(5, e.historyCount);
        assertEquals(5, data.market().historyCount);
        int last = NationEconomy.HISTORY_YEARS - 1;
        // The last two history slots must hold different GDP values, so the record changes from
        // year to year instead of repeating.
        assertNotEquals(e.historyGdp[last - 1], e.historyGdp[last]);
        assertTrue(e.historyCpi[last] > 0 && e.gdpYear > 0 && e.gdpRealYear > 0);
    }

    @Test
    void aGrowingNationKeepsWoodAndStoneToBuildWithWhileItsFactoriesRun(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        ServerLevel level = game.level();
        CivSavedData data = CivSavedData.get(level);
        Nation n = data.nation(data.foundNation(level, Colonization.findGround(level, 0, 0), level.random).nationId);
        for (int i = 0; i < 12 * 12; i++) CivSimulation.step(level, data);

        // the factories turn wood into wares, but leave the reserve: a settler flag can be paid
        assertTrue(n.eco.lastYearProduced[WARES] > 0);
        // Pays 40 from the treasury plus 6 wood and 4 stone. A true result means all of it was
        // paid, which needs the material the factories left unused.
        assertTrue(Economy.build(data, n, 40, Good.WOOD, 6, Good.STONE, 4));
    }

    @Test
    void buildingIsPaidInFullOrNotAtAll() {
        CivSavedData data = new CivSavedData();
        Nation n = new Nation(1, "A", 0);
        n.treasury = 50;
        n.eco.stock[STONE] = 5;
        n.eco.stock[WOOD] = 1;
        // Only 1 wood is held against the 2 asked, so nothing at all is taken, neither the 10 from
        // the treasury nor the stone.
        assertFalse(Economy.build(data, n, 10, Good.STONE, 4, Good.WOOD, 2));
        // The treasury of 50 is short of the 60 asked, so this build fails as well.
        assertFalse(Economy.build(data, n, 60, Good.STONE, 1));
        assertEquals(50, n.treasury);
        assertEquals(5, n.eco.stock[STONE]);
        // Stocks now cover the cost exactly: 50 - 10 leaves 40 in the treasury, stone goes 5 - 4 =
        // 1, and wood goes 1 - 1 = 0.
        assertTrue(Economy.build(data, n, 10, Good.STONE, 4, Good.WOOD, 1));
        assertEquals(40, n.treasury);
        assertEquals(1, n.eco.stock[STONE], 1e-9);
        assertEquals(0, n.eco.stock[WOOD], 1e-9);

        // what is short may be owed, if the treasury could pay for it ...
        n.eco.stock[METAL] = 1;
        // Only 1 of the 3 metal is held. That unit is used, the other 2 are recorded in
        // construction as owed, the last stone is taken, and 40 - 20 leaves 20 in the treasury.
        assertTrue(Economy.buildDeferrable(data, n, 20, Good.METAL, 3, Good.STONE, 1));
        assertEquals(20, n.treasury);
        assertEquals(0, n.eco.stock[METAL], 1e-9);
        assertEquals(2, n.eco.construction[METAL], 1e-9);
        // Asking for 100 metal is refused outright: the treasury stays at 20 and the 2 metal
        // already owed are unchanged.
        assertFalse(Economy.buildDeferrable(data, n, 5, Good.METAL, 100));
        assertEquals(20, n.treasury);
        assertEquals(2, n.eco.construction[METAL], 1e-9);

        // ... and a major facility buys it in at a premium
        n.treasury = 100;
        // The premium price is 1.5 times the nation's current machinery price, and both units are
        // paid at it. For example, a price of 4 gives a premium of 6 and a treasury of 100 - 10 -
        // 12 = 78.
        double premium = 1.5 * n.eco.price[Good.MACHINERY.ordinal()];
        assertTrue(Economy.buildMajor(data, n, 10, Good.MACHINERY, 2, Good.METAL, 0, Good.STONE, 0));
        assertEquals(100 - 10 - 2 * premium, n.treasury, 1e-9);
    }

    @Test
    void hungerBringsFamineAndSlowsGrowthAndLostPeopleTakeTheirStocks(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        ServerLevel level = game.level();
        CivSavedData data = CivSavedData.get(level);
        Settlement capital = data.foundNation(level, Colonization.findGround(level, 0, 0), level.random);
        Nation n = data.nation(capital.nationId);
        Economy.step(level, data, n);
        // The growth multiplier while the nation is fed, used as the baseline for the famine
        // check.
        double fed = Economy.growthMultiplier(n, capital);
        assertFalse(Economy.famine(n));

        n.eco.stock[FOOD] = 0;
        // With no food and 3000 people to feed, the next step must bring famine, and growth must
        // fall below half of the fed value.
        capital.population = 3000;
        Economy.step(level, data, n);
        assertTrue(Economy.famine(n));
        assertTrue(Economy.growthMultiplier(n, capital) < fed / 2);

        // The snapshot records the capital at 3000. Cutting it to 750 keeps a quarter of the
        // people, and the nation's wood falls by the same share, from 100 to 25.
        Int2DoubleOpenHashMap before = Economy.populations(data);
        n.eco.stock[WOOD] = 100;
        capital.population = 750;
        Economy.loseStocks(data, before);
        assertEquals(25, n.eco.stock[WOOD], 1e-9);
    }

    @Test
    void deficitsAreBorrowedThenPrintedAndHeavyDebtEndsInDefault(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        ServerLevel level = game.level();
        CivSavedData data = CivSavedData.get(level);
        Nation n = data.nation(data.foundNation(level, Colonization.findGround(level, 0, 0), level.random).nationId);
        NationEconomy e = n.eco;
        n.treasury = 0;
        e.militaryShare = 1.0;   // upkeep above any tax
        Economy.step(level, data, n);
        // The first deficit is borrowed: debt rises while the money factor stays at 1.0.
        assertTrue(e.debt > 0);
        assertEquals(1.0, e.money);

        e.debtCrisis = true;     // no lender left: the press covers it, announced once
        Economy.step(level, data, n);
        Economy.step(level, data, n);
        assertTrue(e.money > 1.0 && e.printing);
        // Two printing steps record the money_printing event only once.
        assertEquals(1, data.eventCounts.get("money_printing"));

        e.debtCrisis = false;
        e.gdpYearAcc = 1000;
        e.debt = 1500;
        // A debt of 1500 against a yearly GDP of 1000 sets debtCrisis.
        Economy.yearly(level, data);
        assertTrue(e.debtCrisis);
        e.gdpYearAcc = 1000;
        e.debt = 2500;
        // A debt of 2500 against the same GDP instead ends in default. The crisis is cleared, the
        // debt is left at 1000, one default is counted and credit is cut beyond the current year.
        Economy.yearly(level, data);
        assertFalse(e.debtCrisis);
        assertEquals(1000, e.debt, 1e-9);
        assertEquals(1, e.defaults);
        assertTrue(e.creditCutUntil > data.year());
        assertEquals(1, data.eventCounts.get("default"));
    }

    @Test
    void industryWorksStayPutUntilTheSharesMovePastThem() {
        Settlement s = new Settlement(1, 1, "S", 0, 0L);
        Economy.Industry[] before = new Economy.Industry[400];
        // 400 positions on a 20 by 20 grid at height 64. A second call at the same position must
        // give the same industry.
        for (int i = 0; i < before.length; i++) {
            before[i] = Economy.industryType(s, new BlockPos(i % 20, 64, i / 20));
            assertEquals(before[i], Economy.industryType(s, new BlockPos(i % 20, 64, i / 20)));
            assertNotEquals(Economy.Industry.ELECTRONICS, before[i]);   // no share for it yet
        }
        // Raising the shares must move some positions, and each one that moves must go from
        // smelter to factory.
        s.smelterShare = 0.25;   // factories take ground from smelters only
        s.factoryShare = 0.60;
        int moved = 0;
        for (int i = 0; i < before.length; i++) {
            Economy.Industry now = Economy.industryType(s, new BlockPos(i % 20, 64, i / 20));
            if (now == before[i]) continue;
            assertEquals(Economy.Industry.SMELTER, before[i]);
            assertEquals(Economy.Industry.FACTORY, now);
            moved++;
        }
        assertTrue(moved > 0);
    }
}
