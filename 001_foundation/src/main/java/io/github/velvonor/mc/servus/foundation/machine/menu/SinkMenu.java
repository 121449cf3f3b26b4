/*
 * Container menu for the sink machine, built two ways. On the server it reads the block entity's
 * live state through a read-only ContainerData. On the client it is rebuilt from an opening packet
 * that writeOpening writes and fromNetwork reads, with empty slot handlers that slot sync then
 * fills. Slots are added as buffer, then upgrades, then player inventory, and quickMoveStack
 * depends on that order. Values wider than 16 bits, such as tank capacity and fluid amounts, are
 * split by half on the server and rejoined by whole on the client.
 */
package io.github.velvonor.mc.servus.foundation.machine.menu;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkBatch;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkBlock;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkCapacity;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkRates;
import io.github.velvonor.mc.servus.foundation.machine.sink.SinkStatsManager;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.upgrade.CapacityUpgradeSlots;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

public class SinkMenu extends AbstractContainerMenu {

    public static final int WIDTH = 176;
    public static final int BUFFER_X = 8;
    public static final int BUFFER_Y = 18;
    public static final int TANK_X = 138;
    public static final int TANK_WIDTH = 30;
    public static final int TANK_HEIGHT = 18;
    public static final int BAR_X = 7;
    public static final int BAR_Y = 92;
    public static final int BAR_WIDTH = 162;
    public static final int RATES_Y = 100;
    public static final int MESSAGE_Y = 110;
    public static final int INVENTORY_Y = 120;
    public static final int IMAGE_HEIGHT = 200;
    public static final int TAB_X = 172;
    public static final int TAB_Y = 18;
    public static final int TAB_WIDTH = 30;
    public static final int UPGRADE_X = 180;
    public static final int UPGRADE_Y = 26;

    /// How long, in ticks, the refusal notice stays up after an upgrade removal is refused.
    private static final int REFUSED_TICKS = 100;

    /**
     * Data layout: indices 0 to 6 hold single values, 7 and 8 hold the low and high halves of tank
     * capacity, and from 9 on each tank takes three entries: fluid registry id, amount low half,
     * amount high half.
     */
    private static final int DATA_HEIGHT = 0;
    private static final int DATA_ITEMS = 1;
    private static final int DATA_FLUID = 2;
    private static final int DATA_ENERGY = 3;
    private static final int DATA_OPEN_ROWS = 4;
    private static final int DATA_TO_BATCH = 5;
    private static final int DATA_REMOVABLE = 6;
    private static final int DATA_CAPACITY = 7;
    private static final int DATA_TANKS = 9;
    private static final int DATA_PER_TANK = 3;

    private final SinkBlockEntity sink;
    private final ContainerLevelAccess access;
    private final Player player;
    private final ContainerData data;
    private final SinkCapacity capacity;
    private final ItemSlots items;
    private final int bufferSlots;
    private final int upgradeSlots;

    /**
     * Starts far enough in the past that upgradeJustRefused reports false until the first refusal.
     */
    private long refusedAt = -4611686018427387904L;

    // Server side, backed by the block entity's live state.
    public SinkMenu(int containerId, Inventory playerInventory, SinkBlockEntity sink) {
        this(containerId, playerInventory,
                ContainerLevelAccess.create(sink.getLevel(), sink.getBlockPos()), sink,
                sink.capacity(), sink.items(), sink.upgrades(), serverData(sink));
    }

