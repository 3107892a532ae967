package com.meldenix.civ;

import java.util.Locale;

/** Trade goods. basePrice = neutral value. */
public enum Good {
    FOOD(1.0, 3, 0x5BBF4A, 0.45),
    WOOD(0.6, 8, 0xA0703A, 0.05),
    STONE(0.4, 8, 0x9A9AA0, 0.0),
    ORE(0.8, 8, 0xB0623A, 0.0),
    FUEL(0.9, 8, 0x3A3A3A, 0.15),
    METAL(2.2, 10, 0x8FA4B8, 0.0),
    WARES(2.5, 6, 0x4A8ADF, 0.30),
    MACHINERY(6.0, 10, 0xE0B040, 0.05),
    OIL(1.6, 8, 0x5A3A6A, 0.05),
    ELECTRONICS(9.0, 8, 0x40D0C0, 0.05);

    public static final Good[] ALL = values();
    public static final int COUNT = ALL.length;

    /** Neutral price. */
    public final double basePrice;
    /** Reserve stock size in steps. */
    public final int reserveSteps;
    public final int color; // display color
    /** Weight in the consumer price index basket. */
    public final double cpiWeight;

    Good(double basePrice, int reserveSteps, int color, double cpiWeight) {
        this.basePrice = basePrice;
        this.reserveSteps = reserveSteps;
        this.color = color;
        this.cpiWeight = cpiWeight;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
