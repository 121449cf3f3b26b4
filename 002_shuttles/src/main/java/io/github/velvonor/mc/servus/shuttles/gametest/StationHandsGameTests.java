/*
 * Game tests that build a small warehouse with two Crafting Stations, a sticks pattern and a
 * formed CPU, place stick orders through CpuOrders, and check which station each step runs on and
 * how a station takes, holds and drops a job. Most tests first call setup, then use Waits.when to
 * hold back the order until the data line reports its members, and poll the order state in nested
 * waits before asserting and calling succeed. The lone-station tests skip the warehouse and assign
 * jobs directly through StationJobs, so they check owner tokens and the packet inlet without a
 * CPU.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.data.DataNetworks;
import io.github.velvonor.mc.servus.foundation.data.DataRole;
import io.github.velvonor.mc.servus.foundation.data.packet.PacketInlets;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.transfer.ItemView;
import io.github.velvonor.mc.servus.shuttles.cpu.CpuOrders;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.order.OrderStep;
import io.github.velvonor.mc.servus.shuttles.order.WorkOrder;
import io.github.velvonor.mc.servus.shuttles.pattern.EncodedPattern;
import io.github.velvonor.mc.servus.shuttles.pattern.PatternStorageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows;
import io.github.velvonor.mc.servus.shuttles.production.ProductionView;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Crafting Stations, their CPU hand-over and job follow-up. */
public final class StationHandsGameTests {

  /**
   * Positions are relative to the test structure; helper.absolutePos turns them into world
   * positions wherever they are compared with a producer or a network member.
   */
  private static final BlockPos CONTROLLER = new BlockPos(2, 1, 2);
  private static final BlockPos ACCESS = CONTROLLER.south();
  private static final BlockPos RACK = new BlockPos(1, 0, 2);
  private static final BlockPos STATION_A = new BlockPos(4, 1, 2);
  private static final BlockPos STATION_B = new BlockPos(5, 1, 2);
  private static final BlockPos PATTERNS = new BlockPos(4, 3, 2);
  private static final BlockPos CPU = new BlockPos(6, 1, 1);
  /**
   * Used only by the lone-station tests, which place a single station here and never call setup.
   */
  private static final BlockPos LONE = new BlockPos(10, 1, 10);
  /**
   * The item key every order in these tests asks for; with the sticks pattern one craft yields
   * four, so an order for 4 is one craft and an order for 8 is two.
   */
  private static final ItemKey STICK = ItemKey.of(new ItemStack(Items.STICK));

  private StationHandsGameTests() {}

  /** A warehouse with two Crafting Stations, a sticks pattern and a CPU. */
  static HeavyRackBlockEntity setup(GameTestHelper helper, int planks) {
    MiniWarehouse.under(helper, CONTROLLER);
    WarehouseFixtures.stock(helper, RACK, new ItemStack(Items.OAK_PLANKS, planks));
    HeavyRackBlockEntity rack =
        helper.getBlockEntity(RACK, HeavyRackBlockEntity.class);
    TerminalWiring.place(helper, ACCESS);
    for (BlockPos station : List.of(STATION_A, STATION_B)) {
      StationJobs.craftingStation(helper, station);
    }
    for (BlockPos pos : CpuLine.DUCTS) {
      TerminalWiring.dataDuct(helper, pos);
    }
    PatternStorageBlockEntity patterns = StationJobs.patternStorage(helper, PATTERNS);
    patterns.set(0, StationJobs.sticks());
    CpuBuild.formCube(helper, CPU);
    return rack;
  }

  /**
   * Finds the data network through the block above STATION_A, the same probe position ready uses,
   * so an order goes to the network the wait has already checked.
   */
  static DataNetwork line(GameTestHelper helper) {
    return DataLines.at(helper, new BlockPos(4, 2, 2));
  }

  /** Stations and CPU have joined the warehouse's line. */
  private static boolean ready(GameTestHelper helper) {
    return DataLines.ready(helper, new BlockPos(4, 2, 2), 2);
  }

  private static CraftingStationBlockEntity station(GameTestHelper helper, BlockPos pos) {
    return helper.getBlockEntity(pos, CraftingStationBlockEntity.class);
  }