    /**
     * The server passes the live sink, and the client passes null for it, so any use of sink here
     * or later must allow null.
     */
    private SinkMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access,
                     SinkBlockEntity sink, SinkCapacity capacity, ItemSlots items,
                     ItemSlots upgrades, ContainerData data) {
        super(MachineContent.SINK_MENU.get(), containerId);
        this.sink = sink;
        this.access = access;
        this.player = playerInventory.player;
        this.capacity = capacity;
        this.items = items;
        this.data = data;
        this.bufferSlots = items.getSlots();
        this.upgradeSlots = upgrades.getSlots();

        for (int slot = 0; slot < bufferSlots; slot++) {
            // For example, with 9 slots per row and rowOf giving row 2 for slot 20, the column is
            // 20 − 18 = 2, so x = 8 + 36 = 44 and y = 18 + 36 = 54.
            int row = capacity.rowOf(slot);
            int column = slot - row * capacity.slotsPerRow();
            addSlot(new BufferSlot(items, slot, BUFFER_X + column * 18, BUFFER_Y + row * 18));
        }

        // Upgrade slots stack in a single column.
        for (int slot = 0; slot < upgradeSlots; slot++) {
            // Each upgrade slot sits 18 pixels below the last, so slot 1 is at y = 26 + 18 = 44.
            addSlot(new UpgradeSlot(upgrades, slot, UPGRADE_X, UPGRADE_Y + slot * 18));
        }

        // Player inventory slots come after all machine slots, which is why quickMoveStack treats
        // every index from bufferSlots + upgradeSlots up as the player's.
        PlayerInventorySlots.add(this::addSlot, playerInventory, BUFFER_X, INVENTORY_Y);

        // Registers every data index for syncing, so the client's SimpleContainerData must have
        // the same count as the server's dataCount.
        addDataSlots(data);
    }

    // Client side, rebuilt from the opening packet.
    public static SinkMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        // Reads in exactly the order writeOpening writes: position, then slots per row, then
        // upgrade slots.
        BlockPos pos = buf.readBlockPos();
        SinkCapacity capacity = new SinkCapacity(buf.readVarInt(), buf.readVarInt());
        return new SinkMenu(containerId, playerInventory,
                ContainerLevelAccess.create(playerInventory.player.level(), pos), null, capacity,
                new ItemSlots(capacity.maxSlots()), new CapacityUpgradeSlots(capacity.upgradeSlots(), null),
                new SimpleContainerData(dataCount(capacity)));
    }

    /**
     * Must stay in step with fromNetwork, which reads these three values back in this order.
     */
    public static void writeOpening(RegistryFriendlyByteBuf buf, SinkBlockEntity sink) {
        buf.writeBlockPos(sink.getBlockPos());
        buf.writeVarInt(sink.capacity().slotsPerRow());
        buf.writeVarInt(sink.capacity().upgradeSlots());
    }

    // The fixed fields, then one group per tank.
    private static int dataCount(SinkCapacity capacity) {
        // There is one tank group per row, so with 4 rows the count is 9 + 4 × 3 = 21.
        return DATA_TANKS + capacity.maxRows() * DATA_PER_TANK;
    }

    /// Read live from the block entity; writes are ignored.
    private static ContainerData serverData(SinkBlockEntity sink) {
        // Every get recomputes from the sink and the global stats, so nothing here is cached
        // between syncs.
        return new ContainerData() {
            @Override
            public int get(int index) {
                SinkRates rates = SinkStatsManager.INSTANCE.stats().rates();
                int height = sink.chimneyHeight();
                return switch (index) {
                    case DATA_HEIGHT -> height;
                    case DATA_ITEMS -> rates.itemsDisplay(height);
                    case DATA_FLUID -> rates.fluidDisplay(height);
                    case DATA_ENERGY -> rates.energyDisplay(height);
                    case DATA_OPEN_ROWS -> sink.openRows();
                    case DATA_TO_BATCH -> sink.ticksToBatch();
                    case DATA_REMOVABLE -> sink.canRemoveUpgrade() ? 1 : 0;
                    // Index 7 gives the low half (7 − 7 = 0) and index 8 gives the high half (8 −
                    // 7 = 1).
                    case DATA_CAPACITY, DATA_CAPACITY + 1 ->
                            half(sink.tankCapacity(), index - DATA_CAPACITY);
                    // Every index from 9 on is a tank entry. For example, index 13 gives offset 4,
                    // which is tank 1, part 1: the low half of its amount.
                    default -> tankData(sink, index - DATA_TANKS);
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return dataCount(sink.capacity());
            }
        };
    }

    private static int tankData(SinkBlockEntity sink, int offset) {
        FluidStack fluid = sink.tank(offset / DATA_PER_TANK);
        return switch (offset % DATA_PER_TANK) {
            // The client turns this id back into a fluid with byId in fluid().
            case 0 -> BuiltInRegistries.FLUID.getId(fluid.getFluid());
            case 1 -> half(fluid.getAmount(), 0);
            default -> half(fluid.getAmount(), 1);
        };
    }

    /// Returns the low (0) or high (1) 16 bits of the value as raw bits.
    private static int half(int value, int which) {
        // For example, 70000 splits into low 4464 and high 1, because 70000 = 65536 + 4464.
        return which == 0 ? value & 0xFFFF : value >>> 16;
    }

    private int whole(int index) {
        // Masking drops any sign extension picked up in transit, so halves 4464 and 1 rebuild 1 <<
        // 16 | 4464 = 70000.
        return (data.get(index + 1) & 0xFFFF) << 16 | data.get(index) & 0xFFFF;
    }

    /**
     * Writes go through the handler's set method. A slot in a row past the open count is inactive
     * and refuses placement, so closed rows neither show nor take items.
     */
    private final class BufferSlot extends ResourceHandlerSlot {
        BufferSlot(ItemSlots items, int slot, int x, int y) {
            super(Objects.requireNonNull(items), items::set, slot, x, y);
        }

        @Override
        public boolean isActive() {
            return isSlotOpen(getContainerSlot());
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return isActive() && super.mayPlace(stack);
        }
    }

    /**
     * Pickup is refused while the slot holds an item and the synced removable flag is 0. Each
     * refusal stamps the current game time, which drives upgradeJustRefused.
     */
    private final class UpgradeSlot extends ResourceHandlerSlot {
        UpgradeSlot(ItemSlots upgrades, int slot, int x, int y) {
            super(Objects.requireNonNull(upgrades), upgrades::set, slot, x, y);
        }

        @Override
        public boolean mayPickup(Player player) {
            if (hasItem() && !canRemoveUpgrade()) {
                refusedAt = player.level().getGameTime();
                return false;
            }
            return true;
        }
    }

    public SinkCapacity capacity() {
        return capacity;
    }

    public int bufferSlots() {
        return bufferSlots;
    }

    public int upgradeSlots() {
        return upgradeSlots;
    }

    public int chimneyHeight() {
        return data.get(DATA_HEIGHT);
    }

    public int itemRate() {
        return data.get(DATA_ITEMS);
    }

    public int fluidRate() {
        return data.get(DATA_FLUID);
    }

    public int energyRate() {
        return data.get(DATA_ENERGY);
    }

    public int openRows() {
        return data.get(DATA_OPEN_ROWS);
    }

    public int maxRows() {
        return capacity.maxRows();
    }

    public boolean isSlotOpen(int slot) {
        // A slot is open when its row index is below the synced open-row count, so with 2 open
        // rows, only rows 0 and 1 are usable.
        return capacity.rowOf(slot) < openRows();
    }

    public int ticksToBatch() {
        return data.get(DATA_TO_BATCH);
    }

    public boolean canRemoveUpgrade() {
        return data.get(DATA_REMOVABLE) != 0;
    }

    public boolean active() {
        // Reads the ACTIVE property of the block at the menu's position. It is false when there is
        // no level or the block lacks the property.
        return access.evaluate((level, pos) -> {
            BlockState state = level.getBlockState(pos);
            return state.hasProperty(SinkBlock.ACTIVE) && state.getValue(SinkBlock.ACTIVE);
        }, false);
    }

    public boolean upgradeJustRefused() {
        // True for 100 ticks after the last refused pickup, measured on the player's level clock.
        return player.level().getGameTime() - refusedAt < REFUSED_TICKS;
    }

    public int tankCapacity() {
        return whole(DATA_CAPACITY);
    }

    public FluidStack fluid(int tank) {
        // For example, tank 2 starts at 9 + 6 = 15, with its id at 15 and its amount halves at 16
        // and 17.
        int base = DATA_TANKS + tank * DATA_PER_TANK;
        Fluid fluid = BuiltInRegistries.FLUID.byId(data.get(base));
        int amount = whole(base + 1);
        // An empty fluid or an amount of zero or less yields FluidStack.EMPTY rather than a stack.
        return fluid == Fluids.EMPTY || amount <= 0 ? FluidStack.EMPTY : new FluidStack(fluid, amount);
    }

    /// Which buffer slots the next batch will absorb, so the screen can mark them.
    public boolean[] nextBatchSlots() {
        // Item counts come from this menu's own handler, which on the client is the synced copy.
        var counts = new int[bufferSlots];
        for (int slot = 0; slot < bufferSlots; slot++) {
            counts[slot] = items.getStackInSlot(slot).getCount();
        }
        int rate = itemRate();
        // A negative item rate is treated as an unlimited budget.
        double budget = rate < 0 ? Double.POSITIVE_INFINITY : rate;
        var taken = SinkBatch.plan(counts, budget);
        var marked = new boolean[bufferSlots];
        for (int slot = 0; slot < bufferSlots; slot++) {
            // A slot is marked when the plan takes at least one item from it.
            marked[slot] = taken[slot] > 0;
        }
        return marked;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the sink's structure is no longer formed.
        return (sink == null || SinkBlock.isFormed(sink.getBlockState()))
                && stillValid(access, player, MachineContent.SINK.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        // The copy is taken first because moveItemStackTo shrinks the stack in place. Returning
        // EMPTY whenever nothing moved ends the shift-click loop.
        ItemStack original = stack.copy();

        int machine = bufferSlots + upgradeSlots;
        if (index < machine) {
            // Machine slots empty into the player inventory, which is filled from its end first.
            if (!moveItemStackTo(stack, machine, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.is(ServusFoundationItems.CAPACITY_UPGRADE.get())) {
            // Capacity upgrades go only to the upgrade slots, and other items go to the buffer,
            // where closed rows refuse them through mayPlace.
            if (!moveItemStackTo(stack, bufferSlots, machine, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, bufferSlots, false)) {
            return ItemStack.EMPTY;
        }
        QuickMoves.settle(slot, stack);
        return original;
    }
}
