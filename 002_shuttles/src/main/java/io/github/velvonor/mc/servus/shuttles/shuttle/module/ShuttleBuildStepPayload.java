/*
 * Sends one build-step number from client to server as a custom payload; the stream codec carries
 * that single int, and TYPE ties it to its registration id under servus_shuttles.
 */
package io.github.velvonor.mc.servus.shuttles.shuttle.module;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: perform one shuttle build step, sent as a var-int. */
public record ShuttleBuildStepPayload(int step) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShuttleBuildStepPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath("servus_shuttles", "shuttle_build_step"));

    /**
     * VAR_INT writes small non-negative values in fewer bytes, one byte for values below 128.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShuttleBuildStepPayload>
            STREAM_CODEC =
                    StreamCodec.composite(
                            ByteBufCodecs.VAR_INT, ShuttleBuildStepPayload::step,
                            ShuttleBuildStepPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
