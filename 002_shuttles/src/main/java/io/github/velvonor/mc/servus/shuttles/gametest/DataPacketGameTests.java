/*
 * Gametests for item data packets carried over a row of data ducts between a storage terminal and
 * a crafting station. The setup method builds the rig and returns a Setup holding a one-slot plank
 * stock, the terminal and the station. The move helpers start a Delivery through DataPackets and
 * fail the test when no delivery starts. Each test starts its transfer two or three ticks after
 * setup. It then checks the Delivery state, the delivered count and the inventory counts, either
 * by polling with succeedWhen or at fixed tick delays.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.data.packet.DataPackets;
import io.github.velvonor.mc.servus.foundation.data.packet.Delivery;
import io.github.velvonor.mc.servus.foundation.data.packet.DeliveryReason;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlock;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlock;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * Data packets end to end: item packets fly between the storage terminal and the crafting station, and every packet
 * lands where it should or stays where it was.
 * <p>
 * The rig is a row: the terminal at {@code (2,1,3)} facing north, six data ducts from {@code x=3} to {@code x=8}, the
 * crafting station at {@code (9,1,3)}.
 */
public final class DataPacketGameTests {
  /**
   * Positions are relative to the test structure; every DataPackets call gets them through
   * helper.absolutePos.
   */
  private static final BlockPos SOURCE = new BlockPos(2, 1, 3);
  private static final BlockPos STATION = new BlockPos(9, 1, 3);
  /**
   * Inclusive range x=3..8, which fills the gap between the terminal at x=2 and the station at
   * x=9.
   */
  private static final int FIRST_DUCT = 3;
  private static final int LAST_DUCT = 8;

  private DataPacketGameTests() {
  }

  /**
   * The stock is a separate one-slot ItemSlots, not an inventory in the level; movePlanks draws
   * from it, so tests read its count to see how many planks left.
   */
  private record Setup(ItemSlots stock, StorageTerminalBlockEntity terminal, CraftingStationBlockEntity station) {
  }

  /**
   * With ducts false no duct row is placed; every test here passes true. The terminal and station
   * must be placed before their block entities are fetched.
   */
  private static Setup setup(GameTestHelper helper, boolean ducts) {
    ItemSlots stock = new ItemSlots(1);
    stock.setStackInSlot(0, new ItemStack(Items.OAK_PLANKS, 32));
    helper.setBlock(SOURCE,
        ServusShuttlesBlocks.STORAGE_TERMINAL.get().defaultBlockState().setValue(StorageTerminalBlock.FACING, Direction.NORTH));
    StorageTerminalBlockEntity terminal = helper.getBlockEntity(SOURCE, StorageTerminalBlockEntity.class);
    helper.setBlock(STATION,
        ServusShuttlesBlocks.CRAFTING_STATION.get().defaultBlockState().setValue(CraftingStationBlock.FACING, Direction.NORTH));
    CraftingStationBlockEntity station = helper.getBlockEntity(STATION, CraftingStationBlockEntity.class);
    StationJobs.sticksJob(station, 64);
    // Filling each output slot with a full stack of sticks gives station-to-terminal moves
    // something to draw from. packetSourceShortEndsDone overwrites these slots.
    for (int slot = 0; slot < station.outputs().getSlots(); slot++)
      station.outputs().setStackInSlot(slot, new ItemStack(Items.STICK, 64));
    if (ducts)
      for (int x = FIRST_DUCT; x <= LAST_DUCT; x++)
        TerminalWiring.dataDuct(helper, new BlockPos(x, 1, 3));
    return new Setup(stock, terminal, station);
  }

  /**
   * Sums the stack counts of matching item entities in a box grown by 16 blocks around the
   * structure origin. For example, entities of 3 and 5 planks give 8.
   */
  private static int dropped(GameTestHelper helper, Item item) {
    AABB area = new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(16);
    return helper.getLevel().getEntitiesOfClass(ItemEntity.class, area, entity -> entity.getItem().is(item))
        .stream().mapToInt(entity -> entity.getItem().getCount()).sum();
  }

