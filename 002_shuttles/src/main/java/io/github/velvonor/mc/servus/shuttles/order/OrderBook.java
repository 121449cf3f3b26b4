package io.github.velvonor.mc.servus.shuttles.order;

import io.github.velvonor.mc.servus.foundation.production.OrderPlanner;
import io.github.velvonor.mc.servus.foundation.production.ProductionRecipe;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 Plans requests against the host's stock and producers, and walks the opened
 {@link WorkOrder WorkOrders} step by step to completion.

 <p>The book owns planning, pacing and bookkeeping; all I/O goes through the
 {@link Host}.</p>*/
public final class OrderBook {
    public static final int RULE_ORIGIN = -1;
    /** Reason set on an order that waits for a free slot. */
    public static final String WAITING_REASON = "waiting for CPU";

    /** Ticks between passes. */
    private static final int TICK_INTERVAL = 20;
    /** How long finished or cancelled orders stay in the book before they are removed. */
    private static final long KEEP_DONE_TICKS = 200L;
    /** Depth limit handed to the planner. */
    private static final int MAX_DEPTH = 8;
    private final Host host;

    /** One producing block as the planner sees it: its recipes and the recipe it is
     currently running, if any. */
    public record Producer(BlockPos pos, Component name, List<ProductionRecipe> recipes,
                           Optional<Identifier> active) {
    }

    /** One transfer started toward a producer and the amount asked of it. */
    public record Shipped(long transfer, int asked) {
    }

    /**
     The host's answer to a feed: the amount planned toward the producer, a refusal reason
     when it fell short, and the transfers that were started.
     */
    public record Feed(int planned, String refusal, List<Shipped> shipped) {
    }

    /** Result of opening (or refusing to open) an order. */
    public record Created(WorkOrder order, String refusal) {
        /**
         * A refused result has a null order and a non-empty refusal.
         */
        public boolean made() {
            return order != null;
        }
    }

    /**
     What {@link #create} would plan, computed without changing anything: what comes from
     stock, what gets crafted and what is missing.
     */
    public record Preview(Map<ItemKey, Integer> fromStock, Map<ItemKey, Integer> toCraft,
                          Map<ItemKey, Integer> missing, String refusal) {
        public static Preview refused(String refusal) {
            return new Preview(Map.of(), Map.of(), Map.of(), refusal);
        }

        /**
         Not refused, nothing missing, and something to craft.
         */
        public boolean startable() {
            // An empty refusal means not refused.
            return refusal.isEmpty() && missing.isEmpty() && !toCraft.isEmpty();
        }

    }

    /** Composite recipe id for the planner: the same recipe on two producers must stay
     two recipes. */
    public record StepKey(BlockPos producer, Identifier recipe) {
    }

    private final List<WorkOrder> orders = new ArrayList<>();

    /**
     * Ids start at 1 and only grow; load keeps this above every loaded id.
     */
    private int nextId = 1;

    private int timer;

    public OrderBook(Host host) {
        this.host = host;
    }

    public List<WorkOrder> orders() {
        return Collections.unmodifiableList(orders);
    }

    /** The order with this id, open or not, or null. */
    public WorkOrder order(int id) {
        for (WorkOrder order : orders) {
            if (order.id() == id) return order;
        }
        return null;
    }

    public int openCount() {
        int count = 0;
        for (WorkOrder order : orders) {
            if (order.open()) count++;
        }
        return count;
    }

    public boolean hasOpenOrderFor(int requestId) {
        for (WorkOrder order : orders) {
            if (order.requestId() == requestId && order.open()) return true;
        }

        return false;
    }

    /** Sum of the amounts of open orders for this key. */
    public int openAmountFor(ItemKey key) {
        int sum = 0;
        for (WorkOrder order : orders) {
            if (order.open() && order.key().equals(key)) sum += order.amount();
        }
        return sum;
    }

    /** Total reserved per key across all open orders. */
    public Map<ItemKey, Integer> reservedTotal() {
        Map<ItemKey, Integer> total = new HashMap<>();
        for (WorkOrder order : orders) {
            if (order.open()) order.reserved().forEach((key, count) ->
                total.merge(key, count, Integer::sum));
        }
        return total;
    }

    /** Whether any order occupies this producer. */
    public boolean occupies(BlockPos producer) {
        for (WorkOrder order : orders) {
            // A null step excludes nothing, so any order's step counts.
            if (order.occupies(producer, null)) return true;
        }

        return false;
    }

