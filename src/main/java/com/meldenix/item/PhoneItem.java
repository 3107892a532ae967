/*
 * Handles right-click use of a held phone: on the server, a snapshot payload built from the
 * player's level is sent to that one player. The stack is handed back unchanged, so the phone is
 * never used up.
 */
package com.meldenix.item;

import com.meldenix.network.PhoneDataPayload;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/** Opens the phone: the server sends a snapshot of the world, which the client shows. */
public class PhoneItem extends Item {

    public PhoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the server's copy of the player is a ServerPlayer, so the snapshot is built and
        // sent once per use; on the client this step is skipped.
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, PhoneDataPayload.snapshot(serverPlayer.serverLevel()));
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.meldenix.phone.desc").withStyle(ChatFormatting.GRAY));
    }
}
