/*
 * Game tests for how a warehouse controller's site grows, shrinks and is capped across chunk
 * borders, and how its name, energy and rules survive being mined or carried off. The helpers
 * border and acrossBorder work together: border finds a template column that starts a world chunk,
 * and acrossBorder lays out a controller, two rails and a rack around that column so that a site
 * can reach into the next chunk. Each test places blocks in row ROW_Z of the WIDE template. Tests
 * then either wait on a condition through Waits.when or check after a fixed delay with
 * runAfterDelay before calling succeed. The capacity test changes the shared ShuttlesStatsManager
 * singleton and sets it back to 9 before succeeding.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerItem;
import io.github.velvonor.mc.servus.shuttles.menu.WarehouseControllerMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.order.StockRule;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlock;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.site.SiteCapacity;
import io.github.velvonor.mc.servus.shuttles.site.SiteChunks;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Site border: upgrades versus chunks, cleanup of breaks and the GUI status. */
public final class ControllerSiteGameTests {

    /** 34 wide, 6 high, 4 deep: a chunk border across the length. */
    static final String WIDE = "empty_34x6x4";

    /**
     * Every block these tests place sits at z = 1, inside the 4-deep template, so all layouts lie
     * on one straight row along x.
     */
    private static final int ROW_Z = 1;

    private ControllerSiteGameTests() {
    }

    /** The first template x from 3 to 30 whose world position starts a chunk. */
    static int border(GameTestHelper helper) {
        // The range 3 to 30 leaves room for acrossBorder to use border - 2 and border + 1 inside
        // the 34-wide template. These 28 consecutive columns always include a world x that is a
        // multiple of 16, since any 16 consecutive integers do. For example, if template x = 3
        // lies at world x = 37, the loop stops at x = 14, world x = 48.
        for (int x = 3; x <= 30; x++) {
            // Masking with 15 keeps the low four bits. It is zero exactly when world x is a
            // multiple of 16, including negative ones such as -16.
            if ((helper.absolutePos(new BlockPos(x, 1, ROW_Z)).getX() & 15) == 0) {
                return x;
            }
        }
        throw new IllegalStateException("no chunk border in the wide template");
    }

    /** Controller before a chunk border, with two rails and a rack reaching across it. */
    static WarehouseControllerBlockEntity acrossBorder(GameTestHelper helper, int border) {
        // Layout from west to east: the controller at border - 2 and a rail at border - 1 sit in
        // the home chunk. A rail at border and the rack at border + 1 sit in the next chunk. The
        // rack faces west, back toward the rails.
        var controller = WarehouseFixtures.controller(helper, new BlockPos(border - 2, 1, ROW_Z));
        WarehouseFixtures.railOnStone(helper, new BlockPos(border - 1, 1, ROW_Z));
        WarehouseFixtures.railOnStone(helper, new BlockPos(border, 1, ROW_Z));
        helper.setBlock(new BlockPos(border + 1, 1, ROW_Z),
                ServusShuttlesBlocks.HEAVY_RACK.get().defaultBlockState()
                        .setValue(HeavyRackBlock.FACING, Direction.WEST));
        return controller;
    }

    @ServusGameTest(template = WIDE, timeoutTicks = 200)
    public static void spanFollowsRailIntoNextChunk(GameTestHelper helper) {
        var border = border(helper);
        var controller = acrossBorder(helper, border);
        // The span holds chunk keys. Once the rail chain links the rack, the span should grow from
        // the home chunk to two chunks within the 60-tick budget.
        Waits.when(helper, () -> controller.span().size() == 2, 60,
                () -> "the site spans two chunks, had " + controller.span().size(), () -> {
                    // The far chunk's key is computed from the world x and z of the border rail.
                    // The test can then compare the whole span set, not only its size.
                    var far = SiteChunks.ofBlock(helper.absolutePos(new BlockPos(border, 1, ROW_Z)).getX(),
                            helper.absolutePos(new BlockPos(border, 1, ROW_Z)).getZ());
                    helper.assertTrue(controller.span().equals(java.util.Set.of(controller.homeChunk(), far)),
                            "the span is home and the next chunk");

                    // Without the rail the site shrinks to its own chunk again.
                    helper.setBlock(new BlockPos(border - 1, 1, ROW_Z), Blocks.AIR.defaultBlockState());
                    // Removing the rail at border - 1 cuts the chain between the controller and
                    // the next chunk. The span is expected to fall back to the home chunk alone.
                    Waits.when(helper, () -> controller.span().size() == 1, 60,
                            () -> "breaking the rail leaves one chunk, had " + controller.span().size(),
                            helper::succeed);
                });
    }

