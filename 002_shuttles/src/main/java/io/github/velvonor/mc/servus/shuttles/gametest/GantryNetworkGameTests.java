/*
 * Runs the fluid gantry against a warehouse controller on the game-test server. warehouse() places
 * the controller and a rail running along Z at x 4, with the rail's run starting past the
 * controller. Each test then places one or two gantries on that rail and waits, up to 20 ticks at
 * most, for the warehouse to notice them. The tests check several things. A gantry joins only by
 * sitting on the controller's rail. Storage gantries count as fluid stock while Import ones are
 * listed but not counted. A bucket poured into a leg shows up in the index. The fluids command
 * prints totals and modes.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.network.FluidChannelNetwork;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The gantry on the real server.
 *
 * <p>The gantry is found through its rail from the controller at the rail's
 * end; its tanks are read by the warehouse in which it sits.
 */
public final class GantryNetworkGameTests {

    /**
     * Relative positions: the controller at z 1, and the two gantry spots at z 4 and z 7, both on
     * the same rail.
     */
    private static final BlockPos CONTROLLER = new BlockPos(4, 1, 1);
    private static final BlockPos RAIL = new BlockPos(4, 1, 4);
    private static final BlockPos SECOND = new BlockPos(4, 1, 7);
    /**
     * The 1 mB stack only names the fluid for the index; the counts asked of it below are totals
     * such as 8000, not this amount.
     */
    private static final FluidChannelNetwork.FluidKey WATER =
            FluidChannelNetwork.FluidKey.of(new FluidStack(Fluids.WATER, 1));

    private GantryNetworkGameTests() {}

    /**
     * The controller is placed before the rail, and the rail runs from z 2 to z 9, so both gantry
     * spots lie on it.
     */
    private static WarehouseControllerBlockEntity warehouse(GameTestHelper helper) {
        WarehouseControllerBlockEntity controller = WarehouseFixtures.controller(helper, CONTROLLER);
        GantryFixtures.railAlongZ(helper, RAIL.getX(), 2, 9);
        return controller;
    }

    /**
     * The isPresent guard matters: two empty Optionals compare equal, so without it an unconnected
     * gantry and an unconnected controller would pass as one warehouse.
     */
    private static boolean sameWarehouse(
            WarehouseControllerBlockEntity controller, FluidGantryBlockEntity gantry) {
        return gantry.network().isPresent() && gantry.network().equals(controller.network());
    }

    /**
     * Throws and fails the test if the controller has not formed a network yet.
     */
    private static WarehouseNetwork network(WarehouseControllerBlockEntity controller) {
        return controller.network().orElseThrow();
    }

    /** At the end of the rail, nothing else needed. */
    @ServusGameTest
    public static void gantryJoinsByItsRail(GameTestHelper helper) {
        WarehouseControllerBlockEntity controller = warehouse(helper);
        FluidGantryBlockEntity gantry = GantryFixtures.place(helper, RAIL);

        // Polls the ONLINE property on the beam above the rail for up to 20 ticks, then runs the
        // checks once it turns true.
        Waits.when(
                helper,
                () -> helper.getBlockState(RAIL.above()).getValue(StorageNodeBlocks.ONLINE),
                20,
                () -> "the beam shows the connection lamp",
                () -> {
                    helper.assertTrue(sameWarehouse(controller, gantry), "the gantry is part of the warehouse");
                    // RAIL.west() is the west leg, the one the message calls the master, which
                    // carries the lamp.
                    helper.assertTrue(
                            WarehouseFixtures.lit(helper, RAIL.west()), "the master is online");
                    helper.succeed();
                });
    }

