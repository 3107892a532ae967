/*
 * Samples packed light at a point for client renderers that darken with their surroundings.
 */
package com.meldenix.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;

/**
 * 采样某点的光照——想随环境明暗变化的客户端渲染部件共用这一份。
 */
final class Light {

    private Light() {}

    /**
     * 采样该点与上方一格的光照，方块光与天空光各取较大值，
     * 免得挂点落进实心方块时整体变黑。
     */
    static int at(ClientLevel level, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        int here = LevelRenderer.getLightColor(level, pos);
        int above = LevelRenderer.getLightColor(level, pos.above());
        // Block light sits in the low 16 bits, sky light in the high 16; each is maximised
        // separately, then repacked.
        int block = Math.max(here & 0xFFFF, above & 0xFFFF);
        int sky = Math.max(here >>> 16, above >>> 16);
        return block | sky << 16;
    }
}
