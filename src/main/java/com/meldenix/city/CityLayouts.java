package com.meldenix.city;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Box layouts for every city kind on a 16 by 16 plot, with the ground at {@code y = 1}.
 *
 * <p>Special kinds (capital, station, airport, port, mine, lumberyard, memorial) are
 * hand-authored designs carried in one or more rotations. Industry and farmland are drawn
 * from fixed seeds, and the ordinary settlements are generated per kind from a seed of their
 * own, so the same set comes out every run.
 */
public final class CityLayouts {

    private CityLayouts() {
    }

    /**
     * Primitives the builder understands.
     */
    public enum BoxType {
        /** A primary mass. */
        BUILDING,
        /** A secondary mass or a landmark on top of one: a spire, a drum, a roof unit. */
        DETAIL,
        /** Grass and trees. */
        PARK,
        /** Tilled ground. */
        FARM,
        /** Paved space at street level. */
        PLAZA,
        /** A thin upright: lamp post, flagpole, crane mast. */
        POLE,
        /** A banner. */
        FLAG,
        /** Masonry that reads as a monument. */
        MONUMENT,
        /** Asphalt: streets, aprons, taxiways. */
        ROADWAY,
        /** Track. */
        RAIL,
        /** A runway. */
        RUNWAY,
        /** A bright runway marking. */
        MARK,
        /** A timber pier. */
        PIER,
        /** An iron crane arm or beam. */
        CRANE,
        /** Flue stack. */
        CHIMNEY,
        /** Industrial drum, hopper or silo. */
        TANK,
        /** A band of crop along a farm row. */
        CROP,
        /** Timber, standing upright or lying along a length. */
        LOG,
        /** Heaped ore. */
        ORE,
        /** Heaped stone and tailings. */
        GRAVEL,
        /** A crown of leaves. */
        LEAVES,
        /** A slender spire. */
        SPIRE,
        /** Light laid into the architecture. */
        GLOW,
        /** An open fire: a hearth or an eternal flame. */
        FLAME
    }

    /**
     * One primitive: an integer-aligned footprint with a float base and height.
     */
    public record Box(int x, float y, int z, int w, float h, int d, BoxType type, int index) {
    }

    public record Layout(List<Box> boxes) {
    }

    /** Side of one quadrant in blocks. */
    private static final int QUAD = 6;

    /** Quadrant origins. */
    private static final int[] QX = {1, 9, 1, 9};
    /**
     * Quadrant q spans QX[q] to QX[q] + 5 and QZ[q] to QZ[q] + 5, that is 1..6 or 9..14, so rows
     * and columns 0, 7, 8 and 15 lie outside every quadrant. These arrays must stay declared above
     * the static block: they are not compile-time constants, so they would still be null when the
     * block runs.
     */
    private static final int[] QZ = {1, 1, 9, 9};

    /**
     * Filled once in the static block for every CityKind, so get and count always find a list for
     * any kind.
     */
    private static final Map<CityKind, List<Layout>> LAYOUTS = new EnumMap<>(CityKind.class);

    static {
        for (CityKind kind : CityKind.values()) {
            LAYOUTS.put(kind, switch (kind) {
                case CAPITAL -> capitalLayouts();
                case STATION -> stationLayouts();
                case AIRPORT -> airportLayouts();
                case PORT -> portLayouts();
                case INDUSTRY -> industryLayouts();
                case FARMLAND -> farmLayouts();
                case MINE -> mineLayouts();
                case LUMBER -> lumberLayouts();
                case MEMORIAL -> memorialLayouts();
                // INDUSTRY_VARIANTS and QUAD_COUNT are read while this block runs even though they
                // are declared further down. That works only because both are constant expressions
                // the compiler inlines.
                default -> generate(kind);
            });
        }
    }

    /**
     * This is the number actually held. It can be below the kind's layoutCount when a random draw
     * gave up before finding enough distinct layouts.
     */
    public static int count(CityKind kind) {
        return LAYOUTS.get(kind).size();
    }

    /**
     * Number of layouts held across every kind together.
     */
    public static int total() {
        int sum = 0;
        for (List<Layout> layouts : LAYOUTS.values()) {
            sum += layouts.size();
        }
        return sum;
    }

    public static Layout get(CityKind kind, int index) {
        List<Layout> layouts = LAYOUTS.get(kind);
        // floorMod wraps any index into range, negatives included: with 8 layouts, index 9 gives 1
        // and index -1 gives 7. A kind left with no layouts makes this throw ArithmeticException.
        return layouts.get(Math.floorMod(index, layouts.size()));
    }

