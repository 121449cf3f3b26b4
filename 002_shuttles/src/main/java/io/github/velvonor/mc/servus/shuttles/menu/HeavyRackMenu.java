/*
 * Shows one grid over every heavy rack in the clicked section. The server collects the racks and
 * their item handlers and writes their positions and slot counts for the client. The client
 * rebuilds the same slot layout and puts LockedSlots wherever its local rack is missing or has a
 * different size, so slot indices agree on both sides. Rack slots come first, nine per row, with
 * the player inventory below. The menu stays open only while every captured rack remains in place
 * and the section is unchanged.
 */
package io.github.velvonor.mc.servus.shuttles.menu;

import io.github.velvonor.mc.servus.foundation.machine.menu.PlayerInventorySlots;
import io.github.velvonor.mc.servus.foundation.machine.menu.QuickMoves;
import io.github.velvonor.mc.servus.foundation.transfer.ItemSlots;
import io.github.velvonor.mc.servus.shuttles.lock.LockedSlots;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlock;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/**
 * Shows every rack of the clicked section in one grid.
 */
public class HeavyRackMenu extends AbstractContainerMenu implements LockedMenu {

  private static final int COLUMNS = 9;

  private final Level level;
  private final BlockPos clicked;
  private final ContainerLevelAccess access;
  /** Rack positions of the section, in slot order. */
  private final List<BlockPos> bays;
  /** Entries are null where the client could not match a rack. */
  private final List<HeavyRackBlockEntity> racks;
  private final int rackSlots;
  private final Player player;
  private final MenuLocks locks;

  private HeavyRackMenu(int containerId, Inventory inventory, BlockPos clicked, List<BlockPos> bays,
          List<HeavyRackBlockEntity> racks, List<ItemSlots> handlers) {
    super(ServusShuttlesMenus.HEAVY_RACK.get(), containerId);
    this.level = inventory.player.level();
    this.clicked = clicked;
    this.access = ContainerLevelAccess.create(level, clicked);
    // An immutable copy; stillValid compares it with a freshly computed section.
    this.bays = List.copyOf(bays);
    // A mutable copy is used because entries may be null, which List.copyOf rejects.
    this.racks = new ArrayList<>(racks);

    // The index runs on across handlers. Example: with two 27-slot racks, indices run 0–53, and
    // index 30 sits at column 3, row 3, which is x 62, y 72.
    int index = 0;
    for (ItemSlots handler : handlers) {
      for (int slot = 0; slot < handler.getSlots(); slot++, index++) {
        addSlot(new ResourceHandlerSlot(handler,
                (i, resource, amount) -> handler.set(i, resource, amount), slot,
                8 + (index % COLUMNS) * 18, 18 + (index / COLUMNS) * 18));
      }
    }
    // The total number of rack slots, which is the boundary quickMoveStack uses between racks and
    // player.
    this.rackSlots = index;
    this.player = inventory.player;

    // The inventory starts 14 pixels below the last rack row. Example: 6 rows give 18 + 108 + 14 =
    // 140.
    PlayerInventorySlots.add(this::addSlot, inventory, 8, 18 + rows() * 18 + 14);
    // Index-based, so it must come after every slot exists.
    this.locks = MenuLocks.of(slots);
  }

  /** Server side: opens the menu over every rack in the clicked section. */
  public static HeavyRackMenu forSection(int containerId, Inventory inventory, HeavyRackBlockEntity clickedRack) {
    Level level = clickedRack.getLevel();
    BlockPos clicked = clickedRack.getBlockPos();
    List<BlockPos> bays = new ArrayList<>();
    List<HeavyRackBlockEntity> racks = new ArrayList<>();
    List<ItemSlots> handlers = new ArrayList<>();
    // Only positions that hold a heavy rack are kept, so bays, racks and handlers stay the same
    // length and order.
    for (BlockPos bay : sectionOf(level, clicked)) {
      if (level.getBlockEntity(bay) instanceof HeavyRackBlockEntity rack) {
        bays.add(bay);
        racks.add(rack);
        handlers.add(rack.items());
      }
    }
    // No rack found in the section: fall back to the clicked rack alone.
    if (bays.isEmpty()) {
      bays.add(clicked);
      racks.add(clickedRack);
      handlers.add(clickedRack.items());
    }
    return new HeavyRackMenu(containerId, inventory, clicked, bays, racks, handlers);
  }

