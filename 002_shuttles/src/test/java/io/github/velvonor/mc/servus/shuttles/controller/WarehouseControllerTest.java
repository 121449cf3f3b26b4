/*
 * Tests the warehouse controller block entity from placement on. It covers ownership, its menu and
 * the rename payload, the site status sent to the client, what the dropped item carries, its
 * energy store, and the capabilities other machines use. Each test builds a fresh ShuttlesWorld
 * and places a controller with fixtures or setBlock. It then drives the controller through player
 * use, payloads, capabilities or direct calls and checks the block entity and its block state.
 */
package io.github.velvonor.mc.servus.shuttles.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.production.ItemSupplier;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.production.StockProvider;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.gametest.MiniWarehouse;
import io.github.velvonor.mc.servus.shuttles.gametest.WarehouseFixtures;
import io.github.velvonor.mc.servus.shuttles.menu.WarehouseControllerMenu;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.packing.ServusShuttlesShipping;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.site.SiteChunks;

import io.netty.buffer.Unpooled;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

import org.junit.jupiter.api.Test;

class WarehouseControllerTest {
    /**
     * Only the item of this single stack matters in the calls below; amounts are passed
     * separately.
     */
    private static final ItemStack COBBLE = new ItemStack(Items.COBBLESTONE);

    @Test
    void placedControllerBelongsToThePlacerAndOpensItsScreenWithWhatTheClientReads() {
        ShuttlesWorld world = new ShuttlesWorld();
        BlockPos at = new BlockPos(4, 1, 4);
        ShuttlesWorld.TestPlayer player = world.player(at);
        WarehouseControllerBlockEntity controller = WarehouseFixtures.placeController(world.helper, at, player,
                new ItemStack(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get()));
        // Placing the controller makes the placer's UUID its team.
        assertEquals(Optional.of(player.getUUID()), controller.team());

        world.use(player, at);
        // This is the client-side menu, so pos and upgradeSlots show what the opening data gave
        // the client.
        WarehouseControllerMenu menu = (WarehouseControllerMenu) player.clientMenu();
        assertEquals(at, menu.pos());
        assertEquals(controller.upgrades().getSlots(), menu.upgradeSlots());

        // The name is stored with leading and trailing spaces trimmed.
        ShuttlesWorld.send(player, new RenameSitePayload("  North Depot "));
        assertEquals("North Depot", controller.siteName());
    }

