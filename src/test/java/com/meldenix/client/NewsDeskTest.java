package com.meldenix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldenix.network.PhoneDataPayload;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class NewsDeskTest {
    /** A kingdom and a republic, and one event a year. */
    private static final PhoneDataPayload DATA = new PhoneDataPayload(
            List.of(nation(1, "Arland", 0), nation(2, "Bexia", 1)), List.of(), List.of(),
            List.of(new PhoneDataPayload.EventInfo(1, "grew_town", "Arland", "Ost", ""),
                    new PhoneDataPayload.EventInfo(2, "famine", "Bexia", "", ""),
                    new PhoneDataPayload.EventInfo(3, "election", "Bexia", "Ana", ""),
                    new PhoneDataPayload.EventInfo(4, "war_declared", "Arland", "Bexia", ""),
                    new PhoneDataPayload.EventInfo(5, "nuclear_strike", "Kor", "Arland", "Bexia"),
                    new PhoneDataPayload.EventInfo(6, "captured", "Arland", "Kor", "Bexia"),
                    new PhoneDataPayload.EventInfo(7, "price_spike", "food", "40", "")),
            List.of(), new long[0], List.of(), null, List.of(), null, List.of(), new int[0], null, null);

    private static PhoneDataPayload.NationInfo nation(int id, String name, int government) {
        // Government 0 and 1 give the kingdom and the republic named above.
        return new PhoneDataPayload.NationInfo(id, name, 0x3366CC, 0, 10, 0, government, "", null, null, 1, 0, 0);
    }

    /** Each headline as year:tag. */
    private static String desk(int outlet) {
        // Outlet 0 is the world press; the nations' outlets follow it.
        return NewsDesk.headlines(DATA, outlet).stream().map(h -> h.year() + ":" + h.tag()).collect(Collectors.joining(" "));
    }

    @Test
    void worldPressLeavesOutMinorNews() {
        // One world outlet plus one per nation: 1 + 2 = 3.
        assertEquals(3, NewsDesk.outletCount(DATA));
        assertEquals("World News", NewsDesk.outletName(DATA, 0));
        // Only year 1, a town's growth, counts as minor news and is left out.
        assertEquals("2:WORLD 3:WORLD 4:DIPLOMACY 5:WORLD 6:DIPLOMACY 7:WORLD", desk(0));
        // A price event names its good, not the good's key.
        assertEquals("Food prices soar by 40%", NewsDesk.headlines(DATA, 0).get(5).text());
    }

    @Test
    void nationsReportTheirOwnPartsAndListedNewsAbroad() {
        assertEquals("Royal Herald of Arland", NewsDesk.outletName(DATA, 1));
        // Arland: its town, the famine abroad, its war, the strike it launched, its capture; not Bexia's election.
        assertEquals("1:HOME 2:ABROAD 4:DIPLOMACY 5:HOME 6:DIPLOMACY 7:ABROAD", desk(1));
        // Bexia: its famine and election, the war on it, the strike on its city, the city it lost.
        assertEquals("2:HOME 3:HOME 4:DIPLOMACY 5:HOME 6:DIPLOMACY 7:ABROAD", desk(2));
    }
}
