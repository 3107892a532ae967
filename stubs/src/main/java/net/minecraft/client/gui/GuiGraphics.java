package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * Stand-in for Minecraft's {@code GuiGraphics}: nothing is drawn on a screen; each fill, texture
 * blit and string is recorded in GUI pixels (after the pose) so a frame can say what it showed.
 */
public class GuiGraphics {
    /** A recorded drawing call. */
    public sealed interface Op permits Fill, Blit, Text {}

    /** A filled rectangle, colour ARGB. */
    public record Fill(float x0, float y0, float x1, float y1, int color) implements Op {}

    /** A textured rectangle showing the texture's region u0..u1, v0..v1 (fractions of the texture). */
    public record Blit(ResourceLocation texture, float x0, float y0, float x1, float y1,
                       float u0, float v0, float u1, float v1) implements Op {}

    /** A string whose top left is (x, y), drawn at {@code scale} times the font's size. */
    public record Text(String text, float x, float y, float scale, int color) implements Op {}

    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final List<Op> ops = new ArrayList<>();
    /** The scissor rectangles in force (x0, y0, x1, y1), each within the one below it. */
    private final Deque<float[]> scissors = new ArrayDeque<>();
    private boolean blurred;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    /** What has been drawn, in order. */
    public List<Op> ops() {
        return ops;
    }

    /** Draws what is batched; here everything is recorded at once. */
    public void flush() {
    }

    /** The menu background blur, which the game allows once a frame. */
    public void blurBackground() {
        if (blurred) throw new IllegalStateException("Can only blur once per frame");
        blurred = true;
    }

    /** From here on, only what lies inside the rectangle (and any enclosing one) is drawn. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        float[] outer = scissors.peek();
        scissors.push(outer == null ? new float[]{x0, y0, x1, y1} : new float[]{Math.max(x0, outer[0]),
                Math.max(y0, outer[1]), Math.min(x1, outer[2]), Math.min(y1, outer[3])});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /** The part of the rectangle inside the scissor, or null when none is. */
    private float[] clip(float x0, float y0, float x1, float y1) {
        float[] s = scissors.peek();
        float[] r = s == null ? new float[]{x0, y0, x1, y1}
                : new float[]{Math.max(x0, s[0]), Math.max(y0, s[1]), Math.min(x1, s[2]), Math.min(y1, s[3])};
        return r[0] < r[2] && r[1] < r[3] ? r : null;
    }

    private Vector3f at(float x, float y) {
        return pose.last().pose().transformPosition(x, y, 0, new Vector3f());
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        Vector3f a = at(Math.min(x0, x1), Math.min(y0, y1)), b = at(Math.max(x0, x1), Math.max(y0, y1));
        float[] r = clip(a.x, a.y, b.x, b.y);
        if (r != null) ops.add(new Fill(r[0], r[1], r[2], r[3], color));
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        Vector3f a = at(x, y), b = at(x + width, y + height);
        float[] r = clip(a.x, a.y, b.x, b.y);
        if (r == null) return;
        // The texture region shrinks with the part of the rectangle cut off.
        float u0 = u / textureWidth, v0 = v / textureHeight, du = uWidth / (float) textureWidth / (b.x - a.x),
                dv = vHeight / (float) textureHeight / (b.y - a.y);
        ops.add(new Blit(texture, r[0], r[1], r[2], r[3], u0 + (r[0] - a.x) * du, v0 + (r[1] - a.y) * dv,
                u0 + (r[2] - a.x) * du, v0 + (r[3] - a.y) * dv));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        float scale = pose.last().pose().m00();
        Vector3f p = at(x, y);
        // As in the game, a colour with no alpha bits is drawn opaque. Text wholly cut off is not shown.
        if (clip(p.x, p.y, p.x + font.width(text) * scale, p.y + font.lineHeight * scale) != null) {
            ops.add(new Text(text, p.x, p.y, scale, (color & 0xFC000000) == 0 ? color | 0xFF000000 : color));
        }
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }
}