    @ServusGameTest
    public static void gantryTouchingControllerStaysOut(GameTestHelper helper) {
        GantryFixtures.railAlongZ(helper, RAIL.getX(), 2, 6);
        // The controller sits two blocks west of the rail, directly beside the west leg but not at
        // the rail's end, so it touches the gantry without sharing its rail.
        WarehouseControllerBlockEntity controller =
                WarehouseFixtures.controller(helper, RAIL.west(2));
        FluidGantryBlockEntity gantry = GantryFixtures.place(helper, RAIL);

        // Ten ticks give the network time to form, so the negative checks below mean something.
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(!sameWarehouse(controller, gantry), "touching the controller is not enough");
            helper.assertTrue(!WarehouseFixtures.lit(helper, RAIL.west()), "the lamp stays dark");
            helper.succeed();
        });
    }

    /** The rail draws neither an arm nor a dock toward the gantry's legs. */
    @ServusGameTest
    public static void railShowsNoDockArmToLegs(GameTestHelper helper) {
        warehouse(helper);
        GantryFixtures.place(helper, RAIL);

        // The rail under the gantry must keep its north–south run but show no east or west arm or
        // dock toward the legs.
        BlockState rail = helper.getBlockState(RAIL);
        helper.assertTrue(rail.getValue(ConnectableBlock.NORTH) && rail.getValue(ConnectableBlock.SOUTH),
                "the rail runs on");
        helper.assertTrue(
                !rail.getValue(ConnectableBlock.EAST) && !rail.getValue(ConnectableBlock.WEST),
                "no arm toward the legs");
        helper.assertTrue(
                !rail.getValue(RailBlock.DOCK_EAST) && !rail.getValue(RailBlock.DOCK_WEST),
                "no dock toward the legs");
        helper.succeed();
    }

    /** Storage gantries report their tanks as fluid stock. */
    @ServusGameTest
    public static void storageGantriesAreFluidStock(GameTestHelper helper) {
        WarehouseControllerBlockEntity controller = warehouse(helper);
        // The tanks differ on purpose, left tank 3000 mB in the first gantry and right tank 5000
        // mB in the second, so the expected total 3000 + 5000 = 8000 needs both gantries and both
        // tank indices read.
        GantryFixtures.place(helper, RAIL).tank(0).fill(new FluidStack(Fluids.WATER, 3000), false);
        GantryFixtures.place(helper, SECOND).tank(1).fill(new FluidStack(Fluids.WATER, 5000), false);

        Waits.when(
                helper,
                () -> network(controller).fluidIndex().count(WATER) == 8000,
                20,
                () -> "the warehouse counts 8000 mB of water, got "
                        + network(controller).fluidIndex().count(WATER),
                () -> {
                    // Each gantry holds water in one tank, so two sources are expected, not four.
                    helper.assertTrue(network(controller).gantries().size() == 2, "both gantries are listed");
                    helper.assertTrue(
                            network(controller).fluidIndex().sourcesHolding(WATER).size() == 2,
                            "two tanks hold water");
                    helper.succeed();
                });
    }

    /** Water in an Import gantry is read but not counted as stock. */
    @ServusGameTest
    public static void importGantryIsNotStock(GameTestHelper helper) {
        WarehouseControllerBlockEntity controller = warehouse(helper);
        FluidGantryBlockEntity gantry = GantryFixtures.place(helper, RAIL);
        gantry.setMode(GantryMode.IMPORT);
        gantry.tank(0).fill(new FluidStack(Fluids.WATER, 4000), false);

        // wait until Import IS listed, so the absence below is meaningful
        Waits.when(
                helper,
                () -> !network(controller).tankViews(gantry.getBlockPos()).isEmpty()
                        && network(controller).tankViews(gantry.getBlockPos())
                                        .getFirst()
                                        .fluid()
                                        .getAmount()
                                == 4000,
                20,
                () -> "the warehouse reads the Import gantry's tanks",
                () -> {
                    helper.assertTrue(
                            network(controller).fluidIndex().count(WATER) == 0,
                            "Import water is no stock");
                    helper.assertTrue(
                            network(controller).tankViews(gantry.getBlockPos()).getFirst().mode()
                                    == GantryMode.IMPORT,
                            "listed as Import");
                    helper.succeed();
                });
    }

    /** A bucket poured into a leg reaches the index within a second. */
    @ServusGameTest
    public static void bucketChangeReachesIndexWithinASecond(GameTestHelper helper) {
        WarehouseControllerBlockEntity controller = warehouse(helper);
        GantryFixtures.place(helper, RAIL);
        // The five-tick delay lets the warehouse form before the "no water yet" baseline is read.
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(network(controller).fluidIndex().count(WATER) == 0, "no water yet");

            Player player = helper.makeMockPlayer(GameType.SURVIVAL);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
            // The east leg sits one block above and east of the rail; the test uses absolute
            // coordinates here because it calls the level directly, not the helper.
            BlockPos leg = helper.absolutePos(RAIL.east().above());
            // Uses the water bucket on the leg with a hit on its east face at the block's centre,
            // as a player click would.
            helper.getLevel()
                    .getBlockState(leg)
                    .useItemOn(
                            player.getItemInHand(InteractionHand.MAIN_HAND),
                            helper.getLevel(),
                            player,
                            InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.atCenterOf(leg), Direction.EAST, leg, false));

            // A bucket holds 1000 mB; the 20-tick limit is the one second in the test's name.
            Waits.when(
                    helper,
                    () -> network(controller).fluidIndex().count(WATER) == 1000,
                    20,
                    () -> "the stock shows the bucket's 1000 mB within a second",
                    helper::succeed);
        });
    }

    /** The fluids command lists the total and each gantry with its mode. */
    @ServusGameTest
    public static void fluidsCommandListsGantries(GameTestHelper helper) {
        WarehouseControllerBlockEntity controller = warehouse(helper);
        GantryFixtures.place(helper, RAIL)
                .tank(0)
                .fill(new FluidStack(Fluids.WATER, 3000), false);
        FluidGantryBlockEntity export = GantryFixtures.place(helper, SECOND);
        export.setMode(GantryMode.EXPORT);

        // The second condition waits until the Export gantry's two tanks are listed even though
        // they are empty, so the command output below includes it.
        Waits.when(
                helper,
                () -> network(controller).fluidIndex().count(WATER) == 3000
                        && network(controller).tankViews(export.getBlockPos()).size() == 2,
                20,
                () -> "the warehouse read both gantries",
                () -> {
                    List<String> lines = new ArrayList<>();
                    // Collects every message the command sends into lines, so its output can be
                    // searched after the command returns.
                    CommandSource collector = new CommandSource() {
                        @Override
                        public void sendSystemMessage(Component message) {
                            lines.add(message.getString());
                        }

                        @Override
                        public boolean acceptsSuccess() {
                            return true;
                        }

                        @Override
                        public boolean acceptsFailure() {
                            return true;
                        }

                        @Override
                        public boolean shouldInformAdmins() {
                            return false;
                        }
                    };
                    // A server source whose output goes to the collector instead of a player or
                    // the console.
                    CommandSourceStack source = helper.getLevel()
                            .getServer()
                            .createCommandSourceStack()
                            .withLevel(helper.getLevel())
                            .withSource(collector);
                    // The command takes absolute world coordinates, so the controller's relative
                    // position is converted first.
                    BlockPos at = helper.absolutePos(CONTROLLER);
                    helper.getLevel()
                            .getServer()
                            .getCommands()
                            .performPrefixedCommand(
                                    source, "servus_warehouse fluids " + at.getX() + " " + at.getY() + " " + at.getZ());

                    String text = String.join("\n", lines);
                    // The Storage gantry's 3000 mB is the only counted water, since the Export
                    // gantry's tanks are empty.
                    helper.assertTrue(text.contains("Water: 3000 mB"), "the total is listed: " + text);
                    helper.assertTrue(
                            text.contains("storage") && text.contains("export"),
                            "both gantries are listed with their modes: " + text);
                    helper.succeed();
                });
    }
}