  /**
   * Checks that a station with items left in its outputs is skipped when a step is routed, and
   * that the Machines tab reports it as blocked.
   */
  @ServusGameTest(timeoutTicks = 800)
  public static void stationWithOutputsIsSkipped(GameTestHelper helper) {
    setup(helper, 8);
    CraftingStationBlockEntity held = station(helper, STATION_A);
    held.outputs().setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 3));
    // A fresh Object stands for an owner no job was given to, so both the blocked check and the
    // refused assign are tested for an unrelated caller.
    helper.assertTrue(
        held.blockedFor(new Object()) && !held.assign(StationJobs.sticks(), 1, new Object()),
        "a station with leftovers in its outputs refuses a new job");
    Waits.when(
        helper,
        () -> ready(helper),
        60,
        () -> "stations and CPU should join the line",
        () -> {
          // Four sticks is one craft of two planks, well inside the eight planks stocked by setup.
          CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), line(helper), STICK, 4, 0);
          helper.assertTrue(placed.made(), "the order should be made, refused " + placed.refusal());
          WorkOrder order = placed.created().order();
          Waits.when(
              helper,
              () -> order.state() == WorkOrder.State.DONE,
              700,
              () ->
                  "the order should finish on the free station, state "
                      + order.state()
                      + " "
                      + order.reason(),
              () -> {
                // Producer positions are world positions, so STATION_B is made absolute before
                // comparing.
                helper.assertTrue(
                    order.steps().get(0).producer().equals(helper.absolutePos(STATION_B)),
                    "the step should run on the free station, ran on "
                        + order.steps().get(0).producer());
                helper.assertTrue(
                    held.job().isEmpty() && held.outputs().getStackInSlot(0).is(Items.COBBLESTONE),
                    "the blocked station got no job and keeps its leftovers");
                // Reads the Machines rows through the same probe block as line and picks the row
                // whose position is STATION_A in world coordinates.
                Optional<ProductionRows.MachineRow> row =
                    ProductionView.of(
                            helper.getLevel(),
                            helper.absolutePos(new BlockPos(4, 2, 2)))
                        .machines()
                        .stream()
                        .filter(m -> m.pos().equals(helper.absolutePos(STATION_A)))
                        .findFirst();
                helper.assertTrue(
                    row.isPresent() && row.get().state().equals("blocked"),
                    "the Machines tab shows the station as blocked, got "
                        + row.map(ProductionRows.MachineRow::state).orElse("none"));
                helper.succeed();
              });
        });
  }

  /** A pattern order runs on a plain Crafting Station. */
  @ServusGameTest(timeoutTicks = 800)
  public static void patternOrderOnPlainStation(GameTestHelper helper) {
    setup(helper, 8);
    Waits.when(
        helper,
        () -> ready(helper),
        60,
        () -> "stations and CPU should join the line",
        () -> {
          // The producer is not chosen here; the test reads it back from the first step and then
          // looks up whatever block entity stands there.
          CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), line(helper), STICK, 4, 0);
          helper.assertTrue(placed.made(), "the order should be made, refused " + placed.refusal());
          WorkOrder order = placed.created().order();
          BlockPos producer = order.steps().get(0).producer();
          // The producer is a world position, so the level is queried directly instead of going
          // through helper.getBlockEntity; anything other than a Crafting Station yields null and
          // fails the next assert.
          CraftingStationBlockEntity station =
              helper.getLevel().getBlockEntity(producer) instanceof CraftingStationBlockEntity found
                  ? found
                  : null;
          helper.assertTrue(station != null, "the step runs on a Crafting Station");
          Waits.when(
              helper,
              station::working,
              60,
              () -> "the station should get a job",
              () -> {
                // An order for 4 sticks against a pattern that yields 4 per craft gives a job of
                // exactly one craft, so jobLeft must be 1.
                helper.assertTrue(
                    station.job().map(job -> job.result().is(Items.STICK)).orElse(false)
                        && station.jobLeft() == 1,
                    "a sticks job for one craft, got " + station.jobLeft());
                Waits.when(
                    helper,
                    () -> order.state() == WorkOrder.State.DONE,
                    700,
                    () -> "the order should finish, state " + order.state() + " " + order.reason(),
                    () -> {
                      helper.assertTrue(station.job().isEmpty(), "the station is idle after the step");
                      helper.succeed();
                    });
              });
        });
  }

  /**
   * Checks that a single station placed at (3,1,3), beside the block at ACCESS, receives the step
   * and finishes it.
   */
  @ServusGameTest(timeoutTicks = 800)
  public static void stationBesidePackingStationFinishes(GameTestHelper helper) {
    setup(helper, 8);
    BlockPos beside = new BlockPos(3, 1, 3);
    // Both regular stations are removed, so the step has no other producer to go to.
    helper.setBlock(STATION_A, Blocks.AIR.defaultBlockState());
    helper.setBlock(STATION_B, Blocks.AIR.defaultBlockState());
    StationJobs.craftingStation(helper, beside);
    // ready cannot be used because it is called with 2 and only one station remains, so the wait
    // checks for exactly one producer member and one CPU on the network instead.
    Waits.when(
        helper,
        () -> DataNetworks.networkAt(helper.getLevel(), helper.absolutePos(new BlockPos(4, 2, 2)))
                .map(
                    net ->
                        net.dataMembers(DataRole.PRODUCER).size() == 1
                            && CpuOrders.cpus(helper.getLevel(), net).size() == 1)
                .orElse(false),
        60,
        () -> "the station beside the Packing Station and the CPU should join the line",
        () -> {
          CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), line(helper), STICK, 4, 0);
          helper.assertTrue(placed.made(), "the order should be made, refused " + placed.refusal());
          WorkOrder order = placed.created().order();
          helper.assertTrue(
              order.steps().get(0).producer().equals(helper.absolutePos(beside)),
              "the step should run on the station beside the Packing Station, got "
                  + order.steps().get(0).producer());
          Waits.when(
              helper,
              () -> order.state() == WorkOrder.State.DONE,
              700,
              () -> "the order should finish, state " + order.state() + " " + order.reason(),
              () -> {
                helper.assertTrue(station(helper, beside).job().isEmpty(), "the station is idle after the step");
                helper.succeed();
              });
        });
  }

  /** Two free stations take two jobs at the same game time. */
  @ServusGameTest(timeoutTicks = 800)
  public static void twoStationsCraftInParallel(GameTestHelper helper) {
    // Sixteen planks cover both orders: each asks for 8 sticks, which is two crafts of two planks,
    // so 4 planks per order and 8 in total.
    setup(helper, 16);
    Waits.when(
        helper,
        () -> ready(helper),
        60,
        () -> "stations and CPU should join the line",
        () -> {
          CpuOrders.Placed first = CpuOrders.create(helper.getLevel(), line(helper), STICK, 8, 0);
          CpuOrders.Placed second = CpuOrders.create(helper.getLevel(), line(helper), STICK, 8, 0);
          helper.assertTrue(first.made() && second.made(), "both orders should be made");
          BlockPos a = first.created().order().steps().get(0).producer();
          BlockPos b = second.created().order().steps().get(0).producer();
          // Each order has one step, so routing the second order to a different station shows the
          // first station counts as busy as soon as its order is made.
          helper.assertTrue(!a.equals(b), "the orders should use different stations, both on " + a);
          CraftingStationBlockEntity stationA = station(helper, STATION_A);
          CraftingStationBlockEntity stationB = station(helper, STATION_B);
          // Both stations must be working at the same tick before the orders are allowed to
          // finish, which is what shows the crafting is parallel and not one after the other.
          Waits.when(
              helper,
              () -> stationA.working() && stationB.working(),
              120,
              () -> "both stations should have a job at once",
              () ->
                  Waits.when(
                      helper,
                      () ->
                          first.created().order().state() == WorkOrder.State.DONE
                              && second.created().order().state() == WorkOrder.State.DONE,
                      650,
                      () -> "both orders should finish",
                      () -> {
                        helper.assertTrue(
                            stationA.job().isEmpty() && stationB.job().isEmpty(),
                            "both stations are idle again");
                        helper.succeed();
                      }));
        });
  }

  /** A Crafting Station without a job refuses packets; with one it takes them. */
  @ServusGameTest(timeoutTicks = 40)
  public static void stationWithoutJobRefusesPackets(GameTestHelper helper) {
    // Built without any warehouse or network, so the only way this station gets a job is the
    // direct assignment below.
    CraftingStationBlockEntity station = StationJobs.craftingStation(helper, LONE);
    // The inlet is taken from the top face; insertItemStacked returns what did not fit, so a
    // returned count of 4 means every plank was refused and an empty stack means all went in.
    ItemView inlet =
        PacketInlets.handler(
            helper.getLevel(),
            helper.absolutePos(LONE),
            Direction.UP);
    helper.assertTrue(inlet != null, "the station has a packet inlet");
    helper.assertTrue(
        inlet.insertItemStacked(new ItemStack(Items.OAK_PLANKS, 4), false).getCount() == 4,
        "without a job the planks are refused");
    // A job for 4 crafts needs 8 planks, so the four inserted next fit within what the job still
    // wants.
    StationJobs.sticksJob(station, 4);
    helper.assertTrue(
        inlet.insertItemStacked(new ItemStack(Items.OAK_PLANKS, 4), false).isEmpty(),
        "with a job the planks go in");
    helper.succeed();
  }

  /** Cancel mid-step: the station goes Idle and its inputs keep the ingredients. */
  @ServusGameTest(timeoutTicks = 400)
  public static void cancelReturnsStationToIdle(GameTestHelper helper) {
    // Starts with no planks so nothing can be crafted before the line is ready; one plank is
    // stocked afterwards and the order asks for 8 sticks, which needs 4 planks, so the step can
    // take in the plank but never finish a craft.
    setup(helper, 0);
    Waits.when(
        helper,
        () -> ready(helper),
        60,
        () -> "stations and CPU should join the line",
        () -> {
          WarehouseFixtures.stock(helper, RACK, new ItemStack(Items.OAK_PLANKS, 1));
          CpuOrders.Placed placed = CpuOrders.create(helper.getLevel(), line(helper), STICK, 8, 0);
          helper.assertTrue(placed.made(), "the order should be made, refused " + placed.refusal());
          WorkOrder order = placed.created().order();
          OrderStep step = order.steps().get(0);
          // station takes a relative position, so the world-space producer is mapped back to
          // STATION_A or STATION_B.
          CraftingStationBlockEntity station =
              station(helper, step.producer().equals(helper.absolutePos(STATION_A)) ? STATION_A : STATION_B);
          Waits.when(
              helper,
              () -> station.working() && station.inputs().getStackInSlot(0).is(Items.OAK_PLANKS),
              300,
              () -> "the station should get the job and the one plank",
              () -> {
                // The cancel goes through the CPU's order book by order id, and the station is
                // checked right away, in the same tick, so the job must end as part of the cancel
                // itself.
                CpuBuild.cpu(helper, CPU).book().cancel(order.id());
                helper.assertTrue(station.job().isEmpty(), "cancel ends the job");
                helper.assertTrue(
                    station.inputs().getStackInSlot(0).is(Items.OAK_PLANKS),
                    "the plank stays in the inputs");
                helper.succeed();
              });
        });
  }

  /**
   * Checks the owner rules on a lone station: a different owner cannot assign over a job or
   * release it, while the same owner can assign it again or release it.
   */
  @ServusGameTest(timeoutTicks = 20)
  public static void secondJobIsRefused(GameTestHelper helper) {
    CraftingStationBlockEntity station = StationJobs.craftingStation(helper, LONE);
    // The returned Object is the owner token; assign and release compare against it, so each new
    // Object() below counts as a different owner.
    Object owner = StationJobs.sticksJob(station, 2);
    EncodedPattern torch =
        new EncodedPattern(
            Identifier.withDefaultNamespace("torch"),
            List.of(
                ItemStack.EMPTY,
                new ItemStack(Items.COAL),
                ItemStack.EMPTY,
                ItemStack.EMPTY,
                new ItemStack(Items.STICK)),
            new ItemStack(Items.TORCH, 4));
    helper.assertTrue(!station.assign(torch, 1, new Object()), "another owner's job is refused");
    helper.assertTrue(
        station.job().map(job -> job.result().is(Items.STICK)).orElse(false),
        "the sticks job stays");
    // Assigning again with the same owner replaces the job count, from 2 crafts to 3.
    helper.assertTrue(
        station.assign(StationJobs.sticks(), 3, owner) && station.jobLeft() == 3,
        "the same owner may hand it again");
    station.release(new Object());
    helper.assertTrue(station.working(), "a release from another owner changes nothing");
    station.release(owner);
    helper.assertTrue(station.job().isEmpty(), "the owner's release ends it");
    helper.succeed();
  }
}
