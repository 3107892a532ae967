package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Stand-in for Minecraft's {@code LiquidBlock}: still water (it does not flow here). */
public class LiquidBlock extends Block {
    public LiquidBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() { return simpleCodec(LiquidBlock::new); }

    /**
     * Always still water here; Minecraft returns the block's own fluid at its level.
     */
    @Override
    protected FluidState getFluidState(BlockState state) { return Fluids.WATER.defaultFluidState(); }
}
