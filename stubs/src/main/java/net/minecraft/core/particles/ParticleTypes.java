package net.minecraft.core.particles;

/** Stand-in for Minecraft's {@code ParticleTypes}: the vanilla particles the mod shows. */
public final class ParticleTypes {
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");

    private ParticleTypes() {}
}
