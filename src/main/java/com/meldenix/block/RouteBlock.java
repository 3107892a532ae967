package com.meldenix.block;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thin road slab. Each horizontal face carries a link to the neighbour on
 * that side, which may step up or down one block and may be rail.
 */
public class RouteBlock extends Block {
    public static final MapCodec<RouteBlock> CODEC = simpleCodec(RouteBlock::new);

    /** Links are flat or step up/down one block, each with a rail variant. */
    public enum Link implements StringRepresentable {
        /**
         * The serialized names are the block state values, so renaming one breaks existing states
         * and assets.
         */
        NONE("none"), FLAT("flat"), UP("up"), DOWN("down"),
        FLAT_RAIL("flat_rail"), UP_RAIL("up_rail"), DOWN_RAIL("down_rail");

        private final String name;
        Link(String name) { this.name = name; }
        public boolean connected() { return this != NONE; }
        public boolean rail() { return this == FLAT_RAIL || this == UP_RAIL || this == DOWN_RAIL; }
        public boolean up() { return this == UP || this == UP_RAIL; }
        public boolean down() { return this == DOWN || this == DOWN_RAIL; }

        /**
         * Only the sign of dy matters: dy = 3 gives UP, dy = -2 gives DOWN.
         */
        public static Link of(int dy, boolean rail) {
            if (dy > 0) return rail ? UP_RAIL : UP;
            if (dy < 0) return rail ? DOWN_RAIL : DOWN;
            return rail ? FLAT_RAIL : FLAT;
        }

        /** Merge two links: NONE yields the other; up on either side wins,
         *  then down, else flat. Rail status is an OR. */
        public Link merge(Link other) {
            if (other == NONE) return this;
            if (this == NONE) return other;
            // Up outranks down: UP merged with DOWN_RAIL gives UP_RAIL, and DOWN merged with FLAT
            // gives DOWN.
            int dy = (this.up() || other.up()) ? 1 : (this.down() || other.down()) ? -1 : 0;
            return of(dy, this.rail() || other.rail());
        }
        @Override public String getSerializedName() { return name; }
    }

    public static final EnumProperty<Link> NORTH = EnumProperty.create("north", Link.class);
    public static final EnumProperty<Link> EAST = EnumProperty.create("east", Link.class);
    public static final EnumProperty<Link> SOUTH = EnumProperty.create("south", Link.class);
    public static final EnumProperty<Link> WEST = EnumProperty.create("west", Link.class);
    public static final BooleanProperty RAIL = BooleanProperty.create("rail");
    public static final BooleanProperty BRIDGE = BooleanProperty.create("bridge");
    /**
     * Holds the horizontal directions only; property() returns null for UP and DOWN.
     */
    private static final Map<Direction, EnumProperty<Link>> BY_DIRECTION =
            Map.of(Direction.NORTH, NORTH, Direction.EAST, EAST,
                    Direction.SOUTH, SOUTH, Direction.WEST, WEST);
    // A one-pixel-high slab.
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

    public RouteBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(NORTH, Link.NONE).setValue(EAST, Link.NONE)
                .setValue(SOUTH, Link.NONE).setValue(WEST, Link.NONE)
                .setValue(RAIL, false).setValue(BRIDGE, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, RAIL, BRIDGE);
    }

    public static EnumProperty<Link> property(Direction dir) { return BY_DIRECTION.get(dir); }

    public BlockState withLinks(Link[] legs) { return withLinks(legs, false); }

    /** Builds a state from links indexed by 2D direction value; RAIL is set
     *  if any link is rail. */
    public BlockState withLinks(Link[] legs, boolean bridge) {
        // legs needs at least four entries in get2DDataValue order (south, west, north, east).
        BlockState state = defaultBlockState().setValue(BRIDGE, bridge);
        boolean rail = false;
        // RAIL is derived here from the four links and is never taken from the caller.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            Link link = legs[dir.get2DDataValue()];
            state = state.setValue(property(dir), link);
            rail |= link.rail();
        }
        return state.setValue(RAIL, rail);
    }

    /** A link only persists while something at its far end keeps it: a road,
     *  a city cell, or a border gate. */
    private static boolean linkTargetExists(LevelAccessor level, BlockPos pos, Direction dir, Link link) {
        BlockPos side = pos.relative(dir);
        // A step link ends one block above or below the side neighbour, not beside it.
        if (link.up()) side = side.above();
        else if (link.down()) side = side.below();
        Block block = level.getBlockState(side).getBlock();
        return block instanceof RouteBlock || block instanceof CityBlock || block instanceof BorderGateBlock;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState facing,
                                     LevelAccessor level, BlockPos pos, BlockPos facingPos) {
        // Drop the block when the support below is gone.
        if (dir == Direction.DOWN && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        // Only the link on the face that sent the update is re-checked. Other faces keep their
        // links until their own neighbour updates.
        if (dir.getAxis().isHorizontal()) {
            Link link = state.getValue(property(dir));
            if (link.connected() && !linkTargetExists(level, pos, dir, link)) {
                state = state.setValue(property(dir), Link.NONE);
                // RAIL stays only while a rail link is left
                boolean rail = false;
                for (Direction d : Direction.Plane.HORIZONTAL) rail |= state.getValue(property(d)).rail();
                state = state.setValue(RAIL, rail);
            }
        }
        return state;
    }

    /** Roads need a sturdy block below; bridges may hang in the air. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Bridges skip the support check, so they stay even over air.
        if (state.getValue(BRIDGE)) return true;
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }
}
