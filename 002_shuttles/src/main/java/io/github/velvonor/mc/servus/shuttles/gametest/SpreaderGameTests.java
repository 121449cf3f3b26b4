/*
 * Game tests for the Spreader shuttle tool: fitting it in the workshop, keeping it off warehouse
 * and harvest jobs, dosing crops with bone meal in the after-planting and until-ripe modes,
 * holding stock back for the reserve, and the field head's fertilizer settings in its menu. Each
 * farm test builds its farm through spreaderFarm, which writes the fertilize interval and doses
 * per plot into the shared stats manager before FarmFixtures builds the farm. fertilize then
 * readies the head a few ticks later. The tests then either check after a fixed delay or poll with
 * Waits.when until a condition holds within a tick budget, and assert the final state of the rack,
 * the head's buffer and the crops.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.field.FertilizeMode;
import io.github.velvonor.mc.servus.shuttles.field.FertilizeStatus;
import io.github.velvonor.mc.servus.shuttles.field.FieldAmount;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.SupplyBuffer;
import io.github.velvonor.mc.servus.shuttles.menu.FieldHeadMenu;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleWorkshopMenu;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.JobNeeds;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModuleItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleProfile;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleWorkshopBlock;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

/**
 * Game tests for the Spreader: the manager runs the ticks, shuttles fly, crops grow.
 */
public final class SpreaderGameTests {
  /**
   * Holds only static tests and helpers, so it is never instantiated.
   */
  private SpreaderGameTests() {
  }

  /**
   * Builds a shuttle item with the Spreader fitted as its tool, through the shared farm fixture.
   */
  private static ItemStack spreader() {
    return FarmFixtures.shuttleWith((Item) ServusShuttlesItems.SPREADER.get());
  }

  /**
   * The two settings go into the shared manager instance, so they must be set before the farm is
   * built. The bone meal counts asserted below rest on two doses per plot; for example, two fresh
   * plots use 2 × 2 = 4 of the rack's 20.
   */
  private static FarmFixtures.Farm spreaderFarm(GameTestHelper helper, ItemStack shuttle) {
    ShuttlesStatsManager.INSTANCE.setFertilizeInterval(20);
    ShuttlesStatsManager.INSTANCE.setDosesPerPlot(2);
    return FarmFixtures.farm(helper, shuttle);
  }

  /** The head is ready: watered, carrying bone meal, mode and reserve set. */
  private static void fertilize(FarmFixtures.Farm farm, FertilizeMode mode, int reserve) {
    FieldFixtures.water(farm.head());
    farm.head().setFertilizer(new ItemStack(Items.BONE_MEAL));
    farm.head().setFertilizeMode(mode);
    farm.head().setReserve(reserve);
  }

  /**
   * Places wheat at a test-relative position with the given growth age.
   */
  private static void wheat(GameTestHelper helper, BlockPos pos, int age) {
    FieldFixtures.crop(helper, pos, Blocks.WHEAT, age);
  }

  /** Plants seedlings somewhere new and tells the head about them directly. */
  private static void planted(GameTestHelper helper, FarmFixtures.Farm farm, BlockPos pos) {
    // Seedlings start at age 0, so every dose shows up as a rise in age.
    wheat(helper, pos, 0);
    // The head works in absolute world coordinates, while the helper places blocks relative to the
    // test, so the position is converted before the head rechecks it.
    farm.head().recheck(helper.absolutePos(pos));
  }

  /** The bone meal already on the head, not yet spread around. */
  private static int buffered(FarmFixtures.Farm farm) {
    // Reads only the fertilizer part of the head's supply buffer, the bone meal already fetched
    // from the rack.
    return farm.head().supplyCount(SupplyBuffer.Part.FERTILIZER);
  }

  private static int rackMeal(FarmFixtures.Farm farm) {
    // Counts the bone meal still stored in the farm's rack.
    return WarehouseFixtures.count(farm.rack(), Items.BONE_MEAL);
  }

  private static int age(GameTestHelper helper, BlockPos pos) {
    BlockState state = helper.getBlockState(pos);
    // Returns -1 for any block that is not a crop, so checks such as "age >= 4" or "== MAX_AGE"
    // fail if the wheat is gone.
    return state.getBlock() instanceof CropBlock crop ? crop.getAge(state) : -1;
  }

