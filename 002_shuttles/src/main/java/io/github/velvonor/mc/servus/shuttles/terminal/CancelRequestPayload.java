/*
 * A custom packet payload holding one int request id, encoded as a VarInt by STREAM_CODEC and
 * tagged with the servus_shuttles:cancel_request type that type() returns.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Asks the server to cancel the request with the given id.
 */
public record CancelRequestPayload(int id) implements CustomPacketPayload {
	public static final Type<CancelRequestPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("servus_shuttles", "cancel_request"));
	/**
	 * A VarInt writes small non-negative ids in one or two bytes, while a negative id always takes
	 * five.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CancelRequestPayload> STREAM_CODEC =
			StreamCodec.composite(ByteBufCodecs.VAR_INT, CancelRequestPayload::id, CancelRequestPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
