package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.shuttles.lock.LockedSlots;
import io.github.velvonor.mc.servus.shuttles.lock.SlotLock;
import io.github.velvonor.mc.servus.shuttles.lock.SlotLocksPayload;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/**
 * Locks over a menu's stacking slots. A menu with slots builds it from the slots whose handler is a
 * {@link LockedSlots}; a slot-less screen binds a whole inventory instead. The server pushes the
 * lock set as a payload, and the client folds it back into the inventories.
 */
public final class MenuLocks {
    /** A menu slot bound to its inventory and the slot index inside it. */
    private record Target(int menuSlot, LockedSlots slots, int index) {}

    /**
     * Fixed when the instance is built; later changes to the menu's slots are not picked up.
     */
    private final List<Target> targets;
    /**
     * Keyed by menu slot; rebuilt from scratch on every accept.
     */
    private final Map<Integer, List<SlotLocksPayload.Entry>> shown = new HashMap<>();
    /**
     * Created on the first tick, since the container id and network are only known there.
     */
    private PayloadSync<SlotLocksPayload> sync;

    private MenuLocks(List<Target> targets) {
        this.targets = targets;
    }

    /** Binds every menu slot backed by a {@link ResourceHandlerSlot} over a {@link LockedSlots}. */
    public static MenuLocks of(List<Slot> slots) {
        List<Target> targets = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i) instanceof ResourceHandlerSlot handler
                    && handler.getResourceHandler() instanceof LockedSlots locked) {
                targets.add(new Target(i, locked, handler.getSlotIndex()));
            }
        }
        return new MenuLocks(targets);
    }

    /** Every slot of an inventory, addressed 0..size — for slot-less screens whose cargo is one. */
    public static MenuLocks ofInventory(LockedSlots inventory) {
        List<Target> targets = new ArrayList<>();
        // Menu slot and inventory index are the same number here.
        for (int i = 0; i < inventory.getSlots(); i++) targets.add(new Target(i, inventory, i));
        return new MenuLocks(targets);
    }

    /** Server tick: pushes the lock set, with the shuttle on each job, whenever its signature
     *  changes. */
    public void tick(Player player, int containerId, Supplier<Optional<WarehouseNetwork>> network) {
        // Only the first call's containerId and network supplier are captured; later calls reuse
        // them.
        if (sync == null) {
            sync = new PayloadSync<>(5, true, () -> payload(containerId, network.get()),
                    MenuLocks::signature);
        }
        sync.tick(player);
    }

    private SlotLocksPayload payload(int containerId, Optional<WarehouseNetwork> network) {
        List<SlotLocksPayload.Entry> entries = new ArrayList<>();
        for (Target target : targets) {
            // One entry per lock, so a slot with several locks yields several entries under the
            // same menu slot.
            for (SlotLock lock : target.slots().locksOf(target.index())) {
                // Empty when there is no network or no shuttle holds the job.
                Optional<Component> shuttle = network
                        .flatMap(n -> n.shuttleOnJob(lock.jobId()))
                        .map(ShuttleItem::label);
                entries.add(new SlotLocksPayload.Entry(target.menuSlot(),
                        lock.kind() == SlotLock.Kind.IN, lock.key().stack(1),
                        lock.amount(), lock.jobId(), shuttle));
            }
        }
        return new SlotLocksPayload(containerId, entries);
    }

    private static long signature(SlotLocksPayload payload) {
        // Seeded with the container id and folded with ×31 per entry, so order matters: the same
        // locks in another order give another signature. Items compare by item and components
        // only, shuttles by their plain text.
        long hash = payload.containerId();
        for (var entry : payload.entries()) {
            hash = hash * 31 + Objects.hash(entry.slot(), entry.in(), entry.amount(), entry.jobId(),
                    ItemStack.hashItemAndComponents(entry.item()),
                    entry.shuttle().map(Component::getString).orElse(""));
        }
        return hash;
    }

    /** Client: folds a payload into the inventories the slots draw from, and keeps the entries
     *  per menu slot for the tooltip. */
    public void accept(List<SlotLocksPayload.Entry> entries) {
        shown.clear();
        Map<Integer, Target> bySlot = new HashMap<>();
        Map<LockedSlots, List<LockedSlots.Locked>> byInventory = new LinkedHashMap<>();
        for (Target target : targets) {
            bySlot.put(target.menuSlot(), target);
            // Every inventory gets a (possibly empty) list: the payload is the whole truth, and
            // an inventory the latest snapshot no longer mentions must clear, not keep last
            // tick's locks.
            byInventory.putIfAbsent(target.slots(), new ArrayList<>());
        }
        for (var entry : entries) {
            Target target = bySlot.get(entry.slot());
            // Entries for slots this menu does not bind are dropped.
            if (target == null) continue;
            shown.computeIfAbsent(entry.slot(), k -> new ArrayList<>()).add(entry);
            var lock = new SlotLock(entry.in() ? SlotLock.Kind.IN : SlotLock.Kind.OUT,
                    ItemKey.of(entry.item()), entry.amount(), entry.jobId());
            byInventory.get(target.slots()).add(new LockedSlots.Locked(target.index(), lock));
        }
        // Every bound inventory receives its list, empty ones included.
        byInventory.forEach(LockedSlots::copyLocks);
    }

    /** The locks shown on a menu slot — the hover source for the tooltip icon. */
    public List<SlotLocksPayload.Entry> shownAt(int menuSlot) {
        return shown.getOrDefault(menuSlot, List.of());
    }
}