    @ServusGameTest(template = WIDE, timeoutTicks = 200)
    public static void chestAcrossBorderCountsNothing(GameTestHelper helper) {
        var border = border(helper);
        // The controller sits right next to the chest, one block west of the border. This shows
        // that adjacency alone does not pull a block in another chunk into the site.
        var controller = WarehouseFixtures.controller(helper, new BlockPos(border - 1, 1, ROW_Z));

        // A chest in the next chunk, with no rail leading there, is not indexed.
        var chest = new BlockPos(border, 1, ROW_Z);
        helper.setBlock(chest, Blocks.CHEST.defaultBlockState());
        helper.<ChestBlockEntity>getBlockEntity(chest, ChestBlockEntity.class)
                .setItem(0, new ItemStack(Items.BREAD, 5));

        // The test waits a fixed 60 ticks instead of waiting on a condition, because what it
        // checks is that nothing changes.
        helper.runAfterDelay(60L, () -> {
            helper.assertTrue(controller.span().size() == 1 && controller.span().contains(controller.homeChunk()),
                    "only the controller's chunk counts, had " + controller.span().size());
            // orElseThrow fails the test if the controller has formed no network at all. The bread
            // count must then be zero because the chest stays unindexed.
            helper.assertTrue(controller.network().orElseThrow().index()
                            .count(ItemKey.of(new ItemStack(Items.BREAD))) == 0,
                    "the chest is not indexed");
            helper.succeed();
        });
    }

    @ServusGameTest(template = WIDE, timeoutTicks = 200)
    public static void overCapacityLampAndBackWithUpgrade(GameTestHelper helper) {
        var border = border(helper);
        var at = new BlockPos(border - 2, 1, ROW_Z);
        var controller = acrossBorder(helper, border);
        var stats = ShuttlesStatsManager.INSTANCE;
        var anchor = new ItemStack(MachineContent.ANCHOR_UPGRADE.get());
        // One upgrade covers one chunk: the second chunk must turn the lamp red.
        stats.setChunksPerUpgrade(1);
        // The third argument false makes the insert real rather than simulated. The stack is
        // copied because the same anchor stack is inserted again later.
        controller.upgrades().insertItem(0, anchor.copy(), false);
        Waits.when(helper, () -> controller.span().size() == 2
                        && WarehouseFixtures.activity(helper, at) == StorageNodeBlocks.Activity.BLOCKED, 60,
                () -> "two chunks over one upgrade turn the lamp red, span " + controller.span().size()
                        + " lamp " + WarehouseFixtures.activity(helper, at),
                () -> {
                    helper.assertTrue(controller.siteState() == SiteCapacity.State.OVER,
                            "the site is over capacity");
                    var status = WarehouseControllerMenu.status(controller);
                    // The GUI status reports capacity 1, from one upgrade times one chunk per
                    // upgrade, against a span of two chunks.
                    helper.assertTrue(status.capacityState() == SiteCapacity.State.OVER && status.capacity() == 1,
                            "the GUI says over capacity");

                    // A second upgrade in the second slot buys the second chunk: green again.
                    controller.upgrades().insertItem(1, anchor.copy(), false);
                    // This is checked at once, without waiting. Inserting the upgrade must update
                    // the lamp and the capacity state within the same tick.
                    helper.assertTrue(WarehouseFixtures.activity(helper, at) == StorageNodeBlocks.Activity.IDLE,
                            "a second upgrade turns the lamp green");
                    helper.assertTrue(controller.siteState() == SiteCapacity.State.COVERED
                                    && controller.capacity() == 2,
                            "two of two chunks covered");
                    // ShuttlesStatsManager.INSTANCE is one shared object. The chunks-per-upgrade
                    // value is set back to 9 so that the value of 1 used above does not carry
                    // over.
                    stats.setChunksPerUpgrade(9);
                    helper.succeed();
                });
    }

    @ServusGameTest(template = WIDE, timeoutTicks = 40)
    public static void upgradeSlotsTakeOnlyAnchorUpgrades(GameTestHelper helper) {
        var at = new BlockPos(2, 1, ROW_Z);
        var controller = WarehouseFixtures.controller(helper, at);
        var upgrades = controller.upgrades();

        var wrong = new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get());
        // With simulate true, a remainder of 1 means none of the single Speed Upgrade would be
        // accepted, and the slot stays untouched.
        helper.assertTrue(upgrades.insertItem(0, wrong, true).getCount() == 1,
                "a Speed Upgrade does not fit");
        var two = new ItemStack(MachineContent.ANCHOR_UPGRADE.get(), 2);
        // Two anchor upgrades are offered and one comes back, so each slot holds at most one.
        helper.assertTrue(upgrades.insertItem(0, two, false).getCount() == 1, "one upgrade per slot");
        helper.assertTrue(upgrades.getSlots() == ShuttlesStatsManager.INSTANCE.anchorUpgradeSlots(),
                "slot count from warehouse.json");
        // At this point slot 0 holds one upgrade and the site covers only its home chunk.
        helper.assertTrue(controller.siteState() == SiteCapacity.State.COVERED, "one chunk under one upgrade is covered");

