/*
 * Carries a nation-founding request from client to server as a position, a raw name and a flag,
 * encoded in that order. handle re-checks everything on the server before acting: the player must
 * hold a nation seed in either hand, stand within 10 blocks of the spot's centre, and
 * VillageSeedItem.canPlant must still accept the spot. The name then goes through clean, and only
 * a non-empty result reaches CivSavedData.foundNation. After founding, the player hears a chime,
 * is told the nation and capital names and loses one seed unless in instabuild mode.
 */
package com.meldenix.network;

import com.meldenix.MeldeNix;
import com.meldenix.civ.CivSavedData;
import com.meldenix.civ.Flag;
import com.meldenix.civ.Nation;
import com.meldenix.civ.Settlement;
import com.meldenix.item.VillageSeedItem;
import com.meldenix.registry.ModRegistries;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The player has designed a flag and named a nation, then clicked found.
 * Re-validates the seed (it may have been used, or left, since the design GUI was opened),
 * then founds the capital there with the chosen name and flag.
 */
public record FoundNationPayload(BlockPos pos, String name, Flag flag) implements CustomPacketPayload {

    public static final Type<FoundNationPayload> TYPE = new Type<>(MeldeNix.id("found_nation"));

    /**
     * Encoder and decoder must keep the same order of pos, name and flag; the 64-character wire
     * cap on the name is looser than MAX_NAME, which clean enforces afterwards.
     */
    public static final StreamCodec<FriendlyByteBuf, FoundNationPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeUtf(p.name, 64);
                p.flag.write(buf);
            },
            buf -> new FoundNationPayload(buf.readBlockPos(), buf.readUtf(64), Flag.read(buf)));

    /** Longest nation name kept after cleaning. */
    public static final int MAX_NAME = 16;

    public void handle(ServerPlayer player) {
        // The main hand is checked first, so when both hands hold a seed, the main-hand one is
        // consumed.
        var hand = player.getMainHandItem().is(ModRegistries.NATION_SEED.get()) ? InteractionHand.MAIN_HAND
                : player.getOffhandItem().is(ModRegistries.NATION_SEED.get()) ? InteractionHand.OFF_HAND : null;
        ServerLevel level = player.serverLevel();
        // distanceToSqr gives a squared distance, so 100 means 10 blocks from the block's centre.
        if (hand == null || player.distanceToSqr(pos.getCenter()) > 100 || !VillageSeedItem.canPlant(level, pos)) {
            player.displayClientMessage(Component.translatable("meldenix.seed.invalid"), true);
            return;
        }
        String clean = clean(name);
        if (clean.isEmpty()) {
            player.displayClientMessage(Component.translatable("meldenix.design.no_name"), true);
            return;
        }
        CivSavedData data = CivSavedData.get(level);
        // The returned capital's nationId is the only link used to look up the new nation for the
        // announcement.
        Settlement capital = data.foundNation(level, pos, level.getRandom(), clean, flag);
        Nation nation = data.nation(capital.nationId);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0f, 1.2f);
        player.displayClientMessage(Component.translatable("meldenix.nation.founded", nation.name, capital.name)
                .withStyle(ChatFormatting.GOLD), false);
        if (!player.getAbilities().instabuild) {
            // hand cannot be null here because the null case returned above.
            player.getItemInHand(hand).shrink(1);
        }
    }

    /** Strips control and formatting characters and caps the length — keep names plain. */
    public static String clean(String raw) {
        // Characters below 32, the section sign and DEL are dropped, so "  §cRed Empire\n" becomes
        // "cRed Empire": the formatting marker goes but its code letter stays.
        StringBuilder out = new StringBuilder();
        for (char c : raw.strip().toCharArray()) {
            if (c >= 32 && c != '§' && c != 127) out.append(c);
        }
        // Stripping again removes spaces exposed by dropped characters; the 16-character cut then
        // turns "The Grand Republic" into "The Grand Republ".
        String s = out.toString().strip();
        return s.length() > MAX_NAME ? s.substring(0, MAX_NAME) : s;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
