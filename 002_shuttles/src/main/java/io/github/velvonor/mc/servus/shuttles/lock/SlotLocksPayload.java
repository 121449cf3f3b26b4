/*
 * Sends a container's slot locks to the client as a custom packet payload: a container id plus one
 * entry per lock with its slot, direction flag, item, amount, job id and an optional shuttle name.
 * The stream codec writes the id as a varint and then the entry list, and it reads them back in
 * the same order.
 */
package io.github.velvonor.mc.servus.shuttles.lock;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * A container's slot locks, sent to the client.
 */
public record SlotLocksPayload(int containerId, List<SlotLocksPayload.Entry> entries) implements CustomPacketPayload {

    public record Entry(int slot, boolean in, ItemStack item, int amount,
                        int jobId, Optional<Component> shuttle) {
        /**
         * Fields are written in declaration order, with slot, amount and job id as varints, so the
         * reader and the writer must keep this order. The shuttle name is written after a presence
         * flag.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Entry::slot,
                ByteBufCodecs.BOOL, Entry::in,
                ItemStack.STREAM_CODEC, Entry::item,
                ByteBufCodecs.VAR_INT, Entry::amount,
                ByteBufCodecs.VAR_INT, Entry::jobId,
                ByteBufCodecs.optional(ComponentSerialization.STREAM_CODEC), Entry::shuttle,
                Entry::new);
    }

    public static final CustomPacketPayload.Type<SlotLocksPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "slot_locks"));

    /**
     * The list codec writes the entry count first, and each entry then goes through Entry's own
     * codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SlotLocksPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SlotLocksPayload::containerId,
                    Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), SlotLocksPayload::entries,
                    SlotLocksPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
