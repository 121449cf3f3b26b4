package io.github.velvonor.mc.servus.foundation.logistics.menu;

import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsMenus;
import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.team.Teams;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Menu for one face of a utility duct — every line shares the panel.
 *
 * <p>It edits the side mode of each line, removes lines, changes this side's
 * priority and holds the item filter as ghost slots. The priority is synced
 * through {@link #data}.
 */
public class UtilityDuctMenu extends AbstractContainerMenu {

    /**
     * Filter and inventory rows share this left edge; each slot column is 18 pixels wide.
     */
    public static final int SLOT_X = 8;
    public static final int FILTER_Y = 72, INVENTORY_Y = 122;

    /** {@code BUTTON_CYCLE_MODE + line} cycles that line's mode for this side. */
    public static final int BUTTON_CYCLE_MODE = 10;

    /** {@code BUTTON_REMOVE_LINE + line} pulls that line's module off the duct. */
    public static final int BUTTON_REMOVE_LINE = 20;

    /** Lower / raise this side's priority by one. */
    public static final int BUTTON_PRIORITY_DOWN = 30, BUTTON_PRIORITY_UP = 31;

    /**
     * Index into the one-entry data array that carries this side's priority to the client.
     */
    private static final int DATA_PRIORITY = 0;

    /** Ticks between checks of the cable channel index. */
    private static final int CABLE_SYNC_TICKS = 20;

    private final UtilityDuctBlockEntity duct;
    private final Direction side;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final Player player;

    private Line page;

    private int cableSyncCountdown;
    private CableChannelsPayload cableChannelsSent;

    public UtilityDuctMenu(int containerId, Inventory playerInventory, UtilityDuctBlockEntity duct, Direction side) {
        super(ServusLogisticsMenus.UTILITY_DUCT.get(), containerId);
        this.duct = duct;
        this.side = side;
        this.player = playerInventory.player;
        this.access = ContainerLevelAccess.create(duct.getLevel(), duct.getBlockPos());
        // Set to the duct's priority at the end of the constructor so the first sync already holds
        // it.
        this.data = new SimpleContainerData(1);
        addDataSlots(data);

        // Filter ghost slots, shown only while the item page is open.
        for (int i = 0; i < 9; i++) {
            // Added before any other slot, so menu slots 0 to 8 are the filter; clicked,
            // quickMoveStack and setFilter rely on that.
            addSlot(new GhostSlot(this::filter, i, SLOT_X + i * 18, FILTER_Y) {
                @Override
                public boolean isActive() {
                    return page == Line.ITEM;
                }
            });
        }

        // Player inventory slots follow the filter, so their menu indices start at 9.
        PlayerInventorySlots.add(this::addSlot, playerInventory, SLOT_X, INVENTORY_Y);

        data.set(DATA_PRIORITY, duct.priority(side));
    }

    /** Client-side constructor. */
    public static UtilityDuctMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        // Read in the same order the server writes them: position, then side.
        BlockPos pos = buf.readBlockPos();
        Direction side = buf.readEnum(Direction.class);
        // The client must already have this duct loaded; otherwise the menu cannot open.
        if (!(playerInventory.player.level().getBlockEntity(pos) instanceof UtilityDuctBlockEntity duct)) {
            throw new IllegalStateException("No utility duct at " + pos);
        }
        return new UtilityDuctMenu(containerId, playerInventory, duct, side);
    }

    public UtilityDuctBlockEntity duct() {
        return duct;
    }

    public Direction side() {
        return side;
    }

    /** The line whose page is on screen; falls back to the first line the duct has. */
    public Line page() {
        // Returns null when the duct has no lines at all.
        if (page == null || !duct.has(page)) {
            page = null;
            for (Line line : Line.VALUES) {
                if (duct.has(line)) {
                    page = line;
                    break;
                }
            }
        }
        return page;
    }

    public void setPage(Line line) {
        this.page = line;
    }

    public int priority() {
        return data.get(DATA_PRIORITY);
    }

    private ItemSlots filter() {
        return duct.filter(side);
    }

    @Override
    public void broadcastChanges() {
        // Re-read every tick before the super call, so a priority changed elsewhere goes out in
        // the same broadcast.
        data.set(DATA_PRIORITY, duct.priority(side));
        super.broadcastChanges();

        // Re-push the channel index on a throttle; it is only sent when it changed.
        if (--cableSyncCountdown <= 0) {
            // The countdown starts at zero, so the first broadcast sends the index at once, then
            // every 20 ticks.
            cableSyncCountdown = CABLE_SYNC_TICKS;
            sendCableChannels(false);
        }
    }

    /** Re-push this duct's channel index to the opener; only pushes on change (unless {@code force}). */
    public void sendCableChannels(boolean force) {
        // On the client the player is not a ServerPlayer, so nothing is sent from there.
        if (!(player instanceof ServerPlayer serverPlayer) || serverPlayer.connection == null) {
            return;
        }

        CableChannelsPayload payload =
                ChannelRequests.cableChannels(this, Teams.teamOf(serverPlayer), serverPlayer.level().getServer());
        // cableChannelsSent starts null, so the first call always sends.
        if (force || !payload.equals(cableChannelsSent)) {
            cableChannelsSent = payload;
            PacketDistributor.sendToPlayer(serverPlayer, payload);
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Mode ids run from 10 and remove ids from 20, with priority at 30 and 31. Keep the number
        // of lines at 10 or fewer, or the ranges overlap.
        if (id >= BUTTON_CYCLE_MODE && id < BUTTON_CYCLE_MODE + Line.VALUES.length) {
            Line line = Line.byOrdinal(id - BUTTON_CYCLE_MODE);
            // The button id comes from the client, so the line may be missing.
            if (duct.has(line)) {
                SideMode mode = duct.mode(line, side);

                // Data only toggles between disabled and both directions.
                SideMode next = line == Line.DATA
                        ? (mode == SideMode.DISABLED ? SideMode.BOTH : SideMode.DISABLED)
                        : UtilityDuctBlockEntity.cycle(mode);

                duct.setMode(line, side, next);
            }
            // Handled even when the line is missing, so the id is not passed on.
            return true;
        }

        if (id >= BUTTON_REMOVE_LINE && id < BUTTON_REMOVE_LINE + Line.VALUES.length) {
            Line line = Line.byOrdinal(id - BUTTON_REMOVE_LINE);
            ItemStack drop = new ItemStack(duct.lineItem(line));

            // Server-authoritative: a line is only removed on the server.
            if (!player.level().isClientSide() && duct.removeLine(line)) {
                // Dropped at the player when the inventory is full.
                if (!player.getInventory().add(drop)) {
                    player.drop(drop, false);
                }

                // Stripping the last module removes the duct itself.
                if (duct.lines().isEmpty()) {
                    player.level().removeBlock(duct.getBlockPos(), false);
                }
            }
            // Returns true on the client as well, where nothing is removed.
            return true;
        }

        if (id != BUTTON_PRIORITY_DOWN && id != BUTTON_PRIORITY_UP) {
            return false;
        }

        // Both sides run this, so the client's value updates at once; the server's value is sent
        // on the next broadcast.
        duct.setPriority(side, duct.priority(side) + (id == BUTTON_PRIORITY_UP ? 1 : -1));
        data.set(DATA_PRIORITY, duct.priority(side));
        return true;
    }

    /**
     * Replaces one ghost slot of the filter. Only works while the duct has an
     * item line.
     */
    public boolean setFilter(int slot, ItemStack stack) {
        // Indices 0 to 8 are the ghost slots; any other index is refused.
        if (!duct.has(Line.ITEM) || slot < 0 || slot >= 9) {
            return false;
        }

        ((GhostSlot) slots.get(slot)).setGhost(stack);
        return true;
    }

    /**
     * Sets a filter slot from an item id; an empty id clears the slot.
     */
    public static boolean setFilterById(Player player, int slot, Optional<Identifier> item) {
        if (!(player.containerMenu instanceof UtilityDuctMenu menu) || !menu.stillValid(player)) {
            return false;
        }

        // An empty or unknown id gives an empty stack, which clears the slot.
        ItemStack stack = item.flatMap(BuiltInRegistries.ITEM::getOptional).map(ItemStack::new)
                .orElse(ItemStack.EMPTY);

        return menu.setFilter(slot, stack);
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        // Ghost slots never take or hand out the cursor item; only the filter changes.
        if (slotId >= 0 && slotId < 9) {
            // Right click clears; anything else copies the cursor item,
            // overwriting rather than stacking it in.
            boolean clear = clickType == ContainerInput.PICKUP && button == 1;
            setFilter(slotId, clear ? ItemStack.EMPTY : getCarried());
            return;
        }

        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click copies the stack into the first free filter slot instead
        // of moving it.
        if (index >= 9 && index < slots.size()) {
            ItemStack stack = slots.get(index).getItem();
            if (!stack.isEmpty()) {
                ItemSlots filter = filter();
                // When all nine filter slots are full, nothing is copied.
                for (int i = 0; i < 9; i++) {
                    if (filter.getStackInSlot(i).isEmpty()) {
                        setFilter(i, stack);
                        break;
                    }
                }
            }
        }

        // Always empty, so the vanilla shift-click loop stops after one pass.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Also fails once the duct block is gone, for example after its last line is removed.
        return stillValid(access, player, ServusLogisticsBlocks.UTILITY_DUCT.get());
    }
}
