/*
 * Wires Logistics into the game through static handlers that the EventBusSubscriber annotation
 * finds, so nothing here is called directly. The outer class adds the duct and tank stats reload
 * listeners whenever the server builds its reload list. The nested class fills the Servus creative
 * tab and exposes duct and tank handlers as block capabilities. The handlers share no state.
 */
package io.github.velvonor.mc.servus.foundation.logistics;

import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctStatsManager;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.facade.FacadeItem;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlockEntities;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.logistics.tank.FluidTankBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.tank.TankStatsManager;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationCreativeTabs;

import net.minecraft.core.Direction;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;

/** Logistics events: reload listeners on the game bus, creative-tab and capability population on the mod bus. */
@EventBusSubscriber(modid = "servus_foundation")
public final class ServusLogisticsEvents {

    private ServusLogisticsEvents() {
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddServerReloadListenersEvent event) {
        // Each manager is added under its own listener id, so both re-read their data together on
        // every server resource load.
        event.addListener(DuctStatsManager.LISTENER_ID, DuctStatsManager.INSTANCE);
        event.addListener(TankStatsManager.LISTENER_ID, TankStatsManager.INSTANCE);
    }

    @EventBusSubscriber(modid = "servus_foundation")
    public static final class ModBus {

        private ModBus() {
        }

        @SubscribeEvent
        public static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
            // Only the Servus tab is filled and every other tab is left untouched; entries appear
            // in the order they are accepted.
            if (event.getTabKey().equals(ServusFoundationCreativeTabs.SERVUS_KEY)) {
                // Base items in the designed order, then the facade examples and their hollow variants.
                ServusLogisticsItems.CREATIVE_TAB_ORDER.forEach(event::accept);
                FacadeItem.examples().forEach(event::accept);
                FacadeItem.hollowExamples().forEach(event::accept);
            }
        }

        @SubscribeEvent
        public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
            // Ducts answer per side: the queried side is passed on, so each face of a duct can
            // expose its own item handler.
            event.registerBlockEntity(Capabilities.Item.BLOCK,
                    ServusLogisticsBlockEntities.UTILITY_DUCT.get(),
                    (duct, side) -> duct.itemHandler(side));
            // The tank ignores the side and hands out the same fluid handler from every face.
            event.registerBlockEntity(Capabilities.Fluid.BLOCK,
                    ServusLogisticsBlockEntities.FLUID_TANK.get(),
                    (tank, side) -> tank.fluidHandler());
            // Ducts carry both capabilities, item above and fluid here, each resolved per side.
            event.registerBlockEntity(Capabilities.Fluid.BLOCK,
                    ServusLogisticsBlockEntities.UTILITY_DUCT.get(),
                    (duct, side) -> duct.fluidHandler(side));
        }
    }
}
