/*
 * Simulates strategic weapons for the nations held in CivSavedData. yearly() grows warhead stocks,
 * satellites, laser cannons, missile defence and shields, then updates shield-gap pairs and
 * anti-satellite fights, and decays debris, nuclear winter and fallout zones. step() runs monthly:
 * it applies winter losses and moves each strategic war member's Crisis towards the alert its war
 * situation calls for, and at level 1 that alert may launch. Every launch appends a Strike with a
 * resolve time to data.strikes(), and tick() removes due strikes and either resolves an impact or,
 * for queued kinds, fires the weapon at that moment. Impacts run aftermath and the escalation
 * ladder, which may retaliate, start a full exchange or settle into a ceasefire, and changes are
 * flagged through markWarDirty and markInfraDirty.
 */
package com.meldenix.civ;

import com.meldenix.block.CityBlockEntity;

import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Strategic weapons: nuclear arsenals, orbital platforms and laser cannons, missile defence and shields,
 * nuclear crises and escalation, nuclear winter, fallout zones and Kessler syndrome.
 */
public final class Strategic {
    /**
     * Holds only static members and nested types; the private constructor prevents instances.
     */
    private Strategic() {}

    /**
     * Added to the current game time when a warhead is launched; tick resolves the strike once
     * that time is reached.
     */
    public static final int FLIGHT = 260;              // missile flight time (ticks)
    public static final int ORBITAL_DELAY = 48;        // orbital strike delay (ticks)
    /**
     * Also sets the length of the nuclear taboo after a launch or blast, and how long nearby
     * nuclear ruins stay sacred.
     */
    public static final int ZONE_YEARS = 40;           // lifetime of a fallout zone (years)
    public static final int SALVO_DELAY = 110;         // orbital salvo delay (ticks)
    public static final int ORBITAL_DETERRENT = 3;     // satellites needed to count as an orbital power
    public static final int CANNON_DELAY = 135;        // laser cannon delay (ticks)
    public static final int CANNON_RECHARGE = 3;       // years between cannon shots
    public static final double MIRV_SPLIT = 0.72;
    /**
     * Caps only the power-based part of the warhead ceiling in yearly. The shield boost of twice a
     * rival's defence is added after the cap, so a rival at defence 5 lets the ceiling reach 34.
     */
    public static final int MAX_WARHEADS = 24;
    /**
     * Caps the satellite ceiling of 6 plus the shield boost, so a boost of 14 or more reaches this
     * limit.
     */
    public static final int MAX_SATELLITES = 20;
    public static final int MAX_MISSILE_DEFENSE = 4;   // highest missile defence level
    public static final int MAX_SHIELD = 5;            // highest shield level

    /** Radioactive fallout zone around a blast site. */
    public static final class Zone {
        /**
         * Blast point packed with BlockPos.asLong; contaminated and the clearing loop in yearly
         * unpack it with BlockPos.of.
         */
        public final long center;
        /**
         * Full radius in blocks, kept until the hold period ends.
         */
        public final double radius;
        /**
         * Year the zone was created; radiusAt measures both the hold and the shrink from it.
         */
        public final int start;
        public final int end; // year the zone is cleared

        public Zone(long center, double radius, int start, int end) {
            this.center = center;
            this.radius = radius;
            this.start = start;
            this.end = end;
        }

        /** Full radius for a while, then shrinking until the zone ends. */
        public double radiusAt(int year) {
            // Past the end the radius is 0, which contaminated treats as no zone; yearly removes
            // such zones.
            if (year >= end) return 0.0;
            // The hold is a third of the lifetime, capped at ten years: a standard 40-year zone
            // keeps its full radius through start + 10, since 40/3 is 13.
            int hold = Math.min(10, (end - start) / 3);
            if (year - start <= hold) return radius;
            // k runs from just under 1 after the hold towards 0 at the end, and the radius shrinks
            // linearly from full to a quarter. For start 0, end 40, radius 20 and year 25, k =
            // 15/30 = 0.5, giving radius 12.5. The max(1, ...) keeps the divisor positive when the
            // lifetime leaves no shrink phase.
            double k = (double) (end - year) / Math.max(1, end - start - hold);
            return radius * (0.25 + 0.75 * k);
        }

        /**
         * Stores the four fields under short keys; load reads back the same keys, so the two must
         * change together.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putLong("c", center);
            t.putDouble("r", radius);
            t.putInt("s", start);
            t.putInt("e", end);
            return t;
        }

        static Zone load(CompoundTag t) {
            return new Zone(t.getLong("c"), t.getDouble("r"), t.getInt("s"), t.getInt("e"));
        }
    }

    /** Nuclear alert of a nation against an enemy: 4 = normal, down to 1 = ready to launch. */
    public static final class Crisis {
        public final int nation;
        public final int enemy;
        /**
         * Lower is more escalated. crisisOf picks the lowest, and escalate moves it one step at a
         * time between 4 and 1.
         */
        public int level = 4;
        /**
         * Months since the level last changed; escalate increments it each monthly step and resets
         * it on every change.
         */
        public int steps;
        public Crisis(int nation, int enemy) {
            this.nation = nation;
            this.enemy = enemy;
        }
    }

    /**
     * Pending strike; kind is one of the constants below, at is the game time at which it resolves.
     */
    public record Strike(int kind, int attacker, int target, long pos, long at, boolean intercepted) {
        /**
         * NUKE, SALVO, CANNON and ORBITAL are impacts that tick resolves directly. The QUEUED
         * kinds are deferred launches that tick turns into a real launch only if the attacker
         * still has the weapon at that moment. For SALVO and CANNON the intercepted flag means a
         * shield blunted the hit.
         */
        public static final int NUKE = 0, ORBITAL = 1, QUEUED = 2, SALVO = 3, QUEUED_SALVO = 4,
                CANNON = 5, QUEUED_CANNON = 6;
    }

    // Nuclear winter: several blasts in one year darken the sky for decades.

    /** Current winter intensity (0 none, 1 maximum). */
    public static double winter(CivSavedData data) {
        // Treats worldSteps as months, matching the monthly step, so 30 steps is year 2.5 and the
        // winter curve moves smoothly within a year.
        return winterAt(data, data.worldSteps / 12.0);
    }

    /** Winter intensity at the given (fractional) year. */
    public static double winterAt(CivSavedData data, double year) {
        // A winterEnd of 0 or below means no winter; yearly sets it to 0 when a winter ends.
        if (data.winterEnd <= 0 || year >= data.winterEnd || year < data.winterStart) return 0.0;
        double t = year - data.winterStart;
        if (t < 2) return 1.0;                                // two years at peak
        // After the two peak years the intensity decays exponentially, down to e^-3 (about 0.05)
        // just before winterEnd, where it drops to 0. For a 50-year winter, 26 years in gives
        // exp(-3 × 24/48) = exp(-1.5), about 0.22.
        return Math.exp(-3.0 * (t - 2) / Math.max(1, data.winterEnd - data.winterStart - 2));
    }

    /** Harvest multiplier: winter cuts yields. */
    public static double harvest(CivSavedData data) {
        // Full winter leaves 45 percent of the harvest; at intensity 0.22 the multiplier is about
        // 0.88.
        return 1.0 - 0.55 * winter(data);
    }

    private static void startWinter(ServerLevel level, CivSavedData data, int years) {
        int year = data.year();
        // A strong winter (above 0.3) is extended instead of restarted, so its peak is not reset.
        // The end moves out to at least year + years, but never past 100 years after the original
        // start. Example: a winter started in year 100 and ending in 150, hit by a blast in year
        // 110 asking for 55 years, now ends at max(150, 165) = 165. A weaker, fading winter is
        // replaced by a fresh one that peaks again and is announced.
        if (winter(data) > 0.3) {
            // an ongoing winter is prolonged
            data.winterEnd = Math.min(data.winterStart + 100, Math.max(data.winterEnd, year + years));
        } else {
            data.winterStart = year;
            data.winterEnd = year + years;
            Diplomacy.event(level, data, "nuclear_winter", String.valueOf(years), "");
        }
        data.markWarDirty();
    }

    // Readiness

    public static boolean nuclear(Nation n) {
        return n != null && n.warheads > 0;
    }

    public static boolean orbital(Nation n) {
        // Three satellites are needed to count as an orbital power. A nation with two can still
        // fire a salvo without counting as one.
        return n != null && n.satellites >= ORBITAL_DETERRENT;
    }

    public static boolean strategic(Nation n) {
        // Any one of warheads, three or more satellites, or a laser cannon makes a nation
        // strategic; a cannon counts even while it recharges.
        return nuclear(n) || orbital(n) || (n != null && n.laserCannon);
    }

    /** Strategic striking power: MIRV warheads count triple, each satellite one, a laser cannon three. */
    public static int offense(Nation n) {
        // Example: 2 MIRV warheads, 4 satellites and a cannon give 6 + 4 + 3 = 13; the same
        // without MIRV gives 9.
        return n == null ? 0 : n.warheads * (n.mirv ? 3 : 1) + n.satellites + (n.laserCannon ? 3 : 0);
    }

    /** Interceptor level. */
    public static int defense(Nation n) {
        // Uses whichever of shield and missile defence is higher, so a level-1 shield with level-3
        // missile defence counts as 3.
        return n == null ? 0 : Math.max(n.shieldLevel, n.missileDefense);
    }

    /** Laser cannon built, recharged, and not grounded by Kessler syndrome. */
    public static boolean cannonReady(CivSavedData data, Nation n) {
        // cannonReadyYear is set one year after building and CANNON_RECHARGE years after each
        // shot.
        return n != null && n.laserCannon && data.year() >= n.cannonReadyYear && !kessler(data);
    }

    /**
     * Highest striking power among the nation, its allies and its overlord.
     */
    static int protectorOffense(CivSavedData data, Nation n) {
        // Starts from the nation's own offense and takes the maximum over every alliance partner
        // and the overlord, not the sum. offense returns 0 for a null nation, so missing partners
        // count as nothing.
        int best = offense(n);
        for (Relation r : data.relations()) {
            // Skips relations that are not alliances or do not involve n; the partner is whichever
            // of a and b is not n.
            if (!r.alliance || r.a != n.id && r.b != n.id) continue;
            best = Math.max(best, offense(data.nation(r.a == n.id ? r.b : r.a)));
        }
        // An overlord id of 0 means none.
        if (n.overlord != 0) best = Math.max(best, offense(data.nation(n.overlord)));
        return best;
    }

