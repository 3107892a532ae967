package com.meldenix.civ;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.RandomSource;

/**
 * Procedural 24x16 nation flag: one of a few stripe/field patterns, three palette
 * colors and an optional emblem (cross, star, circle...) drawn on top. Pure data +
 * a palette-to-texture rasterizer; no assets.
 */
public record Flag(int pattern, int c1, int c2, int c3, int emblem, int emblemColor) {
    public static final int W = 24;
    public static final int H = 16;

    public static final int PATTERNS = 13;
    public static final int EMBLEMS = 7; // 0 = none

    public static final int[] PALETTE = {
        0xC8102E, 0xF4F4F4, 0x0033A0, 0x1F2A5A, 0x007A3D, 0x0B4D2C, // red white blue green
        0xFFD100, 0xFF8200, 0x1A1A1A, 0x5BA4E6, 0x7A1F2B, 0x5B2A86, 0x008C8C, 0xC9A227
    };

    public Flag {
        pattern = Math.floorMod(pattern, PATTERNS);
        emblem = Math.floorMod(emblem, EMBLEMS);
        c1 &= 0xFFFFFF;
        c2 &= 0xFFFFFF;
        c3 &= 0xFFFFFF;
        emblemColor &= 0xFFFFFF;
    }

    /** Build a random flag; {@code mainColor} sets the loose theme. */
    public static Flag random(RandomSource r, int mainColor) {
        int c2 = contrasting(r, mainColor, -1);
        int c3 = contrasting(r, mainColor, c2);
        int emblem = r.nextFloat() < 0.4F ? 0 : 1 + r.nextInt(EMBLEMS - 1);
        int pattern = r.nextInt(PATTERNS);
        Flag draft = new Flag(pattern, mainColor, c2, c3, emblem, 0);
        // Emblem color is chosen AGAINST whatever is actually drawn behind it (the
        // pattern stripe), not just c1 in general, so the emblem doesn't vanish into
        // its own background.
        int under = draft.base(draft.emblemX(), draft.emblemY());
        int emblemColor = contrasting(r, under, -1);
        return new Flag(pattern, mainColor, c2, c3, emblem, emblemColor);
    }

    private static int contrasting(RandomSource r, int against, int avoid) {
        for (int attempt = 0; attempt < 30; attempt++) {
            int c = PALETTE[r.nextInt(PALETTE.length)];
            if (distance(c, against) > 140 && (avoid < 0 || distance(c, avoid) > 90)) return c;
        }
        return brightness(against) > 128 ? 0x1A1A1A : 0xF4F4F4;
    }

    private static double distance(int a, int b) {
        int dr = ((a >> 16) & 255) - ((b >> 16) & 255);
        int dg = ((a >> 8) & 255) - ((b >> 8) & 255);
        int db = (a & 255) - (b & 255);
        return Math.sqrt(dr * dr * 0.3 + dg * dg * 0.59 + db * db * 0.11) * 1.7;
    }

    private static int brightness(int c) {
        return (int) (((c >> 16) & 255) * 0.3 + ((c >> 8) & 255) * 0.59 + (c & 255) * 0.11);
    }

    /** A single representative color of the flag. */
    public int mapColor() {
        // Prefer a chromatic tone so a flag of two grays over a green doesn't read as gray.
        for (int c : new int[]{c1, c2, c3}) {
            int max = Math.max((c >> 16) & 255, Math.max((c >> 8) & 255, c & 255));
            int min = Math.min((c >> 16) & 255, Math.min((c >> 8) & 255, c & 255));
            if (max > 60 && max - min > 50) return c;
        }
        return c1;
    }

    public int pixel(int x, int y) {
        if (emblem != 0) {
            double ex = x + 0.5 - emblemX();
            double ey = y + 0.5 - emblemY();
            if (inEmblem(ex, ey)) return emblemColor;
        }
        return base(x, y);
    }

