/*
 * Produces the box lists used to draw residential cities in a chosen era, with damaged and
 * ruin-decay variants, and caches every derived list in one shared map. The era path scales the
 * plain layout from CityLayouts and adds roof decorations. The damage and ruin paths first fetch
 * that era list, then cut, replace or drop boxes by type. Each result is built once per packed key
 * and stored as an unmodifiable copy, so callers can share it.
 */
package com.meldenix.city;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Era-specific box sets for residential city kinds, built on top of the
 * {@link CityLayouts} archetypes, plus damage and ruin-decay variants.
 * All results are cached per key.
 */
public final class EraStyle {
    private EraStyle() {}

    /**
     * One map holds three key families: plain era keys, damage keys tagged 0x4000… and ruin keys
     * tagged 0x6000…. The tags keep the families from colliding. No code here removes entries.
     */
    private static final Map<Long, List<CityLayouts.Box>> CACHE = new ConcurrentHashMap<>();

    /** Residential kinds whose boxes take the era treatment. */
    public static boolean residential(CityKind kind) {
        return switch (kind) {
            case SETTLEMENT, VILLAGE, TOWN, CITY, CAPITAL -> true;
            default -> false;
        };
    }

    /** Era-skinned boxes, or the plain layout boxes (era -1 / era 2 / non-residential). */
    public static List<CityLayouts.Box> boxes(CityKind kind, int layout, int era) {
        // Era 2 and negative eras fall through to the plain layout, so only eras 0, 1 and 3 and
        // above get built and cached.
        if (!residential(kind) || era < 0 || era == 2) return CityLayouts.get(kind, layout).boxes();
        // The key packs the kind ordinal above bit 40, the layout wrapped into 20 bits from bit 8,
        // and the era in the low byte. With floorMod a layout of -1 becomes 1048575 rather than a
        // negative value that would spill into the higher bits.
        long key = ((long) kind.ordinal() << 40)
                | ((long) Math.floorMod(layout, 1 << 20) << 8) | era;
        return CACHE.computeIfAbsent(key, k -> build(kind, layout, era));
    }

    /** Damage layered on top of the era skin; below 2 the era boxes are returned unchanged. */
    public static List<CityLayouts.Box> boxes(CityKind kind, int layout, int era, int damage) {
        // The base comes from the era path, so damage is applied to an already scaled and
        // decorated list.
        List<CityLayouts.Box> base = boxes(kind, layout, era);
        if (damage < 2) return base;
        // Era is clamped to at least -1 and shifted by 2, so -1 is stored as 1 in the nibble at
        // bit 4. The damage value fills the low four bits.
        long key = (0x4000_0000_0000_0000L)
                | ((long) kind.ordinal() << 40)
                | ((long) Math.floorMod(layout, 1 << 20) << 8) | ((Math.max(-1, era) + 2) << 4) | damage;
        return CACHE.computeIfAbsent(key, k -> ruin(base, damage));
    }

    /**
     * Ruin decay by stage, clamped to 1..4 (1 weathered, 2 broken, 3 mostly rubble,
     * 4 only low outlines left).
     */
    public static List<CityLayouts.Box> ruinBoxes(CityKind kind, int layout, int era, int stage) {
        long key = (0x6000_0000_0000_0000L)
                | ((long) kind.ordinal() << 40)
                | ((long) Math.floorMod(layout, 1 << 20) << 8) | ((Math.max(-1, era) + 2) << 4) | Math.max(1, Math.min(4, stage));
        // The base is fetched before the lookup, but it is itself cached, so a repeat call costs
        // only map hits.
        List<CityLayouts.Box> base = boxes(kind, layout, era);
        return CACHE.computeIfAbsent(key, k -> decay(base, Math.max(1, Math.min(4, stage))));
    }

