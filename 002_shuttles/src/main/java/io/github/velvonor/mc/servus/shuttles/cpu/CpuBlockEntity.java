package io.github.velvonor.mc.servus.shuttles.cpu;

import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.packet.DataPackets;
import io.github.velvonor.mc.servus.foundation.data.packet.Delivery;
import io.github.velvonor.mc.servus.foundation.production.DataLink;
import io.github.velvonor.mc.servus.foundation.save.ValueIo;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.order.OrderBook;
import io.github.velvonor.mc.servus.shuttles.order.OrderStep;
import io.github.velvonor.mc.servus.shuttles.order.ProductionLedger;
import io.github.velvonor.mc.servus.shuttles.order.StepRef;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternLibrary;
import io.github.velvonor.mc.servus.shuttles.production.DataLineBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalWarehouses;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** The crafter that reaches its data line, and the state on its block entities. */
public class CpuBlockEntity extends DataLineBlockEntity implements DataLink {
    private OrderBook book;

    /** This member's offset to the unit's master part; ZERO means the unit's here. */
    private BlockPos masterOffset;
    /** The unit's formed box; only the master carries it. */
    private CpuShape.Vec boxSize;
    private int cpuBlocks;
    private int bufferBlocks;
    private BlockPos memberCache;
    /** Landed inputs, only on its master. */
    private CpuBuffer<ItemKey> buffer;
    /** Stacks an unusable stored buffer held, dropped once the member can drop them. */
    private List<ItemStack> lostBuffer = List.of();

    /** Takes packets on a formed member. */
    private final CpuInlet inlet = new CpuInlet(this);
    /** Collects finished steps. */
    private final CpuCollector collector = new CpuCollector(this);

    /** Ticks between buffer settlements, once a second. */
    private static final int BUFFER_INTERVAL = 20;
    private int bufferTimer;
    /** Buffer entries whose collection transfer is out, by the ledger transfer they ship on. */
    private final Map<CpuBuffer.Entry<ItemKey>, Long> leaving = new HashMap<>();

    public CpuBlockEntity(BlockPos pos, BlockState state) {
        super(ServusShuttlesBlockEntities.CRAFTING_CPU.get(), pos, state);
    }

    public DataLink dataLink() {
        return CpuBlock.isFormed(getBlockState()) ? this : null;
    }

    // Stats are read live.

    public int slots() {
        // With 3 CPU blocks and 4 orders per block, the unit has 12 slots.
        return cpuBlocks * ShuttlesStatsManager.INSTANCE.cpuOrdersPerCpuBlock();
    }

    public int room() {
        return bufferBlocks * ShuttlesStatsManager.INSTANCE.cpuStacksPerBufferBlock();
    }

    public int bufferUsed() {
        return buffer == null ? 0 : buffer().used();
    }

    /** The buffer, created on first use; its capacity follows the member's room. */
    public CpuBuffer<ItemKey> buffer() {
        if (buffer == null) {
            buffer = new CpuBuffer<>(room());
        }
        // Capacity is reset on every call, so a change in the stats or in bufferBlocks applies at
        // once.
        buffer.setCapacity(room());
        return buffer;
    }

    /** Parks a stack in the buffer; returns the amount landed. */
    int landInBuffer(ItemKey key, int count) {
        int landed = buffer().land(key, count);
        if (landed > 0)
            setChanged();
        return landed;
    }

    /** The unit's master entity, or null without a level. */
    CpuBlockEntity master() {
        return level == null ? null : CpuBlock.master(level, worldPosition);
    }

    /** Only a formed member takes packets. */
    public ResourceHandler<ItemResource> packetInlet() {
        // Being formed is not enough; the member must also have been stamped into a box.
        return CpuBlock.isFormed(getBlockState()) && masterOffset != null ? inlet : null;
    }

    // Box access

    public int cpuBlocks() {
        return cpuBlocks;
    }

