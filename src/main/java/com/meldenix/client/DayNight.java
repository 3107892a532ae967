/*
 * Holds one static night flag that any class can read but only same-package code can set.
 */
package com.meldenix.client;

/** Client-side night flag. */
public final class DayNight {

    private DayNight() {}

    /**
     * Reads false until set is first called.
     */
    private static boolean night;

    public static boolean isNight() {
        return night;
    }

    static void set(boolean value) {
        night = value;
    }
}
