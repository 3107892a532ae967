package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's {@code ClientPlayerNetworkEvent}: the client's player joining or leaving a world. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The player leaves the world (disconnect, quitting, or reopening it), before the client drops it. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