    /** Whether the nation, an ally or its overlord has strategic weapons. */
    public static boolean umbrella(CivSavedData data, Nation n) {
        if (strategic(n)) return true; // own deterrent
        // Same alliance and overlord scan as protectorOffense, but returns as soon as any
        // protector is strategic.
        for (Relation r : data.relations()) {
            if (!r.alliance || r.a != n.id && r.b != n.id) continue;
            if (strategic(data.nation(r.a == n.id ? r.b : r.a))) return true;
        }
        return n.overlord != 0 && strategic(data.nation(n.overlord));
    }

    /** Whether x's shield can absorb everything y and its protectors could fire. */
    public static boolean shieldSafe(CivSavedData data, Nation x, Nation y) {
        // A shield of level 2 or more absorbs protector offense below 2 + 2 × level. Level 3 is
        // safe only against offense of at most 7, so an enemy ally with offense 8 breaks that
        // safety. balanceOfTerror and deterrence both rely on this test.
        return x.shieldLevel >= 2 && protectorOffense(data, y) < 2 + 2 * x.shieldLevel;
    }

    /** Multiplier on x's willingness to attack y given y's strategic protection. */
    public static double deterrence(CivSavedData data, Nation x, Nation y) {
        // Returns 1.0, full willingness, when y has no strategic protector or x's shield
        // outmatches all of them.
        if (!umbrella(data, y)) return 1.0;              // no umbrella, no deterrence
        if (shieldSafe(data, x, y)) return 1.0;          // x's shield can absorb the retaliation
        // Otherwise willingness drops to 0.35 if x can answer with strategic weapons of its own,
        // else to 0.15.
        double m = strategic(x) ? 0.35 : 0.15;
        // A vengeful, unpeaceful attacker is half again as willing: 0.525 or 0.225.
        if (x.personality.vengeance() > 0.8 && x.personality.peace() < 0.2) m *= 1.5;
        return m;
    }

    /** Whether the position lies inside an active fallout zone. */
    public static boolean contaminated(CivSavedData data, BlockPos pos) {
        int year = data.year();
        for (Zone z : data.zones()) {
            BlockPos c = BlockPos.of(z.center);
            double r = z.radiusAt(year);
            // Distance is measured on x and z only, so height plays no part, and a point exactly
            // on the boundary counts as outside. Zones past their end have radius 0 and are
            // skipped.
            if (r > 0.0 && Math.hypot(c.getX() - pos.getX(), c.getZ() - pos.getZ()) < r) return true;
        }
        return false;
    }

    /** The nation's most escalated crisis, or null. */
    public static Crisis crisisOf(CivSavedData data, int nation) {
        Crisis worst = null;
        for (Crisis c : data.crises()) {
            // A lower level is worse; among equal levels the first crisis in the list is kept.
            if (c.nation == nation && (worst == null || c.level < worst.level)) worst = c;
        }
        return worst;
    }

    /** Resolves strikes whose time has come. */
    public static void tick(ServerLevel level, CivSavedData data) {
        // Most ticks have no pending strikes and return here.
        if (data.strikes().isEmpty()) return;
        long now = level.getGameTime();
        // Iterates over a copy because resolving a strike can add strikes (launches, retaliation,
        // full exchange) and remove them (Kessler syndrome cancelling queued salvos and shots).
        for (Strike s : List.copyOf(data.strikes())) {
            if (now < s.at()) continue;
            // The strike is removed before it resolves. interceptChance, incomingTo and settle
            // then no longer count it, and settle can see that nothing is left pending between the
            // two nations.
            data.strikes().remove(s);
            Nation n = data.nation(s.attacker());
            Settlement t = data.byId(s.target());
            switch (s.kind()) {
                case Strike.ORBITAL -> orbitalImpact(level, data, s);
                case Strike.QUEUED -> {
                    // The warhead stock is checked again here because it may have been spent since
                    // the strike was queued. launchAt then adds a NUKE strike that lands FLIGHT
                    // ticks later; if the check fails, the queued strike is simply dropped.
                    if (n != null && t != null && n.warheads > 0) launchAt(level, data, n, t, level.random);
                }
                case Strike.SALVO -> salvoImpact(level, data, s, level.random);
                case Strike.QUEUED_SALVO -> {
                    // A salvo needs two satellites; orbitalSalvo itself also refuses during
                    // Kessler syndrome.
                    if (n != null && t != null && n.satellites >= 2) {
                        orbitalSalvo(level, data, n, t, level.random, null);
                    }
                }
                case Strike.CANNON -> cannonImpact(level, data, s, level.random);
                case Strike.QUEUED_CANNON -> {
                    // cannonReady checks recharge and Kessler syndrome again; a queued beam that
                    // fails is dropped rather than retried.
                    if (n != null && t != null && cannonReady(data, n)) {
                        fireCannon(level, data, n, t, level.random, null);
                    }
                }
                // NUKE ends up here, as would any unknown kind.
                default -> detonate(level, data, s, level.random);
            }
        }
    }

    // Balance of terror

    /** Chance that the victim's defences intercept an incoming warhead. */
    public static double interceptChance(CivSavedData data, Nation victim) {
        // A null victim, a target with no nation, gets no interception.
        if (victim == null) return 0.0;
        // A shield takes precedence over missile defence, which takes precedence over the basic
        // 0.2 given to a modern nuclear power. Shield 3 gives min(0.88, 0.69) = 0.69, and shield 5
        // gives 0.87, just under the cap. Missile defence 2 gives 0.41.
        double base = victim.shieldLevel > 0
                ? Math.min(0.88, 0.42 + 0.09 * victim.shieldLevel)
                : victim.missileDefense > 0
                ? 0.15 + 0.13 * victim.missileDefense
                : (nuclear(victim) && victim.era.ordinal() >= Era.MODERN.ordinal() ? 0.2 : 0.0);
        // Each further incoming strike against the same nation saturates the defences.
        int incoming = 0;
        for (Strike s : data.strikes()) {
            // Orbital strikes and already intercepted strikes do not count towards saturation.
            // When called from launchAt, the strike being launched is not in the list yet.
            if (s.kind() == Strike.ORBITAL || s.intercepted()) continue;
            Settlement t = data.byId(s.target());
            if (t != null && t.nationId == victim.id) incoming++;
        }
        // Each counted incoming strike cuts the chance by a fifth: base 0.69 with two incoming
        // gives 0.69 × 0.64, about 0.44.
        return base * Math.pow(0.8, incoming);
    }

    // Kessler syndrome

    /** Whether a debris field currently blocks orbit. */
    public static boolean kessler(CivSavedData data) {
        // A debrisUntil of 0 means no Kessler period; yearly resets it to 0 once the year reaches
        // it.
        return data.debrisUntil > 0 && data.year() < data.debrisUntil;
    }

    /** Debris in the sky, from 0 (clear) to 1 (dense), fading over the Kessler period. */
    public static double debrisSky(CivSavedData data) {
        if (!kessler(data)) return 0.0;
        double year = data.worldSteps / 12.0;
        // The result is the fraction of the period still left, floored at 0.15 so the sky stays
        // visibly dirty until the end. Example: start 10, until 18, fractional year 14 gives 4/8 =
        // 0.5.
        return Math.max(0.15, Math.min(1.0, (data.debrisUntil - year)
                / Math.max(1, data.debrisUntil - data.debrisStart)));
    }

    /**
     * Adds orbital debris; past a threshold Kessler syndrome sets in, destroying all satellites and
     * laser cannons and blocking orbit for several years.
     */
    public static void addDebris(ServerLevel level, CivSavedData data, double amount, RandomSource random) {
        // Debris does not build up during a Kessler period, so the next one needs fresh debris
        // after it ends.
        if (kessler(data)) return;
        data.debris += amount;
        // The threshold is 3.0. One anti-satellite fight adds 1.2, a salvo 0.8 and a siege orbital
        // strike 0.1, while yearly removes 0.5 a year, so three fights within a year are enough.
        if (data.debris < 3.0) return;
        data.debris = 0;
        data.debrisStart = data.year();
        // nextInt(4) gives 0 to 3, so the period lasts 6 to 9 years.
        data.debrisUntil = data.year() + 6 + random.nextInt(4);
        // Every nation loses all its satellites and its laser cannon, not just the nations
        // involved. SALVO and CANNON strikes already in flight still land.
        for (Nation n : data.nations()) {
            n.satellites = 0;
            n.laserCannon = false;
        }
        // Queued salvos and cannon shots are cancelled.
        data.strikes().removeIf(s -> s.kind() == Strike.QUEUED_SALVO || s.kind() == Strike.QUEUED_CANNON);
        Diplomacy.event(level, data, "kessler", String.valueOf(data.debrisUntil - data.debrisStart), "");
        data.markWarDirty();
    }

    /** Pressure on the nation to arm. */
    private static double threat(CivSavedData data, Nation n) {
        double t = 0.0;
        for (Nation o : data.nations()) {
            if (o == n || !strategic(o)) continue;
            Relation r = data.existingRelation(n.id, o.id);
            // Adds 0.5 for each strategic nation whose relation has opinionOf(n.id) below -30.
            // Membership of a cold-war camp adds 0.35 and being at war adds 0.25, so two such
            // nations plus both of these give 1.6.
            if (r != null && r.opinionOf(n.id) < -30) t += 0.5;
        }
        if (Warfare.coldWarCamps(data).contains(n.id)) t += 0.35;
        if (n.inWar) t += 0.25;
        return t;
    }

