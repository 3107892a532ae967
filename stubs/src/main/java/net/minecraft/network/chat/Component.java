package net.minecraft.network.chat;

import java.util.List;

/**
 * Stand-in for Minecraft's {@code Component}: chat text, literal or translatable, with a style and appended
 * parts. Translatable text is looked up in {@link net.minecraft.locale.Language} when it is printed.
 */
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text, translated, with the appended parts. */
    String getString();

    MutableComponent copy();
}
