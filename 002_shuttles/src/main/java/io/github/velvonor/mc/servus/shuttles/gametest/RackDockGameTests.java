/*
 * Game tests that check whether a heavy rack is open or docked by laying or removing rails in
 * front of it, then watching a hopper, a duct arm and the rack menu. The tests treat a rack as
 * open when its item capability can be reached, and as docked when a rail makes that capability
 * vanish. Racks are set down either through a fixture or by a mock player using the real rack
 * item, so that neighbouring racks merge into one section. Capability checks right after a block
 * change are asserted at once, while hopper transfers and duct arm updates are polled with
 * Waits.when, inside each test's timeout.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.HeavyRackMenu;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlock;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;

/** Rails decide whether a rack sits open on the ground or closed on the line. */
public final class RackDockGameTests {
    private static final BlockPos RACK = new BlockPos(5, 1, 5);
    /**
     * Z of the row where hand-placed racks stand; the rails these tests lay at z 5 sit one block
     * south of it.
     */
    private static final int ROW_Z = 4;

    private RackDockGameTests() {
    }

    /**
     * Asks the level for an item handler at the absolute position from the top side; a null answer
     * is what the tests read as a closed, docked rack.
     */
    private static boolean open(final GameTestHelper helper, final BlockPos pos) {
        return helper.getLevel()
                .getCapability(Capabilities.Item.BLOCK, helper.absolutePos(pos), Direction.UP) != null;
    }

    /** Place a rack through the real item so the section adopts it. */
    private static void placeByHand(final GameTestHelper helper, final Player player, final BlockPos pos) {
        // The hit is built on the top face at the centre of the target block, so useOn runs the
        // normal item placement path with the player's yaw, instead of setting the block directly.
        final BlockPos absolute = helper.absolutePos(pos);
        final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(absolute), Direction.UP, absolute, false);
        final ItemStack rackItem = new ItemStack(ServusShuttlesBlocks.HEAVY_RACK.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, rackItem);
        rackItem.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    private static Player facingNorth(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setYRot(180f); // a yaw of 180 faces north
        return player;
    }

    /**
     * A vanilla hopper's default state points down, so the hopper pushes its bread into whatever
     * stands at pos.
     */
    private static HopperBlockEntity hopperAbove(final GameTestHelper helper, final BlockPos pos, final int bread) {
        helper.setBlock(pos.above(), Blocks.HOPPER.defaultBlockState());
        final HopperBlockEntity hopper =
                helper.getBlockEntity(pos.above(), HopperBlockEntity.class);
        hopper.setItem(0, new ItemStack(Items.BREAD, bread));
        return hopper;
    }

