/*
 * Builds small farm layouts inside each GameTest structure and checks how a Field Head and its
 * farm rails behave. The tests cover farm rails joining the warehouse rail network and carrying
 * shuttles, how a field is found and which single head owns it, water intake, how far hydration
 * reaches, ripeness and harvest thresholds, crop choice in the menu, open plots and Range
 * Upgrades. Most tests place blocks first and then read the head through runAfterDelay, because
 * the head sees rails, plots and water only on later ticks. Nested delays fix the order, so each
 * change is read only after the previous one has been picked up. Positions handed to the helper
 * are relative to the structure; calls on the level itself convert them with absolutePos first.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.FluidView;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldHeadBlockEntity;
import io.github.velvonor.mc.servus.shuttles.field.FieldRadius;
import io.github.velvonor.mc.servus.shuttles.field.FieldStatus;
import io.github.velvonor.mc.servus.shuttles.field.FieldWater;
import io.github.velvonor.mc.servus.shuttles.field.SupplyBuffer;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.FieldHeadMenu;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlock;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * GameTests for the field: a Field Head and its farm rails.
 *
 * <p>A farm rail is a rail that is not waterloggable. The Field Head takes water,
 * tracks the plants of its field and keeps the soil around the rails wet. A field is
 * the farm rails that connect under one head.
 */
public final class FieldGameTests {

    /**
     * Relative z of the rail line in most layouts. It is also reused as an x value: RAIL_Z - 1 is
     * x 4, the middle rail of a line from x 3 to x 5, and RAIL_Z is x 5, its east end.
     */
    private static final int RAIL_Z = 5;
    /**
     * Sits at x 2, one block west of x 3, so every line that field() starts at x 3 touches the
     * head at its west end.
     */
    private static final BlockPos HEAD = new BlockPos(2, 1, RAIL_Z);

    /**
     * Holds only static tests and helpers, so no instance is ever made.
     */
    private FieldGameTests() {}

    /** A straight line of farm rails from {@code from} to {@code to} along the X axis,
     *  with the Field Head at {@link #HEAD}. */
    private static FieldHeadBlockEntity field(GameTestHelper helper, int from, int to) {
        // Both bounds are inclusive: field(helper, 3, 5) places three rails at x 3, 4 and 5, and
        // field(helper, 3, 7) places five.
        for (int x = from; x <= to; x++) {
            FieldFixtures.farmRail(helper, new BlockPos(x, 1, RAIL_Z));
        }
        // The head goes in after the last rail, and its block entity is returned so callers can
        // read status, rails and counts on it.
        return FieldFixtures.head(helper, HEAD);
    }

    /** Puts {@code upgrades} Range Upgrades into the head's upgrade slot. */
    private static void widen(FieldHeadBlockEntity head, int upgrades) {
        // Overwrites slot 0 instead of inserting, so the slot ends up holding exactly the given
        // count whatever it held before. The tests read radius as base plus one per upgrade:
        // widen(head, 2) on the default radius of two gives four.
        head.rangeUpgrades().setStackInSlot(0,
                new ItemStack(ServusShuttlesItems.RANGE_UPGRADE.get(), upgrades));
    }

    /** Dirt one to four blocks beside the rail at x 4. */
    private static void dirtLine(GameTestHelper helper) {
        // Dirt sits on layer 0, under the rail layer, at z 6 to 9 beside the middle rail x 4. That
        // gives plots at one, two, three and four blocks out, enough for both the default radius
        // and a widened one.
        for (int z = 1; z <= 4; z++) {
            helper.setBlock(new BlockPos(4, 0, RAIL_Z + z), Blocks.DIRT.defaultBlockState());
        }
    }

    /** Whether the position counts as wet. */
    private static boolean wet(GameTestHelper helper, int x, int y, int z) {
        return FieldFixtures.wet(helper, new BlockPos(x, y, z));
    }

