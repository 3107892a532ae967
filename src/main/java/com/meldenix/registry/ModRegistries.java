/*
 * Declares the mod's deferred registers for blocks, items, block entity types and creative tabs,
 * along with the entries each one holds and two block tag keys. Every entry is a supplier that
 * runs only when the game fires its registration events, so get() on a holder works only after
 * that. The block entity and tab suppliers call get() on other entries here, so they rely on those
 * entries having been registered first. register(bus) ties all four registers to the mod event
 * bus.
 */
package com.meldenix.registry;

import com.meldenix.MeldeNix;
import com.meldenix.block.BorderGateBlock;
import com.meldenix.block.CityBlock;
import com.meldenix.block.CityBlockEntity;
import com.meldenix.block.RouteBlock;
import com.meldenix.item.NationSeedItem;
import com.meldenix.item.PhoneItem;
import com.meldenix.item.SettlerFlagItem;
import com.meldenix.item.VillageSeedItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** All deferred registrations. */
public final class ModRegistries {
    /**
     * Only static holders live here, so the class is never instantiated.
     */
    private ModRegistries() {}

    /**
     * Every register is created under the MeldeNix.MODID namespace, so each name passed to
     * register below becomes an id in that namespace.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MeldeNix.MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MeldeNix.MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MeldeNix.MODID);
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MeldeNix.MODID);

    /**
     * noLootTable means breaking it drops nothing, and noOcclusion stops it from hiding the faces
     * of neighbouring blocks.
     */
    public static final DeferredBlock<CityBlock> CITY_BLOCK = BLOCKS.register("city_block", () ->
            new CityBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE).strength(1.0F).sound(SoundType.STONE).noOcclusion().noLootTable()));

    /**
     * replaceable lets other placements overwrite it the way they overwrite grass, and
     * PushReaction.DESTROY makes pistons break it instead of moving it.
     */
    public static final DeferredBlock<RouteBlock> ROUTE = BLOCKS.register("route", () ->
            new RouteBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY).strength(0.3F).sound(SoundType.STONE)
                    .noOcclusion().noLootTable().replaceable().pushReaction(PushReaction.DESTROY)));

    /**
     * Uses the same settings as ROUTE but without replaceable, so placing other blocks cannot
     * overwrite it.
     */
    public static final DeferredBlock<BorderGateBlock> BORDER_GATE = BLOCKS.register("border_gate", () ->
            new BorderGateBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY).strength(0.5F).sound(SoundType.STONE)
                    .noOcclusion().noLootTable().pushReaction(PushReaction.DESTROY)));

    /**
     * Binds the CityBlockEntity constructor to CITY_BLOCK only, and build(null) passes no
     * data-fixer type; CITY_BLOCK.get() inside the supplier needs the block to be registered
     * already.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CityBlockEntity>> CITY_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("city_block", () ->
                    BlockEntityType.Builder.of(CityBlockEntity::new, CITY_BLOCK.get()).build(null));

    public static final DeferredItem<VillageSeedItem> VILLAGE_SEED = ITEMS.register("village_seed",
            () -> new VillageSeedItem(new Item.Properties()));
    /**
     * stacksTo(1) makes each phone occupy a whole inventory slot.
     */
    public static final DeferredItem<PhoneItem> PHONE = ITEMS.register("phone",
            () -> new PhoneItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<NationSeedItem> NATION_SEED = ITEMS.register("nation_seed",
            () -> new NationSeedItem(new Item.Properties()));
    /**
     * Caps a stack at 16, while the seed items keep the default limit.
     */
    public static final DeferredItem<SettlerFlagItem> SETTLER_FLAG = ITEMS.register("settler_flag",
            () -> new SettlerFlagItem(new Item.Properties().stacksTo(16)));

    /**
     * The icon is a supplier, so VILLAGE_SEED is resolved only after items exist; displayItems
     * lists the four items in tab order, and no block is added to the tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("main", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.meldenix"))
                    .icon(() -> new ItemStack(VILLAGE_SEED.get()))
                    .displayItems((params, out) -> {
                        out.accept(VILLAGE_SEED.get());
                        out.accept(NATION_SEED.get());
                        out.accept(SETTLER_FLAG.get());
                        out.accept(PHONE.get());
                    }).build());

    /** Block tag for ground that can be built on. */
    public static final TagKey<Block> BUILDABLE_GROUND =
            TagKey.create(Registries.BLOCK, MeldeNix.id("buildable_ground"));
    /** Block tag for vegetation that may be cleared. */
    public static final TagKey<Block> CLEARABLE_VEGETATION =
            TagKey.create(Registries.BLOCK, MeldeNix.id("clearable_vegetation"));

    /**
     * Call this once with the mod event bus before registration events fire; if it is skipped, no
     * entry is registered and every get() fails.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        TABS.register(bus);
    }
}