  /**
   * Uses the overload without an item view. orElseThrow turns an empty Optional, a move that did
   * not start, into a test failure.
   */
  private static Delivery move(GameTestHelper helper, BlockPos from, BlockPos to, Item item, int amount) {
    return DataPackets
        .move(helper.getLevel(), helper.absolutePos(from), helper.absolutePos(to), new ItemStack(item), amount)
        .orElseThrow(() -> new AssertionError("the move should start"));
  }

  /**
   * Wraps the standalone stock in an ItemView as the source for the move.
   */
  private static Delivery movePlanks(GameTestHelper helper, Setup setup, int amount) {
    return DataPackets
        .move(helper.getLevel(), helper.absolutePos(SOURCE), helper.absolutePos(STATION), new ItemStack(Items.OAK_PLANKS),
            amount, new ItemView(setup.stock()))
        .orElseThrow(() -> new AssertionError("the move should start"));
  }

  @ServusGameTest(timeoutTicks = 200)
  public static void packetMoveControllerToStation(GameTestHelper helper) {
    Setup setup = setup(helper, true);
    helper.runAfterDelay(2, () -> {
      // Takes 16 of the 32 planks, so 16 must remain in the stock and 16 must reach the station
      // inputs.
      Delivery delivery = movePlanks(helper, setup, 16);
      helper.succeedWhen(() -> {
        helper.assertTrue(delivery.state() == Delivery.State.DONE, "delivery should be done, is " + delivery);
        helper.assertTrue(WarehouseFixtures.count(setup.stock(), Items.OAK_PLANKS) == 16,
            "16 planks should remain, got " + WarehouseFixtures.count(setup.stock(), Items.OAK_PLANKS));
        helper.assertTrue(WarehouseFixtures.count(setup.station().inputs(), Items.OAK_PLANKS) == 16,
            "16 planks should be in the station");
        helper.assertTrue(delivery.delivered() == 16, "delivered 16, got " + delivery.delivered());
      });
    });
  }

  @ServusGameTest(timeoutTicks = 100)
  public static void packetMoveIsInstant(GameTestHelper helper) {
    Setup setup = setup(helper, true);
    // The check runs once, two ticks after the move, rather than polling. A delivery that takes
    // longer fails the test.
    helper.runAfterDelay(2, () -> {
      Delivery delivery = movePlanks(helper, setup, 8);
      helper.runAfterDelay(2, () -> {
        helper.assertTrue(WarehouseFixtures.count(setup.station().inputs(), Items.OAK_PLANKS) == 8,
            "8 planks should have arrived after 2 ticks");
        helper.assertTrue(delivery.state() == Delivery.State.DONE, "delivery done, " + delivery);
        helper.succeed();
      });
    });
  }

  @ServusGameTest(timeoutTicks = 100)
  public static void packetSendArrivesAtOnce(GameTestHelper helper) {
    Setup setup = setup(helper, true);
    helper.runAfterDelay(2, () -> {
      // A send draws from no stock, so the 32 planks must stay where they are while 20 arrive.
      Optional<Delivery> started = DataPackets
          .send(helper.getLevel(), helper.absolutePos(SOURCE), helper.absolutePos(STATION),
              new ItemStack(Items.OAK_PLANKS, 20));
      Delivery delivery = started.orElseThrow();
      helper.runAfterDelay(2, () -> {
        helper.assertTrue(delivery.state() == Delivery.State.DONE && delivery.delivered() == 20,
            "all 20 delivered, " + delivery);
        helper.assertTrue(WarehouseFixtures.count(setup.station().inputs(), Items.OAK_PLANKS) == 20,
            "20 planks in the station");
        helper.assertTrue(WarehouseFixtures.count(setup.stock(), Items.OAK_PLANKS) == 32,
            "a send takes nothing from the stock");
        helper.succeed();
      });
    });
  }

