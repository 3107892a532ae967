package com.meldenix.client;

import com.meldenix.network.WarPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Battlefield choreography: small scripted scenes played near the camera in an active
 * battle. There are five kinds: an infantry advance (behind an APC from era 1), a tank
 * column running into an anti-tank ambush, a truck convoy crossing behind the line, towed
 * guns moving up, and from era 2 a helicopter lifting off the front.
 *
 * Everything here is visual only; the scenes add effects but change no battle state.
 */
final class VignetteDirector {
    private VignetteDirector() {}

    static final class Unit {
        static final int APC = 0;
        static final int TANK = 1;
        static final int TRUCK = 2;
        static final int SOLDIER = 3;
        static final int AT_TEAM = 4;
        static final int TOWED_GUN = 5;

        final int kind;
        final int color;
        final int era;
        final int side;
        // A unit drives its own path as a polyline, cumulative lengths make the path
        // traversal constant speed
        final Vec3[] path;
        final double[] cum;
        final double speed;
        final long start;
        final double trail;
        // Sideways offset from the path's centre line.
        double lateral;
        // Point the unit is aiming at, if any.
        Vec3 aim;
        // Extra sideways offset, eased in over 40 ticks from swerveAt.
        double swerve;
        long swerveAt;
        // Tick the unit stopped at, -1 while moving; pausedTotal sums earlier stops.
        long stoppedSince = -1;
        long pausedTotal;
        boolean dead;

        Unit(int kind, int color, int era, int side, Vec3[] path, double speed, long start, double trail,
                double lateral) {
            this.kind = kind;
            this.color = color;
            this.era = era;
            this.side = side;
            this.path = path;
            this.speed = speed;
            this.start = start;
            this.trail = trail;
            this.lateral = lateral;
            cum = new double[path.length];
            // Lengths use x and z only, so height changes along the path do not slow a unit.
            // cum[0] stays 0, and the path must hold at least one point.
            for (int i = 1; i < path.length; i++) {
                cum[i] = cum[i - 1] + Math.hypot(path[i].x - path[i - 1].x, path[i].z - path[i - 1].z);
            }
        }

        double travelled(double time) {
            // While stopped the clock is frozen at stoppedSince, and earlier stops are subtracted,
            // so go() resumes from the same spot instead of jumping ahead.
            double moving = (stoppedSince >= 0 ? stoppedSince : time) - start - pausedTotal;
            // Trail is a distance in blocks, so a unit starts that far behind the head and waits
            // at path[0] until the clamp lets go. For example, trail 0.55 at speed 0.045 is about
            // 12 ticks' lag.
            return Math.max(0.0, moving * speed - trail);
        }

        boolean arrived(double time) {
            return travelled(time) >= cum[cum.length - 1];
        }

        Vec3 flat(double time) {
            double d = Math.min(travelled(time), cum[cum.length - 1]);
            Vec3 p = path[path.length - 1];
            for (int i = 1; i < path.length; i++) {
                // Picks the first segment whose cumulative end reaches d. The last segment also
                // catches any rounding past the end.
                if (d <= cum[i] || i == path.length - 1) {
                    // The 1e-6 floor keeps zero-length segments from dividing by zero, as in the
                    // ambusher's two identical points.
                    double seg = Math.max(1e-6, cum[i] - cum[i - 1]);
                    double u = Math.max(0.0, Math.min(1.0, (d - cum[i - 1]) / seg));
                    p = path[i - 1].add(path[i].subtract(path[i - 1]).scale(u));
                    Vec3 dir = path[i].subtract(path[i - 1]);
                    double len = Math.max(1e-6, Math.hypot(dir.x, dir.z));
                    // the swerve eases in linearly over 40 ticks
                    double off = lateral + swerve
                            * Math.max(0.0, Math.min(1.0, (time - swerveAt) / 40.0));
                    // The offset is applied perpendicular to the current segment in the ground
                    // plane. For example, 20 ticks after swerveAt a swerve of 0.9 adds 0.45.
                    return p.add(-dir.z / len * off, 0.0, dir.x / len * off);
                }
            }
            return p;
        }

