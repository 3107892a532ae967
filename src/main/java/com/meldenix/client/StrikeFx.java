package com.meldenix.client;

import com.meldenix.civ.CivSavedData;
import com.meldenix.network.WarPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side visuals and sounds for war strikes. Everything here is a view
 * over {@link ClientWar} and the live effect lists; nothing here writes
 * gameplay state.
 *
 * Effect kinds:
 *   3  nuke          smaller blast, no flight
 *   4  icbm          an arc from the silo, may be intercepted or split (MIRV)
 *   5  orbital       a targeting marker, then a beam from the sky
 *   6  sky_battle    both sides firing into the sky
 *   7  salvo         twelve rods falling one after another
 *   8  cannon        a long charge, a sustained beam, then the blast
 */
final class StrikeFx {

    private StrikeFx() {}

    /** Ticks from the start of a NUKE_TEST strike to its blast. */
    static final int TEST_DELAY = 40;

    /** How long smoke and cloud hang in the sky before they get out of the way. */
    static final int CLOUD_LIFE = 30 * 60;

    /** Effects whose shock wave has already been heard. */
    private static final Set<Long> heard = new HashSet<>();

    /** Fraction of an ICBM's flight at which an intercept happens. */
    static final double INTERCEPT_AT = 0.78;

    /** Tick at which the cannon's beam fires. */
    static final int BEAM_START = 75;

    /** Forget which shock waves were heard. */
    static void clear() {
        heard.clear();
    }

    // ---- Clock ----

    private static long id(ClientWar.ActiveEffect e) {
        return e.start() * 31 + e.effect().pos() * 7 + e.effect().kind();
    }

    /** The centre of a packed block position, just above its floor. */
    static Vec3 at(long packed) {
        BlockPos p = BlockPos.of(packed);
        return new Vec3(p.getX() + 0.5, p.getY() + 0.1, p.getZ() + 0.5);
    }

    static boolean nuke(WarPayload.Effect fx) {
        return fx.kind() == CivSavedData.Effect.NUKE_TEST || fx.kind() == CivSavedData.Effect.NUKE_LAUNCH;
    }

    static boolean intercepted(WarPayload.Effect fx) {
        return fx.kind() == CivSavedData.Effect.NUKE_LAUNCH && (fx.data() & 1) != 0
            || fx.kind() == CivSavedData.Effect.ORBITAL && (fx.data() & 1) != 0;
    }

    /** Size of the blast: NUKE_TEST is the smaller one. */
    static double scale(WarPayload.Effect fx) {
        return fx.kind() == CivSavedData.Effect.NUKE_TEST ? 0.75 : 1.0;
    }

    /** Ground zero: the target for an ICBM, the effect's own position otherwise. */
    static Vec3 ground(WarPayload.Effect fx) {
        return at(fx.kind() == CivSavedData.Effect.NUKE_LAUNCH ? fx.pos2() : fx.pos());
    }

    /** Ticks since the blast. Negative means it has not happened yet. */
    static double sinceBlast(ClientWar.ActiveEffect e, double time) {
        int delay = e.effect().kind() == CivSavedData.Effect.NUKE_LAUNCH ? 260 : TEST_DELAY;
        return time - e.start() - delay;
    }

    /**
     * Where the missile is at {@code u in [0,1]}: a sine arc whose apex grows
     * with range.
     */
    static Vec3 missile(WarPayload.Effect fx, double u) {
        Vec3 a = at(fx.pos());
        Vec3 b = at(fx.pos2());
        double dist = Math.hypot(b.x - a.x, b.z - a.z);
        double apex = Math.min(160.0, 45.0 + dist * 0.35);
        double h = Math.sin(u * Math.PI);
        // horizontal progress: part smoothstep, part linear
        double along = u * u * (3 - 2 * u) * 0.25 + u * 0.75;
        return new Vec3(a.x + (b.x - a.x) * along,
                a.y + (b.y - a.y) * u + h * apex + 0.4,
                a.z + (b.z - a.z) * along);
    }

    /** Whether an ICBM carries several re-entry vehicles. */
    static boolean mirv(WarPayload.Effect fx) {
        return fx.kind() == CivSavedData.Effect.NUKE_LAUNCH && (fx.data() & 8) != 0;
    }

    /** Horizontal offset of re-entry vehicle {@code k} from the bus; vehicle 0 stays on it. */
    static Vec3 rvOffset(int k) {
        if (k == 0) return Vec3.ZERO;
        double a = k * 2.4 + 0.6;
        return new Vec3(Math.cos(a) * 4.0, 0.0, Math.sin(a) * 4.0);
    }

    static Vec3 rv(WarPayload.Effect fx, double u, int k) {
        Vec3 base = missile(fx, u);
        // before separation, and when there is no bus: the warhead follows the arc
        if (!mirv(fx) || u <= 0.72) return base;
        double f = Math.pow((u - 0.72) / 0.28, 1.3);
        return base.add(rvOffset(k).scale(f));
    }

    /** How many vehicles are drawn: three after a MIRV separates, one otherwise. */
    static int rvCount(WarPayload.Effect fx, double u) {
        return mirv(fx) && u > 0.72 ? 3 : 1;
    }

    /**
     * Fireball radius {@code dt} ticks after the blast; {@code k} is the blast
     * scale. A negative {@code dt} is a blast that has not happened yet.
     */
    static double fireballR(double dt, double k) {
        if (dt < 0) return 0;
        double grow = 5.5 * k * (1 - Math.exp(-dt / 6));
        // hot gas rises and cools while it is still visible
        return dt < 220 ? grow : Math.max(0, grow * (1 - (dt - 220) / 140));
    }

    /** How far the fireball has lofted by {@code dt}; scales with yield like everything else. */
    static double fireballY(double dt, double k) {
        return k * (2 + Math.min(dt, 220) * 0.10);
    }

    /** Height of the cap above ground zero. */
    static double capH(double dt, double k) {
        return k * (6 + 26 * (1 - Math.exp(-dt / 140)));
    }

    /** Radius of the cap. */
    static double capR(double dt, double k) {
        return k * (3 + 9 * (1 - Math.exp(-dt / 160)));
    }

    /** How far the shock has run by now. */
    static double shockR(double dt) {
        return Math.max(0, dt) * 1.6;
    }

    /**
     * Wind drift of the cloud after {@code dt} ticks. A fixed direction, so it
     * agrees with itself between frames.
     */
    static Vec3 drift(double dt) {
        return new Vec3(Math.max(0, dt) * 0.004, 0, Math.max(0, dt) * 0.0015);
    }

    /** Spawns one tick of particles and sounds for an effect. */
    static void tick(ClientLevel level, ClientWar.ActiveEffect e, long t, RandomSource r, Vec3 cam) {
        WarPayload.Effect fx = e.effect();
        long now = level.getGameTime();

        switch (fx.kind()) {
            case CivSavedData.Effect.NUKE_TEST, CivSavedData.Effect.NUKE_LAUNCH -> nukeTick(level, e, t, now, r, cam);
            case CivSavedData.Effect.ORBITAL -> orbitalTick(level, fx, t, now, r, cam);
            case CivSavedData.Effect.ORBITAL_BATTLE -> skyBattleTick(level, fx, t, now, r, cam);
            case CivSavedData.Effect.ORBITAL_SALVO -> salvoTick(level, e, t, now, r, cam);
            case CivSavedData.Effect.ORBITAL_LASER -> cannonTick(level, e, t, now, r, cam);
            default -> {}
        }
    }

