/*
 * Runs the strike commands in a headless game on a demo world, then draws a frame after 400 ticks
 * of nuclear war and checks what it holds. Each strike must be announced in chat. The frame must
 * carry debug-quad and lightning vertices, particles and sounds, fog pulled in closer than the
 * render distance, and status lines for winter, fallout and debris. The last steps check that
 * ClientWar is refilled by a respawn and emptied by a disconnect.
 */
package com.meldenix.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldenix.TestGame;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The strike commands on a demo world, and how the client shows the war they start. */
class NuclearWarTest {
    @Test
    void theStrikesLaunchAndTheNuclearWarDrawsItsUnitsStrikesFalloutAndWinterFog(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        game.input("/meldenix demo");
        // The demo must come first: with no nations, each of these strikes only answers that it
        // has no target or attacker, as MeldeNixCommandTest checks.
        for (String strike : List.of("nuke", "nuke intercept", "nuke mirv", "laser", "orbital", "orbitalsalvo")) {
            String said = game.input("/meldenix " + strike);
            assertTrue(said.contains("[chat] Nuclear strike on ") || said.contains("[chat] Orbital strike on "), strike + ": " + said);
        }
        assertTrue(game.input("/meldenix nuketest").endsWith(" runs a nuclear test.\n"));
        assertTrue(game.input("/meldenix kessler").endsWith("[chat] Orbital debris released.\n"));
        assertTrue(game.input("/meldenix nuclearwar").contains("[chat] Nuclear war between "));
        game.tick(400);

        GameRenderer.Frame frame = game.frame();
        String shown = frame.summary();
        assertTrue(frame.vertices().getOrDefault(RenderType.debugQuads(), 0) > 0
                && frame.vertices().getOrDefault(RenderType.lightning(), 0) > 0, shown);
        assertTrue(frame.particles() > 0 && frame.sounds() > 0, shown);
        assertTrue(frame.fogFar() < GameRenderer.RENDER_DISTANCE, shown);
        assertTrue(shown.contains("Nuclear winter: ") && shown.contains("Fallout zone: ") && shown.contains("Orbital debris: "), shown);

        // A respawn sends the war's state again; leaving the world forgets it.
        ClientWar.clear();
        game.input("respawn");
        assertTrue(ClientWar.winter() > 0 && !ClientWar.zones().isEmpty());
        game.mc.disconnect(null);
        assertTrue(ClientWar.winter() == 0 && ClientWar.zones().isEmpty());
    }
}
