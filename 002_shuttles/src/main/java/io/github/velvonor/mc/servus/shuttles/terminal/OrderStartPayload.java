/*
 * A custom packet payload holding one int amount, encoded as a VarInt by STREAM_CODEC and tagged
 * with the servus_shuttles:order_start type that type() returns.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Order button: order the given amount of the current target.
 */
public record OrderStartPayload(int amount) implements CustomPacketPayload {
	public static final Type<OrderStartPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("servus_shuttles", "order_start"));
	/**
	 * The item being ordered is not sent; only the amount crosses the wire.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, OrderStartPayload> STREAM_CODEC =
			StreamCodec.composite(
					ByteBufCodecs.VAR_INT, OrderStartPayload::amount, OrderStartPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
