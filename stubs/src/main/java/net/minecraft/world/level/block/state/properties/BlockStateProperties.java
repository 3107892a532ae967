package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** Stand-in for Minecraft's {@code BlockStateProperties}: the shared vanilla properties the mod's blocks use. */
public final class BlockStateProperties {
    /** A horizontal axis: X or Z. */
    public static final EnumProperty<Direction.Axis> HORIZONTAL_AXIS =
            EnumProperty.create("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);

    private BlockStateProperties() {}
}