    public Created create(ItemKey key, int amount, int requestId) {
        return create(key, amount, requestId, null);
    }

    /** Plans amount of key and opens an order for it. A non-null pattern is made available
     to this order's plan only. Refuses with no_producer when nothing can make the key and
     with in_stock when no step is needed. */
    public Created create(ItemKey key, int amount, int requestId, EncodedPattern oneOff) {
        Map<StepKey, ProductionRecipe> byKey = new HashMap<>();
        OrderPlanner.Plan<ItemKey> plan = plan(key, amount, byKey, oneOff);

        // With no steps the target is either unmakeable (it shows up as missing) or needs nothing
        // crafted; in both cases no order is opened and no id is used.
        if (plan.steps().isEmpty()) {
            return new Created(null, plan.missing().containsKey(key) ? "no_producer" : "in_stock");
        }

        List<OrderStep> steps = new ArrayList<>();
        for (OrderPlanner.Step<ItemKey> step : plan.steps()) {
            // The cast holds because recipes() gives every planner recipe a StepKey id and records
            // it in byKey during the same pass.
            var id = (StepKey) step.recipe().id();
            steps.add(new OrderStep(id.producer(), byKey.get(id), step.batches()));
        }

        WorkOrder order = new WorkOrder(nextId++, key, amount, requestId, steps, plan.reserved(), plan.missing());
        order.setOneOff(oneOff);
        // Refs carry the order id, so they are set only after the order exists.
        assignRefs(order);


        // Counted before this order is added, so it competes only with orders already open.
        // Waiting wins over blocked; the next tick sets the state again.
        boolean full = openCount() >= host.slots();
        if (full) {
            order.setState(WorkOrder.State.WAITING, WAITING_REASON);
        } else if (!plan.missing().isEmpty()) {
            order.setState(WorkOrder.State.BLOCKED, missingReason(plan.missing()));
        }

        orders.add(order);
        host.changed();
        return new Created(order, "");
    }

    /**
     The plan {@link #create} would act on, without opening an order. Refused with
     no_producer when nothing can make the key.
     */
    public Preview preview(ItemKey key, int amount) {
        return preview(key, amount, null);
    }

    /** A non-null pattern is planned with as it would be for a real order. */
    public Preview preview(ItemKey key, int amount, EncodedPattern oneOff) {
        OrderPlanner.Plan<ItemKey> plan = plan(key, amount, new HashMap<>(), oneOff);
        // Unlike create, a plan with no steps that is not missing the target is not refused; it
        // gives an empty toCraft, so startable() is false.
        if (plan.steps().isEmpty() && plan.missing().containsKey(key)) {
            return Preview.refused("no_producer");
        }

        Map<ItemKey, Integer> toCraft = new LinkedHashMap<>();
        for (OrderPlanner.Step<ItemKey> step : plan.steps()) {
            // Every output of every step is counted, by-products included, times its batches.
            step.recipe().outputs().forEach((out, count) ->
                toCraft.merge(out, count * step.batches(), Integer::sum));
        }

        return new Preview(new LinkedHashMap<>(plan.reserved()), toCraft, new LinkedHashMap<>(plan.missing()), "");
    }

    /** Shared planning pass: the recipe set plus stock net of all reservations. */
    private OrderPlanner.Plan<ItemKey> plan(ItemKey key, int amount, Map<StepKey, ProductionRecipe> byKey,
                                            EncodedPattern oneOff) {
        List<OrderPlanner.Recipe<ItemKey>> recipes = recipes(byKey, oneOff, key);

        // A copy, so subtracting reservations never touches the host's map; entries can go below
        // zero when reservations exceed stock.
        Map<ItemKey, Long> available = new HashMap<>(host.stock());
        // create plans before adding its order, so the new order's own reservation is never
        // subtracted here.
        reservedTotal().forEach((k, reserved) -> available.merge(k, (long) -reserved, Long::sum));
        host.reservedElsewhere().forEach((k, reserved) -> available.merge(k, (long) -reserved, Long::sum));

        // The target itself is never taken from stock, so the plan always crafts it.
        available.remove(key);
        return OrderPlanner.plan(key, amount, available, recipes, MAX_DEPTH);
    }

