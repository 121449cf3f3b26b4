/*
 * Game tests for how shuttle rails hold in place. They cover rails hung on rack fronts, shaft caps
 * and floor edges, bridges spanning the gap between two anchors, collapse when an anchor goes or a
 * span grows too long, sneak-placement that walks along a rail line, and rails next to water. Each
 * test builds blocks in test-relative coordinates through GameTestHelper. It then either uses a
 * rail item through a mock survival player or sets blocks directly, and usually checks the outcome
 * after a runAfterDelay so the blocks' support checks have had ticks to run. The two-coordinate
 * helpers work on the fixed HANG_Y layer, while the three-int railAt, stoneFloor and floorRails
 * serve the walk tests, which lay rails at y=2 on a floor at y=1.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.field.FarmRailBlock;
import io.github.velvonor.mc.servus.shuttles.rail.ElevatorBlock;
import io.github.velvonor.mc.servus.shuttles.rail.RailBlock;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Rail hanging: rails attach to racks and to shaft caps, and span corridors by holding each other. */
public final class RailPlacementGameTests {

    private RailPlacementGameTests() {}

    /** Height at which the racks and the hung rails sit. */
    private static final int HANG_Y = 3;

    /**
     * Places a rack through the shared fixture at HANG_Y. The tests treat the cell on the facing
     * side as the rack's front, for example the front of a south-facing rack at z=2 is z=3.
     */
    private static void hangRack(GameTestHelper helper, int x, int z, Direction facing) {
        WarehouseFixtures.rack(helper, new BlockPos(x, HANG_Y, z), facing);
    }

