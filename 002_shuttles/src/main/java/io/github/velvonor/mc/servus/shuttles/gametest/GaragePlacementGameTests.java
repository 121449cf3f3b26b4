package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlock;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Where a placed garage turns its doorway: toward a rail beside it, or toward the player when
 * no rail decides it.
 */
public final class GaragePlacementGameTests {

    /** Mid-neighbourhood, on top of the floor. */
    private static final BlockPos GARAGE = new BlockPos(3, 1, 3);
    /**
     * Yaw in degrees. In Minecraft 180 looks north and 0 looks south, so every placement here is
     * made looking north.
     */
    private static final float NORTH = 180f;

    /**
     * Holds only static tests, so it is never instantiated.
     */
    private GaragePlacementGameTests() {}

    // === placement cases ==================================================================

    /** Clicking a rail's side puts the garage beside it, with its doorway toward the rail. */
    @ServusGameTest
    public static void garageClickedOnRailSideFacesIt(GameTestHelper helper) {
        // The rail sits at (2, 1, 3), directly west of GARAGE, so the garage is placed onto GARAGE
        // itself.
        BlockPos rail = GARAGE.west();
        floor(helper);
        WarehouseFixtures.rail(helper, rail);

        // Clicking the rail's east face puts the garage east of it, so the doorway faces the
        // rail (toward the west).
        place(helper, rail, Direction.EAST);
        assertDoorway(helper, Direction.WEST);
        helper.succeed();
    }

    /** Placed on the floor next to a single rail, the garage turns its doorway to it. */
    @ServusGameTest
    public static void garageTurnsToOnlyRailBeside(GameTestHelper helper) {
        floor(helper);
        WarehouseFixtures.rail(helper, GARAGE.west());

        placeOnFloor(helper);

        assertDoorway(helper, Direction.WEST);
        helper.succeed();
    }

    /** Two rails beside the garage: the one the player is looking toward gets the doorway. */
    @ServusGameTest
    public static void railInLookDirectionWins(GameTestHelper helper) {
        floor(helper);
        WarehouseFixtures.rail(helper, GARAGE.west());
        WarehouseFixtures.rail(helper, GARAGE.north());

        placeOnFloor(helper); // looking north, toward the north rail

        // North, not west: the rail ahead of the player wins.
        assertDoorway(helper, Direction.NORTH);
        helper.succeed();
    }

    /** With several rails beside it and none ahead of the player, the garage faces the player. */
    @ServusGameTest
    public static void severalRailsFaceThePlayer(GameTestHelper helper) {
        floor(helper);
        WarehouseFixtures.rail(helper, GARAGE.west());
        WarehouseFixtures.rail(helper, GARAGE.east());

        placeOnFloor(helper); // looking north

        // The west and east rails are both beside the garage and neither is ahead of the player.
        // The doorway follows the look direction, which is north.
        assertDoorway(helper, Direction.NORTH);
        helper.succeed();
    }

    /** With no rail beside it the garage faces the player. */
    @ServusGameTest
    public static void noRailFacesThePlayer(GameTestHelper helper) {
        floor(helper);

        placeOnFloor(helper);

        assertDoorway(helper, Direction.NORTH);
        helper.succeed();
    }

    /** The rail next to a placed garage shows an arm reaching for it. */
    @ServusGameTest
    public static void railShowsArmToPlacedGarage(GameTestHelper helper) {
        BlockPos rail = GARAGE.west();
        floor(helper);
        WarehouseFixtures.rail(helper, rail);
        place(helper, rail, Direction.EAST);

        // The garage lies east of this rail, so the rail's EAST arm is the one that must switch
        // on.
        helper.assertBlockProperty(rail, ConnectableBlock.EAST, true);
        helper.succeed();
    }

    // === rig =============================================================================

    /** Stone ground under the garage's neighbourhood. */
    private static void floor(GameTestHelper helper) {
        // Covers x and z from 1 to 5 at y 0, which is the floor under GARAGE and under all four of
        // its side neighbours.
        for (int x = 1; x <= 5; x++) {
            for (int z = 1; z <= 5; z++) {
                WarehouseFixtures.stone(helper, new BlockPos(x, 0, z));
            }
        }
    }

    /** Places the garage by clicking the top of the floor block under {@link #GARAGE}. */
    private static void placeOnFloor(GameTestHelper helper) {
        place(helper, GARAGE.below(), Direction.UP);
    }

    /**
     * Place a garage against {@code clicked}'s {@code face} the way a survival player does: the
     * hit-result carries {@code helper.absolutePos(clicked)}, because the helper works in
     * test-local coordinates while placement happens in the level.
     */
    private static void place(GameTestHelper helper, BlockPos clicked, Direction face) {
        // Each placement gets a fresh survival player, so no held item or rotation carries over
        // from an earlier call.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // South of the garage, looking north toward it.
        Vec3 away = Vec3.atCenterOf(helper.absolutePos(new BlockPos(3, 1, 8)));
        player.snapTo(away);
        player.setYRot(NORTH);

        ItemStack stack = new ItemStack(ServusShuttlesItems.SHUTTLE_GARAGE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        BlockPos absolute = helper.absolutePos(clicked);
        // This is the centre of the clicked face. Clicking the floor block (3, 0, 3) with UP hits
        // its centre raised by 0.5, at the top surface.
        Vec3 hit = Vec3.atCenterOf(absolute).relative(face, 0.5);
        stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, face, absolute, false)));
    }

    private static void assertDoorway(GameTestHelper helper, Direction doorway) {
        // FACING points away from the doorway, so a west doorway is asserted as FACING east.
        helper.assertBlockProperty(GARAGE, ShuttleGarageBlock.FACING, doorway.getOpposite());
    }
}
