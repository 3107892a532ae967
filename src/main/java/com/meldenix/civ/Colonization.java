package com.meldenix.civ;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/** Colony founding: a populous settlement sends colonists out to found a new
 *  settlement nearby, once the nation has 60+ people in its settlements and
 *  room under its settlement cap. */
public final class Colonization {
    private Colonization() {}

    private static final int MIN_DISTANCE = 12;
    private static final int MAX_DISTANCE = 44;
    private static final int SPACING = 10;
    private static final double CHANCE = 0.03;
    private static final int COLONISTS = 8;

    /** Most recent reason a campaign came up empty (debug surface). */
    public static String lastFailure = "";

    public static void maybeColonize(ServerLevel level, CivSavedData data, Nation nation, RandomSource random) {
        // Proceeds on about 3% of calls, since nextDouble() is in [0, 1); the other calls do no
        // work and leave lastFailure unchanged.
        if (random.nextDouble() >= CHANCE) return;
        tryColonize(level, data, nation, random);
    }

    /** @return the new colony, or null. */
    @Nullable
    public static Settlement tryColonize(ServerLevel level, CivSavedData data, Nation nation, RandomSource random) {
        List<Settlement> own = data.settlementsOf(nation.id);
        double total = 0;
        for (Settlement s : own) total += s.population;

        // one settlement slot per 90 citizens, two extra when food is short
        boolean foodShort = nation.lastFoodNeeded > 0
                && nation.lastFoodProduced + nation.lastFoodImported < nation.lastFoodNeeded;
        // One slot per 90 citizens plus one, plus two when food is short, never above 32. With 200
        // citizens: 1 + 2 = 3 slots, or 5 when short.
        int cap = Math.min(32, 1 + (int) (total / 90) + (foodShort ? 2 : 0));
        // hungry nations pay a reduced fee
        double fee = foodShort ? 20 : 40;
        // Both rules must hold: at least 60 citizens in total and fewer settlements than the cap.
        if (total < 60 || own.size() >= cap) {
            lastFailure = "population " + (int) total + ", settlements " + own.size() + "/" + cap;
            return null;
        }
        if (nation.treasury < fee) {
            lastFailure = "treasury " + (int) nation.treasury + " < " + (int) fee;
            return null;
        }

        // source: a settlement past stage 0 with people to spare
        List<Settlement> sources = own.stream()
                .filter(s -> s.stage >= 1 && s.population > 24)
                .toList();
        if (sources.isEmpty()) { lastFailure = "no source settlement"; return null; }
        // The source is chosen at random among qualifying settlements, not by size or distance.
        Settlement source = sources.get(random.nextInt(sources.size()));
        BlockPos from = source.centerPos();

        // sample candidate sites around the source and keep the best-scoring one
        BlockPos best = null;
        Site bestSite = null;
        double bestScore = 0;
        Economy.Role bestRole = Economy.Role.GENERAL;
        int unloaded = 0, unbuildable = 0, close = 0;
        for (int i = 0; i < 16; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Distance is uniform over 12..44 blocks inclusive, so candidates never land inside
            // the source's own centre ring.
            int dist = MIN_DISTANCE + random.nextInt(MAX_DISTANCE - MIN_DISTANCE + 1);
            int x = from.getX() + (int) Math.round(Math.cos(angle) * dist);
            int z = from.getZ() + (int) Math.round(Math.sin(angle) * dist);
            // Chunk coordinates are block coordinates shifted right by 4. Unloaded columns are
            // skipped rather than loaded.
            if (!level.hasChunk(x >> 4, z >> 4)) { unloaded++; continue; }
            BlockPos pos = findGround(level, x, z);
            if (pos == null) { unbuildable++; continue; }
            int ownerId = data.ownerOf(pos);
            // Ground claimed by another nation counts as "too close", the same as a spacing
            // failure.
            if ((ownerId != 0 && ownerId != nation.id) || tooClose(data, nation, pos)) { close++; continue; }
            Site site = survey(level, pos);
            Economy.RoleChoice choice = Economy.chooseRole(nation, Economy.sampleLand(level, pos),
                    roleShares(own), Economy.depositPull(level, nation, pos));
            // Land suitability outweighs terrain: each point of role score is worth 12 points of
            // site score.
            double score = site.score() + 12.0 * choice.score();
            // The first surviving candidate is always taken whatever its score, so a low or
            // negative score still beats "none".
            if (bestSite == null || score > bestScore) {
                best = pos;
                bestSite = site;
                bestScore = score;
                bestRole = choice.role();
            }
        }
        // Needs at least 8 of the 24 surrounding same-level columns to be buildable.
        if (best == null || bestSite.flat() < 8) {
            lastFailure = "unloaded " + unloaded + ", unbuildable " + unbuildable + ", too close " + close
                    + ", best flat " + (bestSite == null ? -1 : bestSite.flat());
            return null;
        }
        // Payment comes only after a site is found, so a failed search costs the nation nothing.
        if (!Economy.buildDeferrable(data, nation, fee, Good.WOOD, 6, Good.STONE, 4)) {
            lastFailure = "cannot pay materials";
            return null;
        }
        // Sources hold more than 24 people, so taking 8 leaves each source with more than 16.
        source.population -= COLONISTS;
        Settlement colony = data.foundSettlement(level, nation, best, random, false,
                rollPotential(bestSite, random), COLONISTS);
        colony.role = bestRole;
        colony.roleSet = true;
        // Runs after founding, because it needs the colony to connect to.
        Infrastructure.tryConnect(level, data, source, colony, nation.ageSteps);
        Diplomacy.event(level, data, "colony", nation.name, colony.name);
        announce(level, Component.translatable("meldenix.colony.founded",
                nation.name, colony.name, source.name).withStyle(ChatFormatting.GRAY));
        return colony;
    }

