/*
 * Drives a mill at (0, 64, 0) with a hand crank set on its west face, which puts the crank block
 * one step west. The crankOn helper uses a fresh crank item from the test player's main hand on a
 * block face and returns that stack. Its count then shows the outcome: one left means placement
 * was refused, empty means the crank was placed. The first test clicks the crank every four ticks
 * until gravel becomes sand, then checks the crank stops turning once the clicks stop. The second
 * test checks where a crank may go, and that breaking the mill takes the crank down and drops it
 * as one item.
 */
package io.github.velvonor.mc.servus.foundation.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.machine.mill.MillBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class HandCrankTest {
    private static final BlockPos MILL = new BlockPos(0, 64, 0);
    private static final BlockPos CRANK = MILL.west();
    private final MachineWorld world = new MachineWorld();

    private MillBlockEntity mill() {
        // Returns the typed block entity, so tests can fill the mill's inventory directly.
        return world.place(MILL, MachineContent.MILL.get().defaultBlockState(), MillBlockEntity.class);
    }

    /**
     * The stack is returned after use, so callers can read from its count whether the crank was
     * placed.
     */
    private ItemStack crankOn(BlockPos pos, Direction face) {
        ItemStack crank = new ItemStack(MachineContent.HAND_CRANK_ITEM.get());
        world.useOn(world.player(), crank, pos, face);
        return crank;
    }

    @Test
    void clickingTheCrankOnAMillGrindsGravel() {
        MillBlockEntity mill = mill();
        mill.inventory().setStackInSlot(0, new ItemStack(Items.GRAVEL));
        crankOn(MILL, Direction.WEST);
        assertEquals(Direction.WEST, world.level.getBlockState(CRANK).getValue(HandCrankBlock.FACING));

        // 200 work at 25 a 16-tick turn takes eight turns; a click keeps it driven for 4 ticks.
        Player player = world.player();
        // The loop runs 32 times (0 to 124 in steps of 4): 32 clicks and 128 ticks, which makes
        // the eight 16-tick turns.
        for (int tick = 0; tick < 8 * 16; tick += 4) {
            world.use(player, CRANK);
            world.tick(4);
        }
        assertTrue(world.level.getBlockState(CRANK).getValue(HandCrankBlock.TURNING));
        assertTrue(mill.inventory().getStackInSlot(1).is(Items.SAND));

        // Ten ticks with no click outlasts the four ticks a click keeps the crank driven.
        world.tick(10);
        assertFalse(world.level.getBlockState(CRANK).getValue(HandCrankBlock.TURNING), "let go, it stops");
    }

    @Test
    void aCrankGoesOnlyOnADrivenFaceAndFallsOffWithIt() {
        // Four blocks north keeps the stone clear of the mill and of the crank's spot west of it.
        world.level.setBlock(MILL.north(4), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(1, crankOn(MILL.north(4), Direction.WEST).getCount(), "no crank on stone");
        // The mill is placed only after the stone case, so that case has no mill beside it.
        mill();
        assertEquals(1, crankOn(MILL, Direction.UP).getCount(), "no crank on the Mill's top");
        assertTrue(crankOn(MILL, Direction.WEST).isEmpty());

        // With false the mill drops nothing itself, so the one drop counted below must come from
        // the crank.
        world.level.destroyBlock(MILL, false);
        assertTrue(world.level.getBlockState(CRANK).isAir());
        var drops = world.level.getEntitiesOfClass(ItemEntity.class, new AABB(CRANK).inflate(1));
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).getItem().is(MachineContent.HAND_CRANK_ITEM.get()));
    }
}