    /**
     * The 80 tick wait leaves margin under the 100 tick timeout, and both conditions must hold so
     * a partial transfer does not pass.
     */
    @ServusGameTest(timeoutTicks = 100)
    public static void hopperFillsStandaloneRack(final GameTestHelper helper) {
        // With no railway in front a rack is just a chest: hoppers fill it.
        WarehouseFixtures.rack(helper, RACK, Direction.NORTH);
        final HopperBlockEntity hopper = hopperAbove(helper, RACK, 10);

        final HeavyRackBlockEntity rack = helper.getBlockEntity(RACK, HeavyRackBlockEntity.class);
        Waits.when(helper, () -> WarehouseFixtures.count(rack, Items.BREAD) == 10 && hopper.isEmpty(), 80,
                () -> "the hopper should fill the rack, it holds " + WarehouseFixtures.count(rack, Items.BREAD),
                helper::succeed);
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void railDockClosesRack(final GameTestHelper helper) {
        // The rack built into the mini warehouse already has its rail, so it should be closed
        // before any tick has run.
        final MiniWarehouse warehouse = MiniWarehouse.build(helper, new BlockPos(3, 1, 6), false);
        final BlockPos rackPos = warehouse.rackPos();
        helper.assertTrue(!open(helper, rackPos), "the mini warehouse's rack is docked and closed");

        // Removing the first rail is enough to reopen the rack, so railPos(0) is the rail that
        // docks it.
        helper.setBlock(warehouse.railPos(0), Blocks.AIR.defaultBlockState());
        helper.assertTrue(open(helper, rackPos), "without its rail the rack opens");

        WarehouseFixtures.railOnStone(helper, warehouse.railPos(0));
        helper.assertTrue(!open(helper, rackPos), "the rail closes it again");

        // Forty ticks is ample time for a hopper to move items into an open block, so an unchanged
        // count of 10 shows the docked rack refuses them.
        final HopperBlockEntity hopper = hopperAbove(helper, rackPos, 10);
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(hopper.getItem(0).getCount() == 10, "the hopper above a docked rack keeps its bread");
            helper.assertTrue(warehouse.rack().isEmpty(), "the docked rack stays empty");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void railRemovedOpensRack(final GameTestHelper helper) {
        WarehouseFixtures.rack(helper, RACK, Direction.NORTH);
        WarehouseFixtures.railOnStone(helper, RACK.north());
        helper.assertTrue(!open(helper, RACK), "a rail in front closes the rack");

        final HopperBlockEntity hopper = hopperAbove(helper, RACK, 6);
        final HeavyRackBlockEntity rack = helper.getBlockEntity(RACK, HeavyRackBlockEntity.class);
        // The first 30 ticks prove nothing enters while docked; removing the rail then allows up
        // to 60 more ticks, so the test finishes within its 100 tick timeout.
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(hopper.getItem(0).getCount() == 6, "nothing goes in while docked");
            helper.setBlock(RACK.north(), Blocks.AIR.defaultBlockState());
            helper.assertTrue(open(helper, RACK), "without the rail the rack is open");
            Waits.when(helper, () -> WarehouseFixtures.count(rack, Items.BREAD) == 6, 60,
                    () -> "the hopper should fill the rack again, it holds "
                            + WarehouseFixtures.count(rack, Items.BREAD), helper::succeed);
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void oneDockedBayClosesSection(final GameTestHelper helper) {
        // A warehouse wall: three racks side by side behind one rail. That rail must keep all three closed.
        final Player player = facingNorth(helper);
        // Bays at x 2, 3 and 4 are placed one after another so that each one joins the racks
        // already standing.
        for (int x = 2; x <= 4; x++) {
            placeByHand(helper, player, new BlockPos(x, 1, ROW_Z));
        }
        helper.assertTrue(HeavyRackBlock.section(helper.getLevel(), helper.absolutePos(new BlockPos(3, 1, ROW_Z))).size()
                == 3, "the three racks form one section");
        for (int x = 2; x <= 4; x++) {
            helper.assertTrue(open(helper, new BlockPos(x, 1, ROW_Z)), "without a rail bay " + x + " is open");
        }

        // This single rail lies only in front of the bay at x 4, yet the loop below expects bays 2
        // and 3 to close as well, because the whole section shares one docked state.
        WarehouseFixtures.railOnStone(helper, new BlockPos(4, 1, 5));
        for (int x = 2; x <= 4; x++) {
            helper.assertTrue(!open(helper, new BlockPos(x, 1, ROW_Z)), "one rail closes bay " + x);
        }
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void joiningDockedSectionCloses(final GameTestHelper helper) {
        // A new bay must not be the one left open in a row that is already docked.
        final Player player = facingNorth(helper);
        // The first bay is docked before the second exists, so the check is whether a bay joining
        // later takes on the section's closed state.
        placeByHand(helper, player, new BlockPos(4, 1, ROW_Z));
        WarehouseFixtures.railOnStone(helper, new BlockPos(4, 1, 5));

        placeByHand(helper, player, new BlockPos(3, 1, ROW_Z));
        helper.assertTrue(HeavyRackBlock.section(helper.getLevel(), helper.absolutePos(new BlockPos(3, 1, ROW_Z))).size()
                == 2, "the new bay joins the section");
        helper.assertTrue(!open(helper, new BlockPos(3, 1, ROW_Z)), "the joining bay is closed");

        // Rip the docked bay out: the rest are reached on the floor again.
        helper.setBlock(new BlockPos(4, 1, ROW_Z), Blocks.AIR.defaultBlockState());
        // Once the docked bay is gone, the remaining bay has no rail in front of it and its
        // section no longer counts as docked.
        helper.assertTrue(open(helper, new BlockPos(3, 1, ROW_Z)), "with the docked bay gone the rest opens");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void ductArmFollowsDock(final GameTestHelper helper) {
        // A rack beside a duct shows an arm while open; dock it and the arm vanishes.
        WarehouseFixtures.rack(helper, RACK, Direction.NORTH);
        // The duct stands east of the rack, so the arm pointing toward it is on the duct's west
        // face.
        final BlockPos ductPos = RACK.east();
        GameTestSteps.duct(helper, ductPos, Line.ITEM);
        final UtilityDuctBlockEntity duct = helper.getBlockEntity(ductPos, UtilityDuctBlockEntity.class);
        // Arms are recomputed by hand because the rack and the duct were placed during setup,
        // before any update could run.
        duct.recomputeArms();
        helper.assertTrue(duct.hasArm(Line.ITEM, Direction.WEST), "the duct shows an arm toward the open rack");

        WarehouseFixtures.railOnStone(helper, RACK.north());
        // Each wait allows 10 ticks, and the second wait only starts after the first has passed,
        // so both together fit within the 60 tick timeout.
        Waits.when(helper, () -> !duct.hasArm(Line.ITEM, Direction.WEST), 10,
                () -> "the arm should go once a rail docks", () -> {
                    helper.setBlock(RACK.north(), Blocks.AIR.defaultBlockState());
                    Waits.when(helper, () -> duct.hasArm(Line.ITEM, Direction.WEST), 10,
                            () -> "the arm should come back without the rail", helper::succeed);
                });
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void railWithoutControllerCloses(final GameTestHelper helper) {
        // A bay with no machine behind it still closes: the rail is what docks the rack.
        WarehouseFixtures.rack(helper, RACK, Direction.NORTH);
        WarehouseFixtures.railOnStone(helper, RACK.north());
        helper.assertTrue(!open(helper, RACK), "a rail without a controller still closes the rack");
        // The closed capability comes with the rack leaving standalone mode even though there is
        // no controller behind the rail.
        helper.assertTrue(!helper.getBlockEntity(RACK, HeavyRackBlockEntity.class).standalone(),
                "the rack is not standalone");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void handGuiOnDockedRack(final GameTestHelper helper) {
        WarehouseFixtures.rack(helper, RACK, Direction.NORTH);
        WarehouseFixtures.railOnStone(helper, RACK.north());
        final HeavyRackBlockEntity rack = helper.getBlockEntity(RACK, HeavyRackBlockEntity.class);

        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The player stands two blocks north of the rack, just beyond the rail, close enough for
        // stillValid to accept the menu.
        final BlockPos front = helper.absolutePos(RACK.north().north());
        player.setPos(front.getX() + 0.5, front.getY(), front.getZ() + 0.5);

        final HeavyRackMenu menu = HeavyRackMenu.forSection(1, player.getInventory(), rack);
        helper.assertTrue(menu.stillValid(player), "the menu opens on a docked rack");

        // Shift click still moves items by hand, docked or not.
        player.getInventory().setItem(0, new ItemStack(Items.APPLE, 12));
        // The player's 27 main slots come after the rack slots, so this index is hotbar slot 0,
        // where the 12 apples were placed.
        menu.quickMoveStack(player, menu.rackSlots() + 27);
        helper.assertTrue(WarehouseFixtures.count(rack, Items.APPLE) == 12,
                "shift click moves the apples into the docked rack");
        helper.succeed();
    }
}
