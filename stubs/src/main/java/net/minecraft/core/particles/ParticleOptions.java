package net.minecraft.core.particles;

/** Stand-in for Minecraft's {@code ParticleOptions}: what kind of particle to show. */
public interface ParticleOptions {
}
