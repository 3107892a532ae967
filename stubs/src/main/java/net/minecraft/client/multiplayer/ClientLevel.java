package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's {@code ClientLevel}: the client's copy of the integrated server's level. It
 * has the same generated terrain and is sent every block the server changes (with flag 2),
 * as chunk data and block updates are; a block entity's update data goes into the client's own copy
 * of that block entity, which the client makes when the block appears. Time follows the server's.
 * Particles, fireworks and sounds are counted, as what the client would show.
 */
public class ClientLevel extends Level {
    private final ServerLevel server;
    private final List<Player> players = new ArrayList<>();
    private final ServerLevel.BlockUpdateListener listener = this::handleBlockUpdate;
    private boolean connected = true;
    /** Particles, firework bursts and sounds shown, and block re-renders asked for, since the last frame. */
    public int particles, fireworks, sounds, rerenders;

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), true, server.getGenerator(), RandomSource.create());
        this.server = server;
        copyTime();
        server.addBlockUpdateListener(listener);
    }

    /** The block update the server sends: the new state, then the block entity's data if it has one. */
    private void handleBlockUpdate(BlockPos pos, BlockState state, @Nullable ClientboundBlockEntityDataPacket data) {
        setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
        if (data == null) return;
        BlockEntity be = getBlockEntity(pos);
        if (be != null && be.getType() == data.getType()) be.loadWithComponents(data.getTag(), registryAccess());
    }

    /** A client tick: the clocks follow the server's. */
    public void tick() {
        copyTime();
    }

    private void copyTime() {
        gameTime = server.getGameTime();
        dayTime = server.getDayTime();
    }

    @Override
    public List<Player> players() {
        return players;
    }

    /** Every block entity the client holds. */
    public Iterable<BlockEntity> blockEntities() {
        return blockEntities.values();
    }

    /** A block or its block entity changed: its model is drawn anew. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        rerenders++;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particles++;
    }

    @Override
    public void createFireworks(double x, double y, double z, double dx, double dy, double dz,
                                List<FireworkExplosion> explosions) {
        fireworks++;
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
        sounds++;
    }

    /** Closes the connection: no more block updates arrive. */
    public void disconnect() {
        if (connected) server.removeBlockUpdateListener(listener);
        connected = false;
    }

    /** The client leaves the level: it stops listening and its block entities' chunks unload. */
    public void unload() {
        disconnect();
        for (BlockEntity be : blockEntities.values()) be.onChunkUnloaded();
        blockEntities.clear();
    }
}