    public int bufferBlocks() {
        return bufferBlocks;
    }

    public BlockPos masterPos() {
        return masterOffset == null ? null : worldPosition.offset(masterOffset);
    }

    public boolean isMaster() {
        // A master has a zero offset and carries the box size. A zero offset alone is not enough.
        return masterOffset != null && masterOffset.equals(BlockPos.ZERO) && boxSize != null;
    }

    public CpuShape.Vec boxSize() {
        return boxSize;
    }

    /** Does the given position lie inside the formed box anchored here? */
    public boolean boxContains(BlockPos pos) {
        if (boxSize == null)
            return false;
        int dx = pos.getX() - worldPosition.getX();
        int dy = pos.getY() - worldPosition.getY();
        int dz = pos.getZ() - worldPosition.getZ();
        // The bounds are half-open from this corner. With a size of 3 on x, dx runs from 0 to 2.
        return dx >= 0 && dy >= 0 && dz >= 0
                && dx < boxSize.x() && dy < boxSize.y() && dz < boxSize.z();
    }

    /** Stamp this member with the unit's box. */
    void joinBox(BlockPos corner, CpuBox.Box box) {
        // For a corner at (10,64,10) and a member at (11,64,12), the offset is (-1,0,-2).
        masterOffset = corner.subtract(worldPosition);
        // Without a box only the offset is stamped, and any earlier box data stays as it was.
        if (box != null) {
            boxSize = box.size();
            cpuBlocks = box.cpuBlocks();
            bufferBlocks = box.bufferBlocks();
            memberCache = null;
        }
        setChanged();
    }

    /** Drop the box record. */
    void leaveBox() {
        masterOffset = null;
        boxSize = null;
        cpuBlocks = 0;
        bufferBlocks = 0;
        memberCache = null;
        setChanged();
    }

    /**
     * A member breaks: cancel the orders, empty the buffer and unform the
     * box's blocks.
     */
    void unform(BlockPos removed) {
        if (!isMaster() || level == null)
            return;
        cancelAll();
        if (level instanceof ServerLevel server && buffer != null && !buffer.isEmpty())
            emptyBuffer(server, removed);
        CpuBlock.unformBlocks(level, this, removed);
    }

    /** Break side: send what the data network takes, drop the rest. */
    private void emptyBuffer(ServerLevel server, BlockPos removed) {
        // The buffer is cleared before anything is sent. Stacks that can't be delivered are
        // dropped in the world, not kept.
        List<ItemStack> stacks = CpuBufferNbt.stacks(buffer.clear());
        // the leaving records vanish with the buffer
        leaving.clear();
        // send from a member other than the removed block
        Optional<BlockPos> from = memberPos(removed);
        Optional<BlockPos> point = from.flatMap(member -> collectionPoint(server, member));
        for (ItemStack stack : stacks) {
            if (from.isPresent() && point.isPresent()) {
                Optional<Delivery> sent = DataPackets.send(server, from.get(), point.get(), stack);
                // A send that returns nothing, or one that FAILED, falls through to the drop at
                // the centre of the removed block.
                if (sent.isPresent() && sent.get().state() != Delivery.State.FAILED)
                    continue;
            }
            Containers.dropItemStack(server, removed.getX() + 0.5, removed.getY() + 0.5,
                    removed.getZ() + 0.5, stack);
        }
        setChanged();
    }