        Vec3 heading(double time) {
            // Samples the position 4 ticks ahead. When stopped or arrived both samples coincide,
            // so the overall path direction is used instead. If the path's ends coincide, that
            // gives a zero vector.
            Vec3 a = flat(time), b = flat(time + 4.0);
            double dx = b.x - a.x, dz = b.z - a.z, len = Math.hypot(dx, dz);
            if (len < 1e-4) {
                Vec3 d = path[path.length - 1].subtract(path[0]);
                len = Math.max(1e-6, Math.hypot(d.x, d.z));
                return new Vec3(d.x / len, 0, d.z / len);
            }
            return new Vec3(dx / len, 0, dz / len);
        }

        void stop(long now) {
            // Repeated calls keep the first stop tick, so paused time is not lost.
            if (stoppedSince < 0) {
                stoppedSince = now;
            }
        }

        void go(long now) {
            // A no-op while moving, so calling it twice does not double-count the pause.
            if (stoppedSince >= 0) {
                pausedTotal += now - stoppedSince;
                stoppedSince = -1;
            }
        }
    }

    static final class Vignette {
        static final int ADVANCE = 0;
        static final int AMBUSH = 1;
        static final int CONVOY = 2;
        static final int GUNS = 3;
        static final int MEDEVAC = 4;

        final int type;
        final long battle;
        final long start;
        final List<Unit> units = new ArrayList<>();
        Unit ambusher;
        int stage;
        long nextEvent;
        long endAt;
        boolean done;

        Vignette(int type, long battle, long start) {
            this.type = type;
            this.battle = battle;
            this.start = start;
        }
    }

    static final List<Vignette> scenes = new ArrayList<>();
    // Demo mode starts a scene at every chance, cycles through the scene types in turn
    // and allows more scenes per battle.
    static boolean demo;
    private static int demoNext;

    static List<Unit> units() {
        // Includes each scene's ambusher, which is not in its unit list.
        List<Unit> all = new ArrayList<>();
        for (Vignette v : scenes) {
            all.addAll(v.units);
            if (v.ambusher != null) {
                all.add(v.ambusher);
            }
        }
        return all;
    }

    static void clear() {
        scenes.clear();
    }

    static void tick(ClientLevel level, long now, RandomSource r, Vec3 cam) {
        // Every 40 ticks each battle may start a scene, with at most two running at once.
        List<Long> active = new ArrayList<>();
        for (WarPayload.Battle b : ClientWar.battles()) {
            active.add(b.target());
            // && binds tighter than ||, so a scene is tried only on every 40th tick, and then
            // outside demo mode with a 35% chance.
            if (now % 40 != 0 || !demo && r.nextFloat() > 0.35f) {
                continue;
            }
            // Only unfinished scenes count toward the per-battle limit.
            long count = scenes.stream().filter(v -> v.battle == b.target() && !v.done).count();
            if (count >= (demo ? 4 : 2)) {
                continue;
            }
            Route route = route(level, b, cam, r);
            // scenes only start when the battle is near the camera
            if (route.dist() < 125.99999999999999) {
                spawn(level, b, route, now, r);
            }
        }
        // Iterates over a copy so finished scenes can be removed from the live list in the same
        // pass.
        for (Vignette v : List.copyOf(scenes)) {
            // Scenes of battles no longer listed are ended at once.
            if (!active.contains(v.battle)) {
                v.done = true;
            }
            if (!v.done) {
                run(level, v, now, r);
            }
            if (v.done) {
                scenes.remove(v);
            }
        }
    }

    record Route(Vec3 rear, Vec3 front, Vec3 across, int side, int era, int color, int enemyEra, int enemyColor,
            double dist) {}

    private static Route route(ClientLevel level, WarPayload.Battle b, Vec3 cam, RandomSource r) {
        // Side 0 is picked more often than side 1.
        int side = r.nextFloat() < 0.65f ? 0 : 1;
        if (b.siege()) {
            // In a siege the scene always belongs to the attacker, outside the walls.
            WarDirector.Siege s = WarDirector.siege(b, cam);
            // The siege branch never uses side 1.
            if (side == 1) {
                side = 0;
            }
            // Siege offsets span the full radius either way. The front point pulls 40% toward the
            // centre line.
            double lat = (r.nextDouble() - 0.5) * s.radius() * 2.0;
            Vec3 rear = s.outside(level, 26.0, lat), front = s.outside(level, 3.5, lat * 0.6);
            // a point off to the flank, used as the convoy's starting point
            Vec3 across = s.outside(level, 20.0, lat - 12.0);
            return new Route(rear, front, across, side, b.attackerEra(), b.attackerColor(),
                    b.defenderEra(), b.defenderColor(), s.dist());
        }
        WarDirector.Field f = WarDirector.field(b, cam);
        double lat = (r.nextDouble() * 2 - 1) * f.width() * 0.8;
        Vec3 rear = f.at(level, side, 26.0, lat);
        Vec3 front = f.at(level, side, 3.5, lat);
        // a point off to the flank, used as the convoy's starting point
        Vec3 across = f.at(level, side, 20.0, lat - 14.0);
        return new Route(rear, front, across, side, f.era(side), f.color(side), f.era(1 - side), f.color(1 - side),
                f.dist());
    }