    /** First test of a new nuclear power at a site near its capital. */
    public static void nuclearTest(ServerLevel level, CivSavedData data, Nation n, RandomSource random) {
        Settlement capital = data.byId(n.capitalId);
        // With no capital there is no test: the nation keeps its warhead, but nothing is
        // announced.
        if (capital == null) return;
        BlockPos c = capital.centerPos();
        // The site lies 46 blocks from the capital centre in a random direction.
        double a = random.nextDouble() * Math.PI * 2.0;
        int x = c.getX() + (int) Math.round(Math.cos(a) * 46.0);
        int z = c.getZ() + (int) Math.round(Math.sin(a) * 46.0);
        // The heightmap is read only for a loaded column; otherwise the capital's own height is
        // used.
        int y = level.isLoaded(new BlockPos(x, 0, z))
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) : c.getY();
        long site = new BlockPos(x, y, z).asLong();
        data.addEffect(new CivSavedData.Effect(CivSavedData.Effect.NUKE_TEST, site, n.color, n.color, n.flag, n.flag, 0, 0));
        Diplomacy.event(level, data, "nuclear_test", n.name, "");
        for (Nation o : data.nations()) {
            if (o == n) continue;
            Relation r = data.existingRelation(n.id, o.id);
            // Only nations with an existing relation remember the test: peaceful ones (peace above
            // 0.5) by -12, others by -6.
            if (r != null) r.remember(o.id, "nuclear_test", o.personality.peace() > 0.5 ? -12.0 : -6.0);
        }
        data.markWarDirty();
    }

    /** Yearly strategic development: treaty, weapons programmes, arsenals, defences and decay of debris, winter and zones. */
    public static void yearly(ServerLevel level, CivSavedData data, RandomSource random) {
        int year = data.year();
        WorldUnion union = data.union();
        // Counted before the loop, so a nation that finishes its bomb this year counts towards the
        // treaty only next year.
        long nuclearCount = data.nations().stream().filter(Strategic::nuclear).count();

        // Non-proliferation treaty once the union exists and two nations have the bomb.
        if (union.founded && !data.npt() && nuclearCount >= 2) {
            data.setNpt(true);
            Diplomacy.event(level, data, "npt_signed", "", "");
        }
        for (Nation n : List.copyOf(data.nations())) {
            // Pre-modern nations skip everything below, including missile defence and the
            // future-era programmes.
            if (n.era.ordinal() < Era.MODERN.ordinal()) continue;
            // nukeProgress below 0 means no programme (abandoning sets -1), 0 up to 1 means a
            // programme under way, and 1 means a finished one. A nation whose warheads are all
            // used keeps progress 1, so it falls into the arsenal branch and rebuilds without a
            // new programme.
            if (n.warheads == 0 && n.nukeProgress < 0) {
                // No programme: threat and ambition weighed against pacifism and treaty membership.
                double motive = threat(data, n)
                        + (Statecraft.goal(n) == Statecraft.Goal.HEGEMONY ? 0.5 : 0)
                        + n.personality.expansion() * 0.4 - n.personality.peace() * 0.5
                        - (data.npt() && union.isMember(n.id)
                        ? 0.4 * n.personality.cooperation() + 0.2 : 0);
                // Example motive: threat 0.5, hegemony goal 0.5, expansion 0.6 (+0.24), peace 0.4
                // (-0.2), and treaty membership with cooperation 0.5 (-0.4) give 0.64. That is a
                // yearly start chance of 0.18 × 0.64, about 11.5 percent, if the treasury exceeds
                // 2500.
                if (motive > 0.2 && n.treasury > 2500 && random.nextDouble() < 0.18 * motive) {
                    n.nukeProgress = 0.0;
                    Diplomacy.event(level, data, "nuclear_program", n.name, "");
                    // Starting a programme inside the treaty is a breach. Reputation drops by 12,
                    // the year is recorded, and every other living member remembers -18.
                    if (data.npt() && union.isMember(n.id)) {
                        Statecraft.reputation(n, -12.0);
                        union.breaches.put(n.id, year);
                        for (int m : union.members) {
                            if (m == n.id || data.nation(m) == null) continue;
                            data.relation(n.id, m).remember(m, "proliferation", -18.0);
                        }
                        Diplomacy.event(level, data, "npt_violation", n.name, "");
                    }
                }
            } else if (n.warheads == 0 && n.nukeProgress < 1) {
                // Cooperative treaty members may abandon the programme.
                if (data.npt() && union.isMember(n.id) && n.personality.cooperation() > 0.55
                        && random.nextFloat() < 0.12f) {
                    // Abandoning sets progress to -1, so the nation returns to the no-programme
                    // branch and may start again later.
                    n.nukeProgress = -1;
                    Diplomacy.event(level, data, "nuclear_program_abandoned", n.name, "");
                    Statecraft.reputation(n, 8);
                    continue;
                }
                // Each year costs 3 percent of the treasury, at least 150; if spend fails, the
                // programme stalls for that year.
                double cost = Math.max(150.0, n.treasury * 0.03);
                if (!n.spend(cost)) continue;
                // Progress grows by 0.13 to 0.19 a year, or 0.23 to 0.29 in the future era, so the
                // bomb takes 6 to 8 years, or 4 to 5.
                n.nukeProgress += 0.13 + (n.era == Era.FUTURE ? 0.1 : 0.0) + random.nextDouble() * 0.06;
                if (n.nukeProgress >= 1) {
                    n.warheads = 1;
                    // Clamped to exactly 1 so that later years take the arsenal branch.
                    n.nukeProgress = 1.0;
                    nuclearTest(level, data, n, random);
                }
            } else {
                // A hostile shield raises the warhead cap and may prompt MIRVs.
                Nation shield = rivalShield(data, n);
                // The boost is twice the strongest hostile defence: a rival with shield 3 raises
                // the warhead ceiling by 6.
                int boost = shield == null ? 0 : 2 * defense(shield);
                // While a hostile shield exists, MIRV is bought once, with a 30 percent chance a
                // year, for 5 percent of the treasury and at least 500.
                if (shield != null && !n.mirv && random.nextFloat() < 0.3f
                        && n.spend(Math.max(500.0, n.treasury * 0.05))) {
                    n.mirv = true;
                    Diplomacy.event(level, data, "mirv", n.name, shield.name);
                }
                // Example: power 4 gives min(24, 3 + 10) = 13, plus the boost. The arsenal grows
                // by at most one warhead a year: a 55 percent chance under a shield boost, 35
                // percent otherwise.
                int cap = (int) Math.min(MAX_WARHEADS, 3.0 + n.power(data) * 2.5) + boost;
                if (n.warheads < cap && random.nextFloat() < (boost > 0 ? 0.55f : 0.35f)
                        && n.spend(Math.max(200.0, n.treasury * 0.02))) {
                    n.warheads++;
                    armsRace(level, data, n, shield);
                }
            }

            // Missile defence against a hostile strategic power, until a shield takes over.
            Nation threatSpear = rivalSpear(data, n);
            // Missile defence is built only while the nation has no shield; once a shield exists,
            // defense uses the higher of the two.
            if (threatSpear != null && strategic(threatSpear)
                    && n.missileDefense < MAX_MISSILE_DEFENSE && n.shieldLevel == 0) {
                // The first level has a 25 percent yearly chance. Later levels have 12 percent, or
                // 22 percent once the rival's offense reaches 4 + 4 × level, for example 8 at
                // level 1.
                double build = n.missileDefense == 0 ? 0.25
                        : 0.12 + (offense(threatSpear) >= 4 + 4 * n.missileDefense ? 0.1 : 0.0);
                if (random.nextFloat() < build && n.spend(Math.max(400.0, n.treasury * 0.04))) {
                    n.missileDefense++;
                    Diplomacy.event(level, data, "missile_defense", n.name,
                            String.valueOf(n.missileDefense));
                }
            }

            // Future era: laser cannon, satellites and shield layers.
            if (n.era == Era.FUTURE) {
                Nation shield = rivalShield(data, n);
                int boost = shield == null ? 0 : 2 * defense(shield);
                // The cannon needs the future era, no Kessler period, a treasury above 6000, and
                // either threat above 0.3 or a hegemony goal. It costs 15 percent of the treasury,
                // at least 2000.
                if (!n.laserCannon && !kessler(data) && n.treasury > 6000
                        && (threat(data, n) > 0.3 || Statecraft.goal(n) == Statecraft.Goal.HEGEMONY)
                        && random.nextFloat() < 0.12f && n.spend(Math.max(2000.0, n.treasury * 0.15))) {
                    n.laserCannon = true;
                    // The cannon cannot fire in the year it is built.
                    n.cannonReadyYear = year + 1;
                    Diplomacy.event(level, data, "laser_cannon_built", n.name, "");
                }
                // A hostile shield raises the satellite cap.
                if (!kessler(data) && n.satellites < Math.min(MAX_SATELLITES, 6 + boost)
                        && random.nextFloat() < (boost > 0 ? 0.5f : 0.3f)
                        && n.spend(Math.max(300.0, n.treasury * 0.03))) {
                    // At most one satellite is added a year, up to min(20, 6 + boost). The first
                    // one is announced, and under a hostile shield a new satellite may trigger an
                    // arms race message.
                    n.satellites++;
                    if (n.satellites == 1) {
                        Diplomacy.event(level, data, "orbital_deployed", n.name, "");
                    }
                    if (boost > 0) {
                        armsRace(level, data, n, shield);
                    }
                }
                // Shield upgrades come faster when a rival's offense outgrows the shield.
                Nation spear = rivalSpear(data, n);
                // The first shield level has a 30 percent chance. Later levels have 12 percent,
                // rising to 27 percent when the strongest hostile offense exceeds 2 + 2 × level,
                // the same limit shieldSafe uses, so shields keep chasing rival arsenals. Upgrades
                // happen even with no rival at all.
                double upgrade = n.shieldLevel == 0
                        ? 0.3
                        : 0.12 + (spear != null && offense(spear) > 2 + 2 * n.shieldLevel ? 0.15 : 0.0);
                if (n.shieldLevel < MAX_SHIELD && random.nextFloat() < upgrade
                        && n.spend(Math.max(300.0, n.treasury * 0.03))) {
                    n.shieldLevel++;
                    Diplomacy.event(level, data, n.shieldLevel == 1 ? "laser_shield" : "shield_upgraded",
                            n.name, String.valueOf(n.shieldLevel));
                }
            }
        }

        // Runs after this year's arsenals and shields have changed, so new shield gaps are
        // announced in the same year.
        balanceOfTerror(level, data);

        // Anti-satellite fights may add debris and start a Kessler period before the decay below.
        orbitalWar(level, data, random);

        // Debris slowly decays; the Kessler period ends on schedule.
        data.debris = Math.max(0, data.debris - 0.5);
        // Debris falls by 0.5 a year, but not below 0. The Kessler period ends once the year
        // reaches debrisUntil; while it lasts, the war data is flagged dirty every year.
        if (data.debrisUntil > 0 && year >= data.debrisUntil) {
            data.debrisUntil = 0;
            Diplomacy.event(level, data, "kessler_end", "", "");
            data.markWarDirty();
        } else if (data.debrisUntil > 0) {
            data.markWarDirty();
        }

        // Setting winterEnd to 0 makes the end event fire only once; winterAt already returns 0
        // from that year on.
        if (data.winterEnd > 0 && year >= data.winterEnd) {
            data.winterEnd = 0;
            Diplomacy.event(level, data, "nuclear_winter_end", "", "");
            data.markWarDirty();
        } else if (data.winterEnd > 0) {
            data.markWarDirty();
        }

        // Expired fallout zones are cleared.
        for (Zone z : List.copyOf(data.zones())) {
            // A zone is removed once the year reaches its end, and is announced by the name of the
            // nearest settlement or ruin.
            if (year < z.end) continue;
            data.zones().remove(z);
            Diplomacy.event(level, data, "zone_cleared", nearestPlace(data, BlockPos.of(z.center)), "");
            data.markWarDirty();
        }
        if (!data.zones().isEmpty()) data.markWarDirty(); // zone radii keep shrinking
    }

