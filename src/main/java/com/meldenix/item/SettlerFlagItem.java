/*
 * Turns a use on a block into a colony request: the server picks the target spot, asks
 * Colonization.requestAt to settle it using the level's CivSavedData and random source, and
 * reports back to the player. On success it plays a celebration sound and particles, sends a gold
 * message and uses up one item unless the player can instabuild. On failure it sends a red message
 * built from the request's reason key and arguments, wrapped in a nation-specific message when the
 * request names a nation. The client side only returns the sided result.
 */
package com.meldenix.item;

import com.meldenix.civ.CivSavedData;
import com.meldenix.civ.Colonization;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Requests a colony at the clicked spot; used up when the request succeeds. */
public class SettlerFlagItem extends Item {

    public SettlerFlagItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        // A replaceable clicked block is used as it is; otherwise the spot is its neighbour on the
        // clicked face, so clicking the top of stone at y=64 targets y=65.
        BlockPos pos = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());

        if (level instanceof ServerLevel serverLevel) {
            Player player = context.getPlayer();
            CivSavedData data = CivSavedData.get(serverLevel);
            Colonization.Request request = Colonization.requestAt(serverLevel, data, pos, serverLevel.getRandom());
            // A non-null colony is the only success signal; reason and nation are read only on the
            // failure path.
            if (request.colony() != null) {
                level.playSound(null, pos, SoundEvents.VILLAGER_CELEBRATE, SoundSource.BLOCKS, 1.0f, 1.0f);
                serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5,
                        16, 0.6, 0.4, 0.6, 0.0);
                if (player != null) {
                    player.displayClientMessage(Component.translatable("meldenix.request.ok", request.args())
                            .withStyle(ChatFormatting.GOLD), false);
                    // With no player (for example a non-player user) the stack is left as it is.
                    if (!player.getAbilities().instabuild) {
                        context.getItemInHand().shrink(1);
                    }
                }
            } else if (player != null) {
                // The key is "meldenix.request." plus the reason, so every reason the request can
                // return needs its own translation entry.
                Component reason = Component.translatable("meldenix.request." + request.reason(), request.args());
                Component message = request.nation() == null ? reason
                        : Component.translatable("meldenix.request.failed", request.nation().name, reason);
                player.displayClientMessage(message.copy().withStyle(ChatFormatting.RED), false);
            }
        }
        // Success is reported on both sides whether or not the request went through.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.meldenix.settler_flag.desc").withStyle(ChatFormatting.GRAY));
    }
}
