/*
 * Client-only mod-bus hooks that wrap each baked model of the city block in CityBakedModel. They
 * also install tint handlers for the city, route and border-gate blocks.
 */
package com.meldenix.client;

import com.meldenix.block.CityBlockEntity;
import com.meldenix.client.model.CityBakedModel;
import com.meldenix.registry.ModRegistries;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * 客户端注册：在 {@link ModelEvent.ModifyBakingResult} 中替换城市方块的模型，并注册方块着色。
 */
@EventBusSubscriber(modid = "meldenix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MeldeNixClient {

    private MeldeNixClient() {}

    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        // Each possible state of the city block has its own model location, so all of them are
        // wrapped. A state with no baked model is left alone rather than getting a wrapper around
        // null.
        for (BlockState state : ModRegistries.CITY_BLOCK.get().getStateDefinition().getPossibleStates()) {
            ModelResourceLocation id = BlockModelShaper.stateToModelLocation(state);
            var original = event.getModels().get(id);
            if (original != null) event.getModels().put(id, new CityBakedModel(original));
        }
    }

    @SubscribeEvent
    public static void onBlockColors(RegisterColorHandlersEvent.Block event) {
        // The tintIndex passed in selects which coloured part CityColors computes, mixing it with
        // the block entity's kind, seed, civ colour, era, damage and ruin state.
        event.register((state, level, pos, tintIndex) -> {
            if (level != null && pos != null && level.getBlockEntity(pos) instanceof CityBlockEntity city) {
                return CityColors.color(city.kind(), tintIndex, city.colorSeed(), city.civColor(),
                        city.era(), city.damage(), city.ruin());
            }
            // Grey fallback used when the level or position is null or the block entity there is
            // not a CityBlockEntity.
            return 0xA0A0A0;
        }, ModRegistries.CITY_BLOCK.get());
        // 路径与关口按 tintIndex 取路线色
        event.register((state, level, pos, tintIndex) -> CityColors.routeColor(tintIndex),
                ModRegistries.ROUTE.get(), ModRegistries.BORDER_GATE.get());
    }
}
