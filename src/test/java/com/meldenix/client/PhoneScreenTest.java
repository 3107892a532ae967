/*
 * Drives the phone screen in a started client on a single-player world. demo seeds the demo
 * nations and gives the first player a phone. usePhone uses the phone on the server and runs one
 * client tick so the reply opens PhoneScreen. shown renders a frame and joins the text drawn in
 * it. The first test checks the map, nations and market tabs and how the economy list scrolls; the
 * second checks that a nation founded later reaches the open phone, and that closing the phone
 * keeps a late reply from reopening it.
 */
package com.meldenix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldenix.Names;
import com.meldenix.civ.CivSavedData;
import com.meldenix.civ.Good;
import com.meldenix.registry.ModRegistries;

import java.nio.file.Path;
import java.util.stream.Collectors;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhoneScreenTest {

    /** A client joined to a fresh world with the demo nations, holding a phone. */
    private static Minecraft demo(Path dir) {
        Minecraft mc = Main.start(dir.toFile());
        ServerPlayer player = player(mc);
        mc.getSingleplayerServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/meldenix demo");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModRegistries.PHONE.get()));
        return mc;
    }

    private static ServerPlayer player(Minecraft mc) {
        // The first player on the server's list, the same one demo gives the phone to.
        return mc.getSingleplayerServer().getPlayerList().getPlayers().get(0);
    }

    /** Uses the held phone on the server and lets the client take the reply. */
    private static void usePhone(Minecraft mc) {
        ServerPlayer player = player(mc);
        player.getItemInHand(InteractionHand.MAIN_HAND).use(player.serverLevel(), player, InteractionHand.MAIN_HAND);
        // One client tick lets the client take the server's reply, so the next line finds the
        // phone as the open screen.
        mc.runTick(false);
    }

    /** Every string the open screen drew in a fresh frame. */
    private static String shown(Minecraft mc) {
        return mc.gameRenderer.render(DeltaTracker.ZERO).gui().stream()
                .filter(op -> op instanceof GuiGraphics.Text).map(op -> ((GuiGraphics.Text) op).text())
                .collect(Collectors.joining("\n"));
    }

    private static int listScroll(PhoneScreen screen) throws ReflectiveOperationException {
        // listScroll is private to PhoneScreen, so it is read by reflection; renaming that field
        // breaks these tests.
        var field = PhoneScreen.class.getDeclaredField("listScroll");
        field.setAccessible(true);
        return field.getInt(screen);
    }

    @Test
    void usingThePhoneOpensItAndEachTabShowsItsPartOfTheWorld(@TempDir Path dir) throws Exception {
        Minecraft mc = demo(dir);
        usePhone(mc);
        PhoneScreen phone = (PhoneScreen) mc.screen;
        // The first saved nation's name, passed through Names.local to give the form the tabs are
        // searched for.
        String nation = Names.local(CivSavedData.get(player(mc).serverLevel()).nations().iterator().next().name);

        phone.withTab(PhoneScreen.Tab.MAP);
        assertTrue(shown(mc).contains(nation));
        phone.withTab(PhoneScreen.Tab.NATIONS);
        assertTrue(shown(mc).contains(nation));
        phone.withTab(PhoneScreen.Tab.MARKET);
        assertTrue(shown(mc).contains(I18n.get("meldenix.good." + Good.ORE.key())));

        // A long list scrolls whatever the pointer's position, and stops at its end.
        phone.withTab(PhoneScreen.Tab.ECONOMY).withAllExpanded();
        // A frame is drawn before scrolling so the scroll acts on the list with every entry
        // expanded.
        shown(mc);
        // A scroll of -3 with the pointer at (0, 0), outside the list, moves it down by 30, so
        // each step is worth 10 here.
        phone.mouseScrolled(0, 0, 0, -3);
        assertEquals(30, listScroll(phone));
        // A huge scroll must stop at the list's end, and one more step must then leave the offset
        // unchanged.
        phone.mouseScrolled(0, 0, 0, -10_000);
        int bottom = listScroll(phone);
        phone.mouseScrolled(0, 0, 0, -1);
        assertEquals(bottom, listScroll(phone));
    }

    @Test
    void aRefreshUpdatesTheOpenPhoneAndAReplyAfterClosingIsDropped(@TempDir Path dir) {
        Minecraft mc = demo(dir);
        usePhone(mc);
        PhoneScreen phone = (PhoneScreen) mc.screen;
        ServerPlayer player = player(mc);
        CivSavedData data = CivSavedData.get(player.serverLevel());
        // Founds a nation 120 blocks off on both axes directly in the server's saved data, without
        // going through the phone, so the frame that follows must not yet show it.
        int id = data.foundNation(player.serverLevel(), player.blockPosition().offset(-120, 0, -120),
                player.serverLevel().random).nationId;
        String name = Names.local(data.nation(id).name);
        assertFalse(shown(mc).contains(name));

        // Up to 110 ticks for the name to appear. assertSame then shows the open phone was updated
        // in place, not replaced by a new screen.
        for (int i = 0; i < 110 && !shown(mc).contains(name); i++) mc.runTick(false);
        assertSame(phone, mc.screen);
        assertTrue(shown(mc).contains(name));

        // Closed while a refresh is on its way: the late reply must not open the phone again.
        for (int i = 0; i < 100; i++) mc.tick();
        mc.setScreen(null);
        // Three client ticks give any late reply time to arrive; the screen must stay closed.
        for (int i = 0; i < 3; i++) mc.runTick(false);
        assertNull(mc.screen);
    }
}
