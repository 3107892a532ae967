/*
 * Checks two command paths through TestGame: the bounds on the speed argument and whether the
 * speed is saved, and what the strike and demo commands answer when no nations exist.
 */
package com.meldenix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldenix.TestGame;
import com.meldenix.civ.CivSavedData;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MeldeNixCommandTest {
    @Test
    void speedOutOfRangeIsRejectedAndAValidSpeedIsSaved(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        game.command("/meldenix speed 60");
        // 60 breaks the float argument's upper bound of 50 before the command runs, so the speed
        // stays at its default of 1.0.
        assertEquals(List.of("Float must not be more than 50.0, found 60.0", "...nix speed 60<--[HERE]"), game.shown());
        assertEquals(1.0f, CivSavedData.get(game.level()).speed());

        game.command("/meldenix speed 2");
        // shown() still holds the two error lines, so the reply to this command is the third
        // entry.
        assertEquals("Simulation speed set to 2.0.", game.shown().get(2));
        // Reopening the world checks that the speed of 2.0 was written to the saved data, not only
        // held in memory.
        assertEquals(2.0f, CivSavedData.get(game.reopen().level()).speed());
    }

    @Test
    void withNoNationsTheStrikesFailAndTheDemoFindsNoRoomOverTheSea(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        for (String strike : List.of("nuke", "nuke intercept", "nuke mirv", "laser", "orbital", "orbitalsalvo",
                "nuketest", "nuclearwar")) {
            assertEquals("[chat] No target or no attacker for that strike.", game.input("/meldenix " + strike).strip(), strike);
        }
        game.input("tp 300 64 0");
        assertEquals("[chat] No room for demo nations here.", game.input("/meldenix demo").strip());
        assertTrue(game.data().nations().isEmpty());
    }
}
