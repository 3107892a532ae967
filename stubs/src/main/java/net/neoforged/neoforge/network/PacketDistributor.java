/*
 * Delivers each payload at once, on the calling thread, through NetworkRegistry. Unlike NeoForge's
 * sendToServer, which goes over the client's connection, this one hands the payload to the running
 * server's first listed player and throws when no server or player exists.
 */
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Stand-in for NeoForge's {@code PacketDistributor}: sends payloads between the integrated server and its client. */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToClient(player, p);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) sendToPlayer(player, payload, payloads);
    }

    /** Sends from the client to the running integrated server, as its (single) player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) {
            throw new IllegalStateException("Cannot send to the server: no server with a player is running");
        }
        ServerPlayer player = server.getPlayerList().getPlayers().get(0);
        NetworkRegistry.sendToServer(player, payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToServer(player, p);
    }
}
