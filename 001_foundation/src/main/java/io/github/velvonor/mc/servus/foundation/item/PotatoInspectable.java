package io.github.velvonor.mc.servus.foundation.item;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A Servus block the data potato can read. Each implementer's result is one or more lines in the
 * readout.
 */
public interface PotatoInspectable {

    /** The lines to show about this block. */
    List<Component> potatoReport(Level level, BlockPos pos, BlockState state, Vec3 hit);
}
