/*
 * Carries a terminal's full display state as one custom network payload: where it is, whether it
 * is online and why, its stock and requests, rules, craftable stacks, sites and view settings.
 * STREAM_CODEC writes the thirteen components in a fixed order and reads them back in the same
 * order into the canonical constructor, so the encode and decode lambdas must always change
 * together. The shorter constructor fills the last five components with defaults for callers that
 * have no site or view data.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Snapshot of a terminal's stock and outstanding requests. */
public record StockSyncPayload(
        BlockPos terminal,
        boolean online,
        String reason,
        List<StockEntry> entries,
        List<RequestRow> requests,
        String message,
        List<RuleRow> rules,
        List<ItemStack> craftables,
        List<SiteRow> sites,
        String view,
        int viewState,
        boolean noPower,
        boolean orderGrid) implements CustomPacketPayload {

    /**
     * The namespaced id links this payload to its registration; type() returns this constant so
     * the networking layer can pick the matching codec and handler.
     */
    public static final Type<StockSyncPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("servus_shuttles", "stock_sync"));

    /**
     * Each list codec wraps its element codec with ByteBufCodecs.list(), which writes the element
     * count first and then each element.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<StockEntry>> ENTRIES =
            StockEntry.STREAM_CODEC.apply(ByteBufCodecs.list());
    private static final StreamCodec<RegistryFriendlyByteBuf, List<RequestRow>> REQUESTS =
            RequestRow.STREAM_CODEC.apply(ByteBufCodecs.list());
    private static final StreamCodec<RegistryFriendlyByteBuf, List<RuleRow>> RULES =
            RuleRow.STREAM_CODEC.apply(ByteBufCodecs.list());
    private static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> STACKS =
            ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list());
    // SiteRow's codec works on a plain buffer.
    private static final StreamCodec<ByteBuf, List<SiteRow>> SITES =
            SiteRow.STREAM_CODEC.apply(ByteBufCodecs.list());

    /**
     * Nothing on the wire marks where a field starts, so the decoder depends entirely on order.
     * Java evaluates constructor arguments left to right, which makes the decode calls run in the
     * same sequence as the encode calls.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StockSyncPayload> STREAM_CODEC =
            StreamCodec.of(
                    (RegistryFriendlyByteBuf buf, StockSyncPayload value) -> {
                        BlockPos.STREAM_CODEC.encode(buf, value.terminal());
                        ByteBufCodecs.BOOL.encode(buf, value.online());
                        ByteBufCodecs.STRING_UTF8.encode(buf, value.reason());
                        ENTRIES.encode(buf, value.entries());
                        REQUESTS.encode(buf, value.requests());
                        ByteBufCodecs.STRING_UTF8.encode(buf, value.message());
                        RULES.encode(buf, value.rules());
                        STACKS.encode(buf, value.craftables());
                        // SITES is typed for a plain ByteBuf, and a RegistryFriendlyByteBuf is a
                        // ByteBuf, so the same buffer is passed straight through.
                        SITES.encode(buf, value.sites());
                        ByteBufCodecs.STRING_UTF8.encode(buf, value.view());
                        // viewState goes out as a VarInt. The default -1 from the short
                        // constructor round-trips like any other int.
                        ByteBufCodecs.VAR_INT.encode(buf, value.viewState());
                        ByteBufCodecs.BOOL.encode(buf, value.noPower());
                        ByteBufCodecs.BOOL.encode(buf, value.orderGrid());
                    },
                    buf -> new StockSyncPayload(
                            BlockPos.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf),
                            ByteBufCodecs.STRING_UTF8.decode(buf),
                            ENTRIES.decode(buf),
                            REQUESTS.decode(buf),
                            ByteBufCodecs.STRING_UTF8.decode(buf),
                            RULES.decode(buf),
                            STACKS.decode(buf),
                            SITES.decode(buf),
                            ByteBufCodecs.STRING_UTF8.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf)));

    /** Constructor with no sites, an empty view, view state -1 and both flags off. */
    public StockSyncPayload(
            BlockPos terminal,
            boolean online,
            String reason,
            List<StockEntry> entries,
            List<RequestRow> requests,
            String message,
            List<RuleRow> rules,
            List<ItemStack> craftables) {
        // List.of() encodes as a zero count and "" as an empty string, so a payload built here
        // decodes with no sites and an empty view.
        this(terminal, online, reason, entries, requests, message, rules, craftables, List.of(), "", -1, false, false);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
