/*
 * Carries one shuttle name from client to server as a custom payload, registered under the
 * servus_shuttles namespace, with a stream codec for that single string.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → server: engrave this name onto a shuttle stack. The name is capped at 64
 * characters on the wire.
 */
public record EngraveShuttlePayload(String name) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<EngraveShuttlePayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath("servus_shuttles", "engrave_shuttle"));

    /**
     * Decoding reads the one string field and passes it to the canonical constructor; encoding
     * reads it back through the name accessor, so both directions cover the same single field.
     */
    public static final net.minecraft.network.codec.StreamCodec<
                    RegistryFriendlyByteBuf, EngraveShuttlePayload>
            STREAM_CODEC = net.minecraft.network.codec.StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(64), EngraveShuttlePayload::name,
                    EngraveShuttlePayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        // Returns the shared TYPE constant so the payload matches its registration id.
        return TYPE;
    }
}
