package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The shared layout of the crafting-cpu gametests: a warehouse controller, two racks, a
 * garage, an access point, a stick station with its pattern storage and the data ducts
 * linking them, optionally with a cpu cube.
 */
final class CpuLine {

    /** The warehouse controller. */
    static final BlockPos CONTROLLER = new BlockPos(2, 1, 2);

    /** The access point wired to the data network. */
    static final BlockPos ACCESS = new BlockPos(2, 1, 3);

    /** The rack stocked with logs in the buffered setup. */
    static final BlockPos RACK_A = new BlockPos(1, 0, 2);

    /** The second warehouse rack. */
    static final BlockPos RACK_B = new BlockPos(1, 0, 3);

    /** The garage. */
    static final BlockPos GARAGE = new BlockPos(3, 0, 3);

    /** The data-network stick station. */
    static final BlockPos STATION = new BlockPos(4, 1, 2);

    /** The pattern storage feeding the stick station. */
    static final BlockPos PATTERNS = new BlockPos(4, 3, 2);

    /** The data ducts of the line. */
    static final List<BlockPos> DUCTS = List.of(
            new BlockPos(3, 2, 3),
            new BlockPos(4, 2, 3), new BlockPos(4, 2, 2), new BlockPos(5, 2, 2));

    /** The stick recipe's output. */
    static final ItemKey STICK = ItemKey.of(new ItemStack(Items.STICK));

    /** The stick recipe's input. */
    static final ItemKey PLANKS = ItemKey.of(new ItemStack(Items.OAK_PLANKS));

    /** The crafting table. */
    static final ItemKey CRAFTING_TABLE = ItemKey.of(new ItemStack(Items.CRAFTING_TABLE));

    /** The origin of the cpu cube. */
    static final BlockPos CPU_A = new BlockPos(6, 1, 1);

    private CpuLine() { }

    /** The formed cpu at {@code origin}. */
    static CpuBlockEntity cpu(GameTestHelper helper, BlockPos origin) {
        return CpuBuild.cpu(helper, origin);
    }

    /** Place the stick station and its pattern storage holding the sticks pattern. */
    static CraftingStationBlockEntity sticksStation(GameTestHelper helper) {
        StationJobs.craftingStation(helper, STATION);
        var patterns = StationJobs.patternStorage(helper, PATTERNS);
        patterns.set(0, StationJobs.sticks());
        return helper.getBlockEntity(STATION, CraftingStationBlockEntity.class);
    }

    /** The full line; the cpu cube only when asked. */
    static void setup(GameTestHelper helper, boolean withCpu) {
        WarehouseFixtures.controller(helper, CONTROLLER);
        for (BlockPos rail : List.of(CONTROLLER.below(), ACCESS.below())) {
            WarehouseFixtures.rail(helper, rail);
        }
        for (BlockPos pos : List.of(RACK_A, RACK_B)) {
            WarehouseFixtures.rack(helper, pos, Direction.EAST);
        }
        WarehouseFixtures.garage(helper, GARAGE, Direction.EAST, 1);
        TerminalWiring.place(helper, ACCESS);
        // The pattern storage sits two blocks above the station, with the duct at (4, 2, 2)
        // between them.
        sticksStation(helper);
        for (BlockPos pos : DUCTS) {
            TerminalWiring.dataDuct(helper, pos);
        }
        if (withCpu) {
            CpuBuild.formCube(helper, CPU_A);
        }
    }

