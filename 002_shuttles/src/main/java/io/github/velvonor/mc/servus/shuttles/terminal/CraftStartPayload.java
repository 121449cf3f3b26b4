/*
 * A custom packet payload holding an item stack and an int amount, encoded by STREAM_CODEC in that
 * order and tagged with the servus_shuttles:craft_start type that type() returns.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Panel → server "craft this now": start crafting {@code amount} of {@code item}.
 */
public record CraftStartPayload(ItemStack item, int amount) implements CustomPacketPayload {
	public static final Type<CraftStartPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("servus_shuttles", "craft_start"));

	/**
	 * ItemStack.STREAM_CODEC, unlike the optional codec, cannot carry an empty stack, so item must
	 * be non-empty to send.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CraftStartPayload> STREAM_CODEC =
			StreamCodec.composite(
					ItemStack.STREAM_CODEC, CraftStartPayload::item,
					ByteBufCodecs.VAR_INT, CraftStartPayload::amount, CraftStartPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
