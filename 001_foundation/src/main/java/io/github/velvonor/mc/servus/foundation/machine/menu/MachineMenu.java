package io.github.velvonor.mc.servus.foundation.machine.menu;

import io.github.velvonor.mc.servus.foundation.block.SideConfigMenus;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.MachineStatus;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Base menu for machines: a machine's own slots, then the player's inventory and hotbar, with shift-click moving
 * stacks between the two.
 *
 * <p>Progress, fuel, energy, fluid and side-config state are read from a {@link ContainerData} synced from the block
 * entity.
 */
public abstract class MachineMenu extends AbstractContainerMenu {
    /**
     * Set before addMachineSlots() runs so that subclass overrides can read it.
     */
    protected final MachineBlockEntity machine;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final Block block;
    /** Index where the player's inventory begins — shift-click moves use this to tell machine slots from theirs. */
    private final int machineSlots;
    public static final int SIDE_BUTTON_FIRST = 1000;

    protected MachineMenu(MenuType<?> type, int containerId, Inventory playerInventory, MachineBlockEntity machine) {
        // The server uses the block entity's live data. The client constructors pass a local
        // SimpleContainerData that the sync fills.
        this(type, containerId, playerInventory, machine, machine.containerData());
    }

    protected MachineMenu(MenuType<?> type, int containerId, Inventory playerInventory, MachineBlockEntity machine,
            ContainerData data) {
        super(type, containerId);
        this.machine = machine;
        this.data = data;
        this.access = ContainerLevelAccess.create(machine.getLevel(), machine.getBlockPos());
        this.block = machine.getBlockState().getBlock();

        // Machine slots go first so that indices 0 to machineSlots-1 are the machine's; the count
        // is taken before the player slots are added.
        addMachineSlots();
        machineSlots = slots.size();
        // quickMoveStack assumes this adds 27 main slots and then 9 hotbar slots.
        PlayerInventorySlots.add(this::addSlot, playerInventory, playerInventoryX(), playerInventoryY());
        // Registers every data index for syncing, so client and server data should have the same
        // count.
        addDataSlots(data);
    }

    /** Reads the position a machine menu is opened for and looks up its block entity. */
    protected static MachineBlockEntity readMachine(Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // Throws instead of returning null, so the menu is never built without a machine.
        if (playerInventory.player.level().getBlockEntity(pos) instanceof MachineBlockEntity machine) {
            return machine;
        }
        throw new IllegalStateException("No machine at " + pos);
    }

    /** A client-side data stand-in with only the generic slots. */
    protected static ContainerData clientData() {
        // 19 generic slots: 0 progress, 1 work, 2 burn time, 3 burn duration, 4 energy, 5
        // capacity, 6 status, 7–12 item sides, 13–18 fluid sides.
        return clientData(19);
    }

    /** A client-side data stand-in sized for the machine's own {@code data()} slots. */
    protected static ContainerData clientData(int count) {
        return new SimpleContainerData(count);
    }

    /** Each machine lays out its own slots and calls {@code addSlot} from here. */
    protected abstract void addMachineSlots();

    protected int playerInventoryX() {
        return 8;
    }

    protected int playerInventoryY() {
        return 84;
    }

    public MachineBlockEntity machine() {
        return machine;
    }

    /** The synced data, for a screen to read more than the generic getters expose. */
    protected ContainerData data() {
        return data;
    }

    /** Progress, scaled to {@code pixels} for an arrow. Zero when there is no work. */
    public int progressScaled(int pixels) {
        int work = data.get(1);
        int progress = data.get(0);
        // Integer division: progress 50 of 200 at 24 pixels gives 6.
        return work <= 0 ? 0 : progress * pixels / work;
    }

    /** Whether fuel is burning, to light a flame icon. */
    public boolean isBurning() {
        return data.get(2) > 0;
    }

    /** Remaining fuel, scaled to {@code pixels} for a vertical gauge; an unknown duration counts as 200. */
    public int burnScaled(int pixels) {
        int duration = data.get(3);
        int time = data.get(2);
        // With a burn time of 100 and a fallback duration of 200, a 14-pixel gauge shows 7.
        if (duration <= 0) {
            duration = 200;
        }
        return time * pixels / duration;
    }

