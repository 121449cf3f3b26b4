package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.machine.menu.QuickMoves;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.foundation.upgrade.UpgradeSlots;
import io.github.velvonor.mc.servus.foundation.upgrade.Upgrades;
import io.github.velvonor.mc.servus.shuttles.lock.LockedSlots;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.packing.PackingStatusPayload;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/**
 * Opens on a {@link PackingStationBlockEntity}: read-only rows for what is
 * bound to storage and what is bound to the network (top), the station's
 * {@link Upgrades} row (middle), a status line and the player's inventory
 * (bottom). The storage rows are display-only.
 */
public class PackingStationMenu extends AbstractContainerMenu implements LockedMenu {
	public static final int COLUMNS = 9;
	public static final int FIRST_LABEL_Y = 18;

	private final PackingStationBlockEntity point;
	private final ContainerLevelAccess access;
	private final Player player;
	private final int toStorageSlots;
	private final int toNetworkSlots;
	private final int upgradeSlots;
	private final int upgradesLabelY;
	private final int upgradesY;
	private final int toStorageY;
	private final int toNetworkLabelY;
	private final int toNetworkY;
	private final int statusY;
	private final int inventoryY;
	private final int imageHeight;
	private final PayloadSync<PackingStatusPayload> sync;
	private final MenuLocks locks;

	/**
	 * A display-only slot: nothing can be picked up from it or placed into it.
	 */
	public static final class ReadOnlySlot extends ResourceHandlerSlot {
		public ReadOnlySlot(ItemSlots handler, int index, int x, int y) {
			super(handler, handler::set, index, x, y);
		}

		@Override
		public boolean mayPickup(Player player) {
			return false;
		}

		@Override
		public boolean mayPlace(ItemStack stack) {
			return false;
		}
	}

	/** Server constructor: backs the slots with the station's own handlers. */
	public PackingStationMenu(int containerId, Inventory playerInventory, PackingStationBlockEntity point) {
		this(containerId, playerInventory, point, point.buffer(), point.outgoing(), point.upgrades());
	}

	/** Lays out the rows for the given handlers; {@code point} may be null on the client. */
	private PackingStationMenu(int containerId, Inventory playerInventory, PackingStationBlockEntity point,
							   ItemSlots toStorage, ItemSlots toNetwork, ItemSlots upgrades) {
		super(ServusShuttlesMenus.PACKING_STATION.get(), containerId);
		// With immediate false the timer starts at zero, so the status is first checked on the
		// fifth broadcast and not when the menu opens.
		this.sync = new PayloadSync<>(5, false, this::status);
		this.point = point;
		this.player = playerInventory.player;
		// On the client the block entity may be missing, so the NULL access stands in and no block
		// check is done.
		this.access = point == null ? ContainerLevelAccess.NULL
			: ContainerLevelAccess.create(point.getLevel(), point.getBlockPos());
		this.toStorageSlots = toStorage.getSlots();
		this.toNetworkSlots = toNetwork.getSlots();
		this.upgradeSlots = upgrades.getSlots();
		this.toStorageY = FIRST_LABEL_Y + 10;
		// Each row is 18 pixels high and a 4-pixel gap comes before the next label. For example,
		// 10 storage slots make 2 rows: toStorageY 28, toNetworkLabelY 28 + 36 + 4 = 68,
		// toNetworkY 78.
		this.toNetworkLabelY = toStorageY + rows(toStorageSlots) * 18 + 4;
		this.toNetworkY = toNetworkLabelY + 10;
		this.upgradesLabelY = toNetworkY + rows(toNetworkSlots) * 18 + 4;
		this.upgradesY = upgradesLabelY + 10;
		// The upgrade row is always a single row, however many upgrade slots there are.
		this.statusY = upgradesY + 18 + 4;
		this.inventoryY = statusY + 22;
		// This is the inventory's 58 (three rows plus a gap), the hotbar's 18 and a 6-pixel bottom
		// margin.
		this.imageHeight = inventoryY + 58 + 18 + 6;

		// Slot order is fixed as storage buffer, network, upgrades, then player inventory.
		// upgradesStart and inventoryStart index into this order.
		addRow(toStorage, toStorageY);
		addRow(toNetwork, toNetworkY);
		for (int slot = 0; slot < upgradeSlots; slot++) {
			addSlot(new ResourceHandlerSlot(upgrades, upgrades::set, slot, 8 + slot * 18, upgradesY));
		}
		PlayerInventorySlots.add(this::addSlot, playerInventory, 8, inventoryY);
		// This is built after every slot is added, so the locks cover the whole list.
		this.locks = MenuLocks.of(slots);
	}

