/*
 * Game tests for the shuttle workshop and the shuttle fleet. The workshop tests drive a
 * ShuttleWorkshopMenu with shift-clicks, slot inserts and numbered menu buttons, then check the
 * ShuttleModules data on the shuttle stack, the supplies and the player inventory. The menu wraps
 * the block entity that the tests also fetch with getBlockEntity, so changes made through either
 * one show up in the other. The fleet tests place a controller, terminal, rails, a garage and a
 * rack, request cobblestone through a StorageTerminalMenu, and then schedule checks with
 * runAfterDelay and Waits.when against the WarehouseNetwork job counts. Every test ends in succeed
 * once its asserts pass.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleGarageMenu;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleWorkshopMenu;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModuleItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleTiers;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleWorkshopBlockEntity;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ShuttleModuleGameTests {

    /**
     * Position of the workshop in the test structure, relative to the structure as helper.setBlock
     * expects, and shared by every workshop test through the workshop helper.
     */
    private static final BlockPos WS_POS = new BlockPos(5, 1, 5);

    /** Menu index of the first hotbar slot. */
    private static final int HOTBAR = 35;

    /**
     * Only holds static tests and helpers, so it is never instantiated.
     */
    private ShuttleModuleGameTests() {}

    /** Places a workshop at {@code pos} and wires a menu to it like placing and opening do. */
    static ShuttleWorkshopMenu menu(final GameTestHelper helper, final Player player, final BlockPos pos) {
        helper.setBlock(pos, ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get().defaultBlockState());
        final var workshop = helper.getBlockEntity(pos, ShuttleWorkshopBlockEntity.class);
        // Container id 1 is enough for a menu that is never opened on a client. The tier table
        // comes from ShuttlesStatsManager.INSTANCE, the same source that supplyFor and the build
        // test read their recipes from, so the menu and the stocked supplies agree on each tier.
        return new ShuttleWorkshopMenu(1, player.getInventory(), workshop, ShuttlesStatsManager.INSTANCE.shuttleTiers());
    }

    /**
     * Each workshop test therefore has exactly one workshop, always at WS_POS.
     */
    private static ShuttleWorkshopMenu workshop(final GameTestHelper helper, final Player player) {
        return menu(helper, player, WS_POS);
    }

    private static ItemStack speedUpgrades(final int count) {
        return new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get(), count);
    }

    /**
     * The arguments come in the order speed, handling, tool, but the ShuttleModules constructor
     * takes tool first, so the values are reordered here. For example, shuttle(mk1, 2, 1, empty)
     * gives a Mk1 with two Speed upgrades, one Handling upgrade and no tool.
     */
    private static ItemStack shuttle(final net.minecraft.world.item.Item tier, final int speed, final int handling, final Optional<net.minecraft.world.item.Item> tool) {
        final ItemStack shuttle = new ItemStack(tier);
        ShuttleModules.set(shuttle, new ShuttleModules(tool, speed, handling));
        return shuttle;
    }

    /**
     * countItem adds up matching stacks across the whole inventory, so items returned to any slot
     * are counted.
     */
    private static int count(final Player player, final net.minecraft.world.item.Item item) {
        return player.getInventory().countItem(item);
    }

    @ServusGameTest
    public static void installStackUpToMax(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final ShuttleWorkshopMenu menu = workshop(helper, player);
        player.getInventory().setItem(0, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
        player.getInventory().setItem(1, speedUpgrades(5));

        // HOTBAR is inventory slot 0, so this shift-moves the shuttle into the workshop. HOTBAR +
        // 1 is slot 1 and sends the five Speed upgrades, which install only up to the Mk1 limit: 5
        // offered, 2 installed, 3 left.
        menu.quickMoveStack(player, HOTBAR);
        menu.quickMoveStack(player, HOTBAR + 1);

        helper.assertTrue(ShuttleModules.of(menu.shuttle()).speed() == 2, "Mk1 takes two Speed upgrades");
        helper.assertTrue(player.getInventory().getItem(1).getCount() == 3, "three stay with the player");

        final ItemStack handling = new ItemStack(ServusShuttlesItems.HANDLING_UPGRADE.get(), 4);
        // safeInsert on slot 1, the install slot, stands in for a cursor click and returns what
        // was not taken. Of 4 Handling upgrades, 2 fit under the Mk1 limit and 2 come back.
        final ItemStack rest = menu.getSlot(1).safeInsert(handling);
        helper.assertTrue(ShuttleModules.of(menu.shuttle()).handling() == 2, "a click installs up to the max too");
        helper.assertTrue(rest.getCount() == 2, "the rest stays on the cursor, got " + rest.getCount());
        helper.assertTrue(menu.getSlot(1).getItem().isEmpty(), "the install slot stays empty");
        helper.succeed();
    }

    @ServusGameTest
    public static void installRefusesWithoutShuttleOrUpgrade(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final ShuttleWorkshopMenu menu = workshop(helper, player);

        // With the shuttle slot empty, the install slot refuses even a valid upgrade.
        helper.assertFalse(menu.getSlot(1).mayPlace(speedUpgrades(1)), "no install without a shuttle");

        player.getInventory().setItem(0, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get(), 5));
        // Only one shuttle of the stack of five goes in, because the shuttle slot holds a single
        // shuttle; 5 minus 1 leaves 4 in slot 0.
        menu.quickMoveStack(player, HOTBAR);
        helper.assertTrue(menu.shuttle().getCount() == 1, "one shuttle goes in");
        helper.assertTrue(player.getInventory().getItem(0).getCount() == 4, "four stay in the inventory");

        helper.assertFalse(menu.getSlot(1).mayPlace(new ItemStack(Items.COBBLESTONE)), "cobblestone is no upgrade");
        player.getInventory().setItem(1, new ItemStack(Items.COBBLESTONE, 10));
        // A shift-click of a non-upgrade does not reach the shuttle. All 10 cobblestone land in
        // the supplies, which supplied() counts by registry id string.
        menu.quickMoveStack(player, HOTBAR + 1);
        helper.assertTrue(ShuttleModules.of(menu.shuttle()).isEmpty(), "the shuttle got nothing");
        helper.assertTrue(menu.supplied("minecraft:cobblestone") == 10, "other items go to the supplies");
        helper.succeed();
    }

    @ServusGameTest
    public static void toolInstallsOnce(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final ShuttleWorkshopMenu menu = workshop(helper, player);
        player.getInventory().setItem(0, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
        player.getInventory().setItem(1, new ItemStack(ServusShuttlesItems.HARVESTER.get(), 2));

        menu.quickMoveStack(player, HOTBAR);
        // Two Harvesters are offered but a tool is a single module, so one goes in and one stays
        // in the inventory.
        menu.quickMoveStack(player, HOTBAR + 1);

        helper.assertTrue(ShuttleModules.of(menu.shuttle()).tool().equals(
                Optional.of(ServusShuttlesItems.HARVESTER.get())),
                "the Harvester is in");
        helper.assertTrue(count(player, ServusShuttlesItems.HARVESTER.get()) == 1, "one Harvester went in");
        helper.assertFalse(menu.getSlot(1).mayPlace(new ItemStack(ServusShuttlesItems.HARVESTER.get())),
                "the same tool does not go in twice");

        // Button 2 takes the tool out and gives it back to the player, which brings the Harvester
        // count from 1 to 2.
        menu.clickMenuButton(player, 2);
        helper.assertTrue(ShuttleModules.of(menu.shuttle()).tool().isEmpty(), "the tool is out");
        helper.assertTrue(count(player, ServusShuttlesItems.HARVESTER.get()) == 2, "the Harvester is back");
        helper.succeed();
    }

    @ServusGameTest
    public static void removeButtonsGiveItemsBack(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final ShuttleWorkshopMenu menu = workshop(helper, player);
        // The shuttle arrives already upgraded with Speed 2 and Handling 1, so the test needs no
        // install step.
        player.getInventory().setItem(0, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 2, 1, Optional.empty()));
        menu.quickMoveStack(player, HOTBAR);

        // Each press of button 0 removes one Speed upgrade and returns one item: 2 becomes 1 here.
        menu.clickMenuButton(player, 0);
        helper.assertTrue(ShuttleModules.of(menu.shuttle()).speed() == 1, "one Speed upgrade left");
        helper.assertTrue(count(player, ServusFoundationItems.SPEED_UPGRADE.get()) == 1, "one Speed Upgrade item back");

        // The second press of button 0 empties Speed and button 1 removes the only Handling
        // upgrade. The third press, button 1 again, finds nothing, and clickMenuButton then
        // returns false.
        menu.clickMenuButton(player, 0);
        menu.clickMenuButton(player, 1);
        helper.assertFalse(menu.clickMenuButton(player, 1),
                "nothing left to take");
        helper.assertTrue(count(player, ServusShuttlesItems.HANDLING_UPGRADE.get()) == 1, "the Handling Upgrade is back");
        // Once every module is removed, the stack must match a fresh Mk1 component for component,
        // so empty modules cannot leave any data behind.
        helper.assertTrue(ItemStack.isSameItemSameComponents(menu.shuttle(),
                new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get())), "a shuttle without upgrades is a plain Mk1 again");
        helper.succeed();
    }

    @ServusGameTest
    public static void buildNowNeedsSuppliesAndKeepsUpgrades(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final ShuttleWorkshopMenu menu = workshop(helper, player);
        final ShuttleWorkshopBlockEntity workshop =
                helper.getBlockEntity(WS_POS, ShuttleWorkshopBlockEntity.class);

        // Written straight into the block entity's handler rather than through the menu. The menu
        // still sees it because it wraps this same workshop.
        workshop.shuttle().setStackInSlot(0, shuttle(
                ServusShuttlesItems.SHUTTLE_MK1.get(), 2, 1, Optional.of(ServusShuttlesItems.HARVESTER.get())));

        // Stock the Mk2 recipe with the first supply one item short.
        final ShuttleTiers.Tier mk2 = ShuttlesStatsManager.INSTANCE.shuttleTiers().tier(2);
        // One supply per slot, filled in recipe order from slot 0 upward.
        int slot = 0;
        for (final ShuttleTiers.Supply supply : mk2.build()) {
            @SuppressWarnings("null")
            final Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(supply.id()));
            // Only the first supply is one short: with a recipe count c, slot 0 gets c - 1 and
            // every other slot gets the exact count.
            final int amount = slot == 0 ? supply.count() - 1 : supply.count();
            workshop.supplies().setStackInSlot(slot++, new ItemStack(item, amount));
        }

        helper.assertFalse(menu.canBuild(), "one supply is short");
        helper.assertFalse(menu.clickMenuButton(player, 3), "Build now does nothing while short");

        // Growing by 5 turns c - 1 into c + 4. The build then uses c, which is why slot 0 keeps
        // exactly 4 afterwards.
        workshop.supplies().getStackInSlot(0).grow(5);
        // Button 3 is Build now. It returns true only when it actually builds.
        helper.assertTrue(menu.clickMenuButton(player, 3), "Build now builds once complete");

        final ItemStack built = menu.shuttle();
        helper.assertTrue(built.is(ServusShuttlesItems.SHUTTLE_MK2.get()), "the shuttle is a Mk2 now");
        final ShuttleModules modules = ShuttleModules.of(built);
        helper.assertTrue(modules.speed() == 2 && modules.handling() == 1 && modules.tool().isPresent(),
                "upgrades and tool stay");
        helper.assertTrue(workshop.supplies().getStackInSlot(0).getCount() == 4,
                "the extra supplies stay, got " + workshop.supplies().getStackInSlot(0).getCount());
        // Slot 1 held exactly its recipe count, so the build empties it.
        helper.assertTrue(workshop.supplies().getStackInSlot(1).isEmpty(), "the used supplies are gone");

        // install returns how many were installed. A Mk2 allows four Speed upgrades and the
        // shuttle already carries two, so 2 of the 4 offered go in.
        helper.assertTrue(menu.install(speedUpgrades(4)) == 2, "a Mk2 takes up to four Speed upgrades");
        helper.succeed();
    }

    @ServusGameTest
    public static void workshopKeepsAndDropsContents(final GameTestHelper helper) {
        final Player player = TestPlayers.quiet(helper);
        final ShuttleWorkshopMenu menu = workshop(helper, player);
        player.getInventory().setItem(0, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 1, 0, Optional.empty()));
        player.getInventory().setItem(1, new ItemStack(Items.GOLD_INGOT, 7));
        menu.quickMoveStack(player, HOTBAR);
        menu.quickMoveStack(player, HOTBAR + 1);

        // Closing the menu keeps the shuttle and the supplies in the block entity instead of
        // handing them to the player.
        menu.removed(player);
        final var workshop = helper.getBlockEntity(WS_POS, ShuttleWorkshopBlockEntity.class);
        helper.assertFalse(workshop.shuttle().getStackInSlot(0).isEmpty(), "the shuttle stays in the workshop");
        // countSupplies sums the supply handler into a map keyed by item id, and the gold sits
        // under "minecraft:gold_ingot".
        helper.assertTrue(ShuttleWorkshopBlockEntity.countSupplies(workshop.supplies()).get("minecraft:gold_ingot") == 7,
                "the gold stays");

        // Breaking the block must drop both the shuttle and the supplies, within two blocks of the
        // workshop.
        helper.destroyBlock(WS_POS);
        helper.assertItemEntityPresent(ServusShuttlesItems.SHUTTLE_MK1.get(), WS_POS, 2.0);
        helper.assertItemEntityPresent(Items.GOLD_INGOT, WS_POS, 2.0);
        helper.succeed();
    }

    /** The wood the tests put into a workshop's material slot. */
    private static final Identifier SPRUCE =
            BuiltInRegistries.BLOCK.getKey(Blocks.SPRUCE_PLANKS);

    /** Where a dismantled workshop is placed again. */
    private static final BlockPos WS_AGAIN = new BlockPos(9, 1, 9);

    /** Uses the carrot on the block at {@code at} from the north, sneaking or not. */
    private static void carrot(final GameTestHelper helper, final Player player,
                               final BlockPos at, final boolean sneak) {
        // The sneak flag is set only for the duration of the use. Sneaking or not decides whether
        // the workshop is dismantled or left alone.
        player.setShiftKeyDown(sneak);
        GameTestSteps.useCarrot(helper, player, at, Direction.NORTH);
        // Cleared again so that later actions by the same mock player are not made while sneaking.
        player.setShiftKeyDown(false);
    }

    /** The item entities within two blocks of {@code at}. */
    private static List<ItemEntity> itemsAround(final GameTestHelper helper, final BlockPos at) {
        // getEntitiesOfClass works in world coordinates, hence absolutePos. The one-block box
        // grows by 2 on every side, giving a 5 by 5 by 5 search area around the block.
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(at)).inflate(2.0));
    }

    /** Puts {@code item} down as a workshop on stone, placed the way a player does. */
    private static ShuttleWorkshopBlockEntity placeAgain(final GameTestHelper helper, final Player player,
                                                         final ItemStack item, final BlockPos at) {
        // Stone below gives the placement a solid floor to hit.
        helper.setBlock(at.below(), Blocks.STONE.defaultBlockState());
        // The placement uses a copy, so the caller's stack is not used up by the placement.
        final ItemStack stack = item.copy();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        final BlockPos floor = helper.absolutePos(at.below());
        // The hit point is the middle of the floor block's top face (centre plus 0.5 up) on its UP
        // side, so the new block goes at the position directly above the floor.
        stack.useOn(new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false)));
        // Checked before reading the block entity, so a failed placement fails here with a clear
        // message rather than at the lookup.
        helper.assertBlockPresent(ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get(), at);
        return helper.getBlockEntity(at, ShuttleWorkshopBlockEntity.class);
    }

    @ServusGameTest
    public static void workshopDismantleKeepsContents(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        workshop(helper, player);

        final var workshop = helper.getBlockEntity(WS_POS, ShuttleWorkshopBlockEntity.class);
        // Contents of three kinds (material, upgraded shuttle and supplies) make sure each one
        // survives the trip through the item.
        workshop.materialSlot().set(SPRUCE);
        workshop.shuttle().setStackInSlot(0, shuttle(ServusShuttlesItems.SHUTTLE_MK2.get(), 1, 0, Optional.empty()));
        workshop.supplies().setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 8));

        // A sneaking carrot use dismantles the workshop.
        carrot(helper, player, WS_POS, true);

        helper.assertBlockNotPresent(ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get(), WS_POS);
        final List<ItemEntity> drops = itemsAround(helper, WS_POS);
        // Exactly one drop means the shuttle and the iron travel inside the workshop item instead
        // of falling out as separate entities.
        helper.assertTrue(drops.size() == 1 && drops.get(0).getItem().is(ServusShuttlesItems.SHUTTLE_WORKSHOP.get()),
                "exactly one workshop item drops, got " + drops.stream().map(ItemEntity::getItem).toList());
        final ItemStack item = drops.get(0).getItem();
        // The material is kept as a data component on the dropped item.
        helper.assertTrue(SPRUCE.equals(item.get(MaterialContent.MATERIAL.get())),
                "the item is spruce, got " + item.get(MaterialContent.MATERIAL.get()));

        drops.get(0).discard();
        final ShuttleWorkshopBlockEntity placed = placeAgain(helper, player, item, WS_AGAIN);
        final ItemStack held = placed.shuttle().getStackInSlot(0);
        helper.assertTrue(held.is(ServusShuttlesItems.SHUTTLE_MK2.get())
                        && ShuttleModules.of(held).speed() == 1,
                "the Mk2 with Speed 1 is back, got " + held);
        // The value is compared through Integer.equals, so a missing key gives a failed assert
        // rather than a NullPointerException from unboxing.
        helper.assertTrue(Integer.valueOf(8).equals(placed.supplyCounts().get("minecraft:iron_ingot")),
                "the 8 iron ingots are back, got " + placed.supplyCounts());
        helper.assertTrue(SPRUCE.equals(placed.materialSlot().material()),
                "the placed workshop is spruce, got " + placed.materialSlot().material());
        helper.succeed();
    }

    @ServusGameTest
    public static void workshopDismantleCancelsHandBuild(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        workshop(helper, player);

        final var workshop = helper.getBlockEntity(WS_POS, ShuttleWorkshopBlockEntity.class);
        workshop.shuttle().setStackInSlot(0, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
        // The supplies match the Mk2 recipe exactly, so a build by hand can start.
        supplyFor(workshop, 2);

        // The build starts on the block entity directly, without a menu button.
        helper.assertTrue(workshop.startHandBuild(), "a build by hand starts");
        workshop.reportStep(0);
        workshop.reportStep(1);
        // Math.min covers a build sheet with fewer than two steps, where the step index cannot
        // pass the sheet's size.
        helper.assertTrue(workshop.handBuild() && workshop.buildStep() == Math.min(2, workshop.steps().size()),
                "the build is at step 2");

        carrot(helper, player, WS_POS, true);

        final List<ItemEntity> drops = itemsAround(helper, WS_POS);
        // Only the workshop item drops, so the supplies that were held for the build went into it
        // as well.
        helper.assertTrue(drops.size() == 1,
                "one item drops, got " + drops.stream().map(ItemEntity::getItem).toList());
        final ItemStack item = drops.get(0).getItem();
        drops.get(0).discard();

        final ShuttleWorkshopBlockEntity placed = placeAgain(helper, player, item, WS_AGAIN);
        helper.assertFalse(placed.handBuild(), "no build by hand runs");
        helper.assertTrue(placed.shuttle().getStackInSlot(0).is(ServusShuttlesItems.SHUTTLE_MK1.get()),
                "the shuttle is still a Mk1");
        // canBuild being true again shows that the full Mk2 recipe was restored from the item.
        helper.assertTrue(placed.canBuild(), "the supplies came back too");
        helper.succeed();
    }

    @ServusGameTest
    public static void workshopPlainCarrotDoesNothing(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        workshop(helper, player);

        final var workshop = helper.getBlockEntity(WS_POS, ShuttleWorkshopBlockEntity.class);
        workshop.shuttle().setStackInSlot(0, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
        workshop.supplies().setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 8));

        // Without sneaking, the carrot use must leave the block, its contents and the floor around
        // it untouched.
        carrot(helper, player, WS_POS, false);

        helper.assertBlockPresent(ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get(), WS_POS);
        helper.assertTrue(itemsAround(helper, WS_POS).isEmpty(), "nothing drops");
        helper.assertTrue(workshop.shuttle().getStackInSlot(0).is(ServusShuttlesItems.SHUTTLE_MK1.get())
                && workshop.supplies().getStackInSlot(0).getCount() == 8, "the contents stay");
        helper.succeed();
    }

    /** Puts exactly the supplies for building {@code tier} into the workshop. */
    static void supplyFor(final ShuttleWorkshopBlockEntity workshop, final int tier) {
        // Overwrites slots from 0 onward with exact recipe counts. Slots past the recipe's length
        // are left as they were.
        int slot = 0;
        for (final ShuttleTiers.Supply supply : ShuttlesStatsManager.INSTANCE.shuttleTiers()
                .tier(tier).build()) {
            // The supply id string is parsed and looked up in the item registry, the same way the
            // build test does it.
            @SuppressWarnings("null")
            final Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(supply.id()));
            workshop.supplies().setStackInSlot(slot++, new ItemStack(item, supply.count()));
        }
    }

    /** Reports every step of the build in order. */
    private static void playAllSteps(final ShuttleWorkshopMenu menu, final ShuttleWorkshopBlockEntity workshop) {
        // Steps are reported through the menu in ascending order, so each report matches the
        // current step. handBuildStepsInOrder shows that a report out of order is ignored.
        for (int step = 0; step < workshop.steps().size(); step++) {
            menu.reportStep(step);
        }
    }

    @ServusGameTest
    public static void handBuildLocksAndCancels(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final ShuttleWorkshopMenu menu = workshop(helper, player);
        final ShuttleWorkshopBlockEntity workshop = helper.getBlockEntity(WS_POS, ShuttleWorkshopBlockEntity.class);

        workshop.shuttle().setStackInSlot(0, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), 1, 0, Optional.empty()));
        supplyFor(workshop, 2);

        // Button 4 starts a build by hand, and the menu's building() must reflect it right away.
        helper.assertTrue(menu.clickMenuButton(player, 4), "a build by hand starts");
        helper.assertTrue(menu.building(), "the menu sees the build");
        // simulate = true only asks whether anything could be taken; an empty result means the
        // supplies are locked without removing any.
        helper.assertTrue(workshop.supplies().extractItem(0, 1, true).isEmpty(), "supplies are locked");
        // Menu slot 2 is a supply slot and slot 0 is the shuttle slot, and both refuse pickup
        // while the build runs.
        helper.assertFalse(menu.slots.get(2).mayPickup(player), "the supply slot is locked");
        helper.assertFalse(menu.slots.get(0).mayPickup(player), "the shuttle slot is locked");
        // During the build, installing (0 taken), removing with button 0 and Build now with button
        // 3 are all refused.
        helper.assertTrue(menu.install(speedUpgrades(1)) == 0, "no upgrade goes in during a build");
        helper.assertFalse(menu.clickMenuButton(player, 0), "no upgrade comes out during a build");
        helper.assertFalse(menu.clickMenuButton(player, 3), "Build now is off during a build");

        // Button 5 cancels the build. The shuttle, its upgrades and every supply must be kept, and
        // the slots unlock again.
        helper.assertTrue(menu.clickMenuButton(player, 5), "Cancel ends the build");
        helper.assertFalse(workshop.handBuild(), "no build runs after Cancel");
        helper.assertTrue(workshop.shuttle().getStackInSlot(0).is(ServusShuttlesItems.SHUTTLE_MK1.get()),
                "the shuttle stays a Mk1");
        helper.assertTrue(ShuttleModules.of(workshop.shuttle().getStackInSlot(0)).speed() == 1, "its upgrades stay");
        helper.assertTrue(workshop.canBuild(), "every supply is still there");
        helper.assertTrue(menu.slots.get(2).mayPickup(player), "the slots are free again");
        helper.succeed();
    }

    @ServusGameTest
    public static void handBuildStepsInOrder(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final ShuttleWorkshopMenu menu = workshop(helper, player);
        final ShuttleWorkshopBlockEntity workshop = helper.getBlockEntity(WS_POS, ShuttleWorkshopBlockEntity.class);

        workshop.shuttle().setStackInSlot(0, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
        supplyFor(workshop, 2);
        menu.clickMenuButton(player, 4);

        final int total = workshop.steps().size();
        // At least two steps are needed, so that step 2 below really is a step ahead of the
        // current one.
        helper.assertTrue(total >= 2, "the sheet has steps, got " + total);

        // The current step is 0, so reporting 2 is ignored. Reporting 0 moves on to 1, and a
        // repeated 0 is then behind the current step and has no effect.
        menu.reportStep(2);
        helper.assertTrue(workshop.buildStep() == 0, "a later step is ignored");
        menu.reportStep(0);
        helper.assertTrue(workshop.buildStep() == 1, "the current step counts");
        menu.reportStep(0);
        helper.assertTrue(workshop.buildStep() == 1, "a step reported twice counts once");

        // The name is engraved only after the last step, so here the build keeps running and the
        // shuttle stays a Mk1.
        menu.engrave("Berta");
        helper.assertTrue(workshop.handBuild()
                        && workshop.shuttle().getStackInSlot(0).is(ServusShuttlesItems.SHUTTLE_MK1.get()),
                "an engrave before the last step does nothing");
        helper.succeed();
    }

    @ServusGameTest
    public static void engraveFinishesWithPlate(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final ShuttleWorkshopMenu menu = workshop(helper, player);
        final ShuttleWorkshopBlockEntity workshop = helper.getBlockEntity(WS_POS, ShuttleWorkshopBlockEntity.class);

        workshop.shuttle().setStackInSlot(0, shuttle(
                ServusShuttlesItems.SHUTTLE_MK1.get(), 2, 1, Optional.of(ServusShuttlesItems.HARVESTER.get())));
        supplyFor(workshop, 2);
        menu.clickMenuButton(player, 4);
        // Reporting every step brings the build to handDone. Only engrave then finishes it.
        playAllSteps(menu, workshop);
        helper.assertTrue(workshop.handDone(), "every step is done");

        // The name starts with a section-sign formatting code, and the plate must keep only
        // "Berta". Finishing also upgrades the tier, keeps the modules, ends the build and uses up
        // the supplies.
        menu.engrave("§cBerta");

        final ItemStack built = workshop.shuttle().getStackInSlot(0);
        helper.assertTrue(built.is(ServusShuttlesItems.SHUTTLE_MK2.get()), "the shuttle is a Mk2 now");
        helper.assertTrue(ShuttleItem.plate(built).equals(Optional.of("Berta")),
                "the plate reads Berta without the colour code, got " + ShuttleItem.plate(built));
        final ShuttleModules modules = ShuttleModules.of(built);
        helper.assertTrue(modules.speed() == 2 && modules.handling() == 1 && modules.tool().isPresent(),
                "upgrades and tool stay");
        helper.assertFalse(workshop.handBuild(), "the build is over");
        helper.assertTrue(workshop.supplies().getStackInSlot(0).isEmpty(), "the supplies are used");
        helper.succeed();
    }

    @ServusGameTest
    public static void buildNowKeepsPlate(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final ShuttleWorkshopMenu menu = workshop(helper, player);
        final ShuttleWorkshopBlockEntity workshop = helper.getBlockEntity(WS_POS, ShuttleWorkshopBlockEntity.class);

        // A plate on the shuttle carries over even when the engraving step is skipped.
        final ItemStack named = new ItemStack(ServusShuttlesItems.SHUTTLE_MK2.get());
        ShuttleItem.engrave(named, "Berta");
        workshop.shuttle().setStackInSlot(0, named);
        // A Mk2 moves on to Mk3, so the tier 3 recipe is stocked.
        supplyFor(workshop, 3);
        helper.assertTrue(menu.clickMenuButton(player, 3), "Build now builds a Mk3");
        final ItemStack mk3 = workshop.shuttle().getStackInSlot(0);
        helper.assertTrue(mk3.is(ServusShuttlesItems.SHUTTLE_MK3.get())
                && ShuttleItem.plate(mk3).equals(Optional.of("Berta")), "the Mk3 keeps Berta");

        // With a plate on the shuttle, the build by hand engraves its own.
        final ItemStack mk1 = new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get());
        ShuttleItem.engrave(mk1, "Berta");
        workshop.shuttle().setStackInSlot(0, mk1);
        supplyFor(workshop, 2);
        menu.clickMenuButton(player, 4);
        playAllSteps(menu, workshop);
        menu.engrave("Kurt");
        helper.assertTrue(ShuttleItem.plate(workshop.shuttle().getStackInSlot(0)).equals(Optional.of("Kurt")),
                "a new build by hand replaces the plate");

        // An empty name finishes the build without touching the old plate.
        final ItemStack again = new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get());
        ShuttleItem.engrave(again, "Berta");
        workshop.shuttle().setStackInSlot(0, again);
        supplyFor(workshop, 2);
        menu.clickMenuButton(player, 4);
        playAllSteps(menu, workshop);
        // A name of only spaces counts as empty. The build still finishes to a Mk2, and the old
        // plate stays on it.
        menu.engrave("   ");
        final ItemStack kept = workshop.shuttle().getStackInSlot(0);
        helper.assertTrue(kept.is(ServusShuttlesItems.SHUTTLE_MK2.get())
                        && ShuttleItem.plate(kept).equals(Optional.of("Berta")),
                "an empty name finishes the build and keeps the old plate");
        helper.succeed();
    }

    @ServusGameTest
    public static void handBuildSurvivesSaveAndLoad(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final ShuttleWorkshopMenu menu = workshop(helper, player);
        final ShuttleWorkshopBlockEntity workshop = helper.getBlockEntity(WS_POS, ShuttleWorkshopBlockEntity.class);

        workshop.shuttle().setStackInSlot(0, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
        supplyFor(workshop, 2);
        menu.clickMenuButton(player, 4);
        menu.reportStep(0);
        menu.reportStep(1);

        // The saved tag captures the running build: the hand-build flag, the step index and the
        // locked supplies.
        final CompoundTag saved = workshop.saveWithoutMetadata(helper.getLevel().registryAccess());
        workshop.cancelHandBuild(); // wipe the live state before loading
        workshop.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess(), saved));

        helper.assertTrue(workshop.handBuild(), "the build by hand is back");
        // Steps 0 and 1 were reported before the save, so the index loaded back is 2.
        helper.assertTrue(workshop.buildStep() == 2, "on the third step, got step index " + workshop.buildStep());
        // Loading must lock the supplies again, not just restore the flag. A simulated extract
        // shows that without moving anything.
        helper.assertTrue(workshop.supplies().extractItem(0, 1, true).isEmpty(),
                "and the supplies are locked again");
        helper.succeed();
    }

    @ServusGameTest
    public static void installKeepsBuildStep(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final ShuttleWorkshopMenu menu = workshop(helper, player);
        final ShuttleWorkshopBlockEntity workshop = helper.getBlockEntity(WS_POS, ShuttleWorkshopBlockEntity.class);

        // Changing the shuttle stack mid-build keeps the step reached.
        workshop.shuttle().setStackInSlot(0, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
        supplyFor(workshop, 2);
        menu.clickMenuButton(player, 4);
        menu.reportStep(0);

        // The edit is made on a copy and then set back, so the handler sees a real slot change,
        // the case being tested.
        final ItemStack edited = workshop.shuttle().getStackInSlot(0).copy();
        ShuttleModules.set(edited, ShuttleModules.of(edited).withCount(
                ShuttleTiers.Kind.SPEED, 1));
        workshop.shuttle().setStackInSlot(0, edited);

        // After reportStep(0) the step is 1, and swapping the shuttle stack must not reset it.
        helper.assertTrue(workshop.buildStep() == 1,
                "the step stays after the shuttle stack changes, got " + workshop.buildStep());
        helper.succeed();
    }

    /**
     * Fixed positions for the fleet tests: the controller with the terminal beside it, a garage
     * and a rack, joined by the rail row that fleetSetup lays.
     */
    private static final BlockPos FL_CONTROLLER = new BlockPos(1, 1, 3);
    private static final BlockPos FL_TERMINAL = new BlockPos(1, 1, 4);
    private static final BlockPos FL_GARAGE = new BlockPos(2, 1, 5);
    private static final BlockPos FL_RACK = new BlockPos(9, 1, 5);

    /** Controller, terminal, rail row, a garage holding {@code shuttle} and a rack with cobblestone stacks. */
    private static ShuttleGarageBlockEntity fleetSetup(final GameTestHelper helper,
                                                       final ItemStack shuttle, final int slot, final int... stacks) {
        WarehouseFixtures.controller(helper, FL_CONTROLLER);
        TerminalWiring.place(helper, FL_TERMINAL);
        WarehouseFixtures.railRow(helper, 2, 9, 4);
        WarehouseFixtures.garage(helper, FL_GARAGE, Direction.SOUTH, 0);
        WarehouseFixtures.rack(helper, FL_RACK, Direction.NORTH);
        final var garage = helper.getBlockEntity(FL_GARAGE, ShuttleGarageBlockEntity.class);
        // The slot argument lets a test keep the shuttle out of slot 0, as
        // garageLocksSlotOfShuttleOut does with slot 1.
        garage.shuttles().setStackInSlot(slot, shuttle);
        final var rack = helper.getBlockEntity(FL_RACK, HeavyRackBlockEntity.class);
        // Without explicit stacks the rack gets 64 and 36, which is 100 cobblestone in two stacks.
        final int[] amounts = stacks.length == 0 ? new int[] {64, 36} : stacks;
        for (int i = 0; i < amounts.length; i++) {
            // One stack per rack slot from slot 0 upward, inserted for real with simulate = false.
            rack.items().insertItem(i, new ItemStack(Items.COBBLESTONE, amounts[i]), false);
        }
        return garage;
    }

    /** Requests cobblestone at the terminal of a fleet setup and returns the controller's network. */
    private static WarehouseNetwork requestCobblestone(final GameTestHelper helper, final int amount) {
        // Both the controller and the terminal are looked up fresh on each call, by their fixed
        // positions.
        final var controller = helper.getBlockEntity(FL_CONTROLLER, WarehouseControllerBlockEntity.class);
        final var terminal = TerminalWiring.at(helper, FL_TERMINAL);
        // A throwaway mock player supplies the inventory the terminal menu needs. The request
        // names cobblestone by its ItemKey and an amount.
        new StorageTerminalMenu(1,
                helper.makeMockPlayer(GameType.SURVIVAL).getInventory(), terminal)
                .request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), amount);
        // orElseThrow fails the test if the controller has no network yet. Callers wait 10 ticks
        // before calling.
        return controller.network().orElseThrow();
    }

    @ServusGameTest(timeoutTicks = 800)
    public static void mk1PicksTwoStacks(final GameTestHelper helper) {
        // The default rack of 64 and 36 needs two picks for a request of 100.
        fleetSetup(helper, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()), 0);

        helper.runAfterDelay(10L, () -> {
            final WarehouseNetwork network = requestCobblestone(helper, 100);
            helper.runAfterDelay(8L, () -> {
                // Eight ticks after the request, one shuttle from this garage is out, and both
                // picks ride it with nothing waiting.
                helper.assertTrue(network.garageOut(helper.absolutePos(FL_GARAGE)) == 1,
                        "the shuttle is out on the picks");
                helper.assertTrue(network.ridingJobs() == 2 && network.queuedJobs() == 0,
                        "both jobs ride the one shuttle, riding " + network.ridingJobs()
                                + ", queued " + network.queuedJobs());
                // Take from the terminal output until all 100 have arrived.
                final var terminal = TerminalWiring.at(helper, FL_TERMINAL);
                // The running total lives in a one-element array so the lambda can add to it.
                final int[] taken = {0};
                // Each check takes whatever has reached the terminal output and adds it. The wait
                // ends when the total reaches exactly 100, and the message reports the count
                // reached so far.
                Waits.when(helper, () -> (taken[0] += TerminalWiring.takeOutput(terminal,
                                net.minecraft.world.item.Items.COBBLESTONE)) == 100,
                        700, () -> "all 100 should arrive, got " + taken[0], helper::succeed);
            });
        });
    }

    @ServusGameTest(timeoutTicks = 200)
    public static void mk1LeavesTheRestQueued(final GameTestHelper helper) {
        // Four stacks of 64, 64, 64 and 8 make 200 cobblestone, so a request of 200 needs four
        // picks.
        fleetSetup(helper, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()), 0,
                64, 64, 64, 8);

        helper.runAfterDelay(10L, () -> {
            final WarehouseNetwork network = requestCobblestone(helper, 200);
            helper.runAfterDelay(8L, () -> {
                // A Mk1 carries two picks, so two jobs ride and the other two stay queued.
                helper.assertTrue(network.ridingJobs() == 2 && network.queuedJobs() == 2,
                        "two jobs ride, two wait, riding " + network.ridingJobs()
                                + ", queued " + network.queuedJobs());
                helper.succeed();
            });
        });
    }

    /** Checks 148 ticks after the request whether a shuttle with {@code speed} upgrades
     *  has delivered yet, then waits for the delivery. */
    private static void timedTrip(final GameTestHelper helper, final int speed, final boolean doneByCheck) {
        // The rack holds a single stack of 30 and the request is for 30, so there is exactly one
        // pick to time.
        fleetSetup(helper, shuttle(ServusShuttlesItems.SHUTTLE_MK1.get(), speed, 0, Optional.empty()), 0, 30);

        helper.runAfterDelay(10L, () -> {
            final WarehouseNetwork network = requestCobblestone(helper, 30);
            // At 148 ticks after the request, a shuttle with 2 Speed upgrades must already have
            // delivered (riding 0), while one without upgrades must still carry the pick (riding
            // 1). Either way, the test then waits for the delivery to finish.
            helper.runAfterDelay(148L, () -> {
                final int riding = network.ridingJobs();
                helper.assertTrue(doneByCheck ? riding == 0 : riding == 1,
                        (doneByCheck ? "the fast shuttle should have delivered"
                                : "the slow shuttle should still carry the pick") + ", riding " + riding);
                Waits.when(helper, () -> network.ridingJobs() == 0, 200,
                        () -> "the pick should be delivered", helper::succeed);
            });
        });
    }

    @ServusGameTest(timeoutTicks = 400)
    public static void stopsDelayTheDelivery(final GameTestHelper helper) {
        timedTrip(helper, 0, false);
    }

    @ServusGameTest(timeoutTicks = 400)
    public static void speedShortensTheTrip(final GameTestHelper helper) {
        timedTrip(helper, 2, true);
    }

    /** The slot of a shuttle that is out stays locked; a shuttle put into
     *  another slot afterwards can still be taken. */
    @ServusGameTest(timeoutTicks = 200)
    public static void garageLocksSlotOfShuttleOut(final GameTestHelper helper) {
        // The shuttle sits in slot 1, leaving slot 0 free for the shuttle added after it leaves.
        final var garage = fleetSetup(helper, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()), 1);
        final net.minecraft.world.entity.player.Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAfterDelay(10L, () -> {
            // A request for 30 sends the only shuttle out on a pick.
            requestCobblestone(helper, 30);
            helper.runAfterDelay(8L, () -> {
                // Another shuttle goes into the free slot.
                garage.shuttles().setStackInSlot(0, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
                final ShuttleGarageMenu menu = new ShuttleGarageMenu(1, player.getInventory(), garage);

                // broadcastChanges lets the menu take the garage's current state, as an open menu
                // does each tick, before out() and locked() are read.
                menu.broadcastChanges();
                helper.assertTrue(menu.out() == 1, "one shuttle is out");
                // Slot 1, whose shuttle left, must be locked and refuse pickup. Slot 0, filled
                // afterwards, must stay free.
                helper.assertTrue(menu.locked(1), "the slot of the shuttle that left is locked");
                helper.assertFalse(menu.locked(0), "the shuttle put in afterwards can be taken");
                helper.assertFalse(menu.getSlot(1).mayPickup(player),
                        "the locked slot cannot be emptied");
                helper.succeed();
            });
        });
    }

    /**
     * Fixed positions for the put-away test: controller, inbound station, rack and garage, joined
     * by one rail row.
     */
    private static final BlockPos PW_CONTROLLER = new BlockPos(1, 1, 1);
    private static final BlockPos PW_STATION = new BlockPos(3, 1, 2);
    private static final BlockPos PW_RACK = new BlockPos(6, 1, 2);
    private static final BlockPos PW_GARAGE = new BlockPos(10, 1, 2);

    @ServusGameTest(timeoutTicks = 500)
    public static void mk2PutAwayLoadsThree(final GameTestHelper helper) {
        WarehouseFixtures.controller(helper, PW_CONTROLLER);
        WarehouseFixtures.railRow(helper, 2, 10, 1);
        WarehouseFixtures.inbound(helper, PW_STATION, Direction.NORTH);
        WarehouseFixtures.rack(helper, PW_RACK, Direction.NORTH);
        final var garage = WarehouseFixtures.garage(helper, PW_GARAGE, Direction.SOUTH, 0);
        // addShuttle returns whether the garage accepted the shuttle.
        helper.assertTrue(garage.addShuttle(new ItemStack(ServusShuttlesItems.SHUTTLE_MK2.get())),
                "the garage takes the Mk2 shuttle");
        final var station = helper.getBlockEntity(PW_STATION, InboundStationBlockEntity.class);
        final var rack = helper.getBlockEntity(PW_RACK, HeavyRackBlockEntity.class);
        helper.runAfterDelay(10L, () -> {
            // Three stacks of 64 go into the station intake for real (simulate = false).
            for (int i = 0; i < 3; i++) {
                Transfer.insertItem(station.intake(), new ItemStack(Items.COBBLESTONE, 64), false);
            }
            // The station emptying shows a shuttle picked its contents up.
            Waits.when(helper, station::isEmpty, 250, () -> "the shuttle should load the station", () -> {
                // At that moment the rack is still empty, so all three stacks left together on the
                // one Mk2 rather than in separate trips.
                helper.assertTrue(rack.isEmpty(),
                        "all three stacks left on one shuttle before any reached the rack");
                // 3 × 64 = 192 is the full amount the rack must end up with.
                Waits.when(helper, () -> WarehouseFixtures.count(rack, Items.COBBLESTONE) == 192,
                        200, () -> "all three stacks should reach the rack, it has "
                                + WarehouseFixtures.count(rack, Items.COBBLESTONE), helper::succeed);
            });
        });
    }
}
