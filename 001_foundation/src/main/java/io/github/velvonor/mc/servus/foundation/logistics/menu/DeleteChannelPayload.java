/*
 * Request payload carrying a line ordinal and a channel id, the same pair ChannelRequests.delete
 * takes besides the player and team.
 */
package io.github.velvonor.mc.servus.foundation.logistics.menu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DeleteChannelPayload(int line, int id) implements CustomPacketPayload {

  public static final Type<DeleteChannelPayload> TYPE = new Type<>(
      Identifier.fromNamespaceAndPath("servus_foundation", "delete_channel"));

  /**
   * Encodes line then id as two varints; decoding reads them in that order into the constructor.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, DeleteChannelPayload> STREAM_CODEC = StreamCodec
      .composite(ByteBufCodecs.VAR_INT, DeleteChannelPayload::line, ByteBufCodecs.VAR_INT, DeleteChannelPayload::id,
          DeleteChannelPayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
