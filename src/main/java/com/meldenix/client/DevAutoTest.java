/*
 * Runs a scripted client-side test session. It creates a creative world from the title screen,
 * counts client ticks, and at fixed tick values queues scene builders on the server thread, moves
 * the camera, opens the phone screen on chosen tabs and saves screenshots, logging measurements as
 * it goes. All state lives in static fields shared between the client tick handler and tasks
 * queued with server.execute, so scene builders and the later timeline steps that read their ids
 * or War object must run in tick order. An optional autotest_from.txt file read at tick 140 can
 * move the tick counter into one of several standalone modes: territory map, naval coast, air
 * siege or a long simulation run. Each such mode is handled by a branch at the top of onClientTick
 * and ends the run with mc.stop().
 */
package com.meldenix.client;

import com.meldenix.block.BorderGateBlock;
import com.meldenix.block.CityBlockEntity;
import com.meldenix.block.RouteBlock;
import com.meldenix.city.CityKind;
import com.meldenix.city.CityLook;
import com.meldenix.civ.CivSavedData;
import com.meldenix.civ.CivSimulation;
import com.meldenix.civ.Colonization;
import com.meldenix.civ.Era;
import com.meldenix.civ.Finance;
import com.meldenix.civ.Flag;
import com.meldenix.civ.Good;
import com.meldenix.civ.Nation;
import com.meldenix.civ.NationEconomy;
import com.meldenix.civ.Relation;
import com.meldenix.civ.Route;
import com.meldenix.civ.RouteBuilder;
import com.meldenix.civ.RouteNetwork;
import com.meldenix.civ.Ruin;
import com.meldenix.civ.Settlement;
import com.meldenix.civ.Strategic;
import com.meldenix.civ.Tactic;
import com.meldenix.civ.Technology;
import com.meldenix.civ.Territory;
import com.meldenix.civ.Trade;
import com.meldenix.civ.War;
import com.meldenix.civ.Warfare;
import com.meldenix.civ.WorldMarket;
import com.meldenix.civ.WorldUnion;
import com.meldenix.command.MeldeNixCommand;
import com.meldenix.network.PhoneDataPayload;
import com.meldenix.network.WarPayload;
import com.meldenix.registry.ModRegistries;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.IntList;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.slf4j.Logger;

/**
 * Dev-only automation. Enabled only when the JVM property
 * {@code meldenix.autotest} is set, so production runs are untouched.
 *
 * Steps: create a creative world directly from the title screen, then once
 * it's loaded, found demo nations, move the camera between day/night and
 * near/far, build road/bridge segments, open the phone on each page, and
 * take screenshots.
 */
@EventBusSubscriber(modid = "meldenix", value = Dist.CLIENT)
public final class DevAutoTest {
    /**
     * Holds only static members and handlers, so no instance is ever made.
     */
    private DevAutoTest() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the property's value is
     * "true", ignoring case. Both event handlers return at once otherwise, so nothing below runs
     * in a normal session.
     */
    private static final boolean ENABLED = Boolean.getBoolean("meldenix.autotest");

    /**
     * Latch so the title screen showing again cannot create a second world. The reload path is
     * checked before this latch, so a reopen still works.
     */
    private static boolean worldRequested;
    /**
     * Set inside the queued creation task and read later by the reload branch, which reopens this
     * same save by name.
     */
    private static String worldName;
    /**
     * Set just before the scripted disconnect at tick 3301 and cleared by the next title-screen
     * opening, which then reopens the world instead of making a new one.
     */
    private static boolean reloading;
    /**
     * Starts at -1 so the first counted client tick is 0. Mode selection at tick 140 overwrites it
     * with large values (50000, 60000, 70000, 99000) to reach branches that the scripted switch
     * never reaches.
     */
    private static int ticks = -1;
    /**
     * Player block position captured at tick 100. Most scenes place their builds and cameras at
     * fixed offsets from it, so those scenes need tick 100 to have run first.
     */
    private static BlockPos origin;

