package com.meldenix.client;

import java.util.List;

/**
 * A smooth path through an ordered list of points.
 *
 *  - CENTRIPETAL CATMULL-ROM through every point, so the path turns
 *    smoothly and never bulges outside a turn;
 *  - sampled at most SPACING apart along each segment, with travel time
 *    accumulated from per-point speeds;
 *  - a heading and horizontal turn per pose, taken over arc-length
 *    windows around the current position.
 */
final class SmoothPath {
    /** Maximum sample spacing along a segment's chord. */
    private static final double SPACING = 0.4;

    /** One display frame, interpolated along the path. */
    record Pose(double x, double y, double z, double dx, double dy, double dz, double turn) {}

    private final double[] xs, ys, zs, dist, times;

    private SmoothPath(double[] xs, double[] ys, double[] zs, double[] times) {
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
        this.times = times;
        this.dist = new double[xs.length];
        for (int i = 1; i < xs.length; i++) {
            dist[i] =
                    dist[i - 1]
                            + Math.sqrt(
                                    sq(xs[i] - xs[i - 1]) + sq(ys[i] - ys[i - 1]) + sq(zs[i] - zs[i - 1]));
        }
    }

    /** Total travel time along the path. */
    double duration() {
        return times[times.length - 1];
    }

    /**
     * Build the path through {@code pts} with per-point speeds
     * blended across each segment by a smoothstep; each segment gets at
     * least {@code bridge} samples.
     */
    static SmoothPath of(List<double[]> pts, double[] speeds, int bridge) {
        int n = pts.size();
        // Samples per segment, and in total.
        int[] segSteps = new int[n - 1];
        int total = 1;
        for (int i = 0; i < n - 1; i++) {
            double chord = Math.sqrt(dist2(pts.get(i), pts.get(i + 1)));
            segSteps[i] = Math.max(bridge, (int) Math.ceil(chord / SPACING));
            total += segSteps[i];
        }
        double[] xs = new double[total], ys = new double[total], zs = new double[total];
        double[] speedAt = new double[total];

        int k = 0;
        for (int i = 0; i < n - 1; i++) {
            double[] p1 = pts.get(i), p2 = pts.get(i + 1);
            double[] p0 = i > 0 ? pts.get(i - 1) : reflect(p1, p2);
            double[] p3 = i + 2 < n ? pts.get(i + 2) : reflect(p2, p1);
            int steps = segSteps[i];
            for (int s = 0; s < steps; s++) {
                double u = (double) s / steps;
                double[] c = centripetal(p0, p1, p2, p3, u);
                xs[k] = c[0];
                ys[k] = c[1];
                zs[k] = c[2];
                double s2 = u * u * (3 - 2 * u); // smoothstep speed blend
                speedAt[k] = speeds[i] + (speeds[i + 1] - speeds[i]) * s2;
                k++;
            }
        }
        double[] last = pts.get(n - 1);
        xs[k] = last[0];
        ys[k] = last[1];
        zs[k] = last[2];
        speedAt[k] = speeds[n - 1];

        // Time accumulates from the speed at each sample.
        double[] times = new double[total];
        for (int i = 1; i < total; i++) {
            double ds =
                    Math.sqrt(
                            sq(xs[i] - xs[i - 1]) + sq(ys[i] - ys[i - 1]) + sq(zs[i] - zs[i - 1]));
            double spd = Math.max(0.01, (speedAt[i] + speedAt[i - 1]) / 2);
            times[i] = times[i - 1] + ds / spd;
        }
        return new SmoothPath(xs, ys, zs, times);
    }

    // ── centripetal Catmull-Rom, non-uniform knots ──

    /** Evaluate segment [p1,p2] at u∈[0,1] with neighbours p0,p3. */
    private static double[] centripetal(double[] p0, double[] p1, double[] p2, double[] p3, double u) {
        double t0 = 0;
        double t1 = t0 + knot(p0, p1);
        double t2 = t1 + knot(p1, p2);
        double t3 = t2 + knot(p2, p3);
        double t = t1 + (t2 - t1) * u;
        double[] o = new double[3];
        for (int x = 0; x < 3; x++) {
            double a1 = lerp(p0[x], p1[x], t0, t1, t);
            double a2 = lerp(p1[x], p2[x], t1, t2, t);
            double a3 = lerp(p2[x], p3[x], t2, t3, t);
            double b1 = lerp(a1, a2, t0, t2, t);
            double b2 = lerp(a2, a3, t1, t3, t);
            o[x] = lerp(b1, b2, t1, t2, t);
        }
        return o;
    }

