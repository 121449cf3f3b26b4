/*
 * Game tests for the warehouse elevator shaft, built into a test structure through GameTestHelper
 * and then checked by assertions, most of them after runAfterDelay waits. The tests cover how a
 * shaft of stacked segments joins the network floors, its collision shapes, the lift car that
 * carries shuttles between floors and its energy cost, and how speed upgrades are stored in the
 * lowest segment and moved when that segment changes. Later groups cover placing segments by
 * clicking, a segment replacing a warehouse rail and giving it back, segments carrying a wood
 * material, and keeping water out. Coordinates are relative to the structure until
 * helper.absolutePos converts them. The network side is reached through the controller block
 * entity's network(), whose lift(bottom) car is keyed by the absolute position of the lowest
 * segment.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.material.MaterialContent;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.ElevatorMenu;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rail.ElevatorBlock;
import io.github.velvonor.mc.servus.shuttles.rail.ElevatorBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.shuttle.LiftCar;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.terminal.RequestRow;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds only static test methods and helpers; each annotated method builds its own layout from the
 * relative positions below, so the tests share no state.
 */
public final class ElevatorGameTests {

    /**
     * Layout for elevatorLinksFloors: a rack at x 2 faces east onto a ground rail at x 3, which
     * meets the bottom segment of a three-high column at x 4, y 1 to 3; the top floor continues
     * east through a rail at x 5 to the controller at x 6 and the terminal at x 7.
     */
    private static final BlockPos LIFT_RACK = new BlockPos(2, 1, 3);
    private static final BlockPos LIFT_RAIL_LOW = new BlockPos(3, 1, 3);
    private static final BlockPos LIFT_BOTTOM = new BlockPos(4, 1, 3);
    private static final BlockPos LIFT_MIDDLE = new BlockPos(4, 2, 3);
    private static final BlockPos LIFT_TOP = new BlockPos(4, 3, 3);
    private static final BlockPos LIFT_RAIL_HIGH = new BlockPos(5, 3, 3);
    private static final BlockPos SHAFT_STATION = new BlockPos(6, 3, 3);
    /**
     * Same position as SHAFT_STATION; elevatorLinksFloors uses only this one and the
     * shaft-to-station tests use only the other, so the two never meet in one layout.
     */
    private static final BlockPos LIFT_CONTROLLER = new BlockPos(6, 3, 3);
    private static final BlockPos LIFT_TERMINAL = new BlockPos(7, 3, 3);
    /**
     * South of the middle segment, so the chest touches the shaft but no rail.
     */
    private static final BlockPos LIFT_CHEST = new BlockPos(4, 2, 4);
    /**
     * South of the bottom segment; the test places this rack facing north, straight at the
     * segment.
     */
    private static final BlockPos LIFT_SIDE_RACK = new BlockPos(4, 1, 4);

    /**
     * Private so the class cannot be instantiated; the tests are reached only through their
     * annotations.
     */
    private ElevatorGameTests() {
    }

