package com.meldenix.civ;

import com.meldenix.city.CityKind;

import net.minecraft.server.level.ServerLevel;

/**
 * State-owned firms, one per settlement. A settlement's company is listed once
 * the settlement is established; its sector and valuation are derived from the
 * host settlement and its nation rather than stored.
 */
public final class Company {
    private Company() {}

    /** Company sector = what the HOST settlement does (role + nation strength). */
    public enum Sector {
        BANK        ("bank",        1.5, 0xE8C860),
        SHIPPING    ("shipping",    1.2, 0x4A90D8),
        OIL         ("oil",         2.0, 0x7A4A9A),
        MINING      ("mining",      1.0, 0xB0623A),
        FOOD        ("food",        0.8, 0x5BBF4A),
        FISHERY     ("fishery",     0.7, 0x40B0C8),
        LUMBER      ("lumber",      0.7, 0xA0703A),
        STEEL       ("steel",       1.2, 0x8FA4B8),
        MACHINERY   ("machinery",   1.5, 0xE0B040),
        ELECTRONICS ("electronics", 1.8, 0x40D0C0),
        GOODS       ("goods",       1.0, 0x6A8ADF);
        public final String key; public final double weight; public final int color;
        Sector(String k, double w, int c) { key = k; weight = w; color = c; }
    }

    /** Listed once the settlement reaches stage 2. */
    public static boolean listed(Settlement s) { return s.stage >= 2; }

    /** Deterministic sector from role + nation strength (oil needs the Modern
     *  era and a rich oil deposit; electronics need Modern; shipping needs a port). */
    public static Sector sectorOf(long worldSeed, Settlement s, Nation n) {
        // Capitals are always BANK, checked before the port and role rules.
        if (s.capital) return Sector.BANK;
        // A fishing settlement with a port stays FISHERY rather than SHIPPING.
        if (s.hasFacility(CityKind.PORT) && s.role != Economy.Role.FISHING) return Sector.SHIPPING;
        return switch (s.role) {
            case MINING -> (n != null && n.era.atLeast(Era.MODERN)
                    && Deposits.richnessOf(worldSeed, s, Deposits.OIL) >= Deposits.RICH) ? Sector.OIL : Sector.MINING;
            case FARMING -> Sector.FOOD;
            case FISHING -> Sector.FISHERY;
            case LOGGING -> Sector.LUMBER;
            default -> {
                if (n == null) yield Sector.GOODS;
                // lead with a specialist line only on a clear skill edge
                int best = 3;
                for (int k = 0; k < NationEconomy.SKILL_GOODS.length; k++)
                    if ((NationEconomy.SKILL_GOODS[k] != Good.ELECTRONICS || n.era.atLeast(Era.MODERN))
                            && n.eco.skill[k] > n.eco.skill[best] + 0.02) best = k;
                yield switch (NationEconomy.SKILL_GOODS[best]) {
                    case METAL -> Sector.STEEL;
                    case MACHINERY -> Sector.MACHINERY;
                    case ELECTRONICS -> Sector.ELECTRONICS;
                    default -> Sector.GOODS;
                };
            }
        };
    }

    /** Valuation derived from host-settlement population, sector weight,
     *  the relevant economy skill and the stock index. */
    public static double value(Settlement s, Nation n, Sector sec) {
        double skill = 1.0;
        if (n != null) {
            skill = switch (sec) {
                // Skill indices 0..3 are fixed per sector here, so they must stay in step with the
                // skill array order.
                case STEEL -> n.eco.skill[0];
                case MACHINERY -> n.eco.skill[1];
                case ELECTRONICS -> n.eco.skill[2];
                case GOODS -> n.eco.skill[3];
                default -> 1.0;
            };
        }
        double index = n == null ? 100.0 : n.eco.stockIndex;
        // Example: population 200, weight 1.5, skill 1.0, index 100 gives 30. The 0.01 floor keeps
        // empty settlements priced above zero.
        return Math.max(0.01, s.population * sec.weight * skill * index / 1000.0);
    }

    /** Announces the delisting of a listed settlement's company. */
    static void delist(ServerLevel level, CivSavedData data, Settlement s) {
        // Unlisted settlements produce no event.
        if (!listed(s)) return;
        Nation n = data.nation(s.nationId);
        // The sector is recomputed at delisting time from the current role, era and skills, not
        // stored.
        Sector sec = sectorOf(level.getSeed(), s, n);
        Diplomacy.event(level, data, "company_delisted_" + sec.key, s.name,
                n == null ? "" : n.name);
    }

}
