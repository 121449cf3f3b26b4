/*
 * Checks that a pattern storage's block state and its use message follow how many patterns it
 * holds. Storing one pattern in slot 0 must set the LIGHTS property to the value PatternLights.lit
 * gives for one pattern out of the storage's own capacity. Using the block must then post a count
 * message with those two numbers. Clearing the slot must return LIGHTS to 0.
 */
package io.github.velvonor.mc.servus.shuttles.pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.velvonor.mc.servus.shuttles.CraftLine;
import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.junit.jupiter.api.Test;

class PatternStorageTest {
    @Test
    void storageLightsFollowItsFillAndUseTellsHowManyPatternsItHolds() {
        ShuttlesWorld world = new ShuttlesWorld();
        BlockPos at = new BlockPos(4, 1, 4);
        world.level.setBlockAndUpdate(at, ServusShuttlesBlocks.PATTERN_STORAGE.get().defaultBlockState());
        // The cast works because placing the block just above creates a PatternStorageBlockEntity
        // at the same position.
        PatternStorageBlockEntity storage = (PatternStorageBlockEntity) world.level.getBlockEntity(at);
        // The capacity is read from the storage rather than hard-coded, so the expected lights
        // value and the message arguments stay right if the capacity changes.
        int capacity = storage.capacity();

        storage.set(0, CraftLine.sticks());
        assertEquals(PatternLights.lit(1, capacity), world.level.getBlockState(at).getValue(PatternStorageBlock.LIGHTS));
        ShuttlesWorld.TestPlayer player = world.player(at);
        world.use(player, at);
        // getLast takes the newest overlay message, so the count message must be the last one that
        // using the block produced.
        TranslatableContents told = (TranslatableContents) player.overlay.getLast().getContents();
        assertEquals("message.servus_shuttles.pattern_storage.count", told.getKey());
        assertArrayEquals(new Object[] {1, capacity}, told.getArgs());

        storage.clear(0);
        assertEquals(0, world.level.getBlockState(at).getValue(PatternStorageBlock.LIGHTS));
    }
}