  /** Without a level, the clicked position stands alone. */
  private static List<BlockPos> sectionOf(Level level, BlockPos clicked) {
    // HeavyRackBlock.section needs a level, so a null level yields just the clicked position.
    return level == null ? List.of(clicked) : HeavyRackBlock.section(level, clicked);
  }

  /**
   * Builds the bay list the same way forSection does and sends each slot count so the client can
   * size its placeholders.
   */
  public static void writeSection(RegistryFriendlyByteBuf buf, Level level, BlockPos clicked) {
    buf.writeBlockPos(clicked);
    List<BlockPos> bays = new ArrayList<>();
    List<Integer> sizes = new ArrayList<>();
    for (BlockPos bay : sectionOf(level, clicked)) {
      if (level.getBlockEntity(bay) instanceof HeavyRackBlockEntity rack) {
        bays.add(bay);
        sizes.add(rack.items().getSlots());
      }
    }
    // Fall back to the clicked rack alone, as the server menu does.
    if (bays.isEmpty() && level.getBlockEntity(clicked) instanceof HeavyRackBlockEntity rack) {
      bays.add(clicked);
      sizes.add(rack.items().getSlots());
    }
    // Written as a count followed by position and size pairs, which is the order fromNetwork
    // reads.
    buf.writeVarInt(bays.size());
    for (int i = 0; i < bays.size(); i++) {
      buf.writeBlockPos(bays.get(i));
      buf.writeVarInt(sizes.get(i));
    }
  }

  /** A bay that does not match the sent size gets locked placeholder slots, so indices stay aligned. */
  public static HeavyRackMenu fromNetwork(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
    Level level = inventory.player.level();
    BlockPos clicked = buf.readBlockPos();
    int count = buf.readVarInt();
    List<BlockPos> bays = new ArrayList<>(count);
    List<HeavyRackBlockEntity> racks = new ArrayList<>(count);
    List<ItemSlots> handlers = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      BlockPos bay = buf.readBlockPos();
      int size = buf.readVarInt();
      bays.add(bay);
      // The local rack is used only when its slot count matches what the server sent.
      if (level.getBlockEntity(bay) instanceof HeavyRackBlockEntity rack
              && rack.items().getSlots() == size) {
        racks.add(rack);
        handlers.add(rack.items());
      } else {
        // A null rack makes stillValid return false on this side.
        racks.add(null);
        handlers.add(new LockedSlots(size));
      }
    }
    return new HeavyRackMenu(containerId, inventory, clicked, bays, racks, handlers);
  }

  @Override
  public MenuLocks locks() {
    return locks;
  }

  // Lock updates go out through the first rack's network.

  @Override
  public void broadcastChanges() {
    super.broadcastChanges();
    // The first entry may be null on the client; in that case no lock tick runs.
    HeavyRackBlockEntity first = racks.isEmpty() ? null : racks.get(0);
    if (first != null) {
      locks.tick(player, containerId, first::network);
    }
  }

  public List<BlockPos> bays() {
    return bays;
  }

  public int rackSlots() {
    return rackSlots;
  }

  public int rows() {
    // Rounds up and never drops below one row. Example: 28 slots give (28 + 8) / 9 = 4 rows.
    return Math.max(1, (rackSlots + COLUMNS - 1) / COLUMNS);
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    Slot slot = slots.get(index);
    if (!slot.hasItem()) {
      return ItemStack.EMPTY;
    }
    ItemStack stack = slot.getItem();
    ItemStack original = stack.copy();
    // Rack items go to the player range, filling from the end. Player items go into the racks from
    // the start.
    boolean moved = index < rackSlots
            ? moveItemStackTo(stack, rackSlots, slots.size(), true)
            : moveItemStackTo(stack, 0, rackSlots, false);
    if (!moved) {
      return ItemStack.EMPTY;
    }
    QuickMoves.settle(slot, stack);
    return original;
  }

  @Override
  public boolean stillValid(Player player) {
    if (!stillValid(access, player, ServusShuttlesBlocks.HEAVY_RACK.get())) {
      return false;
    }
    // The section is captured once; any change to it closes the menu.
    for (int i = 0; i < bays.size(); i++) {
      // A placeholder bay, a removed rack or a different block entity at the position all end the
      // menu.
      HeavyRackBlockEntity rack = racks.get(i);
      if (rack == null || rack.isRemoved()
              || level.getBlockEntity(bays.get(i)) != rack) {
        return false;
      }
    }
    // The recomputed section must match the captured bays exactly, in both membership and order.
    return HeavyRackBlock.section(level, clicked).equals(bays);
  }
}
