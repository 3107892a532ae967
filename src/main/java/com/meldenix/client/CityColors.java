package com.meldenix.client;

import com.meldenix.city.CityKind;

/**
 * Block tints for city cells, roads and border gates. The city model ({@code CityBakedModel})
 * draws white quads and names each part by its tint index; this picks the part's colour from the
 * cell's era, its nation's colour and its state. Called on chunk-building threads: pure.
 */
public final class CityColors {
    private CityColors() {}

    /** Wall colours per era (founding timber, industrial brick, modern concrete, future white). */
    private static final int[][] WALLS = {
        {0xD8C8A8, 0xC9B38A, 0xE2D6BC, 0xB89A6E, 0xCFC2A4, 0xA88B65},
        {0xA5533C, 0x8E4A36, 0xB86A4E, 0x7D5A48, 0xC08B6B, 0x9C6B55},
        {0xC7CCD1, 0xA9B4BF, 0xD9D4CC, 0x8FA3B5, 0xBFC6C9, 0x9AA5A8},
        {0xE6F0F5, 0xC5E3EA, 0xDDE6F7, 0xB0D6E0, 0xF0F0FF, 0xA8C8E8},
    };
    /** Roof colours per era (thatch, slate and tile, flat grey, solar glass). */
    private static final int[][] ROOFS = {
        {0x8A6A3E, 0x6E5233, 0x9B7B4A, 0x7A5C36, 0xA0844F, 0x5F4A30},
        {0x5A4B48, 0x7A3B2E, 0x4F5558, 0x6B4238, 0x5E5E62, 0x84503C},
        {0x5C6166, 0x707880, 0x4A4F55, 0x666A70, 0x7D8288, 0x55595E},
        {0x2E4A6B, 0x3A6E8C, 0x5E7F99, 0x34597A, 0x4C7FA3, 0x2A3F5C},
    };
    /** Road surface per era: dirt, cobbles, asphalt, composite. */
    private static final int[] ROADS = {0x9B7E55, 0x7C7C78, 0x3F4145, 0x4A5560};
    /** Lit windows (four tints so a wall reads varied). */
    private static final int[] WINDOWS = {0xFFE6A0, 0xFFD27A, 0xCFE8FF, 0xFFF4D6};
    /** Crops: ripe, growing, young. */
    private static final int[] CROPS = {0xC8B040, 0x8DB040, 0x6E9A30};
    /** Tints 24..39: rail, runway, mark, pier, crane, chimney, tank, three crops, log, ore, gravel,
     *  glow, spire, flame. */
    private static final int[] PARTS = {0x5A4A3E, 0x3A3C40, 0xF2F2F2, 0x8B6B4A, 0xE0B030, 0x7A4034,
        0xB8BCC0, 0, 0, 0, 0x6B4F2E, 0x8C7E70, 0x8F8A84, 0xFFE080, 0xD9DEE6, 0xFF7A1A};
    /** Tints of the route and border gate models: road, rail bed, rails, bridge, gate posts, barrier. */
    private static final int[] ROUTE = {0x6E6A64, 0x5A4636, 0xB8BCC4, 0x9A948A, 0xD8D2C0, 0xC83C32};

    /** The colour of one part of a city cell. */
    public static int color(CityKind kind, int tintIndex, int colorSeed, int civColor, int era, int damage, int ruin) {
        int e = Math.max(0, Math.min(3, era));
        int seed = colorSeed & 0x7FFFFFFF;
        int c;
        boolean lit = false;
        if (tintIndex == 0) {
            c = ground(kind, e);
        } else if (tintIndex == 1) {
            c = ROADS[e];
        } else if (tintIndex <= 7) {
            // Walls vary per cell and lean a little towards the nation's colour.
            c = mix(WALLS[e][(tintIndex - 2 + seed) % 6], civColor, 0.2);
        } else if (tintIndex <= 13) {
            c = mix(ROOFS[e][(tintIndex - 8 + seed / 6) % 6], civColor, 0.35);
        } else if (tintIndex == 14) {
            c = 0x4E8A3A;
        } else if (tintIndex == 15) {
            c = 0x7A5A35;
        } else if (tintIndex == 16) {
            c = e == 0 ? 0xB8A98A : 0xC2B8A3;
        } else if (tintIndex == 17) {
            c = civColor;
        } else if (tintIndex == 18) {
            c = 0xBFBFBF;
        } else if (tintIndex <= 22) {
            c = WINDOWS[(tintIndex - 19 + seed) % 4];
            lit = true;
        } else if (tintIndex == 23) {
            c = 0xFFF2B0;
            lit = true;
        } else if (tintIndex >= 31 && tintIndex <= 33) {
            c = CROPS[tintIndex - 31];
        } else if (tintIndex >= 24 && tintIndex <= 39) {
            c = PARTS[tintIndex - 24];
            lit = tintIndex == 37 || tintIndex == 39;
        } else {
            c = 0xA0A0A0;
        }
        if (ruin > 0) {
            // Ruins fade to weathered stone, more with each stage, and nothing glows.
            return darken(mix(c, 0x8A8580, 0.35 + 0.15 * Math.min(4, ruin)), 0.1);
        }
        if (damage > 0 && !lit) {
            c = darken(mix(c, 0x6A6660, 0.15 * damage), 0.12 * damage);
        } else if (damage >= 2) {
            c = darken(c, 0.5); // lights of a wrecked district are mostly out
        }
        return c;
    }

    /** The colour of one part of a road or border gate. */
    public static int routeColor(int tintIndex) {
        return tintIndex >= 0 && tintIndex < ROUTE.length ? ROUTE[tintIndex] : 0xA0A0A0;
    }

    /** Ground pad: grass around villages, paving in later towns, soil, spoil or concrete at works. */
    private static int ground(CityKind kind, int era) {
        return switch (kind) {
            case FARMLAND -> 0x6B8E3A;
            case LUMBER, MEMORIAL -> 0x5F7A3A;
            case MINE -> 0x8A8178;
            case INDUSTRY, STATION, AIRPORT, PORT -> era == 0 ? 0x8F8470 : 0x8C8C88;
            case SETTLEMENT, VILLAGE -> 0x7BA05B;
            default -> era == 0 ? 0x86A35E : 0x9C9A92;
        };
    }

    private static int mix(int a, int b, double t) {
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    private static int darken(int c, double amount) {
        return mix(c, 0, amount);
    }
}
