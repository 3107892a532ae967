/*
 * Turns a Flag's packed RGB raster into a registered dynamic texture, cached per Flag so repeated
 * GUI or world draws reuse one texture id. get builds and registers the texture on a cache miss,
 * clear releases every cached texture, and draw frames the texture with a black border.
 */
package com.meldenix.client;

import com.meldenix.MeldeNix;
import com.meldenix.civ.Flag;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * 国旗→贴图缓存：NativeImage（每个 RGB 写成 ABGR）→ DynamicTexture 注册进材质管理器，
 * 贴图 id 按注册顺序编号——GUI 与世界中的飘旗共用同一张图。
 */
public final class FlagTextures {

    private FlagTextures() {}

    private static final Map<Flag, ResourceLocation> CACHE = new HashMap<>();
    private static int next;

    public static ResourceLocation get(Flag flag) {
        ResourceLocation id = CACHE.get(flag);
        if (id != null) return id;
        // The check runs before the insert, so the map grows to 257 entries before a miss empties
        // it. next is never reset, so ids issued after a clear never repeat earlier ones.
        if (CACHE.size() > 256) clear(); // 缓存上限保护
        NativeImage image = new NativeImage(Flag.W, Flag.H, false);
        int[] pixels = flag.raster();
        for (int y = 0; y < Flag.H; y++)
            for (int x = 0; x < Flag.W; x++) {
                int rgb = pixels[y * Flag.W + x];
                // Swaps red and blue and forces full alpha to match the ABGR layout setPixelRGBA
                // takes: 0x123456 becomes 0xFF563412.
                image.setPixelRGBA(x, y, 0xFF000000 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF));
            }
        id = MeldeNix.id("flag/" + next++);
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(image));
        CACHE.put(flag, id);
        return id;
    }

    /** 清空缓存并释放贴图。 */
    public static void clear() {
        for (ResourceLocation id : CACHE.values())
            Minecraft.getInstance().getTextureManager().release(id);
        CACHE.clear();
    }

    /** 在 GUI 里画国旗：1px 黑边框 + 国旗位图。 */
    public static void draw(GuiGraphics g, Flag flag, int x, int y, int w, int h) {
        // Filling one pixel beyond each edge leaves a 1px black frame once the flag covers the
        // inner w by h area.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF000000);
        g.flush(); // 先把黑边画出，再画旗面
        g.blit(get(flag), x, y, w, h, 0, 0, Flag.W, Flag.H, Flag.W, Flag.H);
    }
}