    private static List<CityLayouts.Box> decay(List<CityLayouts.Box> base, int stage) {
        List<CityLayouts.Box> out = new ArrayList<>();
        int n = 0;
        // Only slots 1 to 3 are read, as stage 4 takes the outline branch. For example, a 5-high
        // wall at stage 1 keeps 2.5 when n is even and 1.75 when n is odd, and never drops below
        // 0.6.
        float[] wallKeep = {0, 0.50f, 0.32f, 0.22f, 0};
        for (CityLayouts.Box b : base) {
            switch (b.type()) {
                case BUILDING, TANK -> {
                    if (stage < 4) {
                        // The counter n advances for BUILDING and TANK alike, so neighbouring
                        // bodies alternate heights. Tanks are rewritten as BUILDING.
                        float h = Math.max(0.6f, b.h() * wallKeep[stage] * (n % 2 == 0 ? 1f : 0.7f));
                        out.add(new CityLayouts.Box(b.x(), b.y(), b.z(), b.w(), h, b.d(), CityLayouts.BoxType.BUILDING, b.index()));
                        // rubble pile against the broken facade + creeping green
                        if (stage <= 2 && b.w() >= 2 && b.z() + b.d() <= 14)
                            out.add(new CityLayouts.Box(b.x() + (n % 2 == 0 ? 0 : b.w() - 1), 1f, b.z() + b.d(), 1, 0.6f, 1, CityLayouts.BoxType.GRAVEL, 0));
                        // At stage 3 the leaf cap sits on the cut top. It is one unit narrower
                        // when n is odd and one unit shallower, never below 1.
                        if (stage == 3) out.add(new CityLayouts.Box(b.x(), b.y() + h, b.z(), Math.max(1, b.w() - n % 2), 0.35f, Math.max(1, b.d() - 1), CityLayouts.BoxType.LEAVES, 0));
                    } else {
                        // stage 4: a single low perimeter wall marking the site
                        float h = 0.4f;
                        // The front and back strips are drawn first. The side strips start at z+1
                        // with depth d-2 so they don't overlap the corners. The right strip is
                        // skipped when w is 1, since it would sit on the left one.
                        out.add(new CityLayouts.Box(b.x(), b.y(), b.z(), b.w(), h, 1, CityLayouts.BoxType.BUILDING, b.index()));
                        if (b.d() > 1) out.add(new CityLayouts.Box(b.x(), b.y(), b.z() + b.d() - 1, b.w(), h, 1, CityLayouts.BoxType.BUILDING, b.index()));
                        if (b.d() > 2) {
                            out.add(new CityLayouts.Box(b.x(), b.y(), b.z() + 1, 1, h, b.d() - 2, CityLayouts.BoxType.BUILDING, b.index()));
                            if (b.w() > 1) out.add(new CityLayouts.Box(b.x() + b.w() - 1, b.y(), b.z() + 1, 1, h, b.d() - 2, CityLayouts.BoxType.BUILDING, b.index()));
                        }
                        if (b.w() >= 3 && b.d() >= 3)
                            out.add(new CityLayouts.Box(b.x() + 1, b.y(), b.z() + 1, b.w() - 2, 0.3f, b.d() - 2, CityLayouts.BoxType.LEAVES, 0));
                    }
                    n++;
                }
                // Poles keep 65% of their height through stage 2, 45% at stage 3, and vanish at
                // stage 4.
                case POLE -> { if (stage < 4) out.add(new CityLayouts.Box(b.x(), b.y(), b.z(), b.w(), b.h() * (stage <= 2 ? 0.65f : 0.45f), b.d(), b.type(), b.index())); }
                case MONUMENT -> {
                    // Monuments are capped at 3.5 at stage 1 and at 2.2 at stages 2–3. At stage 4
                    // they are set to 0.6 whatever their height.
                    if (stage < 4) out.add(new CityLayouts.Box(b.x(), b.y(), b.z(), b.w(), Math.min(b.h(), stage == 1 ? 3.5f : 2.2f), b.d(), b.type(), b.index()));
                    else out.add(new CityLayouts.Box(b.x(), b.y(), b.z(), b.w(), 0.6f, b.d(), b.type(), b.index()));
                }
                // Chimneys and cranes survive only stages 1 and 2, at 45% height.
                case CHIMNEY, CRANE -> { if (stage <= 2) out.add(new CityLayouts.Box(b.x(), b.y(), b.z(), b.w(), b.h() * 0.45f, b.d(), b.type(), b.index())); }
                // Logs, ore and crops become low gravel at stage 1 and a thin leaf layer at every
                // later stage.
                case LOG, ORE, CROP -> { if (stage == 1) out.add(new CityLayouts.Box(b.x(), b.y(), b.z(), b.w(), Math.min(b.h(), 0.4f), b.d(), CityLayouts.BoxType.GRAVEL, 0)); else out.add(new CityLayouts.Box(b.x(), b.y(), b.z(), b.w(), 0.3f, b.d(), CityLayouts.BoxType.LEAVES, 0)); }
                case PLAZA, PARK, ROADWAY, RAIL, RUNWAY, MARK, PIER, FARM, LEAVES, GRAVEL -> {
                    // ground pieces stay; from stage 3 large plazas and roads get an overgrown patch
                    if (stage >= 3 && (b.type() == CityLayouts.BoxType.PLAZA || b.type() == CityLayouts.BoxType.ROADWAY) && b.w() >= 3 && b.d() >= 3) {
                        out.add(b);
                        // The patch starts one unit in, covers half the width and a third of the
                        // depth, and rests on top of the slab.
                        out.add(new CityLayouts.Box(b.x() + 1, b.y() + b.h(), b.z() + 1, Math.max(1, b.w() / 2), 0.2f, Math.max(1, b.d() / 3), CityLayouts.BoxType.LEAVES, 0));
                    } else out.add(b);
                }
                // Any type not listed, such as FLAG, DETAIL, SPIRE or GLOW, is dropped, so era
                // decorations disappear from ruins.
                default -> { }
            }
        }
        // Stage 1 always adds two fixed gravel heaps at the same spots, whatever the layout.
        if (stage == 1) { out.add(new CityLayouts.Box(7, 1, 3, 2, 0.5f, 1, CityLayouts.BoxType.GRAVEL, 0)); out.add(new CityLayouts.Box(3, 1, 8, 1, 0.4f, 2, CityLayouts.BoxType.GRAVEL, 0)); }
        return List.copyOf(out);
    }

