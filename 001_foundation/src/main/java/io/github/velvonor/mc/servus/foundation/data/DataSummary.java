package io.github.velvonor.mc.servus.foundation.data;

import io.github.velvonor.mc.servus.foundation.network.Conversions;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** The data network summary's translatable shapes. */
public final class DataSummary {
    public static final String KEY = "message.servus_foundation.data_cable.summary";

    /** The variant with the duct's own load and bandwidth folded in. */
    public static final String LOAD_KEY = "message.servus_foundation.data_cable.summary_load";

    private DataSummary() {}

    /** Cables, producers and stock counts, plus the duct's load and rounded bandwidth. */
    public static Component of(
            final DataNetwork network, final BlockPos duct,
            final CableTier tier) {
        // Rounded to the nearest whole number, halves upward: 2.5 items per second shows as 3.
        final int bandwidth = (int) Math.round(tier.itemsPerSecond());
        // The arguments are positional: cables, producers, stock, load, bandwidth; the translation
        // must use this order.
        return Component.translatable(
                LOAD_KEY,
                network.cables(),
                network.dataMembers(DataRole.PRODUCER).size(),
                network.dataMembers(DataRole.STOCK).size(),
                network.load(Conversions.toNodePos(duct)),
                bandwidth);
    }

    /** The bare form: cables, producers and stock counts. */
    public static Component of(final DataNetwork network) {
        // Each role count comes from its own membership snapshot.
        return Component.translatable(
                KEY,
                network.cables(),
                network.dataMembers(DataRole.PRODUCER).size(),
                network.dataMembers(DataRole.STOCK).size());
    }
}