    private static boolean dry(ClientLevel level, Vec3 p) {
        return level.getFluidState(WarDirector.surface(level, p.x, p.z)).isEmpty();
    }

    // ---- scenes -----------------------------------------------------------

    private static void spawn(ClientLevel level, WarPayload.Battle b, Route route, long now, RandomSource r) {
        // Routes whose rear or front surface is in water get no scene at all.
        if (!dry(level, route.rear()) || !dry(level, route.front())) {
            return;
        }
        int era = route.era();
        float roll = r.nextFloat();
        // Era 0 has no ambushes or helicopters; helicopters appear from era 2.
        int type;
        if (era == 0) {
            type = roll < 0.60f ? Vignette.ADVANCE : roll < 0.80f ? Vignette.CONVOY : Vignette.GUNS;
        } else if (era >= 2 && roll < 0.12f) {
            type = Vignette.MEDEVAC;
        } else {
            type = roll < 0.35f ? Vignette.ADVANCE : roll < 0.70f ? Vignette.AMBUSH
                    : roll < 0.88f ? Vignette.CONVOY : Vignette.GUNS;
        }
        if (demo) {
            // Demo mode cycles through all five types regardless of era, so era 0 can get an
            // ambush or a helicopter here.
            type = demoNext++ % 5;
        }
        Vignette v = new Vignette(type, b.target(), now);
        // A three-point path whose middle point is jittered up to 1.5 blocks in x and z, so
        // repeated scenes do not follow one straight line.
        Vec3[] path = { route.rear(), route.rear().add(route.front().subtract(route.rear()).scale(0.5))
                .add((r.nextDouble() - 0.5) * 3, 0, (r.nextDouble() - 0.5) * 3), route.front() };
        switch (type) {
            case Vignette.ADVANCE -> {
                if (era >= 1) {
                    v.units.add(new Unit(Unit.APC, route.color(), era, route.side(), path, 0.045, now, 0, 0));
                }
                // the soldiers follow behind the APC in a file
                for (int k = 0; k < 5; k++) {
                    v.units.add(new Unit(Unit.SOLDIER, route.color(), era, route.side(), path, 0.045,
                            now, (era >= 1 ? 0.75 : 0) + k * 0.55, 0));
                }
            }
            case Vignette.AMBUSH -> {
                // three tanks in a column
                for (int k = 0; k < 3; k++) {
                    v.units.add(new Unit(Unit.TANK, route.color(), era, route.side(), path, 0.05, now, k * 0.9, 0));
                }
                // an enemy anti-tank team hides beside the route a little past halfway
                Vec3 mid = route.rear().add(route.front().subtract(route.rear()).scale(0.55));
                Vec3 dir = route.front().subtract(route.rear());
                double len = Math.max(1e-6, Math.hypot(dir.x, dir.z));
                double side = r.nextBoolean() ? 1 : -1;
                // The team sits 2.6 blocks to one side of the straight rear-front line at 55%.
                // That is just past the 48% point where it opens fire.
                Vec3 hide = mid.add(-dir.z / len * 2.6 * side, 0, dir.x / len * 2.6 * side);
                // Speed 0 and identical path points keep the team fixed. It takes the enemy side,
                // colour and era.
                v.ambusher = new Unit(Unit.AT_TEAM, route.enemyColor(), route.enemyEra(), 1 - route.side(),
                        new Vec3[] { hide, hide }, 0, now, 0, 0);
                v.ambusher.aim = mid;
            }
            case Vignette.CONVOY -> {
                // trucks drive from the flank point past the rear and on beyond it,
                // ending at the rear instead if that end point is in water
                Vec3[] lane = { route.across(), route.across().add(
                        route.rear().subtract(route.across()).scale(0.5)),
                        route.across().add((route.rear().x - route.across().x) * 2.0, 0,
                        (route.rear().z - route.across().z) * 2.0) };
                if (!dry(level, lane[2])) {
                    lane[2] = route.rear();
                }
                for (int k = 0; k < 4; k++) {
                    v.units.add(new Unit(Unit.TRUCK, route.color(), era, route.side(), lane, 0.07, now, k * 0.7, 0));
                }
            }
            case Vignette.GUNS -> {
                // two towed guns, each behind a truck (soldiers at era 0)
                Vec3[] tow = { route.rear(), route.rear().add(route.front().subtract(route.rear()).scale(0.6)) };
                for (int k = 0; k < 2; k++) {
                    v.units.add(new Unit(era == 0 ? Unit.SOLDIER : Unit.TRUCK, route.color(), era, route.side(), tow,
                            0.04, now, k * 1.6, 0));
                    v.units.add(new Unit(Unit.TOWED_GUN, route.color(), era, route.side(), tow, 0.04, now,
                            k * 1.6 + 0.42, 0));
                }
            }
            case Vignette.MEDEVAC -> {
                // a helicopter lifts off the front and flies back past the rear; it is
                // handed to WarFx, so the scene itself is done at once
                WarFx.Aircraft heli = new WarFx.Aircraft(WarFx.Aircraft.HELI, route.color(), era, route.side(), now);
                Vec3 lift = route.front().add(0, 0.3, 0), up = route.front().add(0, 2.4, 0),
                        away = route.rear().add(route.rear().subtract(route.front()).scale(0.4)).add(0, 3, 0);
                heli.setPath(new Vec3[] { lift, up, route.rear().add(0, 2.8, 0), away }, 0.12);
                heli.anchor = route.front();
                WarFx.aircraft.add(heli);
                v.done = true;
                // Returns before the scene is stored, since nothing is left for run() to drive.
                return;
            }
            default -> {
            }
        }
        // Scenes without units or an ambusher are dropped rather than kept running.
        if (!v.units.isEmpty() || v.ambusher != null) {
            scenes.add(v);
        }
    }

