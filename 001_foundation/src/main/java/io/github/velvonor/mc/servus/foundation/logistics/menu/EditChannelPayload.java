/*
 * Request payload matching the id, name, colour and icon that ChannelRequests.edit takes; unlike
 * create and delete it carries no line ordinal.
 */
package io.github.velvonor.mc.servus.foundation.logistics.menu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record EditChannelPayload(int id, String name, int colour, String icon)
    implements CustomPacketPayload {

  public static final Type<EditChannelPayload> TYPE = new Type<>(
      Identifier.fromNamespaceAndPath("servus_foundation", "edit_channel"));

  /**
   * Wire order is id, name, colour, icon, with varints for the ints and UTF-8 strings for name and
   * icon.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, EditChannelPayload> STREAM_CODEC = StreamCodec
      .composite(ByteBufCodecs.VAR_INT, EditChannelPayload::id, ByteBufCodecs.STRING_UTF8,
          EditChannelPayload::name, ByteBufCodecs.VAR_INT, EditChannelPayload::colour,
          ByteBufCodecs.STRING_UTF8, EditChannelPayload::icon, EditChannelPayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
