/*
 * Mod entry point that NeoForge builds with the mod event bus. The constructor hooks each of the
 * mod's deferred registers (blocks, items, block entities, menus, data components, recipe
 * serializers) onto that bus. It then adds the warehouse network type, gives sixteen block ids the
 * WOOD material kind, asks for crafting recipes to be synced to clients and registers the game
 * test classes. All of this runs once, inside the constructor, before the registry events that the
 * deferred registers wait for.
 */
package io.github.velvonor.mc.servus.shuttles;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTests;
import io.github.velvonor.mc.servus.foundation.material.Material;
import io.github.velvonor.mc.servus.foundation.material.MaterialKind;
import io.github.velvonor.mc.servus.foundation.network.NetworkTypes;
import io.github.velvonor.mc.servus.foundation.production.ServusRecipes;
import io.github.velvonor.mc.servus.shuttles.gametest.ShuttlesGameTests;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesComponents;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesRecipes;

import java.util.List;

import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredBlock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(ServusShuttlesIds.MOD_ID)
public final class ServusShuttles {
    public static final Logger LOGGER = LoggerFactory.getLogger(ServusShuttles.class);

    public ServusShuttles(IEventBus modEventBus, ModContainer container) {
        // Each deferred register has to be attached here, during construction; a register attached
        // later would miss the registry event, and its entries would never be created.
        ServusShuttlesBlocks.BLOCKS.register(modEventBus);
        ServusShuttlesItems.ITEMS.register(modEventBus);
        ServusShuttlesBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ServusShuttlesMenus.MENUS.register(modEventBus);
        ServusShuttlesComponents.COMPONENTS.register(modEventBus);
        ServusShuttlesRecipes.RECIPE_SERIALIZERS.register(modEventBus);
        NetworkTypes.register(WarehouseNetwork.TYPE);

        // Register these blocks with the wood material kind.
        for (DeferredBlock<? extends BaseEntityBlock> block : List.<DeferredBlock<? extends BaseEntityBlock>>of(
                ServusShuttlesBlocks.CRAFTING_CPU, ServusShuttlesBlocks.CPU_BUFFER,
                ServusShuttlesBlocks.PACKING_STATION, ServusShuttlesBlocks.INBOUND_STATION,
                ServusShuttlesBlocks.OUTBOUND_STATION, ServusShuttlesBlocks.STORAGE_TERMINAL,
                ServusShuttlesBlocks.PRODUCTION_TERMINAL, ServusShuttlesBlocks.PATTERN_STORAGE,
                ServusShuttlesBlocks.CRAFTING_STATION, ServusShuttlesBlocks.WAREHOUSE_CONTROLLER,
                ServusShuttlesBlocks.SHUTTLE_GARAGE, ServusShuttlesBlocks.FIELD_HEAD,
                ServusShuttlesBlocks.RAIL, ServusShuttlesBlocks.FARM_RAIL,
                ServusShuttlesBlocks.SHUTTLE_WORKSHOP, ServusShuttlesBlocks.ELEVATOR)) {
            // Only the id is read, not the block, because the id is fixed as soon as the holder
            // exists, while the block object itself is not created until registration runs.
            Material.register(block.getId(), MaterialKind.WOOD);
        }

        ServusRecipes.syncToClients(() -> RecipeType.CRAFTING);
        // The test classes are tied to this mod's id and registered through the mod event bus,
        // next to the deferred registers above.
        ServusGameTests.register(modEventBus, ServusShuttlesIds.MOD_ID, ShuttlesGameTests.CLASSES);
        LOGGER.info("Servus: Shuttles loaded");
    }
}
