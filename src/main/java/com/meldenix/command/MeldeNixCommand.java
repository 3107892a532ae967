/*
 * Registers an operator-only /meldenix command tree whose handlers read and change the per-level
 * CivSavedData. The subcommands list nations, force colonization, seed a demo, set the simulation
 * speed, step the simulation, and fire strategic weapons. Each handler fetches CivSavedData for
 * the source's level. Most weapon handlers target the settlement nearest the runner, pick the
 * strongest other nation by Warfare.strength as attacker, top up the capabilities the launch
 * needs, then delegate to Strategic. Each handler's int return becomes the Brigadier command
 * result, with 0 on failure.
 */
package com.meldenix.command;

import com.meldenix.civ.CivSavedData;
import com.meldenix.civ.CivSimulation;
import com.meldenix.civ.Colonization;
import com.meldenix.civ.Era;
import com.meldenix.civ.Nation;
import com.meldenix.civ.Settlement;
import com.meldenix.civ.Strategic;
import com.meldenix.civ.War;
import com.meldenix.civ.Warfare;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /meldenix — dev/admin commands for inspecting and driving nation-state
 * simulation.
 */
public final class MeldeNixCommand {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private MeldeNixCommand() {
    }

    /**
     * The permission check sits on the root literal, so every subcommand needs level 2. Brigadier
     * rejects a speed outside 0.1 to 50 and a step count outside 1 to 500 before any handler runs.
     * A bare "nuke" fires without interception, and "nuke intercept" passes true.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("meldenix")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("list").executes(ctx -> list(ctx.getSource())))
                .then(Commands.literal("colonize").executes(ctx -> colonize(ctx.getSource())))
                .then(Commands.literal("demo").executes(ctx -> demo(ctx.getSource())))
                .then(Commands.literal("speed")
                        .then(Commands.argument("value", FloatArgumentType.floatArg(0.1F, 50.0F))
                                .executes(ctx -> speed(ctx.getSource(),
                                        FloatArgumentType.getFloat(ctx, "value")))))
                .then(Commands.literal("nuke")
                        .executes(ctx -> nuke(ctx.getSource(), false))
                        .then(Commands.literal("intercept")
                                .executes(ctx -> nuke(ctx.getSource(), true)))
                        .then(Commands.literal("mirv")
                                .executes(ctx -> nukeMirv(ctx.getSource()))))
                .then(Commands.literal("laser")
                        .executes(ctx -> laser(ctx.getSource())))
                .then(Commands.literal("nuketest")
                        .executes(ctx -> nukeTest(ctx.getSource())))
                .then(Commands.literal("orbital")
                        .executes(ctx -> orbital(ctx.getSource())))
                .then(Commands.literal("nuclearwar")
                        .executes(ctx -> nuclearWar(ctx.getSource())))
                .then(Commands.literal("orbitalsalvo")
                        .executes(ctx -> orbitalSalvo(ctx.getSource())))
                .then(Commands.literal("kessler")
                        .executes(ctx -> kessler(ctx.getSource())))
                .then(Commands.literal("step")
                        .then(Commands.argument("count",
                                        IntegerArgumentType
                                                .integer(1, 500))
                                .executes(ctx -> step(ctx.getSource(),
                                        IntegerArgumentType
                                                .getInteger(ctx, "count"))))));
    }

    /**
     * Sends one line per nation, then one line per settlement it owns. The stage and potential are
     * translated through "meldenix.stage." plus their value, and population is truncated to int.
     * Returns the nation count, or 0 with an "empty" message when there are none.
     */
    private static int list(CommandSourceStack source) {
        CivSavedData data = CivSavedData.get(source.getLevel());
        if (data.nations().isEmpty()) {
            source.sendSuccess(() -> Component.translatable("meldenix.cmd.list.empty"), false);
            return 0;
        }
        for (Nation n : data.nations()) {
            List<Settlement> own = data.settlementsOf(n.id);
            // A capitalId that resolves to no settlement is shown as "-" instead of failing.
            Settlement capital = data.byId(n.capitalId);
            source.sendSuccess(() -> Component.translatable("meldenix.cmd.list.nation",
                    n.id, n.name, capital != null ? capital.name : "-", own.size()), false);
            for (Settlement s : own) {
                BlockPos c = s.centerPos();
                source.sendSuccess(() -> Component.translatable("meldenix.cmd.list.entry",
                        s.id, s.name,
                        Component.translatable("meldenix.stage." + s.stage),
                        Component.translatable("meldenix.stage." + s.potential),
                        (int) s.population, s.cells.size(),
                        c.getX(), c.getY(), c.getZ()), false);
            }
        }
        return data.nations().size();
    }

