package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataSummary;
import io.github.velvonor.mc.servus.foundation.data.packet.DataPackets;
import io.github.velvonor.mc.servus.foundation.data.packet.Delivery;
import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DataCableItem;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.network.Conversions;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlock;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows;
import io.github.velvonor.mc.servus.shuttles.production.ProductionView;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlock;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Checks data bandwidth: fast ducts carry more traffic, a shared duct splits its rate,
 * simplex shares one rate between both directions while duplex carries each on its own,
 * and a transfer's speed is whatever its slowest duct leaves.
 */
public final class DataBandwidthGameTests {
    /**
     * SOURCE and STATION sit just outside the duct run from x=3 to x=8 on the same row, so the six
     * ducts join them in a straight chain.
     */
    private static final BlockPos SOURCE = new BlockPos(2, 1, 3);
    /** In-memory stock behind [SOURCE], one per running test. */
    private static final Map<GameTestHelper, ItemSlots> STOCKS = new WeakHashMap<>();
    private static final BlockPos STATION = new BlockPos(9, 1, 3);
    private static final int FIRST_DUCT = 3;
    private static final int LAST_DUCT = 8;

    /**
     * Delay before the window opens, so the measured amount reflects a steady rate rather than a
     * transfer's start.
     */
    private static final int WARM_UP = 20;
    /**
     * Ticks, at 20 per second: the 40-tick window is the "two seconds" in the failure messages, so
     * an expected amount is twice the rate in items/s.
     */
    private static final int MEASURE = 40;
    /** Tolerance, in items, for measured amounts. */
    private static final int SLACK = 4;

    private DataBandwidthGameTests() {
    }

    /**
     * A job-ready station at the end of the standard chain, with the data tier of each
     * duct chosen by position.
     */
    private static CraftingStationBlockEntity setup(GameTestHelper helper, IntFunction<DataCableItem> tierAt) {
        // 16 slots of 64 planks, 1024 in all, covers the largest draw here: two transfers of 300.
        ItemSlots stock = new ItemSlots(16);
        for (int slot = 0; slot < stock.getSlots(); slot++) {
            stock.setStackInSlot(slot, new ItemStack(Items.OAK_PLANKS, 64));
        }
        STOCKS.put(helper, stock);
        helper.setBlock(SOURCE, ServusShuttlesBlocks.STORAGE_TERMINAL.get().defaultBlockState()
            .setValue(StorageTerminalBlock.FACING, Direction.NORTH));
        helper.setBlock(STATION, ServusShuttlesBlocks.CRAFTING_STATION.get().defaultBlockState()
            .setValue(CraftingStationBlock.FACING, Direction.NORTH));
        CraftingStationBlockEntity station = helper.getBlockEntity(STATION, CraftingStationBlockEntity.class);
        StationJobs.sticksJob(station, 1000);
        // Filled outputs give the STATION-to-SOURCE stick transfers something to send.
        for (int slot = 0; slot < station.outputs().getSlots(); slot++) {
            station.outputs().setStackInSlot(slot, new ItemStack(Items.STICK, 64));
        }
        for (int x = FIRST_DUCT; x <= LAST_DUCT; x++) {
            GameTestSteps.dataDuct(helper, new BlockPos(x, 1, 3), tierAt.apply(x));
        }
        return station;
    }

    /**
     * Opens one transfer between two block positions.
     */
    private static Delivery move(GameTestHelper helper, BlockPos from, BlockPos to, Item item, int amount) {
        // Only transfers from SOURCE draw on the in-memory stock.
        ItemView source = from.equals(SOURCE) ? new ItemView(STOCKS.get(helper)) : null;
        return DataPackets.move(
            helper.getLevel(),
            helper.absolutePos(from),
            helper.absolutePos(to),
            new ItemStack(item),
            amount,
            source
        ).orElseThrow(() -> new AssertionError("the move should start"));
    }

