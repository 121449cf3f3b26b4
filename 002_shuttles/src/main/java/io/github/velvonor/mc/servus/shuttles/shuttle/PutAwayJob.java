package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import net.minecraft.core.BlockPos;

/** Move a stack from a station slot into storage at {@code target}. */
public record PutAwayJob(int id, BlockPos station, int slot, ItemKey key, int amount, BlockPos target)
        implements ShuttleJob {
}
