package com.meldenix.civ;

import com.meldenix.block.CityBlockEntity;
import com.meldenix.block.RouteBlock;
import com.meldenix.city.CityKind;
import com.meldenix.city.CityLayouts;
import com.meldenix.city.CityLook;
import com.meldenix.city.EraStyle;
import com.meldenix.network.InfraPayload;
import com.meldenix.network.WarPayload;
import com.meldenix.registry.ModRegistries;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongPredicate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/** Drives the world simulation as a stochastic cellular-automaton layer. */
public final class CivSimulation {

    /** Ticks per world step (5 s @ 20 tps). */
    public static final int STEP_TICKS = 100;
    private static final int MAX_STEPS_PER_TICK = 20;
    private CivSimulation() {}

    /**
     * Population thresholds for stages 0..4, in ascending order. Stage i is reached at population
     * >= STAGE_POPULATION[i].
     */
    private static final double[] STAGE_POPULATION = {0, 30, 120, 450, 1500};
    public static final int MAX_STAGE = STAGE_POPULATION.length - 1;
    /** Upper bound on a settlement's field plots. */
    private static final int MAX_FIELDS = 48;
    private static final double FIELD_COST = 2.0;

    /** Called every server tick per loaded level; advances the sim on cadence. */
    public static void tick(ServerLevel level) {
        CivSavedData data = CivSavedData.get(level);
        // Without settlements the step is skipped entirely, including both client syncs.
        if (data.settlements().isEmpty()) return;
        // Progress accrues at the configured speed; at speed 1 a step runs every 100 ticks.
        data.progress += data.speed();
        int steps = 0;
        while (data.progress >= STEP_TICKS && steps < MAX_STEPS_PER_TICK) {
            data.progress -= STEP_TICKS;
            step(level, data);
            steps++;
        }
        // Reaching the catch-up cap discards the remaining backlog, so one slow tick never carries
        // into a burst of steps on the next.
        if (steps == MAX_STEPS_PER_TICK) data.progress = 0;
        Strategic.tick(level, data);
        // Sync infrastructure whenever it changed.
        if (data.sentInfraVersion != data.infraVersion()) {
            data.sentInfraVersion = data.infraVersion();
            PacketDistributor.sendToPlayersInDimension(level, InfraPayload.snapshot(level));
        }
        // Wars + the combat effects accumulated since the last tick; also resent
        // periodically while any war is running.
        List<CivSavedData.Effect> effects = data.drainEffects();
        boolean changed = data.sentWarVersion != data.warVersion();
        // && binds tighter than ||, so the 40-tick resend (every 2 s at 20 tps) happens only while
        // at least one war exists; a version change or pending effects always send.
        if (changed || !effects.isEmpty() || !data.wars().isEmpty() && level.getGameTime() % 40 == 0) {
            data.sentWarVersion = data.warVersion();
            PacketDistributor.sendToPlayersInDimension(level,
                    WarPayload.snapshot(level, effects));
        }
    }