    /**
     * Capital: two hand-authored designs of palace, plazas, flagpole, monument and tall
     * blocks, each carried in all four rotations.
     */
    private static List<Layout> capitalLayouts() {
        List<List<Box>> designs = List.of(List.of(
                // The palace.
                new Box(1, 1f, 1, 6, 4f, 5, BoxType.BUILDING, 0),
                new Box(3, 5f, 2, 2, 4f, 2, BoxType.DETAIL, 0),
                // The forecourt and its flag.
                new Box(9, 1f, 1, 6, 0.25f, 6, BoxType.PLAZA, 0),
                new Box(12, 1.25f, 3, 1, 7f, 1, BoxType.POLE, 0),
                new Box(13, 6.25f, 3, 2, 2f, 1, BoxType.FLAG, 0),
                // The great square and its monument.
                new Box(1, 1f, 9, 6, 0.25f, 6, BoxType.PLAZA, 1),
                new Box(3, 1.25f, 11, 2, 9f, 2, BoxType.MONUMENT, 0),
                // The high-rises rising out of the south quarter.
                new Box(9, 1f, 9, 3, 5f, 6, BoxType.BUILDING, 1),
                new Box(13, 1f, 9, 2, 4f, 3, BoxType.BUILDING, 2)), List.of(
                // A stepped palace, and a square with its monument.
                new Box(1, 1f, 1, 6, 3f, 6, BoxType.BUILDING, 0),
                new Box(2, 4f, 2, 4, 2f, 4, BoxType.DETAIL, 0),
                new Box(3, 6f, 3, 2, 3f, 2, BoxType.DETAIL, 0),
                new Box(9, 1f, 1, 6, 0.25f, 6, BoxType.PLAZA, 0),
                new Box(11, 1.25f, 3, 2, 6f, 2, BoxType.MONUMENT, 0),
                // A square with a flag, and the blocks of the south quarter.
                new Box(1, 1f, 9, 6, 0.25f, 6, BoxType.PLAZA, 1),
                new Box(4, 1.25f, 12, 1, 7f, 1, BoxType.POLE, 0),
                new Box(5, 6.25f, 12, 2, 2f, 1, BoxType.FLAG, 0),
                new Box(9, 1f, 9, 6, 6f, 2, BoxType.BUILDING, 1),
                new Box(9, 1f, 12, 3, 4f, 3, BoxType.BUILDING, 2),
                new Box(13, 1f, 13, 2, 8f, 2, BoxType.BUILDING, 3)));
        // The index is design * 4 + turns, so index 5 is the second design turned once. Each step
        // turns the previous result, so the four steps visit all four orientations.
        List<Layout> out = new ArrayList<>();
        for (List<Box> design : designs) {
            List<Box> boxes = design;
            for (int r = 0; r < 4; r++) {
                out.add(new Layout(boxes));
                boxes = boxes.stream().map(CityLayouts::rotate90).toList();
            }
        }
        return List.copyOf(out);
    }

    /**
     * Memorial: a plaza with a monument at its centre. Each design is carried as authored
     * and turned half round.
     */
    private static List<Layout> memorialLayouts() {
        List<List<Box>> designs = List.of(List.of(
                // An open square with one tall monument at its heart.
                new Box(1, 1f, 1, 14, 0.25f, 14, BoxType.PLAZA, 0),
                new Box(5, 1.25f, 5, 6, 1f, 6, BoxType.MONUMENT, 0),
                new Box(7, 2.25f, 7, 2, 9f, 2, BoxType.MONUMENT, 0),
                new Box(7, 11.25f, 7, 2, 0.8f, 2, BoxType.MONUMENT, 1),
                // The flames, the gardens and a flag.
                new Box(3, 1.25f, 3, 1, 1.2f, 1, BoxType.FLAME, 0),
                new Box(12, 1.25f, 12, 1, 1.2f, 1, BoxType.FLAME, 0),
                new Box(2, 1.25f, 11, 3, 0.7f, 3, BoxType.PARK, 0),
                new Box(11, 1.25f, 2, 3, 0.7f, 3, BoxType.PARK, 0),
                new Box(12, 1.25f, 5, 1, 6f, 1, BoxType.POLE, 0),
                new Box(13, 5.25f, 5, 2, 1.5f, 1, BoxType.FLAG, 0)), List.of(
                // A long memorial wall, a flame before it, and gardens to the sides.
                new Box(1, 1f, 1, 14, 0.25f, 14, BoxType.PLAZA, 0),
                new Box(2, 1.25f, 3, 12, 3f, 1, BoxType.MONUMENT, 0),
                new Box(3, 4.25f, 3, 10, 0.6f, 1, BoxType.MONUMENT, 1),
                new Box(6, 1.25f, 8, 4, 0.8f, 4, BoxType.MONUMENT, 0),
                new Box(7, 2.05f, 9, 2, 1.8f, 2, BoxType.FLAME, 0),
                new Box(2, 1.25f, 12, 2, 2f, 2, BoxType.PARK, 0),
                new Box(12, 1.25f, 12, 2, 2f, 2, BoxType.PARK, 0),
                new Box(4, 1.25f, 13, 1, 6f, 1, BoxType.POLE, 0),
                new Box(5, 5.25f, 13, 2, 1.5f, 1, BoxType.FLAG, 0)));
        List<Layout> out = new ArrayList<>();
        for (List<Box> design : designs) {
            out.add(new Layout(design));
            // Two quarter-turns send x to 16 - x - w and z to 16 - z - d. The 14-wide plaza at 1
            // maps to 16 - 1 - 14 = 1, so it stays put.
            out.add(new Layout(design.stream().map(CityLayouts::rotate90).map(CityLayouts::rotate90).toList()));
        }
        return List.copyOf(out);
    }

