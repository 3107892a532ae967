package com.meldenix.civ;

import com.meldenix.block.CityBlockEntity;
import com.meldenix.city.CityKind;
import com.meldenix.city.CityLayouts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Creation, weathering, memorials and redevelopment of ruins.
 */
public final class Ruins {
    /** Most memorials one nation may have standing at once. */
    public static final int MAX_MEMORIALS = 3;

    private Ruins() {}

    /**
     * Turns one city cell into a ruin, recording who built it and who destroyed
     * it. Returns null if the cell is not loaded or not a city cell.
     */
    public static Ruin ruinCell(ServerLevel level, CivSavedData data, Settlement s,
                                BlockPos pos, int cause, Nation destroyer) {
        if (!level.isLoaded(pos)) return null;
        if (!(level.getBlockEntity(pos) instanceof CityBlockEntity city)) return null;

        Nation builder = data.nation(s.nationId);
        Ruin r = new Ruin(pos.asLong());
        r.builder = s.nationId;
        r.builderName = builder == null ? "" : builder.name;
        r.builderColor = s.color;
        r.builderFlag = builder == null ? null : builder.flag;
        r.place = s.name;
        r.kind = city.kind().ordinal();
        r.layout = city.layout();
        r.era = Math.max(0, city.era());
        r.yearRuined = data.year();
        r.cause = cause;
        if (destroyer != null) {
            r.destroyer = destroyer.id;
            r.destroyerName = destroyer.name;
        }
        data.ruins().put(r.pos, r);

        city.makeRuin(1); // fresh rubble
        s.cells.remove(pos.asLong());
        s.fields.remove(pos.asLong());
        if (s.facilities.remove(pos.asLong()) != s.facilities.defaultReturnValue()) {
            data.markInfraDirty(); // the cell held a facility
        }
        // roads next to the cell no longer lead to a city cell
        CivSimulation.refreshNeighborRoads(level, s, pos);
        data.setDirty();
        return r;
    }

    /**
     * A settlement dies: all its cells are ruined and the settlement is removed.
     * The center of a capital becomes a landmark.
     */
    public static void abandonSettlement(ServerLevel level, CivSavedData data,
                                         Settlement s, int cause, Nation destroyer) {
        Company.delist(level, data, s);
        Nation owner = data.nation(s.nationId);
        BlockPos center = s.centerPos();
        boolean capital = s.capital;
        for (long cell : s.cells.toLongArray()) {
            Ruin r = ruinCell(level, data, s, BlockPos.of(cell), cause, destroyer);
            // A capital's center stays as a landmark ruin.
            if (r != null && cell == center.asLong() && capital) {
                r.landmark = true;
                r.sacredUntil = data.year() + 40;
            }
        }
        s.cells.clear();
        data.markInfraDirty();
        // Nuclear and orbital strikes are not reported as abandonment.
        if (cause != Ruin.NUCLEAR && cause != Ruin.ORBITAL) {
            Diplomacy.event(level, data, "abandoned", s.name, owner == null ? "" : owner.name);
        }
        data.removeSettlement(level, s);
    }

    /**
     * A settlement is captured: heavily damaged cells may fall to ruin, and a
     * captured capital leaves a landmark ruin next to its center.
     */
    static void onCapture(ServerLevel level, CivSavedData data, Settlement target,
                          Nation captor, RandomSource random) {
        int ruined = 0;
        BlockPos center = target.centerPos();
        int capitalLayout = -1;
        int capitalEra = 0;
        if (target.capital && level.isLoaded(center)
            && level.getBlockEntity(center) instanceof CityBlockEntity c
            && c.kind() == CityKind.CAPITAL) {
            capitalLayout = c.layout();
            capitalEra = Math.max(0, c.era());
        }
        // The most damaged cell next to the center is rebuilt as the capital and
        // then ruined as the landmark.
        BlockPos best = null;
        if (capitalLayout >= 0 && target.cells.size() > 2) {
            int bestDamage = -1;
            for (var dir : Direction.Plane.HORIZONTAL) {
                BlockPos p = center.relative(dir);
                if (!target.cells.contains(p.asLong())) continue;
                if (level.getBlockEntity(p) instanceof CityBlockEntity city
                    && city.damage() > bestDamage) {
                    bestDamage = city.damage();
                    best = p;
                }
            }
        }
        for (long cell : target.cells.toLongArray()) {
            if (cell == target.center || target.cells.size() <= 2) continue;
            if (best != null && cell == best.asLong()) continue;
            BlockPos p = BlockPos.of(cell);
            if (!level.isLoaded(p)) continue;
            if (!(level.getBlockEntity(p) instanceof CityBlockEntity city)) continue;
            // Only heavily damaged cells may fall, each with even odds.
            if (city.damage() >= 3
                && random.nextFloat() < 0.5f
                && ruinCell(level, data, target, p, Ruin.WAR, captor) != null) ruined++;
        }
        if (best != null && level.getBlockEntity(best) instanceof CityBlockEntity city) {
            city.rebuild(CityKind.CAPITAL, capitalLayout, capitalEra);
            Ruin r = ruinCell(level, data, target, best, Ruin.WAR, captor);
            if (r != null) {
                r.landmark = true;
                r.sacredUntil = data.year() + 40;
                data.markInfraDirty();
                Nation old = data.nation(target.nationId);
                Diplomacy.event(level, data, "landmark_fallen", target.name,
                    old == null ? "" : old.name);
            }
        }
        if (ruined > 0) Diplomacy.event(level, data, "ruined_war", target.name, captor.name);
    }

