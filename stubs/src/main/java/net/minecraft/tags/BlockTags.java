package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Stand-in for Minecraft's {@code BlockTags}: vanilla block tags and the lookup of any block tag. */
public final class BlockTags {
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> LEAVES = create("leaves");

    private static final Map<TagKey<Block>, Set<Block>> LOADED = new ConcurrentHashMap<>();

    private BlockTags() {}

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }

    /** Whether the block is in the tag; a tag is read on first use (after registration). */
    public static boolean contains(TagKey<Block> tag, Block block) {
        return LOADED.computeIfAbsent(tag, t -> TagLoader.load(BuiltInRegistries.BLOCK, "block", t.location(), Map.of(
                LOGS.location(), Set.of(Blocks.OAK_LOG),
                LEAVES.location(), Set.of(Blocks.OAK_LEAVES)))).contains(block);
    }
}
