/*
 * Drives a coal generator's client screen from start to end. It loads the mod, connects a client
 * player to the loaded server and places the generator in both the server level and the client
 * level. It then opens the menu on the server, builds the matching client menu and screen through
 * the registered screen constructor, and clicks on the screen. The test passes when the client
 * sends exactly one button click, for the LEFT face, the generator's first slot holds the five
 * coal, and the server menu's LEFT mode has changed.
 */
package io.github.velvonor.mc.servus.foundation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;
import io.github.velvonor.mc.servus.foundation.block.SideConfigMenus;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.menu.CoalGeneratorMenu;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.junit.jupiter.api.Test;

class MachineScreenTest {

  @Test
  @SuppressWarnings("unchecked")
  void generatorScreenClicksReachTheServersMenu() {
    ModLoader.Loaded loaded = ModLoader.load(ServusFoundation.class);
    Minecraft minecraft = Minecraft.getInstance();
    ServerPlayer server = minecraft.connect(loaded.server(), new GameProfile(UUID.randomUUID(), "dev"));
    BlockPos pos = new BlockPos(0, 64, 0);
    // Both levels get the generator, so the position sent below names the same block on each side.
    for (Level level : List.of(server.level(), minecraft.level)) {
      level.setBlock(pos, MachineContent.COAL_GENERATOR.get().defaultBlockState(), Block.UPDATE_ALL);
    }
    CoalGeneratorBlockEntity generator = (CoalGeneratorBlockEntity) server.level().getBlockEntity(pos);
    // openMenu yields the container id. The client menu is created with this same id, and the id
    // is expected again in the button click, which ties client clicks to this server menu.
    int id = server.openMenu(generator, pos).getAsInt();
    // Slot 9 is the first main-inventory slot after the nine hotbar slots, shown at 8, 84. Both
    // copies of the inventory get the coal so that the server and client stacks agree.
    server.getInventory().setItem(9, new ItemStack(Items.COAL, 5));
    minecraft.player.getInventory().setItem(9, new ItemStack(Items.COAL, 5));
    // The client menu is built from the position the server sends when it opens the menu.
    RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), minecraft.level.registryAccess());
    data.writeBlockPos(pos);
    CoalGeneratorMenu menu = MachineContent.COAL_GENERATOR_MENU.get().create(id, minecraft.player.getInventory(), data);
    // The screen constructors come from the RegisterMenuScreensEvent fired during loading. The
    // map's generic type forces the unchecked cast.
    var screens = loaded.event(RegisterMenuScreensEvent.class).screens();
    var constructor = (MenuScreens.ScreenConstructor<CoalGeneratorMenu, ?>) screens.get(
        MachineContent.COAL_GENERATOR_MENU.get());
    minecraft.setScreen(constructor.create(menu, minecraft.player.getInventory(), Component.literal("Coal Generator")));
    RelativeSide left = RelativeSide.LEFT;
    // Read from the server's open menu before any click, so the last assertion can show that the
    // click changed it.
    SideMode before = ((CoalGeneratorMenu) server.containerMenu).sideMode(left);

    // The 176 x 166 screen sits at 125, 37: the coal is picked from the first inventory slot at 8, 84
    // and put in the fuel slot at 56, 53. The side panel to its left has the LEFT face at 73, 57
    // and the locked FRONT face beside it at 89, 57.
    for (int[] click : new int[][] {{134, 122}, {182, 91}, {75, 59}, {91, 59}}) {
      // Every click must be consumed, including the one on the locked FRONT face.
      assertTrue(minecraft.screen.mouseClicked(new MouseButtonEvent(click[0], click[1], 0, 0), false));
    }
    // The list holds only the LEFT face's button id, so the locked FRONT click added nothing to
    // it.
    assertEquals(List.of(new MultiPlayerGameMode.ButtonClick(id, SideConfigMenus.buttonOf(left))), minecraft.gameMode.sent());
    assertEquals(5, generator.inventory().getStackInSlot(0).getCount());
    assertNotEquals(before, ((CoalGeneratorMenu) server.containerMenu).sideMode(left));
    minecraft.disconnect();
  }
}
