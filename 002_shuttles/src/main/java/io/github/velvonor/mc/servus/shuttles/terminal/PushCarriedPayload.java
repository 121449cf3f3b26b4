/*
 * A custom packet payload with no fields, tagged with the servus_shuttles:push_carried type;
 * INSTANCE is the value both sent and received.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Cursor return: "send back the stack I am holding". Carries no data.
 */
public record PushCarriedPayload() implements CustomPacketPayload {
	public static final PushCarriedPayload INSTANCE = new PushCarriedPayload();

	public static final Type<PushCarriedPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("servus_shuttles", "push_carried"));
	/**
	 * A unit codec writes no bytes and decodes to INSTANCE, so the stack itself is never sent in
	 * this packet.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, PushCarriedPayload> STREAM_CODEC =
			StreamCodec.unit(INSTANCE);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
