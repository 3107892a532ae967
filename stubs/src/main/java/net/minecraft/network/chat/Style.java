package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's {@code Style}: a text colour and bold/italic flags. */
public record Style(@Nullable Integer color, boolean bold, boolean italic) {
    public static final Style EMPTY = new Style(null, false, false);

    /** This style with the formatting applied: a colour replaces the colour, RESET clears everything. */
    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        if (format.isColor()) return new Style(format.getColor(), bold, italic);
        return new Style(color, bold || format == ChatFormatting.BOLD, italic || format == ChatFormatting.ITALIC);
    }

    public Style withColor(int rgb) { return new Style(rgb, bold, italic); }

    @Nullable
    public Integer getColor() { return color; }
}
