package com.meldenix;

/**
 * Latin spelling of the generated Hangul names. Nation, place and leader names are built
 * from Hangul syllables ({@code NameGenerator}, {@code Leadership}); with {@link #latin} on,
 * {@link #local} spells them in Latin letters, so "아르벨니아" reads "Arbelnia".
 * Pure and stateless: payloads call it while decoding on the network thread.
 */
public final class Names {
    private Names() {}

    /** Show names in Latin letters. */
    public static volatile boolean latin = true;

    private static final String[] INITIAL = {"g", "kk", "n", "d", "tt", "r", "m", "b", "pp", "s",
            "ss", "", "j", "jj", "ch", "k", "t", "p", "h"};
    private static final String[] MEDIAL = {"a", "ae", "ya", "yae", "eo", "e", "yeo", "ye", "o", "wa",
            "wae", "oe", "yo", "u", "wo", "we", "wi", "yu", "eu", "ui", "i"};
    private static final String[] FINAL = {"", "k", "k", "k", "n", "n", "n", "t", "l", "k", "m", "l",
            "l", "l", "p", "l", "m", "p", "p", "t", "t", "ng", "t", "t", "k", "t", "p", "t"};
    private static final int EU = 18;
    private static final int IEUNG = 11;

    /** {@code name} in Latin letters when {@link #latin} is on; otherwise unchanged. */
    public static String local(String name) {
        if (!latin || name == null) return name;
        StringBuilder out = null;
        boolean wordStart = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            int code = c - 0xAC00;
            if (code < 0 || code >= 11172) {
                if (out != null) out.append(c);
                wordStart = Character.isWhitespace(c);
                continue;
            }
            if (out == null) out = new StringBuilder(name.length() * 3).append(name, 0, i);
            int ini = code / 588, med = code % 588 / 28, fin = code % 28;
            String syllable = INITIAL[ini]
                    // The names are loanwords: a bare consonant is written with the filler vowel
                    // "eu" (스탄 = "stan", 르 = "r"), which the Latin spelling leaves out.
                    + (med == EU && fin == 0 && ini != IEUNG ? "" : MEDIAL[med])
                    + FINAL[fin];
            if (wordStart && !syllable.isEmpty()) {
                syllable = Character.toUpperCase(syllable.charAt(0)) + syllable.substring(1);
            }
            out.append(syllable);
            wordStart = false;
        }
        return out == null ? name : out.toString();
    }
}
