package io.github.velvonor.mc.servus.shuttles.terminal;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Preview for ONE item and amount: what would be taken from stock, what would be crafted,
 * what is missing, and how much is already in stock. Answers a
 * {@link CraftPreviewRequestPayload}. {@code refusal} is "" unless the craft is refused.
 */
public record CraftPreviewPayload(ItemStack item, int amount, List<StockEntry> fromStock,
		List<StockEntry> toCraft, List<StockEntry> missing, String refusal,
		int inStock, boolean patternSaved)
		implements CustomPacketPayload {
	public static final Type<CraftPreviewPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("servus_shuttles", "craft_preview"));

	/**
	 * One list codec is shared by the three row lists.
	 */
	private static final StreamCodec<RegistryFriendlyByteBuf, List<StockEntry>> ROWS =
			StockEntry.STREAM_CODEC.apply(ByteBufCodecs.list());

	/**
	 * Written by hand, so encode and decode must name the same fields in the same order. A new
	 * field has to go into both lambdas at the same position.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CraftPreviewPayload> STREAM_CODEC =
			StreamCodec.of(
					(buf, p) -> {
						// The optional codec lets an empty stack travel.
						ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.item());
						ByteBufCodecs.VAR_INT.encode(buf, p.amount());
						ROWS.encode(buf, p.fromStock());
						ROWS.encode(buf, p.toCraft());
						ROWS.encode(buf, p.missing());
						ByteBufCodecs.STRING_UTF8.encode(buf, p.refusal());
						ByteBufCodecs.VAR_INT.encode(buf, p.inStock());
						ByteBufCodecs.BOOL.encode(buf, p.patternSaved());
					},
					buf -> new CraftPreviewPayload(
							ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
							ByteBufCodecs.VAR_INT.decode(buf),
							ROWS.decode(buf),
							ROWS.decode(buf),
							ROWS.decode(buf),
							ByteBufCodecs.STRING_UTF8.decode(buf),
							ByteBufCodecs.VAR_INT.decode(buf),
							ByteBufCodecs.BOOL.decode(buf)));

	/** Constructor without stock count; {@code patternSaved} is false. */
	public CraftPreviewPayload(ItemStack item, int amount, List<StockEntry> fromStock,
			List<StockEntry> toCraft, List<StockEntry> missing, String refusal) {
		// With inStock 0, requestable() rests on startable() alone unless amount is 0 or less.
		this(item, amount, fromStock, toCraft, missing, refusal, 0, false);
	}

	/** Hint only: nothing refused, nothing missing, and something to craft. */
	public boolean startable() {
		// An empty toCraft is never startable, even with no refusal and nothing missing.
		return refusal.isEmpty() && missing.isEmpty() && !toCraft.isEmpty();
	}

	/** Whether the full amount is in stock or the craft could be started. */
	public boolean requestable() {
		// For example, inStock 64 and amount 32 give true even when refusal is set.
		return inStock >= amount || startable();
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
