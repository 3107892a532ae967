package net.minecraft.core;

/** Stand-in for Minecraft's {@code RegistryAccess}: the game's registries as a lookup provider. */
public interface RegistryAccess extends HolderLookup.Provider {
    /** The built-in registries, the only ones this game has. */
    RegistryAccess BUILTIN = new RegistryAccess() {};
}
