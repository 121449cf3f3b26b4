package io.github.velvonor.mc.servus.shuttles.cpu;

import io.github.velvonor.mc.servus.foundation.data.DataMember;
import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.production.ProductionProvider;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.order.OrderBook;
import io.github.velvonor.mc.servus.shuttles.order.OrderStep;
import io.github.velvonor.mc.servus.shuttles.order.StepRef;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternLibrary;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternRunners;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Work orders as seen from the data network: the CPUs on a line, the producers they can use, and the open
 * orders across all of them.
 */
public final class CpuOrders {

    private CpuOrders() {}

    /** The data network at pos, read directly, through a CPU's master, or through a storage node's system. */
    public static Optional<DataNetwork> network(ServerLevel level, BlockPos pos) {
        // A block that is itself on a data network wins, before any CPU master or storage node
        // lookup.
        Optional<DataNetwork> direct = DataNetworks.networkAt(level, pos);
        if (direct.isPresent()) return direct;
        CpuBlockEntity cpu = CpuBlock.master(level, pos);
        if (cpu != null) return cpu.dataNetwork();
        if (level.getBlockEntity(pos) instanceof StorageNodeBlockEntity node) {
            // A storage node with no system gives empty here.
            return node.network().flatMap(n -> network(level, n));
        }
        return Optional.empty();
    }

    /** The data network a storage system rides, read through its controller or a packing station. */
    public static Optional<DataNetwork> network(ServerLevel level, WarehouseNetwork warehouse) {
        Optional<DataNetwork> viaController = warehouse.controllerPos()
                .flatMap(controller -> DataNetworks.networkAt(level, controller));
        if (viaController.isPresent()) return viaController;
        // Stations are tried in list order, and the first one on a data network wins.
        for (BlockPos station : warehouse.packingStations()) {
            Optional<DataNetwork> viaStation = DataNetworks.networkAt(level, station);
            if (viaStation.isPresent()) return viaStation;
        }
        return Optional.empty();
    }

    /** The loaded CPUs on a data network, each once via its master, sorted by position. */
    public static List<CpuBlockEntity> cpus(ServerLevel level, DataNetwork network) {
        // Several link members can resolve to the same master. The identity set keeps each master
        // CPU once, however many of its parts are on the line.
        java.util.Set<CpuBlockEntity> cpus = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (DataMember member : network.dataMembers(DataRole.LINK)) {
            if (level.isLoaded(member.pos())) {
                CpuBlockEntity cpu = CpuBlock.master(level, member.pos());
                if (cpu != null) cpus.add(cpu);
            }
        }
        List<CpuBlockEntity> out = new ArrayList<>(cpus);
        // Sorting by packed position keeps the order the same from call to call. choose relies on
        // this, because the index CpuChoice returns points into this list.
        out.sort(Comparator.comparingLong(c -> c.getBlockPos().asLong()));
        return out;
    }

    /** Every loaded producer on the line with the recipes it can run, sorted by position. */
    public static List<OrderBook.Producer> producers(ServerLevel level, DataNetwork network) {
        return producers(level, network, null);
    }

    /**
     * Every loaded producer on the line with the recipes it can run, sorted by position. A non-null sketch is
     * added to the line's patterns as if it were in the library.
     */
    public static List<OrderBook.Producer> producers(ServerLevel level, DataNetwork network,
                                                     EncodedPattern sketch) {
        List<OrderBook.Producer> out = new ArrayList<>();
        // The line's encoded patterns, plus the sketch, which is not in the library.
        List<PatternLibrary.Entry> patterns = new ArrayList<>(PatternLibrary.entries(level, network));
        // The sketch goes after the library entries and is not stored anywhere.
        if (sketch != null) patterns.add(new PatternLibrary.Entry(null, -1, sketch));
        for (DataMember member : network.dataMembers(DataRole.PRODUCER)) {
            // Producers in unloaded chunks are skipped.
            if (!level.isLoaded(member.pos())) continue;
            ProductionProvider provider = level.getCapability(ServusFoundationCapabilities.PRODUCTION,
                    member.pos(), null);
            // A producer member whose block offers no production capability is left out.
            if (provider == null) continue;
            out.add(new OrderBook.Producer(member.pos(), level.getBlockState(member.pos()).getBlock().getName(),
                    PatternRunners.withPatterns(level, member.pos(), provider.recipes(), patterns),
                    provider.active()));
        }
        // Sorted by packed position so the list order does not depend on member order.
        out.sort(Comparator.comparingLong(p -> p.pos().asLong()));
        return out;
    }

