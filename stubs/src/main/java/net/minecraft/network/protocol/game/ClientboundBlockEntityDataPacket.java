package net.minecraft.network.protocol.game;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Stand-in for Minecraft's {@code ClientboundBlockEntityDataPacket}: a block entity's update tag, sent to clients. */
public final class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    /**
     * Holds no block position, unlike the game's packet.
     */
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockEntityType<?> type, CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    /** Takes the block entity's {@code getUpdateTag} now. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        return new ClientboundBlockEntityDataPacket(be.getType(),
                be.getUpdateTag(be.getLevel().registryAccess()));
    }

    public BlockEntityType<?> getType() { return type; }

    public CompoundTag getTag() { return tag; }
}
