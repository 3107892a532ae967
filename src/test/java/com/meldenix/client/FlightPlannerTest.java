package com.meldenix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldenix.network.InfraPayload;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class FlightPlannerTest {
    @Test
    void flightLeavesAndLandsAlongTheRunwaysAndCruisesAboveBoth() {
        // From an east-west runway to a north-south one 200 blocks west and 40 north.
        var from = new InfraPayload.AirportInfo(BlockPos.asLong(0, 64, 0), false, 0xFFFFFF, 1, 2);
        var to = new InfraPayload.AirportInfo(BlockPos.asLong(-200, 70, -40), true, 0xFFFFFF, 1, 2);
        // The 20 passed here is the cruise margin checked below: 70.12 + 20 = 90.12.
        SmoothPath path = FlightPlanner.plan(from, to, 20);

        SmoothPath.Pose start = path.at(0), end = path.at(path.duration());
        // Each end sits 0.12 above its airport's y: 64 + 0.12 and 70 + 0.12.
        assertEquals(64.12, start.y(), 1e-9);
        assertEquals(70.12, end.y(), 1e-9);
        assertEquals(-1, path.at(1).dx(), 0.05); // rolls west, the destination's side of its runway
        assertEquals(-1, path.at(path.duration() - 1).dz(), 0.05); // and lands heading north
        // The flight ends on the block's centre: -200 + 0.5 = -199.5.
        assertEquals(-199.5, end.x(), 1e-9);

        // Halfway it cruises at least 20 blocks above the higher airport.
        assertTrue(path.at(path.duration() / 2).y() >= 90.12);
    }
}
