/*
 * Bundles a site's status into one packet: names, chunks, upgrade capacity, wake text, energy and
 * power figures, a list of site rows and storage. STREAM_CODEC delegates to write and read, which
 * handle the fields in the same fixed order, so a field added to one must be added at the same
 * place in the other. Both sides cap the site rows at 256. EMPTY is a blank value with empty lists
 * and texts.
 */
package io.github.velvonor.mc.servus.shuttles.controller;

import io.github.velvonor.mc.servus.shuttles.production.ProductionRows;
import io.github.velvonor.mc.servus.shuttles.site.SiteCapacity;
import io.github.velvonor.mc.servus.shuttles.terminal.SiteRow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SiteStatusPayload(
    String name, String title, int online, Component summary, List<Long> chunks, long home,
    int upgrades, int capacity, int state, Component wake, boolean wakeAlert,
    int energy, int energyCapacity, boolean capable, int hint, long needs, long used, boolean noPower,
    List<SiteRow> sites, ProductionRows.StorageRow storage) implements CustomPacketPayload {
    /**
     * Values for the hint field, which is sent as a plain varint, so the receiver must know these
     * codes.
     */
    public static final int HINT_NONE = 0;
    public static final int HINT_NO_UPGRADE = 1;
    public static final int HINT_NO_POWER = 2;
    public static final Type<SiteStatusPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("servus_shuttles", "site_status"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SiteStatusPayload> STREAM_CODEC =
        StreamCodec.ofMember(SiteStatusPayload::write, SiteStatusPayload::read);
    /**
     * Everything is zero, false or empty except online, which is 1.
     */
    public static final SiteStatusPayload EMPTY = new SiteStatusPayload(
        "", "", 1, Component.empty(), List.of(), 0, 0, 0, 0, Component.empty(), false,
        0, 0, false, HINT_NONE, 0, 0, false, List.of(), ProductionRows.StorageRow.EMPTY);

    // the decoded state; an out-of-range ordinal falls back to "no upgrade" rather than throwing
    public SiteCapacity.State capacityState() {
        var constants = SiteCapacity.State.values();
        return state >= 0 && state < constants.length
            ? constants[state] : SiteCapacity.State.NO_UPGRADE;
    }

    /**
     * The field order here must match read exactly, because the buffer carries no field names.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(name, 64);
        buf.writeUtf(title, 64);
        buf.writeVarInt(online);
        ComponentSerialization.STREAM_CODEC.encode(buf, summary);
        // The chunk list is written as a count followed by one full 8-byte long per entry.
        buf.writeVarInt(chunks.size());
        chunks.forEach(buf::writeLong);
        buf.writeLong(home);
        buf.writeVarInt(upgrades);
        buf.writeVarInt(capacity);
        buf.writeVarInt(state);
        ComponentSerialization.STREAM_CODEC.encode(buf, wake);
        buf.writeBoolean(wakeAlert);
        buf.writeVarInt(energy);
        buf.writeVarInt(energyCapacity);
        buf.writeBoolean(capable);
        buf.writeVarInt(hint);
        buf.writeVarLong(needs);
        // Negative usage is sent as 0.
        buf.writeVarLong(Math.max(0, used));
        buf.writeBoolean(noPower);
        // At most the first 256 rows are sent; with 300 rows, rows 256 to 299 are dropped.
        var sent = sites.subList(0, Math.min(sites.size(), 256));
        buf.writeVarInt(sent.size());
        sent.forEach(row -> SiteRow.STREAM_CODEC.encode(buf, row));
        ProductionRows.StorageRow.STREAM_CODEC.encode(buf, storage);
    }

    private static SiteStatusPayload read(RegistryFriendlyByteBuf buf) {
        var name = buf.readUtf(64);
        var title = buf.readUtf(64);
        var online = buf.readVarInt();
        var summary = ComponentSerialization.STREAM_CODEC.decode(buf);
        var count = buf.readVarInt();
        // The initial capacity is capped at 4096 so a large count doesn't reserve a huge array up
        // front; the loop still reads all count entries, and the list grows as needed.
        var chunks = new ArrayList<Long>(Math.min(count, 4096));
        for (int i = 0; i < count; i++)
            chunks.add(buf.readLong());
        var home = buf.readLong();
        var upgrades = buf.readVarInt();
        var capacity = buf.readVarInt();
        // The capacity state travels as a raw ordinal; capacityState maps it back to an enum
        // constant.
        var state = buf.readVarInt();
        var wake = ComponentSerialization.STREAM_CODEC.decode(buf);
        var wakeAlert = buf.readBoolean();
        var energy = buf.readVarInt();
        var energyCapacity = buf.readVarInt();
        var capable = buf.readBoolean();
        var hint = buf.readVarInt();
        var needs = buf.readVarLong();
        var used = buf.readVarLong();
        var noPower = buf.readBoolean();
        // Mirrors the 256-row cap applied in write.
        var siteCount = Math.min(buf.readVarInt(), 256);
        var sites = new ArrayList<SiteRow>(siteCount);
        for (int i = 0; i < siteCount; i++)
            sites.add(SiteRow.STREAM_CODEC.decode(buf));
        var storage = ProductionRows.StorageRow.STREAM_CODEC.decode(buf);
        return new SiteStatusPayload(name, title, online, summary, chunks, home, upgrades,
            capacity, state, wake, wakeAlert, energy, energyCapacity, capable, hint, needs, used, noPower,
            sites, storage);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
