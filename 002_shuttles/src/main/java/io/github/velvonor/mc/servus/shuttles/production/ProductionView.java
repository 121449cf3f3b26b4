/*
 * Builds the production terminal's payload on the server from the data line found at a position.
 * The CPU pass walks every order book once, producing a CPU row and one job row per order, and
 * meanwhile gathers a map from producer position to the first waiting reason found on an open
 * step. The machine pass reads that map, so jobs must be walked before machines are built. Packing
 * stations, the busiest duct, stored patterns and warehouse fill are read separately from the same
 * line. Each machine state is picked by a fixed precedence in machineState.
 */
package io.github.velvonor.mc.servus.shuttles.production;

import io.github.velvonor.mc.servus.foundation.adapter.MachineAdapterBlockEntity;
import io.github.velvonor.mc.servus.foundation.data.DataMember;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.production.ProductionProvider;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.foundation.production.TransferGate;
import io.github.velvonor.mc.servus.foundation.production.UpkeepHolder;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBuffer;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuShape;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.order.OrderStep;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternLibrary;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalWarehouses;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Server-side assembly of the production terminal's view: pure reads of the
 *  line's CPUs, jobs, machines, patterns and reachable storage. */
public final class ProductionView {

    /**
     * Only static helpers; no instance is ever made.
     */
    private ProductionView() {}

    /** Whether the block at {@code pos} sits on a line that has a CPU or
     *  reaches a warehouse. */
    public static boolean online(ServerLevel level, BlockPos pos) {
        // An empty optional short-circuits to false, so CPUs are only looked up once a line
        // exists; this uses the same rule as the online flag computed in of.
        Optional<DataNetwork> line = DataNetworks.networkAt(level, pos);
        return line.isPresent() && (!CpuOrders.cpus(level, line.get()).isEmpty()
                || !TerminalWarehouses.reachable(level, pos).isEmpty());
    }

    /**
     * With no data line the payload is offline with reason "no_line" and every list empty;
     * otherwise it is online when any CPU or reachable warehouse exists, with status "nothing"
     * when neither does.
     */
    public static ProductionPayload of(ServerLevel level, BlockPos pos) {
        Optional<DataNetwork> line = DataNetworks.networkAt(level, pos);
        if (line.isEmpty()) {
            return new ProductionPayload(pos, false, "no_line",
                    List.of(), List.of(), List.of(), ProductionRows.PatternsView.EMPTY);
        }
        List<ProductionRows.CpuRow> cpus = new ArrayList<>();
        List<ProductionRows.JobRow> jobs = new ArrayList<>();
        // Maps a producer position to the reason of the first waiting step found; putIfAbsent
        // keeps the earliest in CPU, order and step iteration order, so later orders never
        // overwrite it.
        Map<BlockPos, String> blocked = new HashMap<>();
        for (CpuBlockEntity cpu : CpuOrders.cpus(level, line.get())) {
            int open = cpu.book().openCount();
            // Read once per CPU and shared by its CPU row and every job row, so all rows of one
            // CPU see the same buffer snapshot.
            List<CpuBuffer.Entry<ItemKey>> buffered = cpu.buffer().entries();
            cpus.add(cpuRow(cpu, open, buffered));
            for (WorkOrder order : cpu.book().orders()) {
                jobs.add(job(level, cpu.getBlockPos(), order, buffered));
                if (order.open()) {
                    for (OrderStep step : order.steps()) {
                        // Only steps waiting on a station or delivering count as blocking, and
                        // only in open orders; a step in these states with an empty reason is not
                        // recorded.
                        boolean waits = step.state() == OrderStep.State.WAITING_STATION
                                || step.state() == OrderStep.State.DELIVERING;
                        if (waits && !step.reason().isEmpty()) {
                            blocked.putIfAbsent(step.producer(), step.reason());
                        }
                    }
                }
            }
        }
        // open before done, then by CPU position and order id
        jobs.sort(Comparator
                .comparing((ProductionRows.JobRow job) -> job.open() ? 0 : 1)
                .thenComparingLong(job -> job.cpu().asLong())
                .thenComparingInt(ProductionRows.JobRow::id));
        // Runs after the job loop because machine rows read the finished blocked map.
        List<ProductionRows.MachineRow> machines = machines(level, line.get(), blocked);
        List<WarehouseNetwork> warehouses = TerminalWarehouses.reachable(level, pos);
        boolean online = !cpus.isEmpty() || !warehouses.isEmpty();
        return new ProductionPayload(pos, online, online ? "" : "nothing",
                cpus, jobs, machines, patterns(level, line.get()),
                packing(level, line.get()), busiest(level, line.get()),
                storage(warehouses));
    }

