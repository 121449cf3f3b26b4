/*
 * Network payload carrying one item request as a stack plus an amount, serialized through a
 * fixed-order composite codec and identified by its registered type.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Client → server: request an item in the given amount. */
public record RequestItemPayload(ItemStack item, int amount) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<RequestItemPayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "request_item"));

	/**
	 * Writes the stack with the item stream codec, then the amount as a variable-length int;
	 * decoding reads both in the same order and passes them to the record constructor.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RequestItemPayload> STREAM_CODEC =
			StreamCodec.composite(
					ItemStack.STREAM_CODEC, RequestItemPayload::item,
					ByteBufCodecs.VAR_INT, RequestItemPayload::amount,
					RequestItemPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
