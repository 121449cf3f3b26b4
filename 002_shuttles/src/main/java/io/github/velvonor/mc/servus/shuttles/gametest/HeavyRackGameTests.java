/*
 * Game tests for the heavy rack block. They cover placement, stacking, the crafting recipe's
 * choice of wood, how the wood value survives placing, dropping and dismantling, and how
 * neighbouring racks join into sections of at most three bays. They also cover the shared section
 * menu, breaking a single bay, side clicks, the carrot and climbing. Racks are mostly placed the
 * way a player would place them: a mock survival player uses a rack item, aimed at the target
 * cell's top face. The tests then read the FACING, LEFT and RIGHT block state properties, the
 * block entities and the menus. Some checks wait two ticks with runAfterDelay before asserting;
 * others assert right after placing.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.block.BlockEntityItems;
import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.shuttles.menu.HeavyRackMenu;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlock;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rack.RackClimbing;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class HeavyRackGameTests {

  private HeavyRackGameTests() {}

  /**
   * Relative base of the stacking test; the second rack goes in the cell directly above it.
   */
  private static final BlockPos STACK_BASE = new BlockPos(10, 1, 10);

  @ServusGameTest(timeoutTicks = 100)
  public static void rackOnRackCopiesFacing(GameTestHelper helper) {
    // The bottom rack is set to face east, which differs from the direction the player is turned,
    // so the final assertion can tell a copied facing apart from one taken from the player.
    WarehouseFixtures.rack(helper, STACK_BASE, Direction.EAST);

    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    player.setYRot(Direction.SOUTH.toYRot());

    // The hit targets the empty cell above the base itself with face UP; the rack is expected in
    // that same cell, as the assertion reads STACK_BASE.above().
    BlockPos above = helper.absolutePos(STACK_BASE.above());
    BlockHitResult hit =
        new BlockHitResult(Vec3.atCenterOf(above), Direction.UP, above, false);
    ItemStack rackItem = new ItemStack(ServusShuttlesBlocks.HEAVY_RACK.get());
    player.setItemInHand(InteractionHand.MAIN_HAND, rackItem);
    // The interaction result is kept only for the failure message, so that a refused placement
    // shows why.
    InteractionResult placed = rackItem.useOn(
        new net.minecraft.world.item.context.UseOnContext(player, InteractionHand.MAIN_HAND, hit));

    // Checks wait two ticks after the placement before reading the state above.
    helper.runAfterDelay(2, () -> {
      BlockState top = helper.getBlockState(STACK_BASE.above());
      helper.assertTrue(
          top.getBlock() instanceof HeavyRackBlock,
          "a rack should have been placed on top, got " + top.getBlock() + " result " + placed);
      helper.assertTrue(
          top.getValue(HeavyRackBlock.FACING) == Direction.EAST,
          "the top rack should face east like the one below");
      helper.succeed();
    });
  }

  /**
   * Relative position shared by the wood tests; each test gets its own structure, so reusing it
   * does not clash.
   */
  private static final BlockPos WOOD_RACK = new BlockPos(2, 1, 2);

  /** A 3x3 crafting grid with these planks and iron corners assembles the recipe. */
  private static ItemStack craftRack(GameTestHelper helper, Item left, Item middle, Item right) {
    // Grid is row-major: iron in the four corners, empty top and bottom middles, and the three
    // given planks across the middle row, left to right.
    ItemStack iron = new ItemStack(Items.IRON_INGOT);
    net.minecraft.world.item.crafting.CraftingInput input =
        net.minecraft.world.item.crafting.CraftingInput.of(
            3,
            3,
            java.util.List.of(
                iron,
                ItemStack.EMPTY,
                iron,
                new ItemStack(left),
                new ItemStack(middle),
                new ItemStack(right),
                iron,
                ItemStack.EMPTY,
                iron));
    // Looks the recipe up by the key servus_shuttles:heavy_rack; orElseThrow makes the test fail
    // outright if that recipe is not loaded.
    net.minecraft.world.item.crafting.RecipeHolder<?> holder = helper.getLevel()
        .recipeAccess()
        .byKey(ServusRecipes.key(Identifier.fromNamespaceAndPath("servus_shuttles", "heavy_rack")))
        .orElseThrow();
    net.minecraft.world.item.crafting.CraftingRecipe recipe =
        (net.minecraft.world.item.crafting.CraftingRecipe) holder.value();
    // Matching is asserted before assembling, so a grid the recipe rejects fails here with a clear
    // message instead of yielding a wrong result.
    helper.assertTrue(recipe.matches(input, helper.getLevel()), "the rack recipe should match the grid");
    return recipe.assemble(input);
  }

  /**
   * The RACK_WOOD component and wood() are compared against this registry key, so wood is stored
   * as the plank block's identifier.
   */
  private static Identifier idOf(net.minecraft.world.level.block.Block block) {
    return BuiltInRegistries.BLOCK.getKey(block);
  }

  /** The crafted rack takes the wood most planks share, or the middle plank when all differ. */
  @ServusGameTest(timeoutTicks = 20)
  public static void rackRecipePicksWood(GameTestHelper helper) {
    // All three middle planks are spruce, so the majority is unanimous; one craft must also yield
    // a stack of 3.
    ItemStack spruce = craftRack(helper, Items.SPRUCE_PLANKS, Items.SPRUCE_PLANKS, Items.SPRUCE_PLANKS);
    helper.assertTrue(spruce.is(ServusShuttlesItems.HEAVY_RACK.get()), "the result is a rack");
    helper.assertTrue(
        spruce.getCount() == 3,
        "one craft gives three racks, got " + spruce.getCount());
    helper.assertTrue(
        idOf(Blocks.SPRUCE_PLANKS).equals(spruce.get(ServusShuttlesComponents.RACK_WOOD.get())),
        "three spruce planks give spruce");

    // Oak, spruce, oak: oak holds two of three, so the majority rule wins even though the middle
    // plank is spruce.
    ItemStack majority = craftRack(helper, Items.OAK_PLANKS, Items.SPRUCE_PLANKS, Items.OAK_PLANKS);
    helper.assertTrue(
        idOf(Blocks.OAK_PLANKS).equals(majority.get(ServusShuttlesComponents.RACK_WOOD.get())),
        "oak, spruce, oak gives oak");

    // Birch, spruce, oak: no wood repeats, so the middle plank, spruce, decides.
    ItemStack middle = craftRack(helper, Items.BIRCH_PLANKS, Items.SPRUCE_PLANKS, Items.OAK_PLANKS);
    helper.assertTrue(
        idOf(Blocks.SPRUCE_PLANKS).equals(middle.get(ServusShuttlesComponents.RACK_WOOD.get())),
        "birch, spruce, oak gives spruce");
    helper.succeed();
  }

  /**
   * The wood survives the life of a rack: placed from the item, dropped, and dismantled.
   */
  @ServusGameTest(timeoutTicks = 100)
  public static void rackKeepsWood(GameTestHelper helper) {
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    BlockPos absolute = helper.absolutePos(WOOD_RACK);

    ItemStack rackItem = new ItemStack(ServusShuttlesBlocks.HEAVY_RACK.get());
    // The wood component is set on the item before placing, so the placed block entity must take
    // it from the item.
    rackItem.set(ServusShuttlesComponents.RACK_WOOD.get(), idOf(Blocks.SPRUCE_PLANKS));
    player.setItemInHand(InteractionHand.MAIN_HAND, rackItem);
    rackItem.useOn(
        new net.minecraft.world.item.context.UseOnContext(
            player,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(absolute), Direction.UP, absolute, false)));

    helper.runAfterDelay(2, () -> {
      // The block entity must exist at the placed cell; its wood is then read back as the first of
      // three checks.
      HeavyRackBlockEntity rack =
          helper.getBlockEntity(WOOD_RACK, HeavyRackBlockEntity.class);
      helper.assertTrue(
          idOf(Blocks.SPRUCE_PLANKS).equals(rack.wood()),
          "the placed rack remembers spruce, had " + rack.wood());

      // The drops are computed with the block entity passed in, so the loot can read its wood;
      // exactly one stack is expected and it must carry spruce.
      java.util.List<ItemStack> drops = net.minecraft.world.level.block.Block.getDrops(
          helper.getBlockState(WOOD_RACK), helper.getLevel(), absolute, rack);
      helper.assertTrue(
          drops.size() == 1 && HeavyRackBlockEntity.woodOf(drops.get(0)).equals(idOf(Blocks.SPRUCE_PLANKS)),
          "the dropped rack carries spruce, drops " + drops);

      ItemStack dismantled = new ItemStack(ServusShuttlesBlocks.HEAVY_RACK.get());
      // Dismantling is modelled by saving the block entity into a fresh rack item; woodOf must
      // then read spruce back from that item.
      BlockEntityItems.saveToItem(rack, dismantled, helper.getLevel().registryAccess());
      helper.assertTrue(
          HeavyRackBlockEntity.woodOf(dismantled).equals(idOf(Blocks.SPRUCE_PLANKS)),
          "the dismantled rack carries spruce");
      helper.succeed();
    });
  }

  /** A rack without wood is oak. */
  @ServusGameTest(timeoutTicks = 20)
  public static void rackWithoutWoodIsOak(GameTestHelper helper) {
    // The fixture places a rack without setting any wood, so both the block entity and a bare item
    // must fall back to oak.
    HeavyRackBlockEntity rack = WarehouseFixtures.rack(helper, WOOD_RACK, Direction.NORTH);
    helper.assertTrue(idOf(Blocks.OAK_PLANKS).equals(rack.wood()), "a rack without wood is oak");
    helper.assertTrue(
        idOf(Blocks.OAK_PLANKS).equals(HeavyRackBlockEntity.woodOf(new ItemStack(ServusShuttlesBlocks.HEAVY_RACK.get()))),
        "a rack item without wood is oak");
    helper.succeed();
  }

  /**
   * Same placement as placeRackByHand, except that the given plank block is written to the item's
   * wood component first.
   */
  private static void placeWoodRack(
      GameTestHelper helper, Player player, BlockPos pos, Block planks) {
    BlockPos absolute = helper.absolutePos(pos);
    ItemStack rackItem = new ItemStack(ServusShuttlesBlocks.HEAVY_RACK.get());
    rackItem.set(ServusShuttlesComponents.RACK_WOOD.get(), idOf(planks));
    player.setItemInHand(InteractionHand.MAIN_HAND, rackItem);
    rackItem.useOn(
        new net.minecraft.world.item.context.UseOnContext(
            player,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(absolute), Direction.UP, absolute, false)));
  }

  /**
   * An oak rack next to spruce does not join, two spruce racks join, and a rack stacked on
   * another copies its facing.
   */
  @ServusGameTest(timeoutTicks = 100)
  public static void rackJoinsOnlySameWood(GameTestHelper helper) {
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    // Yaw 0 makes the placed racks face north, as the first assertion checks; facing north, LEFT
    // looks west toward lower x and RIGHT looks east toward higher x.
    player.setYRot(0.0F);
    BlockPos oak = new BlockPos(1, 1, 4);
    BlockPos spruce = new BlockPos(2, 1, 4);
    BlockPos spruce2 = new BlockPos(3, 1, 4);
    // The top rack is spruce placed on the oak rack, so copying the facing when stacking does not
    // depend on the two woods matching.
    BlockPos top = new BlockPos(1, 2, 4);
    placeWoodRack(helper, player, oak, Blocks.OAK_PLANKS);
    placeWoodRack(helper, player, spruce, Blocks.SPRUCE_PLANKS);
    placeWoodRack(helper, player, spruce2, Blocks.SPRUCE_PLANKS);
    placeWoodRack(helper, player, top, Blocks.SPRUCE_PLANKS);

    helper.runAfterDelay(2, () -> {
      helper.assertTrue(
          helper.getBlockState(spruce).getValue(HeavyRackBlock.FACING) == Direction.NORTH,
          "racks face north");
      // Oak at x 1 and spruce at x 2 are adjacent but must both keep a post on the shared side.
      helper.assertTrue(
          !helper.getBlockState(spruce).getValue(HeavyRackBlock.LEFT),
          "spruce does not join the oak beside it");
      helper.assertTrue(
          !helper.getBlockState(oak).getValue(HeavyRackBlock.RIGHT),
          "oak does not join the spruce beside it");
      // The spruce racks at x 2 and x 3 share a wood and sit side by side, so each flags the
      // other.
      helper.assertTrue(
          helper.getBlockState(spruce).getValue(HeavyRackBlock.RIGHT)
              && helper.getBlockState(spruce2).getValue(HeavyRackBlock.LEFT),
          "two spruce racks join");
      helper.assertTrue(
          helper.getBlockState(top).getValue(HeavyRackBlock.FACING) == Direction.NORTH,
          "the stacked rack copies the facing");
      helper.succeed();
    });
  }

  /**
   * The item gets no wood component, so each rack placed this way is oak; racks placed this way
   * therefore always share a wood, and only the section rules decide joins.
   */
  private static void placeRackByHand(GameTestHelper helper, Player player, BlockPos pos) {
    BlockPos absolute = helper.absolutePos(pos);
    BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(absolute), Direction.UP, absolute, false);
    ItemStack rackItem = new ItemStack(ServusShuttlesBlocks.HEAVY_RACK.get());
    player.setItemInHand(InteractionHand.MAIN_HAND, rackItem);
    rackItem.useOn(
        new net.minecraft.world.item.context.UseOnContext(player, InteractionHand.MAIN_HAND, hit));
  }

  /**
   * Reads a side flag of the rack at the given x on the fixed row y 1, z 11 used by the section
   * tests.
   */
  private static boolean joined(
      GameTestHelper helper, int x, net.minecraft.world.level.block.state.properties.BooleanProperty side) {
    return helper.getBlockState(new BlockPos(x, 1, 11)).getValue(side);
  }

  /**
   * A section holds at most three bays, so a rack never joins onto a full section beside it.
   */
  @ServusGameTest(timeoutTicks = 100)
  public static void rackSectionsStayPut(GameTestHelper helper) {
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    player.setYRot(0.0F);
    // Places bays at x 4, 5 and 6; the assertions follow with no delay, so neighbour flags must
    // update during placement itself.
    for (int x = 4; x <= 6; x++) {
      placeRackByHand(helper, player, new BlockPos(x, 1, 11));
    }
    helper.assertTrue(joined(helper, 4, HeavyRackBlock.RIGHT) && joined(helper, 5, HeavyRackBlock.LEFT), "bays 4 and 5 join");
    helper.assertTrue(joined(helper, 5, HeavyRackBlock.RIGHT) && joined(helper, 6, HeavyRackBlock.LEFT), "bays 5 and 6 join");
    // A full section of three keeps a post at each outer end: no LEFT on x 4 and no RIGHT on x 6.
    helper.assertTrue(!joined(helper, 4, HeavyRackBlock.LEFT) && !joined(helper, 6, HeavyRackBlock.RIGHT), "the section has posts at both ends");

    // A fourth rack to the right does not reach over the section boundary.
    placeRackByHand(helper, player, new BlockPos(7, 1, 11));
    helper.assertTrue(
        !joined(helper, 6, HeavyRackBlock.RIGHT) && !joined(helper, 7, HeavyRackBlock.LEFT),
        "a fourth bay on the right stands alone");

    // Nor on the left.
    placeRackByHand(helper, player, new BlockPos(3, 1, 11));
    helper.assertTrue(
        !joined(helper, 4, HeavyRackBlock.LEFT) && !joined(helper, 3, HeavyRackBlock.RIGHT),
        "a fourth bay on the left stands alone");
    // Adding the lone bays at x 7 and x 3 must not alter the joins inside the full section.
    helper.assertTrue(
        joined(helper, 4, HeavyRackBlock.RIGHT) && joined(helper, 6, HeavyRackBlock.LEFT),
        "the first three are unchanged");

    // The right pair forms its own section without touching the full one.
    placeRackByHand(helper, player, new BlockPos(8, 1, 11));
    // The bays at x 7 and x 8 form a new section of two, while x 7 keeps its post toward the full
    // section.
    helper.assertTrue(
        joined(helper, 7, HeavyRackBlock.RIGHT) && joined(helper, 8, HeavyRackBlock.LEFT),
        "a fifth bay joins the lone fourth");
    helper.assertTrue(
        !joined(helper, 7, HeavyRackBlock.LEFT), "the fourth still does not join the full section");
    helper.succeed();
  }

  /**
   * The upper row joins only where the racks below it are joined.
   */
  @ServusGameTest(timeoutTicks = 100)
  public static void upperRowFollowsLowerSections(GameTestHelper helper) {
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    player.setYRot(0.0F);
    // Lower row x 1 to 5 splits into sections 1-3 and 4-5, since a section stops at three.
    for (int x = 1; x <= 5; x++) {
      placeRackByHand(helper, player, new BlockPos(x, 1, 11));
    }
    helper.assertTrue(!joined(helper, 3, HeavyRackBlock.RIGHT), "lower row splits after the third bay");

    // The upper row is offset by one, x 2 to 6, so its bays sit over both lower sections and over
    // empty ground at x 6.
    for (int x = 2; x <= 6; x++) {
      placeRackByHand(helper, player, new BlockPos(x, 2, 11));
    }
    BlockState up2 = helper.getBlockState(new BlockPos(2, 2, 11));
    BlockState up3 = helper.getBlockState(new BlockPos(3, 2, 11));
    BlockState up4 = helper.getBlockState(new BlockPos(4, 2, 11));
    BlockState up5 = helper.getBlockState(new BlockPos(5, 2, 11));
    BlockState up6 = helper.getBlockState(new BlockPos(6, 2, 11));
    // Upper 2 and 3 both stand over the lower section 1-3, so they join.
    helper.assertTrue(up2.getValue(HeavyRackBlock.RIGHT) && up3.getValue(HeavyRackBlock.LEFT), "upper 2 and 3 join like below");
    // Upper 3 and 4 stand over different lower sections, so the upper row keeps a post there as
    // well.
    helper.assertTrue(
        !up3.getValue(HeavyRackBlock.RIGHT) && !up4.getValue(HeavyRackBlock.LEFT),
        "upper row splits above the lower post");
    helper.assertTrue(up4.getValue(HeavyRackBlock.RIGHT) && up5.getValue(HeavyRackBlock.LEFT), "upper 4 and 5 join like below");
    // Upper 5 stands over the last bay of lower section 4-5, and upper 6 has no rack below, so
    // they stay apart.
    helper.assertTrue(
        !up5.getValue(HeavyRackBlock.RIGHT) && !up6.getValue(HeavyRackBlock.LEFT),
        "upper 6 has no rack below and the rack below 5 ends its section");
    helper.succeed();
  }

  /**
   * A rack placed between two lone bays joins both of them.
   */
  @ServusGameTest(timeoutTicks = 100)
  public static void gapFillerJoinsBothLoneBays(GameTestHelper helper) {
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    player.setYRot(0.0F);
    // Placement order matters: 1 to 3 fill a section, 4 is then lone, 6 is placed with a gap, and
    // 5 fills the gap last.
    for (int x : new int[] {1, 2, 3, 4, 6, 5}) {
      placeRackByHand(helper, player, new BlockPos(x, 1, 11));
    }
    helper.assertTrue(
        !joined(helper, 3, HeavyRackBlock.RIGHT) && !joined(helper, 4, HeavyRackBlock.LEFT),
        "the fourth bay stands apart from the first three");
    // Bay 5 joins both lone bays, giving the section 4-5-6 of three bays.
    helper.assertTrue(
        joined(helper, 4, HeavyRackBlock.RIGHT) && joined(helper, 5, HeavyRackBlock.LEFT),
        "filler joins the fourth");
    helper.assertTrue(
        joined(helper, 5, HeavyRackBlock.RIGHT) && joined(helper, 6, HeavyRackBlock.LEFT),
        "filler joins the sixth");
    helper.succeed();
  }

  /**
   * Places a row of racks at z 6 from {@code first} to {@code last} and stands the player in
   * front of the second one.
   */
  private static net.minecraft.world.entity.player.Player rackRow(
      GameTestHelper helper, int first, int last) {
    // Each racks are placed with yaw 0, so they face north; z 5, where the player stands, is the
    // cell just north of the row, in front of the racks.
    Player player = helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
    player.setYRot(0.0F);
    for (int x = first; x <= last; x++) {
      placeRackByHand(helper, player, new BlockPos(x, 1, 6));
    }
    player.setPos(net.minecraft.world.phys.Vec3.atBottomCenterOf(
        helper.absolutePos(new BlockPos(first + 1, 1, 5))));
    return player;
  }

  /**
   * Reads the block entity of the rack at the given x on the row used by rackRow, y 1 and z 6.
   */
  private static HeavyRackBlockEntity rackAt(GameTestHelper helper, int x) {
    return helper.getBlockEntity(new BlockPos(x, 1, 6), HeavyRackBlockEntity.class);
  }

  /**
   * Three joined racks open together: the menu shows all of their bays, in order, and every
   * member of the section opens the same section.
   */
  @ServusGameTest(timeoutTicks = 100)
  public static void rackSectionSharesMenu(GameTestHelper helper) {
    Player player = rackRow(helper, 2, 4);
    HeavyRackBlockEntity left = rackAt(helper, 2);
    HeavyRackBlockEntity middle = rackAt(helper, 3);
    HeavyRackBlockEntity right = rackAt(helper, 4);
    // Bay is the slot count of a single rack's item handler; the section menu is expected to hold
    // three of these in a row.
    int bay = left.items().getSlots();
    for (int slot = 0; slot < bay; slot++) {
      // The whole left bay is filled with full stone stacks, so that a later quick move has to
      // skip it.
      left.items().setStackInSlot(slot, new ItemStack(Items.STONE, 64));
    }
    middle.items().setStackInSlot(0, new ItemStack(Items.DIRT, 5));
    right.items().setStackInSlot(0, new ItemStack(Items.SAND, 7));

    // The menu is opened from the middle bay, yet its slots must start with the left bay.
    HeavyRackMenu menu = HeavyRackMenu.forSection(1, player.getInventory(), middle);
    helper.assertTrue(
        menu.rackSlots() == 3 * bay, "a section of three shows " + 3 * bay + " slots, had " + menu.rackSlots());
    // Rows round up: for example 12 slots per bay give 36 slots, and (36 + 8) / 9 = 4 rows.
    helper.assertTrue(menu.rows() == (3 * bay + 8) / 9, "the GUI has a row per nine slots, had " + menu.rows());
    helper.assertTrue(menu.getSlot(0).getItem().is(Items.STONE), "the left bay comes first");
    helper.assertTrue(menu.getSlot(bay).getItem().is(Items.DIRT), "the middle bay follows the left one");
    helper.assertTrue(menu.getSlot(2 * bay).getItem().is(Items.SAND), "the right bay comes last");

    // Opened from the left bay with another container id, the menu must list the same bays as the
    // one opened from the middle.
    HeavyRackMenu fromLeft = HeavyRackMenu.forSection(2, player.getInventory(), left);
    helper.assertTrue(fromLeft.bays().equals(menu.bays()), "every bay of the section opens the same bays");

    helper.assertTrue(menu.stillValid(player), "the menu is valid while the section stands");
    player.getInventory().setItem(0, new ItemStack(Items.APPLE, 30));
    // Player slots follow the rack slots in the menu; the assertion that inventory slot 0 empties
    // shows that index rackSlots + 27 is hotbar slot 0.
    menu.quickMoveStack(player, menu.rackSlots() + 27);
    helper.assertTrue(player.getInventory().getItem(0).isEmpty(), "the apples left the hotbar");
    // The left bay is full, and middle slot 0 holds dirt, so the 30 apples must land in middle
    // slot 1.
    helper.assertTrue(
        middle.items().getStackInSlot(1).is(Items.APPLE)
            && middle.items().getStackInSlot(1).getCount() == 30,
        "with the left bay full, the apples land in the middle bay, had "
            + middle.items().getStackInSlot(1));
    helper.succeed();
  }

  /**
   * Breaking one bay of a section drops only that bay's contents; the other bay keeps its stock.
   */
  @ServusGameTest(timeoutTicks = 100)
  public static void rackBayBreaksAlone(GameTestHelper helper) {
    // Two racks at x 2 and 3 form a section of two bays.
    rackRow(helper, 2, 3);
    rackAt(helper, 2).items().setStackInSlot(0, new ItemStack(Items.DIRT, 5));
    rackAt(helper, 3).items().setStackInSlot(0, new ItemStack(Items.SAND, 7));

    // Only the right bay is destroyed; its sand should drop, while the left bay's dirt stays in
    // its slot.
    helper.destroyBlock(new BlockPos(3, 1, 6));

    helper.runAfterDelay(2, () -> {
      helper.assertItemEntityPresent(Items.SAND, new BlockPos(3, 1, 6), 2.0);
      // The wider 4.0 radius also takes in the left bay's cell, so no dirt may appear anywhere
      // near either bay.
      helper.assertItemEntityNotPresent(Items.DIRT, new BlockPos(3, 1, 6), 4.0);
      ItemStack kept = rackAt(helper, 2).items().getStackInSlot(0);
      helper.assertTrue(
          kept.is(Items.DIRT) && kept.getCount() == 5, "the left bay keeps its dirt, had " + kept);
      helper.succeed();
    });
  }

  /**
   * The menu belongs to the section it was opened on: it stops being valid as soon as a bay of
   * that section is gone.
   */
  @ServusGameTest(timeoutTicks = 100)
  public static void rackMenuClosesWhenSectionChanges(GameTestHelper helper) {
    Player player = rackRow(helper, 2, 4);
    // The menu is opened from the left bay of a three-bay section.
    HeavyRackMenu menu = HeavyRackMenu.forSection(1, player.getInventory(), rackAt(helper, 2));
    helper.assertTrue(menu.stillValid(player), "the menu is valid while the section stands");

    // The far right bay is replaced with air directly, with no drops, and the menu must turn
    // invalid at once, without a tick passing.
    helper.setBlock(new BlockPos(4, 1, 6), Blocks.AIR.defaultBlockState());
    helper.assertTrue(!menu.stillValid(player), "the menu turns invalid once a bay is gone");
    helper.succeed();
  }

  private static final BlockPos FG_RACK = new BlockPos(2, 1, 11);

  /**
   * Clicking the side of a rack with a rack places another beside it; clicking its front uses
   * the rack instead of placing.
   */
  @ServusGameTest(timeoutTicks = 100)
  public static void rackPlacesAgainstRackSide(GameTestHelper helper) {
    // The existing rack faces north, so its north face is the front and its east face a side.
    WarehouseFixtures.rack(helper, FG_RACK, Direction.NORTH);
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    player.setYRot(Direction.SOUTH.toYRot());

    // A click on the east side must pass through to the item and place a rack in the neighbouring
    // cell.
    useRackOn(helper, player, FG_RACK, Direction.EAST);
    helper.assertTrue(
        helper.getBlockState(FG_RACK.east()).getBlock() instanceof HeavyRackBlock,
        "clicking the side places a rack beside it");

    // A click on the north front is handled by the rack itself, so no rack may appear in the cell
    // in front.
    useRackOn(helper, player, FG_RACK, Direction.NORTH);
    helper.assertTrue(
        !(helper.getBlockState(FG_RACK.north()).getBlock() instanceof HeavyRackBlock),
        "clicking the front opens the rack instead of placing");
    helper.succeed();
  }

  /**
   * Clicks `face` of the block at `pos` with a rack item: the block handles the click first, then
   * the item or the empty hand, as for a real click.
   */
  private static void useRackOn(
      GameTestHelper helper, net.minecraft.world.entity.player.Player player, BlockPos pos, Direction face) {
    BlockPos absolute = helper.absolutePos(pos);
    // The hit point is moved half a block from the cell centre toward the clicked face, so it lies
    // on that face's surface.
    BlockHitResult hit = new BlockHitResult(
        Vec3.atCenterOf(absolute).relative(face, 0.5), face, absolute, false);
    ItemStack rackItem = new ItemStack(ServusShuttlesBlocks.HEAVY_RACK.get());
    player.setItemInHand(InteractionHand.MAIN_HAND, rackItem);
    BlockState state = helper.getBlockState(pos);
    // The block state gets the click first. PASS hands it to the item, which places against the
    // face. TRY_WITH_EMPTY_HAND uses the block as if the hand were empty. Any other result ends
    // the click.
    InteractionResult result = state.useItemOn(
        rackItem, helper.getLevel(), player, InteractionHand.MAIN_HAND, hit);
    if (result == InteractionResult.PASS) {
      rackItem.useOn(
          new net.minecraft.world.item.context.UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    } else if (result == InteractionResult.TRY_WITH_EMPTY_HAND) {
      state.useWithoutItem(helper.getLevel(), player, hit);
    }
  }

  /**
   * Relative position of the carrot test; a second rack is placed directly east of it.
   */
  private static final BlockPos NR_RACK = new BlockPos(1, 1, 1);

  /**
   * Using the orientation carrot on a rack neither turns it nor breaks its join to the
   * neighbour.
   */
  @ServusGameTest(timeoutTicks = 100)
  public static void carrotDoesNotTurnRack(GameTestHelper helper) {
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    player.setYRot(0.0F);
    placeRackByHand(helper, player, NR_RACK);
    // Two racks side by side at yaw 0 face north and join, so the one at NR_RACK has RIGHT set
    // before the carrot is used.
    placeRackByHand(helper, player, NR_RACK.east());

    // The carrot is used on the rack's top face; afterwards the rack must keep its block, its
    // facing and its join.
    GameTestSteps.useCarrot(helper, player, NR_RACK, Direction.UP);

    BlockState after = helper.getBlockState(NR_RACK);
    helper.assertTrue(after.getBlock() instanceof HeavyRackBlock, "the rack is still there");
    helper.assertTrue(
        after.getValue(HeavyRackBlock.FACING) == Direction.NORTH, "the carrot must not turn the rack");
    helper.assertTrue(after.getValue(HeavyRackBlock.RIGHT), "the join to the neighbour survives the click");
    helper.succeed();
  }

  /**
   * The climb rack stands one block up, at y 2, and faces north, so its sides are west and east
   * and its front is north.
   */
  private static final BlockPos CLIMB_RACK = new BlockPos(6, 2, 6);

  /**
   * The sides of a rack climb like a ladder; the front and the back do not.
   */
  @ServusGameTest(timeoutTicks = 100)
  public static void rackSideClimbsAndFrontDoesNot(GameTestHelper helper) {
    WarehouseFixtures.rack(helper, CLIMB_RACK, Direction.NORTH);
    Player player = helper.makeMockPlayer(GameType.SURVIVAL);
    BlockPos rack = helper.absolutePos(CLIMB_RACK);
    // Player gravity is read first, because the expected climbing speed is derived from it.
    double gravity = player.getGravity();

    // Hanging on a side stops the fall at the ladder sliding speed.
    player.setPos(rack.getX() - 0.3, rack.getY() + 0.3, rack.getZ() + 0.5);
    player.fallDistance = 4.0;
    player.setDeltaMovement(0.0, -0.5, 0.0);
    player.horizontalCollision = false;
    RackClimbing.tick(player);
    helper.assertTrue(player.fallDistance == 0.0, "hanging on the side clears the fall distance");
    // Hanging without pushing must give exactly -0.15, within 1e-9, the ladder slide speed, in
    // place of the -0.5 fall.
    helper.assertTrue(
        Math.abs(player.getDeltaMovement().y + 0.15) < 1.0E-9,
        "hanging slides at the ladder speed, got " + player.getDeltaMovement().y);

    // Pushing into the rack climbs it at the ladder up speed.
    player.horizontalCollision = true;
    RackClimbing.tick(player);
    // Pushing gives upward 0.2 less one tick of gravity, times 0.98 drag; with a gravity of 0.08
    // that is (0.2 - 0.08) * 0.98 = 0.1176.
    helper.assertTrue(
        Math.abs(player.getDeltaMovement().y - (0.2 - gravity) * 0.98) < 1.0E-9,
        "pushing climbs at the ladder speed, got " + player.getDeltaMovement().y);

    // Neither the front nor the back is a ladder.
    player.setPos(rack.getX() + 0.5, rack.getY() + 0.3, rack.getZ() - 0.3);
    player.fallDistance = 4.0;
    player.setDeltaMovement(0.0, -0.5, 0.0);
    player.horizontalCollision = true;
    RackClimbing.tick(player);
    helper.assertTrue(player.fallDistance == 4.0, "the front is not climbable");
    // At the front, RackClimbing.tick must leave both the fall distance and the -0.5 motion
    // untouched.
    helper.assertTrue(player.getDeltaMovement().y == -0.5, "the front leaves the motion alone");

    // The player is moved to 0.3 past the south edge, against the back; only the fall distance is
    // checked there.
    player.setPos(rack.getX() + 0.5, rack.getY() + 0.3, rack.getZ() + 1.3);
    player.horizontalCollision = true;
    RackClimbing.tick(player);
    helper.assertTrue(player.fallDistance == 4.0, "the back is not climbable");
    helper.succeed();
  }

}