    /**
     * Station: a road, tracks and a platform running the length of the site, with the station
     * building beside them. Each design is carried as authored and turned three quarters.
     */
    private static List<Layout> stationLayouts() {
        List<List<Box>> designs = List.of(List.of(
                // The road, the track and the platform along the site's length.
                new Box(0, 1f, 7, 16, 0.1f, 2, BoxType.ROADWAY, 0),
                new Box(0, 1f, 10, 16, 0.3f, 2, BoxType.RAIL, 0),
                new Box(1, 1f, 12, 14, 0.6f, 1, BoxType.PLAZA, 0),
                // The station hall and its canopy over the platform.
                new Box(2, 1f, 13, 12, 3.5f, 3, BoxType.BUILDING, 0),
                new Box(2, 3.2f, 12, 12, 0.4f, 1, BoxType.DETAIL, 0),
                // A tower between two smaller blocks.
                new Box(7, 1f, 1, 2, 7f, 2, BoxType.BUILDING, 1),
                new Box(1, 1f, 2, 4, 2f, 4, BoxType.BUILDING, 2),
                new Box(11, 1f, 2, 4, 2.5f, 4, BoxType.BUILDING, 3)), List.of(
                // A road, two tracks with a platform between them, and the station hall.
                new Box(0, 1f, 7, 16, 0.1f, 2, BoxType.ROADWAY, 0),
                new Box(0, 1f, 10, 16, 0.3f, 2, BoxType.RAIL, 0),
                new Box(0, 1f, 13, 16, 0.3f, 2, BoxType.RAIL, 1),
                new Box(0, 1f, 12, 16, 0.5f, 1, BoxType.PLAZA, 0),
                new Box(3, 1f, 1, 10, 4f, 5, BoxType.BUILDING, 0),
                new Box(4, 5f, 2, 8, 1.5f, 3, BoxType.DETAIL, 0)));
        // Index 2n is design n as authored and 2n + 1 is its turned copy.
        List<Layout> out = new ArrayList<>();
        for (List<Box> design : designs) {
            out.add(new Layout(design));
            // The same design turned three quarters.
            out.add(new Layout(rotate(design, 3)));
        }
        return List.copyOf(out);
    }

    /**
     * Airport: a marked runway across the site, with the terminal, a control tower and
     * low buildings beside it. Each design is carried as authored and turned once.
     */
    private static List<Layout> airportLayouts() {
        List<List<Box>> designs = List.of(List.of(
                new Box(0, 1f, 5, 16, 0.15f, 4, BoxType.RUNWAY, 0),
                new Box(1, 1.15f, 7, 2, 0.05f, 1, BoxType.MARK, 0),
                new Box(5, 1.15f, 7, 2, 0.05f, 1, BoxType.MARK, 0),
                new Box(9, 1.15f, 7, 2, 0.05f, 1, BoxType.MARK, 0),
                new Box(13, 1.15f, 7, 2, 0.05f, 1, BoxType.MARK, 0),
                // The apron and the low blocks of the terminal, with a control tower.
                new Box(1, 1f, 10, 10, 0.1f, 1, BoxType.PLAZA, 0),
                new Box(2, 1f, 11, 7, 2.5f, 4, BoxType.BUILDING, 0),
                new Box(12, 1f, 12, 1, 6f, 1, BoxType.BUILDING, 1),
                new Box(11, 7f, 11, 3, 1.5f, 3, BoxType.DETAIL, 1),
                new Box(10, 1f, 1, 5, 2.5f, 3, BoxType.BUILDING, 2)), List.of(
                // A runway across the middle.
                new Box(0, 1f, 6, 16, 0.15f, 4, BoxType.RUNWAY, 0),
                new Box(2, 1.15f, 8, 2, 0.05f, 1, BoxType.MARK, 0),
                new Box(7, 1.15f, 8, 2, 0.05f, 1, BoxType.MARK, 0),
                new Box(12, 1.15f, 8, 2, 0.05f, 1, BoxType.MARK, 0),
                // The terminal and control tower on one side, two hangars on the other.
                new Box(1, 1f, 1, 8, 3f, 4, BoxType.BUILDING, 0),
                new Box(11, 1f, 2, 1, 7f, 1, BoxType.BUILDING, 1),
                new Box(10, 8f, 1, 3, 1.5f, 3, BoxType.DETAIL, 1),
                new Box(2, 1f, 12, 4, 2f, 3, BoxType.BUILDING, 2),
                new Box(8, 1f, 12, 4, 2f, 3, BoxType.BUILDING, 3)));
        List<Layout> out = new ArrayList<>();
        for (List<Box> design : designs) {
            out.add(new Layout(design));
            // One quarter-turn lays the runway along z instead of x. The first runway at x 0, z 5,
            // 16 by 4 becomes x 7, z 0, 4 by 16.
            out.add(new Layout(rotate(design, 1)));
        }
        return List.copyOf(out);
    }

    /**
     * Port: piers reaching out from one edge of the site, with warehouses and a crane behind
     * them. Two designs, each carried in all four rotations.
     */
    private static List<Layout> portLayouts() {
        // The piers start at z = 0, so the four rotations put the waterfront on each side of the
        // plot in turn.
        List<List<Box>> designs = List.of(List.of(
                // Two jetties reaching out over the water.
                new Box(2, 1f, 0, 2, 0.3f, 8, BoxType.PIER, 0),
                new Box(9, 1f, 0, 2, 0.3f, 6, BoxType.PIER, 1),
                // The dockside buildings, and the crane working the jetties.
                new Box(1, 1f, 10, 7, 3f, 5, BoxType.BUILDING, 0),
                new Box(9, 1f, 9, 5, 2.5f, 4, BoxType.BUILDING, 1),
                new Box(13, 1f, 6, 1, 5f, 1, BoxType.POLE, 0),
                new Box(13, 6f, 1, 1, 0.5f, 6, BoxType.CRANE, 0)), List.of(
                // One long quay along the edge, warehouses behind it and a crane over it.
                new Box(0, 1f, 0, 16, 0.4f, 3, BoxType.PIER, 0),
                new Box(2, 1f, 4, 3, 1.5f, 2, BoxType.BUILDING, 0),
                new Box(6, 1f, 4, 3, 2f, 2, BoxType.BUILDING, 1),
                new Box(2, 1f, 7, 3, 1f, 2, BoxType.BUILDING, 2),
                new Box(10, 1f, 8, 5, 3f, 6, BoxType.BUILDING, 3),
                new Box(11, 1f, 3, 1, 5f, 1, BoxType.POLE, 0),
                new Box(11, 6f, 0, 1, 0.5f, 5, BoxType.CRANE, 0)));
        List<Layout> out = new ArrayList<>();
        for (List<Box> design : designs) {
            for (int r = 0; r < 4; r++) {
                // The index is design * 4 + turns.
                out.add(new Layout(rotate(design, r)));
            }
        }
        return List.copyOf(out);
    }

