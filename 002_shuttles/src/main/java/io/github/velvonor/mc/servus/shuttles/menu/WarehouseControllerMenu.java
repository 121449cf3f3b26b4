package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.machine.menu.QuickMoves;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.upgrade.AnchorUpgradeSlots;
import io.github.velvonor.mc.servus.shuttles.controller.SiteStatusPayload;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.controller.WirelessUpgradeSlots;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.production.ProductionRows;
import io.github.velvonor.mc.servus.shuttles.production.ProductionView;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;
import io.github.velvonor.mc.servus.shuttles.site.SiteRecord;
import io.github.velvonor.mc.servus.shuttles.site.SiteRegistry;
import io.github.velvonor.mc.servus.shuttles.site.WirelessReach;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.terminal.RemoteTransfers;
import io.github.velvonor.mc.servus.shuttles.terminal.SiteRow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/**
 * The controller's screen: the site name (typed in {@link #rename}), the built-in upgrade stack's
 * slots followed by the Wireless Upgrade slot, then the network summary (the
 * {@link SiteStatusPayload} below). Two builds — server (holding the controller, reaching its
 * upgrade inventory and wireless module) and client (from the opening packet, backed by
 * {@link AnchorUpgradeSlots}/{@link WirelessUpgradeSlots} mirrors).
 */
public class WarehouseControllerMenu extends AbstractContainerMenu {

    /** Image layout. */
    public static final int WIDTH = 176;
    public static final int MAP_X = 8;
    public static final int MAP_Y = 36;
    public static final int MAP_SIZE = 60;
    public static final int STATUS_X = 74;
    /** The storage indicator's y, and its line height. */
    public static final int STORAGE_Y = 100;
    public static final int STORAGE_LINE = 15;
    public static final int UPGRADES_Y = 142;
    public static final int WIRELESS_X = 152;
    public static final int INVENTORY_Y = 174;
    public static final int IMAGE_HEIGHT = 256;

    private final WarehouseControllerBlockEntity controller;
    private final ContainerLevelAccess access;
    private final Player player;
    private final BlockPos pos;
    private final int upgradeSlots;
    private final PayloadSync<SiteStatusPayload> sync;
    private String name;

    /** Server constructor: straight from the menu provider. */
    public WarehouseControllerMenu(int containerId, Inventory playerInventory, WarehouseControllerBlockEntity controller) {
        this(containerId, playerInventory, controller, controller.getBlockPos(),
                controller.upgrades(), controller.wirelessUpgrade(), controller.siteName());
    }

    private WarehouseControllerMenu(int containerId, Inventory playerInventory, WarehouseControllerBlockEntity controller,
                                    BlockPos pos, ItemSlots upgrades, ItemSlots wireless, String name) {
        super(ServusShuttlesMenus.WAREHOUSE_CONTROLLER.get(), containerId);
        // The status supplier reads the controller field each time it is called, so assigning the
        // field after this line is fine. On the client the controller is null and broadcastChanges
        // never ticks the sync.
        sync = new PayloadSync<>(10, true, this::status);
        this.controller = controller;
        player = playerInventory.player;
        this.pos = pos;
        this.name = name;
        access = ContainerLevelAccess.create(playerInventory.player.level(), pos);
        // Slot order is fixed: upgrade slots take indices 0 to upgradeSlots - 1, the wireless slot
        // is index upgradeSlots, and player inventory slots follow. quickMoveStack relies on this
        // order. Client and server must also build the same number of slots, which is why the
        // client count comes from the opening packet.
        upgradeSlots = upgrades.getSlots();
        for (int slot = 0; slot < upgradeSlots; slot++) {
            addSlot(new ResourceHandlerSlot(upgrades, upgrades::set, slot, upgradeX(slot), UPGRADES_Y));
        }
        // The wireless handler always exposes exactly one slot here, index 0.
        addSlot(new ResourceHandlerSlot(wireless, wireless::set, 0, WIRELESS_X, UPGRADES_Y));

        PlayerInventorySlots.add(this::addSlot, playerInventory, MAP_X, INVENTORY_Y);
    }

    /** The anchor-upgrade slots' x — 18px pitch starting at {@link #MAP_X}. */
    public int upgradeX(int slot) {
        // Example: slot 3 sits at 8 + 3 * 18 = 62.
        return MAP_X + slot * 18;
    }