    /**
     * Reads the warehouse network of the storage node at a relative position. The Optional is
     * empty when the node belongs to no network, and callers compare results with equals.
     */
    private static Optional<WarehouseNetwork> network(GameTestHelper helper, BlockPos pos) {
        return helper.<StorageNodeBlockEntity>getBlockEntity(pos, StorageNodeBlockEntity.class).network();
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void farmRailIsARail(GameTestHelper helper) {
        // Everything sits on z 3, two blocks north of the usual rail line: controller at x 2, one
        // Warehouse Rail at x 3, farm rails at x 4 to 6, and a rack at x 7 facing west toward
        // them.
        BlockPos controller = new BlockPos(2, 1, RAIL_Z - 2);
        BlockPos warehouseRail = new BlockPos(3, 1, RAIL_Z - 2);
        BlockPos rack = new BlockPos(7, 1, RAIL_Z - 2);
        WarehouseFixtures.controller(helper, controller);
        WarehouseFixtures.railOnStone(helper, warehouseRail);
        for (int x = 4; x <= 6; x++) {
            FieldFixtures.farmRail(helper, new BlockPos(x, 1, RAIL_Z - 2));
        }
        WarehouseFixtures.rack(helper, rack, Direction.WEST);
        // read once the rails have connected
        helper.runAfterDelay(10, () -> {
            // The westmost farm rail, which must link west to the Warehouse Rail at x 3.
            BlockState first = helper.getBlockState(new BlockPos(4, 1, RAIL_Z - 2));
            helper.assertTrue(first.getValue(RailBlock.WEST),
                    "the farm rail should connect to the Warehouse Rail");
            helper.assertTrue(helper.getBlockState(warehouseRail).getValue(RailBlock.EAST),
                    "the Warehouse Rail should connect to the farm rail");
            // Checks that the property is absent from the state, not that it is false, so a farm
            // rail can never hold water at all.
            helper.assertTrue(!first.hasProperty(BlockStateProperties.WATERLOGGED),
                    "a farm rail must not be waterloggable");
            // The eastmost farm rail at x 6 must show a dock toward the rack at x 7.
            helper.assertTrue(helper.getBlockState(new BlockPos(6, 1, RAIL_Z - 2))
                    .getValue(RailBlock.DOCK_EAST), "the farm rail should dock onto the rack");
            Optional<WarehouseNetwork> rackNetwork = network(helper, rack);
            // The isPresent test comes first because two empty Optionals are equal. Without it, a
            // rack and a controller that both lack a network would pass as being in the same
            // warehouse.
            helper.assertTrue(rackNetwork.isPresent() && rackNetwork.equals(network(helper, controller)),
                    "the rack should be in the controller's warehouse through the farm rails");
            // rackNetwork is already known to be present here, so equality proves the middle farm
            // rail joined the same network.
            helper.assertTrue(network(helper, new BlockPos(5, 1, RAIL_Z - 2)).equals(rackNetwork),
                    "the farm rail is a node of the warehouse");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 600)
    public static void shuttleDrivesOverFarmRails(GameTestHelper helper) {
        // The controller and terminal sit at x 1; the garage at x 2 and the rack at x 9 both sit
        // on z 5, beside the rail row on z 4.
        BlockPos controllerPos = new BlockPos(1, 1, RAIL_Z - 2);
        BlockPos terminalPos = new BlockPos(1, 1, RAIL_Z - 1);
        BlockPos garagePos = new BlockPos(2, 1, RAIL_Z);
        BlockPos rackPos = new BlockPos(9, 1, RAIL_Z);
        WarehouseFixtures.controller(helper, controllerPos);
        TerminalWiring.place(helper, terminalPos);
        // a line of stone with farm rails between two strips of Warehouse Rail
        for (int x = 2; x <= 9; x++) {
            helper.setBlock(new BlockPos(x, 0, RAIL_Z - 1), Blocks.STONE.defaultBlockState());
            // Of the eight rails from x 2 to x 9, x 4 to 7 are farm rails and the rest Warehouse
            // Rails, so the shuttle must cross the whole farm run to get from the garage to the
            // rack.
            Block rail = (x >= 4 && x <= 7) ? ServusShuttlesBlocks.FARM_RAIL.get() : ServusShuttlesBlocks.RAIL.get();
            helper.setBlock(new BlockPos(x, 1, RAIL_Z - 1), rail.defaultBlockState());
        }
        // A head north of the farm rail at x 5 turns the farm run into a served field, so the
        // shuttle drives through a field that has a head.
        helper.setBlock(new BlockPos(5, 1, RAIL_Z - 2), ServusShuttlesBlocks.FIELD_HEAD.get().defaultBlockState());
        WarehouseFixtures.garage(helper, garagePos, Direction.SOUTH, 0);
        WarehouseFixtures.rack(helper, rackPos, Direction.NORTH);
        ShuttleGarageBlockEntity garage = helper.getBlockEntity(garagePos, ShuttleGarageBlockEntity.class);
        // The single shuttle, an MK1 in garage slot 0; garageOut below expects exactly this one to
        // leave.
        garage.shuttles().setStackInSlot(0, new ItemStack(ServusShuttlesItems.SHUTTLE_MK1.get()));
        HeavyRackBlockEntity rack = helper.getBlockEntity(rackPos, HeavyRackBlockEntity.class);
        // The 36 cobblestone the request below asks for, inserted for real (false) into rack slot
        // 0.
        rack.items().insertItem(0, new ItemStack(Items.COBBLESTONE, 36), false);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, terminalPos);
            // The menu is built only to call request with a mock survival player's inventory;
            // window id 1 has no other effect on the test.
            new StorageTerminalMenu(1, helper.makeMockPlayer(GameType.SURVIVAL).getInventory(), terminal)
                    .request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 36);
            // The network is read after the 10-tick delay so the controller has had time to form
            // it; orElseThrow fails the test at once if it has not.
            WarehouseNetwork network = helper.<WarehouseControllerBlockEntity>getBlockEntity(controllerPos,
                    WarehouseControllerBlockEntity.class).network().orElseThrow();
            helper.runAfterDelay(8, () -> {
                // Eight ticks after the request, the garage at its absolute position must report
                // one shuttle out, the only one it held.
                helper.assertTrue(network.garageOut(helper.absolutePos(garagePos)) == 1,
                        "the shuttle should be out over the farm rails");
                // Polls for up to 500 ticks until the terminal's output shows all 36. The earlier
                // delays of 10 and 8 ticks plus 500 come to 518, inside the 600-tick timeout.
                Waits.when(helper, () -> terminal.outputCount(Items.COBBLESTONE) == 36, 500,
                        () -> "the 36 cobblestone should arrive, got " + terminal.outputCount(Items.COBBLESTONE),
                        helper::succeed);
            });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void fieldSplitsAndJoins(GameTestHelper helper) {
        // Five rails at x 3 to 7 with the head at x 2 on the west end.
        FieldHeadBlockEntity head = field(helper, 3, 7);
        // x 5 is the third of five rails, so taking it out leaves x 3 and 4 on the head's side and
        // x 6 and 7 cut off.
        BlockPos middle = new BlockPos(5, 1, RAIL_Z);
        helper.runAfterDelay(3, () -> {
            // Both parts must hold: the head serves, and it counts all five rails as one field.
            helper.assertTrue(head.status() == FieldStatus.SERVING && head.rails().size() == 5,
                    "the head should serve five rails, got " + head.rails().size());
            // a missing farm rail splits the line into two fields
            helper.setBlock(middle, Blocks.AIR.defaultBlockState());
            helper.runAfterDelay(3, () -> {
                helper.assertTrue(head.rails().size() == 2,
                        "the head's field should be the two rails on its side, got " + head.rails().size());
                // a Warehouse Rail is not a farm rail: the field must not cross it
                WarehouseFixtures.railOnStone(helper, middle);
                helper.runAfterDelay(3, () -> {
                    helper.assertTrue(head.rails().size() == 2,
                            "a Warehouse Rail must not join the field, got " + head.rails().size());
                    // the farm rail again joins the runs to one field
                    helper.setBlock(middle, Blocks.AIR.defaultBlockState());
                    FieldFixtures.farmRail(helper, middle);
                    helper.runAfterDelay(3, () -> {
                        // Back to five: the head's field again spans both runs through the
                        // replaced middle rail.
                        helper.assertTrue(head.rails().size() == 5,
                                "the farm rail should join the runs again, got " + head.rails().size());
                        helper.succeed();
                    });
                });
            });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void oneHeadPerField(GameTestHelper helper) {
        // Placed far from any rail and with setBlock rather than the head helper; it only has to
        // report that it has no field.
        BlockPos lonely = new BlockPos(9, 1, 9);
        helper.setBlock(lonely, ServusShuttlesBlocks.FIELD_HEAD.get().defaultBlockState());
        FieldHeadBlockEntity first = field(helper, 3, 5);
        // x 4, z 4 is directly north of the middle rail at x 4, so both heads touch the same
        // three-rail field.
        BlockPos secondPos = new BlockPos(RAIL_Z - 1, 1, RAIL_Z - 1);
        FieldHeadBlockEntity second = FieldFixtures.head(helper, secondPos);
        helper.runAfterDelay(4, () -> {
            FieldHeadBlockEntity alone = helper.getBlockEntity(lonely, FieldHeadBlockEntity.class);
            helper.assertTrue(alone.status() == FieldStatus.NO_FIELD,
                    "a head without a farm rail has no field");
            // Which of the two heads wins is not fixed, so the test reads both and accepts either
            // one as the server.
            boolean firstServes = first.status() == FieldStatus.SERVING;
            boolean secondServes = second.status() == FieldStatus.SERVING;
            // On booleans, != is exclusive or: it passes only when exactly one head serves.
            helper.assertTrue(firstServes != secondServes,
                    "exactly one head should serve, got " + first.status() + " and " + second.status());
            FieldHeadBlockEntity idle = firstServes ? second : first;
            // Remembers where the serving head stands so that exact block can be removed.
            BlockPos servingPos = firstServes ? HEAD : secondPos;
            helper.assertTrue(idle.status() == FieldStatus.OTHER_HEAD,
                    "the other head should see another head, got " + idle.status());
            // Removing the serving head must let the idle one take over; three ticks later it has
            // to report SERVING.
            helper.setBlock(servingPos, Blocks.AIR.defaultBlockState());
            helper.runAfterDelay(3, () -> {
                helper.assertTrue(idle.status() == FieldStatus.SERVING,
                        "the remaining head should serve the field, got " + idle.status());
                helper.succeed();
            });
        });
    }

    // --- water -------------------------------------------------------------------------

    @ServusGameTest(timeoutTicks = 100)
    public static void headTakesWaterOnly(GameTestHelper helper) {
        // A head on its own with no rails; RAIL_Z is used for x here too, giving x 5, z 5.
        BlockPos pos = new BlockPos(RAIL_Z, 1, RAIL_Z);
        FieldFixtures.head(helper, pos);
        FluidView handler = FieldFixtures.fluid(helper, pos);
        helper.assertTrue(handler != null, "the head should expose a fluid handler");
        // The false argument makes the fill real: the buffer is read back as 1000 mB further down,
        // which would fail if the fill were only simulated.
        helper.assertTrue(handler.fill(new FluidStack(Fluids.WATER, 1000), false) == 1000,
                "the head should take 1000 mB of water");
        helper.assertTrue(handler.fill(new FluidStack(Fluids.LAVA, 1000), false) == 0,
                "the head must refuse lava");
        // Draining 500 mB must return an empty stack: water goes into the head but never comes
        // back out through the handler.
        helper.assertTrue(handler.drain(500, false).isEmpty(),
                "the head must not give water back");
        FieldHeadBlockEntity head = helper.getBlockEntity(pos, FieldHeadBlockEntity.class);
        helper.assertTrue(head.water() == 1000, "the buffer should hold 1000 mB, got " + head.water());
        helper.succeed();
    }

    /** A player using {@code stack} on the head block at {@code pos}; returns the held
     *  stack afterwards. */
    private static ItemStack useOnHead(GameTestHelper helper, BlockPos pos, Player player, ItemStack stack) {
        // Builds a hit on the block's centre with the top face, and passes the player's hand and
        // stack straight to the block state's useItemOn, skipping the wider player interaction
        // path.
        BlockPos absolute = helper.absolutePos(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(absolute), Direction.UP, absolute, false);
        // The stack is put into the main hand first, and the hand is read again at the end,
        // because a bucket interaction can swap the held stack, for example water bucket for empty
        // bucket.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        helper.getLevel().getBlockState(absolute)
                .useItemOn(stack, helper.getLevel(), player, InteractionHand.MAIN_HAND, hit);
        return player.getItemInHand(InteractionHand.MAIN_HAND);
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void fieldHeadTakesWaterBucket(GameTestHelper helper) {
        BlockPos pos = new BlockPos(RAIL_Z, 1, RAIL_Z);
        FieldFixtures.head(helper, pos);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // One water bucket must put exactly 1000 mB into an empty head and leave an empty bucket
        // in hand.
        ItemStack held = useOnHead(helper, pos, player, new ItemStack(Items.WATER_BUCKET));
        FieldHeadBlockEntity head = helper.getBlockEntity(pos, FieldHeadBlockEntity.class);
        helper.assertTrue(head.water() == 1000, "the bucket should pour 1000 mB in, got " + head.water());
        helper.assertTrue(held.is(Items.BUCKET), "the player should hold an empty bucket");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void fieldHeadRefusesLavaBucket(GameTestHelper helper) {
        BlockPos pos = new BlockPos(RAIL_Z, 1, RAIL_Z);
        FieldFixtures.head(helper, pos);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // A lava bucket must leave the buffer at 0 and stay in the player's hand unchanged.
        ItemStack held = useOnHead(helper, pos, player, new ItemStack(Items.LAVA_BUCKET));
        FieldHeadBlockEntity head = helper.getBlockEntity(pos, FieldHeadBlockEntity.class);
        helper.assertTrue(head.water() == 0, "the head must refuse lava, holds " + head.water());
        helper.assertTrue(held.is(Items.LAVA_BUCKET), "the player should keep the lava bucket");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void fieldHeadGivesNoWaterToEmptyBucket(GameTestHelper helper) {
        BlockPos pos = new BlockPos(RAIL_Z, 1, RAIL_Z);
        FieldFixtures.head(helper, pos);
        // Fills the buffer with 2000 mB first, so an empty bucket has water it could take; the
        // checks below require that it gets none.
        FieldFixtures.fluid(helper, pos).fill(new FluidStack(Fluids.WATER, 2000), false);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack held = useOnHead(helper, pos, player, new ItemStack(Items.BUCKET));
        // the head must keep its water, and the bucket must stay empty.
        FieldHeadBlockEntity head = helper.getBlockEntity(pos, FieldHeadBlockEntity.class);
        helper.assertTrue(head.water() == 2000, "the head must keep its water, holds " + head.water());
        helper.assertTrue(held.is(Items.BUCKET), "the bucket should stay empty");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void fullFieldHeadKeepsBucket(GameTestHelper helper) {
        BlockPos pos = new BlockPos(RAIL_Z, 1, RAIL_Z);
        FieldFixtures.head(helper, pos);
        // The capacity comes from the stats configuration, not from a constant, so the test still
        // holds if that value changes.
        int capacity = ShuttlesStatsManager.INSTANCE.fieldCapacity();
        // Filling to exactly capacity leaves no room, so the 1000 mB of a water bucket cannot fit
        // and the bucket must stay full.
        FieldFixtures.fluid(helper, pos).fill(new FluidStack(Fluids.WATER, capacity), false);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack held = useOnHead(helper, pos, player, new ItemStack(Items.WATER_BUCKET));
        // the full head must stay full, and the player must keep the water bucket.
        FieldHeadBlockEntity head = helper.getBlockEntity(pos, FieldHeadBlockEntity.class);
        helper.assertTrue(head.water() == capacity, "the full head should stay full, holds " + head.water());
        helper.assertTrue(held.is(Items.WATER_BUCKET), "the player should keep the water bucket");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void headFillsThroughThePipe(GameTestHelper helper) {
        // a water cauldron at one end of a fluid duct line, the head at the other
        BlockPos ductA = new BlockPos(2, 1, RAIL_Z + 1);
        // Three fluid ducts on z 6 from x 2 to x 4. The cauldron sits north of the first at x 2, z
        // 5, and the head north of the last at x 4, z 5.
        BlockPos ductB = new BlockPos(3, 1, RAIL_Z + 1);
        BlockPos ductC = new BlockPos(4, 1, RAIL_Z + 1);
        // Level 3 is a full water cauldron, one bucket's worth, which is why the head is expected
        // to end at 1000 mB.
        helper.setBlock(ductA.north(), Blocks.WATER_CAULDRON.defaultBlockState()
                .setValue(LayeredCauldronBlock.LEVEL, 3));
        helper.setBlock(ductC.north(), ServusShuttlesBlocks.FIELD_HEAD.get().defaultBlockState());
        GameTestSteps.duct(helper, ductA, Line.FLUID);
        GameTestSteps.duct(helper, ductB, Line.FLUID);
        GameTestSteps.duct(helper, ductC, Line.FLUID);
        // the duct beside the cauldron takes from it
        UtilityDuctBlockEntity a = helper.getBlockEntity(ductA, UtilityDuctBlockEntity.class);
        // Only the north side of duct A is set to INPUT, so water enters the line from the
        // cauldron and can leave at the duct beside the head.
        a.setMode(Line.FLUID, Direction.NORTH, SideMode.INPUT);
        FieldHeadBlockEntity head = helper.getBlockEntity(ductC.north(), FieldHeadBlockEntity.class);
        // succeedWhen repeats the assertion every tick until it passes or the 100-tick timeout
        // ends the test.
        helper.succeedWhen(() -> helper.assertTrue(head.water() == 1000,
                "the head should hold the cauldron's water, got " + head.water()));
    }

    // --- hydration ---------------------------------------------------------------------

    @ServusGameTest(timeoutTicks = 100)
    public static void hydrationReachesFourBlocks(GameTestHelper helper) {
        // Three rails at x 3 to 5; two upgrades raise the radius from two to four.
        FieldHeadBlockEntity head = field(helper, 3, 5);
        widen(head, 2); // radius four

        // x 4, z 9 on the ground layer is four blocks south of the middle rail at z 5, the edge of
        // a radius of four.
        BlockPos nearby = new BlockPos(RAIL_Z - 1, 0, 9);   // four blocks off the middle rail
        helper.setBlock(nearby, Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7));

        helper.runAfterDelay(3, () -> {
            // Before any water arrives the head must not hydrate, and the farmland must not count
            // as wet even though it was placed at moisture 7.
            helper.assertTrue(!head.hydrated() && !wet(helper, RAIL_Z - 1, 0, 9), "no water, no hydration");
            FieldFixtures.fluid(helper, HEAD).fill(new FluidStack(Fluids.WATER, 1000), false);
            helper.runAfterDelay(2, () -> {
                helper.assertTrue(head.hydrated(), "the head should hydrate with water in the buffer");
                helper.assertTrue(wet(helper, RAIL_Z - 1, 0, 9),
                        "farmland four blocks beside a rail should be wet");
                // z 10 is five blocks out, one past the radius, so it must stay dry.
                helper.assertTrue(!wet(helper, RAIL_Z - 1, 0, 10),
                        "farmland five blocks beside a rail must stay dry");
                // x 9 is four blocks east of the end rail at x 5, so reach also runs along the
                // line past its ends; x 10 is five past and must stay dry.
                helper.assertTrue(wet(helper, 9, 0, RAIL_Z),
                        "farmland four blocks past the end rail should be wet");
                helper.assertTrue(!wet(helper, 10, 0, RAIL_Z),
                        "farmland five blocks past the end rail must stay dry");
                // A position on the rail layer at y 1 must not count as wet; only the ground layer
                // below the rails does.
                helper.assertTrue(!wet(helper, RAIL_Z - 1, 1, 7),
                        "only the layer below the rails is kept wet");
                // one interval's water for three rails is used
                helper.assertTrue(head.water() == 1000
                                - FieldWater.use(3, ShuttlesStatsManager.INSTANCE.fieldWaterPerRail()),
                        "the head should use one interval of water, has " + head.water());
                // Hydrating must leave the farmland as farmland, not turn it back into another
                // block.
                BlockState farmland = helper.getBlockState(nearby);
                helper.assertTrue(farmland.is(Blocks.FARMLAND), "the farmland stays");
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 400)
    public static void hydrationEndsWhenDry(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper, 3, 5);
        // exactly enough water for one interval: the next interval finds the tank empty
        int need = FieldWater.use(3, ShuttlesStatsManager.INSTANCE.fieldWaterPerRail());
        // The interval is read in ticks, as the delay below uses it. The waits of 2, 2 and
        // interval + 2 ticks must fit in the 400-tick timeout, so the configured interval has to
        // stay under 394.
        int interval = ShuttlesStatsManager.INSTANCE.fieldWaterInterval();
        helper.runAfterDelay(2, () -> {
            // Water is added two ticks in, after the field has had time to form.
            FieldFixtures.fluid(helper, HEAD).fill(new FluidStack(Fluids.WATER, need), false);
            helper.runAfterDelay(2, () -> {
                // x 4, z 7 is two blocks south of the middle rail, inside the default radius.
                helper.assertTrue(head.hydrated() && wet(helper, RAIL_Z - 1, 0, RAIL_Z + 2), "the field should be hydrated");
                helper.assertTrue(head.water() == 0, "the head should have used its water");
                // Waits a full interval plus two ticks so the next watering check has run and
                // found no water.
                helper.runAfterDelay(interval + 2, () -> {
                    helper.assertTrue(!head.hydrated(), "the head should stop once the water is gone");
                    helper.assertTrue(!wet(helper, RAIL_Z - 1, 0, RAIL_Z + 2),
                            "the farmland should no longer count as near water");
                    helper.succeed();
                });
            });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void hydrationEndsWithRail(GameTestHelper helper) {
        // Three rails at x 3 to 5 at the default radius of two.
        FieldHeadBlockEntity head = field(helper, 3, 5);
        helper.runAfterDelay(2, () -> {
            FieldFixtures.fluid(helper, HEAD).fill(new FluidStack(Fluids.WATER, 1000), false);
            helper.runAfterDelay(2, () -> {
                // x 7 is two blocks east of the end rail at x 5, so it is just within reach.
                helper.assertTrue(wet(helper, 7, 0, RAIL_Z), "past the end rail should be wet");
                // Removes the end rail at x 5 (RAIL_Z used as x), leaving rails at x 3 and 4.
                helper.setBlock(new BlockPos(RAIL_Z, 1, RAIL_Z), Blocks.AIR.defaultBlockState());
                helper.runAfterDelay(2, () -> {
                    helper.assertTrue(head.rails().size() == 2, "two rails should remain");
                    // With x 4 now the last rail, x 7 is three blocks past it and out of reach,
                    // while x 6 is two past and stays wet.
                    helper.assertTrue(!wet(helper, 7, 0, RAIL_Z),
                            "the removed rail's ground should dry");
                    helper.assertTrue(wet(helper, 6, 0, RAIL_Z), "the remaining rails keep their ground wet");
                    // Removing the head itself must end all watering; one tick later x 4, z 7
                    // beside the middle rail must be dry.
                    helper.setBlock(HEAD, Blocks.AIR.defaultBlockState());
                    helper.runAfterDelay(1, () -> {
                        helper.assertTrue(!wet(helper, RAIL_Z - 1, 0, 7), "a removed head waters nothing");
                        helper.succeed();
                    });
                });
            });
        });
    }

    // --- harvest: the count of plants at growth max ------------------------------------

    @ServusGameTest(timeoutTicks = 100)
    public static void ripeAfterGrowth(GameTestHelper helper) {
        // Wheat at age 3 south of the middle rail, placed before the field so the head finds it on
        // its first scan.
        BlockPos plot = new BlockPos(RAIL_Z - 1, 1, RAIL_Z + 1);
        FieldFixtures.crop(helper, plot, Blocks.WHEAT, 3);
        FieldHeadBlockEntity head = field(helper, 3, 5);
        helper.runAfterDelay(3, () -> {
            // After the first scan the young wheat counts as planted but not ripe.
            helper.assertTrue(head.plantedCount() == 1 && head.ripeCount() == 0,
                    "one planted, none ripe after the load pass");
            // a manual placement fires no crop-grow event, so the test fires it itself
            BlockState ripe = ((CropBlock) Blocks.WHEAT).getStateForAge(7);
            BlockPos absolute = helper.absolutePos(plot);
            // Flag 2 sends the change to clients without neighbour updates; the head learns of the
            // change only through the event fired on the next line.
            helper.getLevel().setBlock(absolute, ripe, 2);
            CommonHooks.fireCropGrowPost(helper.getLevel(), absolute, ripe);
            // Read at once with no delay, so the head updates its counts within the grow event
            // itself.
            helper.assertTrue(head.ripeCount() == 1, "the grown crop should count as ripe");
            // The ripe list holds absolute world positions, so the check uses the converted
            // position.
            helper.assertTrue(head.ripePlots().contains(absolute), "the ripe plot should be listed");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void ripeAfterBonemeal(GameTestHelper helper) {
        // Carrots at age 0 north of the middle rail, so the head counts them as planted and not
        // ripe.
        BlockPos plot = new BlockPos(RAIL_Z - 1, 1, RAIL_Z - 1);
        FieldFixtures.crop(helper, plot, Blocks.CARROTS, 0);
        FieldHeadBlockEntity head = field(helper, 3, 5);
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(head.plantedCount() == 1 && head.ripeCount() == 0, "one young carrot");
            // growth is random: bone meal until it ripens, then the head must have seen it
            BlockPos absolute = helper.absolutePos(plot);
            // Bone meal advances age by a random amount, so this applies up to 20 doses and stops
            // as soon as the carrot reaches its max age.
            for (int i = 0; i < 20 && !((CropBlock) Blocks.CARROTS).isMaxAge(
                    helper.getLevel().getBlockState(absolute)); i++) {
                // Applied with no player and a fresh stack each time, so no inventory is involved.
                BoneMealItem.applyBonemeal(new ItemStack(Items.BONE_MEAL), helper.getLevel(), absolute, null);
            }
            helper.assertTrue(((CropBlock) Blocks.CARROTS).isMaxAge(helper.getLevel().getBlockState(absolute)),
                    "bone meal should ripen the carrot");
            helper.runAfterDelay(2, () -> {
                // Unlike ripeAfterGrowth, no event is fired by hand here: the head has to notice
                // the bone-mealed carrot ripening on its own within two ticks.
                helper.assertTrue(head.ripeCount() == 1,
                        "the head should count the carrot ripe, got " + head.ripeCount());
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void breakForgetsRipe(GameTestHelper helper) {
        BlockPos plot = new BlockPos(RAIL_Z, 1, RAIL_Z + 1);
        // Wheat at age 7 south of the end rail at x 5, already ripe when the head first scans.
        FieldFixtures.crop(helper, plot, Blocks.WHEAT, 7); // a grown crop in scan range from the start
        FieldHeadBlockEntity head = field(helper, 3, 5);
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(head.ripeCount() == 1, "the ripe wheat should be counted");
            // break the crop as a real player
            ServerPlayer player = TestPlayers.quiet(helper);
            player.setGameMode(GameType.SURVIVAL);
            player.gameMode.destroyBlock(helper.absolutePos(plot));
            helper.runAfterDelay(2, () -> {
                // Both counts must drop to zero, which shows a ripe plant is also counted as
                // planted, as the counts of four planted and one ripe below confirm.
                helper.assertTrue(head.ripeCount() == 0 && head.plantedCount() == 0,
                        "the broken crop should leave the counts, got "
                                + head.plantedCount() + " planted " + head.ripeCount() + " ripe");
                helper.succeed();
            });
        });
    }

    // --- harvest-percent ---------------------------------------------------------------

    @ServusGameTest(timeoutTicks = 100)
    public static void harvestThresholdPerHead(GameTestHelper helper) {
        // four plots, one ripe plant: a quarter ripe. The threshold steps in tens
        // and stays within 10..100.
        BlockPos[] plots = {new BlockPos(3, 1, 6), new BlockPos(4, 1, 6),
                new BlockPos(5, 1, 6), new BlockPos(6, 1, 6)};
        // Four plots in a row on z 6: the one at x 3 is ripe at age 7 and the three others are at
        // age 2, so one in four, or 25 percent, is ripe.
        FieldFixtures.crop(helper, plots[0], Blocks.WHEAT, 7);
        for (int i = 1; i < plots.length; i++) {
            FieldFixtures.crop(helper, plots[i], Blocks.WHEAT, 2);
        }
        FieldHeadBlockEntity head = field(helper, 3, 5);
        helper.runAfterDelay(3, () -> {
            // A crop has to be set, because harvestDue reports nothing without a crop or harvest
            // only, as the next test shows.
            head.setCrop(new ItemStack(Items.WHEAT_SEEDS));
            helper.assertTrue(head.harvestPercent() == 50,
                    "a new head follows field.json, got " + head.harvestPercent());
            helper.assertTrue(!head.harvestDue(), "a quarter ripe is not due at 50 percent");

            // Steps move in tens: from 50, minus three steps gives 20, and 25 percent ripe meets
            // 20.
            head.stepHarvestPercent(-3);
            helper.assertTrue(head.harvestPercent() == 20 && head.harvestDue(), "a quarter ripe is due at 20 percent");

            // Five more steps down would reach -30, so the value is clamped at 10.
            head.stepHarvestPercent(-5);
            helper.assertTrue(head.harvestPercent() == 10, "the threshold stops at 10 percent");

            // From 10, twenty steps up would reach 210, clamped to 100; 25 percent ripe is then
            // not due.
            head.stepHarvestPercent(20);
            helper.assertTrue(head.harvestPercent() == 100 && !head.harvestDue(), "the threshold stops at 100 percent");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void harvestDueNeedsCropAndShare(GameTestHelper helper) {
        // four plots, one ripe plant: a quarter ripe
        BlockPos[] plots = {new BlockPos(3, 1, 6), new BlockPos(4, 1, 6),
                new BlockPos(5, 1, 6), new BlockPos(6, 1, 6)};
        FieldFixtures.crop(helper, plots[0], Blocks.WHEAT, 7);
        for (int i = 1; i < plots.length; i++) {
            FieldFixtures.crop(helper, plots[i], Blocks.WHEAT, 2);
        }
        // Rails at x 3 to 5; the plot at x 6 on z 6 lies beside the end rail and still falls
        // inside the field.
        FieldHeadBlockEntity head = field(helper, 3, 5);
        helper.runAfterDelay(3, () -> {
            head.setCrop(new ItemStack(Items.WHEAT_SEEDS));
            helper.assertTrue(head.plantedCount() == 4 && head.ripeCount() == 1,
                    "four planted, one ripe");
            helper.assertTrue(!head.harvestDue(), "a quarter ripe is not due");

            // a second crop ripens: half ripe with wheat set
            BlockState ripe = ((CropBlock) Blocks.WHEAT).getStateForAge(7);
            BlockPos absolute = helper.absolutePos(plots[1]);
            // Ripening a second plot by hand gives two of four, exactly 50 percent, and that is
            // due, so the threshold also counts when the share equals it.
            helper.getLevel().setBlock(absolute, ripe, 2);
            CommonHooks.fireCropGrowPost(helper.getLevel(), absolute, ripe);
            helper.assertTrue(head.harvestDue(), "half ripe with wheat set is due");

            // no crop set and no harvest-only: nothing is due
            head.setCrop(ItemStack.EMPTY);
            helper.assertTrue(!head.harvestDue(), "without a crop or harvest only nothing is due");

            // harvest only needs no crop
            head.setHarvestOnly(true);
            helper.assertTrue(head.harvestDue(), "harvest only is due too");
            helper.succeed();
        });
    }

    // --- crop choice -------------------------------------------------------------------

    /** Places the player beside the head and opens its field GUI. */
    private static FieldHeadMenu openMenu(GameTestHelper helper, Player player, FieldHeadBlockEntity head) {
        // Puts the player at the bottom centre of the block east of the head, then makes the new
        // menu the player's open container, which choose needs in order to accept a choice.
        player.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(HEAD).east()));
        FieldHeadMenu menu = new FieldHeadMenu(1, player.getInventory(), head);
        player.containerMenu = menu;
        return menu;
    }

    private static Optional<Identifier> id(Item item) {
        // choose takes an Optional item id; an empty Optional stands for the menu's none entry.
        return Optional.of(BuiltInRegistries.ITEM.getKey(item));
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void menuChoosesCropById(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper, 3, 5);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The returned menu is not needed; opening it only makes it the player's open container.
        openMenu(helper, player, head);

        // choosing a crop needs no seeds in the inventory
        helper.assertTrue(player.getInventory().countItem(Items.WHEAT_SEEDS) == 0,
                "the player holds no seeds");

        // Harvest only is switched on first so the test can see a chosen crop turn it off.
        head.setHarvestOnly(true);
        helper.assertTrue(FieldHeadMenu.choose(player, id(Items.WHEAT_SEEDS)),
                "wheat seeds should be taken");
        helper.assertTrue(head.crop().is(Items.WHEAT_SEEDS) && !head.harvestOnly(),
                "wheat is the crop and harvest only is off");

        // choose returns false for ids it refuses; cobblestone is not a crop it takes.
        helper.assertTrue(!FieldHeadMenu.choose(player, id(Items.COBBLESTONE)),
                "cobblestone should be refused");
        // An id that names no registered item is refused as well.
        helper.assertTrue(!FieldHeadMenu.choose(player,
                        Optional.of(Identifier.fromNamespaceAndPath("servus_shuttles", "no_such_item"))),
                "an unknown id should be refused");
        // Both refusals must leave the crop as wheat and harvest only off.
        helper.assertTrue(head.crop().is(Items.WHEAT_SEEDS) && !head.harvestOnly(),
                "refused ids change nothing");

        // the none entry pins harvest only
        helper.assertTrue(FieldHeadMenu.choose(player, Optional.empty()), "the none entry should be taken");
        helper.assertTrue(head.harvestOnly() && head.crop().isEmpty(),
                "harvest only clears the crop");

        // any crop turns harvest only off
        helper.assertTrue(FieldHeadMenu.choose(player, id(Items.CARROT)), "a carrot plants a crop");
        helper.assertTrue(head.crop().is(Items.CARROT) && !head.harvestOnly(),
                "carrots turn harvest only off");

        // without the head's menu open, a client cannot reach the state
        player.containerMenu = player.inventoryMenu;
        // With no head menu open, choose must return false and the crop must stay carrot.
        helper.assertTrue(!FieldHeadMenu.choose(player, id(Items.WHEAT_SEEDS))
                && head.crop().is(Items.CARROT), "without the head's menu open nothing changes");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void menuCropStockWithoutWarehouse(GameTestHelper helper) {
        // a head on farm rails without a warehouse gets no stock counts
        FieldHeadBlockEntity head = field(helper, 3, 5);
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(head.status() == FieldStatus.SERVING, "the head should serve its rails");
            // The menu is built with a mock player's inventory only to read its stock payload; no
            // warehouse is placed in this test.
            FieldHeadMenu menu = new FieldHeadMenu(1, helper.makeMockPlayer(GameType.SURVIVAL).getInventory(), head);
            helper.assertTrue(!menu.stockPayload().networked() && menu.stockPayload().counts().isEmpty(),
                    "no warehouse, no counts");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void menuTabsRouteShiftClick(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper, 3, 5);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        FieldHeadMenu menu = new FieldHeadMenu(1, player.getInventory(), head);
        // A new menu starts on the Field tab.
        helper.assertTrue(menu.page() == FieldHeadMenu.Page.FIELD, "the GUI opens on the Field tab");
        // Menu slot 0, the upgrade slot, belongs to the Upgrades tab, while slot 1 belongs to no
        // tab, as player inventory slots do.
        helper.assertTrue(FieldHeadMenu.pageOf(0) == FieldHeadMenu.Page.UPGRADES
                && FieldHeadMenu.pageOf(1) == null, "the head slot belongs to its tab");
        // the slot of a hidden tab stays active on the server
        helper.assertTrue(menu.slots.get(0).isActive(), "the head slot stays active on the server");

        // on the Field tab honeycomb stays with the player, the Range Upgrade
        // still goes into its slot
        player.getInventory().setItem(9, new ItemStack(Items.HONEYCOMB, 3));
        player.getInventory().setItem(10, new ItemStack(ServusShuttlesItems.RANGE_UPGRADE.get()));
        menu.quickMoveStack(player, 1);
        menu.quickMoveStack(player, 2);
        // An anti-corrosion count of 0 in the head's supply buffer shows the shift-clicked
        // honeycomb went nowhere.
        helper.assertTrue(player.getInventory().getItem(9).getCount() == 3
                        && head.buffer().count(SupplyBuffer.Part.ANTI_CORROSION) == 0,
                "honeycomb stays with the player");
        helper.assertTrue(head.rangeUpgrades().getStackInSlot(0).is(ServusShuttlesItems.RANGE_UPGRADE.get())
                        && player.getInventory().getItem(10).isEmpty(),
                "the Range Upgrade goes into its slot from the Field tab");

        // on the Upgrades tab the upgrade goes back to the player
        menu.setPage(FieldHeadMenu.Page.UPGRADES);
        // On the Upgrades tab, a shift-click on slot 0 sends the upgrade back into the player's
        // inventory.
        menu.quickMoveStack(player, 0);
        helper.assertTrue(head.rangeUpgrades().getStackInSlot(0).isEmpty()
                        && player.getInventory().countItem(ServusShuttlesItems.RANGE_UPGRADE.get()) == 1,
                "the Range Upgrade is back in the inventory");
        helper.succeed();
    }

    // --- open plots: the head counts the soil it may still till and plant --------------

    @ServusGameTest(timeoutTicks = 100)
    public static void openPlotsCounted(GameTestHelper helper) {
        // dirt to till beside the rails, farmland to plant on the other side
        BlockPos dirtPlot = new BlockPos(RAIL_Z - 1, 1, RAIL_Z + 1);
        // Dirt under x 4, z 6 south of the middle rail is to be tilled; moist farmland under x 5,
        // z 4 north of the end rail is to be planted.
        BlockPos farmPlot = new BlockPos(RAIL_Z, 1, RAIL_Z - 1);
        helper.setBlock(dirtPlot.below(), Blocks.DIRT.defaultBlockState());
        helper.setBlock(farmPlot.below(),
                Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7));
        FieldHeadBlockEntity head = field(helper, 3, 5);
        helper.runAfterDelay(3, () -> {
            // One plot of each kind after the first scan.
            helper.assertTrue(head.tillableCount() == 1 && head.plantableCount() == 1,
                    "one plot to till and one to plant, got " + head.tillableCount()
                            + " and " + head.plantableCount());

            // hoe the dirt ...
            Player player = helper.makeMockPlayer(GameType.SURVIVAL);
            ItemStack hoe = new ItemStack(Items.IRON_HOE);
            player.setItemInHand(InteractionHand.MAIN_HAND, hoe);
            BlockPos dirt = helper.absolutePos(dirtPlot.below());
            // The hit sits half a block above the block centre, on its top face, as a hoe needs in
            // order to till.
            hoe.useOn(new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, hoe,
                    new BlockHitResult(Vec3.atCenterOf(dirt).add(0.0, 0.5, 0.0), Direction.UP, dirt, false)));
            // Checks that the hoe really turned the dirt into farmland before it is overwritten.
            helper.assertBlockPresent(Blocks.FARMLAND, dirtPlot.below());
            // Replaces the hoed block with farmland at moisture 7, the same state as the other
            // plot.
            helper.setBlock(dirtPlot.below(),
                    Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7));

            // ... and seed the farmland
            ItemStack seeds = new ItemStack(Items.WHEAT_SEEDS);
            player.setItemInHand(InteractionHand.MAIN_HAND, seeds);
            BlockPos farmland = helper.absolutePos(farmPlot.below());
            // Wheat seeds used on the top face of the north farmland plant wheat on the plot above
            // it.
            seeds.useOn(new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, seeds,
                    new BlockHitResult(Vec3.atCenterOf(farmland).add(0.0, 0.5, 0.0), Direction.UP, farmland, false)));
            helper.runAfterDelay(2, () -> {
                // The hoed plot moves from tillable to plantable, and the seeded plot leaves
                // plantable, so the plantable count stays at one.
                helper.assertTrue(head.tillableCount() == 0 && head.plantableCount() == 1,
                        "the hoed plot is to plant now, got " + head.tillableCount() + " to till and "
                                + head.plantableCount() + " to plant");
                helper.assertTrue(head.plantedCount() == 1,
                        "the seeded plot counts as planted, got " + head.plantedCount());
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void plotsBehindAGapAreOutOfSight(GameTestHelper helper) {
        // Three plots in a column south of the middle rail at x 4: one block out, two out, where
        // the ground is missing, and three out.
        BlockPos near = new BlockPos(RAIL_Z - 1, 1, RAIL_Z + 1);
        BlockPos gap = new BlockPos(RAIL_Z - 1, 1, RAIL_Z + 2);
        BlockPos far = new BlockPos(RAIL_Z - 1, 1, RAIL_Z + 3);
        BlockPos overgrown = new BlockPos(RAIL_Z, 1, RAIL_Z - 1);
        helper.setBlock(near.below(), Blocks.DIRT.defaultBlockState());
        helper.setBlock(far.below(), Blocks.DIRT.defaultBlockState());
        // Grass block with short grass on top north of the end rail; it has to count as a plot to
        // till.
        helper.setBlock(overgrown.below(), Blocks.GRASS_BLOCK.defaultBlockState());
        helper.setBlock(overgrown, Blocks.SHORT_GRASS.defaultBlockState());
        FieldHeadBlockEntity head = field(helper, 3, 5);
        // Radius four, so the far plot three blocks out is within range and is left out only
        // because of the gap.
        widen(head, 2);
        helper.runAfterDelay(3, () -> {
            // Two to till: the near plot and the overgrown one. The far plot has dirt but sits
            // behind the gap.
            helper.assertTrue(head.tillableCount() == 2,
                    "near and overgrown plots to till, the far one out of sight, got " + head.tillableCount());
            helper.assertTrue(!head.plots().contains(helper.absolutePos(far)),
                    "the plot behind the gap is not part of the field");
            // filling the gap brings the far plot into sight
            Player player = helper.makeMockPlayer(GameType.SURVIVAL);
            ItemStack dirt = new ItemStack(Items.DIRT);
            player.setItemInHand(InteractionHand.MAIN_HAND, dirt);
            BlockPos floor = helper.absolutePos(gap.below(2));
            // Stone two blocks under the gap gives the dirt item a block to be placed against, so
            // the click on its top face puts dirt on the ground layer of the gap.
            helper.setBlock(gap.below(2), Blocks.STONE.defaultBlockState());
            dirt.useOn(new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, dirt,
                    new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false)));
            helper.assertBlockPresent(Blocks.DIRT, gap.below());
            helper.runAfterDelay(2, () -> {
                // Four now: near, the filled gap itself and far, plus the overgrown plot.
                helper.assertTrue(head.tillableCount() == 4,
                        "filling the gap brings the far plot into sight, got " + head.tillableCount());
                helper.succeed();
            });
        });
    }

    // --- radius: Range Upgrades widen the field ----------------------------------------

    @ServusGameTest(timeoutTicks = 100)
    public static void radiusTwoByDefault(GameTestHelper helper) {
        // Dirt from one to four blocks south of rail x 4, so the plot checks below have ground at
        // both two and three out.
        dirtLine(helper);
        FieldHeadBlockEntity head = field(helper, 3, 5);
        helper.runAfterDelay(3, () -> {
            // The base radius is read from the stats configuration; the two plot checks below tie
            // it to two.
            helper.assertTrue(head.radius() == ShuttlesStatsManager.INSTANCE.fieldRadius(),
                    "the radius is the base, got " + head.radius());
            helper.assertTrue(head.plots().contains(helper.absolutePos(new BlockPos(4, 1, RAIL_Z + 2))),
                    "two out is a plot");
            helper.assertTrue(!head.plots().contains(helper.absolutePos(new BlockPos(4, 1, RAIL_Z + 3))),
                    "three out is not");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void rangeUpgradesWiden(GameTestHelper helper) {
        dirtLine(helper);
        // farmland four blocks out, dry at the default radius
        helper.setBlock(new BlockPos(5, 0, 1), Blocks.FARMLAND.defaultBlockState());
        FieldHeadBlockEntity head = field(helper, 3, 5);
        helper.runAfterDelay(2, () -> {
            FieldFixtures.fluid(helper, HEAD).fill(new FluidStack(Fluids.WATER, 1000), false);
            helper.runAfterDelay(2, () -> {
                helper.assertTrue(head.hydrated() && !wet(helper, 5, 0, 1), "four out stays dry at radius two");

                // two Range Upgrades reach four out
                widen(head, 2);
                helper.runAfterDelay(2, () -> {
                    // Two upgrades on the base of two give four.
                    helper.assertTrue(head.radius() == 4,
                            "two upgrades reach four, got " + head.radius());
                    helper.assertTrue(head.plots().contains(helper.absolutePos(new BlockPos(4, 1, RAIL_Z + 4))),
                            "four out is a plot now");
                    helper.assertTrue(wet(helper, 5, 0, 1), "four out is kept wet now");

                    // taking one back contracts the range again
                    head.rangeUpgrades().extractItem(0, 1, false);
                    helper.runAfterDelay(2, () -> {
                        helper.assertTrue(head.radius() == 3,
                                "one upgrade reaches three, got " + head.radius());
                        helper.assertTrue(!wet(helper, 5, 0, 1), "four out dries again");
                        helper.assertTrue(!head.plots().contains(helper.absolutePos(new BlockPos(4, 1, RAIL_Z + 4))),
                                "four out leaves the field");
                        helper.succeed();
                    });
                });
            });
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void rangeUpgradeLimit(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper, 3, 5);
        // the slot takes the upgrades up to the maximum radius and no further: one
        // upgrade past that is refused (left over), other items never fit
        int room = FieldRadius.maxUpgrades(ShuttlesStatsManager.INSTANCE.fieldRadius(), ShuttlesStatsManager.INSTANCE.fieldMaxRadius());
        // Inserting one more than that for real must leave exactly one over.
        ItemStack left = head.rangeUpgrades().insertItem(0,
                new ItemStack(ServusShuttlesItems.RANGE_UPGRADE.get(), room + 1), false);
        helper.assertTrue(left.getCount() == 1, "one upgrade past the maximum is refused, left " + left.getCount());
        // true here only simulates the insert, so nothing changes; a remainder of one means the
        // slot would take no seeds at all.
        ItemStack seeds = head.rangeUpgrades().insertItem(0, new ItemStack(Items.WHEAT_SEEDS), true);
        helper.assertTrue(seeds.getCount() == 1, "the slot refuses other items");
        // Two ticks later the full slot must put the radius exactly at the configured maximum, no
        // further.
        helper.runAfterDelay(2, () -> {                helper.assertTrue(head.radius() == ShuttlesStatsManager.INSTANCE.fieldMaxRadius(),
                    "the radius stops at the maximum");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void rangeUpgradesDropWithHead(GameTestHelper helper) {
        FieldHeadBlockEntity head = field(helper, 3, 5);
        // Two upgrades are set in the slot directly, so two must drop.
        widen(head, 2);
        // destroyBlock breaks the head at its relative position with the normal break behaviour,
        // so the block's contents can drop.
        helper.runAfterDelay(2, () -> {                helper.destroyBlock(HEAD);
            // One tick later, dropped Range Upgrades within two blocks of the head's spot must add
            // up to two.
            helper.runAfterDelay(1, () -> {                    helper.assertItemEntityCountIs(ServusShuttlesItems.RANGE_UPGRADE.get(), HEAD, 2, 2);
                helper.succeed();
            });
        });
    }
}
