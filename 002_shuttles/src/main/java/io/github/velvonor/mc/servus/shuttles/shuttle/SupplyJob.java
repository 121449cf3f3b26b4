package io.github.velvonor.mc.servus.shuttles.shuttle;

import net.minecraft.core.BlockPos;

/** A supply job with its id and the position {@code head} it belongs to. */
public record SupplyJob(int id, BlockPos head) implements ShuttleJob {}