        // Without any upgrades the site is in a capacity state, not an error.
        upgrades.extractItem(0, 1, false);
        helper.assertTrue(controller.siteState() == SiteCapacity.State.NO_UPGRADE,
                "without upgrades there is nothing to exceed");
        // The lamp is read after 2 ticks, which gives the controller time to refresh its block
        // state after the upgrade is removed.
        helper.runAfterDelay(2L, () -> {
            helper.assertTrue(WarehouseFixtures.activity(helper, at) == StorageNodeBlocks.Activity.IDLE,
                    "no upgrade is no error");
            helper.succeed();
        });
    }

    /** The controller item must carry the FE meter and remember its site name. */
    @ServusGameTest(template = WIDE, timeoutTicks = 60)
    public static void minedControllerKeepsNameAndEnergy(GameTestHelper helper) {
        var at = new BlockPos(2, 1, ROW_Z);
        // Column 28 is far from column 2, so the re-placed controller forms a separate site and
        // does not touch any leftovers at the first spot.
        var again = new BlockPos(28, 1, ROW_Z);
        var controller = WarehouseFixtures.controller(helper, at);
        controller.setSiteName("North Mine");
        controller.setEnergy(12_000);

        // The true argument makes the block drop its item. This is the drop that controllerDrop
        // then finds.
        helper.getLevel().destroyBlock(helper.absolutePos(at), true);
        helper.assertBlockNotPresent(ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get(), at);

        var item = controllerDrop(helper, at);
        helper.assertTrue(item.getCount() == 1, "one controller item drops, got " + item.getCount());
        var lines = WarehouseControllerItem.carriedLines(item).stream()
                // Translated lines are compared by key and arguments, so the test reads the same in every language.
                .map(line -> (line.getContents() instanceof TranslatableContents text)
                        ? text.getKey() + java.util.List.of(text.getArgs()) : line.getString())
                .toList();
        // Each translated line is reduced to its key followed by its argument list. The energy
        // argument appears as 12,000, with a grouping separator.
        helper.assertTrue(lines.equals(java.util.List.of(
                        "tooltip.servus_shuttles.warehouse_controller.site[North Mine]",
                        "tooltip.servus_shuttles.warehouse_controller.energy[12,000]")),
                "the tooltip names the site and the FE: " + lines);

        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The dropped item is placed again by the mock player, so the name and FE have to travel
        // through the item and back into the new block entity.
        var placed = WarehouseFixtures.placeController(helper, again, player, item);
        helper.assertTrue(placed.siteName().equals("North Mine"), "the name travels, was '" + placed.siteName() + "'");
        helper.assertTrue(placed.energyStored() == 12_000, "the FE travels, has " + placed.energyStored());
        helper.succeed();
    }

    /** Fresh controllers start empty, and an item never places more than the capacity. */
    @ServusGameTest(template = WIDE, timeoutTicks = 40)
    public static void placedEnergyIsCappedAtCapacity(GameTestHelper helper) {
        var player = helper.makeMockPlayer(GameType.SURVIVAL);

        var fresh = new ItemStack(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get());
        // An item with no stored site name or energy produces no tooltip lines at all.
        helper.assertTrue(WarehouseControllerItem.carriedLines(fresh).isEmpty(),
                "a fresh item shows no site and no FE");
        var empty = WarehouseFixtures.placeController(helper, new BlockPos(2, 1, ROW_Z), player, fresh);
        helper.assertTrue(empty.energyStored() == 0, "a fresh controller holds no FE, has " + empty.energyStored());

        // A tampered item with too much meter must not create energy out of nothing.
        var over = new ItemStack(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get());
        int capacity = ShuttlesStatsManager.INSTANCE.controllerEnergyCapacity();
        // The energy component is written straight onto the item at 50,000 above the configured
        // capacity. This checks that placing the item clamps the value instead of trusting it.
        over.set(ServusShuttlesComponents.CONTROLLER_ENERGY.get(), capacity + 50_000);
        var full = WarehouseFixtures.placeController(helper, new BlockPos(28, 1, ROW_Z), player, over);
        helper.assertTrue(full.energyStored() == capacity,
                "capped at " + capacity + ", has " + full.energyStored());
        helper.succeed();
    }

    /**
     * Collects item entities in the block's box grown by one block on every side, which is a 3×3×3
     * volume. It returns the first controller stack among them and throws if none dropped.
     */
    private static ItemStack controllerDrop(GameTestHelper helper, BlockPos at) {
        var drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(helper.absolutePos(at)).inflate(1.0));
        return drops.stream().map(ItemEntity::getItem)
                .filter(stack -> stack.is(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get()))
                .findFirst().orElseThrow();
    }

    /** The carrot tool carries name, energy and rules; upgrades drop and the span starts over. */
    @ServusGameTest(template = WIDE, timeoutTicks = 60)
    public static void nameSavedAndCarriedByCarrot(GameTestHelper helper) {
        var at = new BlockPos(2, 1, ROW_Z);
        var again = new BlockPos(28, 1, ROW_Z);
        var controller = WarehouseFixtures.controller(helper, at);
        // The name is stored with spaces around it. After the trip through the item it is expected
        // back trimmed to "North Mine".
        controller.setSiteName("  North Mine ");
        controller.setEnergy(12_000);
        controller.rules().set(new StockRule(ItemKey.of(new ItemStack(Items.STICK)), 8, 16));
        controller.upgrades().insertItem(0, new ItemStack(MachineContent.ANCHOR_UPGRADE.get()), false);
        // A far-away chunk key is forced into the span so that the test can show the span does not
        // travel with the item.
        controller.setSpan(java.util.Set.of(controller.homeChunk(), SiteChunks.key(9999, 9999)));

        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Sneak-using the carrot removes the controller as an item.
        player.setShiftKeyDown(true);
        GameTestSteps.useCarrot(helper, player, at, Direction.NORTH);
        var pos = helper.absolutePos(at);
        helper.assertBlockNotPresent(ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get(), at);
        var drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.0));

        var item = drops.stream().map(ItemEntity::getItem)
                .filter(stack -> stack.is(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get()))
                .findFirst().orElseThrow();
        // The upgrade is not carried by the item, so it drops on its own.
        long upgrades = drops.stream().map(ItemEntity::getItem)
                .filter(stack -> stack.is(MachineContent.ANCHOR_UPGRADE.get()))
                .mapToInt(ItemStack::getCount).sum();
        helper.assertTrue(upgrades == 1, "the upgrade drops on its own, got " + upgrades);

        var placed = WarehouseFixtures.placeController(helper, again, player, item);
        helper.assertTrue(placed.siteName().equals("North Mine"), "the name travels, was '" + placed.siteName() + "'");
        helper.assertTrue(placed.energyStored() == 12_000, "the FE travels, has " + placed.energyStored());
        // Once a site has a name, its display name is that name rather than the position text.
        helper.assertTrue(placed.displayName().equals("North Mine"), "the display name is the name");
        helper.assertTrue(placed.rules().get(ItemKey.of(new ItemStack(Items.STICK))) != null,
                "the rules travel");
        helper.assertTrue(placed.upgrades().count() == 0, "the item carries no upgrades");
        // The placed controller's span holds only its new home chunk. The chunk at 9999, 9999 and
        // the old home are both gone.
        helper.assertTrue(placed.span().equals(java.util.Set.of(placed.homeChunk())),
                "the span starts over at the new place, was " + placed.span());
        helper.succeed();
    }

    @ServusGameTest(template = WIDE, timeoutTicks = 40)
    public static void menuRenamesAndCleans(GameTestHelper helper) {
        var at = new BlockPos(2, 1, ROW_Z);
        var controller = WarehouseFixtures.controller(helper, at);

        // An unnamed site displays its position.
        var pos = helper.absolutePos(at);
        // Unnamed sites show the world x and z of the controller. They leave out y.
        helper.assertTrue(controller.displayName().equals("Warehouse at " + pos.getX() + ", " + pos.getZ()),
                "an unnamed site shows its position");

        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The mock player stands one block east of the controller's center, right beside it while
        // the menu is in use.
        player.setPos(Vec3.atCenterOf(pos).add(1.0, 0, 0));
        var menu = new WarehouseControllerMenu(1, player.getInventory(), controller);
        // The expected result shows the order of cleaning. The newline is removed without leaving
        // a space ("NorthMine"), the outer spaces are trimmed, and the text is cut to 32
        // characters, ending at "far". If the cut came before the trim, the two leading spaces
        // would use up the limit and the name would end at "f".
        menu.rename("  North\nMine and a name that is far too long to keep  ");
        helper.assertTrue(controller.siteName().equals("NorthMine and a name that is far"),
                "cleaned and cut, was '" + controller.siteName() + "'");

        // The status for the GUI carries the site name as its title.
        helper.runAfterDelay(3L, () -> {
            var status = WarehouseControllerMenu.status(controller);
            // After 3 ticks the status title equals the stored name, the chunk list holds only the
            // home chunk, and online reports zero.
            helper.assertTrue(status.title().equals(controller.siteName()) && status.chunks().size() == 1
                            && status.online() == 0,
                    "the GUI shows the name, one chunk and online: " + status.title() + ", "
                            + status.chunks().size() + ", " + status.online());
            helper.succeed();
        });
    }
}
