/*
 * Carries a new site name as a single custom packet identified by servus_shuttles:rename_site.
 */
package io.github.velvonor.mc.servus.shuttles.controller;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RenameSitePayload(String name) implements CustomPacketPayload {
    public static final Type<RenameSitePayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("servus_shuttles", "rename_site"));
    /**
     * The name travels as one UTF-8 string capped at 64 characters, mapped straight to and from
     * the record's single field.
     */
    public static final StreamCodec<ByteBuf, RenameSitePayload> STREAM_CODEC =
        ByteBufCodecs.stringUtf8(64).map(RenameSitePayload::new, RenameSitePayload::name);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
