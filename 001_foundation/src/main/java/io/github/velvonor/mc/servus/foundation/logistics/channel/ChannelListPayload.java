/*
 * Carries the whole channel list from server to client as one custom packet. of snapshots a
 * ChannelList, the stream codec writes and reads it field by field, and toList turns a received
 * payload back into a ChannelList for the client.
 */
package io.github.velvonor.mc.servus.foundation.logistics.channel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The channel list replicated to every client: the whole world list plus the next id to hand out.
 */
public record ChannelListPayload(List<Channel> channels, int nextId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ChannelListPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("servus_foundation", "channel_list"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChannelListPayload> STREAM_CODEC =
            StreamCodec.of(ChannelListPayload::encode, ChannelListPayload::decode);

    public static ChannelListPayload of(ChannelList list) {
        // List.copyOf takes a snapshot, so edits to the live list after this point do not change
        // what is sent.
        return new ChannelListPayload(List.copyOf(list.all()), list.nextId());
    }

    /** A standalone list rebuilt from this payload. */
    public ChannelList toList() {
        // Going through the ChannelList constructor drops any id 0 entry and lifts nextId past the
        // highest id, e.g. channels 2 and 5 with nextId 3 give 6.
        return new ChannelList(channels, nextId);
    }

    /**
     * decode must read in exactly this order: count, then per channel id, team, name (at most 96
     * chars), colour and icon, then nextId.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ChannelListPayload payload) {
        buf.writeVarInt(payload.channels().size());
        for (Channel channel : payload.channels()) {
            buf.writeVarInt(channel.id());
            UUIDUtil.STREAM_CODEC.encode(buf, channel.team());
            buf.writeUtf(channel.name(), 96);
            buf.writeVarInt(channel.colour());
            // A null icon travels as an empty string and decode turns empty back into null;
            // ChannelList already stores blank icons as null, so nothing is lost.
            buf.writeUtf(channel.icon() == null ? "" : channel.icon());
        }
        buf.writeVarInt(payload.nextId());
    }

    private static ChannelListPayload decode(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<Channel> channels = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int id = buf.readVarInt();
            UUID team = UUIDUtil.STREAM_CODEC.decode(buf);
            String name = buf.readUtf(96);
            int colour = buf.readVarInt();
            channels.add(new Channel(id, team, name, colour, emptyToNull(buf.readUtf())));
        }
        return new ChannelListPayload(channels, buf.readVarInt());
    }

    private static String emptyToNull(String icon) {
        return icon.isEmpty() ? null : icon;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