  @ServusGameTest(timeoutTicks = 200)
  public static void packetTargetFullRetries(GameTestHelper helper) {
    Setup setup = setup(helper, true);
    ItemSlots inputs = setup.station().inputs();
    // Slot 0 holds 61 and the rest hold 64, leaving room for 3. An 8-plank move delivers 3 and
    // leaves 5 waiting, so the stock drops from 32 to 29.
    for (int slot = 0; slot < inputs.getSlots(); slot++)
      inputs.setStackInSlot(slot, new ItemStack(Items.OAK_PLANKS, slot == 0 ? 61 : 64));
    helper.runAfterDelay(2, () -> {
      Delivery delivery = movePlanks(helper, setup, 8);
      helper.runAfterDelay(10, () -> {
        helper.assertTrue(delivery.delivered() == 3 && !delivery.ended(), "3 delivered and 5 waiting, " + delivery);
        helper.assertTrue(WarehouseFixtures.count(setup.stock(), Items.OAK_PLANKS) == 29,
            "the 5 waiting planks stay in the stock, got " + WarehouseFixtures.count(setup.stock(), Items.OAK_PLANKS));
        // Emptying slot 1 opens 64 places. Within 25 ticks the 5 waiting planks must arrive,
        // bringing the total to 8.
        inputs.setStackInSlot(1, ItemStack.EMPTY); // room opens up
        helper.runAfterDelay(25, () -> {
          helper.assertTrue(delivery.state() == Delivery.State.DONE && delivery.delivered() == 8,
              "all 8 delivered after the retry, " + delivery);
          helper.succeed();
        });
      });
    });
  }

  @ServusGameTest(timeoutTicks = 200)
  public static void packetSourceShortEndsDone(GameTestHelper helper) {
    Setup setup = setup(helper, true);
    ItemSlots outputs = setup.station().outputs();
    // Only 4 sticks exist in the outputs. A request for 16 is expected to end DONE with 4, not
    // FAILED.
    for (int slot = 0; slot < outputs.getSlots(); slot++)
      outputs.setStackInSlot(slot, slot == 0 ? new ItemStack(Items.STICK, 4) : ItemStack.EMPTY);
    helper.runAfterDelay(2, () -> {
      Delivery delivery = move(helper, STATION, SOURCE, Items.STICK, 16);
      helper.succeedWhen(() -> {
        helper.assertTrue(delivery.state() == Delivery.State.DONE && delivery.delivered() == 4, "done with 4, " + delivery);
        helper.assertTrue(WarehouseFixtures.count(setup.terminal().input(), Items.STICK) == 4,
            "the 4 sticks should be in the terminal's Input row, got " + WarehouseFixtures.count(setup.terminal().input(), Items.STICK));
      });
    });
  }

  @ServusGameTest(timeoutTicks = 40)
  public static void packetNoRouteKeepsItems(GameTestHelper helper) {
    Setup setup = setup(helper, true);
    // Removing the duct at x=5 cuts the only path. The failure is asserted right after the move
    // starts, and the stock must still hold 32 ten ticks later.
    helper.setBlock(new BlockPos(5, 1, 3), Blocks.AIR.defaultBlockState()); // the duct row is cut
    helper.runAfterDelay(3, () -> {
      Delivery delivery = movePlanks(helper, setup, 8);
      helper.assertTrue(delivery.state() == Delivery.State.FAILED && delivery.reason() == DeliveryReason.NO_ROUTE,
          "the move should fail with no route, " + delivery);
      helper.runAfterDelay(10, () -> {
        helper.assertTrue(WarehouseFixtures.count(setup.stock(), Items.OAK_PLANKS) == 32, "the stock keeps its planks");
        helper.succeed();
      });
    });
  }

  @ServusGameTest(timeoutTicks = 200)
  public static void packetCommandStartsMove(GameTestHelper helper) {
    Setup setup = setup(helper, true);
    helper.runAfterDelay(2, () -> {
      BlockPos from = helper.absolutePos(STATION);
      BlockPos to = helper.absolutePos(SOURCE);
      // OWNER permission lets the command run. Suppressed output keeps it silent, and success is
      // judged only by the sticks in the terminal's input row.
      CommandSourceStack source = helper.getLevel().getServer().createCommandSourceStack()
          .withLevel(helper.getLevel()).withPermission(LevelBasedPermissionSet.OWNER).withSuppressedOutput();
      String command = "servus_foundation data move %d %d %d %d %d %d minecraft:stick 8"
          .formatted(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ());
      // The command moves sticks from the station to the terminal.
      helper.getLevel().getServer().getCommands().performPrefixedCommand(source, command);
      helper.succeedWhen(() -> helper.assertTrue(
          WarehouseFixtures.count(setup.terminal().input(), Items.STICK) == 8,
          "the command should move 8 sticks, got " + WarehouseFixtures.count(setup.terminal().input(), Items.STICK)));
    });
  }

