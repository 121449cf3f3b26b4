/*
 * Checks that breaking a shuttle garage is refused while it is occupied and allowed when empty,
 * using two garages built with 1 and 0 as their last fixture argument and one creative player.
 */
package io.github.velvonor.mc.servus.shuttles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.shuttles.gametest.WarehouseFixtures;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class ServusShuttlesEventsTest {
    @Test
    void anOccupiedGarageCannotBeBrokenButAnEmptyOneCan() {
        ShuttlesWorld world = new ShuttlesWorld();
        BlockPos occupied = new BlockPos(4, 1, 4);
        BlockPos empty = new BlockPos(8, 1, 4);
        WarehouseFixtures.garage(world.helper, occupied, Direction.NORTH, 1);
        WarehouseFixtures.garage(world.helper, empty, Direction.NORTH, 0);
        ShuttlesWorld.TestPlayer player = world.player(occupied);
        // A creative player's left click breaks a block at once.
        player.setGameMode(GameType.CREATIVE);

        // Starting to destroy a block is all a creative break needs; the face, the height limit
        // and sequence 0 fill the packet's other fields.
        player.gameMode.handleBlockBreakAction(occupied, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                Direction.UP, world.level.getMaxY(), 0);
        // The occupied garage still stands, and the last overlay message the player received is
        // the occupied notice.
        assertTrue(world.level.getBlockState(occupied).is(ServusShuttlesBlocks.SHUTTLE_GARAGE.get()));
        assertEquals("message.servus_shuttles.garage.occupied",
                ((TranslatableContents) player.overlay.getLast().getContents()).getKey());
        player.gameMode.handleBlockBreakAction(empty, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                Direction.UP, world.level.getMaxY(), 0);
        // The empty garage is gone, so the refusal depends on occupancy, not on the block itself.
        assertTrue(world.level.getBlockState(empty).isAir());
    }
}
