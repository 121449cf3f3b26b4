/*
 * Game tests for the fluid gantry, which is placed by using its item on a rail and stands as five
 * blocks around that rail: two-tall legs west and east, and a beam above. Each test builds ground
 * with GantryFixtures or the local floor helper, places a gantry at RAIL, and then checks one of
 * four things: the assembled parts, refusals that leave the item with the player, removal of every
 * part with a single dropped item, or keep levels set through the menu. Placement always comes
 * after the rail or floor exists, and the block entity at the west leg is the one read and
 * changed.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlock;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryPart;
import io.github.velvonor.mc.servus.shuttles.menu.FluidGantryMenu;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Holds only static test methods; RAIL and the isPart and noGantryAround helpers are shared by
 * every test, so moving RAIL moves every footprint checked here.
 */
public final class FluidGantryGameTests {

  /** The rail spot the gantries are placed at; the rail runs along the Z axis. */
  private static final BlockPos RAIL = new BlockPos(4, 1, 4);

  /**
   * Not instantiable; the tests are found and run as static methods.
   */
  private FluidGantryGameTests() {}

  /**
   * True only if the block at pos is a fluid gantry block with the given part and a Z axis, so the
   * wrong part or a gantry turned across the rail both fail the check.
   */
  private static boolean isPart(GameTestHelper helper, BlockPos pos, GantryPart part) {
    BlockState state = helper.getBlockState(pos);
    return state.is(ServusShuttlesBlocks.FLUID_GANTRY.get())
        && state.getValue(FluidGantryBlock.PART) == part
        && state.getValue(FluidGantryBlock.AXIS) == Direction.Axis.Z;
  }

  // -- straight rail: placing assembles the whole gantry ---------------------------------------

  private static boolean noGantryAround(GameTestHelper helper, BlockPos rail) {
    // Covers all five footprint cells of a gantry over rail, but not rail itself, which may hold a
    // plain rail either way.
    for (BlockPos pos :
        List.of(
            rail.west(),
            rail.west().above(),
            rail.east(),
            rail.east().above(),
            rail.above())) {
      // One leftover gantry block anywhere in the footprint is enough to fail, which catches
      // partial placement and partial removal.
      if (helper.getBlockState(pos).is(ServusShuttlesBlocks.FLUID_GANTRY.get())) {
        return false;
      }
    }
    return true;
  }

  @ServusGameTest
  public static void gantryPlacedAroundStraightRail(GameTestHelper helper) {
    // The run goes from z 2 to 6 at x 4, so RAIL at z 4 has rail on both sides and is shaped
    // straight.
    GantryFixtures.railAlongZ(helper, RAIL.getX(), RAIL.getZ() - 2, RAIL.getZ() + 2);

    // use hands back the same stack the mock player used, so an empty result means placement
    // consumed it.
    ItemStack left = GantryFixtures.use(helper, RAIL, new ItemStack(ServusShuttlesItems.FLUID_GANTRY.get()));

    helper.assertTrue(isPart(helper, RAIL.west(), GantryPart.LEFT_LOW), "the master stands west of the rail");
    helper.assertTrue(isPart(helper, RAIL.west().above(), GantryPart.LEFT_HIGH), "the left leg is two tall");
    helper.assertTrue(isPart(helper, RAIL.east(), GantryPart.RIGHT_LOW), "the right leg stands east of the rail");
    helper.assertTrue(isPart(helper, RAIL.east().above(), GantryPart.RIGHT_HIGH), "the right leg is two tall");
    helper.assertTrue(isPart(helper, RAIL.above(), GantryPart.BEAM), "the beam is above the rail");
    // Placement builds around the rail and does not replace it.
    helper.assertTrue(helper.getBlockState(RAIL).is(ServusShuttlesBlocks.RAIL.get()), "the rail stays");
    helper.assertTrue(left.isEmpty(), "placing used up the item");

    helper.succeed();
  }

  // -- refusing to place -----------------------------------------------------------------------

