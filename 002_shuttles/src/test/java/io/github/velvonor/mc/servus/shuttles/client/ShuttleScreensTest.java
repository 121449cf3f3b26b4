/*
 * Checks that every menu type the mod registers can be opened in the world and shown on a client
 * screen, and that the mod's block entity renderers build. Each menu is opened the way a player
 * would open it: by using eleven blocks, the rack from its front, a placed warehouse controller,
 * and a zone label item in hand. The set of collected menu types is compared with every
 * servus_shuttles menu id in the registry, so a new menu without an opening route here fails. Each
 * collected menu then builds its registered screen and extracts one frame of render state.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.junit.jupiter.api.Test;

class ShuttleScreensTest {

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyMenuOpenedInTheWorldGetsAScreenBuiltOnItsClientMenu() {
        ShuttlesWorld world = new ShuttlesWorld();
        BlockPos at = new BlockPos(4, 1, 4);
        ShuttlesWorld.TestPlayer player = world.player(at);
        List<AbstractContainerMenu> opened = new ArrayList<>();
        for (Block block : List.of(ServusShuttlesBlocks.STORAGE_TERMINAL.get(),
                ServusShuttlesBlocks.PRODUCTION_TERMINAL.get(), ServusShuttlesBlocks.INBOUND_STATION.get(),
                ServusShuttlesBlocks.PACKING_STATION.get(), ServusShuttlesBlocks.ELEVATOR.get(),
                ServusShuttlesBlocks.SHUTTLE_GARAGE.get(), ServusShuttlesBlocks.OUTBOUND_STATION.get(),
                ServusShuttlesBlocks.CRAFTING_STATION.get(), ServusShuttlesBlocks.SHUTTLE_WORKSHOP.get(),
                ServusShuttlesBlocks.FIELD_HEAD.get(), ServusShuttlesBlocks.FLUID_GANTRY.get())) {
            // Each block goes on the same spot, is used, and is removed again, so the next block
            // lands on a free position.
            world.helper.setBlock(at, block.defaultBlockState());
            world.use(player, at);
            // The client menu is read right after use, so each entry is the menu that use opened.
            opened.add(player.clientMenu());
            world.level.removeBlock(at, false);
        }
        // The rack opens from its front face only.
        WarehouseFixtures.rack(world.helper, at, Direction.NORTH);
        world.level.getBlockState(at).useWithoutItem(world.level, player,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, false));
        opened.add(player.clientMenu());
        world.level.removeBlock(at, false);
        // The controller is placed through the fixture with a player and its item rather than set
        // directly, so it has a placer.
        WarehouseFixtures.placeController(world.helper, at, player,
                new ItemStack(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get()));
        world.use(player, at);
        opened.add(player.clientMenu());
        // The zone label opens its menu from an item use in the main hand, so it has to be held
        // first.
        player.hold(new ItemStack(ServusShuttlesItems.ZONE_LABEL.get()));
        ServusShuttlesItems.ZONE_LABEL.get().use(world.level, player, InteractionHand.MAIN_HAND);
        opened.add(player.clientMenu());
        // Both sides are sets, so a menu opened twice counts once; the test fails if a registered
        // servus_shuttles menu was never opened or an opened one has another id.
        assertEquals(BuiltInRegistries.MENU.keySet().stream().filter(id -> id.getNamespace().equals("servus_shuttles"))
                .collect(Collectors.toSet()), opened.stream().map(menu -> BuiltInRegistries.MENU.getKey(menu.getType()))
                .collect(Collectors.toSet()));

        // Screen factories come from the RegisterMenuScreensEvent the loaded mods received, looked
        // up by each menu's type.
        var screens = ShuttlesWorld.LOADED.event(RegisterMenuScreensEvent.class).screens();
        Minecraft minecraft = Minecraft.getInstance();
        for (AbstractContainerMenu menu : opened) {
            AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) ((MenuScreens.ScreenConstructor) screens
                    .get(menu.getType())).create(menu, player.getInventory(), Component.literal("menu"));
            minecraft.setScreen(screen);
            // Extracts render state at 200 by 120 with a zero partial tick; any exception here
            // fails the test.
            screen.extractRenderState(new GuiGraphicsExtractor(), 200, 120, 0f);
        }
        // Clearing the screen keeps the last one off the shared Minecraft instance.
        minecraft.setScreen(null);

        // The block entity renderers registered beside the screens build too.
        var renderers = ShuttlesWorld.LOADED.event(EntityRenderersEvent.RegisterRenderers.class).blockEntityRenderers()
                .entrySet().stream().filter(entry -> BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entry.getKey())
                        .getNamespace().equals("servus_shuttles")).toList();
        // Exactly eight servus_shuttles block entity types have renderers, so adding or removing
        // one changes this count.
        assertEquals(8, renderers.size());
        // Each provider must return a renderer from a default context.
        renderers.forEach(entry -> assertNotNull(entry.getValue().create(new BlockEntityRendererProvider.Context())));
    }
}
