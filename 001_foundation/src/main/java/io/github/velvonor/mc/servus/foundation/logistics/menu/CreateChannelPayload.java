/*
 * Request payload whose fields line up with ChannelRequests.create: a line ordinal, the channel
 * name, a colour int and an icon string.
 */
package io.github.velvonor.mc.servus.foundation.logistics.menu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CreateChannelPayload(int line, String name, int colour, String icon)
    implements CustomPacketPayload {

  public static final Type<CreateChannelPayload> TYPE = new Type<>(
      Identifier.fromNamespaceAndPath("servus_foundation", "create_channel"));

  /**
   * Fields go on the wire in record order, ints as varints and strings as UTF-8, and are decoded
   * back through the canonical constructor.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, CreateChannelPayload> STREAM_CODEC = StreamCodec
      .composite(ByteBufCodecs.VAR_INT, CreateChannelPayload::line, ByteBufCodecs.STRING_UTF8,
          CreateChannelPayload::name, ByteBufCodecs.VAR_INT, CreateChannelPayload::colour,
          ByteBufCodecs.STRING_UTF8, CreateChannelPayload::icon, CreateChannelPayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
