/*
 * Moves items through a network of item ducts on a per-tick budget. On every pull interval, each
 * side in INPUT mode takes items from its neighbour's item handler. Those items are routed over
 * the sides of the same channel whose mode allows extraction, by offers from a lazily rebuilt
 * RoundRobinPlan. Each pull first runs the routing as a simulation and extracts only what it says
 * will be placed. It then routes for real and returns anything left over to the source, or drops
 * it at the duct. The budget is reset at the start of each tick and shared by every route call in
 * that tick.
 */
package io.github.velvonor.mc.servus.foundation.logistics.network;

import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctItemHandler;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctStatsManager;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.routing.RoundRobinPlan;
import io.github.velvonor.mc.servus.foundation.network.NetworkType;
import io.github.velvonor.mc.servus.foundation.network.core.NetworkSet;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Item line network: input sides pull from their neighbours, and items are routed round-robin by
 * channel to the sides whose mode allows extraction.
 */
public final class ItemChannelNetwork extends LineNetwork<ItemChannelNetwork.Endpoint> {

    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("servus_foundation", "item_channel");

    public static final NetworkType<UtilityDuctBlockEntity, DuctEvent, ItemChannelNetwork> TYPE =
            new NetworkType<>(ID, RULE, ItemChannelNetwork::new);

    record Endpoint(
            UtilityDuctBlockEntity duct,
            Direction side,
            BlockPos target,
            SideMode mode,
            int priority,
            int channel,
            BlockCapabilityCache<ResourceHandler<ItemResource>, Direction> cache) {

        /**
         * Asks the duct's filter for this side, so the same rule applies to items pulled in
         * through the side and items delivered out of it.
         */
        boolean allows(ItemStack stack) {
            return duct.filterAllows(side, stack);
        }
    }

    /**
     * Cached routing targets, valid only while planDirty is false.
     */
    private final RoundRobinPlan<Endpoint> plan = new RoundRobinPlan<>();
    private boolean planDirty = true;
    /**
     * Items that may still be placed this tick; only real, non-simulated inserts lower it.
     */
    private int budget;
    /**
     * Ticks since the last pull, compared against the pull interval from DuctStatsManager.
     */
    private int pullTimer;

    public ItemChannelNetwork(int id, NetworkSet<UtilityDuctBlockEntity, DuctEvent, ?> owner) {
        super(id, owner, Line.ITEM, new LinkedHashMap<>());
    }

    @Override
    protected Endpoint endpoint(
            UtilityDuctBlockEntity duct, Direction side, BlockPos target, SideMode mode, int channel) {
        // The cache looks up the item capability of the neighbour block on its face that touches
        // this duct, which is the opposite of the duct's side.
        return new Endpoint(
                duct,
                side,
                target,
                mode,
                duct.priority(side),
                channel,
                BlockCapabilityCache.create(
                        Capabilities.Item.BLOCK, level, target, side.getOpposite()));
    }

    @Override
    protected void endpointsChanged() {
        // Any endpoint add, remove or replace invalidates the plan, so the next route call
        // rebuilds it from the current endpoints.
        planDirty = true;
    }

    @Override
    protected void onDisposed() {
        super.onDisposed();
        // The superclass clears the endpoints first, then the plan drops its targets so a disposed
        // network routes nowhere.
        plan.clear();
    }

    private RoundRobinPlan<Endpoint> plan() {
        // Rebuilt only on first use after a change, so several endpoint changes in one tick cost
        // one rebuild.
        if (planDirty) {
            List<RoundRobinPlan.Target<Endpoint>> targets = new ArrayList<>();
            for (List<Endpoint> list : endpoints.values()) {
                for (Endpoint endpoint : list) {
                    // Sides whose mode does not allow extraction never become delivery targets;
                    // each target carries its channel and priority for the plan.
                    if (endpoint.mode().allowsExtract()) {
                        targets.add(
                                new RoundRobinPlan.Target<>(
                                        endpoint.channel(), endpoint.priority(), endpoint));
                    }
                }
            }
            plan.rebuild(targets);
            planDirty = false;
        }
        return plan;
    }

    @Override
    protected void onTick() {
        DuctStatsManager stats = DuctStatsManager.INSTANCE;
        // The budget is refilled on every tick, even when the pull step below is skipped, so route
        // calls made from outside still get a fresh allowance.
        budget = stats.itemsPerTick();
        // Because of short-circuiting, pullTimer only advances while a level is known and
        // endpoints exist; a pull happens once the counter reaches the interval.
        if (level == null || endpoints.isEmpty() || ++pullTimer < stats.pullInterval()) {
            return;
        }
        pullTimer = 0;
        int perPull = stats.itemsPerPull();
        // Iterates over a copy of the map's values, so changes to the endpoint map during routing
        // do not disturb this loop.
        for (List<Endpoint> list : new ArrayList<>(endpoints.values())) {
            for (Endpoint source : list) {
                if (source.mode() == SideMode.INPUT) {
                    pull(source, perPull);
                }
            }
        }
    }

