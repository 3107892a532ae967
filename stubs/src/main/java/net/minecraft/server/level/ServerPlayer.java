package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Stand-in for Minecraft's {@code ServerPlayer}: the server's side of the player. What the player is shown (chat
 * and action-bar lines) is kept in {@link #messages()} in order, for the client side to print and clear.
 */
public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    private final List<Message> messages = new ArrayList<>();
    private int permissionLevel;

    /** A line shown to the player: in chat, or above the hotbar. */
    public record Message(Component text, boolean actionBar) {
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, GameType gameType, int permissionLevel) {
        super(level, name);
        this.server = server;
        this.permissionLevel = permissionLevel;
        gameType.updatePlayerAbilities(getAbilities());
    }

    public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return (ServerLevel) level; }

    /** The chat and action-bar lines shown so far, oldest first (the receiver clears what it has printed). */
    public List<Message> messages() { return messages; }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(new Message(message, actionBar));
    }

    @Override
    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), permissionLevel, server, this);
    }

    /** Moves the player, into another level if needed (posting the dimension change as the game does). */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        setYRot(yRot);
        setXRot(xRot);
        setPos(x, y, z);
        if (target != from) {
            from.players().remove(this);
            level = target;
            target.players().add(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
        }
    }
}
