/*
 * Declares the clear-grid network message, tagged by a namespaced identifier, whose codec writes
 * no bytes and decodes to one shared instance.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * "Clear grid" request for the terminal's craft grid; carries no data.
 */
public record GridClearPayload() implements CustomPacketPayload {

  /**
   * The record has no components, so all instances are equal and one shared value is enough.
   */
  public static final GridClearPayload INSTANCE = new GridClearPayload();

  public static final Type<GridClearPayload> TYPE =
      new Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "grid_clear"));

  /**
   * A unit codec encodes nothing and hands back INSTANCE when decoding.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, GridClearPayload> STREAM_CODEC =
      StreamCodec.unit(INSTANCE);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