    /** Strong dislike, cold-war rivalry or open war. */
    static boolean hostile(CivSavedData data, Nation a, Nation b) {
        // A nation is never hostile to itself.
        if (a == b) return false;
        Relation r = data.existingRelation(a.id, b.id);
        // An opinion below -30 on either side is enough; failing that, cold-war rivalry or being
        // enemies in a war counts.
        if (r != null && (r.opinionA < -30 || r.opinionB < -30)) return true;
        return Warfare.coldWarRivals(data, a.id, b.id) || Warfare.enemies(data, a.id, b.id);
    }

    // Proliferation

    /** Hostile nation with the strongest defences. */
    static Nation rivalShield(CivSavedData data, Nation n) {
        Nation best = null;
        for (Nation o : data.nations()) {
            // Only hostile nations with some defence qualify, and on ties the nation earlier in
            // the list wins. Returns null if none qualify.
            if (defense(o) <= 0 || !hostile(data, n, o)) continue;
            if (best == null || defense(o) > defense(best)) best = o;
        }
        return best;
    }

    /** Hostile nation with the strongest offense. */
    static Nation rivalSpear(CivSavedData data, Nation n) {
        Nation best = null;
        for (Nation o : data.nations()) {
            // Only hostile nations with some offense qualify, and on ties the nation earlier in
            // the list wins. Returns null if none qualify.
            if (offense(o) <= 0 || !hostile(data, n, o)) continue;
            if (best == null || offense(o) > offense(best)) best = o;
        }
        return best;
    }

    /** Arms race announcement, at most once every eight years per nation. */
    private static void armsRace(ServerLevel level, CivSavedData data, Nation n, Nation shield) {
        // Needs a hostile shield nation, and at least eight years since this nation's last
        // announcement.
        if (shield == null || data.year() - n.armsRaceYear < 8) return;
        n.armsRaceYear = data.year();
        Diplomacy.event(level, data, "arms_race", n.name, shield.name);
    }

    /**
     * Tracks pairs where a shield makes a nation safe from a hostile strategic power.
     */
    private static void balanceOfTerror(ServerLevel level, CivSavedData data) {
        Set<Long> now = new HashSet<>();
        for (Nation x : data.nations()) {
            // Only shields of level 2 or more can make a pair safe, matching shieldSafe.
            if (x.shieldLevel < 2) continue;
            for (Nation y : data.nations()) {
                if (!strategic(y) || !hostile(data, x, y)) continue;
                if (!shieldSafe(data, x, y)) continue;
                // The key packs x and y into one long and stays distinct for every pair while ids
                // are below 100000. Order matters: (x, y) and (y, x) are different pairs.
                long key = x.id * 100000L + y.id;
                now.add(key);
                // announced once while the pair stays broken
                if (data.brokenPairs.add(key)) {
                    Diplomacy.event(level, data, "balance_broken", x.name, y.name);
                    // y, the outmatched strategic power, remembers the gap against x.
                    data.relation(x.id, y.id).remember(y.id, "shield_gap", -15.0);
                }
            }
        }
        // Pairs that are no longer safe are dropped, so they are announced again if the gap
        // reopens.
        data.brokenPairs.retainAll(now);
    }

    /** Anti-satellite fights between war leaders that both have satellites. */
    private static void orbitalWar(ServerLevel level, CivSavedData data, RandomSource random) {
        for (War w : List.copyOf(data.wars())) {
            Nation a = data.nation(w.leaderA());
            Nation b = data.nation(w.leaderB());
            // Kessler syndrome is checked for each war because an earlier fight in this loop may
            // have started it. Both leaders need at least one satellite.
            if (kessler(data) || a == null || b == null || a.satellites == 0 || b.satellites == 0) continue;
            // Each qualifying war has a fight with chance one half a year. The loser is picked at
            // random and loses one satellite, and 1.2 debris is added.
            if (random.nextFloat() > 0.5f) continue;
            Nation loser = random.nextBoolean() ? a : b;
            Nation winner = loser == a ? b : a;
            loser.satellites--;
            Diplomacy.event(level, data, "asat", winner.name, loser.name);
            addDebris(level, data, 1.2, random);
            // effect midway between the two capitals
            Settlement ca = data.byId(a.capitalId);
            Settlement cb = data.byId(b.capitalId);
            if (ca != null && cb != null) {
                BlockPos p = ca.centerPos(), q = cb.centerPos();
                BlockPos mid = new BlockPos((p.getX() + q.getX()) / 2, Math.max(p.getY(), q.getY()),
                        (p.getZ() + q.getZ()) / 2);
                data.addEffect(new CivSavedData.Effect(CivSavedData.Effect.ORBITAL_BATTLE, mid.asLong(),
                        a.color, b.color, a.flag, b.flag, 0, 0));
            }
        }
    }

    // Crises in war

    /** Monthly step: winter losses, crisis upkeep and escalation, orbital strikes in sieges. */
    public static void step(ServerLevel level, CivSavedData data, RandomSource random) {
        double cold = winter(data);
        if (cold > 0) {
            for (Settlement s : data.settlements()) {
                // The monthly loss is 0.3 percent × intensity squared, so full winter costs about
                // 3.5 percent a year and half intensity a quarter of that. Population never drops
                // below 1.
                s.population = Math.max(1, s.population * (1.0 - 0.003 * cold * cold));
            }
            for (Nation n : data.nations()) {
                // Stability falls by 0.3 × intensity each month, floored at 0.
                n.eco.stability = Math.max(0, n.eco.stability - 0.3 * cold);
            }
        }
        // Drop crises that no longer apply.
        for (Crisis c : List.copyOf(data.crises())) {
            // A crisis survives only while both nations exist, the nation is still strategic and
            // the two are still enemies in a war.
            Nation n = data.nation(c.nation);
            Nation e = data.nation(c.enemy);
            if (n != null && e != null && strategic(n) && Warfare.enemies(data, n.id, e.id)) continue;
            data.crises().remove(c);
            // Easing is announced only for a crisis that had escalated past normal.
            if (n != null && e != null && c.level <= 3) {
                Diplomacy.event(level, data, "crisis_eased", n.name, e.name);
            }
            data.markWarDirty();
        }
        for (War w : data.wars()) {
            for (int side = 0; side < 2; side++) {
                // Each member's crisis targets the first nation of the opposing side. The side is
                // skipped if the opposing side is empty or that nation is gone.
                if (w.side(1 - side).isEmpty()) continue;
                int enemyLeader = w.side(1 - side).getInt(0);
                if (data.nation(enemyLeader) == null) continue;
                // strategic(null) is false, so ids of vanished members are skipped too.
                for (int id : w.side(side).toIntArray()) {
                    Nation n = data.nation(id);
                    if (!strategic(n)) continue;
                    Crisis c = null;
                    // A crisis is identified by the pair of nation and enemy leader; a new one
                    // starts at level 4 and is announced.
                    for (Crisis x : data.crises()) {
                        if (x.nation == id && x.enemy == enemyLeader) c = x;
                    }
                    if (c == null) {
                        c = new Crisis(id, enemyLeader);
                        data.crises().add(c);
                        Nation e = data.nation(enemyLeader);
                        Diplomacy.event(level, data, "nuclear_alert_4", n.name, e == null ? "" : e.name);
                        data.markWarDirty();
                    }
                    escalate(level, data, w, n, c, random);
                }
            }
            // Orbital siege strikes run once per war each month, after both sides' crises.
            orbitalStrikes(level, data, w, random);
        }
    }

