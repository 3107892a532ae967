package com.meldenix.city;

import net.minecraft.core.Direction;

/**
 * Render state for one city.
 */
public record CityLook(
        CityKind kind,
        int layout,
        int roadMask,     // bit (1 << Direction.get2DDataValue()) per road edge
        int era,          // -1 = no era style
        int damage,       // 2 and above = ruined
        int ruin          // 0, else ruin decay stage
) {
    public static final CityLook DEFAULT =
            new CityLook(CityKind.SETTLEMENT, 0, 0, -1, 0, 0);

    public static int roadBit(Direction dir) {
        return 1 << dir.get2DDataValue();
    }
}