    // ---- A warhead ----
    //
    // NUKE_TEST has no flight; NUKE_LAUNCH flies from the silo to its target.

    private static void nukeTick(ClientLevel level, ClientWar.ActiveEffect e, long t,
                                 long now, RandomSource r, Vec3 cam) {
        WarPayload.Effect fx = e.effect();
        double k = scale(fx);
        Vec3 g = ground(fx);

        if (fx.kind() == CivSavedData.Effect.NUKE_LAUNCH) {
            Vec3 silo = at(fx.pos());
            if (t == 0) {
                WarDirector.sound(level, silo, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 8f, 0.3f);
                WarDirector.sound(level, silo, SoundEvents.GENERIC_EXPLODE, 6f, 0.4f);
                WarDirector.flash(silo.add(0, 0.5, 0), now, 2.5, 0xFFE0A0);
            }
            // launch smoke around the silo
            if (t < 70 && t % 2 == 0 && silo.distanceTo(cam) < WarDirector.FAR) {
                for (int i = 0; i < 3; i++) {
                    WarFx.puffs.add(new WarFx.Puff(
                            silo.add((r.nextDouble() - 0.5) * 1.2, 0.2, (r.nextDouble() - 0.5) * 1.2),
                            now, 220 + r.nextInt(120), 0.6, 3.2 + r.nextDouble() * 1.5,
                            r.nextBoolean() ? 0xE8E8E8 : 0xB8B4AE, 0.010 + r.nextDouble() * 0.015,
                            (r.nextDouble() - 0.5) * 0.03, (r.nextDouble() - 0.5) * 0.03, 0.75f));
                }
            }
            // a raid horn for players near the target or the silo
            if (t < 260 && t % 70 == 0
                    && (g.distanceTo(cam) < 260 || silo.distanceTo(cam) < 120)) {
                WarDirector.sound(level, cam.add(0, 2, 0), SoundEvents.RAID_HORN.value(), 1.2f, 0.75f);
            }

            double u = t / 260.0;
            boolean caught = intercepted(fx);
            // an intercepted warhead stops at the intercept point
            if (u <= (caught ? INTERCEPT_AT : 1.0)) {
                // a trail for every vehicle still in the air, so a salvo reads as a salvo
                if (t % 2 == 0) {
                    for (int k2 = 0; k2 < rvCount(fx, u); k2++) {
                        Vec3 p = rv(fx, u, k2);
                        if (p.distanceTo(cam) < 690) {
                            WarFx.puffs.add(new WarFx.Puff(p, now, 260 + r.nextInt(80),
                                    0.35, 2.2, 0xF2F2F2, 0.0015,
                                    (r.nextDouble() - 0.5) * 0.004, (r.nextDouble() - 0.5) * 0.004, 0.6f));
                        }
                    }
                }
            }

            // flash where the vehicles separate
            if (mirv(fx) && t == 187) {
                WarDirector.flash(missile(fx, 0.72), now, 1.5, 0xFFF0D0);
            }

            long interceptTick = 202;
            boolean laser = (fx.data() & 2) != 0;
            boolean defended = (fx.data() & 4) != 0;
            if (t == interceptTick - 34 && !laser && (defended || caught)) {
                // interceptors: three, or six against a MIRV
                int n = mirv(fx) ? 6 : 3;
                for (int k2 = 0; k2 < n; k2++) {
                    Vec3 meet = rv(fx, INTERCEPT_AT, k2 % rvCount(fx, INTERCEPT_AT));
                    if (!caught) {
                        // defended but not caught: the interceptors miss
                        meet = meet.add((r.nextDouble() - 0.5) * 7, 2 + r.nextDouble() * 4,
                                (r.nextDouble() - 0.5) * 7);
                    }
                    // launched around the target, two ticks apart
                    double a = k2 * 1.3;
                    WarFx.Missile m = new WarFx.Missile(
                            g.add(Math.cos(a) * 3, 0.3, Math.sin(a) * 3), meet,
                            6.0, now + k2 * 2L, 32, 2, false, 3);
                    WarFx.missiles.add(m);
                }
                WarDirector.sound(level, g, SoundEvents.FIREWORK_ROCKET_LAUNCH, 4f, 0.7f);
            }

            if (caught) {
                // every vehicle gets its own small blast where it was stopped
                if (t == interceptTick) {
                    for (int k2 = 0; k2 < rvCount(fx, INTERCEPT_AT); k2++) {
                        Vec3 p = rv(fx, INTERCEPT_AT, k2);
                        WarDirector.boom(level, p, 4, 0xFFF0C0, r);
                        WarDirector.flash(p, now, 8, 0xFFFFFF);
                        // sparks falling away from the intercept
                        for (int i = 0; i < 10; i++) {
                            Vec3 d = new Vec3(r.nextDouble() - 0.5, -r.nextDouble() * 0.6,
                                    r.nextDouble() - 0.5).normalize().scale(5 + r.nextDouble() * 12);
                            WarFx.meteors.add(new WarFx.Meteor(
                                    p, p.add(d), now, 40 + r.nextInt(30), 0xFFD080, 0.18, false));
                        }
                    }
                    WarDirector.sound(level, missile(fx, INTERCEPT_AT), SoundEvents.LIGHTNING_BOLT_THUNDER, 6f, 1.2f);
                    WarDirector.strategicShake(missile(fx, INTERCEPT_AT).distanceTo(cam), 0.8);
                }
                return;
            }
        }

        double dt = sinceBlast(e, now);
        if (dt < 0) { // before the blast: a countdown ping near a NUKE_TEST strike
            if (fx.kind() == CivSavedData.Effect.NUKE_TEST && t % 10 == 0 && g.distanceTo(cam) < 200) {
                WarDirector.sound(level, cam, SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f, 1.6f);
            }
            return;
        }
        if (dt == 0) {
            // the detonation
            WarDirector.sound(level, g, SoundEvents.LIGHTNING_BOLT_IMPACT, 10f, 0.5f);
            WarDirector.flash(g.add(0, 3, 0), now, 20.0 * k, 0xFFFFFF);
            if (mirv(fx)) {
                // the other two vehicles detonate beside ground zero
                for (int k2 = 1; k2 < 3; k2++) {
                    Vec3 p = g.add(rvOffset(k2)).add(0, 0.5, 0);
                    WarDirector.boom(level, p, 4, 0xFFE0A0, r);
                    WarDirector.flash(p.add(0, 2, 0), now, 9, 0xFFFFFF);
                    WarFx.fires.add(new WarFx.Fire(p, now, now + CLOUD_LIFE / 2, 0.5));
                }
            }
        }

        // The shock wave is heard once, when it reaches the camera.
        double dist = g.distanceTo(cam);
        if (shockR(dt) >= dist) {
            if (heard.add(id(e))) {
                Vec3 toward = g.subtract(cam).normalize().scale(Math.min(8, dist));
                Vec3 at = cam.add(toward);
                float near = (float) Math.max(0.3, 1.0 - dist / 500);
                WarDirector.sound(level, at, SoundEvents.GENERIC_EXPLODE, 4f * near, 0.35f);
                WarDirector.sound(level, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 4f * near, 0.55f);
                WarDirector.sound(level, at, SoundEvents.WARDEN_SONIC_BOOM, 3f * near, 0.5f);
                WarDirector.strategicShake(dist, 4.5 * k);
            }
        }

        if (fx.kind() == CivSavedData.Effect.NUKE_TEST) return; // the smaller blast leaves no fires or fallout

        // fires scattered around ground zero
        if (dt == 30) {
            for (int i = 0; i < 10; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double d = 1 + r.nextDouble() * 9;
                Vec3 p = WarDirector.ground(level, g.x + Math.cos(a) * d, g.z + Math.sin(a) * d);
                WarFx.fires.add(new WarFx.Fire(p.add(0, 0.1, 0), now,
                        now + CLOUD_LIFE / 2 + r.nextInt(700), 0.4 + r.nextDouble() * 0.3));
            }
        }
        // fallout drifting down around a nearby camera
        if (dt > 150 && dt < CLOUD_LIFE && dist < 70) {
            for (int i = 0; i < 2; i++) {
                Vec3 p = cam.add((r.nextDouble() - 0.5) * 24, 6 + r.nextDouble() * 6,
                        (r.nextDouble() - 0.5) * 24);
                WarFx.puffs.add(new WarFx.Puff(p, now, 140, 0.05, 0.08, 0x9A9590,
                        -0.05, (r.nextDouble() - 0.5) * 0.01, 0.006, 0.7f));
            }
        }
    }

