/*
 * Entry point of the mod. The constructor hooks registration and networking onto the mod bus, and
 * hooks game events onto the NeoForge bus. After every server level tick the civilisation
 * simulation advances, and on every 20th game tick a HUD payload goes to each player in that level
 * holding a Phone. Logging in, changing dimension and respawning all send the same infrastructure
 * and war snapshots, taken from the player's current level.
 */
package com.meldenix;

import com.meldenix.civ.CivSimulation;
import com.meldenix.command.MeldeNixCommand;
import com.meldenix.network.HudPayload;
import com.meldenix.network.InfraPayload;
import com.meldenix.network.ModNetwork;
import com.meldenix.network.WarPayload;
import com.meldenix.registry.ModRegistries;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@Mod(MeldeNix.MODID)
public class MeldeNix {
    public static final String MODID = "meldenix";

    /**
     * The mod bus carries registration-time events such as registries and payload setup, while
     * NeoForge.EVENT_BUS carries runtime game events.
     */
    public MeldeNix(IEventBus modBus, ModContainer container) {
        ModRegistries.register(modBus);
        modBus.addListener(ModNetwork::register);

        NeoForge.EVENT_BUS.addListener(MeldeNix::onLevelTick);
        NeoForge.EVENT_BUS.addListener(MeldeNixCommand::register);
        // Infrastructure and war snapshots are sent when a player joins,
        // changes dimension or respawns.
        NeoForge.EVENT_BUS.addListener(MeldeNix::onLogin);
        NeoForge.EVENT_BUS.addListener(MeldeNix::onChangeDimension);
        NeoForge.EVENT_BUS.addListener(MeldeNix::onRespawn);
    }

    private static void onLevelTick(LevelTickEvent.Post event) {
        // The instanceof check skips client levels. The event fires once per loaded server
        // dimension, so CivSimulation.tick runs once for each of them every tick.
        if (event.getLevel() instanceof ServerLevel level) {
            CivSimulation.tick(level);
            // Push a HUD update each second to anyone holding a Phone in either hand.
            if (level.getGameTime() % 20 == 0) {
                for (var player : level.players()) {
                    if (player.getMainHandItem().is(ModRegistries.PHONE.get())
                            || player.getOffhandItem().is(ModRegistries.PHONE.get())) {
                        PacketDistributor.sendToPlayer(player, HudPayload.of(player));
                    }
                }
            }
        }
    }

    private static void sendInfra(Player player) {
        // Only a ServerPlayer can receive packets, so other Player instances send nothing. The war
        // snapshot is built with an empty list.
        if (player instanceof ServerPlayer sp) {
            // Snapshots are taken from the player's own level.
            PacketDistributor.sendToPlayer(sp, InfraPayload.snapshot(sp.serverLevel()));
            PacketDistributor.sendToPlayer(sp, WarPayload.snapshot(sp.serverLevel(), List.of()));
        }
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        sendInfra(event.getEntity());
    }
    private static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        sendInfra(event.getEntity());
    }
    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        sendInfra(event.getEntity());
    }

    /**
     * For example, id("phone") yields meldenix:phone.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
