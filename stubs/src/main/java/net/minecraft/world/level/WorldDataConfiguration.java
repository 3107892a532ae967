package net.minecraft.world.level;

/** Stand-in for Minecraft's {@code WorldDataConfiguration}: data packs and features of a world (only the default here). */
public final class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();

    private WorldDataConfiguration() {}
}