    /**
     * Measures what each of [deliveries] delivered over the [MEASURE] window after a
     * [WARM_UP], checks that all still run, then succeeds or fails with the actual amounts.
     */
    private static void measure(
        GameTestHelper helper,
        Delivery[] deliveries,
        IntPredicate together,
        String expected,
        IntPredicate each,
        String expectedEach
    ) {
        // Baselines are taken at the end of the warm-up; delivered() is a running total, so the
        // window's amount is the difference.
        int[] before = new int[deliveries.length];
        helper.runAfterDelay(WARM_UP, () -> {
            for (int i = 0; i < deliveries.length; i++) {
                before[i] = deliveries[i].delivered();
            }
        });
        // Both delays count from when measure is called, so callers that start transfers later
        // shift the whole window with them.
        helper.runAfterDelay(WARM_UP + MEASURE, () -> {
            int sum = 0;
            StringBuilder parts = new StringBuilder();
            for (int i = 0; i < deliveries.length; i++) {
                int moved = deliveries[i].delivered() - before[i];
                sum += moved;
                parts.append(' ').append(moved);
                // A transfer that ended inside the window would read low from running out, not
                // from bandwidth. Amounts are sized to outlast it.
                helper.assertTrue(!deliveries[i].ended(), "delivery " + i + " should still run, " + deliveries[i]);
                if (each != null) {
                    helper.assertTrue(
                        each.test(moved),
                        "each should move " + expectedEach + " in two seconds, got" + parts
                    );
                }
            }
            int total = sum;
            helper.assertTrue(
                together.test(total),
                "together they should move " + expected + " in two seconds, got" + parts
            );
            helper.succeed();
        });
    }

    private static IntPredicate about(int items) {
        // Inclusive on both sides: about(64) accepts 60 through 68.
        return moved -> Math.abs(moved - items) <= SLACK;
    }

