package com.meldenix.civ;

import java.util.Set;

/**
 * How a news entry's two places, A and B, are used: which news types are pinned at A, which at B,
 * and which are domestic, world-only or carry no second party.
 */
public final class NewsRoles {
    private NewsRoles() {}

    /** Types pinned at place A. */
    public static final Set<String> PLACE_FIRST = Set.of(
        "nuclear_strike", "nuclear_collateral", "nuclear_intercepted",
        "orbital_salvo", "orbital_salvo_blunted", "orbital_laser", "orbital_laser_blunted",
        "ruined_war", "zone_cleared", "abandoned", "landmark_fallen",
        "independence_movement", "referendum_failed", "referendum_passed",
        "company_delisted_bank", "company_delisted_shipping", "company_delisted_oil",
        "company_delisted_mining", "company_delisted_food", "company_delisted_fishery",
        "company_delisted_lumber", "company_delisted_steel", "company_delisted_machinery",
        "company_delisted_electronics", "company_delisted_goods");

    /** Strike types where A was hit by B. */
    public static final Set<String> HIT_BY_B = Set.of(
        "nuclear_strike", "nuclear_collateral", "nuclear_intercepted",
        "orbital_salvo", "orbital_salvo_blunted", "orbital_laser", "orbital_laser_blunted",
        "ruined_war");

    /** Types pinned at place B. */
    public static final Set<String> PLACE_SECOND = Set.of(
        "captured", "ceded", "orbital_strike", "nuclear_launch",
        "tactic_assault", "tactic_flank", "tactic_barrage", "tactic_air",
        "tactic_fortify", "tactic_depth", "tactic_counter", "tactic_air_defense");

    /** Types about a nation's own affairs. */
    public static final Set<String> DOMESTIC = Set.of(
        "independence_movement", "referendum_failed", "referendum_passed", "default",
        "laser_cannon_built", "orbital_laser", "orbital_laser_blunted", "missile_defense",
        "orbital_salvo", "orbital_salvo_blunted", "shield_upgraded", "nuclear_program",
        "nuclear_test", "npt_violation", "nuclear_program_abandoned", "orbital_deployed", "laser_shield",
        "nuclear_strike", "nuclear_collateral", "nuclear_intercepted", "zone_cleared", "orbital_strike",
        "nuclear_launch", "ruined_war", "abandoned", "landmark_fallen", "memorial_built", "rebuilt",
        "goal_hegemony", "goal_prosperity", "goal_isolation", "union_aid", "condemned", "ceded",
        "tactic_assault", "tactic_flank", "tactic_barrage", "tactic_air", "tactic_fortify",
        "tactic_depth", "tactic_counter", "tactic_air_defense", "nation_founded", "nation_fallen",
        "colony", "grew_town", "grew_city", "grew_metro", "airport_opened", "port_opened",
        "station_opened", "famine", "election", "reelection", "succession", "union_joined",
        "union_left", "union_founded", "drought", "strike", "protest", "recession", "boom",
        "recovery", "debt_crisis", "debt_relief", "early_election", "era_industrial", "era_modern",
        "era_future", "referendum_refused", "resolution_passed", "resolution_failed", "price_spike",
        "price_fall", "npt_signed", "kessler", "kessler_end", "nuclear_winter", "nuclear_winter_end",
        "company_delisted_bank", "company_delisted_shipping", "company_delisted_oil",
        "company_delisted_mining", "company_delisted_food", "company_delisted_fishery",
        "company_delisted_lumber", "company_delisted_steel", "company_delisted_machinery",
        "company_delisted_electronics", "company_delisted_goods", "stock_crash",
        "financial_crisis", "stock_record", "currency_crash", "currency_reform", "oil_discovered",
        "industry_destroyed", "deposit_found_ore", "deposit_found_coal", "deposit_depleted_ore",
        "deposit_depleted_coal", "deposit_depleted_oil", "industry_powerhouse_machinery",
        "industry_powerhouse_electronics", "war_bonds", "money_printing", "currency_stabilized",
        "hyperinflation");

    /** Types without a second party B. */
    public static final Set<String> NO_B = Set.of(
        "rebellion_crushed", "mediation", "union_ceasefire");

    /** Types that concern the whole world rather than one place. */
    public static final Set<String> WORLD_ONLY = Set.of(
        "npt_signed", "kessler", "kessler_end", "nuclear_winter", "nuclear_winter_end",
        "price_spike", "price_fall", "nation_fallen");

    /** Returns the place a news entry of this type is pinned to, or null (no pin). */
    public static String placeOf(String type, String a, String b) {
        if (PLACE_FIRST.contains(type)) return a;
        if (PLACE_SECOND.contains(type)) return b;
        return null;
    }
}
