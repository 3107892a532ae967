/*
 * Holds one settlement's state: fixed identity and center, mutable territory and farm cell sets,
 * population and growth, survey results, resource tallies, role fields and an int-packed facility
 * map. The facility helpers pack kind and variant into one int and decode by shifting right eight
 * bits, and placing a facility also removes that cell from the fields set. save writes the
 * persisted fields to NBT, and load rebuilds the object from them. load reads survey data only
 * when the surveyed flag is set and falls back to defaults for absent or out-of-range values.
 */
package com.meldenix.civ;

import com.meldenix.city.CityKind;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * 一个聚落。建筑都是一个 {@code long} 格键到编码设施的映射。
 */
public class Settlement {
    public final int id;
    public int nationId;
    public final String name;
    public int color;
    /** 核心中心方块（地表格）。 */
    public final long center;

    /** 领土格。 */
    public final LongOpenHashSet cells = new LongOpenHashSet();

    /** 领土中被耕地占用的格。 */
    public final LongOpenHashSet fields = new LongOpenHashSet();

    /** 人口。 */
    public double population;

    /** 年龄（模拟步数）。 */
    public long ageSteps;

    /** 村庄阶段。 */
    public int stage;

    /** 发展潜力。 */
    public int potential = CivSimulation.MAX_STAGE;

    public boolean capital;

    /** 设施：格键 → {@code CityKind.ordinal() << 8 | layoutVariant}。 */
    public final Long2IntOpenHashMap facilities = new Long2IntOpenHashMap();

    /** 是否已勘测。 */
    public boolean surveyed;

    /** 土地版本。 */
    public int landVersion;

    /** 勘测结果。 */
    public double fertility = 1.0;
    /**
     * Like fertility above, it starts at 1.0 and keeps that value after load unless the settlement
     * is surveyed.
     */
    public double richness = 1.0;
    /**
     * load wraps the stored index into range, so any stored int yields a valid specialty.
     */
    public Economy.Specialty specialty = Economy.Specialty.FARMING;
    /** 领土里各类地表的比例。 */
    public double forestShare;

    /**
     * These shares are read back only for surveyed settlements; otherwise they load as 0.
     */
    public double rockShare;
    public double coalShare;
    public double oreShare;
    public double oilShare;
    /** 各矿（矿石/煤/石油）的累计开采量。 */
    public final double[] mined = new double[3];
    /** 已报告的枯竭档位数。 */
    public int depositNotes;
    /** 可开采的矿藏量（矿石/煤/石油）。 */
    public final double[] vein = new double[3];

    /**
     * The three start values sum to 1.0; save does not write them, so every load starts from these
     * values.
     */
    public double smelterShare = 0.35;
    public double factoryShare = 0.50;
    public double machineShare = 0.15;
    /** 工业与农田用地的份额（经济按国家的份额每年写入）。 */
    public double industryShare = 0.08, farmShare = 0.10;

    /**
     * Always saved, but restored only for surveyed settlements.
     */
    public boolean irrigated;

    /** 科技时代。 */
    public Era era = Era.FOUNDING;

    /** 职业。 */
    public Economy.Role role = Economy.Role.GENERAL;

    public boolean roleSet;

    /** 连续减员年数。 */
    public int declineYears;

    /** 分离主义程度。 */
    public double separatism;

    /** 已经发过“想单干”纪事了。 */
    public boolean movementAnnounced;

    /**
     * Sets only identity, owning nation, color and center; everything else keeps its field default
     * until load or the simulation fills it.
     */
    public Settlement(int id, int nationId, String name, int color, long center) {
        this.id = id;
        this.nationId = nationId;
        this.name = name;
        this.color = color;
        this.center = center;
    }

    public BlockPos centerPos() {
        return BlockPos.of(center);
    }

    // ---------------------------------------------------------------- facilities

    public void setFacility(long key, CityKind kind, int variant) {
        // The kind goes above bit 8 and the variant in the low byte; the variant must stay within
        // 0..255 or it changes the decoded kind, and SeaRoutes reads the port layout back with &
        // 0xFF.
        facilities.put(key, (kind.ordinal() << 8) | variant);
        fields.remove(key); // 这一格盖了建筑就不是耕地了
    }

    public int countFacility(CityKind kind) {
        int n = 0;
        // Scans every facility value, so the cost grows with the facility count; the shift drops
        // the variant byte.
        for (int v : facilities.values()) if ((v >> 8) == kind.ordinal()) n++;
        return n;
    }

    public boolean hasFacility(CityKind kind) {
        // Returns on the first match, unlike countFacility, which scans every value.
        for (int v : facilities.values()) if ((v >> 8) == kind.ordinal()) return true;
        return false;
    }

    // ---------------------------------------------------------------- derived

    public int years() {
        // Integer division truncates: steps worth 1.9 years report 1.
        return (int) (ageSteps / Diplomacy.YEAR);
    }

    public int housingCells() {
        // Territory cells not used as fields; load keeps only fields that are also territory
        // cells, so this is never negative right after load.
        return cells.size() - fields.size();
    }

