/*
 * An empty server-bound request for a fresh phone snapshot; StreamCodec.unit writes no bytes and
 * decodes every packet to the shared INSTANCE.
 */
package com.meldenix.network;

import com.meldenix.MeldeNix;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PhoneRefreshPayload() implements CustomPacketPayload {
    public static final PhoneRefreshPayload INSTANCE = new PhoneRefreshPayload();
    public static final Type<PhoneRefreshPayload> TYPE = new Type<>(MeldeNix.id("phone_refresh"));

    public static final StreamCodec<ByteBuf, PhoneRefreshPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
