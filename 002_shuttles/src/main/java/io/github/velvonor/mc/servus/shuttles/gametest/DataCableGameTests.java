/*
 * Game tests that build short runs of data-line ducts inside the test structure, then check the
 * network that DataNetworks reports for them: which ducts share one network, how many cables it
 * counts, which neighbouring blocks join as producer or stock members, and which data arms the
 * ducts show. Each test places its blocks, waits a couple of ticks with runAfterDelay so the ducts
 * can settle, then asserts and calls succeed. Tests that break or reconfigure something make the
 * change inside the first delay and nest a second delay before checking again. The helpers work on
 * fixed relative positions along one east-west row.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.data.DataSummary;
import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The data line: each test builds a run of data ducts and checks the network
 * found along it.
 */
public final class DataCableGameTests {
    /**
     * A, B and C are adjacent along x at y 1, z 3, so A's east side faces B and B's east side
     * faces C; every position here is relative to the test structure and goes through
     * helper.absolutePos before any world query.
     */
    private static final BlockPos A = new BlockPos(3, 1, 3);

    private static final BlockPos B = new BlockPos(4, 1, 3);

    private static final BlockPos C = new BlockPos(5, 1, 3);

    /**
     * WEST_END is one block west of A and EAST_END one block east of C; members, chests or
     * extended ducts go here so they touch an end of the run.
     */
    private static final BlockPos WEST_END = new BlockPos(2, 1, 3);

    private static final BlockPos EAST_END = new BlockPos(6, 1, 3);

    private DataCableGameTests() {}

    /**
     * Places a duct carrying only the data line through GameTestSteps.duct and returns its block
     * entity, so callers can read arms or set side modes on it.
     */
    private static UtilityDuctBlockEntity data(GameTestHelper helper, BlockPos pos) {
        return GameTestSteps.duct(helper, pos, new Line[]{Line.DATA});
    }

    /**
     * Builds the three-duct run A, B, C that most tests start from.
     */
    private static void dataRow(GameTestHelper helper) {
        data(helper, A);
        data(helper, B);
        data(helper, C);
    }

    /**
     * Converts to an absolute position before asking DataNetworks; an empty Optional means the
     * block has no data network, as for stone or an item-only duct.
     */
    private static Optional<DataNetwork> network(GameTestHelper helper, BlockPos pos) {
        return DataNetworks.networkAt(helper.getLevel(), helper.absolutePos(pos));
    }

    /**
     * Turns a missing network into an AssertionError naming the relative position, so the test
     * fails with a readable message.
     */
    private static DataNetwork requireNetwork(GameTestHelper helper, BlockPos pos) {
        return network(helper, pos).orElseThrow(() -> new AssertionError("no data network at " + pos));
    }

    /**
     * Expects a utility duct at pos; getBlockEntity with the class fails the test if something
     * else is there.
     */
    private static boolean dataArm(GameTestHelper helper, BlockPos pos, Direction side) {
        UtilityDuctBlockEntity duct = helper.getBlockEntity(pos, UtilityDuctBlockEntity.class);
        return duct.hasArm(Line.DATA, side);
    }

