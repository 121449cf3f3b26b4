/*
 * Registers this mod's client-side pieces on NeoForge's mod event bus, for the client distribution
 * only: one screen factory per menu type, block entity renderers, a picture-in-picture GUI
 * renderer, item model types, and a post-bake wrap of heavy rack block-state models. NeoForge
 * calls each static @SubscribeEvent method when its event fires, and the event bus sets the order.
 * The only shared state is RACK_SKIN. It supplies the rack's item model type and codec and also
 * wraps the baked rack block models, so the rack's item and placed block are drawn with the same
 * skin.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import io.github.velvonor.mc.servus.foundation.client.SideMarkerRenderer;
import io.github.velvonor.mc.servus.foundation.material.client.MaterialModel;
import io.github.velvonor.mc.servus.foundation.material.client.MaterialSkin;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterItemModelsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;

/** Client-only registration, kept out of common reach of the dedicated server. */
@EventBusSubscriber(modid = "servus_shuttles", value = Dist.CLIENT)
public final class ServusShuttlesClient {
    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private ServusShuttlesClient() {
    }

    /**
     * Every menu type needs a registered screen factory here, or opening that menu on the client
     * has no screen to show.
     */
    @SubscribeEvent
    public static void onRegisterScreens(RegisterMenuScreensEvent event) {
        // Each menu type is read from its registry holder while the event runs, so the holders
        // must already be registered by then. Each lambda builds a fresh screen from the menu,
        // player inventory and title each time the menu opens.
        event.register(ServusShuttlesMenus.STORAGE_TERMINAL.get(),
                (menu, inventory, title) -> new StorageTerminalScreen(menu, inventory, title));
        event.register(ServusShuttlesMenus.HEAVY_RACK.get(),
                (menu, inventory, title) -> new HeavyRackScreen(menu, inventory, title));
        event.register(ServusShuttlesMenus.INBOUND_STATION.get(),
                (menu, inventory, title) -> new InboundStationScreen(menu, inventory, title));
        event.register(ServusShuttlesMenus.ZONE_LABEL.get(),
                (menu, inventory, title) -> new ZoneLabelScreen(menu, inventory, title));
        event.register(ServusShuttlesMenus.SHUTTLE_GARAGE.get(),
                (menu, inventory, title) -> new ShuttleGarageScreen(menu, inventory, title));
        event.register(ServusShuttlesMenus.SHUTTLE_WORKSHOP.get(),
                (menu, inventory, title) -> new ShuttleWorkshopScreen(menu, inventory, title));
        event.register(ServusShuttlesMenus.FIELD_HEAD.get(),
                (menu, inventory, title) -> new FieldHeadScreen(menu, inventory, title));
        event.register(ServusShuttlesMenus.PACKING_STATION.get(),
                (menu, inventory, title) -> new PackingStationScreen(menu, inventory, title));
        event.register(ServusShuttlesMenus.ELEVATOR.get(),
                (menu, inventory, title) -> new ElevatorScreen(menu, inventory, title));
        event.register(ServusShuttlesMenus.FLUID_GANTRY.get(),
                (menu, inventory, title) -> new FluidGantryScreen(menu, inventory, title));
        event.register(ServusShuttlesMenus.WAREHOUSE_CONTROLLER.get(),
                (menu, inventory, title) -> new WarehouseControllerScreen(menu, inventory, title));
        event.register(ServusShuttlesMenus.OUTBOUND_STATION.get(),
                (menu, inventory, title) -> new OutboundStationScreen(menu, inventory, title));
        event.register(ServusShuttlesMenus.CRAFTING_STATION.get(),
                (menu, inventory, title) -> new CraftingStationScreen(menu, inventory, title));
        event.register(ServusShuttlesMenus.PRODUCTION_TERMINAL.get(),
                (menu, inventory, title) -> new ProductionTerminalScreen(menu, inventory, title));
    }

    /**
     * Block entity types left out of this method get no custom renderer.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ServusShuttlesBlockEntities.FIELD_HEAD.get(), FieldHeadRenderer::new);
        // The inbound, outbound and crafting stations share one SideMarkerRenderer type, with a
        // separate instance made for each block entity type.
        event.registerBlockEntityRenderer(ServusShuttlesBlockEntities.INBOUND_STATION.get(), SideMarkerRenderer::new);
        event.registerBlockEntityRenderer(ServusShuttlesBlockEntities.OUTBOUND_STATION.get(), SideMarkerRenderer::new);
        event.registerBlockEntityRenderer(ServusShuttlesBlockEntities.CRAFTING_STATION.get(), SideMarkerRenderer::new);
        event.registerBlockEntityRenderer(ServusShuttlesBlockEntities.HEAVY_RACK.get(), HeavyRackRenderer::new);
        event.registerBlockEntityRenderer(ServusShuttlesBlockEntities.SHUTTLE_GARAGE.get(), ShuttleGarageRenderer::new);
        event.registerBlockEntityRenderer(ServusShuttlesBlockEntities.ELEVATOR.get(), ElevatorRenderer::new);
        event.registerBlockEntityRenderer(ServusShuttlesBlockEntities.FLUID_GANTRY.get(), FluidGantryRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterPictureInPicture(RegisterPictureInPictureRenderersEvent event) {
        // GUI render states of type GuiLargeItemRenderState are drawn by a GuiLargeItemRenderer
        // built through this constructor reference.
        event.register(GuiLargeItemRenderState.class, GuiLargeItemRenderer::new);
    }

    /** The heavy rack's wood skin, picked per rack from its stored wood. */
    public static final MaterialSkin RACK_SKIN = new MaterialSkin(
            Identifier.fromNamespaceAndPath("servus_shuttles", "rack_wood"),
            Identifier.fromNamespaceAndPath("servus_shuttles", "block/heavy_rack_board"),
            HeavyRackBlockEntity.WOOD, HeavyRackBlockEntity.DEFAULT_WOOD, HeavyRackBlockEntity::woodOf,
            false);

    @SubscribeEvent
    public static void onRegisterItemModels(RegisterItemModelsEvent event) {
        // Registers the skin's item model type with its codec, so item model definitions can name
        // that type and be decoded.
        event.register(RACK_SKIN.itemModelType(), RACK_SKIN.itemCodec());
        // The shuttle item's custom model type is registered the same way, paired with its unbaked
        // codec.
        event.register(ShuttleItemModel.TYPE, ShuttleItemModel.Unbaked.MAP_CODEC);
    }

    /** Wraps each heavy rack state model, once, so it is drawn in the rack skin. */
    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        // Holds every baked block state mapped to its model. Writing through entry.setValue swaps
        // the model inside the baking result itself.
        Map<BlockState, BlockStateModel> models = event.getBakingResult().blockStateModels();
        for (Map.Entry<BlockState, BlockStateModel> entry : models.entrySet()) {
            // Only heavy rack states are changed. The instanceof check skips models that are
            // already MaterialModels, so if this runs again no model is wrapped twice.
            if (entry.getKey().is(ServusShuttlesBlocks.HEAVY_RACK.get())
                    && !(entry.getValue() instanceof MaterialModel)) {
                // The original model becomes the wrapped base. RACK_SKIN chooses each rack's wood
                // through HeavyRackBlockEntity::woodOf, and uses DEFAULT_WOOD as its default.
                entry.setValue(new MaterialModel(entry.getValue(), RACK_SKIN));
            }
        }
    }
}
