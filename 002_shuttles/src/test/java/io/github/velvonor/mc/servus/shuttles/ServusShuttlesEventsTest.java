package io.github.velvonor.mc.servus.shuttles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.shuttles.gametest.WarehouseFixtures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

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

        var hit = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, occupied, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START));
        assertTrue(hit.isCanceled());
        assertEquals("message.servus_shuttles.garage.occupied",
                ((TranslatableContents) player.overlay.getLast().getContents()).getKey());
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, empty, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled());
    }
}
