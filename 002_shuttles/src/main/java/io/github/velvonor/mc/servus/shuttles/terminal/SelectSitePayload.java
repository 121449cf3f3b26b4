/*
 * Network payload wrapping a single site key string, whose codec writes and reads nothing but that
 * string.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: select a remote warehouse site by registry key. */
public record SelectSitePayload(String site) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<SelectSitePayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "select_site"));

	/**
	 * The key goes over the wire as UTF-8 capped at 256 characters; map wraps the decoded string
	 * in the record and unwraps it through the accessor when encoding.
	 */
	public static final StreamCodec<ByteBuf, SelectSitePayload> STREAM_CODEC =
			ByteBufCodecs.stringUtf8(256).map(SelectSitePayload::new, SelectSitePayload::site);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