    private List<OrderPlanner.Recipe<ItemKey>> recipes(Map<StepKey, ProductionRecipe> byKey,
                                                       EncodedPattern oneOff, ItemKey target) {
        List<Producer> producers = new ArrayList<>(producersFor(oneOff));
        // Free producers first, and among equals those not running a recipe.
        producers.sort(Comparator.comparing((Producer p) -> plannedOn(p.pos()) || host.busyElsewhere(p.pos()))
            .thenComparing(p -> p.active().isPresent()));
        List<OrderPlanner.Recipe<ItemKey>> list = new ArrayList<>();
        for (Producer producer : producers) {
            for (ProductionRecipe recipe : producer.recipes()) {
                // A recipe with no outputs can never be picked, so it is left out.
                if (recipe.outputs().isEmpty()) continue;

                // With a one-off pattern, recipes making the target must be the pattern's own.
                if (oneOff != null && makes(recipe, target) && !runs(recipe, oneOff)) continue;

                var stepKey = new StepKey(producer.pos(), recipe.id());
                // Lets create map the planner's step back to the real recipe on that producer.
                byKey.put(stepKey, recipe);
                list.add(new OrderPlanner.Recipe<>(
                    stepKey,
                    ItemKey.counts(recipe.inputs()),
                    ItemKey.counts(recipe.outputs()),
                    recipe.ticks()
                ));
            }
        }

        // List.sort is stable, so recipes with equal ticks keep the free-producers-first order
        // from above.
        list.sort(Comparator.comparingInt(OrderPlanner.Recipe::ticks));
        return list;
    }

    /** The host's producers, or those with the one-off pattern added. */
    private List<Producer> producersFor(EncodedPattern oneOff) {
        return oneOff == null ? host.producers() : host.producersWith(oneOff);
    }

    /** Whether any output of the recipe matches the key. */
    private static boolean makes(ProductionRecipe recipe, ItemKey key) {
        for (ItemStack output : recipe.outputs()) {
            if (key.matches(output)) return true;
        }

        return false;
    }

    /** Whether the recipe is the pattern's: same id and same input counts. */
    private static boolean runs(ProductionRecipe recipe, EncodedPattern oneOff) {
        return recipe.id().equals(oneOff.recipe())
            && ItemKey.counts(recipe.inputs()).equals(oneOff.required());
    }

    private boolean plannedOn(BlockPos producer) {
        for (WorkOrder order : orders) {
            if (!order.open()) continue;
            for (OrderStep step : order.steps()) {
                if (step.producer().equals(producer) && step.state() != OrderStep.State.DONE) return true;
            }
        }

        return false;
    }

    private static String missingReason(Map<ItemKey, Integer> missing) {
        // Names only the first key in the map's iteration order; callers pass a non-empty map, as
        // an empty one would throw.
        ItemKey first = missing.keySet().iterator().next();
        return "missing " + first.stack(1).getHoverName().getString();
    }

    public boolean cancel(int orderId) {
        WorkOrder order = order(orderId);
        // Unknown or already closed orders are left alone, so cancelling twice is harmless.
        if (order == null || !order.open()) return false;

        order.clearReserved();
        order.setState(WorkOrder.State.CANCELLED, "");
        // Gives tick a start time for removing the order after KEEP_DONE_TICKS.
        order.setDoneAt(host.gameTime());
        for (OrderStep step : order.steps()) {
            // Every step is released, including steps already released when they finished.
            host.release(step);
        }

        host.changed();
        return true;
    }

    public void cancelForRequest(int requestId) {
        for (WorkOrder order : orders) {
            // cancel never adds or removes orders, so iterating the list here is fine.
            if (order.requestId() == requestId) cancel(order.id());
        }
    }

    public void cancelAll() {
        for (WorkOrder order : orders) {
            cancel(order.id());
        }
    }

    /** One pass every TICK_INTERVAL ticks: the first open orders up to the slot count
     advance, the rest wait; finished orders past KEEP_DONE_TICKS are removed. */
    public void tick() {
        // The first pass runs on the TICK_INTERVAL-th call, then once every TICK_INTERVAL calls.
        if (++timer < TICK_INTERVAL) return;
        timer = 0;

        long now = host.gameTime();
        int running = 0;
        for (WorkOrder order : orders) {
            if (!order.open()) continue;
            // Slots go by list position, so orders created earlier get them first; an open order
            // past the slot count is set WAITING whatever its state was.
            if (running < host.slots()) {
                running++;
                if (order.state() == WorkOrder.State.WAITING) order.setState(WorkOrder.State.RUNNING, "");
                advance(order, now);
            } else {
                order.setState(WorkOrder.State.WAITING, WAITING_REASON);
            }
        }

        boolean removed = false;
        Iterator<WorkOrder> it = orders.iterator();
        while (it.hasNext()) {
            WorkOrder order = it.next();
            // An order whose doneAt is negative is never removed.
            if (!order.open() && order.doneAt() >= 0 && now - order.doneAt() > KEEP_DONE_TICKS) {
                it.remove();
                removed = true;
            }
        }

        // Fires on every pass while any order is kept, finished ones included.
        if (removed || !orders.isEmpty()) host.changed();
    }