  @ServusGameTest
  public static void workshopFitsSpreader(GameTestHelper helper) {
    // A Spreader installs into the shuttle like any tool and makes it field only and too wide for lifts.
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    // Places a workshop block and opens its menu for the mock player.
    BlockPos at = new BlockPos(5, 1, 5);
    helper.setBlock(at, ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get().defaultBlockState());
    ShuttleWorkshopMenu menu = ShuttleModuleGameTests.menu(helper, player, at);

    player.getInventory().setItem(0, new ItemStack((ItemLike) ServusShuttlesItems.SHUTTLE_MK1.get()));
    player.getInventory().setItem(1, new ItemStack((ItemLike) ServusShuttlesItems.SPREADER.get()));
    // Slot index 35 is where the menu maps inventory slot 0, so hotbar + 1 reaches slot 1. The
    // shuttle is quick-moved first, then the Spreader, and the asserts expect the Spreader to end
    // up as the tool of menu.shuttle().
    int hotbar = 35;
    menu.quickMoveStack(player, hotbar);
    menu.quickMoveStack(player, hotbar + 1);

    // tool() gives an Optional of the fitted item, so it is compared against an Optional of the
    // Spreader item.
    helper.assertTrue(ShuttleModules.of(menu.shuttle()).tool()
        .equals(Optional.of(ServusShuttlesItems.SPREADER.get())),
        "the Spreader is the shuttle's tool");
    // The profile comes from the fitted modules plus the tier table of the stats manager.
    ShuttleProfile profile = ShuttleModules.profile(menu.shuttle(),
        ShuttlesStatsManager.INSTANCE.shuttleTiers());
    helper.assertTrue(profile.fieldOnly() && profile.liftless(),
        "a Spreader shuttle is field only and too wide for lifts");
    // Fitting a Spreader run while refusing warehouse and harvest jobs is what keeps this shuttle
    // out of the other kinds of work.
    helper.assertTrue(JobNeeds.SPREADER.fits(profile), "fertilize runs fit it");
    helper.assertTrue(!JobNeeds.WAREHOUSE.fits(profile) && !JobNeeds.HARVESTER.fits(profile),
        "warehouse jobs and harvest runs do not");
    helper.succeed();
  }

  @ServusGameTest(timeoutTicks = 200)
  public static void spreaderTakesNoWarehouseOrHarvestJob(GameTestHelper helper) {
    // The only shuttle is a Spreader: neither a pending harvest nor the rack's stock may send it out.
    BlockPos plot = new BlockPos(5, 1, 5);
    // Ripe wheat is placed before the farm exists, so a harvest becomes due once the head has a
    // crop.
    wheat(helper, plot, CropBlock.MAX_AGE);
    var farm = spreaderFarm(helper, spreader());
    // Cobblestone in the rack gives the network stock that a warehouse job could move.
    WarehouseFixtures.put(farm.rack(), new ItemStack(Items.COBBLESTONE, 10));

    helper.runAfterDelay(2L, () -> {
      // The head is configured two ticks after setup, then 120 more ticks pass for any job to be
      // dispatched.
      FieldFixtures.water(farm.head());
      farm.head().setCrop(new ItemStack(Items.WHEAT_SEEDS));
      helper.runAfterDelay(120L, () -> {
        helper.assertTrue(farm.head().harvestDue(), "the harvest should be due");
        helper.assertTrue(age(helper, plot) == CropBlock.MAX_AGE, "the wheat should still stand");
        // canReach is false because the only shuttle is a Spreader, which the network does not
        // count for warehouse work.
        helper.assertTrue(!FarmFixtures.network(helper).canReach(helper.absolutePos(FarmFixtures.RACK)),
            "a Spreader must not count as a shuttle for warehouse jobs");
        helper.assertTrue(FarmFixtures.out(helper) == 0 && FarmFixtures.network(helper).queuedJobs() == 0,
            "no shuttle should be out and no job queued");
        helper.succeed();
      });
    });
  }

