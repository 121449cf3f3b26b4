/*
 * Wires the shuttle blocks into the game through event handlers. The nested ModBus class handles
 * mod-bus events: it adds the mod's items to the shared Servus creative tab and registers the
 * capabilities the shuttle blocks expose. These are the standard item, fluid and energy handlers
 * as well as the foundation's packet, data link, transfer gate, production, stock and supplier
 * capabilities. The outer class handles game-bus events: it adds the stats manager as a server
 * reload listener and blocks left-clicks on an occupied garage. NeoForge routes each handler by
 * its event type, so both classes carry the same subscriber annotation.
 */
package io.github.velvonor.mc.servus.shuttles;

import io.github.velvonor.mc.servus.foundation.production.ServusFoundationCapabilities;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationCreativeTabs;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlock;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlock;
import io.github.velvonor.mc.servus.shuttles.packing.WarehouseSupplier;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;

@EventBusSubscriber(modid = ServusShuttlesIds.MOD_ID)
public final class ServusShuttlesEvents {
    private ServusShuttlesEvents() {
    }

    @EventBusSubscriber(modid = ServusShuttlesIds.MOD_ID)
    public static final class ModBus {
        private ModBus() {
        }

        @SubscribeEvent
        public static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
            // The event fires once for each creative tab; every tab except the foundation's Servus
            // tab is skipped.
            if (event.getTabKey().equals(ServusFoundationCreativeTabs.SERVUS_KEY)) {
                // The event is used as the tab output, so items appear in the iteration order of
                // CREATIVE_TAB_ORDER.
                ServusShuttlesItems.CREATIVE_TAB_ORDER.forEach(((CreativeModeTab.Output) event)::accept);
            }
        }