    /** Share of each role among the nation's non-capital settlements. */
    private static double[] roleShares(List<Settlement> own) {
        double[] shares = new double[Economy.Role.values().length];
        int counted = 0;
        for (Settlement s : own) {
            if (s.capital) continue;
            // Indexed by enum ordinal, matching the array sized from Role.values().
            shares[s.role.ordinal()]++;
            counted++;
        }
        // With no non-capital settlements every share is 0, avoiding a division by zero.
        for (int i = 0; i < shares.length; i++) shares[i] = counted == 0 ? 0 : shares[i] / counted;
        return shares;
    }

    /** What a colonize request produced: the colony and nation (if any), a
     *  reason key and its arguments. */
    public record Request(@Nullable Settlement colony, @Nullable Nation nation,
                          String reason, Object... args) {}

    /**
     * Compared as squared horizontal distance, so 9216.
     */
    public static final int REQUEST_RANGE = 96;

    /** Attempt a colony at a requested site. Finds the owning (or nearest)
     *  nation and its nearest qualifying source within range, pays the fee and
     *  founds the colony there.
     *
     *  <p>Failure {@code reason}s: {@code no_nation}, {@code unbuildable},
     *  {@code too_close} (arg: min distance), {@code limit} (arg: cap),
     *  {@code no_source}, {@code treasury} (args: have, need); success is
     *  {@code ok}. */
    public static Request requestAt(ServerLevel level, CivSavedData data, BlockPos pos, RandomSource random) {
        int ownerId = data.ownerOf(pos);
        Nation nation = ownerId != 0 ? data.nation(ownerId) : null;
        if (nation == null) {
            // unclaimed ground: nearest nation within range
            double best = REQUEST_RANGE * REQUEST_RANGE;
            for (Settlement s : data.settlements()) {
                double dd = horizontalDistSq(s.centerPos(), pos);
                if (dd < best) { best = dd; nation = data.nation(s.nationId); }
            }
        }
        if (nation == null) return new Request(null, null, "no_nation", REQUEST_RANGE);
        // The requested block itself must be buildable. No search downward happens here, unlike
        // findGround.
        if (!CivSimulation.canBuildAt(level, pos)) return new Request(null, nation, "unbuildable");
        if (tooClose(data, nation, pos)) return new Request(null, nation, "too_close", SPACING);

        List<Settlement> own = data.settlementsOf(nation.id);
        // A fixed limit of 32 applies here, not the population-based cap used by tryColonize.
        if (own.size() >= 32) return new Request(null, nation, "limit", 32);

        // nearest qualifying source within range (stage 1, >24 pop)
        Settlement source = null;
        double best = REQUEST_RANGE * REQUEST_RANGE;
        for (Settlement s : own) {
            double dd = horizontalDistSq(s.centerPos(), pos);
            if (s.stage >= 1 && s.population > 24 && dd < best) { best = dd; source = s; }
        }
        if (source == null) return new Request(null, nation, "no_source", REQUEST_RANGE);

        // Checked first so the reason carries the current treasury against the fixed fee of 40.
        if (nation.treasury < 40)
            return new Request(null, nation, "treasury", (int) nation.treasury, 40);
        if (!Economy.build(data, nation, 40, Good.WOOD, 6, Good.STONE, 4))
            return new Request(null, nation, "treasury", (int) nation.treasury, 40);
        // Colonists leave the source after payment succeeds and before the colony is founded.
        source.population -= COLONISTS;

        // role by the site's land mix, existing role shares and deposit pull;
        // potential by the site's flat room and water
        Site site = survey(level, pos);
        Economy.RoleChoice choice = Economy.chooseRole(nation, Economy.sampleLand(level, pos),
                roleShares(own), Economy.depositPull(level, nation, pos));
        Settlement colony = data.foundSettlement(level, nation, pos, random, false,
                rollPotential(site, random), COLONISTS);
        colony.role = choice.role();
        colony.roleSet = true;
        // connect the colony to its source settlement
        Infrastructure.tryConnect(level, data, source, colony, nation.ageSteps);
        Diplomacy.event(level, data, "colony", nation.name, colony.name);
        return new Request(colony, nation, "ok", nation.name, colony.name, source.name);
    }

