package io.github.velvonor.mc.servus.shuttles.terminal;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Crafting grid fill: per grid slot, the stacks to place there. Empty {@code slots} clears.
 */
public record GridFillPayload(List<List<ItemStack>> slots)
		implements CustomPacketPayload {
	/** The payload that clears the crafting grid. */
	public static final GridFillPayload CLEAR = new GridFillPayload(List.of());

	/**
	 * An empty outer list means clear. Each slot's inner list goes through the optional list
	 * codec, so empty stacks may appear in it. More than nine slots are rejected by the codec.
	 */
	public static final Type<GridFillPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("servus_shuttles", "grid_fill"));
	/** At most nine slots, each a list of stacks. */
	public static final StreamCodec<RegistryFriendlyByteBuf, GridFillPayload> STREAM_CODEC =
			StreamCodec.composite(
					ItemStack.OPTIONAL_LIST_STREAM_CODEC.apply(ByteBufCodecs.list(9)),
					GridFillPayload::slots, GridFillPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