    /** Alert level the nation's war situation calls for, from 4 (calm) to 1 (desperate). */
    private static int targetLevel(CivSavedData data, War w, Nation n) {
        List<Settlement> own = data.settlementsOf(n.id);
        Settlement capital = data.byId(n.capitalId);
        // A side index below 0 means the nation is not in this war, and capital loss is then
        // ignored.
        boolean capitalLost = w.sideOf(n.id) >= 0 && w.capitalLost[w.sideOf(n.id)];
        War.Siege onCapital = null;
        boolean underSiege = false;
        for (War.Siege s : w.sieges) {
            Settlement t = data.byId(s.target);
            if (t == null || t.nationId != n.id) continue;
            if (s.front >= 1.0) underSiege = true;
            if (capital != null && s.target == capital.id && s.front >= 1.0) onCapital = s;
        }
        int side = w.sideOf(n.id);
        // Settlements lost are those captured by the other side.
        int lost = side == 0 ? w.capturedByB : w.capturedByA;
        int level = 4;
        // Level 3 for any own settlement under full siege (front 1.0 or more) or for one capture;
        // level 2 below for a besieged capital, a lost capital or two captures.
        if (underSiege || lost >= 1) level = 3;
        if (onCapital != null || capitalLost || lost >= 2) level = 2;

        // Example: expansion 0.6, vengeance 0.5 and peace 0.3 give 0.3 + 0.3 - 0.24 = 0.36.
        double aggression = n.personality.expansion() * 0.5 + n.personality.vengeance() * 0.6
                - n.personality.peace() * 0.8;
        boolean desperate = (onCapital != null && onCapital.progress > 0.5)
                || (capitalLost && own.size() <= 2)
                || (own.size() <= 1 && underSiege)
                || lost >= 4;
        // This path reaches level 1 only from level 2, in a desperate state, with aggression above
        // 0.1.
        if (level == 2 && desperate && aggression > 0.1) level = 1;

        // Long, wearying wars against an unprotected enemy invite nuclear coercion.
        int years = data.year() - w.startYear;
        double weary = side == 0 ? w.wearinessA : w.wearinessB;
        Nation enemyLeader = data.nation(w.side(1 - side).getInt(0));
        // Coercion needs an enemy leader outside any strategic umbrella and an aggressive or
        // hegemonic nation.
        boolean coercive = enemyLeader != null && !umbrella(data, enemyLeader)
                && (aggression > 0.15 || Statecraft.goal(n) == Statecraft.Goal.HEGEMONY);
        if (coercive && years >= 4 && weary >= 0.6) level = Math.min(level, 2);
        // After six years at weariness 0.8 or more, coercion sets level 1 even without any
        // military setback; four years at 0.6 only cap the level at 2.
        if (coercive && years >= 6 && weary >= 0.8) level = 1;
        return level;
    }

    private static void escalate(ServerLevel level, CivSavedData data, War w, Nation n, Crisis c,
                                 RandomSource random) {
        // Called once a month for each crisis, so steps counts months since the last level change.
        c.steps++;
        int target = targetLevel(data, w, n);
        Nation enemy = data.nation(c.enemy);
        String en = enemy == null ? "" : enemy.name;
        // The alert moves one level at a time, with a delay.
        if (target < c.level && c.steps >= 3) {
            c.level--;
            c.steps = 0;
            Diplomacy.event(level, data, "nuclear_alert_" + c.level, n.name, en);
            data.markWarDirty();
        } else if (target > c.level && c.steps >= 6) {
            c.level++;
            c.steps = 0;
            Diplomacy.event(level, data, "crisis_backdown", n.name, en);
            data.markWarDirty();
        }
        if (c.level != 1 || enemy == null) return;
        // An enemy umbrella and a recent nuclear taboo make a launch less likely.
        double chance = 0.03 * (umbrella(data, enemy) ? 0.4 + 0.5 * n.personality.vengeance() : 1.0);
        // The base chance is 3 percent a month. Against a protected enemy it is scaled by 0.4 +
        // 0.5 × vengeance, so vengeance 0.6 gives 2.1 percent, and a live taboo cuts the chance to
        // a fifth.
        if (data.year() < data.nuclearTabooUntil()) chance *= 0.2;
        if (random.nextDouble() < chance) {
            launch(level, data, n, enemy, w, random);
            // After a launch attempt the alert drops to 2 whether or not a weapon was fired.
            c.level = 2;
            c.steps = 0;
        } else if (c.steps >= 12) {
            // no launch for too long: back down
            c.level = 2;
            c.steps = 0;
            Diplomacy.event(level, data, "crisis_backdown", n.name, en);
            data.markWarDirty();
        }
    }

    /** Strikes the staging settlement of a siege on the capital, or else the enemy capital. */
    public static boolean launch(ServerLevel level, CivSavedData data, Nation n, Nation enemy, War w,
                                 RandomSource random) {
        if (!strategic(n)) return false;
        Settlement target = null;
        Settlement capital = data.byId(n.capitalId);
        // If this nation's capital is besieged, the besieger's settlement whose centre matches the
        // siege staging point becomes the target. With several such sieges, the last match wins.
        if (w != null && capital != null) {
            for (War.Siege s : w.sieges) {
                if (s.target != capital.id) continue;
                for (Settlement st : data.settlementsOf(s.besieger)) {
                    if (st.center == s.staging) target = st;
                }
            }
        }
        // Otherwise the enemy capital is the target; with neither, nothing is fired.
        if (target == null) target = data.byId(enemy.capitalId);
        if (target == null) return false;
        return strike(level, data, n, target, random);
    }

    /** Uses the best available weapon: laser cannon, then warhead, then orbital salvo. */
    static boolean strike(ServerLevel level, CivSavedData data, Nation n, Settlement target,
                          RandomSource random) {
        // Each weapon is tried only when the one before it is unavailable. When neither cannon nor
        // warhead is ready, the result is the salvo's.
        if (cannonReady(data, n)) return fireCannon(level, data, n, target, random, null);
        if (n.warheads > 0) return launchAt(level, data, n, target, random);
        return orbitalSalvo(level, data, n, target, random, null);
    }

    /** Launches a warhead from the capital at the target. False if there is none. */
    public static boolean launchAt(ServerLevel level, CivSavedData data, Nation n, Settlement target,
                                   RandomSource random) {
        // Interception is rolled normally.
        return launchAt(level, data, n, target, random, null);
    }

    public static boolean launchAt(ServerLevel level, CivSavedData data, Nation n, Settlement target,
                                   RandomSource random, Boolean forceIntercept) {
        // Warheads fly from the capital, so a nation with no capital cannot launch even with
        // warheads in stock.
        Settlement silo = data.byId(n.capitalId);
        if (silo == null || n.warheads <= 0) return false;
        // The warhead is spent at launch, before interception is rolled.
        n.warheads--;
        Nation victim = data.nation(target.nationId);
        double p = interceptChance(data, victim);
        // With MIRV all three warheads must be stopped, so an interception chance of 0.6 becomes
        // 0.216.
        if (n.mirv) p = p * p * p; // each warhead must be intercepted
        // A non-null forceIntercept decides the result instead of the roll.
        boolean intercepted = forceIntercept != null ? forceIntercept : random.nextDouble() < p;
        long at = level.getGameTime() + FLIGHT;
        // Intercepted warheads are still queued, so detonate applies the condemnation when they
        // arrive.
        data.strikes().add(new Strike(Strike.NUKE, n.id, target.id, target.center, at, intercepted));
        // Effect flags: 1 intercepted, 2 target has a shield, 4 no shield but missile defence or
        // warheads of its own, 8 MIRV.
        int bits = (intercepted ? 1 : 0) | (victim != null && victim.shieldLevel > 0 ? 2 : 0)
                | (victim != null && victim.shieldLevel == 0
                && (victim.missileDefense > 0 || nuclear(victim)) ? 4 : 0)
                | (n.mirv ? 8 : 0);
        data.addEffect(new CivSavedData.Effect(CivSavedData.Effect.NUKE_LAUNCH, silo.center,
                n.color, victim == null ? 0 : victim.color, n.flag,
                victim == null ? null : victim.flag, target.center, bits));
        Diplomacy.event(level, data, "nuclear_launch", n.name, target.name);
        // The taboo is only extended here, to at least 40 years from now; it lowers launch chances
        // in the crisis escalate.
        data.setNuclearTabooUntil(Math.max(data.nuclearTabooUntil(), data.year() + ZONE_YEARS));
        data.markWarDirty();
        return true;
    }

