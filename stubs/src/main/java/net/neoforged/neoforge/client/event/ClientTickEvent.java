package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's {@code ClientTickEvent}: posted on the game bus before and after each client tick. */
public abstract class ClientTickEvent extends Event {
    /** Before the client ticks. */
    public static class Pre extends ClientTickEvent {
    }

    /** After the client has ticked. */
    public static class Post extends ClientTickEvent {
    }
}
