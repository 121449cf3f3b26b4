/*
 * Hooks the Logistics content into mod loading. register attaches each deferred register (blocks,
 * items, block entities, menus, data components, recipe serializers) to the mod event bus, then
 * adds four network types to NetworkTypes and logs one line. The class holds no state of its own.
 */
package io.github.velvonor.mc.servus.foundation.logistics;

import io.github.velvonor.mc.servus.foundation.logistics.network.EnergyChannelNetwork;
import io.github.velvonor.mc.servus.foundation.logistics.network.FluidChannelNetwork;
import io.github.velvonor.mc.servus.foundation.logistics.network.ItemChannelNetwork;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlockEntities;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsComponents;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsMenus;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsRecipes;
import io.github.velvonor.mc.servus.foundation.logistics.tank.TankNetwork;
import io.github.velvonor.mc.servus.foundation.network.NetworkTypes;

import net.neoforged.bus.api.IEventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Registers Logistics' block/item/block-entity/menu/component/recipe content and network types. */
public final class ServusLogisticsContent {

    /**
     * Shared logger; in this class its only use is the confirmation line at the end of register.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(ServusLogisticsContent.class);

    private ServusLogisticsContent() {
    }

    /**
     * Takes the mod event bus, not the game bus, because the deferred registers listen for the
     * registry events fired there.
     */
    public static void register(IEventBus modEventBus) {
        ServusLogisticsBlocks.BLOCKS.register(modEventBus);
        ServusLogisticsItems.ITEMS.register(modEventBus);
        ServusLogisticsBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ServusLogisticsMenus.MENUS.register(modEventBus);
        ServusLogisticsComponents.COMPONENTS.register(modEventBus);
        ServusLogisticsRecipes.RECIPE_SERIALIZERS.register(modEventBus);
        // Item, energy, tank and fluid channel networks are registered here with NetworkTypes,
        // separately from the deferred registers above.
        NetworkTypes.register(ItemChannelNetwork.TYPE);
        NetworkTypes.register(EnergyChannelNetwork.TYPE);
        NetworkTypes.register(TankNetwork.TYPE);
        NetworkTypes.register(FluidChannelNetwork.TYPE);
        LOGGER.info("Servus: Foundation logistics content registered");
    }
}
