/*
 * Carries a packing station's status line as a network payload: a text component, an alert flag
 * and a crafting rate, written and read in that order.
 */
package io.github.velvonor.mc.servus.shuttles.packing;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The packing station's status line (what it is packing). {@code alert} marks an
 * error line, {@code rate} the active crafting rate. */
public record PackingStatusPayload(Component line, boolean alert, float rate) implements CustomPacketPayload {
    public static final Type<PackingStatusPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("servus_shuttles", "packing_status"));
    /**
     * Field order here fixes the wire layout for both encoding and decoding, so reordering or
     * adding a field changes the format on both sides at once.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PackingStatusPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ComponentSerialization.STREAM_CODEC, PackingStatusPayload::line,
                    ByteBufCodecs.BOOL, PackingStatusPayload::alert,
                    ByteBufCodecs.FLOAT, PackingStatusPayload::rate,
                    PackingStatusPayload::new);

    /**
     * A blank, non-alert line with zero rate, usable as the default when there is nothing to
     * report.
     */
    public static final PackingStatusPayload EMPTY = new PackingStatusPayload(Component.empty(), false, 0f);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