    @Test
    void siteStatusCarriesEveryChunkOfALargeSpanToTheClient() {
        ShuttlesWorld world = new ShuttlesWorld();
        WarehouseControllerBlockEntity controller = WarehouseFixtures.controller(world.helper, new BlockPos(4, 1, 4));
        Set<Long> span = new HashSet<>();
        // An 80 by 60 block of chunk keys gives a span of 4800.
        for (int x = 0; x < 80; x++)
            for (int z = 0; z < 60; z++) span.add(SiteChunks.key(x, z));
        controller.setSpan(span);

        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), world.level.registryAccess());
        // The status goes through the stream codec both ways, as it would cross the network.
        SiteStatusPayload.STREAM_CODEC.encode(buf, WarehouseControllerMenu.status(controller));
        SiteStatusPayload read = SiteStatusPayload.STREAM_CODEC.decode(buf);
        assertEquals(4800, read.chunks().size());
        assertEquals(controller.homeChunk(), read.home());
        assertEquals(controller.capacity(), read.capacity());
        // No bytes left over means decode read exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void brokenControllerCarriesItsNameAndEnergyToTheNextPlacement() {
        ShuttlesWorld world = new ShuttlesWorld();
        BlockPos at = new BlockPos(4, 1, 4);
        ShuttlesWorld.TestPlayer player = world.player(at);
        WarehouseControllerBlockEntity first = WarehouseFixtures.placeController(world.helper, at, player,
                new ItemStack(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get()));
        first.setSiteName("Depot");
        first.setEnergy(5000);
        ItemStack drop = new ItemStack(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get());
        // What the loot table copies from the block entity onto the dropped item.
        var carried = first.collectComponents();
        drop.set(ServusShuttlesComponents.SITE_NAME.get(), carried.get(ServusShuttlesComponents.SITE_NAME.get()));
        drop.set(ServusShuttlesComponents.CONTROLLER_ENERGY.get(),
                carried.get(ServusShuttlesComponents.CONTROLLER_ENERGY.get()));
        world.level.removeBlock(at, false);
        // With both name and energy set on the item, it reports two carried lines.
        assertEquals(2, WarehouseControllerItem.carriedLines(drop).size());

        // The new one is placed three blocks east, away from the removed one, and picks the name
        // and energy up from the item.
        WarehouseControllerBlockEntity again = WarehouseFixtures.placeController(world.helper, at.east(3), player, drop);
        assertEquals("Depot", again.siteName());
        assertEquals(5000, again.energyStored());

        ItemStack overfull = new ItemStack(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get());
        // Integer.MAX_VALUE energy on the item is capped at the controller's capacity when placed,
        // not stored as is.
        overfull.set(ServusShuttlesComponents.CONTROLLER_ENERGY.get(), Integer.MAX_VALUE);
        WarehouseControllerBlockEntity capped = WarehouseFixtures.placeController(world.helper, at.east(6), player,
                overfull);
        assertEquals(capped.energy().capacity(), capped.energyStored());
    }

    @Test
    void controllerTakesFeFromPipesAndShowsNoPowerWhenADrawIsRefused() {
        ShuttlesWorld world = new ShuttlesWorld();
        BlockPos at = new BlockPos(4, 1, 4);
        world.level.setBlockAndUpdate(at, ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get().defaultBlockState());
        WarehouseControllerBlockEntity controller = (WarehouseControllerBlockEntity) world.level.getBlockEntity(at);
        // The energy capability is looked up with a null side, as a pipe would see it.
        EnergyHandler pipe = world.level.getCapability(Capabilities.Energy.BLOCK, at, null);

        // The handler takes 1000 FE but gives none back: extracting 500 returns 0.
        assertEquals(1000, Transfer.receiveEnergy(pipe, 1000, false));
        assertEquals(0, Transfer.extractEnergy(pipe, 500, false));
        assertEquals(1000, controller.energyStored());
        // Holding energy with no work leaves the block in IDLE activity.
        assertEquals(StorageNodeBlocks.Activity.IDLE,
                world.level.getBlockState(at).getValue(StorageNodeBlocks.ACTIVITY));
        // A draw of 400 succeeds, leaving 600; the draw of 5000 is refused and takes nothing, so
        // 600 remain.
        assertTrue(controller.drawEnergy(400));
        assertFalse(controller.drawEnergy(5000));
        assertEquals(600, controller.energyStored());
        // The refused draw sets noPower and switches the block state to BLOCKED.
        assertTrue(controller.noPower());
        assertEquals(StorageNodeBlocks.Activity.BLOCKED,
                world.level.getBlockState(at).getValue(StorageNodeBlocks.ACTIVITY));
    }

    @Test
    void controllerCountsStockForOtherMachinesGivesNothingAndSuppliesThroughAPackingStation() {
        ShuttlesWorld world = new ShuttlesWorld();
        MiniWarehouse warehouse = MiniWarehouse.build(world.helper, new BlockPos(4, 1, 4)).withTerminal()
                .stock(new ItemStack(Items.COBBLESTONE, 30));
        world.tick(20);
        BlockPos controller = warehouse.controllerPos();

        // Other machines can count the 30 cobblestone, but extracting 5 returns an empty stack, so
        // they cannot take stock this way.
        StockProvider stock = world.level.getCapability(ServusFoundationCapabilities.STOCK_PROVIDER, controller, null);
        assertEquals(30, stock.count(COBBLE));
        assertTrue(stock.extract(COBBLE, 5).isEmpty());

        ItemSupplier supplier = world.level.getCapability(ServusFoundationCapabilities.SUPPLIER, controller, null);
        // The supplier delivers all 5 to the terminal.
        assertEquals(5, supplier.supply(warehouse.terminalPos(), COBBLE, 5));
        // Shipping from the rack position to the terminal is refused with the no_warehouse reason.
        assertEquals("no_warehouse", ServusShuttlesShipping.ship(world.level, warehouse.rackPos(),
                warehouse.terminalPos(), COBBLE, 5).refusal());
    }
}
