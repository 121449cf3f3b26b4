package io.github.velvonor.mc.servus.shuttles.terminal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** One stock rule as sent to the client: item, min and max bounds and a state term. */
public record RuleRow(ItemStack stack, int min, int max, String state) {
	/**
	 * The codec order must match the record components; min and max are sent without a range
	 * check.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RuleRow> STREAM_CODEC =
			StreamCodec.composite(
					ItemStack.STREAM_CODEC, RuleRow::stack,
					ByteBufCodecs.VAR_INT, RuleRow::min,
					ByteBufCodecs.VAR_INT, RuleRow::max,
					ByteBufCodecs.STRING_UTF8, RuleRow::state,
					RuleRow::new);
}