    /**
     * The full line with a cpu box of {@code bufferBlocks} buffer blocks, the planks and
     * crafting table patterns placed, and {@code logs} oak logs stocked in {@link #RACK_A}.
     */
    static CpuBlockEntity bufferedSetup(GameTestHelper helper, int bufferBlocks, int logs) {
        // The cube is left out here because the box below builds its own cpu with the wanted
        // number of buffer blocks.
        setup(helper, false);
        // The cpu box is 2 by 2 by 2, eight blocks, and the last argument is what remains after
        // the buffer blocks: 3 buffer blocks gives 5. So bufferBlocks is meant to stay within 0 to
        // 8.
        CpuBuild.box(helper, CPU_A, 2, 2, 2, 8 - bufferBlocks);
        CpuBlockEntity cpu = CpuBuild.formed(helper, CPU_A);
        var patterns = helper.getBlockEntity(PATTERNS, PatternStorageBlockEntity.class);
        // Slot 0 already holds the sticks pattern from setup, so these go into slots 1 and 2. The
        // storage only exists once setup has placed it.
        patterns.set(1, StationJobs.planks());
        patterns.set(2, StationJobs.craftingTable());
        stock(helper, RACK_A, Items.OAK_LOG, logs);
        return cpu;
    }

    /** The line has a producer and exactly one cpu. */
    static boolean lineReady(GameTestHelper helper) {
        // The probe position is one of the line's ducts. "Exactly one" turns false as soon as a
        // second cpu joins the same network.
        return DataNetworks.networkAt(helper.getLevel(), helper.absolutePos(new BlockPos(4, 2, 2)))
                .map(network -> !network.dataMembers(DataRole.PRODUCER).isEmpty()
                        && CpuOrders.cpus(helper.getLevel(), network).size() == 1)
                .orElse(false);
    }

    /** Track the highest count of the item seen each tick in the warehouse and the access point. */
    static int[] watchStorage(GameTestHelper helper, Item item) {
        // A one-element array lets the tick callback raise the peak while the caller holds the
        // same array and reads it as the test runs. It starts at 0.
        int[] max = {0};
        ItemKey key = ItemKey.of(new ItemStack(item));
        helper.onEachTick(() -> {
            int total = 0;
            // A missing block entity, or one of another type, adds 0 for that tick.
            if (helper.getBlockEntity(CONTROLLER, BlockEntity.class) instanceof WarehouseControllerBlockEntity c) {
                total += c.network().map(n -> (int) n.available(key)).orElse(0);
            }
            if (helper.getBlockEntity(ACCESS, BlockEntity.class) instanceof PackingStationBlockEntity station) {
                total += WarehouseFixtures.count(station.buffer(), item)
                        + WarehouseFixtures.count(station.outgoing(), item);
            }
            // Only the peak is kept, so items that later leave both places still show in the
            // result.
            max[0] = Math.max(max[0], total);
        });
        return max;
    }

    /** Advance once the order holds real items of {@code key} in the cpu's buffer. */
    static void whenBuffered(GameTestHelper helper, CpuBlockEntity cpu, WorkOrder order,
                             ItemKey key, Runnable action) {
        // Waits up to 1200 ticks. The failure text lists the order state, each step's state and
        // reason, and the buffer contents.
        Waits.when(helper,
                () -> cpu.buffer().held(order.id(), key) > 0, 1200,
                () -> "the order should hold " + key.stack(1).getHoverName().getString()
                        + " in the buffer, order " + order.state() + " "
                        + order.steps().stream().map(s -> s.state() + "/" + s.reason()).toList()
                        + " buffer " + cpu.buffer(),
                action);
    }

    /** The controller's warehouse network. */
    static WarehouseNetwork warehouse(GameTestHelper helper) {
        var controller = helper.getBlockEntity(CONTROLLER, WarehouseControllerBlockEntity.class);
        // orElseThrow fails the test outright when the controller has no network.
        return controller.network().orElseThrow();
    }

    /** The one discovered data line. */
    static DataNetwork line(GameTestHelper helper) {
        return DataLines.at(helper, new BlockPos(4, 2, 2));
    }

    /** Stock {@code amount} of the item into the rack, if any, and return the rack. */
    static HeavyRackBlockEntity stock(GameTestHelper helper, BlockPos rack, Item item, int amount) {
        // A zero or negative amount stocks nothing, but the rack is still returned.
        if (amount > 0) {
            WarehouseFixtures.stock(helper, rack, new ItemStack(item, amount));
        }
        return helper.getBlockEntity(rack, HeavyRackBlockEntity.class);
    }
}
