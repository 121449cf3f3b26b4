package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import net.minecraft.core.BlockPos;

/** Bring {@code amount} of an item from {@code source} to {@code terminal} for a request. */
public record PickJob(int id, int requestId, ItemKey key, int amount, BlockPos source, BlockPos terminal)
        implements ShuttleJob {
}
