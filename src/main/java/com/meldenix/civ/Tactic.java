/*
 * Models battle tactics as four attack and four defense constants scored against a fixed
 * multiplier table. edge looks up how well an attack fares against a defense. chooseOffense and
 * chooseDefense score each of their four options from that table against a predicted enemy tactic,
 * add personality, era, repetition and random terms, and take the highest. predict usually assumes
 * the enemy repeats its last tactic and sometimes guesses a different one.
 */
package com.meldenix.civ;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/** 作战战术：四种攻方打法与四种守方姿态，按克制矩阵相互作用。 */
public enum Tactic {
    // 攻方
    ASSAULT(true),   // 突击
    FLANK(true),     // 迂回
    BARRAGE(true),   // 炮击
    AIR(true),       // 空袭：需工业时代
    // 守方
    FORTIFY(false),  // 固守
    DEPTH(false),     // 纵深
    COUNTER(false),  // 反击
    AIR_DEFENSE(false); // 防空：克空袭，需工业时代

    public final boolean offense;

    /**
     * Array order matches the MATRIX rows and columns and the ordinal order within each side; edge
     * and predict rely on it.
     */
    public static final Tactic[] OFFENSE = {ASSAULT, FLANK, BARRAGE, AIR};
    public static final Tactic[] DEFENSE = {FORTIFY, DEPTH, COUNTER, AIR_DEFENSE};

    Tactic(boolean offense) {
        this.offense = offense;
    }

    /** NBT/翻译用的小写键。 */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Tactic of(int ordinal) {
        Tactic[] v = values();
        // Out-of-range ordinals give null, which edge and the choosers treat as no information.
        return ordinal >= 0 && ordinal < v.length ? v[ordinal] : null;
    }

    /** edge[攻][守] → 对战力 multiplier。 */
    private static final double[][] MATRIX = {
        // 固守  纵深  反击  防空
        {0.60, 1.00, 0.80, 1.35}, // 突击
        {1.40, 0.70, 1.00, 1.10}, // 迂回
        {1.30, 0.75, 0.60, 1.10}, // 炮击
        {1.25, 1.20, 1.20, 0.45}, // 空袭
    };

    /** ATK 打 DEF 的优势倍率；非攻守组合为 1。 */
    public static double edge(Tactic atk, Tactic def) {
        // Any other combination, including null or two tactics of the same side, is neutral.
        if (atk == null || def == null || !atk.offense || def.offense) return 1;
        // Defense ordinals start at 4, so subtracting 4 gives the column: FLANK against FORTIFY
        // reads row 1, column 0, giving 1.40.
        return MATRIX[atk.ordinal()][def.ordinal() - 4];
    }

    /** 空袭/防空要 INDUSTRIAL，其它全时代可用。 */
    public static boolean available(Tactic t, Era era) {
        return (t != AIR && t != AIR_DEFENSE) || era.atLeast(Era.INDUSTRIAL);
    }

    public static Tactic chooseOffense(Nation n, Tactic lastEnemyDef, Tactic last, RandomSource rng) {
        return chooseOffense(n, lastEnemyDef, last, rng, false);
    }

    /**
     * 攻方选战术：克敌(预测)+个性+时代+连战惯性+随机扰动。
     * {@code losing} 时不按“对手会变招”预测——直接用对手现打法克回去。
     */
    public static Tactic chooseOffense(Nation n, Tactic lastEnemyDef, Tactic last, RandomSource rng, boolean losing) {
        double[] s = new double[4];
        Tactic pred = losing ? lastEnemyDef : predict(n, lastEnemyDef, false, rng);
        for (int i = 0; i < 4; i++) {
            Tactic t = OFFENSE[i];
            if (!available(t, n.era)) {
                // -9 lies far below any reachable score, and ASSAULT is always available, so an
                // unavailable tactic is never picked.
                s[i] = -9;
                continue;
            }
            // With no prediction every available tactic starts at 1, and only the personality,
            // era, repetition and random terms separate them.
            s[i] = pred == null ? 1 : edge(t, pred);
            var p = n.personality;
            if (t == ASSAULT) s[i] += p.expansion() * 0.2;
            if (t == BARRAGE) s[i] += n.era.ordinal() * 0.04 + p.economy() * 0.08;
            if (t == AIR) s[i] += n.era.ordinal() * 0.05 + p.vengeance() * 0.10;
            if (t == FLANK) s[i] += (1 - p.peace()) * 0.08;
            if (t == last) s[i] += 0.05;
            s[i] += rng.nextDouble() * 0.25;
        }
        return OFFENSE[best(s)];
    }

    public static Tactic chooseDefense(Nation n, Tactic lastEnemyAtk, Tactic last, RandomSource rng) {
        return chooseDefense(n, lastEnemyAtk, last, rng, false);
    }

    public static Tactic chooseDefense(Nation n, Tactic lastEnemyAtk, Tactic last, RandomSource rng, boolean losing) {
        double[] s = new double[4];
        Tactic pred = losing ? lastEnemyAtk : predict(n, lastEnemyAtk, true, rng);
        for (int i = 0; i < 4; i++) {
            Tactic t = DEFENSE[i];
            if (!available(t, n.era)) {
                s[i] = -9;
                continue;
            }
            // Inverts the attacker's edge: against a predicted AIR, AIR_DEFENSE scores 2 - 0.45 =
            // 1.55 while FORTIFY scores 0.75.
            s[i] = pred == null ? 1 : 2 - edge(pred, t);
            var p = n.personality;
            if (t == FORTIFY) s[i] += p.peace() * 0.15;
            if (t == COUNTER) s[i] += p.vengeance() * 0.15 + p.expansion() * 0.05;
            if (t == DEPTH) s[i] += p.cooperation() * 0.05;
            if (t == AIR_DEFENSE) s[i] += n.era.ordinal() * 0.05;
            if (t == last) s[i] += 0.05;
            s[i] += rng.nextDouble() * 0.25;
        }
        return DEFENSE[best(s)];
    }

    /** 预测对手本轮打法：经济性格越高，越常猜对手会变招。 */
    private static Tactic predict(Nation n, Tactic lastEnemyTactic, boolean enemyIsOffense, RandomSource rng) {
        if (lastEnemyTactic == null) return null;
        double deeper = 0.20 + n.personality.economy() * 0.20;
        // The chance of guessing a switch is 0.20 plus 0.20 times economy; economy 0.5 gives 0.30.
        if (rng.nextDouble() >= deeper) return lastEnemyTactic;
        Tactic[] pool = enemyIsOffense ? OFFENSE : DEFENSE;
        Tactic sample = pool[rng.nextInt(pool.length)];
        return sample == lastEnemyTactic
                ? pool[(sample.ordinal() % 4 + 1) % 4]
                : sample;
    }

    private static int best(double[] s) {
        int b = 0;
        // The strict comparison keeps the earliest index on ties.
        for (int i = 1; i < s.length; i++) if (s[i] > s[b]) b = i;
        return b;
    }
}
