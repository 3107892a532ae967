package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft's {@code BlockState}: a block with a value for each of its properties; calls go to the block. */
public final class BlockState {
    private final StateDefinition<Block, BlockState> definition;
    private final Object[] values;

    public BlockState(StateDefinition<Block, BlockState> definition, Object[] values) {
        this.definition = definition;
        this.values = values;
    }

    public Block getBlock() { return definition.getOwner(); }

    public boolean is(Block block) { return getBlock() == block; }

    public boolean is(TagKey<Block> tag) { return BlockTags.contains(tag, getBlock()); }

    public boolean isAir() { return getBlock().properties.isAir; }

    public boolean canBeReplaced() { return getBlock().properties.replaceable; }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        int i = definition.indexOf(property);
        if (i < 0) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + getBlock());
        return property.getValueClass().cast(values[i]);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        int i = definition.indexOf(property);
        if (i < 0) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + getBlock());
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + getBlock());
        }
        if (values[i].equals(value)) return this;
        Object[] copy = values.clone();
        copy[i] = value;
        return definition.state(copy);
    }

    public FluidState getFluidState() { return getBlock().getFluidState(this); }

    public boolean hasBlockEntity() { return getBlock() instanceof EntityBlock; }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getBlock().getShape(this, level, pos, CollisionContext.empty());
    }

    /** Whether the block's collision box covers the whole given face. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        if (!getBlock().properties.hasCollision) return false;
        VoxelShape s = getShape(level, pos);
        // Only the shape's bounds are compared here: a shape reaching 0 and 1 on both axes of a
        // face counts as sturdy even with gaps inside it, unlike Minecraft, which needs the face
        // to be fully covered.
        boolean x = s.minX <= 0 && s.maxX >= 1, y = s.minY <= 0 && s.maxY >= 1, z = s.minZ <= 0 && s.maxZ >= 1;
        return switch (face) {
            case UP -> s.maxY >= 1 && x && z;
            case DOWN -> s.minY <= 0 && x && z;
            case NORTH -> s.minZ <= 0 && x && y;
            case SOUTH -> s.maxZ >= 1 && x && y;
            case WEST -> s.minX <= 0 && y && z;
            case EAST -> s.maxX >= 1 && y && z;
        };
    }

    /** Whether this state blocks movement (solid, not a plant or liquid). */
    public boolean blocksMotion() { return getBlock().properties.hasCollision && !isAir(); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return getBlock().canSurvive(this, level, pos); }

    public BlockState updateShape(Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return getBlock().updateShape(this, dir, neighbour, level, pos, neighbourPos);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        getBlock().onRemove(this, level, pos, newState, movedByPiston);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        getBlock().onPlace(this, level, pos, oldState, movedByPiston);
    }

    /** The game's state string, e.g. {@code meldenix:route[north=flat,...]}. */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(getBlock().id()));
        var props = definition.getProperties();
        for (int i = 0; i < props.size(); i++) {
            b.append(i == 0 ? '[' : ',').append(props.get(i).getName()).append('=').append(name(props.get(i), values[i]));
            if (i == props.size() - 1) b.append(']');
        }
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Object v) { return p.getName((T) v); }
}
