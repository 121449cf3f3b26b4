package io.github.velvonor.mc.servus.shuttles.terminal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Panel → server "show me the plan" for ONE item at ONE target amount. Answered with a
 * {@link CraftPreviewPayload}.
 */
public record CraftPreviewRequestPayload(ItemStack item, int amount, CraftPreviewRequestPayload.Mode mode)
		implements CustomPacketPayload {
	/** What the preview is for. Encoded as a bare ordinal. */
	public enum Mode { CRAFT, REQUEST, ORDER }

	public static final Type<CraftPreviewRequestPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("servus_shuttles", "craft_preview_request"));
	/**
	 * Mode travels as its ordinal, so reordering or inserting constants changes what sent values
	 * mean. An ordinal outside Mode.values() throws on decode. The item uses the optional codec,
	 * so it may be empty.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CraftPreviewRequestPayload> STREAM_CODEC =
			StreamCodec.composite(
					ItemStack.OPTIONAL_STREAM_CODEC, CraftPreviewRequestPayload::item,
					ByteBufCodecs.VAR_INT, CraftPreviewRequestPayload::amount,
					ByteBufCodecs.idMapper(i -> Mode.values()[i], Enum::ordinal), CraftPreviewRequestPayload::mode,
					CraftPreviewRequestPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
