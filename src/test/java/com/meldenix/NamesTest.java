package com.meldenix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NamesTest {
    @Test
    void generatedNamesReadInLatinOnlyWhileLatinIsOn() {
        // the filler vowel of loanword syllables (르, 스) is left out; digits and spaces stay
        assertEquals("Arbelnia", Names.local("아르벨니아"));
        assertEquals("Sestan 2", Names.local("세스탄 2"));
        assertEquals("Yet Sudo", Names.local("옛 수도"));
        // Text that is already Latin comes back unchanged.
        assertEquals("Sestan 2", Names.local(Names.local("세스탄 2")));
        // ASCII ids pass through untouched.
        assertEquals("nuclear_use", Names.local("nuclear_use"));
        // The flag is static and shared, so the finally block turns it back on for other tests.
        Names.latin = false;
        try {
            assertEquals("아르벨니아", Names.local("아르벨니아"));
        } finally {
            Names.latin = true;
        }
    }
}