    // ---- Orbital strike ----

    private static void orbitalTick(ClientLevel level, WarPayload.Effect fx, long t,
                                    long now, RandomSource r, Vec3 cam) {
        Vec3 g = WarDirector.ground(level, at(fx.pos()).x, at(fx.pos()).z);
        int hit = 48;

        if (t == 0) {
            WarDirector.sound(level, g, SoundEvents.BEACON_ACTIVATE, 4f, 1.6f);
        }
        // an intercepted strike bursts high above the target
        if (intercepted(fx)) {
            if (t == hit - 4) {
                Vec3 p = g.add(0, 30, 0);
                WarDirector.boom(level, p, 4, 0xC0F0FF, r);
                WarDirector.flash(p, now, 6, 0xE0FFFF);
                WarDirector.sound(level, p, SoundEvents.LIGHTNING_BOLT_THUNDER, 5f, 1.4f);
            }
            return;
        }

        if (t == hit) {
            // two overlapping blasts at the impact
            WarDirector.boom(level, g.add(0, 0.2, 0), 4, 0xFFFFFF, r);
            WarDirector.boom(level, g.add(0.8, 0.2, 0.3), 4, 0xFFE0A0, r);
            WarDirector.flash(g.add(0, 2, 0), now, 9, 0xFFFFFF);
            WarDirector.sound(level, g, SoundEvents.LIGHTNING_BOLT_IMPACT, 8f, 0.6f);
            WarDirector.sound(level, g, SoundEvents.GENERIC_EXPLODE, 8f, 0.45f);
            WarDirector.strategicShake(g.distanceTo(cam), 1.6);
            for (int i = 0; i < 4; i++) {
                WarFx.fires.add(new WarFx.Fire(g.add((r.nextDouble() - 0.5) * 2, 0.1,
                        (r.nextDouble() - 0.5) * 2), now, now + 500 + r.nextInt(300), 0.4));
            }
        }
        // smoke rising from the impact
        if (t > hit && t < hit + 50 && t % 2 == 0 && g.distanceTo(cam) < WarDirector.FAR) {
            for (int i = 0; i < 2; i++) {
                WarFx.puffs.add(new WarFx.Puff(g.add((r.nextDouble() - 0.5) * 1.5, 0.3,
                        (r.nextDouble() - 0.5) * 1.5), now, 200 + r.nextInt(100), 0.8, 3.5,
                        r.nextBoolean() ? 0x8A7A6A : 0x5A524A, 0.03 + r.nextDouble() * 0.03,
                        (r.nextDouble() - 0.5) * 0.01, (r.nextDouble() - 0.5) * 0.01, 0.6f));
            }
        }
    }

    // ---- The cannon: a long charge, a sustained beam, then the blast ----
    //
    // t counts ticks from the start of the effect.
    private static void cannonTick(ClientLevel level, ClientWar.ActiveEffect e, long t,
                                   long now, RandomSource r, Vec3 cam) {
        WarPayload.Effect fx = e.effect();
        Vec3 c = WarDirector.ground(level, at(fx.pos()).x, at(fx.pos()).z);
        c.add(0, 150, 0);
        boolean disabled = (fx.data() & (1 << 0)) != 0;
        int end = 135;
        double dist = c.distanceTo(cam);

        if (t == 0) {
            WarDirector.sound(level, c, SoundEvents.BEACON_ACTIVATE, 8f, 0.5f);
            if (dist < 260) {
                WarDirector.sound(level, cam.add(0, 2, 0), SoundEvents.RAID_HORN.value(), 1.2f, 1.3f);
            }
        }
        // a rising hum while the cannon charges, then the charge-up just before it fires
        if (t < BEAM_START && t % 6 == 0) {
            float pitch = 0.5f + 1.5f * t / BEAM_START;
            WarDirector.sound(level, cam.add(0, 6, 0), SoundEvents.BEACON_AMBIENT,
                    dist < 300 ? 3f : 1f, pitch);
        }
        if (t == BEAM_START - 20) {
            WarDirector.sound(level, cam.add(0, 4, 0), SoundEvents.WARDEN_SONIC_CHARGE, 3f, 0.6f);
        }

        // ---- Discharge: a sustained beam, not a point ----
        if (t == BEAM_START) {
            WarDirector.sound(level, c, SoundEvents.WARDEN_SONIC_BOOM, 10f, 0.4f);
            WarDirector.sound(level, c, SoundEvents.LIGHTNING_BOLT_IMPACT, 10f, 0.5f);
            WarDirector.flash(c.add(0, 2, 0), now, 10, 0xE0FFFF);
        }
        if (t > BEAM_START && t < end) {
            // rumble, shake, smoke and sparks where the beam hits
            if (t % 8 == 0) {
                WarDirector.sound(level, c, SoundEvents.GENERIC_EXPLODE, 6f, 0.35f + r.nextFloat() * 0.1f);
            }
            if (t % 3 == 0) WarDirector.strategicShake(dist, disabled ? 0.08 : 0.15);
            if (t % 2 == 0 && dist < WarDirector.FAR) {
                double a = r.nextDouble() * Math.PI * 2;
                double d = 2 + r.nextDouble() * 4;
                WarFx.puffs.add(new WarFx.Puff(c.add(Math.cos(a) * d, 0.3, Math.sin(a) * d),
                        now, 200 + r.nextInt(100), 0.8, 3.5,
                        r.nextBoolean() ? 0xE8ECEE : 0x9A948C, 0.04 + r.nextDouble() * 0.03,
                        Math.cos(a) * 0.02, Math.sin(a) * 0.02, 0.55f));
                Vec3 spark = c.add((r.nextDouble() - 0.5) * 4, 0.3, (r.nextDouble() - 0.5) * 4);
                WarFx.tracers.add(new WarFx.Tracer(spark, spark.add(
                        (r.nextDouble() - 0.5) * 6, 2 + r.nextDouble() * 5, (r.nextDouble() - 0.5) * 6),
                        now, 14, 0xFFF0C0, 0.06));
            }
        }
        if (t == end) {
            // the end is sharp: a flash when the beam dies, not a fade out
            WarDirector.flash(c.add(0, 10, 0), now, disabled ? 9 : 16, 0xF0FFFF);
            for (int i = 0; i < (disabled ? 3 : 6); i++) {
                double a = i * Math.PI * 2 / 6;
                double d = i == 0 ? 0 : 4;
                WarDirector.boom(level, c.add(Math.cos(a) * d, 0.5, Math.sin(a) * d), 4, 0xFFFFFF, r);
            }
            WarDirector.sound(level, c, SoundEvents.LIGHTNING_BOLT_THUNDER, 12f, 0.4f);
            WarDirector.sound(level, c, SoundEvents.GENERIC_EXPLODE, 12f, 0.3f);
            WarDirector.sound(level, cam.add(0, 2, 0), SoundEvents.WARDEN_SONIC_BOOM, dist < 300 ? 4f : 1.5f, 0.45f);
            WarDirector.strategicShake(dist, disabled ? 2.0 : 4.5);
            for (int i = 0; i < 14; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double d = r.nextDouble() * 9;
                Vec3 p = WarDirector.ground(level, c.x + Math.cos(a) * d, c.z + Math.sin(a) * d);
                WarFx.fires.add(new WarFx.Fire(p.add(0, 0.1, 0), now, now + 800 + r.nextInt(600), 0.45));
            }
        }
        // the long cloud after the blast
        if (t > end && t < end + 80 && t % 2 == 0 && dist < WarDirector.FAR) {
            for (int i = 0; i < 3; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double d = r.nextDouble() * 8;
                WarFx.puffs.add(new WarFx.Puff(c.add(Math.cos(a) * d, 0.5, Math.sin(a) * d),
                        now, 300 + r.nextInt(150), 1.2, 5.5,
                        r.nextBoolean() ? 0xDCE4E8 : 0x8A8680, 0.04 + r.nextDouble() * 0.04,
                        (r.nextDouble() - 0.5) * 0.01, (r.nextDouble() - 0.5) * 0.01, 0.6f));
            }
        }
    }

