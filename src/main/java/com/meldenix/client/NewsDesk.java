package com.meldenix.client;

import com.meldenix.civ.NewsRoles;
import com.meldenix.network.PhoneDataPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Turns the server's event log into headlines for a news outlet.
 *
 * Outlet 0 is the world press; every other outlet belongs to a nation
 * and frames the same events by its government. Events a nation took
 * part in get that nation's own wording where the language has one;
 * events elsewhere are only reported when they are listed in ABROAD.
 * Minor events (towns growing, stations opening) never reach the
 * world outlet.
 */
final class NewsDesk {
    private NewsDesk() {}

    /** Events left out of the world outlet. */
    private static final Set<String> MINOR = Set.of("grew_town", "station_opened");

    /**
     * Events reported by a nation's outlet when that nation was not
     * involved. Listed explicitly, so any event type not in here stays
     * out of the foreign section.
     */
    private static final Set<String> ABROAD =
            Set.of(
                    "nation_founded",
                    "nation_fallen",
                    "alliance",
                    "severed",
                    "sanctions",
                    "grew_metro",
                    "famine",
                    "union_founded",
                    "resolution_passed",
                    "resolution_failed",
                    "alliance_broken",
                    "recession",
                    "debt_crisis",
                    "strike",
                    "drought",
                    "price_spike",
                    "price_fall",
                    "era_industrial",
                    "era_modern",
                    "era_future",
                    "tech_adopted",
                    "war_declared",
                    "war_border",
                    "war_escalated",
                    "proxy_war",
                    "civil_war",
                    "capital_fallen",
                    "captured",
                    "peace",
                    "capitulation",
                    "world_war",
                    "cold_war",
                    "cold_war_end",
                    "union_ceasefire",
                    "protectorate",
                    "independence",
                    "trade_war",
                    "embargo_oil",
                    "embargo_fuel",
                    "embargo_electronics",
                    "embargo_machinery",
                    "embargo_food",
                    "condemned",
                    "alliance_betrayed",
                    "ceded",
                    "goal_hegemony",
                    "resolution_vetoed",
                    "landmark_fallen",
                    "abandoned",
                    "nuclear_program",
                    "nuclear_test",
                    "npt_signed",
                    "npt_violation",
                    "nuclear_alert_2",
                    "nuclear_alert_1",
                    "nuclear_launch",
                    "nuclear_strike",
                    "nuclear_intercepted",
                    "nuclear_retaliation",
                    "nuclear_ceasefire",
                    "nuclear_relaunch",
                    "nuclear_restraint",
                    "nuclear_escalation",
                    "orbital_strike",
                    "orbital_deployed",
                    "laser_shield",
                    "asat",
                    "zone_cleared",
                    "nuclear_war",
                    "nuclear_winter",
                    "nuclear_winter_end",
                    "orbital_salvo",
                    "orbital_salvo_blunted",
                    "balance_broken",
                    "arms_race",
                    "kessler",
                    "kessler_end",
                    "default",
                    "independence_movement",
                    "referendum_passed",
                    "referendum_refused",
                    "independence_peaceful",
                    "rebellion_crushed",
                    "secession_recognized",
                    "stock_crash",
                    "financial_crisis",
                    "currency_crash",
                    "currency_reform",
                    "oil_discovered",
                    "deposit_depleted_oil",
                    "industry_powerhouse_machinery",
                    "industry_powerhouse_electronics",
                    "blockade",
                    "coercion_yielded",
                    "coercion_defied",
                    "supply_cut_oil",
                    "supply_cut_food",
                    "nuclear_collateral",
                    "money_printing",
                    "hyperinflation",
                    "laser_cannon_built",
                    "orbital_laser",
                    "orbital_laser_blunted",
                    "missile_defense",
                    "mirv");

    static final Set<String> DOMESTIC = NewsRoles.DOMESTIC;

    record Headline(int year, String tag, int tagColor, String text, int nationColor) {}

    /** Outlets: 0 = the world press, 1.. = one per nation. */
    static int outletCount(PhoneDataPayload data) {
        return 1 + data.nations().size();
    }

    private static final int MONARCHY = 0;

