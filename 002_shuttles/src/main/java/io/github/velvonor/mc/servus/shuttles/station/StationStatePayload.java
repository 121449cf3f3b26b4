package io.github.velvonor.mc.servus.shuttles.station;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * A station's state for its screen, in one packet: whether the network is online and why not, what a blocked
 * shipment is stuck on, and whether the station is idle.
 */
public record StationStatePayload(
        boolean online,
        String reason,
        String blockedReason,
        ItemStack blockedStack,
        String blockedZone,
        boolean idle) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StationStatePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("servus_shuttles", "station_state")
    );

    /**
     * Fields are written and read in this order; both sides must agree on it. Empty strings mean
     * nothing to show, and the optional stack codec allows an empty blocked stack.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StationStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, StationStatePayload::online,
            ByteBufCodecs.STRING_UTF8, StationStatePayload::reason,
            ByteBufCodecs.STRING_UTF8, StationStatePayload::blockedReason,
            ItemStack.OPTIONAL_STREAM_CODEC, StationStatePayload::blockedStack,
            ByteBufCodecs.STRING_UTF8, StationStatePayload::blockedZone,
            ByteBufCodecs.BOOL, StationStatePayload::idle,
            StationStatePayload::new
    );

    /** An offline, idle state with nothing blocked. */
    public static final StationStatePayload EMPTY = new StationStatePayload(
            false,
            "",
            "",
            ItemStack.EMPTY,
            "",
            true
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