    // ---------------------------------------------------------------- persistence

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("id", id);
        tag.putInt("nation", nationId);
        tag.putString("name", name);
        tag.putInt("color", color);
        tag.putLong("center", center);
        // Cell sets are stored as flat long arrays and rebuilt element by element in load.
        tag.putLongArray("cells", cells.toLongArray());
        tag.putLongArray("fields", fields.toLongArray());
        tag.putDouble("population", population);
        tag.putLong("age", ageSteps);
        tag.putInt("stage", stage);
        tag.putInt("potential", potential);
        tag.putBoolean("capital", capital);
        tag.putBoolean("surveyed", surveyed);
        tag.putDouble("fertility", fertility);
        tag.putDouble("richness", richness);
        tag.putInt("specialty", specialty.ordinal());
        tag.putInt("role", role.ordinal());
        tag.putBoolean("roleSet", roleSet);
        tag.putBoolean("irrigated", irrigated);
        tag.putInt("landVersion", landVersion);
        tag.putDouble("forestShare", forestShare);
        tag.putDouble("rockShare", rockShare);
        tag.putDouble("coalShare", coalShare);
        tag.putDouble("oreShare", oreShare);
        tag.putDouble("oilShare", oilShare);
        tag.putDouble("minedOre", mined[0]);
        tag.putDouble("minedCoal", mined[1]);
        tag.putDouble("minedOil", mined[2]);
        tag.putInt("depositNotes", depositNotes);
        tag.putDouble("veinOre", vein[0]);
        tag.putDouble("veinCoal", vein[1]);
        tag.putDouble("veinOil", vein[2]);
        // Keys and values go into two parallel arrays; this relies on keySet and values of the
        // same unmodified map iterating in the same order.
        tag.putLongArray("facilityCells", facilities.keySet().toLongArray());
        tag.putIntArray("facilityValues", facilities.values().toIntArray());
        tag.putInt("declineYears", declineYears);
        tag.putDouble("separatism", separatism);
        tag.putInt("era", era.ordinal());
        tag.putBoolean("movementAnnounced", movementAnnounced);
        return tag;
    }

    public static Settlement load(CompoundTag tag) {
        Settlement s = new Settlement(
                tag.getInt("id"),
                tag.getInt("nation"),
                tag.getString("name"),
                tag.getInt("color"),
                tag.getLong("center"));
        for (long c : tag.getLongArray("cells")) s.cells.add(c);
        // Fields outside the territory set are discarded, keeping fields a subset of cells.
        for (long c : tag.getLongArray("fields")) if (s.cells.contains(c)) s.fields.add(c);
        s.population = tag.getDouble("population");
        s.ageSteps = tag.getLong("age");
        s.stage = tag.getInt("stage");
        // Tags without a potential key get MAX_STAGE rather than 0.
        s.potential = tag.contains("potential") ? tag.getInt("potential") : CivSimulation.MAX_STAGE;
        s.capital = tag.getBoolean("capital");
        s.surveyed = tag.getBoolean("surveyed");
        // Unsurveyed settlements keep their defaults (fertility and richness 1.0, FARMING, zero
        // shares and tallies) even if the tag holds other values.
        if (s.surveyed) {
            s.fertility = tag.getDouble("fertility");
            s.richness = tag.getDouble("richness");
            // floorMod maps any stored ordinal into range: with n values a stored n + 1 reads as 1
            // and -1 reads as n - 1, so the lookup cannot go out of bounds.
            s.specialty = Economy.Specialty.values()[Math.floorMod(
                    tag.getInt("specialty"),
                    Economy.Specialty.values().length)];
            s.irrigated = tag.getBoolean("irrigated");
            s.landVersion = tag.getInt("landVersion");
            s.forestShare = tag.getDouble("forestShare");
            s.rockShare = tag.getDouble("rockShare");
            s.coalShare = tag.getDouble("coalShare");
            s.oreShare = tag.getDouble("oreShare");
            s.oilShare = tag.getDouble("oilShare");
            s.mined[0] = tag.getDouble("minedOre");
            s.mined[1] = tag.getDouble("minedCoal");
            s.mined[2] = tag.getDouble("minedOil");
            s.depositNotes = tag.getInt("depositNotes");
            s.vein[0] = tag.getDouble("veinOre");
            s.vein[1] = tag.getDouble("veinCoal");
            s.vein[2] = tag.getDouble("veinOil");
        }
        s.role = Economy.Role.values()[Math.floorMod(tag.getInt("role"), Economy.Role.values().length)];
        s.roleSet = tag.getBoolean("roleSet");
        s.declineYears = tag.getInt("declineYears");
        s.separatism = tag.getDouble("separatism");
        s.era = Era.byId(tag.getInt("era"));
        s.movementAnnounced = tag.getBoolean("movementAnnounced");
        long[] keys = tag.getLongArray("facilityCells");
        int[] vals = tag.getIntArray("facilityValues");
        // Pairs keys and values by index and ignores any extra entries when the two arrays differ
        // in length.
        for (int i = 0; i < Math.min(keys.length, vals.length); i++) {
            s.facilities.put(keys[i], vals[i]);
        }
        return s;
    }
}
