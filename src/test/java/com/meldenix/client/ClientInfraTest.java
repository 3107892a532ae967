package com.meldenix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldenix.network.InfraPayload;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class ClientInfraTest {
    @Test
    void flightsJoinAirportsFarApartOnly() {
        // a and b are 30 blocks apart, c 200 blocks from a: too close for a corridor between a and b.
        List<InfraPayload.AirportInfo> airports = List.of(airport(0), airport(30), airport(200));
        ClientInfra.update(new InfraPayload(List.of(), airports, List.of(), List.of()));

        // Each flies to the farthest airport and to the middle one of the far ones (when there are two or more).
        List<String> legs = ClientInfra.flights().stream()
                .map(f -> name(f.path().at(0).x()) + ">" + name(f.path().at(f.path().duration()).x()))
                .sorted().toList();
        // a and b never fly to each other; each reaches c, and c flies to both.
        assertEquals(List.of("a>c", "b>c", "c>a", "c>b"), legs);
    }

    private static InfraPayload.AirportInfo airport(int x) {
        // Only x differs; every other field is the same for all three airports.
        return new InfraPayload.AirportInfo(BlockPos.asLong(x, 64, 0), false, 0xFFFFFF, 1, 2);
    }

    /** The airport nearest to an x. */
    private static String name(double x) {
        // Each cut is halfway between neighbours: 15 between 0 and 30, and 115 between 30 and 200.
        return x < 15 ? "a" : x < 115 ? "b" : "c";
    }
}
