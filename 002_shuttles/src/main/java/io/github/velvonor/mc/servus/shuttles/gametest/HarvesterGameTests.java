/*
 * Game tests for the harvester shuttle module and the field head it serves. Most tests build a
 * small farm through the farm setup helpers, wait a few ticks, then water the head and set a crop
 * or switch on harvest only. They then chain Waits.when calls, each with a condition on crops,
 * rack counts and shuttles out, a tick budget, a failure message supplier and a continuation that
 * holds the final assertions. Small helpers read crop ages at relative plot positions, and the
 * shaft tests share a second layout of rail, elevator column, controller, rack and garage built by
 * shaftBase. Several tests cut power, break the head or the rail, fill the rack or recall the
 * garage mid run and check where the harvester and its cargo end up.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlock;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldWork;
import io.github.velvonor.mc.servus.shuttles.field.SupplyBuffer;
import io.github.velvonor.mc.servus.shuttles.menu.FieldHeadMenu;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneDefinition;
import io.github.velvonor.mc.servus.shuttles.zone.ZoneFilter;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Holds only static test methods marked with ServusGameTest; block positions are relative to the
 * test structure and are turned absolute with helper.absolutePos wherever the warehouse network is
 * asked directly.
 */
public final class HarvesterGameTests {

    /**
     * Extra heavy rack for the tests that need a second storage target, the two-rack cargo test
     * and the zone test, placed apart from the farm's own rack.
     */
    private static final BlockPos SECOND_RACK = new BlockPos(3, 1, 7);

    /**
     * No instances: every member is static.
     */
    private HarvesterGameTests() {}

    /**
     * Shuttle stack fitted with the Harvester module, the shuttle most tests hand to
     * FarmFixtures.farm for its garage.
     */
    private static ItemStack harvester() {
        return FarmFixtures.shuttleWith(ServusShuttlesItems.HARVESTER.get());
    }