  @ServusGameTest
  public static void gantryRefusedOnCurve(GameTestHelper helper) {
    // The rail run ends at RAIL and turns east there, so the rail under the gantry is a curve.
    GantryFixtures.railAlongZ(helper, RAIL.getX(), RAIL.getZ() - 2, RAIL.getZ());
    // Stone one column past the usual three-wide base, under where the turn continues east.
    WarehouseFixtures.stone(helper, RAIL.east(2).below());
    // setBlock does not reshape the block it sets, so the east rail is shaped first and RAIL after
    // it; RAIL then sees rail both north and east and becomes a curve.
    helper.setBlock(RAIL.east(), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
    GantryFixtures.shape(helper, RAIL.east());
    GantryFixtures.shape(helper, RAIL);

    // The stack is reused as is, so a count of 1 afterwards shows nothing was taken.
    ItemStack stack = GantryFixtures.use(helper, RAIL, new ItemStack(ServusShuttlesItems.FLUID_GANTRY.get()));

    helper.assertTrue(noGantryAround(helper, RAIL), "nothing is placed on a curve");
    // A refused placement must leave the single item in the stack.
    helper.assertTrue(stack.getCount() == 1, "the player keeps the gantry");

    helper.succeed();
  }

  // -- without enough room ---------------------------------------------------------------------

  @ServusGameTest
  public static void gantryRefusedWithoutRoom(GameTestHelper helper) {
    GantryFixtures.railAlongZ(helper, RAIL.getX(), RAIL.getZ() - 2, RAIL.getZ() + 2);
    // Blocking just one of the five cells, the upper right leg, is enough to refuse the whole
    // gantry.
    helper.setBlock(RAIL.east().above(), Blocks.STONE.defaultBlockState());

    ItemStack stack = GantryFixtures.use(helper, RAIL, new ItemStack(ServusShuttlesItems.FLUID_GANTRY.get()));

    helper.assertTrue(noGantryAround(helper, RAIL), "nothing is placed without room");
    helper.assertTrue(stack.getCount() == 1, "the player keeps the gantry");

    helper.succeed();
  }

  // -- breaking any part removes all -----------------------------------------------------------

  @ServusGameTest
  public static void breakingAnyPartRemovesAll(GameTestHelper helper) {
    // A straight run as in the placement test, so the gantry assembles normally.
    GantryFixtures.railAlongZ(helper, RAIL.getX(), RAIL.getZ() - 2, RAIL.getZ() + 2);
    GantryFixtures.place(helper, RAIL);

    // Breaking with drops on the beam, not the west leg that holds the block entity, shows that a
    // part with no block entity also takes the whole gantry down.
    helper.getLevel().destroyBlock(helper.absolutePos(RAIL.above()), true);

    helper.assertTrue(noGantryAround(helper, RAIL), "no part is left");
    // Exactly one item: the gantry drops once, not once per part.
    helper.assertTrue(GantryFixtures.droppedGantries(helper, RAIL).size() == 1, "one gantry item dropped");
    helper.succeed();
  }

  // -- what comes back with the item -----------------------------------------------------------

  @ServusGameTest
  public static void droppedGantryKeepsTanksLocksModeUpgrades(GameTestHelper helper) {
    // First stretch at x 4; its stone spans x 3 to 5.
    GantryFixtures.railAlongZ(helper, RAIL.getX(), RAIL.getZ() - 2, RAIL.getZ() + 2);
    // A second, empty stretch for putting the item back down on.
    BlockPos other = new BlockPos(RAIL.getX() + 4, RAIL.getY(), RAIL.getZ());
    // The second run at x 8 stands on stone from x 7 to 9, so it never touches the first gantry's
    // ground.
    GantryFixtures.railAlongZ(helper, other.getX(), other.getZ() - 2, other.getZ() + 2);

    // All state below is set directly on the master's block entity before breaking.
    FluidGantryBlockEntity gantry = GantryFixtures.place(helper, RAIL);
    gantry.upgrades().setStackInSlot(0, new ItemStack(ServusFoundationItems.CAPACITY_UPGRADE.get()));
    gantry.upgrades().setStackInSlot(1, new ItemStack(ServusFoundationItems.CAPACITY_UPGRADE.get()));
    gantry.setLock(0, Fluids.WATER);
    gantry.setLock(1, Fluids.LAVA);
    gantry.setMode(GantryMode.EXPORT);
    // 5000 mB of water goes into the left tank only, so the right tank checks that nothing leaked
    // across.
    gantry.tank(0).fill(new FluidStack(Fluids.WATER, 5_000), false);

    // Knock off one of the legs.
    helper.getLevel().destroyBlock(helper.absolutePos(RAIL.east().above()), true);
    // Items are searched for in a box grown 2 blocks around RAIL, which holds all five parts.
    List<ItemStack> drops = GantryFixtures.droppedGantries(helper, RAIL);
    helper.assertTrue(drops.size() == 1, "one gantry item dropped, got " + drops.size());

    // The copy keeps the dropped entity's own stack from being consumed by the second placement.
    GantryFixtures.use(helper, other, drops.getFirst().copy());
    // Placing from the item builds a fresh block entity at other.west(), which must carry the
    // saved state.
    FluidGantryBlockEntity placed = GantryFixtures.master(helper, other);

    helper.assertTrue(
        placed.tank(0).getFluid().is(Fluids.WATER) && placed.tank(0).getFluidAmount() == 5_000,
        "the left tank holds 5000 mB of water, got " + placed.tank(0).getFluidAmount());
    helper.assertTrue(placed.tank(1).isEmpty(), "the right tank is empty");
    helper.assertTrue(placed.lock(0) == Fluids.WATER && placed.lock(1) == Fluids.LAVA, "the locks came along");
    helper.assertTrue(placed.mode() == GantryMode.EXPORT, "the mode came along");
    helper.assertTrue(placed.upgrades().count() == 2, "both upgrades came along");
    // Capacity follows the restored upgrades, so two capacity upgrades must give 48000 mB.
    helper.assertTrue(placed.capacity() == 48_000, "two upgrades give 48000 mB, got " + placed.capacity());
    // The mode is also shown on the beam's block state, not only stored in the block entity.
    helper.assertTrue(
        helper.getBlockState(other.above()).getValue(FluidGantryBlock.MODE) == GantryMode.EXPORT,
        "the beam shows the mode");

    helper.succeed();
  }

  // -- keep level per tank ----------------------------------------------------------------------

  private static void press(FluidGantryMenu menu, Player player, int tank, int step, int times) {
    // Each call is one button click; times repeats it to step the keep level.
    for (int i = 0; i < times; i++) {
      // keepButton builds the button id from tank and step, so the id layout lives in one place.
      menu.clickMenuButton(player, FluidGantryMenu.keepButton(tank, step));
    }
  }

  @ServusGameTest
  public static void keepLevelSetAndClamped(GameTestHelper helper) {
    // Plain straight gantry with no upgrades, so its capacity is the cap for this test.
    GantryFixtures.railAlongZ(helper, RAIL.getX(), RAIL.getZ() - 2, RAIL.getZ() + 2);
    FluidGantryBlockEntity gantry = GantryFixtures.place(helper, RAIL);
    // Keep levels apply only in Export mode with a fluid lock, so both are set before any press.
    gantry.setMode(GantryMode.EXPORT);
    gantry.setLock(0, Fluids.WATER);

    var player = helper.makeMockPlayer(GameType.SURVIVAL);
    // A menu built directly on the block entity, so button clicks change the gantry that the
    // asserts read.
    FluidGantryMenu menu = new FluidGantryMenu(1, player.getInventory(), gantry);
    // The seven presses are expected to net 8000 mB on tank 0.
    press(menu, player, 0, 3, 1);
    press(menu, player, 0, 2, 2);
    press(menu, player, 0, 1, 4);
    // keep is the stored value and keptLevel the one in force; with Export and a water lock they
    // match.
    helper.assertTrue(gantry.keep(0) == 8_000 && gantry.keptLevel(0) == 8_000, "the left tank keeps 8 B, got " + gantry.keep(0));
    // The menu must report the same value and that it applies.
    helper.assertTrue(menu.keep(0) == 8_000 && menu.keepApplies(0), "the menu shows the keep level");
    // Presses on tank 0 must leave tank 1 untouched.
    helper.assertTrue(gantry.keep(1) == 0, "the right tank keeps nothing");

    // Over-long presses stop at the limits: the capacity — and zero.
    press(menu, player, 0, 3, 3);
    // Three more large steps would pass the capacity, and the value is clamped there instead.
    helper.assertTrue(gantry.keep(0) == gantry.capacity(), "the keep level stops at the capacity, got " + gantry.keep(0));
    // Step 0 is pressed to bring the level back down, and it stops at zero rather than going
    // negative.
    press(menu, player, 0, 0, 3);
    helper.assertTrue(gantry.keep(0) == 0, "the keep level stops at 0, got " + gantry.keep(0));

    helper.succeed();
  }

  @ServusGameTest
  public static void keepLevelRidesTheDroppedItem(GameTestHelper helper) {
    // Same layout as the dropped-item test: a gantry at RAIL and a spare run at x 8.
    GantryFixtures.railAlongZ(helper, RAIL.getX(), RAIL.getZ() - 2, RAIL.getZ() + 2);
    BlockPos other = new BlockPos(RAIL.getX() + 4, RAIL.getY(), RAIL.getZ());
    GantryFixtures.railAlongZ(helper, other.getX(), other.getZ() - 2, other.getZ() + 2);

    FluidGantryBlockEntity gantry = GantryFixtures.place(helper, RAIL);
    gantry.setMode(GantryMode.EXPORT);
    gantry.setLock(1, Fluids.LAVA);
    // Set through the block entity, not the menu, on the right tank only.
    gantry.setKeep(1, 12_000);

    // Breaking the beam, as before, drops the single item that should carry the keep level.
    helper.getLevel().destroyBlock(helper.absolutePos(RAIL.above()), true);
    List<ItemStack> drops = GantryFixtures.droppedGantries(helper, RAIL);
    helper.assertTrue(drops.size() == 1, "one gantry item dropped, got " + drops.size());

    GantryFixtures.use(helper, other, drops.getFirst().copy());
    FluidGantryBlockEntity placed = GantryFixtures.master(helper, other);

    // Both the stored and the applied level come back, since Export mode and the lava lock are
    // restored too.
    helper.assertTrue(placed.keep(1) == 12_000 && placed.keptLevel(1) == 12_000, "the right tank keeps 12 B, got " + placed.keep(1));
    helper.assertTrue(placed.keep(0) == 0, "the left tank keeps nothing");

    helper.succeed();
  }

  @ServusGameTest
  public static void keepLevelIgnoredOnAny(GameTestHelper helper) {
    GantryFixtures.railAlongZ(helper, RAIL.getX(), RAIL.getZ() - 2, RAIL.getZ() + 2);
    FluidGantryBlockEntity gantry = GantryFixtures.place(helper, RAIL);
    // Export mode but no lock, so tank 0 is on Any.
    gantry.setMode(GantryMode.EXPORT);

    var player = helper.makeMockPlayer(GameType.SURVIVAL);
    FluidGantryMenu menu = new FluidGantryMenu(1, player.getInventory(), gantry);

    // On Any there is nothing to hold — even a stray value does not hold anything.
    press(menu, player, 0, 3, 1);
    // On Any a press does not even store a value.
    helper.assertTrue(gantry.keep(0) == 0 && !menu.keepApplies(0), "a tank on Any takes no keep level");

    // Switching to a fluid brings the kept level back into force...
    gantry.setLock(0, Fluids.WATER);
    // With water locked, one step-3 press from zero gives the 10000 mB checked below.
    press(menu, player, 0, 3, 1);
    // ...switching back to Any keeps the value but ignores it.
    gantry.setLock(0, null);
    // Clearing the lock keeps the stored 10000 but drops the level in force to 0.
    helper.assertTrue(gantry.keep(0) == 10_000 && gantry.keptLevel(0) == 0, "back on Any the keep level is kept but does not apply");

    // Storage work never holds a level back at all.
    gantry.setLock(0, Fluids.WATER);
    // Storage mode alone zeroes the level in force, even with a fluid lock in place.
    gantry.setMode(GantryMode.STORAGE);
    // showsKeep is a menu-wide flag that follows the mode.
    helper.assertTrue(gantry.keptLevel(0) == 0 && !menu.showsKeep(), "a Storage gantry keeps no level");

    helper.succeed();
  }

  // -- free-standing, on the floor -------------------------------------------------------------

  private static void floor(GameTestHelper helper, int fromZ, int toZ) {
    // Stone at y 0 for x 3 to 5 on each z in range, the three columns under the legs and rail; no
    // rail is laid.
    for (int z = fromZ; z <= toZ; z++) {
      for (int dx = -1; dx <= 1; dx++) {
        // RAIL's y is 1, so this is the layer the legs and rail stand on.
        WarehouseFixtures.stone(helper, new BlockPos(RAIL.getX() + dx, RAIL.getY() - 1, z));
      }
    }
  }

  /** Dropped {@link ServusShuttlesItems#RAIL rails} near a rail spot. */
  private static long railItemsAround(GameTestHelper helper, BlockPos pos) {
    // Counts rail item entities in a box grown 2 blocks around pos, the same reach as
    // droppedGantries.
    return helper
        .getLevel()
        .getEntitiesOfClass(ItemEntity.class, new AABB(helper.absolutePos(pos)).inflate(2.0))
        .stream()
        .filter(item -> item.getItem().is(ServusShuttlesItems.RAIL.get()))
        .count();
  }

  @ServusGameTest
  public static void gantryPlacedOnFloorLaysRail(GameTestHelper helper) {
    // A single row of floor at z 4, no rail.
    floor(helper, RAIL.getZ(), RAIL.getZ());

    // Given on the floor: a rail is laid and the gantry sits above it.
    ItemStack left =
        GantryFixtures.use(helper, RAIL.below(), new ItemStack(ServusShuttlesItems.FLUID_GANTRY.get()));

    // The item was used on the stone below RAIL, and the rail appears on top of it at RAIL.
    helper.assertTrue(helper.getBlockState(RAIL).is(ServusShuttlesBlocks.RAIL.get()), "a rail lies on the floor");
    helper.assertTrue(
        isPart(helper, RAIL.west(), GantryPart.LEFT_LOW)
            && isPart(helper, RAIL.east(), GantryPart.RIGHT_LOW)
            && isPart(helper, RAIL.above(), GantryPart.BEAM),
        "the gantry stands over its rail, legs west and east");
    // A rail laid by the gantry is marked as its own, the flag that decides removal later.
    helper.assertTrue(GantryFixtures.master(helper, RAIL).ownsRail(), "the rail is the gantry's own");
    helper.assertTrue(left.isEmpty(), "placing used up the item");

    helper.succeed();
  }

  @ServusGameTest
  public static void ownRailGoesWithGantry(GameTestHelper helper) {
    // Same floor placement as above, so the gantry owns its rail.
    floor(helper, RAIL.getZ(), RAIL.getZ());
    GantryFixtures.use(helper, RAIL.below(), new ItemStack(ServusShuttlesItems.FLUID_GANTRY.get()));

    helper.getLevel().destroyBlock(helper.absolutePos(RAIL.above()), true);

    helper.assertTrue(noGantryAround(helper, RAIL), "no part is left");
    // An owned rail is removed along with the gantry.
    helper.assertTrue(helper.getBlockState(RAIL).isAir(), "the gantry's rail is gone");
    helper.assertTrue(GantryFixtures.droppedGantries(helper, RAIL).size() == 1, "one gantry item dropped");
    // The owned rail goes without dropping a rail item.
    helper.assertTrue(railItemsAround(helper, RAIL) == 0, "no rail item dropped");

    helper.succeed();
  }

  @ServusGameTest
  public static void existingRailStaysWhenGantryBreaks(GameTestHelper helper) {
    // Drawn by hand before the gantry goes over it…
    GantryFixtures.railAlongZ(helper, RAIL.getX(), RAIL.getZ() - 2, RAIL.getZ() + 2);
    // The rail existed before placement, so the gantry must not claim it.
    FluidGantryBlockEntity gantry = GantryFixtures.place(helper, RAIL);
    helper.assertTrue(!gantry.ownsRail(), "a rail that was there is not the gantry's");

    // …so the gantry brings no rail down with it.
    helper.getLevel().destroyBlock(helper.absolutePos(RAIL.west()), true);

    // Breaking the west leg, the block that holds the block entity, also clears every part.
    helper.assertTrue(noGantryAround(helper, RAIL), "no part is left");
    // A rail the gantry does not own survives.
    helper.assertTrue(helper.getBlockState(RAIL).is(ServusShuttlesBlocks.RAIL.get()), "the rail stays");

    helper.succeed();
  }

  @ServusGameTest
  public static void floorPlacementRefusedWithoutFooting(GameTestHelper helper) {
    // Only the middle and west columns have a floor — the east leg would stand on nothing.
    WarehouseFixtures.stone(helper, RAIL.below());
    // No stone east of RAIL, so only the east leg lacks footing.
    WarehouseFixtures.stone(helper, RAIL.west().below());

    ItemStack stack =
        GantryFixtures.use(helper, RAIL.below(), new ItemStack(ServusShuttlesItems.FLUID_GANTRY.get()));

    // Missing footing under one leg refuses the whole placement.
    helper.assertTrue(noGantryAround(helper, RAIL), "no gantry without footing");
    // The refusal comes before any rail is laid, so none is left behind.
    helper.assertTrue(helper.getBlockState(RAIL).isAir(), "no rail is laid");
    helper.assertTrue(stack.getCount() == 1, "the player keeps the gantry");

    helper.succeed();
  }

  @ServusGameTest
  public static void ownRailJoinsTheWarehouse(GameTestHelper helper) {
    // Two rows of floor, z 3 and 4, so a rail can be drawn north of the gantry's.
    floor(helper, RAIL.getZ() - 1, RAIL.getZ());
    // Placed on the floor, so the rail at RAIL is the gantry's own.
    GantryFixtures.use(helper, RAIL.below(), new ItemStack(ServusShuttlesItems.FLUID_GANTRY.get()));

    // A rail drawn next to the gantry's own grows into the warehouse like any other rail.
    WarehouseFixtures.rail(helper, RAIL.north());
    // The join must show on both sides: NORTH on the gantry's rail and SOUTH on the new one.
    helper.assertBlockProperty(RAIL, ConnectableBlock.NORTH, true);
    helper.assertBlockProperty(RAIL.north(), ConnectableBlock.SOUTH, true);

    helper.succeed();
  }
}
