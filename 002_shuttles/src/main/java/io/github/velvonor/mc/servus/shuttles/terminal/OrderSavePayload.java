/*
 * A custom packet payload with no fields, tagged with the servus_shuttles:order_save type;
 * INSTANCE is the value both sent and received.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Save-pattern button. Carries no data.
 */
public record OrderSavePayload() implements CustomPacketPayload {
	public static final OrderSavePayload INSTANCE = new OrderSavePayload();

	public static final Type<OrderSavePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("servus_shuttles", "order_save"));
	/**
	 * A unit codec writes no bytes and always decodes to INSTANCE, so the packet's type alone
	 * carries the meaning.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, OrderSavePayload> STREAM_CODEC =
			StreamCodec.unit(INSTANCE);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
