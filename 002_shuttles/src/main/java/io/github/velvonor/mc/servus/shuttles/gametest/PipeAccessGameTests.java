/*
 * Game tests that place Servus station blocks next to hoppers, chests and item ducts, then check
 * which neighbours can exchange items with each station. itemCapability asks the level whether a
 * station exposes an item handler on one side. itemDuct places an item-only duct and refreshes its
 * arms at once, so arm assertions can follow in the same tick. Tests that change a station's side
 * modes after placement invalidate its capabilities before querying again. Tests that move items
 * wait through Waits.when, which runs a success step once its condition holds, within a tick limit
 * kept below the test's own timeout.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlock;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlock;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlock;
import io.github.velvonor.mc.servus.shuttles.outbound.OutboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlock;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlock;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * The stations offer item capabilities on their configured sides, refuse them on unconfigured
 * ones, and Ducts show arms toward them. Also hoppers cannot feed Servus stations.
 */
public final class PipeAccessGameTests {

    /**
     * Only static tests and helpers live here, so the class is never instantiated.
     */
    private PipeAccessGameTests() {}

    /**
     * Converts the structure-relative position to an absolute one before asking for
     * Capabilities.Item.BLOCK; a null side asks the side-less question. Any non-null handler
     * counts as true, so this tests only presence, not what the handler accepts.
     */
    private static boolean itemCapability(GameTestHelper helper, BlockPos pos, Direction side) {
        return helper.getLevel()
                .getCapability(Capabilities.Item.BLOCK, helper.absolutePos(pos), side)
                != null;
    }

    private static UtilityDuctBlockEntity itemDuct(GameTestHelper helper, BlockPos pos) {
        // The single-entry Line array limits the duct to the item line, so the arm masks read
        // later hold item arms only.
        GameTestSteps.duct(helper, pos, new Line[] {Line.ITEM});
        var duct = helper.getBlockEntity(pos, UtilityDuctBlockEntity.class);
        // Arms are recomputed right after placement so that callers can assert on hasArm or arms
        // immediately, without waiting for a later tick.
        duct.recomputeArms();
        return duct;
    }

    // ----- No capability by default ------------------------------------------------------

    private static final BlockPos PACKING = new BlockPos(2, 1, 2);
    /**
     * The four positions sit two blocks apart on x (2, 4, 6, 8), leaving one empty block between
     * neighbouring stations.
     */
    private static final BlockPos TERMINAL = new BlockPos(4, 1, 2);
    private static final BlockPos HEAD = new BlockPos(6, 1, 2);
    private static final BlockPos STATION = new BlockPos(8, 1, 2);

