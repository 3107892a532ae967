package net.minecraft;

import java.util.List;

import net.minecraft.util.RandomSource;

/** Stand-in for Minecraft's {@code Util}: shuffling with the game's random source. */
public final class Util {
    private Util() {}

    /** Fisher-Yates shuffle in place. */
    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            list.set(i - 1, list.set(j, list.get(i - 1)));
        }
    }
}