    /**
     * Yearly pass: tracks peak population, lets struggling settlements decline,
     * weathers and clears ruins, and may build memorials.
     */
    public static void yearly(ServerLevel level, CivSavedData data, RandomSource random) {
        int year = data.year();
        for (Nation n : data.nations()) {
            int pop = 0;
            for (Settlement s : data.settlementsOf(n.id)) pop += (int) s.population;
            n.peakPopulation = Math.max(n.peakPopulation, pop);
        }
        decline(level, data, random);
        for (Ruin r : List.copyOf(data.ruins().values())) {
            BlockPos pos = BlockPos.of(r.pos);
            if (!level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof CityBlockEntity city)) {
                data.ruins().remove(r.pos); // the block is gone — the record follows
                continue;
            }
            if (city.settlementId() >= 0) { data.ruins().remove(r.pos); continue; }

            if (r.memorial()) continue; // a memorial holds its cell
            // Plain ruins vanish after 150 years, landmarks after 300.
            int age = year - r.yearRuined;
            if (age > (r.landmark ? 300 : 150)) {
                data.ruins().remove(r.pos);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                // Dirt under the vanished ruin turns back into grass.
                if (level.getBlockState(pos.below()).is(Blocks.DIRT)) {
                    level.setBlock(pos.below(), Blocks.GRASS_BLOCK.defaultBlockState(),
                        Block.UPDATE_ALL);
                }
                continue;
            }

            // Weathering stage follows the ruin's age; landmarks weather too.
            int stage = age < 8 ? 1 : age < 25 ? 2 : age < 60 ? 3 : 4;
            if (stage != r.stage || city.ruin() != stage) {
                r.stage = stage;
                city.makeRuin(stage);
                if (r.landmark) data.markInfraDirty();
            }

            tryMemorial(level, data, r, city, random);
        }
    }

    /**
     * A settlement that stays small for years sheds its outermost ordinary cell
     * each time it declines, and is abandoned once almost nobody is left.
     */
    private static void decline(ServerLevel level, CivSavedData data, RandomSource random) {
        for (Settlement s : List.copyOf(data.settlements())) {
            // Years below the threshold count up; besieged settlements don't count.
            double threshold = Math.max(6.0, CivSimulation.capacity(s) * 0.12);
            if (s.population < threshold && !Warfare.besieged(data, s.id)) s.declineYears++;
            else s.declineYears = Math.max(0, s.declineYears - 1);

            if (s.declineYears >= 4 && s.population < 5) {
                abandonSettlement(level, data, s, Ruin.ABANDONED, null);
                continue;
            }
            if (s.declineYears < 3 || s.cells.size() <= 1) continue;

            BlockPos center = s.centerPos();
            BlockPos far = null;
            double best = -1;
            for (long cell : s.cells) {
                if (cell == s.center || s.facilities.containsKey(cell)) continue;
                BlockPos p = BlockPos.of(cell);
                double d = Math.hypot(p.getX() - center.getX(), p.getZ() - center.getZ());
                if (d > best) { best = d; far = p; }
            }
            if (far == null) continue;
            if (ruinCell(level, data, s, far, Ruin.ABANDONED, null) != null) s.declineYears = 1;
        }
    }

    /**
     * A nation may build a memorial on a war ruin of its own that borders one of
     * its settlements.
     */
    private static void tryMemorial(ServerLevel level, CivSavedData data, Ruin r,
                                    CityBlockEntity city, RandomSource random) {
        if (r.cause != Ruin.WAR || random.nextFloat() > 0.25f) return;
        Nation builder = data.nation(r.builder);
        if (builder == null || memorialsOf(data, builder.id) >= MAX_MEMORIALS) return;

        BlockPos pos = BlockPos.of(r.pos);
        Settlement home = null;
        for (var dir : Direction.Plane.HORIZONTAL) {
            Settlement s = data.settlementAt(pos.relative(dir));
            if (s != null && s.nationId == builder.id) home = s;
        }
        if (home == null) return;

        // No two memorials within six blocks of each other.
        for (Ruin other : data.ruins().values()) {
            if (other.memorial() && BlockPos.of(other.pos).distSqr(pos) < 36) return;
        }

        // Pay for the memorial; skip it if the nation can't.
        if (!Economy.build(data, builder, 25, Good.STONE, 4)) return;

        r.memorialBy = builder.id;
        r.memorialName = builder.name;
        r.memorialYear = data.year();
        city.makeMemorial(builder.color, random.nextInt(CityLayouts.count(CityKind.MEMORIAL)),
            builder.era.ordinal());
        Diplomacy.event(level, data, "memorial_built", builder.name, r.place);
        data.setDirty();
    }

    /** How many memorials this nation has built. */
    public static int memorialsOf(CivSavedData data, int nation) {
        int n = 0;
        for (Ruin r : data.ruins().values()) if (r.memorialBy == nation) n++;
        return n;
    }

    /** Memorials a nation has built on ruins caused by one particular nation. */
    public static int memorialsAgainst(CivSavedData data, int self, int other) {
        int n = 0;
        for (Ruin r : data.ruins().values()) {
            if (r.memorialBy == self && r.destroyer == other) n++;
        }
        return n;
    }

    /**
     * May a settlement redevelop this cell? Not on memorials, sacred or
     * contaminated ground, and only after a waiting period.
     */
    public static boolean canRedevelop(ServerLevel level, CivSavedData data,
                                       Settlement s, BlockPos pos) {
        Ruin r = data.ruins().get(pos.asLong());
        if (r == null || r.memorial() || data.year() < r.sacredUntil || Strategic.contaminated(data, pos)) return false;
        if (!level.isLoaded(pos)
            || !(level.getBlockEntity(pos) instanceof CityBlockEntity city)
            || city.settlementId() >= 0) return false;
        Nation n = data.nation(s.nationId);
        if (n == null) return false;
        Statecraft.Goal g = Statecraft.goal(n);
        // Eager nations wait 3 years; others 5 over their own ruins, 12 over foreign ones.
        boolean eager = g == Statecraft.Goal.PROSPERITY || g == Statecraft.Goal.HEGEMONY
            || n.personality.expansion() > 0.6;
        int wait = eager ? 3 : r.builder == n.id ? 5 : 12;
        return data.year() - r.yearRuined >= wait;
    }

    /** Clears the ruin record when a settlement builds over it, salvaging materials. */
    static void clear(ServerLevel level, CivSavedData data, Settlement s, BlockPos pos) {
        Ruin r = data.ruins().remove(pos.asLong());
        Nation n = data.nation(s.nationId);
        if (r != null && n != null) {
            n.eco.stock[Good.STONE.ordinal()] += 4; // strip the rubble for the foundation
            if (r.era >= 1) n.eco.stock[Good.METAL.ordinal()] += 1;
            // Rebuilding over another nation's ruin is reported once per nation and place.
            if (r.builder != n.id) {
                boolean told = false;
                for (var e : data.events()) {
                    if (e.type().equals("rebuilt") && e.a().equals(n.name) && e.b().equals(r.place))
                        told = true;
                }
                if (!told) Diplomacy.event(level, data, "rebuilt", n.name, r.place);
            }
        }
    }

    /** Landmarks of a fallen nation stay sacred for at least 60 more years. */
    static void onNationFallen(CivSavedData data, Nation n) {
        for (Ruin r : data.ruins().values()) {
            if (r.builder == n.id && r.landmark)
                r.sacredUntil = Math.max(r.sacredUntil, data.year() + 60);
        }
    }

    /** All ruins, as a new list. */
    public static List<Ruin> all(CivSavedData data) {
        return new ArrayList<>(data.ruins().values());
    }
}
