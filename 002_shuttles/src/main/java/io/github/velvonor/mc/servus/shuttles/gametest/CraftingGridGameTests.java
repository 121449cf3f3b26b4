package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

public final class CraftingGridGameTests {

  /**
   * The menu is opened at TERMINAL, so this must be the terminal's block in the warehouse built
   * from ORIGIN.
   */
  private static final BlockPos ORIGIN = new BlockPos(4, 1, 2);
  private static final BlockPos TERMINAL = new BlockPos(5, 1, 3);

  private CraftingGridGameTests() {}

  /** A fully wired mini-warehouse plus a terminal menu and a mock player, once the bay is live. */
  private static void setup(GameTestHelper helper, int planks, Consumer<Fixture> test) {
    var warehouse =
        MiniWarehouse.build(helper, ORIGIN).withTerminal().stock(new ItemStack(Items.OAK_PLANKS, planks));
    var rack = warehouse.rack();
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    // Ten ticks give the warehouse time to come online; the online check below fails the test if
    // it has not.
    helper.runAfterDelay(10, () -> {
      StorageTerminalMenu menu = TerminalWiring.menu(helper, player, TERMINAL);
      helper.assertTrue(menu.stock().online(), "warehouse should be online");
      test.accept(new Fixture(menu, rack, player));
    });
  }

  /** The menu, its rack, and the mock player. */
  private record Fixture(StorageTerminalMenu menu, HeavyRackBlockEntity rack, Player player) {
    /**
     * Counts only what the rack stores, not what sits in the grid or the player's inventory.
     */
    int planks() {
      return WarehouseFixtures.count(rack, Items.OAK_PLANKS);
    }
  }

  /** Two planks stacked in the grid's middle column: the stick recipe. */
  private static void sticksPattern(StorageTerminalMenu menu, int count) {
    // Grid slots are numbered row by row from 0, so slots 1 and 4 are the top and middle of the
    // centre column.
    menu.craftSlots().setItem(1, new ItemStack(Items.OAK_PLANKS, count));
    menu.craftSlots().setItem(4, new ItemStack(Items.OAK_PLANKS, count));
  }

  private static ItemStack result(StorageTerminalMenu menu) {
    return menu.getSlot(menu.resultIndex()).getItem();
  }

  private static boolean gridEmpty(StorageTerminalMenu menu) {
    // Nine slots cover the whole 3x3 grid.
    for (int slot = 0; slot < 9; slot++) {
      if (!menu.craftSlots().getItem(slot).isEmpty()) {
        return false;
      }
    }
    return true;
  }

  @ServusGameTest(timeoutTicks = 100)
  public static void gridCraftsSticks(GameTestHelper helper) {
    // The result shows four sticks, the pickup hands them over, and the grid is never
    // refilled from the warehouse.
    setup(helper, 10, f -> {
      sticksPattern(f.menu(), 1);
      helper.assertTrue(
          result(f.menu()).is(Items.STICK) && result(f.menu()).getCount() == 4,
          "the result shows four sticks, got " + result(f.menu()));
      // The plank pair yields four sticks.
      f.menu().clicked(f.menu().resultIndex(), 0, ContainerInput.PICKUP, f.player());
      helper.assertTrue(
          f.menu().getCarried().is(Items.STICK) && f.menu().getCarried().getCount() == 4,
          "the cursor holds four sticks, got " + f.menu().getCarried());
      helper.assertTrue(gridEmpty(f.menu()), "the grid is not refilled from the warehouse");
      // An unchanged rack count shows that no plank was drawn from storage.
      helper.assertTrue(f.planks() == 10, "the rack keeps its planks, holds " + f.planks());
      helper.succeed();
    });
  }

  @ServusGameTest(timeoutTicks = 100)
  public static void gridShiftCraftUsesOnlyGrid(GameTestHelper helper) {
    // Shift-click craft sends the batch to the inventory, drawing only what the grid holds:
    // one plank pair yields four sticks.
    setup(helper, 6, f -> {
      sticksPattern(f.menu(), 1);
      // With one plank in each slot only one craft fits, so a shift-click batch gives exactly four
      // sticks.
      f.menu().clicked(f.menu().resultIndex(), 0, ContainerInput.QUICK_MOVE, f.player());
      int sticks = f.player().getInventory().countItem(Items.STICK);
      helper.assertTrue(sticks == 4, "four sticks in the inventory, got " + sticks);
      helper.assertTrue(gridEmpty(f.menu()), "the grid is empty");
      helper.assertTrue(f.planks() == 6, "the rack keeps its planks, holds " + f.planks());
      helper.succeed();
    });
  }

