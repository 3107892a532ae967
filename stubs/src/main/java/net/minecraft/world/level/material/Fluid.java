package net.minecraft.world.level.material;

/** Stand-in for Minecraft's {@code Fluid}: a fluid type with its source state. */
public class Fluid {
    private final FluidState source;

    public Fluid(boolean empty) {
        this.source = new FluidState(this, empty ? 0 : 8);
    }

    public FluidState defaultFluidState() { return source; }
}
