package net.minecraft.world.level.material;

/** Stand-in for Minecraft's {@code MapColor}: a block's colour on maps ({@link #col} is 0xRRGGBB). */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor SAND = new MapColor(0xF7E9A3);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor PLANT = new MapColor(0x007C00);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);
    public static final MapColor COLOR_GRAY = new MapColor(0x4C4C4C);

    /**
     * Unlike Minecraft's MapColor, there is no id field here, only the colour.
     */
    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
