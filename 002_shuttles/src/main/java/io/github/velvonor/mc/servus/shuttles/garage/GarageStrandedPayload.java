/*
 * Defines a network payload carrying a menu's container id, a list of text components and a list
 * of integer slots. STREAM_CODEC writes these three fields in that order: a var-int, a component
 * list, then a var-int list. On the receiving side it rebuilds the record through the canonical
 * constructor.
 */
package io.github.velvonor.mc.servus.shuttles.garage;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The record is registered under the servus_shuttles:garage_stranded type, and that id is what
 * pairs a packet with this codec.
 */
public record GarageStrandedPayload(int containerId, List<Component> lines, List<Integer> slots)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GarageStrandedPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "garage_stranded"));

    /**
     * Encode and decode follow the order listed in the composite, so the field order here is part
     * of the protocol.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GarageStrandedPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, GarageStrandedPayload::containerId,
            ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list()), GarageStrandedPayload::lines,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), GarageStrandedPayload::slots,
            GarageStrandedPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
