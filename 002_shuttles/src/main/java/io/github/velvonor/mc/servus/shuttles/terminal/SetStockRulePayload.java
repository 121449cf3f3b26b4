/*
 * Client-to-server payload carrying an item stack and two int stock targets.
 * ServusShuttlesPayloads handles it by turning the stack into an ItemKey and calling setRule on
 * the open storage terminal menu.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Sets an item's min/max stock targets. */
public record SetStockRulePayload(ItemStack item, int min, int max) implements CustomPacketPayload {
    public static final Type<SetStockRulePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "set_stock_rule"));
    /**
     * Fields are written in the order item, min, max; min and max are fixed four-byte ints, and
     * nothing here checks that min is at most max.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetStockRulePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ItemStack.STREAM_CODEC, SetStockRulePayload::item,
                    ByteBufCodecs.INT, SetStockRulePayload::min,
                    ByteBufCodecs.INT, SetStockRulePayload::max,
                    SetStockRulePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
