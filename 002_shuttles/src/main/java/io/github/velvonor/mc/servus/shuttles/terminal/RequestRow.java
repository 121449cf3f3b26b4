package io.github.velvonor.mc.servus.shuttles.terminal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * One open request as sent to the client: id, item, progress counts, a state
 * term and the slot it occupies ({@link RequestSlots#NONE} for none).
 */
public record RequestRow(int id, ItemStack stack, int requested, int delivered, int missing,
		String state, int slot) {
	/**
	 * The codec order must match the record's component order. Because a VarInt of -1 takes five
	 * bytes, a slot of NONE costs five bytes.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RequestRow> STREAM_CODEC =
			StreamCodec.composite(
					ByteBufCodecs.VAR_INT, RequestRow::id,
					ItemStack.STREAM_CODEC, RequestRow::stack,
					ByteBufCodecs.VAR_INT, RequestRow::requested,
					ByteBufCodecs.VAR_INT, RequestRow::delivered,
					ByteBufCodecs.VAR_INT, RequestRow::missing,
					ByteBufCodecs.STRING_UTF8, RequestRow::state,
					ByteBufCodecs.VAR_INT, RequestRow::slot,
					RequestRow::new);
}
