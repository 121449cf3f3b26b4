/*
 * Defines the rows of production status that travel over the network as payloads, one immutable
 * record per kind of row: patterns, CPUs, jobs, machines, packers, ducts and storage. Each record
 * has a StreamCodec built from ByteBufCodecs, and the encoded fields follow the codec's argument
 * order or, for hand-written write and read pairs, the order of the calls. Shared list codecs are
 * kept as static fields so that nested rows can reuse them. Several records also add small derived
 * checks that callers use to flag a row.
 */
package io.github.velvonor.mc.servus.shuttles.production;

import io.github.velvonor.mc.servus.shuttles.storage.StorageFill;
import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ProductionRows {
    /**
     * Only a holder for the nested records and codecs; it is never instantiated.
     */
    private ProductionRows() {
    }

    /**
     * Uses the optional stack codec so an empty stack in the inputs can be encoded and keeps its
     * place in the list.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> STACKS =
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list());

    /** One stored pattern: where it sits, what it makes and from what. */
    public record PatternRow(BlockPos storage, int slot, ItemStack result, List<ItemStack> inputs) {
        /**
         * Encodes storage, slot, result and inputs in that order. The result also uses the
         * optional codec, so it may be empty.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PatternRow> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, PatternRow::storage,
                ByteBufCodecs.VAR_INT, PatternRow::slot,
                ItemStack.OPTIONAL_STREAM_CODEC, PatternRow::result,
                STACKS, PatternRow::inputs,
                PatternRow::new
        );
    }

    /** The whole pattern inventory with its used and total counts. */
    public record PatternsView(List<PatternRow> rows, int used, int total) {
        /**
         * A shared value with no rows and zero used and total counts. List.of() makes its row list
         * immutable.
         */
        public static final PatternsView EMPTY = new PatternsView(List.of(), 0, 0);

        /**
         * Writes the rows as a length-prefixed list, then used and total as var-ints.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PatternsView> STREAM_CODEC = StreamCodec.composite(
                PatternRow.STREAM_CODEC.apply(ByteBufCodecs.list()), PatternsView::rows,
                ByteBufCodecs.VAR_INT, PatternsView::used,
                ByteBufCodecs.VAR_INT, PatternsView::total,
                PatternsView::new
        );
    }

    /**
     * Strings carry no registry data, so this list codec needs only a plain ByteBuf. It still
     * accepts the registry buffer, which is a ByteBuf. JobRow uses it for its args.
     */
    private static final StreamCodec<ByteBuf, List<String>> STRINGS =
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list());

    /**
     * Keeps the count apart from the stack. The item must not be empty, because the non-optional
     * ItemStack codec rejects empty stacks.
     */
    public record ItemCount(ItemStack item, int count) {
        public static final StreamCodec<RegistryFriendlyByteBuf, ItemCount> STREAM_CODEC = StreamCodec.composite(
                ItemStack.STREAM_CODEC, ItemCount::item,
                ByteBufCodecs.VAR_INT, ItemCount::count,
                ItemCount::new
        );

        /**
         * Package-private so that BufferLine and JobRow's overflow reuse one list codec.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, List<ItemCount>> LIST =
                ItemCount.STREAM_CODEC.apply(ByteBufCodecs.list());
    }

    /** One thing a CPU is carrying: how much of it, its order and whether it is leaving. */
    public record BufferItem(ItemStack item, int count, int order, boolean leaving) {
        /**
         * Encodes item, count, order and leaving in that order. As with ItemCount, the item must
         * be non-empty.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BufferItem> STREAM_CODEC = StreamCodec.composite(
                ItemStack.STREAM_CODEC, BufferItem::item,
                ByteBufCodecs.VAR_INT, BufferItem::count,
                ByteBufCodecs.VAR_INT, BufferItem::order,
                ByteBufCodecs.BOOL, BufferItem::leaving,
                BufferItem::new
        );
    }

    /** What one CPU multiblock looks like: size, capacity, and what it is waiting on. */
    public record CpuRow(BlockPos cpu, int slots, int inUse, int waiting,
                         int sizeX, int sizeY, int sizeZ,
                         int cpuBlocks, int bufferBlocks, int room, int used,
                         List<BufferItem> buffered) {
        /**
         * Built from the explicit write and read methods below rather than a composite codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CpuRow> STREAM_CODEC = StreamCodec.of(
                CpuRow::write, CpuRow::read);

        /**
         * The order is the position, then ten var-ints in component order, then the buffered list.
         * read must consume them in exactly this order.
         */
        private static void write(RegistryFriendlyByteBuf buf, CpuRow row) {
            BlockPos.STREAM_CODEC.encode(buf, row.cpu);
            buf.writeVarInt(row.slots);
            buf.writeVarInt(row.inUse);
            buf.writeVarInt(row.waiting);
            buf.writeVarInt(row.sizeX);
            buf.writeVarInt(row.sizeY);
            buf.writeVarInt(row.sizeZ);
            buf.writeVarInt(row.cpuBlocks);
            buf.writeVarInt(row.bufferBlocks);
            buf.writeVarInt(row.room);
            buf.writeVarInt(row.used);
            ITEMS.encode(buf, row.buffered);
        }

        private static CpuRow read(RegistryFriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so these reads consume the
            // buffer in the order write produced. Reordering the record components without
            // changing both methods would shift every later field.
            return new CpuRow(BlockPos.STREAM_CODEC.decode(buf),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    ITEMS.decode(buf));
        }

        /**
         * Only write and read refer to this field. Because they run after class initialization, it
         * can be declared after STREAM_CODEC.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, List<BufferItem>> ITEMS =
                BufferItem.STREAM_CODEC.apply(ByteBufCodecs.list());
    }

    /** One buffered group and what it holds, named for its machine. */
    public record BufferLine(String machine, List<ItemCount> items) {
        /**
         * Writes the machine name as UTF-8, then its item counts.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BufferLine> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, BufferLine::machine,
                ItemCount.LIST, BufferLine::items,
                BufferLine::new
        );

        /**
         * Shared list codec for JobRow's buffer.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, List<BufferLine>> LIST =
                BufferLine.STREAM_CODEC.apply(ByteBufCodecs.list());
    }

    /** One job a CPU is working and how far along. */
    public record JobRow(BlockPos cpu, int id, ItemStack item, int amount, int crafted,
                         String state, long doneAt, String status, List<String> args,
                         int requestId, List<BufferLine> buffer, List<ItemCount> overflow) {
        public static final StreamCodec<RegistryFriendlyByteBuf, JobRow> STREAM_CODEC = StreamCodec.of(
                JobRow::write, JobRow::read);

        /** Still waiting, running or blocked. */
        public boolean open() {
            // Only these three exact strings count as open; any other state string, including a
            // different case, is closed. state must be non-null, or the equals call throws.
            return state.equals("waiting") || state.equals("running") || state.equals("blocked");
        }

        /**
         * doneAt and requestId are written fixed-width (writeLong, writeInt) rather than as
         * var-ints, so negative values take no more room. read must pair them with readLong and
         * readInt in the same positions.
         */
        private static void write(RegistryFriendlyByteBuf buf, JobRow job) {
            BlockPos.STREAM_CODEC.encode(buf, job.cpu);
            buf.writeVarInt(job.id);
            ItemStack.STREAM_CODEC.encode(buf, job.item);
            buf.writeVarInt(job.amount);
            buf.writeVarInt(job.crafted);
            buf.writeUtf(job.state);
            buf.writeLong(job.doneAt);
            buf.writeUtf(job.status);
            STRINGS.encode(buf, job.args);
            buf.writeInt(job.requestId);
            BufferLine.LIST.encode(buf, job.buffer);
            ItemCount.LIST.encode(buf, job.overflow);
        }

        private static JobRow read(RegistryFriendlyByteBuf buf) {
            // Mirrors write field for field, with the fixed-width reads at the same positions.
            return new JobRow(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt(),
                    ItemStack.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readVarInt(),
                    buf.readUtf(), buf.readLong(), buf.readUtf(), STRINGS.decode(buf),
                    buf.readInt(), BufferLine.LIST.decode(buf), ItemCount.LIST.decode(buf));
        }
    }

    /** One machine: what it makes, why it waits, and its upkeep. */
    public record MachineRow(BlockPos pos, ItemStack icon, String name, String state,
                             ItemStack item, int left, String reason,
                             ItemStack upkeep, int upkeepCount, int upkeepLevel, int makes) {
        public static final StreamCodec<RegistryFriendlyByteBuf, MachineRow> STREAM_CODEC = StreamCodec.of(
                MachineRow::write, MachineRow::read);

        public boolean problem() {
            // Which states count as a problem is decided by MachineOrder.problem, not by this
            // record.
            return MachineOrder.problem(state);
        }

        /**
         * icon, item and upkeep use the optional codec, so each may be an empty stack. makes is
         * written fixed-width with writeInt.
         */
        private static void write(RegistryFriendlyByteBuf buf, MachineRow row) {
            BlockPos.STREAM_CODEC.encode(buf, row.pos);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, row.icon);
            buf.writeUtf(row.name);
            buf.writeUtf(row.state);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, row.item);
            buf.writeVarInt(row.left);
            buf.writeUtf(row.reason);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, row.upkeep);
            buf.writeVarInt(row.upkeepCount);
            buf.writeVarInt(row.upkeepLevel);
            buf.writeInt(row.makes);
        }

        private static MachineRow read(RegistryFriendlyByteBuf buf) {
            // Same order as write: the position, two stacks around the name and state strings,
            // then the rest.
            return new MachineRow(BlockPos.STREAM_CODEC.decode(buf),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readUtf(), buf.readUtf(),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readUtf(),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readVarInt(),
                    buf.readVarInt(), buf.readInt());
        }
    }

    /** A packer's use toward storage and toward the network, against its rate. */
    public record PackingRow(BlockPos pos, int toStorage, int toNetwork, int rate) {
        public static final StreamCodec<RegistryFriendlyByteBuf, PackingRow> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, PackingRow::pos,
                ByteBufCodecs.VAR_INT, PackingRow::toStorage,
                ByteBufCodecs.VAR_INT, PackingRow::toNetwork,
                ByteBufCodecs.VAR_INT, PackingRow::rate,
                PackingRow::new
        );

        /** At or within one of the rate; a zero rate is never busy. */
        public static boolean busy(int used, int rate) {
            // Busy from one below the rate upward. With rate 10, used 9 or more is busy. With rate
            // 1, even used 0 is busy. A rate of 0 or below is never busy.
            return rate > 0 && used >= rate - 1;
        }

        /**
         * Both directions are checked against the same single rate.
         */
        public boolean busyToStorage() {
            return busy(toStorage, rate);
        }

        public boolean busyToNetwork() {
            return busy(toNetwork, rate);
        }
    }

    /** A duct's load against its bandwidth. */
    public record DuctRow(BlockPos pos, String name, int load, int bandwidth) {
        /**
         * Load and bandwidth are sent as raw var-ints; this record has no busy check.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DuctRow> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, DuctRow::pos,
                ByteBufCodecs.STRING_UTF8, DuctRow::name,
                ByteBufCodecs.VAR_INT, DuctRow::load,
                ByteBufCodecs.VAR_INT, DuctRow::bandwidth,
                DuctRow::new
        );
    }

    /** One zone's fill. */
    public record ZoneRow(String name, long used, long total) {
        /**
         * Carries no item data, so it works on a plain ByteBuf. used and total are var-longs.
         */
        public static final StreamCodec<ByteBuf, ZoneRow> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ZoneRow::name,
                ByteBufCodecs.VAR_LONG, ZoneRow::used,
                ByteBufCodecs.VAR_LONG, ZoneRow::total,
                ZoneRow::new
        );

        /** A zone without capacity is never full. */
        public boolean full() {
            // With total 0 and used 5 the zone is not full; with used 100 and total 100 it is.
            return total > 0 && used >= total;
        }

        /** The catch-all for storage with no zone of its own. */
        public boolean unzoned() {
            // An empty name marks this row as the unzoned catch-all.
            return name.isEmpty();
        }
    }

    /** One controller's storage: item fill, zones, gantries and fluid. */
    public record StorageRow(String name, int bays, long used, long total, List<ZoneRow> zones,
                             int gantries, long fluid, long fluidCapacity) {
        /**
         * A blank row with an empty name, no zones and every count zero.
         */
        public static final StorageRow EMPTY = new StorageRow("", 0, 0, 0, List.of(), 0, 0, 0);

        /**
         * Hand-written as a pair of lambdas. The zone list codec is built inline from ZoneRow's
         * codec on each encode and decode.
         */
        public static final StreamCodec<ByteBuf, StorageRow> STREAM_CODEC = StreamCodec.of(
                (buf, row) -> {
                    // The field order here must match the decode lambda below.
                    ByteBufCodecs.STRING_UTF8.encode(buf, row.name);
                    ByteBufCodecs.VAR_INT.encode(buf, row.bays);
                    ByteBufCodecs.VAR_LONG.encode(buf, row.used);
                    ByteBufCodecs.VAR_LONG.encode(buf, row.total);
                    ZoneRow.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, row.zones);
                    ByteBufCodecs.VAR_INT.encode(buf, row.gantries);
                    ByteBufCodecs.VAR_LONG.encode(buf, row.fluid);
                    ByteBufCodecs.VAR_LONG.encode(buf, row.fluidCapacity);
                },
                buf -> new StorageRow(
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        ZoneRow.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf)));

        /**
         * Copies bays, item fill, zones and fluid from the report and maps each zone to a ZoneRow.
         * The name and gantry count come from the caller.
         */
        public static StorageRow of(String name, StorageFill.Report fill, int gantries) {
            return new StorageRow(name, fill.bays(), fill.items().used(), fill.items().total(),
                    fill.zones().stream().map(zone -> new ZoneRow(zone.name(), zone.used(), zone.total()))
                            .toList(),
                    gantries, fill.fluid(), fill.fluidCapacity());
        }

        public boolean full() {
            // Same rule as ZoneRow.full: with zero total the storage is never full.
            return total > 0 && used >= total;
        }

        public boolean fluidFull() {
            // With zero fluid capacity the storage never reports fluid as full.
            return fluidCapacity > 0 && fluid >= fluidCapacity;
        }

        public List<String> fullZones() {
            // Returns the names of full zones in zone order and leaves out the unzoned catch-all
            // even when it is full.
            return zones.stream()
                    .filter(zone -> zone.full() && !zone.unzoned())
                    .map(ZoneRow::name).toList();
        }
    }
}