    /** Walks the steps in order: settles transfers, collects output, and starts, feeds or
     finishes each step; then sets the order's state from the result. */
    private void advance(WorkOrder order, long now) {
        String blocked = null;
        boolean allDone = true;

        for (OrderStep step : order.steps()) {
            step.settleCollections(host::transfer);

            // A producing step whose feedings changed goes back to delivering.
            if (step.active() && step.settleFeedings(host::transfer) && step.state() == OrderStep.State.PRODUCING) {
                step.setState(OrderStep.State.DELIVERING);
            }

            // Collected before the switch so the PRODUCING case sees up-to-date outputsCollected.
            if (step.active()) host.collect(step);

            switch (step.state()) {
                case WAITING_STATION -> {
                    // Every step is tried each pass, so later steps can start before earlier ones
                    // finish; blocked keeps the first step's reason.
                    blocked = start(order, step, blocked);
                    allDone = false;
                }
                case DELIVERING -> {
                    blocked = feed(order, step, blocked);
                    allDone = false;
                }
                case PRODUCING -> {
                    if (step.outputsCollected()) {
                        step.setState(OrderStep.State.DONE);
                        step.setReason("");
                        // DONE steps fall into the default case afterwards, so this release
                        // happens once per step here.
                        host.release(step);
                    } else {
                        allDone = false;
                    }
                }
                default -> {
                }
            }
        }

        if (allDone) {
            order.clearReserved();
            order.setState(WorkOrder.State.DONE, "");
            order.setDoneAt(now);
        } else if (blocked != null) {
            order.setState(WorkOrder.State.BLOCKED, blocked);
        } else {
            order.setState(WorkOrder.State.RUNNING, "");
        }
    }

    /**
     Starts a waiting step: moves it off a busy producer if possible, asks the host to start
     it, and on success goes straight to DELIVERING and feeds it.
     */
    private String start(WorkOrder order, OrderStep step, String blocked) {
        // Checked again because relocate may find no free producer.
        if (producerBusy(step.producer(), step)) relocate(order, step);
        if (producerBusy(step.producer(), step)) {
            step.setReason("producer busy");
            return blocked;
        }

        if (!host.start(step)) {
            step.setReason("station busy");
            return blocked;
        }

        step.setState(OrderStep.State.DELIVERING);
        step.setReason("");
        // Fed in the same pass it starts, not one pass later.
        return feed(order, step, blocked);
    }

    /**
     Feeds every input the step still owes, from the buffer first and then from storage.
     A shortfall not covered by an earlier unfinished step becomes the step's reason. When
     every input is fed, the step moves to PRODUCING.
     */
    private String feed(WorkOrder order, OrderStep step, String blocked) {
        String reason = null;
        for (var entry : step.inputs().entrySet()) {
            ItemKey key = entry.getKey();
            // Zero or less when the step already got all of this input.
            int owed = step.needed(key) - step.fed(key);
            if (owed <= 0) continue;

            // Buffer feeds do not draw on the order's reservation; only storage feeds below do.
            Feed part = host.feedFromBuffer(order, step.producer(), key, owed);
            if (part.planned() > 0) {
                step.addFed(key, part.planned(), part.shipped());
                owed -= part.planned();
                if (owed <= 0) continue;
            }

            Feed feed = host.feed(step.producer(), key, owed);
            if (feed.planned() > 0) {
                step.addFed(key, feed.planned(), feed.shipped());
                order.useReserved(key, feed.planned());
            }


            // A shortfall that an earlier unfinished step will produce does not block; only the
            // first blocking input becomes the reason.
            if (feed.planned() < owed && reason == null && !madeEarlier(order, step, key)) {
                String why = feed.refusal();
                // Use the host's refusal unless it is empty or only says out of stock.
                reason = why.isEmpty() || why.equals("out_of_stock")
                    ? "missing " + key.stack(1).getHoverName().getString()
                    : why;
            }
        }

        // An empty reason here means nothing short, or every shortfall is covered by an earlier
        // step.
        step.setReason(reason == null ? "" : reason);
        if (step.inputsFed()) {
            step.setState(OrderStep.State.PRODUCING);
            step.setReason("");
            return blocked;
        } else {
            // A null result means the step waits without blocking the order, as when only an
            // earlier step's output is short.
            return blocked == null ? reason : blocked;
        }
    }

