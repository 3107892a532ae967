package net.neoforged.fml.event;

/** Stand-in for NeoForge's {@code IModBusEvent}: marks events posted on the mod bus rather than the game bus. */
public interface IModBusEvent {
}
