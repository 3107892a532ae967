package net.minecraft.network.protocol.game;

/** Stand-in for Minecraft's {@code ClientGamePacketListener}: the client side of the play connection (a type marker here). */
public interface ClientGamePacketListener {
}
