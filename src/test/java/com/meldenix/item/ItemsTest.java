/*
 * Uses the three items the way a player would, through TestGame's text input. The village seed
 * founds a nation where it is used. The nation seed opens NationDesignScreen, whose Found button
 * sends a founding request. The settler flag founds a colony for the nearest nation. Each test
 * starts from a fresh world and reads the results back through game.data(). click presses a widget
 * two pixels inside its top-left corner; useFlag calls useOn directly and removes the player's
 * newest message to check its colour.
 */
package com.meldenix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldenix.TestGame;
import com.meldenix.civ.Flag;
import com.meldenix.civ.Good;
import com.meldenix.civ.Nation;
import com.meldenix.civ.Settlement;
import com.meldenix.client.FlagTextures;
import com.meldenix.client.NationDesignScreen;
import com.meldenix.network.FoundNationPayload;

import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The seeds and the settler flag, used as a player uses them. */
class ItemsTest {
    @Test
    void theVillageSeedFoundsANationOnGrassButNotOnWater(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        game.input("give meldenix:village_seed");
        // A use at (200, 63, 0) is refused with an action-bar line, and the list that follows
        // shows that no nation was founded.
        assertEquals("[action bar] A nation cannot be founded here.", game.input("use 200 63 0").strip());
        assertEquals("[chat] No nations yet.", game.input("/meldenix list").strip());

        String founded = game.input("use 0 66 0");
        Nation nation = game.data().nations().iterator().next();
        Settlement capital = game.data().byId(nation.capitalId);
        assertEquals("[chat] The nation of " + nation.name + " is founded, with " + capital.name + " as its capital.", founded.strip());
        // The capital is centred one block above the block that was used: y 67 for a use at y 66.
        assertEquals(new BlockPos(0, 67, 0), capital.centerPos());
        // Once one nation exists the list prints two lines, against the single no-nations line
        // before.
        assertEquals(2, game.input("/meldenix list").lines().count());
    }

    @Test
    void theNationSeedOpensTheDesignerAndFoundingGivesTheNationItsNameAndFlag(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        game.input("tp 0 64 -150");
        game.input("give meldenix:nation_seed");
        game.input("use 0 63 -150");
        NationDesignScreen screen = assertInstanceOf(NationDesignScreen.class, game.mc.screen);
        // Keeps the flag texture the designer previews, the first blitted texture under flag/, to
        // compare with the founded nation's flag at the end.
        ResourceLocation preview = game.frame().gui().stream().filter(op -> op instanceof GuiGraphics.Blit)
                .map(op -> ((GuiGraphics.Blit) op).texture()).filter(t -> t.getPath().startsWith("flag/")).findFirst().orElseThrow();

        // A name is needed: the server answers a nameless request, and with the name cleared Found does nothing.
        PacketDistributor.sendToServer(new FoundNationPayload(new BlockPos(0, 64, -150), "", Flag.random(game.level().random, 0)));
        assertTrue(game.input("tick").contains("[action bar] Give the nation a name first."));
        // Focusing the name box, then pressing ctrl+a and backspace, clears any name already in
        // it.
        click(game, screen.children().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow());
        game.input("key ctrl+a");
        game.input("key backspace");
        AbstractWidget found = screen.children().stream().filter(w -> w.getMessage().getString().equals("Found")).findFirst().orElseThrow();
        click(game, found);
        // Found with an empty name leaves the designer open and founds nothing.
        assertSame(screen, game.mc.screen);
        assertTrue(game.data().nations().isEmpty());

        click(game, screen.children().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow());
        game.input("type Freeland");
        assertTrue(click(game, found).startsWith("[chat] The nation of Freeland is founded"));
        // The stored flag must map to the very texture that was previewed, so what the player
        // designed is what the nation gets.
        assertEquals(preview, FlagTextures.get(game.data().nations().iterator().next().flag));
    }

    private static String click(TestGame game, AbstractWidget widget) {
        // Two pixels in from the widget's top-left corner, so the click lands inside the widget.
        return game.input("click " + (widget.getX() + 2) + " " + (widget.getY() + 2));
    }

    @Test
    void theSettlerFlagAsksTheNearestNationForAColonyAndSaysWhyNotInRed(@TempDir Path dir) {
        TestGame game = TestGame.create(dir);
        game.input("give meldenix:settler_flag");
        // With no nations at all, the flag used at (30, 64, 0) answers in red.
        assertEquals("No nation within 96 blocks.", useFlag(game, 30, 64, 0, ChatFormatting.RED));

        game.input("give meldenix:village_seed");
        game.input("use 0 66 0");
        game.input("give meldenix:settler_flag");
        Nation nation = game.data().nations().iterator().next();
        // With a nation 30 blocks away, the refusal names it and says that no grown settlement can
        // send settlers.
        assertEquals(nation.name + ": No grown settlement within 96 blocks can send settlers.", useFlag(game, 30, 64, 0, ChatFormatting.RED));

        Settlement capital = game.data().byId(nation.capitalId);
        // Stage 1, 100 people and 10 each of wood and stone are set directly and are enough here
        // for the capital to send settlers.
        capital.stage = 1;
        capital.population = 100;
        nation.eco.stock[Good.WOOD.ordinal()] = 10;
        nation.eco.stock[Good.STONE.ordinal()] = 10;
        String ok = useFlag(game, 30, 64, 0, ChatFormatting.GOLD);
        // The colony is looked up one block above the block the flag was used on, at y 65.
        Settlement colony = game.data().settlementAt(new BlockPos(30, 65, 0));
        assertEquals(nation.name + " founds the colony of " + colony.name + ", settled from " + capital.name + ".", ok);
        assertEquals(2, game.data().settlementsOf(nation.id).size());
    }

    /** Uses the held flag on the block's top; returns the message it answered, checking its colour. */
    private static String useFlag(TestGame game, int x, int y, int z, ChatFormatting colour) {
        ServerPlayer player = game.player;
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(x + 0.5, y + 1, z + 0.5), Direction.UP, new BlockPos(x, y, z), false)));
        // Removes the newest message so that later calls see only their own answer; the cast
        // requires that message to be a MutableComponent.
        MutableComponent message = (MutableComponent) player.messages().remove(player.messages().size() - 1).text();
        assertEquals(colour.getColor(), message.getStyle().getColor());
        return message.getString();
    }
}
