package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.shuttles.network.ItemKey;

import net.minecraft.core.BlockPos;

/** One spreading run: the fertilizer to carry and the number of doses (at least one).
 *  {@link #toFetch} is -1 until judged; {@link #fetched} marks the fertilizer as fetched. */
final class SpreadRun extends FieldRun {
    final ItemKey fertilizer;
    final int doses;
    int toFetch = -1;
    boolean fetched;
    SpreadRun(BlockPos head, int slots, ItemKey fertilizer, int doses) {
        super(head, slots);
        this.fertilizer = fertilizer;
        // Zero or negative doses become one, so a run always spreads at least once.
        this.doses = Math.max(1, doses);
    }
}