	private void addRow(ItemSlots handler, int y) {
		for (int slot = 0; slot < handler.getSlots(); slot++) {
			// Slots wrap after COLUMNS, so slot 9 starts the second row at x 8.
			addSlot(new ReadOnlySlot(handler, slot, 8 + (slot % COLUMNS) * 18, y + (slot / COLUMNS) * 18));
		}
	}

	private static int rows(int slots) {
		// This returns at least one row, so an empty handler still reserves its space. 9 slots
		// give 1 row and 10 give 2.
		return Math.max(1, (slots + COLUMNS - 1) / COLUMNS);
	}

	/** Client factory: rebuilds empty mirrors at the sizes the opening packet promised. */
	public static PackingStationMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
		// Fields must be read in the order writeOpening writes them.
		BlockPos pos = buf.readBlockPos();
		int toStorage = buf.readVarInt();
		int toNetwork = buf.readVarInt();
		int upgrades = buf.readVarInt();
		PackingStationBlockEntity point = playerInventory.player.level().getBlockEntity(pos) instanceof PackingStationBlockEntity found ? found : null;
		// Mirrors are sized from the packet so client slot indexes line up with the server's.
		return new PackingStationMenu(containerId, playerInventory, point, new LockedSlots(toStorage), new LockedSlots(toNetwork), new UpgradeSlots(upgrades, null));
	}

	/**
	 * The field order must match fromNetwork.
	 */
	public static void writeOpening(RegistryFriendlyByteBuf buf, PackingStationBlockEntity point) {
		buf.writeBlockPos(point.getBlockPos());
		buf.writeVarInt(point.buffer().getSlots());
		buf.writeVarInt(point.outgoing().getSlots());
		buf.writeVarInt(point.upgrades().getSlots());
	}

	/** Number of storage-buffer slots, shown across the top of the screen. */
	public int toStorageSlots() {
		return toStorageSlots;
	}

	/** Number of outgoing slots bound for the network, shown below the storage-buffer rows. */
	public int toNetworkSlots() {
		return toNetworkSlots;
	}

	/** The top y of the storage-buffer row. */
	public int toStorageY() {
		return toStorageY;
	}

	/** The y of the to-network label, where {@link #toNetworkY()}'s row starts directly below. */
	public int toNetworkLabelY() {
		return toNetworkLabelY;
	}

	/** The top y of the row holding what is bound for the network. */
	public int toNetworkY() {
		return toNetworkY;
	}

	/** Number of upgrade slots the station carries. */
	public int upgradeSlots() {
		return upgradeSlots;
	}

	/** The y of the "upgrades" label, where {@link #upgradesY}'s row starts directly below. */
	public int upgradesLabelY() {
		return upgradesLabelY;
	}

	/** The top y of the upgrade row. */
	public int upgradesY() {
		return upgradesY;
	}

	/**
	 * This is the index of the first upgrade slot, right after both read-only rows.
	 */
	public int upgradesStart() {
		return toStorageSlots + toNetworkSlots;
	}

	/** The y of the status line, below the upgrade row. */
	public int statusY() {
		return statusY;
	}

	public int inventoryY() {
		return inventoryY;
	}

	public int hotbarY() {
		// The hotbar sits below three inventory rows of 18 plus a 4-pixel gap.
		return inventoryY + 58;
	}

	public int imageHeight() {
		return imageHeight;
	}

	/**
	 * This is the index of the first player inventory slot.
	 */
	public int inventoryStart() {
		return toStorageSlots + toNetworkSlots + upgradeSlots;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// Read-only rows and out-of-range indexes never shift-click.
		if (index < upgradesStart() || index >= slots.size()) {
			return ItemStack.EMPTY;
		}
		Slot slot = slots.get(index);
		if (!slot.hasItem()) {
			return ItemStack.EMPTY;
		}
		ItemStack stack = slot.getItem();
		ItemStack copy = stack.copy();
		if (index < inventoryStart()) {
			// With reverse true, the inventory fills from its last slot backwards.
			if (!moveItemStackTo(stack, inventoryStart(), slots.size(), true)) {
				return ItemStack.EMPTY;
			}
		} else if (!Upgrades.isUpgrade(stack) || !moveItemStackTo(stack, upgradesStart(), inventoryStart(), false)) {
			return ItemStack.EMPTY;
		}
		QuickMoves.settle(slot, stack);
		return copy;
	}

	@Override
	public boolean stillValid(Player player) {
		return stillValid(access, player, ServusShuttlesBlocks.PACKING_STATION.get());
	}

	@Override
	public void broadcastChanges() {
		super.broadcastChanges();
		// Only a menu opened on a real block entity pushes status and locks.
		if (point != null) {
			sync.tick(player);
			locks.tick(player, containerId, point::network);
		}
	}

	@Override
	public MenuLocks locks() {
		return locks;
	}

	private PackingStatusPayload status() {
		return point.status();
	}
}
