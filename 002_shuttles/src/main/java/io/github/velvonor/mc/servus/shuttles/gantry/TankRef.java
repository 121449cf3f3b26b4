package io.github.velvonor.mc.servus.shuttles.gantry;

import net.minecraft.core.BlockPos;

/** One tank of one specific gantry. */
public record TankRef(BlockPos gantry, int tank) {}
