/*
 * Payload naming a slot index and an optional item identifier, where an empty Optional carries no
 * identifier at all.
 */
package io.github.velvonor.mc.servus.foundation.logistics.menu;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SetDuctFilterPayload(int slot, Optional<Identifier> item)
    implements CustomPacketPayload {

  public static final Type<SetDuctFilterPayload> TYPE = new Type<>(
      Identifier.fromNamespaceAndPath("servus_foundation", "set_duct_filter"));

  /**
   * ByteBufCodecs.optional writes a presence flag before the identifier, so an empty item costs
   * one boolean after the slot varint.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, SetDuctFilterPayload> STREAM_CODEC = StreamCodec
      .composite(ByteBufCodecs.VAR_INT, SetDuctFilterPayload::slot, ByteBufCodecs.optional(Identifier.STREAM_CODEC),
          SetDuctFilterPayload::item, SetDuctFilterPayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
