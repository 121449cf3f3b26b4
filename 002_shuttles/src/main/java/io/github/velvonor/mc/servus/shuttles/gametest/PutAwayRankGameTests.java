package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Where new items go when the warehouse has a choice: top up a partial stack, then the emptier rack, then the nearer one. */
public final class PutAwayRankGameTests {
    private static final BlockPos ORIGIN = new BlockPos(5, 1, 4);

    /** Rails laid west of the line before the far rack. */
    private static final int FAR_RAILS = 3;

    private PutAwayRankGameTests() {
    }

    /**
     * The near rack is the mini warehouse's own rack. The far one sits past FAR_RAILS extra rails,
     * and that extra track is what makes it the costlier rack to reach.
     */
    private record Layout(MiniWarehouse warehouse, HeavyRackBlockEntity near, HeavyRackBlockEntity far) {
        int near(final Item item) {
            return WarehouseFixtures.count(near, item);
        }

        int far(final Item item) {
            return WarehouseFixtures.count(far, item);
        }
    }

    private static Layout layout(final GameTestHelper helper) {
        final MiniWarehouse warehouse = MiniWarehouse.build(helper, ORIGIN);
        BlockPos rail = warehouse.railPos(0);
        // Each step moves one block west and lays a rail there, so the far rack's rail is
        // FAR_RAILS blocks west of rail 0.
        for (int i = 0; i < FAR_RAILS; i++) {
            rail = rail.west();
            WarehouseFixtures.railOnStone(helper, rail);
        }
        // North of the last rail and facing south, so the rack faces its rail and is docked on the
        // line.
        final HeavyRackBlockEntity far = WarehouseFixtures.rack(helper, rail.north(), Direction.SOUTH);
        return new Layout(warehouse, warehouse.rack(), far);
    }

    private static void putAway(final GameTestHelper helper, final Layout layout, final ItemStack stack) {
        final InboundStationBlockEntity station = layout.warehouse().withInbound();
        helper.runAfterDelay(10, () -> Transfer.insertItem(station.intake(), stack, false));
    }

    @ServusGameTest(timeoutTicks = 600)
    public static void partialStackComesFirst(final GameTestHelper helper) {
        final Layout layout = layout(helper);
        WarehouseFixtures.put(layout.near(), new ItemStack(Items.COBBLESTONE, 64), new ItemStack(Items.COBBLESTONE, 64)); // full, costs the least to reach
        WarehouseFixtures.put(layout.far(), new ItemStack(Items.COBBLESTONE, 20)); // one stack to top up

        putAway(helper, layout, new ItemStack(Items.COBBLESTONE, 30));

        // The wait of 580 ticks stays inside the 600-tick timeout, so a miss fails with the
        // message below. The 20 already stored plus the 30 inserted give 50.
        Waits.when(helper, () -> layout.far(Items.COBBLESTONE) == 50, 580,
                () -> "the far rack's partial stack should take the 30, far has " + layout.far(Items.COBBLESTONE), () -> {
            // Two stacks of 64 make 128, untouched.
            helper.assertTrue(layout.near(Items.COBBLESTONE) == 128, "the near rack keeps its two stacks");
            // Slot 0 holding 50 shows the 30 merged into the existing stack instead of opening a
            // new slot.
            helper.assertTrue(layout.far().items().getStackInSlot(0).getCount() == 50,
                    "the 30 top up the partial stack");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 600)
    public static void emptierRackComesFirst(final GameTestHelper helper) {
        // Fill level ranks before distance: the nearly full near rack loses to the empty far one.
        final Layout layout = layout(helper);
        WarehouseFixtures.fill(layout.near(), Items.STONE);
        // Clearing two slots of a filled rack leaves it able to take the bread but nearly full.
        layout.near().items().setStackInSlot(0, ItemStack.EMPTY);
        layout.near().items().setStackInSlot(1, ItemStack.EMPTY); // two free slots left, costs the least
        // The far rack stays empty and so does not tie.

        putAway(helper, layout, new ItemStack(Items.BREAD, 10));

        Waits.when(helper, () -> layout.far(Items.BREAD) == 10, 580,
                () -> "the emptier far rack should take the bread", () -> {
            helper.assertTrue(layout.near(Items.BREAD) == 0, "the nearly full near rack gets none");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 400)
    public static void cheaperRackAmongEquals(final GameTestHelper helper) {
        // Two empty racks: all ranks tie but the cost, so the nearer fills first.
        final Layout layout = layout(helper);

        putAway(helper, layout, new ItemStack(Items.BREAD, 10));

        // Kept under the 400-tick timeout so a miss reports the message.
        Waits.when(helper, () -> layout.near(Items.BREAD) == 10, 380,
                () -> "the near rack should take the bread", () -> {
            helper.assertTrue(layout.far(Items.BREAD) == 0, "the far rack gets none");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void pickFromTheCheaperRack(final GameTestHelper helper) {
        // One item, both racks: the feed takes it from what is closest.
        final Layout layout = layout(helper);
        WarehouseFixtures.put(layout.near(), new ItemStack(Items.IRON_INGOT, 16));
        WarehouseFixtures.put(layout.far(), new ItemStack(Items.IRON_INGOT, 16));
        // An outbound station beside the line, with a rail leading to it.
        final OutboundStationBlockEntity station =
                WarehouseFixtures.outbound(helper, layout.warehouse().railPos(2).south().east(), Direction.SOUTH);
        WarehouseFixtures.railOnStone(helper, layout.warehouse().railPos(2).east());
        // Only the plan is checked, not a delivery, which is why a 100-tick timeout is enough.
        helper.runAfterDelay(10, () -> {
            // An empty result from feedStation is what this test reads as a planned feed.
            helper.assertTrue(layout.warehouse().network().feedStation(station,
                            ItemKey.of(new ItemStack(Items.IRON_INGOT)), 16).isEmpty(),
                    "the feed is planned");
            // Locked slots mark which rack the feed reserved. Only the near rack may hold any.
            helper.assertTrue(!layout.near().items().locked().isEmpty() && layout.far().items().locked().isEmpty(),
                    "the near rack gives the iron");
            helper.succeed();
        });
    }
}
