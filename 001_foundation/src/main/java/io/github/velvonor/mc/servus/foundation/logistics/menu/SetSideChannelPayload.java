/*
 * Payload with a line ordinal and a channel id matching ChannelRequests.setSideChannel, where
 * channel 0 asks for the side to be unbound.
 */
package io.github.velvonor.mc.servus.foundation.logistics.menu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SetSideChannelPayload(int line, int channel) implements CustomPacketPayload {

  public static final Type<SetSideChannelPayload> TYPE = new Type<>(
      Identifier.fromNamespaceAndPath("servus_foundation", "set_side_channel"));

  /**
   * Line is encoded before channel, both as varints, and decoded in the same order.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, SetSideChannelPayload> STREAM_CODEC = StreamCodec
      .composite(ByteBufCodecs.VAR_INT, SetSideChannelPayload::line, ByteBufCodecs.VAR_INT,
          SetSideChannelPayload::channel, SetSideChannelPayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