    static PhoneDataPayload.NationInfo outletNation(PhoneDataPayload data, int outlet) {
        return outlet <= 0 || outlet > data.nations().size()
                ? null
                : data.nations().get(outlet - 1);
    }

    static String outletName(PhoneDataPayload data, int outlet) {
        var n = outletNation(data, outlet);
        return n == null
                ? I18n.get("meldenix.news.outlet.world")
                : I18n.get("meldenix.news.outlet." + n.government(), n.name());
    }

    /** The outlet's tone line. */
    static String outletTone(PhoneDataPayload data, int outlet) {
        var n = outletNation(data, outlet);
        return I18n.get(n == null ? "meldenix.news.tone.world" : "meldenix.news.tone." + n.government());
    }

    /** Headlines in the order of the server's event log. */
    static List<Headline> headlines(PhoneDataPayload data, int outlet) {
        var self = outletNation(data, outlet);
        var out = new ArrayList<Headline>();
        for (var e : data.events()) {
            String type = e.type();
            var subject = data.nationNamed(e.a());
            int nationColor = subject == null ? 0x8A8F98 : subject.color();

            if (self == null) {
                // The world at large: globally-relevant things only.
                if (MINOR.contains(type)) continue;
                boolean domestic = DOMESTIC.contains(type);
                out.add(
                        new Headline(
                                e.year(),
                                tag(domestic ? "world" : "diplomacy"),
                                domestic ? 0xFF9AA0A8 : 0xFF9FD6FF,
                                text("meldenix.news.world." + type, type, e),
                                nationColor));
                continue;
            }

            // Work out whether this outlet's nation is the event's first
            // party (a) or second party (b); place events are matched by
            // their owner where one is given.
            String me = self.name();
            boolean isA, isB;
            if (NewsRoles.PLACE_FIRST.contains(type)) {
                isA = !e.owner().isEmpty() ? e.owner().equals(me) : (e.b().equals(me) && !NewsRoles.HIT_BY_B.contains(type));
                isB = !isA && NewsRoles.HIT_BY_B.contains(type) && e.b().equals(me);
            } else {
                isA = e.a().equals(me);
                isB =
                        !isA
                                && (NewsRoles.PLACE_SECOND.contains(type)
                                        ? e.owner().equals(me)
                                        : (!DOMESTIC.contains(type) && e.b().equals(me)));
            }

            if (isA || isB) {
                // Involved: use the role-specific wording, falling back to
                // the world wording.
                String role = isA ? "a." : "b.";
                String key = "meldenix.news." + role + type;
                // A monarchy uses the ".prop" variant when one exists.
                if (self.government() == MONARCHY
                        && I18n.exists(key + ".prop")) key += ".prop";
                if (!I18n.exists(key)) key = "meldenix.news.world." + type;
                out.add(
                        new Headline(
                                e.year(),
                                tag(DOMESTIC.contains(type) ? "home" : "diplomacy"),
                                DOMESTIC.contains(type) ? 0xFFFFD84A : 0xFF9FD6FF,
                                text(key, type, e),
                                nationColor));
            } else if (ABROAD.contains(type)) {
                out.add(
                        new Headline(
                                e.year(),
                                tag("abroad"),
                                0xFF9AA0A8,
                                text("meldenix.news.world." + type, type, e),
                                nationColor));
            }
        }
        return out;
    }

    /** Localised section tag. */
    private static String tag(String key) {
        return I18n.get("meldenix.news.tag." + key);
    }

    private static String text(String key, String type, PhoneDataPayload.EventInfo e) {
        if (!I18n.exists(key)) key = "meldenix.news.world." + type;
        if (!I18n.exists(key)) key = "meldenix.event." + type;
        return Component.translatable(key, first(e), e.b()).getString();
    }

    /** Prices carry a good key, which has to be shown as a NAME, not a key. */
    private static Object first(PhoneDataPayload.EventInfo e) {
        return e.type().startsWith("price_") ? Component.translatable("meldenix.good." + e.a()) : e.a();
    }

    static Component eventText(PhoneDataPayload.EventInfo e) {
        return Component.translatable("meldenix.event." + e.type(), first(e), e.b());
    }
}