    /**
     * Which works a given industry layout is: smelter, factory, machine works or electronics.
     *
     * <p>{@link #industryLayouts} appends a run of layouts per works kind in that fixed order,
     * so the kind follows from the index by arithmetic.
     */
    public static int industryTypeOf(int layout) {
        // This holds only while every run in industryLayouts has exactly INDUSTRY_VARIANTS
        // layouts, since a short run shifts every later kind. With layoutCount above 13, index 13
        // gives 13 / 6 = 2, the machine works.
        return Math.floorMod(layout, CityKind.INDUSTRY.layoutCount) / INDUSTRY_VARIANTS;
    }

    /** Layouts per works kind. */
    public static final int INDUSTRY_VARIANTS = 6;

    /**
     * Each works kind has its own fixed seed, so one kind's set does not change when another
     * kind's generator or draw count changes.
     */
    private static List<Layout> industryLayouts() {
        List<Layout> out = new ArrayList<>();
        // Appended in the order industryTypeOf decodes.
        out.addAll(unique(smelterLayout(), new Random(0x5E17)));
        out.addAll(unique(factoryLayout(), new Random(0x1AD057)));
        out.addAll(unique(machineLayout(), new Random(0x3AC4)));
        out.addAll(unique(electronicsLayout(), new Random(0xE1EC7)));
        return List.copyOf(out);
    }

    /** Draw until six distinct layouts exist, giving up after 3000 draws. */
    private static List<Layout> unique(Generator generator, Random r) {
        List<Layout> list = new ArrayList<>();
        // Stops at six layouts or 3000 draws, whichever comes first. A generator that keeps
        // repeating itself comes back with a short run.
        for (int attempt = 0; attempt < 3000 && list.size() < INDUSTRY_VARIANTS; attempt++) {
            Layout layout = generator.make(r);
            // Record equality compares every box, floats included, in order. A layout that differs
            // in a single height therefore counts as new.
            if (!list.contains(layout)) {
                list.add(layout);
            }
        }
        return list;
    }

    private interface Generator {
        Layout make(Random r);
    }

    /**
     * Smelter: a furnace drum with two stacks, a works house with a tall chimney, a small
     * office, and heaps of ore and gravel in the yard.
     */
    private static Generator smelterLayout() {
        return r -> {
            // occupied is indexed [x][z] over the 16 by 16 plot and records ground footprints
            // only.
            boolean[][] occupied = new boolean[16][16];
            List<Box> boxes = new ArrayList<>();
            List<Integer> quadrants = new ArrayList<>(List.of(0, 1, 2, 3));
            Collections.shuffle(quadrants, r);

            // The furnace plant: a big drum block and two stacks.
            int q = quadrants.get(0);
            // Offsets 0..2 keep the 3-wide furnace inside the quadrant, reaching at most QX + 4.
            int fx = QX[q] + r.nextInt(3);
            int fz = QZ[q] + r.nextInt(3);
            mark(occupied, fx, fz, 3, 3);
            float furnace = 5 + r.nextInt(3);
            boxes.add(new Box(fx, 1f, fz, 3, furnace, 3, BoxType.TANK, 0));
            // The stacks stand on the furnace top at opposite corners, (fx, fz) and (fx + 2, fz +
            // 2), so they are not marked as ground.
            boxes.add(new Box(fx, 1 + furnace, fz, 1, 3 + r.nextInt(3), 1, BoxType.CHIMNEY, 0));
            boxes.add(new Box(fx + 2, 1 + furnace, fz + 2, 1, 2 + r.nextInt(3), 1, BoxType.CHIMNEY, 0));

            // The works house.
            q = quadrants.get(1);
            int w = 5;
            int d = 3 + r.nextInt(3);
            // A width of 5 leaves QUAD - 5 + 1 = 2 start columns, QX or QX + 1.
            int x = QX[q] + r.nextInt(QUAD - w + 1);
            int z = QZ[q] + r.nextInt(QUAD - d + 1);
            mark(occupied, x, z, w, d);
            boxes.add(new Box(x, 1f, z, w, 2.5f, d, BoxType.BUILDING, 0));
            // The tall chimney rises from the ground in the house's last column and stands well
            // above the 2.5 roof.
            boxes.add(new Box(x + w - 1, 1f, z, 1, 7 + r.nextInt(4), 1, BoxType.CHIMNEY, 0));

            // The small office.
            q = quadrants.get(3);
            // Slot 3 is also a yard below. The office is marked first so heaps there avoid it,
            // while slot 2 holds only heaps. Offsets 0..3 keep the 2 by 2 office inside the
            // quadrant.
            int ox = QX[q] + r.nextInt(4);
            int oz = QZ[q] + r.nextInt(4);
            mark(occupied, ox, oz, 2, 2);
            boxes.add(new Box(ox, 1f, oz, 2, 2 + r.nextInt(2), 2, BoxType.BUILDING, 1));

            // The yard, with heaps wherever they fit.
            for (int k = 2; k < 4; k++) {
                q = quadrants.get(k);
                for (int t = 0; t < 2; t++) {
                    int px = QX[q] + r.nextInt(4);
                    int pz = QZ[q] + r.nextInt(4);
                    // A heap that would land on occupied ground is dropped, not retried, so a
                    // layout has zero to four heaps. Gap 0 lets heaps sit flush against each
                    // other.
                    if (overlaps(occupied, px, pz, 3, 3, 0)) {
                        continue;
                    }
                    mark(occupied, px, pz, 3, 3);
                    // Ore heaps alternating with slag heaps.
                    boolean ore = (k + t) % 2 == 0;
                    // (k + t) % 2 gives ore then gravel in slot 2, and gravel then ore in slot 3.
                    boxes.add(new Box(px, 1f, pz, 3, 0.8f, 3, ore ? BoxType.ORE : BoxType.GRAVEL, 0));
                    // A 1 by 1 cap sits on the heap's centre cell, on top of the 0.8 base at 1 +
                    // 0.8.
                    boxes.add(new Box(px + 1, 1.8f, pz + 1, 1, 0.5f, 1, ore ? BoxType.ORE : BoxType.GRAVEL, 0));
                }
            }
            return new Layout(List.copyOf(boxes));
        };
    }

