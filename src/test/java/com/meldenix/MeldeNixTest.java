/*
 * Starts a real single-player game through TestGame and checks the mod from the outside, one fresh
 * world per temporary directory. The first test checks the blocks, items, block entity, creative
 * tab, HUD layers, block tints and city model. The other two fill the world with the demo command,
 * then leave it and open the same world folder again. Leaving must wipe the client's route, flag
 * and texture state, while the nations, settlements and economy fields written to the world must
 * come back unchanged after reopening.
 */
package com.meldenix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldenix.civ.Era;
import com.meldenix.civ.Nation;
import com.meldenix.civ.Settlement;
import com.meldenix.client.ClientInfra;
import com.meldenix.client.FlagTextures;
import com.meldenix.client.model.CityBakedModel;
import com.meldenix.registry.ModRegistries;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod as the game starts it, and a world left and opened again. */
class MeldeNixTest {
    @Test
    void theGameLoadsTheModsContentAndItsClientHooks(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        // Each id is built with MeldeNix.id. A missing registration fails the loop at that id.
        for (String id : List.of("city_block", "route", "border_gate")) assertTrue(BuiltInRegistries.BLOCK.containsKey(MeldeNix.id(id)));
        for (String id : List.of("village_seed", "nation_seed", "settler_flag", "phone")) assertTrue(BuiltInRegistries.ITEM.containsKey(MeldeNix.id(id)));
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(MeldeNix.id("city_block")));
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(MeldeNix.id("main")));

        // Only the layer ids are kept. The list doubles as the failure message, so a missing HUD
        // layer shows which layers were registered.
        List<ResourceLocation> layers = game.mc.getGuiLayers().stream().map(Map.Entry::getKey).toList();
        assertTrue(layers.containsAll(List.of(MeldeNix.id("territory_hud"), MeldeNix.id("strategic_hud"))), layers.toString());
        for (Block block : List.of(ModRegistries.CITY_BLOCK.get(), ModRegistries.ROUTE.get(), ModRegistries.BORDER_GATE.get())) {
            // BlockColors gives -1 for a block with no colour handler, so any other value shows a
            // tint is attached. Passing a null level and position checks that the handler still
            // answers without a world.
            assertNotEquals(-1, game.mc.getBlockColors().getColor(block.defaultBlockState(), null, null, 0));
        }
        // The city block's default state must resolve to CityBakedModel rather than an ordinary
        // baked model.
        assertInstanceOf(CityBakedModel.class, game.mc.getBlockModelShaper().getBlockModel(ModRegistries.CITY_BLOCK.get().defaultBlockState()));
    }

    @Test
    void leavingClearsTheClientStateAndTheReopenedWorldKeepsItsNationsAndSendsThemOnLogin(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        game.input("/meldenix demo");
        game.input("give meldenix:phone");
        // Twenty ticks run both the integrated server and the client before the frame is rendered
        // and its summary read.
        game.tick(20);
        assertTrue(game.frame().summary().contains("Territory of"));
        // Registers the first nation's flag texture now, so that after leaving, the test can check
        // that this exact id was released.
        ResourceLocation flag = FlagTextures.get(game.data().nations().iterator().next().flag);
        assertFalse(ClientInfra.routes().isEmpty() || ClientInfra.flags().isEmpty());
        // The names are kept in iteration order, so the reopened world must list the same nations
        // in the same order.
        List<String> nations = game.data().nations().stream().map(n -> n.name).toList();
        int settlements = game.data().settlements().size();

        game.mc.disconnect(null);
        assertTrue(ClientInfra.routes().isEmpty() && ClientInfra.flags().isEmpty());
        assertNull(game.mc.getTextureManager().getTexture(flag));

        // The world was already left by the disconnect above, so open() is used rather than
        // reopen().
        TestGame reopened = game.open();
        assertEquals(nations, reopened.data().nations().stream().map(n -> n.name).toList());
        assertEquals(settlements, reopened.data().settlements().size());
        // The login sends the world's roads and flags; the phone's last HUD is not shown again.
        reopened.input("give meldenix:phone");
        assertFalse(ClientInfra.routes().isEmpty() || ClientInfra.flags().isEmpty());
        assertFalse(reopened.frame().summary().contains("Territory of"));
    }

    @Test
    void theReopenedWorldKeepsItsEventTalliesNationalSavingsArmsAndTheTownsEras(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        game.input("/meldenix demo");
        // A snapshot of the tallies, so the expected value cannot change along with the live map.
        Map<String, Integer> counts = Map.copyOf(game.data().eventCounts);
        Nation nation = game.data().nations().iterator().next();
        // Distinctive non-default values are set by hand. No simulation runs before the reopen, so
        // any difference can only come from saving and loading.
        nation.eco.saving = 0.3;
        nation.eco.savingYears = 3;
        nation.eco.savingCooldown = 2;
        nation.eco.militaryEquip = 1.7;
        nation.eco.hoard[0] = 2.5;
        nation.eco.lastYearProduced[0] = 40.0;
        nation.eco.yearConsumed[0] = 12.0;
        game.data().brokenPairs.add(102L);
        game.data().ladders.put(3L, new int[]{2, 7});
        Settlement town = game.data().settlementsOf(nation.id).get(0);
        // A founding-era town could match a default era after loading, so the era check means
        // something only for a later era.
        assertNotEquals(Era.FOUNDING, town.era);

        TestGame reopened = game.reopen();
        // An empty tally would make the equality below pass without checking anything.
        assertFalse(counts.isEmpty());
        assertEquals(counts, reopened.data().eventCounts);
        Nation again = reopened.data().nation(nation.id);
        // The literals box as Double and Integer, so the list matches only if savingYears and
        // savingCooldown load back as int values.
        assertEquals(List.of(0.3, 3, 2, 1.7, 2.5), List.of(again.eco.saving, again.eco.savingYears,
                again.eco.savingCooldown, again.eco.militaryEquip, again.eco.hoard[0]));
        assertEquals(town.era, reopened.data().byId(town.id).era);
        assertEquals(List.of(40.0, 12.0), List.of(again.eco.lastYearProduced[0], again.eco.yearConsumed[0]));
        // Set equality ignores the set's class, so the loaded set must hold exactly the one pair
        // 102.
        assertEquals(Set.of(102L), reopened.data().brokenPairs);
        assertArrayEquals(new int[]{2, 7}, reopened.data().ladders.get(3L));
    }
}
