/*
 * Registers every custom network payload of the mod on NeoForge's payload registration event, all
 * under one protocol version. Server-bound menu actions mostly go through toMenu. It wraps a typed
 * MenuHandler so the handler runs only when the sender is a ServerPlayer whose open container has
 * the expected menu class, and passes on the cast menu and the decoded payload; anything else is
 * ignored. The field head choices skip this gate and call static FieldHeadMenu methods directly.
 * Client-bound payloads either update the Client* mirror classes or feed the player's open menu.
 */
package io.github.velvonor.mc.servus.shuttles.terminal;

import io.github.velvonor.mc.servus.shuttles.client.ClientFieldWorker;
import io.github.velvonor.mc.servus.shuttles.client.ClientLifts;
import io.github.velvonor.mc.servus.shuttles.client.ClientPackingStatus;
import io.github.velvonor.mc.servus.shuttles.client.ClientProduction;
import io.github.velvonor.mc.servus.shuttles.client.ClientShuttles;
import io.github.velvonor.mc.servus.shuttles.client.ClientSiteStatus;
import io.github.velvonor.mc.servus.shuttles.client.ClientStationState;
import io.github.velvonor.mc.servus.shuttles.client.ClientStock;
import io.github.velvonor.mc.servus.shuttles.controller.RenameSitePayload;
import io.github.velvonor.mc.servus.shuttles.controller.SiteStatusPayload;
import io.github.velvonor.mc.servus.shuttles.field.ChooseAntiCorrosionPayload;
import io.github.velvonor.mc.servus.shuttles.field.ChooseFertilizerPayload;
import io.github.velvonor.mc.servus.shuttles.field.ChooseFieldCropPayload;
import io.github.velvonor.mc.servus.shuttles.field.FieldAmount;
import io.github.velvonor.mc.servus.shuttles.field.FieldCropStockPayload;
import io.github.velvonor.mc.servus.shuttles.field.FieldSupplyStockPayload;
import io.github.velvonor.mc.servus.shuttles.field.FieldWorkerPayload;
import io.github.velvonor.mc.servus.shuttles.field.SetFieldAmountPayload;
import io.github.velvonor.mc.servus.shuttles.gantry.SetGantryLockPayload;
import io.github.velvonor.mc.servus.shuttles.garage.GarageStrandedPayload;
import io.github.velvonor.mc.servus.shuttles.lock.SlotLocksPayload;
import io.github.velvonor.mc.servus.shuttles.menu.FieldHeadMenu;
import io.github.velvonor.mc.servus.shuttles.menu.FluidGantryMenu;
import io.github.velvonor.mc.servus.shuttles.menu.LockedMenu;
import io.github.velvonor.mc.servus.shuttles.menu.OutboundStationMenu;
import io.github.velvonor.mc.servus.shuttles.menu.ProductionTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleGarageMenu;
import io.github.velvonor.mc.servus.shuttles.menu.ShuttleWorkshopMenu;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.menu.WarehouseControllerMenu;
import io.github.velvonor.mc.servus.shuttles.menu.ZoneLabelMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.outbound.KeepSlotPayload;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStatusPayload;
import io.github.velvonor.mc.servus.shuttles.pattern.OpenRecipeEditorPayload;
import io.github.velvonor.mc.servus.shuttles.production.CancelProductionOrderPayload;
import io.github.velvonor.mc.servus.shuttles.production.EditPatternPayload;
import io.github.velvonor.mc.servus.shuttles.production.ProductionPayload;
import io.github.velvonor.mc.servus.shuttles.shuttle.LiftSyncPayload;
import io.github.velvonor.mc.servus.shuttles.shuttle.ShuttleSyncPayload;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.EngraveShuttlePayload;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleBuildStepPayload;
import io.github.velvonor.mc.servus.shuttles.station.StationStatePayload;
import io.github.velvonor.mc.servus.shuttles.zone.SetLabelNamePayload;
import io.github.velvonor.mc.servus.shuttles.zone.SetLabelTagsPayload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Payload registration. Client→server menu payloads flow through one generic handler:
 *  type-match the open menu, then hand (payload, menu) to a per-packet action. */
@EventBusSubscriber(modid = "servus_shuttles")
public final class ServusShuttlesPayloads {
    /**
     * Holds only static registration code, so it is never instantiated.
     */
    private ServusShuttlesPayloads() {}