    /**
     * Damage 2 keeps buildings standing but cut down. Any higher damage flattens them to rubble.
     * Only damage 3 clips monuments, so higher values leave them whole.
     */
    private static List<CityLayouts.Box> ruin(List<CityLayouts.Box> base, int damage) {
        List<CityLayouts.Box> out = new ArrayList<>();
        int n = 0;
        for (CityLayouts.Box b : base) {
            switch (b.type()) {
                case BUILDING -> {
                    if (damage == 2) {
                        // broken walls: alternating cut-down heights
                        float h = Math.max(0.8f, b.h() * (n % 2 == 0 ? 0.45f : 0.65f));
                        out.add(new CityLayouts.Box(b.x(), b.y(), b.z(), b.w(), h, b.d(), CityLayouts.BoxType.BUILDING, b.index()));
                    } else {
                        // collapsed: rubble bed plus a short standing wall stub
                        out.add(new CityLayouts.Box(b.x(), 1f, b.z(), b.w(), 0.7f, b.d(), CityLayouts.BoxType.GRAVEL, 0));
                        // The wall stub sits one unit back, shifts by n % 2, and cycles through
                        // heights 0.9, 1.3 and 1.7.
                        if (b.w() >= 2 && b.d() >= 2)
                            out.add(new CityLayouts.Box(b.x() + (n % 2), 1.7f, b.z() + 1, 1, 0.9f + (n % 3) * 0.4f, 1, CityLayouts.BoxType.BUILDING, b.index()));
                    }
                    n++;
                }
                case MONUMENT -> out.add(damage == 3
                        ? new CityLayouts.Box(b.x(), b.y(), b.z(), b.w(), Math.min(b.h(), 2f), b.d(), b.type(), b.index())
                        : b);
                case POLE, CROP, PLAZA, PARK, ROADWAY, RAIL, RUNWAY, MARK, PIER, FARM, FLAG -> out.add(b);
                // Other types, for example chimneys and decorations, survive only if they sit near
                // the ground (y ≤ 1.3) and are at most 2 high.
                default -> { if (b.y() <= 1.3f && b.h() <= 2.0f) out.add(b); }
            }
        }
        return List.copyOf(out);
    }

