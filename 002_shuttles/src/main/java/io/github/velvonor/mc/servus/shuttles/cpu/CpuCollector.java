package io.github.velvonor.mc.servus.shuttles.cpu;

import io.github.velvonor.mc.servus.foundation.data.packet.DataPackets;
import io.github.velvonor.mc.servus.foundation.data.packet.Delivery;
import io.github.velvonor.mc.servus.foundation.data.packet.PacketInlets;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.order.Handoff;
import io.github.velvonor.mc.servus.shuttles.order.OrderStep;
import io.github.velvonor.mc.servus.shuttles.order.ProductionLedger;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalRequests;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Moves a step's output out of its producer: straight to the requesting
 * terminal, on to later steps that need it, into the CPU's buffer, or to a
 * collection point.
 */
final class CpuCollector {

    private final CpuBlockEntity cpu;

    CpuCollector(CpuBlockEntity cpu) {
        this.cpu = cpu;
    }

    /**
     * Each output goes, in order, to the requesting terminal, then to later steps, then into the
     * buffer, and what is left goes to a collection point. Nothing leaves while the producer is
     * unloaded.
     */
    void collect(ServerLevel server, OrderStep step) {
        BlockPos producer = step.producer();
        if (!server.isLoaded(producer)) {
            return;
        }
        Optional<BlockPos> target = Optional.empty();
        WorkOrder order = step.ref() == null ? null : cpu.book().order(step.ref().order());
        for (ItemKey key : outputs(step)) {
            // What the producer still holds beyond what is already on its way.
            int toMove = extractable(server, producer, key) - step.inFlight(key);
            if (toMove <= 0) {
                continue;
            }
            toMove -= sendDirect(server, step, order, key, toMove);
            if (toMove <= 0) {
                continue;
            }
            HandOff handed = handOff(server, step, order, key, toMove);
            toMove = handed.toStorage();
            if (toMove <= 0) {
                continue;
            }
            // The collection point is looked up once per pass and reused for every item. With
            // none, the remaining items stay in the producer too.
            if (target.isEmpty()) {
                target = cpu.collectionPoint(server, producer);
                if (target.isEmpty()) {
                    return;
                }
            }
            Optional<Delivery> delivery = DataPackets.move(server, producer, target.get(), key.stack(1), toMove);
            // A failed move records nothing, so the items stay in the producer.
            if (delivery.isPresent()) {
                // The held-back share that goes to storage counts as the order's overflow.
                if (order != null) {
                    // Overflow can not exceed what actually goes to storage.
                    order.overflowed(key, Math.min(toMove, handed.overflow()));
                }
                ProductionLedger ledger = ProductionLedger.get(server);
                ProductionLedger.Transfer transfer = ledger.open(toMove);
                step.collecting(key, transfer.id(), toMove);
                ledger.track(transfer, delivery.get());
                cpu.setChanged();
            }
        }
    }

    /**
     * Sends the order's requested item straight to the requesting terminal,
     * capped by what the order has not sent directly yet and by what the
     * terminal still needs. Returns how many items were sent.
     */
    private int sendDirect(ServerLevel server, OrderStep step, WorkOrder order, ItemKey key, int toMove) {
        if (order == null || order.deliverTo() == null
                || !order.key().equals(key)
                || !server.isLoaded(order.deliverTo())
                || !(server.getBlockEntity(order.deliverTo()) instanceof StorageTerminalBlockEntity terminal)) {
            return 0;
        }
        // Example: amount 64, 40 already sent direct, terminal needs 30, 50 to move: budget 24, so
        // 24 go direct.
        int budget = Math.min(order.amount() - order.directSent(),
                TerminalRequests.need(terminal, order.requestId()));
        int direct = Math.min(toMove, budget);
        if (direct <= 0) {
            return 0;
        }
        Optional<Delivery> delivery = DataPackets.move(server, step.producer(), order.deliverTo(), key.stack(1), direct);
        if (delivery.isEmpty()) {
            return 0;
        }
        ProductionLedger ledger = ProductionLedger.get(server);
        ProductionLedger.Transfer transfer = ledger.open(direct);
        step.collecting(key, transfer.id(), direct);
        order.sentDirect(direct);
        TerminalRequests.expectDirect(terminal, order.requestId(), direct);
        // A flight that dies short hands its missing share back to the terminal.
        BlockPos terminalPos = order.deliverTo();
        int requestId = order.requestId();
        ledger.track(transfer, delivery.get(), ended -> {
            if (ended.delivered() < direct && server.getBlockEntity(terminalPos)
                    instanceof StorageTerminalBlockEntity target) {
                TerminalRequests.directShort(target, requestId, direct - ended.delivered());
            }
        });
        cpu.setChanged();
        return direct;
    }

    /** What goes on to storage, and how much of it counts as overflow. */
    private record HandOff(int toStorage, int overflow) {
    }