    /** Orders that are no longer open give up what they held. */
    private void sendLeftovers(ServerLevel server) {
        // An empty buffer has nothing leaving, so every leaving record is dropped.
        if (buffer == null || buffer.isEmpty()) {
            leaving.clear();
            return;
        }
        Set<Long> open = new HashSet<>();
        if (book != null) {
            for (WorkOrder order : book.orders())
                if (order.open())
                    open.add((long) order.id());
        }
        // entries of orders that are no longer open start leaving
        for (CpuBuffer.Entry<ItemKey> entry : buffer.entries())
            if (!entry.leaving() && !open.contains(entry.order())) {
                buffer.leave(entry.order());
                setChanged();
            }
        // forget leaving transfers that have ended or are gone
        ProductionLedger ledger = ProductionLedger.get(server);
        // Once a leaving transfer ends or drops out of the ledger, its record goes. Anything still
        // parked for that order is then shipped again on a later settlement.
        leaving.entrySet().removeIf(move -> {
            ProductionLedger.Transfer transfer = ledger.transfer(move.getValue());
            return transfer == null || transfer.ended();
        });
        List<CpuBuffer.Entry<ItemKey>> leftovers = buffer.leftovers();
        if (leftovers.isEmpty())
            return;
        // Without a collection point the leftovers stay parked and are tried again next second.
        Optional<BlockPos> point = memberPos().flatMap(member -> collectionPoint(server, member));
        if (point.isEmpty())
            return;
        for (CpuBuffer.Entry<ItemKey> entry : leftovers) {
            // Count and capacity are fixed at zero, so the key stands for the order, the item and
            // the leaving flag, whatever amount is still parked.
            CpuBuffer.Entry<ItemKey> slot = new CpuBuffer.Entry<>(entry.order(), entry.key(), 0, 0, true);
            // entries already on their way are skipped
            if (leaving.containsKey(slot))
                continue;
            // Leftovers ship with the leaving flag set, so a return puts them back as leaving
            // stock rather than as stock that serves the order.
            fromBuffer((int) entry.order(), entry.key(), point.get(), entry.count(), true)
                    .ifPresent(transfer -> leaving.put(slot, transfer));
        }
    }

    /** Every position this member's box covers. */
    private List<BlockPos> boxPositions() {
        return boxSize == null ? List.of() : CpuBlock.positions(worldPosition, boxSize);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (!(level instanceof ServerLevel server) || !CpuBlock.isFormed(state) || masterOffset == null)
            return;
        BlockPos master = masterPos();
        if (isMaster())
            // this entity is the master, it unforms itself
            unform(pos);
        else if (server.isLoaded(master)
                && server.getBlockEntity(master) instanceof CpuBlockEntity cpu
                && cpu.isMaster() && cpu.boxContains(pos))
            // a loaded master unforms only if its box still holds the departing block
            cpu.unform(pos);
    }

    // Order book

    public OrderBook book() {
        if (book == null)
            book = new OrderBook(new Host());
        return book;
    }

    /** The data network this CPU plans from. */
    public Optional<DataNetwork> dataNetwork() {
        return memberPos().flatMap(pos -> DataNetworks.networkAt(serverLevel(), pos));
    }

    /** A box position on a data line other than {@code except}; else falls back to {@link #memberPos()}. */
    private Optional<BlockPos> memberPos(BlockPos except) {
        if (level instanceof ServerLevel server)
            for (BlockPos pos : boxPositions())
                if (!pos.equals(except) && server.isLoaded(pos)
                        && DataNetworks.networkAt(server, pos).isPresent())
                    return Optional.of(pos);
        return memberPos();
    }

    /** A part of a formed CPU that touches a data line, or empty when the unit is cut off. */
    Optional<BlockPos> memberPos() {
        if (!(level instanceof ServerLevel server))
            return Optional.empty();
        // The cached member is reused only while it lies inside the box and still sits on a data
        // network.
        if (memberCache != null && boxContains(memberCache)
                && DataNetworks.networkAt(server, memberCache).isPresent())
            return Optional.of(memberCache);
        memberCache = null;
        // Unloaded positions are skipped, so an unloaded box can report no member even while it is
        // formed.
        for (BlockPos pos : boxPositions())
            if (server.isLoaded(pos) && DataNetworks.networkAt(server, pos).isPresent()) {
                memberCache = pos;
                return Optional.of(memberCache);
            }
        return Optional.empty();
    }

    private ServerLevel serverLevel() {
        return (ServerLevel) level;
    }

