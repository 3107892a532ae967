package net.neoforged.neoforge.network.handling;

/** Stand-in for NeoForge's {@code IPayloadHandler}: handles a received payload. */
@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
