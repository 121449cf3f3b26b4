package io.github.velvonor.mc.servus.foundation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.velvonor.mc.servus.foundation.ServusFoundation;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.menu.CoalGeneratorMenu;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.junit.jupiter.api.Test;

class MachineScreenTest {

  @Test
  @SuppressWarnings("unchecked")
  void generatorScreenSendsTheSideButtonOfTheClickedFace() {
    ModLoader.Loaded loaded = ModLoader.load(ServusFoundation.class);
    ClientLevel level = new ClientLevel(Level.OVERWORLD);
    BlockPos pos = new BlockPos(0, 64, 0);
    level.setBlock(pos, MachineContent.COAL_GENERATOR.get().defaultBlockState(), Block.UPDATE_ALL);
    LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "dev"), GameType.SURVIVAL);
    // The client menu is built from the position the server sends when it opens the menu.
    RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
    data.writeBlockPos(pos);
    CoalGeneratorMenu menu = MachineContent.COAL_GENERATOR_MENU.get().create(7, player.getInventory(), data);
    var screens = loaded.event(RegisterMenuScreensEvent.class).screens();
    var constructor = (MenuScreens.ScreenConstructor<CoalGeneratorMenu, ?>) screens.get(
        MachineContent.COAL_GENERATOR_MENU.get());

    Minecraft minecraft = Minecraft.getInstance();
    minecraft.player = player;
    minecraft.level = level;
    minecraft.gameMode = new MultiPlayerGameMode();
    minecraft.setScreen(constructor.create(menu, player.getInventory(), Component.literal("Coal Generator")));

    // The 176 x 166 screen sits at 125, 37; the side panel to its left has the LEFT face at 73, 57
    // and the locked FRONT face beside it at 89, 57.
    assertTrue(minecraft.screen.mouseClicked(new MouseButtonEvent(75, 59, 0, 0), false));
    assertTrue(minecraft.screen.mouseClicked(new MouseButtonEvent(91, 59, 0, 0), false));
    assertEquals(List.of(new MultiPlayerGameMode.ButtonClick(7, 1002)), minecraft.gameMode.sent());
  }
}