    /** Client constructor — the name is the fill-in; live state arrives in {@link SiteStatusPayload}. */
    public static WarehouseControllerMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        // The reads must follow writeOpening's order: position, then slot count, then name. The
        // 64-character limit must match on both sides.
        BlockPos pos = buf.readBlockPos();
        int slots = buf.readVarInt();
        String name = buf.readUtf(64);
        // There is no controller on the client. rename and broadcastChanges both check for null
        // before using it.
        return new WarehouseControllerMenu(containerId, playerInventory, null, pos,
                new AnchorUpgradeSlots(slots, null), new WirelessUpgradeSlots(null), name);
    }

    public static void writeOpening(RegistryFriendlyByteBuf buf, WarehouseControllerBlockEntity controller) {
        buf.writeBlockPos(controller.getBlockPos());
        buf.writeVarInt(controller.upgrades().getSlots());
        buf.writeUtf(controller.siteName(), 64);
    }

    public BlockPos pos() {
        return pos;
    }

    public String name() {
        return name;
    }

    public int upgradeSlots() {
        return upgradeSlots;
    }

    /** The hotbar's row: below the three 18px inventory rows and a 4px gap. */
    public int hotbarY() {
        // 174 + 3 * 18 + 4 = 232.
        return INVENTORY_Y + 58;
    }

    /**
     * Rename the site to {@code typed}, keeping the name the controller actually accepted,
     * and push the new status promptly.
     */
    public void rename(String typed) {
        // Only the server has a controller, and a rename from a closed or out-of-range menu is
        // dropped.
        if (controller == null || !stillValid(player)) return;
        // setSiteName may return something other than what was typed, so the menu keeps the
        // accepted value.
        name = controller.setSiteName(typed);
        sync.soon();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Ours = upgrade slots plus the wireless slot; anchor upgrades go to the upgrade
        // slots, wireless upgrades to the wireless slot, anything else stays put.
        int own = upgradeSlots + 1;
        if (index < own) {
            // The final true fills the player inventory from its last slot backwards.
            if (!moveItemStackTo(stack, own, slots.size(), true)) return ItemStack.EMPTY;
        } else if (stack.is(MachineContent.ANCHOR_UPGRADE.get())) {
            if (!moveItemStackTo(stack, 0, upgradeSlots, false)) return ItemStack.EMPTY;
        } else if (!stack.is(ServusShuttlesItems.WIRELESS_UPGRADE.get())
                || !moveItemStackTo(stack, upgradeSlots, own, false)) {
            return ItemStack.EMPTY;
        }
        QuickMoves.settle(slot, stack);
        // Returning the pre-move copy reports that something moved. Every EMPTY return above ends
        // the shift-click.
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ServusShuttlesBlocks.WAREHOUSE_CONTROLLER.get());
    }

    /** Snapshot the screen reads. Without a network the controller reports as missing. */
    public static SiteStatusPayload status(WarehouseControllerBlockEntity controller) {
        var network = controller.network();
        // 0 = online, 1 = no controller, 2 = multiple controllers
        int online = network.map(found -> switch (found.status()) {
            case ONLINE -> 0;
            case NO_CONTROLLER -> 1;
            case MULTIPLE_CONTROLLERS -> 2;
        }).orElse(1);
        Component summary = network.map(WarehouseNetwork::summary).orElse(Component.empty());
        // 0 = capable, 2 = has the wireless upgrade but isn't capable, 1 = lacks the upgrade
        boolean capable = controller.capable();
        int hint = capable ? 0
                : controller.hasWirelessUpgrade() ? 2
                : 1;
        long needs = WirelessReach.needs(ShuttlesStatsManager.INSTANCE.wirelessFePerItem());
        // Remote sites are listed only when capable; storage is reported only while online.
        return new SiteStatusPayload(
                controller.siteName(), controller.displayName(),
                online, summary,
                new ArrayList<>(controller.span()), controller.homeChunk(),
                controller.upgrades().count(), controller.capacity(),
                controller.siteState().ordinal(), controller.wakeLine(),
                controller.wakeAlert(), controller.energyStored(), controller.energy().capacity(),
                capable, hint, needs, controller.usedLastSecond(),
                online == 0 && controller.noPower(),
                capable ? sites(controller) : List.of(),
                online == 0
                        ? network.map(ProductionView::storage).orElse(ProductionRows.StorageRow.EMPTY)
                        : ProductionRows.StorageRow.EMPTY);
    }

    /** This team's other sites, in this level, for the remote-link buttons — {@link RemoteTransfers}' read, flattened. */
    private static List<SiteRow> sites(WarehouseControllerBlockEntity controller) {
        // A non-server level or a controller without a team lists no sites.
        if (!(controller.getLevel() instanceof ServerLevel level) || controller.team().isEmpty()) return List.of();
        UUID team = controller.team().get();
        // The controller's own site is identified by its dimension and position key and skipped in
        // the loop below.
        String self = SiteRecord.key(level.dimension(), controller.getBlockPos());
        List<SiteRow> rows = new ArrayList<>();
        for (var site : SiteRegistry.of(level).ofTeam(team, level.dimension())) {
            if (site.key().equals(self)) continue;
            rows.add(new SiteRow(site.key(), site.name(),
                    RemoteTransfers.state(level, site).ordinal(),
                    RemoteTransfers.canTrade(level, site)));
        }
        return rows;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Only the server side, which holds a controller, pushes status payloads.
        if (controller != null) sync.tick(player);
    }

    private SiteStatusPayload status() {
        return status(controller);
    }
}