    /**
     * Reacts only when a title screen is about to open. Either it reopens the saved world after
     * the scripted disconnect, or, the first time only, it queues creation of a fresh world.
     */
    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!ENABLED) return;
        // The bound title screen is passed to createFreshLevel further down as the screen to go
        // back to.
        if (!(event.getNewScreen() instanceof TitleScreen title)) return;
        Minecraft mc = Minecraft.getInstance();
        if (reloading) {
            reloading = false;
            LOGGER.info("[meldenix autotest] reopening {}", worldName);
            // Queued with mc.tell so the world opens after the screen event finishes, not from
            // inside the event handler; the empty runnable is the callback for a cancelled open.
            mc.tell(() -> mc.createWorldOpenFlows().openWorld(worldName, () -> {}));
            return;
        }
        // Any later title-screen opening that is not a reload is ignored, so one run makes exactly
        // one world.
        if (worldRequested) return;
        worldRequested = true;
        // Create a fresh normal world in creative.
        mc.tell(() -> {
            // The millisecond timestamp gives each run its own save folder, so old test worlds are
            // never reused.
            String name = "meldenix_autotest_" + System.currentTimeMillis();
            worldName = name;
            // Arguments in order: level name, creative mode, hardcore off, peaceful difficulty,
            // commands allowed, default game rules and the default data configuration.
            LevelSettings settings = new LevelSettings(
                    name,
                    GameType.CREATIVE,
                    false,
                    Difficulty.PEACEFUL,
                    true,
                    new GameRules(),
                    WorldDataConfiguration.DEFAULT);
            // A fixed seed with structures and bonus chest turned off keeps the generated terrain
            // the same from run to run, so screenshots stay comparable.
            mc.createWorldOpenFlows().createFreshLevel(name, settings,
                    new WorldOptions(20261016L, false, false),
                    WorldPresets::createNormalWorldDimensions,
                    title);
        });
    }

    /**
     * Advances the script by one client tick. Standalone modes are checked first and return early;
     * then the measurement windows run, and finally the switch fires the one-shot step for the
     * current tick value.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!ENABLED) return;
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        // Nothing counts until a player and the integrated server exist. During the scripted
        // reload both are null for a while, so the counter pauses instead of skipping steps.
        if (mc.player == null || server == null) return;
        // Before tick 1525 any open screen, such as a loading or pause screen, freezes the
        // counter. From 1525 on, the script opens phone screens itself and needs the counter to
        // keep running while they are shown.
        if (mc.screen != null && ticks < 1525) return;
        ticks++;
        // Standalone territory-map timeline.
        if (terrMap > 0 && ticks > 60000) {
            int t = ticks - 60000;
            if (t == 300) {
                openPhone(mc, server, PhoneScreen.Tab.MAP);
            }
            if (t == 360) {
                shot(mc, "meldenix_terr_map.png");
            }
            if (t >= 370) {
                LOGGER.info("[meldenix autotest] done (terrmap)");
                // Clearing the mode before stopping makes sure this branch cannot run again on a
                // tick that arrives while the client shuts down.
                terrMap = 0;
                mc.stop();
            }
            return;
        }
        // Naval-coast mode after its jump to 70000. Every fifth tick once t passes 200, each live
        // ship's position is checked against the surface block under it.
        if (navalCoast && ticks > 70000) {
            int t = ticks - 70000;
            if (t > 200 && t % 5 == 0 && mc.level != null) {
                for (WarFx.Ship ship : WarFx.ships) {
                    if (!ship.alive()) continue;
                    Vec3 at = ship.pos(mc.level.getGameTime());
                    shipSamples++;
                    // A sample counts as on land when the block from WarDirector.surface at the
                    // ship's x and z has an empty fluid state. The totals are logged at t 900.
                    if (mc.level.getFluidState(WarDirector.surface(mc.level, at.x, at.z)).isEmpty()) {
                        shipsOnLand++;
                    }
                }
            }
            if (t == 450) shot(mc, "meldenix_navalcoast.png");
            if (t >= 900) {
                LOGGER.info("[meldenix autotest] navalcoast: ships {}, samples {}, on land {}",
                        WarFx.ships.size(), shipSamples, shipsOnLand);
                LOGGER.info("[meldenix autotest] done (navalcoast)");
                navalCoast = false;
                mc.stop();
            }
            return;
        }
        // Air-siege mode after its jump to 50000. All of its work, including the stop, is in
        // airSiegeTick.
        if (airSiegeTicks > 0 && ticks > 50000) {
            airSiegeTick(mc);
            return;
        }
        // Set by longRunTick once the long run ends with the phone probe requested. It is checked
        // before the long-run branch, so the probe takes over from then on.
        if (phonePerfStart > 0) {
            phonePerfTick(mc, server);
            return;
        }
        // Long autonomous runs don't use scripted screenshots.
        if (longRunYears > 0 && ticks > 99005) {
            longRunTick(mc, server);
            return;
        }
        // Optional stop tick from the skip form of autotest_from.txt. It logs the aircraft motion
        // extremes gathered by pursuitCheck before asking the client to stop.
        if (stopAt > 0 && ticks == stopAt) {
            // Aircraft smoothness summary before stopping.
            LOGGER.info("[meldenix autotest] pursuit: {} fighter-ticks, max step {} ({}), max turn {} deg ({})",
                    pursuitSamples, String.format("%.2f", pursuitMaxStep), pursuitStepWhy,
                    String.format("%.1f", pursuitMaxTurn), pursuitTurnWhy);
            LOGGER.info("[meldenix autotest] bomber max turn {} deg ({})",
                    String.format("%.1f", bomberMaxTurn), bomberWhy);
            LOGGER.info("[meldenix autotest] done (stopAt)");
            mc.stop();
        }
        // Track how smoothly aircraft move during the war scenes.
        if (ticks > 2720 && ticks < 4700 && mc.level != null) {
            pursuitCheck(mc);
        }
        // Logged twice, before and after the war scenes. For each flight, it measures the straight
        // x/z distance between the pose at time 0 and the pose at the path's end.
        if (ticks == 2600 || ticks == 6400) {
            double shortest = Double.MAX_VALUE;
            for (ClientInfra.Flight f : ClientInfra.flights()) {
                SmoothPath.Pose a0 = f.path().at(0);
                SmoothPath.Pose a1 = f.path().at(f.path().duration());
                shortest = Math.min(shortest, Math.hypot(a1.x() - a0.x(), a1.z() - a0.z()));
            }
            // When there are no flights, shortest keeps its starting value Double.MAX_VALUE, so a
            // dash is printed in its place.
            LOGGER.info("[meldenix autotest] flights: airports {}, flights {}, shortest route {}",
                    ClientInfra.airports().size(), ClientInfra.flights().size(),
                    ClientInfra.flights().isEmpty() ? "-" : String.format("%.0f", shortest));
        }
        if (ticks == 4700) {
            LOGGER.info("[meldenix autotest] pursuit: {} fighter-ticks, max step {}, max turn {} deg, ever orbit-jitter {}",
                    pursuitSamples, String.format("%.2f", pursuitMaxStep), String.format("%.1f", pursuitMaxTurn),
                    pursuitJitter);
        }
        // Nuke and intercept screenshot timeline.
        if (ticks > 5150 && ticks < 6330 && mc.level != null) {
            nukeTimeline(mc, server);
        }
        // Count sampled ship positions that are not on water.
        if (ticks > 4300 && ticks < 4745 && mc.level != null && ticks % 5 == 0) {
            for (WarFx.Ship ship : WarFx.ships) {
                if (!ship.alive()) continue;
                Vec3 at = ship.pos(mc.level.getGameTime());
                shipSamples++;
                if (mc.level.getFluidState(WarDirector.surface(mc.level, at.x, at.z)).isEmpty()) {
                    shipsOnLand++;
                }
            }
        }
        if (ticks == 4745) {
            LOGGER.info("[meldenix autotest] naval: ship samples {}, on land {}", shipSamples, shipsOnLand);
        }
        // Poll after the strategic strike starts; take screenshots as the effects play.
        if (ticks > 6480 && mc.level != null && futureFrom < 0) {
            warTimeline(mc, server);
        }
        // Orbital-era weapons in turn: salvo, laser, MIRV.
        if (futureFrom > 0 && mc.level != null) {
            futureTimeline(mc, server);
        }
        // One-shot steps keyed on the exact tick value. World changes are wrapped in
        // server.execute because they must run on the server thread, so their effects appear on a
        // later client tick.
        switch (ticks) {
            case 1 -> {
                // Don't pause when the window loses focus.
                mc.options.pauseOnLostFocus = false;
            }
            // Only the first player is ever used; the test world is single-player, so get(0) is
            // the local player.
            case 100 -> server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayers().get(0);
                ServerLevel level = player.serverLevel();
                // Freeze the day cycle at noon.
                level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
                // With the day cycle frozen, a later setDayTime(18000) holds the scene at night
                // and setDayTime(6000) brings back noon, until the next explicit change.
                level.setDayTime(6000L);
                origin = player.blockPosition();
                // runDemo returns how many nations it founded, and that number is logged. The demo
                // builds around the captured origin, and the first view is taken from it.
                int nations = MeldeNixCommand.runDemo(level, origin);
                LOGGER.info("[meldenix autotest] demo founded {} nations at {}", nations, origin);
                view(player, 22, 18, 50f);
            });
            case 140 -> {
                // The HUD is hidden for most shots. Steps that need the HUD, like the territory
                // HUD or the launch shots, turn it back on for a moment.
                mc.options.hideGui = true;
                // Optional scenario selection from autotest_from.txt.
                try {
                    // A relative path, so it resolves against the game's working directory.
                    Path from = Path.of("autotest_from.txt");
                    // break leaves the switch, so with no file the default scripted timeline
                    // simply continues.
                    if (!Files.exists(from)) break;
                    // The mode is picked from the first whitespace-separated word. An empty file
                    // still gives one empty word, which fails Integer.parseInt below and falls
                    // through to the catch.
                    String[] parts = Files.readString(from).trim().split("\\s+");
                    // Mode jumps set ticks far past the last switch case (9800), so only that
                    // mode's branch at the top of onClientTick ever runs. The return skips the
                    // rest of this tick.
                    if (parts[0].equals("terrmap")) {
                        terrMap = 1;
                        ticks = 60000;
                        server.execute(() -> terrMapScene(server.getPlayerList().getPlayers().get(0)));
                        return;
                    }
                    if (parts[0].equals("navalcoast")) {
                        navalCoast = true;
                        ticks = 70000;
                        server.execute(() -> navalCoastScene(server.getPlayerList().getPlayers().get(0)));
                        return;
                    }
                    if (parts[0].equals("airsiege")) {
                        // A missing tick count throws before anything is assigned, so the catch
                        // leaves the default timeline in place.
                        airSiegeTicks = Integer.parseInt(parts[1]);
                        ticks = 50000;
                        server.execute(() -> airSiegeScene(server.getPlayerList().getPlayers().get(0)));
                        return;
                    }
                    if (!parts[0].equals("longrun")) {
                        // "<skip> [stopAt] [longname]": jump ahead in the scripted timeline.
                        int skip = Integer.parseInt(parts[0]);
                        // Example: "2700 3400 longname" gives ticks 2699, so the next increment
                        // lands exactly on 2700; the run stops at 3400, and the long-named nation
                        // is founded at tick 1522 if the run still reaches it.
                        if (parts.length > 1) stopAt = Integer.parseInt(parts[1]);
                        longName = parts.length > 2 && parts[2].equals("longname");
                        // Only forward jumps apply; a skip at or below the current tick 140 is
                        // ignored and the timeline starts normally.
                        if (skip > ticks) {
                            LOGGER.info("[meldenix autotest] skipping to {}", skip);
                            ticks = skip - 1;
                        }
                        break;
                    }
                    // Form "longrun <years> [phone | war <year> | nukewar <year>]". Example:
                    // "longrun 40 nukewar 7" runs forty years and forces a nuclear world war when
                    // the count reaches 8.
                    longRunYears = Integer.parseInt(parts[1]);
                    phonePerf = parts.length > 2 && parts[2].equals("phone");
                    // A forced scenario needs all four words; "longrun 40 war" without a year
                    // leaves forcedScenario null and forcedYear -1.
                    forcedScenario = parts.length > 3 && (parts[2].equals("war") || parts[2].equals("nukewar"))
                            ? parts[2] : null;
                    forcedYear = forcedScenario == null ? -1 : Integer.parseInt(parts[3]);
                    // Jumps ticks past every scripted case. The long-run branch waits until ticks
                    // exceeds 99005.
                    ticks = 99000;
                    server.execute(() -> longRunSetup(server.getPlayerList().getPlayers().get(0)));
                    return;
                } catch (Exception e) {
                    // Unreadable or malformed file: run the default timeline.
                }
            }
            // Each camera or world change is queued on the server, so every shot is scheduled some
            // ticks after the change that frames it.
            case 400 -> shot(mc, "meldenix_1_day_far.png");
            // Closer camera at the origin: 6 blocks up and 5 blocks south, looking north.
            case 420 -> server.execute(() ->
                    view(server.getPlayerList().getPlayers().get(0), 6, 5, 50f));
            case 560 -> shot(mc, "meldenix_2_day_near.png");
            case 580 -> server.execute(() ->
                    server.getPlayerList().getPlayers().get(0).serverLevel().setDayTime(18000L));
            case 760 -> shot(mc, "meldenix_3_night_near.png");
            case 780 -> server.execute(() ->
                    view(server.getPlayerList().getPlayers().get(0), 22, 18, 50f));
            case 900 -> shot(mc, "meldenix_4_night_far.png");
            case 920 -> server.execute(() ->
                    view(server.getPlayerList().getPlayers().get(0), 40, 30, 35f));
            case 1300 -> shot(mc, "meldenix_5_night_wide.png");
            // From here on, origin must be set: rampTrack builds at a fixed offset from it.
            case 1320 -> server.execute(() -> rampTrack(server.getPlayerList().getPlayers().get(0)));
            case 1460 -> shot(mc, "meldenix_6_ramps.png");
            case 1465 -> server.execute(() -> {
                // Night view of the ramps from above.
                ServerPlayer player = server.getPlayerList().getPlayers().get(0);
                player.serverLevel().setDayTime(18000L);
                // The same base offset as rampTrack uses, so the camera looks down on the ramps it
                // built.
                BlockPos base = origin.offset(0, 60, 40);
                player.teleportTo(player.serverLevel(), base.getX() + 10.5, base.getY() + 3.2,
                        base.getZ() + 2.2, 180f, 55f);
            });
            case 1478 -> shot(mc, "meldenix_6b_ramps_night_top.png");
            case 1479 -> server.execute(() ->
                    server.getPlayerList().getPlayers().get(0).serverLevel().setDayTime(6000L));
            case 1495 -> shot(mc, "meldenix_6c_ramps_day_top.png");
            case 1497 -> server.execute(() -> {
                // Stand at the first border gate found on a route.
                ServerPlayer player = server.getPlayerList().getPlayers().get(0);
                // Routes store their gate as a packed block position; 0 means the route has none.
                // Only the first route with a gate is used, and its surroundings are cleared of
                // trees first.
                for (Route route : CivSavedData.get(player.serverLevel()).routes()) {
                    if (route.gate == 0) continue;
                    BlockPos gate = BlockPos.of(route.gate);
                    clearCanopy(player.serverLevel(), gate, 4);
                    player.teleportTo(player.serverLevel(), gate.getX() + 0.5,
                            gate.getY() + 1.6, gate.getZ() + 2.2, 180f, 45f);
                    LOGGER.info("[meldenix autotest] border gate at {}", gate);
                    break;
                }
            });
            case 1510 -> shot(mc, "meldenix_6d_border_gate.png");
            case 1512 -> server.execute(() -> climbAndTurn(server.getPlayerList().getPlayers().get(0)));
            case 1518 -> shot(mc, "meldenix_6e_climb_turn.png");
            case 1522 -> {
                // Optionally found a nation with a long name.
                if (longName) server.execute(() -> {
                    ServerLevel level = server.getPlayerList().getPlayers().get(0).serverLevel();
                    CivSavedData.get(level).foundNation(level,
                            origin.offset(-200, 0, -200), level.random,
                            "Hatsune Miku Grand Republic", null);
                });
            }
            // From tick 1525 the counter keeps running while screens are open (see the check at
            // the top), so these phone steps advance normally.
            case 1525 -> openPhone(mc, server, PhoneScreen.Tab.MAP);
            case 1530 -> shot(mc, "meldenix_7_phone_map.png");
            case 1540 -> openPhone(mc, server, PhoneScreen.Tab.NATIONS);
            case 1590 -> shot(mc, "meldenix_8_phone_nations.png");
            case 1595 -> {
                // A negative vertical scroll delta scrolls the list down; the large value is meant
                // to reach the end of the list.
                if (mc.screen != null) mc.screen.mouseScrolled(0, 0, 0, -100);
            }
            case 1610 -> shot(mc, "meldenix_8b_phone_nations_scrolled.png");
            case 1620 -> openPhone(mc, server, PhoneScreen.Tab.ECONOMY);
            case 1670 -> shot(mc, "meldenix_9_phone_economy.png");
            case 1671 -> {
                if (mc.screen != null) mc.screen.mouseScrolled(0, 0, 0, -100);
            }
            case 1673 -> shot(mc, "meldenix_9c_phone_economy_bottom.png");
            case 1674 -> {
                // Economy tab with every section expanded.
                server.execute(() -> {
                    PhoneDataPayload payload =
                            PhoneDataPayload.snapshot(server.getPlayerList().getPlayers().get(0).serverLevel());
                    mc.execute(() -> mc.setScreen(new PhoneScreen(payload)
                            .withTab(PhoneScreen.Tab.ECONOMY).withAllExpanded()));
                });
            }
            case 1676 -> {
                // A small downward scroll, so the expanded sections are framed partway down rather
                // than at the end.
                if (mc.screen != null) mc.screen.mouseScrolled(0, 0, 0, -12);
            }
            case 1678 -> shot(mc, "meldenix_9b_phone_economy_details.png");
            case 1680 -> openPhone(mc, server, PhoneScreen.Tab.DIPLOMACY);
            case 1730 -> shot(mc, "meldenix_10_phone_diplomacy.png");
            case 1732 -> {
                if (mc.screen != null) mc.screen.mouseScrolled(0, 0, 0, -14);
            }
            case 1736 -> shot(mc, "meldenix_10b_phone_diplomacy_treaties.png");
            case 1740 -> {
                // Closes the phone before the server moves the camera over the largest city.
                mc.setScreen(null);
                server.execute(() -> cityTop(server.getPlayerList().getPlayers().get(0)));
            }
            case 1860 -> shot(mc, "meldenix_11_city_top.png");
            case 1880 -> openPhone(mc, server, PhoneScreen.Tab.NEWS);
            case 1930 -> shot(mc, "meldenix_12_phone_news_world.png");
            // Opens the news tab on outlet 1, and later outlet 2, for the per-nation news shots.
            case 1940 -> openNews(mc, server, 1);
            case 1990 -> shot(mc, "meldenix_13_phone_news_nation.png");
            case 2000 -> openNews(mc, server, 2);
            case 2050 -> shot(mc, "meldenix_13b_phone_news_nation2.png");
            case 2060 -> openPhone(mc, server, PhoneScreen.Tab.HISTORY);
            case 2110 -> shot(mc, "meldenix_14_phone_history.png");
            case 2112 -> {
                // Drive the scrollbar through reflection: grab the thumb, drag up, then down.
                if (mc.screen instanceof PhoneScreen ps) {
                    try {
                        Field scroll = PhoneScreen.class.getDeclaredField("listScroll");
                        Field shown = PhoneScreen.class.getDeclaredField("barShown");
                        Field top = PhoneScreen.class.getDeclaredField("barThumbTop");
                        Field thumb = PhoneScreen.class.getDeclaredField("barThumb");
                        Field track = PhoneScreen.class.getDeclaredField("barTrackTop");
                        Field cx1 = PhoneScreen.class.getDeclaredField("cx1");
                        for (Field f : new Field[] {
                                scroll, shown, top, thumb, track, cx1 }) {
                            f.setAccessible(true);
                        }
                        // before, up and down are the listScroll value at each stage; the log line
                        // shows how each drag moved it.
                        int before = scroll.getInt(ps);
                        double x = cx1.getInt(ps) - 2;
                        double y = top.getInt(ps) + thumb.getInt(ps) / 2.0;
                        boolean grabbed = ps.mouseClicked(x, y, 0);
                        ps.mouseDragged(x, y - 60, 0, 0, -60);
                        int up = scroll.getInt(ps);
                        ps.mouseDragged(x, y + 40, 0, 0, 100);
                        int down = scroll.getInt(ps);
                        ps.mouseReleased(x, y + 40, 0);
                        LOGGER.info("[meldenix autotest] scrollbar: shown={} grabbed={} scroll before={} dragUp={} dragDown={}",
                                shown.getBoolean(ps), grabbed, before, up, down);
                    } catch (ReflectiveOperationException ex) {
                        LOGGER.info("[meldenix autotest] scrollbar check failed: {}", ex.toString());
                    }
                }
            }
            case 2114 -> {
                if (mc.screen instanceof PhoneScreen ps) {
                    try {
                        Field scroll = PhoneScreen.class.getDeclaredField("listScroll");
                        Field track = PhoneScreen.class.getDeclaredField("barTrackTop");
                        Field cx1 = PhoneScreen.class.getDeclaredField("cx1");
                        scroll.setAccessible(true);
                        track.setAccessible(true);
                        cx1.setAccessible(true);
                        int before = scroll.getInt(ps);
                        // Clicks one pixel below the top of the scrollbar track rather than on the
                        // thumb, and logs the scroll value before and after.
                        ps.mouseClicked(cx1.getInt(ps) - 2, track.getInt(ps) + 1, 0);
                        int after = scroll.getInt(ps);
                        ps.mouseReleased(cx1.getInt(ps) - 2, track.getInt(ps) + 1, 0);
                        LOGGER.info("[meldenix autotest] scrollbar click top: {} -> {}", before, after);
                    } catch (ReflectiveOperationException ex) {
                        LOGGER.info("[meldenix autotest] scrollbar check failed: {}", ex.toString());
                    }
                }
            }
            case 2118 -> shot(mc, "meldenix_14b_phone_history_scrolled.png");
            case 2120 -> {
                mc.setScreen(null);
                // Closes the screen, then lets the server frame the first capital's flag; that
                // shot comes at 2200, after the market shots.
                server.execute(() -> capitalFlag(server.getPlayerList().getPlayers().get(0)));
            }
            case 2122 -> {
                // Market tab with good g3 expanded.
                server.execute(() -> {
                    PhoneDataPayload payload =
                            PhoneDataPayload.snapshot(server.getPlayerList().getPlayers().get(0).serverLevel());
                    mc.execute(() -> mc.setScreen(new PhoneScreen(payload)
                            .withTab(PhoneScreen.Tab.MARKET).withMarketExpanded("g3")));
                });
            }
            case 2165 -> shot(mc, "meldenix_14c_phone_market.png");
            case 2167 -> {
                if (mc.screen instanceof PhoneScreen ps) ps.mouseScrolled(0, 0, 0, -10);
            }
            case 2172 -> shot(mc, "meldenix_14d_phone_market_scrolled.png");
            case 2174 -> {
                if (mc.screen instanceof PhoneScreen ps) ps.mouseScrolled(0, 0, 0, -20);
            }
            case 2178 -> shot(mc, "meldenix_14e_phone_market_bottom.png");
            case 2200 -> shot(mc, "meldenix_15_capital_flag.png");
            case 2210 -> {
                // The HUD is shown and the phone is put in the main hand, so the territory HUD
                // shot at 2290 shows the on-screen overlay.
                mc.options.hideGui = false;
                server.execute(() -> {
                    ServerPlayer player = server.getPlayerList().getPlayers().get(0);
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModRegistries.PHONE.get()));
                    cityTop(player);
                });
            }
            case 2290 -> shot(mc, "meldenix_16_territory_hud.png");
            // Runs on the client thread and opens the design screen for the player's current block
            // position.
            case 2300 -> NationDesignScreen.open(mc.player.blockPosition());
            case 2350 -> shot(mc, "meldenix_17_nation_design.png");
            case 2360 -> {
                mc.setScreen(null);
                // Closes the design screen and hides the HUD again for the world shots that
                // follow.
                mc.options.hideGui = true;
                server.execute(() -> eraGallery(server.getPlayerList().getPlayers().get(0)));
            }
            case 2460 -> shot(mc, "meldenix_18_eras_day.png");
            case 2462 -> server.execute(() ->
                    server.getPlayerList().getPlayers().get(0).serverLevel().setDayTime(18000L));
            case 2560 -> shot(mc, "meldenix_19_eras_night.png");
            case 2575 -> server.execute(() -> bridgeScene(server.getPlayerList().getPlayers().get(0)));
            case 2700 -> shot(mc, "meldenix_20_bridge.png");
            // Declares the scripted war. The static war it stores is read by closeUp, siegeScene,
            // capitalFall and the reload lookup at 3302.
            case 2720 -> server.execute(() -> warScene(server.getPlayerList().getPlayers().get(0)));
            case 2850 -> shot(mc, "meldenix_21_field_day.png");
            case 2855 -> server.execute(() -> closeUp(server.getPlayerList().getPlayers().get(0), false));
            case 2940 -> shot(mc, "meldenix_21b_field_close.png");
            // Night view of the field battle.
            case 2945 -> server.execute(() -> server.getPlayerList().getPlayers().get(0).serverLevel().setDayTime(18000L));
            case 3040 -> shot(mc, "meldenix_22_field_night.png");
            // Back to daylight and frame the siege of the target city.
            case 3045 -> server.execute(() -> {
                server.getPlayerList().getPlayers().get(0).serverLevel().setDayTime(6000L);
                siegeScene(server.getPlayerList().getPlayers().get(0));
            });
            case 3200 -> shot(mc, "meldenix_23_siege_day.png");
            case 3205 -> server.execute(() -> closeUp(server.getPlayerList().getPlayers().get(0), true));
            case 3300 -> shot(mc, "meldenix_23b_siege_close.png");
            // Leaves the world during the war to check that battles survive a save and reload.
            // Opening a TitleScreen with reloading set makes onScreenOpening reopen the same save.
            case 3301 -> {
                // Leave the world during the war and reopen it.
                LOGGER.info("[meldenix autotest] leaving world during war (battles {})",
                        ClientWar.battles().size());
                logBattles(mc, "before");
                reloading = true;
                // Disconnects the level first, then the client with a "saving" message screen. The
                // title screen set last is the one the screen event handler sees.
                mc.level.disconnect();
                mc.disconnect(new GenericMessageScreen(Component.literal("saving")));
                mc.setScreen(new TitleScreen());
            }
            // Runs once the world is back, because ticks stay paused while player or server are
            // null.
            case 3302 -> {
                // Look up the same war again after the reload.
                int oldId = war == null ? -1 : war.id;
                server.execute(() -> {
                    CivSavedData data = CivSavedData.get(
                            server.getPlayerList().getPlayers().get(0).serverLevel());
                    // If no war with that id survived, war becomes null, and closeUp, siegeScene
                    // and capitalFall then return early.
                    war = data.wars().stream().filter(w -> w.id == oldId).findFirst().orElse(null);
                });
                mc.options.hideGui = true;
            }
            case 3330 -> shot(mc, "meldenix_23c1_reload_30.png");
            case 3355 -> shot(mc, "meldenix_23c2_reload_55.png");
            // Battle and front counts logged after the reload, to compare with the count logged at
            // 3301.
            case 3380 -> {
                LOGGER.info("[meldenix autotest] after reload: battles {}, fronts {}",
                        ClientWar.battles().size(),
                        ClientWar.fronts().size());
                logBattles(mc, "after");
                shot(mc, "meldenix_23c_after_reload.png");
            }
            case 3410 -> { logBattles(mc, "t110"); shot(mc, "meldenix_23c3_reload_110.png"); }
            case 3420 -> shot(mc, "meldenix_24_siege_night.png");
            // Daylight capture of the defender's capital.
            case 3425 -> server.execute(() -> {
                server.getPlayerList().getPlayers().get(0).serverLevel().setDayTime(6000L);
                // capitalFall moves the camera to the defender's capital and forces its capture;
                // the shots follow at 3500 and 3960.
                capitalFall(server.getPlayerList().getPlayers().get(0));
            });
            case 3450 -> {
                logBattles(mc, "later");
                shot(mc, "meldenix_23d_after_reload_later.png");
            }
            case 3455 -> server.execute(() ->
                    server.getPlayerList().getPlayers().get(0).serverLevel().setDayTime(18000L));
            case 3500 -> shot(mc, "meldenix_25_capital_fall.png");
            case 3960 -> shot(mc, "meldenix_26_flag_raised.png");
            case 3965 -> server.execute(() -> skirmishScene(server.getPlayerList().getPlayers().get(0)));
            case 4030 -> {
                // Logs the client's active effect and battle counts at the moment of the skirmish
                // shot.
                LOGGER.info("[meldenix autotest] client war effects {}, battles {}",
                        ClientWar.effects(mc.level.getGameTime()).size(),
                        ClientWar.battles().size());
                shot(mc, "meldenix_27_border_skirmish.png");
            }
            case 4035 -> server.execute(() -> ruinGallery(server.getPlayerList().getPlayers().get(0)));
            case 4130 -> shot(mc, "meldenix_28_ruins_day.png");
            case 4132 -> server.execute(() -> server.getPlayerList().getPlayers().get(0).serverLevel().setDayTime(18000L));
            case 4230 -> shot(mc, "meldenix_29_ruins_night.png");
            case 4232 -> server.execute(() -> navalScene(server.getPlayerList().getPlayers().get(0)));
            case 4560 -> {
                shot(mc, "meldenix_30_naval_day.png");
                // Naval sites are looked up around the player's position and logged with the
                // battle and ship counts.
                LOGGER.info("[meldenix autotest] naval sites {} of battles {}, ships {}",
                        NavalDirector.sites(mc.player.position()).size(),
                        ClientWar.battles().size(), WarFx.ships.size());
            }
            case 4640 -> shot(mc, "meldenix_30b_naval_day2.png");
            case 4645 -> {
                server.execute(() -> {
                    PhoneDataPayload payload =
                            PhoneDataPayload.snapshot(server.getPlayerList().getPlayers().get(0).serverLevel());
                    // withOps opens the phone in its operations view. The repeated shots from 4660
                    // to 4684 catch it at several moments.
                    mc.execute(() -> mc.setScreen(new PhoneScreen(payload).withOps()));
                });
            }
            case 4660 -> shot(mc, "meldenix_33a_ops_map.png");
            case 4668 -> shot(mc, "meldenix_33b_ops_map.png");
            case 4676 -> shot(mc, "meldenix_33c_ops_map.png");
            case 4680 -> shot(mc, "meldenix_33_ops_map.png");
            case 4684 -> shot(mc, "meldenix_33d_ops_map.png");
            case 4690 -> mc.setScreen(null);
            case 4691 -> openPhone(mc, server, PhoneScreen.Tab.DIPLOMACY);
            case 4718 -> shot(mc, "meldenix_33e_phone_war.png");
            case 4722 -> mc.setScreen(null);
            case 4724 -> server.execute(() ->
                    server.getPlayerList().getPlayers().get(0).serverLevel().setDayTime(18000L));
            case 4745 -> shot(mc, "meldenix_31_naval_night.png");
            case 4750 -> {
                // Front-line vignettes; close up on each type afterwards.
                VignetteDirector.demo = true;
                server.execute(() -> vignetteScene(server.getPlayerList().getPlayers().get(0)));
            }
            case 4980 -> shot(mc, "meldenix_32_vignette_a.png");
            // Type 0 then type 1; each close-up is followed by its shot about 75 ticks later.
            case 4985 -> closeToVignette(mc, server, 0);
            case 5060 -> shot(mc, "meldenix_32b_vignette_b.png");
            case 5065 -> closeToVignette(mc, server, 1);
            case 5140 -> shot(mc, "meldenix_32c_vignette_c.png");
            case 5150 -> {
                // Lists each live vignette as type/stage before the demo flag is turned off.
                LOGGER.info("[meldenix autotest] vignettes: {}",
                        VignetteDirector.scenes.stream().map(v -> v.type + "/" + v.stage).toList());
                VignetteDirector.demo = false;
                // Nuclear strike scene.
                server.execute(() -> nukeScene(server.getPlayerList().getPlayers().get(0)));
            }
            // First launch, not intercepted, at the nuke scene's target; nukeTimeline shoots it
            // from t 90 on.
            case 5160 -> server.execute(() -> nukeLaunch(server, false));
            // Orbital strike by the shielded nation; shots follow at 6034, 6052 and 6075.
            case 6000 -> server.execute(() -> orbitalDemo(server));
            case 6034 -> shot(mc, "meldenix_40_orbital_target.png");
            case 6052 -> shot(mc, "meldenix_40b_orbital_impact.png");
            case 6075 -> shot(mc, "meldenix_40c_orbital_after.png");
            // Second launch, at the shielded city, so nukeTimeline's intercepted branch frames it.
            case 6080 -> server.execute(() -> nukeLaunch(server, true));
            case 6340 -> openPhone(mc, server, PhoneScreen.Tab.DIPLOMACY);
            case 6370 -> shot(mc, "meldenix_42_phone_strategic.png");
            case 6375 -> openPhone(mc, server, PhoneScreen.Tab.MAP);
            case 6400 -> shot(mc, "meldenix_43_phone_zone.png");
            case 6405 -> mc.setScreen(null);
            // Global nuclear war.
            case 6410 -> server.execute(() -> nuclearWarScene(server.getPlayerList().getPlayers().get(0)));
            // warA and warB were set by nuclearWarScene at 6410. Every war containing both leaders
            // gets a full exchange, and warTimeline starts its clock from the first fresh launch
            // effect.
            case 6480 -> server.execute(() -> {
                // Full nuclear exchange in the war between the two scripted blocs.
                ServerPlayer p = server.getPlayerList().getPlayers().get(0);
                CivSavedData d = CivSavedData.get(p.serverLevel());
                for (War w : d.wars()) {
                    if (!w.involves(warA) || !w.involves(warB)) {
                        continue;
                    }
                    Strategic.fullExchange(p.serverLevel(), d, w, p.serverLevel().random);
                }
            });
            // Upper limit for the default timeline, but futureTimeline normally stops the client
            // before this, after its last MIRV step.
            case 9800 -> {
                LOGGER.info("[meldenix autotest] done (timeout)");
                mc.stop();
            }
        }
    }

    /** Build a gently sloped path plus a short climb so ramp behaviour is visible. */
    private static void rampTrack(ServerPlayer player) {
        // Builds two short route paths: an east-west run whose height rises and falls, and a
        // separate climb north that starts three blocks past its end.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        BlockPos base = origin.offset(0, 60, 40);
        // Each entry is the height offset at that step east. Example: index 4 is base plus (4, 2,
        // 0), the top of the climb.
        int[] eastWest = {0, 0, 1, 1, 2, 2, 1, 0};     // long east-west climb
        List<BlockPos> track = new ArrayList<>();
        for (int i = 0; i < eastWest.length; i++) {
            track.add(base.offset(i, eastWest[i], 0));
        }
        int[] northSouth = {0, 1, 2};                  // climb north
        for (int i = 0; i < northSouth.length; i++) {
            // The second path sits at x offset 10 and rises one block for each block north:
            // (10,0,0), (10,1,-1), (10,2,-2).
            track.add(base.offset(10, northSouth[i], -i));
        }
        RouteBlock route = ModRegistries.ROUTE.get();
        for (BlockPos p : track) {
            // A stone block under each route block so every route block has support.
            level.setBlock(p.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(p, route.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Two separate applyPath calls, so the gap between x offsets 7 and 10 is not joined into
        // one path. Each call gets its blocks as packed longs.
        RouteNetwork.applyPath(level, track.subList(0, eastWest.length)
                .stream().mapToLong(BlockPos::asLong).toArray(), true);
        RouteNetwork.applyPath(level, track.subList(eastWest.length, track.size())
                .stream().mapToLong(BlockPos::asLong).toArray(), true);
        // Camera 6 blocks south of the base at height 3, looking north at a 25-degree pitch, over
        // both paths.
        player.teleportTo(level, base.getX() + 5, base.getY() + 3, base.getZ() + 6, 180f, 25f);
    }

    /** Two settlements on a stepped grass plateau joined by a railed route. */
    private static void climbAndTurn(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos base = origin.offset(-40, 70, -40);
        // A 24 by 24 grass plateau. Rows with z of 12 or more get a second layer, so the southern
        // half is one block higher.
        for (int x = 0; x < 24; x++) {
            for (int z = 0; z < 24; z++) {
                level.setBlock(base.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                if (z >= 12) {
                    level.setBlock(base.offset(x, 1, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        CivSavedData data = CivSavedData.get(level);
        // The capital sits on the low half; the second settlement sits in the far corner of the
        // raised half. The route between them has to climb the step and change direction.
        Settlement low = data.foundNation(level, base.offset(3, 1, 3), level.random);
        Settlement high = data.foundSettlement(level,
                data.nation(low.nationId), base.offset(20, 2, 20), level.random, false, 2, 40);
        // connect may return null when it finds no route; rail is added only to a route that
        // exists, and the log prints "none" in that case.
        Route route = RouteBuilder.connect(level, data, low, high);
        if (route != null) {
            RouteBuilder.addRail(level, data, route);
        }
        LOGGER.info("[meldenix autotest] climb+turn route: {}",
                route == null ? "none" : route.path.length + " blocks");
        player.teleportTo(level, base.getX() + 12, base.getY() + 16, base.getZ() + 26, 180f, 55f);
    }

    /** One CITY_BLOCK cluster per era so the differences stand side by side. */
    private static void eraGallery(ServerPlayer player) {
        // Lays out four 3 by 3 city-block clusters side by side, one per era value 0 to 3, on a
        // smooth-stone floor, and frames them from the south.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        BlockPos base = origin.offset(-6, 50, -30);
        // Floor from x -1 to 16 and z -1 to 3: the four clusters, at a four-block stride, plus a
        // one-block margin.
        for (int x = -1; x <= 16; x++) {
            for (int z = -1; z <= 3; z++) {
                level.setBlock(base.offset(x, -1, z), Blocks.SMOOTH_STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        CityKind[] kinds = {CityKind.CITY, CityKind.TOWN};
        for (int era = 0; era < 4; era++) {
            for (int dx = 0; dx < 3; dx++) {
                for (int dz = 0; dz < 3; dz++) {
                    // Clusters are 4 blocks apart, so one empty column separates them. Example:
                    // era 2, dx 1 lands on x offset 9.
                    BlockPos p = base.offset(era * 4 + dx, 0, dz);
                    level.setBlock(p, ModRegistries.CITY_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
                    // Setup runs only if the placed block actually created a CityBlockEntity.
                    if (level.getBlockEntity(p) instanceof CityBlockEntity city) {
                        boolean center = dx == 1 && dz == 1;
                        // The middle tile is a capital; the other tiles alternate CITY and TOWN in
                        // a checkerboard, since (dx + dz) % 2 flips at each step.
                        CityKind kind = center ? CityKind.CAPITAL : kinds[(dx + dz) % 2];
                        city.setup(-1, 0x3A6AD8, kind, (dx * 3 + dz) * 5 + era, dx * 31 + dz * 7 + era, era);
                        // Connect the cluster into a grid: interior tile gets
                        // a +, edges a T, corners an L.
                        int mask = 0;
                        // Example: the corner dx 0, dz 0 gets EAST and SOUTH (an L); the edge dx
                        // 1, dz 0 gets WEST, EAST and SOUTH (a T); the center gets all four.
                        if (dx > 0) mask |= CityLook.roadBit(Direction.WEST);
                        if (dx < 2) mask |= CityLook.roadBit(Direction.EAST);
                        if (dz > 0) mask |= CityLook.roadBit(Direction.NORTH);
                        if (dz < 2) mask |= CityLook.roadBit(Direction.SOUTH);
                        city.setRoadMask(mask);
                    }
                }
            }
        }
        player.teleportTo(level, base.getX() + 7.5, base.getY() + 4.5, base.getZ() + 8.5, 180f, 30f);
    }

    /** A river between two settlements; the route crosses it on a bridge,
     *  and the first bridge cell is turned into a border gate. */
    private static void bridgeScene(ServerPlayer player) {
        // Builds a strip of ground with a six-wide river, founds an Industrial nation with a town
        // on each bank, and connects them with a railed route.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        BlockPos base = origin.offset(-6, 50, -48);
        // Ground covers x -2 to 24 and z -4 to 4, with water in columns 9 to 14 one layer below
        // the base.
        for (int x = -2; x <= 24; x++) {
            for (int z = -4; z <= 4; z++) {
                level.setBlock(base.offset(x, -2, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                boolean river = x >= 9 && x <= 14;
                level.setBlock(base.offset(x, -1, z), river
                        ? Blocks.WATER.defaultBlockState()
                        : Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        CivSavedData data = CivSavedData.get(level);
        Settlement west = data.foundNation(level, base.offset(2, 0, 0), level.random);
        Nation nation = data.nation(west.nationId);
        // Era and treasury are set before connect and addRail run, so those calls see the raised
        // values.
        nation.era = Era.INDUSTRIAL;
        nation.treasury = 100000;
        Settlement east = data.foundSettlement(level, nation, base.offset(21, 0, 0), level.random, false, 2, 60);
        Route route = RouteBuilder.connect(level, data, west, east);
        if (route != null) {
            RouteBuilder.addRail(level, data, route);
        }
        LOGGER.info("[meldenix autotest] bridge route: {}",
                route == null ? "none" : route.path.length + " blocks");
        // Replace the first bridge cell with a border gate that keeps its rail.
        if (route != null) {
            // Skips the first and last cells of the path, so every cell checked has a previous
            // cell to take the direction from.
            for (int i = 1; i + 1 < route.path.length; i++) {
                BlockPos p = BlockPos.of(route.path[i]);
                BlockState st = level.getBlockState(p);
                if (st.getBlock() instanceof RouteBlock && st.getValue(RouteBlock.BRIDGE)) {
                    BlockPos prev = BlockPos.of(route.path[i - 1]);
                    // The gate axis follows the step into this cell. Example: previous cell (10,
                    // y, 5) and this cell (11, y, 5) differ in x, so the axis is X.
                    level.setBlock(p, ModRegistries.BORDER_GATE.get().defaultBlockState()
                            .setValue(BorderGateBlock.AXIS,
                                    prev.getX() != p.getX()
                                            ? Direction.Axis.X
                                            : Direction.Axis.Z)
                            .setValue(BorderGateBlock.RAIL,
                                    st.getValue(RouteBlock.RAIL))
                            .setValue(BorderGateBlock.BRIDGE, true), Block.UPDATE_ALL);
                    // Only the first bridge cell is replaced.
                    break;
                }
            }
        }
        player.teleportTo(level, base.getX() + 11.5, base.getY() + 3.5, base.getZ() + 6.5, 180f, 30f);
    }

    // ===== War scripts =====
    private static War war;
    /** Declare a war between the first two nations and frame its first siege front. */
    private static void warScene(ServerPlayer player) {
        // Needs at least two nations. Nation 0 besieges nation 1; the camera is placed beside the
        // first siege's front line.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        CivSavedData data = CivSavedData.get(level);
        List<Nation> nations = new ArrayList<>(data.nations());
        if (nations.size() < 2) {
            return;
        }
        Nation a = nations.get(0);
        Nation b = nations.get(1);
        // Raising side A's settlements to at least 3000 people before declaring gives the
        // simulation a populous side A when the war starts.
        for (Settlement s : data.settlementsOf(a.id)) {
            s.population = Math.max(s.population, 3000);
        }
        a.eco.militaryShare = 0.2;
        war = Warfare.declare(level, data, a, b, War.Kind.CONQUEST, level.random);
        // Four simulation steps after declaring; if no siege has formed by then, the scene does
        // nothing more.
        for (int i = 0; i < 4; i++) CivSimulation.step(level, data);
        if (war.sieges.isEmpty()) return;
        War.Siege siege = war.sieges.get(0);
        siege.front = 0.3;
        // Script the tactic pair.
        siege.tacticA = Tactic.ASSAULT.ordinal();
        siege.tacticD = Tactic.DEPTH.ordinal();
        siege.tacticAge = -100_000;
        Settlement target = data.byId(siege.target);
        BlockPos st = BlockPos.of(siege.staging);
        // frontPoint returns the front's x and z. The block used for framing takes its y from the
        // highest solid block, ignoring leaves, at that spot.
        double[] f = Warfare.frontPoint(data, siege);
        BlockPos t = new BlockPos(
                (int) Math.floor(f[0]),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(f[0]), (int) Math.floor(f[1])),
                (int) Math.floor(f[1]));
        clearCanopy(level, t.below(2), 12);
        double dx = st.getX() - t.getX();
        double dz = st.getZ() - t.getZ();
        // The length is at least 1, so a staging point on the target itself still gives a finite
        // direction.
        double len = Math.max(1, Math.hypot(dx, dz));
        double ux = dx / len;
        double uz = dz / len;
        // Stand 14 blocks off the line, looking at the front.
        double px = t.getX() + 0.5 - uz * 14;
        double pz = t.getZ() + 0.5 + ux * 14;
        // Minecraft yaw for looking from (px, pz) toward a point is atan2(-dx, dz). Example:
        // target straight north gives atan2(0, -14), which is 180 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-(t.getX() + 0.5 - px), t.getZ() + 0.5 - pz));
        int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(px), (int) Math.floor(pz));
        // At least 7 above the front and 4 above the ground under the camera, so the camera never
        // ends up inside terrain.
        player.teleportTo(level, px, Math.max(t.getY() + 7, groundY + 4), pz, yaw, 22f);
        LOGGER.info("[meldenix autotest] battle at {} (siege of {} by {})", t, target.name, a.name);
    }

    /**
     * Logs each client-side battle: the ground height WarDirector finds at the target beside its
     * stored block y, plus its geometry and the camera's distance to it. The tag tells apart the
     * calls before and after the reload.
     */
    private static void logBattles(Minecraft mc, String when) {
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        for (WarPayload.Battle b : ClientWar.battles()) {
            LOGGER.info("[meldenix autotest] {} ground at target y={} (block y {})",
                    when, WarDirector.ground(mc.level, BlockPos.of(b.target()).getX() + 0.5,
                            BlockPos.of(b.target()).getZ() + 0.5).y,
                    BlockPos.of(b.target()).getY());
            LOGGER.info("[meldenix autotest] {} battle target={} staging={} siege={} front=({},{},{}) cells={} inten={} cam={} dist={} wars={} effects={} aircraft={}",
                when, BlockPos.of(b.target()), BlockPos.of(b.staging()),
                b.siege(), b.frontX(), b.frontY(), b.frontZ(), b.cells(), b.intensity(), cam,
                Math.sqrt(BlockPos.of(b.target()).getCenter().distanceToSqr(cam)),
                ClientWar.battles().size(), WarFx.explosions.size(),
                WarFx.aircraft.size());
        }
    }

    /**
     * Moves the camera 5 blocks beside either the front point (field phase) or the target city's
     * edge that faces the staging area (siege phase). It returns early without a war, a siege or a
     * target settlement.
     */
    private static void closeUp(ServerPlayer player, boolean siegePhase) {
        ServerLevel level = player.serverLevel();
        CivSavedData data = CivSavedData.get(level);
        if (war == null || war.sieges.isEmpty()) return;
        War.Siege siege = war.sieges.get(0);
        Settlement target = data.byId(siege.target);
        if (target == null) return;
        BlockPos st = BlockPos.of(siege.staging);
        BlockPos tc = target.centerPos();
        double fx;
        double fz;
        if (siegePhase) {
            // Point on the city's edge facing the staging area.
            double dx = st.getX() - tc.getX();
            double dz = st.getZ() - tc.getZ();
            double len = Math.max(1, Math.hypot(dx, dz));
            // The edge radius grows with the square root of the city's cell count. Example: 25
            // cells gives 1 + 5 × 0.55 = 3.75 blocks from the center.
            double radius = 1.0 + Math.sqrt(target.cells.size()) * 0.55;
            fx = tc.getX() + 0.5 + dx / len * radius;
            fz = tc.getZ() + 0.5 + dz / len * radius;
        } else {
            double[] f = Warfare.frontPoint(data, siege);
            fx = f[0];
            fz = f[1];
        }
        double dx = st.getX() - tc.getX();
        double dz = st.getZ() - tc.getZ();
        double len = Math.max(1, Math.hypot(dx, dz));
        double ux = dx / len;
        double uz = dz / len;
        // Same 90-degree turn as warScene, with a 5-block offset, so the camera stands beside the
        // line from staging to target.
        double px = fx - uz * 5;
        double pz = fz + ux * 5;
        int fy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(fx), (int) Math.floor(fz));
        int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(px), (int) Math.floor(pz));
        clearCanopy(level, new BlockPos((int) Math.floor(fx), fy - 2,
                (int) Math.floor(fz)), 7);
        float yaw = (float) Math.toDegrees(Math.atan2(-(fx - px), fz - pz));
        // At least 3.5 above the focus point and 2 above the ground under the camera.
        player.teleportTo(level, px, Math.max(fy + 3.5, groundY + 2), pz, yaw, 32f);
    }

    /** Switch the first siege to air attack against a fortified defender and frame the target city. */
    private static void siegeScene(ServerPlayer player) {
        // Forces the first siege to full front with AIR against FORTIFY, marks the war data dirty,
        // then frames the target city from the staging side.
        ServerLevel level = player.serverLevel();
        CivSavedData data = CivSavedData.get(level);
        if (war == null || war.sieges.isEmpty()) return;
        War.Siege siege = war.sieges.get(0);
        siege.front = 1.0;
        siege.tacticA = Tactic.AIR.ordinal();
        siege.tacticD = Tactic.FORTIFY.ordinal();
        siege.tacticAge = -100_000;
        data.markWarDirty();
        Settlement target = data.byId(siege.target);
        if (target == null) return;
        BlockPos t = target.centerPos();
        BlockPos st = BlockPos.of(siege.staging);
        // Clear trees around the city first.
        clearCanopy(level, t.below(2), 14);
        double dx = st.getX() - t.getX();
        double dz = st.getZ() - t.getZ();
        double len = Math.max(1, Math.hypot(dx, dz));
        double ux = dx / len;
        double uz = dz / len;
        // Stand toward the staging side and off the line, looking at the city.
        double px = t.getX() + 0.5 + ux * 8 - uz * 12;
        double pz = t.getZ() + 0.5 + uz * 8 + ux * 12;
        float yaw = (float) Math.toDegrees(Math.atan2(-(t.getX() + 0.5 - px), t.getZ() + 0.5 - pz));
        int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(px), (int) Math.floor(pz));
        player.teleportTo(level, px, Math.max(t.getY() + 9, groundY + 4), pz, yaw, 25f);
        LOGGER.info("[meldenix autotest] siege of {}", target.name);
    }

    /** Frame the defender's capital and force its capture by the attacker. */
    private static void capitalFall(ServerPlayer player) {
        // Needs a war with a non-empty side B and both side leaders present. It captures side B's
        // capital for side A's leader after the camera is in place.
        ServerLevel level = player.serverLevel();
        CivSavedData data = CivSavedData.get(level);
        if (war == null || war.sideB.isEmpty()) return;
        Nation a = data.nation(war.leaderA());
        Nation b = data.nation(war.leaderB());
        if (a == null || b == null) return;
        Settlement capital = data.byId(b.capitalId);
        if (capital == null) return;
        BlockPos c = capital.centerPos();
        // Two clears: trees at the capital's own level within 7 blocks, and a wider area of 12
        // starting two blocks lower.
        clearCanopy(level, c, 7);
        clearCanopy(level, c.below(2), 12);
        player.teleportTo(level, c.getX() + 0.5, c.getY() + 6, c.getZ() + 12.5, 180f, 22f);
        Warfare.forceCapture(level, data, war, a, capital);
        LOGGER.info("[meldenix autotest] capital fall at {}", c);
    }

    /** Flatten a clearing and plant four ruin stages, a ruined capital
     *  landmark and two memorials for close review. */
    private static void ruinGallery(ServerPlayer player) {
        // Builds a flat 29 by 9 clearing. On it go a row of four ruined clusters, one per stage, a
        // ruined capital recorded as a landmark Ruin, and two memorial blocks.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        CivSavedData data = CivSavedData.get(level);
        BlockPos base = origin.offset(-10, 56, 30);
        for (int x = -2; x <= 26; x++) {
            for (int z = -2; z <= 6; z++) {
                level.setBlock(base.offset(x, -2, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(base.offset(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        CityKind[] kinds = {
                CityKind.CITY, CityKind.TOWN,
                CityKind.INDUSTRY };
        Flag oldFlag = Flag.random(level.random, 0x3A6AD8);
        // Ruin stage row: stage 1..4 left to right, 3x3 cells each.
        for (int stage = 1; stage <= 4; stage++) {
            for (int dx = 0; dx < 3; dx++) {
                for (int dz = 0; dz < 3; dz++) {
                    // Like the era gallery, clusters are 4 apart; stage 1 starts at x offset 0 and
                    // stage 4 at 12.
                    BlockPos p = base.offset((stage - 1) * 4 + dx, 0, dz);
                    level.setBlock(p, ModRegistries.CITY_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
                    if (level.getBlockEntity(p) instanceof CityBlockEntity city) {
                        // The three kinds cycle along the diagonals, because (dx + dz) % 3 steps
                        // through 0, 1, 2.
                        CityKind kind = kinds[(dx + dz) % kinds.length];
                        city.setup(-1, 0x3A6AD8, kind, (dx * 3 + dz) * 5 + stage,
                                dx * 31 + dz * 7 + stage, 2);
                        city.makeRuin(stage);
                    }
                }
            }
        }
        // Landmark: a ruined capital with its builder's color and flag.
        BlockPos hall = base.offset(17, 0, 1);
        level.setBlock(hall, ModRegistries.CITY_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(hall) instanceof CityBlockEntity city) {
            city.setup(-1, 0x3A6AD8, CityKind.CAPITAL, 0, 7, 1);
            city.makeRuin(1);
            // The Ruin entry is keyed by the packed hall position in the saved ruins map. Marking
            // infrastructure dirty lets the new entry get saved and sent.
            Ruin r = new Ruin(hall.asLong());
            r.landmark = true;
            r.builderFlag = oldFlag;
            r.builderName = "옛 왕국";
            r.builderColor = 0x3A6AD8;
            r.place = "옛 수도";
            r.kind = CityKind.CAPITAL.ordinal();
            r.yearRuined = data.year();
            r.stage = 1;
            data.ruins().put(r.pos, r);
            data.markInfraDirty();
        }
        // Two memorials.
        for (int k = 0; k < 2; k++) {
            // Memorials sit at x offsets 20 and 22, to the east of the ruined capital at 17.
            BlockPos m = base.offset(20 + k * 2, 0, 1);
            level.setBlock(m, ModRegistries.CITY_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
            if (level.getBlockEntity(m) instanceof CityBlockEntity city) {
                city.makeMemorial(0xC03A3A, k * 2, 2);
            }
        }
        player.teleportTo(level, base.getX() + 12.5, base.getY() + 5.5, base.getZ() + 9.5, 180f, 32f);
        LOGGER.info("[meldenix autotest] ruin gallery at {}", base);
    }

    /** Sea between two coasts with a siege scripted in each direction. */
    private static void navalScene(ServerPlayer player) {
        // Builds a 73 by 45 area: land in columns below 14 and above 60, water between them. A
        // Modern nation is founded on each coast, and one siege runs in each direction.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        CivSavedData data = CivSavedData.get(level);
        BlockPos base = origin.offset(70, 50, -20);
        for (int x = 0; x <= 72; x++) {
            for (int z = 0; z <= 44; z++) {
                boolean land = x < 14 || x > 60;
                level.setBlock(base.offset(x, -2, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(base.offset(x, -1, z), land
                        ? Blocks.GRASS_BLOCK.defaultBlockState()
                        : Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        Settlement west = data.foundNation(level, base.offset(6, 0, 22), level.random);
        Settlement east = data.foundNation(level, base.offset(66, 0, 22), level.random);
        // a is the eastern nation and b the western one, so the first siege below is waged from
        // the east coast.
        Nation a = data.nation(east.nationId);
        Nation b = data.nation(west.nationId);
        a.era = Era.MODERN;
        b.era = Era.MODERN;
        // Keep the west capital populous while the simulation runs.
        for (int i = 0; i < 24; i++) {
            west.population = Math.max(west.population, 1500);
            CivSimulation.step(level, data);
        }
        War w = Warfare.declare(level, data, a, b, War.Kind.CONQUEST, level.random);
        // Replace all sieges: one against each capital.
        w.sieges.clear();
        // West is the besieged settlement, staged from the eastern capital's center; the back
        // siege mirrors it.
        War.Siege siege = new War.Siege(a.id, west.id, east.center);
        siege.front = 1.0;
        siege.tacticA = Tactic.BARRAGE.ordinal();
        siege.tacticD = Tactic.FORTIFY.ordinal();
        siege.tacticAge = -100_000;
        w.sieges.add(siege);
        War.Siege back = new War.Siege(b.id, east.id, west.center);
        back.front = 1.0;
        back.tacticA = Tactic.ASSAULT.ordinal();
        back.tacticD = Tactic.FORTIFY.ordinal();
        back.tacticAge = -100_000;
        w.sieges.add(back);
        data.markWarDirty();
        // Hover south of the sea, looking north over it.
        player.teleportTo(level, base.getX() + 34.5, base.getY() + 13, base.getZ() + 50.5, 180f, 28f);
        // Builds a battle snapshot and prints the sea position of the battle whose target is the
        // west capital. 0 is printed as a block position when no battle matches.
        LOGGER.info("[meldenix autotest] naval scene: sea point {}",
                BlockPos.of(WarPayload.snapshot(level, List.of())
                        .battles().stream().filter(bt -> bt.target() == west.center).map(
                        WarPayload.Battle::sea).findFirst().orElse(0L)));
    }

    /** Coast with land strips reaching into the water, to check that ships
     *  stay on water near the besieged port. */
    private static void navalCoastScene(ServerPlayer player) {
        // Sets up one eastern siege against a port on a coast broken by land strips. The
        // navalcoast branch then checks whether sampled ship positions end up on dry sand.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        CivSavedData data = CivSavedData.get(level);
        BlockPos base = origin.offset(300, 50, 300);
        for (int x = 0; x <= 90; x++) {
            for (int z = 0; z <= 70; z++) {
                // Land on both edges plus three strips out into the water.
                boolean land = x < 16 || x > 74
                        || x < 40 && z >= 30 && z <= 36
                        || x >= 44 && x <= 50 && z >= 10 && z <= 16
                        || x < 28 && z >= 48 && z <= 51;
                level.setBlock(base.offset(x, -2, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(base.offset(x, -1, z), land
                        ? Blocks.SAND.defaultBlockState()
                        : Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        Settlement west = data.foundNation(level, base.offset(9, 0, 33), level.random);
        Settlement east = data.foundNation(level, base.offset(82, 0, 33), level.random);
        Nation a = data.nation(east.nationId);
        Nation b = data.nation(west.nationId);
        a.era = Era.MODERN;
        b.era = Era.MODERN;
        for (int i = 0; i < 24; i++) {
            west.population = Math.max(west.population, 1500);
            CivSimulation.step(level, data);
        }
        War w = Warfare.declare(level, data, a, b, War.Kind.CONQUEST, level.random);
        w.sieges.clear();
        // A single siege on the western port, staged from the eastern capital; no tactics are
        // scripted here.
        War.Siege siege = new War.Siege(a.id, west.id, east.center);
        siege.front = 1.0;
        w.sieges.add(siege);
        data.markWarDirty();
        // Look steeply down on the water east of the port city.
        player.teleportTo(level, base.getX() + 30.5, base.getY() + 30, base.getZ() + 33.5, 0f, 75f);
        LOGGER.info("[meldenix autotest] navalcoast scene: sea point {}",
                BlockPos.of(WarPayload.snapshot(level, List.of())
                        .battles().stream().filter(bt -> bt.target() == west.center).map(
                        WarPayload.Battle::sea).findFirst().orElse(0L)));
    }

    /** A flat field with a scripted ground siege for the front-line vignettes. */
    private static void vignetteScene(ServerPlayer player) {
        // Builds a flat 101 by 61 field with two Modern capitals at either end and one scripted
        // ground siege (ASSAULT against FORTIFY) on the western one.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        CivSavedData data = CivSavedData.get(level);
        BlockPos base = origin.offset(-120, 50, 60);
        for (int x = 0; x <= 100; x++) {
            for (int z = 0; z <= 60; z++) {
                level.setBlock(base.offset(x, -2, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(base.offset(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        Settlement west = data.foundNation(level, base.offset(10, 0, 30), level.random);
        Settlement east = data.foundNation(level, base.offset(92, 0, 30), level.random);
        Nation a = data.nation(east.nationId);
        Nation b = data.nation(west.nationId);
        a.era = Era.MODERN;
        b.era = Era.MODERN;
        // The western capital's population is kept at least 1500 before each of the 24 steps.
        for (int i = 0; i < 24; i++) {
            west.population = Math.max(west.population, 1500);
            CivSimulation.step(level, data);
        }
        War w = Warfare.declare(level, data, a, b, War.Kind.CONQUEST, level.random);
        w.sieges.clear();
        War.Siege siege = new War.Siege(a.id, west.id, east.center);
        siege.front = 1.0;
        siege.tacticA = Tactic.ASSAULT.ordinal();
        siege.tacticD = Tactic.FORTIFY.ordinal();
        siege.tacticAge = -100_000;
        w.sieges.add(siege);
        data.markWarDirty();
        player.teleportTo(level, base.getX() + 36.5, base.getY() + 6, base.getZ() + 46.5, 165f, 30f);
    }

    /** Teleport the player close to the first vignette of the given type. */
    private static void closeToVignette(Minecraft mc,
            MinecraftServer server, int type) {
        // Uses client-side vignette state to work out the camera spot. Only the teleport itself is
        // queued on the server thread.
        long now = mc.level.getGameTime();
        for (VignetteDirector.Vignette v : VignetteDirector.scenes) {
            if (v.type != type || v.units.isEmpty()) continue;
            // Type 1 looks at its first unit; other types look at the third unit, or the last one
            // when fewer exist. Example: with two units, index 1 is used.
            Vec3 look = type == 1
                    ? v.units.get(0).flat(now)
                    : v.units.get(Math.min(2, v.units.size() - 1)).flat(now);
            Vec3 g = WarDirector.ground(mc.level, look.x, look.z);
            // Stand beside the first unit's heading, a little behind, looking at the spot.
            Vec3 h = v.units.get(0).heading(now);
            // Offsets 3.2 blocks along the heading turned by 90 degrees, and 1.5 blocks back along
            // the heading.
            double cx = g.x - h.z * 3.2 - h.x * 1.5;
            double cz = g.z + h.x * 3.2 - h.z * 1.5;
            float yaw = (float) Math.toDegrees(Math.atan2(-(g.x - cx), g.z - cz));
            LOGGER.info("[meldenix autotest] close to vignette {} stage {} at {}",
                    type, v.stage, g);
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayers().get(0);
                // The values come from the client thread; the lambda captures them, so the server
                // task uses the same numbers.
                p.teleportTo(p.serverLevel(), cx, g.y + 1.6, cz, yaw, 30f);
            });
            return;
        }
        // Reached when no vignette of that type has units; nothing moves.
        LOGGER.info("[meldenix autotest] no vignette of type {}", type);
    }

    /**
     * Last elapsed effect age seen by nukeTimeline, one for normal launches and one for
     * intercepted ones. With -1 as the start, crossed() can fire a mark from the first sample.
     */
    private static long nukeLast = -1;
    private static long interceptLast = -1;
    private static int pursuitSamples;
    /**
     * Counts samples that pursuitCheck flags: a fighter with no follow target, a radius under 1.5
     * and a speed over 0.15.
     */
    private static int pursuitJitter;
    /**
     * 0 means no stop tick; the skip form of autotest_from.txt sets it.
     */
    private static int stopAt;
    /**
     * Largest per-tick position step and heading change seen for chasing aircraft. The matching
     * strings record the aircraft state at the sample that set each maximum.
     */
    private static double pursuitMaxStep, pursuitMaxTurn;
    private static String pursuitStepWhy = "", pursuitTurnWhy = "";
    private static double bomberMaxTurn;
    private static String bomberWhy = "";
    /**
     * Leader nation ids of the scripted world war, set by nuclearWarScene and used at tick 6480 to
     * pick the war to escalate.
     */
    private static int warA, warB;

    /**
     * Each tick, compares every aircraft's position and heading at now - 1 and now, and keeps the
     * maxima: turn angles of bombers on their path, and step and turn of fighters that are chasing
     * a target.
     */
    private static void pursuitCheck(Minecraft mc) {
        long now = mc.level.getGameTime();
        for (WarFx.Aircraft a : WarFx.aircraft) {
            // Only bombers that are flying, not leaving, past their first two ticks and on a path.
            if (a.kind == WarFx.Aircraft.BOMBER && !a.down && a.leaveAt < 0 && now > a.start + 2 && a.path != null) {
                // The turn angle is the acos of the dot product of consecutive headings. The dot
                // product is clamped to [-1, 1] so rounding cannot give NaN. Example: a dot
                // product of 0.985 is about 9.9 degrees.
                double turn = Math.toDegrees(Math.acos(Math.max(-1,
                        Math.min(1, a.heading(now - 1).dot(a.heading(now))))));
                if (turn > bomberMaxTurn) {
                    bomberMaxTurn = turn;
                    bomberWhy = "leg " + a.leg(now) + " age " + (now - a.start) + "/" + a.duration
                            + " pos " + a.pos(now) + " prev " + a.pos(now - 1);
                }
            }
            // Skips aircraft with no chase target, shot down, leaving, or in their first two
            // ticks, when the previous sample may not exist yet.
            if (a.chase == null || a.down || a.leaveAt >= 0 || now < a.start + 2) continue;
            Vec3 p0 = a.pos(now - 1);
            Vec3 p1 = a.pos(now);
            Vec3 h0 = a.heading(now - 1);
            Vec3 h1 = a.heading(now);
            pursuitSamples++;
            // Built for every sample but kept only when that sample sets a new maximum.
            String why = "kind " + a.kind + " era " + a.era + " follow " + (a.follow != null)
                    + " blend " + (a.follow != null && a.followFrom != null
                        && now - a.followSince < 50L)
                    + " age " + (now - a.start) + " target kind " + a.chase.kind
                    + " path " + (a.chase.path != null)
                    + " tgtAge " + (now - a.chase.start) + "/" + a.chase.duration
                    + " tgtDown " + a.chase.down + " tgtLeave " + a.chase.leaveAt
                    + " radius " + String.format("%.1f", a.radius) + " speed " + String.format("%.2f", a.speed);
            if (p1.distanceTo(p0) > pursuitMaxStep) { pursuitMaxStep = p1.distanceTo(p0); pursuitStepWhy = why; }
            double turn = Math.toDegrees(Math.acos(
                    Math.max(-1, Math.min(1, h0.dot(h1)))));
            if (turn > pursuitMaxTurn) { pursuitMaxTurn = turn; pursuitTurnWhy = why; }
            if (a.follow == null && a.radius < 1.5 && a.speed > 0.15) pursuitJitter++;
        }
    }

    private static void nukeTimeline(Minecraft mc,
            MinecraftServer server) {
        // Close the pause menu if it opened.
        if (mc.screen instanceof PauseScreen) {
            mc.setScreen(null);
        }
        long now = mc.level.getGameTime();
        for (ClientWar.ActiveEffect e : ClientWar.effects(now)) {
            if (e.effect().kind() != CivSavedData.Effect.NUKE_LAUNCH) continue;
            // Elapsed ticks since this launch effect started.
            long t = now - e.start();
            // Bit 0 of the effect data separates intercepted launches from normal ones, and each
            // kind keeps its own last-seen age.
            boolean caught = (e.effect().data() & 1) != 0;
            long last = caught ? interceptLast : nukeLast;
            // The same age seen twice, for example when the game time did not advance, is skipped
            // so marks cannot fire twice.
            if (t == last) continue;
            if (caught) interceptLast = t; else nukeLast = t;
            if (!caught) {
                // Each mark fires once, on the first sample at or past it, even if ticks were
                // skipped. Example: last 88 and t 91 fire mark 90.
                if (crossed(last, t, 90)) {
                    // Launch shot with the HUD visible.
                    mc.options.hideGui = false;
                    shot(mc, "meldenix_34_nuke_launch.png");
                }
                if (crossed(last, t, 170)) {
                    shot(mc, "meldenix_34b_nuke_incoming.png");
                }
                if (crossed(last, t, 250)) {
                    mc.options.hideGui = true;
                }
                if (crossed(last, t, 262)) {
                    shot(mc, "meldenix_35_nuke_flash.png");
                }
                if (crossed(last, t, 278)) {
                    shot(mc, "meldenix_35b_nuke_shock.png");
                }
                if (crossed(last, t, 300)) {
                    shot(mc, "meldenix_36_nuke_fireball.png");
                }
                if (crossed(last, t, 420)) {
                    shot(mc, "meldenix_37_nuke_mushroom.png");
                }
                if (crossed(last, t, 660)) {
                    shot(mc, "meldenix_38_nuke_mushroom_late.png");
                }
                // Switch to night for the next shot.
                if (crossed(last, t, 662)) {
                    server.execute(() -> server.getPlayerList().getPlayers().get(0)
                            .serverLevel().setDayTime(18000L));
                }
                if (crossed(last, t, 760)) {
                    shot(mc, "meldenix_39_nuke_night.png");
                }
                // Back to noon, then logs how many zones, ruins and "nuclear" events the strike
                // left.
                if (crossed(last, t, 762)) {
                    server.execute(() -> {
                        ServerPlayer p = server.getPlayerList().getPlayers().get(0);
                        p.serverLevel().setDayTime(6000L);
                        CivSavedData d = CivSavedData.get(p.serverLevel());
                        LOGGER.info("[meldenix autotest] after nuke: zones {}, ruins {}, events {}",
                                d.zones().size(), d.ruins().size(),
                                d.events().stream().map(ev -> ev.type())
                                        .filter(ty -> ty.startsWith("nuclear")).toList());
                    });
                }
                // The intercepted-launch marks below apply only to the launch whose data bit 0 is
                // set.
                continue;
            }
            // Intercepted strike.
            if (crossed(last, t, 120)) {
                // The HUD is shown for the incoming shot and hidden again at 126.
                mc.options.hideGui = false;
                shot(mc, "meldenix_41_nuke_intercept_incoming.png");
            }
            if (crossed(last, t, 126)) {
                mc.options.hideGui = true;
            }
            if (crossed(last, t, 192)) {
                shot(mc, "meldenix_41b_nuke_intercept_laser.png");
            }
            if (crossed(last, t, 205)) {
                shot(mc, "meldenix_41c_nuke_intercept_boom.png");
            }
            if (crossed(last, t, 225)) {
                shot(mc, "meldenix_41d_nuke_intercept_after.png");
            }
        }
    }

    /**
     * Game time of the first fresh launch after the full exchange; -1 until warTimeline finds one.
     * warLast is its last sampled age.
     */
    private static long warStart = -1;
    private static long warLast = -1;
    /** Length of the air siege run in ticks. */
    private static int airSiegeTicks;
    /**
     * Non-zero only while the territory-map mode is running.
     */
    private static int terrMap;              // territory map timeline
    private static int longRunYears;         // years to simulate in the long run
    /**
     * Years simulated so far; it rises by 2 per batch of 24 steps.
     */
    private static int longRunDone;
    private static boolean phonePerf;        // phone performance probe after the long run
    /**
     * Tick at which the phone probe began; 0 means the probe is not running.
     */
    private static int phonePerfStart;
    /**
     * System.nanoTime at the start of the current tab's measuring window.
     */
    private static long phonePerfWall;
    /**
     * True while a queued long-run batch is still running on the server, so the client does not
     * queue another.
     */
    private static boolean longRunBusy;
    private static boolean longName;         // found a nation with a long name

    /**
     * Four nations in two allied blocs at world war, armed with warheads.
     */
    private static void nuclearWarScene(ServerPlayer player) {
        // Founds four Industrial nations in the corners of a 151 by 111 field, lets the simulation
        // run, arms them, pairs them into two alliances and declares one world war between the
        // blocs.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        CivSavedData data = CivSavedData.get(level);
        BlockPos base = origin.offset(-170, 70, 220);
        for (int x = 0; x <= 150; x++) {
            for (int z = 0; z <= 110; z++) {
                level.setBlock(base.offset(x, -2, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(base.offset(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        // Two nations on the west edge and two on the east; index 0 is allied with 1, and 2 with
        // 3.
        int[][] spots = {{20, 20}, {20, 80}, {125, 20}, {125, 80}};
        Nation[] ns = new Nation[4];
        Settlement[] cs = new Settlement[4];
        for (int i = 0; i < 4; i++) {
            cs[i] = data.foundNation(level, base.offset(spots[i][0], 0, spots[i][1]), level.random);
            ns[i] = data.nation(cs[i].nationId);
            ns[i].era = Era.INDUSTRIAL;
        }
        // Keep the capitals populous while the simulation runs.
        for (int i = 0; i < 20; i++) {
            for (Settlement s : cs) {
                s.population = Math.max(s.population, 700);
            }
            CivSimulation.step(level, data);
        }
        ns[0].warheads = 3;
        ns[1].warheads = 1;
        ns[2].warheads = 3;
        ns[3].warheads = 1;
        data.relation(ns[0].id, ns[1].id).alliance = true;
        data.relation(ns[2].id, ns[3].id).alliance = true;
        // Nation 0 against nation 2. The allies are added to their sides only if declare did not
        // already pull them in, so no id appears twice.
        War war = Warfare.declare(level, data, ns[0], ns[2], War.Kind.CONQUEST, level.random);
        if (!war.involves(ns[1].id)) war.sideA.add(ns[1].id);
        if (!war.involves(ns[3].id)) war.sideB.add(ns[3].id);
        war.worldWar = true;
        // Kept so tick 6480 can find this war among all wars by its two leaders.
        warA = ns[0].id;
        warB = ns[2].id;
        // Overlook the field from the south.
        player.teleportTo(level, base.getX() + 72.5, base.getY() + 26, base.getZ() + 150.5, 180f, 14f);
    }

    /** Screenshot timeline of the global nuclear war. */
    private static void warTimeline(Minecraft mc,
            MinecraftServer server) {
        // Close the pause menu if it opened.
        if (mc.screen instanceof PauseScreen) {
            // Closes the pause screen if it opened, so the timeline keeps sampling world effects.
            mc.setScreen(null);
        }
        long now = mc.level.getGameTime();
        // The clock starts from the first launch effect younger than 40 ticks. Older effects, such
        // as those left from the earlier nuke scene, are ignored.
        if (warStart < 0) {
            // The first fresh nuke effect starts the clock.
            for (ClientWar.ActiveEffect e : ClientWar.effects(now)) {
                if (e.effect().kind() == CivSavedData.Effect.NUKE_LAUNCH && now - e.start() < 40) {
                    warStart = e.start();
                    LOGGER.info("[meldenix autotest] nuclear war started");
                }
            }
            return;
        }
        long t = now - warStart;
        long last = warLast;
        // The same age seen twice is skipped; otherwise warLast advances and each mark below fires
        // once.
        if (t == last) return;
        warLast = t;
        if (crossed(last, t, 200)) {
            shot(mc, "meldenix_44_nuclear_war_launch.png");
        }
        if (crossed(last, t, 340)) {
            shot(mc, "meldenix_45_nuclear_war_blasts.png");
        }
        if (crossed(last, t, 620)) {
            shot(mc, "meldenix_46_nuclear_war_clouds.png");
        }
        if (crossed(last, t, 1000)) {
            shot(mc, "meldenix_47_nuclear_winter.png");
            LOGGER.info("[meldenix autotest] winter {} shown {}",
                    ClientWar.winter(), WinterFx.strength());
        }
        // Drop lower and look level for a ground view.
        if (crossed(last, t, 1005)) {
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayers().get(0);
                // Moves 22 blocks down and 30 blocks north, facing north and level, for a ground
                // view of the winter.
                p.teleportTo(p.serverLevel(), p.getX(), p.getY() - 22.0, p.getZ() - 30.0, 180f, 0f);
            });
        }
        if (crossed(last, t, 1060)) {
            mc.options.hideGui = false;
            shot(mc, "meldenix_47b_nuclear_winter_ground.png");
        }
        if (crossed(last, t, 1065)) {
            mc.options.hideGui = true;
            server.execute(() -> server.getPlayerList().getPlayers().get(0)
                    .serverLevel().setDayTime(18000L));
        }
        if (crossed(last, t, 1150)) {
            shot(mc, "meldenix_48_nuclear_winter_night.png");
        }
        // Opens the diplomacy tab at 1160, takes the shot at 1190 and closes it at 1200.
        if (crossed(last, t, 1160)) {
            openPhone(mc, server, PhoneScreen.Tab.DIPLOMACY);
        }
        if (crossed(last, t, 1190)) {
            shot(mc, "meldenix_49_phone_winter.png");
        }
        if (crossed(last, t, 1200)) {
            mc.setScreen(null);
            server.execute(() -> {
                CivSavedData d = CivSavedData.get(
                        server.getPlayerList().getPlayers().get(0).serverLevel());
                LOGGER.info("[meldenix autotest] nuclear war: blasts {}, winter {}..{}, events {}",
                        d.blastsThisYear, d.winterStart, d.winterEnd,
                        d.events().stream().map(ev -> ev.type())
                                .filter(ty -> ty.startsWith("nuclear")).toList());
            });
        }
        if (crossed(last, t, 1210)) {
            server.execute(() -> futureScene(server.getPlayerList().getPlayers().get(0)));
            // Setting futureFrom ends warTimeline, which runs only while it is negative, and
            // starts futureTimeline from this tick.
            futureFrom = ticks;
        }
    }

    /** Two nations; the east one captures two western settlements, then the
     *  war ends. Logs the territory grid as text. */
    private static void terrMapScene(ServerPlayer player) {
        // Builds a 121 by 71 grass strip 600 blocks east of the player. It founds two nations at
        // the ends plus three extra western towns, forces two of those towns to change hands, ends
        // the war and logs the territory grid as text.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        CivSavedData data = CivSavedData.get(level);
        // Stand above the strip, looking straight down.
        BlockPos base = player.blockPosition().offset(600, 40, -35);
        player.teleportTo(level, base.getX() + 60.5, base.getY() + 60, base.getZ() + 35.5, 0f, 90f);
        for (int x = 0; x <= 120; x++) {
            for (int z = 0; z <= 70; z++) {
                level.setBlock(base.offset(x, -2, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(base.offset(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        Settlement west = data.foundNation(level, base.offset(14, 0, 35), level.random);
        Settlement east = data.foundNation(level, base.offset(108, 0, 35), level.random);
        Nation w = data.nation(west.nationId);
        Nation e = data.nation(east.nationId);
        // Three extra towns for the west: north and south at x 40, and one further east at x 66
        // toward the eastern nation.
        Settlement n1 = data.foundSettlement(level, w, base.offset(40, 0, 16), level.random, false, 3, 500);
        Settlement n2 = data.foundSettlement(level, w, base.offset(40, 0, 54), level.random, false, 3, 500);
        Settlement n3 = data.foundSettlement(level, w, base.offset(66, 0, 35), level.random, false, 3, 500);
        for (int i = 0; i < 36; i++) {
            for (Settlement x : new Settlement[] {
                    west, east, n1, n2, n3 }) {
                // The null check allows for a foundSettlement call that returned no settlement.
                if (x != null) x.population = Math.max(x.population, 700);
            }
            CivSimulation.step(level, data);
        }
        // East captures two western settlements, then the war ends.
        War war = Warfare.declare(level, data, e, w, War.Kind.CONQUEST, level.random);
        // No sieges are kept; the captures are forced directly.
        war.sieges.clear();
        if (n3 != null) {
            Warfare.forceCapture(level, data, war, e, n3);
        }
        if (n1 != null) {
            Warfare.forceCapture(level, data, war, e, n1);
        }
        data.wars().clear();   // peace: the map shows the settled aftermath
        // Territory is recomputed after the captures and after the wars are cleared, so the grid
        // below shows the peacetime owners.
        Territory.recompute(data);
        data.markWarDirty();
        data.markInfraDirty();
        // Centered above the strip, looking down.
        player.teleportTo(level, base.getX() + 60.5, base.getY() + 60, base.getZ() + 35.5, 0f, 90f);
        LOGGER.info("[meldenix autotest] terr map: west {} east {}", w.name, e.name);
        // One row per tile line: W/E owners, lowercase at settlement centers, * at captured ones.
        for (int tz = Math.floorDiv(base.getZ(), 4); tz <= Math.floorDiv(base.getZ() + 70, 4); tz++) {
            StringBuilder row = new StringBuilder();
            for (int tx = Math.floorDiv(base.getX(), 4); tx <= Math.floorDiv(base.getX() + 120, 4); tx++) {
                long key = Territory.key(tx, tz);
                int owner = data.territory().get(key);
                // '.' means unowned, W and E the two nations, and '?' any other owner.
                char c = owner == 0 ? '.' : owner == w.id ? 'W' : owner == e.id ? 'E' : '?';
                for (Settlement x : data.settlements()) {
                    if (Territory.keyOf(x.centerPos()) == key) {
                        // A settlement center turns its tile to lowercase; the two captured towns
                        // show '*' instead.
                        c = (x == n1 || x == n3) ? '*' : Character.toLowerCase(c);
                    }
                }
                row.append(c);
            }
            LOGGER.info("[meldenix autotest] terr |{}|", row);
        }
    }

    /** Future-era air attack against a Modern nation's air defence. */
    private static void airSiegeScene(ServerPlayer player) {
        // Builds an 81 by 51 grass field. It sets a Future nation in the east against a Modern one
        // in the west, with one siege scripted as AIR against AIR_DEFENSE.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        CivSavedData data = CivSavedData.get(level);
        BlockPos base = player.blockPosition().offset(0, 40, 0);
        for (int x = 0; x <= 80; x++) {
            for (int z = 0; z <= 50; z++) {
                level.setBlock(base.offset(x, -2, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(base.offset(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        Settlement west = data.foundNation(level, base.offset(10, 0, 25), level.random);
        Settlement east = data.foundNation(level, base.offset(70, 0, 25), level.random);
        Nation a = data.nation(east.nationId);
        Nation b = data.nation(west.nationId);
        a.era = Era.FUTURE;
        b.era = Era.MODERN;
        for (int i = 0; i < 24; i++) {
            west.population = Math.max(west.population, 1500);
            CivSimulation.step(level, data);
        }
        War w = Warfare.declare(level, data, a, b, War.Kind.CONQUEST, level.random);
        w.sieges.clear();
        War.Siege siege = new War.Siege(a.id, west.id, east.center);
        siege.front = 1.0;
        // Starts the siege's progress at -100 instead of whatever the constructor sets.
        siege.progress = -100;
        siege.tacticA = Tactic.AIR.ordinal();
        siege.tacticD = Tactic.AIR_DEFENSE.ordinal();
        siege.tacticAge = -100_000;
        w.sieges.add(siege);
        data.markWarDirty();
        player.teleportTo(level, base.getX() + 24.5, base.getY() + 16, base.getZ() + 52.5, 160f, 30f);
        LOGGER.info("[meldenix autotest] air siege scene");
    }

    private static void airSiegeTick(Minecraft mc) {
        // Offset from the jump to 50000; the mode runs until t reaches airSiegeTicks.
        int t = ticks - 50000;
        MinecraftServer server = mc.getSingleplayerServer();
        // Keep every siege in the scripted air phase.
        if (server != null && t % 100 == 0) {
            server.execute(() -> {
                CivSavedData data = CivSavedData.get(
                        server.overworld());
                for (War w : data.wars()) {
                    for (War.Siege s : w.sieges) {
                        s.progress = 0.3;
                        s.front = 1.0;
                        s.tacticA = Tactic.AIR.ordinal();
                        s.tacticD = Tactic.AIR_DEFENSE.ordinal();
                        s.tacticAge = -100_000;
                    }
                }
            });
        }
        // Every 300 ticks, sorts the client's aircraft into roles and logs the counts.
        if (t % 300 == 0) {
            // Count the client's aircraft by role.
            int bombers = 0, escorts = 0, strafers = 0, interceptors = 0, circling = 0, drones = 0;
            int diving = 0, leaving = 0;
            for (WarFx.Aircraft d : WarFx.aircraft) {
                // Leaving aircraft are counted only as leaving, whatever their kind.
                if (d.leaveAt >= 0) {
                    leaving++;
                    continue;
                }
                if (d.kind == WarFx.Aircraft.BOMBER) bombers++;
                else if (d.kind == WarFx.Aircraft.DRONE) {
                    if (d.diving) diving++;
                    else drones++;
                }
                else if (d.kind == WarFx.Aircraft.FIGHTER) {
                    if (d.escort) escorts++;
                    else if (d.strafe) strafers++;
                    else if (d.chase != null) interceptors++;
                    else circling++;
                }
            }
            LOGGER.info("[meldenix autotest] air t={} total={} bombers={} escorts={} strafers={} interceptors={} circlingFighters={} drones={} diving={} leaving={}",
                    t, WarFx.aircraft.size(),
                    bombers, escorts, strafers, interceptors,
                    circling, drones, diving, leaving);
        }
        // Example: with 1200 ticks, shots are taken at 600, named "mid", and at 1195, named "end",
        // because 1195 is not below 610.
        if (t == airSiegeTicks / 2 || t == airSiegeTicks - 5) {
            shot(mc, "meldenix_air_siege_" + (t < airSiegeTicks / 2 + 10 ? "mid" : "end") + ".png");
        }
        if (t >= airSiegeTicks) {
            LOGGER.info("[meldenix autotest] done (airsiege)");
            airSiegeTicks = 0;
            mc.stop();
        }
    }

    /** Measure snapshot, codec and per-tab render costs in the long-run world. */
    private static void phonePerfTick(Minecraft mc,
            MinecraftServer server) {
        // Counts from the tick the long run handed over. Tab measuring starts at t 20 and runs in
        // 140-tick phases, one per PhoneScreen tab.
        int t = ticks - phonePerfStart;
        PhoneScreen.Tab[] tabs = PhoneScreen.Tab.values();
        // Once, at t 1, on the server: world size counts, snapshot and codec timings, timings of
        // the parts the snapshot uses, then the camera moves above the settlements.
        if (t == 1) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayers().get(0);
                CivSavedData data = CivSavedData.get(player.serverLevel());
                int cells = 0, tiles = data.territory().size(), routeBlocks = 0;
                for (Settlement s : data.settlements()) cells += s.cells.size();
                for (Route r : data.routes()) routeBlocks += r.path.length;
                // The first snapshot is timed on its own; five more are averaged as the warm
                // figure, since warm is divided by 5e6 to give ms.
                long t0 = System.nanoTime();
                PhoneDataPayload payload = PhoneDataPayload.snapshot(player.serverLevel());
                long built = System.nanoTime() - t0;
                long warm = 0;
                for (int k = 0; k < 5; k++) {
                    long tk = System.nanoTime();
                    payload = PhoneDataPayload.snapshot(player.serverLevel());
                    warm += System.nanoTime() - tk;
                }
                LOGGER.info("[meldenix autotest] phoneperf snapshot: first %.1f ms, warm avg %.1f ms"
                        .formatted(built / 1e6, warm / 5e6));
                // An unpooled Netty buffer receives one encode; its readable bytes give the
                // payload size before decoding.
                io.netty.buffer.ByteBuf raw = io.netty.buffer.Unpooled.buffer();
                FriendlyByteBuf buf = new FriendlyByteBuf(raw);
                long t1 = System.nanoTime();
                PhoneDataPayload.STREAM_CODEC.encode(buf, payload);
                long encoded = System.nanoTime() - t1;
                int bytes = buf.readableBytes();
                long t2 = System.nanoTime();
                // The decode reads back the same bytes, and the buffer is released once it is
                // done.
                PhoneDataPayload.STREAM_CODEC.decode(buf);
                long decoded = System.nanoTime() - t2;
                raw.release();
                // Time individual parts that feed the snapshot.
                long s0 = System.nanoTime();
                for (Nation nn : data.nations()) Technology.progress(nn);
                long s1 = System.nanoTime();
                WorldUnion.blocs(data);
                long s2 = System.nanoTime();
                int sieges = 0;
                for (War w : data.wars()) {
                    for (War.Siege sg : w.sieges) {
                        Settlement tg = data.byId(sg.target);
                        if (tg != null) {
                            WarPayload.seaPoint(player.serverLevel(), BlockPos.of(tg.center));
                            sieges++;
                        }
                    }
                }
                long s3 = System.nanoTime();
                for (Nation nn : data.nations()) nn.years();
                long s4 = System.nanoTime();
                for (War w : data.wars()) {
                    for (War.Siege sg : w.sieges) Warfare.frontPoint(data, sg);
                }
                long s5 = System.nanoTime();
                LOGGER.info("[meldenix autotest] phoneperf parts: tech %.1f ms, blocs %.1f ms, seaPoint %.1f ms (%d sieges), years %.1f ms, front %.1f ms"
                        .formatted((s1 - s0) / 1e6, (s2 - s1) / 1e6, (s3 - s2) / 1e6, sieges,
                                (s4 - s3) / 1e6, (s5 - s4) / 1e6));
                LOGGER.info("[meldenix autotest] phoneperf world: nations %d, settlements %d, city cells %d, territory tiles %d, route blocks %d, ruins %d"
                        .formatted(data.nations().size(), data.settlements().size(), cells, tiles,
                                routeBlocks, data.ruins().size()));
                LOGGER.info("[meldenix autotest] phoneperf payload: %d KB, build %.1f ms, encode %.1f ms, decode %.1f ms"
                        .formatted(bytes / 1024, built / 1e6, encoded / 1e6, decoded / 1e6));
                // Stand above the centroid of all settlements.
                double x = 0, z = 0;
                for (Settlement s : data.settlements()) {
                    x += s.centerPos().getX();
                    z += s.centerPos().getZ();
                }
                int n = Math.max(1, data.settlements().size());
                player.teleportTo(player.serverLevel(), x / n, player.getY() + 30, z / n, 0f, 60f);
            });
        }
        // Per tab: open, let it settle, measure, next.
        int phase = (t - 20) / 140;
        int local = (t - 20) % 140;
        if (t >= 20 && phase < tabs.length) {
            PhoneScreen.Tab tab = tabs[phase];
            if (local == 0) openPhone(mc, server, tab);
            if (local == 40) {
                // Resets the PhoneScreen counters 40 ticks after the tab opens, so the measurement
                // leaves out the opening ticks.
                PhoneScreen.perfRenderNanos = 0;
                PhoneScreen.perfFrames = 0;
                PhoneScreen.perfUpdateNanos = 0;
                PhoneScreen.perfUpdates = 0;
                Arrays.fill(PhoneScreen.perfMap, 0L);
                PhoneScreen.perfRowsSkipped = 0;
                PhoneScreen.perfRowsDrawn = 0;
                phonePerfWall = System.nanoTime();
            }
            if (local == 139) {
                // Wall time since the reset, used for the overall frames per second; the divisor
                // is at least 1e-6, so it is never zero.
                double wall = (System.nanoTime() - phonePerfWall) / 1e9;
                LOGGER.info(("[meldenix autotest] phoneperf %s: render %.2f ms/frame over %d frames (%.0f fps overall)"
                        + ", update %.1f ms x %d")
                        .formatted(tab,
                                PhoneScreen.perfFrames == 0 ? 0.0
                                        : PhoneScreen.perfRenderNanos / 1e6 / PhoneScreen.perfFrames,
                                PhoneScreen.perfFrames,
                                PhoneScreen.perfFrames / Math.max(1e-6, wall),
                                PhoneScreen.perfUpdates == 0 ? 0.0
                                        : PhoneScreen.perfUpdateNanos / 1e6 / PhoneScreen.perfUpdates,
                                PhoneScreen.perfUpdates));
                LOGGER.info("[meldenix autotest] phoneperf %s rows: drawn %d skipped %d per frame"
                        .formatted(tab, PhoneScreen.perfRowsDrawn
                                / Math.max(1, PhoneScreen.perfFrames),
                                PhoneScreen.perfRowsSkipped
                                / Math.max(1, PhoneScreen.perfFrames)));
                if (tab == PhoneScreen.Tab.HISTORY) {
                    shot(mc, "meldenix_perf_history.png");
                }
                if (tab == PhoneScreen.Tab.MAP) {
                    shot(mc, "meldenix_perf_map.png");
                    StringBuilder parts = new StringBuilder();
                    // Labels perfMap indices 0 to 6 in order. Each entry is turned into
                    // milliseconds per frame using the frame count, which is at least 1.
                    String[] names = {"territory", "roads", "cities", "ruins", "markers", "labels", "rest"};
                    for (int k = 0; k < names.length; k++) {
                        parts.append("%s %.2f ".formatted(names[k],
                                PhoneScreen.perfMap[k] / 1e6
                                        / Math.max(1, PhoneScreen.perfFrames)));
                    }
                    LOGGER.info("[meldenix autotest] phoneperf map parts (ms/frame): {}", parts);
                }
            }
        }
        // Stops after the last tab's window, at 20 plus 140 ticks per tab.
        if (t >= 20 + tabs.length * 140) {
            LOGGER.info("[meldenix autotest] done (phoneperf)");
            phonePerfStart = 0;
            mc.stop();
        }
    }

    // Optional forced war during the long run: scenario name and the year it starts.
    private static int forcedYear = -1;
    /**
     * Forced war scenario, "war" or "nukewar"; null means none. forcedYear is the year it was
     * asked for, or -1.
     */
    private static String forcedScenario;

    /** Found eight nations around the player on solid ground. */
    private static void longRunSetup(ServerPlayer player) {
        // Looks for solid ground near eight points about 100 blocks from the player, and founds a
        // nation at each point where ground turns up.
        ServerLevel level = player.serverLevel();
        CivSavedData data = CivSavedData.get(level);
        BlockPos o = player.blockPosition();
        int[][] spots = {{-100, -100}, {0, -110}, {100, -100}, {-110, 0},
                {110, 0}, {-100, 100}, {0, 110}, {100, 100}};
        int founded = 0;
        for (int i = 0; i < spots.length; i++) {
            // Search outward from the spot for solid ground.
            BlockPos ground = null;
            // Searches square rings of radius 0 to 24 in steps of 4, on a grid 4 blocks apart; the
            // loops stop at the first block findGround returns. Example: radius 4 checks nine
            // points from -4 to +4 in both axes.
            for (int r = 0; ground == null && r <= 24; r += 4) {
                for (int dx = -r; ground == null && dx <= r; dx += 4) {
                    for (int dz = -r; ground == null && dz <= r; dz += 4) {
                        ground = Colonization.findGround(level,
                                o.getX() + spots[i][0] + dx, o.getZ() + spots[i][1] + dz);
                    }
                }
            }
            // A spot with no ground is skipped, so fewer than eight nations may be founded.
            if (ground == null) continue;
            Settlement s = data.foundNation(level, ground, level.random);
            // Alternate Modern and Industrial.
            data.nation(s.nationId).era = (i % 2 == 0)
                    ? Era.MODERN : Era.INDUSTRIAL;
            founded++;
        }
        LOGGER.info("[meldenix autotest] longrun: founded {} nations, total {}",
                founded, data.nations().size());
    }

    /**
     * Sums Warfare.strength over the nation ids of one war side, skipping ids that no longer
     * resolve to a nation.
     */
    private static double sideStrength(CivSavedData data, IntList side) {
        double sum = 0;
        for (int id : side) {
            Nation n = data.nation(id);
            if (n != null) sum += Warfare.strength(data, n);
        }
        return sum;
    }

    /** Replace all wars with a world war between the strongest nations,
     *  optionally arming them and starting a full nuclear exchange. */
    private static void forceWar(ServerLevel level,
            CivSavedData data, boolean nuclear) {
        // Sorted from strongest to weakest: the comparator passes y before x.
        List<Nation> ns = new ArrayList<>(data.nations());
        ns.sort((x, y) -> Double.compare(Warfare.strength(data, y), Warfare.strength(data, x)));
        if (ns.size() < 2) {
            return;
        }
        if (nuclear) {
            // Arm the four strongest nations.
            for (Nation n : ns.subList(0, Math.min(4, ns.size()))) {
                if (!n.era.atLeast(Era.MODERN)) {
                    n.era = Era.MODERN;
                }
                n.warheads = Math.max(n.warheads, 20);
            }
        }
        // All existing wars are dropped before the strongest two are set against each other.
        data.wars().clear();
        War w = Warfare.declare(level, data, ns.get(0), ns.get(1), War.Kind.CONQUEST, level.random);
        // With four or more nations, the third strongest joins side A and the fourth side B,
        // unless declare already included them.
        if (ns.size() >= 4) {
            if (!w.involves(ns.get(2).id)) w.sideA.add(ns.get(2).id);
            if (!w.involves(ns.get(3).id)) w.sideB.add(ns.get(3).id);
        }
        w.worldWar = true;
        if (nuclear) {
            Strategic.fullExchange(level, data, w, level.random);
        }
        LOGGER.info("[meldenix autotest] forced {} at year {}: {} vs {}, strikes queued {}",
                nuclear ? "NUCLEAR war" : "world war", data.year(), w.sideA, w.sideB,
                data.strikes().size());
    }

    /** Resolve queued strikes right away by zeroing their delay, for a few rounds. */
    private static void flushStrikes(ServerLevel level,
            CivSavedData data) {
        // At most six rounds, and only while strikes are queued; each round resolves the current
        // list, so strikes still queued after a tick get another round.
        for (int round = 0; round < 6 && !data.strikes().isEmpty(); round++) {
            List<Strategic.Strike> now = new ArrayList<>();
            for (Strategic.Strike st : data.strikes()) {
                // Each strike is copied with the same fields but a delay of 0, then the queue is
                // replaced wholesale before Strategic.tick runs.
                now.add(new Strategic.Strike(st.kind(), st.attacker(), st.target(), st.pos(), 0, st.intercepted()));
            }
            data.strikes().clear();
            data.strikes().addAll(now);
            Strategic.tick(level, data);
        }
    }

    private static void longRunTick(Minecraft mc,
            MinecraftServer server) {
        // Waits while the previous batch is still running on the server thread.
        if (longRunBusy) {
            return;
        }
        // When the target is reached, it either hands over to the phone probe, which starts
        // counting from this tick, or stops.
        if (longRunDone >= longRunYears) {
            longRunYears = 0;
            if (phonePerf) {
                phonePerfStart = ticks;
                return;
            }
            LOGGER.info("[meldenix autotest] done (longrun)");
            mc.stop();
            return;
        }
        longRunBusy = true;
        server.execute(() -> {
            ServerLevel level = server.getPlayerList()
                    .getPlayers().get(0).serverLevel();
            CivSavedData data = CivSavedData.get(level);
            // Each batch runs 24 simulation steps and counts as two years.
            for (int i = 0; i < 24; i++) {
                CivSimulation.step(level, data);
            }
            longRunDone += 2;
            // longRunDone only takes even values, so an odd forced year rounds up. Example:
            // forcedYear 7 fires at 8, forcedYear 10 at 10.
            if (forcedScenario != null && longRunDone == forcedYear + forcedYear % 2) { // an odd year waits for the next step
                forceWar(level, data, forcedScenario.equals("nukewar"));
            }
            flushStrikes(level, data);
                    // Log nations short on food.
                    for (Nation n : data.nations()) {
                        // Only nations whose food ratio is below 0.6 are logged.
                        if (n.foodRatio >= 0.6) continue;
                        double pop = 0;
                        for (Settlement x : data.settlementsOf(n.id)) pop += x.population;
                        LOGGER.info("[meldenix autotest] hungry %d: %s food %.2f settlements %d pop %.0f produced %.1f needed %.1f imported %.1f treasury %.0f era %d war %b"
                                .formatted(longRunDone, n.name, n.foodRatio, data.settlementsOf(n.id).size(), pop,
                                        n.lastFoodProduced, n.lastFoodNeeded, n.lastFoodImported,
                                        n.treasury, n.era.ordinal(), n.inWar));
                    }
                    // World economy in one line.
                    double real = 0, pop = 0, stock = 0, unemp = 0, stab = 0, cpi = 0, trade = 0, damage = 0;
                    int cnt = 0;
                    for (Nation n : data.nations()) {
                        real += n.eco.gdpRealYear;
                        stock += n.eco.stockIndex;
                        unemp += n.eco.unemployment;
                        stab += n.eco.stability;
                        cpi += n.eco.cpi;
                        damage = Math.max(damage, n.eco.warDamage);
                        cnt++;
                    }
                    for (Settlement x : data.settlements()) pop += x.population;
                    // Each relation's last trade volume is multiplied by 12 and summed into this
                    // line's trade figure.
                    for (Relation r : data.relations()) trade += r.lastTradeVolume * 12;
                    cnt = Math.max(1, cnt);
                    LOGGER.info(("[meldenix autotest] longrun econ %d | real %.0f pop %.0f stock %.0f unemp %.3f"
                            + " stab %.1f cpi %.2f trade %.0f damage %.2f winter %.2f nations %d strikes %d gametime %d")
                            .formatted(longRunDone, real, pop, stock / cnt, unemp / cnt, stab / cnt,
                                    cpi / cnt, trade, damage, Strategic.winter(data),
                                    data.nations().size(), data.strikes().size(), level.getGameTime()));
                    boolean world = false;
                    for (War w : data.wars()) world |= w.worldWar;
                    // Share of the world population living in nations at war; 0 when the total
                    // population is 0.
                    double popAll = 0, popWar = 0;
                    for (Nation n : data.nations()) {
                        double nationPop = 0;
                        for (Settlement x : data.settlementsOf(n.id)) nationPop += x.population;
                        popAll += nationPop;
                        if (n.inWar) popWar += nationPop;
                    }
                    StringBuilder px = new StringBuilder();
                    // Each market price is divided by the good's base price, so 1.00 means the
                    // base price.
                    for (Good gd : Good.ALL) {
                        px.append(String.format("%.2f ", data.market().price[gd.ordinal()] / gd.basePrice));
                    }
                    LOGGER.info(("[meldenix autotest] longrun px %d %d %d %.2f | %s"
                            + "| war %.2f blockade %.2f")
                            .formatted(longRunDone, world ? 1 : 0, data.wars().size(),
                            popAll <= 0 ? 0 : popWar / popAll, px, WorldMarket.warShare,
                            WorldMarket.blockShare));
                    // The full report runs only every 20 years and on the final batch. Example:
                    // with 50 years it runs at 20, 40 and 50. The busy flag must be cleared on
                    // this early return too.
                    if (longRunDone % 20 != 0 && longRunDone < longRunYears) { longRunBusy = false; return; }
                    // Per-nation summary.
                    StringBuilder eras = new StringBuilder();
                    for (Nation n : data.nations()) {
                        eras.append(n.name).append('(').append(n.era.ordinal())
                                .append(",s").append(data.settlementsOf(n.id).size())
                                .append(",st").append((int) n.eco.stability)
                                .append(",nk").append(n.warheads).append(") ");
                    }
                    LOGGER.info("[meldenix autotest] longrun year {}: nations {} wars {} | {}",
                            longRunDone, data.nations().size(), data.wars().size(), eras);
                    LOGGER.info("[meldenix autotest] longrun events: {}", data.eventCounts);
                    double nationCount = 0, unrest = 0, tax = 0, war = 0, weary = 0, crisis = 0;
                    double food = 0, unemployment = 0, infl = 0, stability = 0, conf = 0, goods = 0;
                    for (Nation n : data.nations()) {
                        nationCount++;
                        unrest += n.eco.unrest;
                        tax += n.eco.taxRate;
                        war += n.inWar ? 1 : 0;
                        weary += n.warWeariness;
                        crisis += n.eco.debtCrisis ? 1 : 0;
                        food += n.foodRatio;
                        goods += n.goodsRatio;
                        unemployment += n.eco.unemployment;
                        infl += n.eco.inflation;
                        stability += n.eco.stability;
                        conf += n.eco.confidence;
                    }
                    // Growth of nations at war vs at peace.
                    double gw = 0, nw = 0, gp = 0, np = 0, money = 0;
                    for (Nation n : data.nations()) {
                        // Average growth is kept apart for nations at war and at peace; each
                        // average is 0 when its group is empty.
                        if (n.inWar) { gw += n.eco.growth(); nw++; }
                        else { gp += n.eco.growth(); np++; }
                        money = Math.max(money, n.eco.money);
                    }
                    for (War w : data.wars()) {
                        // Casualty share is dead divided by living plus dead, so it is measured
                        // against the side's size before losses. Example: 200 dead and 800 living
                        // is 20%.
                        double popA = 0, popB = 0;
                        for (int id : w.sideA) for (Settlement x : data.settlementsOf(id)) popA += x.population;
                        for (int id : w.sideB) for (Settlement x : data.settlementsOf(id)) popB += x.population;
                        LOGGER.info("[meldenix autotest] longrun war: %s%s %d years, sides %d:%d, sieges %d, captured %d:%d, dead %.0f:%.0f of pop %.0f:%.0f (%.1f%%:%.1f%%), strength %.0f:%.0f"
                                .formatted(w.kind, w.worldWar ? "(world)" : "", data.year() - w.startYear,
                                        w.sideA.size(), w.sideB.size(), w.sieges.size(),
                                        w.capturedByA, w.capturedByB, w.casualtiesA, w.casualtiesB,
                                        popA, popB, popA > 0 ? w.casualtiesA / (popA + w.casualtiesA) * 100.0 : 0,
                                        popB > 0 ? w.casualtiesB / (popB + w.casualtiesB) * 100.0 : 0,
                                        sideStrength(data, w.sideA), sideStrength(data, w.sideB)));
                    }
                    int sieges = 0, leap = 0, third = 0;
                    for (War w : data.wars()) {
                        for (War.Siege sg : w.sieges) {
                            Settlement tgt = data.byId(sg.target);
                            if (tgt == null) continue;
                            sieges++;
                            BlockPos st = BlockPos.of(sg.staging);
                            BlockPos tc = tgt.centerPos();
                            double len = Math.max(1, Math.sqrt(st.distSqr(tc)));
                            // Leapfrog: same-side settlements standing between staging and target.
                            boolean jumped = false;
                            for (Settlement o : data.settlements()) {
                                if (o == tgt || w.sideOf(o.nationId) != w.sideOf(tgt.nationId)) continue;
                                BlockPos oc = o.centerPos();
                                // t is where the other settlement's center projects onto the line
                                // from staging to target. Example: staging (0,0), target (100,0)
                                // and a settlement at (50,6) give t 0.5, a distance of 6 from the
                                // line, and a leapfrog.
                                double t = ((double) (oc.getX() - st.getX()) * (tc.getX() - st.getX())
                                        + (double) (oc.getZ() - st.getZ()) * (tc.getZ() - st.getZ())) / (len * len);
                                if (t <= 0.05 || t >= 0.95) continue;
                                double lineX = st.getX() + t * (tc.getX() - st.getX());
                                double lineZ = st.getZ() + t * (tc.getZ() - st.getZ());
                                if (Math.hypot(oc.getX() - lineX, oc.getZ() - lineZ) < 10) jumped = true;
                            }
                            if (jumped) leap++;
                            // Lines crossing a third party's territory.
                            int samples = 0, foreign = 0;
                            // Samples points along the line from 10% to 90% of the way. A siege
                            // counts as crossing a third party when more than 30% of the samples
                            // lie on territory owned by a nation outside the war.
                            for (double t = 0.1; t <= 0.9; t += 0.05) {
                                BlockPos sp = new BlockPos(
                                        (int) (st.getX() + t * (tc.getX() - st.getX())), 0,
                                        (int) (st.getZ() + t * (tc.getZ() - st.getZ())));
                                int owner = data.territory().get(Territory.keyOf(sp));
                                samples++;
                                if (owner != 0 && !w.involves(owner)) foreign++;
                            }
                            if (foreign > samples * 0.3) third++;
                        }
                    }
                    int maxNk = 0, maxSat = 0, maxMd = 0, maxSh = 0, nuclearPowers = 0;
                    for (Nation nn : data.nations()) {
                        maxNk = Math.max(maxNk, nn.warheads);
                        maxSat = Math.max(maxSat, nn.satellites);
                        maxMd = Math.max(maxMd, nn.missileDefense);
                        maxSh = Math.max(maxSh, nn.shieldLevel);
                        if (nn.warheads > 0) nuclearPowers++;
                    }
                    // Trade volume and how deep the dependencies run.
                    double volume = 0, topDep = 0;
                    int bigDeps = 0;
                    for (Relation r : data.relations()) volume += r.lastTradeVolume * 12;
                    for (Nation b : data.nations()) {
                        for (Nation s : data.nations()) {
                            if (b == s) continue;
                            // One-element array filled by topDependence with the largest
                            // dependence share of b on s; shares of 0.4 or more count as deep.
                            double[] sh = new double[1];
                            Trade.topDependence(data, b, s.id, sh);
                            topDep = Math.max(topDep, sh[0]);
                            if (sh[0] >= 0.4) bigDeps++;
                        }
                    }
                    // Relative price and production/use ratio per good.
                    StringBuilder mk = new StringBuilder();
                    for (Good gd : Good.ALL) {
                        double made = 0, used = 0;
                        for (Nation nn : data.nations()) {
                            made += nn.eco.produced[gd.ordinal()];
                            used += nn.eco.demand[gd.ordinal()] + nn.eco.construction[gd.ordinal()];
                        }
                        mk.append(gd.key()).append(String.format(" %.2f(%.2f) ",
                                data.market().price[gd.ordinal()] / gd.basePrice,
                                used <= 0 ? 0 : made / used));
                    }
                    // World totals.
                    double realSum = 0, cpiSum = 0, popSum = 0;
                    for (Nation nn : data.nations()) {
                        realSum += nn.eco.gdpRealYear;
                        cpiSum += nn.eco.cpi;
                    }
                    for (Settlement ss : data.settlements()) popSum += ss.population;
                    LOGGER.info(("[meldenix autotest] longrun market: %s| world real %.0f pop %.0f"
                            + " avg cpi %.2f")
                            .formatted(mk, realSum, popSum, cpiSum / Math.max(1, data.nations().size())));
                    // Relations between nations in contact.
                    int pairs = 0, allied = 0, nap = 0, hostile = 0, ceasefire = 0;
                    double opSum = 0, opMin = 999, detSum = 0, interSum = 0;
                    for (Relation r : data.relations()) {
                        if (!r.contact) continue;
                        Nation ra = data.nation(r.a);
                        Nation rb = data.nation(r.b);
                        if (ra == null || rb == null) continue;
                        pairs++;
                        if (r.alliance) allied++;
                        if (r.nonAggression) nap++;
                        // A relation counts as in ceasefire while the current year is before its
                        // ceasefireUntil.
                        if (data.year() < r.ceasefireUntil) ceasefire++;
                        // Each pair is judged by the lower of its two opinions; a pair is hostile
                        // at -55 or below when it is not an alliance.
                        double op = Math.min(r.opinionA, r.opinionB);
                        opSum += op;
                        opMin = Math.min(opMin, op);
                        if (op <= -55 && !r.alliance) hostile++;
                        detSum += Strategic.deterrence(data, ra, rb);
                        interSum += Trade.interdependence(data, ra, rb);
                    }
                    if (pairs > 0) LOGGER.info(("[meldenix autotest] longrun peace: pairs %d allied %d nap %d"
                            + " ceasefire %d | opinion min %.0f avg %.0f, hostile(<=-55) %d"
                            + " | deterrence %.2f interdependence %.2f")
                            .formatted(pairs, allied, nap, ceasefire, opMin, opSum / pairs, hostile,
                                    detSum / pairs, interSum / pairs));
                    LOGGER.info(("[meldenix autotest] longrun trade: links %d, yearly volume %.0f,"
                            + " deep dependencies(>=40%%) %d, max %.0f%%")
                            .formatted(data.links.size(), volume, bigDeps, topDep * 100));
                    // Strongest skill per nation, when clearly above baseline.
                    StringBuilder skills = new StringBuilder();
                    for (Nation nn : data.nations()) {
                        // Only a skill above the baseline 1 can become best, and only 1.2 or more
                        // is logged.
                        double best = 1;
                        int bestK = 0;
                        for (int k = 0; k < 4; k++) {
                            if (nn.eco.skill[k] > best) { best = nn.eco.skill[k]; bestK = k; }
                        }
                        if (best >= 1.2) {
                            skills.append(nn.name).append(':').append(NationEconomy.SKILL_GOODS[bestK].key())
                                    .append(String.format("%.2f ", best));
                        }
                    }
                    LOGGER.info("[meldenix autotest] longrun skills: {}", skills);
                    // Exchange rates and finance.
                    StringBuilder fx = new StringBuilder();
                    double fxMin = 99, fxMax = 0;
                    for (Nation nn : data.nations()) {
                        fxMin = Math.min(fxMin, nn.eco.fxRate);
                        fxMax = Math.max(fxMax, nn.eco.fxRate);
                        fx.append(String.format("%.2f ", nn.eco.fxRate));
                    }
                    LOGGER.info("[meldenix autotest] longrun fx: min %.2f max %.2f | %s".formatted(fxMin, fxMax, fx));
                    StringBuilder st = new StringBuilder();
                    double kMin = 9, kMax = 0, levMax = 0, rateSum = 0;
                    for (Nation nn : data.nations()) {
                        st.append(Math.round(nn.eco.stockIndex)).append(' ');
                        kMin = Math.min(kMin, nn.eco.capitalFactor);
                        kMax = Math.max(kMax, nn.eco.capitalFactor);
                        // Leverage is credit divided by twelve times trendReal; nations whose
                        // trendReal is 0 or less count as 0.
                        levMax = Math.max(levMax, nn.eco.trendReal <= 0 ? 0
                                : nn.eco.credit / (nn.eco.trendReal * 12));
                        rateSum += nn.eco.rate;
                    }
                    LOGGER.info("[meldenix autotest] longrun last crash leverage %.2f".formatted(Finance.lastCrashLeverage));
                    LOGGER.info(("[meldenix autotest] longrun finance: capital %.2f~%.2f,"
                            + " max credit %.0f%%, avg rate %.1f%% | stocks %s")
                            .formatted(kMin, kMax, levMax * 100, rateSum / Math.max(1, data.nations().size()) * 100, st));
                    LOGGER.info(("[meldenix autotest] longrun arsenal: nuclear powers %d, max warheads %d,"
                            + " satellites %d, missile defense %d, shield %d")
                            .formatted(nuclearPowers, maxNk, maxSat, maxMd, maxSh));
                    LOGGER.info("[meldenix autotest] longrun sieges: %d active, leapfrog %d, across third party %d"
                            .formatted(sieges, leap, third));
                    LOGGER.info("[meldenix autotest] longrun growth: war %.3f (%d) peace %.3f (%d) maxMoney %.2f"
                            .formatted(nw > 0 ? gw / nw : 0, (int) nw, np > 0 ? gp / np : 0, (int) np, money));
                    if (nationCount > 0) {
                        LOGGER.info(("[meldenix autotest] longrun avg: stab %.1f unrest %.1f tax %.3f"
                                + " inWar %.2f weary %.2f crisis %.2f"
                                + " food %.2f goods %.2f unemp %.3f infl %.3f conf %.2f")
                                .formatted(stability / nationCount, unrest / nationCount, tax / nationCount, war / nationCount,
                                        weary / nationCount, crisis / nationCount, food / nationCount, goods / nationCount,
                                        unemployment / nationCount, infl / nationCount, conf / nationCount));
                    }
                    // Cleared as the last step of a full report, so the next client tick can queue
                    // another batch.
                    longRunBusy = false;
                });
    }

    // ===== Ship sampling and the future-era scenario =====
    private static int shipSamples;
    private static int shipsOnLand;
    private static boolean navalCoast;
    /**
     * Tick at which futureScene was queued; -1 until warTimeline reaches its last mark.
     */
    private static int futureFrom = -1;
    private static int futureA;
    /**
     * Settlement ids picked by futureScene; futureFire fires at them with index 0, 1 and 2.
     */
    private static int salvoTarget, cannonTarget, mirvTarget;
    /**
     * Each weapon has its own effect start time and last seen age, so its marks fire once each,
     * independently of the other weapons.
     */
    private static long salvoStart = -1, salvoLast = -1;
    private static long cannonStart = -1, cannonLast = -1;
    private static long mirvStart = -1, mirvLast = -1;
    private static BlockPos nukeBase;
    /**
     * Set by nukeScene: nukeTarget and shieldCity are settlement ids, nukeAttacker is a nation id.
     */
    private static int nukeTarget, nukeAttacker, shieldCity;

    /** Four nations for the orbital weapons: attacker a, targets b, c and d. */
    private static void futureScene(ServerPlayer player) {
        // Founds four nations on a 111 by 101 grass field. a is armed with satellites, a laser
        // cannon, warheads and MIRV; b and c have no shield, and d has missile defense.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        CivSavedData data = CivSavedData.get(level);
        BlockPos base = origin.offset(-170, 70, -150);
        for (int x = 0; x <= 110; x++) {
            for (int z = 0; z <= 100; z++) {
                level.setBlock(base.offset(x, -2, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(base.offset(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        Settlement a = data.foundNation(level, base.offset(95, 0, 15), level.random);
        Settlement b = data.foundNation(level, base.offset(22, 0, 30), level.random);
        Settlement c = data.foundNation(level, base.offset(58, 0, 40), level.random);
        Settlement d = data.foundNation(level, base.offset(30, 0, 85), level.random);
        for (Settlement ss : List.of(a, b, c, d)) {
            data.nation(ss.nationId).era = Era.FUTURE;
        }
        // The MIRV target stays Modern.
        data.nation(d.nationId).era = Era.MODERN;
        for (int i = 0; i < 20; i++) {
            for (Settlement ss : List.of(b, c, d)) {
                ss.population = Math.max(ss.population, 900);
            }
            CivSimulation.step(level, data);
        }
        Nation na = data.nation(a.nationId);
        na.satellites = 4;
        na.laserCannon = true;
        // Ready year 0, so the cannon is ready now; futureFire resets it again just before firing.
        na.cannonReadyYear = 0;
        na.warheads = 2;
        na.mirv = true;
        data.nation(b.nationId).shieldLevel = 0;
        data.nation(c.nationId).shieldLevel = 0;
        data.nation(d.nationId).missileDefense = 2;
        futureA = na.id;
        salvoTarget = b.id;
        cannonTarget = c.id;
        mirvTarget = d.id;
        // Ends any nuclear winter left from the world-war scene.
        data.winterEnd = 0;
        data.markWarDirty();
        player.teleportTo(level, base.getX() + 40.5, base.getY() + 14, base.getZ() + 74.5, 165f, 18f);
    }

    /**
     * Fire one orbital-era weapon (0 salvo, 1 laser cannon, 2 MIRV) at its
     * target and frame the shot. Runs on the server thread.
     */
    private static void futureFire(MinecraftServer server, int what) {
        // Queued on the server thread; the target is looked up from the stored id, and the shot is
        // skipped with a log line if the nation or settlement is gone.
        server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayers().get(0);
            ServerLevel level = p.serverLevel();
            CivSavedData d = CivSavedData.get(level);
            Nation a = d.nation(futureA);
            Settlement t = d.byId(
                    what == 0 ? salvoTarget : what == 1 ? cannonTarget : mirvTarget);
            if (a == null || t == null) {
                LOGGER.info("[meldenix autotest] future fire {} skipped", what);
                return;
            }
            // Camera south of the target, facing it.
            BlockPos tc = t.centerPos();
            // Camera 42 blocks south of the target. For the salvo it looks down 14 degrees; for
            // the laser it tilts up 4 degrees.
            double cx = tc.getX() + 6.5, cz = tc.getZ() + 42.5;
            float yaw = (float) Math.toDegrees(Math.atan2(
                    -(tc.getX() + 0.5 - cx), (tc.getZ() + 0.5) - cz));
            if (what != 2) {
                p.teleportTo(level, cx, tc.getY() + 12, cz, yaw, what == 1 ? -4f : 14f);
            }
            switch (what) {
                case 0 -> Strategic.orbitalSalvo(level, d, a, t, level.random, false);
                case 1 -> {
                    a.cannonReadyYear = 0;
                    Strategic.fireCannon(level, d, a, t, level.random, false);
                }
                default -> {
                    // The MIRV gets its own camera, 34 blocks south and looking up, and is
                    // launched by the same launchAt call that nukeLaunch uses.
                    BlockPos c = t.centerPos();
                    p.teleportTo(level, c.getX() + 10.5, c.getY() + 8, c.getZ() + 34.5,
                            165f, -8f);
                    Strategic.launchAt(level, d, a, t, level.random, false);
                }
            }
        });
    }

    /** Drive the three future-era stages from the live effect stream. */
    private static void futureTimeline(Minecraft mc,
            MinecraftServer server) {
        // Closes any pause screen so effects keep being sampled.
        if (mc.screen instanceof PauseScreen) mc.setScreen(null);
        // The salvo fires 60 ticks in. Each later weapon is fired from the previous weapon's
        // timeline, so the stages run one after another.
        if (ticks - futureFrom == 60) futureFire(server, 0);
        long now = mc.level.getGameTime();
        for (ClientWar.ActiveEffect e : ClientWar.effects(now)) {
            if (e.effect().kind() == CivSavedData.Effect.ORBITAL_SALVO && salvoStart < 0) salvoStart = e.start();
            if (e.effect().kind() == CivSavedData.Effect.ORBITAL_LASER && cannonStart < 0) cannonStart = e.start();
            // A launch whose data has bit 3 (value 8) set is taken as the MIRV; the first matching
            // effect fixes each start time.
            if (e.effect().kind() == CivSavedData.Effect.NUKE_LAUNCH && (e.effect().data() & 8) != 0 && mirvStart < 0) mirvStart = e.start();
        }
        // Stop even if a stage never fires.
        if (ticks - futureFrom > 3000) {
            LOGGER.info("[meldenix autotest] done (future timeout)");
            mc.stop();
            return;
        }
        // --- 1. Orbital salvo ---
        if (salvoStart >= 0) {
            long t = now - salvoStart;
            long last = salvoLast;
            if (t != last) {
                salvoLast = t;
                if (crossed(last, t, 30)) shot(mc, "meldenix_50_orbital_salvo_target.png");
                if (crossed(last, t, 66)) shot(mc, "meldenix_51_orbital_salvo_rods.png");
                if (crossed(last, t, 200)) shot(mc, "meldenix_53_orbital_salvo_after.png");
                // 220 ticks after the salvo effect began, the cannon is fired, which starts stage
                // 2.
                if (crossed(last, t, 220)) futureFire(server, 1);   // → cannon
            }
        }
        // --- 2. Laser cannon: charge → beam → blast ---
        if (cannonStart >= 0) {
            long t = now - cannonStart;
            long last = cannonLast;
            if (t != last) {
                cannonLast = t;
                if (crossed(last, t, 40)) shot(mc, "meldenix_56_laser_charge.png");
                if (crossed(last, t, 72)) shot(mc, "meldenix_56b_laser_charge_full.png");
                if (crossed(last, t, 105)) shot(mc, "meldenix_57_laser_beam.png");
                if (crossed(last, t, 138)) shot(mc, "meldenix_58_laser_blast.png");
                if (crossed(last, t, 160)) shot(mc, "meldenix_58b_laser_blast2.png");
                if (crossed(last, t, 260)) shot(mc, "meldenix_59_laser_after.png");
                // 270 ticks after the cannon effect began, the MIRV is launched, which starts
                // stage 3.
                if (crossed(last, t, 270)) futureFire(server, 2);   // → MIRV
            }
        }
        // --- 3. MIRV, then orbital debris at night ---
        if (mirvStart >= 0) {
            long t = now - mirvStart;
            long last = mirvLast;
            if (t != last) {
                mirvLast = t;
                if (crossed(last, t, 160)) shot(mc, "meldenix_60_mirv_incoming.png");
                if (crossed(last, t, 196)) shot(mc, "meldenix_61_mirv_split.png");
                if (crossed(last, t, 205)) shot(mc, "meldenix_61b_mirv_interceptors.png");
                if (crossed(last, t, 238)) shot(mc, "meldenix_62_mirv_reentry.png");
                if (crossed(last, t, 263)) shot(mc, "meldenix_63_mirv_blast.png");
                if (crossed(last, t, 330)) shot(mc, "meldenix_63b_mirv_after.png");
                // Night with orbital debris and an effect below the player; look up.
                if (crossed(last, t, 340)) server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayers().get(0);
                    p.serverLevel().setDayTime(18000L);
                    Strategic.addDebris(p.serverLevel(),
                            CivSavedData.get(p.serverLevel()), 3, p.serverLevel().random);
                    CivSavedData.get(p.serverLevel()).addEffect(new CivSavedData.Effect(
                            CivSavedData.Effect.ORBITAL_BATTLE, p.blockPosition().offset(0, -60, -20).asLong(), 0xFF4040, 0x4080FF, null, null));
                    p.teleportTo(p.serverLevel(), p.getX(), p.getY(), p.getZ(), 160f, -35f);
                });
                if (crossed(last, t, 460)) {
                    mc.options.hideGui = false;
                    shot(mc, "meldenix_54_kessler_night.png");
                }
                if (crossed(last, t, 475)) shot(mc, "meldenix_54b_kessler_night2.png");
                if (crossed(last, t, 480)) mc.options.hideGui = true;
                if (crossed(last, t, 485)) openPhone(mc, server, PhoneScreen.Tab.DIPLOMACY);
                if (crossed(last, t, 515)) shot(mc, "meldenix_55_phone_future.png");
                // The last step of the default run; it closes the phone and stops the client.
                if (crossed(last, t, 525)) {
                    mc.setScreen(null);
                    LOGGER.info("[meldenix autotest] done");
                    mc.stop();
                }
            }
        }
    }

    /**
     * True only on the first sample at or past mark. Example: last 259, t 263 and mark 262 give
     * true; the next sample has last 263 and gives false.
     */
    private static boolean crossed(long last, long t, long mark) {
        return last < mark && t >= mark;
    }

    /** Three nations: a target in the west, the attacker in the east and a
     *  shielded Future-era city in the south. */
    private static void nukeScene(ServerPlayer player) {
        // Founds three nations on a 111 by 91 field: Modern west and east, and a Future south with
        // shield level 2. Their ids are stored for the two launches and the orbital demo.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        CivSavedData data = CivSavedData.get(level);
        BlockPos base = origin.offset(40, 70, 160);
        nukeBase = base;
        for (int x = 0; x <= 110; x++) {
            for (int z = 0; z <= 90; z++) {
                level.setBlock(base.offset(x, -2, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(base.offset(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        Settlement west = data.foundNation(level, base.offset(20, 0, 30), level.random);
        Settlement east = data.foundNation(level, base.offset(98, 0, 26), level.random);
        Settlement south = data.foundNation(level, base.offset(60, 0, 78), level.random);
        for (Settlement ss : List.of(west, east, south)) {
            data.nation(ss.nationId).era = Era.MODERN;
        }
        data.nation(south.nationId).era = Era.FUTURE;
        data.nation(south.nationId).shieldLevel = 2;
        // West and south populations are kept at their minimums before each step, so both are
        // populated when the strikes land.
        for (int i = 0; i < 24; i++) {
            west.population = Math.max(west.population, 1500);
            south.population = Math.max(south.population, 600);
            CivSimulation.step(level, data);
        }
        nukeTarget = west.id;
        nukeAttacker = east.nationId;
        shieldCity = south.id;
        LOGGER.info("[meldenix autotest] nuke scene: target {} cells {}, attacker {}",
                west.name, west.cells.size(), data.nation(east.nationId).name);
        player.teleportTo(level, base.getX() + 34.5, base.getY() + 9, base.getZ() + 84.5, 165f, 4f);
    }

    /** Launch a warhead at the target city, or at the shielded city to show an intercept. */
    private static void nukeLaunch(MinecraftServer server, boolean intercept) {
        // Called inside server.execute, so it runs on the server thread. It aborts with a log line
        // if the stored nation or city is gone.
        ServerPlayer player = server.getPlayerList().getPlayers().get(0);
        ServerLevel level = player.serverLevel();
        CivSavedData data = CivSavedData.get(level);
        Nation attacker = data.nation(nukeAttacker);
        Settlement target =
                data.byId(intercept ? shieldCity : nukeTarget);
        if (attacker == null || target == null) {
            LOGGER.info("[meldenix autotest] nuke launch skipped: attacker {}, target {}",
                    attacker, target);
            return;
        }
        // Makes sure the striking nation has at least one warhead, so the launch is not refused
        // for lack of one.
        attacker.warheads = Math.max(1, attacker.warheads);
        Strategic.launchAt(level, data, attacker, target, level.random, intercept);
        // For the intercept, the camera moves 48 blocks south of the shielded city and looks
        // slightly up.
        if (intercept) {
            // Watch the intercept from south of the shielded city, looking up.
            BlockPos c = target.centerPos();
            player.teleportTo(level, c.getX() + 6.5, c.getY() + 10, c.getZ() + 48.5, 172f, -12f);
        }
    }

    /** The shielded nation strikes the attacker's last settlement from orbit. */
    private static void orbitalDemo(MinecraftServer server) {
        // The nation owning the shielded city strikes a settlement of the earlier striking nation.
        // It does nothing if either cannot be found.
        ServerPlayer player = server.getPlayerList().getPlayers().get(0);
        ServerLevel level = player.serverLevel();
        CivSavedData data = CivSavedData.get(level);
        Nation attacker = null;
        Settlement south = data.byId(shieldCity);
        if (south != null) attacker = data.nation(south.nationId);
        Settlement target = null;
        // Last settlement of the nuke attacker.
        for (Settlement s : data.settlementsOf(nukeAttacker)) target = s;
        if (attacker == null || target == null) return;
        BlockPos c = target.centerPos();
        player.teleportTo(level, c.getX() - 8.5, c.getY() + 7, c.getZ() + 16.5, 210f, 12f);
        Strategic.orbitalStrike(level, data, attacker, target, level.random);
    }

    /** Border skirmish between the first two nations, viewed from between their capitals. */
    private static void skirmishScene(ServerPlayer player) {
        // Needs at least two nations. It starts a skirmish between the first two, then frames the
        // midpoint between their capitals if both exist.
        ServerLevel level = player.serverLevel();
        CivSavedData data = CivSavedData.get(level);
        List<Nation> nations = new ArrayList<>(data.nations());
        if (nations.size() < 2) return;
        Warfare.skirmish(level, data, nations.get(0), nations.get(1));
        Settlement a = data.byId(nations.get(0).capitalId);
        Settlement b = data.byId(nations.get(1).capitalId);
        if (a == null || b == null) return;
        BlockPos p = a.centerPos();
        BlockPos q = b.centerPos();
        // Integer midpoint of the two capital centers; the camera stands 6 blocks south of it,
        // facing north.
        int mx = (p.getX() + q.getX()) / 2;
        int mz = (p.getZ() + q.getZ()) / 2;
        int my = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mx, mz);
        clearCanopy(level, new BlockPos(mx, my - 2, mz), 7);
        int camY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, mx, mz + 6);
        // The camera height uses the higher of the midpoint's top block and the ground under the
        // camera, plus 2.5.
        player.teleportTo(level, mx + 0.5, Math.max(my, camY) + 2.5, mz + 6.5, 180f, 22f);
    }

    /** Look at the flag of the first capital found. */
    private static void capitalFlag(ServerPlayer player) {
        // Frames the first nation, in iteration order, whose capital still exists; it does nothing
        // when none does.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        CivSavedData data = CivSavedData.get(level);
        for (Nation n : data.nations()) {
            Settlement capital = data.byId(n.capitalId);
            if (capital == null) {
                continue;
            }
            BlockPos c = capital.centerPos();
            LOGGER.info("[meldenix autotest] capital flag of {} at {} (stage {})",
                    n.name, c, capital.stage);
            // Clear trees over the capital and stand just off its center.
            clearCanopy(level, c, 4);
            // Stands 1.7 blocks south of the capital center, just above its level, looking steeply
            // down at the flag.
            player.teleportTo(level, c.getX() + 0.5, c.getY() + 0.1, c.getZ() + 1.7, 180f, 38f);
            return;
        }
    }

    /**
     * Removes leaves, logs and snow layers from a box reaching radius blocks out on x and z and 14
     * blocks up from center. Example: radius 7 clears a 15 by 15 by 15 box. Only clients are
     * notified, so no neighbour updates are sent.
     */
    private static void clearCanopy(ServerLevel level, BlockPos center, int radius) {
        for (BlockPos p : BlockPos.betweenClosed(
                center.offset(-radius, 0, -radius), center.offset(radius, 14, radius))) {
            BlockState state = level.getBlockState(p);
            if (state.is(BlockTags.LEAVES)
                    || state.is(BlockTags.LOGS)
                    || state.is(Blocks.SNOW)) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Like openPhone, but opens the news tab on the given outlet index.
     */
    private static void openNews(Minecraft mc,
            MinecraftServer server, int outlet) {
        server.execute(() -> {
            PhoneDataPayload payload =
                    PhoneDataPayload.snapshot(server.getPlayerList().getPlayers().get(0).serverLevel());
            mc.execute(() -> mc.setScreen(new PhoneScreen(payload)
                    .withTab(PhoneScreen.Tab.NEWS).withOutlet(outlet)));
        });
    }

    /** Count farmland cells (and those inside the urban core), then look down
     *  on the largest settlement. */
    private static void cityTop(ServerPlayer player) {
        // Counts cells whose desired kind is farmland and how many of those lie within the core
        // radius of their settlement's stage. It then frames the settlement with the most cells;
        // ties keep the first one found.
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        CivSavedData data = CivSavedData.get(level);
        Settlement biggest = null;
        int farmsInCore = 0, farms = 0;
        for (Settlement s : data.settlements()) {
            if (biggest == null || s.cells.size() > biggest.cells.size()) {
                biggest = s;
            }
            BlockPos c = s.centerPos();
            for (long cell : s.cells) {
                BlockPos p = BlockPos.of(cell);
                if (CivSimulation.desiredKind(s, p) != CityKind.FARMLAND) {
                    continue;
                }
                farms++;
                // Distance is measured in the x/z plane from the settlement center, so height
                // differences are ignored.
                if (Math.hypot(p.getX() - c.getX(), p.getZ() - c.getZ()) <= CivSimulation.coreRadius(s.stage)) {
                    farmsInCore++;
                }
            }
        }
        LOGGER.info("[meldenix autotest] farms {} (in urban core: {})", farms, farmsInCore);
        // With no settlements nothing is framed; the farm counts are still logged as 0.
        if (biggest == null) {
            return;
        }
        BlockPos c = biggest.centerPos();
        LOGGER.info("[meldenix autotest] top view over {} stage {} cells {} fields {}",
                biggest.name, biggest.stage, biggest.cells.size(), biggest.fields.size());
        player.teleportTo(level, c.getX() + 0.5, c.getY() + 13, c.getZ() + 3.5, 180f, 75f);
    }

    /**
     * Turns on flight so the player stays in the air, then places the camera height blocks above
     * and back blocks south of origin, facing north at the given pitch.
     */
    private static void view(ServerPlayer player,
            int height, int back, float pitch) {
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.teleportTo(player.serverLevel(), origin.getX() + 0.5, origin.getY() + height,
                origin.getZ() + back + 0.5, 180f, pitch);
    }

    /**
     * Takes the data snapshot on the server thread and builds the screen on the client thread. The
     * screen appears a tick or more after the call, which is why every shot is scheduled later.
     */
    private static void openPhone(Minecraft mc,
            MinecraftServer server, PhoneScreen.Tab tab) {
        server.execute(() -> {
            PhoneDataPayload payload =
                    PhoneDataPayload.snapshot(server.getPlayerList().getPlayers().get(0).serverLevel());
            mc.execute(() -> mc.setScreen(new PhoneScreen(payload).withTab(tab)));
        });
    }

    /**
     * Saves the current main render target under the given file name in the game directory, and
     * logs the message component the callback receives.
     */
    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(),
                (c) -> LOGGER.info("[meldenix autotest] {}", c.getString()));
    }
}