    /**
     * Dev override: tries to found one new colony for every existing nation.
     */
    private static int colonize(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        CivSavedData data = CivSavedData.get(level);
        int founded = 0;
        // Iterates a snapshot, so the loop visits only the nations present at the start even if
        // tryColonize adds or removes nations.
        for (Nation n : List.copyOf(data.nations())) {
            if (Colonization.tryColonize(level, data, n, level.random) != null) {
                founded++;
            }
        }
        // The lambda below needs an effectively final copy of the counter.
        int result = founded;
        source.sendSuccess(() -> Component.translatable("meldenix.cmd.colonize", result), true);
        // The failure reason is shown only when nothing was founded although nations exist. It
        // prints whatever the last attempt left in the static Colonization.lastFailure.
        if (founded == 0 && !data.nations().isEmpty()) {
            source.sendSuccess(() -> Component.literal("  " + Colonization.lastFailure), false);
        }
        return founded;
    }

    /**
     * Founds demo nations near the command runner and runs the simulation
     * ahead so the result is visible right away.
     */
    private static int demo(CommandSourceStack source) {
        // BlockPos.containing floors the runner's exact position to the enclosing block.
        int founded = runDemo(source.getLevel(), BlockPos.containing(source.getPosition()));
        if (founded == 0) {
            source.sendFailure(Component.translatable("meldenix.cmd.demo.fail"));
            return 0;
        }
        // Passing true broadcasts the success message to other operators as well as the runner.
        source.sendSuccess(() -> Component.translatable("meldenix.cmd.demo", founded), true);
        return founded;
    }

    /** Two nations; the second is founded at an offset from the origin. */
    public static int runDemo(ServerLevel level, BlockPos origin) {
        CivSavedData data = CivSavedData.get(level);
        int founded = 0;
        // Indices of offsets and eras correspond, so the second nation is searched for 44 blocks
        // east and 10 south of the origin. If the first spot has no ground, the second nation
        // still gets INDUSTRIAL, because the era follows the index, not the count founded.
        int[][] offsets = {{0, 0}, {44, 10}};
        // Starting era for each demo nation.
        Era[] eras = {Era.MODERN, Era.INDUSTRIAL};
        for (int i = 0; i < offsets.length; i++) {
            BlockPos ground = groundNear(level, origin.getX() + offsets[i][0],
                    origin.getZ() + offsets[i][1]);
            if (ground != null) {
                // foundNation returns the new capital, whose nationId is used to look up the
                // nation and set its starting era.
                Settlement capital = data.foundNation(level, ground, level.random);
                data.nation(capital.nationId).era = eras[i];
                founded++;
            }
        }
        if (founded == 0) {
            return 0;
        }
        // Run play-time immediately so the result is visible and checkable.
        for (int i = 0; i < 400; i++) {
            // Runs a fixed 400 steps synchronously inside this call, the same work as "/meldenix
            // step" repeated.
            CivSimulation.step(level, data);
        }
        return founded;
    }

