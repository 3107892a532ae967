/*
 * Tests drive one shared game through text commands, then check its saved data, block states,
 * rendered frames and the client road cache. The PER_CLASS lifecycle lets the @BeforeAll method be
 * non-static and fill instance fields, so the demo runs once and every test reads and changes the
 * same world. Test order is not fixed, so checks on steps, cells and settlements compare against
 * values read at the start of the test rather than fixed totals.
 */
package com.meldenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldenix.block.RouteBlock;
import com.meldenix.civ.Nation;
import com.meldenix.civ.Route;
import com.meldenix.civ.Settlement;
import com.meldenix.client.ClientInfra;
import com.meldenix.registry.ModRegistries;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** The jobs seen in a world where {@code /meldenix demo} has grown two nations around the player. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DemoWorldTest {
    /**
     * Maps each horizontal direction to the RouteBlock property that holds the road's link on that
     * side, so the break test can walk each neighbour of a road block.
     */
    private static final Map<Direction, EnumProperty<RouteBlock.Link>> LINKS = Map.of(Direction.NORTH, RouteBlock.NORTH,
            Direction.EAST, RouteBlock.EAST, Direction.SOUTH, RouteBlock.SOUTH, Direction.WEST, RouteBlock.WEST);

    /**
     * Shared by all tests; each test sees what earlier ones did to the world.
     */
    TestGame game;
    String demo;

    @BeforeAll
    void demo(@TempDir Path dir) {
        game = TestGame.create(dir);
        demo = game.input("/meldenix demo");
    }

    /**
     * Total cells over all settlements; taken with the settlement count, growth is seen whether
     * towns spread or new ones appear.
     */
    private int cells() {
        return game.data().settlements().stream().mapToInt(s -> s.cells.size()).sum();
    }

    @Test
    void theDemoFoundsTwoNationsTheListShowsAndStepRunsTheWorldOn() {
        assertTrue(demo.endsWith("[chat] Founded 2 demo nations.\n"), demo);
        String list = game.input("/meldenix list");
        for (Nation n : game.data().nations()) {
            assertTrue(list.contains("[chat] #" + n.id + " " + n.name + ": capital "), list);
        }
        // The list must have exactly two more lines than there are settlements.
        assertEquals(2 + game.data().settlements().size(), list.lines().count(), list);

        long steps = game.data().worldSteps();
        assertTrue(game.input("/meldenix step 12").endsWith("[chat] Ran 12 simulation steps.\n"));
        assertEquals(steps + 12, game.data().worldSteps());
    }

    @Test
    void tickingGrowsTheNationsBuildsTheirCitiesAndRoadsAndSendsTheNewsToChat() {
        long steps = game.data().worldSteps();
        int settlements = game.data().settlements().size(), cells = cells();
        // Per the check below, 2400 ticks must add 24 world steps, one step per 100 ticks.
        String news = game.input("tick 2400");

        assertEquals(steps + 24, game.data().worldSteps());
        // Compares the sum, so a new settlement or a new cell in an old one both count as growth.
        assertTrue(game.data().settlements().size() + cells() > settlements + cells);
        assertTrue(news.contains("[chat] "), news);
        for (Settlement s : game.data().settlements()) {
            for (long cell : s.cells) assertTrue(game.level().getBlockState(BlockPos.of(cell)).is(ModRegistries.CITY_BLOCK.get()));
        }
        // Only the middle position of each path is checked, and one route with a road block there
        // is enough.
        assertTrue(game.data().routes().stream().anyMatch(r -> game.level().getBlockState(BlockPos.of(r.path[r.path.length / 2]))
                .is(ModRegistries.ROUTE.get())));
    }

    @Test
    void aFrameNearTheCitiesDrawsTheirModelsFlagsAndTraffic() {
        game.tick(40);
        GameRenderer.Frame frame = game.frame();
        // Both a block count and a quad count must be passed, and the summary is printed on
        // failure.
        assertTrue(frame.modelBlocks() > 50 && frame.tintedQuads() > 1000, frame.summary());
        String drawn = frame.vertices().keySet().toString();
        assertTrue(drawn.contains("entity_cutout_no_cull[meldenix:flag/"), drawn);
        assertTrue(drawn.contains("entity_solid[meldenix:textures/block/city_base.png]"), drawn);
    }

    @Test
    void aPhoneInHandBringsTheTerritoryHudEachSecond() {
        game.input("give meldenix:phone");
        for (Nation n : game.data().nations()) {
            BlockPos capital = game.data().byId(n.capitalId).centerPos();
            game.input("tp " + capital.getX() + " " + (capital.getY() + 1) + " " + capital.getZ());
            // Twenty ticks is one second, long enough for the HUD to refresh at the new spot.
            game.tick(20);
            String hud = game.frame().summary();
            assertTrue(hud.contains(": " + Names.local(n.name) + "\n") && hud.contains("Territory of"), hud);
        }
        // With the hand emptied, the next frame must drop the territory text.
        game.input("give empty");
        assertFalse(game.frame().summary().contains("Territory of"));
    }

    @Test
    void breakingACityCellShrinksItsSettlementAndARoadLosesItsLinkToABrokenNeighbour() {
        Settlement city = game.data().settlements().stream().filter(s -> s.cells.size() > 3).findFirst().orElseThrow();
        // Skips the centre cell, so the break only removes an outer cell.
        BlockPos cell = city.cells.longStream().mapToObj(BlockPos::of).filter(p -> !p.equals(city.centerPos())).findFirst().orElseThrow();
        int before = city.cells.size();
        game.input("break " + cell.getX() + " " + cell.getY() + " " + cell.getZ());
        // Reads the same Settlement object as before, so the break must shrink its cell set in
        // place.
        assertEquals(before - 1, city.cells.size());
        assertTrue(game.level().getBlockState(cell).isAir());

        for (Route r : game.data().routes()) {
            for (long at : r.path) {
                BlockPos pos = BlockPos.of(at);
                BlockState road = game.level().getBlockState(pos);
                if (!road.is(ModRegistries.ROUTE.get())) continue;
                for (Map.Entry<Direction, EnumProperty<RouteBlock.Link>> link : LINKS.entrySet()) {
                    BlockPos next = pos.relative(link.getKey());
                    // Only a flat link into a neighbouring road block counts; breaking that
                    // neighbour must turn this side's link to NONE. The first match ends the test,
                    // and the error below fires only if no road has such a link.
                    if (road.getValue(link.getValue()) != RouteBlock.Link.FLAT || !game.level().getBlockState(next).is(ModRegistries.ROUTE.get())) continue;
                    game.input("break " + next.getX() + " " + next.getY() + " " + next.getZ());
                    assertEquals(RouteBlock.Link.NONE, game.level().getBlockState(pos).getValue(link.getValue()));
                    return;
                }
            }
        }
        throw new AssertionError("no road runs flat into another");
    }

    @Test
    void respawningAndChangingDimensionSendTheLevelsRoadsToTheClient() {
        // Emptying the client cache first means only the respawn can fill it again.
        ClientInfra.clear();
        game.input("respawn");
        assertFalse(ClientInfra.routes().isEmpty() || ClientInfra.flags().isEmpty());
        game.input("tp 0 80 0 minecraft:the_nether");
        // In the nether both roads and flags must be gone, since the overworld's aren't sent
        // there.
        assertTrue(ClientInfra.routes().isEmpty() && ClientInfra.flags().isEmpty());
        game.input("tp 0 80 0 minecraft:overworld");
        assertFalse(ClientInfra.routes().isEmpty());
    }
}
