/*
 * Registers the mod's six custom payloads with NeoForge under protocol version "1" and binds each
 * one to its handler. Client-bound payloads (phone data, infrastructure, war, HUD) go to
 * ClientPacketHandler, while the two server-bound ones act on the player who sent them. Every
 * handler wraps its work in enqueueWork, so it runs on the main game thread rather than on the
 * network thread.
 */
package com.meldenix.network;

import com.meldenix.client.ClientPacketHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetwork {
    private ModNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server compare this version string, so it should change whenever any codec
        // registered below changes its wire layout.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(PhoneDataPayload.TYPE, PhoneDataPayload.STREAM_CODEC, (payload, context) ->
            context.enqueueWork(() -> ClientPacketHandler.openPhone(payload)));
        // A refresh request is answered by building a new phone snapshot of the sender's level and
        // sending it back to that player only.
        registrar.playToServer(PhoneRefreshPayload.TYPE, PhoneRefreshPayload.STREAM_CODEC, (payload, context) ->
            context.enqueueWork(() -> {
                Player player = context.player();
                // context.player() is typed as Player, so this check both guards the cast and
                // skips the work when no server player is attached.
                if (player instanceof ServerPlayer serverPlayer) {
                    PacketDistributor.sendToPlayer(serverPlayer, PhoneDataPayload.snapshot(serverPlayer.serverLevel()));
                }
            }));
        registrar.playToClient(InfraPayload.TYPE, InfraPayload.STREAM_CODEC, (payload, context) ->
            context.enqueueWork(() -> ClientPacketHandler.updateInfra(payload)));
        registrar.playToClient(WarPayload.TYPE, WarPayload.STREAM_CODEC, (payload, context) ->
            context.enqueueWork(() -> ClientPacketHandler.updateWar(payload)));
        registrar.playToClient(HudPayload.TYPE, HudPayload.STREAM_CODEC, (payload, context) ->
            context.enqueueWork(() -> ClientPacketHandler.updateHud(payload)));
        registrar.playToServer(FoundNationPayload.TYPE, FoundNationPayload.STREAM_CODEC, (payload, context) ->
            context.enqueueWork(() -> {
                Player player = context.player();
                if (player instanceof ServerPlayer serverPlayer) payload.handle(serverPlayer);
            }));
    }
}
