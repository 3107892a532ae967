/*
 * Stages civil wars in the demo world: a non-capital town of a nation is moved into a newly
 * created rebel nation, and a CIVIL war is declared between them. The first test repeats this for
 * forty trials and runs the yearly war step, which must never add a peace deal. The second ends a
 * civil war with false passed to endCivilWar and checks where the rebel town ends up.
 */
package com.meldenix.civ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldenix.TestGame;

import java.nio.file.Path;
import java.util.Comparator;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarfareTest {
    @Test
    void aCivilWarEndsWithOneSideWinningAndNeverAtThePeaceTable(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        game.input("/meldenix demo");
        ServerLevel level = game.level();
        CivSavedData data = game.data();
        for (int trial = 0; trial < 40; trial++) {
            // a town of the largest nation breaks away and rises against it
            Nation gov = data.nations().stream().max(Comparator.comparingInt(n -> data.settlementsOf(n.id).size())).orElseThrow();
            Nation rebels = data.createNation(level.random, gov);
            data.transferSettlement(level, data.settlementsOf(gov.id).stream().filter(s -> !s.capital).findFirst().orElseThrow(), rebels);
            // Earlier wars and deals are cleared, so only this trial's war and its yearly outcome
            // are seen.
            data.wars().clear();
            War war = Warfare.declare(level, data, rebels, gov, War.Kind.CIVIL, level.random);
            // a year on, weary enough that each yearly roll to end the war is even
            data.worldSteps += 12;
            war.wearinessA = war.wearinessB = 1.19;
            data.deals().clear();
            Warfare.yearly(level, data);
            // The trial index is given as the message, so a failure names the trial that produced
            // peace.
            assertTrue(data.deals().stream().noneMatch(d -> d.kind().equals("peace")), "trial " + trial);
        }
    }

    @Test
    void aCrushedRebellionsTownsReturnHomeShaken(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        game.input("/meldenix demo");
        ServerLevel level = game.level();
        CivSavedData data = game.data();
        Nation gov = data.nations().iterator().next();
        Nation rebels = data.createNation(level.random, gov);
        Settlement town = data.settlementsOf(gov.id).stream().filter(s -> !s.capital).findFirst().orElseThrow();
        data.transferSettlement(level, town, rebels);
        War war = Warfare.declare(level, data, rebels, gov, War.Kind.CIVIL, level.random);
        // With false passed, the town must be back with the government and its separatism set to
        // 0.2.
        Warfare.endCivilWar(level, data, war, false);
        assertEquals(gov.id, town.nationId);
        assertEquals(0.2, town.separatism);
    }
}
