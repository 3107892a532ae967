package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

/** Stand-in for Minecraft's {@code I18n}: the client's translations, from the same language files as {@code Component}. */
public final class I18n {
    private I18n() {}

    /** The translated text with the arguments filled in (the key itself when there is no translation). */
    public static String get(String key, Object... args) {
        String text = Language.getInstance().getOrDefault(key);
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + text;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
