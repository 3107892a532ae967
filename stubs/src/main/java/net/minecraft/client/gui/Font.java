package net.minecraft.client.gui;

/**
 * Stand-in for Minecraft's {@code Font}: a fixed-width font, 6 pixels a character (5 of glyph and
 * 1 of spacing), 9 a line. Formatting codes (a section sign and the character after it) take no room.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7') i++;
            else if (!Character.isLowSurrogate(c)) n++;
        }
        return n * CHAR_WIDTH;
    }
}
