/*
 * Checks that a flag drawn from a seeded random with a red base colour reads back equal after
 * being written to a network buffer, with no bytes left unread.
 */
package com.meldenix.civ;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.Test;

class FlagTest {
    @Test
    void flagSurvivesTheNetworkEncoding() {
        Flag flag = Flag.random(RandomSource.create(7), 0xC8102E);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        flag.write(buf);
        assertEquals(flag, Flag.read(buf));
        assertEquals(0, buf.readableBytes());
    }
}
