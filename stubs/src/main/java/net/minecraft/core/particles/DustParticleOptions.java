package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Stand-in for Minecraft's {@code DustParticleOptions}: a coloured dust particle of a given scale. */
public record DustParticleOptions(Vector3f color, float scale) implements ParticleOptions {
}