    /** Moves items from the first source slot the network accepts into the network. */
    private void pull(Endpoint source, int perPull) {
        ItemView handler = ItemView.of(source.cache().getCapability());
        // Neighbours that expose a duct handler are skipped, so items are not pulled out of other
        // ducts.
        if (handler == null || handler.handler() instanceof DuctItemHandler) {
            return;
        }
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack available = handler.extractItem(slot, perPull, true);
            // Slots that hold nothing extractable or whose stack the side's filter rejects are
            // passed over in favour of the next slot.
            if (available.isEmpty() || !source.allows(available)) {
                continue;
            }
            /* Simulate routing first so only what the network accepts is extracted. */
            ItemStack left = route(available, source.target(), source.channel(), true);
            // For example, 16 items available with 10 placeable in the simulation gives accepted
            // 10, and only those 10 are extracted below.
            int accepted = available.getCount() - left.getCount();
            if (accepted <= 0) {
                continue;
            }
            ItemStack pulled = handler.extractItem(slot, accepted, false);
            ItemStack rejected = route(pulled, source.target(), source.channel(), false);
            if (!rejected.isEmpty()) {
                // Whatever routing could not place goes back into the slot it was taken from, then
                // into any other slot of the source; anything still left is dropped at the duct.
                ItemStack back = handler.insertItem(slot, rejected, false);
                back = insertAnySlot(handler, back, false);
                if (!back.isEmpty()) {
                    BlockPos pos = source.duct().getBlockPos();
                    Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), back);
                }
            }
            // After the first slot that moves any items, the pull ends, so each input side empties
            // at most one slot per pull.
            return;
        }
    }

    /** Routes a stack across this channel's outputs; returns what could not be placed. */
    public ItemStack route(ItemStack stack, BlockPos origin, int channel, boolean simulate) {
        RoundRobinPlan<Endpoint> routing = plan();
        // An empty stack, a spent budget or a channel with no targets returns the stack unchanged,
        // and the plan is still rebuilt if it is dirty.
        if (stack.isEmpty() || budget <= 0 || !routing.hasTargets(channel)) {
            return stack;
        }
        // The stack is split at the budget: with 64 items and a budget of 16, remaining is 16 and
        // notOffered is 48.
        ItemStack remaining = stack.copyWithCount(Math.min(stack.getCount(), budget));
        ItemStack notOffered = stack.copyWithCount(stack.getCount() - remaining.getCount());
        // The capacity callback tests against this separate copy, because remaining shrinks while
        // the offers are consumed.
        ItemStack probe = remaining.copy();
        List<RoundRobinPlan.Offer<Endpoint>> offers =
                routing.plan(channel, remaining.getCount(), e -> capacity(e, origin, probe));
        for (RoundRobinPlan.Offer<Endpoint> offer : offers) {
            if (remaining.isEmpty()) {
                break;
            }
            int amount = Math.min(offer.amount(), remaining.getCount());
            // A simulation trusts each offer's amount as computed by capacity and changes neither
            // the budget nor the plan's delivery state.
            if (simulate) {
                remaining.shrink(amount);
                continue;
            }
            ItemView handler = ItemView.of(offer.target().cache().getCapability());
            if (handler == null) {
                continue;
            }
            ItemStack rejected = insertAnySlot(handler, remaining.copyWithCount(amount), false);
            int accepted = amount - rejected.getCount();
            if (accepted > 0) {
                budget -= accepted;
                // Only deliveries that place at least one item are reported back to the plan.
                routing.delivered(channel, offer.target());
                remaining.shrink(accepted);
            }
        }
        if (notOffered.isEmpty()) {
            return remaining;
        }
        // The unplaced part of the budgeted portion is added back: if 10 of the 16 were placed, 48
        // + 6 = 54 items are returned.
        notOffered.grow(remaining.getCount());
        return notOffered;
    }

    private static int capacity(Endpoint endpoint, BlockPos origin, ItemStack stack) {
        // A target at the origin position gets nothing, so items are never sent back into the
        // block they were pulled from; the side's filter also applies here.
        if (endpoint.target().equals(origin) || !endpoint.allows(stack)) {
            return 0;
        }
        ItemView handler = ItemView.of(endpoint.cache().getCapability());
        // Other ducts are not valid destinations; the network delivers only into non-duct
        // handlers.
        if (handler == null || handler.handler() instanceof DuctItemHandler) {
            return 0;
        }
        // Capacity is found by a simulated insert across all slots, so it may cover more than any
        // single slot can hold.
        ItemStack left = insertAnySlot(handler, stack, true);
        return stack.getCount() - left.getCount();
    }

    /** Inserts across all slots; returns whatever no slot would take. */
    private static ItemStack insertAnySlot(ItemView handler, ItemStack stack, boolean simulate) {
        // Works on a copy, so the caller's stack is never changed; the loop stops as soon as
        // nothing is left to insert.
        ItemStack remaining = stack.copy();
        for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); slot++) {
            remaining = handler.insertItem(slot, remaining, simulate);
        }
        return remaining;
    }
}