    private static List<CityLayouts.Box> build(CityKind kind, int layout, int era) {
        List<CityLayouts.Box> base = CityLayouts.get(kind, layout).boxes();
        // The three larger kinds shrink harder in old eras and grow more in later ones.
        boolean big = kind == CityKind.TOWN || kind == CityKind.CITY || kind == CityKind.CAPITAL;
        // uniform factor keeps inter-box gaps; growth is clamped so the tallest
        // box stays within the height ceiling
        float factor = switch (era) {
            case 0 -> big ? 0.70f : 0.85f;
            case 1 -> big ? 0.88f : 0.95f;
            default -> big ? 1.45f : 1.15f;
        };
        float maxTop = 1;
        for (CityLayouts.Box b : base) maxTop = Math.max(maxTop, b.y() + b.h());
        // The growth is capped so the tallest top lands at most at 14.8. For example, with maxTop
        // 11 the cap is 13.8 / 10 = 1.38, so a big kind's 1.45 becomes 1.38. The 0.01 floor avoids
        // dividing by zero when every box is flat at y 1.
        float fitFactor = Math.min(factor, 13.8f / Math.max(0.01f, maxTop - 1f));
        // This keeps the era's shrink even when an unusually tall layout would make the cap
        // smaller than the factor.
        if (factor < 1f) fitFactor = factor; // shrinking eras always apply
        List<CityLayouts.Box> out = new ArrayList<>();
        List<CityLayouts.Box> decorations = new ArrayList<>();
        for (CityLayouts.Box b : base) {
            // Flat ground slabs keep their thickness. Every y is scaled around the base level 1,
            // so the gaps between stacked boxes scale with them.
            boolean flat = b.h() <= 0.5f && b.y() <= 1.3f;
            float y = 1 + (b.y() - 1) * fitFactor;
            float h = flat ? b.h() : b.h() * fitFactor;
            CityLayouts.Box scaled = new CityLayouts.Box(b.x(), y, b.z(), b.w(), h, b.d(), b.type(), b.index());
            out.add(scaled);
            // Decorations are collected separately and appended after all scaled bodies, so bodies
            // come first in the list.
            if (b.type() != CityLayouts.BoxType.BUILDING) continue;
            float top = y + h;
            switch (era) {
                case 0 -> {
                    // roof detail slab, inset on the deeper or the wider side
                    if (b.d() >= 3 && top + 0.8f <= 16.9f)
                        decorations.add(new CityLayouts.Box(b.x(), top, b.z() + 1, b.w(), 0.8f, b.d() - 2, CityLayouts.BoxType.DETAIL, b.index()));
                    else if (b.w() >= 3 && top + 0.8f <= 16.9f)
                        decorations.add(new CityLayouts.Box(b.x() + 1, top, b.z(), b.w() - 2, 0.8f, b.d(), CityLayouts.BoxType.DETAIL, b.index()));
                }
                case 1 -> {
                    // chimney on taller buildings of big kinds
                    if (big && h >= 2.2f && top + 1.4f <= 16.9f)
                        decorations.add(new CityLayouts.Box(b.x(), top, b.z(), 1, 1.4f, 1, CityLayouts.BoxType.CHIMNEY, 0));
                }
                default -> {
                    // a spire on tall masses
                    if (h >= 4.5f) {
                        // The spire is centred, as far as integer division allows, and trimmed to
                        // the 16.9 ceiling. For example, a top at 15 gives a 1.9 spire, and a trim
                        // at or below 0.6 is skipped.
                        float spire = Math.min(3f, 16.9f - top);
                        if (spire > 0.6f)
                            decorations.add(new CityLayouts.Box(b.x() + b.w() / 2, top, b.z() + b.d() / 2, 1, spire, 1, CityLayouts.BoxType.SPIRE, 0));
                    }
                    // glowing rim around the roof edge
                    if (top + 0.15f <= 16.95f && b.w() >= 2 && b.d() >= 2) {
                        // The four rim strips follow the same corner-free layout as the stage-4
                        // ruin outline: front, back, then two inner side strips.
                        decorations.add(new CityLayouts.Box(b.x(), top, b.z(), b.w(), 0.12f, 1, CityLayouts.BoxType.GLOW, 0));
                        decorations.add(new CityLayouts.Box(b.x(), top, b.z() + b.d() - 1, b.w(), 0.12f, 1, CityLayouts.BoxType.GLOW, 0));
                        decorations.add(new CityLayouts.Box(b.x(), top, b.z() + 1, 1, 0.12f, b.d() - 2, CityLayouts.BoxType.GLOW, 0));
                        decorations.add(new CityLayouts.Box(b.x() + b.w() - 1, top, b.z() + 1, 1, 0.12f, b.d() - 2, CityLayouts.BoxType.GLOW, 0));
                    }
                }
            }
        }
        // The result is an unmodifiable copy, so the cached list can be shared between callers.
        out.addAll(decorations);
        return List.copyOf(out);
    }
}