    // ---- The salvo: rods falling one after another ----

    /** Tick the first rod starts falling. */
    static final int SALVO_START = 40;
    /** Ticks between rods. */
    static final int SALVO_GAP = 5;
    /** Rods in a salvo. */
    static final int SALVO_RODS = 12;

    /**
     * Where rod {@code k} lands. Chosen from the strike's own seed, so every
     * client's barrage walks the same ground in the same order.
     */
    static Vec3 rodSpot(ClientWar.ActiveEffect e, int k) {
        Vec3 c = at(e.effect().pos());
        double a = hash(e.start() + e.effect().pos(), k, 31) * Math.PI * 2;
        double d = 1 + hash(e.start() + e.effect().pos(), k, 32) * 5;
        return new Vec3(c.x + Math.cos(a) * d, c.y, c.z + Math.sin(a) * d);
    }

    /** Whether the defence stops rod {@code k}: every even rod when the strike is blunted. */
    static boolean rodBlocked(WarPayload.Effect fx, int k) {
        return (fx.data() & (1 << 0)) != 0 && (k & 1) == 0;
    }

    private static void salvoTick(ClientLevel level, ClientWar.ActiveEffect e, long t,
                                  long now, RandomSource r, Vec3 cam) {
        WarPayload.Effect fx = e.effect();
        Vec3 c = at(fx.pos());

        if (t == 0) {
            WarDirector.sound(level, c, SoundEvents.BEACON_ACTIVATE, 6f, 0.8f);
            if (c.distanceTo(cam) < 260) {
                WarDirector.sound(level, cam.add(0, 2, 0), SoundEvents.RAID_HORN.value(), 1.2f, 1.1f);
            }
        }

        for (int k = 0; k < SALVO_RODS; k++) {
            if (t == SALVO_START + k * SALVO_GAP + 6) {
                Vec3 spot = WarDirector.ground(level, rodSpot(e, k).x, rodSpot(e, k).z);
                if (rodBlocked(fx, k)) {
                    // stopped 30 blocks up
                    Vec3 p = spot.add(0, 30, 0);
                    WarDirector.boom(level, p, 3, 0xC0F0FF, r);
                    WarDirector.flash(p, now, 3, 0xE0FFFF);
                } else {
                    WarDirector.boom(level, spot.add(0, 0.2, 0), 4, 0xFFFFFF, r);
                    WarDirector.flash(spot.add(0, 1, 0), now, 4, 0xFFFFFF);
                    WarDirector.sound(level, spot, SoundEvents.LIGHTNING_BOLT_IMPACT, 5f, 0.7f + r.nextFloat() * 0.3f);
                    WarDirector.strategicShake(spot.distanceTo(cam), 0.5);
                }
            }
        }

        // the final blast after the last rod, then smoke over the area
        int end = 110;
        if (t == end) {
            boolean disabled = (fx.data() & (1 << 0)) != 0;
            WarDirector.flash(c.add(0, 3, 0), now, disabled ? 10 : 18, 0xE8FFFF);
            WarDirector.sound(level, c, SoundEvents.LIGHTNING_BOLT_THUNDER, 10f, 0.5f);
            WarDirector.sound(level, c, SoundEvents.GENERIC_EXPLODE, 10f, 0.4f);
            WarDirector.strategicShake(c.distanceTo(cam), disabled ? 1.5 : 3.5);
            for (int i = 0; i < 10; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double d = r.nextDouble() * 6;
                Vec3 p = WarDirector.ground(level, c.x + Math.cos(a) * d, c.z + Math.sin(a) * d);
                WarFx.fires.add(new WarFx.Fire(p.add(0, 0.1, 0), now, now + 600 + r.nextInt(500), 0.35));
            }
        }
        if (t > end && t < end + 60 && t % 2 == 0 && c.distanceTo(cam) < WarDirector.FAR) {
            for (int i = 0; i < 3; i++) {
                WarFx.puffs.add(new WarFx.Puff(c.add((r.nextDouble() - 0.5) * 8, 0.3,
                        (r.nextDouble() - 0.5) * 8), now, 260 + r.nextInt(120), 1.0, 4.5,
                        r.nextBoolean() ? 0xD8D8D4 : 0x8A847C, 0.03 + r.nextDouble() * 0.03,
                        (r.nextDouble() - 0.5) * 0.01, (r.nextDouble() - 0.5) * 0.01, 0.6f));
            }
        }
    }

    // ---- Sky battle: both sides firing into the sky ----

    private static void skyBattleTick(ClientLevel level, WarPayload.Effect fx, long t,
                                      long now, RandomSource r, Vec3 cam) {
        if (t > 300) return;
        // A rolling engagement for 300 ticks: tracers across the sky, and a
        // rattle of sound overhead
        if (t % 6 == 0) {
            Vec3 c = at(fx.pos());
            Vec3 a = c.add((r.nextDouble() - 0.5) * 60, 90 + r.nextDouble() * 40,
                    (r.nextDouble() - 0.5) * 60);
            Vec3 b = c.add((r.nextDouble() - 0.5) * 60, 90 + r.nextDouble() * 40,
                    (r.nextDouble() - 0.5) * 60);
            boolean sideA = r.nextBoolean();
            WarFx.beams.add(new WarFx.Beam(a, null, b, now, 8,
                    WarDirector.brighten(sideA ? fx.colorA() : fx.colorB()), 0.25));
            WarFx.flashes.add(new WarFx.Flash(b, now, 4 + r.nextDouble() * 3, 0xFFFFFF));
            // Some debris comes back down.
            if (r.nextFloat() < 0.45f) {
                int pieces = 1 + r.nextInt(3);
                for (int k = 0; k < pieces; k++) {
                    Vec3 to = b.add((r.nextDouble() - 0.5) * 14, -28 - r.nextDouble() * 24,
                            (r.nextDouble() - 0.5) * 14);
                    boolean big = k == 0 && r.nextFloat() < 0.3f; // the piece on fire
                    WarFx.meteors.add(new WarFx.Meteor(b, to, now + k * 3L, big ? 90 : 60 + r.nextInt(20),
                            big ? 0xFFC070 : 0xFFE0B0, big ? 0.6 : 0.3, big));
                }
            }
            if (t % 30 == 0 && c.distanceTo(cam) < 300) {
                WarDirector.sound(level, cam.add(0, 20, 0), SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 2f, 0.6f);
            }
        }
    }

