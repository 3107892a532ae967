/*
 * Unlike Minecraft, has no LAVA tag; each tag loads on first lookup, then stays cached.
 */
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** Stand-in for Minecraft's {@code FluidTags}: the water tag and the lookup of any fluid tag. */
public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace("water"));

    private static final Map<TagKey<Fluid>, Set<Fluid>> LOADED = new ConcurrentHashMap<>();

    private FluidTags() {}

    public static boolean contains(TagKey<Fluid> tag, Fluid fluid) {
        return LOADED.computeIfAbsent(tag, t -> TagLoader.load(BuiltInRegistries.FLUID, "fluid", t.location(),
                Map.of(WATER.location(), Set.of(Fluids.WATER)))).contains(fluid);
    }
}