    /** One labelled fill row per warehouse the terminal reaches. */
    public static List<ProductionRows.StorageRow> storage(List<WarehouseNetwork> warehouses) {
        // Keeps the order of the reachable warehouse list, one row per warehouse.
        return warehouses.stream().map(ProductionView::storage).toList();
    }

    public static ProductionRows.StorageRow storage(WarehouseNetwork warehouse) {
        // A warehouse without a controller gets an empty name.
        String name = warehouse.controller().map(WarehouseControllerBlockEntity::displayName).orElse("");
        return ProductionRows.StorageRow.of(name, warehouse.storageFill(), warehouse.storageGantries().size());
    }

    /** One row per loaded packing station on the line, sorted by position. */
    public static List<ProductionRows.PackingRow> packing(ServerLevel level, DataNetwork line) {
        List<ProductionRows.PackingRow> rows = new ArrayList<>();
        // Only members with the LINK role are checked; isLoaded comes first so getBlockEntity is
        // not called on unloaded positions.
        for (DataMember member : line.dataMembers(DataRole.LINK)) {
            if (level.isLoaded(member.pos())
                    && level.getBlockEntity(member.pos()) instanceof PackingStationBlockEntity station) {
                rows.add(new ProductionRows.PackingRow(member.pos(),
                        station.used(TransferGate.Flow.IN),
                        station.used(TransferGate.Flow.OUT),
                        (int) Math.round(station.rate())));
            }
        }
        // Sorting by the packed position keeps rows in a stable order across refreshes.
        rows.sort(Comparator.comparingLong(row -> row.pos().asLong()));
        return rows;
    }

    /** The single busiest duct on the line as a row (load / bandwidth),
     *  or nothing when the line has none. */
    public static List<ProductionRows.DuctRow> busiest(ServerLevel level, DataNetwork line) {
        // Yields at most one row; the name is the hover name of the duct's data-line item when a
        // loaded duct is there, else the block's own name, and bandwidth is rounded to an int.
        return line.busiest().map(load -> {
            String name = level.isLoaded(load.pos())
                    && level.getBlockEntity(load.pos()) instanceof UtilityDuctBlockEntity duct
                    ? new net.minecraft.world.item.ItemStack(duct.lineItem(Line.DATA))
                            .getHoverName().getString()
                    : name(level, load.pos());
            return List.of(new ProductionRows.DuctRow(load.pos(), name, load.load(),
                    (int) Math.round(load.bandwidth())));
        }).orElse(List.of());
    }

    /** Every pattern stored on the line, with the line's pattern capacity. */
    public static ProductionRows.PatternsView patterns(ServerLevel level, DataNetwork line) {
        List<ProductionRows.PatternRow> rows = new ArrayList<>();
        // Rows keep the library's entry order; the count passed next is the number of rows, paired
        // with the line's capacity.
        for (PatternLibrary.Entry entry : PatternLibrary.entries(level, line)) {
            rows.add(new ProductionRows.PatternRow(entry.storage(), entry.slot(),
                    entry.pattern().result(), entry.pattern().inputs()));
        }
        return new ProductionRows.PatternsView(rows, rows.size(), PatternLibrary.capacity(level, line));
    }

    /**
     * Splits open orders by slot count: with 4 slots and 6 open orders the row shows 4 running and
     * 2 queued, and with 2 open orders it shows 2 and 0. A null box size reports all three
     * dimensions as 0.
     */
    private static ProductionRows.CpuRow cpuRow(CpuBlockEntity cpu, int open, List<CpuBuffer.Entry<ItemKey>> buffered) {
        int slots = cpu.slots();
        CpuShape.Vec size = cpu.boxSize();
        List<ProductionRows.BufferItem> items = new ArrayList<>();
        for (CpuBuffer.Entry<ItemKey> entry : buffered) {
            // The buffer entry's order id is narrowed to int for the row.
            items.add(new ProductionRows.BufferItem(entry.key().stack(1), entry.count(),
                    (int) entry.order(), entry.leaving()));
        }
        return new ProductionRows.CpuRow(cpu.getBlockPos(), slots,
                Math.min(open, slots), Math.max(0, open - slots),
                size == null ? 0 : size.x(), size == null ? 0 : size.y(), size == null ? 0 : size.z(),
                cpu.cpuBlocks(), cpu.bufferBlocks(), cpu.room(), cpu.bufferUsed(), items);
    }