    /** Preview an order on a line. Refused when no CPU is chosen. */
    public static OrderBook.Preview preview(ServerLevel level, DataNetwork network, ItemKey key, int amount) {
        return choose(level, network)
                .map(cpu -> cpu.book().preview(key, amount))
                .orElseGet(() -> OrderBook.Preview.refused("no_cpu"));
    }

    /** Preview a one-off encoded pattern as an order on a line. Refused when no CPU is chosen. */
    public static OrderBook.Preview previewOneOff(ServerLevel level, DataNetwork network,
                                                  EncodedPattern pattern, int amount) {
        return choose(level, network)
                .map(cpu -> cpu.book().preview(io.github.velvonor.mc.servus.shuttles.network.ItemKey.of(pattern.result()),
                        amount, pattern))
                .orElseGet(() -> OrderBook.Preview.refused("no_cpu"));
    }

    /** Order a one-off encoded pattern on a line. Refused when no CPU is chosen. */
    public static Placed createOneOff(ServerLevel level, DataNetwork network, EncodedPattern pattern,
                                      int amount, int targetRequestId) {
        return choose(level, network)
                .map(cpu -> new Placed(cpu.book().create(io.github.velvonor.mc.servus.shuttles.network.ItemKey
                        .of(pattern.result()), amount, targetRequestId, pattern), cpu.getBlockPos()))
                .orElseGet(CpuOrders::noCpu);
    }

    /**
     * The CPU an order goes to, picked by {@link CpuChoice} from each CPU's open order count and slots.
     * Empty when none is picked.
     */
    private static java.util.Optional<CpuBlockEntity> choose(ServerLevel level, DataNetwork network) {
        List<CpuBlockEntity> cpus = cpus(level, network);
        List<CpuChoice.Load> loads = new ArrayList<>();
        // Loads are built in the same order as cpus, so the chosen index picks the matching CPU.
        for (CpuBlockEntity cpu : cpus) loads.add(new CpuChoice.Load(cpu.book().openCount(), cpu.slots()));
        OptionalInt chosen = CpuChoice.choose(loads);
        // An empty index from CpuChoice gives empty, and every caller turns that into a "no_cpu"
        // refusal.
        return chosen.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(cpus.get(chosen.getAsInt()));
    }

    /**
     * The CPUs on the data network at pos, sorted by position. Empty when there is no data network there
     * or it has no CPU.
     */
    public static List<CpuBlockEntity> cpus(ServerLevel level, BlockPos pos) {
        // With no data network at pos, the result is an empty list rather than empty.
        return network(level, pos).map(n -> cpus(level, n)).orElse(List.of());
    }

    /** Create an order on the line. Refused when no CPU is chosen. */
    public static Placed create(ServerLevel level, DataNetwork network, ItemKey key, int amount, int targetRequestId) {
        return choose(level, network)
                .map(cpu -> new Placed(cpu.book().create(key, amount, targetRequestId), cpu.getBlockPos()))
                .orElseGet(CpuOrders::noCpu);
    }

