/*
 * Starts one Minecraft client for the whole class in a temporary directory and checks FlagTextures
 * against its texture manager. A flag must become a 24 by 16 dynamic texture with the expected
 * pixels. Equal flags must share one texture id, and clear() must release the textures, so that
 * the next get returns a new id.
 */
package com.meldenix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.meldenix.civ.Flag;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlagTexturesTest {
    @TempDir
    static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = new Minecraft(dir.toFile());
    }

    @Test
    void flagIsRasterisedIntoItsTexture() {
        // Red, white and blue stripes with a gold circle in the middle.
        ResourceLocation id = FlagTextures.get(new Flag(0, 0xC8102E, 0xF4F4F4, 0x0033A0, 2, 0xFFD100));
        NativeImage image = ((DynamicTexture) mc.getTextureManager().getTexture(id)).getPixels();
        assertEquals(24, image.getWidth());
        assertEquals(16, image.getHeight());
        // The game's image ints hold the bytes R, G, B, A in memory order: ABGR.
        assertEquals(0xFF2E10C8, image.getPixelRGBA(0, 0));
        // Row 8 of column 0 lies in the white stripe.
        assertEquals(0xFFF4F4F4, image.getPixelRGBA(0, 8));
        // The bottom-right pixel holds blue 0x0033A0, which reads back as 0xFFA03300.
        assertEquals(0xFFA03300, image.getPixelRGBA(23, 15));
        // The centre pixel holds gold 0xFFD100, which reads back as 0xFF00D1FF.
        assertEquals(0xFF00D1FF, image.getPixelRGBA(12, 8));
    }

    @Test
    void equalFlagsShareATextureUntilCleared() {
        Flag flag = new Flag(3, 0x007A3D, 0xF4F4F4, 0xC8102E, 0, 0);
        ResourceLocation id = FlagTextures.get(flag);
        assertEquals(id, FlagTextures.get(new Flag(3, 0x007A3D, 0xF4F4F4, 0xC8102E, 0, 0)));
        // Only the first constructor argument differs, 3 against 4, yet a different id is
        // returned.
        assertNotEquals(id, FlagTextures.get(new Flag(4, 0x007A3D, 0xF4F4F4, 0xC8102E, 0, 0)));

        FlagTextures.clear();
        assertNull(mc.getTextureManager().getTexture(id));
        // After clearing, the same flag gets a new texture id instead of the released one.
        assertNotEquals(id, FlagTextures.get(flag));
    }
}