    /** Whether an earlier step that is not done yet produces this key. */
    private static boolean madeEarlier(WorkOrder order, OrderStep step, ItemKey key) {
        for (OrderStep earlier : order.steps()) {
            // Only steps before this one count; later steps are never checked.
            if (earlier == step) return false;
            if (earlier.state() != OrderStep.State.DONE && earlier.produces(key)) return true;
        }

        return false;
    }

    /** Moves the step to another free producer that has the same recipe with the same
     inputs, if there is one. */
    private void relocate(WorkOrder order, OrderStep step) {
        for (var producer : producersFor(order.oneOff())) {
            if (producer.pos().equals(step.producer())) continue;
            // Busy excluding this step, so its own claim does not rule out the target.
            if (producerBusy(producer.pos(), step)) continue;

            for (ProductionRecipe recipe : producer.recipes()) {
                // The first producer and recipe with the same id and the same input counts wins,
                // in the host's producer order.
                if (!recipe.id().equals(step.recipe().id())) continue;
                if (!ItemKey.counts(recipe.inputs()).equals(step.inputs())) continue;
                step.setProducer(producer.pos());
                host.changed();
                return;
            }
        }
    }

    /** Whether an order other than through {@code except} occupies the producer, or the
     host reports it busy. */
    private boolean producerBusy(BlockPos producer, OrderStep except) {
        for (WorkOrder order : orders) {
            if (order.occupies(producer, except)) return true;
        }


        return host.busyElsewhere(producer);
    }

    /** Gives every step its reference: this host, the order id and the step index. */
    private void assignRefs(WorkOrder order) {
        List<OrderStep> steps = order.steps();
        for (int index = 0; index < steps.size(); index++) {
            // Refs hold the step's list index, so they are rebuilt on load instead of being saved.
            steps.get(index).setRef(new StepRef(host.self(), order.id(), index));
        }
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.putInt("NextId", nextId);
        var list = new ListTag();
        for (WorkOrder order : orders) {
            list.add(order.save(registries));
        }

        tag.put("Orders", list);
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        orders.clear();
        // A missing NextId gives 1; the loop below lifts it past every loaded id so new ids never
        // repeat.
        nextId = Math.max(1, tag.getIntOr("NextId", 0));
        for (Tag t : tag.getListOrEmpty("Orders")) {
            // Entries are taken to be compounds; entries that load as null are dropped.
            WorkOrder order = WorkOrder.load((CompoundTag) t, registries);
            if (order != null) {
                assignRefs(order);
                orders.add(order);
                nextId = Math.max(nextId, order.id() + 1);
            }
        }
    }

    /** Everything the book needs to see and act on outside itself. */
    public interface Host {
        /** The producers available for planning. */
        List<Producer> producers();

        /** {@link #producers()} with the given one-off pattern taken into account; by
         default the same list. */
        default List<Producer> producersWith(EncodedPattern oneOff) {
            return producers();
        }

        /** Available stock per item key. */
        Map<ItemKey, Long> stock();

        /** Units reserved outside this book, subtracted from stock when planning. */
        Map<ItemKey, Integer> reservedElsewhere();

        /** Feeds up to amount of one key to the producer from storage. */
        Feed feed(BlockPos producer, ItemKey key, int amount);

        /**
         Like {@link #feed}, but from the buffer for this order; by default feeds nothing.
         */
        default Feed feedFromBuffer(WorkOrder order, BlockPos producer, ItemKey key, int amount) {
            return new Feed(0, "", List.of());
        }

        ProductionLedger.Transfer transfer(long id);

        BlockPos self();

        /** Called whenever the book's state changed. */
        default void changed() {
        }

        /** Collects the step's output. */
        void collect(OrderStep step);

        /** Starts the step on its producer; false when it cannot start now. */
        boolean start(OrderStep step);

        /** Releases what the host holds for the step. */
        void release(OrderStep step);

        /** Whether something outside this book keeps the producer busy. */
        boolean busyElsewhere(BlockPos producer);

        /** How many orders may run at once. */
        int slots();

        long gameTime();

    }
}
