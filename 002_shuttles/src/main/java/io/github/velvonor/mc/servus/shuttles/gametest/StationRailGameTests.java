/*
 * Game tests that a shuttle-served block (inbound station, packing station, outbound station,
 * garage) belongs to the controller's warehouse only while a rail lies beneath it. Membership is
 * judged by sameWarehouse, which compares the block's storage network with the controller's,
 * together with the block's lamp from WarehouseFixtures.lit. The first test walks one station
 * through unlinked, linked by a placed rail, and unlinked again after the rail is removed. The
 * other two check that a rack beyond a linked station adds no stock, and that blocks beside the
 * controller without rails stay out.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.transfer.ResourceHandler;

/** Shuttle blocks join the warehouse only by rail. */
public final class StationRailGameTests {

  private static final BlockPos CONTROLLER = new BlockPos(2, 1, 2);
  private static final BlockPos STATION = CONTROLLER.east();
  private static final BlockPos RACK = new BlockPos(1, 0, 2);

  private StationRailGameTests() {}

  /**
   * Reads the block at pos as a storage node and compares its network with the controller's.
   */
  private static boolean sameWarehouse(
      GameTestHelper helper, WarehouseControllerBlockEntity controller, BlockPos pos) {
    StorageNodeBlockEntity node =
        helper.getBlockEntity(pos, StorageNodeBlockEntity.class);
    // The isPresent check keeps a node and a controller that both have no network from counting as
    // the same warehouse, since two empty Optionals are equal.
    return node.network().isPresent() && node.network().equals(controller.network());
  }

  /**
   * Timeline: after 5 ticks the station is still out and dark; 64 cobblestone go into its intake;
   * 10 ticks later they are still buffered and the rack is empty; a rail is laid below; then
   * within 240 ticks a shuttle must move all 64 to the rack.
   */
  @ServusGameTest(timeoutTicks = 400)
  public static void stationJoinsOnlyByRail(GameTestHelper helper) {
    MiniWarehouse.under(helper, CONTROLLER);
    WarehouseControllerBlockEntity controller =
        helper.getBlockEntity(CONTROLLER, WarehouseControllerBlockEntity.class);
    HeavyRackBlockEntity rack =
        helper.getBlockEntity(RACK, HeavyRackBlockEntity.class);
    InboundStationBlockEntity station = WarehouseFixtures.inbound(helper, STATION, Direction.NORTH);
    helper.runAfterDelay(
        5,
        () -> {
          // The station sits directly east of the controller, so this shows that touching the
          // controller alone does not join it.
          helper.assertTrue(!sameWarehouse(helper, controller, STATION), "touching the controller is not enough");
          helper.assertTrue(!WarehouseFixtures.lit(helper, STATION), "the lamp is dark without a rail");
          Transfer.insertItem((ResourceHandler) station.intake(), new ItemStack(Items.COBBLESTONE, 64), false);
          helper.runAfterDelay(
              10,
              () -> {
                helper.assertTrue(
                    !station.isEmpty() && rack.isEmpty(), "the cobblestone waits in the buffer");
                WarehouseFixtures.rail(helper, STATION.below());
                Waits.when(
                    helper,
                    () ->
                        WarehouseFixtures.count(rack, Items.COBBLESTONE) == 64
                            && station.isEmpty(),
                    240,
                    () ->
                        "with a rail a shuttle puts the cobblestone away, rack has "
                            + WarehouseFixtures.count(rack, Items.COBBLESTONE),
                    () -> {
                      // Membership and the lamp are checked only after the transfer, once the
                      // shuttle run has shown the rail works.
                      helper.assertTrue(
                          sameWarehouse(helper, controller, STATION)
                              && WarehouseFixtures.lit(helper, STATION),
                          "the rail links the station");
                      // Removing the rail under the station should take it out within 20 ticks,
                      // which the lamp going dark signals before membership is checked.
                      helper.setBlock(STATION.below(), Blocks.AIR.defaultBlockState());
                      Waits.when(
                          helper,
                          () -> !WarehouseFixtures.lit(helper, STATION),
                          20,
                          () -> "breaking the rail takes the station out",
                          () -> {
                            helper.assertTrue(
                                !sameWarehouse(helper, controller, STATION),
                                "the station left the warehouse");
                            helper.succeed();
                          });
                    });
              });
        });
  }

  /** Touching a rack does not make it stock: nothing beyond the station is linked. */
  @ServusGameTest(timeoutTicks = 100)
  public static void rackBesideStationNotLinked(GameTestHelper helper) {
    // Uses a bare controller instead of MiniWarehouse, so the only storage that could count is
    // what the station's link would add.
    WarehouseControllerBlockEntity controller = WarehouseFixtures.controller(helper, CONTROLLER);
    WarehouseFixtures.inbound(helper, STATION, Direction.NORTH);
    TerminalWiring.railUnder(helper, STATION);
    BlockPos beyond = STATION.east();
    // The rack faces west toward the station and holds 12 bread; a bread count of 0 on the
    // controller's index shows the station's rail link does not reach it.
    WarehouseFixtures.rack(helper, beyond, Direction.WEST);
    WarehouseFixtures.stock(helper, beyond, new ItemStack(Items.BREAD, 12));
    helper.runAfterDelay(
        10,
        () -> {
          helper.assertTrue(sameWarehouse(helper, controller, STATION), "the station is linked by rail");
          long count =
              controller.network().orElseThrow().index().count(ItemKey.of(new ItemStack(Items.BREAD)));
          helper.assertTrue(count == 0L, "bread beyond the station is not stock, counted " + count);
          helper.succeed();
        });
  }

  @ServusGameTest(timeoutTicks = 100)
  public static void shuttleBlocksNeedARail(GameTestHelper helper) {
    // Places a packing station, an outbound station and a garage on three sides of the controller,
    // each without a rail under it.
    WarehouseControllerBlockEntity controller = WarehouseFixtures.controller(helper, CONTROLLER);
    BlockPos access = CONTROLLER.east();
    BlockPos outbound = CONTROLLER.west();
    BlockPos garage = CONTROLLER.south();
    helper.setBlock(access, ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
    WarehouseFixtures.outbound(helper, outbound, Direction.WEST);
    WarehouseFixtures.garage(helper, garage, Direction.NORTH, 0);
    helper.runAfterDelay(
        10,
        () -> {
          // Each block is checked on its own so a failure message names the position that joined
          // or lit up.
          for (BlockPos pos : new BlockPos[] {access, outbound, garage}) {
            helper.assertTrue(!sameWarehouse(helper, controller, pos), "no rail, no warehouse at " + pos);
            helper.assertTrue(!WarehouseFixtures.lit(helper, pos), "the lamp is dark at " + pos);
          }
          helper.succeed();
        });
  }
}