    /**
     * Per-packet action that receives the checked server player, the open menu already cast to M,
     * and the decoded payload; the lambdas in onRegisterPayloads implement it.
     */
    @FunctionalInterface
    private interface MenuHandler<M, T> {
        void handle(ServerPlayer player, M menu, T payload);
    }

    /**
     * Registers a client-to-server payload whose handler is gated on the sender's open menu. The
     * generic bounds tie the codec's output to the handler's payload type and menuClass to M, so
     * each lambda calls menu methods with no cast of its own. Example: a
     * CancelProductionOrderPayload that arrives while a StorageTerminalMenu is open fails the
     * isInstance test and is dropped, with no reply.
     */
    private static <T extends CustomPacketPayload, M extends AbstractContainerMenu> void toMenu(
            PayloadRegistrar registrar, CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Class<M> menuClass, MenuHandler<M, T> handler) {
        // The check runs on every received packet rather than once at registration, because the
        // open menu can change between packets.
        registrar.playToServer(type, codec, (payload, context) -> {
            Player player = context.player();
            // containerMenu is read when the packet arrives, so a packet sent just before the
            // screen closed no longer matches and is dropped; the pattern binding also excludes
            // any player that is not a ServerPlayer.
            if (player instanceof ServerPlayer serverPlayer
                    && menuClass.isInstance(serverPlayer.containerMenu)) {
                // The cast follows the isInstance test on the same field, so it cannot fail.
                handler.handle(serverPlayer, menuClass.cast(serverPlayer.containerMenu), payload);
            }
        });
    }

