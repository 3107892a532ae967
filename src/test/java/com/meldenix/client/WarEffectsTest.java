package com.meldenix.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldenix.TestGame;
import com.meldenix.network.WarPayload;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the client stages for a war the server sends it: a sea battle off a city, and a land front. */
class WarEffectsTest {
    /**
     * Set by each test's call to war, so that leave can disconnect it.
     */
    private TestGame game;

    @AfterEach
    void leave() {
        game.mc.disconnect(null); // leaving drops the client's war state for the tests after
    }

    /** A new world whose client is told of one war on the target city, with a sea cell when {@code sea != 0}. */
    private void war(Path dir, BlockPos target, BlockPos staging, int eraA, int eraD, long sea) {
        game = TestGame.create(dir);
        game.tick(1); // the login's war state arrives first
        // Clears whatever the login's state staged, so only the battle sent below is shown.
        WarRenderer.clear();
        game.frame();
        ClientWar.update(new WarPayload(List.of(new WarPayload.Battle(target.asLong(), staging.asLong(),
                0xC03030, 0x3050C0, eraA, eraD, 1f, 0.5f, sea != 0, 4, false, (target.getX() + staging.getX()) / 2f,
                target.getY(), (target.getZ() + staging.getZ()) / 2f, 40, -1, -1, sea)),
                List.of(), List.of(), List.of(), 0, 0, 0, 0));
    }

    @Test
    void defenderShipsWithTheAttackerFleetSunkNeverShellTheirOwnCity(@TempDir Path dir) {
        // The coast lies some 100-160 blocks east of the origin; the land front, halfway to
        // the attacker's city across the sea, is too far off to be staged.
        BlockPos city = new BlockPos(60, 66, 0);
        war(dir, city, new BlockPos(900, 66, 0), 0, 0, new BlockPos(200, 62, 0).asLong());
        game.tick(5);
        long now = game.mc.level.getGameTime();
        // Loops over a copy, so any change damage makes to the ship list cannot disturb the loop.
        for (WarFx.Ship ship : List.copyOf(WarFx.ships)) {
            // Deals 99 damage to every side-0 ship; the fixed seed makes the result repeatable.
            if (ship.side == 0) NavalDirector.damage(game.mc.level, ship, 99, now, RandomSource.create(1));
        }
        assertTrue(WarFx.ships.stream().anyMatch(s -> s.side == 0 && s.sinking())
                && WarFx.ships.stream().anyMatch(s -> s.side == 1 && s.alive()));
        // Defender guns come off their first cooldown once the hulls settle, 200 ticks in.
        for (int t = 0; t < 400; t++) {
            game.tick(1);
            for (WarFx.Shell s : WarFx.shells) {
                // Measures distance on x and z to the city block's centre, hence the 0.5 offsets.
                double d = Math.hypot(s.to.x - city.getX() - 0.5, s.to.z - city.getZ() - 0.5);
                // Shells flagged as city shots are the ones aimed at it; every other shell must
                // land more than 8 blocks away.
                assertTrue(s.city || d > 8, "a defender round lands " + d + " from its own city at tick " + t);
            }
        }
    }

    @Test
    void aFrontsSamsLetItsOwnRocketsPass(@TempDir Path dir) {
        // Only the attacker (era 2 against 1) fires rockets and SAMs, so any rocket its SAMs engage is its own.
        war(dir, new BlockPos(-180, 70, 40), new BlockPos(-180, 70, -40), 2, 1, 0L);
        boolean launched = false;
        for (int t = 0; t < 400; t++) {
            game.tick(1);
            // Records whether any rocket ever flew; with no missiles at all the check below would
            // pass trivially.
            launched |= !WarFx.missiles.isEmpty();
            assertTrue(WarFx.missiles.stream().allMatch(m -> m.engaged == 0), "own rocket engaged at tick " + t);
        }
        assertTrue(launched);
    }
}
