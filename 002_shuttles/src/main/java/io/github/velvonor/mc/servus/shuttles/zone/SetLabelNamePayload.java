/*
 * A one-field custom payload that STREAM_CODEC writes as a single UTF-8 string and reads back into
 * a new record; type() returns the same TYPE for every instance, and that id is what the payload
 * is known by.
 */
package io.github.velvonor.mc.servus.shuttles.zone;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client->server "set this label's zone name" from the zone label screen's Name field. */
public record SetLabelNamePayload(String name) implements CustomPacketPayload {

	public static final Type<SetLabelNamePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("servus_shuttles", "set_label_name"));
	/**
	 * The name getter feeds encoding and the constructor feeds decoding, so the string arrives
	 * exactly as it was sent.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, SetLabelNamePayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, SetLabelNamePayload::name, SetLabelNamePayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