    private static void run(ClientLevel level, Vignette v, long now, RandomSource r) {
        // Dead units do not hold a scene open. A stopped unit counts as not arrived, because its
        // travelled distance is frozen.
        boolean allArrived = true;
        for (Unit u : v.units) {
            if (!u.dead && !u.arrived(now)) {
                allArrived = false;
            }
        }
        if (v.type == Vignette.AMBUSH) {
            ambush(level, v, now, r);
        }
        // A scene ends 60 ticks after every living unit has arrived (an ambush also waits
        // for its last stage), and in any case after 2400 ticks.
        if (allArrived && (v.type != Vignette.AMBUSH || v.stage >= 3)) {
            // endAt 0 means no end time has been set yet.
            if (v.endAt == 0) {
                v.endAt = now + 60;
            } else if (now > v.endAt) {
                v.done = true;
            }
        }
        if (now - v.start > 2400) {
            v.done = true;
        }
        // exhaust puffs behind moving vehicles
        if (now % 6 == 0) {
            for (Unit u : v.units) {
                // Towed guns also puff, and soldiers never do.
                if (u.dead || u.kind == Unit.SOLDIER || u.stoppedSince >= 0 || u.arrived(now)) {
                    continue;
                }
                // The puff is placed a quarter block behind the unit along its heading.
                Vec3 p = WarDirector.ground(level, u.flat(now).x, u.flat(now).z).subtract(u.heading(now).scale(0.25));
                WarFx.puffs.add(new WarFx.Puff(p.add(0, 0.05, 0), now, 40, 0.06, 0.22, 0x8A7A62, 0.004, 0, 0, 0.25f));
            }
        }
    }

