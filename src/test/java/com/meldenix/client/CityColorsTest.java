package com.meldenix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldenix.city.CityKind;

import org.junit.jupiter.api.Test;

class CityColorsTest {
    private static final int RED = 0xC8102E, BLUE = 0x0033A0;

    @Test
    void citiesWearTheirNationsColourAndFadeWhenRuinedOrDamaged() {
        // the baked flag is the nation's colour; walls lean towards it
        assertEquals(RED, CityColors.color(CityKind.CITY, 17, 7, RED, 1, 0, 0));
        // The same building in another nation's colour must look different.
        assertNotEquals(CityColors.color(CityKind.CITY, 2, 7, RED, 1, 0, 0), CityColors.color(CityKind.CITY, 2, 7, BLUE, 1, 0, 0));
        // each era builds in its own materials
        assertNotEquals(CityColors.color(CityKind.CITY, 2, 7, RED, 0, 0, 0), CityColors.color(CityKind.CITY, 2, 7, RED, 3, 0, 0));
        // ruins and damage darken the walls, and a wrecked district's windows go dark
        int wall = CityColors.color(CityKind.CITY, 2, 7, RED, 1, 0, 0);
        // Changing only the last argument must change the colour of the same wall.
        assertNotEquals(wall, CityColors.color(CityKind.CITY, 2, 7, RED, 1, 0, 2));
        assertTrue(brightness(CityColors.color(CityKind.CITY, 2, 7, RED, 1, 3, 0)) < brightness(wall));
        assertTrue(brightness(CityColors.color(CityKind.CITY, 19, 7, RED, 1, 2, 0))
                < brightness(CityColors.color(CityKind.CITY, 19, 7, RED, 1, 0, 0)));
        // roads and gates take the route palette by tint index
        assertNotEquals(CityColors.routeColor(0), CityColors.routeColor(5));
    }

    /**
     * Sums the red, green and blue bytes, from 0 to 765; the top byte is ignored. 0xC8102E gives
     * 200 + 16 + 46 = 262.
     */
    private static int brightness(int c) {
        return (c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF);
    }
}