    /** One world-step: update every settlement's population and growth stage. */
    public static void step(ServerLevel level, CivSavedData data) {
        RandomSource random = level.random;
        data.worldSteps += 1;
        data.market().step(data);
        Trade.announce(level, data);
        for (Relation r : data.relations()) r.accumulate();
        // Economy step for every nation
        for (Nation n : List.copyOf(data.nations())) Economy.step(level, data, n);
        // Grow & decline each settlement
        for (Settlement s : List.copyOf(data.settlements())) {
            s.ageSteps += 1;
            Nation nation = data.nation(s.nationId);
            double capacity = capacity(s);
            // Growth eases toward the cap (logistic).
            double growth = 0.05
                    * Economy.growthMultiplier(nation, s)
                    * (1.0 - 0.8 * Strategic.winter(data));
            // With a food ratio of 0.5, hunger is 0.4 and population shrinks by 0.8% this step.
            double hunger = nation == null ? 0.0 : Math.max(0.0, 0.9 - nation.foodRatio);
            if (hunger > 0.0) { // national food shortage -> population shrinks
                s.population *= (1.0 - 0.02 * hunger);
                growth = 0.0;
            }
            // No growth while the nation's smoothed food ratio stays low.
            if (nation != null && nation.foodAvg < 0.9) growth = 0.0;
            // Small inflow scaled by the growth rate, so population keeps drifting up even when
            // a settlement's growth has plateaued at its land capacity.
            double inflow = 0.3 * Math.min(1.0, growth / 0.05);
            // Logistic term plus a flat inflow. At growth 0.05 the inflow is 0.3; it falls to 0
            // when growth is zeroed. Capacity is never below 20, so the division is safe.
            s.population += growth * s.population * (1.0 - s.population / capacity) + inflow;
            if (Economy.famine(nation)) s.population *= 0.99;
            s.population *= Strategic.zoneDecline(data, s);
            // The floor of 1 keeps a shrinking settlement alive and keeps the multiplicative terms
            // meaningful.
            s.population = Math.max(1.0, s.population);

            int before = s.stage;
            // Growth stops at potential.
            s.stage = Math.min(stageFor(s.population), s.potential);
            if (s.stage > before && s.stage >= 2 && nation != null)
                Diplomacy.event(level, data,
                        s.stage == 2 ? "grew_town" : s.stage == 3 ? "grew_city" : "grew_metro",
                        nation.name, s.name);

            // Expand onto free land; vacate farmland that has become urban; infill gaps.
            // Each new cell costs a modest wood/stone draw.
            releaseFields(s);
            if (s.housingCells() < desiredCells(s) && nation != null)
                tryExpand(level, data, s, random);
            fillHole(level, data, s, random);
            // Rebuild a few districts per step.
            redevelop(level, data, s, random, Math.max(2, s.cells.size() / 8));
        }
        // Field reclamation and famine bookkeeping per nation
        for (Nation n : List.copyOf(data.nations())) {
            reclaim(level, data, n, random);
            // Smoothed food ratio; famine is reported at most once every 5 years.
            n.foodAvg += (n.foodRatio - n.foodAvg) * 0.04;
            // The report flag clears only through the else branch, once foodRatio rises above 0.8
            // while no new report fires.
            if (Economy.famine(n) && !n.famineReported && n.ageSteps > 12
                    && data.year() - n.famineYear >= 5) {
                n.famineReported = true;
                n.famineYear = data.year();
                n.eco.addUnrest(10.0);
                Diplomacy.event(level, data, "famine", n.name, "");
            } else if (n.foodRatio > 0.8) n.famineReported = false;
        }
        Warfare.step(level, data);
        Strategic.step(level, data, random);
        // Colonization and infrastructure per nation
        for (Nation n : List.copyOf(data.nations())) {
            n.ageSteps += 1;
            Colonization.maybeColonize(level, data, n, random);
            Infrastructure.step(level, data, n, random);
        }

        // Territory is recomputed before the other yearly passes that run in the same step.
        if (data.worldSteps % Diplomacy.YEAR == 0) Territory.recompute(data);
        if (data.worldSteps % Diplomacy.YEAR == 0) Economy.yearly(level, data);
        if (data.worldSteps % Diplomacy.YEAR == 0) Technology.yearly(level, data);
        if (data.worldSteps % Diplomacy.YEAR == 0) Warfare.yearly(level, data);
        if (data.worldSteps % Diplomacy.YEAR == 0) Strategic.yearly(level, data, random);
        if (data.worldSteps % Diplomacy.YEAR == 0) Diplomacy.yearly(level, data);
        if (data.worldSteps % Diplomacy.YEAR == 0) Ruins.yearly(level, data, random);
        if (data.worldSteps % Diplomacy.YEAR == 0) Independence.yearly(level, data, random);
        if (data.worldSteps % Diplomacy.YEAR == 0) SeaRoutes.update(level, data);
        if (data.worldSteps % 20 == 0) RouteNetwork.repair(level, data);
        data.setDirty();
    }

    /** Settlement capacity: land area plus density that grows with size/tech stage. */
    public static double capacity(Settlement s) {
        // For 3 housing cells at stage 1: 3 * 45 * 1.5 + 20 = 222.5.
        double byLand = s.housingCells() * 45.0 * (1.0 + 0.5 * s.stage) + 20.0;
        // Capped by the site's potential, not just its land area.
        return Math.min(byLand, maxPopulation(s.potential));
    }

    private static double maxPopulation(int potential) {
        // Caps population at 85% of the next stage's threshold, so a site never outgrows its
        // potential. Potential 2 gives 450 * 0.85 = 382.5, below the 450 needed for stage 3.
        // Potential at MAX_STAGE is unbounded.
        return potential >= MAX_STAGE ? Double.MAX_VALUE : STAGE_POPULATION[potential + 1] * 0.85;
    }