    /** The CPU's tick: step the book every tick, settle the buffer once a second. */
    void serverTick() {
        if (book != null)
            book.tick();
        // The timer advances on every tick, and settlement runs once it reaches 20, i.e. once a
        // second.
        if (++bufferTimer < BUFFER_INTERVAL || !(level instanceof ServerLevel server))
            return;
        bufferTimer = 0;
        settleArrivals(server);
        sendLeftovers(server);
    }

    /** Drive every member's ACTIVE from the unit's open orders. */
    void updateActive() {
        BlockState state = getBlockState();
        if (!(level instanceof ServerLevel server) || !CpuBlock.isFormed(state) || !isMaster())
            return;
        boolean active = book != null && book.openCount() > 0;
        // Only the master's own flag is compared. When it already matches, members are left as
        // they are.
        if (state.getValue(CpuBlock.ACTIVE) == active)
            return;
        List<BlockPos> box = boxPositions();
        for (int i = box.size() - 1; i >= 0; i--) { // in reverse order
            BlockPos at = box.get(i);
            if (!server.isLoaded(at))
                continue;
            BlockState partState = server.getBlockState(at);
            if (CpuBlock.isFormed(partState) && partState.getValue(CpuBlock.ACTIVE) != active)
                server.setBlock(at, partState.setValue(CpuBlock.ACTIVE, active), 2);
        }
    }

    /** Drop every open order. */
    void cancelAll() {
        if (book != null)
            book.cancelAll();
    }

