/*
 * Pairs an item stack with a separate long count so it can travel over the network.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public record StockEntry(ItemStack stack, long count) {
    /**
     * The count is a VAR_LONG, so small counts take few bytes while totals beyond int range still
     * fit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StockEntry> STREAM_CODEC =
            StreamCodec.composite(
                    ItemStack.STREAM_CODEC, StockEntry::stack,
                    ByteBufCodecs.VAR_LONG, StockEntry::count,
                    StockEntry::new);
}
