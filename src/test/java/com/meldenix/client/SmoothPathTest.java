package com.meldenix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SmoothPathTest {
    @Test
    void travelsThroughItsPointsAtTheirSpeed() {
        // 20 blocks east at half a block a tick: 40 ticks.
        SmoothPath path = SmoothPath.of(List.of(new double[]{0, 64, 0}, new double[]{10, 64, 0},
                new double[]{20, 64, 0}), new double[]{0.5, 0.5, 0.5}, 4);
        // Distance over speed: 20 / 0.5 = 40 ticks.
        assertEquals(40, path.duration(), 1e-9);
        SmoothPath.Pose middle = path.at(20);
        assertEquals(10, middle.x(), 1e-9);
        // The heading is a unit vector pointing due east.
        assertEquals(1, middle.dx(), 1e-9);
        assertEquals(0, middle.turn(), 1e-9);
        // Times outside the path are clamped to its ends: -5 gives the start and 100 the end.
        assertEquals(0, path.at(-5).x(), 1e-9);
        assertEquals(20, path.at(100).x(), 1e-9);
    }

    @Test
    void slowPointsTakeLonger() {
        List<double[]> points = List.of(new double[]{0, 64, 0}, new double[]{10, 64, 0}, new double[]{20, 64, 0});
        SmoothPath path = SmoothPath.of(points, new double[]{0.1, 0.5, 0.5}, 4);
        // Half the time goes by well before the middle point, near the slow start.
        assertTrue(path.at(path.duration() / 2).x() < 6);
    }

    @Test
    void turnsBothWaysWithOppositeSigns() {
        SmoothPath south = corner(1), north = corner(-1);
        // Both legs are 10 blocks at the same speed, so the corner comes halfway through in time.
        double atCorner = south.duration() / 2;
        assertTrue(south.at(atCorner).turn() > 0.3);
        // The mirrored corner turns by the same amount with the opposite sign.
        assertEquals(-south.at(atCorner).turn(), north.at(atCorner).turn(), 1e-9);
    }

    /** East for 10 blocks, then 10 blocks towards +z ({@code side} 1) or -z (-1). */
    private static SmoothPath corner(int side) {
        return SmoothPath.of(List.of(new double[]{0, 64, 0}, new double[]{10, 64, 0}, new double[]{10, 64, 10 * side}),
                new double[]{0.5, 0.5, 0.5}, 4);
    }
}