    private static CraftingStationBlockEntity sticksStation(GameTestHelper helper, BlockPos pos) {
        return StationJobs.craftingStation(helper, pos);
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void dataCableRowIsOneNetwork(GameTestHelper helper) {
        dataRow(helper);
        helper.runAfterDelay(2, () -> {
            DataNetwork network = requireNetwork(helper, A);
            // Compared with ==, so both ends must resolve to the very same DataNetwork instance,
            // not merely an equal one.
            helper.assertTrue(network == requireNetwork(helper, C),
                "both ends should be in one network");
            // cables counts ducts in the network: A, B and C give 3.
            helper.assertTrue(network.cables() == 3,
                "three ducts, got " + network.cables());
            // Data arms point toward the neighbouring ducts, both ways
            helper.assertTrue(
                dataArm(helper, A, Direction.EAST)
                    && dataArm(helper, B, Direction.WEST)
                    && dataArm(helper, B, Direction.EAST),
                "data ducts should show data arms toward each other");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void dataCableSplitsWhenBroken(GameTestHelper helper) {
        // Break the shared duct and the two ends become separate networks.
        dataRow(helper);
        helper.runAfterDelay(2, () -> {
            // Removing B leaves A and C with no data neighbour between them; the nested delay
            // gives the networks time to rebuild before the checks.
            helper.setBlock(B, Blocks.AIR);
            helper.runAfterDelay(2, () -> {
                DataNetwork west = requireNetwork(helper, A);
                DataNetwork east = requireNetwork(helper, C);
                helper.assertTrue(west != east,
                    "the ends should be two networks after the split");
                // Each half keeps only its own duct, so both networks report 1 cable.
                helper.assertTrue(
                    west.cables() == 1 && east.cables() == 1, "one duct each");
                helper.assertTrue(!dataArm(helper, A, Direction.EAST),
                    "the arm toward the gap should be gone");
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void dataCableGapInTheLine(GameTestHelper helper) {
        // An item only duct between them: the data line ends there.
        GameTestSteps.duct(helper, A, new Line[]{Line.ITEM, Line.DATA});
        // B carries only the item line while A and C carry both, so the item line may pass through
        // B but the data line has nothing to join at B.
        GameTestSteps.duct(helper, B, new Line[]{Line.ITEM});
        GameTestSteps.duct(helper, C, new Line[]{Line.ITEM, Line.DATA});

        helper.runAfterDelay(2, () -> {
            helper.assertTrue(
                requireNetwork(helper, A) != requireNetwork(helper, C),
                "the gap should split the data line");
            // network(B) is empty because the duct at B has no data line at all.
            helper.assertTrue(network(helper, B).isEmpty(),
                "the item only duct has no data network");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void dataCableFindsStationAndController(GameTestHelper helper) {
        // The station is the producer, the controller is stock; the run
        // between them must light up with both.
        sticksStation(helper, WEST_END);
        WarehouseFixtures.controller(helper, EAST_END);
        dataRow(helper);

        helper.runAfterDelay(2, () -> {
            DataNetwork network = requireNetwork(helper, B);
            // Members store world positions, so the producer's pos is compared with the absolute
            // position of WEST_END, not the relative one.
            helper.assertTrue(
                network.dataMembers(DataRole.PRODUCER).size() == 1
                    && network.dataMembers(DataRole.PRODUCER).get(0).pos()
                        .equals(helper.absolutePos(WEST_END)),
                "the station should be the one producer, got "
                    + network.dataMembers());
            helper.assertTrue(
                network.dataMembers(DataRole.STOCK).size() == 1
                    && network.dataMembers(DataRole.STOCK).get(0).pos()
                        .equals(helper.absolutePos(EAST_END)),
                "the controller should be the one stock member, got "
                    + network.dataMembers());
            // The end ducts show arms outward toward the members: A west toward the station, C
            // east toward the controller.
            helper.assertTrue(
                dataArm(helper, A, Direction.WEST) && dataArm(helper, C, Direction.EAST),
                "data arms toward both members");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void dataCableIgnoresChest(GameTestHelper helper) {
        // Containers are not data members: a chest on the end block is nothing.
        helper.setBlock(EAST_END, Blocks.CHEST);
        dataRow(helper);

        helper.runAfterDelay(2, () -> {
            helper.assertTrue(
                requireNetwork(helper, B).dataMembers().isEmpty(),
                "a chest must not be a member");
            UtilityDuctBlockEntity east =
                helper.getBlockEntity(C, UtilityDuctBlockEntity.class);
            // connections() is read as a bit mask indexed by Direction ordinal; EAST has ordinal
            // 5, so bit 1 << 5, which is 32, must be clear.
            helper.assertTrue(
                (east.connections() & (1 << Direction.EAST.ordinal())) == 0,
                "no arm toward the chest");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void dataCableMemberBrokenLeaves(GameTestHelper helper) {
        // A member placed after the network exists joins it; removing the
        // block takes it out and the arm goes with it.
        dataRow(helper);
        helper.runAfterDelay(2, () -> {
            // The station is placed only after the run has formed, so this checks that a later
            // neighbour is picked up.
            sticksStation(helper, EAST_END);
            helper.runAfterDelay(2, () -> {
                helper.assertTrue(
                    requireNetwork(helper, A).dataMembers(DataRole.PRODUCER).size() == 1,
                    "the station placed later should join");
                helper.assertTrue(dataArm(helper, C, Direction.EAST),
                    "the arm toward the new station should show");

                // Replacing the station with air must remove the member and its arm once the
                // nested delay has passed.
                helper.setBlock(EAST_END, Blocks.AIR);
                helper.runAfterDelay(2, () -> {
                    helper.assertTrue(
                        requireNetwork(helper, A).dataMembers().isEmpty(),
                        "the broken station should leave");
                    helper.assertTrue(!dataArm(helper, C, Direction.EAST),
                        "the arm should go with it");
                    helper.succeed();
                });
            });
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void dataCableTouchedTwiceCountsOnce(GameTestHelper helper) {
        // Members are block positions, not duct touches: a controller touching
        // the run at two ducts is still one member.
        WarehouseFixtures.controller(helper, B);
        data(helper, A);
        data(helper, B.above());
        data(helper, A.above());
        helper.runAfterDelay(2, () -> {
            DataNetwork network = requireNetwork(helper, A);
            helper.assertTrue(network == requireNetwork(helper, B.above()),
                "the three ducts are one network");
            // Two ducts touch the controller, yet it must be listed once, because members are
            // keyed by block position.
            helper.assertTrue(network.dataMembers().size() == 1,
                "one member, got " + network.dataMembers());
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void dataCableSideOff(GameTestHelper helper) {
        // A side set to DISABLED along the line carries nothing: the network
        // splits and no arm appears toward the far member. The side modes are
        // set directly on the ducts.
        WarehouseFixtures.controller(helper, EAST_END);
        dataRow(helper);

        helper.runAfterDelay(2, () -> {
            helper.assertTrue(requireNetwork(helper, A).dataMembers().size() == 1,
                "the controller starts as a member");
            UtilityDuctBlockEntity east =
                helper.getBlockEntity(C, UtilityDuctBlockEntity.class);
            // Disables C's east side toward the controller and B's west side toward A; only one of
            // the two facing sides between A and B is turned off.
            east.setMode(Line.DATA, Direction.EAST, SideMode.DISABLED);
            UtilityDuctBlockEntity middle = helper.getBlockEntity(B, UtilityDuctBlockEntity.class);
            middle.setMode(Line.DATA, Direction.WEST, SideMode.DISABLED);

            helper.runAfterDelay(2, () -> {
                // C and B stay linked, but with C's east side off their network reaches no member.
                helper.assertTrue(requireNetwork(helper, C).dataMembers().isEmpty(),
                    "an off side reaches no member");
                helper.assertTrue(!dataArm(helper, C, Direction.EAST),
                    "no data arm toward the controller");
                // Turning off B's west side alone is enough for A to end up in a different network
                // from B.
                helper.assertTrue(
                    requireNetwork(helper, A) != requireNetwork(helper, B),
                    "an off side between ducts splits the network");
                // The rebuild after the change must not reset the mode set on C's east side.
                helper.assertTrue(east.mode(Line.DATA, Direction.EAST) == SideMode.DISABLED,
                    "the side stays off");
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void dataCableSummaryCounts(GameTestHelper helper) {
        // The summary is a translatable message: the stats are numbers, only
        // the words around them are localised.
        sticksStation(helper, WEST_END);
        WarehouseFixtures.controller(helper, EAST_END);
        dataRow(helper);

        helper.runAfterDelay(2, () -> {
            // DataSummary.of returns a chat component built from the network found at B.
            var summary = DataSummary.of(requireNetwork(helper, B));
            // The three arguments are checked in order against this layout: 3 ducts, 1 producer
            // (the station), 1 stock member (the controller); Arrays.equals compares them with
            // equals, so boxed Integers match.
            helper.assertTrue(summary.getContents() instanceof TranslatableContents contents
                    && contents.getKey().equals("message.servus_foundation.data_cable.summary")
                    && Arrays.equals(contents.getArgs(), new Object[]{3, 1, 1}),
                "summary should say 3 cables, 1 producer, 1 stock, got " + summary.getString());
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void dataCableMovesNothing(GameTestHelper helper) {
        // The data line is read only: the planks stay in the rack and the
        // station gets no inputs.
        BlockPos rackPos = new BlockPos(7, 1, 3);
        WarehouseFixtures.rack(helper, rackPos, Direction.EAST);
        WarehouseFixtures.stock(helper, rackPos, new ItemStack(Items.OAK_PLANKS, 32));
        HeavyRackBlockEntity planks =
            helper.getBlockEntity(rackPos, HeavyRackBlockEntity.class);
        WarehouseFixtures.controller(helper, EAST_END);
        CraftingStationBlockEntity station = sticksStation(helper, WEST_END);
        dataRow(helper);

        // Waits 100 ticks, well inside the 200-tick timeout, to give any transfer along the data
        // line time to happen before counting.
        helper.runAfterDelay(100, () -> {
            helper.assertTrue(
                WarehouseFixtures.count(planks, Items.OAK_PLANKS) == 32,
                "the planks should stay in the rack, got "
                    + WarehouseFixtures.count(planks, Items.OAK_PLANKS));
            // Every input slot of the station must still be empty, not just the first.
            for (int slot = 0; slot < station.inputs().getSlots(); slot++) {
                helper.assertTrue(station.inputs().getStackInSlot(slot).isEmpty(),
                    "the station inputs should stay empty");
            }
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void dataNetworksAtMemberAndStone(GameTestHelper helper) {
        // The query names the network a member sits on (none for stone).
        WarehouseFixtures.controller(helper, EAST_END);
        dataRow(helper);
        // The stone is two blocks above B, touching no duct, so its query must come back empty.
        helper.setBlock(B.above().above(), Blocks.STONE);
        helper.runAfterDelay(2, () -> {
            // orElse(null) lets a missing network fail the identity check instead of throwing; the
            // controller's block must resolve to the same network as duct A.
            helper.assertTrue(
                network(helper, EAST_END).orElse(null) == requireNetwork(helper, A),
                "the controller should find the duct network");
            helper.assertTrue(network(helper, B.above().above()).isEmpty(),
                "stone has no network");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void dataCableSneakExtendsRun(GameTestHelper helper) {
        // Sneak-clicking a duct with a data cable extends the run at its end
        // instead of placing on top, and the new duct carries the data line.
        dataRow(helper);
        // A sneaking survival mock player holds one data cable in the main hand.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setShiftKeyDown(true);
        BlockPos middle = helper.absolutePos(B);
        ItemStack stack = new ItemStack(ServusLogisticsItems.DATA_CABLE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The click hits the top face of duct B at a point east of the block centre (0.7 along x,
        // 0.625 up); the result is checked straight away with no delay, so placement happens
        // within useOn.
        stack.useOn(new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, stack,
            new BlockHitResult(
                new Vec3(middle.getX() + 0.7, middle.getY() + 0.625, middle.getZ() + 0.5),
                Direction.UP, middle, false)));

        // The new duct must appear at EAST_END, one past C at the run's end, and not on top of B.
        helper.assertBlockPresent(ServusLogisticsBlocks.UTILITY_DUCT.get(), EAST_END);
        UtilityDuctBlockEntity placed =
            helper.getBlockEntity(EAST_END, UtilityDuctBlockEntity.class);
        helper.assertTrue(placed.has(Line.DATA),
            "the new duct should carry the data line");
        helper.assertBlockNotPresent(ServusLogisticsBlocks.UTILITY_DUCT.get(), B.above());
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void dataCableDropsFromBrokenDuct(GameTestHelper helper) {
        // Breaking a duct with both lines drops an item pipe and a data cable.
        GameTestSteps.duct(helper, B, new Line[]{Line.ITEM, Line.DATA});
        // destroyBlock with true drops the block's items as entities in the world.
        helper.getLevel().destroyBlock(helper.absolutePos(B), true);
        helper.runAfterDelay(1, () -> {
            // Collects every item entity in a box around B grown by two blocks in each direction,
            // which covers items scattered by the drop.
            List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(B)).inflate(2));
            boolean pipe = drops.stream().anyMatch(drop ->
                drop.getItem().is(ServusLogisticsItems.ITEM_PIPE.get()));
            boolean cable = drops.stream().anyMatch(drop ->
                drop.getItem().is(ServusLogisticsItems.DATA_CABLE.get()));
            // anyMatch only requires each kind to appear among the drops at least once.
            helper.assertTrue(pipe && cable,
                "one Item Pipe and one Data Cable should drop, got " + drops);
            helper.succeed();
        });
    }

}
