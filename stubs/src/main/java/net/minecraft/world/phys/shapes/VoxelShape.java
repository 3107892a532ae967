package net.minecraft.world.phys.shapes;

/** Stand-in for Minecraft's {@code VoxelShape}: a block's box in block units (0..1). */
public final class VoxelShape {
    /**
     * One box per shape here; the game's VoxelShape can join many boxes.
     */
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public boolean isEmpty() { return minX >= maxX || minY >= maxY || minZ >= maxZ; }
}