    private static void hangRail(GameTestHelper helper, int x, int z) {
        // Sets the block directly, skipping the item's placement checks, so a test sees only
        // whether the rail then holds on its own.
        helper.setBlock(new BlockPos(x, HANG_Y, z), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
    }

    private static boolean railAt(GameTestHelper helper, int x, int z) {
        // Any block that is a RailBlock or a subclass of it counts as a rail here.
        return helper.getBlockState(new BlockPos(x, HANG_Y, z)).getBlock() instanceof RailBlock;
    }

    /** Right-click the given face of the block at {@code clicked} with a rail stack. */
    private static void clickRail(GameTestHelper helper, Player player, BlockPos clicked, Direction face) {
        // The hit result and use context need world coordinates, so the test-relative position is
        // converted first.
        BlockPos absolute = helper.absolutePos(clicked);
        ItemStack rail = new ItemStack(ServusShuttlesBlocks.RAIL.get());
        // The use context reads its item from the player's hand, so the stack must be in hand
        // before the context is built.
        player.setItemInHand(InteractionHand.MAIN_HAND, rail);
        // The hit point is the centre of the clicked face. For example, SOUTH on (2,3,2) hits
        // z+0.5, and vanilla placement then targets the neighbour across that face, (2,3,3).
        rail.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(absolute).relative(face, 0.5), face, absolute, false)));
    }

    // ------------------------------------------------------------------ placement

    @ServusGameTest(timeoutTicks = 40)
    public static void railHangsOnRackFrontOnly(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        hangRack(helper, 2, 2, Direction.SOUTH);        // rack facing south keeps its front at z=3
        // The controller stands six cells east, so a rail clicked onto its south face, at (8,3,3),
        // has no rack beside it.
        WarehouseFixtures.controller(helper, new BlockPos(8, HANG_Y, 2));

        clickRail(helper, player, new BlockPos(2, HANG_Y, 2), Direction.SOUTH); // front: hangs
        clickRail(helper, player, new BlockPos(2, HANG_Y, 2), Direction.EAST);  // side: refused
        clickRail(helper, player, new BlockPos(8, HANG_Y, 2), Direction.SOUTH); // controller: refused

        // The checks wait 5 ticks so that a rail placed but unable to hold would also be gone. The
        // side click would have filled (3,3,2) and the controller click (8,3,3).
        helper.runAfterDelay(5L, () -> {
            helper.assertTrue(railAt(helper, 2, 3), "a rail should hang on the rack front");
            helper.assertFalse(railAt(helper, 3, 2), "the rack side is no anchor");
            helper.assertFalse(railAt(helper, 8, 3), "a controller is no anchor");
            helper.succeed();
        });
    }

    // ------------------------------------------------------------- gap bridging

    @ServusGameTest(timeoutTicks = 40)
    public static void hungRowAlongRacksHolds(GameTestHelper helper) {
        // Each rack at (x,3,2) faces south, so its front is (x,3,3), where the rail goes. The five
        // rails also touch one another along x.
        for (int x = 1; x <= 5; x++) {
            hangRack(helper, x, 2, Direction.SOUTH);
            hangRail(helper, x, 3);
        }
        helper.runAfterDelay(5L, () -> {
            for (int x = 1; x <= 5; x++) {
                helper.assertTrue(railAt(helper, x, 3), "rail " + x + " of the row should hang");
            }
            helper.succeed();
        });
    }

    /**
     * Two stone-based elevator caps at x=1 and x=5 anchor a three-rail bridge at x=2..4 on HANG_Y.
     */
    @ServusGameTest(timeoutTicks = 40)
    public static void bridgeBetweenElevatorsHolds(GameTestHelper helper) {
        for (int x : new int[] {1, 5}) {
            helper.setBlock(new BlockPos(x, 2, 2), Blocks.STONE.defaultBlockState());
            helper.setBlock(new BlockPos(x, 3, 2), ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        }
        // The rails at x=2 and x=4 each sit directly beside a cap.
        hangRail(helper, 2, 2);
        hangRail(helper, 4, 2);
        // The end rails get 3 ticks to settle before the middle one joins them. The cell x=3
        // touches no cap and can hold only through its neighbours.
        helper.runAfterDelay(3L, () -> {
            helper.assertTrue(railAt(helper, 2, 2) && railAt(helper, 4, 2), "a rail should hang on each shaft");
            hangRail(helper, 3, 2); // the bridge, laid from the caps
            helper.runAfterDelay(5L, () -> {
                for (int x = 2; x <= 4; x++) {
                    helper.assertTrue(railAt(helper, x, 2), "bridge rail " + x + " should stay");
                }
                helper.succeed();
            });
        });
    }

    /**
     * An east-facing rack at x=1 and a west-facing rack at x=5 have their fronts at x=2 and x=4,
     * with the bridge filling x=2..4 between them.
     */
    @ServusGameTest(timeoutTicks = 40)
    public static void bridgeBetweenRacksFallsWithItsRack(GameTestHelper helper) {
        hangRack(helper, 1, 2, Direction.EAST);   // anchors at x=1
        hangRack(helper, 5, 2, Direction.WEST);   // anchors at x=5
        hangRail(helper, 2, 2);
        hangRail(helper, 4, 2);
        helper.runAfterDelay(3L, () -> {
            hangRail(helper, 3, 2);
            helper.runAfterDelay(5L, () -> {
                for (int x = 2; x <= 4; x++) {
                    helper.assertTrue(railAt(helper, x, 2), "bridge rail " + x + " should stay");
                }
                // Removes the rack at x=5 and nothing else.
                helper.setBlock(new BlockPos(5, HANG_Y, 2), Blocks.AIR.defaultBlockState());
                helper.runAfterDelay(5L, () -> {
                    for (int x = 2; x <= 4; x++) {
                        // The rail at x=2 still sits in front of the rack at x=1 yet is expected
                        // to fall, so a bridge rail's hold depends on the whole span, not just its
                        // own anchor.
                        helper.assertFalse(railAt(helper, x, 2), "bridge rail " + x + " should fall with its rack");
                    }
                    helper.succeed();
                });
            });
        });
    }

    // ------------------------------------------------------ limits and collapse

    @ServusGameTest(timeoutTicks = 40)
    public static void fourthRailCollapsesBridge(GameTestHelper helper) {
        // This is the same layout as the bridge that holds, with three rails at x=2..4 between
        // racks at x=1 and x=5.
        hangRack(helper, 1, 2, Direction.EAST);
        hangRack(helper, 5, 2, Direction.WEST);
        hangRail(helper, 2, 2);
        hangRail(helper, 4, 2);
        helper.runAfterDelay(3L, () -> {
            hangRail(helper, 3, 2); // three spans: holds
            helper.runAfterDelay(3L, () -> {
                helper.assertTrue(railAt(helper, 2, 2) && railAt(helper, 3, 2) && railAt(helper, 4, 2),
                        "three rails should hold");
                hangRail(helper, 3, 3); // a fourth span: the whole bridge topples
                helper.runAfterDelay(5L, () -> {
                    // The extra rail at (3,3), beside the middle one, is expected to bring down
                    // every rail, including the two ends that face racks.
                    helper.assertFalse(railAt(helper, 2, 2) || railAt(helper, 3, 2) || railAt(helper, 4, 2)
                            || railAt(helper, 3, 3), "all four rails should have collapsed");
                    helper.succeed();
                });
            });
        });
    }

    /**
     * Racks at x=1 and x=6 leave four free cells, x=2..5, one more than the three that bridge
     * between racks at x=1 and x=5.
     */
    @ServusGameTest(timeoutTicks = 40)
    public static void fourBlockGapCannotBeBridged(GameTestHelper helper) {
        hangRack(helper, 1, 2, Direction.EAST);
        hangRack(helper, 6, 2, Direction.WEST);
        hangRail(helper, 2, 2);
        hangRail(helper, 5, 2);
        helper.runAfterDelay(3L, () -> {
            hangRail(helper, 3, 2); // the gap stays open, so this is only an overhang
            helper.runAfterDelay(5L, () -> {
                // Rail 3 extends rail 2 but still leaves x=4 empty, so rails 2 and 3 drop. Rail 5
                // is untouched and still faces its rack, so it stays.
                helper.assertFalse(railAt(helper, 2, 2) || railAt(helper, 3, 2), "the overhang should drop");
                helper.assertTrue(railAt(helper, 5, 2), "the far hung rail should stay");
                helper.succeed();
            });
        });
    }

    // ----------------------------------------------------------------- collapse

    @ServusGameTest(timeoutTicks = 40)
    public static void bridgeBetweenFloorsHolds(GameTestHelper helper) {
        for (int x : new int[] {1, 5}) {
            helper.setBlock(new BlockPos(x, 2, 2), Blocks.STONE.defaultBlockState()); // an elevated floor
            hangRail(helper, x, 2); // standing on it
        }
        // The rails at x=2 and x=4 hang at HANG_Y beside the standing rails at x=1 and x=5, with
        // nothing under them.
        hangRail(helper, 2, 2);
        hangRail(helper, 4, 2);
        helper.runAfterDelay(3L, () -> {
            helper.assertTrue(railAt(helper, 2, 2) && railAt(helper, 4, 2), "a rail should hang off each floor edge");
            hangRail(helper, 3, 2); // closes the gap between the two floors
            helper.runAfterDelay(5L, () -> {
                for (int x = 1; x <= 5; x++) {
                    helper.assertTrue(railAt(helper, x, 2), "rail " + x + " should stay");
                }
                // Only rail 5 loses the block beneath it. The test expects the whole span x=2..5
                // to fall with it, while rail 1 keeps its own stone.
                helper.setBlock(new BlockPos(5, 2, 2), Blocks.AIR.defaultBlockState()); // the floor edge gives way
                helper.runAfterDelay(5L, () -> {
                    helper.assertTrue(railAt(helper, 1, 2), "the standing rail should stay");
                    for (int x = 2; x <= 5; x++) {
                        helper.assertFalse(railAt(helper, x, 2), "rail " + x + " should fall with the floor");
                    }
                    helper.succeed();
                });
            });
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void overhangCollapses(GameTestHelper helper) {
        hangRack(helper, 1, 2, Direction.EAST);   // anchors at x=1 only
        hangRail(helper, 2, 2);
        helper.runAfterDelay(3L, () -> {
            // A single rail in front of a rack holds by itself. Only a second rail in a row makes
            // the pair an overhang.
            helper.assertTrue(railAt(helper, 2, 2), "the hung rail should stay on its own");
            hangRail(helper, 3, 2); // the free end of a lone span is invalid: both rails pop
            helper.runAfterDelay(5L, () -> {
                helper.assertFalse(railAt(helper, 2, 2) || railAt(helper, 3, 2), "the overhang should drop both rails");
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void floorRemovedUnderRails(GameTestHelper helper) {
        // The rack at (2,3,2) faces south. Stone under (2,3,3) gives that rail a floor too, so
        // both rails start out standing.
        hangRack(helper, 2, 2, Direction.SOUTH);
        helper.setBlock(new BlockPos(2, 2, 3), Blocks.STONE.defaultBlockState());
        hangRail(helper, 2, 3);                   // in front of the rack: anchored
        helper.setBlock(new BlockPos(8, 2, 3), Blocks.STONE.defaultBlockState());
        hangRail(helper, 8, 3);                   // no anchor

        helper.runAfterDelay(3L, () -> {
            // Both floors are removed in the same tick, so the only difference left between the
            // two rails is the rack.
            helper.setBlock(new BlockPos(2, 2, 3), Blocks.AIR.defaultBlockState());
            helper.setBlock(new BlockPos(8, 2, 3), Blocks.AIR.defaultBlockState());
            helper.runAfterDelay(5L, () -> {
                helper.assertTrue(railAt(helper, 2, 3), "the rail in front of the rack should stay hung");
                helper.assertFalse(railAt(helper, 8, 3), "the lone rail should drop");
                helper.succeed();
            });
        });
    }

    // ==================================================================== walk placing

    private static ItemStack sneakRail(GameTestHelper helper, Player player, BlockPos clicked, Direction face,
                                       double x, double z) {
        // The shift key is held only for this one use and released afterwards, so later plain
        // clicks are not sneaking. The stack is returned so callers can check whether an item was
        // spent.
        BlockPos absolute = helper.absolutePos(clicked);
        ItemStack rail = new ItemStack(ServusShuttlesBlocks.RAIL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, rail);
        player.setShiftKeyDown(true);

        Vec3 location;
        // For top and bottom faces, x and z are offsets within the block. For example, (0.9, 0.5)
        // is near the east edge, halfway between north and south.
        if (face.getAxis().isVertical()) {
            // a point on the top or bottom face at the given x/z offsets within the block
            location = new Vec3(absolute.getX() + x, absolute.getY() + (face == Direction.UP ? 0.125 : 0.0), absolute.getZ() + z);
        } else {
            // For side faces the x and z offsets are ignored, and the hit is the centre of that
            // face.
            location = Vec3.atCenterOf(absolute).relative(face, 0.5);
        }
        rail.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(location, face, absolute, false)));
        player.setShiftKeyDown(false);
        return rail;
    }

    /**
     * This overload takes an explicit y for the walk tests, whose rails sit at y=2 instead of
     * HANG_Y.
     */
    private static boolean railAt(GameTestHelper helper, int x, int y, int z) {
        return helper.getBlockState(new BlockPos(x, y, z)).getBlock() instanceof RailBlock;
    }

    private static void stoneFloor(GameTestHelper helper, int z) {
        // Lays one stone row at y=1, for x=0..9, on a single z, so rails at y=2 stand on it.
        for (int x = 0; x <= 9; x++) {
            helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE.defaultBlockState());
        }
    }

    /**
     * Only row z gets a floor here. Neighbouring rows stay bare unless a test lays stone there
     * too.
     */
    private static void floorRails(GameTestHelper helper, int fromX, int toX, int z) {
        stoneFloor(helper, z);
        for (int x = fromX; x <= toX; x++) {
            WarehouseFixtures.rail(helper, new BlockPos(x, 2, z));
        }
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void sneakRailExtendsStraight(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        floorRails(helper, 1, 4, 3);
        helper.setBlock(new BlockPos(1, 1, 2), Blocks.STONE.defaultBlockState()); // floor north of the first rail

        // The hit at 0.9 lies toward the east end of rail 1. The walk passes rails 2, 3 and 4 and
        // places at x=5, the first free cell.
        sneakRail(helper, player, new BlockPos(1, 2, 3), Direction.UP, 0.9, 0.5);

        // The check runs right after the use, with no delay, so the walk must place within useOn
        // itself.
        helper.assertTrue(railAt(helper, 5, 2, 3), "the rail should land past the fourth rail");
        helper.assertFalse(railAt(helper, 1, 3, 3), "nothing should land on top of the clicked rail");

        // without sneaking, the click stays a plain one: beside the start, and not a single further rail
        clickRail(helper, player, new BlockPos(1, 2, 3), Direction.NORTH);
        // A plain north-face click places at the neighbour (1,2,2), which has the stone laid
        // earlier beneath it.
        helper.assertTrue(railAt(helper, 1, 2, 2), "a plain click should place against the north face");
        helper.assertFalse(railAt(helper, 6, 2, 3), "a plain click should not walk");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void sneakRailDirectionAndJunction(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        floorRails(helper, 1, 4, 3); // main line z=3; another rail sits beside it at x=2
        stoneFloor(helper, 1);
        stoneFloor(helper, 2);
        // The side rail at (2,2,2) touches line rail 2 from the north, forming a junction.
        WarehouseFixtures.rail(helper, new BlockPos(2, 2, 2));

        // the line runs east-west: the side rail forms a junction and must not derail the walk
        sneakRail(helper, player, new BlockPos(1, 2, 3), Direction.UP, 0.85, 0.4);
        // With 0.85 toward east, the walk continues along the line past the junction to x=5.
        helper.assertTrue(railAt(helper, 5, 2, 3), "the walk should pass the junction and land past the line");

        // a lone rail: the hit position picks the direction
        WarehouseFixtures.rail(helper, new BlockPos(8, 2, 3));
        // z=0.1 lies near the block's north edge, because north is the -z direction.
        sneakRail(helper, player, new BlockPos(8, 2, 3), Direction.UP, 0.5, 0.1); // near north
        helper.assertTrue(railAt(helper, 8, 2, 2), "a hit near the north edge of a lone rail should place north");

        // a side face hit on a lone rail walks towards that face
        WarehouseFixtures.rail(helper, new BlockPos(0, 2, 1));
        // The SOUTH face of (0,2,1) points to (0,2,2), which has a floor from the z=2 row.
        sneakRail(helper, player, new BlockPos(0, 2, 1), Direction.SOUTH, 0.5, 0.5);
        helper.assertTrue(railAt(helper, 0, 2, 2), "a side face hit on a lone rail should walk towards that face");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void sneakRailFollowsStraightRun(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        floorRails(helper, 1, 4, 3);
        // This floor gives the cells north of the line support. The later check then shows that
        // the walk kept to the line and did not fail for lack of floor.
        stoneFloor(helper, 2);

        // a hit near the north edge of a rail inside the line still follows the line
        sneakRail(helper, player, new BlockPos(2, 2, 3), Direction.UP, 0.6, 0.1);
        helper.assertTrue(railAt(helper, 5, 2, 3), "the rail should land past the east end of the line");
        helper.assertFalse(railAt(helper, 2, 2, 2), "no rail should land north of the clicked rail");

        // a side-face hit across the line follows the line too
        sneakRail(helper, player, new BlockPos(3, 2, 3), Direction.NORTH, 0.5, 0.5);
        helper.assertTrue(railAt(helper, 6, 2, 3), "a side face hit across the line follows the line too");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void sneakRailBlockedPlacesNothing(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        floorRails(helper, 1, 3, 3);
        // The stone fills the only free cell past the east end of the line.
        helper.setBlock(new BlockPos(4, 2, 3), Blocks.STONE.defaultBlockState()); // walled off east of the line

        ItemStack held = sneakRail(helper, player, new BlockPos(1, 2, 3), Direction.UP, 0.9, 0.5);

        // The player is in survival, so a placement would have used up the rail. A count still at
        // 1 means nothing was placed.
        helper.assertTrue(held.getCount() == 1, "the stack should keep its rail");
        // Checks the cells above, north and south of the clicked rail, to show the walk placed
        // nowhere else when blocked.
        helper.assertFalse(railAt(helper, 1, 3, 3) || railAt(helper, 1, 2, 2) || railAt(helper, 1, 2, 4),
                "no rail should be placed anywhere");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void sneakRailBridgesRacks(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        hangRack(helper, 1, 2, Direction.EAST);
        hangRack(helper, 5, 2, Direction.WEST);
        hangRail(helper, 2, 2); // hang-placed ends of the bridge
        hangRail(helper, 4, 2);

        helper.runAfterDelay(3L, () -> {
            // Walking east from rail 2, the first free cell is x=3, the gap between the two hung
            // rails.
            sneakRail(helper, player, new BlockPos(2, HANG_Y, 2), Direction.UP, 0.9, 0.5);

            helper.runAfterDelay(5L, () -> {
                for (int x = 2; x <= 4; x++) {
                    helper.assertTrue(railAt(helper, x, 2), "bridge rail " + x + " should stay");
                }
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 40)
    public static void sneakRailOverhangCollapses(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        hangRack(helper, 1, 2, Direction.EAST);
        hangRail(helper, 2, 2);

        helper.runAfterDelay(3L, () -> {
            // Rail 3 is present right after the use and drops only later. Placement is accepted
            // first, and the support check removes both rails afterwards.
            sneakRail(helper, player, new BlockPos(2, HANG_Y, 2), Direction.UP, 0.9, 0.5);
            helper.assertTrue(railAt(helper, 3, 2), "the rail should be placed beyond the hung rail");
            helper.runAfterDelay(5L, () -> {
                helper.assertFalse(railAt(helper, 2, 2) || railAt(helper, 3, 2), "the overhang should drop both rails");
                helper.succeed();
            });
        });
    }

    private static void shaft(GameTestHelper helper, int x, int z, int height) {
        helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
        for (int y = 1; y <= height; y++) {
            helper.setBlock(new BlockPos(x, y, z), ServusShuttlesBlocks.ELEVATOR.get().defaultBlockState());
        }
    }

    // ================================================================= water

    private static final BlockPos POOL = new BlockPos(6, 1, 6);

    /**
     * Lays a 12 by 12 stone layer at y=0 for the water tests. It overloads the single-row
     * stoneFloor by arity.
     */
    static void stoneFloor(GameTestHelper helper) {
        for (int x = 0; x < 12; x++) {
            for (int z = 0; z < 12; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
    }

    @ServusGameTest(timeoutTicks = 100)
    public static void waterStopsAtRail(GameTestHelper helper) {
        stoneFloor(helper);
        helper.setBlock(POOL.east(), ServusShuttlesBlocks.RAIL.get().defaultBlockState());
        helper.setBlock(POOL.west(), ServusShuttlesBlocks.FARM_RAIL.get().defaultBlockState());
        // The source goes in after both rails, so they are already in place when the water
        // spreads.
        helper.setBlock(POOL, Blocks.WATER.defaultBlockState()); // a source right between the two rails

        // 40 ticks give the water time to spread. Water north of the pool shows that it flowed,
        // while the rail cells stay free of fluid.
        helper.runAfterDelay(40L, () -> {
            helper.assertBlockPresent(ServusShuttlesBlocks.RAIL.get(), POOL.east());
            helper.assertBlockPresent(ServusShuttlesBlocks.FARM_RAIL.get(), POOL.west());
            helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(POOL.east())).isEmpty(), "no water enters the rail");
            helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(POOL.west())).isEmpty(), "no water enters the farm rail");
            helper.assertFalse(helper.getLevel().getFluidState(helper.absolutePos(POOL.north())).isEmpty(), "the water flowed beside the rails");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void railRefusedInWaterSource(GameTestHelper helper) {
        stoneFloor(helper);
        helper.setBlock(POOL, Blocks.WATER.defaultBlockState());

        // Clicking the top of the stone under the pool aims at the water cell itself, which
        // vanilla placement treats as replaceable.
        clickRail(helper, helper.makeMockPlayer(GameType.SURVIVAL), POOL.below(), Direction.UP);

        // The source must still be there and no rail placed, so the use was refused outright.
        helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(POOL)).isSourceOfType(Fluids.WATER), "the water source stays");
        helper.assertFalse(helper.getBlockState(POOL).getBlock() instanceof RailBlock, "no rail is placed");
        helper.succeed();
    }
}