    // ---- Drawing ----
    //
    // Smoke is drawn as blobs sorted back to front; glows as billboards,
    // beams, rings and ground glows.

    /** Receives the translucent shapes. */
    interface Sink {
        void blob(Vec3 pos, double size, int color, float alpha);

        void billboard(Vec3 pos, double size, int color, float alpha);

        /** A beam with a diameter at either end. */
        void beam(Vec3 from, Vec3 to, double fromW, double toW, int color, float fromA, float toA);

        void ring(Vec3 at, double radius, double width, int color, float alpha);

        void groundGlow(Vec3 at, double radius, int color, float alpha);
    }

    /** Receives the solid warhead models. */
    interface SolidSink {
        void warhead(Vec3 at, Vec3 dir);
    }

    /** The warheads themselves, while they are within sight. */
    static void drawSolid(SolidSink s, double time, Vec3 cam) {
        for (ClientWar.ActiveEffect e : ClientWar.effects((long) time)) {
            WarPayload.Effect fx = e.effect();
            if (fx.kind() != CivSavedData.Effect.NUKE_LAUNCH) continue;
            double u = (time - e.start()) / 260.0;
            if (u < 0 || u > (intercepted(fx) ? INTERCEPT_AT : 1.0)) continue;
            for (int k = 0; k < rvCount(fx, u); k++) {
                Vec3 p = rv(fx, u, k);
                Vec3 q = rv(fx, Math.min(1, u + 0.01), k);
                if (p.distanceTo(cam) < 690) s.warhead(p, q.subtract(p));
            }
        }
    }

    /** The cloud, farthest blob first, so alpha composites cleanly. */
    static void drawSmoke(Sink sink, double time, boolean night, Vec3 cam) {
        List<double[]> blobs = new ArrayList<>();

        for (ClientWar.ActiveEffect e : ClientWar.effects((long) time)) {
            WarPayload.Effect fx = e.effect();
            if (!nuke(fx)) continue;
            if (intercepted(fx)) continue;
            double dt = sinceBlast(e, time);
            if (dt < 0) continue;
            Vec3 g = ground(fx);
            if (g.distanceTo(cam) > 900) continue;
            mushroom(blobs, g, dt, scale(fx), night, e.start());
        }

        // Cannon smoke: one growing blob over the impact.
        for (ClientWar.ActiveEffect e : ClientWar.effects((long) time)) {
            WarPayload.Effect fx = e.effect();
            if (fx.kind() != CivSavedData.Effect.ORBITAL_LASER) continue;
            double dt = time - e.start() - 135;
            if (dt < 0 || dt > 140) continue;
            double size = (fx.data() & (1 << 0)) != 0 ? 0.55 : 1.0;
            double rad = 14 * size * (1 - Math.exp(-dt / 8));
            Vec3 c = at(fx.pos());
            blobs.add(new double[] { c.x, c.y + rad * 0.4, c.z, rad * 1.2,
                    dt < 15 ? 0xFFFFFF : mix(0xE8FFFF, 0x9AB8C8, dt / 140), Math.max(0, 0.9 - dt / 150) });
        }

        // Haze over each zone, unless a warhead is still on its way to it.
        for (WarPayload.Zone z : ClientWar.zones()) {
            if (pending(z, time)) continue;
            haze(blobs, z, time, cam);
        }

        blobs.sort(Comparator.comparingDouble(b -> -((b[0] - cam.x) * (b[0] - cam.x)
                + (b[1] - cam.y) * (b[1] - cam.y) + (b[2] - cam.z) * (b[2] - cam.z))));
        for (double[] b : blobs) sink.blob(new Vec3(b[0], b[1], b[2]), b[3], (int) b[4], (float) b[5]);
    }

    /** Deterministic value in [0,1) from a seed, an index and a salt, so blobs stay put between frames. */
    private static double hash(long seed, int i, int salt) {
        long h = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL + salt * 0x165667B19E3779F9L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return (h >>> 11) / (double) (1L << 53);
    }

