package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** Stand-in for Minecraft's {@code Blocks}: the vanilla blocks of the stand-in terrain and those the mod names. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission().replaceable()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(2.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE).strength(-1.0F)));
    /**
     * Dirt uses the grass sounds here; Minecraft gives it the gravel set.
     */
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRASS)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)));
    /**
     * Sand and gravel are plain blocks here and never fall, unlike Minecraft's falling blocks.
     */
    public static final Block SAND = register("sand", new Block(Properties.of().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.SAND)));
    public static final Block WATER = register("water", new LiquidBlock(Properties.of().mapColor(MapColor.WATER).noCollission().replaceable().noLootTable().pushReaction(PushReaction.DESTROY)));
    /**
     * The log has no axis property here, unlike Minecraft's rotatable log.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD)));
    /**
     * These leaves never decay, unlike Minecraft's leaves block.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).sound(SoundType.GRASS).noOcclusion()));
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(plant().replaceable()));
    public static final Block POPPY = register("poppy", new BushBlock(plant()));
    public static final Block DANDELION = register("dandelion", new BushBlock(plant()));
    public static final Block SNOW = register("snow", new Block(Properties.of().mapColor(MapColor.SNOW).strength(0.1F).noCollission().replaceable()));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F).noLootTable().noOcclusion()));

    private Blocks() {}

    private static Properties plant() {
        return Properties.of().mapColor(MapColor.PLANT).noCollission().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY);
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
