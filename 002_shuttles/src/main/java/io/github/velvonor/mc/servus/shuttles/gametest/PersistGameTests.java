/*
 * Game tests save block entities while work is in flight, rebuild them from the saved tag and
 * check that state carries over and the work still finishes. The shared reload helper does the
 * save, unload and reinstall; most tests call it on the terminal, CPU, stations or packing
 * station. Block entities held before a reload are stale afterwards, so the tests fetch them again
 * from the level. Each test waits with Waits.when and succeeds from the final callback.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuBlockEntity;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.order.ProductionLedger;
import io.github.velvonor.mc.servus.shuttles.order.StepRef;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalRequests;
import io.github.velvonor.mc.servus.shuttles.terminal.TerminalWarehouses;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Block state — station jobs, terminal requests, CPU buffers and orders,
 * shipments — survives reloading the block entities while work is in flight,
 * and the run finishes from the reloaded state.
 */
public final class PersistGameTests {
    /** The access block the terminal belongs to. */
    private static final BlockPos ACCESS = new BlockPos(2, 1, 3);
    /**
     * Positions of the two crafting stations and the CPU, relative to the test structure.
     */
    private static final BlockPos STATION_A = new BlockPos(4, 1, 2);
    private static final BlockPos STATION_B = new BlockPos(5, 1, 2);
    private static final BlockPos CPU = new BlockPos(6, 1, 1);
    /**
     * Key for a plain stick, shared by the request, craft and shipment tests.
     */
    private static final ItemKey STICK = ItemKey.of(new ItemStack(Items.STICK));

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private PersistGameTests() {
    }

    /**
     * Saves the block entity at {@code pos}, unloads it, installs a fresh one
     * loaded from the saved data, invalidates the capabilities there and
     * returns the block entity the level now holds.
     */
    static <T extends BlockEntity> T reload(GameTestHelper helper, BlockPos pos) {
        ServerLevel level = helper.getLevel();
        // Level lookups need world coordinates, while callers pass positions relative to the test
        // structure.
        BlockPos absolute = helper.absolutePos(pos);
        BlockEntity old = level.getBlockEntity(absolute);
        // Full metadata includes the block entity's id and position, which loadStatic needs to
        // build the right type.
        CompoundTag tag = old.saveWithFullMetadata(level.registryAccess());
        // Lets the old instance run its chunk-unload handling, as it would when the chunk unloads.
        old.onChunkUnloaded();
        // Builds a new instance from the tag against the block state currently at the position.
        BlockEntity fresh = BlockEntity.loadStatic(absolute, level.getBlockState(absolute),
                tag, level.registryAccess());
        level.setBlockEntity(fresh);
        // Capability lookups at this position are invalidated after the new instance is set.
        level.invalidateCapabilities(absolute);
        // Unchecked cast: a wrong T only fails at the caller's assignment, with a
        // ClassCastException.
        return (T) level.getBlockEntity(absolute);
    }

    /** Whether the data line above the stations is ready. */
    private static boolean ready(GameTestHelper helper) {
        // Ready is judged at the data line position (4, 2, 2) above the stations; the 2 is passed
        // through unchanged.
        return DataLines.ready(helper, new BlockPos(4, 2, 2), 2);
    }

    /** Whether a warehouse reachable from the terminal has at least 8 oak planks. */
    private static boolean planksIndexed(GameTestHelper helper) {
        ItemKey planks = ItemKey.of(new ItemStack(Items.OAK_PLANKS));
        // Any single reachable warehouse must hold the 8 planks; stock split across warehouses
        // does not count.
        return TerminalWarehouses.reachable(helper.getLevel(),
                        helper.absolutePos(TerminalWiring.terminalPos(ACCESS)))
                .stream().anyMatch(warehouse -> warehouse.available(planks) >= 8L);
    }

    private static CraftingStationBlockEntity station(GameTestHelper helper, BlockPos pos) {
        return helper.getBlockEntity(pos, CraftingStationBlockEntity.class);
    }

