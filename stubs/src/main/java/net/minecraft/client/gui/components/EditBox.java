package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's {@code EditBox}: a one-line text field with a cursor, a maximum length
 * and a responder told of every change. Typing goes in while it has focus.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int highlight;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = highlight = value.length();
        changed();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = highlight = Math.min(cursor, length);
            changed();
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    /** Replaces the selection (or inserts at the cursor) with {@code text}, within the maximum length. */
    public void insertText(String text) {
        int from = Math.min(cursor, highlight), to = Math.max(cursor, highlight);
        int room = maxLength - value.length() + (to - from);
        if (text.length() > room) text = text.substring(0, Math.max(0, room));
        value = value.substring(0, from) + text + value.substring(to);
        cursor = highlight = from + text.length();
        changed();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Chat's rule: no control characters and no formatting sign.
        if (!visible || !isFocused() || c < ' ' || c == 127 || c == '\u00a7') return false;
        // Unlike Minecraft's EditBox, there is no editable flag and no text filter here, so every
        // character that passes the check above goes in.
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        // Minecraft's EditBox also handles shift-selection, ctrl word moves and deletes, and copy,
        // cut and paste; this stub ignores those keys.
        switch (keyCode) {
            case 259, 261 -> { // backspace, delete
                if (cursor == highlight) {
                    int at = keyCode == 259 ? cursor - 1 : cursor + 1;
                    if (at < 0 || at > value.length()) return true;
                    highlight = at;
                }
                insertText("");
            }
            case 263 -> cursor = highlight = Math.max(0, cursor - 1); // left
            case 262 -> cursor = highlight = Math.min(value.length(), cursor + 1); // right
            case 268 -> cursor = highlight = 0; // home
            case 269 -> cursor = highlight = value.length(); // end
            case 65 -> { // ctrl+A selects all
                if ((modifiers & 2) == 0) return false;
                cursor = value.length();
                highlight = 0;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        int y = getY() + (height - 8) / 2;
        // The whole value is drawn unclipped, with no selection shading; Minecraft's EditBox
        // scrolls the text to fit the box and shades the selection.
        g.drawString(font, value, getX() + 4, y, 0xFFE0E0E0);
        if (isFocused()) g.fill(getX() + 4 + font.width(value.substring(0, cursor)), y - 1,
                getX() + 5 + font.width(value.substring(0, cursor)), y + 9, 0xFFD0D0D0);
    }
}