    /** RGB pixels (0xRRGGBB), row-major. */
    public int[] raster() {
        int[] out = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) out[y * W + x] = pixel(x, y);
        }
        return out;
    }

    private int base(double dx, double dy) {
        int x = (int) dx;
        int y = (int) dy;
        double u = (x + 0.5) / W; // 0..1 across
        double v = (y + 0.5) / H; // 0..1 down
        return switch (pattern) {
            case 0 -> v < 1 / 3.0 ? c1 : (v < 2 / 3.0 ? c2 : c3);          // horizontal stripes
            case 1 -> u < 1 / 3.0 ? c1 : (u < 2 / 3.0 ? c2 : c3);          // vertical stripes
            case 2 -> v < 0.5 ? c1 : c2;                                    // bicolor
            case 3 -> u < 1 / 3.0 ? c2 : c1;                                // hoist band
            case 4 -> (x >= 7 && x <= 9) || (y >= 7 && y <= 8) ? c2 : c1;   // cross
            case 5 -> { // saltire
                double fu = (x + 0.5) * H / W; // normalize so diagonals are ~square
                double fv = y + 0.5;
                boolean cross = Math.abs(fu - fv) < 1.3 || Math.abs(fu - (H - fv)) < 1.3;
                yield cross ? c2 : c1;
            }
            case 6 -> x < 11 && y < 8 ? c2 : ((y / 2) % 2 == 0 ? c1 : c3); // canton + striped field
            case 7 -> (sq(x + 0.5 - W / 2.0) + sq(y + 0.5 - H / 2.0)) < 4.6 * 4.6 ? c2 : c1; // sun
            case 8 -> (x + 0.5) * H / W + (y + 0.5) < H ? c1 : c2;          // diagonal split
            case 9 -> ((y * 5 / H) % 2 == 0) ? c1 : c2;                     // many stripes
            case 10 ->                                                       // chevron
                (x + 0.5) < 10.0 * (1 - Math.abs(y + 0.5 - H / 2.0) / (H / 2.0)) ? c2 : (v < 0.5 ? c1 : c3);
            case 11 -> x >= 2 && x < W - 2 && y >= 2 && y < H - 2 ? c1 : c2; // border
            default -> y >= 5 && y <= 10 ? c2 : c1;                         // horizontal bar
        };
    }

    private double emblemX() {
        return switch (pattern) {
            case 3 -> 4;      // hoist band
            case 6 -> 5.5;    // canton center
            case 10 -> 3.6;   // inside the chevron
            default -> 12;    // center
        };
    }

    private double emblemY() {
        return pattern == 6 ? 4 : H / 2.0; // canton's vertical center, not the flag's, for a top-corner one
    }

    private boolean inEmblem(double dx, double dy) {
        double r = Math.sqrt(dx * dx + dy * dy);
        return switch (emblem) {
            case 1 -> inStar(dx, dy, 3.4, 1.4);       // star (5-point)
            case 2 -> r < 2.7;                        // circle
            case 3 -> Math.abs(dx) + Math.abs(dy) < 3.3; // diamond
            case 4 -> r < 3.0 && sq(dx - 1.3) + sq(dy) > 2.5 * 2.5; // crescent
            case 5 -> r < 1.9 || (r < 3.6 && (Math.abs(dx) < 0.5 || Math.abs(dy) < 0.5 || Math.abs(Math.abs(dx) - Math.abs(dy)) < 0.5)); // sunburst
            case 6 -> (Math.abs(dx) < 0.9 && Math.abs(dy) < 3.2) || (Math.abs(dy) < 0.9 && Math.abs(dx) < 3.2); // cross
            default -> false;
        };
    }

    private static boolean inStar(double px, double py, double outer, double inner) {
        int n = 5;
        double[] xs = new double[2 * n];
        double[] ys = new double[2 * n];
        for (int i = 0; i < 2 * n; i++) {
            double ang = -Math.PI / 2 + i * Math.PI / n;
            double rad = (i % 2 == 0) ? outer : inner;
            xs[i] = Math.cos(ang) * rad;
            ys[i] = Math.sin(ang) * rad;
        }
        boolean in = false;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            if ((ys[i] > py) != (ys[j] > py) && (px < (xs[j] - xs[i]) * (py - ys[i]) / (ys[j] - ys[i]) + xs[i])) in = !in;
        }
        return in;
    }

    private static double sq(double v) {
        return v * v;
    }

    public int[] save() {
        return new int[]{pattern, c1, c2, c3, emblem, emblemColor};
    }

    public static Flag load(int[] a) {
        if (a.length < 6) return null;
        return new Flag(a[0], a[1], a[2], a[3], a[4], a[5]);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(pattern);
        buf.writeInt(c1);
        buf.writeInt(c2);
        buf.writeInt(c3);
        buf.writeVarInt(emblem);
        buf.writeInt(emblemColor);
    }

    public static Flag read(FriendlyByteBuf buf) {
        return new Flag(buf.readVarInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readVarInt(), buf.readInt());
    }
}
