/*
 * Block with one CityBlockEntity per position. On the server, removal updates the saved
 * civilisation data. A cell with a settlement id of zero or more reports to CivSavedData. Any
 * other removed cell clears the ruin entry at its packed position.
 */
package com.meldenix.block;

import com.meldenix.civ.CivSavedData;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The physical city cell: a block backed by a {@link CityBlockEntity}. */
public class CityBlock extends Block implements EntityBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<CityBlock> CODEC = simpleCodec(CityBlock::new);

    public CityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CityBlockEntity(pos, state);
    }

    /**
     * When a cell belonging to a settlement is removed, the saved data is told;
     * otherwise any ruin record at this position is dropped.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos,
                            BlockState newState, boolean movedByPiston) {
        // Comparing blocks skips state-only changes, where the block stays the same. The block
        // entity is read here, before super.onRemove runs.
        if (!state.is(newState.getBlock())
                && level instanceof ServerLevel sl
                && level.getBlockEntity(pos) instanceof CityBlockEntity city
                && city.settlementId() >= 0) {
            CivSavedData.get(sl).onCellRemoved(sl, pos, city.settlementId());
        } else if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            CivSavedData data = CivSavedData.get(sl);
            if (data.ruins().remove(pos.asLong()) != null) data.setDirty();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