    /** Groups an open order's buffered, non-leaving items under the first
     *  unfinished step that takes them as input, one line per machine. */
    static List<ProductionRows.BufferLine> bufferLines(ServerLevel level, WorkOrder order,
                                        List<CpuBuffer.Entry<ItemKey>> buffered) {
        // Closed orders show no buffer lines at all.
        if (!order.open()) {
            return List.of();
        }
        // Seeded with every step in step order so output follows step order, not buffer order;
        // LinkedHashMap keeps that order.
        Map<OrderStep, List<ProductionRows.ItemCount>> byStep = new LinkedHashMap<>();
        for (OrderStep step : order.steps()) {
            byStep.put(step, new ArrayList<>());
        }
        for (CpuBuffer.Entry<ItemKey> entry : buffered) {
            // Skips entries owned by other orders and entries already leaving the buffer.
            if (entry.order() != order.id() || entry.leaving()) {
                continue;
            }
            // Each entry goes to the first not-done step whose inputs contain its key, and break
            // stops it being counted twice; an entry no such step takes is dropped. Example: with
            // step A done and steps B and C both taking planks, planks are listed under B only.
            for (OrderStep step : order.steps()) {
                if (step.state() == OrderStep.State.DONE) {
                    continue;
                }
                if (step.inputs().containsKey(entry.key())) {
                    byStep.get(step).add(new ProductionRows.ItemCount(entry.key().stack(1), entry.count()));
                    break;
                }
            }
        }
        List<ProductionRows.BufferLine> lines = new ArrayList<>();
        // One line per step that holds items, so two steps on the same producer give two lines
        // with the same machine name.
        byStep.forEach((step, items) -> {
            if (!items.isEmpty()) {
                lines.add(new ProductionRows.BufferLine(machineName(level, step.producer()), items));
            }
        });
        return lines;
    }

    /**
     * Crafted sums what each step that produces the order's key has collected of it; current is
     * the first step not yet done.
     */
    private static ProductionRows.JobRow job(ServerLevel level, BlockPos cpu,
                                      WorkOrder order, List<CpuBuffer.Entry<ItemKey>> buffered) {
        ItemKey key = order.key();
        int crafted = 0;
        OrderStep current = null;
        for (OrderStep step : order.steps()) {
            if (step.produces(key)) {
                crafted += step.collected(key);
            }
            if (current == null && step.state() != OrderStep.State.DONE) {
                current = step;
            }
        }
        String state = lower(order.state());
        // A done order always reports its full amount; otherwise crafted is capped, so amount 10
        // with 12 collected shows 10.
        crafted = state.equals("done") ? order.amount() : Math.min(order.amount(), crafted);
        // the first item the order is still missing
        String missingName = "";
        int missingCount = 0;
        // Takes the first entry with a positive count in the map's iteration order; entries at
        // zero or below are passed over, leaving the name empty and count 0 when none remain.
        for (Map.Entry<ItemKey, Integer> missing : order.missing().entrySet()) {
            if (missing.getValue() > 0) {
                missingName = missing.getKey().stack(1).getHoverName().getString();
                missingCount = missing.getValue();
                break;
            }
        }
        JobStatus.Step step = null;
        if (current != null) {
            // crafts done so far for the current step, counted in its output units
            net.minecraft.world.item.ItemStack output = current.output();
            // The per-craft count is the output stack's size; JobStatus turns the collected
            // output, that size and the batch count into crafts done, and an empty output counts
            // as 0.
            int perCraft = output.isEmpty() ? 0 : output.getCount();
            int done = output.isEmpty()
                    ? 0 : JobStatus.craftsDone(current.collected(ItemKey.of(output)), perCraft, current.batches());
            // Item and target of a handover in progress; both stay empty when the step is handing
            // nothing.
            String sending = current.handing()
                    .map(move -> move.key().stack(1).getHoverName().getString())
                    .orElse("");
            String sendingTo = current.handing()
                    .map(move -> machineName(level, move.target()))
                    .orElse("");
            // The final flag is true only for a loaded crafting station that is waiting for power.
            step = new JobStatus.Step(machineName(level, current.producer()),
                    lower(current.state()), current.reason(),
                    verb(level, current.recipe().id()), done, current.batches(),
                    outOfFuel(level, current.producer()), sending, sendingTo,
                    level.isLoaded(current.producer())
                            && level.getBlockEntity(current.producer()) instanceof CraftingStationBlockEntity station
                            && station.waitingForPower());
        }
        // JobStatus reduces the order state, reasons, missing item and current step to a
        // translation key and its arguments.
        JobStatus.Status status = JobStatus.of(state, order.reason(), missingName, missingCount, step);
        List<ProductionRows.ItemCount> overflow = new ArrayList<>();
        order.overflowed().forEach((item, count) ->
                overflow.add(new ProductionRows.ItemCount(item.stack(1), count)));
        return new ProductionRows.JobRow(cpu, order.id(), key.stack(1),
                order.amount(), crafted, state, order.open() ? -1L : order.doneAt(),
                status.key(), status.args(), order.requestId(),
                bufferLines(level, order, buffered), overflow);
    }

