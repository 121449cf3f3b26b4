package io.github.velvonor.mc.servus.foundation.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block that reacts to a wrench. Each implementer decides for itself what a wrench means.
 */
public interface Wrenchable {
    /**
     * Receives the use context together with the state of the block being wrenched.
     */
    InteractionResult onWrench(UseOnContext context, BlockState state);
}