    /** Target housing footprint, role-adjusted: mining/logging towns stay more
     *  compact than farm towns of the same population, and other roles more so. */
    private static int desiredCells(Settlement s) {
        double perCell;
        switch (s.role) {
            case FARMING: perCell = 16.0; break;
            case MINING, LOGGING: perCell = 22.0; break;
            default: perCell = 30.0;
        }
        // A farming town of 120 wants 1 + 120 / 16 = 8 cells. The cap is 80.
        return Math.min(80, 1 + (int) (s.population / perCell));
    }

    public static int stageFor(double population) {
        int stage = 0;
        // The thresholds ascend, so the last one met wins: 450 gives stage 3, 449.9 gives stage 2.
        for (int i = 0; i < STAGE_POPULATION.length; i++) {
            if (population >= STAGE_POPULATION[i]) stage = i;
        }
        return stage;
    }

    /** A cell's class. Growth follows a ring pattern — core in the centre, outer
     *  rings lower grade, some industry outside the core — with the settlement's
     *  role shaping the rural rim. */
    public static CityKind desiredKind(Settlement s, BlockPos pos) {
        int facility = s.facilities.get(pos.asLong());
        // The facility value packs the kind id above bit 8 and the layout in the low 8 bits (see
        // layoutFor). The default return value means no facility here.
        if (facility != s.facilities.defaultReturnValue()) return CityKind.byId(facility >> 8);
        // Only the centre of a capital at stage 2 or above shows as CAPITAL.
        if (s.capital && s.stage >= 2 && pos.asLong() == s.center) return CityKind.CAPITAL;
        BlockPos c = s.centerPos();
        double dist = Math.sqrt(sq(pos.getX() - c.getX()) + sq(pos.getZ() - c.getZ()));
        // Fields only count outside the urban core.
        if (s.fields.contains(pos.asLong()) && dist > coreRadius(s.stage)) return CityKind.FARMLAND;
        // Industry starts outside the innermost core; farming/fishing towns have less of it.
        double industry = s.role == Economy.Role.FARMING || s.role == Economy.Role.FISHING
                ? s.industryShare * 0.40 : s.industryShare;
        // Hashing the position makes the industry choice stable per cell, so redevelop does not
        // flip it back and forth. The low 16 bits / 65536 give a value in [0, 1).
        if (s.stage >= 2 && dist > 1.5 && (HashCommon.mix(pos.asLong()) & 0xFFFFL) / 65536.0 < industry)
            return CityKind.INDUSTRY;
        // The core grade rises with the settlement's stage, the rings widen with it.
        CityKind ring =
                s.stage == 0 ? CityKind.SETTLEMENT :
                s.stage == 1 ? CityKind.VILLAGE :
                s.stage == 2 ? (dist <= 1.5 ? CityKind.TOWN : CityKind.VILLAGE) :
                s.stage == 3 ? (dist <= 1.5 ? CityKind.CITY
                        : dist <= 3.2 ? CityKind.TOWN : CityKind.VILLAGE)
                        : (dist <= 2.9 ? CityKind.CITY
                        : dist <= 4.5 ? CityKind.TOWN : CityKind.VILLAGE);
        // The centre cell is never turned into a rural plot.
        if (ring == CityKind.VILLAGE && pos.asLong() != s.center) {
            CityKind rural = switch (s.role) {
                case MINING -> CityKind.MINE;
                case LOGGING -> CityKind.LUMBER;
                default -> CityKind.FARMLAND;
            };
            double share = switch (s.role) {
                case FARMING -> 0.70;
                case MINING -> 0.50; case LOGGING -> 0.35;
                case FISHING -> s.farmShare * 0.5; default -> s.farmShare;
            };
            // Globally aligned 2x2-block patches, so rural cells come in whole plots.
            int patch = Math.floorMod(Math.floorDiv(pos.getX(), 2) + 3 * Math.floorDiv(pos.getZ(), 2), 10);
            if (patch < Math.round(share * 10)) return rural;
        }
        return ring;
    }