    /** The step's verb: the path of the recipe's type, or "working" when the
     *  recipe is unknown. */
    private static String verb(ServerLevel level, Identifier recipe) {
        return ServusRecipes.byId(level, recipe)
                .map(holder -> BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType()))
                .map(Identifier::getPath)
                .orElse("working");
    }

    /**
     * Unloaded positions are never out of fuel, and neither are machines whose holder fails the
     * checks in upkeep; a qualifying holder with a count of zero or less is.
     */
    private static boolean outOfFuel(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        UpkeepHolder upkeep = upkeep(level, pos);
        return upkeep != null && upkeep.upkeepCount() <= 0;
    }

    /** The upkeep holder at {@code pos}, or null unless it has an upkeep item
     *  and a positive upkeep level. */
    private static UpkeepHolder upkeep(ServerLevel level, BlockPos pos) {
        // Asked with a null side.
        UpkeepHolder upkeep = level.getCapability(ServusFoundationCapabilities.UPKEEP, pos, null);
        return upkeep == null || upkeep.upkeepItem().isEmpty() || upkeep.upkeepLevel() <= 0
                ? null : upkeep;
    }

    private static List<ProductionRows.MachineRow> machines(ServerLevel level, DataNetwork line,
                                             Map<BlockPos, String> blocked) {
        List<ProductionRows.MachineRow> rows = new ArrayList<>();
        // Keeps loaded members with the PRODUCER or UPKEEP role; a position with no blocked reason
        // gets an empty string.
        for (DataMember member : line.dataMembers()) {
            if (!((member.has(DataRole.PRODUCER) || member.has(DataRole.UPKEEP)) && level.isLoaded(member.pos()))) {
                continue;
            }
            rows.add(machine(level, member, blocked.getOrDefault(member.pos(), "")));
        }
        // Orders rows by state through MachineOrder, then by packed position.
        rows.sort(MachineOrder.comparator(ProductionRows.MachineRow::state, row -> row.pos().asLong()));
        return rows;
    }

    private static ProductionRows.MachineRow machine(ServerLevel level, DataMember member, String blockedReason) {
        BlockPos pos = member.pos();
        // Default icon is the block at the position; an adapter replaces it below.
        net.minecraft.world.item.ItemStack icon = new net.minecraft.world.item.ItemStack(
                level.getBlockState(pos).getBlock());
        // crafting stations report from their own job state
        if (level.getBlockEntity(pos) instanceof CraftingStationBlockEntity station) {
            return stationRow(level, pos, icon, station, blockedReason);
        }
        UpkeepHolder upkeep = upkeep(level, pos);
        boolean keeps = upkeep != null;
        // The upkeep item is copied at count 1 for display; without a qualifying holder all three
        // upkeep fields are empty or 0.
        net.minecraft.world.item.ItemStack upkeepItem = keeps
                ? upkeep.upkeepItem().copyWithCount(1) : net.minecraft.world.item.ItemStack.EMPTY;
        int upkeepCount = keeps ? upkeep.upkeepCount() : 0;
        int upkeepLevel = keeps ? upkeep.upkeepLevel() : 0;
        String name = machineName(level, pos);
        // an adapter shows the block of the machine it faces and whether it
        // found a machine at all
        boolean noMachine = false;
        // The icon switches to the faced block only when one is present and not air; an adapter
        // with an empty profile is reported as having no machine.
        if (level.getBlockEntity(pos) instanceof MachineAdapterBlockEntity adapter) {
            BlockState faced = adapter.machineState();
            if (faced != null && !faced.isAir()) {
                icon = new net.minecraft.world.item.ItemStack(faced.getBlock());
            }
            noMachine = adapter.profile().isEmpty();
        }
        // only producers are asked for their recipes
        ProductionProvider provider = member.has(DataRole.PRODUCER)
                ? level.getCapability(ServusFoundationCapabilities.PRODUCTION, pos, null) : null;
        List<io.github.velvonor.mc.servus.foundation.production.ProductionRecipe> recipes =
                provider == null ? List.of() : provider.recipes();
        // the active recipe's first output stands for what is being made
        net.minecraft.world.item.ItemStack working = net.minecraft.world.item.ItemStack.EMPTY;
        Optional<Identifier> active = provider == null
                ? Optional.empty() : provider.active();
        // The active id is matched against the provider's own recipe list; if no match has
        // outputs, working stays empty and the machine is not reported as crafting.
        if (active.isPresent()) {
            for (io.github.velvonor.mc.servus.foundation.production.ProductionRecipe recipe : recipes) {
                if (recipe.id().equals(active.get()) && !recipe.outputs().isEmpty()) {
                    working = recipe.outputs().get(0).copyWithCount(1);
                    break;
                }
            }
        }
        // Example: a producer with recipes, nothing active, a qualifying holder at count 0 and a
        // blocked reason resolves to out_of_fuel, because fuel is checked before blocked.
        String state = machineState(noMachine, !working.isEmpty(),
                keeps && upkeepCount <= 0, !blockedReason.isEmpty(),
                member.has(DataRole.PRODUCER), !recipes.isEmpty());
        // The blocked reason is kept only when the state is blocked, so a crafting or fuel-starved
        // machine hides it; progress is always 0 here.
        return new ProductionRows.MachineRow(pos, icon, name, state, working, 0,
                state.equals("blocked") ? blockedReason : "", upkeepItem, upkeepCount, upkeepLevel,
                makes(recipes));
    }

    private static ProductionRows.MachineRow stationRow(ServerLevel level, BlockPos pos,
                                         net.minecraft.world.item.ItemStack icon,
                                         CraftingStationBlockEntity station, String blockedReason) {
        // A working station reports its remaining job as progress and is blocked with "no power"
        // while waiting for power; stations leave upkeep empty and report -1 for makes.
        if (station.working()) {
            boolean noPower = station.waitingForPower();
            // working item: the result of the station's current pattern
            return new ProductionRows.MachineRow(pos, icon, name(level, pos),
                    noPower ? "blocked" : "crafting",
                    station.job().orElseThrow().result().copyWithCount(1),
                    station.jobLeft(), noPower ? "no power" : "",
                    net.minecraft.world.item.ItemStack.EMPTY, 0, 0, -1);
        }
        // a known blocked reason takes precedence over outputs-not-collected
        String reason = !blockedReason.isEmpty() ? blockedReason
                : station.job().isEmpty() && station.hasOutputs() ? "outputs not collected" : "";
        return new ProductionRows.MachineRow(pos, icon, name(level, pos), reason.isEmpty() ? "idle" : "blocked",
                net.minecraft.world.item.ItemStack.EMPTY, 0, reason,
                net.minecraft.world.item.ItemStack.EMPTY, 0, 0, -1);
    }

    /** The machine's state, most specific first. */
    private static String machineState(boolean noMachine, boolean working, boolean outOfFuel,
                                       boolean blocked, boolean producer, boolean hasRecipes) {
        // Checks run top to bottom and the first true flag wins: a missing machine beats crafting,
        // and crafting beats out of fuel even when both are true.
        if (noMachine) {
            return "no_machine";
        }
        if (working) {
            return "crafting";
        }
        if (outOfFuel) {
            return "out_of_fuel";
        }
        if (blocked) {
            return "blocked";
        }
        if (!producer) {
            return "upkeep_only";
        }
        return hasRecipes ? "idle" : "no_recipes";
    }

    private static int makes(List<io.github.velvonor.mc.servus.foundation.production.ProductionRecipe> recipes) {
        // Counts distinct output items, so two recipes both making ingots plus one making nuggets
        // give 2.
        Set<net.minecraft.world.item.Item> items = new java.util.HashSet<>();
        for (io.github.velvonor.mc.servus.foundation.production.ProductionRecipe recipe : recipes) {
            for (net.minecraft.world.item.ItemStack output : recipe.outputs()) {
                items.add(output.getItem());
            }
        }
        return items.size();
    }

    private static String machineName(ServerLevel level, BlockPos pos) {
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof MachineAdapterBlockEntity adapter) {
            // Adapters report the faced machine's name with an " (adapter)" suffix; other or
            // unloaded positions fall back to the block name.
            return adapter.machineName().getString() + " (adapter)";
        }
        return name(level, pos);
    }

    private static String name(ServerLevel level, BlockPos pos) {
        // Uses the block state's name whether or not the position is loaded.
        return level.getBlockState(pos).getBlock().getName().getString();
    }

    private static String lower(Enum<?> value) {
        // Locale.ROOT keeps the lowercase keys independent of the server's default locale, for
        // example Turkish dotted and dotless i.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