  @ServusGameTest(timeoutTicks = 600)
  public static void afterPlantingDosesFreshPlots(GameTestHelper helper) {
    // An old plot and two freshly planted ones: only the fresh ones get their two doses each.
    BlockPos old = new BlockPos(5, 1, 5);
    BlockPos[] fresh = {new BlockPos(6, 1, 7), new BlockPos(4, 1, 7)};
    // The old plot exists before the farm and is never announced through recheck, so in
    // after-planting mode it must not be dosed.
    wheat(helper, old, 1);
    var farm = spreaderFarm(helper, spreader());
    FarmFixtures.carrier(farm);
    // 20 bone meal in the rack: all 20 are fetched, 4 are spent on the two fresh plots and 16
    // remain in the buffer.
    WarehouseFixtures.put(farm.rack(), new ItemStack(Items.BONE_MEAL, 20));

    helper.runAfterDelay(3L, () -> {
      // Reserve 0, so every bone meal in the rack may be used.
      fertilize(farm, FertilizeMode.AFTER_PLANTING, 0);
      for (BlockPos plot : fresh) {
        planted(helper, farm, plot);
      }
      // Polls for up to 550 ticks until the rack is empty, the buffer holds 16, no shuttle is out
      // and both fresh plots reached at least age 4 from their doses.
      Waits.when(helper, () -> rackMeal(farm) == 0 && buffered(farm) == 16 && FarmFixtures.out(helper) == 0
              && age(helper, fresh[0]) >= 4 && age(helper, fresh[1]) >= 4, 550,
          () -> "the fresh wheat should have two doses each, rack holds " + rackMeal(farm)
              + " bone meal, buffer " + buffered(farm) + ", ages " + age(helper, fresh[0]) + " and "
              + age(helper, fresh[1]) + ", out " + FarmFixtures.out(helper), () -> {
            // Once both plots have had their two doses, nothing is owed and no target is left.
            helper.assertTrue(farm.head().unfedCount() == 0, "no plot should still be owed a dose");
            helper.assertTrue(farm.head().fertilizeTargetCount() == 0, "no plot needs a dose");
            helper.assertTrue(FarmFixtures.noItemsLying(helper), "nothing should drop on the ground");
            helper.succeed();
          });
    });
  }

  @ServusGameTest(timeoutTicks = 200)
  public static void reserveRespected(GameTestHelper helper) {
    // Ten bone meal in the rack and a reserve of ten: the seedling needs a dose, but no Spreader
    // and no supply run leaves.
    BlockPos plot = new BlockPos(5, 1, 5);
    var farm = spreaderFarm(helper, spreader());
    FarmFixtures.carrier(farm);
    // Rack stock equals the reserve of 10, so nothing above the reserve may be taken.
    WarehouseFixtures.put(farm.rack(), new ItemStack(Items.BONE_MEAL, 10));

    helper.runAfterDelay(3L, () -> {
      fertilize(farm, FertilizeMode.AFTER_PLANTING, 10);
      planted(helper, farm, plot);
      helper.runAfterDelay(100L, () -> {
        // The planted seedling is still a target: the reserve blocks supply, not the need for a
        // dose.
        helper.assertTrue(farm.head().fertilizeTargetCount() == 1, "the new wheat needs a dose");
        helper.assertTrue(FarmFixtures.out(helper) == 0 && FarmFixtures.network(helper).queuedJobs() == 0,
            "no Spreader and no supply run should drive out");
        helper.assertTrue(buffered(farm) == 0, "the buffer stays empty");
        helper.assertTrue(WarehouseFixtures.count(farm.rack(), Items.BONE_MEAL) == 10,
            "the rack keeps its 10 bone meal");
        // The head reports the blocked supply as BELOW_RESERVE rather than idling silently.
        helper.assertTrue(farm.head().fertilizeStatus() == FertilizeStatus.BELOW_RESERVE,
            "the status should say below reserve, got " + farm.head().fertilizeStatus());
        helper.succeed();
      });
    });
  }

