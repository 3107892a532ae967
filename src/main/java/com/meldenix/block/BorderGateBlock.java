package com.meldenix.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The gate on a road where it crosses a border. Placed by the simulation only: it opens and
 * closes with the two nations' relation, turns to rail with its route, and stands on piers
 * over water.
 */
public class BorderGateBlock extends Block {
    public static final MapCodec<BorderGateBlock> CODEC = simpleCodec(BorderGateBlock::new);

    /** The axis the road runs along. */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty RAIL = BooleanProperty.create("rail");
    public static final BooleanProperty BRIDGE = BooleanProperty.create("bridge");
    // As low as the road it sits on.
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

    public BorderGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(AXIS, Direction.Axis.X).setValue(OPEN, true)
                .setValue(RAIL, false).setValue(BRIDGE, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, OPEN, RAIL, BRIDGE);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState facing,
                                     LevelAccessor level, BlockPos pos, BlockPos facingPos) {
        // Drop the gate when the support below is gone, like the road.
        if (dir == Direction.DOWN && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    /** Gates need a sturdy block below, unless they stand on bridge piers. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (state.getValue(BRIDGE)) return true;
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }
}