    /** Stored energy. */
    public int energyStored() {
        return data.get(4);
    }

    public int energyCapacity() {
        return data.get(5);
    }

    /** Energy buffer fill, scaled to {@code pixels} for a vertical gauge. */
    public int energyScaled(int pixels) {
        int capacity = energyCapacity();
        // The long product avoids int overflow: 200,000,000 stored × 14 pixels is larger than
        // Integer.MAX_VALUE.
        return capacity <= 0 ? 0 : (int) ((long) energyStored() * pixels / capacity);
    }

    /** A data slot, or {@code 0} when this menu's data has fewer slots. */
    private int dataOrZero(int index) {
        // Lets the shared getters work on menus whose data stops at 19 or 20 slots.
        return index < data.getCount() ? data.get(index) : 0;
    }

    /** Whether this machine has a fluid buffer — what a screen asks before drawing a tank. */
    public boolean hasFluid() {
        // True only when slot 23 exists, which means at least 24 slots.
        return data.getCount() > 23;
    }

    /** The stored fluid. Empty when dry or when there is no tank. */
    public FluidStack fluid() {
        int amount = dataOrZero(20);
        Fluid fluid = BuiltInRegistries.FLUID.byId(dataOrZero(22));
        // A zero amount or the empty fluid gives FluidStack.EMPTY, so screens need no separate dry
        // check.
        return amount > 0 && fluid != Fluids.EMPTY ? new FluidStack(fluid, amount) : FluidStack.EMPTY;
    }

    public int fluidCapacity() {
        return dataOrZero(21);
    }

    /** Whether the machine's source is valid; {@code false} when the data has no such slot. */
    public boolean sourceValid() {
        return dataOrZero(23) != 0;
    }

    /** The machine's current status. */
    public MachineStatus machineStatus() {
        // Unguarded because slot 6 is always among the generic 19.
        return MachineStatus.byOrdinal(data.get(6));
    }

    /** The restart level, or {@code 0} when the data has no such slot. */
    public int restartLevel() {
        return dataOrZero(19);
    }

    /** The item side mode of one {@code side} — the screen draws the button from this. */
    public SideMode sideMode(RelativeSide side) {
        // With six sides, item modes fill slots 7–12 and fluid settings start at 13.
        return SideMode.byOrdinal(data.get(7 + side.ordinal()));
    }

    /** The fluid side setting of one {@code side}. */
    public int fluidSide(RelativeSide side) {
        return data.get(13 + side.ordinal());
    }

    /** A side-config button press: server-authoritative, applied to the block entity. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Runs on the server, where changes go to the block entity and come back through the
        // synced data.
        RelativeSide side = SideConfigMenus.sideOf(id);
        if (side != null) {
            machine.cycleSide(side);
            return true;
        }
        RelativeSide fluidSide = SideConfigMenus.fluidSideOf(id);
        // Fluid buttons do nothing on machines without fluid sides; unknown ids return false.
        if (fluidSide != null && machine.fluidSides() != null) {
            machine.cycleFluidSide(fluidSide);
            return true;
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block at that position is no longer `block` or the player is
        // out of reach.
        return stillValid(access, player, block);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int invStart = machineSlots;
        // With machineSlots 1, main slots are 1–27, the hotbar is 28–36, and end is 37
        // (exclusive).
        int hotbarStart = machineSlots + 27;
        int end = machineSlots + 36;

        if (index < machineSlots) {
            // Machine -> inventory, filling from the end.
            if (!moveItemStackTo(stack, invStart, end, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, machineSlots, false)) {
            // Inventory -> machine failed: move between main inventory and hotbar instead.
            if (index < hotbarStart) {
                if (!moveItemStackTo(stack, hotbarStart, end, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(stack, invStart, hotbarStart, false)) {
                return ItemStack.EMPTY;
            }
        }

        QuickMoves.settle(slot, stack);
        // Nothing moved, so return EMPTY; this ends the shift-click repeat loop.
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return copy;
    }
}
