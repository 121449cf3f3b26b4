/*
 * Wires the machine adapter into game events. The outer subscriber adds the machine profile reload
 * listener. The nested ModBus subscriber puts the adapter item in the Servus creative tab and
 * exposes the adapter block entity's production, item and upkeep capabilities.
 */
package io.github.velvonor.mc.servus.foundation.adapter;

import io.github.velvonor.mc.servus.foundation.ServusFoundationIds;
import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationCreativeTabs;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

@EventBusSubscriber(modid = ServusFoundationIds.MOD_ID)
public final class AdapterEvents {
    private AdapterEvents() {
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddServerReloadListenersEvent event) {
        // Adding the listener each time reload listeners are collected lets profiles be reread
        // whenever server data is reloaded.
        event.addListener(MachineProfiles.LISTENER_ID, MachineProfiles.INSTANCE);
    }

    @EventBusSubscriber(modid = ServusFoundationIds.MOD_ID)
    public static final class ModBus {
        private ModBus() {
        }

        @SubscribeEvent
        public static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
            // Every tab fires this event, so the key check keeps the item out of the other tabs.
            if (event.getTabKey().equals(ServusFoundationCreativeTabs.SERVUS_KEY)) {
                event.accept(AdapterContent.ITEM.get());
            }
        }

        @SubscribeEvent
        public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
            // Each provider ignores the side, so every face of the adapter exposes the same
            // handler.
            event.registerBlockEntity(
                ServusFoundationCapabilities.PRODUCTION,
                AdapterContent.BLOCK_ENTITY.get(),
                (blockEntity, side) -> blockEntity.production()
            );
            event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                AdapterContent.BLOCK_ENTITY.get(),
                (blockEntity, side) -> blockEntity.itemHandler()
            );
            event.registerBlockEntity(
                ServusFoundationCapabilities.UPKEEP,
                AdapterContent.BLOCK_ENTITY.get(),
                (blockEntity, side) -> blockEntity.upkeep()
            );
        }
    }
}
