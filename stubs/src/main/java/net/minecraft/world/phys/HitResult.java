package net.minecraft.world.phys;

/** Stand-in for Minecraft's {@code HitResult}: where a ray stopped and on what. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() { return location; }

    public abstract Type getType();

    /** What the ray hit. */
    public enum Type { MISS, BLOCK, ENTITY }
}