    /** Warhead impact: the target is ruined, nearby settlements damaged and a fallout zone created. */
    static void detonate(ServerLevel level, CivSavedData data, Strike s, RandomSource random) {
        Nation attacker = data.nation(s.attacker());
        Settlement target = data.byId(s.target());
        // The target may be gone by the time of impact; the nearest settlement or ruin then names
        // the place.
        String place = target == null ? nearestPlace(data, BlockPos.of(s.pos())) : target.name;

        // Using a nuclear weapon is condemned by everyone, even if intercepted.
        if (attacker != null) {
            // Any nuclear use, even an intercepted one, zeroes the attacker's reputation and
            // records a treaty breach. Every other nation remembers -70 and loses 6 stability.
            attacker.reputation = 0;
            data.union().breaches.put(attacker.id, data.year());
            for (Nation o : data.nations()) {
                if (o == attacker) continue;
                data.relation(attacker.id, o.id).remember(o.id, "nuclear_use", -70.0);
                o.eco.stability = Math.max(0, o.eco.stability - 6.0);
            }
            // The taboo is reset to 40 years from now, whereas launchAt only extends it.
            data.setNuclearTabooUntil(data.year() + ZONE_YEARS);
        }

        if (s.intercepted()) {
            Diplomacy.event(level, data, "nuclear_intercepted", place, attacker == null ? "" : attacker.name);
            Nation aimed = target == null ? null : data.nation(target.nationId);
            if (attacker != null && aimed != null && aimed != attacker) {
                // An intercepted warhead climbs the ladder with landed false, which may bring a
                // relaunch. No fallout, casualties or winter count follow.
                escalate(level, data, attacker, aimed, false, random);
            }
            data.markWarDirty();
            return;
        }

        BlockPos center = BlockPos.of(s.pos());
        Nation victim = target == null ? null : data.nation(target.nationId);
        // Populations before the blast, passed to loseStocks after all population changes have
        // been made.
        Int2DoubleOpenHashMap popBefore = Economy.populations(data);
        double radius = 6.0;
        double dead = 0; // victim's losses, counted as war casualties

        if (target != null) {
            // The blast radius grows with settlement stage: stage 3 gives 8.6 blocks, and a
            // vanished target leaves the default 6.
            radius = 5.0 + target.stage * 1.2;
            // The target keeps 5 percent of its people before it is abandoned as a nuclear ruin.
            dead += target.population * 0.95;
            target.population *= 0.05;
            if (victim != null) victim.lastLossBy = attacker == null ? 0 : attacker.id;
            Ruins.abandonSettlement(level, data, target, Ruin.NUCLEAR, attacker);
        }

        // Settlements near the blast lose population; close ones are abandoned, others lose cells or are damaged.
        for (Settlement other : List.copyOf(data.settlements())) {
            // The settlement list is copied because abandonment inside this loop changes it.
            double d = Math.sqrt(other.centerPos().distSqr(center));
            if (d > radius + 14.0) continue;
            // Within radius + 14, the share that survives grows with distance: k = d / (radius +
            // 14), floored at 0.3, and 0.55 + 0.4k of the population is kept. Example: radius 8.6
            // and d 11.3 give k 0.5, so 75 percent is kept, and a quarter counts as dead if the
            // settlement belongs to the victim.
            double k = Math.max(0.3, d / (radius + 14.0));
            if (victim != null && other.nationId == victim.id) dead += other.population * (0.45 - 0.4 * k);
            other.population *= 0.55 + 0.4 * k;
            // Loaded settlements within radius + 4 are abandoned, and their remaining people count
            // as dead; unloaded ones only lose population.
            if (d < radius + 4.0 && level.isLoaded(other.centerPos())) {
                if (victim != null && other.nationId == victim.id) dead += other.population;
                Nation owner = data.nation(other.nationId);
                Diplomacy.event(level, data, "nuclear_collateral", other.name,
                        attacker == null ? "" : attacker.name, owner == null ? "" : owner.name);
                Ruins.abandonSettlement(level, data, other, Ruin.NUCLEAR, attacker);
                continue;
            }
            for (long cell : other.cells.toLongArray()) {
                BlockPos p = BlockPos.of(cell);
                double cd = Math.sqrt(p.distSqr(center));
                if (cd >= radius + 10.0 || !level.isLoaded(p)) continue;
                // Loaded cells within radius + 4 are ruined, except the settlement's centre cell;
                // those out to radius + 10 get at least damage 2.
                if (cd < radius + 4.0 && cell != other.center) {
                    Ruins.ruinCell(level, data, other, p, Ruin.NUCLEAR, attacker);
                } else if (level.getBlockEntity(p) instanceof CityBlockEntity be) {
                    be.setDamage(Math.max(be.damage(), 2));
                }
            }
        }
        // Ruins made by this year's blasts nearby become sacred for the zone's lifetime.
        for (Ruin r : data.ruins().values()) {
            // 1600 is 40 squared, so nuclear ruins from this year within 40 blocks, including
            // those from earlier blasts, become sacred for 40 years.
            if (BlockPos.of(r.pos).distSqr(center) < 1600.0 && r.cause == Ruin.NUCLEAR
                    && r.yearRuined == data.year()) {
                r.sacredUntil = data.year() + ZONE_YEARS;
            }
        }

        // The zone reaches 7 blocks past the blast radius and lasts ZONE_YEARS.
        data.zones().add(new Zone(center.asLong(), radius + 7.0, data.year(), data.year() + ZONE_YEARS));
        Economy.loseStocks(data, popBefore);
        Finance.shockAll(data, 0.06);
        Diplomacy.event(level, data, "nuclear_strike", place,
                attacker == null ? "" : attacker.name, victim == null ? "" : victim.name);

        // three or more blasts in a year start (or extend) a nuclear winter
        if (data.blastYear != data.year()) {
            // The blast counter restarts with the first blast of each year.
            data.blastYear = data.year();
            data.blastsThisYear = 0;
        }
        data.blastsThisYear++;
        // The third blast of a year asks for a 50-year winter and each later one for 5 years more,
        // capped at 100; five blasts give 60. Each call after the first extends the winter already
        // running.
        if (data.blastsThisYear >= 3) startWinter(level, data, Math.min(100, 50 + 5 * (data.blastsThisYear - 3)));

        // Casualties and aftermath need both nations; an ownerless target still leaves a zone and
        // counts towards winter.
        if (victim != null && attacker != null) {
            Warfare.addCasualties(data, attacker.id, victim.id, dead);
            victim.eco.stability = Math.max(0, victim.eco.stability - 25.0);
            victim.eco.addUnrest(25.0);
            aftermath(level, data, attacker, victim, random);
        }
        // Territory is recomputed after the abandonments above.
        Territory.recompute(data);
        data.markInfraDirty();
        data.markWarDirty();
    }

    /** After a landed strike: a bloc war may turn into a full exchange, otherwise the escalation ladder continues. */
    private static void aftermath(ServerLevel level, CivSavedData data, Nation attacker, Nation victim,
                                  RandomSource random) {
        War bloc = null;
        for (War w : data.wars()) {
            // The last war in the list where the two are enemies is used.
            if (w.enemies(attacker.id, victim.id)) bloc = w;
        }
        // A full exchange declared this year or last counts as already under way, so no second one
        // starts and the pair goes straight to settling.
        boolean fullWar = data.nuclearWarYear >= data.year() - 1;
        // Otherwise a bloc war may turn into a full exchange, with chance escalationChance.
        if (!fullWar && bloc != null && blocWar(data, bloc)
                && random.nextDouble() < escalationChance(data, bloc)) {
            fullExchange(level, data, bloc, random);
            fullWar = true;
        }
        if (fullWar) {
            settle(level, data, attacker, victim, random);
            return;
        }
        escalate(level, data, attacker, victim, true, random);
    }

    /** One rung of the escalation ladder between two nations: retaliation, relaunch, full exchange or settlement. */
    static void escalate(ServerLevel level, CivSavedData data, Nation attacker, Nation victim, boolean landed, RandomSource random) {
        // The key does not depend on order: the smaller id goes in the upper 32 bits and the
        // larger in the lower, so ids 3 and 7 give the same key either way round.
        long key = (long) Math.min(attacker.id, victim.id) << 32 | Math.max(attacker.id, victim.id);
        int[] ladder = data.ladders.get(key);
        // Holds {rung count, last year}; a gap of more than one year since the last rung starts a
        // fresh ladder.
        if (ladder == null || data.year() - ladder[1] > 1) ladder = new int[]{0, data.year()};
        ladder[0]++;
        ladder[1] = data.year();
        data.ladders.put(key, ladder);
        int rung = ladder[0];
        if (rung == 2) Diplomacy.event(level, data, "nuclear_escalation", attacker.name, victim.name);

        Nation shooter = null, aim = null;
        if (landed) {
            Nation avenger = avenger(data, victim, attacker);
            if (avenger != null) {
                // Example: a victim retaliating at rung 2 with peace 0.4 has 0.85 + 0.08 - 0.1 =
                // 0.83; an ally starts from 0.6.
                double p = (avenger == victim ? 0.85 : 0.6) + 0.08 * (rung - 1)
                        - avenger.personality.peace() * 0.25;
                if (random.nextDouble() < p) {
                    shooter = avenger;
                    aim = attacker;
                } else {
                    Diplomacy.event(level, data, "nuclear_restraint", avenger.name, attacker.name);
                }
            }
        } else {
            // intercepted: the attacker may try again
            double again = 0.55 + 0.1 * rung - attacker.personality.peace() * 0.3;
            Nation avenger = avenger(data, victim, attacker);
            // After an interception the attacker retries, if still capable, with chance 0.55 + 0.1
            // × rung - 0.3 × peace. Otherwise an avenger may strike with chance 0.35 + 0.08 × rung
            // - 0.2 × peace.
            if (capable(data, attacker) && random.nextDouble() < again) {
                shooter = attacker;
                aim = victim;
                Diplomacy.event(level, data, "nuclear_relaunch", attacker.name, victim.name);
            } else if (avenger != null && random.nextDouble()
                        < 0.35 + 0.08 * rung - avenger.personality.peace() * 0.2) {
                shooter = avenger;
                aim = attacker;
            }
        }
        // With no shooter the ladder stops here and settle is tried.
        if (shooter == null || aim == null) {
            settle(level, data, attacker, victim, random);
            return;
        }

        // From rung 3, two strong strategic powers may go to a full exchange.
        if (rung >= 3 && strategic(attacker) && strategic(victim)
                && offense(attacker) + offense(victim) >= 4) {
            // From rung 3, when both are strategic with combined offense of at least 4, a shared
            // war turns into a full exchange with chance 0.45 × (1 - 0.6 × average peace), which
            // is 0.315 at peace 0.5.
            War war = null;
            for (War w : data.wars()) {
                if (w.enemies(attacker.id, victim.id)) war = w;
            }
            double peace = (attacker.personality.peace() + victim.personality.peace()) / 2.0;
            if (war != null && random.nextDouble() < 0.45 * (1.0 - 0.6 * peace)) {
                fullExchange(level, data, war, random);
                return;
            }
        }
        // fire launches up to min(5, rung) strikes. A shooter aiming at itself, or a fire that
        // sends nothing, ends in settle.
        if (shooter == aim || !fire(level, data, shooter, aim, Math.min(5, rung), random)) {
            settle(level, data, attacker, victim, random);
            return;
        }
        // Retaliation is announced only when someone other than the original attacker fires.
        if (shooter != attacker) Diplomacy.event(level, data, "nuclear_retaliation", shooter.name, aim.name);
    }

    /** Who can strike back: the victim itself, else a capable ally. */
    private static Nation avenger(CivSavedData data, Nation victim, Nation attacker) {
        // The victim itself comes first, then the first capable ally in relation order, never the
        // attacker.
        if (capable(data, victim)) return victim;
        for (Relation r : data.relations()) {
            if (!r.alliance || r.a != victim.id && r.b != victim.id) continue;
            Nation ally = data.nation(r.a == victim.id ? r.b : r.a);
            if (ally != null && ally != attacker && capable(data, ally)) return ally;
        }
        return null;
    }

    /** Has a warhead, a usable salvo or a ready cannon. */
    private static boolean capable(CivSavedData data, Nation n) {
        // A salvo needs two satellites outside a Kessler period, and a cannon must be ready.
        return n != null && (n.warheads > 0
                || (n.satellites >= 2 && !kessler(data)) || cannonReady(data, n));
    }