    @SubscribeEvent
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // Both directions share this version string, and NeoForge compares it between client and
        // server, so it has to change whenever a codec below changes its wire layout.
        PayloadRegistrar registrar = event.registrar("1"); // protocol version
        // Client-bound sinks come first; dispatch goes by payload type, so the order of
        // registration does not change which handler runs.
        registerClientBound(registrar);
        // Production terminal actions need a ProductionTerminalMenu open; the cpu and order id are
        // forwarded unchanged.
        toMenu(registrar, CancelProductionOrderPayload.TYPE, CancelProductionOrderPayload.STREAM_CODEC, ProductionTerminalMenu.class,
                (player, menu, payload) -> menu.cancel(payload.cpu(), payload.id()));
        // The recipe from the payload goes to openEditorWith as decoded.
        toMenu(registrar, OpenRecipeEditorPayload.TYPE, OpenRecipeEditorPayload.STREAM_CODEC, ProductionTerminalMenu.class,
                (player, menu, payload) -> menu.openEditorWith(payload.recipe()));
        // Storage and slot together pick the pattern that openExisting receives.
        toMenu(registrar, EditPatternPayload.TYPE, EditPatternPayload.STREAM_CODEC, ProductionTerminalMenu.class,
                (player, menu, payload) -> menu.openExisting(payload.storage(), payload.slot()));
        // Field head settings go to static FieldHeadMenu helpers instead of the open menu.
        registrar.playToServer(ChooseFieldCropPayload.TYPE, ChooseFieldCropPayload.STREAM_CODEC,
                (payload, context) -> FieldHeadMenu.choose(context.player(), payload.crop()));
        // Like the crop choice, these pass the raw context.player() on without the ServerPlayer
        // and open-menu test that toMenu applies.
        registrar.playToServer(ChooseFertilizerPayload.TYPE, ChooseFertilizerPayload.STREAM_CODEC,
                (payload, context) -> FieldHeadMenu.chooseFertilizer(context.player(), payload.fertilizer()));
        registrar.playToServer(ChooseAntiCorrosionPayload.TYPE, ChooseAntiCorrosionPayload.STREAM_CODEC,
                (payload, context) -> FieldHeadMenu.chooseAntiCorrosion(context.player(), payload.item()));
        // which arrives as an id and is turned into a FieldAmount by FieldAmount.byId before the
        // call; pos and value are forwarded unchanged.
        registrar.playToServer(SetFieldAmountPayload.TYPE, SetFieldAmountPayload.STREAM_CODEC,
                (payload, context) -> FieldHeadMenu.setAmount(context.player(), payload.pos(),
                        FieldAmount.byId(payload.which()), payload.value()));
        // Workshop actions need a ShuttleWorkshopMenu open; the step and the engraved name are
        // passed through as sent.
        toMenu(registrar, ShuttleBuildStepPayload.TYPE, ShuttleBuildStepPayload.STREAM_CODEC, ShuttleWorkshopMenu.class,
                (player, menu, payload) -> menu.reportStep(payload.step()));
        toMenu(registrar, EngraveShuttlePayload.TYPE, EngraveShuttlePayload.STREAM_CODEC, ShuttleWorkshopMenu.class,
                (player, menu, payload) -> menu.engrave(payload.name()));
        // The slot, item and amount of the keep setting all go to setKeep unchanged.
        toMenu(registrar, KeepSlotPayload.TYPE, KeepSlotPayload.STREAM_CODEC, OutboundStationMenu.class,
                (player, menu, payload) -> menu.setKeep(payload.slot(), payload.item(), payload.amount()));
        // Renaming a site requires a WarehouseControllerMenu open.
        toMenu(registrar, RenameSitePayload.TYPE, RenameSitePayload.STREAM_CODEC, WarehouseControllerMenu.class,
                (player, menu, payload) -> menu.rename(payload.name()));
        // Both label edits need a ZoneLabelMenu open; the tags arrive as one line value and go to
        // setTags as is.
        toMenu(registrar, SetLabelNamePayload.TYPE, SetLabelNamePayload.STREAM_CODEC, ZoneLabelMenu.class,
                (player, menu, payload) -> menu.setName(payload.name()));
        toMenu(registrar, SetLabelTagsPayload.TYPE, SetLabelTagsPayload.STREAM_CODEC, ZoneLabelMenu.class,
                (player, menu, payload) -> menu.setTags(payload.line()));
        // Tank, kind and fluid are forwarded together, so a lock change is always applied as one
        // call.
        toMenu(registrar, SetGantryLockPayload.TYPE, SetGantryLockPayload.STREAM_CODEC, FluidGantryMenu.class,
                (player, menu, payload) -> menu.setLock(payload.tank(), payload.kind(), payload.fluid()));
        // Storage terminal requests sit in their own method but use the same toMenu gate.
        registerTerminalRequests(registrar);
    }

    /** Server→client sinks: each payload updates a client-side mirror or the open menu. */
    private static void registerClientBound(PayloadRegistrar registrar) {
        // Each mirror takes the whole payload through a static call, and none of these handlers
        // looks at the open menu.
        registrar.playToClient(StockSyncPayload.TYPE, StockSyncPayload.STREAM_CODEC,
                (payload, context) -> ClientStock.update(payload));
        registrar.playToClient(ProductionPayload.TYPE, ProductionPayload.STREAM_CODEC,
                (payload, context) -> ClientProduction.update(payload));
        registrar.playToClient(ShuttleSyncPayload.TYPE, ShuttleSyncPayload.STREAM_CODEC,
                (payload, context) -> ClientShuttles.update(payload));
        registrar.playToClient(LiftSyncPayload.TYPE, LiftSyncPayload.STREAM_CODEC,
                (payload, context) -> ClientLifts.update(payload));
        registrar.playToClient(StationStatePayload.TYPE, StationStatePayload.STREAM_CODEC,
                (payload, context) -> ClientStationState.update(payload));
        registrar.playToClient(PackingStatusPayload.TYPE, PackingStatusPayload.STREAM_CODEC,
                (payload, context) -> ClientPackingStatus.update(payload));
        registrar.playToClient(FieldWorkerPayload.TYPE, FieldWorkerPayload.STREAM_CODEC,
                (payload, context) -> ClientFieldWorker.update(payload));
        // Crop and supply stock go to the open FieldHeadMenu instead of a static mirror, and are
        // discarded if a different menu is open.
        registrar.playToClient(FieldCropStockPayload.TYPE, FieldCropStockPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player().containerMenu instanceof FieldHeadMenu menu) menu.acceptStock(payload);
                });
        registrar.playToClient(FieldSupplyStockPayload.TYPE, FieldSupplyStockPayload.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player().containerMenu instanceof FieldHeadMenu menu) menu.acceptSupplyStock(payload);
                });
        registrar.playToClient(SiteStatusPayload.TYPE, SiteStatusPayload.STREAM_CODEC,
                (payload, context) -> ClientSiteStatus.update(payload));
        // The reply that the server's CraftPreviewRequestPayload handler sends back lands here, in
        // ClientStock next to the stock sync.
        registrar.playToClient(CraftPreviewPayload.TYPE, CraftPreviewPayload.STREAM_CODEC,
                (payload, context) -> ClientStock.preview(payload));
        registrar.playToClient(SlotLocksPayload.TYPE, SlotLocksPayload.STREAM_CODEC, (payload, context) -> {
            var menu = context.player().containerMenu;
            // Matching containerId as well as the type drops locks meant for an earlier window of
            // the same menu type; for example, a payload for container 5 that arrives after the
            // screen was reopened as container 6 is ignored.
            if (menu instanceof LockedMenu locked && menu.containerId == payload.containerId()) {
                locked.locks().accept(payload.entries());
            }
        });
        // Uses the same type and containerId gate as the slot locks, so stranded data never
        // reaches a newer garage window.
        registrar.playToClient(GarageStrandedPayload.TYPE, GarageStrandedPayload.STREAM_CODEC, (payload, context) -> {
            var menu = context.player().containerMenu;
            if (menu instanceof ShuttleGarageMenu garage && menu.containerId == payload.containerId()) {
                garage.acceptStranded(payload);
            }
        });
    }

    /**
     * Each storage terminal action needs a StorageTerminalMenu open; where the menu takes a key,
     * the item field arrives as an ItemStack and is turned into an ItemKey first.
     */
    private static void registerTerminalRequests(PayloadRegistrar registrar) {
        // The amount is forwarded as sent.
        toMenu(registrar, RequestItemPayload.TYPE, RequestItemPayload.STREAM_CODEC, StorageTerminalMenu.class,
                (player, menu, payload) -> menu.request(ItemKey.of(payload.item()), payload.amount()));
        // Preview replies to the requester only.
        toMenu(registrar, CraftPreviewRequestPayload.TYPE, CraftPreviewRequestPayload.STREAM_CODEC, StorageTerminalMenu.class,
                (player, menu, payload) -> PacketDistributor.sendToPlayer(player,
                        menu.preview(payload.item(), payload.amount(), payload.mode())));
        // Unlike the preview, the craft and order actions send no reply from this handler.
        toMenu(registrar, CraftStartPayload.TYPE, CraftStartPayload.STREAM_CODEC, StorageTerminalMenu.class,
                (player, menu, payload) -> menu.craft(ItemKey.of(payload.item()), payload.amount()));
        // Only an amount is sent, so nothing else about the order comes from the client.
        toMenu(registrar, OrderStartPayload.TYPE, OrderStartPayload.STREAM_CODEC, StorageTerminalMenu.class,
                (player, menu, payload) -> menu.startOrder(payload.amount()));
        // No payload field is read; receiving the packet is the whole signal, and the same holds
        // for PushCarriedPayload.
        toMenu(registrar, OrderSavePayload.TYPE, OrderSavePayload.STREAM_CODEC, StorageTerminalMenu.class,
                (player, menu, payload) -> menu.savePattern());
        // min and max pass through with no range or ordering check here.
        toMenu(registrar, SetStockRulePayload.TYPE, SetStockRulePayload.STREAM_CODEC, StorageTerminalMenu.class,
                (player, menu, payload) -> menu.setRule(ItemKey.of(payload.item()), payload.min(), payload.max()));
        // The site value is handed to selectSite unchanged.
        toMenu(registrar, SelectSitePayload.TYPE, SelectSitePayload.STREAM_CODEC, StorageTerminalMenu.class,
                (player, menu, payload) -> menu.selectSite(payload.site()));
        // Cancels by the id carried in the payload.
        toMenu(registrar, CancelRequestPayload.TYPE, CancelRequestPayload.STREAM_CODEC, StorageTerminalMenu.class,
                (player, menu, payload) -> menu.cancel(payload.id()));
        toMenu(registrar, PushCarriedPayload.TYPE, PushCarriedPayload.STREAM_CODEC, StorageTerminalMenu.class,
                (player, menu, payload) -> menu.pushCarried());
        // The slots list goes to fillGhosts as decoded.
        toMenu(registrar, GridFillPayload.TYPE, GridFillPayload.STREAM_CODEC, StorageTerminalMenu.class,
                (player, menu, payload) -> menu.fillGhosts(payload.slots()));
    }
}