    /**
     * Factory: two to four halls, each with a row of roof lights and one or two chimneys,
     * and storage tanks in the quadrants left over.
     */
    private static Generator factoryLayout() {
        return r -> {
            boolean[][] occupied = new boolean[16][16];
            List<Box> boxes = new ArrayList<>();
            List<Integer> quadrants = new ArrayList<>(List.of(0, 1, 2, 3));
            Collections.shuffle(quadrants, r);
            // Two to four halls. With four, no quadrant is left for tanks.
            int halls = 2 + r.nextInt(3);
            int index = 0;
            for (int i = 0; i < 4; i++) {
                int q = quadrants.get(i);
                if (i < halls) {
                    int w = 4 + r.nextInt(3);
                    int d = 3 + r.nextInt(4);
                    int x = QX[q] + r.nextInt(QUAD - w + 1);
                    int z = QZ[q] + r.nextInt(QUAD - d + 1);
                    // Heights are 2, 2.5, 3 or 3.5.
                    float h = 2f + r.nextInt(4) * 0.5f;
                    mark(occupied, x, z, w, d);
                    boxes.add(new Box(x, 1f, z, w, h, d, BoxType.BUILDING, index));
                    // A run of clerestory windows atop the shed.
                    for (int k = 0; k + 1 < w; k += 2) {
                        // Strips go at k = 0, 2, 4 while k + 1 < w. A 4- or 5-wide hall gets two,
                        // a 6-wide hall three.
                        boxes.add(new Box(x + k, 1 + h, z, 1, 0.6f, d, BoxType.DETAIL, index));
                    }
                    index++;
                    // One chimney, sometimes two, on free ground in the quadrant.
                    int chimneys = 1 + (r.nextFloat() < 0.4f ? 1 : 0);
                    for (int c = 0; c < chimneys; c++) {
                        // Up to 20 random cells are tried, and if all are taken the chimney is
                        // skipped. Only its single cell is marked.
                        for (int t = 0; t < 20; t++) {
                            int cx = QX[q] + r.nextInt(QUAD);
                            int cz = QZ[q] + r.nextInt(QUAD);
                            if (!occupied[cx][cz]) {
                                occupied[cx][cz] = true;
                                boxes.add(new Box(cx, 1f, cz, 1, 6 + r.nextInt(5), 1, BoxType.CHIMNEY, 0));
                                break;
                            }
                        }
                    }
                } else {
                    // Up to two storage tanks.
                    for (int t = 0; t < 2; t++) {
                        // Offsets 0..4 keep the 2 by 2 tank inside the quadrant, and gap 1 keeps a
                        // free cell around it. With only two tries, a quadrant gets zero to two
                        // tanks.
                        int x = QX[q] + r.nextInt(5);
                        int z = QZ[q] + r.nextInt(5);
                        if (overlaps(occupied, x, z, 2, 2, 1)) {
                            continue;
                        }
                        mark(occupied, x, z, 2, 2);
                        boxes.add(new Box(x, 1f, z, 2, 2f + r.nextInt(2) * 0.5f, 2, BoxType.TANK, 0));
                    }
                }
            }
            return new Layout(List.copyOf(boxes));
        };
    }

    /**
     * Electronics plant: two or three plain flat-roofed halls with rooftop units, and up to
     * two low tanks. Its tell is volume without chimneys.
     */
    private static Generator electronicsLayout() {
        return r -> {
            boolean[][] occupied = new boolean[16][16];
            List<Box> boxes = new ArrayList<>();
            List<Integer> quadrants = new ArrayList<>(List.of(0, 1, 2, 3));
            Collections.shuffle(quadrants, r);
            // With two or three halls, quadrants.get(halls) below is always slot 2 or 3, a
            // quadrant without a hall.
            int halls = 2 + r.nextInt(2);
            for (int k = 0; k < halls; k++) {
                int q = quadrants.get(k);
                int w = 5 + r.nextInt(2);
                int d = 4 + r.nextInt(3);
                int x = QX[q] + r.nextInt(QUAD - w + 1);
                int z = QZ[q] + r.nextInt(QUAD - d + 1);
                float h = 2.5f + r.nextInt(3) * 0.5f;
                mark(occupied, x, z, w, d);
                // The hall index alternates 3, 4, 3.
                boxes.add(new Box(x, 1f, z, w, h, d, BoxType.BUILDING, 3 + k % 2));
                // Rooftop service units along the roof.
                for (int row = 0; row + 1 < d; row += 2) {
                    // Units are inset one cell from each side, w - 2 wide, on rows 0, 2 and 4
                    // while row + 1 < d. A 4- or 5-deep hall gets two, a 6-deep hall three.
                    boxes.add(new Box(x + 1, 1 + h, z + row, w - 2, 0.2f, 1, BoxType.DETAIL, 5));
                }
            }
            // Up to two tanks in the next quadrant.
            int q = quadrants.get(halls);
            int placed = 0;
            // At most 20 tries, and placed caps the count at two.
            for (int t = 0; t < 20 && placed < 2; t++) {
                int x = QX[q] + r.nextInt(5);
                int z = QZ[q] + r.nextInt(5);
                if (overlaps(occupied, x, z, 2, 2, 1)) {
                    continue;
                }
                mark(occupied, x, z, 2, 2);
                boxes.add(new Box(x, 1f, z, 2, 1.5f + r.nextInt(2) * 0.5f, 2, BoxType.TANK, 0));
                placed++;
            }
            return new Layout(List.copyOf(boxes));
        };
    }

