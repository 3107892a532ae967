package com.meldenix.client;

import com.meldenix.block.CityBlock;
import com.meldenix.block.CityBlockEntity;
import com.meldenix.city.LoadedCities;
import com.meldenix.civ.CivSavedData;
import com.meldenix.civ.Tactic;
import com.meldenix.network.WarPayload;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/**
 * Client-side director for war visuals: field battles along fronts, city sieges, the air war
 * (bombers, fighters, drones, interceptors) and announced war effects.
 *
 * <ul>
 *   <li>a <b>battle line</b> of squads per side trading fire;</li>
 *   <li>weapons by era;</li>
 *   <li><b>Tactics</b> change positions and rates: ASSAULT pushes forward, FLANK moves the outer
 *       squads around the sides, BARRAGE adds guns, AIR puts up more aircraft;</li>
 *   <li>bombers take off, fly over the target, drop and land again, with SAMs, flak and
 *       fighters trying to intercept; drones loiter and dive.</li>
 * </ul>
 *
 * Field assets cull by distance. Strategic effects are handed to {@link StrikeFx}.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "meldenix")
public final class WarDirector {

    private WarDirector() {
    }

    /**
     * Camera distance tiers. Within NEAR, infantry fire and street fighting play; within MID,
     * aircraft, sounds and sparks; within FAR, a war is ticked at all and smoke is drawn.
     */
    static final double NEAR = 90.0;
    static final double MID = 240.0;
    static final double FAR = 460.0;
    static final float SCALE = 2.0f;

    /**
     * Camera shake amount. boom() and strategicShake() raise it, onClientTick decays it every
     * tick, and clear() resets it.
     */
    static double shake;

    // ---------------------------------------------------------------- field model

    /** A battle line: the geometry an engagement is drawn on. */
    record Field(Vec3 center, double ax, double az, int colorA, int eraA, int colorB, int eraB,
                 double intensity, int seed, double dist, boolean border, int tacticA, int tacticD,
                 Vec3 homeA, Vec3 homeB) {

        /** Unit vector along the front (perpendicular to the advance axis). */
        double sx() {
            // Rotating the advance axis (ax, az) by 90 degrees gives (-az, ax); with ax = 1, az =
            // 0 the front runs along +z.
            return -az;
        }

        double sz() {
            return ax;
        }

        /**
         * A point on the battle line {@code lateral} blocks to one side, {@code depth} blocks
         * into side 0 (the attacker) or side 1 (the defender).
         */
        Vec3 at(ClientLevel level, int side, double depth, double lateral) {
            // Side 0 stands along +ax, towards the staging city, because field() points the axis
            // from target to staging; side 1 mirrors it. With center x = 0, ax = 1 and depth 2,
            // the attacker is at x = 2 and the defender at x = -2.
            double dir = side == 0 ? 1.0 : -1.0;
            double x = center.x + ax * depth * dir + sx() * lateral;
            double z = center.z + az * depth * dir + sz() * lateral;
            return ground(level, x, z);
        }

        int color(int side) {
            return side == 0 ? colorA : colorB;
        }

        int era(int side) {
            return side == 0 ? eraA : eraB;
        }

        int tactic(int side) {
            return side == 0 ? tacticA : tacticD;
        }

        Vec3 home(int side) {
            return side == 0 ? homeA : homeB;
        }

        /** Half-width of the front in blocks, which grows with intensity. */
        double width() {
            // Parsed as border ? 5 : (7 + 5 * intensity). Border fronts are always 5 wide whatever
            // their intensity, and a battle at intensity 0.5 is 9.5 wide.
            return border ? 5.0 : 7.0 + intensity * 5.0;
        }
    }

    /** An attack on a city: ring geometry around it and the approach axis. */
    record Siege(WarPayload.Battle b, Vec3 city, double radius, double ux, double uz, double dist, Vec3 home) {
        double sx() {
            return -uz;
        }

        double sz() {
            return ux;
        }

        Vec3 outside(ClientLevel level, double extra, double lateral) {
            return ground(level, city.x + ux * (radius + extra) + sx() * lateral, city.z + uz * (radius + extra) + sz() * lateral);
        }

        Vec3 inside(ClientLevel level, RandomSource r) {
            double a = r.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc's area instead of bunching them
            // at the center. The factor 0.9 keeps them inside the ring, and the lift of 0.15 to
            // 0.45 sits them above the surface.
            double d = Math.sqrt(r.nextDouble()) * radius * 0.9;
            return ground(level, city.x + Math.cos(a) * d, city.z + Math.sin(a) * d).add(0, 0.15 + r.nextDouble() * 0.3, 0);
        }

        /** A position on the approach side, {@code inset} blocks inside the ring. */
        Vec3 edge(ClientLevel level, double inset, double lateral) {
            return ground(level, city.x + ux * (radius - inset) + sx() * lateral, city.z + uz * (radius - inset) + sz() * lateral);
        }

        Vec3 around(ClientLevel level, double angle, double d) {
            return ground(level, city.x + Math.cos(angle) * d, city.z + Math.sin(angle) * d);
        }

        /** Which bearing the attackers come from (towards the staging city). */
        double approach() {
            // Bearing in radians whose cos and sin give back (ux, uz); siegeSquad places attackers
            // around this angle.
            return Math.atan2(uz, ux);
        }
    }

    static Siege siege(WarPayload.Battle b, Vec3 cam) {
        BlockPos t = BlockPos.of(b.target());
        BlockPos s = BlockPos.of(b.staging());
        double dx = s.getX() - t.getX();
        double dz = s.getZ() - t.getZ();
        // Clamping to 1 avoids dividing by zero when staging and target share x and z. The axis is
        // then (0, 0), so every approach offset lands on the city center.
        double len = Math.max(1, Math.hypot(dx, dz));
        Vec3 city = new Vec3(t.getX() + 0.5, t.getY(), t.getZ() + 0.5);
        // The radius grows with the square root of the cell count: 16 cells give 1 + 4 * 0.55 =
        // 3.2 blocks. Zero or negative counts are treated as one cell, giving 1.55.
        double radius = 1.0 + Math.sqrt(Math.max(1, b.cells())) * 0.55;
        return new Siege(b, city, radius, dx / len, dz / len, Math.sqrt(city.distanceToSqr(cam)),
                new Vec3(s.getX() + 0.5, s.getY() + 0.2, s.getZ() + 0.5));
    }

    static Field field(WarPayload.Battle b, Vec3 cam) {
        BlockPos t = BlockPos.of(b.target());
        BlockPos s = BlockPos.of(b.staging());
        double dx = s.getX() - t.getX();
        double dz = s.getZ() - t.getZ();
        double len = Math.max(1, Math.hypot(dx, dz));
        Vec3 c = new Vec3(b.frontX(), b.frontY(), b.frontZ());
        // The seed is a hash of the target position and stays the same from tick to tick. Each
        // battle's fire cycle therefore keeps its offset, while different battles fall out of
        // step. The int cast keeps only the low 32 bits.
        return new Field(c, dx / len, dz / len, b.attackerColor(), b.attackerEra(),
                b.defenderColor(), b.defenderEra(), b.intensity(),
                (int) HashCommon.mix(b.target()), Math.sqrt(c.distanceToSqr(cam)), false,
                b.tacticA(), b.tacticD(),
                new Vec3(s.getX() + 0.5, s.getY() + 0.2, s.getZ() + 0.5),
                new Vec3(t.getX() + 0.5, t.getY() + 0.2, t.getZ() + 0.5));
    }

    static Field border(WarPayload.BorderFront f, Vec3 cam) {
        Vec3 c = new Vec3(f.x(), f.y(), f.z());
        // The axis is set against dir, so side A's home at c - dir*40 lies at side 0's positive
        // depth. Intensity is fixed at 0.45, and both sides get a tactic of -1.
        return new Field(c, -f.dirX(), -f.dirZ(), f.colorA(), f.eraA(), f.colorB(), f.eraB(),
                0.45, (int) HashCommon.mix(Double.doubleToLongBits(f.x() * 31 + f.z())),
                Math.sqrt(c.distanceToSqr(cam)), true, -1, -1,
                c.add(-f.dirX() * 40, 0, -f.dirZ() * 40), c.add(f.dirX() * 40, 0, f.dirZ() * 40));
    }

    static List<Field> fields(Vec3 cam) {
        List<Field> all = new ArrayList<>();
        List<Siege> sieges = new ArrayList<>();
        for (WarPayload.Battle b : ClientWar.battles()) {
            if (b.siege()) {
                sieges.add(siege(b, cam));
            } else {
                all.add(field(b, cam));
            }
        }
        // Sorting by intensity first means that when two battles lie within 9 blocks, the hotter
        // one is kept. Border fronts are appended after the sort, so any battle wins over a border
        // front at the same spot.
        all.sort((x, y) -> Double.compare(y.intensity(), x.intensity()));
        for (WarPayload.BorderFront f : ClientWar.fronts()) {
            all.add(border(f, cam));
        }
        List<Field> kept = new ArrayList<>();
        for (Field f : all) {
            boolean clash = false;
            for (Field k : kept) {
                // Kept fields end up at least 9 blocks apart horizontally. Each field is compared
                // only with fields already kept, so the order above decides which one survives.
                if (horizontal(k.center(), f.center()) < 9) {
                    clash = true;
                }
            }
            // A field overlapping a siege is already shown by the siege
            for (Siege s : sieges) {
                // A field within the siege radius plus 6 blocks is dropped; the siege itself is
                // ticked separately in onClientTick.
                if (horizontal(s.city(), f.center()) < s.radius() + 6) {
                    clash = true;
                }
            }
            if (!clash) {
                kept.add(f);
            }
        }
        return kept;
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    /** Ground height under a world x/z, looking through foliage. */
    static Vec3 ground(ClientLevel level, double x, double z) {
        BlockPos top = surface(level, x, z);
        // A city block counts as only 0.065625 high, so effects sit on it rather than a full block
        // up; any other surface block gives y + 1.
        double y = level.getBlockState(top).getBlock() instanceof CityBlock
                ? top.getY() + 0.065625
                : top.getY() + 1.0;
        return new Vec3(x, y, z);
    }

    /**
     * The surface block at {@code (x, z)}, looking down through air, trees and replaceable
     * plants; stops at city blocks and fluids.
     */
    static BlockPos surface(ClientLevel level, double x, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Start from the motion-blocking surface and walk down: that heightmap reports
        // tree canopies, not the ground beneath them.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz) - 1;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(bx, y, bz);
        // The walk takes at most 40 steps and never goes below the build floor. A deeper column of
        // air or foliage returns the block 40 below the start, not the ground.
        for (int i = 0; i < 40 && m.getY() > level.getMinBuildHeight(); i++) {
            BlockState st = level.getBlockState(m);
            // City blocks and fluids end the walk before the see-through test, so a water surface
            // is returned as it is; impact() relies on this to detect water.
            if (st.getBlock() instanceof CityBlock || !st.getFluidState().isEmpty()) {
                break;
            }
            boolean see = st.isAir() || st.is(BlockTags.LEAVES) || st.is(BlockTags.LOGS)
                    || (st.canBeReplaced() && st.getFluidState().isEmpty());
            if (!see) {
                break;
            }
            m.move(0, -1, 0);
        }
        return m.immutable();
    }

    /** True when there is fluid just below the spot, so effects can skip it. */
    static boolean wet(ClientLevel level, Vec3 p) {
        // Checking 0.3 below still finds the fluid when callers have lifted a point slightly above
        // the surface.
        return !level.getFluidState(BlockPos.containing(p.x, p.y - 0.3, p.z)).isEmpty();
    }

    /** True when the surface under a horizontal position is a city block. */
    static boolean isCity(ClientLevel level, double x, double z) {
        return level.getBlockState(surface(level, x, z)).getBlock() instanceof CityBlock;
    }

    /**
     * How much a side's tactic multiplies its artillery, infantry and air activity.
     */
    static double tacticMul(int tactic, int kind) {
        // 0 gun, 1 infantry, 2 air
        Tactic t = Tactic.of(tactic);
        if (t == null) {
            return 1.0;
        }
        // The switch must name every Tactic constant, so adding a constant without a row fails to
        // compile. kind must be 0 (guns), 1 (infantry) or 2 (air); any other index throws.
        // Example: BARRAGE gives 2.4 for guns, which cuts the artillery period from 46 to 19 ticks
        // at rate 1.
        return switch (t) {
            case ASSAULT -> new double[]{1.0, 2.0, 0.8}[kind];
            case FLANK -> new double[]{0.8, 1.6, 0.8}[kind];
            case BARRAGE -> new double[]{2.4, 0.6, 0.7}[kind];
            case AIR -> new double[]{0.6, 0.8, 3.0}[kind];
            case FORTIFY -> new double[]{1.2, 1.5, 1.0}[kind];
            case DEPTH -> new double[]{1.0, 1.2, 1.0}[kind];
            case COUNTER -> new double[]{1.4, 1.8, 1.0}[kind];
            case AIR_DEFENSE -> new double[]{0.7, 0.8, 2.5}[kind];
        };
    }

    /**
     * Squads per side on the line: more when the camera is near.
     */
    static int squads(Field f, boolean near) {
        // Indices run from -n to n, so n = 8 gives 17 squad positions per side.
        return near ? 8 : 4;
    }

    /** Where a side's squad number {@code i} (of {@code n} per side) stands on the line. */
    static Vec3 squad(ClientLevel level, Field f, int side, int i, int n, double time) {
        Tactic t = Tactic.of(f.tactic(side));
        double width = f.width();
        // With i in -n..n, squads spread from -width to +width along the front.
        double lat = i * width / Math.max(1, n);
        // A second rank behind the line keeps depth.
        double wave = Math.abs(Math.sin(time * 0.012 + i * 0.7));
        // Alternating depths of 1.3 and 1.6 form the second rank.
        double depth = 1.3 + (Math.abs(i) % 2) * 0.3;
        if (t == Tactic.ASSAULT) {
            depth = 0.55 + wave * 0.9;
        } else if (t == Tactic.FLANK && Math.abs(i) > n / 2) {
            // Outer half hooks around the flanks and comes in from the side.
            lat = Math.signum(i) * (width + 2.5 + wave);
            // Negative depth carries the flankers past the center line into the enemy's half.
            depth = -0.6 - wave * 1.4;
        } else if (t == Tactic.DEPTH) {
            depth = 1.3 + (Math.abs(i) % 3) * 2.2;
        } else if (t == Tactic.COUNTER) {
            depth = 0.55 + wave * 0.8;
        } else if (t == Tactic.FORTIFY) {
            depth = 1.55;
        } else if (t == Tactic.BARRAGE) {
            // The infantry HOLDS while the guns do the work.
            depth = 2.2 + (Math.abs(i) % 2) * 0.3;
        }
        return f.at(level, side, depth, lat);
    }

    /** Armour sits behind the line on its own stance. */
    static Vec3 tankPos(ClientLevel level, Field f, int side, int k, double time) {
        Tactic t = Tactic.of(f.tactic(side));
        double width = f.width();
        double wave = Math.abs(Math.sin(time * 0.008 + k));
        // k runs from -2 to 2, putting tanks at up to 0.77 of the half-width either side. Under
        // FLANK only the two outer tanks (|k| == 2) swing wide.
        double lat = k * width / 2.6;
        double depth = 2.8;
        if (t == Tactic.ASSAULT) {
            // Armour moves up close in an assault.
            depth = 1.0 + wave * 1.2;
        } else if (t == Tactic.FLANK && Math.abs(k) == 2) {
            lat = Math.signum(k) * (width + 3.5);
            depth = -0.8 - wave * 1.6;
        } else if (t == Tactic.COUNTER) {
            depth = 0.9 + wave * 0.9;
        }
        return f.at(level, side, depth, lat);
    }

    /** A rocket launcher position on a side of the line. */
    static Vec3 fieldLauncher(ClientLevel level, Field f, int side, int k) {
        // k = 0 stands 15 blocks behind the line and 1.6 to one side; k = 1 stands 16.6 behind and
        // 1.6 to the other side.
        return f.at(level, side, 15 + k * 1.6, k == 0 ? -1.6 : 1.6);
    }

    static Vec3 siegeLauncher(ClientLevel level, Siege s, int k) {
        return s.outside(level, 17 + k * 1.6, k == 0 ? -1.6 : 1.6);
    }

    /** A launcher 16 blocks out from a city, spread around it by index. */
    static Vec3 capitalLauncher(ClientLevel level, Vec3 city, int k) {
        // Angles 2.1 radians apart spread three launchers roughly evenly around the city; the 0.4
        // offset turns the whole set.
        double a = k * 2.1 + 0.4;
        return ground(level, city.x + Math.cos(a) * 16, city.z + Math.sin(a) * 16);
    }

    /**
     * Where a missile emerges from the tube: just in front of the launcher in the firing
     * direction, at barrel height.
     */
    static Vec3 tubeTip(Vec3 launcher, Vec3 toward) {
        double dx = toward.x - launcher.x;
        double dz = toward.z - launcher.z;
        // The 1e-6 floor avoids NaN when the target is straight above the launcher; the tip then
        // sits 0.36 up with no forward offset.
        double len = Math.max(1e-6, Math.hypot(dx, dz));
        return launcher.add(dx / len * 0.14, 0.36, dz / len * 0.14);
    }

    /** Muzzle flash, back-blast smoke and the launch sound. */
    static void launchFx(ClientLevel level, Vec3 launcher, Vec3 toward, long now, RandomSource r,
                         boolean loud, float volume) {
        Vec3 tip = tubeTip(launcher, toward);
        double dx = toward.x - launcher.x;
        double dz = toward.z - launcher.z;
        double len = Math.max(1e-6, Math.hypot(dx, dz));
        flash(tip, now, 0.7, 0xFFD080);
        // A row of back-blast puffs behind the launcher.
        for (int i = 0; i < 4; i++) {
            Vec3 back = launcher.add(-dx / len * (0.3 + i * 0.25), 0.15, -dz / len * (0.3 + i * 0.25));
            WarFx.puffs.add(new WarFx.Puff(back, now, 70 + r.nextInt(40), 0.2, 0.8 + r.nextDouble() * 0.4,
                    0xB8B4AE, 0.008, -dx / len * 0.01, -dz / len * 0.01, 0.5f));
        }
        if (loud) {
            sound(level, launcher, SoundEvents.FIREWORK_ROCKET_LAUNCH, volume, 0.45f + r.nextFloat() * 0.1f);
        }
    }

    /** How many howitzers a side fights with: more guns under a BARRAGE. */
    static int batteries(Field f, int side) {
        return Tactic.of(f.tactic(side)) == Tactic.BARRAGE ? 6 : 3;
    }

    /** A howitzer's firing position, in rows of three behind the line. */
    static Vec3 batteryPos(ClientLevel level, Field f, int side, int g) {
        // g % 3 picks the column and g / 3 the row. Gun 4 sits at depth 9 + 0.6 + 1.6 = 11.2 and
        // lateral 0.7, so the second row is shifted back and sideways from the first.
        return f.at(level, side, 9 + (g % 3) * 0.6 + (g / 3) * 1.6, (g % 3 - 1) * 1.4 + (g / 3) * 0.7);
    }

    /** A squad's current position around a siege ring, by tactic and approach angle. */
    static Vec3 siegeSquad(ClientLevel level, Siege s, boolean attacker, int i, int n, double time) {
        Tactic t = Tactic.of(attacker ? s.b().tacticA() : s.b().tacticD());
        double wave = Math.abs(Math.sin(time * 0.012 + i * 0.9));
        // Squads fan out over 0.75 radians either side of the approach bearing, whatever n is.
        double angle = s.approach() + (i * 0.75) / Math.max(1, n);
        double d;
        if (attacker) {
            d = s.radius() + 0.9;
            if (t == Tactic.ASSAULT) {
                d = s.radius() + 0.3 + wave * 0.8;
            } else if (t == Tactic.FLANK && Math.abs(i) > n / 2) {
                // FLANK's outer squads swing to about 1.5 radians off the approach bearing, to the
                // sides of the city.
                angle = s.approach() + Math.signum(i) * (1.5 + wave * 0.25);
                d = s.radius() + 0.6;
            } else if (t == Tactic.BARRAGE || t == Tactic.AIR) {
                d = s.radius() + 2.2;
            }
        } else {
            d = s.radius() - 0.5;
            if (t == Tactic.DEPTH) {
                d = s.radius() - 0.5 - (Math.abs(i) % 3) * 1.1;
            } else if (t == Tactic.COUNTER) {
                d = s.radius() - 0.3 - 0.2 * (1 - wave);
            } else if (t == Tactic.FORTIFY) {
                d = s.radius() - 0.6;
            }
        }
        // The 0.3 floor stops deep defender ranks in a small city from landing at or past the
        // center.
        return s.around(level, angle, Math.max(0.3, d));
    }

    // ---------------------------------------------------------------- tick

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        long now = level.getGameTime();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        RandomSource r = level.random;
        // Shake loses 14% per unpaused tick; while the game is paused it holds its value, because
        // the method returns above.
        shake *= 0.86;

        // Positions of live wars; aircraft and fires far from all of them are disbanded.
        List<Vec3> anchors = new ArrayList<>();
        for (WarPayload.Battle b : ClientWar.battles()) {
            if (b.siege()) {
                Siege s = siege(b, cam);
                anchors.add(s.city());
                if (s.dist() < FAR) {
                    siegeTick(level, s, now, r);
                }
                continue;
            }
            Field f = field(b, cam);
            anchors.add(f.center());
        }
        for (WarPayload.BorderFront front : ClientWar.fronts()) {
            anchors.add(border(front, cam).center());
        }

        for (Field f : fields(cam)) {
            if (f.dist() < FAR) {
                fieldTick(level, f, now, r);
            }
        }

        // Announced war effects.
        for (ClientWar.ActiveEffect e : ClientWar.effects(now)) {
            BlockPos p = BlockPos.of(e.effect().pos());
            anchors.add(new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5));
            effectTick(level, e, now - e.start(), r, cam);
        }

        // Disbanding runs once every 20 ticks, using only the anchor list built this tick.
        if (now % 20 == 0) {
            disband(anchors, now);
        }
        // advance() runs last, so shells, missiles and aircraft spawned above are processed in the
        // same tick.
        NavalDirector.tick(level, now, r, cam);
        VignetteDirector.tick(level, now, r, cam);
        advance(level, now, r, cam);
    }

    /** Leaving a world drops its client state, so nothing carries over into the next one. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout stops battles, effects and cached cities from one world from showing
        // in the next.
        ClientHud.clear();
        ClientInfra.clear();
        ClientWar.clear();
        FlagTextures.clear();
        WarRenderer.clear();
        LoadedCities.clear();
    }

    /**
     * Sends aircraft home and shortens fires once no war is near their anchor any more.
     */
    private static void disband(List<Vec3> anchors, long now) {
        for (WarFx.Aircraft a : WarFx.aircraft) {
            // Aircraft with no anchor, already leaving or already down are left alone. An aircraft
            // stays while within 20 blocks of an anchor; fires get 30 blocks.
            if (a.anchor == null || a.leaveAt >= 0 || a.down) {
                continue;
            }
            if (!nearAny(anchors, a.anchor, 20)) {
                a.leave(now);
            }
        }
        for (int i = 0; i < WarFx.fires.size(); i++) {
            WarFx.Fire f = WarFx.fires.get(i);
            // Only fires due to last more than 80 more ticks are shortened. A fire is never
            // lengthened, and short fires run out on their own.
            if (f.until() > now + 80 && !nearAny(anchors, f.pos(), 30)) {
                WarFx.fires.set(i, new WarFx.Fire(f.pos(), f.start(), now + 80, f.size()));
            }
        }
    }

    private static boolean nearAny(List<Vec3> anchors, Vec3 p, double range) {
        for (Vec3 a : anchors) {
            double dx = a.x - p.x;
            double dz = a.z - p.z;
            if (dx * dx + dz * dz < range * range) {
                return true;
            }
        }
        return false;
    }

    private static void fieldTick(ClientLevel level, Field f, long now, RandomSource r) {
        boolean near = f.dist() < NEAR;
        boolean mid = f.dist() < MID;
        // rate starts at 0.5. At intensity 0.5 it is 1.0, and under ASSAULT (inf 2.0) the 60-tick
        // tank cycle becomes 30 ticks.
        double rate = 0.5 + f.intensity(); // contested ground fights harder
        double width = f.width();
        int n = squads(f, true);

        for (int side = 0; side < 2; side++) {
            int era = f.era(side);
            int other = 1 - side;
            int tactic = f.tactic(side);
            // Every tactic fights a different way, not just a different label.
            double art = tacticMul(tactic, 0);
            double inf = tacticMul(tactic, 1);
            double air = tacticMul(tactic, 2);
            // Offsetting side 1 by 17 ticks keeps the two sides' guns from firing on the same
            // tick.
            long phase = now + f.seed() + side * 17L;

            // ---- infantry: a real line trading fire ----
            if (near) {
                for (int shot = 0; shot < 2; shot++) {
                    // At high rate and infantry multiplier the threshold exceeds 1, and then every
                    // shot fires.
                    if (r.nextFloat() > 0.35f * rate * inf) {
                        continue;
                    }
                    int i = r.nextInt(n * 2 + 1) - n;
                    // j is clamped to -n..n, so the target is always a real squad index.
                    int j = Mth.clamp(i + r.nextInt(5) - 2, -n, n); // a nearby opposite
                    Vec3 from = squad(level, f, side, i, n, now).add(0, 0.12, 0);
                    Vec3 to = squad(level, f, other, j, n, now)
                            .add((r.nextDouble() - 0.5) * 0.6, 0.1, (r.nextDouble() - 0.5) * 0.6);
                    if (wet(level, from) || wet(level, to)) {
                        continue;
                    }
                    gunfire(level, from, to, now, era, side == 0, r, true);
                }
                // A grenade arcing into the other side.
                if (r.nextFloat() < 0.006f * rate * inf) {
                    Vec3 p = squad(level, f, other, r.nextInt(n * 2 + 1) - n, n, now)
                            .add(r.nextDouble() - 0.5, 0.05, r.nextDouble() - 0.5);
                    // Thrown from a random squad on this side of the line.
                    Vec3 thrower = squad(level, f, side, r.nextInt(n * 2 + 1) - n, n, now).add(0, 0.1, 0);
                    if (!wet(level, thrower)) {
                        WarFx.shells.add(new WarFx.Shell(WarFx.Shell.CANNON, thrower, p, now, 14, 1.2, 0, false));
                    }
                }
            }

            // ---- armour: tank rounds, fired from a tank's position ----
            if (era >= 1 && phase % Math.max(10, (int) (60 / (rate * inf))) == 0) {
                // Armour fires from era 1 on. The cycle is 60 / (rate * inf) ticks, never less
                // than 10.
                int k = r.nextInt(5) - 2;
                Vec3 gun = tankPos(level, f, side, k, now).add(0, 0.18, 0);
                // Maps a tank index to the squad facing it. Tanks stand at k*width/2.6 and squads
                // at i*width/n, so i = k*n/2.6; with n = 8, k = 2 gives 6.15, which rounds to
                // squad 6.
                Vec3 hit = squad(level, f, other, Mth.clamp((int) Math.round(k * n / 2.6), -n, n), n, now)
                        .add((r.nextDouble() - 0.5) * 1.5, 0.05, (r.nextDouble() - 0.5) * 1.5);
                if (!wet(level, gun)) {
                    if (era >= 3) {
                        // From era 3 on, tanks fire beams instead of shells, and a burst follows
                        // at the hit point 3 ticks later.
                        WarFx.beams.add(new WarFx.Beam(gun, null, hit, now, 6,
                                side == 0 ? 0x60E0FF : 0xFF60E0, 0.05));
                        later(hit, now + 3, 1, 0x80F0FF);
                        if (mid) {
                            sound(level, gun, SoundEvents.SHULKER_SHOOT, 1.2f, 0.6f);
                        }
                    } else {
                        WarFx.shells.add(new WarFx.Shell(WarFx.Shell.TANK, gun, hit, now, 8, 0.3, 1, false));
                        flash(gun, now, 0.35, 0xFFE080);
                        if (mid) {
                            sound(level, gun, SoundEvents.GENERIC_EXPLODE, 1.0f, 1.6f + r.nextFloat() * 0.2f);
                        }
                    }
                }
            }

            // ---- artillery: a BATTERY fanned along the front ----
            // Three guns normally, six for a BARRAGE.
            int period = Math.max(10, (int) (46 / (rate * art)));
            int guns = batteries(f, side);
            for (int g = 0; g < guns; g++) {
                // Guns fire when phase + g*7 is a multiple of period, so the guns of one battery
                // go off 7 ticks apart. The phase can be negative because the seed is an int hash.
                // Java's % then gives zero or less, but it still hits zero once per period, so the
                // cadence holds.
                if ((phase + g * 7L) % period != 0) {
                    continue;
                }
                Vec3 gun = batteryPos(level, f, side, g).add(0, 0.15, 0);
                if (wet(level, gun)) {
                    continue; // no guns on water
                }
                Vec3 hit;
                // Under COUNTER only gun 0 targets enemy batteries; the others keep sweeping the
                // line.
                if (Tactic.of(tactic) == Tactic.COUNTER && g == 0) {
                    // Counter-battery: one gun shells a random enemy battery.
                    hit = batteryPos(level, f, other, r.nextInt(batteries(f, other)))
                            .add((r.nextDouble() - 0.5) * 2.0, 0, (r.nextDouble() - 0.5) * 2.0);
                } else {
                    double sweep = Math.sin(phase * 0.004 + g * 2.1) * width;
                    // Irregular depth lands shells down the whole face of the enemy line.
                    double depth = 0.6 + Math.abs(Math.sin(phase * 0.003 + g * 1.3)) * 3.5;
                    hit = f.at(level, other, depth + (r.nextDouble() - 0.5) * 1.2,
                            sweep + (r.nextDouble() - 0.5) * 2.4);
                }
                int kind = era == 0 ? WarFx.Shell.CANNON : (era >= 3 ? WarFx.Shell.RAIL : WarFx.Shell.HOWITZER);
                WarFx.shells.add(new WarFx.Shell(kind, gun, hit, now, era >= 3 ? 10 : 34 + r.nextInt(10),
                        era >= 3 ? 0.5 : 4.0 + r.nextDouble() * 3.0, era == 0 ? 1 : 2, false));
                // Muzzle flash on the gun's enemy-facing side.
                flash(gun.add(f.ax() * (side == 0 ? -0.3 : 0.3), 0.2, 0), now, era == 0 ? 0.4 : 0.6, 0xFFE8A0);
                smoke(gun.add(0, 0.2, 0), now, 1, 0.3, 0.8, 0x707070, r);
                if (mid) {
                    sound(level, gun, SoundEvents.GENERIC_EXPLODE, era == 0 ? 1.2f : 2.0f,
                            era == 0 ? 1.2f : 0.9f);
                }
            }

            // Border fronts skip rockets, anti-air, fighters and air raids; they show only
            // infantry, armour and artillery.
            if (!f.border()) {
                // ---- rocket battery: a salvo onto the enemy line ----
                if (era >= 2 && (phase + 91) % Math.max(100, (int) (320 / (rate * art))) == 0
                        && !wet(level, fieldLauncher(level, f, side, 0)) && !wet(level, fieldLauncher(level, f, side, 1))) {
                    Vec3 launcher = fieldLauncher(level, f, side, r.nextInt(2));
                    Vec3 aim = f.at(level, other, 5, 0);
                    Vec3 tip = tubeTip(launcher, aim); // exiting the tube, not appearing from nothing
                    for (int m = 0; m < 3; m++) { // a SALVO, staggered so they don't fly as one
                        Vec3 hit = f.at(level, other, 3 + r.nextDouble() * 4.0, (r.nextDouble() * 2 - 1) * width);
                        WarFx.Missile rocket = new WarFx.Missile(tip.add(0, m * 0.03, 0), hit,
                                10 + r.nextDouble() * 6.0, now + m * 6L, 70 + r.nextInt(20), era, false, 3);
                        // nearestMissile skips missiles of the side that is searching, so this
                        // side's own anti-air ignores the rocket.
                        rocket.side = side; // so this side's own SAMs let it pass
                        WarFx.missiles.add(rocket);
                    }
                    launchFx(level, launcher, aim, now, r, mid, 3.0f);
                }

                // ---- anti-air: SAMs at incoming missiles, else at enemy bombers ----
                // The defender's launch rate scales with its air multiplier.
                int samPeriod = Math.max(8, (int) (25 / (side == 1 ? air : 1.0)));
                if (era >= 2 && (phase + 5L) % samPeriod == 0) {
                    WarFx.Missile target = nearestMissile(f.at(level, side, 6, 0), 26, now, side);
                    Object aimAt = target != null ? target : nearestAircraft(
                            f.at(level, side, 3, 0), 22, now, other, WarFx.Aircraft.BOMBER);
                    if (aimAt != null) {
                        Vec3 sam = f.at(level, side, 7, (r.nextDouble() - 0.5) * 4.0)
                                .add(0, 0.2, 0);
                        if (target != null) {
                            // nearestMissile skips missiles with two or more engagements, so that
                            // search draws at most two interceptors onto one missile.
                            target.engaged++;
                        }
                        WarFx.interceptors.add(new WarFx.Interceptor(sam, aimAt, now, 0.9, 0xFFFFFF));
                        if (mid) {
                            sound(level, sam, SoundEvents.FIREWORK_ROCKET_LAUNCH, 2.0f, 0.9f);
                        }
                    }
                }

                // ---- flak: guns behind the line shooting at enemy bombers ----
                if (era >= 1 && (era == 1 || (side == 1 && air > 2.0)) && (phase + 2L) % 6 == 0) {
                    WarFx.Aircraft bomber = nearestAircraft(f.at(level, side, 3, 0), 26, now, other, WarFx.Aircraft.BOMBER);
                    if (bomber != null) {
                        flak(level, f.at(level, side, 4, (r.nextDouble() - 0.5) * width), bomber, now, r);
                    }
                }

                // ---- fighter cover over the sector ----
                if (era >= 1 && mid) {
                    // An AIR or AIR_DEFENSE stance puts up a bigger CAP.
                    keepFighters(f, side, now, r, air >= 2.5 ? 3 : 2);
                }

                // ---- air: bomber runs and drone swarms ----
                // Bombers fly from this side's home across the enemy line and back.
                if (era >= 1 && mid && side == 0 && air >= 2.5
                        && (phase + 211) % Math.max(200, (int) (900 / (rate * air))) == 0) {
                    Vec3 entry = f.at(level, other, 2.5, -width - 5.0);
                    Vec3 exit = f.at(level, other, 2.5, width + 5.0);
                    bomberRun(level, f.color(side), era, side, f.home(side), entry, exit, f.center(), now, r);
                }
                // Either side launches drone swarms from era 3 on.
                if (era >= 3 && mid && (phase + 33L) % Math.max(120, (int) (300 / air)) == 0) {
                    for (int k = 0; k < 6; k++) {
                        WarFx.Aircraft d = new WarFx.Aircraft(WarFx.Aircraft.DRONE, f.color(side), era, side, now);
                        d.center = f.at(level, other, 1 + r.nextDouble() * 3, (r.nextDouble() * 2 - 1) * width);
                        d.radius = 1.0 + r.nextDouble();
                        d.altitude = d.center.y + 2.0 + r.nextDouble() * 2.0;
                        d.phase = r.nextDouble() * 6.28;
                        d.speed = 0.08 + r.nextDouble() * 0.05;
                        d.anchor = f.center();
                        WarFx.aircraft.add(d);
                    }
                }
            }
        }
    }

    /** A flak tracer and air burst near an enemy bomber. */
    private static void flak(ClientLevel level, Vec3 gun, WarFx.Aircraft bomber, long now, RandomSource r) {
        // Bursts AROUND the bomber, not at it: that is what flak looks like.
        Vec3 p = bomber.pos(now).add((r.nextDouble() - 0.5) * 3, (r.nextDouble() - 0.5) * 2, (r.nextDouble() - 0.5) * 3);
        WarFx.tracers.add(new WarFx.Tracer(gun, p, now, 10, 0xFFD060, 0.025));
        later(p, now + 10, 0, 0xFFD080);
        // Occasionally the flak brings it down.
        if (r.nextFloat() < 0.04f) {
            kill(level, bomber, now, r);
        }
    }

    /**
     * Keeps up to {@code want} fighters of one side circling over a field.
     */
    private static void keepFighters(Field f, int side, long now, RandomSource r, int want) {
        int count = 0;
        for (WarFx.Aircraft a : WarFx.aircraft) {
            if (a.kind == WarFx.Aircraft.FIGHTER && !a.down && a.leaveAt < 0 && a.side == side
                    && a.anchor != null && a.anchor.distanceToSqr(f.center()) < 4.0) {
                count++;
            }
        }
        // At most one new fighter is added per call, with a 2% chance each tick, so a CAP fills up
        // gradually.
        if (count >= want || r.nextFloat() > 0.02f) {
            return;
        }
        WarFx.Aircraft fighter = new WarFx.Aircraft(WarFx.Aircraft.FIGHTER, f.color(side), f.era(side), side, now);
        fighter.center = f.center();
        fighter.anchor = f.center();
        fighter.radius = 5 + r.nextDouble() * 3;
        fighter.altitude = f.center().y + 9 + r.nextDouble() * 5;
        fighter.speed = 0.05 + r.nextDouble() * 0.02;
        fighter.phase = r.nextDouble() * 6.28;
        // A new fighter takes on an enemy fighter already circling here, flying its orbit.
        for (WarFx.Aircraft a : WarFx.aircraft) {
            if (a.kind != WarFx.Aircraft.FIGHTER || a.down || a.leaveAt >= 0 || a.side == side || a.center == null) {
                continue;
            }
            if (a.center.distanceToSqr(f.center()) < 4.0) {
                fighter.chase = a;
                fighter.radius = a.radius; // same orbit as the one it chases
                fighter.altitude = a.altitude + (r.nextDouble() - 0.5);
                fighter.speed = a.speed;
                // The phase is the chased fighter's phase plus its elapsed ticks times its speed,
                // minus 0.6. With the same radius and speed, the new fighter is set 0.6 behind
                // that value.
                fighter.phase = a.phase + (now - a.start) * a.speed - 0.6;
                break;
            }
        }
        WarFx.aircraft.add(fighter);
    }

    /**
     * Where a siege shell goes: a point walking across the city's footprint, snapped onto a
     * city block when one is found nearby.
     */
    private static Vec3 barrageTarget(ClientLevel level, Siege s, long phase, int g, RandomSource r) {
        double angle = phase * 0.0021 + g * 1.7;
        // Drifting radius: a gun pounds one district, then walks further in.
        double d = s.radius() * (0.15 + 0.85 * Math.abs(Math.sin(phase * 0.0017 + g * 0.9)));
        double cx = s.city().x + Math.cos(angle) * d;
        double cz = s.city().z + Math.sin(angle) * d;
        // Try a few nearby spots for a city block; the last try is taken regardless.
        for (int k = 0; k < 4; k++) {
            double x = cx + (r.nextDouble() - 0.5) * 2.6;
            double z = cz + (r.nextDouble() - 0.5) * 2.6;
            // k == 3 takes the last random spot whether or not it is a city block.
            if (isCity(level, x, z) || k == 3) {
                return ground(level, x, z).add(0, 0.15 + r.nextDouble() * 0.2, 0);
            }
        }
        return s.inside(level, r);
    }

    private static void siegeTick(ClientLevel level, Siege s, long now, RandomSource r) {
        WarPayload.Battle b = s.b();
        boolean near = s.dist() < NEAR;
        boolean mid = s.dist() < MID;
        double rate = 0.5 + b.intensity();
        int aEra = b.attackerEra();
        int dEra = b.defenderEra();
        // Unlike field seeds, the full long hash is kept here.
        long phase = now + HashCommon.mix(b.target());
        Tactic ta = Tactic.of(b.tacticA());
        Tactic td = Tactic.of(b.tacticD());
        double artA = tacticMul(b.tacticA(), 0);
        double infA = tacticMul(b.tacticA(), 1);
        double airA = tacticMul(b.tacticA(), 2);
        double infD = tacticMul(b.tacticD(), 1);
        double airD = tacticMul(b.tacticD(), 2);

        // ---- a massed battery ----
        // Four guns, seven under a BARRAGE.
        int period = Math.max(8, (int) (40 / (rate * artA)));
        int guns = ta == Tactic.BARRAGE ? 7 : 4;
        for (int g = 0; g < guns; g++) {
            if ((phase + g * 9L) % period != 0) {
                continue;
            }
            // Guns sit outside the city, spread to the sides of the approach.
            Vec3 gun = s.outside(level, 9 + (g % 2) * 1.5 + (g / 4) * 2.0, (g % 4 - 1.5) * 1.6).add(0, 0.15, 0);
            if (wet(level, gun)) {
                continue;
            }
            Vec3 hit = barrageTarget(level, s, phase, g, r);
            int kind = aEra == 0 ? WarFx.Shell.CANNON : (aEra >= 3 ? WarFx.Shell.RAIL : WarFx.Shell.HOWITZER);
            WarFx.shells.add(new WarFx.Shell(kind, gun, hit, now, aEra >= 3 ? 12 : 36 + r.nextInt(10),
                    aEra >= 3 ? 0.6 : 5.0 + r.nextDouble() * 3.0, aEra == 0 ? 1 : 2, true));
            flash(gun.add(0, 0.2, 0), now, aEra == 0 ? 0.45 : 0.65, 0xFFE8A0);
            smoke(gun.add(0, 0.2, 0), now, 1, 0.3, 0.9, 0x707070, r);
            if (mid) {
                sound(level, gun, SoundEvents.GENERIC_EXPLODE, aEra == 0 ? 1.4f : 2.4f,
                        aEra == 0 ? 1.2f : 0.85f);
            }
        }

        // ---- a missile salvo into the city ----
        if (aEra >= 2 && (phase + 77) % Math.max(90, (int) (260 / (rate * artA))) == 0
                && !wet(level, siegeLauncher(level, s, 0)) && !wet(level, siegeLauncher(level, s, 1))) {
            Vec3 launcher = siegeLauncher(level, s, r.nextInt(2));
            Vec3 tip = tubeTip(launcher, s.city());
            launchFx(level, launcher, s.city(), now, r, mid, 4.0f);
            // A salvo has 4 to 6 missiles, with 3 more under BARRAGE.
            int salvo = 4 + r.nextInt(3) + (ta == Tactic.BARRAGE ? 3 : 0);
            for (int m = 0; m < salvo; m++) {
                // Offsetting the phase by 300 per missile sends each missile to a different point
                // of the walking barrage.
                WarFx.missiles.add(new WarFx.Missile(tip.add(0, (m % 3) * 0.03, 0),
                        barrageTarget(level, s, phase + m * 300L, m, r),
                        12 + r.nextDouble() * 8.0, now + m * 5L, 80 + r.nextInt(25), aEra, true, 3));
            }
        }

        // ---- the air war ----
        if (aEra >= 1 && mid && (phase + 211) % Math.max(160, (int) (560 / (rate * airA))) == 0) {
            // Bombers cross the city along the approach axis, offset sideways.
            double lateral = (r.nextDouble() - 0.5) * s.radius();
            Vec3 entry = s.city().add(s.ux() * (s.radius() + 4) + s.sx() * lateral, 0,
                    s.uz() * (s.radius() + 4) + s.sz() * lateral);
            Vec3 exit = s.city().add(-s.ux() * (s.radius() + 4) + s.sx() * lateral, 0,
                    -s.uz() * (s.radius() + 4) + s.sz() * lateral);
            bomberRun(level, b.attackerColor(), aEra, 0, s.home(), entry, exit, s.city(), now, r);
        }
        // Attacking fighters strafe just outside the walls; more often under ASSAULT, FLANK
        // or AIR.
        if (aEra >= 1 && mid && (phase + 97) % Math.max(180, (int) ((ta == Tactic.ASSAULT || ta == Tactic.FLANK
                || ta == Tactic.AIR ? 420 : 900) / airA)) == 0) {
            // The target lies 2 to 5 blocks outside the ring, up to 0.7 of the radius to either
            // side.
            double lateral = (r.nextDouble() - 0.5) * s.radius() * 1.4;
            Vec3 target = s.outside(level, 2.0 + r.nextDouble() * 3.0, lateral);
            strafeRun(level, b.attackerColor(), aEra, 0, s.home(), target, s.city(), now, r);
        }
        // A COUNTER defender strafes the attackers' siege line from the city.
        if (dEra >= 1 && mid && td == Tactic.COUNTER && (phase + 151) % 700 == 0) {
            // Only COUNTER defenders fly this run, aimed 9 to 12 blocks outside the ring, where
            // the siege guns stand.
            Vec3 target = s.outside(level, 9 + r.nextDouble() * 3, (r.nextDouble() - 0.5) * 6);
            strafeRun(level, b.defenderColor(), dEra, 1, s.city(), target, s.city(), now, r);
        }
        // Late-era attackers release loitering drones over the city that later dive.
        if (aEra >= 3 && mid && (phase + 41) % Math.max(110, (int) (260 / airA)) == 0) {
            for (int k = 0; k < 8; k++) {
                WarFx.Aircraft dr = new WarFx.Aircraft(WarFx.Aircraft.DRONE, b.attackerColor(), aEra, 0, now);
                dr.center = s.inside(level, r);
                dr.radius = 0.8 + r.nextDouble() * 1.5;
                dr.altitude = dr.center.y + 2.5 + r.nextDouble() * 2.0;
                dr.phase = r.nextDouble() * 6.28;
                dr.speed = 0.09 + r.nextDouble() * 0.05;
                dr.anchor = s.city();
                // advance() reads diveAt and replaces the drone with a diving one once that tick
                // is reached.
                dr.diveAt = now + 60 + r.nextInt(160); // loiter briefly, then dive
                WarFx.aircraft.add(dr);
            }
        }

        // ---- CIWS at the city edge ----
        if (dEra >= 2) {
            for (int k = 0; k < 2; k++) {
                // Two CIWS mounts sit just inside the ring on the approach side, half a radius to
                // either side.
                Vec3 ciws = s.edge(level, 0.4, (k == 0 ? -1 : 1) * s.radius() * 0.5).add(0, 0.25, 0);
                // Missiles first, then drones.
                WarFx.Missile m = nearestMissile(ciws, 12, now, 1);
                Object target = m;
                Vec3 aim = m == null ? null : m.now(now);
                if (aim == null) {
                    WarFx.Aircraft drone = nearestAircraft(ciws, 8, now, 0, WarFx.Aircraft.DRONE);
                    if (drone != null) {
                        target = drone;
                        aim = drone.pos(now);
                    }
                }
                if (aim != null) {
                    if (dEra >= 3) {
                        // An occasional beam pulse, every 10 ticks.
                        if ((now + k) % 10 == 0) {
                            // The beam carries its target, and advance() calls kill() on it when
                            // the beam expires 8 ticks later.
                            WarFx.beams.add(new WarFx.Beam(ciws.add(0, 0.2, 0), target, null, now, 8, 0xFF60E0, 0.04));
                            if (mid) {
                                sound(level, ciws, SoundEvents.BEACON_POWER_SELECT, 1.2f, 1.8f);
                            }
                        }
                    } else {
                        // Bursts scattered around the target.
                        for (int t = 0; t < 2; t++) {
                            Vec3 to = aim.add((r.nextDouble() - 0.5) * 0.5, (r.nextDouble() - 0.5) * 0.5,
                                    (r.nextDouble() - 0.5) * 0.5);
                            WarFx.tracers.add(new WarFx.Tracer(ciws, to, now, 5, 0xFFC040, 0.035));
                        }
                        flash(ciws, now, 0.15, 0xFFE080);
                        if (mid && now % 2 == 0) {
                            sound(level, ciws, SoundEvents.FIREWORK_ROCKET_BLAST, 1.0f, 2.0f);
                        }
                        // Each burst has a small chance to kill, scaled by the defender's air multiplier.
                        if (r.nextFloat() < 0.05f * airD) {
                            kill(level, target, now, r);
                        }
                    }
                }
            }
            // It also launches interceptor missiles at missiles or bombers near the city.
            if ((phase + 3L) % Math.max(8, (int) (22 / airD)) == 0) {
                // These interceptors search 30 blocks around the city, further than the 12-block
                // CIWS.
                WarFx.Missile m = nearestMissile(s.city(), 30, now, 1);
                Object t = m;
                if (t == null) t = nearestAircraft(s.city(), 30, now, 0, WarFx.Aircraft.BOMBER);
                if (t != null) {
                    Vec3 sam = s.edge(level, s.radius() * 0.9, (r.nextDouble() - 0.5) * s.radius()).add(0, 0.3, 0);
                    if (t instanceof WarFx.Missile sk) {
                        sk.engaged++;
                    }
                    WarFx.interceptors.add(new WarFx.Interceptor(sam, t, now, 0.95, 0xFFFFFF));
                    if (mid) {
                        sound(level, sam, SoundEvents.FIREWORK_ROCKET_LAUNCH, 2.5f, 1.0f);
                    }
                }
            }
        }

        // ---- flak over the city at attacking bombers, and defending fighters ----
        if (dEra == 1 || (dEra >= 1 && td == Tactic.AIR_DEFENSE)) {
            // Flak fires over the city in era 1, or in any later era under AIR_DEFENSE, which also
            // doubles its cadence.
            if ((phase + 2L) % (td == Tactic.AIR_DEFENSE ? 3 : 6) == 0) {
                WarFx.Aircraft bomber = nearestAircraft(s.city(), 30, now, 0, WarFx.Aircraft.BOMBER);
                if (bomber != null) {
                    flak(level, s.inside(level, r), bomber, now, r);
                }
            }
        }
        // AIR_DEFENSE scrambles every 12 ticks and allows 3 fighters per bomber; otherwise it is
        // every 30 ticks and 2 fighters.
        if (dEra >= 1 && (phase + 13) % (td == Tactic.AIR_DEFENSE ? 12 : 30) == 0) {
            scramble(level, s, now, r, td == Tactic.AIR_DEFENSE ? 3 : 2);
        }

        // ---- counter-battery: shell the enemy siege line ----
        if (td == Tactic.COUNTER && (phase + 19) % Math.max(14, (int) (50 / rate)) == 0) {
            Vec3 gun = s.inside(level, r);
            Vec3 hit = s.outside(level, 9 + r.nextDouble() * 2, (r.nextDouble() - 0.5) * 6);
            WarFx.shells.add(new WarFx.Shell(
                    dEra >= 3 ? WarFx.Shell.RAIL : (dEra == 0 ? WarFx.Shell.CANNON : WarFx.Shell.HOWITZER), gun, hit, now,
                    dEra >= 3 ? 12 : 34, dEra >= 3 ? 0.6 : 5.0, 2, false));
            flash(gun, now, 0.5, 0xFFE8A0);
            if (mid) {
                sound(level, gun, SoundEvents.GENERIC_EXPLODE, 2.0f, 0.9f);
            }
        }

        // ---- the breach at ground level ----
        if (near) {
            int n = 7;
            // Street fighting between squads on the ring; the stronger infantry fires more.
            double streetRate = 0.45 * rate * Math.max(infA, infD);
            for (int k = 0; k < 3; k++) {
                if (r.nextFloat() > streetRate) continue;
                int i = r.nextInt(n * 2 + 1) - n;
                Vec3 a = siegeSquad(level, s, true, i, n, now).add(0, 0.12, 0);
                Vec3 bEnd = siegeSquad(level, s, false, Mth.clamp(i + r.nextInt(3) - 1, -n, n), n, now)
                        .add(0, 0.12, 0);
                if (wet(level, a) || wet(level, bEnd)) continue;
                // ASSAULT (2.0) against FORTIFY (1.5) gives the attacker 2.0 / 3.5, about 57% of
                // the shots.
                boolean fromA = r.nextFloat() < infA / (infA + infD);
                gunfire(level, fromA ? a : bEnd, fromA ? bEnd : a, now, fromA ? aEra : dEra,
                        fromA, r, false);
            }
            // Grenades landing among the defenders.
            if (r.nextFloat() < 0.012f * rate * infA) {
                // nextInt(15) - 7 matches n = 7, so the squad index stays within -7..7.
                Vec3 p = siegeSquad(level, s, false, r.nextInt(15) - 7, 7, now)
                        .add((r.nextDouble() - 0.5) * 0.8, 0.05, (r.nextDouble() - 0.5) * 0.8);
                boom(level, p, 0, 0xFFA040, r);
            }
            if (now % 2 == 0 && r.nextFloat() < 0.5f) {
                sound(level, s.edge(level, 0.3, (r.nextDouble() - 0.5) * s.radius()),
                        SoundEvents.FIREWORK_ROCKET_BLAST, 0.35f, 1.9f + r.nextFloat() * 0.4f);
            }
            if (r.nextFloat() < 0.012f) {
                Object[] screams = {SoundEvents.VILLAGER_HURT, SoundEvents.PILLAGER_HURT,
                        SoundEvents.VINDICATOR_HURT, SoundEvents.EVOKER_HURT};
                sound(level, s.edge(level, 0.5, (r.nextDouble() - 0.5) * s.radius()),
                        screams[r.nextInt(screams.length)], 0.25f, 0.8f + r.nextFloat() * 0.4f);
            }
        }

        // ---- fires from shelled cells ----
        if (phase % 5 == 0) {
            // Every 5 ticks there are three random block tries around the city.
            burningBlocks(level, s, now, r, mid);
        }
    }

    /**
     * A bomber wing: each bomber takes off from {@code base}, climbs, flies in over
     * {@code entry}, drops on the way to {@code exit}, turns and lands back at the base, all
     * along one path at a constant speed. From era 2 on, two escorts follow the lead.
     */
    private static void bomberRun(ClientLevel level, int color, int era, int side, Vec3 home,
                                  Vec3 entry, Vec3 exit, Vec3 anchor, long now, RandomSource r) {
        // A wing has 3 to 5 bombers, flying 12 to 16 blocks above the higher of entry and exit.
        int count = 3 + r.nextInt(3);
        double altitude = Math.max(entry.y, exit.y) + 12.0 + r.nextDouble() * 4;
        Vec3 dir = exit.subtract(entry);
        double len = Math.max(1, Math.hypot(dir.x, dir.z));
        double fx = dir.x / len;
        double fz = dir.z / len;
        double sx = -fz;
        double sz = fx;
        // A base more than 150 blocks away is moved in to 150 blocks from the entry.
        Vec3 base = home;
        // Pulling the base in to 150 blocks keeps takeoff and landing within 150 of the entry.
        if (base.distanceTo(entry) > 150) {
            Vec3 d = base.subtract(entry);
            base = entry.add(d.scale(150.0 / d.length()));
        }
        // A gap before the entry so the wing can line up.
        Vec3 approach = entry.subtract(fx * 10, 0, fz * 10);
        WarFx.Aircraft lead = null;
        for (int k = 0; k < count; k++) {
            // off and back form a V. With 3 bombers the offsets are -1.3, 0 and 1.3, and the outer
            // two fly 1.2 blocks behind the middle one. Start times are 3 ticks apart.
            double off = (k - (count - 1) / 2.0) * 1.3;
            double back = Math.abs(k - (count - 1) / 2.0) * 1.2;
            WarFx.Aircraft b = new WarFx.Aircraft(WarFx.Aircraft.BOMBER, color, era, side, now + k * 3L);
            // Each bomber flies slightly higher than the one before.
            double y = altitude + k * 0.25;
            // Waypoints: takeoff, climb, approach, entry, exit, two turns, descent, landing.
            Vec3 takeoff = new Vec3(base.x + sx * off, base.y + 1.5, base.z + sz * off);
            // The climb point lies a quarter of the way from takeoff to approach, at 55% of the
            // height gain.
            Vec3 climb = takeoff.add(approach.subtract(takeoff).scale(0.25)).add(0, (y - takeoff.y) * 0.55, 0);
            Vec3 a = new Vec3(approach.x + sx * off - fx * back, y, approach.z + sz * off - fz * back);
            Vec3 e = new Vec3(entry.x + sx * off - fx * back, y, entry.z + sz * off - fz * back);
            Vec3 x = new Vec3(exit.x + sx * off - fx * back, y, exit.z + sz * off - fz * back);
            Vec3 turn1 = new Vec3(x.x + fx * 12 + sx * 6, y + 0.6, x.z + fz * 12 + sz * 6);
            Vec3 turn2 = new Vec3(x.x + fx * 6 + sx * 17, y + 1.0, x.z + fz * 6 + sz * 17);
            // Landing 4 blocks to the side of takeoff keeps the return track off the outbound one.
            Vec3 land = new Vec3(base.x + sx * (off + 4), base.y + 1.5, base.z + sz * (off + 4));
            Vec3 descend = land.add(turn2.subtract(land).scale(0.25)).add(0, (y - land.y) * 0.4, 0);
            b.phase = r.nextDouble() * 6.28;
            // One constant speed over the whole flight.
            b.setPath(new Vec3[]{takeoff, climb, a, e, x, turn1, turn2, descend, land}, 0.42);
            // Center and radius cover the stretch between entry and exit.
            b.center = entry.add(exit).scale(0.5);
            // advance() adds another 0.5 to this radius when testing whether the bomber is over
            // the target.
            b.radius = len / 2 + 0.5;
            b.anchor = anchor;
            WarFx.aircraft.add(b);
            if (k == 0) {
                lead = b;
            }
        }
        // Two escorts that leave the base with the bombers and follow the lead.
        if (era >= 2 && lead != null) {
            for (int k = 0; k < 2; k++) {
                WarFx.Aircraft f = new WarFx.Aircraft(WarFx.Aircraft.FIGHTER, color, era, side, now);
                f.escort = true;
                f.center = entry.add(exit).scale(0.5);
                f.radius = 6;
                f.speed = 0.06;
                f.altitude = altitude + 3.0;
                f.phase = r.nextDouble() * 6.28;
                f.anchor = anchor;
                // Escorts take follow slots 3 and 4, start 3 blocks either side of the base, and
                // all launch at now without stagger.
                f.startFollowing(lead, base.add(sx * (k == 0 ? 3 : -3), 1.5,
                        sz * (k == 0 ? 3 : -3)), now, 3 + k);
                WarFx.aircraft.add(f);
            }
        }
        sound(level, base.add(0, 4, 0), SoundEvents.PHANTOM_SWOOP, 2.5f, 0.4f);
    }

    /**
     * A pair of fighters strafing a ground target: take off, climb, dive to a low pass over
     * the target, pull up, turn and land back at the base.
     */
    private static void strafeRun(ClientLevel level, int color, int era, int side, Vec3 home,
                                  Vec3 target, Vec3 anchor, long now, RandomSource r) {
        Vec3 base = home;
        if (base.distanceTo(target) > 150) {
            // This is the same 150-block pull-in as in bomberRun.
            base = target.add(base.subtract(target).scale(150.0 / base.distanceTo(target)));
        }
        Vec3 d = target.subtract(base);
        double len = Math.max(1, Math.hypot(d.x, d.z));
        double fx = d.x / len;
        double fz = d.z / len;
        double sx = -fz;
        double sz = fx;
        // The pass is flown low; approach and pull-out high.
        double low = target.y + 2.2;
        double high = target.y + 10.0;
        for (int k = 0; k < 2; k++) {
            // The second fighter flies 1.1 blocks to the other side and 1.5 behind, and starts 4
            // ticks later; its exit point is shortened by the same 1.5.
            double off = (k == 0 ? -1 : 1) * 1.1;
            double back = k * 1.5;
            WarFx.Aircraft f = new WarFx.Aircraft(WarFx.Aircraft.FIGHTER, color, era, side, now + k * 4L);
            f.strafe = true;
            Vec3 takeoff = new Vec3(base.x + sx * off, base.y + 1.5, base.z + sz * off);
            Vec3 climb = takeoff.add(d.scale(0.2)).add(0, (high - takeoff.y) * 0.6, 0);
            // Approach high, then the low pass from entry to exit across the target.
            Vec3 approach = new Vec3(target.x - fx * (14 + back) + sx * off, high, target.z - fz * (14 + back) + sz * off);
            Vec3 entry = new Vec3(target.x - fx * (5 + back) + sx * off, low, target.z - fz * (5 + back) + sz * off);
            Vec3 exit = new Vec3(target.x + fx * (5 - back) + sx * off, low + 0.3, target.z + fz * (5 - back) + sz * off);
            // Pull up past the target, swing around and head home.
            Vec3 pull = new Vec3(exit.x + fx * 10 + sx * 4, high + 2, exit.z + fz * 10 + sz * 4);
            Vec3 turn = new Vec3(exit.x + fx * 4 + sx * 14, high + 2, exit.z + fz * 4 + sz * 14);
            Vec3 land = new Vec3(base.x + sx * (off + 4), base.y + 1.5, base.z + sz * (off + 4));
            f.phase = r.nextDouble() * 6.28;
            // Entry is at index 3 and exit at index 4 here as well: advance() strafes the ground
            // only while leg(now) == 3.
            f.setPath(new Vec3[]{takeoff, climb, approach, entry, exit, pull, turn, land}, 0.6);
            f.center = target;
            f.radius = 6;
            f.anchor = anchor;
            WarFx.aircraft.add(f);
        }
        sound(level, base.add(0, 3, 0), SoundEvents.PHANTOM_SWOOP, 2.0f, 0.7f);
    }

    /**
     * Sends a defending fighter from the city after an attacking bomber near it, up to
     * {@code max} fighters per bomber.
     */
    private static void scramble(ClientLevel level, Siege s, long now, RandomSource r, int max) {
        // Only a bomber within 40 blocks of the city is answered.
        WarFx.Aircraft bomber = nearestAircraft(s.city(), 40, now, 0, WarFx.Aircraft.BOMBER);
        // Only side 0 bombers within 40 blocks of the city are answered.
        if (bomber == null) {
            return;
        }
        // Count the fighters already chasing the same bomber.
        int interceptors = 0;
        // The count becomes the new fighter's follow slot, and max caps how many defending
        // fighters chase one bomber.
        for (WarFx.Aircraft a : WarFx.aircraft) {
            if (a.kind == WarFx.Aircraft.FIGHTER && a.side == 1 && a.chase == bomber) {
                interceptors++;
            }
        }
        if (interceptors >= max) {
            return;
        }
        WarPayload.Battle b = s.b();
        WarFx.Aircraft fighter = new WarFx.Aircraft(WarFx.Aircraft.FIGHTER, b.defenderColor(), b.defenderEra(), 1, now);
        fighter.chase = bomber;
        fighter.center = s.city().add(0, 1.0, 0);
        fighter.radius = 6;
        fighter.speed = 0.05;
        fighter.altitude = s.city().y + 8;
        fighter.phase = r.nextDouble() * 6.28;
        fighter.anchor = s.city();
        // It takes off from a spot in the city and follows the bomber.
        Vec3 runway = s.city().add((r.nextDouble() - 0.5) * 3, 0.6, (r.nextDouble() - 0.5) * 3);
        fighter.startFollowing(bomber, runway, now, interceptors);
        WarFx.aircraft.add(fighter);
    }

    /** Sets fires on damaged city blocks around a siege. */
    private static void burningBlocks(ClientLevel level, Siege s, long now, RandomSource r, boolean mid) {
        BlockPos c = BlockPos.containing(s.city());
        // Samples a square of ceil(radius) + 1 around the center, at the city's own y only; blocks
        // above or below are never tried.
        int span = (int) Math.ceil(s.radius()) + 1;
        for (int attempt = 0; attempt < 3; attempt++) {
            BlockPos p = c.offset(r.nextInt(span * 2 + 1) - span, 0, r.nextInt(span * 2 + 1) - span);
            // Only damaged city blocks burn, and damage scales the fire: damage 2 gives size 0.49.
            if (!(level.getBlockEntity(p) instanceof CityBlockEntity city) || city.damage() == 0) {
                continue;
            }
            Vec3 at = new Vec3(p.getX() + 0.5, p.getY() + 0.3, p.getZ() + 0.5);
            boolean burning = false;
            for (WarFx.Fire f : WarFx.fires) {
                // A squared distance under 0.3 means a fire within about 0.55 blocks already
                // covers this block.
                if (f.pos().distanceToSqr(at) < 0.3) {
                    burning = true;
                }
            }
            if (!burning) {
                WarFx.fires.add(new WarFx.Fire(at, now, now + 400 + r.nextInt(400), 0.25 + city.damage() * 0.12));
            }
        }
    }

    // ---------------------------------------------------------------- advance

    private static void advance(ClientLevel level, long now, RandomSource r, Vec3 cam) {
        // Iterating over copies lets the loops remove entries from the live lists.
        for (WarFx.Shell s : List.copyOf(WarFx.shells)) {
            if (now - s.start < s.duration) {
                continue;
            }
            WarFx.shells.remove(s);
            int color = s.color >= 0 ? s.color : s.kind == WarFx.Shell.RAIL ? 0x80F0FF : 0xFFA030;
            // Fire follows only land hits on city targets; ship and water hits return false.
            if (impact(level, s.to, s.size, color, r, s.ship, now) && s.city && r.nextFloat() < 0.3f) {
                WarFx.fires.add(new WarFx.Fire(s.to, now, now + 300 + r.nextInt(300), 0.3));
            }
        }
        for (WarFx.Missile m : List.copyOf(WarFx.missiles)) {
            if (m.dead) {
                WarFx.missiles.remove(m);
                continue;
            }
            double t = (double) (now - m.start) / m.duration;
            // Missiles in a staggered salvo have start times in the future and wait here.
            if (t < 0) {
                continue; // waiting for the salvo to launch
            }
            if (t >= 1) {
                WarFx.missiles.remove(m);
                if (impact(level, m.to, m.size, 0xFFA030, r, m.ship, now)
                        && m.city && r.nextFloat() < 0.6f) {
                    WarFx.fires.add(new WarFx.Fire(m.to, now, now + 500 + r.nextInt(400), 0.45));
                }
                continue;
            }
            // A smoke trail behind it.
            Vec3 p = m.at(t);
            if (now % 2 == 0) {
                WarFx.puffs.add(new WarFx.Puff(p, now, 50 + r.nextInt(30), 0.08, 0.5,
                        0xC8C8C8, 0.004, (r.nextDouble() - 0.5) * 0.004, (r.nextDouble() - 0.5) * 0.004, 0.55f));
            }
        }
        for (WarFx.Interceptor i : List.copyOf(WarFx.interceptors)) {
            Vec3 target = targetPos(i.target, now);
            // An interceptor gives up after 80 ticks, or when targetPos() returns null.
            if (i.dead || target == null || now - i.start > 80) {
                WarFx.interceptors.remove(i);
                continue;
            }
            i.prev = i.pos;
            Vec3 d = target.subtract(i.pos);
            double len = d.length();
            // Within 0.8 blocks it hits. Otherwise it moves at most its speed towards the target
            // and never overshoots.
            if (len < 0.8) {
                WarFx.interceptors.remove(i);
                kill(level, i.target, now, r);
                continue;
            }
            i.pos = i.pos.add(d.scale(Math.min(len, i.speed) / len));
            WarFx.puffs.add(new WarFx.Puff(i.pos, now, 35, 0.06, 0.35, 0xE0E0E0, 0.003, 0, 0, 0.5f));
        }
        for (WarFx.Aircraft a : List.copyOf(WarFx.aircraft)) {
            if (a.down) {
                // A hit aircraft falls from where it lost control, smokes,
                // and only at the end of its fall does it explode and burn.
                Vec3 p = a.pos(now);
                if (now % 2 == 0) {
                    WarFx.puffs.add(new WarFx.Puff(p, now, 80, 0.15, 0.8, 0x252525, 0.01, 0, 0, 0.75f));
                }
                // A two-tick fire added again every tick trails the falling aircraft.
                WarFx.fires.add(new WarFx.Fire(p, now, now + 2, 0.25));
                Vec3 g = ground(level, p.x, p.z);
                // The fall ends on reaching the ground or after 200 ticks, whichever comes first.
                if (p.y <= g.y + 0.1 || now - a.downAt > 200) {
                    WarFx.aircraft.remove(a);
                    boom(level, new Vec3(p.x, Math.max(p.y, g.y), p.z), 3, 0xFF8020, r);
                    WarFx.fires.add(new WarFx.Fire(new Vec3(p.x, g.y + 0.05, p.z), now, now + 600, 0.5));
                }
                continue;
            }
            // A diving drone bursts at its target when its duration runs out.
            if (a.diving && !a.down && now - a.start >= a.duration) {
                boom(level, a.to, 0, 0xFFB050, r);
                WarFx.aircraft.remove(a);
                continue;
            }
            // Aircraft that finished their flight or are too old are removed.
            if (a.finished(now) || now - a.start > 2400) {
                WarFx.aircraft.remove(a);
                continue;
            }
            // A loitering drone whose time has come is replaced by one diving onto the ground
            // below it.
            if (a.kind == WarFx.Aircraft.DRONE && a.diveAt >= 0 && now >= a.diveAt && !a.diving && !a.down
                    && a.leaveAt < 0) {
                Vec3 p = a.pos(now);
                Vec3 g = ground(level, p.x + (r.nextDouble() - 0.5) * 2, p.z + (r.nextDouble() - 0.5) * 2);
                WarFx.Aircraft dive = new WarFx.Aircraft(WarFx.Aircraft.DRONE, a.color, a.era, a.side, now);
                dive.from = p;
                dive.to = g.add(0, 0.1, 0);
                // The dive takes 10 ticks plus 2 per block of drop, so a 5-block dive takes 20
                // ticks.
                dive.duration = 10 + (int) (p.distanceTo(g) * 2);
                dive.diving = true;
                dive.anchor = a.anchor;
                dive.phase = a.phase;
                // The dive takes the loiterer's place at the same list index, so the list size
                // stays the same and nothing needs removing.
                WarFx.aircraft.set(WarFx.aircraft.indexOf(a), dive);
                continue;
            }
            // An escort whose lead is gone heads home; otherwise it takes on an enemy fighter
            // chasing the lead.
            if (a.kind == WarFx.Aircraft.FIGHTER && a.escort && !a.down && a.leaveAt < 0) {
                WarFx.Aircraft lead = a.follow;
                // An escort leaves when its lead is down, finished or leaving.
                if (lead == null || lead.down || lead.finished(now) || lead.leaveAt >= 0) {
                    a.chase = null;
                    a.stopFollowing(now);
                    a.leave(now);
                } else if (a.chase == null) {
                    for (WarFx.Aircraft o : WarFx.aircraft) {
                        if (o.kind == WarFx.Aircraft.FIGHTER && o.side != a.side && o.chase == lead && !o.down
                                && o.leaveAt < 0) {
                            a.chase = o;
                            break;
                        }
                    }
                }
            }
            // A strafing run: short bursts onto the ground during the low pass.
            if (a.kind == WarFx.Aircraft.FIGHTER && a.strafe && !a.down && a.leaveAt < 0 && a.leg(now) == 3
                    && (now + a.start) % 2 == 0) {
                // Bursts come every other tick, offset by the aircraft's start, aimed 3.5 blocks
                // ahead of the fighter.
                Vec3 p = a.pos(now);
                Vec3 h = a.heading(now);
                Vec3 aim = ground(level, p.x + h.x * 3.5 + (r.nextDouble() - 0.5) * 1.2,
                        p.z + h.z * 3.5 + (r.nextDouble() - 0.5) * 1.2);
                WarFx.tracers.add(new WarFx.Tracer(p.add(0, -0.05, 0), aim, now, 4,
                        a.era >= 3 ? 0x80F0FF : 0xFFE060, 0.02));
                if (r.nextFloat() < 0.25f) {
                    boom(level, aim, 0, 0xFFC070, r);
                }
                if ((now + a.start) % 6 == 0) {
                    sound(level, p, SoundEvents.FIREWORK_ROCKET_BLAST, 1.4f, 1.8f);
                }
            }
            // Bombers drop bombs while over the target area.
            if (a.kind == WarFx.Aircraft.BOMBER && a.leaveAt < 0) {
                Vec3 p = a.pos(now);
                double dx = p.x - a.center.x;
                double dz = p.z - a.center.z;
                boolean over = dx * dx + dz * dz < (a.radius + 0.5) * (a.radius + 0.5);
                // Only on the bombing leg of a path flight.
                boolean dropLeg = a.path == null || a.leg(now) == 3;
                // A bomber drops at most 24 bombs, one every 3 ticks while over the target on its
                // drop leg. A bomber without a path drops whenever it is over.
                if (over && dropLeg && a.bombs < 24 && (now + a.start) % 3 == 0) {
                    a.bombs++;
                    // The bomb falls forward along the heading.
                    Vec3 h = a.heading(now);
                    Vec3 g = ground(level, p.x + h.x * 2.4, p.z + h.z * 2.4);
                    boolean city = isCity(level, p.x + h.x * 2.4, p.z + h.z * 2.4);
                    WarFx.bombs.add(new WarFx.Bomb(p.add((r.nextDouble() - 0.5) * 0.3, -0.15,
                            (r.nextDouble() - 0.5) * 0.3), h.scale(0.15), now, g.y + 0.15, city, 2));
                }
            }
            if (a.kind == WarFx.Aircraft.FIGHTER && a.chase != null) {
                fighterFight(level, a, now, r);
            }
            // An air strike on a ship.
            if (a.strikeShip != null && !a.strikeDone && now >= a.start && a.leaveAt < 0) {
                shipStrike(level, a, now, r);
            }
        }
        for (WarFx.Bomb b : List.copyOf(WarFx.bombs)) {
            Vec3 p = b.at(now);
            // A bomb also bursts after 200 ticks wherever it is, at ground height.
            if (p.y <= b.groundY || now - b.start >= 200) {
                WarFx.bombs.remove(b);
                Vec3 hit = new Vec3(p.x, b.groundY, p.z);
                // Bombs over water splash instead of exploding.
                if (impact(level, hit, b.size, 0xFF9030, r, null, now)
                        && b.city && r.nextFloat() < 0.4f) {
                    WarFx.fires.add(new WarFx.Fire(hit, now, now + 500 + r.nextInt(500), 0.45));
                }
            }
        }
        for (WarFx.Beam b : List.copyOf(WarFx.beams)) {
            if (now - b.start() < b.duration()) {
                continue;
            }
            WarFx.beams.remove(b);
            if (b.target() != null) {
                kill(level, b.target(), now, r);
            }
        }
        for (WarFx.Fire f : List.copyOf(WarFx.fires)) {
            if (now > f.until()) {
                WarFx.fires.remove(f);
                continue;
            }
            // Smoke from fires within FAR of the camera, and embers.
            if (r.nextFloat() < 0.22f) {
                // Smoke is added only for fires within FAR of the camera.
                double far = f.pos().distanceTo(cam);
                if (far < FAR) {
                    int shade = r.nextFloat() < 0.7f ? 0x1E1C1A : 0x3A3633;
                    WarFx.puffs.add(new WarFx.Puff(f.pos().add((r.nextDouble() - 0.5) * 0.3, 0.2,
                            (r.nextDouble() - 0.5) * 0.3), now, 180 + r.nextInt(120),
                            f.size() * 0.6, f.size() * 2.4 + 0.5, shade,
                            0.05 + r.nextDouble() * 0.02, 0.004 + r.nextDouble() * 0.004,
                            (r.nextDouble() - 0.5) * 0.004, 0.6f));
                }
            }
            if (r.nextFloat() < 0.15f) {
                level.addParticle(new DustParticleOptions(
                        new Vector3f(1.0f, 0.5f + r.nextFloat() * 0.3f, 0.1f), 0.5f),
                        f.pos().x + (r.nextDouble() - 0.5) * 0.4, f.pos().y + 0.2,
                        f.pos().z + (r.nextDouble() - 0.5) * 0.4, 0, 0.05, 0);
            }
        }
        // Flashes last 4 ticks, whatever their size.
        WarFx.tracers.removeIf(t -> now - t.start() > t.duration());
        WarFx.meteors.removeIf(m -> now - m.start() > m.duration());
        WarFx.explosions.removeIf(x -> now - x.start() > x.duration());
        WarFx.flashes.removeIf(f -> now - f.start() > 4);
        WarFx.puffs.removeIf(p -> now - p.start() > p.life());
        // The caps run after everything else this tick, keeping every list bounded.
        WarFx.cap(WarFx.shells, 400);
        WarFx.cap(WarFx.missiles, 200);
        WarFx.cap(WarFx.aircraft, 120);
        WarFx.cap(WarFx.tracers, 800);
        WarFx.cap(WarFx.explosions, 300);
        WarFx.cap(WarFx.fires, 140);
        WarFx.cap(WarFx.puffs, 1600);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Detonates a hit: on a ship it damages the ship, on water it splashes, on land it
     * explodes. Returns whether it went off on land.
     */
    static boolean impact(ClientLevel level, Vec3 at, int size, int color, RandomSource r,
                          WarFx.Ship ship, long now) {
        BlockPos top = surface(level, at.x, at.z);
        // The ship test comes first and returns false, so a ship hit never starts a fire. The hit
        // must be within 0.6 of the ship's length plus 0.4 horizontally, and within 3 blocks
        // vertically.
        if (ship != null && ship.alive()) {
            Vec3 sp = ship.pos(now);
            if (horizontal(sp, at) < ship.length() * 0.6 + 0.4 && Math.abs(at.y - sp.y) < 3) {
                boom(level, new Vec3(at.x, sp.y + 0.3, at.z), Math.max(1, size), color, r);
                // Size 3 and up deals 2 damage.
                NavalDirector.damage(level, ship, size >= 3 ? 2 : 1, now, r);
                return false;
            }
        }

        // A hit up to 2.5 blocks above a fluid surface splashes; higher up it explodes in the air.
        if (!level.getFluidState(top).isEmpty() && at.y < top.getY() + 2.5) {
            splash(level, new Vec3(at.x, top.getY() + 0.9, at.z), size, now, r);
            return false;
        }
        boom(level, at, size, color, r);
        return true;
    }

    /** A hit on water: a column of spray. */
    static void splash(ClientLevel level, Vec3 w, int size, long now, RandomSource r) {
        double s = 0.4 + size * 0.35;
        for (int i = 0; i < 5 + size * 2; i++) {
            WarFx.puffs.add(new WarFx.Puff(
                    w.add((r.nextDouble() - 0.5) * 0.25 * s, i * 0.08 * s, (r.nextDouble() - 0.5) * 0.25 * s),
                    now, 30 + r.nextInt(25), 0.1 * s, 0.55 * s, 0xEEF4F8,
                    0.05 + 0.025 * s, (r.nextDouble() - 0.5) * 0.004, (r.nextDouble() - 0.5) * 0.004, 0.75f));
        }
        flash(w, now, 0.35 * s, 0xE8F4FF);
        sound(level, w, SoundEvents.GENERIC_SPLASH, 1.0f + size, 0.7f + r.nextFloat() * 0.3f);
    }

    /**
     * An air strike on a ship: a fighter fires two missiles once close, a drone hits the
     * ship after a delay.
     */
    private static void shipStrike(ClientLevel level, WarFx.Aircraft a, long now, RandomSource r) {
        WarFx.Ship target = a.strikeShip;
        if (!target.alive()) {
            a.strikeDone = true;
            return;
        }
        // A drone strikes after 110 ticks plus 15 per radian of phase, at most about 204 ticks.
        Vec3 p = a.pos(now);

        Vec3 t = target.pos(now);
        // A fighter fires once within 10 blocks, leading the ship by 30 ticks.
        if (a.kind == WarFx.Aircraft.FIGHTER && p.distanceTo(t) < 10.0) {
            // Two missiles aimed where the ship will be.
            for (int k = 0; k < 2; k++) {
                WarFx.Missile m = new WarFx.Missile(p.add(0, -0.1, 0), target.pos(now + 30).add(0, 0.2, 0),
                        0.8, now + k * 5L, 28, a.era, false, 3);
                m.side = a.side;
                m.ship = target;
                WarFx.missiles.add(m);
            }
            flash(p, now, 0.3, 0xFFE0A0);
            sound(level, p, SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.5f, 1.2f);
            a.strikeDone = true;
        } else if (a.kind == WarFx.Aircraft.DRONE && now - a.start > 110 + (long) (a.phase * 15)) {
            // A drone hits somewhere along the hull.
            boom(level, t.add((r.nextDouble() - 0.5) * target.length() * 0.5, 0.3, 0),
                    1, 0xFFA040, r);
            NavalDirector.damage(level, target, 1, now, r);
            a.strikeDone = true;
            a.gone = true;
        }
    }

    /**
     * A fighter chasing an enemy aircraft: it follows it, fires bursts once close, and when
     * the target is gone it stops the chase and leaves (escorts stay with their wing).
     */
    private static void fighterFight(ClientLevel level, WarFx.Aircraft a, long now, RandomSource r) {
        WarFx.Aircraft target = a.chase;
        // An escort drops the chase but keeps following its lead.
        if (target.down || target.finished(now) || target.leaveAt >= 0) {
            a.chase = null;
            if (a.escort) {
                return; // an escort stays with the wing
            }
            a.stopFollowing(now);
            a.leave(now);
            return;
        }
        // Start following a target that flies a path, slotted after the others following it.
        if (a.follow == null && a.path == null && a.from == null
                && (target.from != null || target.path != null)) {
            // idx counts the other aircraft already following this target and becomes this
            // fighter's slot.
            int idx = 0;
            for (WarFx.Aircraft o : WarFx.aircraft) {
                if (o != a && o.follow == target) {
                    idx++;
                }
            }
            a.startFollowing(target, null, now, idx);
        }
        Vec3 p = a.pos(now);
        Vec3 t = target.pos(now);
        double d = p.distanceTo(t);
        // A fighter fires within 9 blocks, no sooner than 12 ticks after its last burst, with a
        // 30% chance.
        if (d < 9 && now - a.lastShot > 12 && r.nextFloat() < 0.3f) {
            a.lastShot = now;
            for (int k = 0; k < 4; k++) {
                Vec3 aim = t.add((r.nextDouble() - 0.5) * 0.6, (r.nextDouble() - 0.5) * 0.6,
                        (r.nextDouble() - 0.5) * 0.6);
                WarFx.tracers.add(new WarFx.Tracer(p, aim, now + k, 6, a.era >= 3 ? 0x80F0FF : 0xFFE060, 0.03));
            }
            // Modern fighters sometimes fire a missile too.
            if (a.era >= 2 && r.nextFloat() < 0.3f) {
                WarFx.interceptors.add(new WarFx.Interceptor(p, target, now, 0.7, 0xFFFFFF));
            }
            sound(level, p, SoundEvents.FIREWORK_ROCKET_BLAST, 1.2f, 1.7f);
            // Each burst has an 8% chance to down the target.
            if (r.nextFloat() < 0.08f) {
                kill(level, target, now, r);
            }
        }
    }

    /** Plays an announced war effect; kinds NUKE_TEST and up are handled by {@link StrikeFx}. */
    private static void effectTick(ClientLevel level, ClientWar.ActiveEffect e, long t, RandomSource r, Vec3 cam) {
        WarPayload.Effect fx = e.effect();
        // Kinds at or above NUKE_TEST go to StrikeFx before the distance cull below.
        if (fx.kind() >= CivSavedData.Effect.NUKE_TEST) {
            StrikeFx.tick(level, e, t, r, cam);
            return;
        }
        BlockPos p = BlockPos.of(fx.pos());
        Vec3 c = new Vec3(p.getX() + 0.5, p.getY() + 0.1, p.getZ() + 0.5);
        if (c.distanceTo(cam) > FAR) {
            return;
        }
        long now = level.getGameTime();
        switch (fx.kind()) {
            case CivSavedData.Effect.SKIRMISH -> { // a tracer skirmish
                // A skirmish lasts 280 ticks.
                if (t > 280) {
                    return;
                }
                for (int i = 0; i < 3; i++) {
                    if (r.nextFloat() > 0.6f) {
                        continue;
                    }
                    boolean aSide = r.nextBoolean();
                    double s = aSide ? -1 : 1;
                    Vec3 from = ground(level, c.x + s * 2 + (r.nextDouble() - 0.5) * 3,
                            c.z + (r.nextDouble() - 0.5) * 3).add(0, 0.08, 0);
                    Vec3 to = r.nextFloat() < 0.5f
                            ? from.add(-s * (2 + r.nextDouble() * 2), 2 + r.nextDouble() * 5, (r.nextDouble() - 0.5) * 3)
                            : ground(level, c.x - s * 2 + (r.nextDouble() - 0.5) * 3,
                            c.z + (r.nextDouble() - 0.5) * 3).add(0, 0.08, 0);
                    WarFx.tracers.add(new WarFx.Tracer(from, to, now, 10 + r.nextInt(6),
                            brighten(aSide ? fx.colorA() : fx.colorB()), 0.04));
                    flash(from, now, 0.18, 0xFFF0A0);
                }
                if (r.nextFloat() < 0.35f) {
                    sound(level, c, SoundEvents.FIREWORK_ROCKET_BLAST, 1.2f, 1.8f + r.nextFloat() * 0.4f);
                }
                if (r.nextFloat() < 0.02f) {
                    Vec3 g = ground(level, c.x + (r.nextDouble() - 0.5) * 4, c.z + (r.nextDouble() - 0.5) * 4);
                    WarFx.shells.add(new WarFx.Shell(WarFx.Shell.TANK, c.add(r.nextBoolean() ? 3 : -3, 0.2, 0), g, now,
                            10, 0.4, 1, false));
                }
            }
            case CivSavedData.Effect.CAPTURE -> { // fires around the spot
                // One fire every 10 ticks for the first 120 ticks, twelve in all.
                if (t < 120 && t % 10 == 0) {
                    WarFx.fires.add(new WarFx.Fire(c.add((r.nextDouble() - 0.5) * 3, 0.2,
                            (r.nextDouble() - 0.5) * 3), now, now + 400, 0.4));
                }
            }
            default -> { // a bombardment with missiles, then fireworks
                // Volleys come every 7 ticks up to tick 300; fireworks start at 600, leaving a
                // quiet stretch between.
                if (t < 300 && t % 7 == 0) {
                    Vec3 from = c.add(Math.cos(t * 0.3) * 18, 0.5, Math.sin(t * 0.3) * 18);
                    Vec3 hit = c.add((r.nextDouble() - 0.5) * 5, 0.3, (r.nextDouble() - 0.5) * 5);
                    // t is already a multiple of 7, so t % 21 picks every third volley, and (t /
                    // 21) % 3 rotates through the three launchers.
                    if (t % 21 == 0) {
                        // Every third volley is a missile from one of three launchers.
                        Vec3 launcher = capitalLauncher(level, c, (int) (t / 21) % 3);
                        WarFx.missiles.add(new WarFx.Missile(tubeTip(launcher, c), hit,
                                14, now, 60, 2, true, 4));
                        launchFx(level, launcher, c, now, r, true, 4.0f);
                    } else {
                        WarFx.shells.add(new WarFx.Shell(WarFx.Shell.HOWITZER, from, hit, now, 30, 6.0, 3, true));
                    }
                }
                if (t >= 600 && t % 12 == 0) {
                    var ff = new FireworkExplosion(FireworkExplosion.Shape.LARGE_BALL,
                            IntList.of(fx.colorB(), 0xFFFFFF), IntList.of(fx.colorB()), true, true);
                    level.createFireworks(
                            c.x + (r.nextDouble() - 0.5) * 4, c.y + 7 + r.nextDouble() * 3,
                            c.z + (r.nextDouble() - 0.5) * 4, 0, 0, 0, List.of(ff));
                }
            }
        }
    }

    /** One shot of small-arms fire: a tracer, a muzzle flash, some smoke and sound. */
    private static void gunfire(ClientLevel level, Vec3 from, Vec3 to, long now, int era,
                                boolean aSide, RandomSource r, boolean field) {
        if (era >= 3) {
            WarFx.tracers.add(new WarFx.Tracer(from, to, now, 3, aSide ? 0x60E0FF : 0xFF60E0, 0.025));
        } else {
            WarFx.tracers.add(new WarFx.Tracer(from, to, now, 5,
                    aSide ? 0xFFE060 : 0xFF8040, era == 0 ? 0.012 : 0.018));
        }
        flash(from, now, 0.1, 0xFFF0A0);
        if (era == 0 && r.nextFloat() < 0.4f) {
            smoke(from, now, 1, 0.1, 0.35, 0xD0D0D0, r);
        }
        if (field && r.nextFloat() < 0.15f) {
            sound(level, from, SoundEvents.FIREWORK_ROCKET_BLAST, 0.4f, 1.9f + r.nextFloat() * 0.3f);
        }
    }

    /** A weapon connects with its target. */
    static void kill(ClientLevel level, Object target, long now, RandomSource r) {
        if (target instanceof WarFx.Missile m) {
            // kill() can be called twice safely: a missile already dead or an aircraft already
            // down is ignored.
            if (m.dead) {
                return;
            }
            m.dead = true;
            boom(level, m.now(now), 2, 0xFFC060, r);
        } else if (target instanceof WarFx.Aircraft a) {
            if (a.down) {
                return;
            }
            // It does not vanish: it keeps its heading as it falls.
            Vec3 p = a.pos(now);
            Vec3 h = a.heading(now);
            // The aircraft stays in the list. advance() plays its fall from downPos along downVel
            // and removes it when it reaches the ground.
            a.downPos = p;
            a.downVel = h.scale(a.kind == WarFx.Aircraft.BOMBER ? 0.12 : 0.2);
            a.downAt = now;
            a.down = true;
            boom(level, p, a.kind == WarFx.Aircraft.DRONE ? 1 : 2, 0xFFA030, r);
        }
    }

    static Vec3 targetPos(Object target, long now) {
        if (target instanceof WarFx.Missile m) {
            return m.dead ? null : m.now(now);
        }
        if (target instanceof WarFx.Aircraft a) {
            return a.down || a.finished(now) ? null : a.pos(now);
        }
        // Anything other than a missile or an aircraft has no position, which ends an
        // interceptor's flight.
        return null;
    }

    /** The nearest live missile in range that the given side did not fire itself. */
    private static WarFx.Missile nearestMissile(Vec3 from, double range, long now, int side) {
        WarFx.Missile best = null;
        // Distances are compared squared; range is in blocks.
        double bestDist = range * range;
        for (WarFx.Missile m : WarFx.missiles) {
            // Skipped: missiles not yet launched, already engaged twice, or fired by the searching
            // side.
            if (m.dead || now < m.start || m.engaged >= 2 || m.side == side) {
                continue;
            }
            double d = m.now(now).distanceToSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = m;
            }
        }
        return best;
    }

    private static WarFx.Aircraft nearestAircraft(Vec3 from, double range, long now, int side, int kind) {
        WarFx.Aircraft best = null;
        double bestDist = range * range;
        for (WarFx.Aircraft a : WarFx.aircraft) {
            // Only aircraft of the given side and kind that have started and are neither down nor
            // leaving count.
            if (a.down || a.leaveAt >= 0 || a.side != side || a.kind != kind || now < a.start) {
                continue;
            }
            double d = a.pos(now).distanceToSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = a;
            }
        }
        return best;
    }

    /** A zero-length shell that bursts at {@code pos} at a later tick. */
    private static void later(Vec3 pos, long when, int size, int color) {
        // Starting one tick early with a duration of one makes advance() burst it exactly at tick
        // when: later(hit, 100, ...) starts at 99 and bursts on tick 100. The colour set below
        // replaces the kind-based colour, because advance() uses any colour of zero or more.
        WarFx.Shell burst = new WarFx.Shell(WarFx.Shell.RAIL, pos, pos, when - 1, 1, 0.0, size, false);
        burst.color = color;
        WarFx.shells.add(burst);
    }

    static void flash(Vec3 pos, long now, double size, int color) {
        WarFx.flashes.add(new WarFx.Flash(pos, now, size, color));
    }

    static void smoke(Vec3 pos, long now, int count, double size0, double size1, int shade, RandomSource r) {
        for (int i = 0; i < count; i++) {
            WarFx.puffs.add(new WarFx.Puff(pos.add((r.nextDouble() - 0.5) * 0.2, 0,
                    (r.nextDouble() - 0.5) * 0.2), now, 60 + r.nextInt(40), size0, size1,
                    shade, 0.01, (r.nextDouble() - 0.5) * 0.006, (r.nextDouble() - 0.5) * 0.006, 0.5f));
        }
    }

    static void boom(ClientLevel level, Vec3 pos, int size, int color, RandomSource r) {
        long now = level.getGameTime();
        // size is clamped to 0..4 for the scale and volume tables, but the explosion's lifetime of
        // 14 + size*6 uses the raw value.
        double scale = new double[]{0.3, 0.55, 0.85, 1.4, 2.2}[Math.max(0, Math.min(4, size))];
        WarFx.explosions.add(new WarFx.Explosion(pos, now, 14 + size * 6, scale, color, size >= 2));
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double dist = pos.distanceTo(cam);
        // Sparks only within MID of the camera.
        if (dist < MID) {
            for (int i = 0; i < 3 + size * 4; i++) {
                level.addParticle(new DustParticleOptions(
                        new Vector3f(1.0f, 0.5f + r.nextFloat() * 0.4f, 0.1f), 0.6f),
                        pos.x, pos.y + 0.1, pos.z,
                        (r.nextDouble() - 0.5) * 0.4 * scale, r.nextDouble() * 0.35 * scale,
                        (r.nextDouble() - 0.5) * 0.4 * scale);
            }
        }
        // Smoke within FAR.
        if (dist < FAR) {
            for (int i = 0; i < 1 + size; i++) {
                WarFx.puffs.add(new WarFx.Puff(pos.add((r.nextDouble() - 0.5) * scale * 0.6,
                        scale * 0.2, (r.nextDouble() - 0.5) * scale * 0.6), now,
                        90 + r.nextInt(70), scale * 0.35, scale * (0.9 + 0.6 * r.nextDouble()),
                        r.nextFloat() < 0.5f ? 0x2A2724 : 0x6A6055,
                        0.016 + r.nextDouble() * 0.012,
                        (r.nextDouble() - 0.5) * 0.008, (r.nextDouble() - 0.5) * 0.008, 0.5f));
            }
        }
        // Bigger blasts are louder and lower.
        float volume = new float[]{0.6f, 1.5f, 3.0f, 5.0f, 7.0f}[Math.max(0, Math.min(4, size))];
        sound(level, pos, SoundEvents.GENERIC_EXPLODE, volume,
                size >= 3 ? 0.6f + r.nextFloat() * 0.2f : 0.9f + r.nextFloat() * 0.4f);
        // Only big blasts within 50 blocks, or any blast very close, shake the camera.
        if (size >= 4 && dist < 50) {
            // A size 4 blast adds 0.5 at 0 blocks and about 0.08 at 50, with the total capped at
            // 1.6. A blast under 6 blocks away can raise shake only up to 0.25.
            shake = Math.min(1.6, shake + (size - 2) * 0.25 / (1.0 + dist / 10.0));
        } else if (dist < 6) {
            shake = Math.min(0.25, shake + (size + 1) * 0.02 / (1.0 + dist / 3.0));
        }
    }

    /** Camera shake from a strategic strike, falling off with distance. */
    static void strategicShake(double dist, double power) {
        // The added power halves at 60 blocks, and the total is capped at 6.
        shake = Math.min(6.0, shake + power / (1.0 + dist / 60.0));
    }

    /** Plays a local sound; accepts a SoundEvent or a Holder of one. */
    static void sound(ClientLevel level, Vec3 pos, Object event, float volume, float pitch) {
        // Any other type throws ClassCastException.
        SoundEvent sound = event instanceof Holder<?> h ? (SoundEvent) h.value() : (SoundEvent) event;
        level.playLocalSound(pos.x, pos.y, pos.z, sound, SoundSource.NEUTRAL, volume, pitch, false);
    }

    /** Brightens a colour so the effects glow. */
    static int brighten(int c) {
        int rr = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        int max = Math.max(rr, Math.max(g, b));
        // A colour with any channel at 200 or more comes back with only its top byte cleared.
        // Darker ones are scaled so the brightest channel reaches 220: 0x402010 becomes 0xDC6E37.
        // Black stays black.
        if (max >= 200) {
            return c & 0xFFFFFF;
        }
        float k = 220f / Math.max(1, max);
        return (Math.min(255, (int) (rr * k)) << 16) | (Math.min(255, (int) (g * k)) << 8)
                | Math.min(255, (int) (b * k));
    }

    static boolean water(ClientLevel level, BlockPos p) {
        return level.getFluidState(p).is(FluidTags.WATER);
    }

    static void clear() {
        // This also resets shake.
        WarFx.clear();
        VignetteDirector.clear();
        StrikeFx.clear();
        shake = 0;
    }

    /** A new empty list. */
    static List<Object> none() {
        return new ArrayList<>();
    }
}