    /** Radius of the urban core — grows as the city matures; shared by
     *  desiredKind and the field-release rule. */
    public static double coreRadius(int stage) {
        // These radii match the ring bounds in desiredKind for stages 2 and 3. At stages 0 and 1,
        // only the centre cell (distance 0) lies inside the core.
        return switch (stage) { case 0, 1 -> 0.5; case 2 -> 1.5; case 3 -> 3.2; default -> 4.5; };
    }

    private static double distance(Settlement s, long cell) {
        BlockPos c = s.centerPos(), p = BlockPos.of(cell);
        return Math.sqrt(sq(p.getX() - c.getX()) + sq(p.getZ() - c.getZ()));
    }
    private static double sq(double v) { return v * v; }

    /** Fields inside the grown urban core are released and revert to ordinary city land. */
    private static void releaseFields(Settlement s) {
        if (s.fields.isEmpty()) return;
        double core = coreRadius(s.stage);
        // The cast selects fastutil's primitive long removeIf overload.
        s.fields.removeIf((LongPredicate) cell -> distance(s, cell) <= core);
    }

    /** Adds field plots: farm towns keep a belt of fields sized to their housing,
     *  and a food deficit opens up to 3 extra plots in the best farming settlements. */
    private static void reclaim(ServerLevel level, CivSavedData data, Nation n, RandomSource random) {
        // With no recorded need, supply is treated as 2.0, i.e. abundant (above the 1.6 cutoff).
        double supply = n.lastFoodNeeded <= 0.0 ? 2.0
                : (n.lastFoodProduced + n.lastFoodImported) / n.lastFoodNeeded;

        // Farm towns with funds grow their field belt; with abundant food the belt stays smaller.
        for (Settlement s : data.settlementsOf(n.id)) {
            if (s.role != Economy.Role.FARMING || s.cells.isEmpty() || n.treasury < 4) continue;
            // With 6 housing cells, abundant food gives a belt of max(3, 7 / 2 + 1) = 4; otherwise
            // it gives 6.
            int belt = supply > 1.6 ? Math.max(3, (s.housingCells() + 1) / 2 + 1)
                    : Math.max(3, s.housingCells());
            if (s.fields.size() >= Math.min(MAX_FIELDS, belt)) continue;
            if (tryAddField(level, data, s, random)) Economy.build(data, n, FIELD_COST, Good.WOOD, 0.5);
        }
        if (n.lastFoodNeeded <= 0) return;

        // Aims for 15% above need. Imports count only at half weight here.
        double deficit = n.lastFoodNeeded * 1.15 - n.lastFoodProduced - 0.5 * n.lastFoodImported;
        if (deficit <= 0) return; // supply already covers needs
        List<Settlement> own = new ArrayList<>(data.settlementsOf(n.id));
        own.sort((a, b) -> Double.compare(fieldScore(b), fieldScore(a)));
        if (own.isEmpty()) return;
        // Sized from the best-ranked settlement's yield. A deficit of 20 at yield 1 gives ceil(20
        // / 7) = 3. A zero yield gives an infinite quotient, whose int cast still clamps to 3.
        int want = Math.min(3, (int) Math.ceil(deficit / (7.0 * Economy.farmYield(own.get(0)))));
        int added = 0;
        for (Settlement s : own) {
            if (added >= want) break;
            if (s.fields.size() >= Math.min(MAX_FIELDS, Math.max(4, s.housingCells()))) continue;
            if (s.cells.isEmpty()) continue;
            // Without funds, plots are still opened for free, but the loop may stop early.
            boolean broke = n.treasury < 4;
            // A break, not a continue: when funds are short, a coin flip ends the whole round of
            // free plots.
            if (broke && random.nextFloat() < 0.5f) break;
            if (tryAddField(level, data, s, random)) {
                if (!broke) Economy.build(data, n, FIELD_COST, Good.WOOD, 0.5);
                added++;
            }
        }
    }

    /** Farm yield plus a bonus for farming-role settlements. */
    private static double fieldScore(Settlement s) {
        return Economy.farmYield(s) + (s.role == Economy.Role.FARMING ? 0.5 : 0.0);
    }

