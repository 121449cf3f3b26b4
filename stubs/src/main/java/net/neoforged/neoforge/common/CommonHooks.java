// Stand-in for NeoForge's CommonHooks: only what Servus calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

public final class CommonHooks {
    private CommonHooks() {
    }

    /** Posts CropGrowEvent.Post on the game bus: original is the state before growth, the event's state is the one now in the level. */
    public static void fireCropGrowPost(Level level, BlockPos pos, BlockState original) {
        NeoForge.EVENT_BUS.post(new CropGrowEvent.Post(level, pos, original, level.getBlockState(pos)));
    }
}