  @ServusGameTest(timeoutTicks = 100)
  public static void gridDoesNotRefillFromRack(GameTestHelper helper) {
    // Ingredients used up by a craft are not replaced from the warehouse.
    setup(helper, 32, f -> {
      sticksPattern(f.menu(), 1);
      f.menu().clicked(f.menu().resultIndex(), 0, ContainerInput.PICKUP, f.player());
      helper.assertTrue(gridEmpty(f.menu()) && result(f.menu()).isEmpty(),
          "the grid stays empty after the craft");
      helper.assertTrue(f.planks() == 32,
          "the rack keeps its 32 planks, holds " + f.planks());
      helper.succeed();
    });
  }

  @ServusGameTest(timeoutTicks = 100)
  public static void gridFillFromInventoryOnly(GameTestHelper helper) {
    // Filling the grid takes what the inventory holds (here: the coal), but never pulls from
    // the warehouse what the inventory does not hold, so the plank slot remains empty, even
    // with the rack stocked with planks.
    setup(helper, 10, f -> {
      f.player().getInventory().add(new ItemStack(Items.COAL, 3));
      // One entry per grid slot; an empty list leaves that slot empty.
      List<List<ItemStack>> options = new ArrayList<>();
      for (int slot = 0; slot < 9; slot++) {
        options.add(List.of());
      }
      // Same centre-column slots as the stick pattern.
      options.set(1, List.of(new ItemStack(Items.COAL)));
      options.set(4, List.of(new ItemStack(Items.OAK_PLANKS)));
      f.menu().fillGrid(options, false);
      helper.assertTrue(
          f.menu().craftSlots().getItem(1).is(Items.COAL), "coal in slot 1 from the player");
      helper.assertTrue(
          f.menu().craftSlots().getItem(4).isEmpty(),
          "no planks: the player has none and the rack gives none");
      helper.assertTrue(f.planks() == 10, "the rack keeps its planks");
      // Three coal were added and one went into the grid, leaving 2.
      helper.assertTrue(f.player().getInventory().countItem(Items.COAL) == 2,
          "one coal left the inventory");
      helper.succeed();
    });
  }

  @ServusGameTest(timeoutTicks = 400)
  public static void gridClearStores(GameTestHelper helper) {
    // Clearing empties the grid, and the warehouse gets the items back through the
    // terminal's input.
    setup(helper, 4, f -> {
      sticksPattern(f.menu(), 1);
      f.menu().clearGrid();
      helper.assertTrue(gridEmpty(f.menu()), "the grid is empty");
      helper.assertTrue(result(f.menu()).isEmpty(), "no result without ingredients");
      // Returning items travel through the terminal's input over time, so this polls for up to 350
      // ticks, within the 400-tick timeout. Two planks back onto the stocked four gives 6.
      Waits.when(
          helper,
          () -> f.planks() == 6,
          350,
          () -> "the rack should get the two planks back through the input, holds " + f.planks(),
          helper::succeed);
    });
  }

  @ServusGameTest(timeoutTicks = 400)
  public static void gridCloseStores(GameTestHelper helper) {
    // On close the grid is emptied into the warehouse, not into the player's inventory.
    setup(helper, 4, f -> {
      f.menu().craftSlots().setItem(0, new ItemStack(Items.OAK_PLANKS, 3));
      // Closing the menu; the three planks from slot 0 should reach the rack, 4 + 3 = 7.
      f.menu().removed(f.player());
      helper.assertTrue(
          f.player().getInventory().countItem(Items.OAK_PLANKS) == 0,
          "nothing went to the player");
      Waits.when(
          helper,
          () -> f.planks() == 7,
          350,
          () -> "the rack should get three planks back through the input, holds " + f.planks(),
          helper::succeed);
    });
  }
}