  @ServusGameTest(timeoutTicks = 900)
  public static void untilRipeShareStopsAtThreshold(GameTestHelper helper) {
    // Four patches, one of them ripe: at a 50 percent share the doses stop once two are ripe.
    BlockPos[] plots = {new BlockPos(5, 1, 5), new BlockPos(6, 1, 7),
        new BlockPos(4, 1, 7), new BlockPos(7, 1, 5)};
    // One ripe plot and three seedlings: one of four is already ripe before any dose.
    wheat(helper, plots[0], CropBlock.MAX_AGE);
    for (int i = 1; i < plots.length; i++) {
      wheat(helper, plots[i], 0);
    }
    var farm = spreaderFarm(helper, spreader());
    FarmFixtures.carrier(farm);
    WarehouseFixtures.put(farm.rack(), new ItemStack(Items.BONE_MEAL, 64));

    helper.runAfterDelay(3L, () -> {
      fertilize(farm, FertilizeMode.UNTIL_RIPE, 0);
      // Steps move the share in tens, so (50 - current) / 10 steps land on 50 percent. From 80
      // that is -3 steps; from 20 it is +3.
      farm.head().stepFertilizePercent((50 - farm.head().fertilizePercent()) / 10);
      // Once two are ripe and the Spreader is home, sixty more ticks show that no further doses follow.
      Waits.when(helper, () -> farm.head().ripeCount() >= 2
          && FarmFixtures.out(helper) == 0 && FarmFixtures.network(helper).queuedJobs() == 0, 850,
          () -> "two of four should be ripe and the Spreader home, ripe "
              + farm.head().ripeCount() + ", out " + FarmFixtures.out(helper), () -> {
            // Snapshots rack plus buffer, so any bone meal spent during the next 60 ticks shows as
            // a drop.
            int stock = rackMeal(farm) + buffered(farm);
            helper.runAfterDelay(60L, () -> {
              // With a 50 percent share, two ripe out of four is the stop point; all four ripe
              // would mean dosing went past it.
              helper.assertTrue(farm.head().ripeCount() < 4, "the doses should stop at the threshold, not ripen everything");
              helper.assertTrue(rackMeal(farm) + buffered(farm) == stock,
                  "no more bone meal should be used once the share is reached");
              helper.assertTrue(FarmFixtures.out(helper) == 0, "the Spreader should stay home");
              helper.assertTrue(farm.head().fertilizeTargetCount() == 0, "no plot needs a dose at the threshold");
              helper.succeed();
            });
          });
    });
  }

  @ServusGameTest(timeoutTicks = 600)
  public static void ripePlotsUntouchedAndLeftoverBackInBuffer(GameTestHelper helper) {
    // Two patches, one of them ripe, the share at 100 percent: the ripe plot gets nothing and the
    // unused bone meal goes back into the buffer. Nothing hits the ground.
    BlockPos ripe = new BlockPos(5, 1, 5);
    BlockPos almost = new BlockPos(6, 1, 7);
    wheat(helper, ripe, CropBlock.MAX_AGE);
    // MAX_AGE - 2 leaves the plot close enough to ripe that the asserts expect a single dose to
    // finish it.
    wheat(helper, almost, CropBlock.MAX_AGE - 2);
    var farm = spreaderFarm(helper, spreader());
    FarmFixtures.carrier(farm);
    WarehouseFixtures.put(farm.rack(), new ItemStack(Items.BONE_MEAL, 20));

    helper.runAfterDelay(3L, () -> {
      fertilize(farm, FertilizeMode.UNTIL_RIPE, 0);
      // Ten steps up push the share to the 100 percent cap, which the next assert confirms.
      farm.head().stepFertilizePercent(10);
      helper.assertTrue(farm.head().fertilizePercent() == 100,
          "the threshold should be 100 percent");
      // One dose goes into the almost ripe plot, the other back into the buffer.
      Waits.when(helper, () -> rackMeal(farm) == 0 && buffered(farm) == 19
          && FarmFixtures.out(helper) == 0 && age(helper, almost) == CropBlock.MAX_AGE, 550,
          () -> "one dose should be used and one put back into the buffer, buffer holds "
              + buffered(farm) + ", rack " + rackMeal(farm) + ", out " + FarmFixtures.out(helper)
              + ", age " + age(helper, almost), () -> {
            helper.assertTrue(age(helper, ripe) == CropBlock.MAX_AGE, "the ripe wheat stays ripe");
            helper.assertTrue(FarmFixtures.noItemsLying(helper), "nothing should drop on the ground");
            // With every plot ripe at a 100 percent share, no further fertilize run is needed.
            helper.assertTrue(FarmFixtures.network(helper).queuedJobs() == 0,
                "at 100 percent ripe no new run is queued");
            helper.succeed();
          });
    });
  }