  @ServusGameTest(timeoutTicks = 200)
  public static void packetDetourArrives(GameTestHelper helper) {
    Setup setup = setup(helper, true);
    // These ducts at z=4 touch the main row at x=4 and x=6. Once x=5 on the main row is gone, they
    // still link both halves.
    TerminalWiring.dataDuct(helper, new BlockPos(4, 1, 4)); // a detour beside the duct row
    TerminalWiring.dataDuct(helper, new BlockPos(5, 1, 4));
    TerminalWiring.dataDuct(helper, new BlockPos(6, 1, 4));
    // Room for 3 means 3 planks fly first and 5 wait, so part of the delivery is still pending
    // when the duct breaks.
    ItemSlots inputs = fillInputs(setup, 3);

    helper.runAfterDelay(2, () -> {
      Delivery delivery = movePlanks(helper, setup, 8);
      // At 6 ticks the main path breaks. At 10 ticks slot 1 is emptied, and the 5 waiting planks
      // must go by the detour, leaving 32 - 8 = 24 in the stock.
      helper.runAfterDelay(6, () -> helper.setBlock(new BlockPos(5, 1, 3), Blocks.AIR.defaultBlockState()));
      helper.runAfterDelay(10, () -> inputs.setStackInSlot(1, ItemStack.EMPTY));
      helper.succeedWhen(() -> {
        helper.assertTrue(delivery.state() == Delivery.State.DONE && delivery.delivered() == 8,
            "delivered by the detour, " + delivery);
        helper.assertTrue(WarehouseFixtures.count(setup.stock(), Items.OAK_PLANKS) == 24,
            "8 planks left the stock, " + WarehouseFixtures.count(setup.stock(), Items.OAK_PLANKS));
      });
    });
  }

  @ServusGameTest(timeoutTicks = 100)
  public static void packetBrokenRouteKeepsItems(GameTestHelper helper) {
    Setup setup = setup(helper, true);
    // No detour ducts are placed here, so cutting x=5 leaves the station unreachable.
    fillInputs(setup, 3); // room for 3: 3 fly, then 5 wait

    helper.runAfterDelay(2, () -> {
      Delivery delivery = movePlanks(helper, setup, 8);
      helper.runAfterDelay(6, () -> {
        // Checked six ticks after the move, just before the cut: the 3 planks that had room are
        // already delivered.
        helper.assertTrue(delivery.delivered() == 3 && !delivery.ended(), "3 moved before the break, " + delivery);
        helper.setBlock(new BlockPos(5, 1, 3), Blocks.AIR.defaultBlockState()); // there is no detour
      });
      helper.runAfterDelay(15, () -> {
        // Fifteen ticks after the move, the pending delivery must fail with ROUTE_BROKEN. The 5
        // unsent planks stay in the stock (29), and no plank entity may lie in the level.
        helper.assertTrue(delivery.state() == Delivery.State.FAILED && delivery.reason() == DeliveryReason.ROUTE_BROKEN,
            "the delivery should fail with route broken, " + delivery);
        helper.assertTrue(WarehouseFixtures.count(setup.stock(), Items.OAK_PLANKS) == 29,
            "29 planks stay in the stock, got " + WarehouseFixtures.count(setup.stock(), Items.OAK_PLANKS));
        helper.assertTrue(dropped(helper, Items.OAK_PLANKS) == 0, "nothing is dropped");
        helper.succeed();
      });
    });
  }

  /**
   * Leaves exactly room free places in the inputs: slot 0 gets 64 - room and every other slot a
   * full 64. For example, room 3 puts 61 in slot 0. The inputs are returned so callers can free a
   * slot later.
   */
  private static ItemSlots fillInputs(Setup setup, int room) {
    ItemSlots inputs = setup.station().inputs();
    for (int slot = 0; slot < inputs.getSlots(); slot++)
      inputs.setStackInSlot(slot, new ItemStack(Items.OAK_PLANKS, slot == 0 ? 64 - room : 64));
    return inputs;
  }
}
