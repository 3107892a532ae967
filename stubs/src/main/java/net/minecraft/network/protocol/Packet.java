package net.minecraft.network.protocol;

/** Stand-in for Minecraft's {@code Packet}: a message handled by a listener of type T. */
public interface Packet<T> {
}