    /**
     * Two phases 10 ticks apart: first the index must show rack stock from the ground floor
     * reached only through the shaft, then with the middle segment gone that stock must leave the
     * index while the controller side stays online.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void elevatorLinksFloors(GameTestHelper helper) {
        WarehouseFixtures.rack(helper, LIFT_RACK, Direction.EAST);
        // Rails and the bottom segment need stone beneath them, so each gets a block below before
        // it is placed.
        helper.setBlock(LIFT_RAIL_LOW.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(LIFT_BOTTOM.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(LIFT_RAIL_LOW, ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        helper.setBlock(LIFT_BOTTOM, ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        helper.setBlock(LIFT_MIDDLE, ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        helper.setBlock(LIFT_TOP, ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        helper.setBlock(LIFT_RAIL_HIGH.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(LIFT_CONTROLLER.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(LIFT_TERMINAL.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(LIFT_RAIL_HIGH, ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        // The controller sits at the top floor, so anything at ground level can only join it
        // through the column.
        WarehouseFixtures.controller(helper, LIFT_CONTROLLER);
        // Rails south of the controller and of the terminal.
        for (BlockPos rail : List.of(LIFT_CONTROLLER.south(), LIFT_TERMINAL.south())) {
            // Gives the controller and the terminal a rail beside them on the south side, on
            // stone.
            WarehouseFixtures.railOnStone(helper, rail);
        }
        TerminalWiring.place(helper, LIFT_TERMINAL);
        helper.setBlock(LIFT_CHEST, Blocks.CHEST.defaultBlockState());
        // A rack facing only a shaft segment, not a rail.
        WarehouseFixtures.rack(helper, LIFT_SIDE_RACK, Direction.NORTH);
        // 30 cobblestone on the ground rack and 7 apples on the side rack; the asserts expect 30
        // and 0, which tells the two racks apart.
        WarehouseFixtures.stock(helper, LIFT_RACK, new ItemStack(Items.COBBLESTONE, 30));
        WarehouseFixtures.stock(helper, LIFT_SIDE_RACK, new ItemStack(Items.APPLE, 7));
        ChestBlockEntity chest = helper.getBlockEntity(LIFT_CHEST, ChestBlockEntity.class);
        // Bread in a plain chest next to the shaft; its count must stay 0 in the index because a
        // chest beside a segment is not a member.
        chest.setItem(0, new ItemStack(Items.BREAD, 10));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The 10-tick wait lets the network form before the terminal menu reads its stock; the
        // menu is rebuilt from the terminal each time so it shows fresh stock.
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, LIFT_TERMINAL);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            helper.assertTrue(menu.stock().online(), "warehouse should be online through the shaft");
            helper.assertTrue(TerminalWiring.stockOf(menu, Items.COBBLESTONE) == 30,
                    "stock should list 30 cobblestone from the ground floor rack");
            helper.assertTrue(TerminalWiring.stockOf(menu, Items.BREAD) == 0,
                    "bread beside the shaft must not be indexed");
            helper.assertTrue(TerminalWiring.stockOf(menu, Items.APPLE) == 0,
                    "a rack facing only a segment must not join through it");

            // Cutting the shaft disconnects the two sides; the controller side drops its stock.
            helper.setBlock(LIFT_MIDDLE, Blocks.AIR.defaultBlockState());
            // Another 10 ticks after removing the middle segment, so the network has re-formed
            // without the ground floor before the stock is read again.
            helper.runAfterDelay(10, () -> {
                StorageTerminalMenu after = new StorageTerminalMenu(1, player.getInventory(), terminal);
                helper.assertTrue(after.stock().online(), "controller side stays online");
                helper.assertTrue(TerminalWiring.stockOf(after, Items.COBBLESTONE) == 0,
                        "rack stock should leave the index after the shaft is cut");
                // The lamp is checked at the position TerminalWiring.terminalPos derives from
                // LIFT_TERMINAL, not at LIFT_TERMINAL itself.
                helper.assertTrue(WarehouseFixtures.lit(helper, TerminalWiring.terminalPos(LIFT_TERMINAL)),
                        "terminal lamp stays lit beside the controller");
                helper.succeed();
            });
        });
    }

    /**
     * The controller stands on the ground rail position, west of the bottom segment; the inbound
     * station at the top floor must light up, which proves the column carries the network upward.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void controllerBesideShaftJoins(GameTestHelper helper) {
        shaftToStation(helper);
        helper.setBlock(LIFT_RAIL_LOW.below(), Blocks.STONE.defaultBlockState());
        WarehouseFixtures.controller(helper, LIFT_RAIL_LOW);
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(WarehouseFixtures.lit(helper, SHAFT_STATION),
                    "the station should be online through the shaft beside the controller");
            helper.succeed();
        });
    }

    /**
     * Counterpart to controllerBesideShaftJoins: the same shaft, but the controller sits one block
     * above the top segment, and the station must stay unlit.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void controllerOnShaftTopStaysApart(GameTestHelper helper) {
        shaftToStation(helper);
        // Directly above the top segment, not beside the shaft.
        WarehouseFixtures.controller(helper, LIFT_TOP.above());
        helper.runAfterDelay(10, () -> {
            helper.assertFalse(WarehouseFixtures.lit(helper, SHAFT_STATION),
                    "a controller on the shaft top must not bring the station online");
            helper.succeed();
        });
    }

    /** Ground, a three-segment shaft, and a rail and an inbound station at its top floor. */
    private static void shaftToStation(GameTestHelper helper) {
        // Only the bottom segment gets stone beneath it; the two upper segments rest on the one
        // below.
        helper.setBlock(LIFT_BOTTOM.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(LIFT_BOTTOM, ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        helper.setBlock(LIFT_MIDDLE, ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        helper.setBlock(LIFT_TOP, ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        WarehouseFixtures.railOnStone(helper, LIFT_RAIL_HIGH);
        WarehouseFixtures.stone(helper, SHAFT_STATION.below());
        // The inbound station faces east, with the rail at x 5 between it and the top segment at x
        // 4.
        WarehouseFixtures.inbound(helper, SHAFT_STATION, Direction.EAST);
    }

    /** An entity above stands on the top plate; a sneaking one or one inside passes through. */
    @ServusGameTest(timeoutTicks = 20)
    public static void elevatorStandsFromAbove(GameTestHelper helper) {
        // Collision is queried with CollisionContext.of(player), so the same block state gives
        // different shapes as the player's height and sneaking change.
        BlockPos segment = new BlockPos(6, 1, 6);
        helper.setBlock(segment.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(segment, ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        BlockState block = helper.getBlockState(segment);
        BlockPos abs = helper.absolutePos(segment);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Puts the player's feet exactly on the segment's top face: block y plus 1.0, at the
        // column centre.
        player.setPos(abs.getX() + 0.5, abs.getY() + 1.0, abs.getZ() + 0.5);

        VoxelShape above = block.getCollisionShape(helper.getLevel(), abs, CollisionContext.of(player));
        // A shape that reaches y 1.0 is the top plate the player stands on.
        helper.assertTrue(!above.isEmpty() && above.max(Direction.Axis.Y) == 1.0,
                "an entity above should stand on the top plate");

        // Sneaking at the same height must give an empty shape; shift is cleared again afterwards
        // so the next check is not sneaking.
        player.setShiftKeyDown(true);
        helper.assertTrue(block.getCollisionShape(helper.getLevel(), abs, CollisionContext.of(player)).isEmpty(),
                "a sneaking player should sink through");
        player.setShiftKeyDown(false);

        // At y plus 0.2 the feet are inside the segment, below the plate, so the shape must be
        // empty.
        player.setPos(abs.getX() + 0.5, abs.getY() + 0.2, abs.getZ() + 0.5);
        helper.assertTrue(block.getCollisionShape(helper.getLevel(), abs, CollisionContext.of(player)).isEmpty(),
                "an entity inside the segment should pass");
        // Sneaking above the top plate must not hold the player - it is no ladder.
        helper.assertTrue(block.isScaffolding(player), "sneaking should not hold the player like a ladder");
        helper.succeed();
    }

    /** A plain segment is climbable, outlined, and solid from above only - never a wall. */
    @ServusGameTest(timeoutTicks = 20)
    public static void elevatorHasNoCollision(GameTestHelper helper) {
        // Same one-segment setup as elevatorStandsFromAbove, but queried without an entity
        // context.
        BlockPos segment = new BlockPos(6, 1, 6);
        helper.setBlock(segment.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(segment, ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        BlockState block = helper.getBlockState(segment);
        BlockPos abs = helper.absolutePos(segment);
        // Without a colliding entity, only the top plate holds - never a wall.
        VoxelShape plain = block.getCollisionShape(helper.getLevel(), abs);
        // The lowest point of the shape must be at 0.875 or higher, so only a thin plate at the
        // top of the block collides and nothing at body height.
        helper.assertTrue(plain.min(Direction.Axis.Y) >= 0.875,
                "without an entity only the top plate collides, like scaffolding");
        // getShape is the outline used for targeting, which stays non-empty even though collision
        // is only the plate.
        helper.assertTrue(!block.getShape(helper.getLevel(), abs).isEmpty(), "a segment keeps an outline");
        helper.assertTrue(block.is(BlockTags.CLIMBABLE), "a segment is climbable");
        helper.succeed();
    }

    // ---- the car ----

    /**
     * A stone floor, rails leading west from a three-segment shaft, a
     * controller, a terminal, and a garage holding the given number of
     * shuttles.
     */
    private static void liftBase(GameTestHelper helper, int shuttles) {
        // Stone at y 0 over x 0 to 6 and z 0 to 5, 42 blocks, so every rail, segment, controller,
        // terminal and garage placed at y 1 has ground.
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 5; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
        // Three rails at x 1, 2 and 3 on row z 3 lead from the west end to the bottom segment at x
        // 4.
        for (int x = 1; x <= 3; x++) {
            helper.setBlock(new BlockPos(x, 1, 3), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        }
        helper.setBlock(LC_BOTTOM, ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        helper.setBlock(LC_MIDDLE, ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        helper.setBlock(LC_TOP, ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        WarehouseFixtures.controller(helper, LC_CONTROLLER);
        TerminalWiring.place(helper, LC_TERMINAL);
        // The garage starts empty (the last argument is 0) and is then filled by addShuttle calls;
        // each call is asserted so a refused shuttle fails the test at setup.
        ShuttleGarageBlockEntity garage = WarehouseFixtures.garage(helper, LC_GARAGE, Direction.NORTH, 0);
        for (int i = 0; i < shuttles; i++) {
            helper.assertTrue(garage.addShuttle(), "the garage takes a shuttle");
        }
    }

    /** A rail on one floor with a rack south of it, loaded with the given stock. */
    private static HeavyRackBlockEntity liftRack(GameTestHelper helper, BlockPos rail, Item item, int count) {
        // The rack goes south of the rail and faces north onto it; both positions get stone first
        // so they stand on any floor height.
        BlockPos rackPos = rail.south();
        helper.setBlock(rail.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(rackPos.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(rail, ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        HeavyRackBlockEntity rack = WarehouseFixtures.rack(helper, rackPos, Direction.NORTH);
        // Inserts into slot 0 with simulate false, so the stock is really stored; the rack is
        // returned so callers can check isEmpty later.
        rack.items().insertItem(0, new ItemStack(item, count), false);
        return rack;
    }

    /**
     * Reads the network from the controller at LC_CONTROLLER; orElseThrow makes the calling test
     * fail if the controller has no network yet.
     */
    private static WarehouseNetwork liftNetwork(GameTestHelper helper) {
        WarehouseControllerBlockEntity controller =
                helper.getBlockEntity(LC_CONTROLLER, WarehouseControllerBlockEntity.class);
        return controller.network().orElseThrow();
    }

    /**
     * A shuttle rides the car from the lowest segment to the top floor, is
     * loaded at the rack, and rides back down to its garage.
     */
    @ServusGameTest(timeoutTicks = 400)
    public static void shuttleRidesCarToUpperRack(GameTestHelper helper) {
        // One shuttle in the garage and 20 bread on a rack at the top floor, east of the top
        // segment; the only way there is up the shaft in the car.
        liftBase(helper, 1);
        HeavyRackBlockEntity rack = liftRack(helper, new BlockPos(5, 3, 3), Items.BREAD, 20);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos bottom = helper.absolutePos(LC_BOTTOM);
        // Track the highest point the car reaches during the test.
        double[] highest = {Double.NEGATIVE_INFINITY};
        // Runs every tick and records the largest car y; the block entity is checked with
        // instanceof because the lookup can come before the network forms, and map/ifPresent skip
        // ticks with no network or car.
        helper.onEachTick(() -> {
            BlockEntity blockEntity = helper.getBlockEntity(LC_CONTROLLER, BlockEntity.class);
            if (blockEntity instanceof WarehouseControllerBlockEntity controller) {
                controller.network().map(network -> network.lift(bottom))
                        .ifPresent(car -> highest[0] = Math.max(highest[0], car.y()));
            }
        });

        helper.runAfterDelay(10, () -> {
            WarehouseNetwork network = liftNetwork(helper);
            helper.assertTrue(network.lift(bottom) != null, "the shaft has a car");
            // Before any request the car must rest at the bottom segment's own y.
            helper.assertTrue(network.lift(bottom).y() == bottom.getY(), "the car starts at the lowest segment");
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, LC_TERMINAL);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            helper.assertTrue(menu.stock().online(), "online");
            menu.request(ItemKey.of(new ItemStack(Items.BREAD)), 20);
            // An empty status message after the request means the network accepted it.
            helper.assertTrue(menu.stock().message().isEmpty(), "the request goes through, got " + menu.stock().message());

            // 260 ticks is enough for the ride up, loading, and the ride back down; the checks
            // then cover the delivery, the empty rack, the peak of the car at bottom y plus 2, and
            // the car and shuttle back at the bottom.
            helper.runAfterDelay(260, () -> {
                helper.assertTrue(terminal.outputCount(Items.BREAD) == 20,
                        "the shuttle should have brought 20 bread, output has " + terminal.outputCount(Items.BREAD));
                helper.assertTrue(rack.isEmpty(), "the rack should be empty");
                helper.assertTrue(highest[0] == bottom.getY() + 2,
                        "the car went up to the top floor, highest was " + highest[0]);
                helper.assertTrue(network.lift(bottom).y() == bottom.getY(), "the car brought the shuttle back down");
                // A garageOut of 0 means no shuttle from this garage is still out.
                helper.assertTrue(network.garageOut(helper.absolutePos(LC_GARAGE)) == 0, "the shuttle is home");
                helper.succeed();
            });
        });
    }

    /**
     * A lift ride is paid per block of height, and the block into the shaft
     * at the bottom is paid together with the ride.
     */
    @ServusGameTest(timeoutTicks = 500)
    public static void liftRideCostsPerBlockOfHeight(GameTestHelper helper) {
        // Same layout as shuttleRidesCarToUpperRack; the test measures energy rather than
        // movement.
        liftBase(helper, 1);
        liftRack(helper, new BlockPos(5, 3, 3), Items.BREAD, 20);
        WarehouseControllerBlockEntity controller =
                helper.getBlockEntity(LC_CONTROLLER, WarehouseControllerBlockEntity.class);
        // Price of one block in FE, rounded up to a whole number; for example a rate of 2.5 gives
        // 3, so the whole trip must cost 36 and the largest one-tick charge 9.
        long perBlock = (long) Math.ceil(ShuttlesStatsManager.INSTANCE.shuttleFePerBlock());
        // last starts at -1 so the first tick only records a value; from then on each tick's drop
        // in stored energy is compared with the biggest so far, and a rise in energy gives a
        // negative difference that max ignores.
        long[] last = {-1};
        long[] biggest = {0};
        helper.onEachTick(() -> {
            BlockEntity blockEntity = helper.getBlockEntity(LC_CONTROLLER, BlockEntity.class);
            if (blockEntity instanceof WarehouseControllerBlockEntity c) {
                if (last[0] >= 0) {
                    biggest[0] = Math.max(biggest[0], last[0] - c.energyStored());
                }
                last[0] = c.energyStored();
            }
        });
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, LC_TERMINAL);
            new StorageTerminalMenu(1, player.getInventory(), terminal)
                    .request(ItemKey.of(new ItemStack(Items.BREAD)), 20);
            // Waits up to 450 ticks until both the 20 bread are in the output and the shuttle is
            // parked again, then checks the energy.
            Waits.when(helper, () -> terminal.outputCount(Items.BREAD) == 20
                            && liftNetwork(helper).garageOut(helper.absolutePos(LC_GARAGE)) == 0, 450,
                    () -> "the bread arrives and the shuttle parks, output " + terminal.outputCount(Items.BREAD), () -> {
                // The whole trip costs twelve blocks of one price.
                long paid = controller.energy().capacity() - controller.energyStored();
                // Paid energy is capacity minus what is stored, so this assumes the controller
                // started full; the whole trip must come to exactly twelve blocks at perBlock
                // each.
                helper.assertTrue(paid == 12 * perBlock,
                        "twelve blocks cost " + 12 * perBlock + " FE, paid " + paid);
                // The biggest single charge is the block into the shaft plus the two-block ride.
                helper.assertTrue(biggest[0] == 3 * perBlock,
                        "the block into the shaft and the ride of two are paid at once, biggest tick " + biggest[0]);
                helper.succeed();
            });
        });
    }

    /**
     * Two shuttles, two racks on different floors: both requested at once,
     * the car serves them one at a time, and both loads arrive.
     */
    @ServusGameTest(timeoutTicks = 700)
    public static void shuttlesQueueForCar(GameTestHelper helper) {
        // Two shuttles, so both requests can be taken at once and the single car has to serve them
        // in turn.
        liftBase(helper, 2);
        // Bread sits on the top floor west of the shaft (rail x 3, y 3) and apples on the middle
        // floor east of it (rail x 5, y 2); bread is requested first.
        HeavyRackBlockEntity top = liftRack(helper, new BlockPos(3, 3, 3), Items.BREAD, 10);
        HeavyRackBlockEntity middle = liftRack(helper, new BlockPos(5, 2, 3), Items.APPLE, 10);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, LC_TERMINAL);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            menu.request(ItemKey.of(new ItemStack(Items.BREAD)), 10);
            menu.request(ItemKey.of(new ItemStack(Items.APPLE)), 10);

            // Waits up to 200 ticks for the top rack to empty, which marks the first shuttle's
            // ride and load.
            Waits.when(helper, top::isEmpty, 200, () -> "the first caller rides up and loads the top rack", () -> {
                // The second caller waits for the car although its floor is nearer.
                helper.assertTrue(!middle.isEmpty(),
                        "the second caller is still waiting for the car, although its floor is nearer");
                // 420 more ticks for the second shuttle to get the car and both loads to reach the
                // output.
                helper.runAfterDelay(420, () -> {
                    helper.assertTrue(terminal.outputCount(Items.BREAD) == 10
                                    && terminal.outputCount(Items.APPLE) == 10,
                            "both loads arrive, output has " + terminal.outputCount(Items.BREAD) + " bread and "
                                    + terminal.outputCount(Items.APPLE) + " apples");
                    helper.succeed();
                });
            });
        });
    }

    /**
     * Upgrades live in the lowest segment: the panel overlays that one, its
     * filter keeps handling upgrades out, and a safe insert stores what fits
     * and hands back the rest.
     */
    @ServusGameTest
    public static void liftUpgradesLiveInTheBottom(GameTestHelper helper) {
        // No shuttles are needed; the test only uses the segments and their menu.
        liftBase(helper, 0);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // From any segment to the lowest one.
        ElevatorBlockEntity bottom = ElevatorBlock.bottomOf(helper.getLevel(), helper.absolutePos(LC_TOP));
        // bottomOf is called with the top segment and must return the entity at LC_BOTTOM.
        helper.assertTrue(bottom != null && bottom.getBlockPos().equals(helper.absolutePos(LC_BOTTOM)),
                "the top segment finds the lowest one");
        // The menu is opened on the lowest segment; slot 0 is the upgrade slot checked below.
        ElevatorMenu menu = new ElevatorMenu(1, player.getInventory(), bottom);
        helper.assertFalse(menu.getSlot(0).mayPlace(new ItemStack(ServusShuttlesItems.HANDLING_UPGRADE.get())),
                "a Handling Upgrade does not fit");
        // safeInsert returns what did not fit: from 3 Speed Upgrades one is stored and 2 come
        // back, so the slot takes one at a time.
        ItemStack rest = menu.getSlot(0).safeInsert(new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get(), 3));
        helper.assertTrue(rest.getCount() == 2, "one Speed Upgrade goes in, two stay, left " + rest.getCount());
        // The overlay drew from the lowest segment's store, not a local one.
        ElevatorBlockEntity top = helper.getBlockEntity(LC_TOP, ElevatorBlockEntity.class);
        // The count on the top segment stays 0, so the upgrade sits only in the lowest segment's
        // store.
        helper.assertTrue(bottom.upgradeCount() == 1 && top.upgradeCount() == 0,
                "the lowest segment keeps the upgrade");
        helper.succeed();
    }

    /** A segment placed below the lowest one takes over its upgrades. */
    @ServusGameTest
    public static void liftUpgradesMoveDown(GameTestHelper helper) {
        // Stone at y 1 first, so the two segments at y 2 and 3 have support; that stone is later
        // replaced by a new lowest segment.
        helper.setBlock(new BlockPos(2, 0, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        helper.setBlock(new BlockPos(2, 2, 2), ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        helper.setBlock(new BlockPos(2, 3, 2), ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        ElevatorBlockEntity old = helper.getBlockEntity(new BlockPos(2, 2, 2), ElevatorBlockEntity.class);
        // Two Speed Upgrades are put straight into the old lowest segment's store, without a menu.
        old.upgrades().insertAll(List.of(new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get()),
                new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get())));
        // Replacing the stone under the shaft with a segment makes y 1 the new lowest; its count
        // is read right after, with no tick delay.
        helper.setBlock(new BlockPos(2, 1, 2), ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        ElevatorBlockEntity lowest = helper.getBlockEntity(new BlockPos(2, 1, 2), ElevatorBlockEntity.class);
        helper.assertTrue(lowest.upgradeCount() == 2, "the new lowest segment holds both upgrades, has " + lowest.upgradeCount());
        helper.assertTrue(old.upgradeCount() == 0, "the old lowest segment holds none");
        helper.succeed();
    }

    /** Replacing the lowest segment hands its upgrades to the segment above; nothing drops. */
    @ServusGameTest
    public static void liftUpgradesClimbWhenBottomIsReplaced(GameTestHelper helper) {
        // Three segments at y 1 to 3 on stone; the bottom one gets two upgrades and is then
        // replaced with stone.
        helper.setBlock(new BlockPos(2, 0, 2), Blocks.STONE.defaultBlockState());
        for (int y = 1; y <= 3; y++) {
            helper.setBlock(new BlockPos(2, y, 2), ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        }
        ElevatorBlockEntity bottom = helper.getBlockEntity(new BlockPos(2, 1, 2), ElevatorBlockEntity.class);
        bottom.upgrades().insertAll(List.of(new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get()),
                new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get())));
        // Replacing the lowest segment with stone leaves y 2 as the lowest, which must now hold
        // both upgrades.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        ElevatorBlockEntity next = helper.getBlockEntity(new BlockPos(2, 2, 2), ElevatorBlockEntity.class);
        helper.assertTrue(next.upgradeCount() == 2, "the segment above holds both upgrades, has " + next.upgradeCount());
        // No Speed Upgrade item may lie within 4 blocks of the old position, so the move happened
        // without a drop.
        helper.assertItemEntityNotPresent(ServusFoundationItems.SPEED_UPGRADE.get(), new BlockPos(2, 1, 2), 4.0);
        helper.succeed();
    }

    /** Removing the lowest segment with nothing below takes the shaft down and drops its upgrades. */
    @ServusGameTest
    public static void liftUpgradesDropWithTheBottom(GameTestHelper helper) {
        // Same shaft as the test above, but the lowest segment becomes air instead of stone.
        helper.setBlock(new BlockPos(2, 0, 2), Blocks.STONE.defaultBlockState());
        for (int y = 1; y <= 3; y++) {
            helper.setBlock(new BlockPos(2, y, 2), ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        }
        ElevatorBlockEntity bottom = helper.getBlockEntity(new BlockPos(2, 1, 2), ElevatorBlockEntity.class);
        bottom.upgrades().insertAll(List.of(new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get()),
                new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get())));

        // With the bottom gone and air in its place, the whole column comes down; after 2 ticks
        // the top segment at y 3 must be gone too.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.AIR.defaultBlockState());
        helper.runAfterDelay(2, () -> {
            helper.assertBlockNotPresent(ServusShuttlesBlocks.ELEVATOR.get(), new BlockPos(2, 3, 2));
            // Exactly 2 Speed Upgrade items must lie within 1.5 blocks of the old bottom, one per
            // stored upgrade.
            helper.assertItemEntityCountIs(ServusFoundationItems.SPEED_UPGRADE.get(),
                    new BlockPos(2, 1, 2), 1.5, 2);
            helper.succeed();
        });
    }

    /** With four speed upgrades the car reaches the top floor quickly. */
    @ServusGameTest(timeoutTicks = 200)
    public static void upgradedCarIsFaster(GameTestHelper helper) {
        // No shuttles; the car is moved by calling it directly.
        liftBase(helper, 0);
        ElevatorBlockEntity bottomSegment = helper.getBlockEntity(LC_BOTTOM, ElevatorBlockEntity.class);
        List<ItemStack> four = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            four.add(new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get()));
        }
        // Upgrades go in after 10 ticks so the network and car already exist; the count is then
        // read 2 ticks later to let the car see the new upgrades.
        helper.runAfterDelay(10, () -> {
            bottomSegment.upgrades().insertAll(four);
            BlockPos bottom = helper.absolutePos(LC_BOTTOM);
            helper.runAfterDelay(2, () -> {
                WarehouseNetwork network = liftNetwork(helper);
                helper.assertTrue(network.lift(bottom).upgrades() == 4,
                        "the car knows its four upgrades, has " + network.lift(bottom).upgrades());
                // Calls the car to bottom y plus 2, the top floor; the same -1 is later passed to
                // remove once the check is done.
                network.lift(bottom).call(-1, bottom.getY() + 2);
                // 28 ticks is the time allowed; an unupgraded car is given 40 ticks for the same
                // climb in shuttleCrossesShaftWithoutCar.
                helper.runAfterDelay(28, () -> {
                    helper.assertTrue(network.lift(bottom).y() == bottom.getY() + 2,
                            "the upgraded car is at the top floor, at " + (network.lift(bottom).y() - bottom.getY()));
                    network.lift(bottom).remove(-1);
                    helper.succeed();
                });
            });
        });
    }

    /**
     * Layout used by liftBase and the car tests: segments at x 4, y 1 to 3, garage at x 3 next to
     * the end rail, controller at x 1 and terminal at x 2, all on the y 0 stone floor.
     */
    private static final BlockPos LC_BOTTOM = new BlockPos(4, 1, 3);
    private static final BlockPos LC_MIDDLE = new BlockPos(4, 2, 3);
    private static final BlockPos LC_TOP = new BlockPos(4, 3, 3);
    private static final BlockPos LC_GARAGE = new BlockPos(3, 1, 2);
    private static final BlockPos LC_CONTROLLER = new BlockPos(1, 1, 2);
    private static final BlockPos LC_TERMINAL = new BlockPos(2, 1, 4);

    /**
     * A shuttle drives over a shaft with no car in its lowest segment, so
     * shuttle traffic does not wait on the car.
     */
    @ServusGameTest(timeoutTicks = 300)
    public static void shuttleCrossesShaftWithoutCar(GameTestHelper helper) {
        // The rack at x 6 is east of the bottom segment, so a shuttle must cross the bottom
        // segment along row z 3 to reach it.
        liftBase(helper, 1);
        // A rail east of the shaft with a rack behind it.
        BlockPos crossRail = new BlockPos(5, 1, 3);
        // The rack at x 6 faces west, toward the rail at x 5.
        BlockPos rackPos = new BlockPos(6, 1, 3);
        helper.setBlock(crossRail.below(), Blocks.STONE.defaultBlockState());
        helper.setBlock(crossRail, ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        WarehouseFixtures.rack(helper, rackPos, Direction.WEST);
        WarehouseFixtures.stock(helper, rackPos, new ItemStack(Items.COBBLESTONE, 16));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos bottom = helper.absolutePos(LC_BOTTOM);
        helper.runAfterDelay(10, () -> {
            // Park the car at the top.
            WarehouseNetwork network = liftNetwork(helper);
            // Sends the car to the top floor first, so the bottom segment has no car while the
            // shuttle crosses it.
            network.lift(bottom).call(-1, bottom.getY() + 2);
            helper.runAfterDelay(40, () -> {
                // After 40 ticks the call is released with remove(-1), and the car must be resting
                // at the top.
                network.lift(bottom).remove(-1);
                helper.assertTrue(network.lift(bottom).y() == bottom.getY() + 2, "the car is parked at the top");
                StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, LC_TERMINAL);
                StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
                menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 16);
                // Checked right after the request, so the 16 cobblestone cannot have arrived yet.
                helper.assertTrue(terminal.outputCount(Items.COBBLESTONE) == 0,
                        "the rack behind the shaft is served by the shuttle");
                helper.runAfterDelay(160, () -> {
                    helper.assertTrue(terminal.outputCount(Items.COBBLESTONE) == 16,
                            "the shuttle crossed both ways without waiting, output has "
                                    + terminal.outputCount(Items.COBBLESTONE));
                    // Besides the delivery, the car must still be at the top and not moving, so
                    // the crossing did not use it.
                    helper.assertTrue(network.lift(bottom).y() == bottom.getY() + 2 && !network.lift(bottom).moving(),
                            "the car did not move");
                    helper.succeed();
                });
            });
        });
    }

    /** A shaft breaking under a loaded car drops the rider's cargo next to the garage. */
    @ServusGameTest(timeoutTicks = 400)
    public static void shaftBreakDropsRiderCargo(GameTestHelper helper) {
        // One shuttle and 20 bread at the top floor, so the car must carry a loaded shuttle down.
        liftBase(helper, 1);
        liftRack(helper, new BlockPos(5, 3, 3), Items.BREAD, 20);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos bottom = helper.absolutePos(LC_BOTTOM);
        BlockPos garagePos = helper.absolutePos(LC_GARAGE);
        // One-element arrays serve as mutable cells the tick lambda can change; brokeAt stays -1
        // until the shaft is broken.
        long[] brokeAt = {-1};
        StorageTerminalMenu[] menu = {null};
        helper.onEachTick(() -> {
            // Request the bread once the warehouse has settled.
            if (helper.getTick() == 10) {
                // The request is made from inside the tick callback at tick 10; on earlier ticks
                // menu stays null and the callback returns early.
                menu[0] = TerminalWiring.menu(helper, player, LC_TERMINAL);
                menu[0].request(ItemKey.of(new ItemStack(Items.BREAD)), 20);
            }
            if (menu[0] == null) {
                return;
            }
            WarehouseNetwork network = liftNetwork(helper);
            // Until the break, each tick checks for the moment to cut: the car exists, carries a
            // shuttle, a shuttle from the garage has cargo, and the car is below bottom y plus
            // 1.5, the halfway point between the first and second floors.
            if (brokeAt[0] < 0) {
                // Break the shaft while the car carries a loaded shuttle low in the shaft.
                LiftCar car = network.lift(bottom);
                // A shuttle counts as loaded when any of the garage's shuttle views has non-empty
                // cargo.
                boolean loaded = network.shuttleViews(garagePos).stream().anyMatch(view -> !view.cargo().isEmpty());
                if (car != null && car.carrying() && loaded && car.y() < bottom.getY() + 1.5) {
                    brokeAt[0] = helper.getTick();
                    helper.setBlock(LC_MIDDLE, Blocks.AIR.defaultBlockState());
                }
            } else if (helper.getTick() == brokeAt[0] + 5) {
                // The cargo was dropped near the garage.
                helper.assertItemEntityPresent(Items.BREAD, LC_GARAGE, 1.5);
            } else if (helper.getTick() == brokeAt[0] + 40) {
                // The shuttle is home, and the request shows the bread missing.
                StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, LC_TERMINAL);
                // 40 ticks after the break there must be one request row with all 20 bread
                // missing, nothing in the output, and the shuttle back home.
                List<RequestRow> rows = menu[0].stock().requests();
                helper.assertTrue(rows.size() == 1 && rows.get(0).missing() == 20,
                        "the request shows the bread missing, got " + rows);
                helper.assertTrue(terminal.outputCount(Items.BREAD) == 0, "no bread arrived");
                helper.assertTrue(network.garageOut(garagePos) == 0, "the shuttle is back in its garage");
                helper.succeed();
            }
        });
    }

    /** Sneak-right-click the east face of a block with one elevator. */
    private static ItemStack sneakElevator(GameTestHelper helper, Player player, BlockPos clicked) {
        // Sneak variant of useElevator; it returns the held stack so callers can check whether it
        // was used.
        return useElevator(helper, player, clicked, true);
    }

    /** Right-click the east face of a block with one elevator, sneaking or not. */
    private static ItemStack useElevator(GameTestHelper helper, Player player,
                                         BlockPos clicked, boolean sneak) {
        // The hit point is the centre of the east face: for a block at 10, 64, 10 the centre 10.5,
        // 64.5, 10.5 moves 0.5 east to 11.0, 64.5, 10.5.
        BlockPos absolute = helper.absolutePos(clicked);
        ItemStack elevator = new ItemStack(ServusShuttlesBlocks.ELEVATOR.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, elevator);
        player.setShiftKeyDown(sneak);
        // useOn runs the item's placement with the player holding a stack of one, so a successful
        // placement leaves the stack empty.
        elevator.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(absolute).relative(Direction.EAST, 0.5),
                        Direction.EAST, absolute, false)));
        // Clears sneaking so later use of the same player is not affected.
        player.setShiftKeyDown(false);
        return elevator;
    }

    /** Clicking the side of a shaft segment places the new segment on top of the shaft. */
    @ServusGameTest(timeoutTicks = 40)
    public static void plainElevatorBuildsUp(GameTestHelper helper) {
        // A four-high shaft at x 3, z 3; its side at y 1 is clicked.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        shaft(helper, 3, 3, 4);

        // The new segment must go on top at y 5, not beside the clicked block at x 4, and the
        // stack of one must be used up.
        ItemStack held = useElevator(helper, player, new BlockPos(3, 1, 3), false);

        helper.assertBlockPresent(ServusShuttlesBlocks.ELEVATOR.get(), new BlockPos(3, 5, 3));
        helper.assertBlockNotPresent(ServusShuttlesBlocks.ELEVATOR.get(), new BlockPos(4, 1, 3));
        helper.assertTrue(held.isEmpty(), "one elevator should be used");
        helper.succeed();
    }

    /**
     * Two-high shaft with stone right above it, at y 3: the click must place nothing, keep the
     * stack at 1, and put nothing beside the clicked block.
     */
    @ServusGameTest(timeoutTicks = 40)
    public static void plainElevatorBlockedTop(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        shaft(helper, 3, 3, 2);
        helper.setBlock(new BlockPos(3, 3, 3), Blocks.STONE.defaultBlockState());

        ItemStack held = useElevator(helper, player, new BlockPos(3, 2, 3), false);

        helper.assertTrue(held.getCount() == 1, "the stack should keep its elevator");
        helper.assertBlockNotPresent(ServusShuttlesBlocks.ELEVATOR.get(), new BlockPos(4, 2, 3));
        helper.succeed();
    }

    /**
     * Clicking the top face of plain stone places the segment in the block above, like a normal
     * block.
     */
    @ServusGameTest(timeoutTicks = 40)
    public static void plainElevatorOnGround(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.STONE.defaultBlockState());
        BlockPos absolute = helper.absolutePos(new BlockPos(3, 1, 3));
        ItemStack elevator = new ItemStack(ServusShuttlesBlocks.ELEVATOR.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, elevator);

        // Hit point is the centre of the top face, half a block above the block centre.
        elevator.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(absolute).relative(Direction.UP, 0.5),
                        Direction.UP, absolute, false)));

        helper.assertBlockPresent(ServusShuttlesBlocks.ELEVATOR.get(), new BlockPos(3, 2, 3));
        helper.succeed();
    }

    /**
     * Stone at y 0 under x and z, then segments from y 1 up to height; a height of 0 places only
     * the stone.
     */
    private static void shaft(GameTestHelper helper, int x, int z, int height) {
        helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
        for (int y = 1; y <= height; y++) {
            helper.setBlock(new BlockPos(x, y, z), ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        }
    }

    /**
     * Same check as plainElevatorBuildsUp but sneaking, so sneaking does not turn the click into a
     * placement beside the shaft.
     */
    @ServusGameTest(timeoutTicks = 40)
    public static void sneakElevatorBuildsUp(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // A four-segment shaft on stone.
        shaft(helper, 3, 3, 4);

        // The held stack is not checked here, only where the segment went.
        sneakElevator(helper, player, new BlockPos(3, 1, 3));

        helper.assertBlockPresent(ServusShuttlesBlocks.ELEVATOR.get(), new BlockPos(3, 5, 3));
        helper.assertBlockNotPresent(ServusShuttlesBlocks.ELEVATOR.get(), new BlockPos(4, 1, 3));
        helper.succeed();
    }

    /**
     * Sneak variant of plainElevatorBlockedTop; the held stack must still hold its one elevator.
     */
    @ServusGameTest(timeoutTicks = 40)
    public static void sneakElevatorBlockedTop(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        shaft(helper, 3, 3, 2);
        helper.setBlock(new BlockPos(3, 3, 3), Blocks.STONE.defaultBlockState());

        // Clicks the lower segment at y 1, while the plain blocked test clicks y 2; both must be
        // refused.
        ItemStack held = sneakElevator(helper, player, new BlockPos(3, 1, 3));

        helper.assertTrue(held.getCount() == 1, "the stack should keep its elevator");
        helper.assertBlockNotPresent(ServusShuttlesBlocks.ELEVATOR.get(), new BlockPos(4, 1, 3));
        helper.succeed();
    }

    // ---- the rail as the lowest segment ----

    private static final BlockPos ON_RAIL = new BlockPos(4, 1, 3);
    /**
     * Wood material id, set on the middle rail by railRun and expected back on rails and segments
     * in later tests.
     */
    private static final Identifier SPRUCE = Identifier.withDefaultNamespace("spruce_planks");

    /** A short rail row with spruce sleepers on the rail in the middle. */
    private static void railRun(GameTestHelper helper) {
        // Rail row from x 2 to 6 along z 3; each rail position is passed to GantryFixtures.shape,
        // and the material is set on the middle rail at x 4.
        WarehouseFixtures.railRow(helper, 2, 6, ON_RAIL.getZ());
        for (int x = 2; x <= 6; x++) {
            GantryFixtures.shape(helper, new BlockPos(x, 1, ON_RAIL.getZ()));
        }
        helper.getBlockEntity(ON_RAIL, RailBlockEntity.class).materialSlot().set(SPRUCE);
    }

    /** Right-click a block on its top face. */
    private static void useElevatorOnTop(GameTestHelper helper, BlockPos pos) {
        // Uses TestPlayers to make a player holding the stack and click the top face of pos.
        ItemStack stack = new ItemStack(ServusShuttlesItems.ELEVATOR.get());
        TestPlayers.useOnTop(helper, TestPlayers.holding(helper, stack), stack, pos);
    }

    /** Right-click a block on its north side. */
    private static void useElevatorOnSide(GameTestHelper helper, BlockPos pos) {
        // Clicks the north face of pos; on a segment this builds the shaft upward, which
        // fallingShaftLeavesTheRail uses.
        ItemStack stack = new ItemStack(ServusShuttlesItems.ELEVATOR.get());
        Player player = TestPlayers.holding(helper, stack);
        BlockPos abs = helper.absolutePos(pos);
        stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(abs).relative(Direction.NORTH, 0.5),
                        Direction.NORTH, abs, false)));
    }

    /**
     * Uses instanceof, so any block that is an ElevatorBlock or a subclass counts as a segment.
     */
    private static boolean isSegment(GameTestHelper helper, BlockPos pos) {
        return helper.getBlockState(pos).getBlock() instanceof ElevatorBlock;
    }

    /**
     * Matches the warehouse rail block only, not other rail blocks such as the farm rail.
     */
    private static boolean isWarehouseRail(GameTestHelper helper, BlockPos pos) {
        return helper.getBlockState(pos).is(ServusShuttlesBlocks.RAIL.get());
    }

    /** Placing on a rail replaces it, and its neighbours stay connected. */
    @ServusGameTest
    public static void segmentPlacedOnRailTakesItsPlace(GameTestHelper helper) {
        // The click on the rail's top face must replace the rail itself rather than place above
        // it.
        railRun(helper);
        useElevatorOnTop(helper, ON_RAIL);

        helper.assertTrue(isSegment(helper, ON_RAIL), "the segment stands where the rail was");
        helper.assertTrue(helper.getBlockEntity(ON_RAIL, ElevatorBlockEntity.class).replacedRail(),
                "the segment remembers the rail");
        helper.assertTrue(!isSegment(helper, ON_RAIL.above()), "nothing is placed above the rail");
        // The run kept its shape around the column.
        helper.assertBlockProperty(ON_RAIL.west(), ConnectableBlock.EAST, true);
        // Both neighbours must still show a connection toward the segment, checked through their
        // ConnectableBlock side properties.
        helper.assertBlockProperty(ON_RAIL.east(), ConnectableBlock.WEST, true);
        helper.succeed();
    }

    /** Breaking the segment gives the rail back with its connections and drops the elevator. */
    @ServusGameTest
    public static void brokenSegmentGivesTheRailBack(GameTestHelper helper) {
        // The segment is broken with drops enabled, so both the returned rail and the dropped
        // elevator can be checked.
        railRun(helper);
        useElevatorOnTop(helper, ON_RAIL);

        helper.getLevel().destroyBlock(helper.absolutePos(ON_RAIL), true);

        // succeedWhen re-runs these assertions each tick until all pass or the test times out,
        // since the rail comes back after the break.
        helper.succeedWhen(() -> {
            helper.assertTrue(isWarehouseRail(helper, ON_RAIL), "the rail is back");
            helper.assertBlockProperty(ON_RAIL, ConnectableBlock.WEST, true);
            helper.assertBlockProperty(ON_RAIL.west(), ConnectableBlock.EAST, true);
            helper.assertItemEntityPresent(ServusShuttlesItems.ELEVATOR.get(), ON_RAIL, 2.0);
        });
    }

    /** The rail comes back with its spruce sleepers. */
    @ServusGameTest
    public static void railComesBackWithItsWood(GameTestHelper helper) {
        // Same break as the test above; here the returned rail's material is checked.
        railRun(helper);
        useElevatorOnTop(helper, ON_RAIL);

        helper.getLevel().destroyBlock(helper.absolutePos(ON_RAIL), true);

        helper.succeedWhen(() -> {
            helper.assertTrue(isWarehouseRail(helper, ON_RAIL), "the rail is back");
            // The material is read from the rail block entity's material slot.
            Identifier wood = helper.getBlockEntity(ON_RAIL, RailBlockEntity.class)
                    .materialSlot().material();
            helper.assertTrue(SPRUCE.equals(wood), "the rail keeps its spruce sleepers, got " + wood);
        });
    }

    /** Breaking the rail with a shaft on top takes the shaft down with it. */
    @ServusGameTest
    public static void fallingShaftLeavesTheRail(GameTestHelper helper) {
        // One top click replaces the rail; the two side clicks then build two segments above it,
        // three high in all.
        railRun(helper);
        useElevatorOnTop(helper, ON_RAIL);
        useElevatorOnSide(helper, ON_RAIL);
        useElevatorOnSide(helper, ON_RAIL);
        helper.assertTrue(isSegment(helper, ON_RAIL.above(2)), "the shaft is three segments high");

        // Breaking the lowest segment must bring back the rail and leave no segment at y 2 or 3.
        helper.getLevel().destroyBlock(helper.absolutePos(ON_RAIL), true);

        helper.succeedWhen(() -> {
            helper.assertTrue(isWarehouseRail(helper, ON_RAIL), "the rail is back");
            helper.assertTrue(!isSegment(helper, ON_RAIL.above()) && !isSegment(helper, ON_RAIL.above(2)),
                    "the shaft above fell");
        });
    }

    /** A segment on bare ground remembers no rail and leaves nothing behind when broken. */
    @ServusGameTest
    public static void bareGroundSegmentLeavesNothing(GameTestHelper helper) {
        // Stone at y 0 with nothing else around, so the clicked segment at y 1 replaced no rail.
        BlockPos floor = new BlockPos(4, 0, 6);
        WarehouseFixtures.stone(helper, floor);
        useElevatorOnTop(helper, floor);

        BlockPos segment = floor.above();
        helper.assertTrue(isSegment(helper, segment)
                        && !helper.getBlockEntity(segment, ElevatorBlockEntity.class).replacedRail(),
                "a segment on stone remembers no rail");
        // Broken with drops enabled; after 5 ticks the position must be air, with no rail put
        // back.
        helper.getLevel().destroyBlock(helper.absolutePos(segment), true);
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(helper.getBlockState(segment).isAir(), "nothing is left in its place");
            helper.succeed();
        });
    }

    /** Clicking a segment that replaced a rail builds above it. */
    @ServusGameTest
    public static void clickOnRailSegmentBuildsUp(GameTestHelper helper) {
        railRun(helper);
        useElevatorOnTop(helper, ON_RAIL);
        // The second one, clicked on the segment that replaced the rail.
        useElevatorOnTop(helper, ON_RAIL);

        // The first click replaced the rail; the second click on that segment must stack on top,
        // not replace it.
        helper.assertTrue(isSegment(helper, ON_RAIL) && isSegment(helper, ON_RAIL.above()),
                "the second segment goes on top");
        helper.succeed();
    }

    /** A farm rail is not replaced by a segment. */
    @ServusGameTest
    public static void farmRailIsNotReplaced(GameTestHelper helper) {
        // A farm rail on stone; clicking its top face must leave it in place.
        BlockPos farmRail = new BlockPos(4, 1, 6);
        WarehouseFixtures.stone(helper, farmRail.below());
        helper.setBlock(farmRail, ServusShuttlesBlocks.FARM_RAIL.get().defaultBlockState());

        // The result is checked only at the farm rail's own position.
        useElevatorOnTop(helper, farmRail);

        helper.assertTrue(helper.getBlockState(farmRail).is(ServusShuttlesBlocks.FARM_RAIL.get()),
                "the farm rail stays");
        helper.succeed();
    }

    /** The remembered rail survives a save and reload. */
    @ServusGameTest
    public static void rememberedRailSurvivesSave(GameTestHelper helper) {
        railRun(helper);
        useElevatorOnTop(helper, ON_RAIL);
        // PersistGameTests.reload hands back the segment's block entity after a save and reload;
        // the replaced-rail flag must survive it.
        ElevatorBlockEntity loaded = (ElevatorBlockEntity) PersistGameTests.reload(helper, ON_RAIL);
        helper.assertTrue(loaded.replacedRail(), "the loaded segment still remembers the rail");

        // Breaking after the reload must still bring back the rail with its spruce, so the
        // material outlived the save too.
        helper.getLevel().destroyBlock(helper.absolutePos(ON_RAIL), true);
        helper.succeedWhen(() -> {
            helper.assertTrue(isWarehouseRail(helper, ON_RAIL), "the rail is back after a reload");
            Identifier wood = helper.getBlockEntity(ON_RAIL, RailBlockEntity.class)
                    .materialSlot().material();
            helper.assertTrue(SPRUCE.equals(wood), "with its spruce sleepers, got " + wood);
        });
    }

    // ---- elevators carry their wood ----

    private static final Identifier BIRCH = Identifier.withDefaultNamespace("birch_planks");

    /**
     * Reads the material slot of the segment's block entity; fails if pos holds no
     * ElevatorBlockEntity.
     */
    private static Identifier segmentWood(GameTestHelper helper, BlockPos pos) {
        return helper.getBlockEntity(pos, ElevatorBlockEntity.class).materialSlot().material();
    }

    /** A segment standing on a rail takes the rail's wood with it. */
    @ServusGameTest
    public static void segmentOnRailTakesItsWood(GameTestHelper helper) {
        // The segment placed on the middle rail must take over that rail's spruce.
        railRun(helper);

        useElevatorOnTop(helper, ON_RAIL);

        helper.assertTrue(SPRUCE.equals(segmentWood(helper, ON_RAIL)),
                "the segment took the rail's spruce, got " + segmentWood(helper, ON_RAIL));
        helper.succeed();
    }

    /** A rail with wood crafts elevators of that wood. */
    @ServusGameTest
    public static void craftedElevatorCarriesTheRailWood(GameTestHelper helper) {
        // A 3 by 3 grid with the birch rail in the centre and iron ingots in the other eight
        // slots.
        ItemStack iron = new ItemStack(Items.IRON_INGOT);
        ItemStack rail = new ItemStack(ServusShuttlesItems.RAIL.get());
        rail.set(MaterialContent.MATERIAL.get(), BIRCH);
        CraftingInput input = CraftingInput.of(3, 3,
                List.of(iron, iron, iron, iron, rail, iron, iron, iron, iron));

        // The recipe is looked up by its key; the cast is unchecked because byKey returns a
        // general recipe holder, and orElseThrow fails the test if the key is missing.
        @SuppressWarnings("unchecked")
        RecipeHolder<CraftingRecipe> holder = (RecipeHolder<CraftingRecipe>) helper
                .getLevel().recipeAccess()
                .byKey(ServusRecipes.key(Identifier.fromNamespaceAndPath(
                        "servus_shuttles", "elevator"))).orElseThrow();
        CraftingRecipe recipe = holder.value();
        helper.assertTrue(recipe.matches(input, helper.getLevel()), "the elevator recipe takes a birch rail");
        // assemble gives the crafting result for this input, without touching the level.
        ItemStack result = recipe.assemble(input);

        // The recipe must make four elevators and copy the rail's birch onto them.
        helper.assertTrue(result.is(ServusShuttlesItems.ELEVATOR.get()) && result.getCount() == 4,
                "four elevators, got " + result);
        helper.assertTrue(BIRCH.equals(result.get(MaterialContent.MATERIAL.get())),
                "they carry birch, got " + result.get(MaterialContent.MATERIAL.get()));
        helper.succeed();
    }

    /** A broken segment leaves its wood in the drop. */
    @ServusGameTest
    public static void brokenSegmentDropsItsWood(GameTestHelper helper) {
        // Places a segment on the spruce rail, then asks for its drops without breaking it.
        railRun(helper);
        useElevatorOnTop(helper, ON_RAIL);
        BlockPos abs = helper.absolutePos(ON_RAIL);

        // What breaking really drops - loot plus the component copied from the block entity.
        List<ItemStack> drops = Block.getDrops(helper.getBlockState(ON_RAIL), helper.getLevel(),
                abs, helper.getLevel().getBlockEntity(abs));

        // Block.getDrops with the block entity yields the loot the break would give; it must be
        // exactly one elevator with spruce.
        helper.assertTrue(drops.size() == 1 && drops.get(0).is(ServusShuttlesItems.ELEVATOR.get()),
                "one elevator drops, got " + drops);
        helper.assertTrue(SPRUCE.equals(drops.get(0).get(MaterialContent.MATERIAL.get())), "it keeps spruce");
        // The spruce drop must differ in components from a new elevator with no material set, so
        // the two do not stack.
        helper.assertTrue(!ItemStack.isSameItemSameComponents(drops.get(0),
                        new ItemStack(ServusShuttlesItems.ELEVATOR.get())),
                "a spruce elevator does not stack with an oak one");
        helper.succeed();
    }

    /** A placed item carries its own wood onto the block it becomes. */
    @ServusGameTest
    public static void placedItemGivesItsWood(GameTestHelper helper) {
        // Stone at y 0; the birch elevator is placed onto its top face.
        BlockPos floor = new BlockPos(4, 0, 6);
        WarehouseFixtures.stone(helper, floor);
        ItemStack stack = new ItemStack(ServusShuttlesItems.ELEVATOR.get());
        // The material is set on the item before placement, so it reaches the placed segment's
        // block entity.
        stack.set(MaterialContent.MATERIAL.get(), BIRCH);

        TestPlayers.useOnTop(helper, TestPlayers.holding(helper, stack), stack, floor);

        helper.assertTrue(BIRCH.equals(segmentWood(helper, floor.above())),
                "the segment is birch, got " + segmentWood(helper, floor.above()));
        helper.succeed();
    }

    // ---- a shaft keeps water out ----

    /** Water on top of a shaft does not enter its segments and runs down beside it. */
    @ServusGameTest(timeoutTicks = 100)
    public static void waterStopsAtShaftTop(GameTestHelper helper) {
        // Stone floor from RailPlacementGameTests; the three segments at x 6, z 6 stand on it from
        // y 1 to 3.
        RailPlacementGameTests.stoneFloor(helper);
        BlockPos bottom = new BlockPos(6, 1, 6);
        for (int y = 0; y < 3; y++) {
            helper.setBlock(bottom.above(y), ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        }
        // A water source directly on top of the shaft.
        helper.setBlock(bottom.above(3), Blocks.WATER.defaultBlockState());

        // 40 ticks for the water to spread, then each segment must still be there with no fluid in
        // it.
        helper.runAfterDelay(40, () -> {
            for (int y = 0; y < 3; y++) {
                helper.assertBlockPresent(ServusShuttlesBlocks.ELEVATOR.get(), bottom.above(y));
                // The fluid state is read from the level at the absolute position, apart from the
                // block state.
                helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(bottom.above(y))).isEmpty(),
                        "no water enters segment " + y);
            }
            // The water ran down beside the shaft onto the floor.
            helper.assertFalse(helper.getLevel().getFluidState(helper.absolutePos(bottom.north())).isEmpty(),
                    "the water ran down beside the shaft");
            helper.succeed();
        });
    }

    /** A segment is not placed into a water source. */
    @ServusGameTest(timeoutTicks = 20)
    public static void segmentRefusedInWaterSource(GameTestHelper helper) {
        // A water source at y 1, and the top face of the floor below it is clicked.
        RailPlacementGameTests.stoneFloor(helper);
        BlockPos pool = new BlockPos(6, 1, 6);
        helper.setBlock(pool, Blocks.WATER.defaultBlockState());
        // Absolute floor position used to build the hit result for the click.
        BlockPos floor = helper.absolutePos(pool.below());

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack stack = new ItemStack(ServusShuttlesItems.ELEVATOR.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The click targets the top face of the floor, so placement would go into the water block
        // above.
        stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).relative(Direction.UP, 0.5),
                        Direction.UP, floor, false)));

        // The water source must still be there and the block must not be a segment.
        helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(pool)).isSourceOfType(Fluids.WATER),
                "the water source stays");
        helper.assertFalse(helper.getBlockState(pool).getBlock() instanceof ElevatorBlock,
                "no segment is placed");
        helper.succeed();
    }
}
