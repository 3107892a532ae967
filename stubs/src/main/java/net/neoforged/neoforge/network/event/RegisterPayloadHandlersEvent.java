package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Stand-in for NeoForge's {@code RegisterPayloadHandlersEvent}: posted on the mod bus for mods to register their payloads. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    /** A registrar for payloads of the given protocol version (one version here). */
    public PayloadRegistrar registrar(String version) {
        // The version is ignored here; NeoForge gives the registrar that version.
        return new PayloadRegistrar();
    }
}