    /**
     * Machine works: two sheds spanning their quadrants, each with an overhead crane beam on
     * the roof, a yard of small machines, and an office with a chimney beside it.
     */
    private static Generator machineLayout() {
        return r -> {
            boolean[][] occupied = new boolean[16][16];
            List<Box> boxes = new ArrayList<>();
            List<Integer> quadrants = new ArrayList<>(List.of(0, 1, 2, 3));
            Collections.shuffle(quadrants, r);
            // Two tall sheds.
            for (int k = 0; k < 2; k++) {
                int q = quadrants.get(k);
                int d = 4 + r.nextInt(3);
                int z = QZ[q] + r.nextInt(QUAD - d + 1);
                float h = 3f + r.nextInt(3) * 0.5f;
                // The shed spans the full quadrant width from QX; only its depth and z are drawn.
                mark(occupied, QX[q], z, QUAD, d);
                boxes.add(new Box(QX[q], 1f, z, QUAD, h, d, BoxType.BUILDING, k));
                // The beam runs across the roof on row z + d / 2: z + 2 for depth 4 or 5, and z +
                // 3 for depth 6.
                boxes.add(new Box(QX[q], 1 + h, z + d / 2, QUAD, 0.8f, 1, BoxType.CRANE, 0));
            }
            // The yard of machines.
            int yard = quadrants.get(2);
            int machines = 2 + r.nextInt(3);
            int placed = 0;
            // Two to four machines, each 1 or 2 on a side with a free cell around it, in at most
            // 40 tries. The yard can come back with fewer.
            for (int t = 0; t < 40 && placed < machines; t++) {
                int w = 1 + r.nextInt(2);
                int d = 1 + r.nextInt(2);
                int x = QX[yard] + r.nextInt(QUAD - w + 1);
                int z = QZ[yard] + r.nextInt(QUAD - d + 1);
                if (overlaps(occupied, x, z, w, d, 1)) {
                    continue;
                }
                mark(occupied, x, z, w, d);
                // The machine index cycles 1, 2, 3, 1.
                boxes.add(new Box(x, 1f, z, w, 1f + r.nextInt(2) * 0.5f, d, BoxType.DETAIL, 1 + placed % 3));
                placed++;
            }
            // The office.
            int office = quadrants.get(3);
            // Offsets 0..2 keep the 3 by 3 office inside the quadrant.
            int ox = QX[office] + r.nextInt(3);
            int oz = QZ[office] + r.nextInt(3);
            mark(occupied, ox, oz, 3, 3);
            boxes.add(new Box(ox, 1f, oz, 3, 2.5f + r.nextInt(3) * 0.5f, 3, BoxType.BUILDING, 2));
            // The chimney takes the first free cell of up to 20 random tries and is not marked, as
            // nothing is placed after it. If every try hits the office, there is no chimney.
            for (int t = 0; t < 20; t++) {
                int x = QX[office] + r.nextInt(QUAD);
                int z = QZ[office] + r.nextInt(QUAD);
                if (!occupied[x][z]) {
                    boxes.add(new Box(x, 1f, z, 1, 4 + r.nextInt(2), 1, BoxType.CHIMNEY, 0));
                    break;
                }
            }
            return new Layout(List.copyOf(boxes));
        };
    }