    private static int mix(int a, int b, double t) {
        t = Math.max(0, Math.min(1, t));
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** The mushroom: a stem that climbs and roils, and a cap that mushrooms.
     *  Rings of blobs at rising elevation, not a dome. */
    private static void mushroom(List<double[]> out, Vec3 g, double dt, double k, boolean night, long seed) {
        double life = dt > CLOUD_LIFE - 500 ? Math.max(0, (CLOUD_LIFE - dt) / 500) : 1;
        if (life <= 0) return;
        Vec3 d = drift(dt);
        double h = capH(dt, k); // the column lifts this far, and the cap rolls as it does
        double rc = capR(dt, k);
        // The blast's own colour: an orange-white glow that dies away, leaving
        // the dark smoke below.
        double glow = Math.max(0, 1 - dt / 260);
        int dark = night ? 0x2E2622 : 0x6A5C52;
        int light = night ? 0x5A4C44 : 0xA89C90;
        int hot = 0xFF7A30; // the burning crest

        // CAP: a ring of convection rolls. Not a disc — it has an insides.
        int capN = 64;
        for (int i = 0; i < capN; i++) {
            double a = hash(seed, i, 1) * Math.PI * 2 + dt * 0.003 * (hash(seed, i, 2) < 0.5 ? 1 : -1);
            double ring = 0.45 + 0.55 * hash(seed, i, 3); // rolls at many radii
            double roll = hash(seed, i, 4) * Math.PI * 2 + dt * 0.012; // rolling vortexes: position drifts around the rim
            double rr = rc * ring + Math.cos(roll) * rc * 0.18;
            double yy = h + Math.sin(roll) * rc * 0.28 + (ring - 0.7) * -rc * 0.25;
            double size = rc * (0.32 + 0.22 * hash(seed, i, 5));
            int lit = mix(mix(dark, light, hash(seed, i, 6)), hot,
                    glow * (0.6 + 0.4 * Math.max(0, -Math.sin(roll))));
            out.add(new double[] { g.x + d.x + Math.cos(a) * rr, g.y + yy,
                    g.z + d.z + Math.sin(a) * rr, size, lit, 0.88 * life });
        }
        // the smooth crown on top
        for (int i = 0; i < 10; i++) {
            double a = hash(seed, i, 7) * Math.PI * 2;
            double rr = rc * 0.45 * hash(seed, i, 8);
            out.add(new double[] { g.x + d.x + Math.cos(a) * rr, g.y + h + rc * 0.32,
                    g.z + d.z + Math.sin(a) * rr, rc * 0.45, mix(light, hot, glow * 0.5), 0.85 * life });
        }

        // STEM: from the ground up to the cap's root, widening and roiling.
        double top = h - rc * 0.25;
        int stemN = (int) Math.max(6, top / 1.3);
        for (int i = 0; i < stemN; i++) {
            double f = i / (double) stemN; // 0 = ground, 1 = cap root
            double y = f * top;
            double w = k * (1.7 + 1.5 * f * f) + Math.sin(dt * 0.02 + i) * 0.15;
            double a = hash(seed, i, 9) * Math.PI * 2;
            double lean = f * f;
            // Bottom of the stem carries the blast's colour; smoky at the top.
            int lit = mix(mix(dark, light, 0.4 + 0.3 * hash(seed, i, 10)), hot, glow * (1 - f) * 0.9);
            out.add(new double[] { g.x + d.x * lean + Math.cos(a) * w * 0.3, g.y + y,
                    g.z + d.z * lean + Math.sin(a) * w * 0.3, w, lit, 0.85 * life });
        }

        // THE BASE SURGE: a dirty ring spreading along the ground.
        double rs = k * (3 + 16 * (1 - Math.exp(-dt / 70)));
        double surge = Math.max(0, 1 - dt / 900) * life;
        for (int i = 0; i < 36; i++) {
            double a = i * Math.PI * 2 / 36 + hash(seed, i, 11) * 0.3;
            double rr = rs * (0.75 + 0.25 * hash(seed, i, 12));
            out.add(new double[] { g.x + Math.cos(a) * rr, g.y + 0.6 + hash(seed, i, 13) * 1.2 * k,
                    g.z + Math.sin(a) * rr, k * (1.6 + hash(seed, i, 14) * 1.4),
                    mix(night ? 0x3A342E : 0x9A8C7C, hot, glow * 0.3), 0.7 * surge });
        }

        // THE FIREBALL: its radius comes from fireballR; only the colour fades
        // between the flash and the smoke.
        double fr = fireballR(dt, k);
        if (fr > 0.1) {
            double fy = fireballY(dt, k);
            int color = dt < 12 ? 0xFFFFF0 : mix(0xFFE080, 0xE04010, dt / 200);
            out.add(new double[] { g.x + d.x * 0.5, g.y + fy,
                    g.z + d.z * 0.5, fr * 1.15, color,
                    Math.max(0, 0.95 - dt / 400) });
        }
    }

    /** Low haze scattered over a zone. */
    private static void haze(List<double[]> out, WarPayload.Zone z, double time, Vec3 cam) {
        Vec3 c = at(z.center());
        if (c.distanceTo(cam) > 240 + z.radius()) return;
        int n = (int) Math.min(40, z.radius() * 2f);
        double base = 0.04 + 0.07 * z.left(); // thicker the more of the zone is left
        for (int i = 0; i < n; i++) {
            double a = hash(z.center(), i, 21) * Math.PI * 2 + time * 0.0004 * (i % 2 == 0 ? 1 : -1);
            double rr = z.radius() * Math.sqrt(hash(z.center(), i, 22));
            double x = c.x + Math.cos(a) * rr;
            double zz = c.z + Math.sin(a) * rr;
            double y = c.y + 0.6 + hash(z.center(), i, 23) * 1.8 + Math.sin(time * 0.01 + i) * 0.2;
            out.add(new double[] { x, y, zz, 2 + hash(z.center(), i, 24) * 2.2, 0x98A478, base });
        }
    }

    /** The glow pass: trails, fireballs, beams, rings and zone markers. */
    static void drawGlow(Sink g, double time, boolean night, Vec3 cam) {
        for (ClientWar.ActiveEffect e : ClientWar.effects((long) time)) {
            WarPayload.Effect fx = e.effect();
            double t = time - e.start();

            if (fx.kind() == CivSavedData.Effect.NUKE_LAUNCH) {
                double u = t / 260.0;
                boolean caught = intercepted(fx);
                // the glowing warhead and its trail
                if (u >= 0 && u <= (caught ? INTERCEPT_AT : 1.0)) {
                    for (int k = 0; k < rvCount(fx, u); k++) {
                        Vec3 p = rv(fx, u, k);
                        Vec3 back = rv(fx, Math.max(0, u - 0.012), k);
                        g.beam(back, p, 0.6, 0.15, 0xFFB050, 0.10f, 0.9f);
                        g.billboard(p, 1.4 + 0.3 * Math.sin(time + k), 0xFFA040, 0.9f);
                        g.billboard(p, 0.6, 0xFFFFE0, 1.0f);
                    }
                    if (u < 0.1) { // launch glow at the silo
                        g.groundGlow(at(fx.pos()), 6 * (1 - u * 10), 0xFFA040, 0.6f);
                    }
                }
                // laser defence: four beams from around the target to the warhead
                if (caught && (fx.data() & 2) != 0
                        && u > 0.66 && u <= INTERCEPT_AT) {
                    Vec3 target = missile(fx, u);
                    Vec3 base = ground(fx);
                    for (int k = 0; k < 4; k++) {
                        double a = k * Math.PI / 2 + 0.4;
                        Vec3 from = base.add(Math.cos(a) * 6, 0.5, Math.sin(a) * 6);
                        g.beam(from, target, 0.12, 0.25, 0xFF60E0, 0.8f, 0.9f);
                        g.billboard(from, 0.8, 0xFFA0F0, 0.9f);
                    }
                }
            }

            if (nuke(fx) && !intercepted(fx)) {
                double dt = sinceBlast(e, time);
                if (dt < 0) continue;
                double k = scale(fx);
                Vec3 c = ground(fx);
                Vec3 d = drift(dt);

                // The fireball, lofting and cooling.
                double fr = fireballR(dt, k);
                if (fr > 0.1) {
                    Vec3 f = c.add(d.scale(0.5)).add(0, fireballY(dt, k), 0);
                    float a = (float) Math.max(0, 1 - dt / 360.0);
                    // white at first, then orange
                    g.billboard(f, fr * 1.6, dt < 15 ? 0xFFFFFF : 0xFFC060, a);
                    g.billboard(f, fr * 3.2, 0xFF8030, a * 0.45f);
                    if (dt < 25) g.billboard(f, 40 * k * (1 - dt / 25), 0xFFFFFF, (float) (1 - dt / 25));
                }

                // The shock ring on the ground
                double sr = shockR(dt);
                if (sr < 110 * k) {
                    float a = (float) (1 - sr / (110.0 * k));
                    g.ring(c.add(0, 0.2, 0), sr, 0.6 + sr * 0.04, 0xFFE8C0, 0.55f * a);
                    g.groundGlow(c.add(0, 0.15, 0), Math.min(sr, 18.0 * k), 0xFF7020, 0.35f * a * (night ? 1.4f : 1f));
                }
                // a bright ring spreading around the fireball
                if (dt > 6 && dt < 70) {
                    double rr = fr * 1.3 + (dt - 6) * 0.22 * k;
                    float a = (float) (0.6 * (1 - (dt - 6) / 64.0));
                    g.ring(c.add(d.scale(0.5)).add(0, fireballY(dt, k) - fr * 0.2, 0), rr, 1.2 * k, 0xFFFFFF, a);
                }

                // the cloud's warm heart and the glow beneath it
                if (dt < 500) {
                    float a = (float) ((1 - dt / 500.0) * (night ? 0.5 : 0.2));
                    g.billboard(c.add(d).add(0, capH(dt, k) - capR(dt, k) * 0.2, 0), capR(dt, k) * 1.8,
                            0xFF6020, a);
                    g.groundGlow(c.add(0, 0.12, 0), 12.0 * k, 0xFF4010, a);
                }
            }

            // The cannon: sky-column charge, beam, blast.
            if (fx.kind() == CivSavedData.Effect.ORBITAL_LASER) drawCannon(g, e, fx, t, time, night);

            // The salvo: twelve rods, one after another.
            if (fx.kind() == CivSavedData.Effect.ORBITAL_SALVO) {
                Vec3 c = at(fx.pos());
                int end = 110;
                // flickering target markers over the odd rods until the strike
                if (t < 100) {
                    float flick = (float) (0.5 + 0.5 * Math.sin(time * 1.9));
                    for (int k = 0; k < 6; k++) {
                        Vec3 spot = rodSpot(e, k * 2 + 1);
                        g.beam(spot.add(0, 120, 0), spot, 0.04, 0.06, 0xFF2020, 0.25f * flick, 0.85f * flick);
                        g.groundGlow(spot.add(0, 0.12, 0), 0.7, 0xFF2020, 0.7f * flick);
                    }
                }
                for (int k = 0; k < SALVO_RODS; k++) {
                    double rt = t - (SALVO_START + k * SALVO_GAP);
                    if (rt < 0 || rt > 30) continue;
                    Vec3 spot = rodSpot(e, k);
                    boolean blocked = rodBlocked(fx, k);
                    double stopY = blocked ? 30 : 0;
                    if (rt <= 6) { // descending column
                        Vec3 head = spot.add(0, Math.max(stopY, 140 * (1 - rt / 6)), 0);
                        g.beam(spot.add(0, 140, 0), head, 0.25, 0.5, 0xE0F8FF, 0.25f, 1.0f);
                        g.billboard(head, 1.8, 0xFFFFFF, 1.0f);
                        // laser defence: two beams from around the centre to the rod
                        if (blocked && (fx.data() & 2) != 0) {
                            for (int j = 0; j < 2; j++) {
                                double a = k + j * Math.PI;
                                g.beam(c.add(Math.cos(a) * 6, 0.4, Math.sin(a) * 6), head,
                                        0.08, 0.18, 0xFF60E0, 0.8f, 0.9f);
                            }
                        }
                    } else if (!blocked) { // the fading scorch at the point
                        float a = (float) (1 - (rt - 6) / 24);
                        g.beam(spot.add(0, 140, 0), spot, 0.35 * a, 0.8 * a, 0xFFFFFF, 0.2f * a, a);
                        g.groundGlow(spot.add(0, 0.12, 0), 2.5, 0xC8F4FF, 0.7f * a);
                    }
                }
                // after the last rod: afterglow and a spreading ring
                if (t >= end) {
                    double dt = t - end;
                    boolean disabled = (fx.data() & (1 << 0)) != 0;
                    float fade = (float) Math.max(0, 1 - dt / 320.0);
                    g.groundGlow(c.add(0, 0.14, 0), disabled ? 5 : 8, 0xC0F0FF, (night ? 0.8f : 0.5f) * fade);
                    if (dt < 60) {
                        float a = (float) (1 - dt / 60.0);
                        g.ring(c.add(0, 0.2, 0), dt * 0.9, 0.6, 0xE8FFFF, 0.6f * a);
                        g.billboard(c.add(0, 3, 0), (disabled ? 6 : 12) * a + 2, 0xE8FFFF, 0.8f * a);
                    }
                }
            }

            // Orbital strike: a flickering target marker, then the beam.
            if (fx.kind() == CivSavedData.Effect.ORBITAL) {
                Vec3 base = at(fx.pos());
                int hit = 48;
                Vec3 sky = base.add(0, 120, 0);
                if (t < hit) {
                    float flick = (float) (0.5 + 0.5 * Math.sin(time * 1.7));
                    g.beam(sky, base, 0.04, 0.06, 0xFF2020, 0.3f * flick, 0.9f * flick);
                    g.groundGlow(base.add(0, 0.12, 0), 0.8, 0xFF2020, 0.8f * flick);
                    if (t > hit - 12) { // the drop
                        double f = (t - (hit - 12)) / 12.0;
                        boolean caught = intercepted(fx);
                        // an intercepted strike stops 30 blocks up
                        double stop = caught ? 30 : 0;
                        Vec3 head = base.add(0, Math.max(stop, 120 * (1 - f)), 0);
                        g.beam(sky, head, 0.3, 0.6, 0xE0F8FF, 0.2f, 1.0f);
                        g.billboard(head, 2.2, 0xFFFFFF, 1.0f);
                        // and the defence beams rising to meet it
                        if (caught) {
                            for (int k = 0; k < 3; k++) {
                                double a = k * Math.PI * 2 / 3;
                                g.beam(base.add(Math.cos(a) * 4, 0.4, Math.sin(a) * 4), head,
                                        0.1, 0.2, 0xFF60E0, 0.8f, 0.9f);
                            }
                        }
                    }
                    continue;
                }
                if (intercepted(fx)) continue; // and its light never arrives
                if (t < hit + 60) {
                    double dt = t - hit;
                    float a = (float) (1 - dt / 60.0);
                    g.beam(sky, base, 0.6 * a, 1.2 * a, 0xFFFFFF, 0.3f * a, 1.0f * a);
                    g.ring(base.add(0, 0.2, 0), dt * 0.7, 0.5, 0xE0F0FF, 0.6f * a);
                    g.groundGlow(base.add(0, 0.12, 0), 4 + dt * 0.1, 0xFFE0A0, 0.6f * a);
                }
            }
        }

        // A slow pulsing ring marks each zone, unless a warhead is still on its way to it.
        for (WarPayload.Zone z : ClientWar.zones()) {
            Vec3 c = at(z.center());
            if (c.distanceTo(cam) > 460 + z.radius()) continue;
            if (pending(z, time)) continue;
            float pulse = (float) (0.75 + 0.25 * Math.sin(time * 0.05));
            g.ring(c.add(0, 0.25, 0), z.radius(), 0.25, 0x9AFF50, (night ? 0.45f : 0.25f) * pulse);
            g.groundGlow(c.add(0, 0.15, 0), z.radius() * 0.6, 0x9AC040, (night ? 0.25f : 0.12f) * z.left());
        }
    }

    /** Draws the cannon: the charge, the beam and the aftermath. */
    private static void drawCannon(Sink g, ClientWar.ActiveEffect e, WarPayload.Effect fx,
                                   double t, double time, boolean night) {
        Vec3 c = at(fx.pos());
        Vec3 sky = c.add(0, 150, 0);
        boolean disabled = (fx.data() & (1 << 0)) != 0;
        boolean sabotaged = (fx.data() & (1 << 1)) != 0;
        int end = 135;

        if (t < BEAM_START) {
            double f = t / BEAM_START; // 0..1 through the charge
            // light swelling in the sky
            g.billboard(sky, 2.0 + 10.0 * f, 0xA0F0FF, (float) (0.4 + 0.6 * f));
            g.billboard(sky, 1.0 + 4.0 * f, 0xFFFFFF, 1.0f); // the white heart
            // sparks spiralling in toward the muzzle
            for (int k = 0; k < 10; k++) {
                double a = k * Math.PI / 5 + time * 0.15;
                double rad = 16 * (1 - ((t * 0.03 + k * 0.1) % 1.0));
                g.billboard(sky.add(Math.cos(a) * rad, Math.sin(a * 0.7) * 3, Math.sin(a) * rad),
                        0.9, 0xC0F8FF, 0.9f);
            }
            // a thin flickering beam to the ground, thickening as the charge builds
            float flick = (float) (0.3 + 0.7 * Math.abs(Math.sin(time * 2.3)));
            g.beam(sky, c, 0.05 + 0.3 * f, 0.05 + 0.3 * f, 0x80E8FF, 0.3f * flick * (float) f, 0.6f * flick * (float) f);
            g.groundGlow(c.add(0, 0.14, 0), 1 + 5 * f, 0x60D8FF, (float) (0.3 + 0.5 * f));
            return;
        }

        if (t < end) {
            // THE BEAM. Two-stage: a faint oversized outer and a hot pure core,
            // breathing a little so it reads as alive.
            double ft = t - BEAM_START;
            double pulse = 1 + 0.12 * Math.sin(time * 1.7);
            double core = Math.min(1.6, 0.4 + ft * 0.05) * pulse;
            double outer = core * 3.2;
            Vec3 low = disabled && sabotaged ? c.add(0, 22, 0) : c; // shielded: the beam stops 22 blocks up
            g.beam(sky, low, outer, outer, 0x60D0FF, 0.35f, 0.5f);
            g.beam(sky, low, core, core, 0xFFFFFF, 1.0f, 1.0f);
            // the muzzle
            g.billboard(sky, 12, 0xC0F4FF, 0.9f);
            // glow where the beam ends
            g.billboard(low, outer * 2.5, 0xE0FCFF, 0.9f);
            if (disabled && sabotaged) { // defence beams on the stopped beam, and splash spraying outward
                for (int k = 0; k < 4; k++) {
                    double a = k * Math.PI / 2 + time * 0.05;
                    g.beam(c.add(Math.cos(a) * 7, 0.4, Math.sin(a) * 7), low, 0.1, 0.25, 0xFF60E0, 0.8f, 0.9f);
                    g.beam(low, low.add(Math.cos(a + 0.7) * 14, -12, Math.sin(a + 0.7) * 14),
                            0.6, 0.1, 0xA0F0FF, 0.7f, 0.0f);
                }
            }
            // glow at the impact point, growing with time
            g.groundGlow(c.add(0, 0.14, 0), Math.min(10.0, 2.0 + ft * 0.15), 0xFFFFFF, 0.8f);
            g.groundGlow(c.add(0, 0.13, 0), Math.min(14.0, 4.0 + ft * 0.2), 0x60D8FF, 0.6f);
            // rings spreading on the ground, repeating
            g.ring(c.add(0, 0.2, 0), (ft * 0.4) % 10.0 + 2, 0.4, 0xE0FFFF, 0.6f);
            return;
        }

        // After the shot (the smoke is drawn in drawSmoke).
        double dt = t - end;
        double size = disabled ? 0.55 : 1.0;
        // the blast: a pale fireball and a larger halo, with a white flash first
        if (dt < 120) {
            double rad = 14 * size * (1 - Math.exp(-dt / 8));
            float a = (float) Math.max(0, 1 - dt / 120.0);
            g.billboard(c.add(0, rad * 0.7, 0), rad * 1.5, 0xE8FFFF, a);
            g.billboard(c.add(0, rad * 1.1, 0), rad * 2.2, 0x80D8FF, a * 0.35f);
            if (dt < 20) g.billboard(c.add(0, 14 * size, 0), 26 * size * (1 - dt / 20), 0xFFFFFF, (float) (1 - dt / 20));
        }
        // two pressure rings racing outward
        for (int ring = 0; ring < 2; ring++) {
            double rr = Math.max(0, dt - ring * 12) * 1.5;
            if (rr <= 0 || rr > 95 * size) continue;
            float a = (float) (1 - rr / (95 * size));
            g.ring(c.add(0, 0.25, 0), rr, 0.8 + rr * 0.04, ring == 0 ? 0xE8FFFF : 0x90E0FF, 0.6f * a);
        }
        // glowing glassed ground that fades slowly
        float glass = (float) Math.max(0, 1 - dt / 400.0);
        g.groundGlow(c.add(0, 0.14, 0), 10 * size, 0x80E8FF, (night ? 0.8f : 0.5f) * glass);
        g.groundGlow(c.add(0, 0.15, 0), 5 * size, 0xFFFFFF, (night ? 0.6f : 0.3f) * glass); // still white-hot at the core
    }

    /** Strength of the full-screen flash from nearby blasts, 0 to 1. */
    static float screenFlash(double time, Vec3 cam) {
        float best = 0;
        for (ClientWar.ActiveEffect e : ClientWar.effects((long) time)) {
            WarPayload.Effect fx = e.effect();
            double dt;
            Vec3 at;
            double range;
            double power;

            if (nuke(fx) && !intercepted(fx)) {
                dt = sinceBlast(e, time);
                at = ground(fx);
                range = 420;
                power = 1.0;
            } else if (fx.kind() == CivSavedData.Effect.NUKE_LAUNCH) { // the intercept
                dt = time - e.start() - 202.8;
                at = missile(fx, INTERCEPT_AT);
                range = 300;
                power = 0.45;
            } else if (fx.kind() == CivSavedData.Effect.ORBITAL && !intercepted(fx)) { // orbital impact
                dt = time - e.start() - 48;
                at = at(fx.pos());
                range = 160;
                power = 0.5;
            } else if (fx.kind() == CivSavedData.Effect.ORBITAL_LASER) { // cannon blast
                dt = time - e.start() - 135;
                at = at(fx.pos());
                range = 320;
                power = (fx.data() & (1 << 0)) != 0 ? 0.50 : 0.95;
            } else if (fx.kind() == CivSavedData.Effect.ORBITAL_SALVO) { // the salvo's final blast
                dt = time - e.start() - 110;
                at = at(fx.pos());
                range = 260;
                power = (fx.data() & (1 << 0)) != 0 ? 0.45 : 0.8;
            } else continue;

            if (dt < 0 || dt > 40) continue;
            double near = Math.max(0, 1 - at.distanceTo(cam) / range);
            double fade = Math.pow(1 - dt / 40.0, 2);
            best = (float) Math.max(best, power * near * fade);
        }
        return Math.min(1, best);
    }

    /** Seconds until the nearest inbound strike, for the warning band. */
    static int incomingSeconds(double time, Vec3 cam) {
        int best = -1;
        for (ClientWar.ActiveEffect e : ClientWar.effects((long) time)) {
            WarPayload.Effect fx = e.effect();
            if (fx.kind() != CivSavedData.Effect.NUKE_LAUNCH) continue;
            double left = 260 - (time - e.start());
            if (left <= 0) continue;
            // only warheads landing or launched within 300 blocks of the camera
            if (at(fx.pos2()).distanceTo(cam) > 300 && at(fx.pos()).distanceTo(cam) > 300) {
                continue;
            }
            int s = (int) Math.ceil(left / 20.0);
            if (best < 0 || s < best) best = s;
        }
        return best;
    }

    /** True while an ICBM aimed at the zone has not yet detonated. */
    static boolean pending(WarPayload.Zone z, double time) {
        Vec3 c = at(z.center());
        for (ClientWar.ActiveEffect e : ClientWar.effects((long) time)) {
            if (e.effect().kind() == CivSavedData.Effect.NUKE_LAUNCH && sinceBlast(e, time) < 0
                    && at(e.effect().pos2()).distanceTo(c) < 12) return true;
        }
        return false;
    }

    /** The zone containing a point horizontally, or null. */
    static WarPayload.Zone zoneAt(Vec3 p) {
        for (WarPayload.Zone z : ClientWar.zones()) {
            Vec3 c = at(z.center());
            if (Math.hypot(c.x - p.x, c.z - p.z) < z.radius()) return z;
        }
        return null;
    }

    static Minecraft mc() {
        return Minecraft.getInstance();
    }
}
