package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;

/**
 * Stand-in for Minecraft's {@code FriendlyByteBuf}: a netty buffer (sharing the wrapped buffer's bytes) with the
 * game's encodings: var-ints, length-prefixed UTF-8 strings, block positions and arrays.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    private static final int DEFAULT_MAX_STRING = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, DEFAULT_MAX_STRING); }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Only the character count is checked; the game also throws when the UTF-8 bytes exceed
        // three times maxLength.
        if (text.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readUtf() { return readUtf(DEFAULT_MAX_STRING); }

    public String readUtf(int maxLength) {
        int bytes = readVarInt();
        // There is no check that this many bytes are readable, so a short buffer fails in toString
        // with netty's IndexOutOfBoundsException rather than the game's DecoderException for too
        // few bytes.
        if (bytes > maxLength * 3 || bytes < 0) {
            throw new IllegalStateException("The received encoded string buffer length is out of bounds (" + bytes + ")");
        }
        String text = toString(readerIndex(), bytes, StandardCharsets.UTF_8);
        skipBytes(bytes);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }

    public int[] readVarIntArray() {
        int n = readVarInt();
        if (n < 0 || n > readableBytes()) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than allowed " + readableBytes());
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeLongArray(long[] values) {
        writeVarInt(values.length);
        for (long v : values) writeLong(v);
        return this;
    }

    public long[] readLongArray() {
        int n = readVarInt();
        if (n < 0 || n > readableBytes() / 8) throw new IllegalStateException("LongArray with size " + n + " is bigger than allowed " + readableBytes() / 8);
        long[] values = new long[n];
        for (int i = 0; i < n; i++) values[i] = readLong();
        return values;
    }
}
