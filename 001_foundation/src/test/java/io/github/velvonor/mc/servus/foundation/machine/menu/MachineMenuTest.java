/*
 * Checks that each machine opens its menu when used and that the client side can build a matching
 * menu from the block position alone. It then checks the coal generator menu's shift-click
 * routing, its side buttons and its energy readout. The client copy is built by the server menu's
 * type, from its container id, the player's inventory and a buffer that holds only the position.
 * The copy must match the server menu in class and slot count.
 */
package io.github.velvonor.mc.servus.foundation.machine.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.block.SideConfigMenus;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlockEntity;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class MachineMenuTest {
    private final MachineWorld world = new MachineWorld();

    @Test
    void everyMachineOpensItsMenuAndTheClientBuildsTheSameOne() {
        List<BlockState> machines = List.of(
                MachineContent.COAL_GENERATOR.get().defaultBlockState(),
                MachineContent.BURNER_PUMP.get().defaultBlockState(),
                MachineContent.ELECTRIC_PUMP.get().defaultBlockState(),
                MachineContent.ENDER_ANCHOR.get().defaultBlockState(),
                MachineContent.MILL.get().defaultBlockState(),
                MachineContent.ELECTRIC_MOTOR.get().defaultBlockState());
        Player player = world.player();
        for (int i = 0; i < machines.size(); i++) {
            // Each machine sits four blocks further along x than the last, so no two share a face.
            BlockPos pos = new BlockPos(4 * i, 64, 0);
            world.level.setBlock(pos, machines.get(i), Block.UPDATE_ALL);
            // world.use tries the held item first. The hand is empty, so it then uses the block
            // with an empty hand, which opens the menu into player.containerMenu.
            world.use(player, pos);
            AbstractContainerMenu server = player.containerMenu;
            // The buffer carries registry access and only the block position, which is all the
            // client-side create call gets here.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), world.level.registryAccess());
            buf.writeBlockPos(pos);
            AbstractContainerMenu client = server.getType().create(server.containerId, player.getInventory(), buf);
            assertEquals(server.getClass(), client.getClass());
            // Matching slot counts keep slot indices the same on both sides.
            assertEquals(server.slots.size(), client.slots.size(), "slots of " + machines.get(i));
        }
    }

    @Test
    void shiftClickFeedsTheFuelSlotAndSideButtonsCycleTheSides() {
        BlockPos pos = new BlockPos(0, 64, 0);
        world.level.setBlock(pos, MachineContent.COAL_GENERATOR.get().defaultBlockState(), Block.UPDATE_ALL);
        CoalGeneratorBlockEntity generator = (CoalGeneratorBlockEntity) world.level.getBlockEntity(pos);
        Player player = world.player();
        world.use(player, pos);
        CoalGeneratorMenu menu = assertInstanceOf(CoalGeneratorMenu.class, player.containerMenu);

        // Slot 0 is the fuel slot; the player's main inventory follows, then the hotbar.
        player.getInventory().setItem(9, new ItemStack(Items.COAL, 5));
        player.getInventory().setItem(10, new ItemStack(Items.COBBLESTONE, 5));
        // Coal from menu slot 1 fills fuel slot 0. Cobblestone from slot 2 is not fuel, so it
        // moves to menu slot 28, which is 1 + 27, the first hotbar slot.
        menu.quickMoveStack(player, 1);
        menu.quickMoveStack(player, 2);
        assertEquals(5, generator.inventory().getStackInSlot(0).getCount());
        assertTrue(menu.getSlot(28).getItem().is(Items.COBBLESTONE), "what isn't fuel moves to the hotbar");

        var before = menu.sideMode(RelativeSide.BACK);
        // buttonOf turns the relative side into a button id, and clickMenuButton reports it
        // handled. The new mode must differ from the old one and match what the generator reports
        // for the face opposite its facing.
        assertTrue(menu.clickMenuButton(player, SideConfigMenus.buttonOf(RelativeSide.BACK)));
        assertNotEquals(before, menu.sideMode(RelativeSide.BACK));
        assertEquals(generator.sideMode(generator.facing().getOpposite()), menu.sideMode(RelativeSide.BACK));
        // The energy set on the entity shows up in the menu with no tick in between.
        generator.energyStorage().setEnergy(1234);
        assertEquals(1234, menu.energyStored());
    }
}
