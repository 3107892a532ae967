package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.Heightmap;

/** Stand-in for Minecraft's {@code LevelRenderer}: the packed light at a block, as world rendering uses it. */
public final class LevelRenderer {
    private LevelRenderer() {}

    /**
     * Block light in bits 4-7 and sky light in bits 20-23, as the game packs them. No block here gives
     * off light; the sky's light is full at and above the highest blocking block of the column and
     * fades by two a block below it.
     */
    public static int getLightColor(LevelReader level, BlockPos pos) {
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
        int sky = Math.max(0, 15 - 2 * Math.max(0, top - pos.getY()));
        return sky << 20;
    }
}
