package net.minecraft.world.item.component;

import it.unimi.dsi.fastutil.ints.IntList;

/** Stand-in for Minecraft's {@code FireworkExplosion}: the look of one firework burst. */
public record FireworkExplosion(Shape shape, IntList colors, IntList fadeColors, boolean hasTrail, boolean hasTwinkle) {
    /** Burst shapes. */
    public enum Shape { SMALL_BALL, LARGE_BALL, STAR, CREEPER, BURST }
}