    /**
     * Chain hand-off: later steps of the order that still need this item get
     * their share straight from this producer. {@link Handoff} decides the
     * split; the held-back share may park in this CPU's buffer, and whatever
     * can not be handed over or parked goes on to storage.
     */
    private HandOff handOff(ServerLevel server, OrderStep step, WorkOrder order, ItemKey key, int toMove) {
        if (order == null || step.ref() == null) {
            return new HandOff(toMove, 0);
        }
        List<OrderStep> dependants = new ArrayList<>();
        List<Handoff.Dependant> facts = new ArrayList<>();
        boolean waiting = false;
        List<OrderStep> steps = order.steps();
        // Only steps after this one in the order can receive a hand-off.
        for (int i = step.ref().step() + 1; i < steps.size(); i++) {
            OrderStep later = steps.get(i);
            if (later.state() == OrderStep.State.DONE || later.needed(key) <= 0) {
                continue;
            }
            boolean same = later.producer().equals(step.producer());
            // A dependant counts as delivering only while its producer is loaded.
            boolean delivering = later.state() == OrderStep.State.DELIVERING && server.isLoaded(later.producer());
            dependants.add(later);
            facts.add(new Handoff.Dependant(later.owed(key), delivering, same));
            // Waiting means some later step is still owed the item but can take it neither now nor
            // from this same producer. Only then does the hold timer run.
            waiting |= !delivering && !same && later.owed(key) > 0;
        }
        if (dependants.isEmpty()) {
            step.clearHold();
            return new HandOff(toMove, 0);
        }
        long heldFor = waiting ? step.heldFor(server.getGameTime()) : 0L;
        int maxStack = key.stack(1).getMaxStackSize();
        CpuBuffer<ItemKey> buffer = cpu.buffer();
        // Without a member position nothing can park, so room is 0.
        int room = cpu.memberPos().isPresent() ? buffer.room(order.id(), key, maxStack) : 0;
        // What this order already has in the buffer, landed or still on its way.
        int held = buffer.held(order.id(), key) + buffer.incoming(order.id(), key);
        Handoff.Split split = Handoff.split(toMove, facts,
                room, held, heldFor, ShuttlesStatsManager.INSTANCE.handoffWaitTicks());
        // With nothing held back, the hold timer resets.
        if (split.hold() == 0) {
            step.clearHold();
        }
        // Hand-offs that could not be sent go to storage instead.
        int unsent = 0;
        for (int i = 0; i < dependants.size(); i++) {
            int count = split.handed().get(i);
            if (count <= 0) {
                continue;
            }
            OrderStep later = dependants.get(i);
            Optional<Delivery> delivery = DataPackets.move(server, step.producer(), later.producer(), key.stack(1), count);
            if (delivery.isEmpty()) {
                // Failed hand-offs join the storage share but do not count as overflow.
                unsent += count;
                continue;
            }
            ProductionLedger ledger = ProductionLedger.get(server);
            ProductionLedger.Transfer transfer = ledger.open(count);
            step.collecting(key, transfer.id(), count, later.producer());
            later.handedIn(key, transfer.id(), count);
            ledger.track(transfer, delivery.get());
            cpu.setChanged();
        }
        // What could not be parked goes to storage and counts as overflow.
        int buffered = split.buffered() > 0 ? toBuffer(server, step, order, key, split.buffered()) : 0;
        // Parking that fails goes to storage and, unlike unsent hand-offs, counts as overflow.
        int unbuffered = split.buffered() - buffered;
        return new HandOff(split.toStorage() + unsent + unbuffered, split.overflow() + unbuffered);
    }

    /** Park crafted items in this CPU's buffer; returns how many were sent. */
    private int toBuffer(ServerLevel server, OrderStep step, WorkOrder order, ItemKey key, int count) {
        Optional<BlockPos> member = cpu.memberPos();
        if (member.isEmpty()) {
            return 0;
        }
        Optional<Delivery> delivery = DataPackets.move(server, step.producer(), member.get(), key.stack(1), count);
        // A delivery already FAILED is treated as not sent, so no room is booked for it.
        if (delivery.isEmpty() || delivery.get().state() == Delivery.State.FAILED) {
            return 0;
        }
        ProductionLedger ledger = ProductionLedger.get(server);
        ProductionLedger.Transfer transfer = ledger.open(count);
        step.collecting(key, transfer.id(), count);
        // Book the arrival so its room is reserved; the booking closes when the transfer ends.
        cpu.buffer().expect(transfer.id(), order.id(), key, count, key.stack(1).getMaxStackSize());
        // The booking closes whether the transfer lands fully or short, freeing the unlanded room.
        // An empty pile then disappears.
        ledger.track(transfer, delivery.get(), ended -> {
            cpu.buffer().arrived(transfer.id());
            cpu.setChanged();
        });
        cpu.setChanged();
        return count;
    }

    /** The step's distinct output items. */
    private static List<ItemKey> outputs(OrderStep step) {
        List<ItemKey> list = new ArrayList<>();
        for (ItemStack output : step.recipe().outputs()) {
            ItemKey key = ItemKey.of(output);
            // Keeps recipe order and counts each item once even if several outputs share it.
            if (!list.contains(key)) {
                list.add(key);
            }
        }
        return list;
    }

    /** What the producer can hand over of this item, by simulated extraction from its best side. */
    private static int extractable(ServerLevel level, BlockPos producer, ItemKey key) {
        int best = 0;
        // The best single side is taken rather than the sum, since an inventory reachable from
        // several sides would otherwise be counted once per side.
        for (Direction side : Direction.values()) {
            ItemView handler = PacketInlets.handler(level, producer, side);
            if (handler == null) {
                continue;
            }
            int count = 0;
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.isEmpty() && ItemKey.of(stack).equals(key)) {
                    // Simulated extraction moves nothing and counts only what the slot would
                    // actually give up.
                    count += handler.extractItem(slot, stack.getCount(), true).getCount();
                }
            }
            best = Math.max(best, count);
        }
        return best;
    }
}
