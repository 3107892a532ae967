package net.minecraft.core.particles;

/** Stand-in for Minecraft's {@code SimpleParticleType}: a particle kind without parameters. */
public record SimpleParticleType(String name) implements ParticleOptions {
}
