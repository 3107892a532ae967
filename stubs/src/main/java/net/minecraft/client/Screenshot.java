package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's {@code Screenshot}: saves what the last frame showed (drawing one when
 * none was drawn since the last client tick), into {@code <game dir>/screenshots/<name>}. The PNG
 * has the fog colour for the world (no 3D is drawn) with the GUI laid over it: fills, textures made
 * in code (others as grey), and text as a box per character. Beside it, {@code <name>.txt} holds
 * the frame's summary.
 */
public final class Screenshot {
    private Screenshot() {}

    /**
     * Writes the files on the calling thread and reports in plain literal text, whereas the game's
     * grab saves on a background I/O thread and reports through translatable messages.
     */
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {
        Minecraft mc = Minecraft.getInstance();
        GameRenderer.Frame frame = mc.gameRenderer.lastFrame();
        if (frame == null || frame.clientTick() != mc.clientTicks()) {
            frame = mc.gameRenderer.render(DeltaTracker.ZERO);
        }
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            // Only the target's width and height are used: the pixels come from the recorded
            // frame, where the game reads them back from the render target.
            draw(mc, frame, target.width, target.height).writeToFile(file);
            String text = name.endsWith(".png") ? name.substring(0, name.length() - 4) + ".txt" : name + ".txt";
            Files.writeString(new File(file.getParentFile(), text).toPath(), frame.summary(), StandardCharsets.UTF_8);
            messageConsumer.accept(Component.literal("Saved screenshot as " + name));
        } catch (IOException e) {
            messageConsumer.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }

    private static NativeImage draw(Minecraft mc, GameRenderer.Frame frame, int width, int height) {
        int[] px = new int[width * height];
        int sky = 0xFF000000 | channel(frame.fog()[0]) << 16 | channel(frame.fog()[1]) << 8 | channel(frame.fog()[2]);
        Arrays.fill(px, sky);
        float sx = width / (float) frame.guiWidth(), sy = height / (float) frame.guiHeight();
        for (GuiGraphics.Op op : frame.gui()) {
            if (op instanceof GuiGraphics.Fill f) {
                rect(px, width, height, f.x0() * sx, f.y0() * sy, f.x1() * sx, f.y1() * sy, f.color());
            } else if (op instanceof GuiGraphics.Blit b) {
                AbstractTexture texture = mc.getTextureManager().getTexture(b.texture());
                NativeImage image = texture instanceof DynamicTexture d ? d.getPixels() : null;
                int x0 = Math.round(b.x0() * sx), y0 = Math.round(b.y0() * sy);
                int x1 = Math.round(b.x1() * sx), y1 = Math.round(b.y1() * sy);
                for (int y = Math.max(0, y0); y < Math.min(height, y1); y++) {
                    for (int x = Math.max(0, x0); x < Math.min(width, x1); x++) {
                        int c = 0xFF808080;
                        if (image != null) {
                            float u = b.u0() + (b.u1() - b.u0()) * (x - x0 + 0.5f) / (x1 - x0);
                            float v = b.v0() + (b.v1() - b.v0()) * (y - y0 + 0.5f) / (y1 - y0);
                            int abgr = image.getPixelRGBA(Math.min(image.getWidth() - 1, (int) (u * image.getWidth())),
                                    Math.min(image.getHeight() - 1, (int) (v * image.getHeight())));
                            c = abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF;
                        }
                        blend(px, y * width + x, c);
                    }
                }
            } else if (op instanceof GuiGraphics.Text t) {
                float cell = Font.CHAR_WIDTH * t.scale();
                int i = 0;
                for (int k = 0; k < t.text().length(); k++) {
                    char c = t.text().charAt(k);
                    if (c == '\u00a7') k++;
                    if (c == '\u00a7' || Character.isLowSurrogate(c)) continue;
                    float x = t.x() + i++ * cell;
                    if (c != ' ') rect(px, width, height, x * sx, (t.y() + t.scale()) * sy, (x + 5 * t.scale()) * sx,
                            (t.y() + 8 * t.scale()) * sy, t.color());
                }
            }
        }
        NativeImage image = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = px[y * width + x];
                image.setPixelRGBA(x, y, c & 0xFF00FF00 | (c & 0xFF) << 16 | c >> 16 & 0xFF);
            }
        }
        return image;
    }

    private static int channel(float f) {
        return Math.max(0, Math.min(255, Math.round(f * 255)));
    }

    private static void rect(int[] px, int width, int height, float x0, float y0, float x1, float y1, int color) {
        for (int y = Math.max(0, Math.round(y0)); y < Math.min(height, Math.round(y1)); y++) {
            for (int x = Math.max(0, Math.round(x0)); x < Math.min(width, Math.round(x1)); x++) blend(px, y * width + x, color);
        }
    }

    /** Draws an ARGB colour over the pixel by its alpha. */
    private static void blend(int[] px, int i, int color) {
        int a = color >>> 24, d = px[i];
        int r = ((color >> 16 & 0xFF) * a + (d >> 16 & 0xFF) * (255 - a)) / 255;
        int g = ((color >> 8 & 0xFF) * a + (d >> 8 & 0xFF) * (255 - a)) / 255;
        int b = ((color & 0xFF) * a + (d & 0xFF) * (255 - a)) / 255;
        px[i] = 0xFF000000 | r << 16 | g << 8 | b;
    }
}