    private static double lerp(double a, double b, double ta, double tb, double t) {
        return a + (b - a) * (t - ta) / (tb - ta);
    }

    private static double knot(double[] a, double[] b) {
        return Math.max(1e-3, Math.pow(dist2(a, b), 0.25)); // √d, centripetal
    }

    /** Mirror {@code away} through {@code p}: a ghost point past the end. */
    private static double[] reflect(double[] p, double[] away) {
        return new double[] {2 * p[0] - away[0], 2 * p[1] - away[1], 2 * p[2] - away[2]};
    }

    private static double dist2(double[] a, double[] b) {
        return sq(a[0] - b[0]) + sq(a[1] - b[1]) + sq(a[2] - b[2]);
    }

    /** Position at arc-length {@code s}. */
    private double[] pointAt(double s) {
        s = Math.max(0, Math.min(dist[dist.length - 1], s));
        int lo = 0, hi = dist.length - 1;
        while (lo < hi - 1) {
            int m = (lo + hi) >>> 1;
            if (dist[m] <= s) lo = m;
            else hi = m;
        }
        double span = dist[hi] - dist[lo];
        double f = span <= 0 ? 0 : (s - dist[lo]) / span;
        return new double[] {
            xs[lo] + (xs[hi] - xs[lo]) * f,
            ys[lo] + (ys[hi] - ys[lo]) * f,
            zs[lo] + (zs[hi] - zs[lo]) * f
        };
    }

    /** Arc-length half-window for the heading. */
    private static final double LEAN = 0.8;
    /** Arc-length half-window for the turn. */
    private static final double TURN = 1.5;

    /**
     * The pose at {@code time} along the route: position, a unit
     * direction (chord over a window around the position), and the
     * horizontal turn ahead in signed radians.
     */
    Pose at(double time) {
        int lo = 0, hi = times.length - 1;
        time = Math.max(0, Math.min(duration(), time));
        while (lo < hi - 1) {
            int m = (lo + hi) >>> 1;
            if (times[m] <= time) lo = m;
            else hi = m;
        }
        double span = times[hi] - times[lo];
        double f = span <= 0 ? 0 : (time - times[lo]) / span;
        double x = xs[lo] + (xs[hi] - xs[lo]) * f;
        double y = ys[lo] + (ys[hi] - ys[lo]) * f;
        double z = zs[lo] + (zs[hi] - zs[lo]) * f;

        double s = dist[lo] + (dist[hi] - dist[lo]) * f;
        // Direction over an arc-length chord around the position.
        double[] a = pointAt(s - LEAN), b = pointAt(s + LEAN);
        double rx = b[0] - a[0], ry = b[1] - a[1], rz = b[2] - a[2];
        double len = Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (len > 1e-6) {
            rx /= len;
            ry /= len;
            rz /= len;
        } else {
            rx = 1;
        }
        // Turn: change in horizontal heading between the leg just walked
        // and the leg ahead; zero when either leg is too short to measure.
        double[] c = pointAt(s - TURN), e = pointAt(s + TURN);
        double ax = x - c[0], az = z - c[2];
        double gx = e[0] - x, gz = e[2] - z;
        double turn = 0;
        if (Math.hypot(ax, az) > 0.3 && Math.hypot(gx, gz) > 0.3) {
            turn = wrap(Math.atan2(gz, gx) - Math.atan2(az, ax));
        }
        return new Pose(x, y, z, rx, ry, rz, turn);
    }

    /** Wrap radians into [-π, π]. */
    private static double wrap(double a) {
        while (a > Math.PI) a -= Math.PI * 2;
        while (a < -Math.PI) a += Math.PI * 2;
        return a;
    }

    private static double sq(double v) {
        return v * v;
    }
}
