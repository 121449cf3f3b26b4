// Stand-in for Minecraft's BoneMealItem: only what Servus calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;

import org.jspecify.annotations.Nullable;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    // NeoForge's BonemealEvent comes first and a cancelled one uses nothing.
    // A growing crop advances 2 to 5 ages (capped at its last) and one bone meal is used up.
    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos, @Nullable Player player) {
        BlockState state = level.getBlockState(pos);
        if (NeoForge.EVENT_BUS.post(new BonemealEvent(player, level, pos, state, stack)).isCanceled()) return false;
        if (!(state.getBlock() instanceof CropBlock crop) || crop.isMaxAge(state)) return false;
        if (!level.isClientSide()) {
            int age = Math.min(crop.getMaxAge(), crop.getAge(state) + 2 + level.random.nextInt(4));
            level.setBlock(pos, crop.getStateForAge(age), Block.UPDATE_CLIENTS);
            stack.shrink(1);
        }
        return true;
    }
}
