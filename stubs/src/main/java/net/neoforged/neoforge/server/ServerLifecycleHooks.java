package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Stand-in for NeoForge's {@code ServerLifecycleHooks}: the server that is running, if any. */
public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    @Nullable
    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Set by the server when it starts (the server) and stops (null). */
    public static void setCurrentServer(@Nullable MinecraftServer server) { currentServer = server; }
}