    /** Fires up to count strikes at the enemy's untargeted settlements, capital first, then by population. */
    private static boolean fire(ServerLevel level, CivSavedData data, Nation shooter, Nation enemy,
                                int count, RandomSource random) {
        IntSet aimed = new IntOpenHashSet();
        // Settlements already aimed at by any pending strike, from any nation, are left out.
        for (Strike s : data.strikes()) aimed.add(s.target());
        List<Settlement> targets = new ArrayList<>(data.settlementsOf(enemy.id));
        targets.removeIf(t -> aimed.contains(t.id));
        // Capitals sort first, then larger populations.
        targets.sort((x, y) -> x.capital != y.capital ? (x.capital ? -1 : 1)
                : Double.compare(y.population, x.population));
        if (targets.isEmpty()) return false;
        // The first target is hit at once with the best weapon; if that fails, nothing is queued.
        if (!strike(level, data, shooter, targets.get(0), random)) return false;
        long now = level.getGameTime();
        // The stock left after the first shot decides how many more strikes can be queued. Nothing
        // is spent here, because each queued strike spends its weapon when tick resolves it.
        int warheads = shooter.warheads;
        int salvos = kessler(data) ? 0 : shooter.satellites / 2;
        // Up to count - 1 further targets get queued warheads first, then salvos of two
        // satellites, 30 ticks apart plus 0 to 14 random ticks. Example: count 3, with one warhead
        // left and four satellites, queues one warhead and one salvo.
        for (int i = 1; i < count && i < targets.size(); i++) {
            int kind;
            if (warheads > 0) {
                kind = Strike.QUEUED;
                warheads--;
            } else if (salvos > 0) {
                kind = Strike.QUEUED_SALVO;
                salvos--;
            } else {
                break;
            }
            Settlement t = targets.get(i);
            data.strikes().add(new Strike(kind, shooter.id, t.id, t.center,
                    now + 30L * i + random.nextInt(15), false));
        }
        return true;
    }

    /** Once no strikes between the two are pending, the ladder resets and their wars may end in a ceasefire. */
    private static void settle(ServerLevel level, CivSavedData data, Nation attacker, Nation victim,
                               RandomSource random) {
        // Any pending strike between the two, in either direction, postpones settling; strikes
        // whose target is gone count for neither.
        for (Strike s : data.strikes()) {
            Settlement t = data.byId(s.target());
            int owner = t == null ? -1 : t.nationId;
            if (s.attacker() == attacker.id && owner == victim.id
                    || s.attacker() == victim.id && owner == attacker.id) return;
        }
        // The ladder is removed under the same order-independent key the ladder escalate uses.
        data.ladders.remove((long) Math.min(attacker.id, victim.id) << 32
                | Math.max(attacker.id, victim.id));
        // A protected victim is less likely to accept a ceasefire.
        double surrender = umbrella(data, victim) ? 0.5 : 0.75;
        // Each war where the two are enemies ends with chance 0.75, or 0.5 if the victim is under
        // a strategic umbrella.
        for (War w : List.copyOf(data.wars())) {
            if (w.enemies(attacker.id, victim.id) && random.nextFloat() < surrender) {
                Warfare.endWar(level, data, w, "nuclear_ceasefire", random);
            }
        }
    }

    // Orbital arsenal and shields

    /** Orbital salvo using two satellites; a shield may blunt it. */
    public static boolean orbitalSalvo(ServerLevel level, CivSavedData data, Nation n, Settlement target,
                                       RandomSource random, Boolean forceBlunt) {
        // Needs two satellites and a clear orbit; both satellites are spent at launch.
        if (n.satellites < 2 || kessler(data)) return false;
        n.satellites -= 2;
        Nation victim = data.nation(target.nationId);
        // The blunting chance is 0.25 per shield level, capped at 0.75, then cut by a fifth per
        // incoming strike: shield 2 with one incoming strike gives 0.5 × 0.8 = 0.4.
        double blunt = victim == null ? 0.0 : Math.min(0.75, 0.25 * victim.shieldLevel)
                * Math.pow(0.8, incomingTo(data, victim)); // incoming strikes saturate the shield
        // A non-null forceBlunt decides the result instead of the roll.
        boolean blunted = forceBlunt != null ? forceBlunt : random.nextDouble() < blunt;
        data.strikes().add(new Strike(Strike.SALVO, n.id, target.id, target.center,
                level.getGameTime() + SALVO_DELAY, blunted));
        data.addEffect(new CivSavedData.Effect(CivSavedData.Effect.ORBITAL_SALVO, target.center,
                n.color, victim == null ? 0 : victim.color, n.flag,
                victim == null ? null : victim.flag, 0,
                (blunted ? 1 : 0) | (victim != null && victim.shieldLevel > 0 ? 2 : 0)));
        Diplomacy.event(level, data, "orbital_strike", n.name, target.name);
        data.markWarDirty();
        return true;
    }

    private static int incomingTo(CivSavedData data, Nation victim) {
        int incoming = 0;
        for (Strike s : data.strikes()) {
            Settlement t = data.byId(s.target());
            // Unlike interceptChance, this count includes strikes already intercepted or blunted.
            if (s.kind() != Strike.ORBITAL && t != null && t.nationId == victim.id) incoming++;
        }
        return incoming;
    }

    /** Fires the laser cannon at the target; it then recharges for several years. */
    public static boolean fireCannon(ServerLevel level, CivSavedData data, Nation n, Settlement target,
                                     RandomSource random, Boolean forceBlunt) {
        if (!cannonReady(data, n)) return false;
        // Recharge starts when the cannon fires: a shot in year 20 allows the next one in year 23.
        n.cannonReadyYear = data.year() + CANNON_RECHARGE;
        Nation victim = data.nation(target.nationId);
        // Blunting is 0.15 per shield level, 0.75 at level 5, and other strikes do not saturate
        // it.
        double blunt = victim == null ? 0.0 : 0.15 * victim.shieldLevel;
        boolean blunted = forceBlunt != null ? forceBlunt : random.nextDouble() < blunt;
        data.strikes().add(new Strike(Strike.CANNON, n.id, target.id, target.center,
                level.getGameTime() + CANNON_DELAY, blunted));
        data.addEffect(new CivSavedData.Effect(CivSavedData.Effect.ORBITAL_LASER, target.center,
                n.color, victim == null ? 0 : victim.color, n.flag,
                victim == null ? null : victim.flag, 0,
                (blunted ? 1 : 0) | (victim != null && victim.shieldLevel > 0 ? 2 : 0)));
        Diplomacy.event(level, data, "orbital_strike", n.name, target.name);
        data.markWarDirty();
        return true;
    }

    /** Laser cannon impact: no debris, wide reach. */
    private static void cannonImpact(ServerLevel level, CivSavedData data, Strike s, RandomSource random) {
        // No debris, a 22-block reach, and settlements in reach keep 70 percent of their people.
        orbitalDestruction(level, data, s, random, 0.0, 22.0, 0.7, "orbital_laser");
    }

    private static void salvoImpact(ServerLevel level, CivSavedData data, Strike s, RandomSource random) {
        // Adds 0.8 debris, with a 16-block reach; settlements in reach keep 85 percent of their
        // people.
        orbitalDestruction(level, data, s, random, 0.8, 16.0, 0.85, "orbital_salvo");
    }

    /**
     * Orbital impact: a blunted strike damages the target; otherwise the target is ruined and settlements
     * within reach lose population and are damaged.
     */
    private static void orbitalDestruction(ServerLevel level, CivSavedData data, Strike s,
                                           RandomSource random, double debris, double reach,
                                           double nearSurvive, String event) {
        Nation attacker = data.nation(s.attacker());
        Settlement target = data.byId(s.target());
        // Debris is added before anything else, so a salvo that crosses the threshold starts
        // Kessler syndrome, removing all satellites and cannons, before its own damage lands.
        if (debris > 0) addDebris(level, data, debris, random);

        // Orbital weapon use is condemned by everyone.
        if (attacker != null) {
            // Milder condemnation than for nuclear use: reputation is capped at 5, other nations
            // remember -50 and lose 3 stability each, and the taboo lasts at least 10 years.
            attacker.reputation = Math.min(attacker.reputation, 5);
            data.union().breaches.put(attacker.id, data.year());
            for (Nation o : data.nations()) {
                if (o == attacker) continue;
                data.relation(attacker.id, o.id).remember(o.id, "orbital_use", -50.0);
                o.eco.stability = Math.max(0, o.eco.stability - 3.0);
            }
            data.setNuclearTabooUntil(Math.max(data.nuclearTabooUntil(), data.year() + 10));
        }
        // With the target gone, only the condemnation and the debris remain.
        if (target == null) return;
        Nation victim = data.nation(target.nationId);
        Int2DoubleOpenHashMap popBefore = Economy.populations(data);
        double orbitalDead = 0.0;
        String place = target.name;

        BlockPos center = target.centerPos();
        // A blunted strike kills 40 percent and sets every loaded cell to damage 3, without
        // ruining the settlement.
        if (s.intercepted()) {
            orbitalDead += target.population * 0.4;
            target.population *= 0.6;
            for (long cell : target.cells.toLongArray()) {
                BlockPos p = BlockPos.of(cell);
                if (level.isLoaded(p) && level.getBlockEntity(p) instanceof CityBlockEntity be) {
                    be.setDamage(3);
                }
            }
            Diplomacy.event(level, data, event + "_blunted", place, attacker == null ? "" : attacker.name);
        } else {
            // A full hit kills 90 percent and abandons the settlement as an orbital ruin.
            orbitalDead += target.population * 0.9;
            target.population *= 0.1;
            if (victim != null && attacker != null) victim.lastLossBy = attacker.id;
            Ruins.abandonSettlement(level, data, target, Ruin.ORBITAL, attacker);
            // Ruins made by this year's orbital strikes nearby become sacred.
            for (Ruin r : data.ruins().values()) {
                // 900 is 30 squared, so orbital ruins from this year within 30 blocks become
                // sacred for 25 years.
                if (r.cause == Ruin.ORBITAL && r.yearRuined == data.year()
                        && BlockPos.of(r.pos).distSqr(center) < 900.0) {
                    r.sacredUntil = data.year() + 25;
                }
            }
            for (Settlement other : List.copyOf(data.settlements())) {
                // Settlements within reach keep nearSurvive of their people, and their loaded
                // cells within reach - 2 get at least damage 2.
                if (Math.sqrt(other.centerPos().distSqr(center)) > reach) continue;
                if (victim != null && other.nationId == victim.id) orbitalDead += other.population * (1.0 - nearSurvive);
                other.population *= nearSurvive;
                for (long cell : other.cells.toLongArray()) {
                    BlockPos p = BlockPos.of(cell);
                    if (p.distSqr(center) < (reach - 2.0) * (reach - 2.0) && level.isLoaded(p)
                            && level.getBlockEntity(p) instanceof CityBlockEntity be) {
                        be.setDamage(Math.max(be.damage(), 2));
                    }
                }
            }
            Diplomacy.event(level, data, event, place, attacker == null ? "" : attacker.name,
                    victim == null ? "" : victim.name);
        }

        // Aftermath also runs for blunted strikes, which aftermath passes to the ladder as landed.
        if (victim != null && attacker != null) {
            Warfare.addCasualties(data, attacker.id, victim.id, orbitalDead);
            victim.eco.stability = Math.max(0, victim.eco.stability - 20.0);
            aftermath(level, data, attacker, victim, random);
        }
        Economy.loseStocks(data, popBefore);
        Territory.recompute(data);
        data.markInfraDirty();
        data.markWarDirty();
    }