        @SubscribeEvent
        public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
            // The side is ignored, so the field head returns the same fluid handler from every
            // face.
            event.registerBlockEntity(Capabilities.Fluid.BLOCK, ServusShuttlesBlockEntities.FIELD_HEAD.get(), (blockEntity, side) -> blockEntity.fluidHandler());
            // Registered on the block rather than on a block entity, so the handler comes only
            // from the level, the position and the block state.
            event.registerBlock(
                    Capabilities.Fluid.BLOCK,
                    (level, pos, state, blockEntity, side) -> FluidGantryBlock.pipeHandler(level, pos, state),
                    ServusShuttlesBlocks.FLUID_GANTRY.get());
            // Returning null means no item handler, so a heavy rack exposes its items only while
            // it is standalone.
            event.registerBlockEntity(
                    Capabilities.Item.BLOCK,
                    ServusShuttlesBlockEntities.HEAVY_RACK.get(),
                    (blockEntity, side) -> blockEntity.standalone() ? blockEntity.items() : null);
            // Unlike the field head, the inbound station picks its handler by the queried side, so
            // different faces can behave differently.
            event.registerBlockEntity(Capabilities.Item.BLOCK, ServusShuttlesBlockEntities.INBOUND_STATION.get(),
                    (blockEntity, side) -> blockEntity.handlerFor(side));
            // The intake is cast to ResourceHandler to match the type the packet inlet capability
            // takes.
            event.registerBlockEntity(ServusFoundationCapabilities.PACKET_INLET, ServusShuttlesBlockEntities.PACKING_STATION.get(),
                    (blockEntity, side) -> (ResourceHandler) blockEntity.intake());
            // The packing station block entity itself serves as the data link and the transfer
            // gate, so no separate object is built for them.
            event.registerBlockEntity(ServusFoundationCapabilities.DATA_LINK, ServusShuttlesBlockEntities.PACKING_STATION.get(),
                    (blockEntity, side) -> blockEntity);
            event.registerBlockEntity(ServusFoundationCapabilities.TRANSFER_GATE, ServusShuttlesBlockEntities.PACKING_STATION.get(),
                    (blockEntity, side) -> blockEntity);
            // The crafting CPU, by contrast, hands out separate data link and packet inlet objects
            // from its own accessors.
            event.registerBlockEntity(ServusFoundationCapabilities.DATA_LINK, ServusShuttlesBlockEntities.CRAFTING_CPU.get(),
                    (blockEntity, side) -> blockEntity.dataLink());
            event.registerBlockEntity(ServusFoundationCapabilities.PACKET_INLET, ServusShuttlesBlockEntities.CRAFTING_CPU.get(),
                    (blockEntity, side) -> blockEntity.packetInlet());
            event.registerBlockEntity(ServusFoundationCapabilities.DATA_LINK, ServusShuttlesBlockEntities.PRODUCTION_TERMINAL.get(),
                    (blockEntity, side) -> blockEntity);
            event.registerBlockEntity(ServusFoundationCapabilities.DATA_LINK, ServusShuttlesBlockEntities.PATTERN_STORAGE.get(),
                    (blockEntity, side) -> blockEntity);
            event.registerBlockEntity(ServusFoundationCapabilities.DATA_LINK, ServusShuttlesBlockEntities.STORAGE_TERMINAL.get(),
                    (blockEntity, side) -> blockEntity);
            event.registerBlockEntity(ServusFoundationCapabilities.PACKET_INLET, ServusShuttlesBlockEntities.STORAGE_TERMINAL.get(),
                    (blockEntity, side) -> blockEntity.packetHandler());
            event.registerBlockEntity(Capabilities.Item.BLOCK, ServusShuttlesBlockEntities.OUTBOUND_STATION.get(),
                    (blockEntity, side) -> blockEntity.handlerFor(side));
            event.registerBlockEntity(ServusFoundationCapabilities.PACKET_INLET, ServusShuttlesBlockEntities.CRAFTING_STATION.get(),
                    (blockEntity, side) -> blockEntity.packetInlet());
            event.registerBlockEntity(ServusFoundationCapabilities.PRODUCTION, ServusShuttlesBlockEntities.CRAFTING_STATION.get(),
                    (blockEntity, side) -> blockEntity.production());
            // The warehouse controller provides energy, stock and supply, each through its own
            // object.
            event.registerBlockEntity(Capabilities.Energy.BLOCK, ServusShuttlesBlockEntities.WAREHOUSE_CONTROLLER.get(),
                    (blockEntity, side) -> blockEntity.energy());
            event.registerBlockEntity(ServusFoundationCapabilities.STOCK_PROVIDER, ServusShuttlesBlockEntities.WAREHOUSE_CONTROLLER.get(),
                    (blockEntity, side) -> blockEntity.stockProvider());
            // A new WarehouseSupplier is built on every lookup, wrapping the controller; the
            // packing station below gets the same kind of wrapper.
            event.registerBlockEntity(ServusFoundationCapabilities.SUPPLIER, ServusShuttlesBlockEntities.WAREHOUSE_CONTROLLER.get(),
                    (blockEntity, side) -> new WarehouseSupplier(blockEntity));
            event.registerBlockEntity(ServusFoundationCapabilities.SUPPLIER, ServusShuttlesBlockEntities.PACKING_STATION.get(),
                    (blockEntity, side) -> new WarehouseSupplier(blockEntity));
        }
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddServerReloadListenersEvent event) {
        // The stats manager singleton is registered under its listener id, so it reloads with the
        // server's data.
        event.addListener(ShuttlesStatsManager.LISTENER_ID, ShuttlesStatsManager.INSTANCE);
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // The click is cancelled on both client and server, so an occupied garage can't be mined
        // from either side.
        if (ShuttleGarageBlock.occupied(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
            // The message is sent only on the server and only for the START action, so the player
            // sees it once per click and not again when the click stops or is aborted.
            if (!event.getLevel().isClientSide() && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
                event.getEntity().sendOverlayMessage(
                        Component.translatable("message.servus_shuttles.garage.occupied"));
            }
        }
    }
}