    /** Open a field plot next to one of this city's cells, outside the urban core.
     *  Returns whether a plot was opened. */
    private static boolean tryAddField(ServerLevel level, CivSavedData data, Settlement s, RandomSource random) {
        // random.nextInt needs a non-empty array. Both callers skip settlements without cells.
        long[] cells = s.cells.toLongArray();
        double core = coreRadius(s.stage);
        // Later attempts also try one block up or down.
        for (int attempt = 0; attempt < 16; attempt++) {
            BlockPos from = BlockPos.of(cells[random.nextInt(cells.length)]);
            for (Direction dir : shuffledHorizontal(random)) {
                // Attempts 0-9 stay level; attempts 10-15 also try one block up and down.
                for (int dy : attempt < 10 ? new int[]{0} : new int[]{0, 1, -1}) {
                    BlockPos target = from.relative(dir).above(dy);
                    if (distance(s, target.asLong()) <= core) continue; // no fields inside the core
                    if (!canBuildAt(level, target)) continue;
                    if (foreignLand(data, s, target) || nearForeignCity(level, s, target)
                            || Strategic.contaminated(data, target)) continue;
                    // The field is recorded before addCell so that desiredKind already classifies
                    // the new cell as FARMLAND (it lies outside the core, checked above).
                    s.fields.add(target.asLong());
                    addCell(level, s, target, random);
                    return true;
                }
            }
        }
        return false;
    }

    private static void tryExpand(ServerLevel level, CivSavedData data, Settlement s, RandomSource random) {
        // Pick the best of several frontier spots (not the first found): prefer the free
        // cell closest to the centre, so the city fills outward evenly.
        long[] cells = s.cells.toLongArray();
        BlockPos center = s.centerPos();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        int found = 0;
        // Each attempt contributes at most one candidate (note the break), so at most 6 candidates
        // are compared.
        for (int attempt = 0; attempt < 16 && found < 6; attempt++) {
            BlockPos from = BlockPos.of(cells[random.nextInt(cells.length)]);
            for (Direction dir : shuffledHorizontal(random)) {
                BlockPos target = from.relative(dir);
                if (s.cells.contains(target.asLong())) continue;
                boolean free = canBuildAt(level, target)
                        || Ruins.canRedevelop(level, data, s, target); // ...or a ruin that can be rebuilt
                if (!free) continue;
                if (foreignLand(data, s, target)) continue; // never build into another civ's land
                if (nearForeignCity(level, s, target)) continue; // keep a visible frontier gap
                if (Strategic.contaminated(data, target)) continue; // never expand onto contaminated soil
                double score = Math.hypot(target.getX() - center.getX(), target.getZ() - center.getZ())
                        + random.nextDouble() * 1.5; // a little noise
                if (score < bestScore) { bestScore = score; best = target; }
                found++;
                break;
            }
        }
        if (best != null) {
            // Resources are paid before any ruin is cleared or cell placed. If payment fails,
            // nothing changes this step.
            if (!Economy.build(data, data.nation(s.nationId), 0.0, Good.STONE, 0.6, Good.WOOD, 0.6)) return;
            if (data.ruins().containsKey(best.asLong())) Ruins.clear(level, data, s, best);
            addCell(level, s, best, random);
            return;
        }
        // Fallback: occasionally plant a cell one block up or down next to an existing cell.
        if (random.nextFloat() > 0.25f) return;
        for (int attempt = 0; attempt < 8; attempt++) {
            BlockPos target = BlockPos.of(cells[random.nextInt(cells.length)])
                    .relative(Direction.Plane.HORIZONTAL.getRandomDirection(random))
                    .above(random.nextBoolean() ? 1 : -1);
            if (canBuildAt(level, target) && !foreignLand(data, s, target)
                    && !nearForeignCity(level, s, target) && !Strategic.contaminated(data, target)
                    && Economy.build(data, data.nation(s.nationId), 0.0, Good.STONE, 0.6, Good.WOOD, 0.6)) {
                addCell(level, s, target, random);
                return;
            }
        }
    }