    // Full exchange

    /** A large or world war with strategic powers on both sides. */
    public static boolean blocWar(CivSavedData data, War w) {
        // Big means a world war, or at least two nations on each side; both sides also need a
        // strategic member.
        boolean big = w.worldWar || w.sideA.size() >= 2 && w.sideB.size() >= 2;
        boolean nukesA = false, nukesB = false;
        for (int id : w.sideA) nukesA |= strategic(data.nation(id));
        for (int id : w.sideB) nukesB |= strategic(data.nation(id));
        return big && nukesA && nukesB;
    }

    /** Chance of a full exchange, lowered by the average peacefulness of the strategic powers involved. */
    private static double escalationChance(CivSavedData data, War w) {
        double peace = 0.0;
        int count = 0;
        for (int side = 0; side < 2; side++) {
            for (int id : w.side(side).toIntArray()) {
                Nation n = data.nation(id);
                if (!strategic(n)) continue;
                peace += n.personality.peace();
                count++;
            }
        }
        // Base 0.35, reduced by up to 60 percent with the average peacefulness of the strategic
        // members: an average of 0.5 gives 0.245, and with no strategic members the chance stays
        // 0.35.
        return 0.35 * (1.0 - 0.6 * (count == 0 ? 0.0 : peace / count));
    }

    /** Strategic allies join the war, and every strategic power queues strikes on the largest enemy settlements. */
    public static void fullExchange(ServerLevel level, CivSavedData data, War w, RandomSource random) {
        // Recording the year makes aftermath treat landed strikes this year and next as part of
        // the exchange.
        data.nuclearWarYear = data.year();
        Diplomacy.event(level, data, "nuclear_war", nameOf(data, w.leaderA()), nameOf(data, w.leaderB()));
        for (int side = 0; side < 2; side++) {
            for (int member : w.side(side).toIntArray()) {
                for (Relation r : data.relations()) {
                    if (!r.alliance || r.a != member && r.b != member) continue;
                    int allyId = r.a == member ? r.b : r.a;
                    Nation ally = data.nation(allyId);
                    // Strategic allies of each member join that member's side if they are not
                    // already in the war. Iterating over a copy of the side means newly joined
                    // allies do not pull in their own allies in this pass.
                    if (strategic(ally) && !w.involves(allyId)) {
                        w.side(side).add(allyId);
                        Diplomacy.event(level, data, "war_joined", ally.name,
                                nameOf(data, w.side(1 - side).getInt(0)));
                    }
                }
            }
        }
        long now = level.getGameTime();
        int order = 0;
        // Shared by both sides and all shooters, so each settlement is targeted at most once in
        // the whole exchange.
        IntSet targeted = new IntOpenHashSet();
        for (int side = 0; side < 2; side++) {
            // each settlement is targeted at most once
            List<Settlement> enemyCities = new ArrayList<>();
            for (int id : w.side(1 - side).toIntArray()) enemyCities.addAll(data.settlementsOf(id));
            enemyCities.sort((x, y) -> Double.compare(y.population, x.population));
            for (int id : w.side(side).toIntArray()) {
                Nation n = data.nation(id);
                if (!strategic(n)) continue;
                // Each strategic member queues at most one cannon beam, four warheads and three
                // salvos, against the largest enemy settlements first.
                int shots = Math.min(4, n.warheads);
                int salvos = kessler(data) ? 0 : Math.min(3, n.satellites / 2);
                int beams = cannonReady(data, n) ? 1 : 0;
                for (Settlement t : enemyCities) {
                    if (shots <= 0 && salvos <= 0 && beams <= 0) break;
                    if (!targeted.add(t.id)) continue;
                    int kind;
                    if (beams > 0) {
                        kind = Strike.QUEUED_CANNON;
                        beams--;
                    } else if (shots > 0) {
                        kind = Strike.QUEUED;
                        shots--;
                    } else {
                        kind = Strike.QUEUED_SALVO;
                        salvos--;
                    }
                    // Delays grow by 30 ticks per strike across the whole exchange, plus 10 ticks
                    // and 0 to 19 random ticks. Weapons are spent only when tick resolves the
                    // queued strikes.
                    data.strikes().add(new Strike(kind, n.id, t.id, t.center,
                            now + 10L + order * 30L + random.nextInt(20), false));
                    order++;
                }
            }
        }
        Warfare.markRelations(data);
        data.markWarDirty();
    }

    private static String nameOf(CivSavedData data, int id) {
        Nation n = data.nation(id);
        return n == null ? "" : n.name;
    }

    // Orbital strikes in sieges

    /** Besiegers with satellites occasionally strike the besieged settlement from orbit. */
    private static void orbitalStrikes(ServerLevel level, CivSavedData data, War w, RandomSource random) {
        for (War.Siege s : w.sieges) {
            Nation a = data.nation(s.besieger);
            Settlement t = data.byId(s.target);
            // Only besiegers with a satellite, outside a Kessler period, at a full front and with
            // cells to hit qualify.
            if (kessler(data) || a == null || t == null || a.satellites == 0
                    || s.front < 1.0 || t.cells.isEmpty()) continue;
            // air and barrage tactics call in orbital support more often
            Tactic ta = Tactic.of(s.tacticA);
            // The monthly chance is 3 percent when tacticA is air or barrage, else 1.2 percent.
            double chance = (ta == Tactic.AIR || ta == Tactic.BARRAGE) ? 0.030 : 0.012;
            if (random.nextDouble() > chance) continue;
            orbitalStrike(level, data, a, t, random);
        }
    }

    /** Orbital strike on a random cell of the settlement; a shield may intercept it. */
    public static void orbitalStrike(ServerLevel level, CivSavedData data, Nation a, Settlement t, RandomSource random) {
        // The settlement must have at least one cell, as orbitalStrikes ensures.
        long[] cells = t.cells.toLongArray();
        long cell = cells[random.nextInt(cells.length)];
        Nation victim = data.nation(t.nationId);
        // A shield intercepts with chance 0.3 + 0.1 × level, so level 3 gives 0.6. No satellite is
        // spent.
        boolean intercepted = victim != null && victim.shieldLevel > 0
                && random.nextFloat() < 0.3f + 0.1f * victim.shieldLevel;
        // Each strike adds 0.1 debris, even an intercepted one.
        addDebris(level, data, 0.1, random);
        data.strikes().add(new Strike(Strike.ORBITAL, a.id, t.id, cell, level.getGameTime() + ORBITAL_DELAY, intercepted));
        data.addEffect(new CivSavedData.Effect(CivSavedData.Effect.ORBITAL, cell,
                a.color, victim == null ? 0 : victim.color, a.flag,
                victim == null ? null : victim.flag, 0, intercepted ? 1 : 0));
        Diplomacy.event(level, data, "orbital_strike", a.name, t.name);
    }

    private static void orbitalImpact(ServerLevel level, CivSavedData data, Strike s) {
        // Intercepted strikes do nothing on impact.
        if (s.intercepted()) return;
        Settlement t = data.byId(s.target());
        BlockPos c = BlockPos.of(s.pos());
        if (t == null) return;
        // A hit costs 7 percent of the population.
        t.population *= 0.93;
        for (long cell : t.cells.toLongArray()) {
            BlockPos p = BlockPos.of(cell);
            // A distSqr of at most 2 covers the struck cell and its face- and edge-adjacent
            // neighbours.
            if (p.distSqr(c) <= 2 && level.isLoaded(p) && level.getBlockEntity(p) instanceof CityBlockEntity be) {
                be.setDamage(3); // cells at the impact point
            }
        }
    }

    // Fallout

    /** Population multiplier for settlements inside a fallout zone. */
    public static double zoneDecline(CivSavedData data, Settlement s) {
        // Only the settlement centre is tested, so a settlement whose centre lies outside every
        // zone gets 1.0 even if its cells reach into one.
        return contaminated(data, s.centerPos()) ? 0.97 : 1.0;
    }

    /** Name of the nearest settlement or ruin. */
    static String nearestPlace(CivSavedData data, BlockPos pos) {
        // Returns an empty string when there are no settlements or ruins.
        String best = "";
        double bestD = Double.MAX_VALUE;
        for (Settlement s : data.settlements()) {
            double d = s.centerPos().distSqr(pos);
            if (d < bestD) {
                bestD = d;
                best = s.name;
            }
        }
        // A ruin replaces a settlement only when it is strictly closer; distances are squared and
        // three-dimensional.
        for (Ruin r : data.ruins().values()) {
            double d = BlockPos.of(r.pos).distSqr(pos);
            if (d < bestD) {
                bestD = d;
                best = r.place;
            }
        }
        return best;
    }

    public static List<Crisis> crises(CivSavedData data) {
        // Returns a new list, so callers can change it without altering the stored crises; the
        // Crisis objects themselves are shared.
        return new ArrayList<>(data.crises());
    }
}