    /**
     * Farmland: one quadrant holds the farmstead (barn, silo and farmhouse), the other three
     * are filled with bands of crop rows along whichever axis the draw favours.
     */
    private static List<Layout> farmLayouts() {
        List<Layout> out = new ArrayList<>();
        // A fixed seed gives the same set every run, as long as the order and number of draws
        // below stay the same.
        Random r = new Random(0xFA12);
        // Stops at layoutCount distinct layouts or 2000 attempts, so the set can come back short.
        for (int attempt = 0; attempt < 2000 && out.size() < CityKind.FARMLAND.layoutCount; attempt++) {
            List<Box> boxes = new ArrayList<>();
            int farmstead = r.nextInt(4);
            for (int q = 0; q < 4; q++) {
                int qx = QX[q];
                int qz = QZ[q];
                if (q == farmstead) {
                    // Barn and silo at the quadrant's origin corner.
                    boxes.add(new Box(qx, 1f, qz, 3, 2.5f, 4, BoxType.BUILDING, 0));
                    // The barn covers qx..qx + 2 by qz..qz + 3. The silo covers qx + 4..qx + 5 by
                    // qz..qz + 1, and the farmhouse qx + 3..qx + 5 by qz + 4..qz + 5. The three
                    // never overlap and all stay inside the quadrant.
                    boxes.add(new Box(qx + 4, 1f, qz, 2, 4 + r.nextInt(2), 2, BoxType.TANK, 0));
                    // The farmhouse beside the barn.
                    boxes.add(new Box(qx + 3, 1f, qz + 4, 3, 2f, 2, BoxType.BUILDING, 1));
                } else {
                    // Three bands two blocks wide filling the quadrant.
                    boolean alongX = r.nextBoolean();
                    // Three bands 2 wide fill QUAD = 6 exactly.
                    for (int k = 0; k < 3; k++) {
                        // Each band draws its own crop.
                        int crop = r.nextInt(3);
                        // Each crop stands a different height, so neighbouring bands read
                        // differently.
                        float h = 0.3f + crop * 0.15f;
                        // Heights come out 0.3, 0.45 or 0.6. The crop number is also stored as the
                        // box index.
                        if (alongX) {
                            boxes.add(new Box(qx, 1f, qz + 2 * k, QUAD, h, 2, BoxType.CROP, crop));
                        } else {
                            boxes.add(new Box(qx + 2 * k, 1f, qz, 2, h, QUAD, BoxType.CROP, crop));
                        }
                    }
                }
            }
            Layout layout = new Layout(List.copyOf(boxes));
            if (!out.contains(layout)) {
                out.add(layout);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Mine: a headframe of two poles and a cross beam, two buildings, and heaps of ore and
     * gravel. Carried in all four rotations.
     */
    private static List<Layout> mineLayouts() {
        List<Box> design = List.of(
                new Box(2, 1f, 2, 1, 7f, 1, BoxType.POLE, 0),
                new Box(4, 1f, 2, 1, 7f, 1, BoxType.POLE, 0),
                new Box(1, 8f, 2, 5, 0.6f, 1, BoxType.CRANE, 0),
                new Box(2, 1f, 4, 3, 1.5f, 3, BoxType.BUILDING, 0),
                new Box(9, 1f, 2, 5, 2.5f, 4, BoxType.BUILDING, 1),
                // Stepped heaps of ore and of gravel.
                new Box(1, 1f, 9, 5, 1f, 5, BoxType.ORE, 0),
                new Box(2, 2f, 10, 3, 1f, 3, BoxType.ORE, 0),
                new Box(9, 1f, 9, 6, 0.6f, 6, BoxType.GRAVEL, 0),
                new Box(10, 1.6f, 10, 4, 0.8f, 4, BoxType.GRAVEL, 0),
                new Box(11, 2.4f, 11, 2, 0.8f, 2, BoxType.GRAVEL, 0));
        List<Layout> out = new ArrayList<>();
        for (int r = 0; r < 4; r++) {
            out.add(new Layout(rotate(design, r)));
        }
        return List.copyOf(out);
    }

    /**
     * Lumberyard: stacks of logs, the sawmill shed, and two trees.
     * Rotations give the log piles every corner.
     */
    private static List<Layout> lumberLayouts() {
        List<Box> design = List.of(
                // The sawmill shed.
                new Box(1, 1f, 1, 6, 3f, 4, BoxType.BUILDING, 0),
                new Box(1, 4f, 2, 6, 0.8f, 2, BoxType.DETAIL, 0),
                // Stacked lengths: layered piles of horizontal logs.
                new Box(9, 1f, 1, 6, 0.8f, 1, BoxType.LOG, 0),
                new Box(9, 1f, 2, 6, 0.8f, 1, BoxType.LOG, 0),
                new Box(9, 1f, 3, 6, 0.8f, 1, BoxType.LOG, 0),
                new Box(9, 1.8f, 2, 6, 0.8f, 1, BoxType.LOG, 0),
                new Box(1, 1f, 10, 5, 0.8f, 1, BoxType.LOG, 0),
                new Box(1, 1f, 11, 5, 0.8f, 1, BoxType.LOG, 0),
                new Box(1, 1f, 12, 5, 0.8f, 1, BoxType.LOG, 0),
                new Box(1, 1.8f, 11, 5, 0.8f, 1, BoxType.LOG, 0),
                // A live tree.
                new Box(11, 1f, 11, 1, 2f, 1, BoxType.LOG, 0),
                new Box(10, 3f, 10, 3, 2f, 3, BoxType.LEAVES, 0),
                // A second tree.
                new Box(13, 1f, 13, 1, 2f, 1, BoxType.LOG, 0),
                new Box(12, 3f, 12, 3, 2f, 3, BoxType.LEAVES, 0));
        List<Layout> out = new ArrayList<>();
        for (int r = 0; r < 4; r++) {
            out.add(new Layout(rotate(design, r)));
        }
        return List.copyOf(out);
    }

    /** Apply the same quarter-turn about the plot {@code times} over. */
    private static List<Box> rotate(List<Box> boxes, int times) {
        // With times 0 the input list itself comes back. times is not reduced mod 4, so 5 costs
        // five turns and gives the same result as 1.
        List<Box> result = boxes;
        for (int i = 0; i < times; i++) {
            result = result.stream().map(CityLayouts::rotate90).toList();
        }
        return result;
    }

    /** One quarter-turn about the plot centre; dimensions swap, everything else carries. */
    private static Box rotate90(Box b) {
        // Here x' = 16 - (z + d) and z' = x, with w and d swapped. For example, x 1, z 1, 6 wide
        // and 5 deep becomes x 10, z 1, 5 wide and 6 deep. Four turns give back the original box.
        return new Box(16 - (b.z() + b.d()), b.y(), b.x(), b.d(), b.h(), b.w(), b.type(), b.index());
    }

    private static List<Layout> generate(CityKind kind) {
        List<Layout> out = new ArrayList<>();
        // The seed depends on the kind's ordinal, so reordering the CityKind constants changes the
        // layouts of every generated kind. Changing the number or order of draws in tryGenerate
        // does the same.
        Random random = new Random(0x5EED_0000 + kind.ordinal() * 7919L);
        // Null draws and repeats are skipped, and after 10 000 attempts the set can come back
        // below layoutCount.
        for (int attempt = 0; attempt < 10_000 && out.size() < kind.layoutCount; attempt++) {
            Layout layout = tryGenerate(kind, random);
            if (layout != null && !out.contains(layout)) {
                out.add(layout);
            }
        }
        return List.copyOf(out);
    }

    private static Layout tryGenerate(CityKind kind, Random r) {
        // The target building count is in minBoxes..maxBoxes inclusive. A maxBoxes below minBoxes
        // makes nextInt throw.
        int target = kind.minBoxes + r.nextInt(kind.maxBoxes - kind.minBoxes + 1);
        boolean[][] occupied = new boolean[16][16];
        List<Box> boxes = new ArrayList<>();
        List<Integer> order = new ArrayList<>(List.of(0, 1, 2, 3));
        Collections.shuffle(order, r);
        // The first four buildings go one to each quadrant in shuffled order; later ones pick
        // a quadrant at random. Quadrants that stay empty are counted for the open ground below.
        int[] used = new int[4];
        int buildings = 0;
        // A failed placement still uses up one of the 80 attempts. While fewer than four buildings
        // stand, a retry stays on the same quadrant, so the first four buildings placed take one
        // quadrant each.
        for (int attempt = 0; attempt < 80 && buildings < target; attempt++) {
            int q = buildings < QUAD_COUNT ? order.get(buildings) : r.nextInt(4);
            // A city's first building is its tower and may take a wider footprint.
            boolean tower = kind == CityKind.CITY && buildings == 0;
            // Sizes need minSize <= maxSize <= QUAD, and minSize <= 4 for a city. Otherwise a
            // nextInt bound below reaches zero or less and throws.
            int maxSize = tower ? 4 : kind.maxSize;
            int w = kind.minSize + r.nextInt(maxSize - kind.minSize + 1);
            int d = kind.minSize + r.nextInt(maxSize - kind.minSize + 1);
            int x = QX[q] + r.nextInt(QUAD - w + 1);
            int z = QZ[q] + r.nextInt(QUAD - d + 1);
            // Requires gap free cells between the new footprint and existing buildings. Cells
            // outside the plot are ignored.
            if (overlaps(occupied, x, z, w, d, kind.gap)) {
                continue;
            }
            // first is true only for the first building placed, so only that one draws from the
            // tall range.
            float h = height(kind, r, buildings == 0);
            mark(occupied, x, z, w, d);
            boxes.add(new Box(x, 1f, z, w, h, d, BoxType.BUILDING, buildings));
            used[q]++;
            // Detail atop towers: a spire, drum, or small block on big city buildings.
            if (h >= 8f && w >= 2 && d >= 2 && r.nextBoolean()) {
                int dx = x + r.nextInt(w - 1);
                int dz = z + r.nextInt(d - 1);
                boxes.add(new Box(dx, 1 + h, dz, 1, 1 + r.nextInt(2), 1, BoxType.DETAIL, buildings));
            }
            buildings++;
        }
        // The draw is discarded when fewer than minBoxes buildings fit in 80 attempts.
        if (buildings < kind.minBoxes) {
            return null;
        }
        // Empty quadrants usually become a park, or a field in the countryside.
        for (int q = 0; q < 4; q++) {
            // nextFloat is drawn only for empty quadrants, and ground is laid when it is at most
            // 0.6, about six times in ten. The box index holds the quadrant number.
            if (used[q] <= 0 && !(r.nextFloat() > 0.6f)) {
                boolean rural = kind == CityKind.SETTLEMENT || kind == CityKind.VILLAGE;
                boxes.add(new Box(QX[q], 1f, QZ[q], QUAD, 0.25f, QUAD, rural ? BoxType.FARM : BoxType.PARK, q));
            }
        }
        return new Layout(List.copyOf(boxes));
    }

    /** How many quarters the spread pass claims before it starts doubling up. */
    private static final int QUAD_COUNT = 4;

    private static float height(CityKind kind, Random r, boolean first) {
        // Town: the first building is 6 to 9 and the others 3 to 8, in half steps. Village: 2 to
        // 4.5. Settlement: 1.5 to 3. Default: the first is 11 to 15 in whole blocks and the others
        // 4 to 11 in half steps.
        return switch (kind) {
            case TOWN -> first ? 6f + r.nextInt(7) * 0.5f : 3f + r.nextInt(11) * 0.5f;
            case VILLAGE -> 2f + r.nextInt(6) * 0.5f;
            case SETTLEMENT -> 1.5f + r.nextInt(4) * 0.5f;
            // Larger kinds get the tallest towers.
            default -> first ? 11f + r.nextInt(5) : 4f + r.nextInt(15) * 0.5f;
        };
    }

    private static boolean overlaps(boolean[][] occupied, int x, int z, int w, int d, int gap) {
        // Scans the rectangle grown by gap on every side, clipped to the plot, so a footprint at
        // the edge is still tested.
        for (int i = x - gap; i < x + w + gap; i++) {
            for (int j = z - gap; j < z + d + gap; j++) {
                if (i >= 0 && i < 16 && j >= 0 && j < 16 && occupied[i][j]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void mark(boolean[][] occupied, int x, int z, int w, int d) {
        // There is no bounds check here. Callers must keep x..x + w - 1 and z..z + d - 1 within
        // 0..15, or this throws ArrayIndexOutOfBoundsException.
        for (int i = x; i < x + w; i++) {
            for (int j = z; j < z + d; j++) {
                occupied[i][j] = true;
            }
        }
    }
}