    /** Searches outward in square rings (step 4) for ground in a loaded chunk. */
    private static BlockPos groundNear(ServerLevel level, int x, int z) {
        // Radii run 0, 4, …, 40, which gives 11 rings. The Chebyshev check keeps only ring
        // perimeters. For example, r = 0 tests just the origin, r = 4 tests 8 points, and r = 8
        // tests 25 − 9 = 16 points. Because rings grow outward, the first ground found lies on the
        // nearest ring that has any. Within a ring, dx ascends first, then dz.
        for (int r = 0; r <= 40; r += 4) {
            for (int dx = -r; dx <= r; dx += 4) {
                for (int dz = -r; dz <= r; dz += 4) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    // Shifting right by 4 turns block coordinates into chunk coordinates, flooring
                    // for negatives, so −1 gives chunk −1. Columns in unloaded chunks are skipped
                    // rather than probed.
                    if (!level.hasChunk((x + dx) >> 4, (z + dz) >> 4)) {
                        continue;
                    }
                    BlockPos ground = Colonization.findGround(level, x + dx, z + dz);
                    if (ground != null) {
                        return ground;
                    }
                }
            }
        }
        // Null when no loaded column within 40 blocks yields ground.
        return null;
    }

    /**
     * Uses squared 3D distance, so no square root is needed. Only a strictly smaller distance
     * replaces the best, so on a tie the earlier settlement wins. Returns null when there are no
     * settlements.
     */
    private static Settlement nearest(CivSavedData data, BlockPos pos) {
        Settlement best = null;
        double bestD = Double.MAX_VALUE;
        for (Settlement s : data.settlements()) {
            double d = s.centerPos().distSqr(pos);
            if (d < bestD) {
                bestD = d;
                best = s;
            }
        }
        return best;
    }

    /** The strongest nation other than the given one. */
    private static Nation strongestOther(CivSavedData data, int except) {
        Nation best = null;
        for (Nation n : data.nations()) {
            if (n.id != except && (best == null
                    || Warfare.strength(data, n) > Warfare.strength(data, best))) {
                best = n;
            }
        }
        return best;
    }

    /** Fires a nuclear missile at the settlement nearest the command runner. */
    private static int nuke(CommandSourceStack source, boolean intercept) {
        ServerLevel level = source.getLevel();
        CivSavedData data = CivSavedData.get(level);
        Settlement target = nearest(data, BlockPos.containing(source.getPosition()));
        Nation attacker = target == null ? null : strongestOther(data, target.nationId);
        if (target == null || attacker == null) {
            source.sendFailure(Component.translatable("meldenix.cmd.nuke.fail"));
            return 0;
        }
        // Only an empty or negative stock is raised to 1, and larger stockpiles are left as they
        // are.
        if (attacker.warheads <= 0) {
            attacker.warheads = 1; // dev override: guarantee ordnance
        }
        Strategic.launchAt(level, data, attacker, target, level.random,
                intercept);
        source.sendSuccess(() -> Component.translatable("meldenix.cmd.nuke", target.name, attacker.name), true);
        return 1;
    }

    /**
     * Fires a MIRV at the nearest settlement; the victim gets missile
     * defense right before the launch.
     */
    private static int nukeMirv(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        CivSavedData data = CivSavedData.get(level);
        Settlement target = nearest(data, BlockPos.containing(source.getPosition()));
        Nation attacker = target == null ? null : strongestOther(data, target.nationId);
        if (target == null || attacker == null) {
            source.sendFailure(Component.translatable("meldenix.cmd.nuke.fail"));
            return 0;
        }
        Nation victim = data.nation(target.nationId);
        if (victim != null) {
            // The max raises the victim's defense to at least 2 and never lowers an existing
            // higher level.
            victim.missileDefense = Math.max(victim.missileDefense, 2);
        }
        // The MIRV flag stays set on the attacker after this command, and the warhead top-up
        // matches the plain nuke.
        attacker.mirv = true;
        if (attacker.warheads <= 0) {
            attacker.warheads = 1;
        }
        // Uses the launchAt overload without the intercept flag.
        Strategic.launchAt(level, data, attacker, target, level.random);
        source.sendSuccess(() -> Component.translatable("meldenix.cmd.nuke", target.name, attacker.name), true);
        return 1;
    }

    /** Fires the strongest other nation's orbital laser cannon at a target. */
    private static int laser(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        CivSavedData data = CivSavedData.get(level);
        Settlement target = nearest(data, BlockPos.containing(source.getPosition()));
        Nation attacker = target == null ? null : strongestOther(data, target.nationId);
        // Also refuses while Strategic.kessler reports the debris condition. It reuses the nuke
        // failure message.
        if (target == null || attacker == null || Strategic.kessler(data)) {
            source.sendFailure(Component.translatable("meldenix.cmd.nuke.fail"));
            return 0;
        }
        // Dev helper: guarantee the capability and fire immediately.
        attacker.laserCannon = true;
        attacker.cannonReadyYear = 0;
        Strategic.fireCannon(level, data, attacker, target, level.random, null);
        source.sendSuccess(() -> Component.translatable("meldenix.cmd.orbital", target.name, attacker.name), true);
        return 1;
    }

    /** Runs a nuclear test for the command runner's nearest nation. */
    private static int nukeTest(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        CivSavedData data = CivSavedData.get(level);
        Settlement near = nearest(data, BlockPos.containing(source.getPosition()));
        // Fails both when there are no settlements and when the nearest one's nationId resolves to
        // no nation.
        Nation n = near == null ? null : data.nation(near.nationId);
        if (n == null) {
            source.sendFailure(Component.translatable("meldenix.cmd.nuke.fail"));
            return 0;
        }
        // Like the other nuke helpers, only an empty or negative stock is set to 1.
        if (n.warheads <= 0) {
            n.warheads = 1;
        }
        Strategic.nuclearTest(level, data, n, level.random);
        source.sendSuccess(() -> Component.translatable("meldenix.cmd.nuketest", n.name), true);
        return 1;
    }

    /** Fires an orbital strike at the settlement nearest the runner. */
    private static int orbital(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        CivSavedData data = CivSavedData.get(level);
        Settlement target = nearest(data, BlockPos.containing(source.getPosition()));
        Nation attacker = target == null ? null : strongestOther(data, target.nationId);
        if (target == null || attacker == null) {
            source.sendFailure(Component.translatable("meldenix.cmd.nuke.fail"));
            return 0;
        }
        // Unlike laser and orbitalSalvo, this path does not check Strategic.kessler and sets up no
        // capability first.
        Strategic.orbitalStrike(level, data, attacker, target, level.random);
        source.sendSuccess(() -> Component.translatable("meldenix.cmd.orbital", target.name, attacker.name), true);
        return 1;
    }

    /**
     * Dev demo: forces a full nuclear exchange between the two strongest
     * nations and scatters the rest into both sides.
     */
    private static int nuclearWar(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        CivSavedData data = CivSavedData.get(level);
        List<Nation> list = new ArrayList<>(data.nations());
        // Comparing y to x sorts by descending strength, so index 0 and index 1 are the two
        // strongest nations.
        list.sort((x, y) -> Double.compare(Warfare.strength(data, y),
                Warfare.strength(data, x)));
        // Needs at least two nations to form the two sides.
        if (list.size() < 2) {
            source.sendFailure(Component.translatable("meldenix.cmd.nuke.fail"));
            return 0;
        }
        Nation a = list.get(0);
        Nation b = list.get(1);
        // Reuse a war that already exists between the leaders, otherwise start one.
        War war = null;
        // The loop does not break, so if several wars match, the last one listed is reused.
        for (War w : data.wars()) {
            if (w.enemies(a.id, b.id)) {
                war = w;
            }
        }
        if (war == null) {
            war = Warfare.declare(level, data, a, b, War.Kind.CONQUEST, level.random);
        }
        // Everyone else joins one side.
        for (int i = 2; i < list.size(); i++) {
            Nation n = list.get(i);
            if (!war.involves(n.id)) {
                war.side(i % 2).add(n.id);
            }
        }
        // The war is flagged as a world war only after all sides are filled.
        war.worldWar = true;
        // Arm the leaders and sufficiently advanced members that have no warheads.
        for (int id : war.sideA) {
            if (data.nation(id) != null && data.nation(id).warheads <= 0
                    && (id == a.id || id == b.id || data.nation(id).era.ordinal() >= 2)) {
                data.nation(id).warheads = 3;
            }
        }
        for (int id : war.sideB) {
            if (data.nation(id) != null && data.nation(id).warheads <= 0
                    && (id == a.id || id == b.id || data.nation(id).era.ordinal() >= 2)) {
                data.nation(id).warheads = 3;
            }
        }
        // Only after both sides are armed does the exchange run, so every armed participant can
        // take part.
        Strategic.fullExchange(level, data, war, level.random);
        source.sendSuccess(() -> Component.translatable("meldenix.cmd.nuclearwar", a.name, b.name), true);
        return 1;
    }

    /** Fires an orbital salvo at the settlement nearest the runner. */
    private static int orbitalSalvo(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        CivSavedData data = CivSavedData.get(level);
        Settlement target = nearest(data, BlockPos.containing(source.getPosition()));
        Nation attacker = target == null ? null : strongestOther(data, target.nationId);
        // The same debris gate as the laser applies here, with the same failure message.
        if (target == null || attacker == null || Strategic.kessler(data)) {
            source.sendFailure(Component.translatable("meldenix.cmd.nuke.fail"));
            return 0;
        }
        // Dev helper: ensure a satellite network and fire the salvo.
        attacker.satellites = Math.max(attacker.satellites, 3);
        Strategic.orbitalSalvo(level, data, attacker, target, level.random, null);
        source.sendSuccess(() -> Component.translatable("meldenix.cmd.orbital", target.name, attacker.name), true);
        return 1;
    }

    /** Injects orbital debris. */
    private static int kessler(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        CivSavedData data = CivSavedData.get(level);
        // Adds a fixed 3.0 units of debris on each call. This is what can later make the laser and
        // salvo commands refuse.
        Strategic.addDebris(level, data, 3.0, level.random);
        source.sendSuccess(() -> Component.translatable("meldenix.cmd.kessler"), true);
        return 1;
    }

    private static int speed(CommandSourceStack source, float value) {
        // The value is already limited to 0.1 to 50 by the argument type.
        CivSavedData.get(source.getLevel()).setSpeed(value);
        source.sendSuccess(() -> Component.translatable("meldenix.cmd.speed", value), true);
        return 1;
    }

    private static int step(CommandSourceStack source, int count) {
        ServerLevel level = source.getLevel();
        CivSavedData data = CivSavedData.get(level);
        // Runs all count steps synchronously within this command call, and the count is returned
        // as the result.
        for (int i = 0; i < count; i++) {
            CivSimulation.step(level, data);
        }
        source.sendSuccess(() -> Component.translatable("meldenix.cmd.step", count), true);
        return count;
    }
}
