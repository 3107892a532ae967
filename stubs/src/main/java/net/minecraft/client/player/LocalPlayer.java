package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/**
 * Stand-in for Minecraft's {@code LocalPlayer}: the client's copy of the player of the integrated
 * server. Each client tick it takes the server player's position, look and held items, as the
 * game's entity updates bring them.
 */
public class LocalPlayer extends Player {
    private final ServerPlayer server;

    public LocalPlayer(ClientLevel level, ServerPlayer server) {
        super(level, server.getScoreboardName());
        this.server = server;
        sync();
    }

    /** Takes the server player's state. */
    public void sync() {
        setPos(server.getX(), server.getY(), server.getZ());
        setYRot(server.getYRot());
        setXRot(server.getXRot());
        for (InteractionHand hand : InteractionHand.values()) setItemInHand(hand, server.getItemInHand(hand).copy());
        getAbilities().flying = server.getAbilities().flying;
    }

    /** Chat shown to this player goes where the server's messages to them go. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        server.displayClientMessage(message, actionBar);
    }
}
