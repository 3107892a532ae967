package com.meldenix.city;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class EraStyleTest {
    @Test
    void damageAndDecayOfThePlainLayoutAreKeptApartFromTheFoundingEraSkin() {
        // era -1 draws the plain layout, era 0 the founding skin: their ruins differ
        assertNotEquals(EraStyle.boxes(CityKind.CITY, 7, -1, 2), EraStyle.boxes(CityKind.CITY, 7, 0, 2));
        // The same comparison applies to the ruins.
        assertNotEquals(EraStyle.ruinBoxes(CityKind.CITY, 7, -1, 1), EraStyle.ruinBoxes(CityKind.CITY, 7, 0, 1));
    }
}