    /** The buildable ground at or below the column's top (no floating
     *  settlements), or null. */
    @Nullable
    public static BlockPos findGround(ServerLevel level, int x, int z) {
        // Starts at the heightmap top ignoring leaves, so canopy above the ground is searched
        // through.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, top, z);
        // At most 24 blocks down, and never at or below the minimum build height.
        for (int i = 0; i < 24 && m.getY() > level.getMinBuildHeight(); i++) {
            if (CivSimulation.canBuildAt(level, m)) return m.immutable();
            BlockState st = level.getBlockState(m);
            // Only replaceable blocks, logs, leaves and barriers are passed through. Any other
            // block ends the search.
            boolean through = st.canBeReplaced() || st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES)
                    || st.is(Blocks.BARRIER);
            if (!through) return null;   // solid but unbuildable: no ground here
            m.move(0, -1, 0);
        }
        return null;
    }

    // --------- siting survey ----------

    private record Site(int flat, boolean water) {
        /** one comparable number for ranking candidate sites */
        int score() { return flat + (water ? 6 : 0); }
    }

    private static Site survey(ServerLevel level, BlockPos pos) {
        int flat = 0;
        // A 5x5 square at the same Y minus its centre, so flat ranges 0..24 and a site scores at
        // most 30.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            if (dx == 0 && dz == 0) continue;
            if (CivSimulation.canBuildAt(level, pos.offset(dx, 0, dz))) flat++;
        }
        boolean water = false;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Searches a 13x13 area two blocks down to level. Only loaded positions count, and the
        // search stops at the first water found.
        for (int dx = -6; dx <= 6 && !water; dx++) for (int dz = -6; dz <= 6 && !water; dz++)
            for (int dy = -2; dy <= 0 && !water; dy++) {
                m.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                if (level.isLoaded(m) && level.getFluidState(m).is(FluidTags.WATER)) water = true;
            }
        return new Site(flat, water);
    }

    /** Growth potential (highest stage): a random base, raised by flat room
     *  and nearby water, capped at the maximum stage. */
    private static int rollPotential(Site site, RandomSource random) {
        float r = random.nextFloat();
        // Base stage is 1 (50%), 2 (30%), 3 (15%) or 4 (5%).
        int potential = r < 0.5f ? 1 : r < 0.8f ? 2 : r < 0.95f ? 3 : 4;
        // Each bonus adds at most one, so the roll is at most 6 before the cap.
        if (site.flat() >= 18 && random.nextFloat() < 0.5f) potential++;
        if (site.water() && random.nextFloat() < 0.4f) potential++;
        return Math.min(potential, CivSimulation.MAX_STAGE);
    }

    private static boolean tooClose(CivSavedData data, Nation nation, BlockPos pos) {
        // contaminated ground refuses settlers
        if (Strategic.contaminated(data, pos)) return true;
        for (Settlement s : data.settlements()) {
            BlockPos c = s.centerPos();
            // Spacing against every settlement's centre applies to all nations, own ones included.
            if (horizontalDistSq(c, pos) < SPACING * SPACING) return true;
            if (s.nationId != nation.id) {
                // Only other nations' claimed cells keep an 8-block buffer; the nation's own cells
                // do not block.
                for (long cell : s.cells)
                    if (horizontalDistSq(BlockPos.of(cell), pos) < 64) return true;   // 8 blocks
            }
        }
        return false;
    }

    private static long horizontalDistSq(BlockPos a, BlockPos b) {
        // Computed as long, so large coordinate differences do not overflow when squared.
        long dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    private static void announce(ServerLevel level, Component message) {
        // With false the message goes to chat for every player in this level, not to the action
        // bar.
        for (ServerPlayer player : level.players()) player.displayClientMessage(message, false);
    }

}