    /**
     * Transfers start 2 ticks in and the check runs about 60 ticks later, well inside 200.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void slowestDuctDecides(GameTestHelper helper) {
        // One slow Data Cable among Fast ducts: its rate, the minimum along the path,
        // governs the whole transfer.
        setup(
            helper,
            x -> x == 5 ? ServusLogisticsItems.DATA_CABLE.get() : ServusLogisticsItems.FAST_DATA_CABLE.get()
        );
        helper.runAfterDelay(2, () -> {
            // At 32 items/s, warm-up takes about 32 and the window 64, about 96 of the 500.
            Delivery delivery = move(helper, SOURCE, STATION, Items.OAK_PLANKS, 500);
            measure(helper, new Delivery[]{delivery}, about(64), "about 64", null, null);
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void fastDuctsCarryMore(GameTestHelper helper) {
        // Every duct at Fast: about 128 items/s.
        setup(helper, x -> ServusLogisticsItems.FAST_DATA_CABLE.get());
        helper.runAfterDelay(2, () -> {
            // At 128 items/s, warm-up takes about 128 and the window 256, 384 in all, leaving
            // about 176 of the 560 so the transfer still runs.
            Delivery delivery = move(helper, SOURCE, STATION, Items.OAK_PLANKS, 560);
            measure(helper, new Delivery[]{delivery}, about(256), "about 256", null, null);
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void sharedDuctSplits(GameTestHelper helper) {
        // Two transfers in the same direction on one duplex chain share its 32 items/s.
        setup(helper, x -> ServusLogisticsItems.DUPLEX_DATA_CABLE.get());
        helper.runAfterDelay(2, () -> {
            Delivery first = move(helper, SOURCE, STATION, Items.OAK_PLANKS, 300);
            Delivery second = move(helper, SOURCE, STATION, Items.OAK_PLANKS, 300);
            // Only the sum is checked: how the 64 splits between the two transfers is left open.
            measure(helper, new Delivery[]{first, second}, about(64), "about 64", null, null);
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void simplexOppositeShares(GameTestHelper helper) {
        // Opposing transfers on simplex share one 32 items/s between them.
        setup(helper, x -> ServusLogisticsItems.DATA_CABLE.get());
        helper.runAfterDelay(2, () -> {
            Delivery planks = move(helper, SOURCE, STATION, Items.OAK_PLANKS, 250);
            Delivery sticks = move(helper, STATION, SOURCE, Items.STICK, 250);
            // Together about 64, the same as one transfer alone, since both directions draw on one
            // rate.
            measure(helper, new Delivery[]{planks, sticks}, about(64), "about 64", null, null);
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void duplexOppositeSeparate(GameTestHelper helper) {
        // On a duplex chain each direction of the same opposing pair gets its own 32 items/s.
        setup(helper, x -> ServusLogisticsItems.DUPLEX_DATA_CABLE.get());
        helper.runAfterDelay(2, () -> {
            Delivery planks = move(helper, SOURCE, STATION, Items.OAK_PLANKS, 250);
            Delivery sticks = move(helper, STATION, SOURCE, Items.STICK, 250);
            // Each direction must reach about 64 on its own, and together about 128, double the
            // simplex case.
            measure(
                helper,
                new Delivery[]{planks, sticks},
                about(128),
                "about 128",
                about(64),
                "about 64"
            );
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void summaryShowsLoad(GameTestHelper helper) {
        setup(helper, x -> ServusLogisticsItems.DATA_CABLE.get());
        BlockPos middle = new BlockPos(5, 1, 3);
        helper.runAfterDelay(2, () -> move(helper, SOURCE, STATION, Items.OAK_PLANKS, 500));
        // Sample the summary of the middle duct while the transfer runs.
        helper.runAfterDelay(2 + WARM_UP + MEASURE, () -> {
            UtilityDuctBlockEntity duct = helper.getBlockEntity(middle, UtilityDuctBlockEntity.class);
            DataNetwork network = duct.dataNetwork().orElseThrow(() -> new AssertionError("the duct has a data network"));
            Component summary = DataSummary.of(network, helper.absolutePos(middle), duct.dataTier());
            // The reported load may be slightly off the transfer's 32, hence the slack.
            helper.assertTrue(
                summary.getContents() instanceof TranslatableContents contents
                    && contents.getKey().equals("message.servus_foundation.data_cable.summary_load")
                    && contents.getArgs().length == 5
                    && contents.getArgs()[3] instanceof Integer load && Math.abs(load - 32) <= SLACK
                    && Integer.valueOf(32).equals(contents.getArgs()[4]),
                "the summary should say about 32 of 32 items/s, got " + summary.getString()
            );
            // Placed two blocks off the chain, so no transfer passes through it and its load must
            // be 0.
            UtilityDuctBlockEntity idle = GameTestSteps.dataDuct(helper, new BlockPos(5, 1, 5), ServusLogisticsItems.DATA_CABLE.get());
            helper.assertTrue(
                network.load(Conversions.toNodePos(idle.getBlockPos())) == 0,
                "a duct off the path is idle"
            );
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void busiestDuctNamed(GameTestHelper helper) {
        // One slow Data Cable amid Fast ducts: the production view names it, and nothing
        // else, as the busiest duct at about 32 of its 32 items/s.
        setup(
            helper,
            x -> x == 5 ? ServusLogisticsItems.DATA_CABLE.get() : ServusLogisticsItems.FAST_DATA_CABLE.get()
        );
        BlockPos slow = new BlockPos(5, 1, 3);
        helper.runAfterDelay(2, () -> move(helper, SOURCE, STATION, Items.OAK_PLANKS, 500));
        helper.runAfterDelay(2 + WARM_UP + MEASURE, () -> {
            UtilityDuctBlockEntity duct = helper.getBlockEntity(slow, UtilityDuctBlockEntity.class);
            DataNetwork network = duct.dataNetwork().orElseThrow(() -> new AssertionError("the duct has a data network"));
            List<ProductionRows.DuctRow> rows = ProductionView.busiest(helper.getLevel(), network);
            // The Fast ducts carry the same 32 but out of 128, so only the Data Cable should count
            // as busiest.
            helper.assertTrue(rows.size() == 1, "one busiest duct, got " + rows);
            ProductionRows.DuctRow row = rows.get(0);
            helper.assertTrue(
                row.pos().equals(helper.absolutePos(slow)),
                "the Data Cable duct is the busiest, got " + row
            );
            // The reported load may be slightly off the transfer's 32, hence the slack.
            helper.assertTrue(
                row.name().equals("Data Cable") && row.bandwidth() == 32 && Math.abs(row.load() - 32) <= SLACK,
                "named Data Cable with about 32 of 32 items/s, got " + row
            );
            helper.succeed();
        });
    }
}
