/*
 * Sends the tag filter line the player typed as one raw UTF-8 string, which STREAM_CODEC writes
 * and rebuilds; nothing here splits, trims or checks it, and ZoneFilter.parseTags is the parser
 * for this comma-separated format.
 */
package io.github.velvonor.mc.servus.shuttles.zone;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client->server "set this label's tag filter" (comma-separated {@code #namespace:path}s) from the zone label screen's field. */
public record SetLabelTagsPayload(String line) implements CustomPacketPayload {

	public static final Type<SetLabelTagsPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "set_label_tags"));
	/**
	 * The line's getter feeds encoding and the constructor feeds decoding, so the text round-trips
	 * unchanged, including bad ids.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SetLabelTagsPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, SetLabelTagsPayload::line, SetLabelTagsPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