  @ServusGameTest(timeoutTicks = 100)
  public static void menuChoosesFertilizerAndSettings(GameTestHelper helper) {
    var farm = spreaderFarm(helper, spreader());
    FieldHeadBlockEntity head = farm.head();
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    // Stands the mock player on the block just east of the head.
    player.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(FarmFixtures.HEAD).east()));
    // Opens the head's menu and makes it the player's open menu; the static chooseFertilizer calls
    // act through that open menu, as the last check shows.
    FieldHeadMenu menu = new FieldHeadMenu(1, player.getInventory(), head);
    player.containerMenu = menu;

    helper.assertTrue(head.fertilizer().isEmpty() && head.fertilizeMode() == FertilizeMode.OFF
        && !head.fertilizing(), "a new head does not fertilize");
    // A new head takes its reserve from the manager's fertilizer_reserve setting.
    helper.assertTrue(head.reserve() == ShuttlesStatsManager.INSTANCE.fertilizerReserve(),
        "the reserve starts at fertilizer_reserve");

    // Choosing takes a full item id, or none for off.
    helper.assertTrue(FieldHeadMenu.chooseFertilizer(player, id(Items.BONE_MEAL)), "bone meal should be taken");
    helper.assertTrue(head.fertilizer().is(Items.BONE_MEAL), "bone meal is the fertilizer");
    // Cobblestone is refused as a fertilizer, and an id missing from the item registry is refused
    // as well; neither changes the chosen bone meal.
    helper.assertTrue(!FieldHeadMenu.chooseFertilizer(player, id(Items.COBBLESTONE)), "cobblestone should be refused");
    helper.assertTrue(!FieldHeadMenu.chooseFertilizer(player,
        Optional.of(Identifier.fromNamespaceAndPath("servus_shuttles", "no_such_item"))),
        "an unknown id should be refused");
    helper.assertTrue(head.fertilizer().is(Items.BONE_MEAL), "refused ids change nothing");

    // The mode button and the + button for the share.
    menu.clickMenuButton(player, 3 + FertilizeMode.UNTIL_RIPE.ordinal());
    helper.assertTrue(head.fertilizeMode() == FertilizeMode.UNTIL_RIPE && head.fertilizing(),
        "the mode button sets Until ripe share");
    int percent = head.fertilizePercent();
    menu.clickMenuButton(player, 7);
    // Math.min covers a share that was already at 100, where + has no effect.
    helper.assertTrue(head.fertilizePercent() == Math.min(100, percent + 10),
        "+ raises the fertilize threshold");

    // The reserve can be typed, negative values stop at zero.
    BlockPos pos = helper.absolutePos(FarmFixtures.HEAD);
    // The reserve starts at 5, so clamping -10 down to 0 is visibly a change.
    head.setReserve(5L);
    // setAmount takes the head's absolute position, not the test-relative one.
    FieldHeadMenu.setAmount(player, pos, FieldAmount.RESERVE, -10L);
    helper.assertTrue(head.reserve() == 0, "-10 typed stops at 0, got " + head.reserve());
    FieldHeadMenu.setAmount(player, pos, FieldAmount.RESERVE, 21L);
    helper.assertTrue(head.reserve() == 21, "21 typed makes 21, got " + head.reserve());
    // Unknown buttons are refused.
    helper.assertTrue(!menu.clickMenuButton(player, 99), "unknown buttons are refused");

    // The settings survive saving.
    CompoundTag tag = head.saveWithFullMetadata(helper.getLevel().registryAccess());
    FieldHeadBlockEntity copy = new FieldHeadBlockEntity(head.getBlockPos(), head.getBlockState());
    copy.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
        helper.getLevel().registryAccess(), tag));
    helper.assertTrue(copy.fertilizer().is(Items.BONE_MEAL)
        && copy.fertilizeMode() == FertilizeMode.UNTIL_RIPE
        && copy.fertilizePercent() == head.fertilizePercent() && copy.reserve() == 21,
        "the settings should survive saving");

    // Off clears the fertilizer.
    helper.assertTrue(FieldHeadMenu.chooseFertilizer(player, Optional.empty()), "Off should be taken");
    helper.assertTrue(head.fertilizer().isEmpty() && !head.fertilizing(), "Off clears the fertilizer");

    // Choosing only works with the head's menu open.
    player.containerMenu = player.inventoryMenu;
    helper.assertTrue(!FieldHeadMenu.chooseFertilizer(player, id(Items.BONE_MEAL))
            && head.fertilizer().isEmpty(), "without the head's menu open nothing changes");
    helper.succeed();
  }

  /**
   * Wraps the item's registry id in an Optional, the form chooseFertilizer takes; an empty
   * Optional means off.
   */
  private static Optional<Identifier> id(Item item) {
    return Optional.of(BuiltInRegistries.ITEM.getKey(item));
  }
}
