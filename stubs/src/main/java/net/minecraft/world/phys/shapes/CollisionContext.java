package net.minecraft.world.phys.shapes;

/** Stand-in for Minecraft's {@code CollisionContext}: who a shape is asked for (nobody in particular here). */
public interface CollisionContext {
    static CollisionContext empty() {
        return new CollisionContext() {};
    }
}