    // Persistence

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        HolderLookup.Provider registries = ValueIo.registries(this);
        if (masterOffset != null) {
            CompoundTag box = new CompoundTag();
            box.putInt("MasterX", masterOffset.getX());
            box.putInt("MasterY", masterOffset.getY());
            box.putInt("MasterZ", masterOffset.getZ());
            if (boxSize != null) {
                box.putInt("SizeX", boxSize.x());
                box.putInt("SizeY", boxSize.y());
                box.putInt("SizeZ", boxSize.z());
                box.putInt("CpuBlocks", cpuBlocks);
                box.putInt("BufferBlocks", bufferBlocks);
            }
            tag.put("Box", box);
        }
        if (book != null)
            tag.put("Orders", book.save(registries));
        if (buffer != null && !buffer.isEmpty())
            tag.put("Buffer", CpuBufferNbt.save(buffer, registries));
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = ValueIo.whole(input);
        HolderLookup.Provider registries = input.lookup();
        BlockState state = getBlockState();
        // Reset before reading, so a tag without "Box", or a block that isn't formed, leaves this
        // entity with no box record.
        masterOffset = null;
        boxSize = null;
        cpuBlocks = 0;
        bufferBlocks = 0;
        if (tag.contains("Box") && CpuBlock.isFormed(state)) {
            CompoundTag box = tag.getCompoundOrEmpty("Box");
            masterOffset = new BlockPos(box.getIntOr("MasterX", 0),
                    box.getIntOr("MasterY", 0), box.getIntOr("MasterZ", 0));
            if (box.contains("SizeX")) {
                // The size defaults of 2 apply only when SizeX is present but the other keys are
                // missing.
                boxSize = new CpuShape.Vec(box.getIntOr("SizeX", 2),
                        box.getIntOr("SizeY", 2), box.getIntOr("SizeZ", 2));
                cpuBlocks = box.getIntOr("CpuBlocks", 0);
                bufferBlocks = box.getIntOr("BufferBlocks", 0);
            }
        }
        // only a formed master loads its saved orders
        if (tag.contains("Orders") && CpuBlock.isFormed(state) && isMaster())
            book().load(tag.getCompoundOrEmpty("Orders"), registries);
        // only a formed master keeps its buffer; anything else drops the stacks
        buffer = null;
        lostBuffer = List.of();
        if (tag.contains("Buffer")) {
            // room() reads the bufferBlocks loaded above, so the loaded buffer's capacity follows
            // the saved box.
            CpuBuffer<ItemKey> loaded = CpuBufferNbt.load(tag.getCompoundOrEmpty("Buffer"), room(), registries);
            if (CpuBlock.isFormed(state) && isMaster())
                buffer = loaded;
            else {
                // dropped on load rather than erased
                lostBuffer = CpuBufferNbt.stacks(loaded.clear());
            }
        }
    }

    /** Running and queued orders against the slots, plus buffer use. */
    public Component summary() {
        int open = book == null ? 0 : book.openCount();
        int slots = slots();
        return Component.translatable("message.servus_shuttles.cpu.summary",
                Math.min(open, slots), slots, Math.max(0, open - slots), bufferUsed(), room());
    }

    /** Every reachable warehouse, resolved fresh. */
    private List<WarehouseNetwork> warehouses() {
        return memberPos().map(pos -> TerminalWarehouses.reachable(serverLevel(), pos)).orElse(List.of());
    }

    /** Live reads and acts of this entity's world, shared by every step of every order. */
    private final class Host implements OrderBook.Host {
        @Override
        public List<OrderBook.Producer> producers() {
            return dataNetwork().map(network -> CpuOrders.producers(serverLevel(), network)).orElse(List.of());
        }

        @Override
        public List<OrderBook.Producer> producersWith(EncodedPattern extra) {
            return dataNetwork().map(network -> CpuOrders.producers(serverLevel(), network, extra)).orElse(List.of());
        }

        @Override
        public Map<ItemKey, Long> stock() {
            Map<ItemKey, Long> stock = new HashMap<>();
            for (Map.Entry<ItemKey, Long> entry : TerminalWarehouses.stock(warehouses()))
                stock.put(entry.getKey(), entry.getValue());
            return stock;
        }

        @Override
        public Map<ItemKey, Integer> reservedElsewhere() {
            return dataNetwork().map(network -> CpuOrders.reservedOnLine(serverLevel(), network, book)).orElse(Map.of());
        }

        @Override
        public OrderBook.Feed feed(BlockPos producer, ItemKey key, int amount) {
            // warehouses with the most stock first
            List<WarehouseNetwork> byStock = new ArrayList<>(warehouses());
            // Sorted by stock, highest first. available() is read again inside the loop because
            // each call resolves fresh.
            byStock.sort(Comparator.<WarehouseNetwork, Long>comparing(warehouse -> warehouse.available(key)).reversed());
            int remaining = amount;
            int planned = 0;
            String refusal = "";
            List<OrderBook.Shipped> shipped = new ArrayList<>();
            for (WarehouseNetwork warehouse : byStock) {
                if (remaining <= 0)
                    break;
                long available = warehouse.available(key);
                if (available <= 0)
                    continue;
                // at most what the shelf holds now
                WarehouseNetwork.Shipping shipping = warehouse.ship(producer, key,
                        (int) Math.min(available, remaining));
                if (shipping.shipped()) {
                    PackingStationBlockEntity.Shipment shipment = shipping.shipment().orElseThrow();
                    // The station's planned amount counts, not the request. With 100 wanted, 64 on
                    // A and 50 on B, A is asked for 64 and B for 36.
                    int asked = shipment.planned();
                    shipped.add(new OrderBook.Shipped(shipment.id(), asked));
                    planned += asked;
                    remaining -= asked;
                } else if (refusal.isEmpty()) {
                    refusal = shipping.refusal();
                }
            }
            // Only the first refusal is kept. "out_of_stock" is used only when every warehouse
            // accepted but the total still fell short.
            if (planned < amount && refusal.isEmpty())
                refusal = "out_of_stock";
            // A fully planned feed carries no refusal, even if some warehouse refused along the
            // way.
            return new OrderBook.Feed(planned, planned >= amount ? "" : refusal, shipped);
        }

        @Override
        public OrderBook.Feed feedFromBuffer(WorkOrder order, BlockPos producer, ItemKey key, int amount) {
            // only this order's leftovers serve it
            int held = buffer == null ? 0 : buffer.held(order.id(), key);
            int count = Math.min(held, amount);
            if (count <= 0)
                return new OrderBook.Feed(0, "", List.of());
            Optional<Long> transfer = fromBuffer(order.id(), key, producer, count, false);
            return transfer.map(id -> new OrderBook.Feed(count, "",
                    List.of(new OrderBook.Shipped(id, count))))
                    .orElseGet(() -> new OrderBook.Feed(0, "", List.of()));
        }

        @Override
        public ProductionLedger.Transfer transfer(long id) {
            return ProductionLedger.get(serverLevel()).transfer(id);
        }

        @Override
        public BlockPos self() {
            return worldPosition;
        }

        @Override
        public void changed() {
            setChanged();
            updateActive();
        }

        @Override
        public void collect(OrderStep step) {
            collector.collect(serverLevel(), step);
        }

        @Override
        public boolean start(OrderStep step) {
            ServerLevel server = serverLevel();
            if (server.isLoaded(step.producer())
                    && server.getBlockEntity(step.producer()) instanceof CraftingStationBlockEntity station) {
                Optional<EncodedPattern> pattern = patternFor(server, step);
                return pattern.isPresent() && station.assign(pattern.get(), step.batches(), step.ref());
            }
            // an unloaded or missing station doesn't fail the start
            return true;
        }

        @Override
        public void release(OrderStep step) {
            ServerLevel server = serverLevel();
            if (server.isLoaded(step.producer())
                    && server.getBlockEntity(step.producer()) instanceof CraftingStationBlockEntity station)
                station.release(step.ref());
        }

        @Override
        public boolean busyElsewhere(BlockPos producer) {
            ServerLevel server = serverLevel();
            if (server.isLoaded(producer)
                    && server.getBlockEntity(producer) instanceof CraftingStationBlockEntity station
                    && station.hasOutputs()
                    && !(station.jobOwner() instanceof StepRef ref && ref.cpu().equals(getBlockPos())))
                return true;
            return dataNetwork().map(network -> CpuOrders.busyElsewhere(serverLevel(), network, producer, book))
                    .orElse(false);
        }

        @Override
        public int slots() {
            return CpuBlockEntity.this.slots();
        }

        @Override
        public long gameTime() {
            // Without a level the game time reads as 0.
            return level == null ? 0 : level.getGameTime();
        }
    }

    /**
     * Moves an order's buffered stock to {@code target} as a data packet and opens
     * a ledger transfer for it. Empty when no member is on a data line or the
     * delivery fails.
     */
    private Optional<Long> fromBuffer(int orderId, ItemKey key, BlockPos target, int count, boolean leaving) {
        Optional<BlockPos> member = memberPos();
        if (member.isEmpty() || !(level instanceof ServerLevel server))
            return Optional.empty();
        ItemView source = new ItemView(new BufferSource(this, orderId, key, leaving));
        Optional<Delivery> delivery = DataPackets.move(server, member.get(), target, key.stack(1), count, source);
        // No ledger transfer is opened for a failed or missing delivery, so nothing is left
        // tracking a move that never happened.
        if (delivery.isEmpty() || delivery.get().state() == Delivery.State.FAILED)
            return Optional.empty();
        ProductionLedger ledger = ProductionLedger.get(server);
        // The transfer is opened for the full count and then tied to the delivery, which ends it.
        ProductionLedger.Transfer transfer = ledger.open(count);
        ledger.track(transfer, delivery.get());
        setChanged();
        return Optional.of(transfer.id());
    }

    /** Draw up to {@code count} from this order's parked stock, or just count what's there. */
    int takeFromBuffer(int orderId, ItemKey key, int count, boolean simulate) {
        if (buffer == null)
            return 0;
        if (simulate)
            return Math.min(count, buffer.held(orderId, key));
        int taken = buffer.take(orderId, key, count);
        if (taken > 0)
            setChanged();
        return taken;
    }

    /** Take back what a shipment never spent, under the leaving flag it left with. */
    void returnToBuffer(int orderId, ItemKey key, int count, boolean leaving) {
        if (count > 0) {
            // Each restored entry is capped by the item's own max stack size.
            buffer().restore(new CpuBuffer.Entry<>(orderId, key, count, key.stack(1).getMaxStackSize(), leaving));
            setChanged();
        }
    }

    /** Closes buffer arrivals whose transfer has ended or is gone. */
    private void settleArrivals(ServerLevel server) {
        if (buffer == null)
            return;
        ProductionLedger ledger = ProductionLedger.get(server);
        for (CpuBuffer.Arrival<ItemKey> arrival : buffer.arrivals()) {
            ProductionLedger.Transfer transfer = ledger.transfer(arrival.transfer());
            // An arrival closes when its transfer has ended or is no longer in the ledger.
            if (transfer == null || transfer.ended()) {
                buffer.arrived(arrival.transfer());
                setChanged();
            }
        }
    }

    /** The pattern behind a plan step: the order's one-off, else one from the network's pattern library. */
    private Optional<EncodedPattern> patternFor(ServerLevel level, OrderStep step) {
        Optional<DataNetwork> network = dataNetwork();
        WorkOrder order = step.ref() == null ? null : book.order(step.ref().order());
        // The order's one-off wins, but only when it matches the step. Otherwise the library is
        // searched in the order it lists entries.
        if (order != null && order.oneOff() != null && runs(step, order.oneOff()))
            return Optional.of(order.oneOff());
        if (network.isEmpty())
            return Optional.empty();
        for (PatternLibrary.Entry entry : PatternLibrary.entries(level, network.get())) {
            EncodedPattern pattern = entry.pattern();
            if (runs(step, pattern))
                return Optional.of(pattern);
        }
        return Optional.empty();
    }

    /** Does this pattern run the plan's step — same recipe, same demand? */
    private static boolean runs(OrderStep step, EncodedPattern pattern) {
        // A match needs both the same recipe id and exactly the same required inputs.
        return pattern.recipe().equals(step.recipe().id()) && pattern.required().equals(step.inputs());
    }

    /**
     * A packing station of a reachable warehouse whose data network reaches
     * {@code producer}; the one with the lowest packed position is picked.
     */
    Optional<BlockPos> collectionPoint(ServerLevel level, BlockPos producer) {
        List<BlockPos> points = new ArrayList<>();
        for (WarehouseNetwork warehouse : warehouses())
            for (BlockPos point : warehouse.packingStations())
                if (level.getBlockEntity(point) instanceof PackingStationBlockEntity
                        && DataNetworks.networkAt(level, point)
                        .filter(network -> network.reaches(producer)).isPresent())
                    points.add(point);
        // The lowest packed position wins, so the same collection point is chosen each time while
        // the set stays the same.
        return points.stream().min(Comparator.comparingLong(BlockPos::asLong));
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The stacks are dropped once, on the server, and then cleared so a later load doesn't
        // drop them again.
        if (level instanceof ServerLevel server && !lostBuffer.isEmpty()) {
            for (ItemStack stack : lostBuffer)
                Containers.dropItemStack(server, worldPosition.getX() + 0.5,
                        worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, stack);
            lostBuffer = List.of();
            setChanged();
        }
    }

    @Override
    protected boolean carriesData(BlockState state) {
        return CpuBlock.isFormed(state);
    }

    @Override
    public void setBlockState(BlockState state) {
        super.setBlockState(state);
        // only on the server, while in a level and not removed
        if (level != null && !level.isClientSide() && !isRemoved())
            carrier().carry(CpuBlock.isFormed(state));
    }
}