    /** A partial buffer and the order survive the reload; the order then finishes. */
    @ServusGameTest(timeoutTicks = 1400)
    public static void reloadKeepsBuffer(GameTestHelper helper) {
        // The 6 and 1 are passed through unchanged to CpuLine's setup.
        CpuBlockEntity cpu = CpuLine.bufferedSetup(helper, 6, 1);
        Waits.when(helper, () -> CpuLine.lineReady(helper), 60,
                () -> "the station and the CPU should join the line", () -> {
                    // Creates an order for one crafting table directly in the CPU's book.
                    WorkOrder order = cpu.book().create(CpuLine.CRAFTING_TABLE, 1, 0).order();
                    int id = order.id();
                    // Reloads only once planks are buffered for the order, so the buffer is partly
                    // filled when saved.
                    CpuLine.whenBuffered(helper, cpu, order, CpuLine.PLANKS, () -> {
                        int held = cpu.buffer().held(id, CpuLine.PLANKS);
                        // reload takes a relative position, so the test origin's world position is
                        // subtracted from the CPU's.
                        CpuBlockEntity loaded = reload(helper,
                                cpu.getBlockPos().subtract(helper.absolutePos(BlockPos.ZERO)));
                        // loaded != cpu proves a new instance was built; the held count must match
                        // the count taken before the reload.
                        helper.assertTrue(loaded != cpu && loaded.buffer().held(id, CpuLine.PLANKS) == held,
                                "the buffer keeps " + held + " planks, has " + loaded.buffer());
                        WorkOrder reloaded = loaded.book().order(id);
                        helper.assertTrue(reloaded != null, "the order survives the reload");
                        // Watches the order from the reloaded book and needs exactly one table in
                        // the warehouse.
                        Waits.when(helper, () -> reloaded.state() == WorkOrder.State.DONE
                                        && CpuLine.warehouse(helper).available(CpuLine.CRAFTING_TABLE) == 1L,
                                1200, () -> "the crafting table should be made, "
                                        + reloaded.state() + " " + reloaded.steps().stream()
                                        .map(step -> step.state() + "/" + step.reason()).toList()
                                        + " buffer " + loaded.buffer(), helper::succeed);
                    });
                });
    }

