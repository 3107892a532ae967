/*
 * Founds a nation where the seed is used on a block. The target spot is the clicked block if it
 * can be replaced, else its neighbour on the clicked face. On the server, canPlant checks that
 * spot against the shared CivSavedData, and foundNation then creates the capital settlement and
 * its nation. The player gets a chat message and loses one seed unless they have instant build.
 * The client does no checks and reports success.
 */
package com.meldenix.item;

import com.meldenix.civ.CivSavedData;
import com.meldenix.civ.CivSimulation;
import com.meldenix.civ.Nation;
import com.meldenix.civ.Settlement;
import com.meldenix.civ.Strategic;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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

/** Planted on open ground, founds a new nation with a generated name and flag; used up. */
public class VillageSeedItem extends Item {

    public VillageSeedItem(Properties properties) {
        super(properties);
    }

    /** A nation may be founded here: buildable ground that no nation claims and no fallout covers. */
    public static boolean canPlant(ServerLevel level, BlockPos pos) {
        CivSavedData data = CivSavedData.get(level);
        // All three tests must pass. CivSimulation must allow building at the spot, ownerOf must
        // give 0 (taken here as no nation claiming it), and Strategic must not report
        // contamination there.
        return CivSimulation.canBuildAt(level, pos) && data.ownerOf(pos) == 0 && !Strategic.contaminated(data, pos);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        // Clicking the top face of stone at (5,64,5) targets (5,65,5). Clicking replaceable grass
        // at (5,65,5) keeps that same position.
        BlockPos pos = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());

        if (level instanceof ServerLevel serverLevel) {
            Player player = context.getPlayer();
            // On a failed check nothing changes and the seed is kept. The reason goes to the
            // action bar when a player is present.
            if (!canPlant(serverLevel, pos)) {
                if (player != null) player.displayClientMessage(Component.translatable("meldenix.seed.invalid"), true);
                return InteractionResult.FAIL;
            }
            CivSavedData data = CivSavedData.get(serverLevel);
            // foundNation returns the capital, and its nationId then looks up the new nation whose
            // name the message shows.
            Settlement capital = data.foundNation(serverLevel, pos, serverLevel.getRandom());
            Nation nation = data.nation(capital.nationId);
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0f, 1.2f);
            // With no player in the context, the nation is still founded, but no message is sent
            // and the stack is not shrunk.
            if (player != null) {
                player.displayClientMessage(Component.translatable("meldenix.nation.founded", nation.name, capital.name)
                        .withStyle(ChatFormatting.GOLD), false);
                if (!player.getAbilities().instabuild) {
                    context.getItemInHand().shrink(1);
                }
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.meldenix.village_seed.desc").withStyle(ChatFormatting.GRAY));
    }
}
