/*
 * Places a crafting station facing north at one fixed spot and drives it through the shared test
 * world. A powered station with planks and a sticks job should light up, fill its output and go
 * dark again, while an unpowered one only waits. A plain use opens the station menu, and a held
 * configuration carrot changes a side but not the front. Each test builds its own world, so no
 * state passes between them.
 */
package io.github.velvonor.mc.servus.shuttles.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.shuttles.CraftLine;
import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.menu.CraftingStationMenu;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CraftingStationTest {
    private static final BlockPos AT = new BlockPos(4, 1, 4);

    /**
     * Forces the facing to north, so RelativeSide.FRONT is the north face in the side test below,
     * then casts the block entity that the placement created.
     */
    private static CraftingStationBlockEntity station(ShuttlesWorld world) {
        world.level.setBlockAndUpdate(AT, ServusShuttlesBlocks.CRAFTING_STATION.get().defaultBlockState()
                .setValue(CraftingStationBlock.FACING, Direction.NORTH));
        return (CraftingStationBlockEntity) world.level.getBlockEntity(AT);
    }

    @Test
    void stationCraftsItsJobFromItsInputsWhileLit() {
        ShuttlesWorld world = new ShuttlesWorld();
        CraftingStationBlockEntity station = station(world);
        // Without this call the station has no power, as the second test shows by ending in
        // waitingForPower with nothing crafted.
        station.setFreePowerForTests(true);
        station.inputs().insertItem(0, new ItemStack(Items.OAK_PLANKS, 4), false);
        // The assertions below expect 8 sticks from these 4 planks with a count of 2 passed here;
        // assign must accept the job, or the test fails before any ticking.
        assertTrue(station.assign(CraftLine.sticks(), 2, new Object()));

        world.tick(2);
        // Two ticks are enough for the block state to show LIT; after 400 more ticks the work is
        // done and LIT is false again, so the flag follows active crafting.
        assertTrue(world.level.getBlockState(AT).getValue(CraftingStationBlock.LIT));
        world.tick(400);
        assertEquals(8, station.outputs().getStackInSlot(0).getCount());
        assertTrue(station.outputs().getStackInSlot(0).is(Items.STICK));
        assertFalse(world.level.getBlockState(AT).getValue(CraftingStationBlock.LIT));
    }

    @Test
    void stationWithoutPowerWaitsAndCraftsNothing() {
        ShuttlesWorld world = new ShuttlesWorld();
        CraftingStationBlockEntity station = station(world);
        station.inputs().insertItem(0, new ItemStack(Items.OAK_PLANKS, 4), false);
        station.assign(CraftLine.sticks(), 2, new Object());

        world.tick(200);
        assertTrue(station.waitingForPower());
        assertTrue(station.outputs().getStackInSlot(0).isEmpty());
    }

    @Test
    void useOpensTheStationScreenAndTheWrenchCyclesASideButNotTheFront() {
        ShuttlesWorld world = new ShuttlesWorld();
        CraftingStationBlockEntity station = station(world);
        ShuttlesWorld.TestPlayer player = world.player(AT);
        world.use(player, AT);
        assertTrue(player.clientMenu() instanceof CraftingStationMenu);

        ItemStack carrot = new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get());
        player.hold(carrot);
        // With the carrot held, the block's use returns PASS and leaves the click to the carrot's
        // own useOn below.
        assertEquals(InteractionResult.PASS, world.use(player, AT));
        SideMode top = station.sideConfig().mode(RelativeSide.TOP);
        SideMode front = station.sideConfig().mode(RelativeSide.FRONT);
        carrot.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(AT), Direction.UP, AT, false)));
        carrot.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(AT), Direction.NORTH, AT, false)));
        // The UP click changed TOP, while the NORTH click, on the front of a north-facing station,
        // left FRONT as it was.
        assertNotEquals(top, station.sideConfig().mode(RelativeSide.TOP));
        assertEquals(front, station.sideConfig().mode(RelativeSide.FRONT));
    }
}