    /** Item, amounts and the slot assignment are kept, and new ids stay above the saved one. */
    @ServusGameTest(timeoutTicks = 100)
    public static void terminalRequestsSurviveReload(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 0);
        StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, ACCESS);
        // The fields are set directly to mimic a request that is partly served: 4 delivered plus 8
        // missing make 12.
        StorageTerminalBlockEntity.Request request =
                terminal.newRequest(helper.getLevel(), STICK, 12);
        request.delivered = 4;
        request.missing = 8;
        request.slot = 4;
        int savedId = request.id;

        StorageTerminalBlockEntity loaded = reload(helper, TerminalWiring.terminalPos(ACCESS));
        StorageTerminalBlockEntity.Request back = loaded.request(savedId);
        helper.assertTrue(back != null, "the request should be there after the reload");
        helper.assertTrue(back.key.equals(STICK) && back.requested == 12
                        && back.delivered == 4 && back.missing == 8,
                "item and amounts should be kept, got " + back.requested + "/"
                        + back.delivered + "/" + back.missing);
        helper.assertTrue(back.slot == 4,
                "the request should still own output slot 4, got " + back.slot);

        // A request made on the reloaded terminal must not reuse the saved id.
        StorageTerminalBlockEntity.Request next = loaded.newRequest(helper.getLevel(), STICK, 1);
        helper.assertTrue(next.id > savedId,
                "a new id should be above " + savedId + ", got " + next.id);
        helper.succeed();
    }

    /** The station job and the order survive a reload mid-craft, and the sticks still arrive. */
    @ServusGameTest(timeoutTicks = 1200)
    public static void orderFinishesAfterReload(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 8);
        Waits.when(helper, () -> ready(helper) && planksIndexed(helper), 100,
                () -> "stations, CPU and the planks should be on the line", () -> {
                    StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, ACCESS);
                    // An empty refusal string means the craft was accepted.
                    String refusal = TerminalRequests.craft(helper.getLevel(), terminal, STICK, 4);
                    helper.assertTrue(refusal.isEmpty(), "the craft should start, refused " + refusal);
                    // Takes the CPU's first order as this craft's order.
                    int orderId = CpuBuild.cpu(helper, CPU).book().orders().get(0).id();

                    // Either station may pick up the job, so both are checked.
                    Waits.when(helper, () -> station(helper, STATION_A).working()
                                    || station(helper, STATION_B).working(), 200,
                            () -> "a station should get the job", () -> {
                                BlockPos busy = station(helper, STATION_A).working()
                                        ? STATION_A : STATION_B;
                                // Captured before the reload to check later that the station kept
                                // its progress.
                                int left = station(helper, busy).jobLeft();
                                // All four block entities are reloaded before anything is checked.
                                reload(helper, TerminalWiring.terminalPos(ACCESS));
                                reload(helper, CPU);
                                reload(helper, STATION_A);
                                reload(helper, STATION_B);

                                // Fetched again after the reload, since the earlier CPU reference
                                // is stale.
                                WorkOrder order = CpuBuild.cpu(helper, CPU).book().order(orderId);
                                helper.assertTrue(order != null && order.open(),
                                        "the order should still be open after the reload");
                                helper.assertTrue(station(helper, busy).working()
                                                && station(helper, busy).jobLeft() == left,
                                        "the station should keep its job with " + left + " crafts left");

                                // Needs at least 4 sticks in the output and no open requests; the
                                // terminal is fetched again on each check.
                                Waits.when(helper, () ->
                                                TerminalWiring.at(helper, ACCESS).outputCount(Items.STICK) >= 4
                                                        && TerminalWiring.at(helper, ACCESS).requests().isEmpty(),
                                        1000, () -> "the sticks should land in the terminal and settle the request"
                                                + ", order " + describe(helper, orderId) + ", sticks "
                                                + TerminalWiring.at(helper, ACCESS).outputCount(Items.STICK),
                                        helper::succeed);
                            });
                });
    }

    /**
     * Gives "gone" when the order has left the book, else its state, reason and the state of its
     * first step.
     */
    private static String describe(GameTestHelper helper, int orderId) {
        WorkOrder order = CpuBuild.cpu(helper, CPU).book().order(orderId);
        return order == null ? "gone" : order.state() + " " + order.reason() + " "
                + order.steps().get(0).state();
    }

    /** A station job that no order knows ends on its own. */
    @ServusGameTest(timeoutTicks = 300)
    public static void orphanedJobEnds(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 0);
        CraftingStationBlockEntity station = station(helper, STATION_A);
        // Points the job at the CPU position with order id 999, which the test never creates.
        station.assign(StationJobs.sticks(), 2, new StepRef(helper.absolutePos(CPU), 999, 0));
        helper.assertTrue(station.working(), "the station should take the job");
        // The job must end within 250 ticks with no order behind it.
        Waits.when(helper, () -> !station.working(), 250,
                () -> "the orphaned job should end", helper::succeed);
    }

    /** After the reload no other shipment appears, and the transfer asks for 8. */
    @ServusGameTest(timeoutTicks = 200)
    public static void shipmentCappedAfterReload(GameTestHelper helper) {
        StationHandsGameTests.setup(helper, 0);
        // The packing station sits at ACCESS.
        PackingStationBlockEntity point =
                helper.getBlockEntity(ACCESS, PackingStationBlockEntity.class);
        // Ships 16 sticks to station A, then commits 8 sticks to the outgoing inventory, since
        // simulate is false.
        PackingStationBlockEntity.Shipment shipment =
                point.addShipment(helper.absolutePos(STATION_A), STICK, 16);
        point.outgoing().insertItemStacked(new ItemStack(Items.STICK, 8), false);
        long id = shipment.id();

        PackingStationBlockEntity loaded = reload(helper, ACCESS);
        // After the reload the list is either empty or its first entry is the same shipment.
        helper.assertTrue(loaded.shipments().isEmpty()
                        || loaded.shipments().get(0).id() == id,
                "no other shipment appears");

        // The ledger is level-wide, so it is the same object before and after the reload.
        ProductionLedger ledger = ProductionLedger.get(helper.getLevel());
        // The expected 8 matches 16 shipped less the 8 sticks already placed in outgoing.
        Waits.when(helper, () -> ledger.transfer(id) != null && ledger.transfer(id).asked() == 8,
                150, () -> "the shipment should wait for 8, asked " + (ledger.transfer(id) == null
                        ? "gone" : ledger.transfer(id).asked()), helper::succeed);
    }
}