    private static void stations(GameTestHelper helper) {
        helper.setBlock(PACKING, ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        helper.setBlock(TERMINAL, ServusShuttlesBlocks.STORAGE_TERMINAL.get().defaultBlockState()
                .setValue(StorageTerminalBlock.FACING, Direction.NORTH));
        helper.setBlock(HEAD, ServusShuttlesBlocks.FIELD_HEAD.get().defaultBlockState());
        // The Crafting Station goes through StationJobs instead of setBlock; the returned block
        // entity is not needed here.
        StationJobs.craftingStation(helper, STATION);
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void noItemCapabilityOnStations(GameTestHelper helper) {
        stations(helper);
        // Each station gets the side-less query plus all six directions, seven checks per position
        // and 28 in total.
        for (var pos : List.<BlockPos>of(PACKING, TERMINAL, HEAD, STATION)) {
            helper.assertTrue(!itemCapability(helper, pos, null), "no item capability without a side at " + pos);
            for (Direction side : Direction.values()) {
                helper.assertTrue(!itemCapability(helper, pos, side), "no item capability on " + side + " at " + pos);
            }
        }
        helper.succeed();
    }

    // ----- Hoppers cannot feed Servus stations -------------------------------------------

    @ServusGameTest(timeoutTicks = 100)
    public static void hopperCannotFeedTerminal(GameTestHelper helper) {
        // The terminal faces north, and the hopper placed above it keeps its default downward
        // facing, so it points straight into the terminal's top.
        helper.setBlock(TERMINAL, ServusShuttlesBlocks.STORAGE_TERMINAL.get().defaultBlockState()
                .setValue(StorageTerminalBlock.FACING, Direction.NORTH));
        helper.setBlock(TERMINAL.above(), Blocks.HOPPER.defaultBlockState());
        var hopper = helper.getBlockEntity(TERMINAL.above(), HopperBlockEntity.class);
        hopper.setItem(0, new ItemStack(Items.BREAD, 5));
        // Give the hopper time for several push attempts.
        helper.runAfterDelay(40, () -> {
            var terminal =
                    helper.getBlockEntity(TERMINAL, StorageTerminalBlockEntity.class);
            // A count still at 5 means not a single bread left the hopper during the 40 ticks.
            helper.assertTrue(hopper.getItem(0).getCount() == 5, "the hopper keeps its bread");
            // Both the input slot and the output count are checked, so bread arriving in either
            // part of the terminal fails the test.
            helper.assertTrue(
                    terminal.input().getStackInSlot(0).isEmpty() && terminal.outputCount(Items.BREAD) == 0,
                    "nothing reached the terminal");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void hopperCannotFeedPackingStation(GameTestHelper helper) {
        helper.setBlock(PACKING, ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        helper.setBlock(PACKING.above(), Blocks.HOPPER.defaultBlockState());
        var hopper = helper.getBlockEntity(PACKING.above(), HopperBlockEntity.class);
        hopper.setItem(0, new ItemStack(Items.BREAD, 5));
        // Vanilla hoppers wait 8 ticks between transfers, so 40 ticks give roughly five chances to
        // push into the station below.
        helper.runAfterDelay(40, () -> {
            var point =
                    helper.getBlockEntity(PACKING, PackingStationBlockEntity.class);
            helper.assertTrue(hopper.getItem(0).getCount() == 5, "the hopper keeps its bread");
            // isEmpty covers the whole Packing Station, so an item arriving in any slot fails the
            // test.
            helper.assertTrue(point.isEmpty(), "nothing reached the Packing Station");
            helper.succeed();
        });
    }

    // ----- A pipe shows no arm to a Servus station ---------------------------------------

    @ServusGameTest(timeoutTicks = 20)
    public static void itemPipeShowsNoArmToStations(GameTestHelper helper) {
        // The centre is at y = 2, so the controller above it sits at y = 3 while the duct's lower
        // face stays free.
        var centre = new BlockPos(6, 2, 6);
        helper.setBlock(centre.west(), ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        // The terminal faces east and the Crafting Station faces south, both away from the duct,
        // so the duct touches their backs rather than their fronts.
        helper.setBlock(centre.east(), ServusShuttlesBlocks.STORAGE_TERMINAL.get().defaultBlockState()
                .setValue(StorageTerminalBlock.FACING, Direction.EAST));
        helper.setBlock(centre.north(), ServusShuttlesBlocks.FIELD_HEAD.get().defaultBlockState());
        helper.setBlock(centre.south(), ServusShuttlesBlocks.CRAFTING_STATION.get().defaultBlockState()
                .setValue(CraftingStationBlock.FACING, Direction.SOUTH));
        helper.setBlock(
                centre.above(),
                ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get().defaultBlockState());
        // The controller is filled through PowerFixtures before itemDuct computes the arms.
        io.github.velvonor.mc.servus.shuttles.gametest.PowerFixtures.fill(helper, centre.above());
        var duct = itemDuct(helper, centre);
        // arms returns a direction mask; 0 means the item line has no arm in any direction, not
        // just toward one station.
        helper.assertTrue(
                duct.arms(Line.ITEM) == 0,
                "no item arm toward the stations, got mask " + duct.arms(Line.ITEM));
        helper.succeed();
    }

    // ----- A duct feeds an Inbound Station; sides obey their mode -------------------------

    private static final BlockPos FEED_CHEST = new BlockPos(3, 1, 6);
    /**
     * Chest, duct and station lie in a row along z (6, 7, 8), so the chest is north of the duct
     * and the station is south of it.
     */
    private static final BlockPos FEED_DUCT = new BlockPos(3, 1, 7);
    private static final BlockPos FEED_STATION = new BlockPos(3, 1, 8);

    /** A duct on Input carries a chest's cobblestone into an Inbound Station's buffer. */
    @ServusGameTest(timeoutTicks = 200)
    public static void ductFeedsInboundStation(GameTestHelper helper) {
        helper.setBlock(FEED_CHEST, Blocks.CHEST.defaultBlockState());
        helper.getBlockEntity(FEED_CHEST, ChestBlockEntity.class)
                .setItem(0, new ItemStack(Items.COBBLESTONE, 16));
        // Facing south, the station turns its front away from the duct at z = 7, so the duct meets
        // its back.
        WarehouseFixtures.inbound(helper, FEED_STATION, Direction.SOUTH);
        var duct = itemDuct(helper, FEED_DUCT);
        // Setting the north side to Input makes the duct draw from the chest at z = 6.
        duct.setMode(Line.ITEM, Direction.NORTH, SideMode.INPUT);
        helper.assertTrue(duct.hasArm(Line.ITEM, Direction.SOUTH), "the duct shows an arm toward the station");
        var station = helper.getBlockEntity(FEED_STATION, InboundStationBlockEntity.class);
        // All 16 cobblestone must end up together in buffer slot 0; the 180-tick wait stays inside
        // the 200-tick timeout.
        Waits.when(
                helper,
                () -> station.buffer().getStackInSlot(0).getCount() == 16,
                180,
                () -> "the cobblestone should reach the station's buffer, has "
                        + station.buffer().getStackInSlot(0),
                helper::succeed);
    }

    /** An Off side offers no capability; a mode that flows flips it on. */
    @ServusGameTest(timeoutTicks = 20)
    public static void inboundOffSideHasNoCapability(GameTestHelper helper) {
        // Facing north, the station's back is south and east is one of its sides.
        var station = WarehouseFixtures.inbound(helper, FEED_STATION, Direction.NORTH);
        station.sideConfig().set(RelativeSide.TOP, SideMode.DISABLED);
        // relativeSide maps the world direction south to the station's own back before the mode is
        // set.
        station.sideConfig().set(station.relativeSide(Direction.SOUTH), SideMode.PULL);
        // Capabilities are invalidated after both mode changes and before any query.
        helper.getLevel().invalidateCapabilities(helper.absolutePos(FEED_STATION));
        helper.assertTrue(!itemCapability(helper, FEED_STATION, Direction.UP), "an Off side offers nothing");
        helper.assertTrue(!itemCapability(helper, FEED_STATION, Direction.NORTH), "the front offers nothing");
        helper.assertTrue(itemCapability(helper, FEED_STATION, Direction.SOUTH), "a Pull side offers the intake");
        // East is left as the fixture set it, and the test expects it to offer the intake as an
        // Input side.
        helper.assertTrue(itemCapability(helper, FEED_STATION, Direction.EAST), "an Input side offers the intake");
        helper.succeed();
    }

    /** Configured as Pull, a station sucks from a chest on its back. */
    @ServusGameTest(timeoutTicks = 100)
    public static void inboundPullsFromChestOnBack(GameTestHelper helper) {
        var station = WarehouseFixtures.inbound(helper, FEED_STATION, Direction.NORTH);
        helper.setBlock(FEED_STATION.south(), Blocks.CHEST.defaultBlockState());
        var chest =
                helper.getBlockEntity(FEED_STATION.south(), ChestBlockEntity.class);
        chest.setItem(0, new ItemStack(Items.BREAD, 20));
        // Unlike the capability tests, nothing is invalidated here; success depends only on the
        // station's own pull, checked as an empty chest and all 20 bread in slot 0.
        station.sideConfig().set(RelativeSide.BACK, SideMode.PULL);
        Waits.when(
                helper,
                () -> chest.countItem(Items.BREAD) == 0 && station.buffer().getStackInSlot(0).getCount() == 20,
                80,
                () -> "the station should pull the bread, chest has "
                        + chest.countItem(Items.BREAD),
                helper::succeed);
    }

    // ----- An Outbound Station pushes into a duct -----------------------------------------

    private static final BlockPos OUT_STATION = new BlockPos(7, 1, 6);
    /**
     * Station, duct and chest lie in a row along z (6, 7, 8), so the duct is south of the station
     * and north of the chest.
     */
    private static final BlockPos OUT_DUCT = new BlockPos(7, 1, 7);
    private static final BlockPos OUT_CHEST = new BlockPos(7, 1, 8);

    /** A Push side next to a duct carries the buffered stack to a chest. */
    @ServusGameTest(timeoutTicks = 200)
    public static void outboundPushesIntoDuct(GameTestHelper helper) {
        // Facing north, the station's back is south and touches the duct; the arm check that
        // follows expects that back to be a Push side.
        WarehouseFixtures.outbound(helper, OUT_STATION, Direction.NORTH);
        helper.setBlock(OUT_CHEST, Blocks.CHEST.defaultBlockState());
        var duct = itemDuct(helper, OUT_DUCT);
        helper.assertTrue(duct.hasArm(Line.ITEM, Direction.NORTH), "the duct shows an arm toward the station's Push side");
        var station = helper.getBlockEntity(OUT_STATION, OutboundStationBlockEntity.class);
        // The ingots are placed straight into the buffer after the arms are computed, so the
        // duct's connection is asserted before any item moves.
        station.buffer().setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 8));
        var chest = helper.getBlockEntity(OUT_CHEST, ChestBlockEntity.class);
        // Success needs both conditions: all 8 ingots in the chest and nothing left in the
        // station.
        Waits.when(
                helper,
                () -> chest.countItem(Items.IRON_INGOT) == 8 && station.isEmpty(),
                180,
                () -> "the ingots should go through the duct into the chest, chest has "
                        + chest.countItem(Items.IRON_INGOT),
                helper::succeed);
    }

    /** A side that starts Off offers nothing until it is set to Output. */
    @ServusGameTest(timeoutTicks = 20)
    public static void outboundOffSideHasNoCapability(GameTestHelper helper) {
        // Facing west, the station's front is west and its back is east.
        var station = WarehouseFixtures.outbound(helper, OUT_STATION, Direction.WEST);
        helper.assertTrue(!itemCapability(helper, OUT_STATION, Direction.UP), "the top starts off and offers nothing");
        helper.assertTrue(!itemCapability(helper, OUT_STATION, Direction.WEST), "the front offers nothing");
        helper.assertTrue(
                itemCapability(helper, OUT_STATION, Direction.EAST),
                "the back, a Push side, offers the buffer");
        station.sideConfig().set(RelativeSide.TOP, SideMode.OUTPUT);
        // Invalidation after the Top change lets the next query see the new Output mode.
        helper.getLevel().invalidateCapabilities(helper.absolutePos(OUT_STATION));
        helper.assertTrue(itemCapability(helper, OUT_STATION, Direction.UP), "an Output side offers the buffer");
        helper.succeed();
    }

    // ----- Crafting Station pulls from one side and pushes into another ------------------

    private static final BlockPos CRAFT = new BlockPos(5, 1, 10);

    /**
     * Two oak planks make one batch of four sticks, so a one-batch job empties the west chest and
     * yields exactly 4 sticks.
     */
    @ServusGameTest(timeoutTicks = 300)
    public static void craftingStationPullsAndPushes(GameTestHelper helper) {
        var station = StationJobs.craftingStation(helper, CRAFT);
        PowerFixtures.freeStation(station);
        helper.setBlock(CRAFT.west(), Blocks.CHEST.defaultBlockState());
        var source = helper.getBlockEntity(CRAFT.west(), ChestBlockEntity.class);
        source.setItem(0, new ItemStack(Items.OAK_PLANKS, 2));
        helper.setBlock(CRAFT.east(), Blocks.CHEST.defaultBlockState());
        var target = helper.getBlockEntity(CRAFT.east(), ChestBlockEntity.class);

        // Only the west side is switched to Pull, and the following assertion confirms east kept
        // its starting Push mode.
        station.sideConfig().set(station.relativeSide(Direction.WEST), SideMode.PULL);
        helper.assertTrue(station.sideMode(Direction.EAST) == SideMode.PUSH, "sides start as Push");

        // The job's owner is kept so that the finished sticks can be released later.
        var owner = StationJobs.sticksJob(station, 1);
        // The time limit adds 120 ticks to the station's own work time, so a slower station gets a
        // longer wait.
        Waits.when(
                helper,
                () -> source.countItem(Items.OAK_PLANKS) == 0 && !station.working(),
                station.workTicks() + 120,
                () -> "the station should pull both planks and craft, chest has "
                        + source.countItem(Items.OAK_PLANKS),
                () -> {
                    // While the job is still held, its sticks must not reach the east chest, even
                    // though the station has stopped working.
                    helper.assertTrue(
                            target.countItem(Items.STICK) == 0, "a held job keeps its sticks");
                    // Releasing the owner lets the station push the four sticks east, which the
                    // second wait checks within 60 ticks.
                    station.release(owner);
                    Waits.when(
                            helper,
                            () -> target.countItem(Items.STICK) == 4,
                            60,
                            () -> "the sticks should be pushed into the east chest, it has "
                                    + target.countItem(Items.STICK),
                            helper::succeed);
                });
    }
}
