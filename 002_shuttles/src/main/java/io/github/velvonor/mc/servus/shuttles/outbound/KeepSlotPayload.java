package io.github.velvonor.mc.servus.shuttles.outbound;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Sets or clears one <b>keep</b> slot of an Outbound Station.
 *
 * <p>A slot whose {@code item} is empty or {@code amount} below 1 is cleared.
 */
public record KeepSlotPayload(int slot, ItemStack item, int amount) implements CustomPacketPayload {

    /**
     * The id servus_shuttles:keep_slot must be the same on client and server.
     */
    public static final Type<KeepSlotPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "keep_slot"));

    /**
     * Fields go on the wire in the order slot, item, amount; the optional codec lets an empty
     * stack through so the slot can be cleared.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, KeepSlotPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, KeepSlotPayload::slot,
                    ItemStack.OPTIONAL_STREAM_CODEC, KeepSlotPayload::item,
                    ByteBufCodecs.VAR_INT, KeepSlotPayload::amount,
                    KeepSlotPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
