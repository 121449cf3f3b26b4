/*
 * Bundles the whole production screen into one network payload. It carries the terminal position,
 * an online flag and a reason text, then lists of CPU, job, machine, packing, duct and storage
 * rows, plus a single pattern view. The hand-written stream codec writes the fields in record
 * order and reads them back in exactly that order, wrapping each row type's own codec in
 * ByteBufCodecs.list. A shorter constructor fills the last three lists with empty ones.
 */
package io.github.velvonor.mc.servus.shuttles.production;

import java.util.List;

import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.CpuRow;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.DuctRow;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.JobRow;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.MachineRow;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.PackingRow;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.PatternsView;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows.StorageRow;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Everything the production screen shows: CPUs, jobs, machines, the pattern
 * catalog, packing, the busiest ducts and storage.
 */
public record ProductionPayload(BlockPos terminal, boolean online, String reason,
                                List<CpuRow> cpus, List<JobRow> jobs,
                                List<MachineRow> machines, PatternsView patterns,
                                List<PackingRow> packing, List<DuctRow> busiest,
                                List<StorageRow> storage) implements CustomPacketPayload {

    /**
     * Key under which this payload is registered and dispatched on both sides.
     */
    public static final Type<ProductionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("servus_shuttles", "production"));

    /**
     * The encoder and decoder are written by hand and must list the fields in the same order. The
     * wire format has no field tags, so a mismatch would misread every field after it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProductionPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        BlockPos.STREAM_CODEC.encode(buf, payload.terminal());
                        ByteBufCodecs.BOOL.encode(buf, payload.online());
                        // The reason is always written, even when empty. STRING_UTF8 writes a
                        // length prefix followed by the bytes.
                        ByteBufCodecs.STRING_UTF8.encode(buf, payload.reason());
                        // Each list is written as a VarInt count followed by that many rows, so an
                        // empty list costs one byte.
                        CpuRow.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, payload.cpus());
                        JobRow.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, payload.jobs());
                        MachineRow.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, payload.machines());
                        // The pattern view is one value written with its own codec directly,
                        // without a list wrapper.
                        PatternsView.STREAM_CODEC.encode(buf, payload.patterns());
                        // The packing, duct and storage lists are always written. When they come
                        // from the short constructor they are empty and add one count byte each.
                        PackingRow.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, payload.packing());
                        DuctRow.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, payload.busiest());
                        StorageRow.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, payload.storage());
                    },
                    buf -> new ProductionPayload(
                            BlockPos.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf),
                            ByteBufCodecs.STRING_UTF8.decode(buf),
                            CpuRow.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                            JobRow.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                            MachineRow.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                            PatternsView.STREAM_CODEC.decode(buf),
                            PackingRow.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                            DuctRow.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                            StorageRow.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf)));

    /** A payload with no packing, duct or storage rows. */
    public ProductionPayload(BlockPos terminal, boolean online, String reason,
                             List<CpuRow> cpus, List<JobRow> jobs,
                             List<MachineRow> machines, PatternsView patterns) {
        // Passes List.of() for the packing, duct and storage lists, so encoding writes a zero
        // count for each. These lists are immutable.
        this(terminal, online, reason, cpus, jobs, machines, patterns, List.of(), List.of(), List.of());
    }

    /**
     * Returns the shared type key, which ties this payload to its registered codec.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