    /** Fill a vacant spot enclosed on 3+ sides by own cells or roads. */
    private static void fillHole(ServerLevel level, CivSavedData data, Settlement s, RandomSource random) {
        // Settlements with fewer than 4 cells have no holes to fill.
        if (s.cells.size() < 4) return;
        long[] cells = s.cells.toLongArray();
        for (int attempt = 0; attempt < 6; attempt++) {
            BlockPos from = BlockPos.of(cells[random.nextInt(cells.length)]);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos target = from.relative(dir).above(dy);
                    if (enclosure(level, s, target) >= 3 && canBuildAt(level, target)
                            && !foreignLand(data, s, target) && !nearForeignCity(level, s, target)
                            && !Strategic.contaminated(data, target)) {
                        addCell(level, s, target, random);
                        return;
                    }
                }
            }
        }
    }

    /** Whether the position is owned by another nation. */
    private static boolean foreignLand(CivSavedData data, Settlement s, BlockPos pos) {
        int owner = data.ownerOf(pos);
        // Owner 0 means unclaimed land, which counts as available.
        return owner != 0 && owner != s.nationId;
    }

    /** Never place a cell within ±2 horizontally (and ±1 vertically) of a city block
     *  belonging to another settlement of a different colour. */
    private static boolean nearForeignCity(ServerLevel level, Settlement s, BlockPos pos) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = -1; dy <= 1; dy++) {
            m.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
            if (!level.getBlockState(m).is(ModRegistries.CITY_BLOCK.get())) continue;
            // Cells with a negative settlement id, and cells of other settlements sharing this
            // colour, do not block.
            if (level.getBlockEntity(m) instanceof CityBlockEntity city
                    && city.settlementId() >= 0 && city.settlementId() != s.id
                    && city.civColor() != s.color) return true;
        }
        return false;
    }

    private static List<Direction> shuffledHorizontal(RandomSource random) {
        List<Direction> dirs = new ArrayList<>(
                List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST));
        Util.shuffle(dirs, random);
        return dirs;
    }

    /** How many of the four horizontal neighbours (±1 in height) are settled by this settlement. */
    static int enclosure(Settlement s, BlockPos pos) {
        int count = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(dir);
            if (s.cells.contains(side.asLong())
                    || s.cells.contains(side.above().asLong())
                    || s.cells.contains(side.below().asLong())) count++;
        }
        return count;
    }

    /** Like {@link #enclosure(Settlement, BlockPos)}, but loaded route blocks beside
     *  the position also count. */
    static int enclosure(ServerLevel level, Settlement s, BlockPos pos) {
        // Routes are inspected only where the side position is loaded; own cells count regardless.
        int count = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(dir);
            if (s.cells.contains(side.asLong())
                    || s.cells.contains(side.above().asLong())
                    || s.cells.contains(side.below().asLong())) { count++; continue; }
            // A route at or just below the side also encloses.
            if (level.isLoaded(side) && (level.getBlockState(side).getBlock() instanceof RouteBlock
                    || level.getBlockState(side.below()).getBlock() instanceof RouteBlock))
                count++;
        }
        return count;
    }

    public static boolean canBuildAt(ServerLevel level, BlockPos pos) {
        // Both loaded checks keep the test from reading into unloaded chunks.
        if (!(level.isLoaded(pos) && level.isLoaded(pos.below()))) return false;
        BlockState here = level.getBlockState(pos);
        // The spot must be replaceable or clearable vegetation.
        if (!(here.canBeReplaced() || here.is(ModRegistries.CLEARABLE_VEGETATION))) return false;
        // Never build on fluids.
        if (!here.getFluidState().isEmpty()) return false;
        return level.getBlockState(pos.below()).is(ModRegistries.BUILDABLE_GROUND);
    }

    static void addCell(ServerLevel level, Settlement s, BlockPos pos, RandomSource random) {
        // The block is placed first so that its block entity exists for the setup below.
        level.setBlock(pos, ModRegistries.CITY_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        // Must be in cells before the road refresh, because neighbours find this cell through
        // s.cells when they recompute their masks.
        s.cells.add(pos.asLong());
        if (level.getBlockEntity(pos) instanceof CityBlockEntity city) {
            CityKind kind = desiredKind(s, pos);
            city.setup(s.id, s.color, kind,
                    layoutFor(s, pos, kind, random), random.nextInt(), s.era.ordinal());
        }
        refreshRoads(level, s, pos);           // its own stub roads
        refreshNeighborRoads(level, s, pos);   // and extend ours to this new cell
    }

    /** Revisit a few random loaded cells: repair damage, and rebuild those whose
     *  class changed or whose residential style is older than the current era. */
    private static void redevelop(ServerLevel level, CivSavedData data, Settlement s, RandomSource random, int count) {
        Nation nation = data.nation(s.nationId);
        // Picks are drawn with replacement, so one cell may be visited twice in a pass. A
        // settlement with 40 cells gets 5 picks; small ones get at least 2.
        LongArrayList cells = new LongArrayList(s.cells);
        for (int i = 0; i < count && !cells.isEmpty(); i++) {
            BlockPos pos = BlockPos.of(cells.getLong(random.nextInt(cells.size())));
            if (!level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof CityBlockEntity city)) continue;
            CityKind kind = desiredKind(s, pos);
            // An industry cell whose layout encodes a different industry type than its position
            // now calls for must be rebuilt.
            boolean wrongIndustry = kind == CityKind.INDUSTRY && city.kind() == kind
                    && CityLayouts.industryTypeOf(city.layout()) != Economy.industryType(s, pos).ordinal();
            int era = s.era.ordinal();
            // Old-town cells keep their era when rebuilt.
            boolean oldTown = oldTown(s, pos) && city.era() >= 0;
            if (city.era() < 0) city.setEra(era); // cell without an era yet
            // War repair: damage mends slowly, not under siege, and costs resources.
            if (city.damage() > 0 && random.nextFloat() < 0.08f
                    && !Warfare.besieged(data, s.id) && nation != null
                    && Economy.build(data, nation, 1.0, Good.STONE, 0.4, Good.WOOD, 0.4))
                city.setDamage(city.damage() - 1);
            if (city.kind() == kind && !wrongIndustry) {
                // Residential cells slowly refresh to the current era, except in the old town.
                if (EraStyle.residential(kind) && city.era() < era && !oldTown
                        && random.nextFloat() < 0.2f)
                    city.rebuild(kind, layoutFor(s, pos, kind, random), era);
            } else {
                city.rebuild(kind, layoutFor(s, pos, kind, random), oldTown ? city.era() : era);
            }
        }
    }

    /** Cells within Manhattan distance 1 of the centre of a capital or a city of stage 3+. */
    static boolean oldTown(Settlement s, BlockPos pos) {
        if (!s.capital && s.stage < 3) return false;
        BlockPos c = s.centerPos();
        // Manhattan distance 1 covers the centre and its four neighbours, five cells in all.
        return Math.abs(pos.getX() - c.getX()) + Math.abs(pos.getZ() - c.getZ()) <= 1;
    }

    private static int layoutFor(Settlement s, BlockPos pos, CityKind kind, RandomSource random) {
        int facility = s.facilities.get(pos.asLong());
        // The low 8 bits of the facility value hold the layout.
        if (facility != s.facilities.defaultReturnValue()) return facility & 0xFF;
        if (kind == CityKind.INDUSTRY) // the industry type is a property of its position
            return Economy.industryType(s, pos).ordinal() * 6 + random.nextInt(6);
        return random.nextInt(CityLayouts.count(kind));
    }

    /** Recompute the road mask of the city cell at {@code pos}, if it belongs to a
     *  known settlement. */
    public static void refreshRoadsAround(ServerLevel level, CivSavedData data, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof CityBlockEntity city)) return;
        Settlement s = data.byId(city.settlementId());
        if (s == null) return;
        refreshRoads(level, s, pos);
    }

    /** Recompute roads for every neighbouring cell of {@code pos} (their connection may have
     *  changed because a new cell appeared beside them). */
    static void refreshNeighborRoads(ServerLevel level, Settlement s, BlockPos pos) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = neighborCell(s, pos, dir);
            if (neighbor != null) refreshRoads(level, s, neighbor);
        }
    }

    /** Sync one cell's 4-neighbour road mask to its current neighbours. */
    private static void refreshRoads(ServerLevel level, Settlement s, BlockPos pos) {
        if (!level.isLoaded(pos)) return;
        if (!(level.getBlockEntity(pos) instanceof CityBlockEntity city)) return;
        int mask = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockState side = level.getBlockState(pos.relative(dir));
            // A road side exists toward a same-settlement cell or a route connected toward this cell.
            boolean roadToHere = side.getBlock() instanceof RouteBlock
                    && side.getValue(RouteBlock.property(dir.getOpposite()))
                        .connected();
            if (neighborCell(s, pos, dir) != null || roadToHere)
                mask |= CityLook.roadBit(dir);
        }
        city.setRoadMask(mask);
    }

    /** The orthogonally-adjacent cell belonging to this settlement, or null. */
    private static BlockPos neighborCell(Settlement s, BlockPos pos, Direction dir) {
        BlockPos p = pos.relative(dir);
        return s.cells.contains(p.asLong()) ? p : null;
    }
}