    /**
     * True only when the block at the relative position is a crop at its maximum age; air left by
     * a harvest, a young replanted crop or any non-crop block gives false. Tests use it to show
     * that wheat still stands.
     */
    private static boolean ripe(final GameTestHelper helper, final BlockPos pos) {
        final var state = helper.getBlockState(pos);
        return state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state);
    }

    /**
     * True for the given crop block below its maximum age, which is how a plot looks after it was
     * harvested and replanted; a ripe crop, air or another block gives false. The block is cast to
     * CropBlock, so callers pass a crop block such as Blocks.WHEAT.
     */
    private static boolean planted(
            final GameTestHelper helper, final BlockPos pos, final Block block) {
        final var state = helper.getBlockState(pos);
        return state.is(block) && !((CropBlock) block).isMaxAge(state);
    }

    /**
     * Builds failure text listing the crop age of each plot in argument order; a plot holding
     * anything but a crop reports -1. For example, ripe wheat then air gives "7, -1".
     */
    private static String ages(final GameTestHelper helper, final BlockPos... plots) {
        final var ages = new StringBuilder();
        for (final var plot : plots) {
            final var state = helper.getBlockState(plot);
            // The separator goes before every entry but the first, found by checking whether the
            // builder is still empty.
            ages.append(ages.isEmpty() ? "" : ", ")
                    .append(state.getBlock() instanceof CropBlock crop ? crop.getAge(state) : -1);
        }
        return ages.toString();
    }

    /**
     * Installs the Harvester through shift-clicks in the shuttle workshop and checks it became the
     * shuttle's tool, with the item consumed from the player and not left lying in the install
     * slot.
     */
    @ServusGameTest
    public static void workshopFitsHarvester(final GameTestHelper helper) {
        final var player = helper.makeMockPlayer(GameType.SURVIVAL);
        final var at = new BlockPos(5, 1, 5);
        helper.setBlock(at, ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get().defaultBlockState());
        final var menu = ShuttleModuleGameTests.menu(helper, player, at);

        player.getInventory().setItem(0, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
        player.getInventory().setItem(1, new ItemStack(ServusShuttlesItems.HARVESTER.get()));
        // Menu index of the first hotbar slot.
        final int hotbar = 35;
        // Order matters: the shuttle is shift-clicked first so the Harvester clicked next has a
        // shuttle to go onto. Inventory slot 0 sits at menu index 35 and slot 1 at 36.
        menu.quickMoveStack(player, hotbar);
        menu.quickMoveStack(player, hotbar + 1);

        // The tool is read from the module data of the shuttle held in the menu and compared as an
        // Optional, so an empty tool fails just like a different item.
        helper.assertTrue(
                ShuttleModules.of(menu.shuttle()).tool()
                        .equals(Optional.of(ServusShuttlesItems.HARVESTER.get())),
                "the Harvester is the shuttle's tool");
        helper.assertTrue(menu.getSlot(1).getItem().isEmpty(), "the install slot stays empty");
        helper.assertTrue(
                player.getInventory().getItem(1).isEmpty(), "the Harvester item left the inventory");
        helper.succeed();
    }

    // Four ripe wheat plots: the harvester brings the wheat into the rack and
    // replants, the spare seeds go into the head's buffer.
    @ServusGameTest(timeoutTicks = 600)
    public static void harvesterHarvestsIntoStorage(final GameTestHelper helper) {
        // Four plots spread over the field strip; each ripe wheat yields exactly one wheat item,
        // so the rack must end with four.
        final var plots = new BlockPos[] {
            new BlockPos(5, 1, 5), new BlockPos(6, 1, 7), new BlockPos(4, 1, 7), new BlockPos(7, 1, 5)
        };
        for (final var plot : plots) {
            // Age 7 is the maximum for wheat, so every plot starts ripe.
            FieldFixtures.crop(helper, plot, Blocks.WHEAT, 7);
        }

        final var farm = FarmFixtures.farm(helper, harvester());
        // The two-tick delay lets the farm's block entities exist before the head is touched;
        // watering and setting the crop come only then, so no field run can begin before the test
        // is ready to watch it.
        helper.runAfterDelay(
                2,
                () -> {
                    FieldFixtures.water(farm.head());
                    farm.head().setCrop(new ItemStack(Items.WHEAT_SEEDS));
                    Waits.when(
                            helper,
                            () -> {
                                // Every plot must hold young wheat again; a plot still ripe or
                                // left as air keeps the wait going.
                                for (final var plot : plots) {
                                    if (!planted(helper, plot, Blocks.WHEAT)) {
                                        return false;
                                    }
                                }
                                // Besides the replanting, all four wheat must be stored and no
                                // shuttle counted out, so the checks below run on a finished run
                                // rather than one still carrying cargo.
                                return WarehouseFixtures.count(farm.rack(), Items.WHEAT)
                                                == plots.length
                                        && FarmFixtures.out(helper) == 0;
                            },
                            550,
                            () ->
                                    "the four wheat should be in the rack and replanted, rack holds "
                                            + WarehouseFixtures.count(farm.rack(), Items.WHEAT)
                                            + " wheat, harvester out "
                                            + FarmFixtures.out(helper)
                                            + ", ages "
                                            + ages(helper, plots),
                            () -> {
                                // Cargo must reach storage or the buffer without any item entity
                                // left on the ground of the test area.
                                helper.assertTrue(
                                        FarmFixtures.noItemsLying(helper),
                                        "nothing should drop on the ground");
                                // The head's own counts must agree with the world: none ripe and
                                // all four planted.
                                helper.assertTrue(
                                        farm.head().ripeCount() == 0
                                                && farm.head().plantedCount() == plots.length,
                                        "the head should see four young crops, got "
                                                + farm.head().plantedCount()
                                                + " planted "
                                                + farm.head().ripeCount()
                                                + " ripe");
                                // Seeds from the harvest go to the head's SEEDS buffer part, not
                                // into storage: the buffer must hold some and the rack none.
                                helper.assertTrue(
                                        farm.head().supplyCount(SupplyBuffer.Part.SEEDS) > 0
                                                && WarehouseFixtures.count(farm.rack(),
                                                                Items.WHEAT_SEEDS)
                                                        == 0,
                                        "spare seeds should fill the buffer, not the rack, buffer "
                                                + farm.head()
                                                        .supplyCount(SupplyBuffer.Part.SEEDS));
                                helper.succeed();
                            });
                });
    }

    // No FE, no field: with an empty controller no harvester leaves and the wheat
    // stands. Once the controller is filled the field is harvested.
    @ServusGameTest(timeoutTicks = 700)
    public static void fieldRunWaitsForPower(final GameTestHelper helper) {
        // Two ripe wheat plots, so two wheat are expected in the rack once power returns.
        final var plots = new BlockPos[] {new BlockPos(5, 1, 5), new BlockPos(6, 1, 7)};
        for (final var plot : plots) {
            FieldFixtures.crop(helper, plot, Blocks.WHEAT, 7);
        }

        final var farm = FarmFixtures.farm(helper, harvester());
        final var controller =
                helper.getBlockEntity(FarmFixtures.CONTROLLER,
                        WarehouseControllerBlockEntity.class);
        // The controller is drained before the delayed setup, so by the time the field is watered
        // and given a crop, missing energy is the only thing that can keep the harvester home.
        controller.setEnergy(0);
        helper.runAfterDelay(
                2,
                () -> {
                    FieldFixtures.water(farm.head());
                    farm.head().setCrop(new ItemStack(Items.WHEAT_SEEDS));
                    // 80 ticks give the head time to look for a harvester and be refused; 2 + 80 +
                    // the 550 tick wait below is 632 ticks, inside the 700 tick timeout.
                    helper.runAfterDelay(
                            80,
                            () -> {
                                helper.assertTrue(
                                        FarmFixtures.out(helper) == 0,
                                        "no harvester leaves without power");
                                // Both plots must still be at full age, showing no harvest started
                                // while unpowered.
                                for (final var plot : plots) {
                                    helper.assertTrue(ripe(helper, plot), "the wheat is still standing");
                                }
                                // Refilling the controller is the only change made, so the harvest
                                // that follows is owed to power.
                                PowerFixtures.fill(controller);
                                Waits.when(
                                        helper,
                                        () ->
                                                WarehouseFixtures.count(farm.rack(), Items.WHEAT)
                                                                == plots.length
                                                        && FarmFixtures.out(helper) == 0,
                                        550,
                                        () ->
                                                "with FE the field is harvested, rack holds "
                                                        + WarehouseFixtures.count(farm.rack(),
                                                                Items.WHEAT),
                                        helper::succeed);
                            });
                });
    }

    // The problem bar: without water and crop it shows red; hydrated with a crop
    // set and a harvester home it is green, without a crop it is red again.
    @ServusGameTest(timeoutTicks = 300)
    public static void problemTurnsBarRed(final GameTestHelper helper) {
        // Age 0 plots: nothing is ripe, so the bar depends on water, crop and harvester rather
        // than on a due harvest.
        final var plots = new BlockPos[] {new BlockPos(5, 1, 5), new BlockPos(6, 1, 7)};
        for (final var plot : plots) {
            FieldFixtures.crop(helper, plot, Blocks.WHEAT, 0);
        }

        final var farm = FarmFixtures.farm(helper, harvester());
        final var head = farm.head();
        // At tick 1, before the setup at tick 2 runs, the head has neither water nor crop and its
        // PROBLEM block state property must be true; the work value goes into the message to show
        // the reason.
        helper.runAfterDelay(
                1,
                () ->
                        helper.assertTrue(
                                helper.getBlockState(FarmFixtures.HEAD)
                                        .getValue(FieldHeadBlock.PROBLEM),
                                "without water and crop the bar is red, work " + head.work()));

        helper.runAfterDelay(
                2,
                () -> {
                    FieldFixtures.water(farm.head());
                    head.setCrop(new ItemStack(Items.WHEAT_SEEDS));
                    // The bar is read from the head's block state, not the block entity, so this
                    // also checks that the head writes its problem flag into the world.
                    Waits.when(
                            helper,
                            () ->
                                    !helper.getBlockState(FarmFixtures.HEAD)
                                            .getValue(FieldHeadBlock.PROBLEM),
                            100,
                            () ->
                                    "a watered field with crop and harvester has no red bar, work "
                                            + head.work()
                                            + " hydrated "
                                            + head.hydrated()
                                            + " fertilize "
                                            + head.fertilizeStatus(),
                            () -> {
                                // The block entity's own flag must agree with the block state just
                                // checked.
                                helper.assertTrue(!head.problem(), "the head has no problem");

                                // Clearing the crop with an empty stack is the only change; two
                                // ticks later the head must report NO_CROP and the bar must be red
                                // again. The delays add up to 2 + 100 + 2 = 104 ticks at most,
                                // well inside 300.
                                head.setCrop(ItemStack.EMPTY);
                                helper.runAfterDelay(
                                        2,
                                        () -> {
                                            helper.assertTrue(
                                                    head.work() == FieldWork.NO_CROP,
                                                    "no crop set, got " + head.work());
                                            helper.assertTrue(
                                                    helper.getBlockState(FarmFixtures.HEAD)
                                                            .getValue(FieldHeadBlock.PROBLEM),
                                                    "no crop: the bar is red again");
                                            helper.succeed();
                                        });
                            });
                });
    }

    // The head tills inside its strip: dirt and grass become farmland and are
    // planted, stone and a plot outside the strip stay untouched.
    @ServusGameTest(timeoutTicks = 600)
    public static void harvesterTillsInsideStripOnly(final GameTestHelper helper) {
        // Each plot is named for the ground placed under it: dirt and grass lie inside the strip
        // and can be tilled, stone cannot, and the dirt plot at z=11 lies outside the strip.
        final var dirt = new BlockPos(5, 1, 5);
        final var grass = new BlockPos(6, 1, 7);
        final var stone = new BlockPos(7, 1, 9);
        final var outside = new BlockPos(5, 1, 11);
        // Only the ground below each plot is set; the plot itself stays air until something is
        // planted on it.
        helper.setBlock(dirt.below(), Blocks.DIRT.defaultBlockState());
        helper.setBlock(grass.below(), Blocks.GRASS_BLOCK.defaultBlockState());
        helper.setBlock(stone.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(outside.below(), Blocks.DIRT.defaultBlockState());

        final var farm = FarmFixtures.farm(helper, harvester());
        // A carrier is added to this farm, as in seedsFromTheBuffer, the two tests here that stock
        // seeds in the rack and expect them to arrive in the head's buffer.
        FarmFixtures.carrier(farm);
        // The 16 seeds in the rack are the only seed source, since no crop stands on the field to
        // drop any.
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.WHEAT_SEEDS, 16));

        helper.runAfterDelay(
                2,
                () -> {
                    FieldFixtures.water(farm.head());
                    farm.head().setCrop(new ItemStack(Items.WHEAT_SEEDS));
                    Waits.when(
                            helper,
                            () ->
                                    planted(helper, dirt, Blocks.WHEAT)
                                            && planted(helper, grass, Blocks.WHEAT)
                                            && FarmFixtures.out(helper) == 0,
                            550,
                            () ->
                                    "the dirt and grass plots should be tilled and planted, ages "
                                            + ages(helper, dirt, grass),
                            () -> {
                                // Tilling turns dirt and grass into farmland; stone and the dirt
                                // outside the strip keep their blocks.
                                helper.assertBlockPresent(Blocks.FARMLAND, dirt.below());
                                helper.assertBlockPresent(Blocks.FARMLAND, grass.below());
                                helper.assertBlockPresent(Blocks.STONE, stone.below());
                                helper.assertBlockPresent(Blocks.DIRT, outside.below());
                                helper.assertTrue(
                                        helper.getBlockState(outside).isAir(),
                                        "nothing is planted five blocks out");
                                // Worked count: the supply run moves all 16 seeds from the rack
                                // into the head's buffer and two plots are planted, so the buffer
                                // holds 16 - 2 = 14 and the rack 0.
                                helper.assertTrue(
                                        WarehouseFixtures.count(farm.rack(), Items.WHEAT_SEEDS) == 0
                                                && farm.head()
                                                                .supplyCount(SupplyBuffer.Part.SEEDS)
                                                        == 14,
                                        "a supply run brought the 16 seeds and two were planted, buffer holds "
                                                + farm.head()
                                                        .supplyCount(SupplyBuffer.Part.SEEDS));
                                helper.succeed();
                            });
                });
    }

    // The stock the menu shows is the network count of each crop item.
    @ServusGameTest(timeoutTicks = 200)
    public static void menuCropStockCounts(final GameTestHelper helper) {
        // Stock display only: 40 wheat seeds go into the rack, with no crop set and no field
        // planted.
        final var farm = FarmFixtures.farm(helper, harvester());
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.WHEAT_SEEDS, 40));
        // A block in the rack is no crop and must not show up in the counts.
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.COBBLESTONE, 5));

        final var player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The menu is built straight on the head's block entity with container id 1, not opened by
        // the player, so the test reads its stock payload directly.
        final var menu = new FieldHeadMenu(1, player.getInventory(), farm.head());
        // Counts are keyed by item registry id, so the ids of both seed items are looked up once
        // for the checks.
        final var wheat = BuiltInRegistries.ITEM.getKey(Items.WHEAT_SEEDS);
        final var beetroot = BuiltInRegistries.ITEM.getKey(Items.BEETROOT_SEEDS);

        // The payload can lag behind the rack, so the test waits up to 150 ticks for the first
        // count of 40 wheat seeds.
        Waits.when(
                helper,
                () ->
                        menu.stockPayload().counts().getOrDefault(wheat, 0L) == 40,
                150,
                () -> "the menu should count 40 wheat seeds, got " + menu.stockPayload(),
                () -> {
                    final var payload = menu.stockPayload();
                    // networked tells the menu the head's field is tied to a warehouse network.
                    helper.assertTrue(payload.networked(), "the head's field is on a warehouse");
                    // A crop item with no stock is left out of the map rather than sent with a
                    // count of zero.
                    helper.assertTrue(
                            !payload.counts().containsKey(beetroot),
                            "beetroot seeds hold none and are not sent");
                    helper.assertTrue(
                            !payload.counts()
                                    .containsKey(BuiltInRegistries.ITEM.getKey(Items.COBBLESTONE)),
                            "cobblestone is no crop");
                    // cropItems is static and needs no head: beetroot seeds and carrots count as
                    // crop items, cobblestone does not.
                    helper.assertTrue(
                            FieldHeadBlockEntity.cropItems().contains(Items.BEETROOT_SEEDS)
                                    && FieldHeadBlockEntity.cropItems().contains(Items.CARROT)
                                    && !FieldHeadBlockEntity.cropItems().contains(Items.COBBLESTONE),
                            "the crop items come from the registry");

                    // The counts follow the rack.
                    WarehouseFixtures.put(farm.rack(), new ItemStack(Items.BEETROOT_SEEDS, 3));
                    // Three new beetroot seeds must show within 40 ticks; 150 + 40 = 190 ticks at
                    // most, inside the 200 tick timeout.
                    Waits.when(
                            helper,
                            () -> menu.stockPayload().counts().getOrDefault(beetroot, 0L) == 3,
                            40,
                            () ->
                                    "the menu should follow the rack to 3 beetroot seeds, got "
                                            + menu.stockPayload(),
                            helper::succeed);
                });
    }

    // With harvest only on, the ripe wheat is harvested but the plots are not
    // replanted, and an empty farmland stays bare.
    @ServusGameTest(timeoutTicks = 600)
    public static void harvestOnlyDoesNotPlant(final GameTestHelper helper) {
        // Two ripe wheat plots and, at (4, 1, 7), bare farmland that would get seeds if planting
        // ran.
        final var plots = new BlockPos[] {new BlockPos(5, 1, 5), new BlockPos(6, 1, 7)};
        for (final var plot : plots) {
            FieldFixtures.crop(helper, plot, Blocks.WHEAT, 7);
        }
        final var empty = new BlockPos(4, 1, 7);
        helper.setBlock(empty.below(), Blocks.FARMLAND.defaultBlockState());

        final var farm = FarmFixtures.farm(helper, harvester());
        // Seeds are in stock, so a bare plot afterwards cannot be put down to missing seed.
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.WHEAT_SEEDS, 16));

        helper.runAfterDelay(
                2,
                () -> {
                    FieldFixtures.water(farm.head());
                    // Only harvest only is switched on and no crop is set, unlike the planting
                    // tests, yet the ripe wheat must still be harvested.
                    farm.head().setHarvestOnly(true);
                    Waits.when(
                            helper,
                            () ->
                                    WarehouseFixtures.count(farm.rack(), Items.WHEAT) == 2
                                            && FarmFixtures.out(helper) == 0,
                            550,
                            () ->
                                    "the two wheat should be in the rack, it holds "
                                            + WarehouseFixtures.count(farm.rack(), Items.WHEAT),
                            () -> {
                                // Each harvested plot is air over farmland: the crop is taken and
                                // the tilled ground is kept.
                                for (final var plot : plots) {
                                    helper.assertTrue(
                                            helper.getBlockState(plot).isAir(),
                                            "a harvested plot stays empty in harvest only mode");
                                    helper.assertBlockPresent(Blocks.FARMLAND, plot.below());
                                }
                                helper.assertTrue(
                                        helper.getBlockState(empty).isAir(),
                                        "the empty farmland is not planted");
                                helper.succeed();
                            });
                });
    }

    // An ordinary shuttle sits in the garage of a field network: it takes no field
    // job and the wheat stands.
    @ServusGameTest(timeoutTicks = 200)
    public static void plainShuttleTakesNoFieldJob(final GameTestHelper helper) {
        // One ripe plot and a garage holding a Mk1 shuttle without any module.
        final var plot = new BlockPos(5, 1, 5);
        FieldFixtures.crop(helper, plot, Blocks.WHEAT, 7);
        final var farm =
                FarmFixtures.farm(helper, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));

        helper.runAfterDelay(
                2,
                () -> {
                    FieldFixtures.water(farm.head());
                    farm.head().setCrop(new ItemStack(Items.WHEAT_SEEDS));
                    // After 120 ticks the head must see a due harvest while the wheat stands, no
                    // shuttle is out and the network's queue is empty, so the job was not even
                    // queued for a later shuttle.
                    helper.runAfterDelay(
                            120,
                            () -> {
                                helper.assertTrue(farm.head().harvestDue(), "the harvest should be due");
                                helper.assertTrue(ripe(helper, plot), "the wheat should still stand");
                                helper.assertTrue(
                                        FarmFixtures.out(helper) == 0
                                                && FarmFixtures.network(helper).queuedJobs() == 0,
                                        "no shuttle should be out and no job queued");
                                helper.succeed();
                            });
                });
    }

    // A harvester is no warehouse shuttle: the rack counts as unreachable, a
    // terminal request is refused and the harvester stays parked.
    @ServusGameTest(timeoutTicks = 300)
    public static void harvesterTakesNoWarehouseJob(final GameTestHelper helper) {
        // A packing terminal at (1, 1, 5) is wired to the farm's network so a terminal request can
        // be made against its rack.
        final var packing = new BlockPos(1, 1, 5);
        final var farm = FarmFixtures.farm(helper, harvester());
        TerminalWiring.place(helper, packing);
        // Twenty cobblestone give the terminal something to ask for.
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.COBBLESTONE, 20));

        helper.runAfterDelay(
                10,
                () -> {
                    final var network = FarmFixtures.network(helper);
                    // The rack position is made absolute for the network; with only a harvester in
                    // the garage, the rack must count as unreachable.
                    helper.assertTrue(
                            !network.canReach(helper.absolutePos(FarmFixtures.RACK)),
                            "a harvester must not count as a shuttle for warehouse jobs");

                    final var terminal = TerminalWiring.at(helper, packing);
                    // Asking for all 20 must be refused at once: a message is set and no request
                    // entry is kept.
                    final var menu =
                            new StorageTerminalMenu(
                                    1, helper.makeMockPlayer(GameType.SURVIVAL).getInventory(), terminal);
                    menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 20);
                    helper.assertTrue(
                            !menu.stock().message().isEmpty() && menu.stock().requests().isEmpty(),
                            "the request is refused without a warehouse shuttle, got '"
                                    + menu.stock().message()
                                    + "'");

                    // Sixty ticks later nothing may have moved: no shuttle out, no cobblestone in
                    // the terminal output, and all 20 still in the rack.
                    helper.runAfterDelay(
                            60,
                            () -> {
                                helper.assertTrue(
                                        FarmFixtures.out(helper) == 0, "the harvester never left");
                                helper.assertTrue(
                                        terminal.outputCount(Items.COBBLESTONE) == 0
                                                && WarehouseFixtures.count(farm.rack(), Items.COBBLESTONE)
                                                        == 20,
                                        "the rack keeps its cobblestone");
                                helper.succeed();
                            });
                });
    }

    // Seeds come through the head's buffer: the ten seeds leave the rack, the
    // three plots are planted and seven seeds remain in the buffer.
    @ServusGameTest(timeoutTicks = 900)
    public static void seedsFromTheBuffer(final GameTestHelper helper) {
        // Three plots of bare farmland and no crops, so every seed planted must come from the rack
        // through the head's buffer.
        final var plots = new BlockPos[] {
            new BlockPos(5, 1, 5),
            new BlockPos(6, 1, 7),
            new BlockPos(7, 1, 7)
        };
        for (final var plot : plots) {
            // The farmland is set at maximum moisture so the plots are hydrated from the start.
            helper.setBlock(
                    plot.below(),
                    Blocks.FARMLAND
                            .defaultBlockState()
                            .setValue(FarmlandBlock.MOISTURE, FarmlandBlock.MAX_MOISTURE));
        }

        final var farm = FarmFixtures.farm(helper, harvester());
        FarmFixtures.carrier(farm);
        // Worked count: all 10 seeds leave the rack, 3 are planted, so the buffer ends at 10 - 3 =
        // 7.
        WarehouseFixtures.put(farm.rack(), new ItemStack(Items.WHEAT_SEEDS, 10));

        helper.runAfterDelay(
                2,
                () -> {
                    FieldFixtures.water(farm.head());
                    farm.head().setCrop(new ItemStack(Items.WHEAT_SEEDS));
                    // The 850 tick budget after the 2 tick delay ends at tick 852, inside the 900
                    // tick timeout.
                    Waits.when(
                            helper,
                            () -> {
                                for (final var plot : plots) {
                                    if (!planted(helper, plot, Blocks.WHEAT)) {
                                        return false;
                                    }
                                }
                                return FarmFixtures.out(helper) == 0;
                            },
                            850,
                            () -> "the three plots should be planted",
                            () -> {
                                helper.assertTrue(
                                        WarehouseFixtures.count(farm.rack(), Items.WHEAT_SEEDS)
                                                        == 0
                                                && farm.head().supplyCount(SupplyBuffer.Part.SEEDS)
                                                        == 7,
                                        "three seeds should have left the buffer, it holds "
                                                + farm.head()
                                                        .supplyCount(SupplyBuffer.Part.SEEDS));
                                helper.succeed();
                            });
                });
    }

    // Wheat, carrots and beetroot in one run: the whole cargo reaches the two
    // racks and nothing drops on the ground.
    @ServusGameTest(timeoutTicks = 800)
    public static void fullCargoComesBack(final GameTestHelper helper) {
        // Three crop kinds, each at its maximum age: beetroots top out at age 3, wheat and carrots
        // at age 7.
        final var wheat = new BlockPos(5, 1, 5);
        final var carrots = new BlockPos(5, 1, 7);
        final var beetroot = new BlockPos(6, 1, 5);
        FieldFixtures.crop(helper, wheat, Blocks.WHEAT, 7);
        FieldFixtures.crop(helper, carrots, Blocks.CARROTS, 7);
        FieldFixtures.crop(helper, beetroot, Blocks.BEETROOTS, 3);

        final var farm = FarmFixtures.farm(helper, harvester());
        // A second rack gives the harvester two places to store cargo; the counts below add both
        // racks, so the test does not depend on which rack each item reached.
        final var second = WarehouseFixtures.rack(helper, SECOND_RACK, Direction.NORTH);

        helper.runAfterDelay(
                2,
                () -> {
                    // Harvest only leaves the plots empty afterwards, so air at all three
                    // positions means all three were harvested.
                    farm.head().setHarvestOnly(true);
                    Waits.when(
                            helper,
                            () ->
                                    helper.getBlockState(wheat).isAir()
                                            && helper.getBlockState(carrots).isAir()
                                            && helper.getBlockState(beetroot).isAir()
                                            && FarmFixtures.out(helper) == 0,
                            750,
                            () -> "all three crops should be harvested",
                            () -> {
                                final int beetroots =
                                        WarehouseFixtures.count(farm.rack(), Items.BEETROOT)
                                                + WarehouseFixtures.count(second, Items.BEETROOT);
                                final int wheats =
                                        WarehouseFixtures.count(farm.rack(), Items.WHEAT)
                                                + WarehouseFixtures.count(second, Items.WHEAT);
                                final int carrotCount =
                                        WarehouseFixtures.count(farm.rack(), Items.CARROT)
                                                + WarehouseFixtures.count(second, Items.CARROT);
                                // Ripe wheat and ripe beetroot yield exactly one crop item each,
                                // while carrots yield a varying number, hence at least one.
                                helper.assertTrue(
                                        beetroots == 1 && wheats == 1 && carrotCount >= 1,
                                        "the harvest should be in storage, got "
                                                + wheats
                                                + " wheat "
                                                + carrotCount
                                                + " carrots "
                                                + beetroots
                                                + " beetroot");
                                helper.assertTrue(
                                        FarmFixtures.noItemsLying(helper),
                                        "nothing should drop on the ground");
                                helper.succeed();
                            });
                });
    }

    // The harvest obeys zones: the wheat goes to the rack zoned for it, the seeds
    // to the unzoned one.
    @ServusGameTest(timeoutTicks = 600)
    public static void harvestFollowsZones(final GameTestHelper helper) {
        // One ripe wheat plot, whose wheat and seeds the zone split is checked on.
        final var plot = new BlockPos(5, 1, 5);
        FieldFixtures.crop(helper, plot, Blocks.WHEAT, 7);

        final var farm = FarmFixtures.farm(helper, harvester());
        final var zoned = WarehouseFixtures.rack(helper, SECOND_RACK, Direction.NORTH);
        // The zone filter lists only wheat in its first list, and the test expects wheat in this
        // rack and everything else, such as the seeds, in the farm's unzoned rack.
        zoned.setZone(
                new ZoneDefinition(
                        "Grain",
                        new ZoneFilter(List.of(new ItemStack(Items.WHEAT)), List.of())));

        helper.runAfterDelay(
                2,
                () -> {
                    farm.head().setHarvestOnly(true);
                    Waits.when(
                            helper,
                            () -> helper.getBlockState(plot).isAir() && FarmFixtures.out(helper) == 0,
                            550,
                            () -> "the wheat should be harvested",
                            () -> {
                                helper.assertTrue(
                                        WarehouseFixtures.count(zoned, Items.WHEAT) == 1
                                                && WarehouseFixtures.count(farm.rack(), Items.WHEAT)
                                                        == 0,
                                        "the wheat should be in the zoned rack");
                                // At least one seed is expected, as ripe wheat drops a varying
                                // number; in harvest only mode the test looks for the seeds in
                                // storage rather than the head's buffer.
                                helper.assertTrue(
                                        WarehouseFixtures.count(farm.rack(), Items.WHEAT_SEEDS) >= 1
                                                && WarehouseFixtures.count(zoned, Items.WHEAT_SEEDS)
                                                        == 0,
                                        "the seeds should be in the unzoned rack");
                                helper.succeed();
                            });
                });
    }

    // The head is broken after the first plot: the harvester stores what it has,
    // parks and leaves the rest of the field standing.
    @ServusGameTest(timeoutTicks = 800)
    public static void headBrokenMidRun(final GameTestHelper helper) {
        // The first plot, at (4, 1, 5), is watched on its own before the head is broken; the other
        // three stand together at x=7 from z=7 to 9.
        final var first = new BlockPos(4, 1, 5);
        final var rest = new BlockPos[] {
            new BlockPos(7, 1, 7), new BlockPos(7, 1, 8), new BlockPos(7, 1, 9)
        };
        FieldFixtures.crop(helper, first, Blocks.WHEAT, 7);
        for (final var plot : rest) {
            FieldFixtures.crop(helper, plot, Blocks.WHEAT, 7);
        }

        final var farm = FarmFixtures.farm(helper, harvester());

        helper.runAfterDelay(
                2,
                () -> {
                    farm.head().setHarvestOnly(true);
                    Waits.when(
                            helper,
                            () -> helper.getBlockState(first).isAir(),
                            400,
                            () -> "the first wheat should be harvested",
                            () -> {
                                // Setting the head's position to air removes the head block and
                                // its block entity while the harvester is on the field.
                                helper.setBlock(FarmFixtures.HEAD, Blocks.AIR.defaultBlockState());
                                // The harvester must then store at least the first wheat and park
                                // within 350 ticks; 2 + 400 + 350 = 752 ticks stays under the 800
                                // tick timeout.
                                Waits.when(
                                        helper,
                                        () ->
                                                FarmFixtures.out(helper) == 0
                                                        && WarehouseFixtures.count(farm.rack(), Items.WHEAT)
                                                                >= 1,
                                        350,
                                        () ->
                                                "the harvester should put its wheat away and park, rack holds "
                                                        + WarehouseFixtures.count(farm.rack(), Items.WHEAT),
                                        () -> {
                                            // Counts the plots left ripe; one or more still
                                            // standing shows the run stopped instead of finishing
                                            // the field.
                                            var stillRipe = 0;
                                            for (final var plot : rest) {
                                                stillRipe += ripe(helper, plot) ? 1 : 0;
                                            }
                                            helper.assertTrue(
                                                    stillRipe >= 1,
                                                    "the harvester should have stopped before the end of the field");
                                            helper.succeed();
                                        });
                            });
                });
    }

    // A full warehouse keeps the harvester out with its cargo; once the rack is
    // cleared the carrots are stored and it parks.
    @ServusGameTest(timeoutTicks = 800)
    public static void warehouseFullWaits(final GameTestHelper helper) {
        // One ripe carrot plot and a rack filled with cobblestone, so the harvest has nowhere to
        // go.
        final var plot = new BlockPos(5, 1, 5);
        FieldFixtures.crop(helper, plot, Blocks.CARROTS, 7);

        final var farm = FarmFixtures.farm(helper, harvester());
        WarehouseFixtures.fill(farm.rack(), Items.COBBLESTONE);

        helper.runAfterDelay(
                2,
                () -> {
                    farm.head().setHarvestOnly(true);
                    // Once the carrots are gone, 80 more ticks pass before checking, giving the
                    // harvester time to try storing and fail.
                    Waits.when(
                            helper,
                            () -> helper.getBlockState(plot).isAir(),
                            300,
                            () -> "the carrots should be harvested",
                            () ->
                                    helper.runAfterDelay(
                                            80,
                                            () -> {
                                                // Exactly one shuttle out means the harvester waits
                                                // with its cargo instead of parking or dropping it.
                                                helper.assertTrue(
                                                        FarmFixtures.out(helper) == 1,
                                                        "the harvester should wait out with its carrots");
                                                helper.assertTrue(
                                                        FarmFixtures.noItemsLying(helper),
                                                        "the carrots must not drop");
                                                // Clearing the rack is the only change; the carrots
                                                // must then be stored and the harvester back within
                                                // 300 ticks.
                                                farm.rack().clear();
                                                Waits.when(
                                                        helper,
                                                        () ->
                                                                WarehouseFixtures.count(farm.rack(),
                                                                                Items.CARROT)
                                                                                >= 1
                                                                        && FarmFixtures.out(helper) == 0,
                                                        300,
                                                        () -> "the carrots should be stored once there is room",
                                                        helper::succeed);
                                            }));
                });
    }

    // Ripe wheat along x=7 from z=2 to z=10, leaving out z=6.
    private static BlockPos[] lastRailColumn(final GameTestHelper helper) {
        // Worked size: z runs from 2 to 10, nine values, minus z=6, so the eight plots fill the
        // array exactly; i is the next free index.
        final var plots = new BlockPos[8];
        var i = 0;
        for (var z = 2; z <= 10; z++) {
            // z=6 gets no crop; railBrokenUnderHarvester later clears (7, 1, 6) as its rail break.
            if (z == 6) {
                continue;
            }
            plots[i] = new BlockPos(7, 1, z);
            FieldFixtures.crop(helper, plots[i++], Blocks.WHEAT, 7);
        }
        return plots;
    }

    /**
     * True as soon as one plot is air, meaning the harvester has started on the column; false only
     * while every plot still holds a block.
     */
    private static boolean anyHarvested(final GameTestHelper helper, final BlockPos[] plots) {
        for (final var plot : plots) {
            if (helper.getBlockState(plot).isAir()) {
                return true;
            }
        }
        return false;
    }

    // A rail break under the running harvester brings it home: its cargo drops at
    // the garage and nothing reaches storage.
    @ServusGameTest(timeoutTicks = 600)
    public static void railBrokenUnderHarvester(final GameTestHelper helper) {
        // Eight ripe wheat along x=7 make a run long enough for the rail to be broken while the
        // harvester is still out on it.
        final var plots = lastRailColumn(helper);
        final var farm = FarmFixtures.farm(helper, harvester());

        helper.runAfterDelay(
                2,
                () -> {
                    farm.head().setHarvestOnly(true);
                    Waits.when(
                            helper,
                            () -> anyHarvested(helper, plots),
                            500,
                            () -> "the harvester should start on the last rail",
                            () -> {
                                // Clearing (7, 1, 6), the position the column leaves free, is the
                                // rail break.
                                helper.setBlock(new BlockPos(7, 1, 6), Blocks.AIR.defaultBlockState());
                                // Only 40 ticks are allowed: the harvester must be back almost at
                                // once, and items must lie on the ground because its cargo drops
                                // at the garage instead of reaching storage.
                                Waits.when(
                                        helper,
                                        () ->
                                                FarmFixtures.out(helper) == 0
                                                        && !FarmFixtures.noItemsLying(helper),
                                        40,
                                        () ->
                                                "the harvester should be back with its cargo dropped at the garage",
                                        () -> {
                                            helper.assertTrue(
                                                    WarehouseFixtures.count(farm.rack(), Items.WHEAT)
                                                            == 0,
                                                    "nothing reached storage");
                                            helper.succeed();
                                        });
                            });
                });
    }

    // A recall brings the harvester home at once and its cargo drops at the
    // garage.
    @ServusGameTest(timeoutTicks = 600)
    public static void recallMidRun(final GameTestHelper helper) {
        final var plots = lastRailColumn(helper);
        final var farm = FarmFixtures.farm(helper, harvester());

        helper.runAfterDelay(
                2,
                () -> {
                    farm.head().setHarvestOnly(true);
                    Waits.when(
                            helper,
                            () -> anyHarvested(helper, plots),
                            500,
                            () -> "the harvester should start on the last rail",
                            () -> {
                                // The recall is checked in the same tick with no wait: the
                                // garage's out count must already be zero and the dropped cargo
                                // present.
                                FarmFixtures.network(helper)
                                        .recallGarage(helper.absolutePos(FarmFixtures.GARAGE));
                                helper.assertTrue(
                                        FarmFixtures.out(helper) == 0,
                                        "the harvester should be in its garage at once");
                                helper.assertTrue(
                                        !FarmFixtures.noItemsLying(helper),
                                        "its cargo should drop at the garage");
                                helper.succeed();
                            });
                });
    }

    // Shaft fixture: a rail along z=3 leads to an elevator column at x=4 from y=1
    // to y=3, with controller, garage and rack beside the rail.
    static final BlockPos SHAFT_BOTTOM = new BlockPos(4, 1, 3);
    /**
     * Controller and garage stand on the z=2 side of the rail and the rack on the z=4 side, all on
     * the ground floor.
     */
    static final BlockPos SHAFT_CONTROLLER = new BlockPos(1, 1, 2);
    static final BlockPos SHAFT_GARAGE = new BlockPos(3, 1, 2);
    static final BlockPos SHAFT_RACK = new BlockPos(2, 1, 4);

    /**
     * Shaft base with one harvester in the garage, as used by the three shaft tests in this class.
     */
    private static void shaftBase(final GameTestHelper helper) {
        shaftBase(helper, harvester());
    }

    // Stone floor, rail, elevator column, controller, rack and a garage holding the
    // given shuttles. The field is placed separately in each test.
    static void shaftBase(final GameTestHelper helper, final ItemStack... shuttles) {
        // Field work and field checks are made short on the stats manager's shared INSTANCE so the
        // shaft runs finish inside their timeouts; the setting is not tied to this test's
        // structure.
        ShuttlesStatsManager.INSTANCE.setFieldWorkTicks(2);
        ShuttlesStatsManager.INSTANCE.setFieldCheckInterval(5);
        // Stone floor at y=0 from x=0 to 10 and z=0 to 6 carries the rail, column, controller,
        // rack and garage on y=1.
        for (var x = 0; x <= 10; x++) {
            for (var z = 0; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
        // Rail from x=1 to 3 along z=3 ends at the elevator column at x=4.
        for (var x = 1; x <= 3; x++) {
            helper.setBlock(new BlockPos(x, 1, 3), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        }
        // Elevator blocks at y=1, 2 and 3 form the column; SHAFT_BOTTOM is its lowest block.
        for (var y = 1; y <= 3; y++) {
            helper.setBlock(
                    new BlockPos(4, y, 3), ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        }
        WarehouseFixtures.controller(helper, SHAFT_CONTROLLER);
        WarehouseFixtures.rack(helper, SHAFT_RACK, Direction.NORTH);
        final var garage = WarehouseFixtures.garage(helper, SHAFT_GARAGE, Direction.NORTH, 0);
        // Shuttles go into the garage one per slot in argument order, slot 0 first.
        for (var slot = 0; slot < shuttles.length; slot++) {
            garage.shuttles().setStackInSlot(slot, shuttles[slot]);
        }
    }

    // A one-plot field at (7, y, 4) with its own farm rail line east of the
    // shaft and a head block at the end of it.
    private static FieldHeadBlockEntity shaftField(
            final GameTestHelper helper, final int y, final BlockPos[] wheat) {
        // Stone under the rail cell at x=5 just past the column; at y=1 that cell is already stone
        // from shaftBase, at y=3 it gives the upstairs rail a base.
        helper.setBlock(new BlockPos(5, y - 1, 3), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(5, y, 3), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        // Farm rail from x=6 to 8 along z=3 leads to the head at x=9, with the plot beside the
        // middle rail.
        for (var x = 6; x <= 8; x++) {
            FieldFixtures.rail(helper, new BlockPos(x, y, 3), ServusShuttlesBlocks.FARM_RAIL.get());
        }
        WarehouseFixtures.stone(helper, new BlockPos(9, y - 1, 3));
        final var head = FieldFixtures.head(helper, new BlockPos(9, y, 3));

        // The plot position is written into the caller's one-element array because the method
        // already returns the head.
        wheat[0] = new BlockPos(7, y, 4);
        FieldFixtures.crop(helper, wheat[0], Blocks.WHEAT, 7);
        return head;
    }

    static WarehouseNetwork shaftNetwork(final GameTestHelper helper) {
        // orElseThrow fails the test at once if the controller has no network.
        return helper.getBlockEntity(SHAFT_CONTROLLER, WarehouseControllerBlockEntity.class)
                .network()
                .orElseThrow();
    }

    // The field lies on the garage's floor beyond the shaft foot: the harvester
    // crosses the elevator column without calling the car.
    @ServusGameTest(timeoutTicks = 600)
    public static void harvesterCrossesShaft(final GameTestHelper helper) {
        // Field on y=1, the garage's own floor, so the harvester's path runs from the rail past
        // the column foot to the farm rail.
        shaftBase(helper);
        final var wheat = new BlockPos[1];
        final var head = shaftField(helper, 1, wheat);
        final var bottom = helper.absolutePos(SHAFT_BOTTOM);
        // A one-element array lets the tick lambda set it; once any tick sees the car moving it
        // stays true.
        final var carMoved = new boolean[] {false};
        // Every tick, the lift car at the shaft bottom is read through the controller's network;
        // the instanceof check skips a tick where no controller is found at the position.
        helper.onEachTick(
                () -> {
                    if (helper.getBlockEntity(SHAFT_CONTROLLER, BlockEntity.class)
                            instanceof WarehouseControllerBlockEntity controller) {
                        controller.network().map(n -> n.lift(bottom)).ifPresent(car -> carMoved[0] |= car.moving());
                    }
                });

        helper.runAfterDelay(
                2,
                () -> {
                    head.setHarvestOnly(true);
                    final var floor =
                            helper.getBlockEntity(SHAFT_RACK,
                                    HeavyRackBlockEntity.class);
                    // Done when the plot is air, the floor rack holds the one wheat and the garage
                    // counts no shuttle out.
                    Waits.when(
                            helper,
                            () ->
                                    helper.getBlockState(wheat[0]).isAir()
                                            && WarehouseFixtures.count(floor, Items.WHEAT) == 1
                                            && shaftNetwork(helper)
                                                            .garageOut(helper.absolutePos(SHAFT_GARAGE))
                                                    == 0,
                            550,
                            () ->
                                    "the wheat should be harvested into the rack, rack holds "
                                            + WarehouseFixtures.count(floor, Items.WHEAT),
                            () -> {
                                helper.assertTrue(
                                        !carMoved[0],
                                        "the harvester crossed without calling the car");
                                helper.succeed();
                            });
                });
    }

    // A field upstairs is only reachable by lift: the head reports no way, the
    // problem bar goes red, no harvester leaves its garage and the wheat stays ripe.
    @ServusGameTest(timeoutTicks = 300)
    public static void harvesterRefusesLift(final GameTestHelper helper) {
        // Field at y=3, the top of the column, so the only way up is by lift.
        shaftBase(helper);
        final var wheat = new BlockPos[1];
        final var head = shaftField(helper, 3, wheat);
        // Highest garage-out count seen on any tick; zero at the end means no harvester left, even
        // for one tick.
        final var maxOut = new int[] {0};
        helper.onEachTick(
                () -> {
                    if (helper.getBlockEntity(SHAFT_CONTROLLER, BlockEntity.class)
                            instanceof WarehouseControllerBlockEntity controller) {
                        controller
                                .network()
                                .ifPresent(
                                        n ->
                                                maxOut[0] =
                                                        Math.max(
                                                                maxOut[0],
                                                                n.garageOut(
                                                                        helper.absolutePos(SHAFT_GARAGE))));
                    }
                });

        helper.runAfterDelay(
                2,
                () -> {
                    head.setHarvestOnly(true);
                    // 150 ticks are thirty field checks at the interval of 5 that shaftBase set;
                    // the head must then report NO_WAY, turn the bar red and leave the wheat ripe.
                    helper.runAfterDelay(
                            150,
                            () -> {
                                helper.assertTrue(
                                        head.work() == FieldWork.NO_WAY,
                                        "the head says no harvester gets there without a lift, got "
                                                + head.work());
                                helper.assertTrue(
                                        head.getBlockState().getValue(FieldHeadBlock.PROBLEM),
                                        "the bar on the head is red");
                                helper.assertTrue(
                                        maxOut[0] == 0, "the harvester never left its garage");
                                helper.assertTrue(ripe(helper, wheat[0]), "the wheat stays ripe on the field");
                                helper.succeed();
                            });
                });
    }

    // A rack upstairs zoned for wheat is out of the harvester's reach: the wheat
    // goes into the rack on its own floor and the zoned one stays empty.
    @ServusGameTest(timeoutTicks = 600)
    public static void harvestSkipsStorageUpstairs(final GameTestHelper helper) {
        // The base plus a rail at (3, 3, 3) beside the top of the column and a wheat-zoned rack at
        // (3, 3, 4) next to it, reachable only by lift.
        shaftBase(helper);
        helper.setBlock(new BlockPos(3, 3, 3), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        final var upstairs = new BlockPos(3, 3, 4);
        final var zoned = WarehouseFixtures.rack(helper, upstairs, Direction.NORTH);
        zoned.setZone(
                new ZoneDefinition(
                        "Grain",
                        new ZoneFilter(List.of(new ItemStack(Items.WHEAT)), List.of())));

        final var wheat = new BlockPos[1];
        // Field on the ground floor, so the harvester reaches it without the lift.
        final var head = shaftField(helper, 1, wheat);

        helper.runAfterDelay(
                2,
                () -> {
                    head.setHarvestOnly(true);
                    final var floor =
                            helper.getBlockEntity(SHAFT_RACK,
                                    HeavyRackBlockEntity.class);
                    Waits.when(
                            helper,
                            () ->
                                    helper.getBlockState(wheat[0]).isAir()
                                            && shaftNetwork(helper)
                                                            .garageOut(helper.absolutePos(SHAFT_GARAGE))
                                                    == 0,
                            550,
                            () -> "the wheat should be harvested",
                            () -> {
                                // Although the upstairs rack is zoned for wheat, the one wheat
                                // must land in the floor rack, the only storage on the harvester's
                                // own floor.
                                helper.assertTrue(
                                        WarehouseFixtures.count(floor, Items.WHEAT) == 1,
                                        "the wheat went into the rack on the harvester's floor, it holds "
                                                + WarehouseFixtures.count(floor, Items.WHEAT));
                                helper.assertTrue(
                                        WarehouseFixtures.count(zoned, Items.WHEAT) == 0,
                                        "the zoned rack upstairs got nothing");
                                helper.succeed();
                            });
                });
    }
}
