/*
 * Builds a random name by joining one random start, middle and end fragment.
 */
package com.meldenix.civ;

import net.minecraft.util.RandomSource;

public final class NameGenerator {
    private NameGenerator() {}

    private static final String[] START = {"아르", "벨", "카", "노", "리", "타", "세", "온",
            "미", "라", "하", "루", "에", "도", "바", "시", "유", "케"};
    /**
     * The two empty entries skip the middle fragment with a 2 in 10 chance.
     */
    private static final String[] MIDDLE = {"", "", "르", "니", "로", "스", "란", "데", "미", "벤"};
    private static final String[] END = {"아", "니아", "스탄", "드", "온", "리아", "하임", "포르",
            "렌", "티스"};

    public static String generate(RandomSource random) {
        return START[random.nextInt(START.length)]
                + MIDDLE[random.nextInt(MIDDLE.length)]
                + END[random.nextInt(END.length)];
    }
}