    /**
     * Ambush stages: the team fires on the lead tank and the column stops (0), the lead
     * tank is destroyed (1), the survivors return fire until the team is killed (2), then
     * the survivors swerve aside and drive on (3).
     */
    private static void ambush(ClientLevel level, Vignette v, long now, RandomSource r) {
        // Unit 0 is the lead tank, being the only one with zero trail.
        Unit lead = v.units.get(0), team = v.ambusher;
        Vec3 teamPos = WarDirector.ground(level, team.path[0].x, team.path[0].z);
        switch (v.stage) {
            case 0 -> {
                // the team opens fire once the lead tank is about halfway along
                if (lead.travelled(now) >= lead.cum[lead.cum.length - 1] * 0.48) {
                    Vec3 tankPos = WarDirector.ground(level, lead.flat(now).x, lead.flat(now).z).add(0, 0.15, 0);
                    Vec3 from = teamPos.add(0, 0.12, 0);
                    team.aim = tankPos;
                    // the weapon depends on the team's era: beam, guided missile or shell
                    if (team.era >= 3) {
                        WarFx.beams.add(new WarFx.Beam(from, null, tankPos, now, 8, 0xFF60E0, 0.05));
                    } else if (team.era >= 2) {
                        WarFx.Missile atgm = new WarFx.Missile(from, tankPos, 0.6, now, 22, team.era, false, 1);
                        WarFx.missiles.add(atgm);
                    } else {
                        WarFx.shells.add(new WarFx.Shell(WarFx.Shell.TANK, from, tankPos, now, 12, 0.3, 1, false));
                    }
                    WarDirector.flash(from, now, 0.40, 0xFFE0A0);
                    WarDirector.smoke(from.add(-0.1, 0, 0), now, 3, 0.15, 0.6, 0xC0C0C0, r);
                    WarDirector.sound(level, from, SoundEvents.FIREWORK_ROCKET_LAUNCH, 2.0f, 1.3f);
                    for (Unit u : v.units) {
                        u.stop(now);
                    }
                    v.stage = 1;
                    // Uses the same tick counts given to the beam, missile and shell above, so the
                    // kill follows the weapon's lifetime.
                    v.nextEvent = now + (team.era >= 3 ? 8 : team.era >= 2 ? 22 : 12);
                }
            }
            case 1 -> {
                if (now >= v.nextEvent) {
                    Vec3 hulk = WarDirector.ground(level, lead.flat(now).x, lead.flat(now).z).add(0, 0.15, 0);
                    lead.dead = true;
                    WarDirector.boom(level, hulk, 2, 0xFF8020, r);
                    WarFx.fires.add(new WarFx.Fire(hulk, now, now + 900, 0.25));
                    // the surviving tanks turn their guns on the team
                    for (Unit u : v.units) {
                        if (!u.dead) {
                            u.aim = teamPos;
                        }
                    }
                    v.stage = 2;
                    v.nextEvent = now + 25;
                }
            }
            case 2 -> {
                if (now >= v.nextEvent) {
                    // Shells from successive tanks are staggered 6 ticks apart. Beams all fire on
                    // the same tick.
                    int fired = 0;
                    for (Unit u : v.units) {
                        if (u.dead) {
                            continue;
                        }
                        Vec3 gun = WarDirector.ground(level, u.flat(now).x, u.flat(now).z).add(0, 0.22, 0);
                        Vec3 hit = teamPos.add((r.nextDouble() - 0.5) * 1.2, 0.05, (r.nextDouble() - 0.5) * 1.2);
                        if (u.era >= 3) {
                            WarFx.beams.add(new WarFx.Beam(gun, null, hit, now, 6, 0x60E0FF, 0.05));
                        } else {
                            WarFx.shells.add(new WarFx.Shell(WarFx.Shell.TANK, gun, hit, now + fired * 6, 9, 0.3, 1, false));
                        }
                        WarDirector.flash(gun, now, 0.35, 0xFFE080);
                        fired++;
                    }
                    WarDirector.sound(level, teamPos, SoundEvents.GENERIC_EXPLODE, 1.5f, 1.4f);
                    // Volleys come 30 to 44 ticks apart. Each ends the fight with a 35% chance, so
                    // about three volleys on average.
                    v.nextEvent = now + 30 + r.nextInt(15);
                    if (r.nextFloat() < 0.35f) {
                        team.dead = true;
                        WarDirector.boom(level, teamPos.add(0, 0.05, 0), 1, 0xFFA040, r);
                        v.stage = 3;
                        // The survivors hold position for 90 ticks before moving on.
                        v.nextEvent = now + 90;
                    }
                }
            }
            default -> {
                // The surviving tanks swerve aside and drive on.
                if (now >= v.nextEvent) {
                    for (Unit u : v.units) {
                        if (u.dead) {
                            continue;
                        }
                        u.aim = null;
                        u.swerve = 0.9;
                        u.swerveAt = now;
                        // Resuming adds the whole stop to pausedTotal, so the tanks continue from
                        // where they halted.
                        u.go(now);
                    }
                    // Stops this stage from repeating on later ticks.
                    v.nextEvent = Long.MAX_VALUE;
                }
            }
        }
    }

}
