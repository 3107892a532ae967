package net.minecraft.core;

/** Stand-in for Minecraft's {@code HolderLookup}: only its {@link Provider}, handed to save and load code. */
public interface HolderLookup {
    /** The registries a save or load may look things up in (the built-in ones here). */
    interface Provider {
    }
}
