/*
 * Ties a crafting station block entity to one player's open screen. It adds nine input slots in a
 * 3x3 grid, four output slots that only allow taking, and then the player inventory, in that
 * order; the start index of each range is stored for shift-click routing. On the server,
 * broadcastChanges copies the station's progress, work ticks and power-wait state into data slots,
 * and the client reads them back through the getters. Side-config data is synced the same way, and
 * menu button ids cycle a side's mode on the server.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.block.SideConfigData;
import io.github.velvonor.mc.servus.foundation.block.SideConfigMenus;
import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.machine.menu.QuickMoves;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.shuttles.crafting.CraftingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/**
 * The crafting station's face: 3x3 inputs, a job list down the middle of the face, four outputs, and the
 * player inventory below — plus the progress bar painted on the face between the job and the
 * outputs.
 */
public class CraftingStationMenu extends AbstractContainerMenu {

    public static final int WIDTH = 200;
    public static final int HEIGHT = 166;

    public static final int INPUTS_X = 8;
    public static final int INPUTS_Y = 17;
    /** The job list, listed down the middle of the face (three visible rows). */
    public static final int JOB_X = 72;
    public static final int JOB_Y = 17;
    public static final int JOB_WIDTH = 58;
    public static final int JOB_HEIGHT = 54;
    /** The progress strip, painted just right of the job list. */
    public static final int PROGRESS_X = 114;
    public static final int PROGRESS_Y = 44;
    public static final int OUTPUTS_X = 140;
    public static final int OUTPUTS_Y = 26;
    public static final int INVENTORY_X = 20;
    public static final int INVENTORY_Y = 84;

    private final CraftingStationBlockEntity station;
    private final ContainerLevelAccess access;
    private final Player player;
    /**
     * Slot-range boundaries: inputs are [inputsStart, outputsStart), outputs are [outputsStart,
     * inventoryStart), and the player inventory runs from inventoryStart to the end.
     */
    private final int inputsStart;
    private final int outputsStart;
    private final int inventoryStart;

    /**
     * Standalone data slots hold plain ints with no backing object; the server fills them in
     * broadcastChanges and the client reads them through the getters.
     */
    private final DataSlot progress = DataSlot.standalone();
    private final DataSlot workTicks = DataSlot.standalone();
    private final DataSlot noPower = DataSlot.standalone();

    public CraftingStationMenu(int containerId, Inventory playerInventory, CraftingStationBlockEntity station) {
        super(ServusShuttlesMenus.CRAFTING_STATION.get(), containerId);
        this.station = station;
        this.player = playerInventory.player;
        this.access = ContainerLevelAccess.create(station.getLevel(), station.getBlockPos());

        // Nothing has been added yet, so this is 0. Input i sits at column i % 3 and row i / 3;
        // for i = 5 that gives x = 8 + 2*18 = 44 and y = 17 + 18 = 35.
        inputsStart = slots.size();
        for (int i = 0; i < 9; i++) {
            ItemSlots inputs = station.inputs();
            addSlot(new ResourceHandlerSlot(inputs, inputs::set, i, INPUTS_X + (i % 3) * 18, INPUTS_Y + (i / 3) * 18));
        }
        outputsStart = slots.size();
        for (int i = 0; i < 4; i++) {
            ItemSlots outputs = station.outputs();
            // The outputs form a 2x2 grid; i = 3 lands at x = 140 + 18 = 158, y = 26 + 18 = 44.
            // Because mayPlace returns false, players can only take from these slots.
            addSlot(new ResourceHandlerSlot(outputs, outputs::set, i, OUTPUTS_X + (i % 2) * 18, OUTPUTS_Y + (i / 2) * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });
        }
        inventoryStart = slots.size();
        PlayerInventorySlots.add(this::addSlot, playerInventory, INVENTORY_X, INVENTORY_Y);

        // Registration order sets each data slot's index. Client and server build the menu through
        // this same constructor, so the order matches on both sides.
        addDataSlot(progress);
        addDataSlots(new SideConfigData(station.sideConfig()));
        addDataSlot(workTicks);
        addDataSlot(noPower);
    }

    /** Client constructor: reads the station position from the open packet. */
    public static CraftingStationMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        // Looks up the block entity at that position in the client's own level and fails loudly if
        // it is not a crafting station.
        BlockPos pos = buf.readBlockPos();
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(pos);
        if (blockEntity instanceof CraftingStationBlockEntity station) {
            return new CraftingStationMenu(containerId, playerInventory, station);
        }
        throw new IllegalStateException("No crafting station at " + pos);
    }

    public CraftingStationBlockEntity station() {
        return station;
    }

    public SideMode sideMode(RelativeSide side) {
        return station.sideConfig().mode(side);
    }

    public int inventoryStart() {
        return inventoryStart;
    }

    public int progress() {
        return progress.get();
    }

    public int workTicks() {
        return workTicks.get();
    }

    public boolean waitingForPower() {
        // The flag travels as an int: 1 while the station waits for power, 0 otherwise.
        return noPower.get() != 0;
    }

    @Override
    public void broadcastChanges() {
        // Only the server has live station state. It refreshes the data slots here, just before
        // super sends whatever changed.
        if (!player.level().isClientSide()) {
            progress.set(station.progress());
            workTicks.set(station.workTicks());
            noPower.set(station.waitingForPower() ? 1 : 0);
        }
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Clicks are acted on only on the server. An id that SideConfigMenus does not map to a
        // side yields null and is refused.
        if (player.level().isClientSide()) {
            return false;
        }
        RelativeSide side = SideConfigMenus.sideOf(id);
        if (side != null) {
            station.cycleSide(side);
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // inputsStart is 0, so this check just rejects indices outside the slot list.
        if (index < inputsStart || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;
        // Stacks from input or output slots go to the player inventory, trying its last slots
        // first.
        if (index < inventoryStart) {
            moved = moveItemStackTo(stack, inventoryStart, slots.size(), true);
        } else {
            // Only items the station uses go into the grid.
            if (!station.uses(stack)) {
                return ItemStack.EMPTY;
            }
            // Player stacks go only into the input range; the upper bound outputsStart keeps them
            // out of the output slots.
            moved = moveItemStackTo(stack, inputsStart, outputsStart, false);
        }
        // Returning EMPTY tells the caller nothing moved, which ends repeated shift-click moves.
        if (!moved) {
            return ItemStack.EMPTY;
        }
        QuickMoves.settle(slot, stack);
        // A non-empty return holding the stack as it was before the move signals that something
        // moved.
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block at the stored position is no longer a crafting station or
        // the player is out of reach.
        return stillValid(access, player, ServusShuttlesBlocks.CRAFTING_STATION.get());
    }
}
