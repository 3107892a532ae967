package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's {@code MutableComponent}: a component whose style and appended parts can change. */
public class MutableComponent implements Component {
    @Nullable
    private final String literal;
    @Nullable
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(@Nullable String literal, @Nullable String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** The translation key, or null for literal text. */
    @Nullable
    public String getKey() { return key; }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    /**
     * Replaces the whole style; the game's withStyle(Style) merges, keeping this component's
     * colour or flags wherever the given style leaves them unset.
     */
    public MutableComponent withStyle(Style style) { return setStyle(style); }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(literal, key, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(literal != null ? literal : translate());
        for (Component part : siblings) out.append(part.getString());
        return out.toString();
    }

    /** Fills the game's placeholders ({@code %s}, {@code %1$s}, {@code %%}) of the translation with the arguments. */
    private String translate() {
        String format = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%') { out.append(c); continue; }
            int j = i + 1;
            while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
            if (j < format.length() && format.charAt(j) == '$' && j > i + 1) {
                int index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                if (j + 1 >= format.length() || format.charAt(j + 1) != 's') return format;
                out.append(arg(index));
                i = j + 1;
            } else if (i + 1 < format.length() && format.charAt(i + 1) == 's') {
                out.append(arg(next++));
                i++;
            } else if (i + 1 < format.length() && format.charAt(i + 1) == '%') {
                out.append('%');
                i++;
            } else {
                return format; // an unsupported placeholder: the game shows the text as it is
            }
        }
        return out.toString();
    }

    private String arg(int index) {
        // An index outside the arguments gives empty text here; the game instead fails the format
        // and shows the untranslated text as it is.
        if (index < 0 || index >= args.length) return "";
        Object a = args[index];
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    @Override
    public String toString() { return getString(); }
}
