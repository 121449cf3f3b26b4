package io.github.velvonor.mc.servus.shuttles.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.gametest.WarehouseFixtures;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.junit.jupiter.api.Test;

class ShuttleScreensTest {

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyMenuOpenedInTheWorldGetsItsScreenBuiltOnTheClientMenu() {
        ShuttlesWorld world = new ShuttlesWorld();
        List<AbstractContainerMenu> opened = new ArrayList<>();
        BlockPos at = new BlockPos(4, 1, 4);
        ShuttlesWorld.TestPlayer player = world.player(at);
        for (Block block : List.of(ServusShuttlesBlocks.STORAGE_TERMINAL.get(),
                ServusShuttlesBlocks.PRODUCTION_TERMINAL.get(), ServusShuttlesBlocks.HEAVY_RACK.get(),
                ServusShuttlesBlocks.INBOUND_STATION.get(), ServusShuttlesBlocks.PACKING_STATION.get(),
                ServusShuttlesBlocks.ELEVATOR.get(), ServusShuttlesBlocks.SHUTTLE_GARAGE.get(),
                ServusShuttlesBlocks.OUTBOUND_STATION.get(), ServusShuttlesBlocks.CRAFTING_STATION.get(),
                ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get(), ServusShuttlesBlocks.FIELD_HEAD.get(),
                ServusShuttlesBlocks.FLUID_GANTRY.get())) {
            world.helper.setBlock(at, block.defaultBlockState());
            world.use(player, at);
            opened.add(player.clientMenu());
            world.level.removeBlock(at, false);
        }
        WarehouseFixtures.placeController(world.helper, at, player,
                new ItemStack(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get()));
        world.use(player, at);
        opened.add(player.clientMenu());
        player.hold(new ItemStack(ServusShuttlesItems.ZONE_LABEL.get()));
        ServusShuttlesItems.ZONE_LABEL.get().use(world.level, player, InteractionHand.MAIN_HAND);
        opened.add(player.clientMenu());

        // Every menu type of the mod was opened once.
        assertEquals(BuiltInRegistries.MENU.keySet().stream().filter(id -> id.getNamespace().equals("servus_shuttles"))
                .collect(Collectors.toSet()), opened.stream().map(menu -> BuiltInRegistries.MENU.getKey(menu.getType()))
                .collect(Collectors.toSet()));
        assertEquals(14, opened.size());
        var screens = ShuttlesWorld.LOADED.event(RegisterMenuScreensEvent.class).screens();
        Minecraft minecraft = Minecraft.getInstance();
        for (AbstractContainerMenu menu : opened) {
            var screen = ((MenuScreens.ScreenConstructor) screens.get(menu.getType()))
                    .create(menu, player.getInventory(), Component.literal("screen"));
            minecraft.setScreen(screen);
            screen.extractRenderState(new GuiGraphicsExtractor(), 200, 120, 0f);
            assertInstanceOf(AbstractContainerScreen.class, screen);
        }
        minecraft.setScreen(null);
    }
}