    /** Create an order on the line at pos. Refused when there is no line or no CPU is chosen. */
    public static Placed create(ServerLevel level, BlockPos pos, ItemKey key, int amount, int targetRequestId) {
        // If a line is found but no CPU is chosen, the overload above refuses with "no_cpu". If no
        // line is found, noCpu gives the same refusal.
        return network(level, pos).map(network -> create(level, network, key, amount, targetRequestId))
                .orElseGet(CpuOrders::noCpu);
    }

    private static Placed noCpu() {
        // The refusal carries no order, and the CPU position is null.
        return new Placed(new OrderBook.Created(null, "no_cpu"), null);
    }

    /** The outcome of placing an order and the CPU it went to; cpu is null when there was no CPU. */
    public record Placed(OrderBook.Created created, BlockPos cpu) {
        public boolean made() {
            return created.made();
        }

        public String refusal() {
            return created.refusal();
        }
    }

    /** The master CPU at master, or empty when master is null, unloaded or holds no CPU. */
    public static Optional<CpuBlockEntity> cpuAt(ServerLevel level, BlockPos master) {
        // The load check comes first, so an unloaded position is never read.
        if (master == null || !level.isLoaded(master)) return Optional.empty();
        return Optional.ofNullable(CpuBlock.master(level, master));
    }

    /**
     * Whether the referenced step of an open order is not done yet. Empty when the CPU's position is not
     * loaded; false when the CPU or the open order is gone or the step is out of range.
     */
    public static Optional<Boolean> runsStep(ServerLevel level, StepRef ref) {
        // Empty, not false, so a caller can tell "cannot check now" apart from "not running".
        if (!level.isLoaded(ref.cpu())) return Optional.empty();
        CpuBlockEntity cpu = CpuBlock.master(level, ref.cpu());
        // The ref must name the master's own position. A ref to a part whose master sits elsewhere
        // counts as gone.
        if (cpu == null || !cpu.getBlockPos().equals(ref.cpu())) return Optional.of(false);
        WorkOrder order = cpu.book().order(ref.order());
        // The bounds check guards the get below. Closed orders count as not running, whatever
        // their step states are.
        if (order == null || !order.open() || ref.step() < 0 || ref.step() >= order.steps().size()) {
            return Optional.of(false);
        }
        return Optional.of(order.steps().get(ref.step()).state() != OrderStep.State.DONE);
    }

    /** The open amount for key, summed over every CPU on the line. */
    public static int openAmountFor(ServerLevel level, DataNetwork network, ItemKey key) {
        int amount = 0;
        for (CpuBlockEntity cpu : cpus(level, network)) amount += cpu.book().openAmountFor(key);
        return amount;
    }

    /** Every input reserved by the line's order books, except the given one, summed per item. */
    public static Map<ItemKey, Integer> reservedOnLine(ServerLevel level, DataNetwork network, OrderBook except) {
        Map<ItemKey, Integer> total = new HashMap<>();
        for (CpuBlockEntity cpu : cpus(level, network)) {
            // except is compared by identity, so null excludes no book.
            if (cpu.book() == except) continue;
            // Amounts add up per item. Two books each reserving 4 of an item give 8.
            cpu.book().reservedTotal().forEach((key, amount) -> total.merge(key, amount, Integer::sum));
        }
        return total;
    }

    /** Whether any order book on the line other than except occupies this producer. */
    public static boolean busyElsewhere(ServerLevel level, DataNetwork network, BlockPos producer, OrderBook except) {
        for (CpuBlockEntity cpu : cpus(level, network)) {
            // Stops at the first other book that occupies the producer.
            if (cpu.book() != except && cpu.book().occupies(producer)) return true;
        }
        return false;
    }

    /** Cancels the orders for targetRequestId on every CPU of the line at pos. */
    public static void cancelForRequest(ServerLevel level, BlockPos pos, int targetRequestId) {
        // With no line at pos, the list is empty and nothing is cancelled.
        for (CpuBlockEntity cpu : cpus(level, pos)) cpu.book().cancelForRequest(targetRequestId);
    }
}
