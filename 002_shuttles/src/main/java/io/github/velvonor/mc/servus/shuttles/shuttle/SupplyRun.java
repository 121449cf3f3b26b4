package io.github.velvonor.mc.servus.shuttles.shuttle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** One supply run: its sources, the current source, and whether it has fetched and unloaded. */
final class SupplyRun extends FieldRun {
    /**
     * Starts empty; source stays null until assigned.
     */
    final List<BlockPos> sources = new ArrayList<>();
    boolean fetched;
    boolean unloaded;
    BlockPos source;
    SupplyRun(BlockPos head, int slots) {
        super(head, slots);
    }
}
