package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** Stand-in for NeoForge's {@code IPayloadContext}: the receiving side of a payload: its player and its main thread. */
public interface IPayloadContext {
    /** The player of the receiving side (on the server: the sender). */
    Player player();

    /** Runs the work on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
